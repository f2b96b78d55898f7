// Stand-in for Innovattic's font library TypefaceManager: font families read from an XML resource, their files loaded from assets/fonts/.
package com.innovattic.font;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melnofen.community.fsusd.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TypefaceManager {
    private static TypefaceManager instance;

    private final AssetManager assets;
    // family name -> files in the order regular, bold, italic, bold-italic (the Typeface style numbers)
    private final Map<String, List<String>> families = new HashMap<>();
    private final Map<String, Typeface> typefaces = new HashMap<>();

    private TypefaceManager(Context context, int xmlRes) {
        assets = context.getAssets();
        XmlResourceParser parser = context.getResources().getXml(xmlRes);
        try {
            List<String> names = new ArrayList<>();
            List<String> files = new ArrayList<>();
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("name")) {
                    names.add(parser.nextText().trim());
                } else if (event == XmlPullParser.START_TAG && parser.getName().equals("file")) {
                    files.add(parser.nextText().trim());
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("family")) {
                    for (String name : names)
                        families.put(name, new ArrayList<>(files));
                    names.clear();
                    files.clear();
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Cannot read the font families", e);
        } finally {
            parser.close();
        }
    }

    public static void initialize(Context context, int xmlRes) {
        instance = new TypefaceManager(context.getApplicationContext(), xmlRes);
    }

    public static TypefaceManager getInstance() {
        return instance;
    }

    public Typeface getTypeface(String name) {
        return getTypeface(name, Typeface.NORMAL);
    }

    public synchronized Typeface getTypeface(String name, int style) {
        String key = name + "/" + style;
        Typeface typeface = typefaces.get(key);
        if (typeface == null) {
            typeface = load(families.get(name), style);
            typefaces.put(key, typeface);
        }
        return typeface;
    }

    private Typeface load(List<String> files, int style) {
        // a style without its own file takes the nearest one: bold-italic the bold, italic the regular
        int index = style < files.size() ? style : (style & Typeface.BOLD) < files.size() ? style & Typeface.BOLD : 0;
        String path = "fonts/" + files.get(index);
        try {
            assets.open(path).close();
        } catch (IOException missing) {
            return Typeface.defaultFromStyle(style);
        }
        Typeface typeface = Typeface.createFromAsset(assets, path);
        return index == style ? typeface : Typeface.create(typeface, style);
    }

    static void applyFont(TextView view, AttributeSet attrs, int defStyleAttr) {
        Context context = view.getContext();
        TypedArray fonts = context.obtainStyledAttributes(attrs, R.styleable.Fonts, defStyleAttr, 0);
        String font = fonts.getString(R.styleable.Fonts_flFont);
        fonts.recycle();
        if (font == null)
            return;
        TypedArray text = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.textStyle}, defStyleAttr, 0);
        int style = text.getInt(0, Typeface.NORMAL);
        text.recycle();
        view.setTypeface(getInstance().getTypeface(font, style));
    }
}
