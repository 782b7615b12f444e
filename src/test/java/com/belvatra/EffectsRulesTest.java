/*
 * Checks Utils' picture effects on flat, one-colour or two-half pictures, where the expected
 * output can be worked out by hand, and checks ImageGalleryAdapter's frame count for short videos.
 * plain builds an input picture, and middle reads the centre pixel of the resulting bitmap. blend
 * runs the pencil sketch in one mode on a gray picture. Videos makes real files, and
 * Start.describeVideos supplies the metadata Robolectric's retriever would otherwise lack.
 */
package com.belvatra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.belvatra.activities.MainActivity;
import com.belvatra.adapters.ImageGalleryAdapter;
import com.belvatra.utils.Utils;
import com.belvatra.utils.Utils.ColorBlend;
import com.googlecode.javacv.cpp.opencv_core;
import com.googlecode.javacv.cpp.opencv_core.IplImage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The picture effects' rules, on plain pictures, and the frame grid's size. */
@RunWith(RobolectricTestRunner.class)
public class EffectsRulesTest {
	/**
	 * A fresh folder for each test, removed afterwards.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/** A 16x16 BGR picture of one colour. */
	static IplImage plain(int blue, int green, int red) {
		// 8 bits per channel, three channels.
		IplImage image = IplImage.create(16, 16, opencv_core.IPL_DEPTH_8U, 3);
		opencv_core.cvSet(image, opencv_core.cvScalar(blue, green, red, 0));
		return image;
	}

	/** The red, green and blue of the middle pixel. */
	static int[] middle(Bitmap bitmap) {
		// Pixel (8, 8) is away from the border, so a kernel's edge handling cannot affect it.
		int pixel = bitmap.getPixel(8, 8);
		return new int[] { Color.red(pixel), Color.green(pixel), Color.blue(pixel) };
	}

	static int blend(int gray, ColorBlend mode) {
		// The input is gray, so only the red channel is read.
		return middle(Utils.getPencilSketchBitmap(plain(gray, gray, gray), mode, 3, 3, 0, 0))[0];
	}

	@Test
	public void eachBlendModeMixesTheBlurredPictureWithItsInverse() {
		// gray 50 blends 50 with 205
		assertEquals(255, blend(50, ColorBlend.COLOR_DODGE));
		// 50 + 205 = 255, already the top of the range.
		assertEquals(255, blend(50, ColorBlend.BLEND_ADD));
		// The usual burn rule gives 255 - (255 - 50) * 255 / 205 = 0.
		assertEquals(0, blend(50, ColorBlend.COLOR_BURN));
		assertEquals(126, blend(50, ColorBlend.VIVID_LIGHT));
		assertEquals(204, blend(50, ColorBlend.LINEAR_LIGHT));
		// The usual reflect rule gives 50 * 50 / (255 - 205) = 50.
		assertEquals(50, blend(50, ColorBlend.REFLECT));
		// The usual glow rule gives 205 * 205 / (255 - 50) = 205.
		assertEquals(205, blend(50, ColorBlend.GLOW));
		// at the edges: black blends 0 with 255, white 255 with 0
		assertEquals(255, blend(0, ColorBlend.COLOR_DODGE));
		// Here reflect's divisor 255 - 255 is zero, and the expected result is full 255.
		assertEquals(255, blend(0, ColorBlend.REFLECT));
		// White blends 255 with 0, and burn is expected to give 0.
		assertEquals(0, blend(255, ColorBlend.COLOR_BURN));
		assertEquals(255, blend(255, ColorBlend.COLOR_DODGE));
	}

	@Test
	public void kernelsThatSumToZeroBlackenAFlatPictureAndThoseThatSumToOneKeepIt() {
		// A kernel on a flat picture of value c gives c times the kernel's sum: 0 gives black, and
		// 1 gives back 100.
		int[] black = { 0, 0, 0 };
		int[] kept = { 100, 100, 100 };
		assertArrayEquals(black, middle(Utils.getIplImageAsBitmap(Utils.applyEmbossEffect(plain(100, 100, 100)))));
		assertArrayEquals(black, middle(Utils.getIplImageAsBitmap(Utils.applySobelEffect(plain(100, 100, 100)))));
		assertArrayEquals(black, middle(Utils.getIplImageAsBitmap(Utils.applyEngraveEffect(plain(100, 100, 100)))));
		assertArrayEquals(kept, middle(Utils.getIplImageAsBitmap(Utils.applySharpenEffect(plain(100, 100, 100)))));
		assertArrayEquals(kept, middle(Utils.getIplImageAsBitmap(Utils.applyEmbossCartonEffect(plain(100, 100, 100)))));
	}

	/**
	 * plain(200, 100, 50) is blue 200, green 100, red 50. 14.95 + 58.7 + 22.8 = 96.45 becomes 96
	 * in each channel.
	 */
	@Test
	public void grayWeighsTheColoursAndKeepsNone() {
		// 0.299 * 50 + 0.587 * 100 + 0.114 * 200
		assertArrayEquals(new int[] { 96, 96, 96 }, middle(Utils.getGrayBitmap(plain(200, 100, 50))));
	}

	@Test
	public void cannyDrawsEdgesWhiteOnBlackOrInvertedBlackOnWhite() {
		// A flat picture has no edges: black, or white when inverted.
		assertArrayEquals(new int[] { 0, 0, 0 }, middle(Utils.getCannyBitmap(plain(90, 90, 90), false)));
		assertArrayEquals(new int[] { 255, 255, 255 }, middle(Utils.getCannyBitmap(plain(90, 90, 90), true)));

		// Black on the left; the region from x = 8, 8 wide, is then set to white.
		IplImage halves = plain(0, 0, 0);
		opencv_core.cvSetImageROI(halves, opencv_core.cvRect(8, 0, 8, 16));
		opencv_core.cvSet(halves, opencv_core.cvScalar(255, 255, 255, 0));
		opencv_core.cvResetImageROI(halves);
		Bitmap edges = Utils.getCannyBitmap(halves, false);
		Bitmap inverted = Utils.getCannyBitmap(halves, true);
		// Counts white pixels in the normal result and black ones in the inverted result, along
		// row 8, which crosses the boundary.
		int white = 0, black = 0;
		for (int x = 0; x < 16; x++) {
			white += Color.red(edges.getPixel(x, 8)) == 255 ? 1 : 0;
			black += Color.red(inverted.getPixel(x, 8)) == 0 ? 1 : 0;
		}
		// Some but not all pixels are edges, and equal counts show the inverted picture has the
		// same edge pixels on that row.
		assertTrue(white > 0 && white < 16);
		assertEquals(white, black);
	}

	@Test
	public void theCartoonDarkensTheEdgeAllTheWayDown() {
		// Left half gray 150, right half white, at the generated videos' size.
		IplImage halves = IplImage.create(Videos.WIDTH, Videos.HEIGHT, opencv_core.IPL_DEPTH_8U, 3);
		opencv_core.cvSet(halves, opencv_core.cvScalar(150, 150, 150, 0));
		opencv_core.cvSetImageROI(halves, opencv_core.cvRect(Videos.WIDTH / 2, 0, Videos.WIDTH / 2, Videos.HEIGHT));
		opencv_core.cvSet(halves, opencv_core.cvScalar(255, 255, 255, 0));
		opencv_core.cvResetImageROI(halves);

		Bitmap cartoon = Utils.getCartoonizedBitmap(halves);

		// Rows near the top and the bottom, so the dark line must reach both ends of the boundary.
		for (int y : new int[] { 3, Videos.HEIGHT - 3 }) {
			int dark = 0;
			for (int x = 0; x < Videos.WIDTH; x++) {
				dark += Color.red(cartoon.getPixel(x, y)) < 100 ? 1 : 0;
			}
			// One to three dark pixels: a thin line at the boundary rather than a dark region.
			assertTrue("row " + y, dark > 0 && dark < 4);
		}
	}

	@Test
	public void theGridHasAFramePerWholeQuarterSecond() throws Exception {
		// MainActivity.appDirectory is pointed into the temporary folder.
		MainActivity.appDirectory = temp.newFolder("vidthumbs");
		Activity activity = Robolectric.setupActivity(Activity.class);
		// 3 frames at 15 fps: 200 ms
		File shortVideo = Videos.make(new File(temp.getRoot(), "short.mp4"), 3, false);
		File longer = Videos.make(new File(temp.getRoot(), "longer.mp4"), 40, false);
		// Registers both files' durations, which the adapter's counts depend on.
		Start.describeVideos(temp.getRoot());

		// 200 / 250 = 0.8 gives 0 frames. The longer video's 2666 / 250 = 10.66 gives 10.
		assertEquals(0, new ImageGalleryAdapter(activity, shortVideo).getCount());
		// 40 frames: 2666 ms
		assertEquals(10, new ImageGalleryAdapter(activity, longer).getCount());
	}
}
