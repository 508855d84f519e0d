package com.torlemex.musicbox.utils;

import android.content.Context;

import java.io.File;

/** Folders under the app's storage root, created when missing. */
public class StorageUtils
{
    /** The app's external files folder, or its internal one when there is no external storage. */
    private static File getRoot(Context context)
    {
        File root = context.getExternalFilesDir(null);
        return root != null ? root : context.getFilesDir();
    }

    public static File getDirectory(Context context, String name)
    {
        File dir = name == null ? getRoot(context) : new File(getRoot(context), name);
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }
}
