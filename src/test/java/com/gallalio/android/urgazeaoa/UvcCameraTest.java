/*
 * Exercises the USB camera through MainActivity: connecting and disconnecting, the buttons and
 * defaults each firmware version gets, the popup shown when no camera is present, the adjust
 * sliders with their stored values and reset, the LED and exposure toggles, and a restart. The
 * camera object is read from the activity each time it is needed, because plugging in, unplugging
 * and restarting all replace it. Sliders are moved with real touch events so the activity's
 * listeners run as they would for a user.
 */
package com.gallalio.android.urgazeaoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gallalio.android.urgazeaoa.utils.ShareUtils;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.UVCCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UvcCameraTest {
    private Phone phone;

    @After
    public void tearDown() {
        if (phone != null) phone.finish();
    }

    private UVCCamera camera() {
        // The value is null while no camera is connected, for example right after unplug.
        return ReflectionHelpers.getField(phone.activity, "mUVCCamera");
    }

    private int visibility(int id) {
        return phone.activity.findViewById(id).getVisibility();
    }

    /** Drags the slider with real touch events from its left end to the given share of its width. */
    private void drag(int id, float share) {
        SeekBar bar = phone.activity.findViewById(id);
        // A width of zero means the slider was never laid out, and every touch would land at x 0.
        assertTrue("slider not laid out", bar.getWidth() > 0);
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        float left = bar.getPaddingLeft();
        // The target sits inside the track between the paddings. With a width of 500, paddings of
        // 20 and a share of 0.8, the target is 20 + 0.8 * 460 = 388.
        float to = left + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // A press at the left end, a move to the target and a release, 50 ms apart, form one drag
        // with the same down time.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, left, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
        // Idling runs the work the slider's listeners posted to the main looper.
        Phone.idle();
    }

    @Test
    public void plugInConnectsAndUnplugTearsDown() throws Exception {
        phone = Phone.start();
        phone.plugIn("5.10");

        assertEquals("FW:5.10", ((TextView) phone.activity.findViewById(R.id.fw_txt)).getText().toString());
        assertEquals(View.GONE, visibility(R.id.textViewUVCPrompt));
        // LED and auto-exposure buttons are shown for firmware 5.10.
        assertEquals(View.VISIBLE, visibility(R.id.floating_action_led));
        assertEquals(View.VISIBLE, visibility(R.id.floating_action_autoExp));
        // 5.10 defaults, stored at once.
        assertEquals(50, camera().getBrightness());
        assertEquals(8, camera().getExposureMode());
        assertEquals(1, camera().getBackLightComp());
        assertEquals(50, ShareUtils.getParam(phone.activity, MainActivity.Brightness, -1));
        // The camera streams frames of the chosen size, 1280x720.
        int[] frameSize = new int[1];
        // Each frame arrives as a ByteBuffer, and its remaining byte count is the frame size.
        camera().setFrameCallback(frame -> frameSize[0] = frame.remaining(), 4);
        Phone.waitUntil(() -> frameSize[0] > 0);
        // 1280 * 720 * 3 / 2 = 1,382,400 bytes, which is 12 bits per pixel at 1280x720.
        assertEquals(1280 * 720 * 3 / 2, frameSize[0]);

        phone.unplug();
        // Unplugging announces the device by its product name from the attach data.
        assertEquals("UVC Camera -> disconnected", ShadowToast.getTextOfLatestToast());
        assertEquals(null, camera());
        assertEquals(View.VISIBLE, visibility(R.id.textViewUVCPrompt));
        assertEquals(View.GONE, visibility(R.id.floating_action_led));
    }

    @Test
    public void eachFirmwareGetsItsButtonsAndDefaults() {
        phone = Phone.start();
        // Each row lists a firmware version, then whether the LED button and the auto-exposure
        // button are shown.
        String[][] cases = {{"7.13", "VISIBLE", "VISIBLE"}, {"11.16", "GONE", "VISIBLE"}, {"7.28", "GONE", "GONE"}, {"9.99", "GONE", "GONE"}};
        for (String[] c : cases) {
            phone.plugIn(c[0]);
            // For 11.16 the label shows 17AA instead of the version string; the other versions
            // show their version as is.
            String fw = c[0].equals("11.16") ? "17AA" : c[0];
            assertEquals("FW:" + fw, ((TextView) phone.activity.findViewById(R.id.fw_txt)).getText().toString());
            // The firmware label is the assertion message, so a failure names the case.
            assertEquals(fw, c[1].equals("VISIBLE") ? View.VISIBLE : View.GONE, visibility(R.id.floating_action_led));
            assertEquals(fw, c[2].equals("VISIBLE") ? View.VISIBLE : View.GONE, visibility(R.id.floating_action_autoExp));
            assertEquals(fw, 50, camera().getBrightness());
            assertEquals(fw, 8, camera().getExposureMode());
            // Unplugging before the next row makes every case a fresh attach.
            phone.unplug();
        }
    }

    @Test
    public void cameraButtonWithoutCameraShowsNoDevicePopup() {
        phone = Phone.start();
        // With no camera connected, the shutter opens a popup window instead of taking a photo.
        phone.tap(R.id.floating_action_snapshot);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void sliderDragReachesCameraLabelAndPreferences() {
        phone = Phone.start();
        phone.plugIn("5.10");
        phone.tap(R.id.floating_action_adjust);
        assertEquals(View.VISIBLE, visibility(R.id.cameraControl));

        drag(R.id.seekBarBrightness, 0.8f);
        // A drag to 80 % of the track sets the camera brightness to 80.
        assertEquals(80, camera().getBrightness());
        // 80 % of the range -64..64.
        assertEquals("38", ((TextView) phone.activity.findViewById(R.id.seekbar_brightness_txt)).getText().toString());
        assertEquals(80, ShareUtils.getParam(phone.activity, MainActivity.Brightness, -1));
        // After a slider change, localParam reads 1.
        assertEquals(1, ShareUtils.getParam(phone.activity, MainActivity.localParam, 0));

        // Reset puts both the camera and the slider back to 50.
        phone.tap(R.id.buttonReset);
        assertEquals(50, camera().getBrightness());
        assertEquals(50, ((SeekBar) phone.activity.findViewById(R.id.seekBarBrightness)).getProgress());

        drag(R.id.seekBarContrast, 0.6f);
        // Back closes the panel, and the contrast value moved before it stays stored.
        phone.activity.onBackPressed();
        assertEquals(View.GONE, visibility(R.id.cameraControl));
        assertEquals(60, ShareUtils.getParam(phone.activity, MainActivity.Contrast, -1));
    }

    @Test
    public void storedValuesReturnForTheSameFirmwareAndDefaultsForAnother() {
        phone = Phone.start();
        phone.plugIn("7.13");
        phone.tap(R.id.floating_action_adjust);
        // A drag to 30 % stores brightness 30 for this firmware.
        drag(R.id.seekBarBrightness, 0.3f);
        phone.tap(R.id.buttonClose);
        phone.unplug();

        phone.plugIn("7.13");
        // Plugging in the same firmware again brings back the stored 30.
        assertEquals(30, camera().getBrightness());
        phone.unplug();

        phone.plugIn("5.10");
        // A different firmware starts from its own defaults instead of the value stored for 7.13.
        assertEquals(50, camera().getBrightness());
        assertEquals(8, camera().getExposureMode());
    }

    @Test
    public void ledAndExposureButtonsToggle() {
        phone = Phone.start();
        phone.plugIn("5.10");

        // Each LED tap toggles backlight compensation between 1 and 0 and swaps the icon and toast
        // to match.
        phone.tap(R.id.floating_action_led);
        assertEquals(0, camera().getBackLightComp());
        assertEquals(R.drawable.ic_ledoff, phone.icon(R.id.floating_action_led));
        assertEquals("LED -> OFF", ShadowToast.getTextOfLatestToast());
        phone.tap(R.id.floating_action_led);
        assertEquals(1, camera().getBackLightComp());
        assertEquals(R.drawable.ic_ledon, phone.icon(R.id.floating_action_led));

        phone.tap(R.id.floating_action_autoExp);
        // With auto exposure off the camera reads exposure mode 1, and with it on it reads 8.
        assertEquals(1, camera().getExposureMode());
        assertEquals(R.drawable.ic_exoff, phone.icon(R.id.floating_action_autoExp));
        assertEquals("Auto Exposure -> OFF", ShadowToast.getTextOfLatestToast());
        // The saturation table is shown only while auto exposure is off.
        assertEquals(View.VISIBLE, visibility(R.id.saturationTable));
        phone.tap(R.id.floating_action_autoExp);
        assertEquals(8, camera().getExposureMode());
        assertEquals(R.drawable.ic_exon, phone.icon(R.id.floating_action_autoExp));
        assertEquals(View.GONE, visibility(R.id.saturationTable));
    }

    @Test
    public void restartReopensTheCameraAtTheCurrentSize() {
        phone = Phone.start();
        phone.plugIn("5.10");
        UVCCamera before = camera();

        // The restart is called on the static MainActivity.instance, and idling runs the reopening
        // it posts.
        MainActivity.instance.restartUVCCamera();
        Phone.idle();
        UVCCamera after = camera();
        // A restart replaces the camera object instead of reusing it.
        assertNotSame(before, after);
        int[] frameSize = new int[1];
        IFrameCallback callback = frame -> frameSize[0] = frame.remaining();
        after.setFrameCallback(callback, 4);
        Phone.waitUntil(() -> frameSize[0] > 0);
        // The reopened camera streams frames of the same 1280x720 size as before.
        assertEquals(1280 * 720 * 3 / 2, frameSize[0]);
        assertEquals(View.GONE, visibility(R.id.textViewUVCPrompt));
    }
}
