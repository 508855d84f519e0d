package com.torlemex.musicbox.utils;

import android.content.Context;

import com.torlemex.musicbox.MusicBoxApplication;

/**
 * The app's credentials for the streaming APIs (1: the music store's app id, 2: the video
 * player's key). None ship with the app: each is read, as two halves, from the private
 * preferences "ApiCredentials" ("pair<n>.a", "pair<n>.b"); unset gives "".
 */
public class ApiCredentials
{
    public static String joinPair(int index)
    {
        android.content.SharedPreferences prefs = MusicBoxApplication.getAppContext()
                .getSharedPreferences("ApiCredentials", Context.MODE_PRIVATE);
        return prefs.getString("pair" + index + ".a", "") + prefs.getString("pair" + index + ".b", "");
    }
}
