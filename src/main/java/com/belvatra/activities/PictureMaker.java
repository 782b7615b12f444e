package com.belvatra.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.googlecode.javacv.FFmpegFrameGrabber;
import com.googlecode.javacv.FrameGrabber;
import com.googlecode.javacv.cpp.opencv_core;
import com.googlecode.javacv.cpp.opencv_imgproc;
import com.belvatra.R;
import com.belvatra.adapters.ImageGalleryAdapter;
import com.belvatra.utils.Utils;

import java.io.File;

public class PictureMaker extends Activity{

	/**
	 * These static fields carry the chosen frame to ImagePreviewActivity instead of intent extras,
	 * so both must be set before it starts.
	 */
	public static Bitmap selectedImage;
	public static opencv_core.IplImage selectedImageIpl;

	FFmpegFrameGrabber frameGrabber;
	File mpegFile; 
	ImageGalleryAdapter adapter;
	
	private AdView adView;
	
	private Tracker mGaTracker;
	private GoogleAnalytics mGaInstance;
	
	public static final String GA_TRACKING_ID = "YOUR_GA_TRACKING_ID";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_maker);

		// Cache file names are built by swapping the path's extension.
		String path = getIntent().getExtras().getString("video");

		mpegFile = new File(path);

		setupActionBar();
		setAnalytics();

		// The grid is filled only in onPostExecute, after the grabber has been started off the UI
		// thread.
		new Init().execute();
		
		setAdMobs();
	}

	private void setAdMobs(){
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_AD_UNIT_ID");
		adView.loadAd(new AdRequest());
		FrameLayout fl = (FrameLayout)findViewById(R.id.adviewFrameLayout);
		fl.addView(adView);
	}
	
	private void setAnalytics(){
		mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.getTracker(GA_TRACKING_ID);
	}

	@Override
	protected void onDestroy() {
		// frameGrabber is assigned and started by Init on a background thread, under the same
		// lock, and is still null if Init has not got that far. release frees its native decoder.
		synchronized (this) {
			try {
				if (frameGrabber != null) {
					frameGrabber.release();
				}
			} catch (FrameGrabber.Exception e) {
				e.printStackTrace();
			}
			frameGrabber = null;
		}
		super.onDestroy();
	}
	
	
	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown. Use NavUtils to allow users
			// to navigate up one level in the application structure.
			NavUtils.navigateUpFromSameTask(this);

			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	/**
	 * Starts the frame grabber in the background, then fills the grid with
	 * frames of the video and opens the preview for a tapped frame.
	 */
	public class Init extends AsyncTask<Void, Void, Void>{
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(PictureMaker.this, "", getString(R.string.loading), true);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... args) {

			synchronized (PictureMaker.this) {
				frameGrabber = new FFmpegFrameGrabber(mpegFile);
				frameGrabber.setFrameRate(30);

				//Init frame grabber 
				try {
					frameGrabber.start();
				} catch (FrameGrabber.Exception e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			adapter = new ImageGalleryAdapter(PictureMaker.this, mpegFile);

			GridView imageGrid = (GridView)findViewById(R.id.imagegridView1);
			imageGrid.setAdapter(adapter);

			imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos,
						long id) {
					// Cache names are tmp/ plus the position plus the file name with its extension
					// replaced, so position 12 of "clip.mp4" reads "12clip.jpg" and
					// "12clip_full.jpg", as written by ImageGalleryAdapter.getImage.
					File smallImage = new File(MainActivity.appDirectory+"/tmp/"+pos+mpegFile.getName().replaceFirst("\\.[^.]*$", ".jpg"));
					selectedImage = BitmapFactory.decodeFile(MainActivity.appDirectory+"/tmp/"+pos+mpegFile.getName().replaceFirst("\\.[^.]*$", "_full.jpg"));

					// The decoded bitmap is 4-channel RGBA. It is copied into rgbaImage and
					// converted to 3-channel BGR, the channel order OpenCV commonly uses.
					opencv_core.IplImage rgbaImage = opencv_core.IplImage.create(selectedImage.getWidth(), selectedImage.getHeight(), opencv_core.IPL_DEPTH_8U, 4);
					opencv_core.IplImage bgrImage = opencv_core.IplImage.create(selectedImage.getWidth(), selectedImage.getHeight(), opencv_core.IPL_DEPTH_8U, 3);

					opencv_imgproc.cvCvtColor(Utils.copyBitmapToIplImage(selectedImage, rgbaImage), bgrImage, opencv_imgproc.CV_RGBA2BGR);

					selectedImageIpl = bgrImage;

					Intent intent = new Intent(PictureMaker.this, ImagePreviewActivity.class);
					startActivity(intent);
				} 
			});
			super.onPostExecute(result);
		}
	}

	/**
	 * Grabs one frame off the UI thread and opens the preview with it; the argument is a grid
	 * position.
	 */
	public class StartPreviewTask extends AsyncTask<Integer, Void, Intent>{

		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(PictureMaker.this, "", getString(R.string.loading), true);
			super.onPreExecute();
		}

		@Override
		protected Intent doInBackground(Integer... args) {

			Intent intent = null;
			try {
				// Each position is half a second of video: at 30 fps, position 4 seeks frame 4 *
				// 30 / 2 = 60, and the cast drops any fraction.
				frameGrabber.setFrameNumber((int) (args[0] * frameGrabber.getFrameRate() / 2));
				selectedImageIpl = frameGrabber.grab();
				selectedImage = Utils.getIplImageAsBitmap(selectedImageIpl);

				intent = new Intent(PictureMaker.this, ImagePreviewActivity.class);
			} catch (FrameGrabber.Exception e) {
				e.printStackTrace();
			}
			return intent;
		}

		@Override
		protected void onPostExecute(Intent intent) {
			dialog.dismiss();

			startActivity(intent);

			super.onPostExecute(intent);
		}

	}

	@Override
	public void onStart() {
	  super.onStart();
	  EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance().activityStop(this);
	}
	
}
