/*
 * Checks the switch button that adds a phone camera beside the USB camera, and the snapshot that
 * stacks both into one picture. It also checks that the flip button mirrors only the USB half.
 * Every snapshot here passes true, so a patterned phone camera frame is delivered after the
 * shutter tap. The picture is decoded and judged by luma at fixed points, within a tolerance of
 * 12.
 */
package com.gallalio.android.urgazeaoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.gallalio.android.urgazeaoa.camera.CameraManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SideBySideTest {
    private Phone phone;

    @After
    public void tearDown() {
        if (phone != null) phone.finish();
    }

    @Test
    public void switchCyclesBackFrontAndNone() {
        phone = Phone.start();
        phone.plugIn("5.10");
        // cameraManager is read from the activity by reflection because the test has no other way
        // to reach it.
        CameraManager cameraManager = ReflectionHelpers.getField(phone.activity, "cameraManager");
        View bar = phone.activity.findViewById(R.id.fab_btn_group);

        // Each tap moves through a cycle: back camera (id 0), front camera (id 1), then no phone
        // camera. The icon shows the next choice.
        phone.tap(R.id.floating_action_switch);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(cameraManager.isOpen());
        assertEquals(View.VISIBLE, phone.activity.findViewById(R.id.layout_int_camera).getVisibility());
        assertEquals(R.drawable.ic_action_camera_front, phone.icon(R.id.floating_action_switch));
        // While a phone camera is shown, the bar's background colour is 0, which is fully
        // transparent.
        assertEquals(0, ((ColorDrawable) bar.getBackground()).getColor());

        phone.tap(R.id.floating_action_switch);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(cameraManager.isOpen());

        phone.tap(R.id.floating_action_switch);
        assertFalse(cameraManager.isOpen());
        assertEquals(View.GONE, phone.activity.findViewById(R.id.layout_int_camera).getVisibility());
        assertEquals(R.drawable.ic_action_camera_back, phone.icon(R.id.floating_action_switch));
    }

    @Test
    public void snapshotHoldsBothHalvesAndFlipMirrorsTheUvcHalf() {
        phone = Phone.start();
        phone.plugIn("5.10");
        phone.tap(R.id.floating_action_switch);

        Bitmap picture = BitmapFactory.decodeFile(phone.snapshot(1, true).getAbsolutePath());
        assertEquals(720, picture.getWidth());
        // The stacked picture is 720 wide and 1600 tall, with the USB camera above and the phone
        // camera below.
        assertEquals(1600, picture.getHeight());
        // The phone camera's half below: its dark left and bright right half (Y 40 and 200), mirrored.
        assertEquals(214, Phone.luma(picture, 360, 1000), 12);
        // The phone frame has Y 200 on its left half and Y 40 on its right. After turning and
        // mirroring, the bright part lands at y 1000 and the dark part at y 1500. Their
        // studio-range luma values are 1.164 * (200 - 16) ≈ 214 and 1.164 * (40 - 16) ≈ 28.
        assertEquals(28, Phone.luma(picture, 360, 1500), 12);
        // The UVC half above grows brighter towards the camera's bottom, shown on the left.
        assertTrue(Phone.luma(picture, 20, 400) > Phone.luma(picture, 700, 400) + 30);

        // Flip changes the flip button's icon and mirrors the USB preview, seen as a Y scale of
        // -1.
        phone.tap(R.id.floating_action_flip);
        assertEquals(R.drawable.ic_action_camera_flip_back, phone.icon(R.id.floating_action_flip));
        AspectRatioTextureView preview = phone.activity.findViewById(R.id.textureViewUvc);
        assertTrue(preview.isFlipHorizontal());
        assertEquals(-1f, preview.getScaleY(), 0f);

        Bitmap flipped = BitmapFactory.decodeFile(phone.snapshot(2, true).getAbsolutePath());
        // After the flip, the USB half's brightness runs the other way across x 20 and x 700.
        assertTrue(Phone.luma(flipped, 20, 400) + 30 < Phone.luma(flipped, 700, 400));
        // The phone half is not affected by the flip.
        assertEquals(214, Phone.luma(flipped, 360, 1000), 12);
    }
}
