/*
 * Runs the camera screen for a USB video device found through USBMonitor, optionally paired with a
 * built-in camera whose centre crop is placed beside the USB frame. The USB connect callback opens
 * a UVCCamera, picks a preview size, restores stored or default image settings by the device's
 * firmware string and attaches the preview surface; disconnected() tears all of that down, and
 * onStop calls it. Frames reach processFrame only while the encoder is open or a snapshot is
 * queued: the built-in camera's callback keeps its latest cropped I420 frame in bufferInt under
 * lrSync, and the USB callback merges its own crop with it, turns the result a quarter turn and
 * hands it to the AVWriter or the next queued Snapshot. The built-in camera is opened and closed
 * on a HandlerThread while the caller waits on that thread's monitor, and CameraMode and
 * flipVertical decide what the snapshot button does and which way saved frames are turned.
 */
package com.gallalio.android.urgazeaoa;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.gallalio.android.Encoder.AVWriter;
import com.gallalio.android.Encoder.YUVHelper;
import com.gallalio.android.urgazeaoa.camera.CameraManager;
import com.gallalio.android.urgazeaoa.utils.Constant;
import com.gallalio.android.urgazeaoa.utils.ShareUtils;

import java.io.File;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One activity holds both camera pipelines, the settings panel and the storage helpers, and it is
 * its own preview callback, slider listener and click listener, so camera, USB and UI callbacks
 * all read and write the same fields below.
 */
@SuppressLint("ApplySharedPref")
public class MainActivity extends AppCompatActivity implements Camera.PreviewCallback,SeekBar.OnSeekBarChangeListener,View.OnClickListener {
    // 当前设备
    private USBMonitor mUSBMonitor;
    /**
     * Non-null only while a USB camera is open; most settings methods return early on null, and
     * deviceIsNotConnected() treats null as no device.
     */
    private UVCCamera mUVCCamera;
    /**
     * Filled in onConnect and sorted by comparator, so index 0 is the size every fallback moves to
     * when the wanted size is missing.
     */
    private List<Size> supportsSize;
    /**
     * Wraps textureViewUvc's SurfaceTexture; every code path that replaces it releases the old one
     * first.
     */
    private Surface mPreviewSurface;

    private MyOrientationListener myOrientationListener;

    private TextView seekbarBrightnessTxt;
    private TextView seekbarContrastTxt;
    private TextView seekbarHueTxt;
    private TextView FwTxt;
    private FrameLayout frameLayout;

    private static final String TAG = "MainActivity";
    private static final int PERMISSION_REQUEST = 200;
    private static final String _MediaStoreRelativePath = "DCIM/UVLOOKLite";
    public static final String _DEFAULT_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/UVLOOKLite";

    /**
     * Orders by type ascending, then by pixel area descending, so index 0 is the largest size of
     * the lowest type. Example with equal types: 1280x720 (921600) against 640x480 (307200) has lp
     * > rp, returns -1, and 1280x720 sorts first.
     */
    private static final Comparator<Size> comparator = new Comparator<Size>() {
        @Override
        public int compare(final Size lhs, final Size rhs) {
            final int lp = lhs.width * lhs.height;
            final int rp = rhs.width * rhs.height;
            if(lhs.type > rhs.type) return 1;
            if(lhs.type < rhs.type) return -1;
            return(lp == rp)?0:((lp < rp)?1:-1);
        }
    };

    public static MainActivity instance; // 添加静态实例

    /**
     * Its stored value becomes 1 once the user drags a slider; onConnect then restores saved
     * values instead of writing defaults.
     */
    static public final String localParam = "localParam"; // 用于存储摄像头参数的键
    static public final String Brightness = "bright"; // 用于存储摄像头参数的键
    static public final String Contrast = "contrast"; // 用于存储摄像头参数的键
    static public final String Saturation = "saturation"; // 用于存储摄像头参数的键
    static public final String Gain = "gain"; // 用于存储摄像头参数的键
    static public final String Hue = "hue"; // 用于存储摄像头参数的键
    static public final String AutoExposure = "autoExp"; // 用于存储摄像头参数的键
    static public final String Led = "led"; // 用于存储摄像头参数的键

    private TableRow brightnessTable;
    private TableRow contrastTable;
    private TableRow saturationTable;
    private TableRow gainTable;

    private TableRow hueTable;

    /**
     * Device ranges read in getUvcCameraParams; updateCameraControls maps slider values into them
     * for the labels only, never for the camera.
     */
    int BrightnessMax;
    int ContrastMax;
    int SaturationMax;
    int GainMax;
    int HueMax;
    int BrightnessMin;
    int ContrastMin;
    int SaturationMin;
    int GainMin;
    int HueMin;

    /**
     * Label values next to the brightness, contrast and hue sliders, recomputed in
     * updateCameraControls.
     */
    int curBrightness;
    int curContrast;
    int curHue;


    // 内置摄像头
    private final HandlerThread handlerThread = new HandlerThread("CameraBuiltIn");
    /**
     * Bound to handlerThread's Looper in onCreate; opening and closing the built-in camera are
     * posted here.
     */
    private Handler cameraHandler;

    private final CameraManager cameraManager = new CameraManager();

    /**
     * hasSurface tracks textureViewInt's texture; requireCamera records a start asked for before
     * the texture existed, so the texture listener can open the camera later.
     */
    private boolean hasSurface = false;
    private boolean requireCamera = false;
    /**
     * Mirror the state last written to the device, so the LED and exposure buttons know which way
     * to toggle.
     */
    private boolean ledIsOn = true;
    /**
     * isPortrait is kept by MyOrientationListener; flipVertical is set to its opposite at each
     * snapshot or record press and picks the rotation direction in onFrame.
     */
    private boolean isPortrait = true;
    private boolean flipVertical = false;
    private boolean autoExpIsOn = true;

    /**
     * One of the two connection signals, read together with mUVCCamera being non-null.
     */
    private volatile boolean bAoaCameraOpened = false;
    private AspectRatioTextureView textureViewInt;
    private AspectRatioTextureView textureViewUvc;
    /**
     * Capture size for both cameras; onConnect, restartUVCCamera and
     * applyCameraResolutionAndFormat may replace it with a supported size.
     */
    private int currentWidth = 1280;
    private int currentHeight = 720;
    /**
     * Size of the crop newRect cuts from each frame: 800 = 1040 - 240 and 720 = 720 - 0. Two crops
     * side by side make the 1600x720 merged frame.
     */
    private int newWidth = 800;
    private int newHeight = 720;
    private Rect newRect;
    private Rect uvRect;
    /**
     * 0 and 1 select a built-in camera, and 1 is compared with CAMERA_FACING_FRONT; 2 means no
     * built-in camera, the value disconnected() resets to and switchCamera cycles through.
     */
    private int cameraId = 2;
    /**
     * Firmware string set in getUvcCameraParams; nearly every settings method branches on it, and
     * strings it does not know fall to the generic branches.
     */
    private String Version = "0";
    /**
     * Used as the preference key under which the last seen Version is stored.
     */
    private String localVersion = "0";
    private Boolean sameVersion = true;

    /**
     * isVideoEncoderOpened() gates frame processing, and isOpened() is what isRecording() reports.
     */
    private AVWriter avWriter;
    /**
     * Guards bufferInt while the built-in callback writes it and while the USB callback reads it
     * for merging.
     */
    private final Object lrSync = new Object();
    /**
     * bufferCopy takes a fresh copy of each USB frame on the merged path; bufferInt holds the
     * latest built-in frame, cropped, converted to I420 and mirrored, newWidth x newHeight.
     */
    private byte[] bufferCopy;
    private byte[] bufferInt;
    /**
     * Pending snapshots: captureSnapshot adds and processFrame removes, each under the list's own
     * lock.
     */
    private final LinkedList<Snapshot> snapshots = new LinkedList<>();
    /**
     * I420 pixels and alpha plane of the watermark, filled by initWaterMark; both stay null when
     * no image could be prepared.
     */
    private ByteBuffer waterMarkBuffer, waterMarkAlphaBuffer;
    private int waterMarkWidth = 0, waterMarkHeight = 0;
    /**
     * waterMarkMaxArea is a percentage of the frame side, used in getWatermarkBitmap.
     */
    private int waterMarkPadding = 2, waterMarkMaxArea = 20, waterMarkPosition = 0;

    private ImageView imageButtonSwitch;
    private ImageView imageButtonAdjust;
    private ImageView imageButtonRecord;
    private ImageView imageButtonSnapshot;
    private ImageView imageButtonFlip;
    private ImageView imageButtonBrowser;
    private ImageView imageButtonLed;
    private ImageView imageButtonAutoExp;
    private ImageView imageButtonHelp;

    private volatile int mDeviceCounts = 0;
    private PopupWindow popView = null;
    /**
     * Builds the no-device popup once; measure(0, 0) lays the view out with unspecified bounds so
     * the wrap-content window gets its size.
     */
    private void initPopWindow() {
        View popUpView = LayoutInflater.from(this).inflate(R.layout.popup_nodevice, null); // 引用我们定义的布局
        popUpView.measure(0, 0);
        popView = new PopupWindow(popUpView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true); // 为true则点击窗口外部，窗口可消失
        popView.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // 设置popupwindow显示的背景
        popView.setOutsideTouchable(true);
    }

    /**
     * Creates the popup on first use and centres it on the decor view; the buttons that need a
     * device call this when none is connected.
     */
    private void showNoConnectDialog() {
        if (popView == null) {
            initPopWindow();
        }
        popView.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Tries three preview setups in turn and returns false only if all fail. The first two keep
     * currentWidth x currentHeight and change only the format flag; the third moves to
     * supportsSize.get(0) and derives the flag from that size's type (6 gives 1, any other type
     * 0). currentWidth and currentHeight stay changed even if that third call throws.
     */
    private boolean applyCameraResolutionAndFormat() {
        try {
            mUVCCamera.setPreviewSize(currentWidth, currentHeight, 1, 120, 1, 1.0f);
            return true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            try {
                // fallback to YUV mode
                mUVCCamera.setPreviewSize(currentWidth, currentHeight, 1, 120, 0, 1.0f);
                return true;
            } catch (IllegalArgumentException retryError) {
                retryError.printStackTrace();
                try {
                    // An empty list skips the third attempt and the method returns false.
                    if (!supportsSize.isEmpty()) {
                        currentWidth = supportsSize.get(0).width;
                        currentHeight = supportsSize.get(0).height;
                        int format = supportsSize.get(0).type == 6 ? 1 : 0;
                        mUVCCamera.setPreviewSize(currentWidth, currentHeight, 1, 120, format, 1.0f);
                        return true;
                    }
                } catch (IllegalArgumentException fallbackError) {
                    fallbackError.printStackTrace();
                }
                return false;
            }
        }
    }

    /**
     * Linear search for an exact width and height match; false while supportsSize has not been
     * filled by onConnect.
     */
    private boolean checkSizeIsAvailable(int checkWidth, int checkHeight) {
        if (supportsSize == null) return false;
        for(final Size size : supportsSize){
            if (size.width == checkWidth && size.height == checkHeight) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the USB camera on the same device without a replug: it clones the control block,
     * tears everything down through disconnected(), opens a new UVCCamera on the clone and
     * restarts preview at a supported size. It does nothing while recording or with no camera, and
     * an open or size failure leaves mUVCCamera null and shows a toast.
     */
    public void restartUVCCamera() {
        synchronized (this) {
            if (mUVCCamera == null) return;
            if (isRecording()) return;

            // The block is cloned before disconnected(), which destroys the current camera and
            // clears mUVCCamera, leaving nothing to read it from afterwards.
            USBMonitor.UsbControlBlock ctrlBlock = null;
            try {
                ctrlBlock = mUVCCamera.getUsbControlBlock().clone();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (ctrlBlock == null) {
                return;
            }

            disconnected();

            // disconnected() does not clear supportsSize, so the list from the last connect still
            // validates the size here.
            if (!checkSizeIsAvailable(currentWidth, currentHeight)) {
                if (!supportsSize.isEmpty()){
                    currentWidth = supportsSize.get(0).width;
                    currentHeight = supportsSize.get(0).height;
                    Log.e("camdebug", "2.设置了系统不支持的宽高度，现在将宽度和高度改为：" + currentWidth + "," + currentHeight);
                }
            }

            mUVCCamera = new UVCCamera();
            // A failed open destroys the half-made camera; the finally clears the field even if
            // destroy throws.
            try {
                mUVCCamera.open(ctrlBlock);
            } catch (Exception e) {
                try {
                    mUVCCamera.destroy();
                } catch (Exception ignored) {
                } finally {
                    mUVCCamera = null;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, R.string.please_replug_the_device, Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
            if (!applyCameraResolutionAndFormat()) {
                mUVCCamera.destroy();
                mUVCCamera = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, R.string.uvc_device_error, Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }

            // Frame callback and preview start only after the size is set; the view rebinding is
            // posted to the UI thread.
            if (mUVCCamera != null) {
                mUVCCamera.setFrameCallback(mUVCFrameCallback, 4);
                mUVCCamera.startPreview();
                mUVCCamera.updateCameraParams();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUVCView();
                    }
                });
            }
        }
    }

    // 内置摄像头
    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        // Handing the buffer back first keeps the camera supplied even when the frame is skipped
        // just below.
        cameraManager.addCallbackBuffer(bytes);
        // Nothing is converted unless a recording or a snapshot will use the frame.
        if (!avWriter.isVideoEncoderOpened() && snapshots.size() <= 0) return;
        synchronized (lrSync) {
            // With newRect (240,0,1040,720) a 1280x720 NV21 frame becomes 800x720, 864000 bytes;
            // bufferInt is reallocated only when that length changes.
            bytes = nv21Clip(bytes, currentWidth, currentHeight, newRect);
            if (bufferInt == null || bufferInt.length != bytes.length)
                bufferInt = new byte[bytes.length];
            // Front-camera frames are turned 180 degrees before NV21 to I420, then each row is
            // mirrored in place, so the stored frame is ready for nativeStereoI420Frame in
            // onFrame.
            YUVHelper.nativeNV21toI420(cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ? rotateYUV420Degree180(bytes, newWidth, newHeight) : bytes, bufferInt, newWidth, newHeight);
            bufferInt = bufferMirror(bufferInt, newWidth, newHeight);
        }
    }

    /**
     * Sends one finished I420 frame to whatever waits for it: the encoder while open, and at most
     * one queued snapshot per call. The size check before the lock holds because this method is
     * the only one that removes from the list.
     */
    private void processFrame(byte[] data, int width, int height) {
        if (avWriter.isVideoEncoderOpened()) {
            avWriter.putFrame(data, width, height);
        }
        if (snapshots.size() > 0) {
            synchronized (snapshots) {
                Snapshot snapshot = snapshots.remove();
                boolean success = snapshot.saveI420Frame(data, width, height);
                if (success) {
                    final String fileName = snapshot.getSnapshotFileName();
                    // Under scoped storage the name is the MediaStore relative path the Snapshot
                    // stored.
                    fileSavedProcess(this, fileName);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing bufferInt makes the merged path wait for a new built-in
                            // frame before the next output.
                            bufferInt = null;
                            imageButtonSnapshot.setImageResource(R.drawable.ic_action_snapshot);
                            Toast.makeText(MainActivity.this, getString(R.string.save) + "\"" + fileName + "\"", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bufferInt = null;
                            Toast.makeText(MainActivity.this, R.string.snapshot_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }


    /**
     * Before Q the fixed path under external storage is used. From Q it climbs from the app's
     * external files folder until the path no longer contains /Android, e.g.
     * /storage/emulated/0/Android/data/pkg/files stops at /storage/emulated/0, giving
     * /storage/emulated/0/DCIM/UVLOOKLite. A null folder makes requireNonNull throw
     * NullPointerException.
     */
    public static String getDefaultFolder(Context c){
        String ret = _DEFAULT_FOLDER; // 默认目录
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File directory = c.getExternalFilesDir(null); // scoped storage目录
            // 逐级向上，直到离开 /Android 目录
            do {
                directory = Objects.requireNonNull(directory).getParentFile();
            } while (Objects.requireNonNull(directory).getAbsolutePath().contains("/Android"));
            ret = Objects.requireNonNull(directory).getAbsolutePath() + "/" + Environment.DIRECTORY_DCIM + "/UVLOOKLite";
        }
        return ret;
    }

    /**
     * Announces a saved file to the media database twice over, by a scan broadcast and by a
     * MediaScannerConnection scan with no callback.
     */
    public static void fileSavedProcess(Context ctx, String filename) {
        // 通知媒体库扫描新保存的文件
        ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filename))));
        MediaScannerConnection.scanFile(ctx, new String[]{filename}, null, null);
    }

    /**
     * True while the keyguard restricts input; onClick finishes the activity instead of opening
     * the gallery in that state.
     */
    public static boolean isScreenLocked(Context mContext) {
        KeyguardManager mKeyguardManager = (KeyguardManager)mContext.getSystemService(Context.KEYGUARD_SERVICE);
        return mKeyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Scoped storage is assumed from Q on; callers then write through MediaStore rows instead of
     * folder paths.
     */
    public static boolean isScopedStorageEnabled(Context c){
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
    }

    /**
     * Needs both API level 33 or higher and a RELEASE string that parses to 13 or more.
     */
    public static boolean isTiramisu(Context c){
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) && Integer.valueOf(Build.VERSION.RELEASE) >= 13) {
            return true;
        }
        return false;
    }

    /**
     * Inserts a pending video row (IS_PENDING 1) under dir_name on the primary external volume and
     * returns its Uri, or null when the insert fails.
     */
    public static Uri openMediaStoreUriForVideoPending(Context context, String fileName, String dir_name){
        final ContentResolver resolver = context.getApplicationContext().getContentResolver();
        Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, dir_name);
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

        return resolver.insert(collection, contentValues);
    }

    /**
     * Same as the video insert but in the images collection and without the pending flag.
     */
    public static Uri openMediaStoreUriForImage(Context context, String fileName, String dir_name){
        final ContentResolver resolver = context.getApplicationContext().getContentResolver();
        Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, dir_name);
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);

        return resolver.insert(collection, contentValues);
    }

    /**
     * The writer's open state is the only recording flag; CameraMode 2 is set alongside it in
     * startRecord.
     */
    public boolean isRecording() {
        return avWriter.isOpened();
    }

    /**
     * Formats a second count as HH:MM:SS. Example 3725: hh = 1, remainder 125 gives mm = 2 and ss
     * = 5, so 01:02:05; 3630 takes the tmp < 60 branch and gives 01:00:30. Hours are not capped,
     * so 360000 gives 100:00:00.
     */
    public static String sec2time(int seconds) {
        int hh = 0;
        int mm = 0;
        int ss = 0;
        if(seconds >= 3600){
            hh = seconds / 3600;
            if(seconds % 3600 != 0){
                int tmp = seconds % 3600;
                if(tmp < 60){
                    ss = tmp;
                }else{
                    mm = tmp / 60;
                    ss = tmp % 60;
                }
            }else{
                mm = 0;
                ss = 0;
            }
        }else{
            mm = seconds / 60;
            ss = seconds % 60;
        }
        return String.format(Locale.US, "%02d:%02d:%02d", hh, mm, ss);
    }

    /**
     * Appends " REC" on even counts only, so the marker blinks once per timer tick.
     */
    public String getRecordTimeCount() {
        return sec2time(timer_count) + (timer_count % 2 == 0 ? " REC" : "");
    }

    private Timer timer;
    private int timer_count = 0;
    /**
     * Restarts the label timer from zero: a daemon Timer ticks first after one second and then
     * every second, counting on its own thread and updating the label through runOnUiThread. Its
     * last line touches a view, so it is called from UI-thread paths such as startRecord.
     */
    private void startRecTimer() {
        stopRecTimer();
        timer_count = 0;
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer_count++;
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView)findViewById(R.id.textViewRecording)).setText(getRecordTimeCount());
                    }
                });
            }
        }, 1000, 1000);
        findViewById(R.id.textViewRecording).setVisibility(View.VISIBLE);
    }

    /**
     * Cancels and drops any timer, then clears and hides the label; with no timer running only the
     * label is reset.
     */
    private void stopRecTimer() {
        if(timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        timer_count = 0;
        TextView stateText = findViewById(R.id.textViewRecording);
        stateText.setText("");
        stateText.setVisibility(View.GONE);
    }

    /**
     * Creates the output file and opens avWriter, returning whether it opened. The name carries
     * the time to the second, so two recordings started within one second get the same name. Size
     * passed: 720 then 1600 for the merged frame when the built-in camera is open, otherwise
     * currentHeight then currentWidth (720 then 1280 by default).
     */
    private boolean openAVWriter() {
        File recFolder;
        DocumentFile videoPath = null;
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss", Locale.US);
        String curDate = dateFormat.format(new Date());
        String recFileName;
        if(isScopedStorageEnabled(this)){
            Uri uri = openMediaStoreUriForVideoPending(this, "UV_" + curDate + ".mp4", _MediaStoreRelativePath);
            if (uri != null) {
                videoPath = DocumentFile.fromSingleUri(this, uri);
                if (videoPath != null) {
                    if (cameraManager.isOpen())
                        avWriter.open(this, videoPath, newHeight, newWidth * 2);
                    else
                        avWriter.open(this, videoPath, currentHeight, currentWidth);
                }
            }
        }else{
            recFolder = new File(getDefaultFolder(this));
            if(!recFolder.exists()) {
                recFolder.mkdirs();
            }
            recFileName = getDefaultFolder(this) + "/" + "UV_" + curDate + ".mp4";
            if (cameraManager.isOpen()){
                avWriter.open(recFileName, newHeight, newWidth * 2);
            }else{
                avWriter.open(recFileName, currentHeight, currentWidth);
            }
        }
        // A null Uri or DocumentFile skips open entirely, so success is judged by isOpened alone
        // and a failure becomes a toast.
        if (avWriter.isOpened()){
            return true;
        }else{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, R.string.record_error, Toast.LENGTH_LONG).show();
                }
            });
            return false;
        }
    }

    /**
     * The name is read before close, because the close callback may report it later; a false
     * return from close shows the error toast instead.
     */
    private void closeAVWriter() {
        final String fileName = avWriter.getRecordFileName();
        Log.e("camdebug","closeAVWriter:fileName：" + fileName);
        if(!avWriter.close(new AVWriter.ClosedCallback() {
            @Override
            public void closedCallback() {
                fileSavedProcess(MainActivity.this, fileName);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this,getString(R.string.save) + "\"" + fileName + "\"",Toast.LENGTH_LONG).show();
                    }
                });
            }
        })) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, R.string.record_error, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * One queued still image: the constructor picks the name and opens the output stream when the
     * request is made, saveI420Frame writes it once, and the stream is then dropped.
     */
    private class Snapshot {
        private OutputStream snapshotOutStream;
        private final String snapshotFileName;

        Snapshot() {
            // SSSS adds milliseconds, so snapshots taken within one second get distinct names.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss.SSSS", Locale.US);
            String curDate = dateFormat.format(new Date());
            String snapshotFileName = "UV_" + curDate + ".jpg";
            File recFolder;
            String recFileName;
            Uri uri;
            if(isScopedStorageEnabled(MainActivity.this)){
                uri = openMediaStoreUriForImage(MainActivity.this, snapshotFileName, _MediaStoreRelativePath);
                // Under scoped storage the stored name is the relative MediaStore path, used for
                // the toast and the media scan.
                recFileName = _MediaStoreRelativePath + "/" + snapshotFileName;
            }else {
                recFolder = new File(getDefaultFolder(MainActivity.this));
                if (!recFolder.exists())
                    recFolder.mkdirs();
                recFileName = getDefaultFolder(MainActivity.this) + "/" + snapshotFileName;
                uri = Uri.fromFile(new File(recFileName));
            }
            this.snapshotFileName = recFileName;
            // A null Uri or a failed open leaves the stream null; saveNV21Frame then throws inside
            // its try and returns false.
            if (uri != null){
                try {
                    snapshotOutStream = MainActivity.this.getContentResolver().openOutputStream(uri, "rw");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        /**
         * YuvImage takes NV21 but not I420, so the frame is converted back into a new array of the
         * same length first.
         */
        boolean saveI420Frame(byte[] data, int width, int height) {
            byte[] compat = new byte[data.length];
            YUVHelper.nativeI420toNV21(data, compat, width, height);
            return saveNV21Frame(compat, width, height);
        }

        /**
         * Compresses at JPEG quality 100 into the stream and closes it; the finally clears the
         * stream, so a second save on the same Snapshot returns false.
         */
        boolean saveNV21Frame(byte[] data, int width, int height) {
            Rect rect = new Rect(0, 0, width, height);
            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
            try {
                yuvImage.compressToJpeg(rect, 100, snapshotOutStream);
                snapshotOutStream.flush();
                snapshotOutStream.close();
            } catch (Exception e) {
                try {
                    snapshotOutStream.close();
                } catch (Exception ignored) {
                }
                return false;
            }finally {
                snapshotOutStream = null;
            }
            return true;
        }

        String getSnapshotFileName() {
            return snapshotFileName;
        }
    }

    /**
     * Queues a Snapshot once storage permission and a connected camera are confirmed. When
     * permission has to be requested it returns without queuing, so the user taps again after
     * granting. The frame callbacks save it with the next processed frame.
     */
    public synchronized void captureSnapshot() {
        if(isTiramisu(this)){
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO}, PERMISSION_REQUEST);
                return;
            }
        }else{
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
                return;
            }
        }

        //检测UVC相机的状态是否处于连接状态
        if (!bAoaCameraOpened && null == mUVCCamera) {
            return;
        }

        //截屏逻辑
        synchronized (snapshots) {
            snapshots.offer(new Snapshot());
        }
    }

    /**
     * Starts recording after checking storage and audio permissions (audio only under scoped
     * storage). The lock makes start and stopRecord exclusive; a running recording is left alone,
     * and on success CameraMode becomes 2 so the snapshot button stops it.
     */
    public void startRecord() {
        List<String> permissionList;
        if(isScopedStorageEnabled(this)){
            permissionList = new ArrayList<String>() {{ add(Manifest.permission.RECORD_AUDIO); }};
        }else{
            permissionList = new ArrayList<String>() {{
                add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                add(Manifest.permission.RECORD_AUDIO);
            }};
        }

        synchronized (this) { //与停止录像同步
            List<String> needRequest = new ArrayList<String>();
            for(String permission : permissionList) {
                if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    needRequest.add(permission);
                }
            }

            if(needRequest.size() > 0) {
                ActivityCompat.requestPermissions(this, needRequest.toArray(new String[0]), PERMISSION_REQUEST);
                return;
            }

            if (!bAoaCameraOpened && mUVCCamera == null) {
                return;
            }
            if (isRecording()) return;
            if (openAVWriter()){
                startRecTimer();
                CameraMode = 0x2;
                imageButtonSnapshot.setImageResource(R.drawable.ic_action_record_stop);
            }
        }
    }

    /**
     * Stops the timer, sets CameraMode back to 1 and closes the writer; nothing happens when not
     * recording.
     */
    public synchronized void stopRecord() {
        if(!isRecording()) {
            return;
        }
        stopRecTimer();
        CameraMode = 0x1;
        closeAVWriter();
        imageButtonSnapshot.setImageResource(R.drawable.ic_action_record_start);
    }

    /**
     * Tears down everything tied to a device: UI to the disconnected state, any recording, the USB
     * camera, the preview surface, the firmware-dependent controls and the built-in camera, then
     * cameraId 2. onConnect calls it before opening any device other than the one already open.
     */
    private synchronized void disconnected(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toggleButtons(false);
            }
        });
        if (isRecording()) stopRecord();
        if(mUVCCamera != null) {
            try {
                mUVCCamera.stopPreview();
                // Failures of stop or destroy are ignored; the finally still clears the field.
                mUVCCamera.destroy();
            } catch (Exception e) {
            } finally {
                mUVCCamera = null;
            }
        }
        if( mPreviewSurface != null)  {
            mPreviewSurface.release();
            mPreviewSurface = null;
        }
        imageButtonLed.setVisibility(View.GONE);
        imageButtonAutoExp.setVisibility(View.GONE);
        gainTable.setVisibility(View.GONE);
        saturationTable.setVisibility(View.GONE);
        // stopCamera also calls stopRecord, which finds no recording by now.
        stopCamera();
        cameraId = 2;

    }

    /**
     * cameraId 2 hides the built-in view. A connected camera hides the prompt; without one the
     * prompt shows and the settings panel closes. Errors from the view lookups are swallowed.
     */
    private void toggleButtons(boolean cameraConnected) {
        try {
            if (cameraId == 2) {
                findViewById(R.id.layout_int_camera).setVisibility(View.GONE);
            } else {
                findViewById(R.id.layout_int_camera).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.textViewUVCPrompt).setVisibility(
                    cameraConnected ? View.GONE : View.VISIBLE);
            if (!cameraConnected) {
                findViewById(R.id.cameraControl).setVisibility(View.GONE);
            }
        } catch (Exception e) {}
    }

    /**
     * Rebinds the USB preview to a fresh Surface from textureViewUvc and sets its aspect ratio
     * (1280 / 720, about 1.78). If the texture is not ready yet, mSurfaceTextureListener attaches
     * the preview when it appears. Starts the built-in camera when one is selected and shows the
     * buttons only with a USB camera.
     */
    private void updateUVCView(){
        if( mPreviewSurface != null ) {
            mPreviewSurface.release();
        }
        final SurfaceTexture st = textureViewUvc.getSurfaceTexture();
        if(st != null)
            mPreviewSurface = new Surface(st);
        if(mUVCCamera != null) {
            mUVCCamera.setPreviewDisplay(mPreviewSurface);
            textureViewUvc.resetFlip();
            textureViewUvc.setAspectRatio(currentWidth / (float)currentHeight);
        }
        Constant.isInput = true;
        if (cameraId < 2) {
            startCamera();
        }
        toggleButtons(mUVCCamera != null);
    }

    /**
     * Set by the first back press and cleared by mHandler two seconds later; a second press in
     * between finishes the activity.
     */
    private volatile boolean isExit = false;

    /**
     * Any message clears the exit flag; exit() sends one with a 2000 ms delay.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };

    /**
     * Back first closes an open settings panel, saving its values; otherwise it goes through the
     * double-press exit.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.cameraControl).getVisibility() == View.VISIBLE) {
            findViewById(R.id.cameraControl).setVisibility(View.GONE);
            saveLocalParams();
        } else {
            exit();
        }
    }

    private void exit() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(this, R.string.press_again_to_exit, Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            finish();
        }
    }

    /**
     * Posts a notification through NotificationPublisher after the given minutes, with an exact
     * wake-up alarm where the API level offers one. The delay is int arithmetic (minutes * 60000)
     * before widening to long, so it is exact up to 35791 minutes.
     */
    private void setAlarm(int minutes) {
        AlarmManager as = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

        if (as == null) {
            return;
        }

        Intent showMainActivity = new Intent(Intent.ACTION_MAIN);
        showMainActivity.addCategory(Intent.CATEGORY_LAUNCHER);
        showMainActivity.setClass(this, MainActivity.class);
        showMainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tapping the notification brings this activity forward, reusing an existing instance
        // through CLEAR_TOP and SINGLE_TOP.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, showMainActivity, PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before a notification posted on it can show; it is created
            // with lights and vibration off.
            NotificationChannel mChannel = new NotificationChannel("urgaze_default_id", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) this.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(mChannel);
        }

        Notification notification = new NotificationCompat.Builder(this, "urgaze_default_id")
                .setAutoCancel(true).setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.spf_notify)).setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_notify_app).setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_ALL).setOngoing(false).build();
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_SHOW_LIGHTS;

        Intent broadcastIntent = new Intent(this, NotificationPublisher.class);

        broadcastIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, 1);
        broadcastIntent.putExtra(NotificationPublisher.NOTIFICATION, notification);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending broadcast, so a later call
        // updates its extras and the alarm set with it replaces the earlier one.
        PendingIntent broadcast = PendingIntent.getBroadcast(this, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        long alarmTimes = System.currentTimeMillis() + minutes * 60000;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            as.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTimes, broadcast);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            as.setExact(AlarmManager.RTC_WAKEUP, alarmTimes, broadcast);
        } else {
            as.set(AlarmManager.RTC_WAKEUP, alarmTimes, broadcast);
        }
    }

    /**
     * Wires views and listeners, starts the camera thread and the writer, asks for camera
     * permission and creates the USB monitor; the monitor is registered only in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        myOrientationListener = new MyOrientationListener(this);
        myOrientationListener.enable();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // The thread must be running before cameraHandler can take its Looper.
        handlerThread.start();
        cameraHandler = new Handler(handlerThread.getLooper());

        // Created before any frame callback can reach processFrame or the isVideoEncoderOpened
        // checks.
        avWriter = new AVWriter(this);

        textureViewInt = findViewById(R.id.textureViewInt);
        textureViewInt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraManager.setFocus();
            }
        });
        textureViewInt.setSurfaceTextureListener(mSurfaceTextureIntListener);

        textureViewUvc = findViewById(R.id.textureViewUvc);
        textureViewUvc.setSurfaceTextureListener(mSurfaceTextureListener);
        // The USB preview is turned a quarter turn on screen, the same turn onFrame applies to
        // saved frames.
        textureViewUvc.setRotation(90.0f);

        frameLayout = findViewById(R.id.raticon_layout);

        imageButtonRecord = this.findViewById(R.id.floating_action_record);
        imageButtonSnapshot = this.findViewById(R.id.floating_action_snapshot);
        imageButtonSwitch = this.findViewById(R.id.floating_action_switch);
        imageButtonAdjust = this.findViewById(R.id.floating_action_adjust);
        imageButtonFlip = this.findViewById(R.id.floating_action_flip);
        imageButtonBrowser = this.findViewById(R.id.floating_action_browser);
        imageButtonLed = this.findViewById(R.id.floating_action_led);
        imageButtonAutoExp = this.findViewById(R.id.floating_action_autoExp);
        imageButtonHelp = this.findViewById(R.id.floating_action_help);

        brightnessTable = findViewById(R.id.brightnessTable);
        contrastTable = findViewById(R.id.contrastTable);
        saturationTable = findViewById(R.id.saturationTable);
        gainTable = findViewById(R.id.gainTable);
        hueTable = findViewById(R.id.hueTable);

        imageButtonBrowser.setOnClickListener(this);
        imageButtonRecord.setOnClickListener(this);
        imageButtonFlip.setOnClickListener(this);
        imageButtonSnapshot.setOnClickListener(this);
        imageButtonSwitch.setOnClickListener(this);
        imageButtonAdjust.setOnClickListener(this);
        imageButtonLed.setOnClickListener(this);
        imageButtonAutoExp.setOnClickListener(this);
        imageButtonHelp.setOnClickListener(this);

        seekbarBrightnessTxt = findViewById(R.id.seekbar_brightness_txt);
        seekbarContrastTxt = findViewById(R.id.seekbar_contrast_txt);
        seekbarHueTxt = findViewById(R.id.seekbar_hue_txt);

        FwTxt = findViewById(R.id.fw_txt);

        Button buttonClose = findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveLocalParams();
                findViewById(R.id.cameraControl).setVisibility(View.GONE);
            }
        });

        Button buttonReset= findViewById(R.id.buttonReset);
        buttonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setParamsDef();
                updateCameraControls();
            }
        });

        instance = this; // 在onCreate方法中设置实例

        initCameraControls();
        updateCameraControls();
        toggleButtons(false);

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST);
        }

        // 240 = (1280 - 800) / 2, so the crop is the middle 800 columns of a 1280x720 frame; all
        // four edges are already even, so nv21Clip leaves them as they are.
        newRect = new Rect(240, 0, 1040, 720); // 新矩形，从（240,0）到（1040,720）
        mUSBMonitor = new USBMonitor(this, mOnDeviceConnectListener);

        final List<DeviceFilter> filter = DeviceFilter.getDeviceFilters(this, R.xml.device_filter);
        mUSBMonitor.setDeviceFilter(filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The monitor is registered only while the activity is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (mUSBMonitor != null) {
            mUSBMonitor.register();
        }
    }

    /**
     * disconnected() runs before unregister, so the camera, surface and any recording are closed
     * first.
     */
    @Override
    protected void onStop() {
        super.onStop();
        disconnected();
        if (mUSBMonitor != null) {
            mUSBMonitor.unregister();
        }
    }

    /**
     * quitSafely lets tasks already posted to the camera thread finish before it stops.
     */
    @Override
    public void onDestroy() {
        myOrientationListener.disable();
        if (mUSBMonitor != null) {
            mUSBMonitor.destroy();
            mUSBMonitor = null;
        }
        handlerThread.quitSafely();
        super.onDestroy();
    }

    /**
     * USB events: attach asks permission for a new device, connect opens and configures it,
     * disconnect and detach tear it down. Each callback first drops devices that fail
     * deviceIsSupportedVideoDevice.
     */
    private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(final UsbDevice device) {
            if (!deviceIsSupportedVideoDevice(device)) return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Permission is asked only while no USB camera is open, so a second device is
                    // ignored.
                    if(deviceHasConnected(device)) return;
                    if(mUVCCamera == null && mUSBMonitor != null) {
                        try
                        {
                            mUSBMonitor.requestPermission(device);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        // Opens the granted device and configures it. A repeat connect for the open device is
        // ignored; any other device first tears down the current one. Sizes of type 6 are
        // preferred with type 4 as fallback, and the sorted list supplies the size when
        // currentWidth x currentHeight is missing.
        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
            Log.e("camdebug", "《----------------------------------分割线-------------------------------------》");
            Log.e("camdebug", "onConnect被重新调用了！cameraId == " + cameraId);

            if (!deviceIsSupportedVideoDevice(device)) return;

            if(deviceHasConnected(device)){
                return;
            }else{
                //尝试断开连接
                disconnected();
            }

            // Held while mUVCCamera is replaced, the same lock as restartUVCCamera and the
            // synchronized record methods.
            synchronized(MainActivity.this) {
                mUVCCamera = new UVCCamera();
                try {
                    mUVCCamera.open(ctrlBlock);
                    final String supportedSize = mUVCCamera.getSupportedSize();
                    supportsSize = UVCCamera.getSupportedSize(6, supportedSize);
                    if (supportsSize.isEmpty()) {
                        supportsSize = UVCCamera.getSupportedSize(4, supportedSize);
                    }
                    Collections.sort(supportsSize, comparator);

                    if (!checkSizeIsAvailable(currentWidth, currentHeight)) {
                        if (!supportsSize.isEmpty()) {
                            currentWidth = supportsSize.get(0).width;
                            currentHeight = supportsSize.get(0).height;
                            Log.e("camdebug", "1.设置了系统不支持的宽高度，现在将宽度和高度改为：" + currentWidth + "," + currentHeight);

                        }
                    }

                    if (!applyCameraResolutionAndFormat()) {
                        mUVCCamera.destroy();
                        mUVCCamera = null;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, R.string.uvc_device_error, Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }
                } catch(final Exception e) {
                    try {
                        mUVCCamera.destroy();
                    } catch (Exception de) {
                    }
                    mUVCCamera = null;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, R.string.please_replug_the_device, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                if(mUVCCamera != null) {
                    mUVCCamera.updateCameraParams();
                    mUVCCamera.setFrameCallback(mUVCFrameCallback, 4);
                    mUVCCamera.startPreview();
                    // Must come before the branch below: it sets Version and sameVersion, which
                    // choose between stored and default settings.
                    getUvcCameraParams();

                    // Stored values are reused only if the user once moved a slider and the
                    // firmware string matches the last one seen; a changed string gets defaults
                    // instead, plus auto exposure for any string but 7.28.
                    if(ShareUtils.getParam(MainActivity.this, localParam,0).equals(1)){
                        if(sameVersion){
                            setLocalParams();
                        }else{
                            setParamsDef();
                            if (!Version.equals("7.28")) {
                                setAutoExposure(true, false);
                            }
                        }

                    }else{
                        setParamsDef();
                    }
                    updateCameraControls();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateUVCView();
                        }
                    });

                }
            }
        }

        // True only when both are present and the device is the open camera's device.
        private boolean deviceHasConnected(UsbDevice device) {
            if( device != null && mUVCCamera != null )
                return device.equals(mUVCCamera.getDevice());
            else
                return false;
        }

        @Override
        public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
            // Only the open device triggers teardown.
            if (!deviceIsSupportedVideoDevice(device)) return;
            if(!deviceHasConnected(device)) return;

            disconnected();
        }

        @Override
        public void onDettach(final UsbDevice device) {
            // The toast shows for any supported device, the teardown only for the open one; with
            // the exit_after_disconnect preference set the activity then closes.
            if (!deviceIsSupportedVideoDevice(device)) return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // getProductName exists from Lollipop; older levels show the device path name
                    // instead.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Toast.makeText(MainActivity.this, device.getProductName() + " -> disconnected", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MainActivity.this, device.getDeviceName() + " -> disconnected", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            if(!deviceHasConnected(device)) return;

            disconnected();

            if(PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("exit_after_disconnect", false)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        }

        @Override
        public void onCancel(final UsbDevice device) { }

    };

    /**
     * Accepts only devices whose class is USB_CLASS_MISC with subclass 0x02; a null device is
     * rejected.
     */
    private static boolean deviceIsSupportedVideoDevice(UsbDevice dev) {
        if(dev == null) return false;
        return (dev.getDeviceClass() == UsbConstants.USB_CLASS_MISC && dev.getDeviceSubclass() == 0x02);
    }

    /**
     * True when neither connection signal is set; the buttons then show the no-device popup.
     */
    private boolean deviceIsNotConnected() {
        return !bAoaCameraOpened && null == mUVCCamera;
    }

    /**
     * Receives USB frames. Without the built-in camera each frame is turned and passed on whole;
     * with it, each is cropped, optionally flipped, merged with bufferInt into a frame twice as
     * wide, turned and passed on. Work buffers are kept between calls and reallocated only when
     * sizes change.
     */
    private final IFrameCallback mUVCFrameCallback = new IFrameCallback() {
        byte[] b;
        byte[] bb;
        ByteBuffer bi;

        @Override
        public void onFrame(ByteBuffer byteBuffer) {
            // Frames that arrive during teardown are dropped.
            if(mUVCCamera == null) return;

            final boolean isIntCamOpened = cameraManager.isOpen();

            if(!isIntCamOpened) {
                final int len = byteBuffer.remaining();
                // The copy is skipped unless a recording or snapshot will use it.
                if(!avWriter.isVideoEncoderOpened() && snapshots.size() <= 0) return;
                if(b == null || b.length != len)
                    b = new byte[len];
                byteBuffer.get(b);

                // Transposing and then mirroring each row is a 90° clockwise turn. The frame
                // becomes currentHeight wide and currentWidth tall, and every later call uses that
                // swapped pair. Upside down, one counter-clockwise turn gives the half turn more,
                // as in the side-by-side path below.
                if(flipVertical)
                    b = rotateI420Degree270(b, currentWidth, currentHeight);
                else {
                    b = transposeI420(b, currentWidth, currentHeight);
                    b = bufferMirror(b, currentHeight, currentWidth);
                }
                processFrame(b, currentHeight, currentWidth);
                return;
            }

            // A new array for every frame here, unlike the kept buffers.
            bufferCopy = new byte[byteBuffer.remaining()];

            byteBuffer.get(bufferCopy, 0, bufferCopy.length);
            // The crop turns 1280x720 into 800x720, so len below is 864000 bytes.
            byteBuffer = byte2Buffer(nv21Clip(bufferCopy, currentWidth, currentHeight, newRect));

            final int len = byteBuffer.remaining();

            // This is the pairing check, made again under lrSync before the merge. Until a built-in
            // frame of the same clipped size has been converted, there is nothing to pair with, so
            // UVC frames are dropped. bufferInt is also set to null after each snapshot, so the
            // next output frame waits for a fresh built-in frame.
            if (bufferInt == null || bufferInt.length != len) return;

            if(!avWriter.isVideoEncoderOpened() && snapshots.size() <= 0) return;

            // Follows the flip the flip button sets on the preview, so saved frames change with
            // it.
            if(textureViewUvc.isFlipHorizontal()) {
                // The direct buffer grows only when too small and is kept otherwise.
                if(bi == null || bi.capacity() < len) {
                    bi = ByteBuffer.allocateDirect(len);
                }

                YUVHelper.nativeI420BufferCopy(byteBuffer, bi, newWidth, -newHeight);
                byteBuffer = bi;
            }

            // Holds the two crops side by side, 1600x720, so twice len.
            if(bb == null || bb.length != len * 2)
                bb = new byte[len * 2];
            synchronized (lrSync) {
                // The UI thread clears bufferInt without lrSync, so it is read once, here.
                final byte[] intFrame = bufferInt;
                if (intFrame == null || intFrame.length != len) return;
                YUVHelper.nativeStereoI420Frame(bb, byteBuffer, intFrame, newWidth, cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ? -newHeight : newHeight);
            }

            // rotateI420Degree270 reads columns from the last one, a 90° counter-clockwise turn. The
            // else path's transpose plus mirror is a 90° clockwise turn, so the upside-down case
            // comes out 180° from the normal one.
            if(flipVertical)
                bb = rotateI420Degree270(bb, newWidth * 2, newHeight);
            else {
                bb = transposeI420(bb, newWidth * 2, newHeight);
                bb = bufferMirror(bb, newHeight, newWidth * 2);
            }

            // After rotation the frame is newHeight wide and newWidth*2 tall, so width and height
            // are passed swapped. openAVWriter opens the encoder with the same swapped pair.
            processFrame(bb, newHeight, newWidth * 2);
        }
    };

    /**
     * Closes the built-in camera and rebinds the views; updateUVCView reopens it when cameraId
     * still selects one.
     */
    private void restartCamera() {
        stopCamera();
        updateUVCView();
    }

    /**
     * Advances cameraId 0 to 1 to 2 and back to 0, where 2 turns the built-in camera off, then
     * restarts. Background and icon follow the old id: leaving 1 sets the dark background and the
     * back icon, any other id the plain background and the front icon.
     */
    private void switchCamera() {
        if( cameraId != Camera.CameraInfo.CAMERA_FACING_FRONT ) {
            findViewById(R.id.fab_btn_group).setBackgroundColor(getResources().getColor(R.color.none_background));
            imageButtonSwitch.setImageResource(R.drawable.ic_action_camera_front);
        } else {
            findViewById(R.id.fab_btn_group).setBackgroundColor(getResources().getColor(R.color.black_deep_overlay));
            imageButtonSwitch.setImageResource(R.drawable.ic_action_camera_back);
        }

        cameraId++;
        if(cameraId > 2) cameraId = 0;

        restartCamera();
    }

    /**
     * Shows the built-in view and opens the camera, or, with no texture yet, sets requireCamera so
     * the texture listener opens it when the texture appears.
     */
    private synchronized void startCamera(){
        findViewById(R.id.layout_int_camera).setVisibility(View.VISIBLE);
        if( !hasSurface ) {
            requireCamera = true;
            return;
        }
        initCamera(textureViewInt.getSurfaceTexture());
    }

    /**
     * Closes the built-in camera on its thread and blocks until done. The monitor is taken before
     * posting, so the task's notify cannot come before wait starts: the task's synchronized block
     * waits until wait() releases the lock. Calling it on cameraHandler's own thread would never
     * wake.
     */
    private synchronized void stopCamera(){
        // A running recording is closed before its frame source goes away.
        stopRecord();
        synchronized(handlerThread) {
            cameraHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(cameraManager.isOpen()) {
                        cameraManager.setPreviewCallback(null);
                        cameraManager.stopPreview();
                        cameraManager.closeDriver();
                    }
                    synchronized(handlerThread) {
                        handlerThread.notify();
                    }
                }
            });
            try {
                handlerThread.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        findViewById(R.id.layout_int_camera).setVisibility(View.GONE);
    }

    /**
     * The first available texture sets hasSurface and opens the camera if a start was deferred.
     */
    private final TextureView.SurfaceTextureListener mSurfaceTextureIntListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
            if( !hasSurface ) {
                hasSurface = true;
                if( requireCamera )
                    initCamera(surfaceTexture);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Returning true lets the TextureView release the texture itself.
            hasSurface = false;
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    /**
     * Each available texture replaces mPreviewSurface and is attached to an open camera;
     * destruction releases the surface.
     */
    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
            if (mPreviewSurface != null){
                mPreviewSurface.release();
            }
            mPreviewSurface = new Surface(surface);
            if (mUVCCamera != null) {
                mUVCCamera.setPreviewDisplay(mPreviewSurface);
                textureViewUvc.resetFlip();
                textureViewUvc.setAspectRatio(currentWidth / (float)currentHeight);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
            if (mPreviewSurface != null){
                mPreviewSurface.release();
                mPreviewSurface = null;
            }
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) { }

        @Override
        public void onSurfaceTextureUpdated(final SurfaceTexture surface) { }
    };

    /**
     * Opens the built-in camera on cameraHandler's thread and blocks the caller until that task
     * ends. It must not be called on cameraHandler's own thread, or the wait would never be woken.
     * Any exception, the open's included, shows its message and finishes the activity.
     */
    private void initCamera(final SurfaceTexture surface) {
        // A null texture throws before any state changes; an already open camera returns at once.
        if( surface == null ) throw new IllegalStateException("No SurfaceHolder provided");
        if(cameraManager.isOpen()) return;
        try {
            // An array lets the task hand its exception back to the waiting thread.
            final Exception[] openError = new Exception[1];
            synchronized(handlerThread) {
                cameraHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if( !cameraManager.isOpen() )
                                cameraManager.openDriver(surface,cameraId,currentWidth,currentHeight);
                        } catch(final Exception e) {
                            openError[0] = e;
                        } finally {
                            synchronized (handlerThread) {
                                handlerThread.notify();
                            }
                        }
                    }
                });
                try {
                    handlerThread.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (openError[0] != null) throw openError[0];
            // Turns the on-screen preview a quarter turn, like the USB view.
            cameraManager.camera.setDisplayOrientation(90);

            // One NV21 callback buffer at 12 bits per pixel: 1280 * 720 * 12 / 8 = 1382400 bytes;
            // onPreviewFrame hands it back after each frame.
            final byte[] buf = new byte[currentWidth * currentHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8];
            cameraManager.addCallbackBuffer(buf);

            cameraManager.setPreviewCallback(MainActivity.this);
            mUVCCamera.updateCameraParams();
            cameraManager.startPreview();
        } catch(Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Camera.Parameters params = cameraManager.getParameters();
        if( params != null ) {
            Camera.Size size = params.getPreviewSize();
            if( size != null )
                textureViewInt.setAspectRatio(size.height * 1f / size.width);
        }
    }

    /**
     * Largest power of two that keeps both halved sides at or above the request. Example: 1000x800
     * with 100x100 gives halves 500x400; the factor goes 1, 2, 4, 8 and stops when 500 / 8 = 62 <
     * 100, so 8. An image already within the request keeps 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Decodes the watermark twice: bounds first, then sampled by a power of two toward a square of
     * waterMarkMaxArea percent of the smaller frame side. Example 1280x720: min(256, 144) = 144.
     * Any error falls back to a full-size decode.
     */
    private Bitmap getWatermarkBitmap() {
        Bitmap ret = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), R.drawable.uvlook, options);
            int maxWatermarkSize = Math.min(currentWidth * waterMarkMaxArea / 100, currentHeight * waterMarkMaxArea / 100);
            options.inSampleSize = calculateInSampleSize(options, maxWatermarkSize, maxWatermarkSize);
            options.inJustDecodeBounds = false;
            ret = BitmapFactory.decodeResource(getResources(), R.drawable.uvlook, options);
        }catch (Exception ignored){
            ret = BitmapFactory.decodeResource(getResources(), R.drawable.uvlook);
        }
        return ret;
    }

    // 添加UVLOOK水印
    protected void initWaterMark() {
        // Both buffers are cleared first, so any failure below leaves no watermark. Sizes for a
        // 144x144 image: 82944 ARGB bytes, 31104 I420 bytes and a 20736-byte alpha plane.
        waterMarkBuffer = null;
        waterMarkAlphaBuffer = null;
        try {
            Bitmap bitmap = getWatermarkBitmap();
            waterMarkWidth = bitmap.getWidth();
            waterMarkHeight = bitmap.getHeight();
            // An empty bitmap is recycled and leaves both buffers null.
            if(waterMarkWidth * waterMarkHeight <= 0) {
                bitmap.recycle();
                return;
            }
            ByteBuffer argbBuffer = ByteBuffer.allocateDirect(waterMarkWidth * waterMarkHeight * 4);
            bitmap.copyPixelsToBuffer(argbBuffer);
            bitmap.recycle();
            waterMarkBuffer = ByteBuffer.allocateDirect(waterMarkWidth * waterMarkHeight * 3 / 2);
            waterMarkAlphaBuffer = ByteBuffer.allocateDirect(waterMarkWidth * waterMarkHeight);
            YUVHelper.nativeARGBExtractAlpha(argbBuffer, waterMarkAlphaBuffer, waterMarkWidth, waterMarkHeight);
            YUVHelper.nativeARGBToI420(argbBuffer, waterMarkBuffer, waterMarkWidth, waterMarkHeight);
        } catch (Exception e) {
            e.printStackTrace();
            waterMarkBuffer = null;
            waterMarkAlphaBuffer = null;
        }
    }

    /**
     * CameraMode 0 takes snapshots, 1 records on the snapshot button, 2 while a recording runs;
     * onClick and the record methods move between them. FlipMode only picks the flip button's
     * icon.
     */
    private int CameraMode = 0;
    private boolean FlipMode = true;

    /**
     * 曝光模式：1为手动曝光，8为自动曝光
     */
    private void getUvcCameraParams() {
        // Reads the firmware string and value ranges from the open camera and shows the LED and
        // exposure buttons the string allows. It must run before setLocalParams or setParamsDef,
        // which branch on Version and sameVersion.
        if (mUVCCamera == null) return;
        UsbDevice dev = mUVCCamera.getDevice();

        //获取固件版本号
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            // getVersion needs API 23; below that Version keeps its last value and sameVersion is
            // not updated.
            Version = dev.getVersion();

            // Two device strings are folded into 17AA, so later branches test only that.
            if(Version.equals("11.16")||Version.equals("17.1010")) Version="17AA";
            FwTxt.setText("FW:" + Version);
            // 判断相机的版本号在上次和现在有无改变
            sameVersion = true;
            // The stored string is compared and replaced in one step, so only the first connect
            // after a change sees sameVersion false.
            if(!ShareUtils.getParam(MainActivity.this,localVersion,"0").equals(Version)){
                // 相机的版本号改变，保存新的版本号
                ShareUtils.setParam(MainActivity.this,localVersion,Version);
                sameVersion = false;
            }
        }

        BrightnessMin = mUVCCamera.getBrightnessMin();
        BrightnessMax = mUVCCamera.getBrightnessMax();
        ContrastMin = mUVCCamera.getContrastMin();
        ContrastMax = mUVCCamera.getContrastMax();
        SaturationMin = mUVCCamera.getSaturationMin();
        SaturationMax = mUVCCamera.getSaturationMax();

        //7.13版本Gain范围固定为1~100
        if(Version.equals("7.13")){
            GainMin = 1;
            GainMax = 100;
        }else{
            GainMin = mUVCCamera.getGainMin();
            GainMax = mUVCCamera.getGainMax();
        }
        HueMin = mUVCCamera.getHueMin();
        HueMax = mUVCCamera.getHueMax();


        // The button changes are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(MainActivity.this.Version.equals("5.10")){
                        MainActivity.this.imageButtonLed.setVisibility(View.VISIBLE);
                        MainActivity.this.imageButtonAutoExp.setVisibility(View.VISIBLE);
                }else if(MainActivity.this.Version.equals("7.13")){
                       MainActivity.this.imageButtonLed.setVisibility(View.VISIBLE);
                       MainActivity.this.imageButtonAutoExp.setVisibility(View.VISIBLE);
               }else if(MainActivity.this.Version.equals("17AA")){
                   MainActivity.this.imageButtonLed.setVisibility(View.GONE);
                   MainActivity.this.imageButtonAutoExp.setVisibility(View.VISIBLE);
               }else if(MainActivity.this.Version.equals("7.28")){
                   MainActivity.this.imageButtonLed.setVisibility(View.GONE);
                   MainActivity.this.imageButtonAutoExp.setVisibility(View.GONE);
               }else{
                        MainActivity.this.imageButtonLed.setVisibility(View.GONE);
                        MainActivity.this.imageButtonAutoExp.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Writes stored values back to the camera, with per-firmware defaults for missing keys, and
     * sets the exposure and LED buttons to match. A stored brightness of -1 skips everything. A
     * stored exposure of 1 means manual, so the button shows off; any other value shows on.
     */
    private void setLocalParams(){
        if (mUVCCamera == null) return;
        if(ShareUtils.getParam(MainActivity.this,Brightness,1).equals(-1))return;
        if(Version.equals("5.10")){
            Log.i(TAG, "当前的相机版本号是："+"5.10");
            mUVCCamera.setBrightness((Integer)ShareUtils.getParam(MainActivity.this,Brightness,50));
            mUVCCamera.setContrast((Integer) ShareUtils.getParam(MainActivity.this,Contrast,32));
            mUVCCamera.setSaturation((Integer) ShareUtils.getParam(MainActivity.this,Saturation,63));
            mUVCCamera.setGamma(33);
            //判断当前的自动曝光选项是开还是关
            if(((Integer)ShareUtils.getParam(MainActivity.this,AutoExposure,1)) == 1){
                autoExpIsOn = false;
                imageButtonAutoExp.setImageResource(R.drawable.ic_exoff);
            }else{
                autoExpIsOn = true;
                imageButtonAutoExp.setImageResource(R.drawable.ic_exon);
            }
            // The stored exposure value itself is written back, 1 or 8 as setAutoExposure stores
            // it.
            mUVCCamera.setExposureMode((Integer) ShareUtils.getParam(MainActivity.this,AutoExposure,1));
            // Led 0 turns backlight compensation off, any other value turns it on; both calls
            // store the value again without a toast.
            if(((Integer) ShareUtils.getParam(MainActivity.this,Led,1)) == 0)
                turnOffLed(false);
            else
                turnOnLed(false);
        }else if(Version.equals("7.13")){
            Log.i(TAG, "当前的相机版本号是："+"7.13");
            mUVCCamera.setBrightness((Integer)ShareUtils.getParam(MainActivity.this,Brightness,50));
            mUVCCamera.setContrast((Integer)ShareUtils.getParam(MainActivity.this,Contrast,32));
            mUVCCamera.setSaturation((Integer)ShareUtils.getParam(MainActivity.this,Saturation,36));
            mUVCCamera.setGain((Integer) ShareUtils.getParam(MainActivity.this,Gain,5));
            mUVCCamera.setHue((Integer) ShareUtils.getParam(MainActivity.this,Hue,11));
            mUVCCamera.setGamma(33);
            if(((Integer)ShareUtils.getParam(MainActivity.this,AutoExposure,1)) == 1){
                autoExpIsOn = false;
                imageButtonAutoExp.setImageResource(R.drawable.ic_exoff);
            }else{
                autoExpIsOn = true;
                imageButtonAutoExp.setImageResource(R.drawable.ic_exon);
            }
            mUVCCamera.setExposureMode((Integer) ShareUtils.getParam(MainActivity.this,AutoExposure,1));
            if(((Integer) ShareUtils.getParam(MainActivity.this,Led,1)) == 0)
                turnOffLed(false);
            else
                turnOnLed(false);
        }else if(Version.equals("7.28")){
            Log.i(TAG, "当前的相机版本号是："+"7.28");
            mUVCCamera.setBrightness((Integer)ShareUtils.getParam(MainActivity.this,Brightness,50));
            mUVCCamera.setContrast((Integer)ShareUtils.getParam(MainActivity.this,Contrast,33));
            mUVCCamera.setSaturation((Integer)ShareUtils.getParam(MainActivity.this,Saturation,36));
            mUVCCamera.setGain((Integer) ShareUtils.getParam(MainActivity.this,Gain,10));
            mUVCCamera.setGamma(33);
        }else if (Version.equals("17AA")) {
            Log.i(TAG, "当前的相机版本号是："+"17AA");
            mUVCCamera.setBrightness((Integer)ShareUtils.getParam(MainActivity.this,Brightness,50));
            mUVCCamera.setContrast((Integer)ShareUtils.getParam(MainActivity.this,Contrast,33));
            mUVCCamera.setSaturation((Integer)ShareUtils.getParam(MainActivity.this,Saturation,36));
            mUVCCamera.setGain((Integer) ShareUtils.getParam(MainActivity.this,Gain,10));
            mUVCCamera.setGamma(33);
            if (((Integer) ShareUtils.getParam(MainActivity.this, AutoExposure, 1)) == 1) {
                autoExpIsOn = false;
                imageButtonAutoExp.setImageResource(R.drawable.ic_exoff);
            } else {
                autoExpIsOn = true;
                imageButtonAutoExp.setImageResource(R.drawable.ic_exon);
            }
            mUVCCamera.setExposureMode((Integer) ShareUtils.getParam(MainActivity.this, AutoExposure, 1));
        }else{
            Log.i(TAG, "当前的相机版本号是："+"未知版本");
            mUVCCamera.setBrightness((Integer)ShareUtils.getParam(MainActivity.this,Brightness,50));
            mUVCCamera.setContrast((Integer)ShareUtils.getParam(MainActivity.this,Contrast,32));
            mUVCCamera.setSaturation((Integer)ShareUtils.getParam(MainActivity.this,Saturation,63));
            mUVCCamera.setGamma(33);
        }
        updateCameraControls();
    }

    /**
     * Writes per-firmware defaults, turns on auto exposure where the string offers the button, and
     * stores the result with saveLocalParams, so the next restore reads these values.
     */
    private void setParamsDef(){
        if (mUVCCamera == null) return;

        mUVCCamera.updateCameraParams();
        if(Version.equals("5.10")){
            Log.i(TAG, "当前的相机版本号是："+"5.10");
            mUVCCamera.setBrightness(50);
            mUVCCamera.setContrast(32);
            mUVCCamera.setSharpness(61);
            mUVCCamera.setGamma(33);
            mUVCCamera.setExposure(24);
            mUVCCamera.setExposureMode(8);
            turnOnLed(false);
            setAutoExposure(true,false);
        }else if(Version.equals("7.13")){
            Log.i(TAG, "当前的相机版本号是："+"7.13");
            mUVCCamera.setBrightness(50);
            mUVCCamera.setContrast(32);
            mUVCCamera.setSharpness(61);
            mUVCCamera.setHue(11);
            mUVCCamera.setGamma(33);
            mUVCCamera.setGain(5);
            mUVCCamera.setExposure(24);
            mUVCCamera.setExposureMode(8);
            turnOnLed(false);
            setAutoExposure(true,false);
        }else if(Version.equals("17AA")){
            Log.i(TAG, "当前的相机版本号是："+"17AA");
            mUVCCamera.setBrightness(50);
            mUVCCamera.setSharpness(61);
            mUVCCamera.setExposure(24);
            mUVCCamera.setExposureMode(8);
            setAutoExposure(true,false);
        }else if(Version.equals("7.28")){
            Log.i(TAG, "当前的相机版本号是："+"7.28");
            mUVCCamera.setBrightness(50);
            mUVCCamera.setExposure(24);
            mUVCCamera.setExposureMode(8);
        }else{
            Log.i(TAG, "无法获取当前相机的版本号");
            mUVCCamera.setBrightness(50);
            mUVCCamera.setExposure(24);
            mUVCCamera.setExposureMode(8);
        }
        saveLocalParams();

    }

    /**
     * Only attaches listeners; values are filled by updateCameraControls once a camera is open.
     */
    private void initCameraControls(){
        SeekBar seekBarBright = findViewById(R.id.seekBarBrightness);
        SeekBar seekBarContrast = findViewById(R.id.seekBarContrast);
        SeekBar seekBarSaturation = findViewById(R.id.seekBarSaturation);
        SeekBar seekBarGain =findViewById(R.id.seekBarGain);
        SeekBar seekBarHue = findViewById(R.id.seekBarHue);

        seekBarBright.setOnSeekBarChangeListener(this);
        seekBarContrast.setOnSeekBarChangeListener(this);
        seekBarSaturation.setOnSeekBarChangeListener(this);
        seekBarGain.setOnSeekBarChangeListener(this);
        seekBarHue.setOnSeekBarChangeListener(this);
    }

    /**
     * Refreshes the sliders from the camera and computes the labels, then shows only the rows the
     * firmware string and exposure mode allow; exposure modes 1 and 4 count as manual.
     */
    private void updateCameraControls(){
        if (mUVCCamera == null) return;

        SeekBar seekBarBright = findViewById(R.id.seekBarBrightness);
        SeekBar seekBarContrast = findViewById(R.id.seekBarContrast);
        SeekBar seekBarSaturation = findViewById(R.id.seekBarSaturation);
        SeekBar seekBarGain =findViewById(R.id.seekBarGain);
        SeekBar seekBarHue = findViewById(R.id.seekBarHue);

        if(Version.equals("7.13")){
            seekBarGain.setMax(42);
        }

        mUVCCamera.updateCameraParams();

        seekBarBright.setProgress(mUVCCamera.getBrightness());
        // The label maps a 0-100 slider value into the device range. Example: slider 50 with range
        // -64..64 gives 50 / 100 * 128 = 64, plus -64 = 0.
        curBrightness = Math.round((float)mUVCCamera.getBrightness()/100*(Math.abs(BrightnessMax-BrightnessMin))) + BrightnessMin;
        seekBarContrast.setProgress(mUVCCamera.getContrast());
        curContrast = Math.round((float)mUVCCamera.getContrast()/100*(Math.abs(ContrastMax-ContrastMin)))+ContrastMin;
        seekBarSaturation.setProgress(mUVCCamera.getSaturation());
        seekBarGain.setProgress(mUVCCamera.getGain());
        seekBarHue.setProgress(mUVCCamera.getHue());
        curHue = Math.round((float)mUVCCamera.getHue()/100*(Math.abs(HueMax-HueMin)))+HueMin;

        seekbarBrightnessTxt.setText(String.valueOf(curBrightness));
        seekbarContrastTxt.setText(String.valueOf(curContrast));
        seekbarHueTxt.setText(String.valueOf(curHue));

        //决定控件是否可见
        if(Version.equals("7.13")){
            //判断是否处于手动曝光。
            if(mUVCCamera.getExposureMode() == 1||mUVCCamera.getExposureMode() == 4){
                hueTable.setVisibility(View.VISIBLE);
                hueTable.setAlpha(1.0f);
                showBarGain(false);
                showBarSaturation(true);
            }else{
                hueTable.setVisibility(View.GONE);
                hueTable.setAlpha(0.0f);
                showBarGain(true);
            }
            brightnessTable.setVisibility(View.VISIBLE);
            brightnessTable.setAlpha(1.0f);
            contrastTable.setVisibility(View.VISIBLE);
            contrastTable.setAlpha(1.0f);
        }else if(Version.equals("5.10")){
            if(mUVCCamera.getExposureMode() == 1||mUVCCamera.getExposureMode() == 4){
                showBarSaturation(true);
            }else{
                showBarSaturation(false);
            }
            brightnessTable.setVisibility(View.VISIBLE);
            brightnessTable.setAlpha(1.0f);
            showBarGain(false);
            hueTable.setVisibility(View.GONE);
            hueTable.setAlpha(0.0f);
        }
        else if(Version.equals("17AA")){
            if(mUVCCamera.getExposureMode() == 1||mUVCCamera.getExposureMode() == 4){
                showBarSaturation(true);
            }else{
                showBarSaturation(false);
            }
            brightnessTable.setVisibility(View.VISIBLE);
            brightnessTable.setAlpha(1.0f);
            contrastTable.setVisibility(View.GONE);
            contrastTable.setAlpha(0.0f);
            showBarGain(false);
            hueTable.setVisibility(View.GONE);
            hueTable.setAlpha(0.0f);
        }
        else if(Version.equals("7.28")){
            if(mUVCCamera.getExposureMode() == 1||mUVCCamera.getExposureMode() == 4){
                showBarSaturation(true);
            }else{
                showBarSaturation(false);
            }
            brightnessTable.setVisibility(View.VISIBLE);
            brightnessTable.setAlpha(1.0f);
            contrastTable.setVisibility(View.GONE);
            contrastTable.setAlpha(0.0f);
            showBarGain(false);
            hueTable.setVisibility(View.GONE);
            hueTable.setAlpha(0.0f);
        }
        else{
            brightnessTable.setVisibility(View.GONE);
            brightnessTable.setAlpha(0.0f);
            contrastTable.setVisibility(View.GONE);
            contrastTable.setAlpha(0.0f);
            showBarSaturation(false);
            showBarGain(false);
            hueTable.setVisibility(View.GONE);
            hueTable.setAlpha(0.0f);
        }
    }

    /**
     * Reads the current camera values and stores all seven keys; Led stores the backlight
     * compensation value that turnOnLed and turnOffLed set to 1 or 0.
     */
    private void saveLocalParams(){
        if (mUVCCamera == null) return;
        mUVCCamera.updateCameraParams();
        int curBright = mUVCCamera.getBrightness();
        int curContrast = mUVCCamera.getContrast();
        int curSaturation = mUVCCamera.getSaturation();
        int curGain = mUVCCamera.getGain();
        int curHue = mUVCCamera.getHue();
        int curExposure = mUVCCamera.getExposureMode();
        int curBackChange = mUVCCamera.getBackLightComp();

        ShareUtils.setParam(MainActivity.this,Brightness,curBright);
        ShareUtils.setParam(MainActivity.this,Contrast,curContrast);
        ShareUtils.setParam(MainActivity.this,Saturation,curSaturation);
        ShareUtils.setParam(MainActivity.this,Gain,curGain);
        ShareUtils.setParam(MainActivity.this,Hue,curHue);
        ShareUtils.setParam(MainActivity.this,AutoExposure,curExposure);
        ShareUtils.setParam(MainActivity.this,Led,curBackChange);
    }

    /**
     * Turns frameLayout upright or upside down as the device rotates and keeps isPortrait. Angles
     * 0-44 and 316-359 count as upright, 136-224 as upside down; all others, the unknown value -1
     * included, leave the state unchanged.
     */
    class MyOrientationListener extends OrientationEventListener {

        public MyOrientationListener(Context context) {
            super(context);
        }

        public MyOrientationListener(Context context, int rate) {
            super(context, rate);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            int originalOrientation = getResources().getConfiguration().orientation;
            if (orientation >= 0 && orientation < 45 || orientation > 315) {
                //当屏幕竖直时才去使能
                frameLayout.setRotation(0);
                isPortrait = true;
            } else if(orientation > 135 && orientation < 225) {
                frameLayout.setRotation(180);
                isPortrait = false;
            }


        }

    }

    /**
     * Only user moves are applied: they set localParam to 1, so the next connect restores saved
     * values, and write the slider value straight to the camera.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        if(mUVCCamera == null||!b) return;
        ShareUtils.setParam(MainActivity.this,localParam,1);
        switch(seekBar.getId()) {
            case R.id.seekBarBrightness:
                mUVCCamera.setBrightness(i);
                break;
            case R.id.seekBarContrast:
                mUVCCamera.setContrast(i);
                break;
            case R.id.seekBarGain:
                //7.13版本Gain最小为1
                if(Version.equals("7.13")&&i==0) i++;
                mUVCCamera.setGain(i);
                break;
            case R.id.seekBarSaturation:
                mUVCCamera.setSaturation(i);
                break;
            case R.id.seekBarHue:
                mUVCCamera.setHue(i);
                break;
        }
    }

    /**
     * Sets backlight compensation 0, stores Led 0 and swaps the icon; the toast shows only when
     * show is true.
     */
    public void turnOffLed(Boolean show) {
        if (mUVCCamera == null) return;
        mUVCCamera.updateCameraParams();
        mUVCCamera.setBackLightComp(0);
        ledIsOn = false;
        ShareUtils.setParam(MainActivity.this,Led,0);
        imageButtonLed.setImageResource(R.drawable.ic_ledoff);
        if(show)
            Toast.makeText(MainActivity.this, "LED -> OFF", Toast.LENGTH_LONG).show();
    }

    /**
     * Mirror of turnOffLed with the value 1.
     */
    public void turnOnLed(Boolean show) {
        if (mUVCCamera == null) return;
        mUVCCamera.updateCameraParams();
        mUVCCamera.setBackLightComp(1);
        ledIsOn = true;
        ShareUtils.setParam(MainActivity.this,Led,1);
        imageButtonLed.setImageResource(R.drawable.ic_ledon);
        if(show)
            Toast.makeText(MainActivity.this, "LED -> ON", Toast.LENGTH_LONG).show();

    }

    /**
     * Reloads the hue slider from the camera before showing or hiding its row; alpha 0 goes with
     * GONE so showCameraControlTableOtherRow leaves a hidden row alone.
     */
    private void showBarHue(boolean show){
        if (mUVCCamera == null) return;
        SeekBar seekBarHue = findViewById(R.id.seekBarHue);
        mUVCCamera.updateCameraParams();
        seekBarHue.setProgress(mUVCCamera.getHue());
        if(show){
            hueTable.setVisibility(View.VISIBLE);
            hueTable.setAlpha(1.0f);
            Log.i(TAG, "2显示Hue");
        }else{
            hueTable.setVisibility(View.GONE);
            hueTable.setAlpha(0.0f);
            Log.i(TAG, "2隐藏Hue");
        }
    }

    /**
     * Posted to the UI thread, so callers off that thread can use it; the gain helpers below work
     * the same way.
     */
    private void showBarSaturation(boolean show){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(show){
                    saturationTable.setVisibility(View.VISIBLE);
                }else{
                    saturationTable.setVisibility(View.GONE);
                }
            }
        });
    }

    private void showBarSaturationAlpha(float alpha){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                saturationTable.setAlpha(alpha);
            }
        });

    }

    private void showBarGain(boolean show){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(show){
                    gainTable.setVisibility(View.VISIBLE);
                }else{
                    gainTable.setVisibility(View.GONE);
                }
            }
        });
    }

    private void showBarGainAlpha(float alpha){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gainTable.setAlpha(alpha);
            }
        });
    }

    /**
     * 8 sets auto and 1 manual exposure, and the stored value follows. In auto the saturation row
     * hides and, with 7.13, gain replaces hue; manual does the reverse.
     */
    private void setAutoExposure(boolean exposureOn,boolean showMessage){
        if (mUVCCamera == null) return;
        mUVCCamera.updateCameraParams();
        if(exposureOn){
            mUVCCamera.setExposureMode(8);
            if(Version.equals("7.13")) {
                showBarHue(false);
                showBarGain(true);
                showBarSaturation(false);
            }else if(Version.equals("5.10")) {
                showBarSaturation(false);
            }
            else if (Version.equals("17AA")) {
                showBarSaturation(false);
            }
            else if (Version.equals("7.28")) {
                showBarSaturation(false);
            }
            autoExpIsOn = true;
            imageButtonAutoExp.setImageResource(R.drawable.ic_exon);
            ShareUtils.setParam(MainActivity.this,AutoExposure,8);
            if(showMessage)
                Toast.makeText(MainActivity.this, "Auto Exposure -> ON", Toast.LENGTH_LONG).show();

        }else{
            Log.i(TAG, "当前为自动曝光，设置为手动曝光");
            mUVCCamera.setExposureMode(1);
            if(Version.equals("7.13")) {
                showBarHue(true);
                showBarGain(false);
                showBarSaturation(true);
            }else if(Version.equals("5.10")) {
                showBarSaturation(true);
            }
            else if (Version.equals("17AA")) {
                showBarSaturation(true);
            }
            else if (Version.equals("7.28")) {
                showBarSaturation(true);
            }
            autoExpIsOn = false;
            imageButtonAutoExp.setImageResource(R.drawable.ic_exoff);
            ShareUtils.setParam(MainActivity.this,AutoExposure,1);
            Toast.makeText(MainActivity.this, "Auto Exposure -> OFF", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * While a slider is dragged, the gain or saturation row becomes fully opaque and every other
     * fully opaque row is hidden.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        switch(seekBar.getId()) {
            case R.id.seekBarBrightness:
                break;
            case R.id.seekBarContrast:
                break;
            case R.id.seekBarGain:
                showBarGainAlpha(1.0f);
                break;
            case R.id.seekBarSaturation:
                showBarSaturationAlpha(1.0f);
                break;
            case R.id.seekBarHue:
                break;
        }
        View brightnessParent = (View) seekBar.getParent();
        showCameraControlTableOtherRow(brightnessParent, false);
    }

    /**
     * On release the values are stored and reloaded; gain and saturation fade to 0.3 after 5
     * seconds, and a faded row then stays visible while other sliders are dragged.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        saveLocalParams();
        updateCameraControls();
        switch(seekBar.getId()) {
            case R.id.seekBarBrightness:
                break;
            case R.id.seekBarContrast:
                break;
            case R.id.seekBarGain:
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        showBarGainAlpha(0.3f);
                    }
                }, 5000);
                break;
            case R.id.seekBarSaturation:
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        showBarSaturationAlpha(0.3f);
                    }
                }, 5000);
                break;
            case R.id.seekBarHue:
                break;
        }
        View brightnessParent = (View) seekBar.getParent();
        showCameraControlTableOtherRow(brightnessParent, true);
    }

    /**
     * Only rows at alpha exactly 1 are toggled, and they become INVISIBLE rather than GONE, so the
     * table keeps its layout while dragging. The active row and the panel swap the dark
     * background, and the panel buttons hide.
     */
    private void showCameraControlTableOtherRow(View activeRow, boolean show) {
        TableLayout tl = findViewById(R.id.cameraControlTable);
        final int rowCount = tl.getChildCount();
        for (int i = 0; i < rowCount; i++) {
            View row = tl.getChildAt(i);
            if( !row.equals(activeRow) && row.getAlpha() == 1 )
                row.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
        activeRow.setBackgroundColor(show ?
                0 : getResources().getColor(R.color.black_deep_overlay));
        findViewById(R.id.cameraControl)
                .setBackgroundColor(show ?
                        getResources().getColor(R.color.black_deep_overlay) : 0);
        findViewById(R.id.cameraControlButtons).setVisibility(
                show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Direct copy flipped for reading: position 0, limit bytes.length.
     */
    public static ByteBuffer byte2Buffer(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
        ((Buffer) buffer).flip();
        return buffer;
    }

    /**
     * NV21 quarter turn clockwise: Y columns are read bottom to top, and VU pairs are written from
     * the end of the output backward, keeping V before U in each pair. The output is imageHeight
     * wide and imageWidth tall.
     */
    private byte[] rotateYUV420Degree90(byte[] data, int imageWidth, int imageHeight) {
        int frameSize = imageWidth * imageHeight;
        int index = frameSize * 3 / 2;
        byte[] yuv = new byte[index];
        // 旋转Y分量
        int count = 0;
        for (int x = 0; x < imageWidth; x++) {
            for (int y = imageHeight - 1; y >= 0; y--) {
                yuv[count] = data[y * imageWidth + x];
                count++;
            }
        }
        // 从末尾倒序写入UV分量
        index--;
        for (int x = imageWidth - 1; x > 0; x -= 2) {
            for (int y = 0; y < imageHeight / 2; y++) {
                int rowStart = y * imageWidth + frameSize;
                yuv[index] = data[rowStart + x];
                index--;
                yuv[index] = data[rowStart + (x - 1)];
                index--;
            }
        }
        return yuv;
    }

    /**
     * Transposes each plane of an I420 frame, so the output is height wide and width tall. U and V
     * share one counter; V is written frameSize/4 further on, where the V plane starts once k
     * begins at frameSize. Example 1280x720: 921600 Y bytes and 230400 per chroma plane.
     */
    public static byte[] transposeI420(byte[] src, int width, int height) {
        int frameSize = width * height;
        byte[] des = new byte[frameSize * 3 / 2];
        // 转置Y分量
        int k = 0;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                des[k] = src[width * y + x];
                k++;
            }
        }
        // 转置U、V平面
        int halfWidth = width / 2;
        for (int x = 0; x < halfWidth; x++) {
            for (int y = 0; y < height / 2; y++) {
                int offset = halfWidth * y;
                des[k] = src[frameSize + offset + x];
                des[frameSize / 4 + k] = src[frameSize * 5 / 4 + offset + x];
                k++;
            }
        }
        return des;
    }

    /**
     * NV21 half turn: Y bytes reversed, then VU pairs taken from the end, keeping V before U in
     * each pair.
     */
    private static byte[] rotateYUV420Degree180(byte[] data, int imageWidth, int imageHeight) {
        int frameSize = imageWidth * imageHeight;
        int index = frameSize * 3 / 2;
        byte[] yuv = new byte[index];
        // 倒序复制Y分量
        int count = 0;
        for (int i = frameSize - 1; i >= 0; i--) {
            yuv[count] = data[i];
            count++;
        }
        // 倒序复制UV分量，保持每对UV的顺序
        index--;
        for (; index >= frameSize; index -= 2) {
            yuv[count] = data[index - 1];
            count++;
            yuv[count] = data[index];
            count++;
        }
        return yuv;
    }

    /**
     * Same layout as transposeI420, but columns are read from the last one, which is a 90°
     * counter-clockwise turn: 1600x720 becomes 720x1600.
     */
    public byte[] rotateI420Degree270(byte[] src, int width, int height) {
        int frameSize = width * height;
        byte[] des = new byte[frameSize * 3 / 2];
        // 从最后一列开始转置Y分量
        int k = 0;
        for (int x = width - 1; x >= 0; x--) {
            for (int y = 0; y < height; y++) {
                des[k] = src[width * y + x];
                k++;
            }
        }
        // 从最后一列开始转置U、V平面
        int halfWidth = width / 2;
        for (int x = halfWidth - 1; x >= 0; x--) {
            for (int y = 0; y < height / 2; y++) {
                int offset = halfWidth * y;
                des[k] = src[frameSize + offset + x];
                des[frameSize / 4 + k] = src[frameSize * 5 / 4 + offset + x];
                k++;
            }
        }
        return des;
    }

    // 对I420数据逐行水平镜像（原地修改）
    private byte[] bufferMirror(byte[] data, int width, int height) {
        // Y分量
        for (int row = 0; row < height; row++) {
            int left = row * width;
            int right = (row + 1) * width - 1;
            for (; left < right; left++, right--) {
                byte temp = data[left];
                data[left] = data[right];
                data[right] = temp;
            }
        }
        // Chroma rows are width/2 long and there are height/2 of them, so width and height must be
        // even. Example 800x720: U starts at 576000, V at 720000.
        int frameSize = width * height;
        int halfHeight = height / 2;
        // U分量
        for (int row = 0; row < halfHeight; row++) {
            int left = row * width / 2;
            int right = (row + 1) * width / 2 - 1;
            for (; left < right; left++, right--) {
                int leftIndex = left + frameSize;
                byte temp = data[leftIndex];
                int rightIndex = right + frameSize;
                data[leftIndex] = data[rightIndex];
                data[rightIndex] = temp;
            }
        }
        // V分量
        int vStart = frameSize / 4 * 5;
        for (int row = 0; row < halfHeight; row++) {
            int left = row * width / 2;
            int right = (row + 1) * width / 2 - 1;
            for (; left < right; left++, right--) {
                int leftIndex = left + vStart;
                byte temp = data[leftIndex];
                int rightIndex = right + vStart;
                data[leftIndex] = data[rightIndex];
                data[rightIndex] = temp;
            }
        }
        return data;
    }

    // 按矩形裁剪NV21数据，矩形超出范围时返回null
    public static byte[] nv21Clip(byte[] src, int width, int height, Rect rect) {
        // rect is changed in place: odd edges move down by one, which also changes the caller's
        // Rect.
        if (rect.left > width || rect.right > width || rect.top > height || rect.bottom > height
                || rect.left > rect.right || rect.top > rect.bottom) {
            return null;
        }
        // 坐标对齐到偶数
        if (rect.left % 2 != 0) {
            rect.left--;
        }
        if (rect.right % 2 != 0) {
            rect.right--;
        }
        if (rect.top % 2 != 0) {
            rect.top--;
        }
        if (rect.bottom % 2 != 0) {
            rect.bottom--;
        }
        // Example with newRect on 1280x720: 800 by 720, 576000 Y bytes and 288000 chroma bytes.
        int clipWidth = rect.right - rect.left;
        int clipHeight = rect.bottom - rect.top;
        int left = rect.left;
        int top = rect.top;
        int clipSize = clipWidth * clipHeight;
        byte[] dst = new byte[clipSize * 3 / 2];
        for (int y = 0; y < clipHeight; y++) {
            for (int x = 0; x < clipWidth; x++) {
                dst[y * clipWidth + x] = src[(y + top) * width + left + x];
            }
        }
        // NV21 chroma is interleaved VU at full width and half height, so each row copies
        // clipWidth bytes from column left; left is even, so pairs stay whole.
        for (int y = 0; y < clipHeight / 2; y++) {
            for (int x = 0; x < clipWidth; x++) {
                dst[y * clipWidth + clipSize + x] = src[width * height + (top / 2 + y) * width + left + x];
            }
        }
        return dst;
    }

    /**
     * Buttons that need a device show the popup when none is connected. CameraMode routes the
     * snapshot button: 0 takes a snapshot, 1 starts or stops recording, 2 stops.
     */
    @Override
    public void onClick(View view) {
        Boolean showMessage = true;
        int id = view.getId();
        if (id == R.id.floating_action_browser) {
            // With the screen locked the activity finishes instead of opening the gallery, since
            // it can show over the lock screen.
            if(isScreenLocked(this)){
                finish();
            }else{
                String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
                if(isTiramisu(this)){
                    permission = Manifest.permission.READ_MEDIA_IMAGES;
                }else{
                    permission = Manifest.permission.READ_EXTERNAL_STORAGE;
                }
                if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSION_REQUEST);
                    return;
                }
                Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
                MainActivity.this.startActivity(intent);
            }
        } else if (id == R.id.floating_action_record) {
            if (deviceIsNotConnected()) {
                showNoConnectDialog();
            } else {
                // The record button switches between snapshot and record modes; during a recording
                // (mode 2) it changes nothing.
                if(CameraMode == 0x0) {
                    CameraMode = 0x1;
                    imageButtonSnapshot.setImageResource(R.drawable.ic_action_record_start);
                    imageButtonRecord.setImageResource(R.drawable.ic_camera);
                } else if(CameraMode == 0x1) {
                    CameraMode = 0x0;
                    imageButtonSnapshot.setImageResource(R.drawable.ic_action_snapshot);
                    imageButtonRecord.setImageResource(R.drawable.ic_action_record);
                }
            }
        } else if (id == R.id.floating_action_snapshot) {
            if (deviceIsNotConnected()) {
                showNoConnectDialog();
            } else {
                // The rotation direction for saved frames is fixed at the press, not per frame.
                if(!isPortrait)
                    this.flipVertical = true;
                else
                    this.flipVertical = false;
                if(CameraMode == 0x0) {
                    imageButtonSnapshot.setImageResource(R.drawable.ic_action_snapshot_on);
                    captureSnapshot();
                } else if(CameraMode == 0x1){
                    if(isRecording()) {
                        stopRecord();
                    } else {
                        startRecord();
                    }
                } else {
                    if(isRecording()) {
                        this.flipVertical = false;
                        stopRecord();
                    }
                }
            }
        }else if(id == R.id.floating_action_flip){
            if (deviceIsNotConnected()) {
                showNoConnectDialog();
            } else {
                if(FlipMode){
                    FlipMode = false;
                    imageButtonFlip.setImageResource(R.drawable.ic_action_camera_flip_back);
                }else{
                    FlipMode = true;
                    imageButtonFlip.setImageResource(R.drawable.ic_action_camera_flip);
                }
                // onFrame reads this same flip, so saved frames follow it.
                textureViewUvc.setFlipHorizontal();
            }
        } else if (id == R.id.floating_action_switch) {
            if (deviceIsNotConnected()) {
                showNoConnectDialog();
            } else {
                switchCamera();
            }
        } else if (id == R.id.floating_action_adjust) {
            if (deviceIsNotConnected()) {
                showNoConnectDialog();
            } else {
                // Values are refreshed before the panel opens.
                updateCameraControls();
                int visibility = findViewById(R.id.cameraControl).getVisibility();
                findViewById(R.id.cameraControl).setVisibility(
                        visibility == View.VISIBLE ? View.GONE : View.VISIBLE
                );
            }
        } else if(id == R.id.floating_action_help){
            Intent intent = new Intent(MainActivity.this, HelpActivity.class);
            MainActivity.this.startActivity(intent);
        } else if (id == R.id.floating_action_led) {
            if (deviceIsNotConnected()) {
                showNoConnectDialog();
            } else {
                if(ledIsOn){
                    turnOffLed(showMessage);
                }else {
                    turnOnLed(showMessage);
                }

            }
        } else if (id == R.id.floating_action_autoExp) {
            Log.i("camdebug:","曝光开关被点击！！！");
            if (deviceIsNotConnected()) {
                showNoConnectDialog();
            } else {
                if(autoExpIsOn){
                    setAutoExposure(false,showMessage);
                }else {
                    setAutoExposure(true,showMessage );
                }
            }
        }
    }
}
