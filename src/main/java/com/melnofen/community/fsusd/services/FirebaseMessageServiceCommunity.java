/*
 * Turns Firebase push payloads into system notifications, or into in-app broadcasts when the
 * screen the push concerns is already showing. A new token raises the alert-trigger update flag
 * and re-registers with the server. Each data message is first checked: wrong account, untyped or
 * repeated messages are dropped. A surviving message is stored as an ActiveNotification, and the
 * notification's text, priority, channel and tap target are then chosen by alert type. A
 * notification is posted only when a tap PendingIntent was built. It goes under the alert type's
 * name as tag, after any earlier one with the same tag and ID is cancelled.
 */
package com.melnofen.community.fsusd.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;

import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melnofen.community.fsusd.AlertList;
import com.melnofen.community.fsusd.Api;
import com.melnofen.community.fsusd.CommunityDataUtil;
import com.melnofen.community.fsusd.Directory;
import com.melnofen.community.fsusd.HomeScreen;
import com.melnofen.community.fsusd.Inbox;
import com.melnofen.community.fsusd.MessageViewPager;
import com.melnofen.community.fsusd.R;
import com.melnofen.community.fsusd.ReachParentActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.NotificationClearedReceiver;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.ActiveNotification;
import net.dorrilin.common.model.AlertTrigger;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.reach.ReachUtils;
import net.dorrilin.common.services.FirebaseMessageServiceBase;
import net.dorrilin.common.util.VolleyFuture;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

/**
 * TAG, getDefaultBuilder, isDuplicateNotification and cacheNotification are used here without
 * being declared, so they come from FirebaseMessageServiceBase.
 */
public class FirebaseMessageServiceCommunity extends FirebaseMessageServiceBase {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // The flag is raised before registering so that alert triggers get resent for the new
        // token even if the registration call below does not complete.
        SettingsManager.setBoolean(Setting.AlertTriggersNeedUpdating, true);
        Api.GcmTokenRegister(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Runs before any database access below, including the ActiveNotification insert and
            // query.
            Data.resetDatabaseOnUpgrade();

            Map<String, String> map = remoteMessage.getData();

            PLLog.debug(TAG, "*** Push Notification Received");
            PLLog.debug(TAG, String.format(Locale.US, "*** Remote Message Data: %s", map.toString()));

            String alertBody = map.get("alertBody"); // PN will always have an alertBody
            AlertTrigger.AlertType alertType = AlertTrigger.AlertType.fromString(map.get("alertType")); // PN will always have an alertType
            String notificationAccountID = map.get("accountID"); // PN may not have an accountID

            // If notification contains an accountID, then ensure someone is logged in and it is for the logged in account
            if (notificationAccountID != null && (!PLUtil.isLoggedIn() || Integer.parseInt(notificationAccountID) != PLUtil.getMyAccountID())) {
                // Integer.parseInt throws NumberFormatException when accountID is present but not
                // numeric. The token is re-registered before the message is dropped.
                PLLog.debug(TAG, String.format(Locale.US, "*** Received push for person not logged in. curAccountID: %s. account from notification: %s", PLUtil.getMyAccountID(), notificationAccountID));
                Api.GcmTokenRegister(this);
                return;
            }

            // Messages whose type resolves to Other are dropped before anything is cached or
            // stored, so they never count toward duplicates.
            if (alertType == AlertTrigger.AlertType.Other) {
                PLLog.debug(TAG, "*** Received notification with no alertType.");
                return;
            }

            // Example: accountID "42", type NewMessage, body "Hi" gives "42-NewMessage: Hi". A
            // missing accountID is formatted as "null-NewMessage: Hi".
            String notificationKey = String.format("%s-%s: %s", notificationAccountID, alertType.name(), alertBody);
            if (isDuplicateNotification(notificationKey)) {
                PLLog.debug(TAG, "*** Received duplicate notification.");
                return;
            }
            // Cached before any early return below (broadcast instead of post, failed download),
            // so a redelivery of the same payload is still treated as a duplicate.
            cacheNotification(notificationKey);

            // One ID per alert type, so alerts of a type share one notification slot. The Reach
            // case replaces it with the message ID.
            int activeNotificationID = alertType.notificationID();

            ActiveNotification activeNotification = new ActiveNotification();
            activeNotification.setNotificationID(activeNotificationID);
            activeNotification.setAlertType(alertType.name());
            activeNotification.setAccountID(notificationAccountID);
            activeNotification.setAlertBody(alertBody);
            activeNotification.setWhen(DateTime.now(DateTimeZone.UTC));
            // Stored before the query below so that the list size counts this alert too.
            DatabaseUtil.create(activeNotification);

            List<ActiveNotification> activeNotificationList = DatabaseUtil.getActiveNotifications(alertType.name());
            // Only the list's size is read later. The ordering uses ActiveNotification's natural
            // order, reversed.
            Collections.sort(activeNotificationList, Collections.<ActiveNotification>reverseOrder()); // Put newest on top

            Intent notificationCleared = new Intent(this, NotificationClearedReceiver.class);
            notificationCleared.setAction("net.dorrilin.common.action.NotificationCleared");
            notificationCleared.putExtra("notificationID", activeNotificationID);

            // The request code is the per-type ID and FLAG_UPDATE_CURRENT reuses the matching
            // PendingIntent with fresh extras. On dismissal NotificationClearedReceiver gets
            // notificationID, which stays the per-type ID even in the Reach case.
            PendingIntent deleteIntent = PendingIntent.getBroadcast(this, activeNotificationID, notificationCleared, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Defaults for every type: org name as title, body as text and expanded text. The
            // cases below override parts of this.
            Notification.Builder builder = getDefaultBuilder(this)
                    .setContentTitle(PLUtil.getOrgName())
                    .setContentText(alertBody)
                    .setDeleteIntent(deleteIntent)
                    .setCategory(Notification.CATEGORY_STATUS)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setStyle(new Notification.BigTextStyle().bigText(alertBody))
                    .setTicker(alertBody);

            // Notification channels exist only from API 26, so older devices skip the channel ID.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId("channelNotificationDefault");
            }

            builder.setLargeIcon(Icon.createWithResource(this, R.drawable.ic_app_logo));

            // Stays null unless a case builds a tap target; a null value means nothing is posted
            // at the end.
            PendingIntent pi = null;
            switch (alertType) {
                // A NewMessage without messageID falls through to break with pi still null, so no
                // notification is posted.
                case NewMessage: {
                    builder.setCategory(Notification.CATEGORY_EMAIL);
                    if (map.containsKey("messageID")) {
                        // With the Inbox visible it is told to refresh instead. The
                        // ActiveNotification created above is kept.
                        if (Inbox.isOnScreen) {
                            PLLog.debug(TAG, "*** Inbox is on screen. Sending broadcast instead of posting notification.");
                            Intent broadcast = new Intent("BROADCAST_INBOX_CHANGED");
                            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
                            return;
                        }

                        // Long.parseLong throws if messageID is not numeric.
                        long inboxMessageID = Long.parseLong(map.get("messageID"));
                        VolleyFuture<JSONObject> future = new VolleyFuture<>();
                        // getOrNull waits for the server response and yields null on failure.
                        // FirebaseMessagingService delivers messages off the main thread, so
                        // waiting here does not block the UI.
                        JSONObject jsonDataMessageGet = Api.InboxMessageGet(inboxMessageID, future).getOrNull();

                        if (jsonDataMessageGet == null) {
                            PLLog.error(TAG, "*** Message download failed. Not posting notification.");
                            return;
                        }

                        // The message is saved locally before the notification exists, so the
                        // screen it opens can read it.
                        CommunityDataUtil.insertInboxMessage(jsonDataMessageGet);

                        // Several active NewMessage alerts collapse into a summary that opens the
                        // Inbox. A single one opens that message directly.
                        if (activeNotificationList.size() > 1) {
                            String tickerText = alertType.multipleAlertsTickerText(this, activeNotificationList.size());
                            builder.setContentText(tickerText)
                                    .setTicker(tickerText);

                            Intent intent = new Intent(this, Inbox.class);
                            intent.putExtra("fromNotification", true);
                            intent.putExtra("notificationID", activeNotificationID);
                            pi = TaskStackBuilder
                                    .create(PLApplication.getContext())
                                    .addParentStack(Inbox.class)
                                    .addNextIntent(intent)
                                    .getPendingIntent(activeNotificationID, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        } else {
                            Intent intent = new Intent(this, MessageViewPager.class);
                            // The cast to int truncates IDs beyond the int range.
                            intent.putExtra("id", (int)inboxMessageID);
                            intent.putExtra("fromNotification", true);
                            intent.putExtra("notificationID", activeNotificationID);
                            pi = TaskStackBuilder
                                    .create(PLApplication.getContext())
                                    .addParentStack(MessageViewPager.class)
                                    .addNextIntent(intent)
                                    .getPendingIntent(activeNotificationID, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        }
                    }
                    break;
                }
                case OrgStatusChange: {
                    builder.setCategory(Notification.CATEGORY_STATUS);
                    builder.setPriority(Notification.PRIORITY_HIGH);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        builder.setChannelId("channelNotificationImportant");
                    }

                    // Organisation data is refreshed before the visible screens are told to reload
                    // or a notification is built.
                    Organization.fetchAllFromServer();

                    // Only post notification on phone if Directory or Org Info not on screen. Otherwise, just notify them that something has changed.
                    if (Directory.isOnScreen || OrganizationInfo.isOnScreen) {
                        PLLog.debug(TAG, "*** Directory or Org Info is on screen. Sending broadcast instead of posting notification.");
                        Intent broadcast = new Intent("ORGS_UPDATED");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
                        return;
                    }

                    // orgID takes precedence over directoryID. With neither key the intent stays
                    // null and no notification is posted.
                    Class<?> clazz = OrganizationInfo.class;
                    Intent intent = null;
                    if (map.containsKey("orgID")) {
                        intent = new Intent(this, OrganizationInfo.class);
                        intent.putExtra("orgID", Integer.parseInt(map.get("orgID")));
                    } else if (map.containsKey("directoryID")) {
                        intent = new Intent(this, Directory.class);
                        intent.putExtra("extraID", Integer.parseInt(map.get("directoryID")));
                        clazz = Directory.class;
                    }

                    if (intent != null) {
                        intent.putExtra("fromNotification", true);
                        intent.putExtra("notificationID", activeNotificationID);

                        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with this request
                        // code and creates a new one, unlike the update flag used in other cases.
                        pi = TaskStackBuilder
                                .create(PLApplication.getContext())
                                .addParentStack(clazz)
                                .addNextIntent(intent)
                                .getPendingIntent(activeNotificationID, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    }
                    break;
                }
                case ReachNotification: {
                    // "msg" is the value of Notification.CATEGORY_MESSAGE.
                    builder.setCategory("msg");
                    builder.setPriority(Notification.PRIORITY_HIGH);
                    String orgName = map.get("orgName");
                    String channelName = map.get("channelName");
                    String userName = map.get("userName");
                    // Title and text depend on which fields are non-blank. Example: orgName
                    // "North", channelName "News", userName "kim", body "Hi" gives title "North |
                    // News" and text "@kim: Hi". Without a channel the title is "North | @kim" and
                    // the text "Hi".
                    if (PLUtil.validateString(orgName) && PLUtil.validateString(channelName) && PLUtil.validateString(userName)) {
                        String tickerText = "@" + userName + ": " + alertBody;
                        builder.setContentTitle(orgName + " | " + channelName);
                        builder.setContentText(tickerText);
                        builder.setStyle(new Notification.BigTextStyle().bigText(tickerText));
                        builder.setTicker(tickerText);
                    } else if (PLUtil.validateString(orgName) && PLUtil.validateString(userName)) {
                        builder.setContentTitle(orgName + " | @" + userName);
                        builder.setContentText(alertBody);
                    } else {
                        // Reached when orgName or userName fails validation, so the title may be
                        // null or empty.
                        builder.setContentTitle(orgName);
                        builder.setContentText(alertBody);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        builder.setChannelId("channelNotificationImportant");
                    }

                    //Update Badge Count
                    PLUtil.setReachBadgeCount(Integer.parseInt(map.get("badgeCount")));
                    // The badge count was saved from badgeCount just above (parseInt throws if it
                    // is absent or not numeric). This broadcast tells listeners the Reach count
                    // changed.
                    Intent reachBadgeCountBroadcast = new Intent("BROADCAST_COMMUNITY_REACH_UPDATED");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(reachBadgeCountBroadcast);

                    // Integer.parseInt throws if messageID is absent or not numeric.
                    int twoWayCommsChannelMessageID = Integer.parseInt(map.get("messageID"));
                    // The Reach message ID also serves as the posted notification's ID
                    activeNotificationID = twoWayCommsChannelMessageID;

                    // Each Reach message gets its own notification, because the ID below differs
                    // per message while the tag stays ReachNotification.
                    Intent intent =  new Intent(this, ReachParentActivity.class);
                    intent.putExtra("id", twoWayCommsChannelMessageID);
                    intent.putExtra("title", "Reach");
                    // String.valueOf turns a null result into the text "null" rather than leaving
                    // the extra null.
                    intent.putExtra("url", String.valueOf(ReachUtils.getTwoWayCommsWebUrl(map.get("redirectUrl"))));
                    intent.putExtra("notificationID", twoWayCommsChannelMessageID);
                    intent.putExtra("fromNotification", true);
                    PLLog.debug(TAG, "AlertID=>"+twoWayCommsChannelMessageID);
                    // addNextIntentWithParentStack also adds ReachParentActivity's declared parent
                    // activities after the HomeScreen stack.
                    pi = TaskStackBuilder
                            .create(PLApplication.getContext())
                            .addParentStack(HomeScreen.class)
                            .addNextIntentWithParentStack(intent)
                            .getPendingIntent(twoWayCommsChannelMessageID, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    // Cleared only after the URL has been copied into the intent extra above.
                    ReachUtils.clearTwoWayCommsWebUrl();
                    break;
                }

                // Covers every remaining alert type, since Other has already been rejected.
                default: {
                    if (Inbox.isOnScreen) {
                        PLLog.debug(TAG, "*** Inbox is on screen. Sending broadcast instead of posting notification.");
                        Intent broadcast = new Intent("BROADCAST_INBOX_CHANGED");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
                        return;
                    }

                    builder.setCategory(Notification.CATEGORY_STATUS);
                    builder.setPriority(Notification.PRIORITY_HIGH);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        builder.setChannelId("channelNotificationImportant");
                    }

                    // Same summary rule as NewMessage, except the tap target is AlertList
                    // regardless of count.
                    if (activeNotificationList.size() > 1) {
                        String tickerText = alertType.multipleAlertsTickerText(this, activeNotificationList.size());
                        builder.setContentText(tickerText)
                                .setTicker(tickerText);
                    }

                    Intent intent = new Intent(this, AlertList.class);
                    intent.putExtra("alertType", alertType.name());
                    intent.putExtra("fromNotification", true);
                    intent.putExtra("notificationID", activeNotificationID);
                    // AlertList opens over the Inbox's parent stack and gets the alertType extra
                    // so it knows which alerts to show.
                    pi = TaskStackBuilder
                            .create(PLApplication.getContext())
                            .addParentStack(Inbox.class)
                            .addNextIntent(intent)
                            .getPendingIntent(activeNotificationID, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }
            }

            // pi is null only for a NewMessage without messageID or an OrgStatusChange with
            // neither orgID nor directoryID.
            if (pi != null) {
                builder.setContentIntent(pi);
                Notification notification = builder.build();

                PLLog.debug(TAG, String.format(Locale.US, "*** Posting notification. Type: %s. ID: %d. %s", alertType, activeNotificationID, notification));

                // Cancelling first removes any notification with the same tag and ID, so the new
                // one is posted fresh rather than updating the old one in place.
                PLApplication.getNotificationManager().cancel(alertType.name(), activeNotificationID);
                PLApplication.getNotificationManager().notify(alertType.name(), activeNotificationID, notification);
            } else {
                PLLog.warn(TAG, "*** No contentIntent. Notification not posted.");
            }
        }
    }
}
