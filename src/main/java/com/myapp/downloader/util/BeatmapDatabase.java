/*
 * Stores what the app has downloaded, viewed, looked up and searched in one SQLite database, and
 * answers lookups and search suggestions from it. The connection is a static field shared by every
 * instance. openDatabase must run before any other method, because they all use that field
 * directly. closeDatabase resets it so that a later open starts again. Duplicate ids or texts are
 * dropped by the unique rules in DBOpenHelper's schema, so repeated inserts leave the tables
 * unchanged. Methods that return a Cursor leave closing it to the caller.
 */
package com.myapp.downloader.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.myapp.downloader.bean.User;

import java.util.ArrayList;

import static com.myapp.downloader.util.DBOpenHelper.DATABASE_NAME;
import static com.myapp.downloader.util.DBOpenHelper.DATABASE_VERSION;
import static com.myapp.downloader.util.DBOpenHelper.TABLE_BEATMAPS_HISTORY;
import static com.myapp.downloader.util.DBOpenHelper.TABLE_DOWNLOADED;
import static com.myapp.downloader.util.DBOpenHelper.TABLE_SEARCH_HISTORY;
import static com.myapp.downloader.util.DBOpenHelper.TABLE_USER_HISTORY;

public class BeatmapDatabase {

    public static final String BEATMAP_ID_COLUMN = "BEATMAP_ID";

    /**
     * Null means never opened or already closed; being static, an open on one instance serves
     * calls made on all others.
     */
    private static SQLiteDatabase db;
    /**
     * Set only on the instance whose openDatabase call actually created the shared connection.
     */
    private DBOpenHelper dbOpenHelper;

    /**
     * Opens only when no shared connection exists, so later calls reuse it. getWritableDatabase
     * runs DBOpenHelper.onCreate for a new file, or onUpgrade for an older version, before
     * returning.
     */
    public void openDatabase(Context context) {
        if (db == null) {
            dbOpenHelper = new DBOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
            db = dbOpenHelper.getWritableDatabase();
        }
    }

    /**
     * Resetting the field after closing lets the next openDatabase build a new connection instead
     * of skipping over a closed one.
     */
    public synchronized void closeDatabase() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    /**
     * Counts rows matching the id; the column is unique, so the count is 0 or 1. The id is bound
     * as text, and the column's integer affinity makes '42' compare equal to 42.
     */
    public synchronized boolean hasBeatmap(int id) {
        String[] result_columns = new String[] { BEATMAP_ID_COLUMN };
        String where = BEATMAP_ID_COLUMN + " = ?";
        String[] whereArgs = {String.valueOf(id)};
        String groupBy = null;
        String having = null;
        String order = null;

        Cursor cursor = db.query(TABLE_DOWNLOADED,result_columns, where, whereArgs, groupBy, having, order);

        boolean found = (cursor.getCount() > 0);
        cursor.close();
        return found;
    }

    /**
     * A second insert of the same id is ignored by the table's unique rule, so calling this twice
     * is harmless.
     */
    public synchronized void insertDownloadedBeatmap(int id) {
        ContentValues newValues = new ContentValues();

        newValues.put(BEATMAP_ID_COLUMN, id);

        db.insert(TABLE_DOWNLOADED, null, newValues);
    }

    /**
     * If the _id is already stored, the insert is ignored and the old name stays; followUser is
     * what rewrites the name.
     */
    public synchronized void insertUser(int id, String user) {
        ContentValues newValues = new ContentValues();

        newValues.put("_id", id);
        newValues.put("user", user);

        db.insert(TABLE_USER_HISTORY, null, newValues);
    }

    /**
     * Sets the flag and overwrites the name, but only on an existing row; for an id never passed
     * to insertUser nothing changes.
     */
    public synchronized void followUser(int id, String user) {
        ContentValues newValues = new ContentValues();

        newValues.put("favourite", 1);
        newValues.put("user", user);
        String where = "_id = ?";
        String[] whereArgs = {String.valueOf(id)};
        db.update(TABLE_USER_HISTORY, newValues, where, whereArgs);
    }

    /**
     * Clears the flag but keeps the row, so the user still appears in getUserSuggestions.
     */
    public synchronized void unFollowUser(int id) {
        ContentValues newValues = new ContentValues();

        newValues.put("favourite", 0);
        String where = "_id = ?";
        String[] whereArgs = {String.valueOf(id)};
        db.update(TABLE_USER_HISTORY, newValues, where, whereArgs);
    }

    /**
     * Builds User objects for followed users only. The user column is COLLATE NOCASE, so the name
     * ordering ignores case.
     */
    public synchronized ArrayList<User> getFollowUser() {

        String[] result_columns = new String[] { "_id", "user", "favourite"};
        // Any nonzero flag counts as followed, not just the 1 that followUser writes.
        String where = "favourite <> 0";
        String[] whereArgs = null;
        String groupBy = null;
        String having = null;
        String order = "user ASC";
        ArrayList<User> users = new ArrayList<>();

        Cursor cursor = db.query(TABLE_USER_HISTORY, result_columns, where, whereArgs, groupBy, having, order);

        // moveToFirst is false on an empty result, which yields an empty list, never null.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                User tmp = new User();
                tmp.setUserId(cursor.getInt(cursor.getColumnIndex("_id")));
                tmp.setUserName(cursor.getString(cursor.getColumnIndex("user")));
                users.add(tmp);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return users;
    }

    /**
     * A null where clause deletes every row.
     */
    public synchronized void clearDownloadedBeatmapsTable() {

        db.delete(TABLE_DOWNLOADED, null, null);

    }

    public synchronized void clearQueryTextHistory() {

        db.delete(TABLE_SEARCH_HISTORY, null, null);

    }

    /**
     * Records a viewed beatmap. A later insert with the same Id is ignored, keeping the first
     * values; only Source can change afterwards, through updateHistoryBeatmapSource. A null Title
     * breaks the NOT NULL rule, so the row is not stored and insert returns -1.
     */
    public synchronized void insertHistoryBeatmap(int Id,
                                                  String Artist,
                                                  String Source,
                                                  int CreatorId,
                                                  String Creator,
                                                  String Title,
                                                  String Date,
                                                  int Status,
                                                  int Genre,
                                                  String TitleUnicode,
                                                  String ArtistUnicode,
                                                  String Mode,
                                                  String BPM) {

        ContentValues newValues = new ContentValues();

        newValues.put("Id", Id);
        newValues.put("Artist", Artist);
        newValues.put("Source", Source);
        newValues.put("CreatorId", CreatorId);
        newValues.put("Creator", Creator);
        newValues.put("Title", Title);
        newValues.put("Date", Date);
        newValues.put("Status", Status);
        newValues.put("Genre", Genre);
        newValues.put("TitleUnicode", TitleUnicode);
        newValues.put("ArtistUnicode", ArtistUnicode);
        newValues.put("Mode", Mode);
        // The BPM argument goes into the column the schema declares as Bpm.
        newValues.put("Bpm", BPM);

        db.insert(TABLE_BEATMAPS_HISTORY, null, newValues);
    }

    /**
     * Text already stored is ignored, so a repeated search keeps its original _id and its place in
     * the history order.
     */
    public synchronized void insertSearchHistory(String query) {

        ContentValues newValues = new ContentValues();

        newValues.put("history", query);

        db.insert(TABLE_SEARCH_HISTORY, null, newValues);
    }

    public synchronized void updateHistoryBeatmapSource(int id, String source) {

        ContentValues newValues = new ContentValues();

        newValues.put("Source", source);

        String where = "Id = ?";
        String[] whereArgs = {String.valueOf(id)};

        db.update(TABLE_BEATMAPS_HISTORY, newValues, where, whereArgs);

    }

    /**
     * AUTOINCREMENT ids grow with each insert, so "_id desc" lists the newest searches first.
     */
    public synchronized Cursor getQueryTextHistory() {

        String[] result_columns = new String[] { "_id", "history"};
        String where = null;
        String[] whereArgs = null;
        String groupBy = null;
        String having = null;
        String order = "_id desc";

        return db.query(TABLE_SEARCH_HISTORY, result_columns, where, whereArgs, groupBy, having, order);

    }

    /**
     * Past searches keep their _id as sort, so they come first, newest first. Beatmap titles,
     * sources, artists and creators get sort -1 and follow. The outer GROUP BY leaves one row per
     * text, taking the past search's row where there is one (max(sort)). min(_id) picks the lowest
     * beatmap Id sharing that text. The caller closes the cursor.
     */
    public synchronized Cursor getSuggestions (String query) {

        // Both ? placeholders take the same pattern: the first filters past searches, the second
        // beatmap text. SQLite's LIKE ignores ASCII case by default.
        String str_Sql = "SELECT _id, history, max(sort) as 'sort' " +
                "FROM( " +
                "SELECT _id, history, _id as 'sort' " +
                "FROM SearchHistory " +
                "WHERE history LIKE ? ESCAPE '\\' " +

                "UNION " +

                "SELECT min(_id) as '_id', history, -1 as 'sort' " +
                "FROM(" +
                "SELECT Id as '_id', title 'history' " +
                    "from BeatmapsHistory " +
                "UNION " +
                    "SELECT Id as '_id', TitleUnicode from BeatmapsHistory " +
                "WHERE TitleUnicode <> 'null' " +
                    "UNION " +
                    "SELECT Id as '_id', Source from BeatmapsHistory " +
                    "WHERE Source <> 'null' " +
                    "UNION " +
                    "SELECT Id as '_id', Artist from BeatmapsHistory " +
                    "UNION " +
                    "SELECT Id as '_id', ArtistUnicode from BeatmapsHistory " +
                    "WHERE ArtistUnicode <> 'null' " +
                    "UNION SELECT Id as '_id', Creator from BeatmapsHistory) " +

                "where history like ? ESCAPE '\\' " +
                "GROUP BY history) " +
                "GROUP BY history " +
                "ORDER BY sort desc";

        // Escape literal '%' and let whitespace match any run of characters
        String cleansed = query.replaceAll("%", "\\\\%").replaceAll("\\s+", "%");
        // Example: "50% big  drop" becomes "50\%%big%drop" and then "%50\%%big%drop%". This
        // matches a literal "50%" followed by "big" and then "drop", with any text between and
        // around them.
        String finalquery = "%"+cleansed+"%";

        // Bound in order, one value for each LIKE in the SQL.
        String[] mValue = new String[]{finalquery, finalquery};

        return db.rawQuery(str_Sql, mValue);

    }

    /**
     * Uses the same pattern rules as getSuggestions. It returns every column for all matching
     * users, followed or not, and the caller closes the cursor.
     */
    public synchronized Cursor getUserSuggestions (String query) {

        String str_Sql = "SELECT * FROM UserHistory where user like ? ESCAPE '\\'";

        String cleansed = query.replaceAll("%", "\\\\%").replaceAll("\\s+", "%");
        String mValue[] = {"%"+cleansed+"%"};

        return db.rawQuery(str_Sql, mValue);
    }

}
