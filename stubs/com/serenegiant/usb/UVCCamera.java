/*
 * Stand-in for the UVC camera library's UVCCamera (com.serenegiant.usb), which no registry here
 * serves and whose native driver cannot run here. It plays the camera itself: it lists its preview
 * sizes, streams YUV420 (I420) frames of the chosen size to the frame callback about 30 times a
 * second from its own thread, and keeps its image controls in device units, read and written in
 * percent of each control's range.
 */
package com.serenegiant.usb;

import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class UVCCamera {
    // Frame type 6 is MJPEG (preview format 1), type 4 uncompressed YUYV (preview format 0).
    private static final String SUPPORTED_SIZES = "6:1280x720,640x480;4:640x480";
    private static final int FRAME_INTERVAL_MS = 33;

    private USBMonitor.UsbControlBlock ctrlBlock;
    private int previewWidth = 640;
    private int previewHeight = 480;
    private Surface previewSurface;
    private IFrameCallback frameCallback;
    private Thread previewThread;
    private volatile boolean previewing = false;

    // Image controls in device units, and the ranges read from the device.
    private int brightness = 0, contrast = 50, saturation = 64, gain = 0, hue = 0;
    private int gamma = 100, sharpness = 50, exposure = 300;
    private int exposureMode = 8;
    private int backLightComp = 1;
    private int brightnessMin, brightnessMax, contrastMin, contrastMax, saturationMin, saturationMax;
    private int gainMin, gainMax, hueMin, hueMax;

    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock == null || ctrlBlock.getDevice() == null) throw new IllegalStateException("no device");
        this.ctrlBlock = ctrlBlock;
    }

    public USBMonitor.UsbControlBlock getUsbControlBlock() {
        return ctrlBlock;
    }

    public android.hardware.usb.UsbDevice getDevice() {
        USBMonitor.UsbControlBlock block = ctrlBlock;
        return block != null ? block.getDevice() : null;
    }

    /**
     * The library asks the opened device for its sizes, but this stub returns the same fixed list
     * for any device.
     */
    public String getSupportedSize() {
        return ctrlBlock != null ? SUPPORTED_SIZES : null;
    }

    /**
     * Reads the sizes of one frame type from the text getSupportedSize() gives: entries
     * "type:WxH,WxH" separated by semicolons.
     */
    public static List<Size> getSupportedSize(int type, String supportedSize) {
        List<Size> result = new ArrayList<>();
        if (supportedSize == null) return result;
        for (String entry : supportedSize.split(";")) {
            String[] parts = entry.split(":");
            if (parts.length != 2 || Integer.parseInt(parts[0].trim()) != type) continue;
            for (String size : parts[1].split(",")) {
                String[] wh = size.trim().split("x");
                result.add(new Size(type, Integer.parseInt(wh[0]), Integer.parseInt(wh[1])));
            }
        }
        return result;
    }

    /**
     * minFps, maxFps and bandwidth are ignored here, while the library passes them to the driver
     * when it sets up the stream.
     */
    public synchronized void setPreviewSize(int width, int height, int minFps, int maxFps, int format, float bandwidth) {
        int type = format == 1 ? 6 : format == 0 ? 4 : -1;
        for (Size size : getSupportedSize(type, getSupportedSize())) {
            if (size.width == width && size.height == height) {
                previewWidth = width;
                previewHeight = height;
                return;
            }
        }
        throw new IllegalArgumentException("unsupported size " + width + "x" + height + " format " + format);
    }

    /**
     * The surface is only stored and nothing is ever drawn on it, unlike the library, which
     * renders the preview onto it.
     */
    public synchronized void setPreviewDisplay(Surface surface) {
        previewSurface = surface;
    }

    /**
     * pixelFormat is ignored, so frames always arrive as I420, whereas the library converts each
     * frame to the requested format before the callback.
     */
    public synchronized void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        frameCallback = callback;
    }

    public synchronized void startPreview() {
        if (ctrlBlock == null || previewing) return;
        previewing = true;
        final int width = previewWidth, height = previewHeight;
        previewThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ByteBuffer frame = ByteBuffer.allocateDirect(width * height * 3 / 2);
                for (int count = 0; previewing; count++) {
                    fillFrame(frame, width, height, count);
                    IFrameCallback callback = frameCallback;
                    if (callback != null) callback.onFrame(frame);
                    try {
                        Thread.sleep(FRAME_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "UVCPreview");
        previewThread.start();
    }

    // The picture: brightness rising to the right and, less, downwards, so each corner differs;
    // its colour changes from frame to frame.
    private static void fillFrame(ByteBuffer frame, int width, int height, int count) {
        frame.clear();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame.put((byte) (16 + 160 * x / width + 60 * y / height));
            }
        }
        int chroma = width * height / 4;
        for (int i = 0; i < chroma; i++) frame.put((byte) (128 + 4 * (count % 16)));
        for (int i = 0; i < chroma; i++) frame.put((byte) (128 - 4 * (count % 16)));
        frame.flip();
    }

    public void stopPreview() {
        Thread thread;
        synchronized (this) {
            previewing = false;
            thread = previewThread;
            previewThread = null;
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void destroy() {
        stopPreview();
        synchronized (this) {
            frameCallback = null;
            previewSurface = null;
            ctrlBlock = null;
        }
    }

    /**
     * Reads the ranges of the image controls from the device.
     */
    public synchronized void updateCameraParams() {
        brightnessMin = -64;
        brightnessMax = 64;
        contrastMin = 0;
        contrastMax = 100;
        saturationMin = 0;
        saturationMax = 128;
        gainMin = 0;
        gainMax = 100;
        hueMin = -180;
        hueMax = 180;
    }

    private static int toDevice(int percent, int min, int max) {
        return Math.round(min + Math.max(0, Math.min(100, percent)) * (max - min) / 100f);
    }

    private static int toPercent(int value, int min, int max) {
        return max > min ? Math.round((value - min) * 100f / (max - min)) : 0;
    }

    public synchronized void setBrightness(int percent) {
        brightness = toDevice(percent, brightnessMin, brightnessMax);
    }

    public synchronized int getBrightness() {
        return toPercent(brightness, brightnessMin, brightnessMax);
    }

    public int getBrightnessMin() {
        return brightnessMin;
    }

    public int getBrightnessMax() {
        return brightnessMax;
    }

    public synchronized void setContrast(int percent) {
        contrast = toDevice(percent, contrastMin, contrastMax);
    }

    public synchronized int getContrast() {
        return toPercent(contrast, contrastMin, contrastMax);
    }

    public int getContrastMin() {
        return contrastMin;
    }

    public int getContrastMax() {
        return contrastMax;
    }

    public synchronized void setSaturation(int percent) {
        saturation = toDevice(percent, saturationMin, saturationMax);
    }

    public synchronized int getSaturation() {
        return toPercent(saturation, saturationMin, saturationMax);
    }

    public int getSaturationMin() {
        return saturationMin;
    }

    public int getSaturationMax() {
        return saturationMax;
    }

    public synchronized void setGain(int percent) {
        gain = toDevice(percent, gainMin, gainMax);
    }

    public synchronized int getGain() {
        return toPercent(gain, gainMin, gainMax);
    }

    public int getGainMin() {
        return gainMin;
    }

    public int getGainMax() {
        return gainMax;
    }

    public synchronized void setHue(int percent) {
        hue = toDevice(percent, hueMin, hueMax);
    }

    public synchronized int getHue() {
        return toPercent(hue, hueMin, hueMax);
    }

    public int getHueMin() {
        return hueMin;
    }

    public int getHueMax() {
        return hueMax;
    }

    /**
     * Gamma, sharpness and exposure map onto fixed ranges here, while the library takes these
     * limits from the device as well.
     */
    public synchronized void setGamma(int percent) {
        gamma = toDevice(percent, 1, 500);
    }

    public synchronized void setSharpness(int percent) {
        sharpness = toDevice(percent, 0, 100);
    }

    public synchronized void setExposure(int percent) {
        exposure = toDevice(percent, 1, 5000);
    }

    public synchronized void setExposureMode(int mode) {
        exposureMode = mode;
    }

    public synchronized int getExposureMode() {
        return exposureMode;
    }

    public synchronized void setBackLightComp(int value) {
        backLightComp = value;
    }

    public synchronized int getBackLightComp() {
        return backLightComp;
    }
}
