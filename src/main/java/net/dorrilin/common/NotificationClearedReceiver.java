/*
 * Receives the broadcast sent when a notification is cleared and deletes the stored
 * ActiveNotification entries for its id.
 */
package net.dorrilin.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.dorrilin.common.model.ActiveNotification;

public class NotificationClearedReceiver extends BroadcastReceiver {

    public static final String ACTION_CLEARED = "net.dorrilin.common.action.NotificationCleared";

    public static final String TAG = "NotificationClearedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an action are ignored, and the action match ignores case.
        if (intent.getAction() != null ) {
            if (intent.getAction().equalsIgnoreCase(ACTION_CLEARED)) {
                notificationCleared(intent);
            }
        }
    }

    private void notificationCleared(Intent intent) {
        // A missing extra defaults to 0, so deletion then runs for id 0.
        int notificationID = intent.getIntExtra("notificationID", 0);
        ActiveNotification.deleteNotificationsWithID(notificationID);
    }

}
