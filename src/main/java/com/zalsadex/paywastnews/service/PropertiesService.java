/*
 * Static getters and setters for user settings kept in the shared preferences returned by
 * App.getPreferences(). Each setter opens an editor, writes one key and commits synchronously.
 * Each getter returns a fixed default when its key is absent. The About text is stored separately
 * for each language, and the language set with setDefaultLanguageId decides which copy getAbout
 * returns.
 */
package com.zalsadex.paywastnews.service;

import static com.zalsadex.paywastnews.service.Constants.ABOUT_KEY;
import static com.zalsadex.paywastnews.service.Constants.AD_UNIT_ID_KEY;
import static com.zalsadex.paywastnews.service.Constants.FONT_SIZE_KEY;
import static com.zalsadex.paywastnews.service.Constants.LANGUAGE_ID;
import static com.zalsadex.paywastnews.service.Constants.UPDATE_ENABLED_KEY;
import static com.zalsadex.paywastnews.service.Constants.UPDATE_PERIOD_KEY;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.zalsadex.paywastnews.App;

import java.text.MessageFormat;

public class PropertiesService {

    /**
     * These defaults apply when a key has never been written or was removed by clearProps.
     */
    private static final int DEFAULT_FONT_SIZE = 15;
    private static final int DEFAULT_UPDATE_PERIOD = 10;
    private static final boolean DEFAULT_UPDATE_ENABLED = true;
    private static final String DEFAULT_LANGUAGE_ID = "en";

    public static void setFontSize(int fontSize) {
        SharedPreferences prefs = App.getPreferences();
        Editor edit = prefs.edit();
        edit.putInt(FONT_SIZE_KEY, fontSize);
        edit.commit();
    }

    public static int getFontSize() {
        return App.getPreferences().getInt(FONT_SIZE_KEY, DEFAULT_FONT_SIZE);
    }

    public static void setUpdatePeriod(int updatePeriod) {
        SharedPreferences prefs = App.getPreferences();
        Editor edit = prefs.edit();
        edit.putInt(UPDATE_PERIOD_KEY, updatePeriod);
        edit.commit();
    }

    public static int getUpdatePeriod() {
        return App.getPreferences().getInt(UPDATE_PERIOD_KEY, DEFAULT_UPDATE_PERIOD);
    }

    public static void setUpdateEnabled(boolean isUpdateEnabled) {
        SharedPreferences prefs = App.getPreferences();
        Editor edit = prefs.edit();
        edit.putBoolean(UPDATE_ENABLED_KEY, isUpdateEnabled);
        edit.commit();
    }

    public static boolean getUpdateEnabled() {
        return App.getPreferences().getBoolean(UPDATE_ENABLED_KEY, DEFAULT_UPDATE_ENABLED);
    }

    /**
     * Removes every key in these preferences, including the language and ad unit id, so all
     * getters fall back to their defaults.
     */
    public static void clearProps() {
        SharedPreferences prefs = App.getPreferences();
        Editor edit = prefs.edit();
        edit.clear();
        edit.commit();
    }

    /**
     * The key is the About key joined to the language with an underscore; for example, languageId
     * "fa" writes "about_fa".
     */
    public static void setAbout(String languageId, String about) {
        SharedPreferences prefs = App.getPreferences();
        Editor edit = prefs.edit();
        edit.putString(MessageFormat.format("{0}_{1}", ABOUT_KEY, languageId), about);
        edit.commit();

    }

    /**
     * Reads the copy for the current default language and returns an empty string if none was
     * stored for it.
     */
    public static String getAbout() {
        SharedPreferences prefs = App.getPreferences();
        return prefs.getString(MessageFormat.format("{0}_{1}", ABOUT_KEY, getDefaultLanguageId()), "");
    }

    public static String getDefaultLanguageId() {
        return App.getPreferences().getString(LANGUAGE_ID, DEFAULT_LANGUAGE_ID);
    }

    public static void setDefaultLanguageId(String languageId) {
        SharedPreferences prefs = App.getPreferences();
        Editor edit = prefs.edit();
        edit.putString(LANGUAGE_ID, languageId);
        edit.commit();
    }

    /**
     * Maps the stored language code to a display name for analytics. Any code other than en, fa or
     * ps gives "Unknown".
     */
    public static String getLanguageNameForAnalytics() {
        String languageId = getDefaultLanguageId();
        if (languageId.equals("en")) {
            return "English";
        } else if (languageId.equals("fa")) {
            return "Dari";
        } else if (languageId.equals("ps")) {
            return "Pashto";
        }
        return "Unknown";
    }

    public static void setAdUnitId(String adUnitId) {
        SharedPreferences prefs = App.getPreferences();
        Editor edit = prefs.edit();
        edit.putString(AD_UNIT_ID_KEY, adUnitId);
        edit.commit();
    }

    public static String getAdUnitId() {
        // Returns null until setAdUnitId has been called, and again after clearProps.
        return App.getPreferences().getString(AD_UNIT_ID_KEY, null);
    }
}
