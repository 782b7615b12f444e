package com.belvatra.utils;

import com.googlecode.javacv.cpp.opencv_core;
import com.googlecode.javacv.cpp.opencv_core.CvMat;

/**
 * Turns a 3x3 kernel, given row by row, into the matrix cvFilter2D filters with.
 */
public class ConvolutionMatrix {
	public static final int SIZE = 3;

	public static CvMat applyConfig(double[][] config) {
		CvMat kernel = CvMat.create(SIZE, SIZE, opencv_core.CV_32FC1);
		for (int row = 0; row < SIZE; row++) {
			for (int col = 0; col < SIZE; col++) {
				kernel.put(row, col, config[row][col]);
			}
		}
		return kernel;
	}
}
