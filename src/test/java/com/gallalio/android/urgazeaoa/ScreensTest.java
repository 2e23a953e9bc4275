/*
 * Covers the parts around the main view: the gallery button asking for image permission and then
 * opening a list of saved photos, the help screen, the back-button sequence with its exit toast,
 * and the broadcast receiver that posts notifications. Started activities are not launched by
 * Robolectric, so each test takes the next started Intent and builds the target activity from it.
 * Native graphics mode lets the real Bitmap code encode and decode the snapshots.
 */
package com.gallalio.android.urgazeaoa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    private Phone phone;

    @After
    public void tearDown() {
        if (phone != null) phone.finish();
    }

    @Test
    public void galleryListsSavedPhotosNewestFirstAndOpensOne() {
        phone = Phone.start();
        phone.plugIn("5.10");
        // Two snapshots from the USB camera alone. The count arguments match the toast and file
        // totals after each shot.
        phone.snapshot(1, false);
        phone.snapshot(2, false);
        // Only the images permission is revoked, and only after the photos are saved, so the
        // gallery button is the part that must ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        phone.tap(R.id.floating_action_browser);
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(phone.activity).getLastRequestedPermission().requestedPermissions[0]);
        // Only the system's permission dialog starts.
        assertEquals("org.robolectric.permissioncontroller", shadowOf(phone.activity).getNextStartedActivity().getPackage());
        assertNull(shadowOf(phone.activity).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Once the permission is granted, the same tap starts the gallery without asking again.
        phone.tap(R.id.floating_action_browser);
        Intent started = shadowOf(phone.activity).getNextStartedActivity();
        // setup runs the gallery through onCreate, onStart and onResume with the Intent
        // MainActivity sent, so the list is filled as on a device.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, started).setup().get();
        ListView list = gallery.findViewById(R.id.gallery_list);
        assertEquals(2, list.getAdapter().getCount());
        String newest = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.gallery_name)).getText().toString();
        String older = ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.gallery_name)).getText().toString();
        // A later snapshot's name compares greater than an earlier one's, so the greater name in
        // row 0 means the newest is listed first.
        assertTrue(newest + " after " + older, newest.compareTo(older) > 0);

        // A click on row 0 opens the newest photo; the view argument may be null because only the
        // position is used here.
        list.performItemClick(null, 0, 0);
        Intent view = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer receives a content URI with a JPEG type instead of a file path.
        assertEquals("content", view.getData().getScheme());
        assertEquals("image/jpeg", view.getType());
    }

    @Test
    public void helpButtonOpensTheHelpScreen() {
        phone = Phone.start();
        phone.tap(R.id.floating_action_help);
        Intent started = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());
        // setup fails if HelpActivity cannot create and show its layout from the Intent it was
        // started with.
        Robolectric.buildActivity(HelpActivity.class, started).setup();
    }

    @Test
    public void backClosesThePanelThenExitsOnlyOnTwoPressesWithinTwoSeconds() {
        phone = Phone.start();
        phone.plugIn("5.10");
        phone.tap(R.id.floating_action_adjust);
        // The first back press only closes the open adjust panel and leaves the activity running.
        phone.activity.onBackPressed();
        assertEquals(View.GONE, phone.activity.findViewById(R.id.cameraControl).getVisibility());
        assertFalse(phone.activity.isFinishing());

        // With no panel open, a back press arms the exit and shows the hint toast instead of
        // finishing.
        phone.activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // Moving the main looper clock 3 seconds ahead passes the two-second window, so the next
        // press arms the exit again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        phone.activity.onBackPressed();
        assertFalse(phone.activity.isFinishing());
        // A second press within the window finishes the activity.
        phone.activity.onBackPressed();
        assertTrue(phone.activity.isFinishing());
    }

    @Test
    public void notificationPublisherPostsTheNotificationItIsHanded() {
        Application app = RuntimeEnvironment.getApplication();
        // The notification is built with a channel id, and the receiver is handed it in the Intent
        // together with the id 7 it must post under.
        Notification notification = new Notification.Builder(app, "urgaze_default_id").setContentTitle("UR Gaze").build();
        app.sendBroadcast(new Intent(app, NotificationPublisher.class)
                .putExtra(NotificationPublisher.NOTIFICATION_ID, 7)
                .putExtra(NotificationPublisher.NOTIFICATION, notification));
        // The broadcast is delivered when the main looper idles; the notification can be looked up
        // only after that.
        Phone.idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("UR Gaze", shadowOf(manager).getNotification(7).extras.getString(Notification.EXTRA_TITLE));
    }
}
