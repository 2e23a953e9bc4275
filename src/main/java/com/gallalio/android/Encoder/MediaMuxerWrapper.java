/*
 * Collects the encoders as they are constructed and fans prepare, startRecording and stopRecording
 * out to them, in the order they were added. Every method that encoder threads call is
 * synchronized on the wrapper, so trackCount, stoppedCount and started are shared safely. The
 * muxer starts only when trackCount reaches the number of registered encoders, so every encoder
 * must be built before any codec reports its output format. Teardown runs on the last stop.
 */
package com.gallalio.android.Encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * An MPEG-4 MediaMuxer shared by the encoders: it starts once every encoder has added its track,
 * and stops and is released when the last encoder stops.
 */
public class MediaMuxerWrapper {
	private static final String TAG = "MediaMuxerWrapper";

	private final MediaMuxer mediaMuxer;
	/**
	 * Set only by the descriptor constructor; for a path it stays null, and nothing is closed at
	 * teardown.
	 */
	private ParcelFileDescriptor fileDescriptor;
	private final List<MediaEncoder> encoders = new ArrayList<>();
	private int trackCount = 0;
	private int stoppedCount = 0;
	private boolean started = false;

	public MediaMuxerWrapper(String path) throws IOException {
		mediaMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	public MediaMuxerWrapper(ParcelFileDescriptor fd) throws IOException {
		mediaMuxer = new MediaMuxer(fd.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		fileDescriptor = fd;
	}

	synchronized void addEncoder(MediaEncoder encoder) {
		encoders.add(encoder);
	}

	public void prepare() throws IOException {
		for (MediaEncoder encoder : encoders) encoder.prepare();
	}

	public void startRecording() {
		for (MediaEncoder encoder : encoders) encoder.startRecording();
	}

	public void stopRecording() {
		for (MediaEncoder encoder : encoders) encoder.stopRecording();
	}

	synchronized int addTrack(MediaFormat format) {
		int track = mediaMuxer.addTrack(format);
		// With an audio and a video encoder, the first addTrack returns its index and leaves the
		// muxer unstarted; the second one starts it.
		if (++trackCount == encoders.size()) {
			mediaMuxer.start();
			started = true;
		}
		return track;
	}

	/**
	 * Samples that come before every track is added are dropped.
	 */
	synchronized void writeSampleData(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info) {
		if (started) mediaMuxer.writeSampleData(trackIndex, data, info);
	}

	synchronized void stop() {
		// With two encoders, the first call only counts; the second stops and releases the muxer.
		if (++stoppedCount < encoders.size()) return;
		try {
			// A muxer that never started is not stopped, but it is released all the same.
			if (started) mediaMuxer.stop();
		} catch (Exception e) {
			Log.e(TAG, "muxer stop failed", e);
		}
		mediaMuxer.release();
		started = false;
		if (fileDescriptor != null) {
			try {
				fileDescriptor.close();
			} catch (IOException e) {
				Log.e(TAG, "file close failed", e);
			}
		}
	}
}
