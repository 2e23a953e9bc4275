package com.gallalio.android.Encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;

/**
 * H.264 from I420 frames. putFrameI420 keeps a copy of the newest frame; the encoder thread takes
 * it from there, so a frame that comes while the codec is busy replaces the one waiting.
 */
public class MediaVideoEncoder extends MediaEncoder {
	private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
	private static final int FRAME_RATE = 30;

	private final int width;
	private final int height;
	private final Object frameSync = new Object();
	private byte[] pendingFrame;
	private byte[] encodingFrame;
	private boolean hasFrame = false;

	public MediaVideoEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int width, int height) {
		super(muxer, listener);
		this.width = width;
		this.height = height;
	}

	@Override
	void prepare() throws IOException {
		MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
		format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (0.25f * FRAME_RATE * width * height));
		format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
		mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		mediaCodec.start();
		if (listener != null) listener.onPrepared(this);
	}

	/**
	 * Takes a frame of the size the encoder was made for; other sizes are skipped.
	 */
	public void putFrameI420(byte[] yuv, int width, int height) {
		if (!isCapturing || width != this.width || height != this.height) return;
		int length = width * height * 3 / 2;
		synchronized (frameSync) {
			if (pendingFrame == null) pendingFrame = new byte[length];
			System.arraycopy(yuv, 0, pendingFrame, 0, length);
			hasFrame = true;
			frameSync.notifyAll();
		}
	}

	@Override
	protected void feed() throws InterruptedException {
		synchronized (frameSync) {
			if (!hasFrame) frameSync.wait(TIMEOUT_USEC / 1000);
			if (!hasFrame) return;
			// Swapped, so the next frame can be copied in while this one is encoded.
			byte[] frame = pendingFrame;
			pendingFrame = encodingFrame;
			encodingFrame = frame;
			hasFrame = false;
		}
		encode(encodingFrame, encodingFrame.length, getPtsUs());
	}
}
