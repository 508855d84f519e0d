package com.torlemex.musicbox;

import android.os.Build;
import android.os.Trace;

/** Systrace sections around long operations; names are cut to the 127 characters a section takes. */
public class TraceUtil
{
    private static final int MAX_NAME_LENGTH = 127;

    /** Opens a section and returns true, or returns false where sections can't be traced. */
    public static boolean beginTrace(String name)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            return false;
        Trace.beginSection(name.length() > MAX_NAME_LENGTH ? name.substring(0, MAX_NAME_LENGTH) : name);
        return true;
    }

    /** Closes the section that beginTrace opened on this thread. */
    public static void endTrace(String name)
    {
        Trace.endSection();
    }
}
