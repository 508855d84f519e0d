/*
 * Renders a view into an ARGB bitmap, writes it as a PNG into the app cache's share folder, turns
 * that file into a content URI through FileProvider and sends it with an ACTION_SEND intent.
 * isAppInstalled lets a caller check a target package before passing it to share.
 */
package com.torlemex.musicbox.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import com.torlemex.musicbox.MusicBoxApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** Shares what a view shows (the album art) as a PNG, with one app or through the chooser. */
public class ShareUtils
{
    private static final String TAG = "ShareUtils";
    /** The FileProvider authority registered in the manifest. */
    public static final String AUTHORITY = "com.torlemex.musicbox.share";

    /**
     * Looks the package up through the application context; a NameNotFoundException from that
     * lookup is the not-installed answer.
     */
    public static boolean isAppInstalled(String packageName)
    {
        try
        {
            MusicBoxApplication.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /** A null package opens the chooser. */
    public static void share(Activity activity, String packageName, View view)
    {
        // createBitmap rejects a zero width or height, so a view that has not been laid out shares
        // nothing.
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0)
            return;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File(activity.getCacheDir(), "share");
        dir.mkdirs();
        // Every share rewrites this one file, since FileOutputStream truncates an existing file.
        File file = new File(dir, "albumart.png");
        try (OutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        catch (Exception e)
        {
            Log.w(TAG, "share: " + e);
            return;
        }
        // The authority and the provider's configured paths must cover cache/share, or this throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity, AUTHORITY, file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this grant the receiving app cannot open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (packageName != null)
        {
            intent.setPackage(packageName);
            activity.startActivity(intent);
        }
        else
        {
            activity.startActivity(Intent.createChooser(intent, null));
        }
    }
}
