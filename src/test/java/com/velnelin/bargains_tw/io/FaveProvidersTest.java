/*
 * Fills the favourite bargain and e-shopping providers through their content URIs with a few items
 * timed around the current moment, then checks what their item queries return. Selection arguments
 * carry the search text and the filter lists, and the sort order argument names the ordering. Each
 * test first adds the vocabulary the items link to, then the items with their links, and asserts
 * on id order or, after a purge, on what remains.
 */
package com.velnelin.bargains_tw.io;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.velnelin.bargains_tw.io.bargains.FaveBargainsProvider;
import com.velnelin.bargains_tw.io.bargains.FaveBargainsSearchableProvider;
import com.velnelin.bargains_tw.io.eshoppings.FaveEShoppingsProvider;

import com.velnelin.bargains_tw.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The favourites providers' list filters, order and purge of outdated items. */
public class FaveProvidersTest extends AppTestBase {
    /**
     * Seconds in a day; item times here are Unix seconds, like now.
     */
    private static final long DAY = 24 * 3600;
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Computed once per test instance, so every item in a test is placed relative to the same
     * moment.
     */
    private final long now = System.currentTimeMillis() / 1000;

    /**
     * Takes alternating column names and values; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static ContentValues values(String... pairs) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            cv.put(pairs[i], pairs[i + 1]);
        }
        return cv;
    }

    private void vocabulary(Uri uri, String... aliases) {
        ContentValues[] rows = new ContentValues[aliases.length];
        for (int i = 0; i < aliases.length; i++) {
            // Each row gets the alias and an upper-case copy as its title, so "taipei" gets
            // "TAIPEI".
            rows[i] = values("title", aliases[i].toUpperCase(), "alias", aliases[i]);
        }
        resolver.bulkInsert(uri, rows);
    }

    private void bargain(String bid, long start, long end, String updatedAt, String place, String category) {
        // The item row goes to its own id URI, then one place link and one category link through
        // that bid's link URIs. Times are stored as decimal strings.
        resolver.insert(Uri.withAppendedPath(FaveBargainsProvider.ITEM_URI, bid), values("bid", bid,
                "title", "title " + bid, "date_start", "" + start, "date_end", "" + end,
                "content", "c", "pageviews", "1", "url", "u", "updated_at", updatedAt));
        resolver.bulkInsert(Uri.withAppendedPath(FaveBargainsProvider.ITEM_PLACES_URI, bid),
                new ContentValues[] { values("bid", bid, "palias", place) });
        resolver.bulkInsert(Uri.withAppendedPath(FaveBargainsProvider.ITEM_CATEGORIES_URI, bid),
                new ContentValues[] { values("bid", bid, "calias", category) });
    }

    private List<String> bargains(String query, String places, String categories, String order) {
        // Selection arguments are the search text, the comma-separated places and the categories,
        // in that order; the order key goes in sortOrder.
        return ids(resolver.query(FaveBargainsProvider.ITEMS_URI, null, null,
                new String[] { query, places, categories }, order), "bid");
    }

    private static List<String> ids(Cursor c, String column) {
        List<String> ids = new ArrayList<String>();
        // Reads the column by name, then closes the cursor after the last row.
        while (c.moveToNext()) {
            ids.add(c.getString(c.getColumnIndex(column)));
        }
        c.close();
        return ids;
    }

    @Test
    public void bargainsAreFilteredByPlaceCategoryAndTitleInTheChosenOrder() {
        vocabulary(FaveBargainsProvider.PLACES_URI, "all", "taipei", "taichung");
        vocabulary(FaveBargainsProvider.CATEGORIES_URI, "all", "food", "clothing");
        bargain("b1", now - DAY, now + 9 * DAY, "2026-01-03 00:00:00", "taipei", "food");
        bargain("b2", now - 3 * DAY, now + 2 * DAY, "2026-01-01 00:00:00", "taichung", "food");
        bargain("b3", now + DAY, now + 5 * DAY, "2026-01-02 00:00:00", "taipei", "clothing");

        // "newest" follows updated_at, latest first: b1's is latest, then b3's, then b2's.
        assertEquals(List.of("b1", "b3", "b2"), bargains("", "", "", "newest"));
        // "starttime" sorts date_start ascending: b2 at -3 days, b1 at -1, b3 at +1.
        assertEquals(List.of("b2", "b1", "b3"), bargains("", "", "", "starttime"));
        // "endtime" sorts date_end ascending: b2 at +2, b3 at +5, b1 at +9. Lists naming "all"
        // still match every item, though none is linked to it.
        assertEquals(List.of("b2", "b3", "b1"), bargains("", "all", "all", "endtime"));
        // Only b1 and b3 are linked to taipei.
        assertEquals(List.of("b1", "b3"), bargains("", "taipei", "", "starttime"));
        // A comma-separated list matches any listed place, and the food category then drops b3.
        assertEquals(List.of("b2", "b1"), bargains("", "taipei,taichung", "food", "starttime"));
        // The search text "title b3" matches only b3's title.
        assertEquals(List.of("b3"), bargains("title b3", "", "", "newest"));
        // an order key that none of the three names leaves the search unsorted
        List<String> unsorted = ids(resolver.query(FaveBargainsSearchableProvider.SEARCH_ITEMS_URI, null, null,
                new String[] { "title", "", "" }, ""), "bid");
        // Sorting before comparing makes the check hold whatever order the rows come in; "title"
        // matches all three titles.
        assertEquals(List.of("b1", "b2", "b3"), unsorted.stream().sorted().toList());
    }

    @Test
    public void bargainsEndedMoreThanAWeekAgoArePurged() {
        vocabulary(FaveBargainsProvider.PLACES_URI, "taipei");
        vocabulary(FaveBargainsProvider.CATEGORIES_URI, "food");
        // "old" ended 9 days ago and "recent" 3 days ago, on either side of the one-week limit.
        bargain("old", now - 30 * DAY, now - 9 * DAY, "2026-01-01 00:00:00", "taipei", "food");
        bargain("recent", now - 30 * DAY, now - 3 * DAY, "2026-01-01 00:00:00", "taipei", "food");

        // No selection is passed; the provider alone decides what counts as outdated.
        resolver.delete(FaveBargainsProvider.OUTDATED_URI, null, null);

        assertEquals(List.of("recent"), bargains("", "", "", "newest"));
        // The purge removes the old item's place links as well as its row.
        Cursor places = resolver.query(Uri.withAppendedPath(FaveBargainsProvider.ITEM_PLACES_URI, "old"),
                null, null, null, null);
        assertEquals(0, places.getCount());
    }

    private void eshopping(String eid, long end, long expired) {
        ContentValues cv = values("eid", eid, "title", "t " + eid, "source_alias", "shopa",
                "content", "c", "pageviews", "1", "url", "u", "updated_at", "2026-01-01 00:00:00");
        // A -1 in date_end or date_expired never makes an item outdated through that column, as
        // the "always" item shows.
        cv.put("date_start", -1L);
        cv.put("date_end", end);
        cv.put("date_expired", expired);
        resolver.insert(Uri.withAppendedPath(FaveEShoppingsProvider.ITEM_URI, eid), cv);
        resolver.bulkInsert(Uri.withAppendedPath(FaveEShoppingsProvider.ITEM_CATEGORIES_URI, eid),
                new ContentValues[] { values("eid", eid, "calias", "beauty") });
    }

    @Test
    public void eshoppingsPastTheirExpiryOrAWeekAfterTheirEndArePurged() {
        vocabulary(FaveEShoppingsProvider.SOURCES_URI, "shopa");
        vocabulary(FaveEShoppingsProvider.CATEGORIES_URI, "beauty");
        eshopping("always", -1, -1);
        // Expired 2 days ago: purged at once, with no week of grace.
        eshopping("expired", -1, now - 2 * DAY);
        // Ended 9 days ago, more than a week: purged.
        eshopping("ended", now - 9 * DAY, -1);
        // Ends tomorrow and expires in 5 days: kept.
        eshopping("current", now + DAY, now + 5 * DAY);

        resolver.delete(FaveEShoppingsProvider.OUTDATED_URI, null, null);

        List<String> left = ids(resolver.query(FaveEShoppingsProvider.ITEMS_URI, null, null,
                new String[] { "", "beauty", "shopa" }, "endtime"), "eid");
        // "endtime" puts "always", whose end is -1, before "current", whose end is a day ahead.
        assertEquals(List.of("always", "current"), left);
        // An empty order key still returns both rows; only their count is checked.
        assertEquals(2, resolver.query(FaveEShoppingsProvider.ITEMS_URI, null, null,
                new String[] { "", "beauty", "shopa" }, "").getCount());
    }
}
