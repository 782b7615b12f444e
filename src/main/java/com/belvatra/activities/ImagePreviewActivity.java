/*
 * Shows a chosen picture in a zoomable view and lets the user try image effects on it, with a
 * small preview of each effect on its button. In onCreate, the full-size source in
 * PictureMaker.selectedImageIpl is scaled down into smallIpl, and one LoadPreviews task per button
 * renders that effect from it in the background. Tapping a button runs BlendImageTask on the
 * full-size source; its result replaces previewBmp, which rotate also replaces and which the save
 * and share menu actions write to disk. Both PictureMaker.selectedImage and selectedImageIpl must
 * be set before this screen starts, and an ad banner plus start/stop analytics tracking run
 * alongside.
 */
package com.belvatra.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.googlecode.javacv.cpp.opencv_core;
import com.googlecode.javacv.cpp.opencv_imgproc;
import com.belvatra.R;
import com.belvatra.adapters.ImageGalleryAdapter;
import com.belvatra.utils.TouchImageView;
import com.belvatra.utils.Utils;

import java.io.File;

public class ImagePreviewActivity extends Activity {
	/** The Google Analytics instance. */
	private GoogleAnalytics mGaInstance;
	/** The Google Analytics tracker. */
	private Tracker mGaTracker;
	/** The Google Analytics tracking id. */
	public static final String GA_TRACKING_ID = "UA-00000000-0";

	/**
	 * The image currently shown and the one that save and share write out. It starts as
	 * PictureMaker.selectedImage and is replaced by each effect result and each rotation.
	 */
	Bitmap previewBmp;

	/**
	 * 8-bit, 3-channel copy of the source at MainActivity.sizeMD, read by every LoadPreviews task
	 * so thumbnails don't process the full-size image.
	 */
	opencv_core.IplImage smallIpl;

	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_preview);
		setAnalytics();
		setupActionBar();

		// Setup zoomable image1
		TouchImageView img = (TouchImageView) findViewById(R.id.previewimageView1);
		// Lets the user zoom the preview up to four times its fitted size.
		img.setMaxZoom(4f);
		
		// Created with IplImage.create, the copy is freed once this screen and its tasks let go of
		// it.
		smallIpl = opencv_core.IplImage.create(MainActivity.sizeMD.width(), MainActivity.sizeMD.height(), opencv_core.IPL_DEPTH_8U, 3);
		// Fills smallIpl with a linear-interpolated resize of the full-size source. This must
		// happen before the LoadPreviews tasks below are started, since every one of them reads
		// smallIpl.
		opencv_imgproc.cvResize(PictureMaker.selectedImageIpl, smallIpl, opencv_imgproc.CV_INTER_LINEAR);
		
		previewBmp = PictureMaker.selectedImage;
		img.setImageBitmap(previewBmp);
		// Each call passes effect, target button, two kernel sizes and two sigmas, in the order
		// LoadPreviews.doInBackground reads them. The blend previews get their own sizes, such as
		// 21 for BLEND_ADD and 9 for COLOR_DODGE.
		new LoadPreviews().execute(Utils.FX.NONE, findViewById(R.id.normalImageButton01),11,11,0,0);
		new LoadPreviews().execute(Utils.FX.GRAY, findViewById(R.id.blackWhiteImageButton04),11,11,0,0);
		new LoadPreviews().execute(Utils.FX.CANNY_INV, findViewById(R.id.cannyDarkImageButton03),11,11,0,0);
		new LoadPreviews().execute(Utils.FX.CANNY, findViewById(R.id.cannyWhiteImageButton02),11,11,0,0);
		new LoadPreviews().execute(Utils.FX.PENCIL, findViewById(R.id.cartoonImageButton01),11,11,0,0);
		new LoadPreviews().execute(Utils.FX.BLEND_ADD, findViewById(R.id.addImageButton06),21,21,0,0);
		new LoadPreviews().execute(Utils.FX.COLOR_DODGE, findViewById(R.id.dodgeImageButton04),9,9,0,0);
		new LoadPreviews().execute(Utils.FX.VIVID_LIGHT, findViewById(R.id.vividLightImageButton03),21,21,0,0);
		new LoadPreviews().execute(Utils.FX.LINEAR_LIGHT, findViewById(R.id.linearLightImageButton02),11,11,0,0);
		new LoadPreviews().execute(Utils.FX.REFLECT, findViewById(R.id.reflectImageButton01),11,11,0,0);
		new LoadPreviews().execute(Utils.FX.EMBOSS, findViewById(R.id.embossImageButton05),11,11,0,0);
		new LoadPreviews().execute(Utils.FX.EMBOSS_CARTON, findViewById(R.id.embossCartonImageButton05),11,11,0,0);
		new LoadPreviews().execute(Utils.FX.SOBEL, findViewById(R.id.sobelImageButton05),11,11,0,0);
		new LoadPreviews().execute(Utils.FX.SHARPEN, findViewById(R.id.sharpenImageButton05),11,11,0,0);
		new LoadPreviews().execute(Utils.FX.ENGRAVE, findViewById(R.id.engraveImageButton05),11,11,0,0);

		setAdMobs();
	}

	private void setAdMobs() {
		// Create the adView
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_AD_UNIT_ID");

		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());

		// The banner is placed inside the layout's ad frame; the request above was already sent,
		// so the view fills in once an ad arrives.
		FrameLayout fl = (FrameLayout) findViewById(R.id.adviewFrameLayout);
		fl.addView(adView);

	}

	private void setAnalytics() {
		// Initialize a new instance of the Google Analytics tracker.
		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.getTracker(GA_TRACKING_ID);

	}

	private void setupActionBar() {
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/* applies the effect of the given effect button to the full-size image */
	public void setBlendImage(View view) {
		// A new task per tap. Each one writes previewBmp when it finishes, so with two taps the
		// last to finish decides the image shown.
		new BlendImageTask().execute(view);
	}

	/**
	 * Renders the tapped effect at full resolution off the UI thread while a blocking progress
	 * dialog is shown.
	 */
	public class BlendImageTask extends AsyncTask<View, Void, Bitmap> {

		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable, so the user can't press other buttons until
			// onPostExecute dismisses it.
			progressDialog = ProgressDialog.show(ImagePreviewActivity.this, "",
					ImagePreviewActivity.this.getResources().getString(
							R.string.loading), true, false);
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(View... params) {

			View v = params[0];
			int id = v.getId();
			// Picks the effect by the tapped view's id. The pencil-sketch blends pass their kernel
			// sizes here: 21 for add, dodge and vivid light, and 11 for linear light and reflect.
			switch (id) {

			case R.id.engraveImageButton05:
				previewBmp = Utils.getIplImageAsBitmap(Utils
						.applyEngraveEffect(PictureMaker.selectedImageIpl));
				break;			
			case R.id.embossImageButton05:
				previewBmp = Utils.getIplImageAsBitmap(Utils
						.applyEmbossEffect(PictureMaker.selectedImageIpl));
				break;
			case R.id.embossCartonImageButton05:
				previewBmp = Utils.getIplImageAsBitmap(Utils.applyEmbossCartonEffect(PictureMaker.selectedImageIpl));
				break;
			case R.id.sobelImageButton05:
				previewBmp = Utils.getIplImageAsBitmap(Utils.applySobelEffect(PictureMaker.selectedImageIpl));
				break;
			case R.id.sharpenImageButton05:
				previewBmp = Utils.getIplImageAsBitmap(Utils.applySharpenEffect(PictureMaker.selectedImageIpl));
				break;
			case R.id.blackWhiteImageButton04:
				previewBmp = Utils.getGrayBitmap(PictureMaker.selectedImageIpl);
				break;
			case R.id.cannyDarkImageButton03:
				previewBmp = Utils.getCannyBitmap(
						PictureMaker.selectedImageIpl, false);
				break;
			case R.id.cannyWhiteImageButton02:
				previewBmp = Utils.getCannyBitmap(
						PictureMaker.selectedImageIpl, true);
				break;
			case R.id.cartoonImageButton01:
				previewBmp = Utils.getCartoonizedBitmap(
						PictureMaker.selectedImageIpl);
				break;
			case R.id.addImageButton06:
				previewBmp = Utils.getPencilSketchBitmap(
						PictureMaker.selectedImageIpl, Utils.ColorBlend.BLEND_ADD,
						21,21,0, 0);
				break;
			case R.id.dodgeImageButton04:
				previewBmp = Utils.getPencilSketchBitmap(
						PictureMaker.selectedImageIpl, Utils.ColorBlend.COLOR_DODGE,
						21,21,0, 0);
				break;
			case R.id.vividLightImageButton03:
				previewBmp = Utils.getPencilSketchBitmap(
						PictureMaker.selectedImageIpl, Utils.ColorBlend.VIVID_LIGHT,
						21,21,0, 0);
				break;
			case R.id.linearLightImageButton02:
				previewBmp = Utils.getPencilSketchBitmap(
						PictureMaker.selectedImageIpl, Utils.ColorBlend.LINEAR_LIGHT,
						11,11,0,0);
				break;
			case R.id.reflectImageButton01:
				previewBmp = Utils.getPencilSketchBitmap(
						PictureMaker.selectedImageIpl, Utils.ColorBlend.REFLECT,
						11,11,0,0);
				break;

			default:
				// Any other id, the normal button among them, goes back to the unchanged source,
				// which also undoes any rotation.
				previewBmp = PictureMaker.selectedImage;
				break;
			}
			return previewBmp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			ImageView iv = (ImageView) findViewById(R.id.previewimageView1);
			iv.setImageBitmap(result);
			progressDialog.dismiss();
		}

	}

	/**
	 * Renders one effect thumbnail from smallIpl and puts it on its button. The kernel sizes and
	 * sigmas are used only by the pencil-sketch blend cases.
	 */
	public class LoadPreviews extends AsyncTask<Object, Void, Bitmap> {

		ImageButton imageButton;
		int size1 = 11;
		int size2 = 11;
		int sigma1 = 0;
		int sigma2 = 0; 

		@Override
		protected Bitmap doInBackground(Object... params) {

			Bitmap result;

			Utils.FX effectType = (Utils.FX)params[0];
			// Parameters arrive as Objects, so each is cast back. For example, (BLEND_ADD, button,
			// 21, 21, 0, 0) gives size1 = size2 = 21 and both sigmas 0, and then calls
			// getPencilSketchBitmap(smallIpl, BLEND_ADD, 21, 21, 0, 0). A value of the wrong type
			// throws ClassCastException here.
			this.size1 = (Integer)params[2];
			this.size2 = (Integer)params[3];
			this.sigma1 = (Integer)params[4];
			this.sigma2 = (Integer)params[5];
			imageButton = (ImageButton) params[1];
			
			switch (effectType) {
			
			case ENGRAVE:
				result = Utils.getIplImageAsBitmap(Utils.applyEngraveEffect(smallIpl));
				break;
			case SOBEL:
				result = Utils.getIplImageAsBitmap(Utils.applySobelEffect(smallIpl));
				break;
			case EMBOSS:
				result = Utils.getIplImageAsBitmap(Utils.applyEmbossEffect(smallIpl));
				break;
			case EMBOSS_CARTON:
				result = Utils.getIplImageAsBitmap(Utils.applyEmbossCartonEffect(smallIpl));
				break;
			case SHARPEN:
				result = Utils.getIplImageAsBitmap(Utils
						.applySharpenEffect(smallIpl));
				break;
			case GRAY:
				result = Utils.getGrayBitmap(smallIpl);
				break;
			case CANNY:
				result = Utils.getCannyBitmap(smallIpl, true);
				break;
			case CANNY_INV:
				result = Utils.getCannyBitmap(smallIpl, false);
				break;
			case PENCIL:
				result = Utils.getCartoonizedBitmap(smallIpl);
				break;
			case VIVID_LIGHT:
				result = Utils.getPencilSketchBitmap(smallIpl, 
						Utils.ColorBlend.VIVID_LIGHT, size1,size2,sigma1,sigma2);
				break;
			case COLOR_BURN:
				result = Utils.getPencilSketchBitmap(smallIpl, 
						Utils.ColorBlend.COLOR_BURN, size1,size2,sigma1,sigma2);
				break;
			case BLEND_ADD:
				result = Utils.getPencilSketchBitmap(smallIpl, 
						Utils.ColorBlend.BLEND_ADD, size1,size2,sigma1,sigma2);
				break;
			case COLOR_DODGE:
				result = Utils.getPencilSketchBitmap(smallIpl, 
						Utils.ColorBlend.COLOR_DODGE, size1,size2,sigma1,sigma2);
				break;
			case LINEAR_LIGHT:
				result = Utils.getPencilSketchBitmap(smallIpl, 
						Utils.ColorBlend.LINEAR_LIGHT, size1,size2,sigma1,sigma2);
				break;
			case GLOW:
				result = Utils.getPencilSketchBitmap(smallIpl, 
						Utils.ColorBlend.GLOW, size1,size2,sigma1,sigma2);
				break;
			case REFLECT:
				result = Utils.getPencilSketchBitmap(smallIpl, 
						Utils.ColorBlend.REFLECT, size1,size2,sigma1,sigma2);
				break;
				
			default:
				// Covers NONE, so the normal button shows the plain downscaled image.
				result = Utils.getIplImageAsBitmap(smallIpl);
				break;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Bitmap result) {

			// Runs on the UI thread, where touching the button is allowed.
			this.imageButton.setImageBitmap(result);
			super.onPostExecute(result);
		}
	}

	/**
	 * Turns the shown image a quarter turn clockwise. createBitmap applies the matrix and shifts
	 * the result back into view, so an 800x600 image becomes 600x800. The last argument turns on
	 * filtering. Each call works on the current previewBmp, so four calls bring it back upright.
	 */
	private void rotate(ImageView imageView) {

		ImageView iv = (ImageView) findViewById(R.id.previewimageView1);

		Matrix mat = new Matrix();
		Bitmap bMap = previewBmp;
		mat.postRotate(90.0f);
		previewBmp = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(),
				bMap.getHeight(), mat, true);
		iv.setImageBitmap(previewBmp);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.image_preview, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// Writes the current image under the external storage root as livegallery/lvg_<current
		// millis>.jpg, so each save gets its own file name.
		case R.id.action_save:
			ImageGalleryAdapter
					.saveBitmap(
							previewBmp,
							new File(
									Environment.getExternalStorageDirectory()
											.getAbsolutePath()
											+ "/livegallery/lvg_"
											+ System.currentTimeMillis()
											+ ".jpg"));
			Toast.makeText(this, R.string.imageSaved, Toast.LENGTH_LONG).show();
			result = true;
			break;
		case R.id.action_rotate:
			rotate((ImageView) findViewById(R.id.previewimageView1));
			result = true;
			break;
		// Saves a copy in livegallery/tmp and offers it to other apps as a JPEG stream through the
		// system chooser. The Uri comes from the File that saveBitmap returns.
		case R.id.action_share:
			File file = ImageGalleryAdapter.saveBitmap(previewBmp, new File(
					Environment.getExternalStorageDirectory().getAbsolutePath()
							+ "/livegallery/tmp/lvg_"
							+ System.currentTimeMillis() + ".jpg"));
			Uri uri = Uri.fromFile(file);

			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			shareIntent.setType("image/jpeg");
			startActivity(Intent.createChooser(shareIntent, getResources()
					.getText(R.string.send_to)));

			result = true;
			break;
		case android.R.id.home:
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown. Use NavUtils to allow users
			// to navigate up one level in the application structure.
			NavUtils.navigateUpFromSameTask(this);
			result = true;
			break;
		default:
			// Items not handled here fall through to the default Activity handling.
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so the screen is tracked only while it is visible.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

}
