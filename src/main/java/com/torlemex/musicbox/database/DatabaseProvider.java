/*
 * Exposes a SQLite database of track, album, artist and video rows through a content provider,
 * using a UriMatcher built in onCreate to route each URI to a table. Directory URIs address a
 * whole table, and numeric item URIs narrow it to one _id, which buildIdSelection combines with
 * any caller selection. The static DatabaseHelper opens, creates and migrates the schema. onCreate
 * must run before query, insert, update, delete or getType, since they depend on the helper and
 * matcher it sets. Writes notify the content resolver so observers of the URI can refresh.
 */
package com.torlemex.musicbox.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

public class DatabaseProvider extends ContentProvider {

    private static final String LOG_TAG = "DatabaseProvider";

    /**
     * Each URI is the authority plus a table path; appending a numeric id gives the item form that
     * the matcher maps to the *_ID codes.
     */
    public static final Uri TRACKS_URI = Uri.parse("content://com.torlemex.musicbox.database.DatabaseProvider/tracks");
    public static final Uri ALBUMS_URI = Uri.parse("content://com.torlemex.musicbox.database.DatabaseProvider/albums");
    public static final Uri ARTISTS_URI = Uri.parse("content://com.torlemex.musicbox.database.DatabaseProvider/artists");
    public static final Uri VIDEO_URI = Uri.parse("content://com.torlemex.musicbox.database.DatabaseProvider/video");

    /**
     * Must equal the authority segment of the four URIs above, or the patterns registered in
     * onCreate would not match them.
     */
    public static final String AUTHORITY = "com.torlemex.musicbox.database.DatabaseProvider";

    private static final String DATABASE_NAME = "torlemex.db";
    /**
     * Raising this makes SQLiteOpenHelper run onUpgrade on existing databases with the old number.
     * A stored version above this runs onDowngrade, which drops all data.
     */
    private static final int DATABASE_VERSION = 10;

    /**
     * UriMatcher codes: odd values are whole-table URIs and even values are the same table with a
     * trailing numeric id.
     */
    private static final int MATCH_TRACKS = 1;
    private static final int MATCH_TRACK_ID = 2;
    private static final int MATCH_ALBUMS = 3;
    private static final int MATCH_ALBUM_ID = 4;
    private static final int MATCH_ARTISTS = 5;
    private static final int MATCH_ARTIST_ID = 6;
    private static final int MATCH_VIDEO = 7;
    private static final int MATCH_VIDEO_ID = 8;

    /**
     * Returned by getType: dir types for whole tables, item types for single-row URIs.
     */
    private static final String MIME_TRACKS_DIR = "vnd.android.cursor.dir/tracks";
    private static final String MIME_TRACK_ITEM = "vnd.android.cursor.item/tracks";
    private static final String MIME_ALBUMS_DIR = "vnd.android.cursor.dir/albums";
    private static final String MIME_ALBUM_ITEM = "vnd.android.cursor.item/albums";
    private static final String MIME_ARTISTS_DIR = "vnd.android.cursor.dir/artists";
    private static final String MIME_ARTIST_ITEM = "vnd.android.cursor.item/artists";
    private static final String MIME_VIDEO_DIR = "vnd.android.cursor.dir/video";
    private static final String MIME_VIDEO_ITEM = "vnd.android.cursor.item/video";

    /**
     * Static, so one helper is shared across provider instances and reachable from closeDatabase;
     * each provider onCreate replaces it.
     */
    private static DatabaseHelper dbHelper;
    private UriMatcher uriMatcher;

    /**
     * Closes the shared helper's connection; a later call to getWritableDatabase or
     * getReadableDatabase reopens it. Does nothing before the provider has been created.
     */
    public static void closeDatabase() {
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * Deletes rows of the matched table and returns the count. For an item URI the path id is
     * combined with the caller's selection before falling into the table case, so selectionArgs
     * still bind only to the caller's own placeholders. Unknown URIs throw
     * IllegalArgumentException.
     */
    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        long id;
        String where = selection;
        int count = 0;

        switch (uriMatcher.match(uri)) {
            case MATCH_TRACK_ID:
                // Path segment 1 is the numeric part, e.g. tracks/42 gives 42; the # pattern in
                // the matcher only admits digits there.
                id = Long.parseLong(uri.getPathSegments().get(1));
                where = buildIdSelection(selection, id);
            // deliberate fall through
            case MATCH_TRACKS:
                count = database.delete(TRACKS_TABLE, where, selectionArgs);
                break;
            case MATCH_ALBUM_ID:
                id = Long.parseLong(uri.getPathSegments().get(1));
                where = buildIdSelection(selection, id);
            // deliberate fall through
            case MATCH_ALBUMS:
                count = database.delete(ALBUMS_TABLE, where, selectionArgs);
                break;
            case MATCH_ARTIST_ID:
                id = Long.parseLong(uri.getPathSegments().get(1));
                where = buildIdSelection(selection, id);
            // deliberate fall through
            case MATCH_ARTISTS:
                count = database.delete(ARTISTS_TABLE, where, selectionArgs);
                break;
            case MATCH_VIDEO_ID:
                id = Long.parseLong(uri.getPathSegments().get(1));
                where = buildIdSelection(selection, id);
            // deliberate fall through
            case MATCH_VIDEO:
                count = database.delete(VIDEO_TABLE, where, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers of the URI are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Maps a URI to its MIME type; unknown URIs throw rather than return null.
     */
    @Override
    public String getType(final Uri uri) {
        switch (uriMatcher.match(uri)) {
            case MATCH_TRACKS:
                return MIME_TRACKS_DIR;
            case MATCH_TRACK_ID:
                return MIME_TRACK_ITEM;
            case MATCH_ALBUM_ID:
                return MIME_ALBUM_ITEM;
            case MATCH_ALBUMS:
                return MIME_ALBUMS_DIR;
            case MATCH_ARTIST_ID:
                return MIME_ARTIST_ITEM;
            case MATCH_ARTISTS:
                return MIME_ARTISTS_DIR;
            case MATCH_VIDEO_ID:
                return MIME_VIDEO_ITEM;
            case MATCH_VIDEO:
                return MIME_VIDEO_DIR;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Accepts directory URIs only; item URIs fall to the default case and throw. With
     * CONFLICT_REPLACE, a row whose unique id column (track_id, album_id, artist_id or video_id)
     * already exists is replaced, so inserting the same track twice leaves one row. The returned
     * URI carries the new rowid. If the insert fails, insertWithOnConflict returns -1, giving e.g.
     * tracks/-1.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        Uri _uri = null;
        long rowId = -1;

        SQLiteDatabase database = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case MATCH_TRACKS:
                rowId = database.insertWithOnConflict(DatabaseProvider.TRACKS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                _uri = ContentUris.withAppendedId(DatabaseProvider.TRACKS_URI, rowId);
                // Notification goes to the new item URI, not to the table URI passed in.
                getContext().getContentResolver().notifyChange(_uri, null);
                break;
            case MATCH_ALBUMS:
                rowId = database.insertWithOnConflict(DatabaseProvider.ALBUMS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                _uri = ContentUris.withAppendedId(DatabaseProvider.ALBUMS_URI, rowId);
                getContext().getContentResolver().notifyChange(_uri, null);
                break;
            case MATCH_ARTISTS:
                rowId = database.insertWithOnConflict(DatabaseProvider.ARTISTS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                _uri = ContentUris.withAppendedId(DatabaseProvider.ARTISTS_URI, rowId);
                getContext().getContentResolver().notifyChange(_uri, null);
                break;
            case MATCH_VIDEO:
                rowId = database.insertWithOnConflict(DatabaseProvider.VIDEO_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                _uri = ContentUris.withAppendedId(DatabaseProvider.VIDEO_URI, rowId);
                getContext().getContentResolver().notifyChange(_uri, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return _uri;
    }

    /**
     * Registers the eight URI patterns and creates the shared helper. It returns true without
     * opening the database, which opens on the first getReadableDatabase or getWritableDatabase
     * call.
     */
    @Override
    public boolean onCreate() {
        Log.d(LOG_TAG, "onCreate");

        Log.v(LOG_TAG, "Database authority: " + AUTHORITY);

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(AUTHORITY, "tracks", MATCH_TRACKS);
        uriMatcher.addURI(AUTHORITY, "tracks/#", MATCH_TRACK_ID);
        uriMatcher.addURI(AUTHORITY, "albums", MATCH_ALBUMS);
        uriMatcher.addURI(AUTHORITY, "albums/#", MATCH_ALBUM_ID);
        uriMatcher.addURI(AUTHORITY, "artists", MATCH_ARTISTS);
        uriMatcher.addURI(AUTHORITY, "artists/#", MATCH_ARTIST_ID);
        uriMatcher.addURI(AUTHORITY, "video", MATCH_VIDEO);
        uriMatcher.addURI(AUTHORITY, "video/#", MATCH_VIDEO_ID);

        dbHelper = new DatabaseHelper(getContext());

        return true;
    }

    /**
     * Returns a cursor on the matched table, or null if SQLite throws, so callers must handle a
     * null cursor as well as an empty one. Item URIs restrict to that _id, e.g. artists/7 with
     * selection artist_id=? becomes _id=7 AND (artist_id=?).
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        long id;
        String where = selection;

        switch (uriMatcher.match(uri)) {
            case MATCH_TRACK_ID:
                id = Long.parseLong(uri.getPathSegments().get(1));
                where = buildIdSelection(selection, id);
            // deliberate fall through
            case MATCH_TRACKS:
                // The exception is logged and swallowed, so a bad projection or selection reaches
                // the caller only as a null cursor.
                try {
                    return database.query(TRACKS_TABLE, projection, where, selectionArgs, null, null, sortOrder);
                } catch (SQLiteException sle) {
                    Log.e(LOG_TAG, "tracks query exception");
                    return null;
                }
            case MATCH_ALBUM_ID:
                id = Long.parseLong(uri.getPathSegments().get(1));
                where = buildIdSelection(selection, id);
            // deliberate fall through
            case MATCH_ALBUMS:
                try {
                    return database.query(ALBUMS_TABLE, projection, where, selectionArgs, null, null, sortOrder);
                } catch (SQLiteException sle) {
                    Log.e(LOG_TAG, "albums query exception");
                    return null;
                }
            case MATCH_ARTIST_ID:
                id = Long.parseLong(uri.getPathSegments().get(1));
                where = buildIdSelection(selection, id);
            // deliberate fall through
            case MATCH_ARTISTS:
                try {
                    return database.query(ARTISTS_TABLE, projection, where, selectionArgs, null, null, sortOrder);
                } catch (SQLiteException sle) {
                    Log.e(LOG_TAG, "artists query exception");
                    return null;
                }
            case MATCH_VIDEO_ID:
                id = Long.parseLong(uri.getPathSegments().get(1));
                where = buildIdSelection(selection, id);
            // deliberate fall through
            case MATCH_VIDEO:
                try {
                    return database.query(VIDEO_TABLE, projection, where, selectionArgs, null, null, sortOrder);
                } catch (SQLiteException sle) {
                    Log.e(LOG_TAG, "video query exception");
                    return null;
                }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Updates matched rows and returns how many changed. With CONFLICT_IGNORE, a row whose new
     * values would break a UNIQUE or NOT NULL constraint is skipped instead of aborting the
     * statement, so the count can be lower than the number of rows the selection matched.
     */
    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        long id;
        String where = selection;
        int count = 0;

        switch (uriMatcher.match(uri)) {
            case MATCH_TRACK_ID:
                id = Long.parseLong(uri.getPathSegments().get(1));
                where = buildIdSelection(selection, id);
            // deliberate fall through
            case MATCH_TRACKS:
                count = database.updateWithOnConflict(TRACKS_TABLE, values, where, selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);
                break;
            case MATCH_ALBUM_ID:
                id = Long.parseLong(uri.getPathSegments().get(1));
                where = buildIdSelection(selection, id);
            // deliberate fall through
            case MATCH_ALBUMS:
                count = database.updateWithOnConflict(ALBUMS_TABLE, values, where, selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);
                break;
            case MATCH_ARTIST_ID:
                id = Long.parseLong(uri.getPathSegments().get(1));
                where = buildIdSelection(selection, id);
            // deliberate fall through
            case MATCH_ARTISTS:
                count = database.updateWithOnConflict(ARTISTS_TABLE, values, where, selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);
                break;
            case MATCH_VIDEO_ID:
                id = Long.parseLong(uri.getPathSegments().get(1));
                where = buildIdSelection(selection, id);
            // deliberate fall through
            case MATCH_VIDEO:
                count = database.updateWithOnConflict(VIDEO_TABLE, values, where, selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies with the URI as passed, item or directory, even when the count is zero.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    // TRACKS_TABLE capabilities
    public static final String TRACK_ID_COLUMN = "track_id";
    /**
     * These names are used both in the CREATE TABLE statements and in onUpgrade's ALTER TABLE
     * statements. Changing a value leaves existing databases without a column of the new name.
     */
    public static final String TITLE_KEY_COLUMN = "title_key";
    public static final String BITS_PER_SAMPLE_COLUMN = "bits_per_sample";
    public static final String SAMPLE_RATE_COLUMN = "sample_rate";
    public static final String NUM_CHANNELS_COLUMN = "num_channels";
    public static final String CODEC_COLUMN = "codec";
    public static final String CACHE_DIR_COLUMN = "cahce_dir";
    public static final String ORIG_PATH_COLUMN = "orig_path";

    /**
     * onUpgrade adds these columns to databases older than version 8, 9 or 10, and the CREATE
     * TABLE in onCreate also includes them for fresh databases. Both places must stay in step.
     */
    public static final String MOOD_LEVEL_1_COLUMN = "mood_level_1";
    public static final String MOOD_LEVEL_2_COLUMN = "mood_level_2";
    public static final String MOOD_EXCLUDE_COLUMN = "mood_exclude";
    public static final String GENRE_COLUMN = "genre";
    public static final String ALBUM_ART_NAME_COLUMN = "album_art_name";
    public static final String DEMO_COLUMN = "demo";

    public static final String TRACKS_TABLE = "tracks";
    private static final String MOOD_COLUMN = "mood";

    // ALBUMS_TABLE capabilities
    public static final String ALBUM_ID_COLUMN = "album_id";
    public static final String ALBUM_KEY_COLUMN = "album_key";
    public static final String ALBUM_ARTIST_COLUMN = "album_artist";

    public static final String ALBUMS_TABLE = "albums";
    // ARTISTS_TABLE capabilities
    public static final String ARTIST_ID_COLUMN = "artist_id";
    public static final String ARTIST_KEY_COLUMN = "artist_key";
    public static final String ARTIST_IMAGE_COLUMN = "artist_image";

    public static final String ARTISTS_TABLE = "artists";
    // VIDEO_TABLE capabilities
    public static final String VIDEO_ID_COLUMN = "video_id";
    public static final String VIDEO_TITLE_COLUMN = "video_title";
    public static final String VIDEO_IMAGE_COLUMN = "video_image";
    public static final String VIDEO_TABLE = "video";
    private static final String SLEEVE_ART_NAME = "sleeve_art_1";

    /**
     * Opens torlemex.db at DATABASE_VERSION and maintains its schema: a new file runs onCreate, an
     * older stored version runs onUpgrade and a newer one runs onDowngrade.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        private Context context;

        public DatabaseHelper(final Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            Log.v(LOG_TAG, "Creating Torlemex database.");

            // Each table has an autoincrement _id, which item URIs select on, plus a NOT NULL
            // UNIQUE external id column that insert's CONFLICT_REPLACE keys on.
            String createTable = "CREATE TABLE IF NOT EXISTS " + TRACKS_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + TRACK_ID_COLUMN + " INTEGER NOT NULL UNIQUE, "
                    + TITLE_KEY_COLUMN + " TEXT NOT NULL, "
                    + BITS_PER_SAMPLE_COLUMN + " INTEGER, "
                    + SAMPLE_RATE_COLUMN + " INTEGER, "
                    + NUM_CHANNELS_COLUMN + " INTEGER, "
                    + CODEC_COLUMN + " TEXT,"
                    + MOOD_LEVEL_1_COLUMN + " INTEGER,"
                    + MOOD_LEVEL_2_COLUMN + " INTEGER,"
                    + MOOD_EXCLUDE_COLUMN + " INTEGER DEFAULT 0, "
                    + CACHE_DIR_COLUMN + " TEXT, "
                    + ORIG_PATH_COLUMN + " TEXT, "
                    + GENRE_COLUMN + " TEXT, "
                    + ALBUM_ART_NAME_COLUMN + " TEXT, "
                    + DEMO_COLUMN + " INTEGER DEFAULT 0)";
            db.execSQL(createTable);
            db.execSQL("CREATE INDEX IF NOT EXISTS tracks_index on " + TRACKS_TABLE + " (" + TRACK_ID_COLUMN + ");");
            db.execSQL("CREATE INDEX IF NOT EXISTS tracks_index on " + TRACKS_TABLE + " (" + MOOD_LEVEL_1_COLUMN + ");");
            db.execSQL("CREATE INDEX IF NOT EXISTS tracks_index on " + TRACKS_TABLE + " (" + MOOD_LEVEL_2_COLUMN + ");");

            // Albums, artists and video follow the same pattern: _id, a unique external id, a
            // required key or title text, and one optional text column.
            createTable = "CREATE TABLE IF NOT EXISTS " + ALBUMS_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + ALBUM_ID_COLUMN + " INTEGER NOT NULL UNIQUE, "
                    + ALBUM_KEY_COLUMN + " TEXT NOT NULL, "
                    + ALBUM_ARTIST_COLUMN + " TEXT)";
            db.execSQL(createTable);
            db.execSQL("CREATE INDEX IF NOT EXISTS albums_index on " + ALBUMS_TABLE + " (" + ALBUM_ID_COLUMN + ");");

            createTable = "CREATE TABLE IF NOT EXISTS " + ARTISTS_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + ARTIST_ID_COLUMN + " INTEGER NOT NULL UNIQUE, "
                    + ARTIST_KEY_COLUMN + " TEXT NOT NULL, "
                    + ARTIST_IMAGE_COLUMN + " TEXT)";
            db.execSQL(createTable);
            db.execSQL("CREATE INDEX IF NOT EXISTS artists_index on " + ARTISTS_TABLE + " (" + ARTIST_ID_COLUMN + ");");

            createTable = "CREATE TABLE IF NOT EXISTS " + VIDEO_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + VIDEO_ID_COLUMN + " INTEGER NOT NULL UNIQUE, "
                    + VIDEO_TITLE_COLUMN + " TEXT NOT NULL, "
                    + VIDEO_IMAGE_COLUMN + " TEXT)";
            db.execSQL(createTable);
            db.execSQL("CREATE INDEX IF NOT EXISTS video_index on " + VIDEO_TABLE + " (" + VIDEO_ID_COLUMN + ");");
        }

        /**
         * Overriding this replaces SQLiteOpenHelper's default exception on a newer stored version.
         * All four tables are dropped and created again.
         */
        @Override
        public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            Log.w(LOG_TAG, "Downgrading Torlemex database from " + oldVersion + " to " + newVersion + ". Dropping all tables!");
            database.execSQL("DROP TABLE IF EXISTS " + TRACKS_TABLE);
            database.execSQL("DROP TABLE IF EXISTS " + ALBUMS_TABLE);
            database.execSQL("DROP TABLE IF EXISTS " + ARTISTS_TABLE);
            database.execSQL("DROP TABLE IF EXISTS " + VIDEO_TABLE);
            onCreate(database);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            Log.v(LOG_TAG, "Upgrading Torlemex database from " + oldVersion + " to "
                    + newVersion);

            try {
                // The steps apply cumulatively by old version. A version 7 database gets all three
                // column blocks and the scan request, a version 8 database gets the genre, art and
                // album-artist columns, the demo column and the scan, and a version 9 database
                // gets only the demo column.
                if (oldVersion < 8) {
                    db.execSQL("ALTER TABLE " + TRACKS_TABLE + " ADD COLUMN " + MOOD_LEVEL_1_COLUMN + " INTEGER;");
                    db.execSQL("ALTER TABLE " + TRACKS_TABLE + " ADD COLUMN " + MOOD_LEVEL_2_COLUMN + " INTEGER;");
                    db.execSQL("ALTER TABLE " + TRACKS_TABLE + " ADD COLUMN " + MOOD_EXCLUDE_COLUMN + " INTEGER DEFAULT 0;");
                    db.execSQL("CREATE INDEX IF NOT EXISTS tracks_index on " + TRACKS_TABLE + " (" + MOOD_LEVEL_1_COLUMN + ");");
                    db.execSQL("CREATE INDEX IF NOT EXISTS tracks_index on " + TRACKS_TABLE + " (" + MOOD_LEVEL_2_COLUMN + ");");
                }

                if (oldVersion < 9) {
                    db.execSQL("ALTER TABLE " + TRACKS_TABLE + " ADD COLUMN " + GENRE_COLUMN + " TEXT;");
                    db.execSQL("ALTER TABLE " + TRACKS_TABLE + " ADD COLUMN " + ALBUM_ART_NAME_COLUMN + " TEXT;");
                    db.execSQL("ALTER TABLE " + ALBUMS_TABLE + " ADD COLUMN " + ALBUM_ARTIST_COLUMN + " TEXT;");
                }

                if (oldVersion < 10) {
                    db.execSQL("ALTER TABLE " + TRACKS_TABLE + " ADD COLUMN " + DEMO_COLUMN + " INTEGER DEFAULT 0;");
                }

                // Placed after the version 10 step, so the scan is requested only once every ALTER
                // TABLE has succeeded. If any statement throws, control jumps to the catch block
                // and no scan is requested.
                if (oldVersion < 9) {
                    Log.d(LOG_TAG, "onUpgrade: Starting database scrub");
                    DatabaseScrubber.getInstance().requestUpgradeScan();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "onUpgrade exception: " + e.getMessage());
                e.printStackTrace();

                Log.v(LOG_TAG, "onUpgrade: Attempting to delete all tables and recreate database after an upgrade exception.");
                db.execSQL("DROP TABLE IF EXISTS " + TRACKS_TABLE);
                db.execSQL("DROP TABLE IF EXISTS " + ALBUMS_TABLE);
                db.execSQL("DROP TABLE IF EXISTS " + ARTISTS_TABLE);
                db.execSQL("DROP TABLE IF EXISTS " + VIDEO_TABLE);

                onCreate(db);
            }

        }
    }

    /**
     * Puts the row-id test in front of any caller selection: id 42 with no selection yields
     * _id=42, and with genre=? yields _id=42 AND (genre=?). The parentheses keep an OR in the
     * caller's clause from bypassing the id test.
     */
    private String buildIdSelection(String selection, long id) {
        StringBuilder sb = new StringBuilder();
        sb.append(BaseColumns._ID).append("=").append(id);
        if (!TextUtils.isEmpty(selection)) {
            sb.append(" AND (").append(selection).append(")");
        }
        return sb.toString();
    }
}
