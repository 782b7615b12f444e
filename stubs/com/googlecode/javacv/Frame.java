/*
 * Stand-in for the old JavaCV API (com.googlecode.javacv), which no registry serves: a grabbed
 * frame holds either a picture or a run of audio samples.
 */
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

import java.nio.Buffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class Frame {
	public IplImage image;
	public Buffer[] samples;

	/**
	 * Sample rate and channel count of each grabbed sample array, so that a recorder can convert
	 * samples that the caller moved into a Frame of its own.
	 */
	static final Map<Buffer[], int[]> AUDIO_FORMATS = Collections.synchronizedMap(new WeakHashMap<Buffer[], int[]>());
}
