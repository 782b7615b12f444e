/*
 * Runs each effect of the gallery's context menu on a generated clip, decodes the result and
 * checks its frame count, audio channels, mean brightness and mean colour. setUp writes a 12-frame
 * clip with sound into a temporary folder, points MainActivity.picturesPath at it and prepares the
 * app through the Start and GalleryTest helpers; effect then opens MainActivity, picks a menu
 * entry on the first cell, and written finds the one file the effect made. measure decodes any
 * output and asserts codec and size along the way. The last two tests drive VideoMakerService
 * directly to check its final notification, and the VideoMaker screen to check its pencil copy.
 */
package com.belvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.belvatra.activities.MainActivity;
import com.belvatra.activities.VideoMaker;
import com.belvatra.services.VideoMakerService;
import com.belvatra.utils.Utils;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;

/** The video effects of the gallery's context menu, and the pencil video screen. */
@RunWith(RobolectricTestRunner.class)
public class VideoEffectsTest {
	/**
	 * Frames in the source clip; the slow-motion tests expect exact multiples of it.
	 */
	static final int FRAMES = 12;
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	File folder;
	File clip;

	@Before
	public void setUp() throws Exception {
		Start.hostBackgroundWork();
		folder = temp.newFolder("videos");
		// With sound, so each effect can be checked for keeping its single audio channel.
		clip = Videos.make(new File(folder, "clip.mp4"), FRAMES, true);
		MainActivity.picturesPath = folder.getAbsolutePath();
		GalleryTest.newProcess();
		Start.describeVideos(folder);
	}

	/** Picks the effect from the clip's context menu and gives back the video it writes. */
	File effect(int title) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Start.runUntilIdle();
		GalleryTest.choose(GalleryTest.cell(activity, 0, R.id.imageView3), title);
		return written();
	}

	File written() {
		// Only all-digit names match, so the source clip.mp4 is left out and exactly one output
		// file must exist.
		File[] made = folder.listFiles((dir, name) -> name.matches("\\d+\\.mp4"));
		assertEquals(1, made.length);
		return made[0];
	}

	/** The video's frame count, whether it has sound, and its pictures' mean brightness and colour. */
	static double[] measure(File video) throws Exception {
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video);
		grabber.start();
		// Every output must be MPEG-4 at the source's 160 by 120 size.
		assertEquals(avcodec.AV_CODEC_ID_MPEG4, grabber.getVideoCodec());
		assertEquals(Videos.WIDTH, grabber.getImageWidth());
		assertEquals(Videos.HEIGHT, grabber.getImageHeight());
		double frames = 0, brightness = 0, colour = 0;
		// grabImage returns pictures only, skipping audio, so frames counts video frames.
		for (Frame frame; (frame = grabber.grabImage()) != null; frames++) {
			ByteBuffer pixels = (ByteBuffer) frame.image[0];
			// Steps three bytes at a time over each row's stride, reading the decoder's packed BGR
			// pixels.
			for (int i = 0; i < Videos.HEIGHT * frame.imageStride; i += 3) {
				int b = pixels.get(i) & 0xff, g = pixels.get(i + 1) & 0xff, r = pixels.get(i + 2) & 0xff;
				// Brightness is the channel mean, 0 to 255; colour is zero for any gray pixel and
				// grows with channel differences, for example pure red (255, 0, 0) adds 255.
				brightness += (r + g + b) / 3.0;
				colour += Math.abs(r - g) + Math.abs(g - b);
			}
		}
		// Dividing by every pixel of every frame turns both sums into per-pixel means.
		double pixelCount = frames * Videos.WIDTH * Videos.HEIGHT;
		double[] measures = { frames, grabber.getAudioChannels(), brightness / pixelCount, colour / pixelCount };
		grabber.stop();
		grabber.release();
		return measures;
	}

	@Test
	public void blackAndWhiteKeepsFramesAndSoundAndDropsColour() throws Exception {
		double[] video = measure(effect(R.string.grayMpeg));
		assertEquals(FRAMES, video[0], 0);
		assertEquals(1, video[1], 0);
		// Gray output should leave little channel difference; the source's coloured bars would
		// score far higher.
		assertTrue("colour " + video[3], video[3] < 10);
	}

	@Test
	public void pencilKeepsFramesAndSoundOnAPaleSketch() throws Exception {
		double[] video = measure(effect(R.string.pencilMpeg));
		assertEquals(FRAMES, video[0], 0);
		assertEquals(1, video[1], 0);
		assertTrue("brightness " + video[2], video[2] > 180);
	}

	@Test
	public void cannyKeepsFramesAndSoundWithThinEdgesOnBlack() throws Exception {
		double[] video = measure(effect(R.string.cannyMpeg));
		assertEquals(FRAMES, video[0], 0);
		assertEquals(1, video[1], 0);
		// Above 0.5 means some edges were drawn; below 80 means the picture is mostly black.
		assertTrue("brightness " + video[2], video[2] > 0.5 && video[2] < 80);
	}

	@Test
	public void cannyInvertedDrawsDarkEdgesOnWhite() throws Exception {
		double[] video = measure(effect(R.string.cannyInvMpeg));
		assertEquals(FRAMES, video[0], 0);
		assertEquals(1, video[1], 0);
		// Above 175 means mostly white; below 254.5 means some dark edges remain.
		assertTrue("brightness " + video[2], video[2] > 175 && video[2] < 254.5);
	}

	@Test
	public void slowMotionWritesEachFrameTwice() throws Exception {
		assertEquals(2 * FRAMES, measure(effect(R.string.slowMotion))[0], 0);
	}

	@Test
	public void superSlowMotionWritesEachFrameThreeTimes() throws Exception {
		assertEquals(3 * FRAMES, measure(effect(R.string.superSlowMotion))[0], 0);
	}

	static CharSequence notice() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the text of the notification the service posted under id 0.
		return shadowOf(manager).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	@Test
	public void theNotificationEndsCompletedOrFailed() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The destination is named with digits only, like the outputs the effects write.
		Intent copy = new Intent(context, VideoMakerService.class).putExtra("srcPath", clip.getAbsolutePath())
				.putExtra("destPath", new File(folder, "1.mp4").getAbsolutePath()).putExtra("fx", Utils.FX.GRAY);
		Robolectric.buildIntentService(VideoMakerService.class, copy).create().handleIntent();
		Start.runUntilIdle();
		assertEquals(context.getString(R.string.duplicateCompleted), notice());

		File unreadable = new File(folder, "broken.mp4");
		// An empty file cannot be decoded, so the service must end with the failure text.
		assertTrue(unreadable.createNewFile());
		copy.putExtra("srcPath", unreadable.getAbsolutePath()).putExtra("destPath", new File(folder, "2.mp4").getAbsolutePath());
		Robolectric.buildIntentService(VideoMakerService.class, copy).create().handleIntent();
		Start.runUntilIdle();
		assertEquals(context.getString(R.string.drawingFail), notice());
	}

	@Test
	public void theVideoMakerScreenWritesThePencilCopyBesideTheVideo() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoMaker.class).putExtra("video",
				clip.getAbsolutePath());
		// The screen writes its pencil copy beside the clip, so written finds it in the same
		// folder.
		Robolectric.buildActivity(VideoMaker.class, intent).setup();
		Start.runUntilIdle();

		double[] video = measure(written());
		assertEquals(FRAMES, video[0], 0);
		assertTrue("brightness " + video[2], video[2] > 180);
	}
}
