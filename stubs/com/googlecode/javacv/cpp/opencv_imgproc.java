/*
 * Stand-in for the old JavaCV API (com.googlecode.javacv.cpp), which no registry serves. The C
 * functions and constants come from Bytedeco's OpenCV, with the short cvSmooth form it lacks.
 */
package com.googlecode.javacv.cpp;

import org.bytedeco.opencv.opencv_core.CvArr;

public class opencv_imgproc extends org.bytedeco.opencv.global.opencv_imgproc {

	/** Square aperture of size1, sigma taken from the size. */
	public static void cvSmooth(CvArr src, CvArr dst, int smoothType, int size1) {
		cvSmooth(src, dst, smoothType, size1, 0, 0, 0);
	}
}
