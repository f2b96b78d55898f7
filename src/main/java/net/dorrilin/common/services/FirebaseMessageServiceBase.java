/*
 * Receives Firebase tokens and gives notification-posting subclasses shared helpers; onNewToken
 * replaces the stored token. A de-duplication cache lives in the NotificationCache setting as a
 * JSON object that maps each caller-supplied key to a UTC expiry ten seconds ahead.
 * isDuplicateNotification purges expired keys and then looks the key up, while cacheNotification
 * only adds, so a caller checks first and then records. The static setupPushNotifications
 * registers two notification channels and may delete the Firebase instance ID.
 */
package net.dorrilin.common.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import net.dorrilin.common.Api;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessageServiceBase extends FirebaseMessagingService
{
    /**
     * Channel IDs passed to createNotificationChannel in setupPushNotifications; protected so
     * subclasses can name the same channels.
     */
    protected static final String channelNotificationImportant = "channelNotificationImportant";
    protected static final String channelNotificationDefault = "channelNotificationDefault";

    protected final String TAG = getClass().getSimpleName();

    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);
        //Delete the old token before storing the new one
        Api.GcmTokenDelete(true);
        //Save the new Token value
        SettingsManager.setString(Setting.GcmToken, token);
        Log.d(TAG, "Received new GCM token:" + token);
    }

    /**
     * Reads, modifies and writes back the whole cache: the key gets an expiry ten seconds from
     * now, so caching a key again pushes its expiry forward, e.g. cached at 12:00:00 it stores
     * 12:00:10. The format pattern and zone must match the parse in purgeCache. A JSONException
     * leaves the stored cache unchanged, and expired entries are not removed here.
     */
    protected void cacheNotification(String hashCodeMasked)
    {
        JSONObject cache = SettingsManager.getJsonObject(Setting.NotificationCache);
        DateTime expirationTime = DateTime.now(DateTimeZone.UTC).plusSeconds(10);

        try
        {
            if (cache == null)
                cache = new JSONObject();

            PLLog.verbose(TAG, String.format(Locale.US, "*** Inserting cache item -- %s -- %s", expirationTime, hashCodeMasked));
            cache.put(hashCodeMasked, DateUtil.formatDateTime(expirationTime, "yyyy-MM-dd HH:mm:ss", DateTimeZone.UTC));
            SettingsManager.setJsonObject(Setting.NotificationCache, cache);
        }
        catch (JSONException ignored)
        {
        }
    }

    /**
     * Expired keys are purged before the lookup, so a key counts only within its ten seconds, and
     * the cache is saved only when something was removed. With no stored cache the answer is
     * false. E.g. cached at 12:00:00, a check at 12:00:05 returns true, while one at 12:00:11
     * purges the key and returns false.
     */
    protected boolean isDuplicateNotification(String hashCodeMasked)
    {
        JSONObject cache = SettingsManager.getJsonObject(Setting.NotificationCache);

        //Clean cache
        if (purgeCache(cache))
            SettingsManager.setJsonObject(Setting.NotificationCache, cache);

        return cache != null && cache.has(hashCodeMasked);
    }

    protected Notification.Builder getDefaultBuilder(Context context)
    {
        return new Notification.Builder(context)
                .setAutoCancel(true)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setSmallIcon(R.mipmap.ic_statusbar_square);
    }

    /**
     * Edits the given object in place and returns true only when entries were removed, which tells
     * the caller to persist it. Keys are gathered first and removed after the loop, so the keys()
     * iterator is not walked while the object changes. If a JSONException interrupts the loop,
     * nothing is removed and false is returned.
     */
    private boolean purgeCache(JSONObject cache)
    {
        if (cache == null)
            return false;

        Set<String> keysToPurge = new HashSet<>();
        Iterator<String> keys = cache.keys();
        String key;
        DateTime dateTime;

        try
        {
            while (keys.hasNext())
            {
                key = keys.next();
                dateTime = DateUtil.parseDateTime(cache.getString(key), "yyyy-MM-dd HH:mm:ss", DateTimeZone.UTC);
                PLLog.verbose(TAG, String.format(Locale.US, "*** Checking cache item -- %s -- %s", dateTime, key));

                if (dateTime.isBeforeNow())
                {
                    PLLog.verbose(TAG, "***  -- Purging");
                    keysToPurge.add(key);
                }
            }

            if (PLUtil.validateCollection(keysToPurge))
            {
                for (String keyToPurge : keysToPurge)
                    cache.remove(keyToPurge);

                return true;
            }
        }
        catch (JSONException ignored)
        {
        }

        return false;
    }

    /**
     * Channels are created only on API 26 and later, where notification channels exist. The
     * Firebase instance ID is deleted only when the network is on, a virtual host is set, no
     * AppVersion is stored and the app is not branded; any exception there is ignored.
     */
    public static void setupPushNotifications(Context appContext)
    {
        //Create Notification Channels
        if (Build.VERSION.SDK_INT >= 26)
        {
            NotificationChannel importantChannel = new NotificationChannel(channelNotificationImportant,
                    appContext.getResources().getString(R.string.PushNotification_Channel_Important),
                    NotificationManager.IMPORTANCE_HIGH);
            NotificationChannel defaultChannel = new NotificationChannel(channelNotificationDefault,
                    appContext.getResources().getString(R.string.PushNotification_Channel_Default),
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.createNotificationChannel(importantChannel);
            notificationManager.createNotificationChannel(defaultChannel);
        }

        //Invalidate Firebase Token when no AppVersion setting has been stored yet
        String appVersion = SettingsManager.getString(Setting.AppVersion, null);
        if (PLUtil.isNetworkOn() && PLUtil.getVirtualHost() != null)
        {
            if (appVersion == null)
            {
                if (!PLUtil.isBranded())
                {
                    try
                    {
                        FirebaseInstanceId.getInstance().deleteInstanceId();
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            }
        }

    }
}
