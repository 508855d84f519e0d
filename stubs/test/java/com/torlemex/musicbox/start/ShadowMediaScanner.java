// Stand-in for the system media scanner, which Robolectric does not have (its shadow only records
// the path): each scanned file becomes known to the MediaStore stand-in (MediaFolderProvider) and
// the callback gets its row's URI.
package com.torlemex.musicbox.start;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.torlemex.musicbox.mediastore.MediaFolderProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A file already in the media store keeps its row; a new one is inserted into the table of its type. */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        ContentResolver resolver = context.getContentResolver();
        for (String path : paths) {
            String type = MediaFolderProvider.mimeType(path);
            Uri table = type.startsWith("image") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    : type.startsWith("video") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri uri;
            try (Cursor row = resolver.query(table, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null)) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, path);
                uri = row.moveToFirst() ? ContentUris.withAppendedId(table, row.getLong(0)) : resolver.insert(table, values);
            }
            callback.onScanCompleted(path, uri);
        }
    }
}
