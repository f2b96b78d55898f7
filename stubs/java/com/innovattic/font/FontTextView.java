// Stand-in for Innovattic's FontTextView: a TextView in the font its flFont attribute names.
package com.innovattic.font;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontTextView extends TextView {
    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypefaceManager.applyFont(this, attrs, android.R.attr.textViewStyle);
    }
}
