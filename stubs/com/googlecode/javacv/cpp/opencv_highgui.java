/*
 * Stand-in for the old JavaCV API (com.googlecode.javacv.cpp), which no registry serves:
 * cvSaveImage, which today's OpenCV does through imwrite.
 */
package com.googlecode.javacv.cpp;

import static org.bytedeco.opencv.global.opencv_core.cvarrToMat;
import static org.bytedeco.opencv.global.opencv_imgcodecs.imwrite;

import org.bytedeco.opencv.opencv_core.CvArr;

public class opencv_highgui {

	/** Writes the image in the format its file name ends with; 1 on success, 0 otherwise. */
	public static int cvSaveImage(String filename, CvArr image) {
		return imwrite(filename, cvarrToMat(image)) ? 1 : 0;
	}
}
