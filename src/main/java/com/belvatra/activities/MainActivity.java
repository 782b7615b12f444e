/*
 * Scans external storage for video files, keeps them in a gallery split into a left and a right
 * list, makes JPEG thumbnails from their frames with JavaCV, and shows them in a list with a
 * context menu of sharing, editing and effect actions. onCreate loads the saved gallery and starts
 * QuickLoad, which scans in the background, installs the list adapter and posts QUICK_LOAD_FINISH
 * to MainHandler. The handler then starts CreateThumbs, whose background step runs generateThumbs;
 * that method posts progress and a final UPDATE_ADAPTER, and CreateThumbs' post step starts
 * GrabService and saves the gallery. The tasks, the handler and other classes share state through
 * static fields: the gallery, the scanned path list, the adapter, the status views, the progress
 * counters and the thumbnail sizes. Whenever both gallery lists are locked, the left lock is taken
 * first, then the right.
 */
package com.belvatra.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.Gson;
import com.googlecode.javacv.FFmpegFrameGrabber;
import com.googlecode.javacv.FrameGrabber;
import com.googlecode.javacv.cpp.opencv_core;
import com.googlecode.javacv.cpp.opencv_highgui;
import com.googlecode.javacv.cpp.opencv_imgproc;
import com.belvatra.R;
import com.belvatra.adapters.ThumbsListAdapter;
import com.belvatra.beans.LiveThumbVideo;
import com.belvatra.beans.BelvaTra;
import com.belvatra.services.GrabService;
import com.belvatra.services.VideoMakerService;
import com.belvatra.utils.AppRater;
import com.belvatra.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MainActivity extends Activity {

	/**
	 * Analytics property passed to getTracker in setAnalytics.
	 */
	public static final String GA_TRACKING_ID = "UA-XXXXXXXX-X";
	
	/**
	 * Values of Message.what that MainHandler switches on. generateThumbs sends
	 * UPDATE_PROGRESS_BAR and UPDATE_ADAPTER, and QuickLoad sends QUICK_LOAD_FINISH.
	 */
	public static final int UPDATE_PROGRESS_BAR = 0;
	public static final int UPDATE_ADAPTER = 1;
	public static final int QUICK_LOAD_FINISH = 2;
	public static final int SERVICE_UPDATE_PROGRESS_BAR = 3;
	public static final int HIDE_PROGRESS_BAR = 4;
	
	protected static final int ID = 0;

	/**
	 * Absolute paths of the videos found by getSDCameraVideos, null until the first scan.
	 * QuickLoad and CreateThumbs rescan only when it is null or empty, so clearing it forces a
	 * fresh scan.
	 */
	private static List<String> sdCameraVideos;
	/**
	 * Root directory that the recursive scan starts from.
	 */
	public static String picturesPath = "/mnt";

	/**
	 * Thumbnail size used to build "size". setHiResThumbs overwrites it with 192x108 before
	 * onCreate builds the CvSize values.
	 */
	public static int imageWidth = 134;
	public static int imageHeight = 76;
	/**
	 * Derived from the display size in setHiResThumbs, then turned into sizeMD and sizeHD.
	 */
	public static int imageMDWidth = 134;
	public static int imageMDHeight = 76;
	public static int imageHDWidth = 134;
	public static int imageHDHeight = 76;

	public static String applicationStorage;
	public static File appDirectory;
	public static String currentPath;

	static ThumbsListAdapter listAdapter;

	/**
	 * One retriever shared by every generateThumbs call. It is pointed at each video in turn from
	 * a background thread.
	 */
	static MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
	public static BelvaTra belvaTra;

	static TextView status;
	static ProgressBar statusProgressBar;
	static LinearLayout statusLinearLayout;
	
	/**
	 * Each code is used as the menu group id in onCreateContextMenu, and getAction maps that group
	 * id back to an action.
	 */
	public enum Actions {
		DELETE(0), SHARE(1), NONE(99), EXTRACT_PICTURE(2), GRAYMPEG(3), PENCILMPEG(4), CANNYMPEG(5), CANNYINVMPEG(6), SLOW_MOTION(7), SUPER_SLOW_MOTION(8), PROPERTIES(9);

		private int code;

		Actions(int c) {
			code = c;
		}

		/**
		 * Any code outside 0 to 9 gives NONE. For example, NONE's own code 99 reaches the default
		 * branch.
		 */
		public static Actions getAction(int c) {
			Actions result = NONE;
			switch (c) {
			case 0:
				result = DELETE;
				break;
			case 1:
				result = SHARE;
				break;
			case 2:
				result = EXTRACT_PICTURE;
				break;
			case 3:
				result = GRAYMPEG;
				break;
			case 4:
				result = PENCILMPEG;
				break;
			case 5:
				result = CANNYMPEG;
				break;
			case 6:
				result = CANNYINVMPEG;
				break;
			case 7:
				result = SLOW_MOTION;
				break;
			case 8:
				result = SUPER_SLOW_MOTION;
				break;
			case 9:
				result = PROPERTIES;
				break;
				
			default:
				result = NONE;
				break;
			}
			return result;
		}

		/**
		 * Picks the menu label from this constant's code. NONE, with code 99, gets R.string.none.
		 */
		public int getStringId() {
			int result = R.string.none;
			switch (code) {
			case 0:
				result = R.string.delete;
				break;
			case 1:
				result = R.string.share;
				break;
			case 2:
				result = R.string.extractpicture;
				break;
			case 3:
				result = R.string.grayMpeg;
				break;
			case 4:
				result = R.string.pencilMpeg;
				break;
			case 5:
				result = R.string.cannyMpeg;
				break;
			case 6:
				result = R.string.cannyInvMpeg;
				break;
			case 7:
				result = R.string.slowMotion;
				break;
			case 8:
				result = R.string.superSlowMotion;
				break;
			case 9:
				result = R.string.showInfo;
				break;
				
			default:
				result = R.string.none;
				break;
			}
			return result;
		}
	}

	public static enum Orientation {
		PORTRAIT, LANDSCAPE
	};

	/**
	 * Set by setOrientation. Chooses 2 or 3 videos per row in getVideosRow and picks the formulas
	 * in setHiResThumbs.
	 */
	public static Orientation orientation;

	/**
	 * generateThumbs resizes every grabbed frame to "size". All three values are built in onCreate
	 * after setHiResThumbs.
	 */
	public static opencv_core.CvSize size;
	public static opencv_core.CvSize sizeHD;
	public static opencv_core.CvSize sizeMD;

	/**
	 * Progress counters for generateThumbs. loadProgress is computed before the increment, so with
	 * 4 videos it takes the values 0, 25, 50 and 75.
	 */
	public static int loadedMp4;
	public static int totalMp4;

	public static int loadProgress = 0;

	public static MainHandler handler;

	/**
	 * Set when the context menu opens, from the view's tag. Read later by the chosen action and by
	 * the delete dialog.
	 */
	private LiveThumbVideo selectedVideo;

	Actions actions = Actions.NONE;

	private View dialogView;
	
	private GoogleAnalytics mGaInstance;
    private Tracker mGaTracker;
    
    private AdView adView;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// app was closed delete temp files
		File sd = new File(appDirectory + "/tmp/");
		// Only the direct entries of each tmp folder are deleted. File.delete fails on a directory
		// that is not empty, so nested content stays.
		if (sd.exists()) {
			String[] files = sd.list();
			for (int i = 0; i < files.length; i++) {
				File f = new File(sd, files[i]);
				f.delete();
			}
		}
		sd = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/livegallery/tmp/");
		if (sd.exists()) {
			String[] files = sd.list();
			for (int i = 0; i < files.length; i++) {
				File f = new File(sd, files[i]);
				f.delete();
			}
		}

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
	        case android.R.id.home:
	            // This ID represents the Home or Up button. Use NavUtils to allow users
	            // to navigate up one level in the application structure.
	            NavUtils.navigateUpFromSameTask(this);
	            result= true;
	            break;
	        case R.id.action_refresh:
	        	// The refresh is skipped until a first scan has produced the list. Clearing it
	        	// makes QuickLoad's background step scan again.
	        	if(sdCameraVideos != null){
	        		sdCameraVideos.clear();
	        		new QuickLoad().execute();
	        	}
	        	result = true;
	        	break;
	        default :
	        	result = super.onOptionsItemSelected(item);
	    }
		return result;
	}

	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);

		// Must run before any context action, because each tracked action calls mGaTracker.
		setAnalytics();
		
		// orientation must be set before setHiResThumbs and defragThumbsVideoLists, which both
		// read it.
		setOrientation();

		// App-private directory. Thumbnails go into its "vidthumbs" subfolder, which the scan also
		// skips.
		applicationStorage = getDir("files", MODE_PRIVATE).getAbsolutePath();
		appDirectory = new File(applicationStorage + "/vidthumbs/");

		// belvaTra is static, so saved data is loaded only once per process. A recreated
		// activity, for example after rotation, keeps the in-memory lists.
		if (belvaTra == null) {
			belvaTra = load();
			defragThumbsVideoLists();
		}
		setHiResThumbs();

		statusProgressBar = (ProgressBar) findViewById(R.id.statusprogressBar1);
		status = (TextView) findViewById(R.id.progressStatustextView1);
		statusLinearLayout = (LinearLayout) findViewById(R.id.statusLinearLayout);

		// Created before QuickLoad runs, because QuickLoad's post step and generateThumbs send
		// through it.
		handler = new MainHandler(this);

		new QuickLoad().execute();

		// These sizes are set before any thumbnail work. CreateThumbs starts only from QuickLoad's
		// post step, which runs on the UI thread after onCreate returns.
		size = opencv_core.cvSize(imageWidth, imageHeight);
		sizeHD = opencv_core.cvSize(imageHDWidth, imageHDHeight);
		sizeMD = opencv_core.cvSize(imageMDWidth, imageMDHeight);

		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getActionBar().setDisplayShowTitleEnabled(false);

		SpinnerAdapter mSpinnerAdapter = ArrayAdapter.createFromResource(this,
				R.array.sortby_array,
				android.R.layout.simple_spinner_dropdown_item);

		// Spinner positions 0 to 4 set the static sort order and re-sort the lists. Location order
		// additionally calls Utils.sortByLocation on every video before the lists are dealt out
		// again.
		getActionBar().setListNavigationCallbacks(mSpinnerAdapter,
				new ActionBar.OnNavigationListener() {

					@Override
					public boolean onNavigationItemSelected(int itemPosition,
							long itemId) {
						if (listAdapter != null) {
							switch (itemPosition) {
							case 0:
								LiveThumbVideo.sortBy = LiveThumbVideo.SortBy.BY_DATE;
								defragThumbsVideoLists();
								listAdapter.notifyDataSetChanged();
								break;
							case 1:
								LiveThumbVideo.sortBy = LiveThumbVideo.SortBy.BY_NAME;
								defragThumbsVideoLists();
								listAdapter.notifyDataSetChanged();
								break;
							case 2: 
								LiveThumbVideo.sortBy = LiveThumbVideo.SortBy.BY_LENGTH;
								defragThumbsVideoLists();
								listAdapter.notifyDataSetChanged();
								break;
							case 3:
								LiveThumbVideo.sortBy = LiveThumbVideo.SortBy.BY_SIZE;
								defragThumbsVideoLists();
								listAdapter.notifyDataSetChanged();
								break;
							case 4: 
								LiveThumbVideo.sortBy = LiveThumbVideo.SortBy.BY_LOCATION;
								Utils.sortByLocation(belvaTra.getAll());
								defragThumbsVideoLists();
								listAdapter.notifyDataSetChanged();
								break;

							default:
								break;
							}
						}
						return false;
					}
				});
		
		setAdMobs();
		
	}

	/**
	 * Builds a banner ad view in code, starts loading an ad, and places the view in the layout's
	 * ad frame.
	 */
	private void setAdMobs() {
	    // Create the adView
	    adView = new AdView(this, AdSize.BANNER, "ADMOB_PUBLISHER_ID");
	    // Initiate a generic request to load it with an ad
	    adView.loadAd(new AdRequest());
	    
	    // Lookup the FrameLayout that holds the ad
	    FrameLayout fl = (FrameLayout)findViewById(R.id.adviewFrameLayout);
	    // Add the adView to it
	    fl.addView(adView);
	}

	/**
	 * Any orientation other than portrait or landscape, for example undefined, is treated as
	 * PORTRAIT.
	 */
	private void setOrientation() {
		switch(this.getResources().getConfiguration().orientation)
		{
		case Configuration.ORIENTATION_PORTRAIT:
			orientation = Orientation.PORTRAIT;
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			orientation = Orientation.LANDSCAPE;
			break;
		default:
			orientation = Orientation.PORTRAIT;
			break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Each list view's tag holds its LiveThumbVideo, so the menu knows which video it acts on.
		selectedVideo = (LiveThumbVideo)v.getTag();
		menu.setHeaderTitle(selectedVideo.originalFileName);

		// The action code goes into the group id, which onContextItemSelected reads back. All
		// items have order 0, so they appear in the order they are added.
		menu.add(Actions.SHARE.code, v.getId(), 0, Actions.SHARE.getStringId());
		menu.add(Actions.EXTRACT_PICTURE.code, v.getId(), 0, Actions.EXTRACT_PICTURE.getStringId());
		menu.add(Actions.DELETE.code, v.getId(), 0, Actions.DELETE.getStringId());
		menu.add(Actions.PROPERTIES.code, v.getId(), 0, Actions.PROPERTIES.getStringId());
		menu.add(Actions.GRAYMPEG.code, v.getId(), 0, Actions.GRAYMPEG.getStringId());
		menu.add(Actions.PENCILMPEG.code, v.getId(), 0, Actions.PENCILMPEG.getStringId());
		menu.add(Actions.CANNYMPEG.code, v.getId(), 0, Actions.CANNYMPEG.getStringId());
		menu.add(Actions.CANNYINVMPEG.code, v.getId(), 0, Actions.CANNYINVMPEG.getStringId());
		menu.add(Actions.SLOW_MOTION.code, v.getId(), 0, Actions.SLOW_MOTION.getStringId());
		menu.add(Actions.SUPER_SLOW_MOTION.code, v.getId(), 0, Actions.SUPER_SLOW_MOTION.getStringId());

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The group id, not the item id, identifies the action. The item id is only the view id.
		Actions action = Actions.getAction(item.getGroupId());
		switch (action) {
		case DELETE:
			mGaTracker.sendEvent("Action",  "Delete Video", null, null);
			deleteVideoFile(selectedVideo.originalPath);
			break;
		case SHARE:
			mGaTracker.sendEvent("Action",  "Share Video", null, null);
			// Sends the video as a file URI with a video MIME type through the system chooser.
			File f = new File(selectedVideo.originalPath);
			Uri uri = Uri.fromFile(f);

			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			shareIntent.setType("video/*");
			startActivity(Intent.createChooser(shareIntent, getResources()
					.getText(R.string.send_to)));
			break;
		case EXTRACT_PICTURE:
			mGaTracker.sendEvent("Action",  "Grab Video", null, null);
			// PictureMaker receives the source path under the "video" extra.
			Intent i = new Intent(this, PictureMaker.class);
			i.putExtra("video", selectedVideo.originalPath);
			startActivity(i);
			break;
		case GRAYMPEG:
			mGaTracker.sendEvent("Action",  "B&W Video", null, null);
			// Each effect writes its output next to the source, named by the current time in
			// milliseconds. For example, /mnt/sdcard/DCIM/a.mp4 becomes
			// /mnt/sdcard/DCIM/<millis>.mp4. The source, destination and effect are passed to
			// VideoMakerService.
			String srcPathGray = selectedVideo.originalPath;
			File fGray = new File(srcPathGray);
			String destPathGray = new File(fGray.getParent(),
					System.currentTimeMillis() + ".mp4").getPath();
			Intent serviceGray = new Intent(this, VideoMakerService.class);
			serviceGray.putExtra("srcPath", srcPathGray);
			serviceGray.putExtra("destPath", destPathGray);
			serviceGray.putExtra("fx", Utils.FX.GRAY);
			startService(serviceGray);
			break;
		case PENCILMPEG:
			mGaTracker.sendEvent("Action",  "Pencil Video", null, null);
			String srcPathPencil = selectedVideo.originalPath;
			File fPencil = new File(srcPathPencil);
			String destPathPencil = new File(fPencil.getParent(),
					System.currentTimeMillis() + ".mp4").getPath();
			Intent servicePencil = new Intent(this, VideoMakerService.class);
			servicePencil.putExtra("srcPath", srcPathPencil);
			servicePencil.putExtra("destPath", destPathPencil);
			servicePencil.putExtra("fx", Utils.FX.PENCIL);
			startService(servicePencil);
			break;
		case CANNYMPEG:
			mGaTracker.sendEvent("Action",  "Canny Video", null, null);
			String srcPathCanny = selectedVideo.originalPath;
			File fCanny = new File(srcPathCanny);
			String destPathCanny = new File(fCanny.getParent(),
					System.currentTimeMillis() + ".mp4").getPath();
			Intent serviceCanny = new Intent(this, VideoMakerService.class);
			serviceCanny.putExtra("srcPath", srcPathCanny);
			serviceCanny.putExtra("destPath", destPathCanny);
			serviceCanny.putExtra("fx", Utils.FX.CANNY);
			startService(serviceCanny);
			break;
		case CANNYINVMPEG:
			mGaTracker.sendEvent("Action",  "Canny INV Video", null, null);
			String srcPathInvCanny = selectedVideo.originalPath;
			File fInvCanny = new File(srcPathInvCanny);
			String destPathInvCanny = new File(fInvCanny.getParent(),
					System.currentTimeMillis() + ".mp4").getPath();
			Intent serviceIvnCanny = new Intent(this, VideoMakerService.class);
			serviceIvnCanny.putExtra("srcPath", srcPathInvCanny);
			serviceIvnCanny.putExtra("destPath", destPathInvCanny);
			serviceIvnCanny.putExtra("fx", Utils.FX.CANNY_INV);
			startService(serviceIvnCanny);
			break;
		case SLOW_MOTION:
			mGaTracker.sendEvent("Action",  "Slow Motion Video", null, null);
			String srcPathSlowMotion = selectedVideo.originalPath;
			File fSlowMotion = new File(srcPathSlowMotion);
			String destPathSlowMotion = new File(fSlowMotion.getParent(),
					System.currentTimeMillis() + ".mp4").getPath();
			Intent serviceSlowMotion = new Intent(this, VideoMakerService.class);
			serviceSlowMotion.putExtra("srcPath", srcPathSlowMotion);
			serviceSlowMotion.putExtra("destPath", destPathSlowMotion);
			serviceSlowMotion.putExtra("fx", Utils.FX.SLOW_MOTION);
			startService(serviceSlowMotion);
			break;
		case SUPER_SLOW_MOTION:
			mGaTracker.sendEvent("Action",  "Super Slow Motion Video", null, null);
			String srcPathSuperSlowMotion = selectedVideo.originalPath;
			File fSuperSlowMotion = new File(srcPathSuperSlowMotion);
			String destPathSuperSlowMotion = new File(fSuperSlowMotion.getParent(),
					System.currentTimeMillis() + ".mp4").getPath();
			Intent serviceSuperSlowMotion = new Intent(this, VideoMakerService.class);
			serviceSuperSlowMotion.putExtra("srcPath", srcPathSuperSlowMotion);
			serviceSuperSlowMotion.putExtra("destPath", destPathSuperSlowMotion);
			serviceSuperSlowMotion.putExtra("fx", Utils.FX.SUPER_SLOW_MOTION);
			startService(serviceSuperSlowMotion);
			break;
		case PROPERTIES:
			// Unlike the other actions, this one sends no analytics event.
			showProperties(selectedVideo.originalPath);
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * @param originalPath
	 */
	public void showProperties(String originalPath) {
		// The date shown is the file's modification time, formatted in the default locale's date
		// style.
		File f = new File(originalPath);
		DateFormat formater = DateFormat.getDateInstance();
		Date dt = new Date(f.lastModified());

		MediaMetadataRetriever m = new MediaMetadataRetriever();
		// A separate retriever is used here, so the shared static one stays with the thumbnail
		// worker.
		m.setDataSource(originalPath);
		String loc = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
		String duration = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		// The raw duration in milliseconds is turned into display text by Utils.durationToString.
		duration = Utils.durationToString(duration);
		String lastModifiedDate = formater.format(dt);
		String title = f.getName();
		String width = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
		String height = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
		try {
			m.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String path = f.getAbsolutePath();
		long length = f.length();
		String size = null;

		// Decimal units with truncating division. 2,500,000 bytes shows "2 MB", exactly 1,000,000
		// bytes falls through to "1000 KB", and anything under 1000 bytes shows "0 KB".
		if(length > 1000000000){
			size = String.valueOf(length / 1000000000) + " GB";
		}else if(length > 1000000){
			size = String.valueOf(length / 1000000) + " MB";
		}else{
			size = String.valueOf(length / 1000) + " KB";
		}
		
		// The dialog view is inflated and filled first, then attached with zero padding after
		// create().
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		dialogView = inflater.inflate(R.layout.video_properties, null);
		TextView textView = (TextView)dialogView.findViewById(R.id.titletextView2);
		textView.setText(title);
		textView = (TextView)dialogView.findViewById(R.id.locationtextView9);
		textView.setText(loc);
		textView = (TextView)dialogView.findViewById(R.id.durationtextView12);
		textView.setText(duration);
		textView = (TextView)dialogView.findViewById(R.id.datetextView9);
		textView.setText(lastModifiedDate);
		textView = (TextView)dialogView.findViewById(R.id.widthtextView10);
		textView.setText(width);
		textView = (TextView)dialogView.findViewById(R.id.heighttextView11);
		textView.setText(height);
		textView = (TextView)dialogView.findViewById(R.id.pathtextView14);
		textView.setText(path);
		textView = (TextView)dialogView.findViewById(R.id.sizetextView13);
		textView.setText(size);

		builder.setTitle(R.string.videoProperties);
		
		AlertDialog alertDialog = builder.create();
		alertDialog.setView(dialogView, 0, 0, 0, 0);
		alertDialog.show();
	}

	/**
	 * @param path
	 */
	public void deleteVideoFile(final String path) {
		// 1. Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// 2. Chain together various setter methods to set the dialog
		// characteristics
		builder.setMessage(getResources().getString(R.string.itemWillBeDeleted) + ": " + path)
		.setTitle(getResources().getString(R.string.delete));
		builder.setCancelable(true);
		builder.setNeutralButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				selectedVideo = null;
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.delete,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				File f = new File(path);
				// A directory is never deleted here, though its entry still leaves the gallery.
				if(f.isDirectory() == false){
					f.delete();
				}

				// The entry sits in only one of the lists; removing it from the other has no
				// effect. It has to leave the lists before they are dealt out again.
				belvaTra.leftVideos.remove(selectedVideo);
				belvaTra.rightVideos.remove(selectedVideo);
				selectedVideo = null;
				defragThumbsVideoLists();
				listAdapter.notifyDataSetChanged();
			}
		});

		// 3. Get the AlertDialog from create()
		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Computes thumbnail sizes from the display. relation is height over width. In portrait on
	 * 1080x1920, relation is about 1.778: HD is 540x303 and MD is 360x202. In landscape on
	 * 1920x1080, relation is 0.5625: HD is 640x360 and MD is 480x270.
	 */
	private void setHiResThumbs() {

		imageWidth = 192;
		imageHeight = 108;

		double relation = (double)getResources().getDisplayMetrics().heightPixels / (double)getResources().getDisplayMetrics().widthPixels;

		if (orientation == Orientation.PORTRAIT) {
			imageHDWidth = getResources().getDisplayMetrics().widthPixels / 2;
			imageHDHeight = (int) (imageHDWidth / relation);

			imageMDWidth = getResources().getDisplayMetrics().widthPixels / 3;
			imageMDHeight = (int) (imageMDWidth / relation);

		} else if (orientation == Orientation.LANDSCAPE) {

			imageHDWidth = getResources().getDisplayMetrics().widthPixels / 3;
			imageHDHeight = (int) (imageHDWidth * relation);

			imageMDWidth = getResources().getDisplayMetrics().widthPixels / 4;
			imageMDHeight = (int) (imageMDWidth * relation);

		}
	}

	/**
	 * Runs on a CreateThumbs background thread. For each path it may add a gallery entry and grab
	 * frames into JPEG files, depending on the task, and it posts progress to the handler.
	 */
	private void generateThumbs(String[] paths, Engine_Task taskType) {

		if (!appDirectory.exists()) {
			appDirectory.mkdirs();
		}

		totalMp4 = paths.length;
		loadedMp4 = 0;
		int pairCounter=0;

		for (String s : paths) {
			loadProgress = (int)((float)loadedMp4 / (float)totalMp4 * 100f);
			loadedMp4++;
			LiveThumbVideo ltv = new LiveThumbVideo();
			Message msg = handler.obtainMessage();
			msg.what = UPDATE_PROGRESS_BAR;
			handler.sendMessage(msg);
			
			File f = new File(s);
			boolean contains = false;

			// The match is made on a LiveThumbVideo built from the path, so it depends on that
			// class's equals.
			if (belvaTra.leftVideos.contains(new LiveThumbVideo(f.getAbsolutePath())) || belvaTra.rightVideos.contains(new LiveThumbVideo(f.getAbsolutePath()))) {
				contains = true;
			}

			// With LOAD_FIRST_THUMB_IMAGE every path gets a new entry. With the other tasks, only
			// paths found in neither list are added.
			if (!(taskType != Engine_Task.LOAD_FIRST_THUMB_IMAGE && contains)) {

				ltv.originalPath = f.getAbsolutePath();
				ltv.originalFileName = f.getName();
				ltv.lastUpdateDate = f.lastModified();
				ltv.thumbsPath = appDirectory.getAbsolutePath();

				try {
					metadataRetriever.setDataSource(f.getAbsolutePath());
					ltv.duration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
					ltv.location = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
				} catch (Exception e) {
					// Left unset, getDuration reads it again later and shows 00:00:00 if that fails
					// too.
					ltv.duration = null;
					e.printStackTrace();
				}
				// pairCounter counts only the entries added in this pass, so they alternate left,
				// right, left, starting with left.
				// The lists are changed under their locks, which defragThumbsVideoLists also
				// holds while it deals them out again on the UI thread.
				synchronized (belvaTra.leftVideos) {
					synchronized (belvaTra.rightVideos) {
						if (pairCounter % 2 == 0) {
							belvaTra.leftVideos.add(ltv);
						} else {
							belvaTra.rightVideos.add(ltv);
						}
					}
				}
				
				pairCounter++;
			}
			if (!(taskType == Engine_Task.INIT_ADAPTER)) {
				// Extensions are stripped with replace, which removes every occurrence. For
				// example, "a.mp4" gives the thumbnail prefix "a".
				String name = f.getName().replace(".mp4", "");
				name = name.replace(".3gp", "");
				name = name.replace(".mkv", "");
				name = name.replace(".avi", "");

				File defaultThumbFile = new File(appDirectory + "/" + name + "_0.jpg");
				File fastThumbFile = new File(appDirectory + "/" + name + "_1.jpg");
				// Frames are grabbed unless the task is LOAD_FIRST_THUMB_IMAGE and "<name>_0.jpg"
				// already exists, or the task is CREATE_THUMBS_FILES and "<name>_1.jpg" already
				// exists. INIT_ADAPTER never gets here.
				if ((!defaultThumbFile.exists() || taskType != Engine_Task.LOAD_FIRST_THUMB_IMAGE)
						&& (!fastThumbFile.exists() || taskType != Engine_Task.CREATE_THUMBS_FILES)) {
					FFmpegFrameGrabber frameGrabber = new FFmpegFrameGrabber(f);
					// The rate is requested before start. After start, the grabber's reported rate
					// is what sizes the grab window.
					frameGrabber.setFrameRate(30);

					try {

						frameGrabber.start();
						// The grab window is 5 seconds of frames. At 30 fps endFrame is 150, and
						// every third frame is saved: frames 0, 3, ..., 150 give 51 images,
						// "<name>_0.jpg" to "<name>_50.jpg".
						double endSec = 5;
						double fps = frameGrabber.getFrameRate();
						long startFrame = 0;
						double endFrame = endSec * fps;
						int num = 0;

						// long videos: start grabbing from the middle
						if (frameGrabber.getLengthInFrames() > (60 * fps)) {
							frameGrabber
							.setFrameNumber(frameGrabber.getLengthInFrames() / 2);
						}

						try {

							while (true) {
								opencv_core.IplImage grabbedImage = frameGrabber.grab();
								String destFileName = name + "_" + String.valueOf(num) + ".jpg";

								// A null frame means the stream has ended. On
								// LOAD_FIRST_THUMB_IMAGE, the entry added above is taken back out
								// of the list that pairCounter's parity points to, so a video that yields
								// no frame is not shown.
								if (grabbedImage == null || startFrame > endFrame){
									if (taskType == Engine_Task.LOAD_FIRST_THUMB_IMAGE) {
										// The entry was added under the pre-increment value, so
										// decrementing restores that parity and the next video
										// takes over the same slot.
										pairCounter--;
										synchronized (belvaTra.leftVideos) {
											synchronized (belvaTra.rightVideos) {
												if (pairCounter %2 == 0) {
													belvaTra.leftVideos.remove(ltv);
												} else {
													belvaTra.rightVideos.remove(ltv);
												}
											}
										}
									}
									break;
								}
								else if (startFrame % 3 == 0) {
									// Each kept frame is scaled to "size" as an 8-bit, 3-channel
									// image, smoothed with a 3x3 Gaussian, and written as a JPEG
									// into appDirectory. The native image is then released.
									opencv_core.IplImage iplImage = opencv_core
											.cvCreateImage(size,
													opencv_core.IPL_DEPTH_8U, 3);
									opencv_imgproc.cvResize(grabbedImage, iplImage,
											opencv_imgproc.CV_INTER_LINEAR);

									if (ltv != null) {
										// The file name is recorded in the entry, so its list of
										// thumbnails matches what was written.
										ltv.thumbFileNames.add(destFileName);
									}

									opencv_imgproc.cvSmooth(iplImage,
											iplImage,
											opencv_imgproc.CV_GAUSSIAN, 3);
									opencv_highgui.cvSaveImage(appDirectory
											+ "/" + destFileName, iplImage);
									opencv_core.cvReleaseImage(iplImage);

									num++;
								}

								// LOAD_FIRST_THUMB_IMAGE stops after the first frame. Frame 0
								// passes the modulo test, so only "<name>_0.jpg" is written, and
								// the resolution is stored as "width:height".
								if (taskType == Engine_Task.LOAD_FIRST_THUMB_IMAGE) {
									ltv.resolution = String.valueOf(grabbedImage
											.width())
											+ ":"
											+ String.valueOf(grabbedImage
													.height());
									break;
								}
								startFrame += 1;

							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// The grabber is stopped and released whether the loop ended on a null
						// frame, on the window limit or on an exception.
						frameGrabber.stop();
						frameGrabber.release();

					} catch (FrameGrabber.Exception e1) {
						e1.printStackTrace();
						try {
							frameGrabber.release();
						} catch (FrameGrabber.Exception e2) {
							e2.printStackTrace();
						}
						// If the grabber could not start or stop, a just-added
						// LOAD_FIRST_THUMB_IMAGE entry is removed the same way as when no frame is
						// found.
						if (taskType == Engine_Task.LOAD_FIRST_THUMB_IMAGE) {
							pairCounter--;
							synchronized (belvaTra.leftVideos) {
								synchronized (belvaTra.rightVideos) {
									if (pairCounter %2 == 0) {
										belvaTra.leftVideos.remove(ltv);
									} else {
										belvaTra.rightVideos.remove(ltv);
									}
								}
							}
						}
					}
				}
				
			}

		}
		
		// refresh the adapter
		Message msg = handler.obtainMessage();
		// Sent after every path is processed, so the handler deals the lists out again and
		// refreshes the list on the UI thread.
		msg.what = UPDATE_ADAPTER;
		handler.sendMessage(msg);
	}

	/**
	 * Walks the tree depth first and returns absolute paths of .mp4, .3gp, .avi and .mkv files.
	 * The extension test is case-sensitive, so ".MP4" is not matched.
	 */
	private List<String> getSDCameraVideos(String path) {
		File f = new File(path);
		List<String> files = new ArrayList<String>();

		// Not a directory, or inside the app's thumbnail, app-data or thumbnails folders: nothing
		// is collected below this point.
		if (!f.isDirectory() || f.getAbsolutePath().contains("vidthumbs") || f.getAbsolutePath().contains("Android/data") || f.getAbsolutePath().contains("thumbnails")) {
			return files;
		}

		String[] names = f.list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {

				// Accept video files and directories outside the thumbs folder
				boolean sel = new File(dir, filename).isDirectory();
				String dirName = dir.getAbsolutePath();

				return (filename.endsWith(".mp4") || filename.endsWith(".3gp")
						|| filename.endsWith(".avi") || filename.endsWith(".mkv") || sel)
						&& !dirName.contains("vidthumbs");
			}
		});

		// list returns null for a directory that cannot be read. Any accepted name without a video
		// extension is a directory, so it is searched recursively.
		if (names != null) {
			for (String sName : names) {

				if (sName.endsWith(".mp4") || sName.endsWith(".3gp")
						|| sName.endsWith(".mkv") || sName.endsWith(".avi")) {
					files.add(f.getAbsolutePath() + "/" + sName);
				}

				else {
					files.addAll(getSDCameraVideos(f.getAbsolutePath() + "/" + sName));
				}
			}
		}
		return files;
	}

	/**
	 * The whole gallery is stored as one Gson JSON string under the key "belvatra". commit
	 * writes it synchronously.
	 */
	private void save() {
		SharedPreferences preferences = getSharedPreferences("belvatra", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		Gson g = new Gson();
		String jsonGallery = g.toJson(belvaTra);

		editor.putString("belvatra", jsonGallery);

		editor.commit();
	}

	/**
	 * Reads back the single JSON string that save writes under the same name and key.
	 */
	private BelvaTra load() {
		SharedPreferences preferences = getSharedPreferences("belvatra", MODE_PRIVATE);
		String jsonGallery = preferences.getString("belvatra", "");

		BelvaTra belvaTra = null;
		// If no JSON was saved, a new empty BelvaTra is returned.
		if (!TextUtils.isEmpty(jsonGallery)) {
			Gson g = new Gson();
			belvaTra = g.fromJson(jsonGallery, BelvaTra.class);
		} else {
			belvaTra = new BelvaTra();
		}
		return belvaTra;
	}
	
	/**
	 * Merges both lists, sorts them with LiveThumbVideo's natural order, and deals them out
	 * alternately. For example, sorted [a,b,c,d,e] gives left a,c,e and right b,d. This is why the
	 * left list is empty only when the gallery is.
	 */
	private void defragThumbsVideoLists(){
		// The worker threads add and remove entries under the lists' locks, so the lists are
		// merged and dealt out again while both are held.
		synchronized (belvaTra.leftVideos) {
			synchronized (belvaTra.rightVideos) {
				List<LiveThumbVideo> all = new ArrayList<LiveThumbVideo>();
				all.addAll(belvaTra.leftVideos);
				all.addAll(belvaTra.rightVideos);
				Collections.sort(all);
		
				belvaTra.leftVideos.clear();
				belvaTra.rightVideos.clear();
		
				int count = 0;
				for (LiveThumbVideo vid : all) {
					if(count % 2 == 0){
						belvaTra.leftVideos.add(vid);
					}else{
						belvaTra.rightVideos.add(vid);
					}
					count++;
				}
		
				// Rebuilds the rows at 2 per row in portrait and 3 in landscape. Its return value
				// is not kept here.
				belvaTra.getVideosRow(orientation == Orientation.PORTRAIT ? 2 : 3);
			}
		}
	}

	/**
	 * Rotate an image
	 * 
	 * @param source
	 * @param angle
	 * @return
	 */
	public static Bitmap RotateBitmap(Bitmap source, float angle) {
		// Rotates around the origin with filtering. createBitmap sizes the result to fit, so 90
		// degrees turns a 192x108 bitmap into 108x192.
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/**
	 * Drops gallery entries whose path is not in the latest scan. The entries are collected first
	 * and removed afterwards, so neither list changes while it is being iterated.
	 */
	private void removeDeletedFiles(List<String> sdCVideos) {

		// Each list is locked on its own here, never both at once.
		synchronized (belvaTra.leftVideos) {
			List<LiveThumbVideo> deleted = new ArrayList<LiveThumbVideo>();
			for (LiveThumbVideo lv : belvaTra.leftVideos) {
				if (!sdCVideos.contains(lv.originalPath)) {
					deleted.add(lv);
				}
			}

			for (LiveThumbVideo v : deleted) {
				belvaTra.leftVideos.remove(v);
			}
		}

		synchronized (belvaTra.rightVideos) {

			List<LiveThumbVideo> deleted = new ArrayList<LiveThumbVideo>();
			for (LiveThumbVideo lv : belvaTra.rightVideos) {
				if (!sdCVideos.contains(lv.originalPath)) {
					deleted.add(lv);
				}
			}

			for (LiveThumbVideo v : deleted) {
				belvaTra.rightVideos.remove(v);
			}
		}
	}
	
	private void setAnalytics(){
		mGaInstance = GoogleAnalytics.getInstance(this);
        mGaTracker = mGaInstance.getTracker(GA_TRACKING_ID);
	}
	
    @Override
    protected void onResume() {
    	// Rescans only once a scan list exists. On the first start, onCreate's QuickLoad does the
    	// scan.
    	if(sdCameraVideos != null){
    		sdCameraVideos.clear();
    		new QuickLoad().execute();
    	}
        // Called on every resume, before super.onResume.
        AppRater.app_launched(this);
        super.onResume();
    }

	/**
	 * Its background step only scans. The UI step installs the adapter and hands off to the
	 * handler, which picks the thumbnail task.
	 */
	public class QuickLoad extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			if (sdCameraVideos == null || sdCameraVideos.size() == 0) {
				sdCameraVideos = getSDCameraVideos(picturesPath);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The adapter receives the rows from getVideosRow, so it shows the gallery in its
			// current order.
			listAdapter = new ThumbsListAdapter(MainActivity.this, R.layout.videothumbs_list_item, belvaTra.getVideosRow(orientation == Orientation.PORTRAIT ? 2 : 3), MainActivity.this);
			ListView gallery = (ListView) findViewById(R.id.liveThumbslistView1);
			gallery.setAdapter(listAdapter);

			Message msg = handler.obtainMessage();
			msg.what = QUICK_LOAD_FINISH;
			handler.sendMessage(msg);

			super.onPostExecute(result);
		}
	}
	
	/**
	 * LOAD_FIRST_THUMB_IMAGE adds every scanned video and writes only frame 0 and its resolution.
	 * CREATE_THUMBS_FILES adds new videos and writes the 5-second frame set. INIT_ADAPTER adds new
	 * videos without grabbing any frames.
	 */
	public  enum  Engine_Task { 
		CREATE_THUMBS_FILES, LOAD_FIRST_THUMB_IMAGE, INIT_ADAPTER, QUICK_LOAD 
	};
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
        // Must be paired with activityStop in onStop for the analytics session to close.
        EasyTracker.getInstance().activityStart(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
        EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * The first execute parameter must be an Engine_Task. The result passes the same task on to
	 * onPostExecute.
	 */
	public class CreateThumbs extends AsyncTask<Object, Void, Engine_Task>{

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background step, showing the status bar during the
			// work.
			statusLinearLayout.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected Engine_Task doInBackground(Object... params) {
			Engine_Task task = (Engine_Task) params[0];

			if (sdCameraVideos == null || sdCameraVideos.size() == 0) {
				sdCameraVideos = getSDCameraVideos(picturesPath);
			}

			// Stale entries are pruned before new ones are added, so paths that are no longer on
			// storage drop out of the lists.
			removeDeletedFiles(sdCameraVideos);

			// Paths are sorted in descending string order. For example, ".../b.mp4" is processed
			// before ".../a.mp4".
			Collections.sort(sdCameraVideos, new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					return rhs.compareTo(lhs);
				}
			});
			String[] arr = new String[sdCameraVideos.size()];
			sdCameraVideos.toArray(arr);

			generateThumbs(arr, task);
			
			return task;

		}

		@Override
		protected void onPostExecute(Engine_Task task) {
			
			// An adapter is created only when none exists and the task is not CREATE_THUMBS_FILES.
			// For that task, listAdapter must already be set.
			if (task != Engine_Task.CREATE_THUMBS_FILES && listAdapter == null) {
				listAdapter = new ThumbsListAdapter(MainActivity.this, R.layout.videothumbs_list_item, belvaTra.getVideosRow(orientation == Orientation.PORTRAIT ? 2 : 3), MainActivity.this);
				ListView gallery = (ListView) findViewById(R.id.liveThumbslistView1);
				gallery.setAdapter(listAdapter);
			}

			listAdapter.notifyDataSetChanged();
			statusLinearLayout.setVisibility(View.GONE);
			
			// After the first-frame pass or the adapter pass, GrabService continues the work and
			// the status text is changed to say so.
			if (task == Engine_Task.LOAD_FIRST_THUMB_IMAGE || task == Engine_Task.INIT_ADAPTER) {
				status.setText(getString(R.string.analysing));
				Intent service = new Intent(MainActivity.this, GrabService.class);
				startService(service);
			}
			
			// The gallery is written after every task, so entries and thumbnail names survive the
			// process.
			save();
			super.onPostExecute(task);
		}
		
	}
	
	/**
	 * Holds the activity weakly, so queued messages do not keep a finished activity alive. When it
	 * has been collected, the messages are ignored.
	 */
	public static class MainHandler extends Handler {
		private final WeakReference<MainActivity> mActivity; 

		public MainHandler(MainActivity activity) {
			mActivity = new WeakReference<MainActivity>(activity);
		}

		public void handleMessage(Message msg) {
			MainActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				case QUICK_LOAD_FINISH:
					
					// An empty left list means nothing is loaded, so the first-frame pass runs.
					// Otherwise only the adapter pass runs.
					if(belvaTra.leftVideos.size() == 0){
						activity.new CreateThumbs().execute(Engine_Task.LOAD_FIRST_THUMB_IMAGE, sdCameraVideos);
					}else{
						activity.new CreateThumbs().execute(Engine_Task.INIT_ADAPTER, sdCameraVideos);
					}
					break;
					
				case UPDATE_PROGRESS_BAR:
					statusProgressBar.setMax(100);
					statusProgressBar.setProgress(loadProgress);
					break;
					
				case UPDATE_ADAPTER:
					// Dealing the lists out again runs here on the UI thread, after the worker has
					// finished adding entries.
					activity.defragThumbsVideoLists();
					listAdapter.notifyDataSetChanged();
					break;
					
				case SERVICE_UPDATE_PROGRESS_BAR:

					statusLinearLayout.setVisibility(View.VISIBLE);
					statusProgressBar.setMax(100);
					statusProgressBar.setProgress(loadProgress);
					// The list is redrawn on every second update, depending on whether loadedMp4
					// is even, to limit refreshes.
					if (loadedMp4 % 2 == 0) {
						listAdapter.notifyDataSetChanged();
					}

					break;
				case HIDE_PROGRESS_BAR:
					// Hides the status area and sets the bar to the last computed percentage.
					statusLinearLayout.setVisibility(View.GONE);
					statusProgressBar.setMax(100);
					statusProgressBar.setProgress(loadProgress);
					
					break;
				default:
					break;
				}
			}
		}
	}
}
