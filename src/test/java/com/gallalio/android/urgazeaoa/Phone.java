package com.gallalio.android.urgazeaoa;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.view.TextureView;
import android.widget.ImageView;

import com.gallalio.android.urgazeaoa.camera.CameraManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone's part around MainActivity under Robolectric: permissions, the storage root, the
 * encoders, the two phone cameras and their frames, the window system's SurfaceTextures, and the
 * USB camera plugged in and out.
 */
public final class Phone {
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO};

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final UsbManager usbManager;
    private UsbDevice device;

    private Phone(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissions);
        // A phone has one storage root above the app's own folder.
        File root = app.getExternalFilesDir(null);
        while (root.getAbsolutePath().contains("/Android")) root = root.getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowMediaCodec.CodecConfig codec = new ShadowMediaCodec.CodecConfig(2_000_000, 2_000_000, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder("video/avc", codec);
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", codec);
        // The microphone gives silence at its own pace: 16-bit mono at 44.1 kHz.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(sizeInBytes * 1000L / (44100 * 2));
                } catch (InterruptedException e) {
                    return 0;
                }
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
                return sizeInBytes;
            }
        });
        addPhoneCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        addPhoneCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        giveSurface(R.id.textureViewUvc);
        giveSurface(R.id.textureViewInt);
        idle();
    }

    /** MainActivity started with every permission it asks for and no camera plugged in. */
    public static Phone start() {
        return new Phone(PERMISSIONS);
    }

    /** MainActivity started with only the given permissions. */
    public static Phone startWith(String... permissions) {
        return new Phone(permissions);
    }

    private static void addPhoneCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(facing, info);
    }

    private void giveSurface(int id) {
        TextureView view = activity.findViewById(id);
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1280, 720);
    }

    /** Plugs in the stand-in UVC camera reporting the given firmware version. */
    public void plugIn(String firmware) {
        Parcel parcel = Parcel.obtain();
        parcel.writeString("/dev/bus/usb/001/002");
        parcel.writeInt(0x1234);
        parcel.writeInt(0x5678);
        parcel.writeInt(0xEF);
        parcel.writeInt(0x02);
        parcel.writeInt(0x01);
        parcel.writeString("Maker");
        parcel.writeString("UVC Camera");
        parcel.writeString(firmware);
        parcel.writeStrongBinder(new Binder());
        parcel.writeParcelableArray(new UsbConfiguration[0], 0);
        for (int i = 0; i < 5; i++) parcel.writeInt(0);
        parcel.setDataPosition(0);
        device = UsbDevice.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
    }

    public void unplug() {
        shadowOf(usbManager).removeUsbDevice(device);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
    }

    /** Hands the open phone camera one 1280x720 NV21 frame with a fixed pattern. */
    public void phoneCameraFrame() {
        CameraManager cameraManager = ReflectionHelpers.getField(activity, "cameraManager");
        byte[] frame = new byte[1280 * 720 * 3 / 2];
        for (int y = 0; y < 720; y++) {
            for (int x = 0; x < 1280; x++) frame[y * 1280 + x] = (byte) (x < 640 ? 40 : 200);
        }
        Arrays.fill(frame, 1280 * 720, frame.length, (byte) 128);
        shadowOf(cameraManager.camera).invokePreviewCallback(frame);
    }

    public void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /**
     * Taps the shutter in photo mode, with a phone camera frame where the side-by-side view needs
     * one, and returns the snapshot once saved and announced.
     */
    public File snapshot(int count, boolean phoneCamera) {
        tap(R.id.floating_action_snapshot);
        if (phoneCamera) phoneCameraFrame();
        waitUntil(() -> saved(".jpg").size() == count && ShadowToast.shownToastCount() == count);
        List<File> files = saved(".jpg");
        files.sort((a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        return files.get(count - 1);
    }

    /** The drawable resource an ImageView shows. */
    public int icon(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The BT.601 luma of a decoded pixel. */
    public static int luma(Bitmap bitmap, int x, int y) {
        int c = bitmap.getPixel(x, y);
        return (299 * ((c >> 16) & 0xFF) + 587 * ((c >> 8) & 0xFF) + 114 * (c & 0xFF)) / 1000;
    }

    /** The saved files of one kind, ".jpg" or ".mp4", in the app's folder. */
    public List<File> saved(String extension) {
        List<File> files = new ArrayList<>();
        File[] all = new File(MainActivity.getDefaultFolder(activity)).listFiles();
        if (all != null) {
            for (File file : all) {
                if (file.getName().endsWith(extension)) files.add(file);
            }
        }
        return files;
    }

    /** Ends the run as Android does and takes back what was set up. */
    public void finish() {
        controller.pause().stop().destroy();
        ShadowMediaCodec.clearCodecs();
        ShadowAudioRecord.clearSource();
        ShadowCamera.clearCameraInfo();
    }
}
