package com.belvatra.beans;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.belvatra.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LiveThumbVideo implements Comparable<LiveThumbVideo> {
	public String originalPath;
	public float locationDistance = 0;
	
	/**
	 * Shared by all instances. compareTo and toString both read it, so changing it changes sort
	 * order and labels everywhere.
	 */
	public static SortBy sortBy = SortBy.BY_DATE;

	public enum SortBy {
		BY_DATE, BY_NAME, BY_LENGTH, BY_SIZE, BY_LOCATION
	}

	public String originalFileName;
	public List<String> thumbFileNames=new ArrayList<String>();
	public String thumbsPath;
	public long lastUpdateDate;
	public long size;
	public String location;
	public String duration;
	public String resolution;

	public LiveThumbVideo() {
	}

	public LiveThumbVideo(String path) {
		this.originalPath = path;
	}

	/**
	 * 0 means not yet read. File.length gives 0 for a missing file, so such a file is read again
	 * on every call.
	 */
	public long getSize() {
		if (this.size == 0) {
			File originalVideoFile = new File(originalPath);
			this.size = originalVideoFile.length();
		}
		return size;
	}

	public String getLocation() {
		if (this.location == null) {
			MediaMetadataRetriever m = new MediaMetadataRetriever();
			m.setDataSource(originalPath);
			this.location = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
			try {
				m.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Caches a fixed non-null value when the file has no location, so the retriever runs
			// only once.
			if (this.location == null) {
				this.location = "0-0";
			}
		}
		return location;
	}

	public String getDuration() {
		// On failure duration stays null and null reaches durationToString; the next call tries
		// again.
		try {
			if (this.duration == null) {
				MediaMetadataRetriever m = new MediaMetadataRetriever();
				m.setDataSource(originalPath);
				this.duration = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				m.release();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return Utils.durationToString(duration);
	}

	@Override
	public boolean equals(Object o) {
		LiveThumbVideo t=(LiveThumbVideo)o;
		if(originalPath!=null && t.originalPath!=null){
			return originalPath.equalsIgnoreCase(t.originalPath);
		}
		return false;
	}

	@Override
	public int compareTo(LiveThumbVideo another) {
		// Name and length return 0 when either value is unset or empty, leaving that pair
		// unordered. Date and size sort largest first, so an unset date or size (0) comes last;
		// location sorts nearest first.
		if (sortBy == SortBy.BY_DATE) {
			if (this.lastUpdateDate < another.lastUpdateDate) {
				return 1;
			} else if (this.lastUpdateDate > another.lastUpdateDate) {
				return -1;
			} else {
				return 0;
			}
		} else if (sortBy == SortBy.BY_NAME) {
			if (!TextUtils.isEmpty(this.originalFileName)	&& !TextUtils.isEmpty(another.originalFileName)) {
				return this.originalFileName.compareToIgnoreCase(another.originalFileName);
			}
		} else if (sortBy == SortBy.BY_LENGTH) {
			// Compares the formatted duration text, not a number, so order follows characters.
			if (!TextUtils.isEmpty(this.getDuration())	&& !TextUtils.isEmpty(another.getDuration())) {
				return this.getDuration().compareToIgnoreCase(another.getDuration());
			}
		} else if (sortBy == SortBy.BY_SIZE) {
			if (this.getSize() < another.getSize()) {
				return 1;
			} else if (this.size > another.size) {
				return -1;
			} else {
				return 0;
			}
		} else if (sortBy == SortBy.BY_LOCATION) {
			if (this.locationDistance > another.locationDistance) {
				return 1;
			} else if (this.locationDistance < another.locationDistance) {
				return -1;
			} else {
				return 0;
			}
		}
		return 0;
	}

	@Override
	public String toString() {
		switch (sortBy) {
		case BY_DATE:
			DateFormat sdf = DateFormat.getDateInstance();
			Date resultdate = new Date(lastUpdateDate);
			return sdf.format(resultdate);
		case BY_NAME:
			return originalFileName;
		case BY_LENGTH:
			return getDuration();
		case BY_SIZE:
			// Decimal units with integer division: 1,500,000,000 gives "1 GB", 2,500,000 gives "2
			// MB", exactly 1,000,000 gives "1000 KB".
			if (this.getSize() > 1000000000) {
				return this.getSize() / 1000000000 + " GB";
			} else if (this.getSize() > 1000000) {
				return this.getSize() / 1000000 + " MB";
			} else {
				return this.getSize() / 1000 + " KB";
			}
		case BY_LOCATION:
			return getLocation();
		}
		return super.toString();
	}
}
