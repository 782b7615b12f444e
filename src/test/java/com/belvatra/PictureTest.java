/*
 * Follows the picture path from the gallery. Extract picture opens PictureMaker on a two-second
 * clip, and tapping a grid frame opens ImagePreviewActivity, whose effect buttons, zoomable image
 * and menu are then exercised. openPictureMaker and openPreview chain the screens: each takes the
 * Intent started by the previous one from its shadow and builds the next activity with it.
 * Start.runUntilIdle runs after each step. touch, pinch and matrix build MotionEvents and read the
 * image matrix back, and ShadowNavigateUp supplies navigateUpTo for the Up test.
 */
package com.belvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.belvatra.activities.ImagePreviewActivity;
import com.belvatra.activities.MainActivity;
import com.belvatra.activities.PictureMaker;
import com.belvatra.activities.VideoMaker;
import com.belvatra.utils.TouchImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Pictures from a video: the frame grid, the picture effects and the preview's menu. */
@RunWith(RobolectricTestRunner.class)
public class PictureTest {
	/**
	 * The fifteen effect buttons; only the first, the normal one, must show the picture unchanged.
	 */
	static final int[] EFFECT_BUTTONS = { R.id.normalImageButton01, R.id.blackWhiteImageButton04,
			R.id.cannyDarkImageButton03, R.id.cannyWhiteImageButton02, R.id.cartoonImageButton01,
			R.id.addImageButton06, R.id.dodgeImageButton04, R.id.vividLightImageButton03,
			R.id.linearLightImageButton02, R.id.reflectImageButton01, R.id.embossImageButton05,
			R.id.embossCartonImageButton05, R.id.sobelImageButton05, R.id.sharpenImageButton05,
			R.id.engraveImageButton05 };
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * Also used by the Up test to open the two maker screens directly.
	 */
	File clip;

	@Before
	public void setUp() throws Exception {
		// Before any activity, so AsyncTasks queue for runUntilIdle.
		Start.hostBackgroundWork();
		File folder = temp.newFolder("videos");
		// 30 frames at 15 fps: two seconds
		clip = Videos.make(new File(folder, "clip.mp4"), 30, true);
		MainActivity.picturesPath = folder.getAbsolutePath();
		GalleryTest.newProcess();
		Start.describeVideos(folder);
	}

	/** Extract picture, from the gallery's context menu. */
	PictureMaker openPictureMaker() {
		MainActivity gallery = Robolectric.buildActivity(MainActivity.class).setup().get();
		Start.runUntilIdle();
		// The clip is the only video, so it sits in row 0, column 0.
		GalleryTest.choose(GalleryTest.cell(gallery, 0, R.id.imageView3), R.string.extractpicture);
		Intent intent = shadowOf(gallery).getNextStartedActivity();
		PictureMaker maker = Robolectric.buildActivity(PictureMaker.class, intent).setup().get();
		Start.runUntilIdle();
		return maker;
	}

	@Test
	public void closingThePickerBeforeItsVideoHasOpenedDoesNotCrash() {
		MainActivity gallery = Robolectric.buildActivity(MainActivity.class).setup().get();
		Start.runUntilIdle();
		GalleryTest.choose(GalleryTest.cell(gallery, 0, R.id.imageView3), R.string.extractpicture);
		Intent intent = shadowOf(gallery).getNextStartedActivity();

		// Destroyed right after setup, before its queued work runs. The following run executes
		// that work against the closed screen, and the test passes if it throws nothing.
		Robolectric.buildActivity(PictureMaker.class, intent).setup().pause().stop().destroy();
		Start.runUntilIdle();
	}

	/** Taps the grid's frame at that position. */
	ImagePreviewActivity openPreview(int position) {
		PictureMaker maker = openPictureMaker();
		GridView grid = (GridView) maker.findViewById(R.id.imagegridView1);
		// Creates the grid's child views so getChildAt and the click work.
		shadowOf(grid).populateItems();
		Start.runUntilIdle();
		grid.performItemClick(grid.getChildAt(position), position, position);
		Intent intent = shadowOf(maker).getNextStartedActivity();
		ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().get();
		Start.runUntilIdle();
		return preview;
	}

	static Bitmap shown(Activity preview) {
		return ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.previewimageView1)).getDrawable()).getBitmap();
	}

	@Test
	public void theGridHasAFramePerQuarterSecondAndATapOpensItInThePreview() {
		PictureMaker maker = openPictureMaker();
		GridView grid = (GridView) maker.findViewById(R.id.imagegridView1);
		// Two seconds at a frame per quarter second: 2000 / 250 = 8.
		assertEquals(8, grid.getAdapter().getCount());
		shadowOf(grid).populateItems();
		Start.runUntilIdle();

		File tmp = new File(MainActivity.appDirectory, "tmp");
		// Files for frame 3 take the index as prefix, in a small form and a _full form.
		assertTrue(new File(tmp, "3clip.jpg").exists());
		assertTrue(new File(tmp, "3clip_full.jpg").exists());
		assertNotNull(((ImageView) grid.getChildAt(3)).getDrawable());

		grid.performItemClick(grid.getChildAt(3), 3, 3);
		// The tap keeps the full-size frame in static fields at the video's size.
		assertEquals(Videos.WIDTH, PictureMaker.selectedImage.getWidth());
		assertEquals(Videos.HEIGHT, PictureMaker.selectedImageIpl.height());
		assertEquals(ImagePreviewActivity.class.getName(),
				shadowOf(maker).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eachEffectButtonGetsAThumbnailAndShowsThePictureWithItsEffect() {
		ImagePreviewActivity preview = openPreview(2);
		Bitmap original = PictureMaker.selectedImage;

		for (int id : EFFECT_BUTTONS) {
			ImageButton button = (ImageButton) preview.findViewById(id);
			// Each button's icon is a bitmap.
			assertTrue(button.getDrawable() instanceof BitmapDrawable);
			button.performClick();
			Start.runUntilIdle();
			Bitmap effect = shown(preview);
			assertEquals(original.getWidth(), effect.getWidth());
			assertEquals(original.getHeight(), effect.getHeight());
			// sameAs is true only for the normal button; every other effect must change the
			// picture.
			assertEquals(id == R.id.normalImageButton01, effect.sameAs(original));
		}
	}

	/**
	 * Pointer i gets id i, x = xs[i] and y = 100, and all events of a gesture share downTime.
	 */
	static MotionEvent touch(long downTime, int action, float... xs) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 100;
		}
		return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, xs.length, properties, coords, 0,
				0, 1, 1, 0, 0, 0, 0);
	}

	/** Two fingers, one at 100 and the other put down at the first place given, then moved on to the others. */
	static void pinch(View view, float... secondFinger) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 100));
		// Index 1 in the action bits marks the second pointer as the one going down.
		view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, secondFinger[0]));
		for (float x : secondFinger) {
			// Sleeps so each move carries a later event time than the one before.
			SystemClock.sleep(10);
			view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 100, x));
		}
		// Lifts the second finger at its last place, then the first.
		view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, secondFinger[secondFinger.length - 1]));
		view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 100));
	}

	static float[] matrix(ImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values;
	}

	@Test
	public void thePictureZoomsByPinchingUpToFourTimesAndPans() {
		ImagePreviewActivity preview = openPreview(0);
		TouchImageView image = (TouchImageView) preview.findViewById(R.id.previewimageView1);
		// Right after fitting, the matrix's x scale is the fit scale.
		float fit = matrix(image)[Matrix.MSCALE_X];

		// The span grows from 20 to 6300 pixels, far beyond fourfold, so the result shows the
		// upper bound.
		pinch(image, 120, 200, 400, 800, 1600, 3200, 6400);
		assertEquals(4 * fit, matrix(image)[Matrix.MSCALE_X], 0.01f);

		long down = SystemClock.uptimeMillis();
		float before = matrix(image)[Matrix.MTRANS_X];
		image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 100));
		image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 130));
		// With the picture larger than the view, a 30-pixel drag moves it exactly 30.
		assertEquals(before + 30, matrix(image)[Matrix.MTRANS_X], 0.01f);
		// the picture's edge stops at the view's edge
		image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 100000));
		// Translation 0 means the picture's left edge sits at the view's left edge.
		assertEquals(0, matrix(image)[Matrix.MTRANS_X], 0.01f);
		image.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 100000));

		// The span shrinks from 6300 to 1, so zoom falls to its lower bound and the scale returns
		// to the fit.
		pinch(image, 6400, 3200, 1600, 800, 400, 200, 120, 101);
		assertEquals(fit, matrix(image)[Matrix.MSCALE_X], 0.01f);
	}

	@Test
	public void thePreviewMenuRotatesSavesAndSharesThePicture() {
		ImagePreviewActivity preview = openPreview(1);

		shadowOf(preview).clickMenuItem(R.id.action_rotate);
		// Rotating a quarter turn swaps width and height.
		assertEquals(Videos.HEIGHT, shown(preview).getWidth());
		assertEquals(Videos.WIDTH, shown(preview).getHeight());

		shadowOf(preview).clickMenuItem(R.id.action_save);
		// Exactly one file named lvg_ plus digits with .jpg, in livegallery.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "livegallery")
				.listFiles((dir, name) -> name.matches("lvg_\\d+\\.jpg"));
		assertEquals(1, saved.length);
		assertEquals(preview.getString(R.string.imageSaved), ShadowToast.getTextOfLatestToast());

		shadowOf(preview).clickMenuItem(R.id.action_share);
		Intent chooser = shadowOf(preview).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		// The shared picture is its own file in livegallery/tmp, and it is not empty.
		File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "livegallery/tmp"), shared.getParentFile());
		assertTrue(shared.length() > 0);
	}

	/** The host's part of Up, which Robolectric leaves out: back to the parent, this screen closed. */
	@Implements(Activity.class)
	public static class ShadowNavigateUp extends ShadowActivity {
		@Implementation
		protected boolean navigateUpTo(Intent upIntent) {
			// Starts the parent with CLEAR_TOP and finishes this screen, which is what the tests
			// check.
			realActivity.startActivity(upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			realActivity.finish();
			return true;
		}
	}

	/**
	 * Presses Up, asserts the screen is finishing, and returns the class name of the screen
	 * started in its place.
	 */
	static String up(Activity activity) {
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
		Intent parent = shadowOf(activity).getNextStartedActivity();
		assertFalse(parent == null);
		return parent.getComponent().getClassName();
	}

	@Test
	@Config(shadows = ShadowNavigateUp.class)
	public void upGoesToTheParentScreen() {
		ImagePreviewActivity preview = openPreview(0);
		assertEquals(PictureMaker.class.getName(), up(preview));

		// PictureMaker opened straight with a video extra; its parent is the gallery.
		Intent pictures = new Intent(preview, PictureMaker.class).putExtra("video", clip.getAbsolutePath());
		PictureMaker maker = Robolectric.buildActivity(PictureMaker.class, pictures).setup().get();
		Start.runUntilIdle();
		assertEquals(MainActivity.class.getName(), up(maker));

		// VideoMaker's parent is the gallery too.
		Intent video = new Intent(preview, VideoMaker.class).putExtra("video", clip.getAbsolutePath());
		VideoMaker maker2 = Robolectric.buildActivity(VideoMaker.class, video).setup().get();
		Start.runUntilIdle();
		assertEquals(MainActivity.class.getName(), up(maker2));
	}
}
