/*
 * Fills a list whose rows each hold up to three video thumbnails, with a third column only in
 * landscape. Each thumbnail first shows its frame-zero still, then a background LoadAnimation
 * swaps in a looping animation built from that video's numbered jpg frames. Tapping a thumbnail
 * plays the video in an external player, and a long press opens the activity's context menu for
 * it. Count, item, id and view-type queries go to an ArrayAdapter over the same list. getView,
 * LoadAnimation and getThumbsImages share the static frame folder path and MainActivity's static
 * orientation, sizes and storage folder.
 */
package com.belvatra.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.belvatra.R;
import com.belvatra.activities.MainActivity;
import com.belvatra.beans.LiveThumbVideo;
import com.belvatra.beans.BelvaTra;
import com.belvatra.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class ThumbsListAdapter extends BaseAdapter  
{	
	public static final String ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID";
	/**
	 * Tracker id used by setAnalytics; the tracker it yields sends a "Play Video" event on every
	 * thumbnail tap.
	 */
	public static final String GA_TRACKING_ID = "UA-00000000-0";
	/**
	 * ArrayAdapter over the same list as files; it answers every count, item, id, view-type and
	 * enabled query.
	 */
	private final BaseAdapter delegate;
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
 
	Context mContext;
	/**
	 * Each entry is one row: index 0 is always read, and indexes 1 and 2 may be null when the row
	 * has fewer videos.
	 */
	List<LiveThumbVideo[]> files;
	private Activity activity;
	
	/**
	 * Static, so all instances and every LoadAnimation share it; each constructor call rebuilds
	 * it, for example storage folder S gives "S/vidthumbs/".
	 */
	static StringBuffer thumbsPath;
	private LayoutInflater vi;
	
	public ThumbsListAdapter(Context context, int textViewResourceId, List<LiveThumbVideo[]> objects, Activity activity)
	{
		// textViewResourceId only reaches the delegate; getView inflates its own row layout
		// instead.
		this.delegate = new ArrayAdapter<LiveThumbVideo[]>(context, textViewResourceId, objects);
		this.activity = activity;
		
		thumbsPath = new StringBuffer();
		thumbsPath.append(MainActivity.applicationStorage);
		thumbsPath.append("/vidthumbs/");
		
		mContext = context; 
		files = objects;
		// Runs in the constructor so mGaTracker is set before any click listener can use it.
		setAnalytics();
		vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	private void setAnalytics()
	{
		mGaInstance = GoogleAnalytics.getInstance(mContext);
		mGaTracker = mGaInstance.getTracker(GA_TRACKING_ID);
	}
	
	/**
	 * Resets every image slot, binds the row's videos and listeners, then starts a fresh
	 * LoadAnimation for the row.
	 */
	public View getView(final int position, View convertView, ViewGroup parent)  
    {  
		LoadAnimation loadAnimation = null;
		if (convertView == null)
        {
			convertView = vi.inflate(R.layout.videothumbs_list_item, null);
			loadAnimation = new LoadAnimation();
        }
        else
        {
            // A reused row's tag holds the task started when it was last bound; setting stop ends
            // its frame loop early, and cancel keeps its onPostExecute from putting old frames on
            // images that now belong to another position.
            loadAnimation = (LoadAnimation)convertView.getTag();
            loadAnimation.stop = true;
            loadAnimation.cancel(true);
            loadAnimation = new LoadAnimation();
        }
		// Stored so the next reuse of this view can find and stop the task.
		convertView.setTag(loadAnimation);

		ImageView image1 = (ImageView) convertView.findViewById(R.id.imageView3);
		ImageView image2 = (ImageView) convertView.findViewById(R.id.imageView2);
		ImageView image3 = null;
		
		
		// The third column exists only in the landscape layout; its container stays hidden unless
		// a third video is bound below.
		if (MainActivity.orientation == MainActivity.Orientation.LANDSCAPE)
		{
			image3 = (ImageView) convertView.findViewById(R.id.col3imageView);
			image3.setBackgroundDrawable(null);
			image3.setTag(null);
			((LinearLayout)image3.getParent()).setVisibility(View.GONE);
			image3.getLayoutParams().width = MainActivity.imageHDWidth;
			image3.getLayoutParams().height = MainActivity.imageHDHeight;
		}
		
		// Clears the drawable and tag left by the previous binding, and sizes every slot to
		// imageHDWidth by imageHDHeight.
		image1.setBackgroundDrawable(null);
		image1.setTag(null);
		image1.getLayoutParams().width = MainActivity.imageHDWidth;
		image1.getLayoutParams().height = MainActivity.imageHDHeight;
		
		// The second container is likewise hidden until a second video is bound.
		image2.setBackgroundDrawable(null);
		image2.setTag(null);
		image2.getLayoutParams().width = MainActivity.imageHDWidth;
		image2.getLayoutParams().height = MainActivity.imageHDHeight;
		
		((LinearLayout)image2.getParent()).setVisibility(View.GONE);

		BelvaTra belvaTra = MainActivity.belvaTra;
		
		LiveThumbVideo[] videos = files.get(position);
		
		final LiveThumbVideo firstVideo = videos[0];
		// The still shown before the animation loads is frame zero, for example "clip.mp4" becomes
		// "clip_0.jpg".
		String firstVideoName = firstVideo.originalFileName.replace(".mp4", "_0.jpg");
		final Drawable firstBackgroundDrawable = Drawable.createFromPath(thumbsPath.toString() + firstVideoName);
		image1.setBackgroundDrawable(firstBackgroundDrawable);
		image1.setTag(firstVideoName);
		
		// Clicks and the context menu are attached to the parent LinearLayout, not the ImageView.
		final LinearLayout image1LL = ((LinearLayout)image1.getParent());
		activity.registerForContextMenu(image1LL);
		
		image1LL.setOnClickListener(
		new View.OnClickListener() 
		{
		    public void onClick(View view) 
		    {
		    	mGaTracker.sendEvent("Action", "Play Video", null, null);
		    	
		        Intent playIntent = new Intent(Intent.ACTION_VIEW);

		        Uri data = Uri.parse("file:///" + firstVideo.originalPath);
		        playIntent.setDataAndType(data, "video/*");
		        mContext.startActivity(playIntent);
		    }
		});
		
		image1LL.setOnLongClickListener(new View.OnLongClickListener() 
		{
		    public boolean onLongClick(View v) 
		    {
		    	// The container gets the video only at long-press time, so the context-menu
		    	// handler can read which video was pressed.
		    	image1LL.setTag(firstVideo);
		    	activity.openContextMenu(image1LL);
		        // Returning true consumes the long press, so the view does not open the menu again.
		        return true;
		    }
		});
	
		// The second slot is filled only when rightVideos has more entries than position and slot
		// 1 is not null; otherwise its container stays GONE from the reset above.
		if (belvaTra.rightVideos.size() > position && videos[1] != null)
		{
			final LiveThumbVideo secondVideo = videos[1];
			String secondVideoName = secondVideo.originalFileName.replace(".mp4", "_0.jpg");
			final Drawable secondBackgroundDrawable = Drawable.createFromPath(thumbsPath.toString() + secondVideoName);
			image2.setBackgroundDrawable(secondBackgroundDrawable);
			image2.setTag(secondVideoName);
			((LinearLayout)image2.getParent()).setVisibility(View.VISIBLE);
			
			final LinearLayout image2LL = ((LinearLayout)image2.getParent());
			activity.registerForContextMenu(image2LL);
			
			image2LL.setOnClickListener(
			new View.OnClickListener() 
			{
			    public void onClick(View view) 
			    {
			    	mGaTracker.sendEvent("Action", "Play Video", null, null);
			    	
			        Intent playIntent = new Intent(Intent.ACTION_VIEW);

			        Uri data = Uri.parse("file:///" + secondVideo.originalPath);
			        playIntent.setDataAndType(data, "video/*");
			        mContext.startActivity(playIntent);
			    }
			});
			
			image2LL.setOnLongClickListener(new View.OnLongClickListener() 
			{
			    public boolean onLongClick(View v) 
			    {
			    	image2LL.setTag(secondVideo);
			    	activity.openContextMenu(image2LL);
			        return true;
			    }
			});
		}
		
		if (MainActivity.orientation == MainActivity.Orientation.LANDSCAPE)
		{
			// Same rule as the second slot, applied to slot 2.
			if (belvaTra.rightVideos.size() > position && videos[2] != null)
			{
				final LiveThumbVideo thirdVideo = videos[2];
				String thirdVideoName = thirdVideo.originalFileName.replace(".mp4", "_0.jpg");
				final Drawable thirdBackgroundDrawable = Drawable.createFromPath(thumbsPath.toString() + thirdVideoName);
				image3.setBackgroundDrawable(thirdBackgroundDrawable);
				image3.setTag(thirdVideoName);
				((LinearLayout)image3.getParent()).setVisibility(View.VISIBLE);
				
				final LinearLayout image3LL = ((LinearLayout)image3.getParent());
				activity.registerForContextMenu(image3LL);
				
				image3LL.setOnClickListener(
				new View.OnClickListener() 
				{
				    public void onClick(View view) 
				    {
				    	mGaTracker.sendEvent("Action", "Play Video", null, null);
				    	
				        Intent playIntent = new Intent(Intent.ACTION_VIEW);
	
				        Uri data = Uri.parse("file:///" + thirdVideo.originalPath);
				        playIntent.setDataAndType(data, "video/*");
				        mContext.startActivity(playIntent);
				    }
				});
				
				image3LL.setOnLongClickListener(new View.OnLongClickListener() 
				{
				    public boolean onLongClick(View v) 
				    {
				    	image3LL.setTag(thirdVideo);
				    	activity.openContextMenu(image3LL);
				        return true;
				    }
				});
			}
		}
		
		// image3 is null outside landscape; position is boxed to an Integer and read back in
		// doInBackground.
		loadAnimation.execute(image1, image2, image3, position);
		return convertView;
    }  
	
	/**
	 * Returns bare frame file names, not full paths, for the given video name; the list is empty
	 * when the frame folder is not a directory.
	 */
	private static List<String> getThumbsImages(final String videoName)
	{
		
		File applicationDirectory = new File(MainActivity.applicationStorage + "/vidthumbs/");
		
		List<String> currentFiles = new ArrayList<String>();
		
		if (applicationDirectory.isDirectory())
		{
			String[] fileNames = applicationDirectory.list(new FilenameFilter()
		    {    
			    public boolean accept(File applicationDirectory, String file)
			    {
			        boolean currentFile = false;
			        
	                // Names without a dot are rejected before the pattern is tried.
	                if (file.indexOf('.') >= 0)
	                {
	                    // For "clip.mp4", a file named "clip_", a number and ".jpg" is accepted:
	                    // "clip_0.jpg" and "clip_12.jpg", but not "clip1_0.jpg".
	                    if (file.matches(Pattern.quote(videoName.substring(0, videoName.lastIndexOf('.'))) + "_\\d+\\.jpg"))
	                    {
	                        currentFile = true;
	                    }
	                }
			        return currentFile;
			     } 
			 });
			
			// File.list promises no order, so the frames are put in number order: with one
			// name before them, a shorter file name has the smaller number.
			currentFiles = Arrays.asList(fileNames);
			Collections.sort(currentFiles, new Comparator<String>() {
				public int compare(String lhs, String rhs) {
					// Length first, then text: "clip_2.jpg" comes before "clip_10.jpg", which
					// plain string order would reverse.
					return lhs.length() != rhs.length() ? lhs.length() - rhs.length() : lhs.compareTo(rhs);
				}
			});
 		}
		
		return currentFiles;
	}
	
	@Override
	public int getCount()  
	{  
	    // Each query here is forwarded to the delegate, so the list size always matches files.
	    return delegate.getCount();  
	}  
	
	@Override
	public Object getItem(int position)  
	{  
	    return delegate.getItem(position);  
	}  
	
	@Override
	public long getItemId(int position)  
	{  
	    return delegate.getItemId(position);  
	}  
	
	@Override
	public int getViewTypeCount()  
	{  
	    return delegate.getViewTypeCount();  
	}  
	
	@Override
	public int getItemViewType(int position)  
	{  
	    return delegate.getItemViewType(position);  
	}  
	
	@Override
	public boolean areAllItemsEnabled ()  
	{  
	    // False makes ListView ask isEnabled for each row instead of assuming all rows are
	    // enabled.
	    return false;  
	}  
	
	@Override
	public boolean isEnabled(int position)  
	{  
	    return delegate.isEnabled(position);  
	}  

    /**
     * doInBackground loads the frame animations off the UI thread, and onPostExecute installs and
     * starts them on the images passed in.
     */
    public class LoadAnimation  extends AsyncTask<Object, Void, Void>
    {
    	private LiveThumbVideo firstVideo;
    	private LiveThumbVideo secondVideo;
    	private LiveThumbVideo thirdVideo;
		private AnimationDrawable firstAnimation;
		private AnimationDrawable secondAnimation;
		private AnimationDrawable thirdAnimation;
		private ImageView firstImage;
		private ImageView secondImage;
		private ImageView thirdImage;
		
		/**
		 * Read inside the frame loop on the background thread and set by getView when the row is
		 * reused.
		 */
		public boolean stop = false;
		
		@Override
		protected Void doInBackground(Object... params) 
		{
			BelvaTra belvaTra = MainActivity.belvaTra;
			
			firstImage = (ImageView) params[0];
			secondImage = (ImageView) params[1];
			thirdImage = (ImageView) params[2];
			
			int position = (Integer) params[3];
			
			// The size check guards against the list having shrunk between binding and running.
			if (files.size() > position)
			{
				firstVideo = files.get(position)[0];
				firstAnimation = getAnimationDrawable(firstVideo.originalFileName);
			}
			
			if (files.size() > position)
			{
				if (files.get(position)[1] != null)
				{
					secondVideo = files.get(position)[1];
					secondAnimation = getAnimationDrawable(secondVideo.originalFileName);
				}
			}
			
			if (MainActivity.orientation == MainActivity.Orientation.LANDSCAPE)
			{
				// A third video is read only when the row array has exactly three entries.
				if (files.size() > position && files.get(position).length == 3)
				{
					if (files.get(position)[2] != null)
					{
						thirdVideo = files.get(position)[2];
						thirdAnimation = getAnimationDrawable(thirdVideo.originalFileName);
					}
				}
			}
			return null;
		}
		
		 @Override
	     protected void onPostExecute(Void param)
		 {
			// An animation is null only when its slot was empty; a stopped load yields an empty
			// animation, which is still installed here.
			if(firstAnimation != null)
			{
				firstImage.setBackgroundDrawable(firstAnimation);
				firstAnimation.start();
			}
			
			if(secondAnimation != null)
			{
				secondImage.setBackgroundDrawable(secondAnimation);
				secondAnimation.start();
			}
			
			if (MainActivity.orientation == MainActivity.Orientation.LANDSCAPE)
			{
				if(thirdAnimation != null && thirdImage != null)
				{
					thirdImage.setBackgroundDrawable(thirdAnimation);
					thirdAnimation.start();
					
					// The foreground becomes the bitmap Utils.drawTextToBitmap builds from the
					// launcher icon and the video's toString, drawn over the animated background.
					thirdImage.setImageDrawable(null);
					if (thirdVideo != null)
						thirdImage.setImageBitmap(Utils.drawTextToBitmap(mContext, R.drawable.ic_launcher, thirdVideo.toString()));
				}
			}
			
			// The same foreground overlay is applied to the first two slots; the second gets one
			// only when a second video exists.
			firstImage.setImageDrawable(null);
			secondImage.setImageDrawable(null);
			
			firstImage.setImageBitmap(Utils.drawTextToBitmap(mContext, R.drawable.ic_launcher, firstVideo.toString()));
			if (secondVideo != null)
				secondImage.setImageBitmap(Utils.drawTextToBitmap(mContext, R.drawable.ic_launcher, secondVideo.toString()));
	
			super.onPostExecute(param);
	     }
		
		/**
		 * Builds a looping animation at 150 ms per frame from the files getThumbsImages finds, so
		 * ten frames give a 1.5 second cycle.
		 */
		private AnimationDrawable getAnimationDrawable(String video)
		{
			int duration = 150;
			AnimationDrawable anim = new AnimationDrawable();
			anim.setOneShot(false);
			
			List<String> thumbImages = getThumbsImages(video);
			
			String currPath = thumbsPath.toString();
			for (String filePath : thumbImages) 
			{
				// When stopped mid-way, frames loaded so far are dropped and an empty animation is
				// returned.
				if (stop)
				{
					anim = new AnimationDrawable();
					break;
				}
				try
				{
					// A file that cannot be decoded returns null and is skipped, so one bad frame
					// doesn't end the loop.
					Drawable frame = Drawable.createFromPath(currPath + filePath);
					if(frame != null)
					{
						anim.addFrame(frame, duration);
					}
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			
			return anim;
		}
    }
}
