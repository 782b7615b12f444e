/*
 * Encodes a small MPEG-4 clip in an MP4 container at 160 by 120 and 15 frames per second: coloured
 * vertical bars that slide along from frame to frame and, when sound is asked for, a mono AAC tone
 * at 440 Hz. Each picture is followed by exactly one frame's worth of samples, so sound and video
 * stay the same length.
 */
package com.belvatra;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_AAC;
import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_MPEG4;

import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/** Makes the small test videos: moving colour bars, with a tone when asked. */
public class Videos {
	public static final int WIDTH = 160;
	public static final int HEIGHT = 120;
	public static final int FPS = 15;

	public static File make(File file, int frames, boolean sound) throws Exception {
		file.getParentFile().mkdirs();
		FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, WIDTH, HEIGHT, sound ? 1 : 0);
		recorder.setFormat("mp4");
		recorder.setVideoCodec(AV_CODEC_ID_MPEG4);
		recorder.setFrameRate(FPS);
		if (sound) {
			recorder.setAudioCodec(AV_CODEC_ID_AAC);
			recorder.setSampleRate(44100);
		}
		recorder.start();
		Frame frame = new Frame(WIDTH, HEIGHT, Frame.DEPTH_UBYTE, 3);
		ByteBuffer pixels = (ByteBuffer) frame.image[0];
		for (int n = 0; n < frames; n++) {
			for (int y = 0; y < HEIGHT; y++) {
				for (int x = 0; x < WIDTH; x++) {
					// Bars are 20 pixels wide, cycle through four colours and shift 4 pixels per
					// frame; at x = 0 and n = 5, (0 + 20) / 20 gives bar 1.
					int bar = ((x + 4 * n) / 20) % 4;
					int i = y * frame.imageStride + 3 * x;
					// Bytes go in BGR order: bar 1 is full blue, bar 2 full green and bar 3 full
					// red, and bar 0 stays dark with green rising down the rows, 30 + y reaching
					// at most 149, so it never wraps.
					pixels.put(i, (byte) (bar == 1 ? 255 : 30));
					pixels.put(i + 1, (byte) (bar == 2 ? 255 : 30 + y));
					pixels.put(i + 2, (byte) (bar == 3 ? 255 : 60));
				}
			}
			recorder.record(frame);
			if (sound) {
				// 44100 / 15 is 2940 samples, one frame's length of audio.
				ShortBuffer tone = ShortBuffer.allocate(44100 / FPS);
				for (int s = 0; s < tone.capacity(); s++) {
					// The sample index carries on across frames (n times 2940 plus s), so the sine
					// stays continuous; its amplitude of 8000 is well inside the range of a short.
					tone.put(s, (short) (8000 * Math.sin(2 * Math.PI * 440 * (n * tone.capacity() + s) / 44100)));
				}
				recorder.recordSamples(44100, 1, tone);
			}
		}
		recorder.stop();
		recorder.release();
		return file;
	}
}
