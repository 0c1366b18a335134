/*
 * Defines the file name, version and the four table schemas that BeatmapDatabase uses, and builds
 * them through the SQLiteOpenHelper callbacks. Android calls onCreate when the file does not exist
 * yet, and onUpgrade when the stored version is below DATABASE_VERSION. Unique constraints with ON
 * CONFLICT IGNORE make duplicate inserts do nothing.
 */
package com.myapp.downloader.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper{

    public final static String DATABASE_NAME = "Database2.db";
    /**
     * Raising this value triggers onUpgrade, which drops every table, so all stored data is lost.
     */
    public final static int DATABASE_VERSION = 3;

    public final static String TABLE_DOWNLOADED = "DownloadedBeatmaps";
    public final static String TABLE_BEATMAPS_HISTORY = "BeatmapsHistory";
    public final static String TABLE_USER_HISTORY = "UserHistory";
    public final static String TABLE_SEARCH_HISTORY = "SearchHistory";

    /**
     * ON CONFLICT IGNORE on both rules means that an insert with a null or repeated id skips the
     * row without raising an error.
     */
    public final static String CREATE_TABLE_DOWNLOADED = "create table " + TABLE_DOWNLOADED + " ("
            + BeatmapDatabase.BEATMAP_ID_COLUMN + " integer NOT NULL ON CONFLICT IGNORE, "
            + "UNIQUE (" + BeatmapDatabase.BEATMAP_ID_COLUMN + ") ON CONFLICT IGNORE);";

    public final static String DROP_TABLE_DOWNLOADED = "DROP TABLE IF EXISTS " + TABLE_DOWNLOADED + ";";

    /**
     * Title's NOT NULL has no conflict clause, so the default ABORT applies: a null title fails
     * the insert, while a null or repeated Id is skipped.
     */
    public final static String CREATE_TABLE_BEATMAPS = "CREATE TABLE " + TABLE_BEATMAPS_HISTORY + " ("
            + "Id INTEGER NOT NULL ON CONFLICT IGNORE,"
            + "Artist  TEXT COLLATE NOCASE,"
            + "Source  TEXT COLLATE NOCASE,"
            + "CreatorId  INTEGER,"
            + "Creator  TEXT COLLATE NOCASE,"
            + "Title  TEXT NOT NULL,"
            + "Date  TEXT,"
            + "Status  INTEGER,"
            + "Genre  INTEGER,"
            + "TitleUnicode  TEXT COLLATE NOCASE,"
            + "ArtistUnicode  TEXT COLLATE NOCASE,"
            + "Mode  TEXT,"
            + "Bpm  TEXT,"
            + "Favourite  INTEGER DEFAULT 0,"
            + "UNIQUE (Id) ON CONFLICT IGNORE);";

    /**
     * _id is a user id supplied by the caller, not generated here; favourite is read as followed
     * when nonzero.
     */
    public final static String CREATE_TABLE_USERHISTORY = "CREATE TABLE " + TABLE_USER_HISTORY + " ("
            + "_id  INTEGER NOT NULL ON CONFLICT IGNORE,"
            + "user  TEXT NOT NULL COLLATE NOCASE, "
            + "favourite integer DEFAULT 0,"
            + "UNIQUE (_id) ON CONFLICT IGNORE);";

    public final static String DROP_TABLE_BEATMAPS = "DROP TABLE IF EXISTS " + TABLE_BEATMAPS_HISTORY + ";";

    public final static String DROP_TABLE_USERHISTORY = "DROP TABLE IF EXISTS " + TABLE_USER_HISTORY + ";";

    /**
     * AUTOINCREMENT never reuses ids, so ordering by _id gives insertion order. A repeated history
     * text is ignored and keeps its first _id.
     */
    public final static String CREATE_TABLE_SEARCH_HISTORY = "CREATE TABLE " + TABLE_SEARCH_HISTORY + " ("
            + "_id integer NOT NULL ON CONFLICT IGNORE PRIMARY KEY AUTOINCREMENT,"
            + "history TEXT NOT NULL ON CONFLICT IGNORE, "
            + "UNIQUE (history) ON CONFLICT IGNORE);";

    public final static String DROP_TABLE_SEARCH_HISTORY = "DROP TABLE IF EXISTS " + TABLE_SEARCH_HISTORY + ";";

    public DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_DOWNLOADED);
        db.execSQL(CREATE_TABLE_BEATMAPS);
        db.execSQL(CREATE_TABLE_USERHISTORY);
        db.execSQL(CREATE_TABLE_SEARCH_HISTORY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS keeps the upgrade from failing on a file that lacks one of the tables.
        db.execSQL(DROP_TABLE_DOWNLOADED);
        db.execSQL(DROP_TABLE_BEATMAPS);
        db.execSQL(DROP_TABLE_USERHISTORY);
        db.execSQL(DROP_TABLE_SEARCH_HISTORY);
        onCreate(db);
    }
}
