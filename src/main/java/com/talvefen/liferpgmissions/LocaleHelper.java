/*
 * Stores the app's chosen language and country in the default SharedPreferences and applies them
 * to a Context. onAttach reads the saved pair, falling back to a given locale or the JVM default.
 * setLocale then writes the pair back and returns a context whose resources use it: through
 * createConfigurationContext from API 24 on, or by updating the shared Resources configuration
 * below that. Both paths also change the JVM default Locale.
 */
package com.talvefen.liferpgmissions;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LocaleHelper {

    public static final String PREFERENCE_COUNTRY_CODE = "com.talvefen.liferpgmissions.countryCode";

    public static final String PREFERENCE_LANGUAGE_CODE = "com.talvefen.liferpgmissions.languageCode";

    /**
     * With nothing saved and a JVM default of en_US, this resolves Locale("en","US"), stores that
     * pair and localizes to it.
     */
    public static Context onAttach(Context context) {
        return setLocale(context, getSavedLocale(context, Locale.getDefault()));
    }

    public static Context onAttach(Context context, Locale defaultLocale) {
        return setLocale(context, getSavedLocale(context, defaultLocale));
    }

    public static Locale getLocale(Context context) {
        return getSavedLocale(context, Locale.getDefault());
    }

    public static Context setLocale(Context context, Locale newLocale) {
        saveLocale(context, newLocale);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResources(context, newLocale);
        }

        return updateResourcesLegacy(context, newLocale);
    }

    /**
     * Each part falls back on its own: a saved "fr" with no saved country and a fallback of en_US
     * gives Locale("fr","US").
     */
    public static Locale getSavedLocale(Context context, Locale locale) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String language = prefs.getString(PREFERENCE_LANGUAGE_CODE, locale.getLanguage());
        String country = prefs.getString(PREFERENCE_COUNTRY_CODE, locale.getCountry());
        return new Locale(language, country);
    }

    private static void saveLocale(Context context, Locale locale) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(PREFERENCE_LANGUAGE_CODE, locale.getLanguage());
        editor.putString(PREFERENCE_COUNTRY_CODE, locale.getCountry());
        // apply() updates the in-memory preferences at once, so a read straight after sees the new
        // pair while the disk write finishes later.
        editor.apply();
    }

    private static Context updateResources(Context context, Locale locale) {
        Locale.setDefault(locale);

        android.content.res.Configuration configuration = context
                .getResources()
                .getConfiguration();

        configuration.setLocale(locale);

        // Only the returned context carries the locale, so callers must use it rather than the one
        // passed in.
        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private static Context updateResourcesLegacy(Context context, Locale locale) {
        Locale.setDefault(locale);

        Resources resources = context.getResources();

        Configuration config = resources.getConfiguration();
        config.locale = locale;

        resources.updateConfiguration(config, resources.getDisplayMetrics());

        return context;
    }
}
