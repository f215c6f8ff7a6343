/*
 * Drives the search-history content provider through a ContentResolver: an insert at TEXT_URI
 * records a search text, a query at TEXTS_URI lists the recorded texts, and a delete at TEXT_URI
 * with a selection removes them. The single test checks that a repeated text is listed only once,
 * newest first, and that one delete removes every stored copy of that text.
 */
package com.velnelin.bargains_tw.io;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.velnelin.bargains_tw.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class HistorySearchProviderTest extends AppTestBase {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private void search(String text) {
        ContentValues cv = new ContentValues();
        cv.put("searchText", text);
        resolver.insert(HistorySearchProvider.TEXT_URI, cv);
    }

    private List<String> history() {
        List<String> texts = new ArrayList<String>();
        Cursor c = resolver.query(HistorySearchProvider.TEXTS_URI, null, null, null, null);
        while (c.moveToNext()) {
            texts.add(c.getString(c.getColumnIndexOrThrow("searchText")));
            // Reading _id checks that each row carries that column, since getColumnIndexOrThrow
            // fails the test if it is absent.
            c.getLong(c.getColumnIndexOrThrow("_id"));
        }
        c.close();
        return texts;
    }

    @Test
    public void listsEachTextOnceNewestFirstAndDeletesEveryEqualText() {
        search("外套");
        search("冬季");
        search("外套");

        assertEquals(List.of("外套", "冬季"), history());

        // The selection matches the text exactly, and afterwards only the other text is left.
        resolver.delete(HistorySearchProvider.TEXT_URI, "searchText = ?", new String[] { "外套" });

        assertEquals(List.of("冬季"), history());
    }
}
