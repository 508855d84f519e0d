package com.torlemex.musicbox;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

/**
 * The app's Application: a static handle on the application context, the build flags that pick
 * the drawer sections and menus (resources in values/shell.xml), and the names by which the app
 * recognises its own boxes and apps on the network.
 */
public class MusicBoxApplication extends Application
{
    private static final String PREF_APP_CRASHED = "AppCrashed";

    private static MusicBoxApplication instance;
    private static Handler mainHandler;

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());

        // A crash is remembered: LogManager sends its crash report on the next start, and the
        // developer options are offered.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable error)
            {
                PreferenceManager.getDefaultSharedPreferences(instance).edit()
                        .putBoolean("crashed", true).putBoolean(PREF_APP_CRASHED, true).commit();
                if (previous != null)
                    previous.uncaughtException(thread, error);
            }
        });
    }

    public static Context getAppContext()
    {
        return instance.getApplicationContext();
    }

    public static Context getContext()
    {
        return getAppContext();
    }

    public static MusicBoxApplication getInstance()
    {
        return instance;
    }

    public static void runOnMainThread(Runnable runnable)
    {
        mainHandler.post(runnable);
    }

    private static boolean flag(int id)
    {
        return instance.getResources().getBoolean(id);
    }

    public static boolean isStandardBuild()    { return flag(R.bool.build_standard); }
    public static boolean isDemoBuild()        { return flag(R.bool.build_demo); }
    public static boolean isProductionBuild()  { return flag(R.bool.build_production); }
    public static boolean isTestBuild()        { return flag(R.bool.build_test); }
    public static boolean isAudioOnly()        { return flag(R.bool.build_audio_only); }
    public static boolean isSimpleMode()       { return flag(R.bool.simple_mode); }
    public static boolean isLocalMode()        { return flag(R.bool.local_mode); }
    /** Set in values-sw600dp: the large-screen (box panel) layout. */
    public static boolean isTabletLayout()     { return flag(R.bool.tablet_layout); }

    /** The debug menu (credits, recorder saves) is open in debuggable builds only. */
    public static boolean isDebugMenuEnabled()
    {
        return (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The app runs on the box itself. */
    public static boolean isEmbeddedMode()
    {
        return "PLATO".equals(Build.BOARD) || "NUCLEUS".equals(Build.BOARD);
    }

    /** Kept across restarts: developer options stay offered until they are left with EXIT. */
    public static boolean isAppCrashed()
    {
        return PreferenceManager.getDefaultSharedPreferences(instance).getBoolean(PREF_APP_CRASHED, false);
    }

    public static void setAppCrashed(boolean crashed)
    {
        PreferenceManager.getDefaultSharedPreferences(instance).edit().putBoolean(PREF_APP_CRASHED, crashed).apply();
    }

    /** The box's model name, which is also its friendly name's stem. */
    public static String getProductName()
    {
        return instance.getString(R.string.app_name);
    }

    /** The model name under which this app, running on a phone or tablet, publishes itself. */
    public static String getAppName()
    {
        return getProductName() + "App";
    }

    public static boolean isProductName(String modelName)
    {
        return getProductName().equalsIgnoreCase(modelName);
    }

    public static boolean isProductOrAppName(String modelName)
    {
        return isProductName(modelName) || getAppName().equalsIgnoreCase(modelName);
    }

    /** Only a device running this app's own media server offers the "Mo" video container. */
    public static boolean isVideoBrowseDevice(String modelName)
    {
        return isProductOrAppName(modelName);
    }

    public static boolean isOwnManufacturer(String manufacturer)
    {
        return instance.getString(R.string.manufacturer_name).equalsIgnoreCase(manufacturer);
    }

    public static boolean isSupportedManufacturer(String manufacturer)
    {
        Resources res = instance.getResources();
        for (String name : res.getStringArray(R.array.supported_manufacturers))
        {
            if (name.equalsIgnoreCase(manufacturer))
                return true;
        }
        return false;
    }
}
