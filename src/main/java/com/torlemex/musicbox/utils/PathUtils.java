package com.torlemex.musicbox.utils;

/** Joins a base (a URL or a path) and a relative part with exactly one '/' between them. */
public class PathUtils
{
    public static String joinPath(String base, String relative)
    {
        if (base == null || base.isEmpty())
            return relative;
        if (relative == null || relative.isEmpty())
            return base;
        boolean slashEnd = base.endsWith("/");
        boolean slashStart = relative.startsWith("/");
        if (slashEnd && slashStart)
            return base + relative.substring(1);
        if (slashEnd || slashStart)
            return base + relative;
        return base + "/" + relative;
    }
}
