// LocaleManager from the maker's utility library: keeps the chosen language and country and applies them
// to contexts and configurations.
package com.medio.locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.android.gms.analytics.Tracker;
import com.medio.myutilities.MyUtilities;

import java.util.Locale;

public class LocaleManager {
    private static final String PREFS = "LocaleManager";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_COUNTRY = "country";

    private LocaleManager() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("deprecation")
    private static Locale systemLocale() {
        Configuration config = Resources.getSystem().getConfiguration();
        if (Build.VERSION.SDK_INT >= 24 && !config.getLocales().isEmpty())
            return config.getLocales().get(0);
        return config.locale != null ? config.locale : Locale.getDefault();
    }

    public static String getLanguage(Context context) {
        return prefs(context).getString(KEY_LANGUAGE, systemLocale().getLanguage());
    }

    public static String getCountry(Context context) {
        return prefs(context).getString(KEY_COUNTRY, systemLocale().getCountry());
    }

    public static Context setNewLocale(Context context, String language, String country) {
        prefs(context).edit()
                .putString(KEY_LANGUAGE, language)
                .putString(KEY_COUNTRY, country != null ? country : "")
                .apply();
        return updateConfig(context, language);
    }

    public static Context updateConfig(Context context, String language) {
        if (language == null || language.isEmpty())
            language = getLanguage(context);
        Locale locale = new Locale(language, getCountry(context));
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }

    @SuppressWarnings("deprecation")
    public static void updateConfig(Context context, Configuration config) {
        Locale locale = new Locale(getLanguage(context), getCountry(context));
        Locale.setDefault(locale);
        config.setLocale(locale);
        Resources res = context.getResources();
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static String getSystemCountry(Context context, Tracker tracker) {
        String country = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                country = tm.getNetworkCountryIso();
                if (country == null || country.isEmpty())
                    country = tm.getSimCountryIso();
            }
        } catch (Exception e) {
            MyUtilities.sendExceptionToAnalytics(context, tracker, e);
        }
        if (country == null || country.isEmpty())
            country = systemLocale().getCountry();
        return country != null ? country.toUpperCase(Locale.US) : "";
    }
}
