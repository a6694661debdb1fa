package com.briroro.recorder;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.Locale;

import android.support.v4.os.ConfigurationCompat;
import android.support.v4.os.LocaleListCompat;

public class LanguageHelper {

    /**
     * Each row is {display name, language code, country}. The two zh rows differ only by country.
     */
    public static final String[][] LANGUAGES = {
            {"Azərbaycan", "az", ""},
            {"Bahasa Indonesia", "in", ""},
            {"Bahasa Melayu", "ms", ""},
            {"čeština", "cs", ""},
            {"Deutsch", "de", ""},
            {"English", "en", ""},
            {"Español", "es", ""},
            {"Filipino", "fil", ""},
            {"Français", "fr", ""},
            {"Italiano", "it", ""},
            {"Magyar", "hu", ""},
            {"Nederlands", "nl", ""},
            {"Polski", "pl", ""},
            {"Português", "pt", ""},
            {"Română", "ro", ""},
            {"Tiếng Việt", "vi", ""},
            {"Türkçe", "tr", ""},
            {"Ελληνικά", "el", ""},
            {"ру́сский", "ru", ""},
            {"українська", "uk", ""},
            {"فارسی", "fa", ""},
            {"हिन्दी", "hi", ""},
            {"ภาษาไทย", "th", ""},
            {"বাংলা", "bn", ""},
            {"العربية", "ar", ""},
            {"한국어", "ko", ""},
            {"日本語", "ja", ""},
            {"简体中文", "zh", "cn"},
            {"繁體中文", "zh", "tw"},
    };

    public static String getCurrentLanguageName() {
        String s = FenixRecorderApplication.getAppContext().getResources().getString(R.string.fenix_current_language);
        return findLanguageName(s);
    }

    /**
     * Takes a display name from the table, not a code. Unknown names fall back to "en" with no
     * country. Needs getAppContext, so it only works after Application.onCreate.
     */
    public static void setLanguage(String s) {
        String languageCode = getLanguageCode(s);
        String languageCountry = getLanguageCountry(s);
        Context appContext = FenixRecorderApplication.getAppContext();
        Resources resources = appContext.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = new Locale(languageCode, languageCountry);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static String getLanguageCode(String s) {
        for (String[] arr : LANGUAGES) {
            if (TextUtils.equals(arr[0], s)) {
                return arr[1];
            }
        }
        return "en";
    }

    public static String getLanguageCountry(String s) {
        for (String[] arr : LANGUAGES) {
            if (TextUtils.equals(arr[0], s)) {
                return arr[2];
            }
        }
        return "";
    }

    /**
     * Matches code plus country joined, e.g. "zh" + "cn" = "zhcn" or "en" + "" = "en". Unmatched
     * values give "English".
     */
    private static String findLanguageName(String s) {
        for (String[] arr : LANGUAGES) {
            if (TextUtils.equals(arr[1] + arr[2], s)) {
                return arr[0];
            }
        }
        return "English"; // default as english
    }

    /**
     * Reads the system configuration, so the app's own language override does not affect it.
     * Returns null for an empty list, and callers check for that.
     */
    public static Locale getSystemLocale() {
        LocaleListCompat list = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
        return list.get(0);
    }
}
