/*
 * Sets up process-wide objects when the app starts and hands them out through static getters: a
 * database helper, an analytics tracker, the image loader's default caching, the screen size and a
 * private preferences file. It also applies the stored language from PropertiesService. A stored
 * "ps" is first applied as "fa" with the pashto flag set, and changeLang turns that "fa" back into
 * "ps" once. setLocale with an activity also restarts MainActivity so the new language takes
 * effect. The static helpers that use instance only work after onCreate has run.
 */
package com.zalsadex.paywastnews;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalsadex.paywastnews.activity.MainActivity;
import com.zalsadex.paywastnews.service.PaywastDatabaseHelper;
import com.zalsadex.paywastnews.service.PropertiesService;

import java.util.Locale;

public class App extends Application {

    /**
     * Assigned in onCreate; getResourceString, getPreferences, isInternetAvailable, getLocale and
     * setLocale all dereference it, so none of them may run before that.
     */
    private static App instance;

    private static Point displaySize;
    private static PaywastDatabaseHelper databaseHelper;
    private static Tracker tracker;
    /**
     * Set only in onCreate when the stored id is "ps", and cleared by changeLang the first time it
     * receives "fa", so only one "fa" call is turned into "ps".
     */
    private static boolean pashto = false;

    public static Tracker getTracker() {
        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // One helper per process, closed again in onTerminate.
        databaseHelper = new PaywastDatabaseHelper(instance);
        tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.tracker);

        // Create global configuration and initialize ImageLoader with
        // this configuration
        ImageLoaderConfiguration aConfig = new ImageLoaderConfiguration.Builder(
                getApplicationContext()).defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
                        .build()).build();

        // ImageLoader is a singleton, so this one init gives every later load in-memory and disc
        // caching by default.
        ImageLoader.getInstance().init(aConfig);

        // Fills displaySize before anything can call getDisplaySize, which returns null until this
        // runs.
        getDefaultDisplaySize();
        String locale = PropertiesService.getDefaultLanguageId();

        // Trace for a stored "ps": pashto becomes true, setLocale("fa") reaches changeLang, which
        // swaps back to "ps", clears the flag, stores "ps" and applies Locale("ps").
        if (locale.equals("ps")) {
            pashto = true;
            locale = "fa";//Pashto starts with the Dari locale; changeLang switches back to "ps"
            setLocale(locale);

        } else
            setLocale(locale);
    }

    /**
     * The null activity skips the same-language check and the restart, so the locale is applied
     * even when it is unchanged.
     */
    public static void setLocale(String lang) {
        setLocale(lang, null);
    }

    public static Point getDisplaySize() {
        return displaySize;
    }

    public static String getResourceString(int resId) {
        return instance.getString(resId);
    }

    public static SharedPreferences getPreferences() {
        return instance.getSharedPreferences("App", Context.MODE_PRIVATE);
    }

    public static PaywastDatabaseHelper getSQLHelper() {
        return databaseHelper;
    }

    /**
     * True only when an active network exists and reports itself connected; false with no network
     * at all.
     */
    public static boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected());
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.FROYO)
    private void getDefaultDisplaySize() {
        displaySize = new Point();
        WindowManager w = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        // Display.getSize exists only from API 13 (HONEYCOMB_MR2), so older devices read width and
        // height separately.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            displaySize.x = d.getWidth();
            displaySize.y = d.getHeight();
        } else {
            d.getSize(displaySize);
        }
    }

    @Override
    public void onTerminate() {
        databaseHelper.close();
        super.onTerminate();
    }

    public static String getLocale() {
        return instance.getApplicationContext().getResources().getConfiguration().locale.getLanguage();
    }


    @Override
    public void onConfigurationChanged(Configuration aNewConfig) {
        String language = PropertiesService.getDefaultLanguageId();
        // When the new config's language differs from the stored id, as after a rotation under
        // another system language, the stored language is reapplied and super is skipped.
        // Otherwise the change goes through normally.
        if (!aNewConfig.locale.getLanguage().equals(language)) {
            setLocale(language, null);
        } else
            super.onConfigurationChanged(aNewConfig);
    }

    /**
     * With an activity, returns early when lang equals the stored id; otherwise it applies the
     * language and replaces the activity with a fresh MainActivity. If finish-then-start throws,
     * start-then-finish is tried, and a second failure is swallowed.
     */
    public static void setLocale(String lang, Activity currentActivity) {
        if (currentActivity != null) {
            String prevLang = PropertiesService.getDefaultLanguageId();
            if (prevLang.equals(lang)){
                return;
            }
            Log.w("PAYWAST", "Changing from " + prevLang + " to " + lang);
        }
        // The application context is always the one reconfigured, whatever activity is passed; the
        // returned context is not used here.
        changeLang(lang, instance);
        if (currentActivity != null) {
            try {
                currentActivity.finish();
                currentActivity.startActivity(new Intent(currentActivity, MainActivity.class));
            } catch (Throwable e) {
                try {
                    currentActivity.startActivity(new Intent(currentActivity, MainActivity.class));
                    currentActivity.finish();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static Context changeLang(String lang, Context context) {
        if (pashto && lang.equals("fa")) {
            lang = "ps";//use Pashto mode if it is set before
            pashto = false;
        }
        // The id is saved after the Pashto swap, so a stored "ps" stays "ps".
        PropertiesService.setDefaultLanguageId(lang);

        // Locale.setDefault changes the JVM-wide default, which affects locale-sensitive
        // formatting everywhere in the process, not only resources.
        Locale mylocal = new Locale(lang);
        Locale.setDefault(mylocal);
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        conf.locale = mylocal;
        res.updateConfiguration(conf, res.getDisplayMetrics());

        // setLocale and setLayoutDirection exist from API 17; on older devices the resulting error
        // is caught, and the locale set through conf.locale above still applies.
        try {
            conf.setLocale(mylocal);
            conf.setLayoutDirection(mylocal);
        } catch (Throwable ignored) {
        }
        // createConfigurationContext exists from API 17; below that the passed context is
        // returned, its resources already updated in place.
        if (Build.VERSION.SDK_INT >= 17) {
            return context.createConfigurationContext(conf);
        } else {
            return context;
        }
    }
}
