/*
 * The app's language (Spanish by default, English on request), kept in the app's preferences,
 * and the User-Agent that the app's HTTP calls send.
 */
package com.normelia.radio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

/** Spanish/English choice and the app's User-Agent. */
public final class AppLang {

    private static final String PREFS_NAME = "normelia_lang_prefs";
    private static final String KEY_LANG = "app_lang";
    private static final String LANG_EN = "en";
    private static final String LANG_ES = "es";

    private static volatile String userAgent = "NormeLiaRadio/Android";

    private AppLang() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** True when the user has chosen English; Spanish otherwise. */
    public static boolean isEn(Context context) {
        return LANG_EN.equals(prefs(context).getString(KEY_LANG, LANG_ES));
    }

    /** The text for the current language. */
    public static String t(Context context, String es, String en) {
        return isEn(context) ? en : es;
    }

    /** Switches between Spanish and English and keeps the choice. */
    public static void toggle(Context context) {
        prefs(context).edit().putString(KEY_LANG, isEn(context) ? LANG_ES : LANG_EN).apply();
    }

    /** The label of the language pill: the language a tap switches to. */
    public static String togglePillLabel(Context context) {
        return isEn(context) ? "ES" : "EN";
    }

    /** Builds the User-Agent from the app's version and the device. */
    public static void initUserAgent(Context context) {
        String version = "0";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) version = info.versionName;
        } catch (Exception ignored) {
        }
        userAgent = "NormeLiaRadio/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /** The User-Agent for the app's HTTP requests. */
    public static String userAgent() {
        return userAgent;
    }
}
