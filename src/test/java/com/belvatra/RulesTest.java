/*
 * Checks the gallery's pure rules and the rate prompt under Robolectric: how BelvaTra.getVideosRow
 * groups its two columns into rows, how LiveThumbVideo orders and labels itself under each SortBy
 * key, how retriever-style locations become distances, how durations print, and when AppRater
 * shows its dialog. The sort key is the static LiveThumbVideo.sortBy, which both compareTo and
 * toString read, so sorted sets it before each sort and tearDown puts it back after every test.
 * The rate tests write the "apprater" preferences directly to fake earlier launches, then press
 * dialog buttons and drain queued work with Start.runUntilIdle before reading the preferences
 * back.
 */
package com.belvatra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.belvatra.beans.BelvaTra;
import com.belvatra.beans.LiveThumbVideo;
import com.belvatra.beans.LiveThumbVideo.SortBy;
import com.belvatra.utils.AppRater;
import com.belvatra.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The rules the gallery's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@After
	public void tearDown() {
		// A static field outlives a test in the same JVM, so without this reset a test that sorts
		// by name would change the order and labels that later tests expect.
		LiveThumbVideo.sortBy = SortBy.BY_DATE;
	}

	/**
	 * Zero and null arguments leave a field unset, which unsetDatesAndSizesSortLast relies on to
	 * count a date or size as missing.
	 */
	static LiveThumbVideo video(String name, long date, String duration, long size, String location) {
		LiveThumbVideo video = new LiveThumbVideo("/videos/" + name);
		video.originalFileName = name;
		video.lastUpdateDate = date;
		video.duration = duration;
		video.size = size;
		video.location = location;
		return video;
	}

	static List<String> sorted(SortBy key, LiveThumbVideo... videos) {
		LiveThumbVideo.sortBy = key;
		// List.of gives an unmodifiable list and Collections.sort sorts in place, so the videos
		// are copied into an ArrayList first.
		List<LiveThumbVideo> list = new ArrayList<LiveThumbVideo>(List.of(videos));
		Collections.sort(list);
		List<String> names = new ArrayList<String>();
		for (LiveThumbVideo video : list) {
			names.add(video.originalFileName);
		}
		return names;
	}

	@Test
	public void videosRowsHoldTwoOrThreeVideosInSortOrderWithEmptyCellsLast() {
		BelvaTra gallery = new BelvaTra();
		// Odd numbers go to the left column (v1, v3, v5 with dates 9, 7, 5) and even ones to the
		// right (v2, v4 with dates 8, 6), so a correct merge must interleave the columns by date,
		// newest first: v1, v2, v3, v4, v5.
		for (int i = 1; i <= 5; i++) {
			(i % 2 == 0 ? gallery.rightVideos : gallery.leftVideos).add(video("v" + i, 10 - i, null, 0, null));
		}

		// Rows of two are [v1, v2], [v3, v4], [v5, null], so the lone last video sits in the first
		// cell and the empty cell is null.
		List<LiveThumbVideo[]> two = gallery.getVideosRow(2);
		assertEquals(3, two.size());
		assertEquals("v1", two.get(0)[0].originalFileName);
		assertEquals("v4", two.get(1)[1].originalFileName);
		assertEquals("v5", two.get(2)[0].originalFileName);
		assertNull(two.get(2)[1]);

		// Rows of three are [v1, v2, v3], [v4, v5, null].
		List<LiveThumbVideo[]> three = gallery.getVideosRow(3);
		assertEquals(2, three.size());
		assertEquals("v3", three.get(0)[2].originalFileName);
		assertNull(three.get(1)[2]);
	}

	@Test
	public void eachSortKeyOrdersAndLabelsTheVideos() {
		// Each video wins under a different key, so every ordering below is distinct from its
		// input order.
		LiveThumbVideo a = video("a.mp4", 3000, "61000", 2500000, "0-0");
		LiveThumbVideo b = video("B.mp4", 1000, "5000", 1500000000, "10-10");
		LiveThumbVideo c = video("c.mp4", 2000, "3723000", 1000000, "1-1");

		// By date the newest comes first (3000, 2000, 1000), and the label is the date formatted
		// in the default locale.
		assertEquals(List.of("a.mp4", "c.mp4", "B.mp4"), sorted(SortBy.BY_DATE, b, c, a));
		assertEquals(DateFormat.getDateInstance().format(new Date(3000)), a.toString());

		// A case-sensitive compare would put "B" before "a"; the expected a, B, c shows names
		// compare ignoring case.
		assertEquals(List.of("a.mp4", "B.mp4", "c.mp4"), sorted(SortBy.BY_NAME, c, b, a));
		assertEquals("B.mp4", b.toString());

		// Durations are millisecond strings sorted shortest first: 5000, 61000, 3723000; 61000 ms
		// prints as one minute and one second.
		assertEquals(List.of("B.mp4", "a.mp4", "c.mp4"), sorted(SortBy.BY_LENGTH, c, a, b));
		assertEquals("00:01:01", a.toString());

		// Sizes sort largest first and print truncated in units of 1000: 2,500,000 bytes is "2 MB"
		// and 1,500,000,000 is "1 GB", while exactly 1,000,000 stays "1000 KB".
		assertEquals(List.of("B.mp4", "a.mp4", "c.mp4"), sorted(SortBy.BY_SIZE, c, a, b));
		assertArrayEquals(new String[] { "2 MB", "1 GB", "1000 KB" },
				new String[] { a.toString(), b.toString(), c.toString() });

		// The first video in the list is the reference point, so its own distance is zero; sorting
		// by location then puts the nearest first and labels each video with its raw location
		// string.
		Utils.sortByLocation(List.of(a, b, c));
		assertEquals(0f, a.locationDistance, 0f);
		assertEquals(List.of("a.mp4", "c.mp4", "B.mp4"), sorted(SortBy.BY_LOCATION, b, c, a));
		assertEquals("10-10", b.toString());
	}

	@Test
	public void locationsAsTheRetrieverGivesThemReadAsSignedDegrees() {
		// Paris comes first, so it is the reference for the other two.
		LiveThumbVideo paris = video("paris", 0, null, 0, "+48.8577+002.2950/");
		// A minus before the longitude means west, and a third signed number (altitude) may follow
		// before the slash.
		LiveThumbVideo london = video("london", 0, null, 0, "+51.5074-000.1278+010.000/");
		LiveThumbVideo newYork = video("newYork", 0, null, 0, "+40.7128-074.0060/");

		Utils.sortByLocation(List.of(paris, london, newYork));

		// Paris to London is about 342 km and Paris to New York about 5837 km; the tolerances
		// allow for the rounding of the coordinates and the earth model.
		assertEquals(342000, london.locationDistance, 5000);
		assertEquals(5837000, newYork.locationDistance, 20000);
	}

	@Test
	public void unsetDatesAndSizesSortLast() {
		// were an unset value equal to every other, these lists would count as sorted already
		assertEquals(List.of("b", "a", "unset"), sorted(SortBy.BY_DATE,
				video("a", 3, null, 0, null), video("unset", 0, null, 0, null), video("b", 5, null, 0, null)));
		assertEquals(List.of("b", "a", "unset"), sorted(SortBy.BY_SIZE,
				video("a", 0, null, 3, null), video("unset", 0, null, 0, null), video("b", 0, null, 5, null)));
	}

	@Test
	public void durationsPrintAsHoursMinutesSeconds() {
		// 3,723,000 ms is 3723 s, which is 1 h, 2 min and 3 s.
		assertEquals("01:02:03", Utils.durationToString("3723000"));
		// Null and empty durations print as zero rather than throwing.
		assertEquals("00:00:00", Utils.durationToString(null));
		assertEquals("00:00:00", Utils.durationToString(""));
	}

	/**
	 * The preference file the rate prompt keeps its launch count, first launch date and opt-out
	 * flag in.
	 */
	static SharedPreferences raterPreferences(Activity activity) {
		return activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
	}

	@Test
	public void theRatePromptWaitsForBothLaunchesAndDays() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		for (int i = 0; i < AppRater.LAUNCHES_UNTIL_PROMPT; i++) {
			AppRater.app_launched(activity);
		}
		// enough launches, but all today
		assertNull(ShadowDialog.getLatestDialog());

		// The first launch is set DAYS_UNTIL_PROMPT days back; the L suffix makes the day-length
		// multiplication long so it cannot overflow int.
		long longAgo = System.currentTimeMillis() - AppRater.DAYS_UNTIL_PROMPT * 86400000L;
		// The launch count is set back to 1, so one more launch stays short of the threshold even
		// though enough days have passed.
		raterPreferences(activity).edit().putLong("date_firstlaunch", longAgo).putLong("launch_count", 1).commit();
		AppRater.app_launched(activity);
		// enough days, but too few launches
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void laterStartsTheCountAgainAndNoThanksStopsThePrompt() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		long longAgo = System.currentTimeMillis() - AppRater.DAYS_UNTIL_PROMPT * 86400000L;
		// One launch short, so the next app_launched meets both conditions and shows the dialog.
		raterPreferences(activity).edit().putLong("date_firstlaunch", longAgo)
				.putLong("launch_count", AppRater.LAUNCHES_UNTIL_PROMPT - 1).commit();

		AppRater.app_launched(activity);
		// The neutral button is "later": it sets the launch count back to zero so the wait starts
		// over.
		click(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(0, raterPreferences(activity).getLong("launch_count", 0));

		raterPreferences(activity).edit().putLong("date_firstlaunch", longAgo)
				.putLong("launch_count", AppRater.LAUNCHES_UNTIL_PROMPT - 1).commit();
		AppRater.app_launched(activity);
		// The negative button is "no thanks": it sets dontshowagain.
		click(DialogInterface.BUTTON_NEGATIVE);
		// Clearing the shadow's last dialog means the null below proves no new dialog appeared,
		// even though the date and count still qualify.
		ShadowDialog.reset();
		AppRater.app_launched(activity);
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(raterPreferences(activity).getBoolean("dontshowagain", false));
	}

	static void click(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// The click's handlers can leave queued work, so it is run before the test reads the
		// preferences.
		Start.runUntilIdle();
	}
}
