/*
 * Queries the calendar provider once per call for calendars that accept new events, and turns each
 * row into a small map. The helper only keeps the context it is given and opens and closes its own
 * cursor.
 */
package com.velnelin.bargains_tw.io;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the calendars on the device that events can be added to.
 */
public class CalendarHelper {
	private Context mContext;

	public CalendarHelper(Context context) {
		mContext = context;
	}

	/**
	 * Each map holds the calendar's "name" and its "id"; the list is empty, never null, when there
	 * is no writable calendar.
	 */
	public List<Map<String, String>> getWritableCalendarList() {
		List<Map<String, String>> calendars = new ArrayList<Map<String, String>>();
		Cursor cursor = null;
		try {
			// Access levels are ordered integers, so ">= CAL_ACCESS_CONTRIBUTOR" keeps
			// contributor, editor, owner and root calendars. No sort order is given, so rows come
			// in the provider's order.
			cursor = mContext.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
					new String[] { CalendarContract.Calendars._ID,
							CalendarContract.Calendars.CALENDAR_DISPLAY_NAME },
					CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
					new String[] { String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) },
					null);
			// ContentResolver.query can return null when no provider answers; the list then stays
			// empty.
			while (cursor != null && cursor.moveToNext()) {
				Map<String, String> calendar = new HashMap<String, String>();
				// Column 0 is _ID and column 1 the display name, matching the projection order
				// above; the id is kept as a string.
				calendar.put("id", cursor.getString(0));
				calendar.put("name", cursor.getString(1));
				calendars.add(calendar);
			}
		} finally {
			// Closing in finally frees the cursor even when reading a row throws.
			if (cursor != null) {
				cursor.close();
			}
		}
		return calendars;
	}
}
