/*
 * Captures mono 16-bit PCM from the microphone and feeds it to an AAC-LC MediaCodec at 64 kbit/s.
 * prepare builds and starts the codec and opens the AudioRecord; it throws IOException if the
 * recorder did not initialize. After that, the base class's encoder thread calls onThreadStart
 * once, then feed over and over, then onThreadEnd. So audioRecord is created on the caller's
 * thread but started, read and released on the encoder thread, and prepare must run before
 * recording starts.
 */
package com.gallalio.android.Encoder;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;

/**
 * AAC from the microphone: 44.1 kHz, mono, 16 bit, read by the encoder's own thread while
 * recording.
 */
public class MediaAudioEncoder extends MediaEncoder {
	private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
	private static final int SAMPLE_RATE = 44100;
	private static final int BIT_RATE = 64000;
	/**
	 * At 2 bytes per 16-bit mono sample, the read buffer below is 1024 × 2 = 2048 bytes, about 23
	 * ms of sound at 44100 Hz.
	 */
	private static final int SAMPLES_PER_FRAME = 1024;

	private AudioRecord audioRecord;
	/**
	 * Reused for every read, which is possible because encode copies the bytes into a codec input
	 * buffer before the next read.
	 */
	private final byte[] samples = new byte[SAMPLES_PER_FRAME * 2];

	public MediaAudioEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
		super(muxer, listener);
	}

	// The caller checks RECORD_AUDIO before recording starts.
	@SuppressLint("MissingPermission")
	@Override
	void prepare() throws IOException {
		// The channel count of 1 matches the CHANNEL_IN_MONO mask and the recorder below.
		MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
		format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
		mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
		mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		mediaCodec.start();

		// getMinBufferSize returns a negative error code when it cannot give a size; the max below
		// then falls back to 2048 × 4 = 8192 bytes.
		int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, samples.length) * 4);
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			audioRecord.release();
			audioRecord = null;
			throw new IOException("microphone unavailable");
		}
		if (listener != null) listener.onPrepared(this);
	}

	@Override
	protected void onThreadStart() {
		audioRecord.startRecording();
	}

	@Override
	protected void feed() {
		// Returns the number of bytes read, or a negative error code; nothing is queued on zero or
		// an error, and the loop goes on to drain.
		int read = audioRecord.read(samples, 0, samples.length);
		if (read > 0) encode(samples, read, getPtsUs());
	}

	@Override
	protected void onThreadEnd() {
		// stop throws IllegalStateException if the recorder never started, so it is swallowed to
		// let release still run.
		try {
			audioRecord.stop();
		} catch (IllegalStateException ignored) {
		}
		audioRecord.release();
	}
}
