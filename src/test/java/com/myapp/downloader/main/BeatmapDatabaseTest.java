/*
 * Exercises BeatmapDatabase under Robolectric by feeding rows through its insert methods and
 * reading them back as string lists taken from the cursors or User lists its queries return. Each
 * test opens the database on the test application before it runs and closes it afterwards. The
 * tests pin down which inserts are dropped, how suggestions match, the newest-first order of
 * search history and the order of the follow list.
 */
package com.myapp.downloader.main;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.myapp.downloader.bean.User;
import com.myapp.downloader.util.BeatmapDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

/** The rules the main screen's history, suggestions, downloaded marks and follow list rest on. */
@RunWith(RobolectricTestRunner.class)
public class BeatmapDatabaseTest {

    private final BeatmapDatabase db = new BeatmapDatabase();

    @Before
    public void open() {
        db.closeDatabase(); // the handle is static: drop one an earlier test left open
        db.openDatabase(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        db.closeDatabase();
    }

    /**
     * Inserts a history row in which only the id, the artist (second argument) and the title
     * (sixth argument) vary; every other argument is fixed, so rows differ only where a test
     * cares.
     */
    private void set(int id, String title, String artist) {
        db.insertHistoryBeatmap(id, artist, "null", 1, "maker", title, "", 1, 0, "null", "null", "s", "120");
    }

    /**
     * Reads the named column from every remaining row and then closes the cursor, so a caller must
     * not use the cursor again afterwards.
     */
    private static List<String> column(Cursor cursor, String name) {
        List<String> out = new ArrayList<>();
        while (cursor.moveToNext()) {
            out.add(cursor.getString(cursor.getColumnIndex(name)));
        }
        cursor.close();
        return out;
    }

    private List<String> suggestions(String query) {
        return column(db.getSuggestions(query), "history");
    }

    private List<String> followed() {
        List<String> names = new ArrayList<>();
        for (User user : db.getFollowUser()) {
            names.add(user.getUserName());
        }
        return names;
    }

    @Test
    public void duplicateAndNullRowsAreIgnored() {
        db.insertDownloadedBeatmap(7);
        db.insertDownloadedBeatmap(7);
        // Counts rows through the static database handle read by reflection: two inserts of set 7
        // leave one row.
        assertEquals(1, DatabaseUtils.queryNumEntries(ReflectionHelpers.getStaticField(BeatmapDatabase.class, "db"), "DownloadedBeatmaps"));
        set(1, "Alpha", "First");
        set(1, "Alpha", "Second");
        set(2, null, "Ghost");
        // A second row with an existing id does not replace the first, so only artist First is
        // suggested and Second never is; the row with a null title is dropped entirely.
        assertEquals(asList("First"), suggestions("first"));
        assertEquals(Collections.emptyList(), suggestions("second"));
        assertEquals(Collections.emptyList(), suggestions("ghost"));
        db.insertUser(5, "amy");
        db.insertUser(5, "amy");
        db.insertUser(6, null);
        db.followUser(5, "amy");
        // Re-inserting user 5 and following id 6, whose user row was given a null name, still
        // leave amy as the only followed name.
        db.followUser(6, "nobody");
        assertEquals(asList("amy"), followed());
    }

    @Test
    public void suggestionsMatchAcrossSpacesAndLiteralPercent() {
        set(1, "The Big Black", "Camellia");
        set(2, "100% Pure", "Camellia");
        set(3, "1000 Nights", "Camellia");
        db.insertSearchHistory("big band");
        // Query words match separately and regardless of case, and the percent sign is matched as
        // a plain character, so 100% does not also find 1000 Nights.
        assertEquals(asList("The Big Black"), suggestions("big black"));
        assertEquals(asList("100% Pure"), suggestions("100%"));
        // Saved search history is listed ahead of matching titles.
        assertEquals(asList("big band", "The Big Black"), suggestions("big"));
        // set() passes the string null in several columns, yet a query for that text finds
        // nothing.
        assertEquals(Collections.emptyList(), suggestions("null"));
    }

    @Test
    public void searchHistoryNewestFirst() {
        for (String query : new String[]{"a", "b", "c", "a", null}) {
            db.insertSearchHistory(query);
        }
        // Re-entering a query moves it to the front rather than adding a duplicate, and a null
        // query is not stored, so five inserts yield three rows.
        assertEquals(asList("c", "b", "a"), column(db.getQueryTextHistory(), "history"));
        db.clearQueryTextHistory();
        assertEquals(Collections.emptyList(), column(db.getQueryTextHistory(), "history"));
    }

    @Test
    public void followAndUnfollow() {
        db.insertUser(2, "zed");
        db.insertUser(1, "Amy");
        db.insertUser(3, "bob");
        db.followUser(2, "Zed");
        db.followUser(3, "bob");
        // Names come back as given to followUser rather than insertUser (Zed, not zed), and bob
        // comes first even though Zed was followed earlier and has the lower id.
        assertEquals(asList("bob", "Zed"), followed());
        db.unFollowUser(3);
        assertEquals(asList("Zed"), followed());
    }
}
