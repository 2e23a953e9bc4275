/*
 * Checks snapshots from the USB camera alone: the file's name, folder and toast, the portrait size
 * of the JPEG, a half turn when the phone is held upside down, and the colour balance of the
 * camera's frames. Each test counts its snapshots from 1, because snapshot waits for that many
 * JPEGs and toasts. A last test checks YUVHelper's I420 and NV21 conversions sample by sample on a
 * 4x2 frame.
 */
package com.gallalio.android.urgazeaoa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.OrientationEventListener;

import com.gallalio.android.Encoder.YUVHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnapshotTest {
    private Phone phone;

    @After
    public void tearDown() {
        if (phone != null) phone.finish();
    }

    @Test
    public void shutterSavesTheRotatedFrameAsJpeg() {
        phone = Phone.start();
        phone.plugIn("5.10");

        File first = phone.snapshot(1, false);
        assertTrue(first.getName(), first.getName().matches("UV_.*\\.jpg"));
        // Photos are saved in a folder under DCIM on the storage root that Phone set up.
        assertTrue(first.getParentFile().getAbsolutePath().endsWith("DCIM/UVLOOKLite"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved \"DCIM/UVLOOKLite/UV_"));
        Bitmap picture = BitmapFactory.decodeFile(first.getAbsolutePath());
        assertEquals(720, picture.getWidth());
        // The 1280x720 camera frame is saved turned to portrait, as 720x1280.
        assertEquals(1280, picture.getHeight());
        // After saving, the shutter keeps the snapshot icon, which shows the activity is still in
        // photo mode.
        assertEquals(R.drawable.ic_action_snapshot, phone.icon(R.id.floating_action_snapshot));

        // A second shot checks that the shutter works again after a save.
        phone.snapshot(2, false);
    }

    @Test
    public void upsideDownPhoneSavesThePictureTurnedHalfway() {
        phone = Phone.start();
        phone.plugIn("5.10");
        Bitmap upright = BitmapFactory.decodeFile(phone.snapshot(1, false).getAbsolutePath());

        // The orientation listener is read from the activity by reflection so the test can report
        // a device angle directly.
        OrientationEventListener listener = ReflectionHelpers.getField(phone.activity, "myOrientationListener");
        listener.onOrientationChanged(180);
        Bitmap turned = BitmapFactory.decodeFile(phone.snapshot(2, false).getAbsolutePath());

        int w = upright.getWidth(), h = upright.getHeight();
        int[][] points = {{10, 10}, {w - 10, 10}, {10, h - 10}, {w / 3, h / 4}};
        for (int[] p : points) {
            int expected = Phone.luma(upright, p[0], p[1]);
            // A 180-degree turn sends the pixel at (x, y) to (w - 1 - x, h - 1 - y). For example,
            // (10, 10) in a 720x1280 picture lands at (709, 1269).
            int actual = Phone.luma(turned, w - 1 - p[0], h - 1 - p[1]);
            assertTrue(expected + " vs " + actual, Math.abs(expected - actual) < 12);
        }
        // The two opposite corners of the upright picture must differ by more than 50, so the
        // matching above could not pass with a uniform frame.
        assertTrue(Math.abs(Phone.luma(upright, 10, 10) - Phone.luma(upright, w - 10, h - 10)) > 50);
        // The camera's chroma is U >= 128 and V <= 128, never redder than blue; a frame in 16 is
        // grey, so two turned pictures are looked at.
        Bitmap next = BitmapFactory.decodeFile(phone.snapshot(3, false).getAbsolutePath());
        for (Bitmap picture : new Bitmap[]{turned, next}) {
            int c = picture.getPixel(w / 2, h / 2);
            // At the centre, blue must be no more than 3 below red, the colour balance the
            // camera's chroma allows.
            assertTrue(Integer.toHexString(c), (c & 0xFF) + 3 >= ((c >> 16) & 0xFF));
        }
    }

    @Test
    public void nv21ConversionsKeepEverySampleInPlace() {
        int w = 4, h = 2;
        // A 4x2 I420 frame has 8 luma bytes, then a 2x1 U plane and a 2x1 V plane.
        byte[] i420 = {0, 1, 2, 3, 4, 5, 6, 7, /* U */ 10, 11, /* V */ 20, 21};
        byte[] nv21 = new byte[12];
        YUVHelper.nativeI420toNV21(i420, nv21, w, h);
        // NV21 keeps the luma as is and then interleaves V before U, giving 20,10 then 21,11.
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 20, 10, 21, 11}, nv21);
        byte[] back = new byte[12];
        YUVHelper.nativeNV21toI420(nv21, back, w, h);
        // Converting back must give the original I420 bytes exactly.
        assertArrayEquals(i420, back);
    }
}
