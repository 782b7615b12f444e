package com.belvatra.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.googlecode.javacv.FFmpegFrameGrabber;
import com.googlecode.javacv.FrameGrabber;
import com.googlecode.javacv.cpp.opencv_core;
import com.googlecode.javacv.cpp.opencv_imgproc;
import com.belvatra.R;
import com.belvatra.activities.MainActivity;
import com.belvatra.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class is called by the GridView to asyncronously load the items of the 
 * grid from a mpeg video file. The file is grabbed frame by frame to create 
 * the grid values.
 *
 */
public class ImageGalleryAdapter extends BaseAdapter {

	public int gallerySize = 0;
	private Context mContext;
	/**
	 * This is static, so a new adapter replaces the grabber and file used by every running
	 * GrabVideoTask and by getImage.
	 */
	public static FFmpegFrameGrabber frameGrabber;
	public static int frameRate = 23;

	static File file;

	public ImageGalleryAdapter(Context c, File mpegFile) {
		mContext = c;
		file = mpegFile;

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(mpegFile.getAbsolutePath());
		// The duration comes back as text in milliseconds: 10,000 ms gives 40 grid items, and
		// anything under 250 ms gives none.
		String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The grabber of the video shown before is let go first.
		try {
			if (frameGrabber != null) {
				frameGrabber.release();
			}
		} catch (FrameGrabber.Exception e) {
			e.printStackTrace();
		}
		frameGrabber = new FFmpegFrameGrabber(mpegFile);
		//Init frame grabber 
		try {
			frameGrabber.start();
		} catch (FrameGrabber.Exception e) {
			e.printStackTrace();
			// a video that does not open gives an empty grid
			return;
		}

		// one grid item per 250 ms of video
		gallerySize = (Integer.parseInt(duration)) / 250;

		// mkdir creates only the last folder, so appDirectory must already exist.
		File tmp = new File(MainActivity.appDirectory+"/tmp/");
		if(!tmp.exists()){
			tmp.mkdir();
		}
	}

	public int getCount() {
		return gallerySize;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	AnimationDrawable anim;

	// create a new ImageView for each item referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent) {

		GrabVideoTask task = null;

		ImageView imageView;

		if (convertView == null) {
			// if it's not recycled, initialize some attributes
			imageView = new ImageView(mContext);
			task = new GrabVideoTask();
		} else {
			imageView = (ImageView) convertView;
			// A recycled view still carries the task started for its previous position, and that
			// task is stopped so it cannot put the wrong frame into this view.
			GrabVideoTask t =  (GrabVideoTask)imageView.getTag();

			t.stop = true; // stop background task
			t.cancel(true);

			task = new GrabVideoTask();
		}

		imageView.setTag(task);

		imageView.setImageResource(R.drawable.spinner_48_inner_holo);
		imageView.setLayoutParams(new AbsListView.LayoutParams(MainActivity.imageHDWidth, MainActivity.imageHDHeight));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		final RotateAnimation animation = (RotateAnimation)
				AnimationUtils.loadAnimation(mContext, R.anim.loading);
		imageView.startAnimation(animation);

		task.execute(position, imageView);

		return imageView;
	}



	public class GrabVideoTask extends AsyncTask<Object, Void, Bitmap>{

		private Bitmap image;
		ImageView iv;
		public boolean stop = false;

		@Override
		protected Bitmap doInBackground(Object... args) {
			Bitmap image2 = null;
			int position = (Integer)args[0];
			iv = (ImageView)args[1];

			// stop is checked only here, before any work is done; a task that is already grabbing
			// relies on cancel(true) instead.
			if(stop){
				Utils.logExecElapsedTime("Stop grab task");
				image2 = Bitmap.createBitmap(10,10, Bitmap.Config.ARGB_8888);
			}else{
				File f = new File(MainActivity.appDirectory+"/tmp/"+position+file.getName().replaceFirst("\\.[^.]*$", ".jpg"));
				// The small JPEG doubles as the cache marker: if it exists it is decoded,
				// otherwise getImage grabs the frame and writes both JPEGs.
				if(!f.exists()){
					image = getImage(position);
					Utils.logExecElapsedTime("Load from image grabber. Position" + position);

				}else{
					image = BitmapFactory.decodeFile(f.getAbsolutePath());
					Utils.logExecElapsedTime("Load from file. Position" + position);
				}
				image2 = image;
			}
			return image2;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Clears the spinner drawable and stops the rotation started in getView.
			iv.setImageResource(0);
			iv.setImageBitmap(image);
			if(iv.getAnimation() != null){
				iv.getAnimation().cancel();
			}
			super.onPostExecute(result);
		}

	}

	/** Method is used to save the bitmaps to the application directory*/
	public static File saveBitmap(Bitmap bm, File file) {
		FileOutputStream out = null;
		File tempAppSDPath = new File(Environment.getExternalStorageDirectory().getPath() +
				"/livegallery/tmp/");
		try {
			if(!tempAppSDPath.exists()){
				tempAppSDPath.mkdirs();
			}
			// Errors are only printed and the file is returned either way, so callers cannot tell
			// whether the write succeeded.
			out = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 *  Image is grabbed from video. OpenCV converts image to RGBA, resizes
	 *  and smooths it; the small and the full image are cached as JPEG files.
	 */
	public static Bitmap getImage(int position){

		Bitmap image = null; 
		try {
			opencv_core.IplImage imageIpl = opencv_core.cvCreateImage(MainActivity.sizeHD, opencv_core.IPL_DEPTH_8U, 4);
			// Each position is a quarter second, matching 250 ms per item: at 30 fps, position 10
			// seeks frame 75 and position 1 seeks frame 7.
			frameGrabber.setFrameNumber((int)(position * frameGrabber.getFrameRate() / 4));
			opencv_core.IplImage frame = frameGrabber.grabFrame().image;
			opencv_core.IplImage imageRes = opencv_core.IplImage.create(frame.width(), frame.height(), opencv_core.IPL_DEPTH_8U, 4);
			// Frames arrive as BGR, and RGBA matches the in-memory byte order of ARGB_8888 that
			// copyPixelsFromBuffer expects.
			opencv_imgproc.cvCvtColor(frame, imageRes, opencv_imgproc.CV_BGR2RGBA);

			opencv_imgproc.cvResize(imageRes, imageIpl, opencv_imgproc.CV_INTER_LINEAR);
			opencv_imgproc.cvSmooth(imageIpl, imageIpl, opencv_imgproc.CV_GAUSSIAN, 3);

			int width = imageIpl.width();
			int height = imageIpl.height();

			image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// image holds the resized, smoothed copy at MainActivity.sizeHD, while fullImage keeps
			// the frame at full size for the "_full" JPEG.
			Bitmap fullImage = Bitmap.createBitmap(imageRes.width(), imageRes.height(), Bitmap.Config.ARGB_8888);
			image.copyPixelsFromBuffer(imageIpl.getByteBuffer());
			fullImage.copyPixelsFromBuffer(imageRes.getByteBuffer());
			opencv_core.cvReleaseImage(imageIpl);

			saveBitmap(image,  
					new File(MainActivity.appDirectory+"/tmp/"+position+file.getName().replaceFirst("\\.[^.]*$", ".jpg")));
			
			saveBitmap(fullImage,
					new File(MainActivity.appDirectory+"/tmp/"+position+file.getName().replaceFirst("\\.[^.]*$", "_full.jpg")));
			
			Log.d("Image Grab ended", "Bitmap created" + position);

		} catch (FrameGrabber.Exception e) {
			e.printStackTrace();
		}

		return image;
	}
}
