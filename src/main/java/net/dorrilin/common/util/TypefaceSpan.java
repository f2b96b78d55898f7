/*
 * Sets its typeface on the paint both when text is measured and when it is drawn, so line widths
 * match the glyphs actually rendered.
 */
package net.dorrilin.common.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

// Applies a Typeface object to text (android.text.style.TypefaceSpan takes one only from API 28).
public class TypefaceSpan extends MetricAffectingSpan
{
    private final Typeface typeface;

    public TypefaceSpan(Typeface typeface)
    {
        this.typeface = typeface;
    }

    @Override
    public void updateMeasureState(TextPaint paint)
    {
        apply(paint);
    }

    @Override
    public void updateDrawState(TextPaint paint)
    {
        apply(paint);
    }

    private void apply(TextPaint paint)
    {
        paint.setTypeface(typeface);
        // The OR keeps the paint's other flags and adds subpixel text positioning.
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
