package com.torlemex.musicbox.utils;

import android.content.Context;
import android.os.Build;

import com.torlemex.musicbox.UpnpMedia.UpnpControlPoint;
import com.torlemex.musicbox.openhome.OpenHomeStack;

import org.solnonix.net.device.IDvInvocation;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers shared across the app: durations and times ("H:MM:SS", milliseconds), numbers,
 * years, text from assets and the storage folders.
 */
public class TimeUtils
{
    private static final Pattern YEAR = Pattern.compile("(\\d{4})");
    private static final Pattern LEADING_NUMBER = Pattern.compile("^\\s*(-?\\d+)");

    /** Milliseconds as "H:MM:SS", the form of a DIDL-Lite res@duration. */
    public static String formatDuration(long ms)
    {
        return formatTime(ms);
    }

    /** Milliseconds as "H:MM:SS", e.g. 90000 gives "0:01:30". Negative times count as 0. */
    public static String formatTime(long ms)
    {
        long seconds = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /** "H:MM:SS[.fff]" or "M:SS" in milliseconds; 0 for text that is not a time. */
    public static long parseTime(String time)
    {
        if (time == null)
            return 0;
        String[] parts = time.trim().split(":");
        if (parts.length < 2 || parts.length > 3)
            return 0;
        try
        {
            double seconds = 0;
            for (String part : parts)
                seconds = seconds * 60 + Double.parseDouble(part);
            return Math.round(seconds * 1000);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    public static Long parseDuration(String duration)
    {
        return parseTime(duration);
    }

    /** A track number of 1 to 9 gets a leading zero; 0 or less (unknown) gives "". */
    public static String formatTrackNumber(int trackNumber)
    {
        return trackNumber > 0 ? padTwoDigits(trackNumber) : "";
    }

    public static String formatNumber(int number)
    {
        return String.format(Locale.getDefault(), "%d", number);
    }

    public static String padTwoDigits(int number)
    {
        return String.format(Locale.US, "%02d", number);
    }

    /** The leading whole number of a text such as "3" or "3/12"; 0 when there is none. */
    public static int parseNumber(String text)
    {
        if (text == null)
            return 0;
        Matcher m = LEADING_NUMBER.matcher(text);
        try
        {
            return m.find() ? Integer.parseInt(m.group(1)) : 0;
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    public static int parseValue(String text)
    {
        return parseNumber(text);
    }

    /** The first four-digit run of a date text, e.g. "2019-05-03" or "Fri May 03 ... 2019"; null when there is none. */
    public static String extractYear(String date)
    {
        if (date == null)
            return null;
        Matcher m = YEAR.matcher(date);
        String year = null;
        // A Date.toString() text ends with the year; an ISO date starts with it.
        while (m.find())
        {
            year = m.group(1);
            if (m.start() == 0)
                break;
        }
        return year;
    }

    /** The year of a date text; throws IllegalArgumentException when it holds none. */
    public static int getYearFromDate(String date)
    {
        String year = extractYear(date);
        if (year == null)
            throw new IllegalArgumentException("no year in " + date);
        return Integer.parseInt(year);
    }

    /** A date for a Vorbis DATE tag: the "yyyy-MM-dd" part of an ISO date-time, other text unchanged. */
    public static String convertDate(String date)
    {
        if (date != null && date.matches("\\d{4}-\\d{2}-\\d{2}T.*"))
            return date.substring(0, 10);
        return date;
    }

    /** Comma-separated, as the id lists of the video API take them. */
    public static String join(List<String> items)
    {
        StringBuilder sb = new StringBuilder();
        for (String item : items)
        {
            if (sb.length() > 0)
                sb.append(',');
            sb.append(item);
        }
        return sb.toString();
    }

    /** The login form sends the password's MD5 hash, never the password itself. */
    public static String encodePassword(String password)
    {
        return HashUtils.hash(password);
    }

    public static String readText(Context context, InputStream in) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = reader.readLine()) != null)
                sb.append(line).append('\n');
        }
        return sb.toString();
    }

    public static File getStorageDir(Context context, String name)
    {
        return StorageUtils.getDirectory(context, name);
    }

    public static File getDirectory(Context context, String name)
    {
        return StorageUtils.getDirectory(context, name);
    }

    /** The known media server that serves a resource URI (its base URL starts the URI), or null. */
    public static UpnpControlPoint.ServerDevice findServer(String uri)
    {
        OpenHomeStack stack = OpenHomeStack.peekInstance();
        UpnpControlPoint controlPoint = stack == null ? null : stack.getControlPoint();
        if (controlPoint == null || uri == null)
            return null;
        for (UpnpControlPoint.ServerDevice server : controlPoint.getServers())
        {
            String base = server.getBaseUrl();
            if (base != null && uri.startsWith(base))
                return server;
        }
        return null;
    }

    /** Where an action came from, for the providers' logs: " from 192.168.1.20 on 192.168.1.5". */
    public static String describeInvocation(IDvInvocation invocation)
    {
        if (invocation == null)
            return "";
        int client = invocation.getClientAddress();
        String from = ((client >>> 24) & 0xff) + "." + ((client >>> 16) & 0xff) + "."
                + ((client >>> 8) & 0xff) + "." + (client & 0xff);
        return " from " + from + (invocation.getAdapter() != null ? " on " + invocation.getAdapter().getHostAddress() : "");
    }

    /** MediaStore has image and video HEIGHT/WIDTH columns from API 16 on. */
    public static boolean hasMediaDimensions()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean supportsImageDimensions()
    {
        return hasMediaDimensions();
    }

    /** The transcoder decodes with MediaCodec, which is there from API 16 on. */
    public static boolean isTranscodingEnabled()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
