package com.belvatra.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Message;

import com.googlecode.javacv.FFmpegFrameGrabber;
import com.googlecode.javacv.FrameGrabber;
import com.googlecode.javacv.cpp.opencv_core;
import com.googlecode.javacv.cpp.opencv_highgui;
import com.googlecode.javacv.cpp.opencv_imgproc;
import com.belvatra.activities.MainActivity;
import com.belvatra.activities.MainActivity.Engine_Task;
import com.belvatra.beans.LiveThumbVideo;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class GrabService extends IntentService {
	public GrabService() {
		super("GrabService");
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread; HIDE_PROGRESS_BAR is sent only after every file
		// is processed.
		List<String> sdCameraVideos = MainActivity.belvaTra.getAllFiles();
		String[] arr = new String[sdCameraVideos.size()];
		sdCameraVideos.toArray(arr);
		generateThumbs(arr,Engine_Task.CREATE_THUMBS_FILES);
		Message msg = MainActivity.handler.obtainMessage();
		msg.what = MainActivity.HIDE_PROGRESS_BAR;
		MainActivity.handler.sendMessage(msg);
	}
	
	private void generateThumbs(String[] sdCameraVideos,Engine_Task task) {
		// create the directory to store the thumbs
		if (!MainActivity.appDirectory.exists()) {
			MainActivity.appDirectory.mkdirs();
		}
		MainActivity.totalMp4 = sdCameraVideos.length;
		MainActivity.loadedMp4 = 0;
		int pairCounter = 0;
		for (String path : sdCameraVideos) {
			// Computed before the increment, so with 4 files progress goes 0, 25, 50, 75 and never
			// reaches 100 inside the loop.
			MainActivity.loadProgress = (int) (((float) MainActivity.loadedMp4 / (float) MainActivity.totalMp4) * 100);
			MainActivity.loadedMp4++;
			LiveThumbVideo ltv = new LiveThumbVideo();
			Message msg = MainActivity.handler.obtainMessage();
			msg.what = MainActivity.SERVICE_UPDATE_PROGRESS_BAR;
			MainActivity.handler.sendMessage(msg);
			File original = new File(path);
			// equals compares paths ignoring case, so a path already in either list is added again
			// only when loading first images.
			boolean alreadyExistsLiveVideo=MainActivity.belvaTra.leftVideos.contains(new LiveThumbVideo(original.getAbsolutePath())) || MainActivity.belvaTra.rightVideos.contains(new LiveThumbVideo(original.getAbsolutePath()));
			if (task==Engine_Task.LOAD_FIRST_THUMB_IMAGE || !alreadyExistsLiveVideo) {
				ltv.originalPath = original.getAbsolutePath();
				ltv.originalFileName = original.getName();
				ltv.thumbsPath = MainActivity.appDirectory.getAbsolutePath();
				// Even counts go left, odd right, so the two columns alternate. The lists are
				// changed under the locks that MainActivity holds while it sorts them.
				synchronized (MainActivity.belvaTra.leftVideos) {
					synchronized (MainActivity.belvaTra.rightVideos) {
						if (pairCounter % 2 == 0) {
							MainActivity.belvaTra.leftVideos.add(ltv);
						} else {
							MainActivity.belvaTra.rightVideos.add(ltv);
						}
					}
				}
				pairCounter++;
			}
			if (task != Engine_Task.INIT_ADAPTER) {
				String thumbTag = original.getName();
				// replace removes these substrings wherever they appear in the name, not only at
				// the end.
				thumbTag = thumbTag.replace(".mp4", "");
				thumbTag = thumbTag.replace(".3gp", "");
				thumbTag = thumbTag.replace(".mkv", "");
				thumbTag = thumbTag.replace(".avi", "");
				File singleImage = new File(MainActivity.appDirectory + "/"	+ thumbTag + "_1" + ".jpg");
				// The "_" keeps the frame number apart from a name that ends in a digit. Image 0
				// alone satisfies the first-image load; a full set is assumed once image 1
				// exists.
				if (new File(MainActivity.appDirectory + "/" + thumbTag + "_0" + ".jpg").exists() && task==Engine_Task.LOAD_FIRST_THUMB_IMAGE) {
					continue;
				} else if (singleImage.exists() && task == Engine_Task.CREATE_THUMBS_FILES) {
					continue;
				}
				FFmpegFrameGrabber fg = new FFmpegFrameGrabber(original);
				fg.setFrameRate(30);
				try {
					fg.start();
					long k = 0;
					double frameRate = fg.getFrameRate();
					// grab at most the first five seconds of frames
					double lengthInFrames = 5 * frameRate;
					int i = 0;
					// Clips longer than 60 seconds are sampled from their middle.
					if (fg.getLengthInFrames() > 60 * frameRate) {
						fg.setFrameNumber(fg.getLengthInFrames() / 2);
					}
					try {
						// Saves every third grabbed frame until more than 5*frameRate frames are
						// read: at 30 fps k runs 0 to 150, giving 51 images named tag_0 to tag_50.
						while (true) {
							opencv_core.IplImage img = fg.grab();
							String fileName = thumbTag + "_" + String.valueOf(i) + ".jpg";
							if (img == null || k > lengthInFrames) {
								break;
							}
							if ((k % 3) == 0) {
								opencv_core.IplImage thumbnail = opencv_core.cvCreateImage(MainActivity.size, opencv_core.IPL_DEPTH_8U, 3);
								opencv_imgproc.cvResize(img, thumbnail, opencv_imgproc.CV_INTER_LINEAR);
								if (ltv != null) {
									ltv.thumbFileNames.add(fileName);
								}
								opencv_imgproc.cvSmooth(thumbnail, thumbnail, opencv_imgproc.CV_GAUSSIAN, 3);
								opencv_highgui.cvSaveImage(MainActivity.appDirectory + "/"+ fileName, thumbnail);
								opencv_core.cvReleaseImage(thumbnail);
								i++;
							}
							// First-image mode keeps only image 0 and the resolution.
							if (task==Engine_Task.LOAD_FIRST_THUMB_IMAGE) {
								ltv.resolution = String.valueOf(img.width()) + ":"+ img.height();
								break;
							}
							k++;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					fg.stop();
					fg.release();
				} catch (FrameGrabber.Exception e) {
					e.printStackTrace();
					try {
						fg.release();
					} catch (FrameGrabber.Exception e2) {
						e2.printStackTrace();
					}
					if (task == Engine_Task.LOAD_FIRST_THUMB_IMAGE || !alreadyExistsLiveVideo) {
						// When this entry was added above, stepping the counter back restores the
						// parity that chose its list.
						pairCounter--;
						synchronized (MainActivity.belvaTra.leftVideos) {
							synchronized (MainActivity.belvaTra.rightVideos) {
								if (pairCounter % 2 == 0) {
									MainActivity.belvaTra.leftVideos.remove(ltv);
								} else {
									MainActivity.belvaTra.rightVideos.remove(ltv);
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Recursive scan. Returns empty for non-directories and for paths containing the excluded
	 * folder names; extension match is case-sensitive.
	 */
	private List<String> getSDCameraVideos(String folderPath) {
		File folder = new File(folderPath);
		List<String> videoFiles = new ArrayList<String>();
		if (!folder.isDirectory() || folder.getAbsolutePath().contains("vidthumbs") || folder.getAbsolutePath().contains("Android/data") || folder.getAbsolutePath().contains("thumbnails")) {
			return videoFiles;
		}
		String[] files = folder.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String endFileName) {
				boolean isFolder = new File(dir, endFileName).isDirectory();
				String path = dir.getAbsolutePath();
				if ((endFileName.endsWith(".mp4")
						|| endFileName.endsWith(".3gp") || endFileName
							.endsWith(".avi")
						|| endFileName.endsWith(".mkv") 
						|| isFolder) && !path.contains("vidthumbs")) {
					return true;
				}
				return false;
			}
		});
		if (files != null) {
			for (String childFileName : files) {
				if (childFileName.endsWith(".mp4") || childFileName.endsWith(".3gp") || childFileName.endsWith(".mkv") || childFileName.endsWith(".avi")) {
					videoFiles.add(folder.getAbsolutePath() + "/" + childFileName);
				} else {
					// Non-video entries passed the filter only as directories, so they are scanned
					// in turn.
					videoFiles.addAll(getSDCameraVideos(folder.getAbsolutePath()+ "/" + childFileName));
				}
			}
		}
		return videoFiles;
	}
}
