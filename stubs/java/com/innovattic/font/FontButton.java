// Stand-in for Innovattic's FontButton: a Button in the font its flFont attribute names.
package com.innovattic.font;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FontButton extends Button {
    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypefaceManager.applyFont(this, attrs, android.R.attr.buttonStyle);
    }
}
