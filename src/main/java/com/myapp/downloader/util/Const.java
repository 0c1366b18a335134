/*
 * Holds shared constants: integer download states, two lookup tables that turn numeric beatmap
 * status codes into labels, and request URL prefixes. Callers append ids or parameters to these
 * prefixes. The static blocks fill both SparseArrays when the class loads, so they are ready
 * before any read.
 */
package com.myapp.downloader.util;

import android.util.SparseArray;

public class Const {

    /**
     * FAILED is the only negative state; the others run upward from 0.
     */
    public final static int WAITING = 0;
    public final static int DOWNLOADING = 1;
    public final static int FINISHED = 2;
    public final static int PAUSED = 3;
    public final static int FAILED = -1;

    /**
     * get(code) returns null for any code not put here.
     */
    public static SparseArray<String> BloodCatStatusMap = new SparseArray<String>();
    static {
        Const.BloodCatStatusMap.put(1,"Ranked");
        Const.BloodCatStatusMap.put(-1,"Ranked / Approved");
        Const.BloodCatStatusMap.put(2,"Approved");
        Const.BloodCatStatusMap.put(0,"Unranked");
        Const.BloodCatStatusMap.put(3,"Qualified");
    };

    /**
     * Covers codes -2 through 3. The other map has no -2 and labels -1 differently, so the lookup
     * must use the map that matches where the code came from.
     */
    public static SparseArray<String> OsuStatusMap = new SparseArray<String>();
    static {
        Const.OsuStatusMap.put(-2,"Graveyard");
        Const.OsuStatusMap.put(-1,"WIP");
        Const.OsuStatusMap.put(0,"Pending");
        Const.OsuStatusMap.put(1,"Ranked");
        Const.OsuStatusMap.put(2,"Approved");
        Const.OsuStatusMap.put(3,"Qualified");
    };

    public final static String BLOODCAT_URL = "http://bloodcat.com/osu/";
    /**
     * Ends in "id=", so an id is appended directly; for id 42 the request ends in "id=42".
     */
    public final static String BLOODCAT_DIFFICULTY = BLOODCAT_URL + "custom.php?mod=difficulty&id=";
    public final static String BLOODCAT_BACKGROUND = BLOODCAT_URL + "i/";
    public final static String BLOODCAT_PREVIEW = BLOODCAT_URL + "a/";

    public final static String OSU = "https://osu.ppy.sh/";
    public final static String OSU_AVATAR = "http://a.ppy.sh/";
    public final static String OSU_KEY = "YOUR_OSU_API_KEY";
    /**
     * The key already sits in the query string, so further parameters are appended with "&".
     */
    public final static String OSU_GET_USER = "https://osu.ppy.sh/api/get_user?k=" + OSU_KEY;
    public final static String OSU_GET_BEATMAPS = "https://osu.ppy.sh/api/get_beatmaps?k=" + OSU_KEY;
    public final static String OSU_GET_SCORES = "https://osu.ppy.sh/api/get_scores?k=" + OSU_KEY;
    public final static String OSU_THUMBNAIL = "http://b.ppy.sh/thumb/";
    public final static String OSU_PREVIEW = "http://b.ppy.sh/preview/";

    public final static String SESS_ID = "YOUR_SESS_ID";
    public final static String VERSION_ID = "YOUR_VERSION_ID";

}
