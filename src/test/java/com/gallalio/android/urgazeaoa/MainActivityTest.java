/*
 * Checks what MainActivity shows right after start-up with every permission granted and no USB
 * camera plugged in. The connect prompt and the button bar are shown, and the camera control panel
 * is hidden. The check on fw_txt relies on the window being inflated by AppCompat, which creates
 * its TextViews as AppCompatTextView.
 */
package com.gallalio.android.urgazeaoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Phone phone;

    @After
    public void tearDown() {
        // Phone.finish clears the codecs, the audio source and the camera info that Phone
        // registered, so the next test starts without them. The null check covers a test that
        // failed before Phone.start returned.
        if (phone != null) phone.finish();
    }

    @Test
    public void startsOnTheMainScreen() {
        phone = Phone.start();
        assertEquals(View.VISIBLE, phone.activity.findViewById(R.id.textViewUVCPrompt).getVisibility());
        assertEquals(View.GONE, phone.activity.findViewById(R.id.cameraControl).getVisibility());
        assertEquals(View.VISIBLE, phone.activity.findViewById(R.id.fab_btn_group).getVisibility());
        // The window is built by the real AppCompat, which inflates TextViews as AppCompatTextView.
        assertTrue(phone.activity.findViewById(R.id.fw_txt) instanceof AppCompatTextView);
    }
}
