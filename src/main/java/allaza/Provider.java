/*
 * Exposes one SQLite table in allaza.db, with text columns key, value and context, through the
 * ContentProvider interface. insert writes or replaces a row by key. A query with selection "key"
 * lists rows, while delete and update change nothing and return 0. onCreate also records whether
 * other audio was playing when the app started.
 */
package allaza;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.AudioManager;
import android.net.Uri;

import allaza.utilities.Log;

// Preferences content provider
public class Provider extends ContentProvider {
    public static final String POSTFIX = ".rockstarprovider";
    public static final String TABLE_NAME = "preferences";

    private SQLiteOpenHelper _db;
    private static Log log = new Log("Provider");

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "application/text";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = _db.getWritableDatabase();
        // CONFLICT_REPLACE makes insert an upsert: a row whose key already exists is replaced by
        // the new values.
        db.insertWithOnConflict(TABLE_NAME, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        return uri;
    }

    @Override
    public boolean onCreate() {
        Log.init(getContext());

        log.info("Opening allaza.db");
        try {
            // The helper creates the table on first open at version 1; onUpgrade does nothing, so
            // the schema stays as first created.
            _db = new SQLiteOpenHelper(getContext(), "allaza.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE " + TABLE_NAME + " (`key` TEXT NOT NULL PRIMARY KEY, `value` TEXT, `context` TEXT);");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

                }
            };
        } catch (Exception ex) {
            log.error("Error opening allaza.db", ex);
        }

        try {
            final android.media.AudioManager am = (android.media.AudioManager) getContext().getSystemService(android.content.Context.AUDIO_SERVICE);
            // Read once, when the provider starts; a failure is only logged and leaves the flag
            // unchanged.
            GCAudioLogic.otherAudioPlayingAtLaunch = am.isMusicActive();
        } catch (Exception ex) {
            log.error("Unable to get other audio state at launch", ex);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (selection) {
            case "key":
                // Exact key match first, then the rest sorted by key
                String orderBy = "CASE WHEN key = " + DatabaseUtils.sqlEscapeString(selectionArgs[0]) + " THEN 1 ELSE 2 END, key";
                return _db
                        .getReadableDatabase()
                        .query(TABLE_NAME, projection, "", new String[0], null, null,
                                orderBy);
        }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
