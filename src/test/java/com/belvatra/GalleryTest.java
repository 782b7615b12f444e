/*
 * Runs MainActivity under Robolectric against a temporary folder of generated videos, then checks
 * the gallery's rows, stills, saved state, sorting and per-cell actions. setUp makes three videos
 * with fixed modification times and points MainActivity at the folder. It also clears the static
 * state and registers each file's metadata. Each test then calls launch, which builds the activity
 * and runs looper messages, AsyncTasks and services until nothing is left. rows, cell and choose
 * read the list's adapter, lay out a row's views and pick a context menu entry. Each runs
 * Start.runUntilIdle after acting, so asserts see finished work.
 */
package com.belvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvatra.activities.MainActivity;
import com.belvatra.beans.LiveThumbVideo;
import com.belvatra.utils.AppRater;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The gallery's jobs, run from MainActivity on a folder of small videos. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * Root of the generated videos, including a subfolder.
	 */
	File folder;
	/**
	 * Kept so tests can pause, stop and destroy the launched activity.
	 */
	ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		// Must come before any activity, so that AsyncTasks queue instead of running at once.
		Start.hostBackgroundWork();
		folder = temp.newFolder("videos");
		// Modification times give date order a, c, b. The frame counts 20, 35 and 10 give the
		// length and size orders.
		Videos.make(new File(folder, "a.mp4"), 20, false).setLastModified(3000000000000L);
		Videos.make(new File(folder, "b.mp4"), 35, true).setLastModified(1000000000000L);
		Videos.make(new File(folder, "sub/c.mp4"), 10, false).setLastModified(2000000000000L);
		// Static, so it must be set before launch.
		MainActivity.picturesPath = folder.getAbsolutePath();
		newProcess();
		// sortBy is static; resetting it keeps another test's choice from carrying over.
		LiveThumbVideo.sortBy = LiveThumbVideo.SortBy.BY_DATE;
		// Runs after all three files exist, so each gets its metadata.
		Start.describeVideos(folder);
	}

	/** The gallery and the scanned files live in static fields, which a new process starts without. */
	static void newProcess() throws Exception {
		MainActivity.belvaTra = null;
		// sdCameraVideos is private, so it is cleared through reflection.
		Field scanned = MainActivity.class.getDeclaredField("sdCameraVideos");
		scanned.setAccessible(true);
		scanned.set(null, null);
	}

	MainActivity launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Runs until idle, so the first scan and the still extraction are done before the test
		// asserts.
		Start.runUntilIdle();
		return controller.get();
	}

	static List<String> rows(MainActivity activity) {
		ListView gallery = (ListView) activity.findViewById(R.id.liveThumbslistView1);
		List<String> rows = new ArrayList<String>();
		// Each adapter item is an array with one video per column; null entries are empty cells.
		for (int row = 0; row < gallery.getAdapter().getCount(); row++) {
			StringBuilder names = new StringBuilder();
			for (LiveThumbVideo video : (LiveThumbVideo[]) gallery.getAdapter().getItem(row)) {
				names.append(video == null ? "" : video.originalFileName + " ");
			}
			// trim drops the trailing space, giving e.g. "a.mp4 c.mp4".
			rows.add(names.toString().trim());
		}
		return rows;
	}

	/** The cell's layout: the view that takes taps and long presses. */
	static View cell(MainActivity activity, int row, int imageId) {
		ListView gallery = (ListView) activity.findViewById(R.id.liveThumbslistView1);
		// Makes the ListView create its child views so getChildAt works. The run afterwards lets
		// the rows finish loading their pictures.
		shadowOf(gallery).populateItems();
		Start.runUntilIdle();
		// The image's parent is the cell layout that holds the click listeners.
		return (View) gallery.getChildAt(row).findViewById(imageId).getParent();
	}

	/** Long-presses the cell and picks the context menu entry with that title. */
	static void choose(View cell, int title) {
		// The long press opens the context menu, shown as an AlertDialog with a list.
		cell.performLongClick();
		Start.runUntilIdle();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Entries are matched on their title from the string resource.
		String wanted = cell.getContext().getString(title);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (((MenuItem) items.getAdapter().getItem(i)).getTitle().toString().equals(wanted)) {
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
				Start.runUntilIdle();
				return;
			}
		}
		// Reached only when no entry has that title.
		throw new AssertionError("no entry " + wanted);
	}

	@Test
	public void firstLoadShowsEachVideoWithItsStillAndSavesTheGallery() {
		MainActivity activity = launch();

		// newest first, dealt into two columns
		assertEquals(List.of("a.mp4 c.mp4", "b.mp4"), rows(activity));
		// Stills are written to vidthumbs under applicationStorage.
		File thumbs = new File(MainActivity.applicationStorage, "vidthumbs");
		View first = cell(activity, 0, R.id.imageView3);
		// The image's tag holds the file name of the still it shows; _0 is the first.
		assertEquals("a_0.jpg", ((ImageView) first.findViewById(R.id.imageView3)).getTag());
		for (String name : new String[] { "a", "b", "c" }) {
			assertTrue(name, new File(thumbs, name + "_0.jpg").exists());
		}
		// a's 20 frames at 15 fps last 1333 ms, the duration checked below.
		String saved = RuntimeEnvironment.getApplication().getSharedPreferences("belvatra", Context.MODE_PRIVATE)
				.getString("belvatra", "");
		// The saved gallery keeps c's path through its subfolder.
		assertTrue(saved, saved.contains("sub/c.mp4"));
		// each entry keeps the duration that the retriever reads from its own file
		assertTrue(saved, saved.contains("\"duration\":\"1333\""));
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeDealsThreeColumns() {
		MainActivity activity = launch();

		// Three columns: all three videos share one row in date order.
		assertEquals(List.of("a.mp4 c.mp4 b.mp4"), rows(activity));
		View third = cell(activity, 0, R.id.col3imageView);
		assertEquals(View.VISIBLE, third.getVisibility());
		assertEquals("b_0.jpg", third.findViewById(R.id.col3imageView).getTag());
	}

	@Test
	public void theScanTakesVideosInSubFoldersAndSkipsOtherFilesAndTheThumbnailFolders() throws Exception {
		// Skipped: a non-video extension, an upper-case extension, and files under vidthumbs,
		// Android/data and thumbnails.
		String[] skipped = { "notes.txt", "upper.MP4", "vidthumbs/v.mp4", "Android/data/d.mp4", "thumbnails/t.mp4" };
		for (String name : skipped) {
			Videos.make(new File(folder, name), 3, false);
		}
		// Other extensions and deeper folders are taken.
		for (String name : new String[] { "x.3gp", "y.avi", "z.mkv", "deep/er/w.mp4" }) {
			Videos.make(new File(folder, name), 3, false);
		}
		Start.describeVideos(folder);

		MainActivity activity = launch();

		// Rows are flattened and sorted, because only the set of names matters here.
		List<String> names = new ArrayList<String>(List.of(String.join(" ", rows(activity)).split(" ")));
		Collections.sort(names);
		assertEquals(List.of("a.mp4", "b.mp4", "c.mp4", "w.mp4", "x.3gp", "y.avi", "z.mkv"), names);
		assertTrue(new File(MainActivity.appDirectory, "x_0.jpg").exists());
	}

	@Test
	public void aRatePromptComesAfterEnoughLaunchesAndDays() {
		// One launch short, with the first launch a day past the limit. This launch brings the
		// count to LAUNCHES_UNTIL_PROMPT, so both checks pass.
		RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit()
				.putLong("launch_count", AppRater.LAUNCHES_UNTIL_PROMPT - 1)
				.putLong("date_firstlaunch", System.currentTimeMillis() - (AppRater.DAYS_UNTIL_PROMPT + 1) * 86400000L)
				.commit();

		MainActivity activity = launch();

		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		// The positive button is Rate.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.runUntilIdle();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.belvatra", market.getDataString());
	}

	@Test
	public void grabServiceWritesTheFramesThenRowsAnimateAndTheProgressBarHides() {
		MainActivity activity = launch();

		File thumbs = new File(MainActivity.applicationStorage, "vidthumbs");
		// every third frame of the first five seconds: 20 frames give 0, 3, ... 18
		for (int i = 0; i < 7; i++) {
			assertTrue("a" + i, new File(thumbs, "a_" + i + ".jpg").exists());
		}
		// Frames 0, 3, …, 18 give the seven files a_0 to a_6, so a_7 must not exist.
		assertFalse(new File(thumbs, "a_7.jpg").exists());
		// The status bar is hidden once the grab is over.
		assertEquals(View.GONE, activity.findViewById(R.id.statusLinearLayout).getVisibility());
		ImageView image = (ImageView) cell(activity, 0, R.id.imageView3).findViewById(R.id.imageView3);
		// One animation frame per still written for a.
		assertEquals(7, ((AnimationDrawable) image.getBackground()).getNumberOfFrames());
		assertTrue(((AnimationDrawable) image.getBackground()).isRunning());
	}

	@Test
	public void videosWhoseNamesDifferByADigitKeepTheirOwnFrames() throws Exception {
		// b1 is older than b, so it lands after b in date order.
		Videos.make(new File(folder, "b1.mp4"), 4, false).setLastModified(500000000000L);
		Start.describeVideos(folder);

		MainActivity activity = launch();

		assertEquals(List.of("a.mp4 c.mp4", "b.mp4 b1.mp4"), rows(activity));
		// Every third frame: b's 35 frames give 0 to 33, that is 12, and b1's 4 frames give 0 and
		// 3, that is 2.
		int[] frames = { 12, 2 };
		int[] cells = { R.id.imageView3, R.id.imageView2 };
		for (int i = 0; i < 2; i++) {
			ImageView image = (ImageView) cell(activity, 1, cells[i]).findViewById(cells[i]);
			assertEquals(frames[i], ((AnimationDrawable) image.getBackground()).getNumberOfFrames());
		}
	}

	@Test
	public void reopenLoadsTheSavedGalleryAddsNewVideosAndDropsDeletedOnes() throws Exception {
		launch();
		// The first launch saves the gallery. Destroying the activity and clearing the statics
		// makes the second launch read that saved state.
		controller.pause().stop().destroy();
		newProcess();
		assertTrue(new File(folder, "b.mp4").delete());
		// d is the newest, so it comes first.
		Videos.make(new File(folder, "d.mp4"), 10, false).setLastModified(4000000000000L);
		Start.describeVideos(folder);

		MainActivity activity = launch();

		// b is gone, and d is dealt ahead of a.
		assertEquals(List.of("d.mp4 a.mp4", "c.mp4"), rows(activity));
	}

	@Test
	public void sortByEachKeyDealsTheRowsInThatOrderWithThatLabel() {
		MainActivity activity = launch();
		// One entry per navigation key, 0 to 3. c's 10 frames make it the shortest, and b's 35
		// frames the largest.
		String[][] expected = {
				{ "a.mp4 c.mp4", "b.mp4" }, // date, newest first
				{ "a.mp4 b.mp4", "c.mp4" }, // name
				{ "c.mp4 a.mp4", "b.mp4" }, // length, shortest first
				{ "b.mp4 a.mp4", "c.mp4" }, // size, largest first
		};
		// c's 10 frames last 666 ms, which shows as 00:00:00. The size label is the byte count
		// divided by 1000.
		String[] firstLabels = { java.text.DateFormat.getDateInstance().format(new java.util.Date(3000000000000L)),
				"a.mp4", "00:00:00", new File(folder, "b.mp4").length() / 1000 + " KB" };
		for (int key = 0; key < expected.length; key++) {
			activity.getActionBar().setSelectedNavigationItem(key);
			Start.runUntilIdle();
			assertEquals("key " + key, List.of(expected[key]), rows(activity));
			ListView gallery = (ListView) activity.findViewById(R.id.liveThumbslistView1);
			assertEquals(firstLabels[key], ((LiveThumbVideo[]) gallery.getAdapter().getItem(0))[0].toString());
		}
		// Key 4 is the fifth sort.
		activity.getActionBar().setSelectedNavigationItem(4);
		Start.runUntilIdle();
		// none of the videos has a location: all are as near as the first
		assertEquals(3, String.join(" ", rows(activity)).split(" ").length);
		assertEquals("0-0", ((LiveThumbVideo[]) ((ListView) activity.findViewById(R.id.liveThumbslistView1))
				.getAdapter().getItem(0))[0].toString());
	}

	@Test
	public void refreshShowsAVideoAddedSince() throws Exception {
		MainActivity activity = launch();
		// e is added after launch, with the newest date.
		Videos.make(new File(folder, "sub/e.mp4"), 10, false).setLastModified(5000000000000L);
		Start.describeVideos(folder);

		// Refresh rescans the folder with the activity still running.
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		Start.runUntilIdle();

		assertEquals(List.of("e.mp4 a.mp4", "c.mp4 b.mp4"), rows(activity));
		// e_1 is e's second still, written after the refresh.
		assertTrue(new File(MainActivity.applicationStorage, "vidthumbs/e_1.jpg").exists());
	}

	@Test
	public void tappingACellPlaysItsVideo() {
		MainActivity activity = launch();

		// Row 0's second column holds c.
		cell(activity, 0, R.id.imageView2).performClick();

		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("file:///" + new File(folder, "sub/c.mp4").getAbsolutePath(), play.getData().toString());
		assertEquals("video/*", play.getType());
	}

	@Test
	public void shareOffersTheVideoToOtherApps() {
		MainActivity activity = launch();

		// Row 1's first column holds b.
		choose(cell(activity, 1, R.id.imageView3), R.string.share);

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(folder, "b.mp4")), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("video/*", send.getType());
	}

	@Test
	public void deleteRemovesTheFileAndItsEntryOnlyWhenConfirmed() {
		MainActivity activity = launch();
		File a = new File(folder, "a.mp4");

		// Delete asks first, and the neutral button leaves the file and the rows as they were.
		choose(cell(activity, 0, R.id.imageView3), R.string.delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Start.runUntilIdle();
		assertTrue(a.exists());
		assertEquals(List.of("a.mp4 c.mp4", "b.mp4"), rows(activity));

		choose(cell(activity, 0, R.id.imageView3), R.string.delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button deletes a, and the rest are dealt again: c then b.
		Start.runUntilIdle();
		assertFalse(a.exists());
		assertEquals(List.of("c.mp4 b.mp4"), rows(activity));
	}

	@Test
	public void propertiesShowTheVideosDetails() {
		MainActivity activity = launch();
		File b = new File(folder, "b.mp4");

		choose(cell(activity, 1, R.id.imageView3), R.string.showInfo);

		View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.titletextView2).getRootView();
		assertEquals("b.mp4", text(dialog, R.id.titletextView2));
		// b's 35 frames at 15 fps last 2333 ms, shown as 00:00:02.
		assertEquals("00:00:02", text(dialog, R.id.durationtextView12));
		assertEquals(java.text.DateFormat.getDateInstance().format(new java.util.Date(b.lastModified())),
				text(dialog, R.id.datetextView9));
		// The generated videos' frame size.
		assertEquals("160", text(dialog, R.id.widthtextView10));
		assertEquals("120", text(dialog, R.id.heighttextView11));
		assertEquals(b.getAbsolutePath(), text(dialog, R.id.pathtextView14));
		assertEquals(b.length() / 1000 + " KB", text(dialog, R.id.sizetextView13));
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void closingTheAppDeletesItsTemporaryFiles() throws Exception {
		launch();
		// One file in each temporary folder; destroying the activity should empty both.
		File thumbsTmp = new File(MainActivity.appDirectory, "tmp");
		File shareTmp = new File(Environment.getExternalStorageDirectory(), "livegallery/tmp");
		thumbsTmp.mkdirs();
		shareTmp.mkdirs();
		assertTrue(new File(thumbsTmp, "0a.jpg").createNewFile());
		assertTrue(new File(shareTmp, "lvg_1.jpg").createNewFile());

		controller.pause().stop().destroy();

		// The folders remain, but with no files.
		assertEquals(0, thumbsTmp.list().length);
		assertEquals(0, shareTmp.list().length);
	}
}
