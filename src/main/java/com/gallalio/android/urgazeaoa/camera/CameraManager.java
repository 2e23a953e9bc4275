/*
 * Holds at most one open android.hardware.Camera, with every method synchronized on the manager.
 * openDriver opens it, sets NV21 and the nearest preview size, and binds the texture. The caller
 * then sets the buffered callback, queues buffers and starts the preview. While no camera is open,
 * every other method does nothing or returns null.
 */
package com.gallalio.android.urgazeaoa.camera;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;
import java.util.List;

/**
 * The phone's own camera, over android.hardware.Camera: opened with an NV21 preview on a texture,
 * its frames handed to a callback through the buffers given with addCallbackBuffer.
 */
@SuppressWarnings("deprecation")
public class CameraManager {
    public Camera camera;

    public synchronized boolean isOpen() {
        return camera != null;
    }

    /**
     * Opens the camera with a preview of width x height, or of the listed size nearest to it.
     */
    public synchronized void openDriver(SurfaceTexture surface, int cameraId, int width, int height) throws IOException {
        // A second open does nothing, even with another camera id or size.
        if (camera != null) return;
        Camera theCamera = Camera.open(cameraId);
        try {
            Camera.Parameters parameters = theCamera.getParameters();
            parameters.setPreviewFormat(ImageFormat.NV21);
            // The size request is settled before setParameters, so a size the camera lists is
            // preferred over the one asked for.
            Camera.Size size = nearestSize(parameters.getSupportedPreviewSizes(), width, height);
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
            } else {
                // Without a list, the requested size is set as is; if the camera refuses it,
                // setParameters throws into the catch below.
                parameters.setPreviewSize(width, height);
            }
            theCamera.setParameters(parameters);
            theCamera.setPreviewTexture(surface);
        } catch (IOException | RuntimeException e) {
            // On failure the camera is released and camera stays null, so a later openDriver can
            // try again.
            theCamera.release();
            throw e;
        }
        camera = theCamera;
    }

    private static Camera.Size nearestSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null) return null;
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            // Distance is the sum of the width and height differences. For 1280×720, 1280×960
            // (240) beats 1024×768 (304). Strict < keeps the first size on a tie.
            if (best == null || Math.abs(size.width - width) + Math.abs(size.height - height)
                    < Math.abs(best.width - width) + Math.abs(best.height - height)) {
                best = size;
            }
        }
        return best;
    }

    public synchronized void setPreviewCallback(Camera.PreviewCallback callback) {
        // With buffers, frames reach the callback only through buffers queued by
        // addCallbackBuffer. Each must hold a whole NV21 frame: 1280×720 needs 1280 × 720 × 3/2 =
        // 1382400 bytes.
        if (camera != null) camera.setPreviewCallbackWithBuffer(callback);
    }

    public synchronized void addCallbackBuffer(byte[] buffer) {
        if (camera != null) camera.addCallbackBuffer(buffer);
    }

    public synchronized void startPreview() {
        if (camera != null) camera.startPreview();
    }

    public synchronized void stopPreview() {
        if (camera != null) camera.stopPreview();
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public synchronized Camera.Parameters getParameters() {
        // Returns a new Parameters copy from the camera; changes to it take effect only through
        // setParameters.
        return camera != null ? camera.getParameters() : null;
    }

    /**
     * Focuses once where the camera can focus on request.
     */
    public synchronized void setFocus() {
        if (camera == null) return;
        List<String> modes = camera.getParameters().getSupportedFocusModes();
        // autoFocus is called only in FOCUS_MODE_AUTO, with no callback, so the result is not
        // reported.
        if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            camera.autoFocus(null);
        }
    }
}
