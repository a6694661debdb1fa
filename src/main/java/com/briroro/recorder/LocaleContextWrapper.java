package com.briroro.recorder;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/** Gives a context whose resources use the language the user chose in settings. */
public final class LocaleContextWrapper {
    private LocaleContextWrapper() {
    }

    /** languageName is a name of LanguageHelper.LANGUAGES; null keeps the system language. */
    public static Context wrap(Context base, String languageName) {
        if (languageName == null) {
            return base;
        }
        Locale locale = new Locale(LanguageHelper.getLanguageCode(languageName),
                LanguageHelper.getLanguageCountry(languageName));
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        return base.createConfigurationContext(configuration);
    }
}
