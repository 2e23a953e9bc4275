package com.gallalio.android.Encoder;

import android.media.MediaCodec;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The part every encoder shares: it joins the muxer when built, runs its codec on a thread of its
 * own while recording, hands the codec's output to the muxer, and on stop sends end of stream,
 * drains, releases the codec and tells the muxer and the listener that it has stopped.
 */
public abstract class MediaEncoder implements Runnable {
	private static final String TAG = "MediaEncoder";
	protected static final long TIMEOUT_USEC = 10000;

	public interface MediaEncoderListener {
		void onPrepared(MediaEncoder encoder);

		void onStopped(MediaEncoder encoder);
	}

	protected final MediaMuxerWrapper muxer;
	protected final MediaEncoderListener listener;
	protected MediaCodec mediaCodec;
	protected volatile boolean isCapturing = false;
	private volatile boolean requestStop = false;
	private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	private int trackIndex = -1;
	private long lastPtsUs = 0;

	protected MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
		this.muxer = muxer;
		this.listener = listener;
		muxer.addEncoder(this);
	}

	/**
	 * Creates and starts the codec, then calls the listener's onPrepared.
	 */
	abstract void prepare() throws IOException;

	/**
	 * Gives the codec the next input, waiting briefly for it; called over and over while
	 * recording.
	 */
	protected abstract void feed() throws InterruptedException;

	protected void onThreadStart() {
	}

	protected void onThreadEnd() {
	}

	void startRecording() {
		isCapturing = true;
		new Thread(this, getClass().getSimpleName()).start();
	}

	void stopRecording() {
		requestStop = true;
	}

	@Override
	public void run() {
		try {
			onThreadStart();
			while (!requestStop) {
				feed();
				drain(false);
			}
			isCapturing = false;
			encode(null, 0, getPtsUs());
			drain(true);
		} catch (Exception e) {
			Log.e(TAG, "encoder stopped on error", e);
		} finally {
			isCapturing = false;
			onThreadEnd();
			release();
		}
	}

	/**
	 * Queues one input buffer; null data queues the end of stream.
	 */
	protected void encode(byte[] data, int length, long ptsUs) {
		int index = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
		if (index < 0) return;
		if (data == null) {
			mediaCodec.queueInputBuffer(index, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			return;
		}
		ByteBuffer input = mediaCodec.getInputBuffer(index);
		input.clear();
		input.put(data, 0, length);
		mediaCodec.queueInputBuffer(index, 0, length, ptsUs, 0);
	}

	/**
	 * Takes what the codec has ready; at the end, until the end of stream comes out.
	 */
	private void drain(boolean untilEndOfStream) {
		int idle = 0;
		while (true) {
			int index = mediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
			if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (!untilEndOfStream || ++idle > 100) return;
			} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				trackIndex = muxer.addTrack(mediaCodec.getOutputFormat());
			} else if (index >= 0) {
				ByteBuffer output = mediaCodec.getOutputBuffer(index);
				boolean config = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
				if (!config && bufferInfo.size > 0 && trackIndex >= 0) {
					muxer.writeSampleData(trackIndex, output, bufferInfo);
				}
				mediaCodec.releaseOutputBuffer(index, false);
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
			}
		}
	}

	private void release() {
		try {
			mediaCodec.stop();
			mediaCodec.release();
		} catch (Exception e) {
			Log.e(TAG, "codec release failed", e);
		}
		mediaCodec = null;
		// One lock for every encoder of this muxer, so the listener sees the stops one at a time,
		// each after the muxer has counted it.
		synchronized (muxer) {
			muxer.stop();
			if (listener != null) listener.onStopped(this);
		}
	}

	/**
	 * Presentation time from the clock, never going back.
	 */
	protected long getPtsUs() {
		long ptsUs = System.nanoTime() / 1000L;
		if (ptsUs <= lastPtsUs) ptsUs = lastPtsUs + 1;
		lastPtsUs = ptsUs;
		return ptsUs;
	}
}
