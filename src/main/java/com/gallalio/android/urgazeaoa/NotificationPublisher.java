/*
 * Posts the Notification carried in the broadcast through NotificationManager. Without that extra,
 * nothing is posted; without an id, 0 is used.
 */
package com.gallalio.android.urgazeaoa;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts the notification handed to it in the NOTIFICATION extra, under the NOTIFICATION_ID extra.
 */
public class NotificationPublisher extends BroadcastReceiver {
    public static final String NOTIFICATION_ID = "notification-id";
    public static final String NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        if (notification == null) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again under the same id replaces the notification already shown.
        manager.notify(intent.getIntExtra(NOTIFICATION_ID, 0), notification);
    }
}
