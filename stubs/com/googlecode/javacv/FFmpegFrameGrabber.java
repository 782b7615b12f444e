/*
 * Stand-in for the old JavaCV API (com.googlecode.javacv), which no registry serves: only the
 * members this app calls, handed on to Bytedeco's FFmpegFrameGrabber. Pictures come as BGR
 * IplImages that stay valid until the next grab.
 */
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

import org.bytedeco.javacv.OpenCVFrameConverter;

import java.io.File;

public class FFmpegFrameGrabber extends FrameGrabber {
	private final org.bytedeco.javacv.FFmpegFrameGrabber grabber;
	private final OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();

	public FFmpegFrameGrabber(File file) {
		this(file.getAbsolutePath());
	}

	/** Samples come in the decoder's own format, which getSampleFormat tells. */
	public FFmpegFrameGrabber(String filename) {
		grabber = new org.bytedeco.javacv.FFmpegFrameGrabber(filename);
		grabber.setSampleMode(org.bytedeco.javacv.FrameGrabber.SampleMode.RAW);
	}

	public void start() throws Exception {
		try {
			grabber.start();
		} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	public void stop() throws Exception {
		try {
			grabber.stop();
		} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	public void release() throws Exception {
		try {
			grabber.release();
		} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	/** The next picture of the video, or null at its end. */
	public IplImage grab() throws Exception {
		try {
			return toIplImage(grabber.grabImage());
		} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	/** The next picture or run of samples, or null at the end. */
	public Frame grabFrame() throws Exception {
		try {
			org.bytedeco.javacv.Frame grabbed = grabber.grabFrame();
			if (grabbed == null) {
				return null;
			}
			Frame frame = new Frame();
			frame.image = toIplImage(grabbed.image != null ? grabbed : null);
			frame.samples = grabbed.samples;
			if (grabbed.samples != null) {
				Frame.AUDIO_FORMATS.put(grabbed.samples, new int[] { grabbed.sampleRate, grabbed.audioChannels });
			}
			return frame;
		} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	private IplImage toIplImage(org.bytedeco.javacv.Frame frame) {
		return frame == null ? null : new IplImage(converter.convert(frame));
	}

	public void setFrameNumber(int frameNumber) throws Exception {
		try {
			grabber.setVideoFrameNumber(frameNumber);
		} catch (org.bytedeco.javacv.FrameGrabber.Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	public void setFrameRate(double frameRate) {
		grabber.setFrameRate(frameRate);
	}

	public double getFrameRate() {
		return grabber.getFrameRate();
	}

	public int getLengthInFrames() {
		return grabber.getLengthInFrames();
	}

	public long getLengthInTime() {
		return grabber.getLengthInTime();
	}

	public long getTimestamp() {
		return grabber.getTimestamp();
	}

	public int getImageWidth() {
		return grabber.getImageWidth();
	}

	public int getImageHeight() {
		return grabber.getImageHeight();
	}

	public int getSampleFormat() {
		return grabber.getSampleFormat();
	}
}
