/*
 * Stand-in for the old JavaCV API (com.googlecode.javacv.cpp), which no registry serves. The C
 * functions and constants come from Bytedeco's OpenCV; the nested types and the functions that
 * hand them out are the ones this app names.
 */
package com.googlecode.javacv.cpp;

import org.bytedeco.javacpp.Pointer;

public class opencv_core extends org.bytedeco.opencv.global.opencv_core {

	public static class IplImage extends org.bytedeco.opencv.opencv_core.IplImage {
		public IplImage(Pointer p) {
			super(p);
		}

		public static IplImage create(int width, int height, int depth, int channels) {
			return new IplImage(org.bytedeco.opencv.opencv_core.IplImage.create(width, height, depth, channels));
		}
	}

	public static class CvSize extends org.bytedeco.opencv.opencv_core.CvSize {
		public CvSize(Pointer p) {
			super(p);
		}
	}

	public static class CvMat extends org.bytedeco.opencv.opencv_core.CvMat {
		public CvMat(Pointer p) {
			super(p);
		}

		public static CvMat create(int rows, int cols, int type) {
			return new CvMat(org.bytedeco.opencv.opencv_core.CvMat.create(rows, cols, type));
		}
	}

	public static class CvTermCriteria extends org.bytedeco.opencv.opencv_core.CvTermCriteria {
		/** An array of size criteria, each zeroed: OpenCV then takes its own defaults. */
		public CvTermCriteria(int size) {
			super((long) size);
			Pointer.memset(this, 0, sizeof() * size);
		}
	}

	public static CvSize cvSize(int width, int height) {
		return new CvSize(org.bytedeco.opencv.global.opencv_core.cvSize(width, height));
	}

	/** Like the C function, the caller owns the image until cvReleaseImage. */
	public static IplImage cvCreateImage(org.bytedeco.opencv.opencv_core.CvSize size, int depth, int channels) {
		return new IplImage(org.bytedeco.opencv.global.opencv_core.cvCreateImage(size, depth, channels));
	}
}
