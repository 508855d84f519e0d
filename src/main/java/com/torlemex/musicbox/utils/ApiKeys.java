package com.torlemex.musicbox.utils;

import android.content.Context;

import com.torlemex.musicbox.MusicBoxApplication;

/** A service's app id, read from the private preferences "ApiCredentials" ("appId.<source>"); none ship with the app. */
public class ApiKeys
{
    public static String getAppId(String source)
    {
        return MusicBoxApplication.getAppContext().getSharedPreferences("ApiCredentials", Context.MODE_PRIVATE)
                .getString("appId." + source, "");
    }
}
