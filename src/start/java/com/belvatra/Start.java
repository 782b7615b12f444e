package com.belvatra;

import static org.bytedeco.ffmpeg.global.avutil.AV_LOG_ERROR;
import static org.bytedeco.ffmpeg.global.avutil.av_log_set_level;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.belvatra.activities.MainActivity;
import com.belvatra.beans.LiveThumbVideo;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * The start: runs the app under Robolectric, the host here, on a folder of videos, and prints
 * what its screen shows. It does the host's part and no more: it gives MediaMetadataRetriever
 * what the device would read from each video, runs the AsyncTasks' background work and the
 * services the app starts, and lets the main looper deliver their results.
 *
 * mvn -q test-compile exec:exec@start -Dfolder=DIR
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private static final Queue<Runnable> background = new ArrayDeque<Runnable>();

	public static void main(String[] args) {
		System.setProperty("belvatra.folder", new File(args[0]).getAbsolutePath());
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void show() {
		File folder = new File(System.getProperty("belvatra.folder"));
		MainActivity.picturesPath = folder.getAbsolutePath();
		hostBackgroundWork();
		describeVideos(folder);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		runUntilIdle();
		ListView gallery = (ListView) activity.findViewById(R.id.liveThumbslistView1);
		for (int row = 0; row < gallery.getAdapter().getCount(); row++) {
			View rowView = gallery.getAdapter().getView(row, null, gallery);
			runUntilIdle();
			LiveThumbVideo[] videos = (LiveThumbVideo[]) gallery.getAdapter().getItem(row);
			int[] cells = { R.id.imageView3, R.id.imageView2, R.id.col3imageView };
			StringBuilder line = new StringBuilder("row " + row + ":");
			for (int cell = 0; cell < videos.length; cell++) {
				ImageView image = (ImageView) rowView.findViewById(cells[cell]);
				if (videos[cell] == null || ((View) image.getParent()).getVisibility() != View.VISIBLE) {
					continue;
				}
				int frames = image.getBackground() instanceof AnimationDrawable
						? ((AnimationDrawable) image.getBackground()).getNumberOfFrames() : 0;
				line.append("  [").append(videos[cell].originalFileName).append(" | still ").append(image.getTag())
						.append(" | label ").append(videos[cell]).append(" | ").append(frames).append(" frames]");
			}
			System.out.println(line);
		}
	}

	/**
	 * Gives Robolectric's MediaMetadataRetriever, which reads no files, the duration, width and
	 * height of each video under the folder, read from the file itself.
	 */
	public static void describeVideos(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				describeVideos(child);
			}
			return;
		}
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file);
		try {
			grabber.start();
			String path = file.getAbsolutePath();
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
					String.valueOf(grabber.getLengthInTime() / 1000));
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
					String.valueOf(grabber.getImageWidth()));
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
					String.valueOf(grabber.getImageHeight()));
			grabber.stop();
			grabber.release();
		} catch (Exception notAVideo) {
			// the device's retriever has nothing to say about such a file either
		}
	}

	/** From now on, AsyncTasks' background work waits for runUntilIdle; FFmpeg tells only errors. */
	public static void hostBackgroundWork() {
		av_log_set_level(AV_LOG_ERROR);
		background.clear();
		ShadowPausedAsyncTask.overrideExecutor(background::add);
	}

	/**
	 * Runs, one at a time and in order, the main looper's messages, the AsyncTasks' background
	 * work and the services the app started, until none is left.
	 */
	public static void runUntilIdle() {
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Runnable work = background.poll();
			if (work != null) {
				work.run();
				continue;
			}
			Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (service == null) {
				return;
			}
			runService(service);
		}
	}

	@SuppressWarnings("unchecked")
	private static void runService(Intent intent) {
		try {
			Class<? extends IntentService> service = (Class<? extends IntentService>) Class
					.forName(intent.getComponent().getClassName());
			Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
