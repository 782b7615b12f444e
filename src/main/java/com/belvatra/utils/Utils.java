/*
 * Static helpers that turn JavaCV IplImage frames into filtered images or Android Bitmaps:
 * grayscale, Canny edges, a pencil sketch made by blending a blurred copy and an inverted copy
 * pixel by pixel, a mean-shift cartoon, and 3x3 convolution effects. copyMpeg drives the per-frame
 * path. It grabs frames from a video file, scales each one to 720x480, runs the chosen effect,
 * records the result with the frame's audio samples, and posts progress to a Handler. Several
 * scratch IplImages live in static fields and are reused across calls, so an image returned from
 * one of them is overwritten by the next call that fills it. Smaller helpers format millisecond
 * durations, set distances between video locations, read a video's length and extract a thumbnail
 * from the middle frame.
 */
package com.belvatra.utils;

import static com.googlecode.javacv.cpp.opencv_core.*;
import static com.googlecode.javacv.cpp.opencv_highgui.*;
import static com.googlecode.javacv.cpp.opencv_imgproc.*;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.googlecode.javacv.FFmpegFrameGrabber;
import com.googlecode.javacv.FFmpegFrameRecorder;
import com.googlecode.javacv.Frame;
import com.googlecode.javacv.FrameGrabber;
import com.googlecode.javacv.FrameRecorder;
import com.belvatra.activities.MainActivity;
import com.belvatra.beans.LiveThumbVideo;
import com.belvatra.services.VideoMakerService;

import java.io.File;
import java.lang.reflect.Array;
import java.nio.IntBuffer;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class Utils {
	/**
	 * Units in milliseconds for durationToString: oneMin works out to 60000 and oneHour to
	 * 3600000.
	 */
	static int oneSec = 1000;
	static int oneMin = 60 * oneSec;
	static int oneHour = 60 * oneMin;
	/**
	 * Each field is zero-padded to two digits, so 5 hours, 3 minutes and 7 seconds print as
	 * 05:03:07. Hours above 99 print with more digits.
	 */
	static String pattern = "%02d:%02d:%02d";
	private static final float VALUE_TOP = 0.87f;
	/**
	 * Time of the previous logExecElapsedTime call. It is shared by every caller, whatever method
	 * name each one passes.
	 */
	private static Date lastRunExecTime;
	
	/**
	 * Logs the milliseconds since the previous call under the given name. The first call only
	 * records the time and logs nothing, so two calls in a row log the time spent between them.
	 */
	public static void logExecElapsedTime(final String methodName) {
	
		Date currentDate = new Date();
		if (lastRunExecTime == null) {
			lastRunExecTime = currentDate;
		} else {
			long elapsedTime = currentDate.getTime()
					- lastRunExecTime.getTime();
			lastRunExecTime = currentDate;
			Log.d(methodName + " - Exec Elapsed Time:", String.valueOf(elapsedTime));
		}
	}
	

	/**
	 * Expects an 8-bit, 3-channel BGR frame and allocates two new images on each call. The gray
	 * result is expanded back to four channels because an ARGB_8888 bitmap takes exactly
	 * width*height*4 bytes from copyPixelsFromBuffer.
	 */
	public static Bitmap getGrayBitmap(IplImage grabImage) {
		IplImage grayFrame = IplImage.create(grabImage.width(),
				grabImage.height(), IPL_DEPTH_8U, 1);
		IplImage image = IplImage.create(grabImage.width(),
				grabImage.height(), IPL_DEPTH_8U, 4);
		cvCvtColor(grabImage, grayFrame, CV_BGR2GRAY);
		// All three colour bytes hold the same gray value, so the bitmap's R, G, B byte order
		// cannot swap colours here.
		cvCvtColor(grayFrame, image, CV_GRAY2BGRA);
		Bitmap outputBitmap = Bitmap.createBitmap(grabImage.width(), grabImage.height(), Config.ARGB_8888);
		outputBitmap.copyPixelsFromBuffer(image.getByteBuffer());
		return outputBitmap;
	}

	/**
	 * Copies the bitmap's raw bytes, which for ARGB_8888 are R, G, B, A per pixel, into the
	 * image's buffer. The image must be 8-bit, 4-channel and the same size as the bitmap. The same
	 * image is returned so the call can be nested.
	 */
	public static IplImage copyBitmapToIplImage(Bitmap bitmap, IplImage image) {
		bitmap.copyPixelsToBuffer(image.getByteBuffer());
		return image;
	}
	
	/**
	 * Shared 4-channel scratch image for getIplImageAsBitmap. getCannyBitmap also replaces it.
	 */
	static IplImage image;

	/**
	 * Returns a new Bitmap on each call, but the conversion goes through the shared scratch image.
	 * Callers get independent bitmaps even though the intermediate buffer is reused.
	 */
	public static Bitmap getIplImageAsBitmap(IplImage grabImage) {
		int width = grabImage.width() ;
		int height = grabImage.height() ;
		
		// the shared 4-channel buffer is only recreated when the frame size changes
		if (image != null && (image.width() != width || image.height() != height)) {
			image = IplImage.create(grabImage.width(),
					grabImage.height(), IPL_DEPTH_8U, 4);
		} else if (image == null) {
			image = IplImage.create(grabImage.width(),
					grabImage.height(), IPL_DEPTH_8U, 4);
		}
		// BGR to RGBA puts the bytes in the R, G, B, A order that an ARGB_8888 bitmap stores, and
		// OpenCV fills alpha with 255.
		cvCvtColor(grabImage, image, CV_BGR2RGBA);
		Bitmap outputBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		outputBitmap.copyPixelsFromBuffer(image.getByteBuffer());
		return outputBitmap;
	}

	
	/**
	 * Returns a new 1-channel image blurred with a 9x9 Gaussian kernel of sigma 2. The blur is
	 * done in place on the gray copy, so the input frame is left untouched.
	 */
	public static IplImage getGrayIplImage(IplImage grabImage) {
		
		IplImage grayFrame = IplImage.create(grabImage.width(), grabImage.height(), IPL_DEPTH_8U, 1);
		
		cvCvtColor(grabImage, grayFrame, CV_BGR2GRAY);
		
	    cvSmooth(grayFrame, grayFrame, CV_GAUSSIAN, 9, 9 ,2 ,2);
		
		return grayFrame;
	}
	
	static IplImage cannyImage;
	static IplImage cannyGrayImage;
	
	/**
	 * Same steps as getCannyIplImage, but it allocates a new gray image on each call and replaces
	 * the shared scratch image, which getIplImageAsBitmap then reuses at the same size.
	 */
	public static Bitmap getCannyBitmap(IplImage grabImage, boolean isInverted) {

		int width = grabImage.width() ;
		int height = grabImage.height() ;
		IplImage cannyGrayFrame = IplImage.create(width,
				height, IPL_DEPTH_8U, 1);
		image = IplImage.create(width, height, IPL_DEPTH_8U, 4);
		cvCvtColor(grabImage, cannyGrayFrame, CV_BGR2GRAY);
		
	    cvSmooth(cannyGrayFrame, cannyGrayFrame, CV_GAUSSIAN, 9, 9 ,2 ,2);
		// Canny writes only 0 or 255. Any threshold between them, such as 127 here or 128 in
		// getCannyIplImage, therefore just swaps edges and background.
		cvCanny(cannyGrayFrame, cannyGrayFrame, 20, 40, 3);
		cvCvtColor(cannyGrayFrame, image, CV_GRAY2BGRA);
		
		if (isInverted) {
			cvThreshold(image, image, 127, 255, CV_THRESH_BINARY_INV);
		}
		Bitmap outputBitmap = Bitmap.createBitmap(width, height,	Config.ARGB_8888);
		outputBitmap.copyPixelsFromBuffer(image.getByteBuffer());
		return outputBitmap;
	}
	
	/**
	 * Works on the shared cannyGrayImage and cannyImage buffers, which are recreated only when the
	 * frame size changes. The returned image is the shared cannyImage and is overwritten by the
	 * next call.
	 */
	public static IplImage getCannyIplImage(IplImage grabImage, boolean isInverted) {

		if (cannyGrayImage != null && (cannyGrayImage.width() != grabImage.width() || cannyGrayImage.height() != grabImage.height())) {
			cannyGrayImage = IplImage.create(grabImage.width(), grabImage.height(), IPL_DEPTH_8U, 1);
		} else if (cannyGrayImage == null) {
			cannyGrayImage = IplImage.create(grabImage.width(), grabImage.height(), IPL_DEPTH_8U, 1);
		}
		
		if (cannyImage != null && (cannyImage.width() != grabImage.width() || cannyImage.height() != grabImage.height())) {
			cannyImage = IplImage.create(grabImage.width(), grabImage.height(), IPL_DEPTH_8U, 4);
		} else if (cannyImage == null) {
			cannyImage = IplImage.create(grabImage.width(), grabImage.height(), IPL_DEPTH_8U, 4);
		}
		
		cvCvtColor(grabImage, cannyGrayImage, CV_BGR2GRAY);
		
		// The 9x9 blur before Canny damps pixel noise, so the low thresholds of 20 and 40 mark
		// real edges rather than single-pixel speckle.
		cvSmooth(cannyGrayImage, cannyGrayImage, CV_GAUSSIAN, 9, 9 ,2 ,2);
		cvCanny(cannyGrayImage, cannyGrayImage, 20, 40, 3);
		cvCvtColor(cannyGrayImage, cannyImage, CV_GRAY2BGRA);
		
		if (isInverted) {
			cvThreshold(cannyImage, cannyImage, 128, 255, CV_THRESH_BINARY_INV);
		}
		return cannyImage;
	}

	/**
	 * in1 is the blurred-layer value and in2 the inverted-layer value. The result is min(255,
	 * in1*256/(255-in2)), with in2 of 255 returning 255 to avoid dividing by zero. Example: in1
	 * 100 and in2 55 give 25600/200 = 128, while in2 155 gives 256, capped to 255.
	 */
	private static int colorDodge(int in1, int in2) {
		float image = (float) in2;
		float mask = (float) in1;
		return ((int) ((image == 255) ? image : Math.min(255,
				(((long) mask << 8) / (255 - image)))));
	}

	/**
	 * Sum of both values, capped at 255. For example, 200 and 100 give 255.
	 */
	private static int colorBlendAdd(int in1, int in2) {
		float image = (float) in2;
		float mask = (float) in1;
		return (int) (Math.min(255, image + mask));

	}

	/**
	 * Sum minus 255, floored at 0. For example, 200 and 100 give 45, while 100 and 100 give 0.
	 */
	private static int colorBlendSubtract(int in1, int in2) {
		return ((in1 + in2 < 255) ? 0 : (in1 + in2 - 255));
	}

	/**
	 * in2 of 0 returns 0. Otherwise the result is max(0, 255 - (255-in1)*256/in2). Example: in1
	 * 200 and in2 128 give 255 - 14080/128 = 145.
	 */
	private static int colorBurn(int in1, int in2) {
		float B = (float) in2;
		float A = (float) in1;
		return (int) ((B != 0) ? Math.max(0, (255 - (((long) (255 - A) << 8) / B)))
				: B);
	}

	/**
	 * Below 128, in2 is doubled into a burn. From 128 up it is remapped to 0..254 for a dodge, so
	 * the dodge's 255 branch is never reached from here. Example: in2 64 burns with 128, and in2
	 * 128 dodges with 0, which returns about in1.
	 */
	private static int colorVividLight(int in1, int in2) {
		return (in2 < 128 ? colorBurn(in1, 2 * in2) : colorDodge(in1,
				2 * (in2 - 128)));
	}

	/**
	 * Same split as vivid light, but with subtract and add. Example: in1 100 and in2 200 give
	 * add(100, 144) = 244.
	 */
	private static int colorLinearLight(int in1, int in2) {
		return (in2 < 128 ? colorBlendLinearBurn(in1, 2 * in2)
				: colorBlendLinearDodge(in1, 2 * (in2 - 128)));
	}

	private static int colorBlendLinearBurn(int in1, int in2) {
		return (colorBlendSubtract(in1, in2));
	}

	private static int colorBlendLinearDodge(int in1, int in2) {
		return (colorBlendAdd(in1, in2));
	}

	/**
	 * Integer form of in1 squared over (255-in2), capped at 255. Example: in1 100 and in2 155 give
	 * 10000/100 = 100. in2 of 255 returns 255, and the square stays below 65026, so it cannot
	 * overflow an int.
	 */
	private static int colorBlendReflect(int in1, int in2) {
		return ((in2 == 255) ? in2 : (int) Math.min(255, ((in1 * in1 / (255 - in2)))));
	}

	/**
	 * Reflect with the arguments swapped, so here in1 is the divisor side and in1 of 255 gives
	 * 255.
	 */
	private static int colorBlendGlow(int in1, int in2) {
		return (colorBlendReflect(in2, in1));
	}

	static IplImage sketchImage;
	/**
	 * Runs getPencilSketchBitmap and copies its pixels into the shared 4-channel sketchImage, so
	 * the returned image holds RGBA bytes and is overwritten by the next call.
	 */
	public static IplImage getPencilSketchImage(IplImage grabImage, ColorBlend colorBlend, int param1, int param2 ,int param3, int param4){
		
		if (sketchImage != null && (sketchImage.width() != grabImage.width() || sketchImage.height() != grabImage.height()))
			sketchImage = IplImage.create(grabImage.width(), grabImage.height(),
					IPL_DEPTH_8U, 4);
		else if (sketchImage == null)
			sketchImage = IplImage.create(grabImage.width(), grabImage.height(),
					IPL_DEPTH_8U, 4);
		Bitmap pencilImage = getPencilSketchBitmap(grabImage,  colorBlend,  param1,  param2 ,  param3,  param4);
		copyBitmapToIplImage(pencilImage, sketchImage);
		// The bitmap's pixels were already copied into sketchImage, so the bitmap can be freed at
		// once.
		pencilImage.recycle();
		
		return sketchImage;
	}
	
	static IplImage notImage;
	static IplImage gaussianImage;
	
	/**
	 * grabImage must be an 8-bit, 3-channel BGR frame. notImage and gaussianImage are shared
	 * 3-channel buffers sized to it, and the result is written into the inverted copy's bitmap,
	 * which is then returned.
	 */
	public static Bitmap getPencilSketchBitmap(IplImage grabImage, ColorBlend colorBlend, int param1, int param2 ,int param3, int param4) {
		
		if ((notImage != null && (notImage.width() != grabImage.width() || notImage.height() != grabImage.height()))) {
			notImage = IplImage.create(grabImage.width(), grabImage.height(),IPL_DEPTH_8U, 3);
		}
		else if (notImage == null)
			notImage = IplImage.create(grabImage.width(), grabImage.height(),IPL_DEPTH_8U, 3);
		
		if ((gaussianImage != null && (gaussianImage.width() != grabImage.width() || gaussianImage.height() != grabImage.height()))) {
			gaussianImage = IplImage.create(grabImage.width(), grabImage.height(),IPL_DEPTH_8U, 3);
		}
		else if (gaussianImage == null)
			gaussianImage = IplImage.create(grabImage.width(), grabImage.height(),IPL_DEPTH_8U, 3);
		
		// cvNot turns each byte v into 255 - v, which gives the inverted layer used as in2 by the
		// blend functions.
		cvNot(grabImage, notImage);
		
		// param1 to param4 go straight to cvSmooth as the Gaussian parameters. copyMpeg passes 11,
		// 11, 0, 0.
		cvSmooth(grabImage, gaussianImage, CV_GAUSSIAN, param1, param2, param3, param4); 
		Bitmap bitmapSketchImage = getIplImageAsBitmap(grabImage);
		Bitmap bitmapNotImage = getIplImageAsBitmap(notImage);
		Bitmap bitmapGaussianImage = getIplImageAsBitmap(gaussianImage);
		
		// Holds one int per ARGB_8888 pixel. All three bitmaps share grabImage's size, so mixing
		// the width of one with the height of another gives the same count.
		IntBuffer intBufferSketch = IntBuffer.allocate(bitmapSketchImage.getWidth() * bitmapNotImage.getHeight());
		bitmapSketchImage.copyPixelsToBuffer(intBufferSketch);
		// copyPixelsToBuffer advances the buffer's position. Without this rewind, the first get()
		// in the loop would find no elements left.
		intBufferSketch.rewind();
		IntBuffer intBufferNot = IntBuffer.allocate(bitmapNotImage.getWidth() * bitmapNotImage.getHeight());
		bitmapNotImage.copyPixelsToBuffer(intBufferNot);
		intBufferNot.rewind();
		IntBuffer intBufferGaussian = IntBuffer.allocate(bitmapGaussianImage.getWidth() * bitmapGaussianImage.getHeight());
		bitmapGaussianImage.copyPixelsToBuffer(intBufferGaussian);
		intBufferGaussian.rewind();
		IntBuffer intBufferOut = IntBuffer.allocate(bitmapNotImage.getWidth() * bitmapNotImage.getHeight());
		intBufferOut.rewind();
		
		int pixel;
		
		// blend the blurred image (layer 1) with the inverted image (layer 2)
		while (intBufferOut.position() < intBufferOut.limit()){
	
			pixel = intBufferGaussian.get();
	        int R1 = Color.red(pixel);
	        int G1 = Color.green(pixel);
	        int B1 = Color.blue(pixel);
	         
	        pixel = intBufferNot.get();
	        int R2 = Color.red(pixel);
	        int G2 = Color.green(pixel);
	        int B2 = Color.blue(pixel);
	         
	        pixel = intBufferSketch.get();
	        int R3 = Color.red(pixel);
	        int G3 = Color.green(pixel);
	        int B3 = Color.blue(pixel);
	
	        int R=0;
	        int G=0;
	        int B=0;
	        
	        // A null colorBlend throws NullPointerException at this switch. Every ColorBlend
	        // constant has a case below.
	        switch (colorBlend) {
	        
			case COLOR_DODGE:
				R = colorDodge(R1, R2);
				G = colorDodge(G1, G2);
				B = colorDodge(B1, B2);
				break;
				
			case BLEND_ADD:
				R = colorBlendAdd(R1, R2);
				G = colorBlendAdd(G1, G2);
				B = colorBlendAdd(B1, B2);
				break;
				
			case COLOR_BURN:
				R = colorBurn(R1, R2);
				G = colorBurn(G1, G2);
				B = colorBurn(B1, B2);
				break;
				
			case VIVID_LIGHT:
				R = colorVividLight(R1, R2);
				G = colorVividLight(G1, G2);
				B = colorVividLight(B1, B2);
				break;

			case LINEAR_LIGHT:
				R = colorLinearLight(R1, R2);
				G = colorLinearLight(G1, G2);
				B = colorLinearLight(B1, B2);
				break;
				
			case REFLECT:
				R = colorBlendReflect(R1, R2);
				G = colorBlendReflect(G1, G2);
				B = colorBlendReflect(B1, B2);
				break;
			
			case GLOW:
				R = colorBlendGlow(R1, R2);
				G = colorBlendGlow(G1, G2);
				B = colorBlendGlow(B1, B2);
				break;

			default:
				break;
	       }
	
	        // Alpha is forced to 255, so the sketch is fully opaque whatever the inputs held.
	        pixel = Color.argb(255,R,G,B);
	        intBufferOut.put(pixel);
        }
		// Rewinds the buffer so copyPixelsFromBuffer reads from the first pixel rather than from
		// the end, where the loop left it.
		intBufferOut.rewind();
		bitmapNotImage.copyPixelsFromBuffer(intBufferOut);
		bitmapGaussianImage.recycle();
		return bitmapNotImage;
	}
	
	static IplImage grayCartoonImage;
	static IplImage bgrImage;
	static IplImage edgesBgrImage;
	static IplImage mask;
	
	/**
	 * Allocates all four working images on each call and stores them in the static fields. It
	 * returns a new RGBA bitmap of the filtered frame.
	 */
	public static Bitmap getCartoonizedBitmap(IplImage grabImage){
		
		grayCartoonImage = IplImage.create(grabImage.width(), grabImage.height(),IPL_DEPTH_8U, 1);
		bgrImage = IplImage.create(grabImage.width(), grabImage.height(),IPL_DEPTH_8U, 3);
		edgesBgrImage = IplImage.create(grabImage.width(), grabImage.height(),IPL_DEPTH_8U, 3);
		mask = IplImage.create(grabImage.width(), grabImage.height(),IPL_DEPTH_8U, 1);
		
		// The mask lets the edges be taken off every pixel.
		cvSet(mask, cvScalarAll(255));
		CvTermCriteria criteria = new CvTermCriteria(7);
		// Mean-shift filtering with spatial radius 7, colour radius 40 and up to 5 pyramid levels
		// flattens areas of similar colour into uniform patches.
		cvPyrMeanShiftFiltering(grabImage, bgrImage, 7.0, 40.0, 5, criteria);
		
		cvCvtColor(bgrImage, grayCartoonImage, CV_BGR2GRAY);
		// Canny thresholds 100 and 300 keep only strong outlines between the flattened patches.
		cvCanny(grayCartoonImage, grayCartoonImage, 100, 300, 3);
		cvCvtColor(grayCartoonImage, edgesBgrImage, CV_GRAY2RGB);
		// The 8-bit subtraction saturates at 0. A channel of 180 under an edge of 255 becomes 0,
		// so edges turn black, and under a non-edge value of 0 it stays 180.
		cvSub(bgrImage, edgesBgrImage, bgrImage, mask);
		
		return getIplImageAsBitmap(bgrImage);
	}
	
	/**
	 * Undoes the sRGB gamma per channel, using a linear segment below 0.04045 and a 2.4 power
	 * above it, then applies the linear matrix. White (255, 255, 255) maps to about X 95.05, Y 100
	 * and Z 108.9.
	 */
	private static void RGB2XYZ(double []rgb, double []xyz)
	{
	    double var_R = rgb[0];
	    double var_G = rgb[1];
	    double var_B = rgb[2];
	    
	    
	    var_R = var_R / 255;        //R from 0 to 255
	    var_G = var_G / 255;        //G from 0 to 255
	    var_B = var_B / 255;        //B from 0 to 255

	    if ( var_R > 0.04045 )  var_R = Math.pow( ( var_R + 0.055 ) / 1.055, 2.4);
	    else                   var_R = var_R / 12.92;
	    if ( var_G > 0.04045 )  var_G = Math.pow( ( var_G + 0.055 ) / 1.055, 2.4);
	    else                   var_G = var_G / 12.92;
	    if ( var_B > 0.04045 )  var_B = Math.pow( ( var_B + 0.055 ) / 1.055, 2.4);
	    else                   var_B = var_B / 12.92;

	    var_R = var_R * 100;
	    var_G = var_G * 100;
	    var_B = var_B * 100;

	    //Observer = 2°, Illuminant = D65
	    xyz[0] = var_R * 0.4124 + var_G * 0.3576 + var_B * 0.1805;
	    xyz[1] = var_R * 0.2126 + var_G * 0.7152 + var_B * 0.0722;
	    xyz[2] = var_R * 0.0193 + var_G * 0.1192 + var_B * 0.9505;
	}
	
	/**
	 * Inverse of RGB2XYZ. The output is not clamped, so XYZ values outside the RGB gamut yield
	 * channels below 0 or above 255.
	 */
	private static void XYZ2RGB(double [] xyz, double []rgb)
	{
	    double var_X = xyz[0];
	    double var_Y = xyz[1];
	    double var_Z = xyz[2];

	    var_X = var_X / 100;        //X from 0 to  95.047      (Observer = 2°, Illuminant = D65)
	    var_Y = var_Y / 100;        //Y from 0 to 100.000
	    var_Z = var_Z / 100;        //Z from 0 to 108.883

	    double var_R = var_X *  3.2406 + var_Y * -1.5372 + var_Z * -0.4986;
	    double var_G = var_X * -0.9689 + var_Y *  1.8758 + var_Z *  0.0415;
	    double var_B = var_X *  0.0557 + var_Y * -0.2040 + var_Z *  1.0570;

	    if ( var_R > 0.0031308 )  var_R = 1.055 * Math.pow( var_R, ( 1 / 2.4 ) ) - 0.055;
	    else                      var_R = 12.92 * var_R;
	    if ( var_G > 0.0031308)  var_G = 1.055 * Math.pow( var_G, ( 1 / 2.4 ) ) - 0.055;
	    else                       var_G = 12.92 * var_G;
	    if ( var_B > 0.0031308)  var_B = 1.055 * Math.pow( var_B, ( 1 / 2.4 ) ) - 0.055;
	    else                       var_B = 12.92 * var_B;

	    rgb[0] = var_R * 255;      //R from 0 to 255
	    rgb[1] = var_G * 255;      //G from 0 to 255
	    rgb[2] = var_B * 255;      //B from 0 to 255
	}
	
	/**
	 * L runs from 0 to 100, with Y 100 giving L 100. For black, X+15Y+3Z is 0, so the u and v
	 * ratios are 0/0, which is NaN in double arithmetic.
	 */
	private static double[] XYZ2Luv(double[] xyz)
	{
		double [] luv = new double[3];
	    double var_U = ( 4 * xyz[0] ) / ( xyz[0] + ( 15 * xyz[1] ) + ( 3 * xyz[2] ) );
	    double var_V = ( 9 * xyz[1] ) / ( xyz[0] + ( 15 * xyz[1] ) + ( 3 * xyz[2] ) );
	    double var_Y = xyz[1] / 100;

	    if ( var_Y > 0.008856 ) var_Y = Math.pow( var_Y , ( 1.0 / 3.0 ) );
	    else                        var_Y = ( 7.787 * var_Y ) + ( 16.0 / 116.0 );

	    double ref_X =  95.047;     //Observer= 2°, Illuminant= D65
	    double ref_Y = 100.000;
	    double ref_Z = 108.883;

	    // For this white point, ref_U is about 0.1978 and ref_V about 0.4683.
	    double ref_U = ( 4 * ref_X ) / ( ref_X + ( 15 * ref_Y ) + ( 3 * ref_Z ) );
	    double ref_V = ( 9 * ref_Y ) / ( ref_X + ( 15 * ref_Y ) + ( 3 * ref_Z ) );

	    luv[0] = ( 116.0 * var_Y ) - 16.0;
	    luv[1] = 13.0 * luv[0] * ( var_U - ref_U );
	    luv[2] = 13.0 * luv[0] * ( var_V - ref_V );
	    
	    return luv;
	}
	
	/**
	 * Inverse of XYZ2Luv. Example: L 100 with u and v of 0 gives Y 100, var_U = ref_U and var_V =
	 * ref_V, and X about 95.05. L of 0 makes the u and v divisions by 13*L non-finite.
	 */
	private static void Luv2XYZ(double[] luv, double[] xyz){
		double var_Y = ( luv[0] + 16.0 ) / 116.0;
	    if( Math.pow(var_Y,3) > 0.008856 ) 
	    	var_Y = Math.pow(var_Y,3);
	    else                        
	    	var_Y = ( var_Y - 16.0 / 116.0 ) / 7.787 ;

	    double ref_X =  95.047;     //Observer= 2°, Illuminant= D65
	    double ref_Y = 100.000;
	    double ref_Z = 108.883;

	    double ref_U = ( 4 * ref_X ) / ( ref_X + ( 15 * ref_Y ) + ( 3 * ref_Z ) );
	    double ref_V = ( 9 * ref_Y ) / ( ref_X + ( 15 * ref_Y ) + ( 3 * ref_Z ) );

	    double var_U = luv[1] / ( 13 * luv[0] ) + ref_U;
	    double var_V = luv[2] / ( 13 * luv[0] ) + ref_V;

	    xyz[1] = 100 * var_Y;
	    xyz[0] =  - ( 9 * xyz[1] * var_U ) / ( ( var_U - 4 ) * var_V - var_U * var_V );
	    xyz[2] = ( 9 * xyz[1] - ( 15 * var_V * xyz[1] ) - ( xyz[0] * var_V ) ) / ( 3 * var_V );
	}

	/**
	 * Spatial half-window for the mean shift, giving a 21x21 neighbourhood.
	 */
	private static int rad = 10;
	private static int rad2 = rad * rad;
	/**
	 * Squared colour distance limit, so neighbours count only within a Luv distance of 10.
	 */
	private static double radCol2 = Math.pow(10, 2);

	public static void  filterRGBImage(IplImage grabImage){
		
		double [] rgb = new double[3];
		
		Bitmap returnBitmap = getIplImageAsBitmap(grabImage);
		Bitmap bitmap0 = getIplImageAsBitmap(grabImage);
		
		IntBuffer intBufferCartoon = IntBuffer.allocate(bitmap0.getWidth() * bitmap0.getHeight());
		bitmap0.copyPixelsToBuffer(intBufferCartoon);
		intBufferCartoon.rewind();
		
		IntBuffer intBufferOut = IntBuffer.allocate(bitmap0.getWidth() * bitmap0.getHeight());
		intBufferOut.rewind();
		
		int pixel = 0;
		int width = returnBitmap.getWidth();
		int height = returnBitmap.getHeight();
		
		int[] dims = {width, height, 3};
		
		double [][][] pixelsf = (double[][][]) Array.newInstance(double.class, dims);
        
        for(int j= 0; j < height; j++){
        	for(int i = 0; i < width; i++){
        	}
        }

        while (intBufferOut.position() < intBufferOut.limit()){
			
			pixel = intBufferCartoon.get();
	        int R1 = Color.red(pixel);
	        int G1 = Color.green(pixel);
	        int B1 = Color.blue(pixel);
            
            rgb[0] = R1;
            rgb[1] = G1;
            rgb[2] = B1;
            
            //convert RGB to XYZ, then XYZ to Luv
            double [] xyz = new double[3];
            RGB2XYZ(rgb, xyz);
            double[] luv = XYZ2Luv(xyz);
        }

        // mean shift of every pixel in (x, y, L, u, v) space within a window of radius rad
        for (int y = 0; y < height; y++) {
        	// Mean shift for one pixel. Each pass averages the position and Luv colour of the
        	// window pixels whose colour lies within the radius, then moves the centre to that
        	// average.
        	for (int x = 0; x < width; x++) {
        		int xc = x;
        		int yc = y;
        		double Lc = pixelsf[x][y][0];
        		double uc = pixelsf[x][y][1];
        		double vc = pixelsf[x][y][2];
        		int iters = 0;
        		double shift;
        		do {
        			int xcOld = xc;
        			int ycOld = yc;
        			double LcOld = Lc;
        			double ucOld = uc;
        			double vcOld = vc;
        			float mx = 0;
        			float my = 0;
        			float mL = 0;
        			float mu = 0;
        			float mv = 0;
        			// On the first pass the start pixel itself is at colour distance 0, so num is
        			// at least 1 there.
        			int num = 0;
        			for (int ry = -rad; ry <= rad; ry++) {
        				int y2 = yc + ry;
        				if (y2 >= 0 && y2 < height) {
        					for (int rx = -rad; rx <= rad; rx++) {
        						int x2 = xc + rx;
        						if (x2 >= 0 && x2 < width) {
        							double L2 = pixelsf[x2][y2][0];
        							double u2 = pixelsf[x2][y2][1];
        							double v2 = pixelsf[x2][y2][2];
        							double distL = Lc - L2;
        							double distU = uc - u2;
        							double distV = vc - v2;
        							if (distL * distL + distU * distU + distV * distV <= radCol2) {
        								mx += x2;
        								my += y2;
        								mL += L2;
        								mu += u2;
        								mv += v2;
        								num++;
        							}
        						}
        					}
        				}
        			}
        			double num_ = 1.0 / num;
        			Lc = mL * num_;
        			uc = mu * num_;
        			vc = mv * num_;
        			// Adding 0.5 before the cast rounds non-negative means. For example, 4.6
        			// becomes 5 and 4.4 becomes 4.
        			xc = (int) (mx * num_ + 0.5);
        			yc = (int) (my * num_ + 0.5);
        			int dx = xc - xcOld;
        			int dy = yc - ycOld;
        			double dL = Lc - LcOld;
        			double du = uc - ucOld;
        			double dv = vc - vcOld;
        			// Squared move in both space and colour. The loop stops once it is 3 or less
        			// (for example dx 1, dy 1 and dL 1) or after 100 passes.
        			shift = dx * dx + dy * dy + dL * dL + du * du + dv * dv;
        			iters++;
        		} while (shift > 3 && iters < 100);

        		//convert Luv back to RGB
        		double[] color = new double[3];
        		color[0] = Lc;
        		color[1] = uc;
        		color[2] = vc;
        		double[] xyz = new double[3];
        		Luv2XYZ(color, xyz);
        		XYZ2RGB(xyz, color);
        		int red = (int) color[0];
        		int green = (int) color[1];
        		int blue = (int) color[2];
        	}
        }
	}

	/**
	 * Any FX other than the five effect cases and the two slow-motion cases falls to the default
	 * case and records nothing for that frame.
	 */
	public static void copyMpeg(String videoFile, final String outFile, FX fx, Handler handler, ColorBlend colorBlend) throws FrameRecorder.Exception, FrameGrabber.Exception {

		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(videoFile);
		grabber.start();
		int w = grabber.getImageWidth();
		int h = grabber.getImageHeight();
		File outfile = new File(outFile);

		// The recorder takes the source width and height and a single audio channel.
		FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(outfile, w, h, 1);
		recorder.setVideoCodec(13);
		recorder.setFormat("mp4");
		recorder.setSampleFormat(grabber.getSampleFormat());
		recorder.setSampleRate(44100);
		recorder.setAudioCodec(86018); // AAC
		recorder.setPixelFormat(0); // PIX_FMT_YUV420P
		recorder.setAudioChannels(1);
		recorder.start();

		// Every filtered frame is scaled into this one reused 720x480, 3-channel buffer before its
		// effect is applied.
		CvSize size = cvSize(720, 480);
		IplImage smallImage = cvCreateImage(size, IPL_DEPTH_8U, 3);
		
		int length = grabber.getLengthInFrames();
		int filteredFrames =0, videoFrames=0;
		Frame grabbedFrame = null,recordedFrame = new Frame();
		IplImage grabbedImage;

		while (true) {

			// In the slow-motion modes grab() returns only images. Every other mode uses
			// grabFrame(), whose Frame may carry audio samples with a null image.
			if (fx.compareTo(FX.SLOW_MOTION) == 0 || fx.compareTo(FX.SUPER_SLOW_MOTION) == 0){
				grabbedImage = grabber.grab();
				if (grabbedImage == null) {
					break;
				}
			}
			else {
				grabbedFrame = grabber.grabFrame();
				if (grabbedFrame != null){
				grabbedImage = grabbedFrame.image;
				}
				else{
					break;
				}
			}
			       
			        // Counts every grabbed frame, including audio-only frames outside the
			        // slow-motion modes.
			        videoFrames++;
			        Log.d ("video frames", String.valueOf(videoFrames));
			        	// filteredFrames counts only filtered frames, so in the slow-motion modes
			        	// progress stays at 0 until the final 100 message.
			        	if ( grabbedImage != null && fx != FX.SLOW_MOTION && fx != FX.SUPER_SLOW_MOTION){
			        		// Because this runs once per filtered frame, the logged time is the
			        		// processing time of the previous frame.
			        		logExecElapsedTime("Recording image:" + filteredFrames + "/" + length);
			        		cvResize(grabbedImage, smallImage, CV_INTER_LINEAR);
			        		filteredFrames++;
			        	}
			        	
			        	switch (fx) {

			        	case GRAY:
				        	IplImage effectImage = getGrayIplImage(smallImage);
				        	// For an audio-only frame, the effect still runs on the previous
				        	// contents of smallImage but is discarded. The recorded frame then
				        	// carries only that frame's samples.
				        	if (grabbedImage == null) {
				        		effectImage = grabbedFrame.image;
				        	}
				        	recordedFrame.image = effectImage;
				        	// recordedFrame is reused for every frame, so both of its fields are
				        	// reassigned before each record.
				        	recordedFrame.samples = grabbedFrame.samples;
				        	// Copying the grabber's timestamp keeps the recorded video and audio
				        	// aligned with the source.
				        	recorder.setTimestamp(grabber.getTimestamp());
				        	recorder.record(recordedFrame);
						break;
	
			        	case CANNY:
				        	effectImage = getCannyIplImage(smallImage, false);
				        	if (grabbedImage == null) {
				        		effectImage = grabbedFrame.image;
				        	}
				        	recordedFrame.image = effectImage;
				        	recordedFrame.samples = grabbedFrame.samples;
				        	recorder.setTimestamp(grabber.getTimestamp());
				        	recorder.record(recordedFrame);
						break;
	
			        	case CANNY_INV:
				        	effectImage = getCannyIplImage(smallImage, true);
				        	if (grabbedImage == null) {
				        		effectImage = grabbedFrame.image;
				        	}
				        	recordedFrame.image = effectImage;
				        	recordedFrame.samples = grabbedFrame.samples;
				        	recorder.setTimestamp(grabber.getTimestamp());
				        	recorder.record(recordedFrame);
						break;
	
			        	case PENCIL:
				        	effectImage = getPencilSketchImage(smallImage, colorBlend , 11,11, 0, 0);
				        	if (grabbedImage == null) {
				        		effectImage = grabbedFrame.image;
				        	}
				        	recordedFrame.image = effectImage;
				        	recordedFrame.samples = grabbedFrame.samples;
				        	recorder.setTimestamp(grabber.getTimestamp());
				        	recorder.record(recordedFrame);
						break;
						
			        	case SLOW_MOTION:
				        	// Each image is written twice, doubling the number of video frames.
				        	// SUPER_SLOW_MOTION below writes it three times.
				        	recorder.record(grabbedImage);
				        	recorder.record(grabbedImage);
						break;
						
			        	case SUPER_SLOW_MOTION:
				        	recorder.record(grabbedImage);
				        	recorder.record(grabbedImage);
				        	recorder.record(grabbedImage);
						break;
	
				        default:
				        	break;
			        	}
				        
				        if (handler != null){
				        	Message handlerMsg = handler.obtainMessage();
				        	handlerMsg.what = VideoMakerService.UPDATE_PROGRESS;
				        	// Integer percentage, for example 50 filtered frames of length 200 give 25. A
				        	// length of 0 would throw ArithmeticException.
				        	handlerMsg.arg1 = filteredFrames * 100/length;
				        	handler.sendMessage(handlerMsg);
			        	}
      }

		// Frees the resize buffer, then stops and releases both the grabber and the recorder.
		if (smallImage != null) {
			cvReleaseImage(smallImage);
		}
		grabber.stop();
		recorder.stop();
		grabber.release();
		recorder.release();
		// Sends a final 100 once the file is complete, because the per-frame percentages need not
		// reach it.
		if (handler != null) {
			Message handlerMsg = handler.obtainMessage();
			handlerMsg.what = VideoMakerService.UPDATE_PROGRESS;
			handlerMsg.arg1 = 100;
			handler.sendMessage(handlerMsg);
		}
	}
	
	/**
	 * Draws red, anti-aliased text onto a new transparent bitmap sized from MainActivity's HD
	 * dimensions. Null or empty text is replaced by an empty string before it is measured.
	 */
	public static Bitmap drawTextToBitmap(Context gContext, int gResId, String gText) {
		  
		if (TextUtils.isEmpty(gText))
			gText = "";
		
		  Resources resources = gContext.getResources();
		  float scale = resources.getDisplayMetrics().density;
		  Bitmap bitmap = Bitmap.createBitmap(MainActivity.imageHDWidth,MainActivity.imageHDHeight, Config.ARGB_8888);
	      Canvas canvas = new Canvas(bitmap);
	  
	      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	  
	      paint.setColor(Color.RED);
	      // text size in pixels
	      paint.setTextSize((int) (10 * scale));
	      
	      Rect bounds = new Rect();
	      paint.getTextBounds(gText, 0, gText.length(), bounds);
	      // The baseline sits one text height plus 2 px from the top, so the glyphs start about 2
	      // px below the edge.
	      canvas.drawText(gText, 2, bounds.height()+2, paint);
	  
	      return bitmap;
	}
	
	/**
	 * Reads a millisecond count as a decimal string, with null or empty meaning 0. Non-numeric
	 * text, or a value above the int range, throws NumberFormatException. Example: "3723000" gives
	 * 1 hour, then 123000 ms gives 2 minutes, then 3000 ms gives 3 seconds, which prints as
	 * 01:02:03.
	 */
	public static String durationToString(String length) {
		
		if (TextUtils.isEmpty(length))
			length = "0";
		
		int hours = Integer.parseInt(length) / oneHour;
		int mins = (Integer.parseInt(length) - hours * oneHour) / oneMin;
		int secs = (Integer.parseInt(length) - hours * oneHour - mins * oneMin)
				/ oneSec;

		return String.format(pattern, hours, mins, secs);
	}
	
	/**
	 * Sets each video's locationDistance to its distance in metres from the first video's
	 * location, so the first entry gets 0. The list order is unchanged. An empty list throws at
	 * get(0).
	 */
	public static void sortByLocation(List<LiveThumbVideo> videos){
		// The retriever gives ISO 6709, such as "+37.4220-122.0841/", maybe with an altitude
		// after the longitude. Each sign starts a number, so this keeps the latitude and the
		// longitude apart with a space; the cached "0-0" reads as 0 and -0.
		String latitudeLongitude = "^([+-]?[0-9.]+)([+-][0-9.]+).*$";
		
		double sLatitude = 0.0, sLongitude = 0.0;
		double eLatitude = 0.0, eLongitude = 0.0;
		float [] results = new float[3];
		
		LiveThumbVideo sVideo = videos.get(0);
		for (LiveThumbVideo eVideo : videos) {
			StringTokenizer st = new StringTokenizer(sVideo.getLocation().replaceAll(latitudeLongitude, "$1 $2"), " ");

			while (st.hasMoreElements()) {
				// Double.parseDouble accepts the leading plus sign. Text that the pattern does not
				// split yields a single token, and the second nextElement() then throws
				// NoSuchElementException.
				sLatitude = Double.parseDouble((String) st.nextElement());
				sLongitude = Double.parseDouble((String) st.nextElement());
			}
			
			String eLocation = eVideo.getLocation();
			if (eLocation == null)
				eVideo.locationDistance = Float.MAX_VALUE;
			else {
				
					st = new StringTokenizer(eLocation.replaceAll(latitudeLongitude, "$1 $2"), " ");
					
					while (st.hasMoreElements()) {
						eLatitude = Double.parseDouble((String) st.nextElement());
						eLongitude = Double.parseDouble((String) st.nextElement());
					}
			
			// distanceBetween writes the distance in metres to results[0], and the bearings to the
			// other two slots.
			Location.distanceBetween(sLatitude, sLongitude, eLatitude, eLongitude, results);
			eVideo.locationDistance = results[0];
			}
		}

	}
	
	/**
	 * Opens the file only to read its length. If a FrameGrabber.Exception occurs, the stack trace
	 * is printed and 0 is returned.
	 */
	public static long getLengthInTime(String videoFile){
		long length = 0;
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(videoFile);
		try {
			grabber.start();
			length = grabber.getLengthInTime();
			grabber.stop();
			grabber.release();
		} catch (FrameGrabber.Exception e) {
			e.printStackTrace();
		}
		
		return length;
	}
	
	public static IplImage getThumbnail(String videoFilePath){
		
		IplImage thumbnail = null;
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(videoFilePath);
		try {
			grabber.start();
			int length = grabber.getLengthInFrames();
			// Seeks to the middle frame, for example frame 150 of 301.
			grabber.setFrameNumber(length / 2);
			thumbnail = grabber.grab();
			
	       	// mkdir creates only the last directory level, so appDirectory itself must already
	       	// exist.
	       	if (!(new File(MainActivity.appDirectory + "/tmp").exists())) {
	    		new File(MainActivity.appDirectory + "/tmp").mkdir();
	    	}
	       	
	       	// Each call overwrites this one temporary JPEG. Decoding it back gives an ARGB_8888
	       	// bitmap at the frame's size.
	       	cvSaveImage(MainActivity.appDirectory + "/tmp/video_thumb_tmp.jpg", thumbnail);
	       	Bitmap selectedImage = BitmapFactory.decodeFile(MainActivity.appDirectory + "/tmp/video_thumb_tmp.jpg");

	       	// Both images match the decoded bitmap's size. The 4-channel one takes its RGBA bytes,
	       	// and the 3-channel one receives the BGR result that replaces the grabbed frame.
	       	IplImage mRgba = IplImage.create(selectedImage.getWidth(), selectedImage.getHeight(), IPL_DEPTH_8U, 4);
	       	IplImage mBgr = IplImage.create(selectedImage.getWidth(),selectedImage.getHeight(), IPL_DEPTH_8U, 3);
	       	cvCvtColor(copyBitmapToIplImage(selectedImage, mRgba), mBgr, CV_RGBA2BGR);
	       	thumbnail  = mBgr;
			
			grabber.stop();
			grabber.release();
			
		} catch (FrameGrabber.Exception e) {
			e.printStackTrace();
			// If a failure happens before the grab, null is returned. A later failure returns
			// whichever image was assigned last.
			try {
				grabber.release();
			} catch (FrameGrabber.Exception e2) {
				e2.printStackTrace();
			}
		}
		
		return thumbnail;
	}
	
	/**
	 * The weights sum to 0, so flat areas turn black and only local changes stay visible.
	 */
	static double[][] embossConfig = new double[][] { 
		{ -1, 0, -1 }, 
		{ 0, 4, 0 },
		{ -1, 0, -1 } };
	
	/**
	 * Allocates an 8-bit, 3-channel output, so src must match that format. The result of
	 * ConvolutionMatrix.applyConfig is used as the kernel, with anchor (-1, -1) centring it on
	 * each pixel.
	 */
	public static IplImage applyEmbossEffect(IplImage src) {
		IplImage embossedImage = IplImage.create(src.width(), src.height(),
				IPL_DEPTH_8U, 3);
		
		CvMat emboss = ConvolutionMatrix.applyConfig(embossConfig);
		
		cvFilter2D(src, embossedImage, emboss, cvPoint(-1,-1));
		
		return embossedImage;
	}
	
	/**
	 * The weights sum to 1, so flat areas keep their values while the diagonal weights lift edges
	 * on one side and darken them on the other.
	 */
	static double[][] embossCartonConfig = new double[][] { 
		{ -2, 0, -1 }, 
		{ -1, 1, 1 },
		{ 0, 1, 2 } };
	
	public static IplImage applyEmbossCartonEffect(IplImage src) {
		IplImage embossedCartonImage = IplImage.create(src.width(), src.height(),
				IPL_DEPTH_8U, 3);
		
		CvMat emboss = ConvolutionMatrix.applyConfig(embossCartonConfig);
		
		cvFilter2D(src, embossedCartonImage, emboss, cvPoint(-1,-1));
		
		return embossedCartonImage;
	}
	
	/**
	 * The weights sum to 0 and respond to horizontal brightness change. The 8-bit output clips
	 * negative responses to 0, so only edges of one direction show.
	 */
	static double[][] sobelConfig = new double[][] { 
		{ 1, 0, -1 }, 
		{ 2, 0, -2 },
		{ 1, 0, -1 } };
	
	public static IplImage applySobelEffect(IplImage src) {
		IplImage sobeledImage = IplImage.create(src.width(), src.height(),
				IPL_DEPTH_8U, 3);
		
		CvMat sobel = ConvolutionMatrix.applyConfig(sobelConfig);
		
		cvFilter2D(src, sobeledImage, sobel, cvPoint(-1,-1));
		
		return sobeledImage;
	}
	
	/**
	 * The weights sum to 1, so flat areas are unchanged while each pixel is pushed away from its
	 * four neighbours.
	 */
	static double[][] sharpenConfig = new double[][] { 
		{ 0, -1, 0 }, 
		{ -1, 5, -1 },
		{ 0, -1, 0 } };
	
	public static IplImage applySharpenEffect(IplImage src) {
		IplImage sharpenedImage = IplImage.create(src.width(), src.height(),
				IPL_DEPTH_8U, 3);
		
		CvMat sharpen = ConvolutionMatrix.applyConfig(sharpenConfig);
		
		cvFilter2D(src, sharpenedImage, sharpen, cvPoint(-1,-1));
		
		return sharpenedImage;
	}
	
	/**
	 * The kernel gives 2*centre - 2*upper-left. For example, a centre of 120 with an upper-left of
	 * 100 gives 40, and flat areas give 0.
	 */
	public static IplImage applyEngraveEffect(IplImage src) {
		
		IplImage engravedImage = IplImage.create(src.width(), src.height(),
				IPL_DEPTH_8U, 3);
		
		CvMat engraverKernel = CvMat.create(3, 3, CV_32FC1);
		
		// Every entry is set to 0 first, so only the two weights set below are non-zero.
		for (int x= 0; x < 3; x++)
			for  (int y = 0; y < 3; y++)
		engraverKernel.put(x,y, 0.0);
		engraverKernel.put(0, 0, -2.0);
		engraverKernel.put(1, 1, 2.0);
		
		cvFilter2D(src, engravedImage, engraverKernel, cvPoint(-1,-1));
		return engravedImage;
	}

	/**
	 * copyMpeg acts on GRAY, CANNY, CANNY_INV, PENCIL and the two slow-motion values. The blend
	 * names here are a separate type from ColorBlend.
	 */
	public enum FX {
		NONE, ENGRAVE, SOBEL, EMBOSS, EMBOSS_CARTON, SHARPEN, ROTATE_90, ROTATE_180, ROTATE_270, ZOOM, ZOOM_TL, ZOOM_ML, ZOOM_BL, ZOOM_TM, ZOOM_MM, ZOOM_BM, ZOOM_TR, ZOOM_MR, ZOOM_BR, GRAY, CANNY, CANNY_INV, PENCIL, SLOW_MOTION, SUPER_SLOW_MOTION, 
		VIVID_LIGHT, COLOR_BURN, BLEND_ADD, COLOR_DODGE, LINEAR_LIGHT,GLOW, REFLECT
	}
	
	/**
	 * Selects the per-channel formula in getPencilSketchBitmap, where every constant has its own
	 * case.
	 */
	public enum ColorBlend {
		VIVID_LIGHT, COLOR_BURN, BLEND_ADD, COLOR_DODGE, LINEAR_LIGHT, GLOW, REFLECT
	}
}
