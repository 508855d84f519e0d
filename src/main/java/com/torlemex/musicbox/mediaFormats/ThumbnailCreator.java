/*
 * Decodes an image from a file path or a byte array into a Bitmap reduced by a power of two toward
 * a target size, and saves Bitmaps as JPEG files. decodeBitmap reads only the image bounds first,
 * passes them to computeSampleSize to choose the subsampling factor, and then decodes again with
 * that factor. The four createThumbnail methods are thin wrappers around decodeBitmap. saveBitmap
 * names the file from the current time and hands it to writeBitmapToFile.
 */
package com.torlemex.musicbox.mediaFormats;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ThumbnailCreator {
    private static final String TAG = "CreateThumbnail";

    public static final int DEFAULT_WIDTH = 300;
    public static final int DEFAULT_HEIGHT = 300;

    /**
     * Halves both dimensions before the loop, so the decoded image stays above the minimums. For
     * example, 2400x1800 against 300x300 gives ratios of 1200 and 900. Factor 1 passes, factor 2
     * passes (600 and 450), and factor 4 fails (300 and 225), so the result is 4 and the image
     * decodes to 600x450.
     */
    private static int computeSampleSize(BitmapFactory.Options options,
                                         int minHeight,
                                         int minWidth) {

        int w = options.outWidth;
        int h = options.outHeight;

        int initialSize = 1;

        // If the image already fits within both minimums, or the bounds pass left the sizes unset,
        // the factor stays 1.
        if (h > minHeight || w > minWidth) {
            int heightRatio = h / 2;
            int widthRatio = w / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((heightRatio / initialSize) > minHeight
                    && (widthRatio / initialSize) > minWidth) {
                initialSize *= 2;
            }
        }
        return initialSize;
    }

    /**
     * filePath takes precedence over data when both are given. Returns null for a missing file,
     * null or empty data, an image BitmapFactory cannot decode, or any exception thrown while
     * decoding.
     */
    public static Bitmap decodeBitmap(String filePath, byte[] data, int targetHeight, int targetWidth) {
        Bitmap bitmap = null;
        if (filePath != null) {
            File f = new File(filePath);
            if (!f.exists()) {
                Log.w(TAG, "Bitmap: File " + filePath + " doesn't exist.");
                return null;
            }
        } else if (data == null || data.length == 0) {
            Log.w(TAG, "Bitmap: data is null or empty.");
            return null;
        }

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();

            // This first pass fills in only outWidth and outHeight, so the sample size is known
            // before pixels are allocated.
            options.inJustDecodeBounds = true;
            if (filePath != null) {
                BitmapFactory.decodeFile(filePath, options);
            } else {
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
            }
            options.inSampleSize = computeSampleSize(options, targetHeight, targetWidth);
            options.inJustDecodeBounds = false;
            if (filePath != null) {
                bitmap = BitmapFactory.decodeFile(filePath, options);
            } else {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            }
            // Bitmaps that report no config are copied into an immutable ARGB_8888 bitmap.
            if ((bitmap != null) && (bitmap.getConfig() == null)) {
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return bitmap;
    }

    public static String saveBitmap(Bitmap bitmap, String path) {
        // Two saves to the same path within one millisecond get the same name, and the second
        // overwrites the first.
        String filename = String.valueOf(System.currentTimeMillis()) + ".jpg";
        return writeBitmapToFile(bitmap, path, filename);
    }

    public static String writeBitmapToFile(Bitmap bitmap, String path, String filename) {

        File newDir = new File(path);
        // The result of mkdirs is not checked; if the directory is missing, opening the stream
        // throws and the method returns null.
        if (!newDir.exists()) {
            newDir.mkdirs();
        }

        File outFile = new File(path, filename);

        try {
            OutputStream os = new FileOutputStream(outFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, os);
            os.close();
        } catch (Exception ex) {
            Log.e(TAG, "writeBitmapToFile: Exception - " + ex.getMessage());
            return null;
        }

        return outFile.getAbsolutePath();
    }

    public static Bitmap createThumbnailFromPath(String path) {
        // Both defaults are 300, so passing the width constant into the height parameter makes no
        // difference.
        return decodeBitmap(path, null, DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    public static Bitmap createThumbnailFromPathSized(String path, int height, int width) {
        return decodeBitmap(path, null, height, width);
    }

	public static Bitmap createThumbnailFromBytes(byte[] data) {
        return decodeBitmap(null, data, DEFAULT_WIDTH, DEFAULT_HEIGHT);
	}

	public static Bitmap createThumbnailFromBytesSized(byte[] data, int height, int width) {
        return decodeBitmap(null, data, height, width);
	}
}
