package com.belvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ListView;

import com.belvatra.activities.MainActivity;
import com.belvatra.beans.LiveThumbVideo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	File folder;

	@Before
	public void setUp() throws Exception {
		folder = temp.newFolder("videos");
		Videos.make(new File(folder, "a.mp4"), 20, false);
		Videos.make(new File(folder, "b.mp4"), 20, false);
		Videos.make(new File(folder, "sub/c.mp4"), 20, false);
		MainActivity.picturesPath = folder.getAbsolutePath();
		MainActivity.belvaTra = null;
		Start.hostBackgroundWork();
		Start.describeVideos(folder);
	}

	@Test
	public void firstLoadShowsEachVideoWithItsStill() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Start.runUntilIdle();

		ListView gallery = (ListView) activity.findViewById(R.id.liveThumbslistView1);
		assertEquals(2, gallery.getAdapter().getCount());
		File thumbs = new File(MainActivity.applicationStorage, "vidthumbs");
		for (String name : new String[] { "a", "b", "c" }) {
			assertTrue(name, new File(thumbs, name + "0.jpg").exists());
		}
		LiveThumbVideo[] first = (LiveThumbVideo[]) gallery.getAdapter().getItem(0);
		assertEquals(2, first.length);
		String saved = RuntimeEnvironment.getApplication().getSharedPreferences("belvatra", Context.MODE_PRIVATE)
				.getString("belvatra", "");
		assertTrue(saved, saved.contains("sub/c.mp4"));
	}
}
