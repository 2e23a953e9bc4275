/*
 * Records audio and optional video by wiring a MediaMuxerWrapper to one audio encoder and, when
 * both dimensions allow, one video encoder, all sharing one listener. Either open builds the
 * muxer, creates the encoders, then prepares and starts recording; putFrame feeds I420 frames
 * while open. close stops the muxer and clears the encoders, and the listener reports completion
 * only after every prepared encoder has stopped.
 */
package com.gallalio.android.Encoder;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.documentfile.provider.DocumentFile;

public class AVWriter {
	public interface ClosedCallback {
		public void closedCallback();
	}

	private ClosedCallback callback;

	private MediaMuxerWrapper muxerWrapper;
	private MediaVideoEncoder videoEncoder;
	private MediaAudioEncoder audioEncoder;

	private String recordFileName;

	private boolean bOpened = false;

	private Context context;

	private DocumentFile file;

	public AVWriter(Context context) {
		this.context = context;
	}

	public boolean open(String recordFileName, int cxVideo, int cyVideo) {
		this.recordFileName = recordFileName;
		this.bOpened = false;

		try {
			muxerWrapper = new MediaMuxerWrapper(this.recordFileName);

			// A zero width or height skips the video encoder, so 0x480 records audio only.
			if (cxVideo * cyVideo > 0) {
				videoEncoder = new MediaVideoEncoder(muxerWrapper, mMediaEncoderListener, cxVideo, cyVideo);
			}

			audioEncoder = new MediaAudioEncoder(muxerWrapper, mMediaEncoderListener);

			// The encoders are built around the muxer first, so prepare and startRecording run
			// with them attached.
			muxerWrapper.prepare();

			muxerWrapper.startRecording();

			this.bOpened = true;

			return true;
		}
		catch (Exception e) {
			e.printStackTrace();

			return false;
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	public boolean open(Context context, DocumentFile file, int cxVideo, int cyVideo) {
		this.recordFileName = file.getName();
		this.file = file;
		this.bOpened = false;

		ParcelFileDescriptor fd = null;
		try {
			// The descriptor passes to the muxer on success; only the failure path below closes it
			// here.
			fd = context.getContentResolver().openFileDescriptor(file.getUri(), "rw");

			if (fd == null) {
				return false;
			}

			muxerWrapper = new MediaMuxerWrapper(fd);

			if (cxVideo * cyVideo > 0) {
				videoEncoder = new MediaVideoEncoder(muxerWrapper, mMediaEncoderListener, cxVideo, cyVideo);
			}

			audioEncoder = new MediaAudioEncoder(muxerWrapper, mMediaEncoderListener);

			muxerWrapper.prepare();

			muxerWrapper.startRecording();

			this.bOpened = true;

			return true;
		}
		catch (Exception e) {
			e.printStackTrace();

			try {
				if (fd != null) fd.close();
			}
			catch (Exception ignored) {
			}

			return false;
		}
	}

	/**
	 * Frames are dropped when no video encoder exists, either because the writer is audio-only or
	 * because it has been closed.
	 */
	public void putFrame(byte[] yuv, int width, int height) {
		// local copy: close() may clear the field from another thread
		MediaVideoEncoder videoEncoder = this.videoEncoder;
		if (videoEncoder == null) return;

		videoEncoder.putFrameI420(yuv, width, height);
	}

	public String getRecordFileName() {
		return recordFileName;
	}

	public boolean isOpened() {
		return bOpened;
	}

	public boolean isVideoEncoderOpened() {
		return videoEncoder != null && bOpened;
	}

	public boolean isAudioEncoderOpened() {
		return audioEncoder != null && bOpened;
	}

	public boolean close() {
		return close(null);
	}

	public boolean close(ClosedCallback callback) {
		bOpened = false;

		// The callback is stored before stopRecording so that onStopped can still find it when the
		// last encoder stops.
		this.callback = callback;

		if (muxerWrapper != null) {
			muxerWrapper.stopRecording();
		}

		audioEncoder = null;
		videoEncoder = null;

		return true;
	}

	/**
	 * encoderCount lives in this one listener for the writer's whole life, so counts carry over if
	 * open is called again.
	 */
	private final MediaEncoder.MediaEncoderListener mMediaEncoderListener = new MediaEncoder.MediaEncoderListener() {
		private int encoderCount = 0;

		@Override
		public void onPrepared(final MediaEncoder encoder) {
			synchronized (this) {
				encoderCount++;
			}
		}

		@Override
		public void onStopped(final MediaEncoder encoder) {
			synchronized (this) {
				// With audio and video, two onPrepared calls give 2; the first stop leaves 1 and
				// returns, and only the second continues.
				if (--encoderCount > 0) return;
			}

			Log.w("AVWriter", "all encoder stopped");

			if (callback != null) {
				callback.closedCallback();
				// Clearing it means a stored callback runs at most once.
				callback = null;
			}

			if (file != null) {
				try {
					// IS_PENDING is cleared only when both the device and the app's target SDK are
					// Q or later; failures are ignored.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
							&& context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q) {
						ContentValues values = new ContentValues();
						values.put(MediaStore.MediaColumns.IS_PENDING, 0);
						context.getContentResolver().update(file.getUri(), values,null, null);
					}
				}
				catch (Exception e) {
				}
			}
		}
	};
}
