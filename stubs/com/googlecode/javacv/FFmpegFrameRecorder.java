/*
 * Stand-in for the old JavaCV API (com.googlecode.javacv), which no registry serves: only the
 * members this app calls, handed on to Bytedeco's FFmpegFrameRecorder. Codec numbers are those
 * of the FFmpeg the app was written for; pictures are IplImages of 1 (gray), 3 (BGR) or 4
 * (BGRA) channels.
 */
package com.googlecode.javacv;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_MPEG4;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

import org.bytedeco.javacv.OpenCVFrameConverter;

import java.io.File;

public class FFmpegFrameRecorder extends FrameRecorder {
	/** MPEG-4's number before FFmpeg dropped a codec below it. */
	private static final int OLD_CODEC_ID_MPEG4 = 13;

	private final org.bytedeco.javacv.FFmpegFrameRecorder recorder;
	private final OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();

	public FFmpegFrameRecorder(File file, int imageWidth, int imageHeight, int audioChannels) {
		recorder = new org.bytedeco.javacv.FFmpegFrameRecorder(file, imageWidth, imageHeight, audioChannels);
	}

	public void setVideoCodec(int videoCodec) {
		recorder.setVideoCodec(videoCodec == OLD_CODEC_ID_MPEG4 ? AV_CODEC_ID_MPEG4 : videoCodec);
	}

	public void setAudioCodec(int audioCodec) {
		recorder.setAudioCodec(audioCodec);
	}

	public void setFormat(String format) {
		recorder.setFormat(format);
	}

	public void setSampleFormat(int sampleFormat) {
		recorder.setSampleFormat(sampleFormat);
	}

	public void setSampleRate(int sampleRate) {
		recorder.setSampleRate(sampleRate);
	}

	public void setPixelFormat(int pixelFormat) {
		recorder.setPixelFormat(pixelFormat);
	}

	public void setAudioChannels(int audioChannels) {
		recorder.setAudioChannels(audioChannels);
	}

	public void setTimestamp(long timestamp) {
		recorder.setTimestamp(timestamp);
	}

	public void start() throws Exception {
		try {
			recorder.start();
		} catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	public void stop() throws Exception {
		try {
			recorder.stop();
		} catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	public void release() throws Exception {
		try {
			recorder.release();
		} catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	public void record(IplImage image) throws Exception {
		try {
			recorder.record(converter.convert(image));
		} catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
			throw new Exception(e.getMessage(), e);
		}
	}

	/** Records the frame's picture and then its samples, whichever it holds. */
	public void record(Frame frame) throws Exception {
		if (frame.image != null) {
			record(frame.image);
		}
		if (frame.samples != null) {
			int[] format = Frame.AUDIO_FORMATS.get(frame.samples);
			try {
				recorder.recordSamples(format == null ? 0 : format[0], format == null ? 0 : format[1], frame.samples);
			} catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
				throw new Exception(e.getMessage(), e);
			}
		}
	}
}
