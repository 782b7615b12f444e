package com.belvatra.beans;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BelvaTra {
	public List<LiveThumbVideo> leftVideos = new ArrayList<LiveThumbVideo>();
	public List<LiveThumbVideo> rightVideos = new ArrayList<LiveThumbVideo>();
	public List<LiveThumbVideo[]> videosRow = new ArrayList<LiveThumbVideo[]>();

	@Override
	public String toString() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}

	public List<LiveThumbVideo> getAll() {
		List<LiveThumbVideo> all = new ArrayList<LiveThumbVideo>();
		all.addAll(leftVideos);
		all.addAll(rightVideos);
		// Ordered by the shared LiveThumbVideo.sortBy at call time.
		Collections.sort(all);
		return all;
	}

	/**
	 * Left entries first, then right; not sorted.
	 */
	public List<String> getAllFiles() {
		List<String> allFiles = new ArrayList<String>();
		Iterator<LiveThumbVideo> i = leftVideos.iterator();
		while (i.hasNext()) {
			LiveThumbVideo element = i.next();
			allFiles.add(element.originalPath);
		}
		i = rightVideos.iterator();
		while (i.hasNext()) {
			LiveThumbVideo element = i.next();
			allFiles.add(element.originalPath);
		}
		return allFiles;
	}

	/**
	 * columns must be at least 2; cells past index 2 stay null. Rewrites and returns the same
	 * videosRow list on each call. Example: 5 videos with columns 2 gives [v1,v2], [v3,v4],
	 * [v5,null].
	 */
	public List<LiveThumbVideo[]> getVideosRow(int columns) {
		videosRow.clear();
		List<LiveThumbVideo> all = getAll();
		Iterator<LiveThumbVideo> i = all.iterator();
		while (i.hasNext()) {
			LiveThumbVideo[] arr = new LiveThumbVideo[columns];
			arr[0] = i.next();
			if (i.hasNext()) {
				arr[1] = i.next();
			}
			if (columns == 3) {
				if (i.hasNext()) {
					arr[2] = i.next();
				}
			}
			videosRow.add(arr);
		}
		return videosRow;
	}
}
