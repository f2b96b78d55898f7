/*
 * Custom view that stores attachment display settings: whether to show a name and a size, the
 * name, the size and an icon resource. The first four can come from XML attributes, defaulting to
 * false, false, null and 0. Each setter stores its value and requests both a redraw and a new
 * layout.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

public class MessageAttachmentView extends View {

    private int mIcon;
    private boolean mShowName;
    private boolean mShowSize;
    private String mName;
    private float mSize;

    public MessageAttachmentView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Reads through the theme so styles can supply the attributes; the TypedArray is recycled
        // in finally even if a read throws.
        final TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MessageAttachmentView, 0, 0);
        try {
            mShowName = ta.getBoolean(R.styleable.MessageAttachmentView_showName, false);
            mShowSize = ta.getBoolean(R.styleable.MessageAttachmentView_showSize, false);
            mName = ta.getString(R.styleable.MessageAttachmentView_name);
            mSize = ta.getFloat(R.styleable.MessageAttachmentView_size, 0);
        } finally {
            ta.recycle();
        }
    }

    /**
     * The icon is never read from XML, so it stays 0 until setIcon is called.
     */
    public int getIcon() {
        return mIcon;
    }

    public void setIcon(final int icon) {
        this.mIcon = icon;
        invalidate();
        requestLayout();
    }

    public boolean getShowName() {
        return mShowName;
    }

    public void setShowName(final boolean showName) {
        this.mShowName = showName;
        invalidate();
        requestLayout();
    }

    public boolean getShowSize() {
        return mShowSize;
    }

    public void setShowSize(final boolean showSize) {
        this.mShowSize = showSize;
        invalidate();
        requestLayout();
    }

    public String getName() {
        return mName;
    }

    public void setName(final String name) {
        this.mName = name;
        invalidate();
        requestLayout();
    }

    public float getSize() {
        return mSize;
    }

    public void setSize(final float size) {
        this.mSize = size;
        invalidate();
        requestLayout();
    }
}
