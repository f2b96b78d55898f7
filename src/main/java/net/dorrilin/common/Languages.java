/*
 * Holds, in static state, the table of selectable languages (display name to language code) and
 * the app's current Locale. setup() fills the table once. It then restores a saved code from
 * settings and pushes it into the resource configuration, or else falls back to the system locale.
 * setCurrentLocale switches by display name, clears the cached home screen data, broadcasts a
 * change and saves the code. useDefaultLocale adopts the system locale only when its language is
 * in the table. current stays null until setup or useDefaultLocale sets it, and setCurrentLocale
 * and getCurrentLocaleName dereference it.
 */
package net.dorrilin.common;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.dorrilin.common.util.BiMap;

public class Languages {
    private final static BiMap<String, String> available = new BiMap<String, String>();
    private static Locale current;

    public static void setup() {
        // The isEmpty check makes filling happen once, while the locale restore below runs on
        // every call.
        if(available.isEmpty()) {
            available.put("Afrikaans", "af");
            available.put("Albanian", "sq-al");
            available.put("Arabic", "ar");
            available.put("Armenian", "hy");
            available.put("Azerbaijani", "az");
            available.put("Basque", "eu");
            available.put("Belarusian", "be");
            available.put("Bengali", "bn");
            available.put("Bulgarian", "bg");
            available.put("Cantonese (Traditional)", "zh-hk");
            available.put("Catalan", "ca");
            available.put("Croatian", "hr");
            available.put("Czech", "cs");
            available.put("Danish", "da");
            available.put("Dutch", "nl");
            available.put("English (US)", "en-us");
            available.put("English (UK)", "en-uk");
            available.put("Esperanto", "eo");
            available.put("Estonian", "et");
            available.put("Finnish", "fi");
            available.put("French", "fr");
            available.put("Galacian", "gl");
            available.put("Georgian", "ka");
            available.put("German", "de");
            available.put("Greek", "el");
            available.put("Gujarati", "gu");
            available.put("Haitian Creole", "ht");
            available.put("Hebrew", "iw");
            available.put("Hindi", "hi");
            available.put("Hmong", "hmn");
            available.put("Hungarian", "hu");
            available.put("Indonesian", "id");
            available.put("Irish", "ga");
            available.put("Italian", "it");
            available.put("Japanese", "ja");
            available.put("Kannada", "kn");
            available.put("Korean", "ko");
            available.put("Lao", "lo");
            available.put("Latin", "la");
            available.put("Latvian", "lv");
            available.put("Lithuanian", "lt");
            available.put("Macedonian", "mk");
            available.put("Malay", "ms");
            available.put("Mandarin (simplified)", "zh-cn");
            available.put("Mandarin (traditional)", "zh-tw");
            available.put("Norwegian", "nb");
            available.put("Persian", "fa");
            available.put("Polish", "pl");
            available.put("Portuguese", "pt");
            available.put("Romanian", "ro");
            available.put("Russian", "ru");
            available.put("Serbian", "sr");
            available.put("Slovak", "sk");
            available.put("Slovenian", "sl");
            available.put("Spanish", "es");
            available.put("Swedish", "sv");
            available.put("Tagalog", "tl");
            available.put("Tamil", "ta");
            available.put("Telugu", "te");
            available.put("Thai", "th");
            available.put("Turkish", "tr");
            available.put("Ukrainian", "uk");
            available.put("Urdu", "ur");
            available.put("Vietnamese", "vi");
            available.put("Welsh", "cy");
            available.put("Yiddish", "yi");
        }

        String savedLocale = SettingsManager.getString(Setting.Locale, null);
        // A saved code wins on every call; an existing current is kept only when nothing is saved.
        if(savedLocale != null) {
            // The whole stored code, for example "en-us", becomes the Locale's language, which is
            // exactly what getCurrentLocaleName looks up in reverse.
            current = new Locale(savedLocale);
            updateConfiguration();
        }
        else if(current == null) {
            current = PLApplication.getContext().getResources().getConfiguration().locale;
        }
    }

    private static void updateConfiguration() {
        Configuration config = PLApplication.getContext().getResources().getConfiguration();
        // The configuration is only replaced when the locale differs. The new Configuration
        // carries nothing but the locale.
        if (!current.equals(config.locale)) {
            config = new Configuration();
            config.locale = current;
            DisplayMetrics dm = PLApplication.getContext().getResources().getDisplayMetrics();
            PLApplication.getContext().getResources().updateConfiguration(config, dm);
        }
    }

    public static void setCurrentLocale(String locale) {
        // The argument is a display name such as "French", mapped to its code before comparing.
        // The new locale is saved but not pushed into the resource configuration here; that
        // happens the next time setup runs.
        if(!current.getLanguage().equals(available.get(locale))) {
            // The cached home screen file and its update time are cleared before the broadcast
            // goes out.
            PLApplication.getContext().deleteFile("home_screen.json");
            PLUtil.clearUpdatedTime(PLUtil.Resource.HOME_SCREEN);
            current = new Locale(available.get(locale));
            PLUtil.sendBroadcast("PL_LOCALE_CHANGE");
            SettingsManager.setString(Setting.Locale, available.get(locale));
        }
    }

    public static void useDefaultLocale() {
        if(available.isEmpty()) setup();
        Locale defaultLocale = Locale.getDefault();
        // Example: a system default of plain "en" is not among the values, which hold "en-us" and
        // "en-uk", so nothing changes.
        if(!available.containsValue(defaultLocale.getLanguage())) return;
        // The whole Locale is compared, but only its language code is saved.
        if(!current.equals(defaultLocale)) {
            current = defaultLocale;
            SettingsManager.setString(Setting.Locale, defaultLocale.getLanguage());
        }
    }

    public static Locale getCurrent() {
        return current;
    }

    public static List<String> getLanguageNames() {
        List<String> languages = PLUtil.newArrayList(available.keySet());
        // Example order: "English (US)", "Spanish", then the rest by case-sensitive
        // String.compareTo, for instance "Afrikaans", "Albanian".
        Collections.sort(languages, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                if("English (US)".equals(s1)) return -1;
                if("English (US)".equals(s2)) return 1;
                if("Spanish".equals(s1)) return -1;
                if("Spanish".equals(s2)) return 1;
                return s1.compareTo(s2);
            }
        });

        return languages;
    }

    public static String getCurrentLocaleName() {
        // Reverse lookup from the current language code back to its display name.
        return available.inverseGet(current.getLanguage());
    }
}
