/*
 * An EditText whose text is capped at itemCount characters and drawn by its own onDraw, one
 * character centred in each equal-width box. The superclass drawing is not called, so the usual
 * text and cursor never appear. The selection is pinned to the end, so edits only append or delete
 * at the tail. The listener fires on every text change that leaves exactly itemCount characters,
 * so deleting a character and typing it again fires it a second time.
 */
package net.dorrilin.common.loginotp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.annotation.DrawableRes;

/**
 * A one-time passcode field drawn as one box per character; android:maxLength sets the number of boxes (6 by
 * default). The completion listener hears the passcode once that many characters are typed.
 */
public class PLOtpView extends EditText {

    private final int itemCount;
    private final int itemSpacing;
    private Drawable itemBackground;
    private PLOnOtpCompletionListener otpCompletionListener;

    public PLOtpView(Context context) {
        this(context, null);
    }

    public PLOtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads android:maxLength from the layout XML, falling back to 6 when it is absent or
        // there are no attributes.
        itemCount = attrs == null ? 6 : attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLength", 6);
        itemSpacing = Math.round(8 * getResources().getDisplayMetrics().density);
        // This replaces any input filters, keeping the length at or below the box count.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(itemCount)});
        setCursorVisible(false);
        setBackground(null);
    }

    public void setItemBackgroundResources(@DrawableRes int resId) {
        // The drawable is resolved against the current theme, and invalidate redraws the boxes
        // with it.
        itemBackground = getResources().getDrawable(resId, getContext().getTheme());
        invalidate();
    }

    public void setOtpCompletionListener(PLOnOtpCompletionListener listener) {
        otpCompletionListener = listener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (otpCompletionListener != null && text.length() == itemCount)
            otpCompletionListener.onOtpCompleted(text.toString());
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // typing always continues at the end
        if (getText() != null && (selStart != getText().length() || selEnd != getText().length()))
            setSelection(getText().length());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        // For a 400 px width with no padding, 16 px spacing and 6 boxes: (400 - 80) / 6 = 53 px,
        // after integer division.
        int itemWidth = (getWidth() - left - getPaddingRight() - itemSpacing * (itemCount - 1)) / itemCount;
        Paint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.setTextAlign(Paint.Align.CENTER);
        CharSequence text = getText();
        // Shifts by half the ascent-descent span so that the glyphs sit vertically centred in the
        // box.
        float baseline = (top + bottom) / 2f - (paint.descent() + paint.ascent()) / 2f;

        for (int i = 0; i < itemCount; i++) {
            int itemLeft = left + i * (itemWidth + itemSpacing);
            if (itemBackground != null) {
                itemBackground.setBounds(itemLeft, top, itemLeft + itemWidth, bottom);
                itemBackground.draw(canvas);
            }
            // Boxes past the typed length are drawn empty.
            if (i < text.length())
                canvas.drawText(text, i, i + 1, itemLeft + itemWidth / 2f, baseline, paint);
        }
    }
}
