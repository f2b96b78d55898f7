/*
 * Looks up typefaces from TypefaceManager by family name and style. The named getters map screen
 * roles to styles: the action bar title uses normal weight, while marquee titles and top stories
 * use bold.
 */
package net.dorrilin.common.util;

import android.graphics.Typeface;

import com.innovattic.font.TypefaceManager;

// The app's fonts, from the "opensans" family that PLApplication registers with TypefaceManager.
public class FontUtil
{
    private static final String FAMILY = "opensans";

    public static Typeface mainFont(int style)
    {
        return TypefaceManager.getInstance().getTypeface(FAMILY, style);
    }

    public static Typeface actionbarTitleFont()
    {
        return mainFont(Typeface.NORMAL);
    }

    public static Typeface marqueeTitleFont()
    {
        return mainFont(Typeface.BOLD);
    }

    public static Typeface topStoriesFont()
    {
        return mainFont(Typeface.BOLD);
    }
}
