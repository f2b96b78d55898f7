/*
 * Provides app-level helpers on top of the shared base utility class: relative-age text, district
 * switching, share intents, reading the saved source selections, and screen-size arithmetic. Three
 * AsyncTask subclasses do the slower work. LoadOrgSourcesAsyncTask downloads an organization's
 * feeds, media, native calendars and cafeteria menus, upserts them into the local database, and
 * deletes rows the server no longer lists. SelectOrgsSourcesTask writes the user's chosen source
 * IDs into settings, clears the matching last-updated stamps so screens refetch, and broadcasts a
 * change event per type. DownloadAndPlayAudioTask fetches an inbox audio file and plays it in a
 * dialog with a live seek bar.
 */
package com.melnofen.community.fsusd;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melnofen.community.fsusd.SourceSelection.SourceType;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLCallback;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Advertisement;
import net.dorrilin.common.model.CafeteriaMenu;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.MediaSource;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Miscellaneous utility functions.
 */
@SuppressWarnings({ "JavaDoc" })
public class PLUtil extends net.dorrilin.common.PLUtil {

    public static final int MY_PERMISSION_ACCESS_COURSE_LOCATION = 20201;

    // Public alias of the inherited getUpdatedTimes(), returning the same preferences object that
    // the clearUpdatedTime and setUpdatedTime calls in this class work against.
    public static SharedPreferences GetUpdatedTimes() {
        return getUpdatedTimes();
    }

    // Picks the single largest whole unit, so the text is rounded down: 400 days gives "1 year",
    // 20 days gives "2 weeks", 5 hours gives "5 hours". The date may lie in the past or the
    // future.
    public static String calculateAge(DateTime date) {
        DateTime now = DateTime.now();
        // A Joda Interval needs its start at or before its end, so the two instants are ordered by
        // which is later; both directions give the same positive duration.
        Interval interval = date.isAfterNow() ? new Interval(now.toInstant(), date.toInstant()) : new Interval(date.toInstant(), now.toInstant());
        Duration duration = interval.toDuration();

        int num;
        String timeFrame;
        // Years are counted as 365-day blocks and weeks as 7-day blocks, so 730 days gives 2 years
        // and 13 days gives 1 week.
        if (duration.getStandardDays() >= 365) {
            num = (int) (duration.getStandardDays() / 365);
            timeFrame = "year";
        } else if (duration.getStandardDays() >= 7) {
            num = (int) (duration.getStandardDays() / 7);
            timeFrame = "week";
        } else if (duration.getStandardDays() > 0) {
            num = (int) duration.getStandardDays();
            timeFrame = "day";
        } else if (duration.getStandardHours() > 0) {
            num = (int) duration.getStandardHours();
            timeFrame = "hour";
        } else {
            // Under one hour the value is whole minutes; a 30-second gap truncates to 0 and is
            // shown as "1 minute", so the text never reads "0 minutes".
            num = (int) duration.getStandardMinutes();
            if (num == 0) {
                num = 1;
            }

            timeFrame = "minute";
        }

        // Only counts above one get the plural "s", so the result is "1 day" but "3 days".
        return String.valueOf(num) + " " + timeFrame + (num > 1 ? "s" : "");
    }

    // Clears cached ads, alert-trigger stamps, the saved home-screen JSON, the database and the
    // web view cache on the calling thread first, so no data from the old district survives into
    // the district chooser.
    public static void changeDistrict(final Activity context) {
        Advertisement.removeCachedAds();
        clearUpdatedTime(Resource.ALERT_TRIGGERS);
        context.deleteFile("home_screen.json");
        DatabaseUtil.clearDatabase();
        clearWebViewCache();

        // The token delete and settings clearing run off the main thread. The activity switch is
        // posted back to the main thread only after they finish, so ChooseDistrict starts with the
        // setup-wizard, share-popup and token settings already cleared.
        execute(new Runnable() {
            @Override
            public void run() {
                net.dorrilin.common.Api.GcmTokenDelete(false);

                PLUtil.clearSettings(
                        Setting.SetupWizardShown,
                        Setting.SharePopupLaunchCount,
                        Setting.SharePopupShown,
                        Setting.GcmToken
                );

                PLUtil.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(context, ChooseDistrict.class);
                        // CLEAR_TOP together with NEW_TASK, plus finishing this activity, leaves
                        // ChooseDistrict as the visible screen instead of stacking it above the
                        // old district's activities.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        context.finish();
                    }
                });
            }
        });
    }

    // Builds a plain-text ACTION_SEND intent. The subject comes from the Check_out_app string
    // formatted with the app name, and the body is a store listing address built from the running
    // package name.
    public static Intent createShareIntent(Context context) {
        Intent intentShare = new Intent(android.content.Intent.ACTION_SEND);
        intentShare.setType("text/plain");

        if (Build.VERSION.SDK_INT >= 21) {
            intentShare.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            intentShare.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }

        intentShare.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.Check_out_app, context.getString(R.string.app_name)));
        intentShare.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + PLApplication.getContext().getPackageName());
        return intentShare;
    }

    // Starts the download on the serial executor and returns the task so the caller can later call
    // cancelPlayback or kill. A null message ID starts nothing, returns null and never invokes the
    // callback.
    public static DownloadAndPlayAudioTask downloadAndPlayAudio(Activity activity, Integer messageID, PLCallback<Boolean, Void> callback) {
        if (messageID != null) {
            DownloadAndPlayAudioTask task = new DownloadAndPlayAudioTask(activity, messageID, callback);
            executeSerialAsyncTask(task);
            return task;
        }
        return null;
    }

    // The stored follow set takes precedence. Before anything has been saved, the result is a
    // one-element set holding the login organization, or 0 when that setting is also absent.
    public static Set<Integer> getInboxOrganizationIDs() {
        if (SettingsManager.exists(Setting.InboxFollowing)) {
            return SettingsManager.getIntegerSet(Setting.InboxFollowing);
        } else {
            return newHashSet(SettingsManager.getInteger(Setting.LoginOrganization, 0));
        }
    }

    public static Set<Integer> getSelectedCalendarIDs(boolean isCafeteria) {
        // The cafeteria and regular calendar selections share one setting distinguished by a
        // suffix, "_CAFETERIA" or empty; SelectOrgsSourcesTask writes with the same two suffixes.
        return SettingsManager.getIntegerSetV(Setting.CalendarsSelectedNativeV, isCafeteria ? "_CAFETERIA" : "");
    }

    // Mash IDs 1, 2 and 3 map to the news, sports and super selections; any other value throws
    // IllegalArgumentException.
    public static Set<Integer> getSelectedFeedIDs(int mashID) {
        switch (mashID) {
            case 1:
                return SettingsManager.getIntegerSet(Setting.NewsSelected);
            case 2:
                return SettingsManager.getIntegerSet(Setting.SportsSelected);
            case 3:
                return SettingsManager.getIntegerSet(Setting.SuperSelected);
            default:
                throw new IllegalArgumentException("Invalid Mash ID");
        }
    }

    public static Set<Integer> getSelectedMediaSources() {
        return SettingsManager.getIntegerSet(Setting.MediaSourcesSelected);
    }

    public static Boolean isPublicInfoEnabled() {
        // A parent app always reports false, whatever the stored setting says.
        return !isParentApp() && SettingsManager.getBoolean(Setting.PublicInfoEnabled, false);
    }

    // Runs on the pooled executor, so several organizations can load at once. The callback fires
    // on the main thread when loading finishes, including when nothing was stale or the fetch
    // failed.
    public static LoadOrgSourcesAsyncTask loadOrgSources(Integer orgID, EnumSet<SourceType> types, PLCallback<Void, Void> callback) {
        LoadOrgSourcesAsyncTask task = new LoadOrgSourcesAsyncTask(orgID, types, callback);
        executePooledAsyncTask(task);
        return task;
    }

    // The stored list holds enum constant names, so a type counts as protected when its name()
    // string appears there. Protected types follow the login state; all others are enabled.
    public static boolean sourceTypeIsEnabled(SourceType types) {
        // Protected source types are only available when logged in
        if (SettingsManager.getStringList(Setting.ProtectedSourceTypes).contains(types.name())) {
            return PLUtil.isLoggedIn();
        }

        return true;
    }

    public static String substringAfterLast(String str, String separator) {
        // String.split treats the separator as a regular expression and drops trailing empty
        // pieces. For example "a/b/c" with "/" gives "c", and a string without the separator is
        // returned whole.
        List<String> parts = newArrayList(str.split(separator));
        return parts.get(parts.size() - 1);
    }

    public static int toDP(int dp) {
        Resources r = PLApplication.getContext().getResources();

        // Multiplies by the display density and truncates: 10 dp at density 2.75 becomes 27 px.
        return (int) (r.getDisplayMetrics().density * dp);
    }

    public static int CalculateNumberOfColumns(Context context, int columnWidthDp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        @SuppressWarnings("SuspiciousNameCombination") float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;

        // Converts the screen width from pixels to dp and truncates the quotient. For example 1080
        // px at density 2.625 is about 411 dp, which gives 2 columns of 150 dp. The column width
        // must be positive, because the float division by zero gives infinity, which casts to
        // Integer.MAX_VALUE.
        return (int) (screenWidthDp / columnWidthDp);
    }

    public static String getInitials(String name) {
        // The name must be non-empty, since charAt(0) throws on an empty string.
        String output = "" + name.charAt(0);

        // Takes the character after the last space, so "Ada Lovelace" gives "AL". A name ending in
        // a space leaves the index equal to the length, and only the first letter is returned.
        int lastIndex = name.lastIndexOf(" ") + 1;

        if (lastIndex < name.length()) {
            output = output + name.charAt(lastIndex);
        }

        return output;
    }

    // Reverse of the mash ID switch above: 1, 2 and 3 give "news", "sports" and "super", and any
    // other ID gives an empty string. These names are used as keys for the feed-entry updated
    // times.
    public static String MashName(int mashID) {
        String mashName = "";
        switch (mashID) {
            case 1:
                mashName = "news";
                break;
            case 2:
                mashName = "sports";
                break;
            case 3:
                mashName = "super";
                break;
        }
        return mashName;
    }

    public static class LoadOrgSourcesAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Invoked unconditionally in onPostExecute, so it must not be null.
         */
        private PLCallback<Void, Void> callback;
        private Integer orgID;
        private EnumSet<SourceType> types;

        public LoadOrgSourcesAsyncTask(Integer orgID, EnumSet<SourceType> types, PLCallback<Void, Void> callback) {
            this.orgID = orgID;
            this.callback = callback;
            this.types = types;
        }

        /**
         * Deletes this organization's rows of one source kind whose _id is not in sourceIDs. A
         * non-null mashID narrows the delete to one mash, and isNative narrows it to type NATIVE
         * rows. With an empty ID list the notIn clause is skipped, so every matching row for the
         * organization is deleted.
         */
        private <T> void deleteSources(Dao<T, Integer> dao, Organization organization, List<Integer> sourceIDs, Integer mashID, boolean isNative) throws SQLException {
            DeleteBuilder<T, Integer> deleteBuilder = dao.deleteBuilder();
            Where<T, Integer> deleteWhere = deleteBuilder.where();
            deleteWhere.eq("organizationID", organization.getId());

            // mashID takes precedence; when it is set, isNative is ignored.
            if (mashID != null) {
                deleteWhere.and().eq("mashID", mashID);
            } else if (isNative) {
                deleteWhere.and().eq("type", "NATIVE");
            }

            if (!sourceIDs.isEmpty()) {
                deleteWhere.and().notIn("_id", sourceIDs);
            }

            // The statement is prepared first so its SQL can be logged before dao.delete runs it
            // and reports the row count.
            PreparedDelete<T> delete = deleteBuilder.prepare();
            PLLog.debug("[QUERY] " + delete.getStatement());
            PLLog.debug("[QUERY] Deleted " + dao.delete(delete) + " records.");
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Nothing is fetched or changed unless the org-sources stamp for this organization is
            // stale.
            if (isResourceStale(Resource.ORG_SOURCES, orgID)) {
                // Blocks the background thread on the request future; getOrNull turns any failure
                // into null.
                final JSONObject organizationSources = Api.OrganizationSourcesGet(orgID, new VolleyFuture<JSONObject>()).getOrNull();

                // A failed fetch returns before the transaction, leaving the existing database
                // rows and updated stamps unchanged.
                if (organizationSources == null) {
                    return null;
                }

                // All four sections run inside one database block, so the upserts and stale-row
                // deletes are applied together.
                DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>() {
                    @Override
                    public Object databaseTransaction(Data data) throws SQLException {
                        // One list is reused across sections and cleared at the start of each, so
                        // each delete only keeps the IDs just received for that kind.
                        List<Integer> sourceIDs = new ArrayList<>();

                        Dao<Feed, Integer> feedsDao = data.getFeeds();
                        Dao<MediaSource, Integer> mediaSourcesDao = data.getMediaSources();
                        Dao<Cal, Integer> calendarsDao = data.getCalendars();
                        Dao<CafeteriaMenu, Integer> cafeteriaMenusDao = data.getCafeteriaMenus();

                        Organization organization = data.getOrganizations().queryForId(orgID);

                        // A section whose key is missing from the response is skipped entirely, so
                        // its stored rows are neither refreshed nor deleted.
                        JSONArray jsonFeeds = organizationSources.optJSONArray("feeds");

                        if (jsonFeeds != null) {
                            sourceIDs.clear();

                            for (int i = 0; i < jsonFeeds.length(); i++) {
                                JSONObject jsonFeed = jsonFeeds.optJSONObject(i);
                                if (jsonFeed == null) {
                                    continue;
                                }

                                Feed feed = Feed.fromJSON(jsonFeed, organization);
                                if (feed == null) {
                                    continue;
                                }

                                feedsDao.createOrUpdate(feed);
                                sourceIDs.add(feed.getId());
                            }

                            // The feeds list is not split by mash here: one ID list and one
                            // refresh stamp are applied to both news and sports.
                            setUpdatedTime(Resource.FEEDS, orgID, "news");
                            setUpdatedTime(Resource.FEEDS, orgID, "sports");

                            // Feeds are pruned per mash with the same ID list. If the server
                            // returned feeds 5 and 7, any news or sports feed of this organization
                            // with another ID is deleted.
                            deleteSources(feedsDao, organization, sourceIDs, 1, false);
                            deleteSources(feedsDao, organization, sourceIDs, 2, false);
                        }

                        JSONArray jsonMediaSources = organizationSources.optJSONArray("media");

                        if (jsonMediaSources != null) {
                            sourceIDs.clear();

                            for (int i = 0; i < jsonMediaSources.length(); i++) {
                                JSONObject jsonMediaSource = jsonMediaSources.optJSONObject(i);
                                if (jsonMediaSource == null) {
                                    continue;
                                }

                                MediaSource mediaSource = MediaSource.fromJSON(jsonMediaSource, organization);
                                if (mediaSource == null) {
                                    continue;
                                }

                                mediaSourcesDao.createOrUpdate(mediaSource);
                                sourceIDs.add(mediaSource.getId());
                            }

                            setUpdatedTime(Resource.COMMUNITY_MEDIA_SOURCES, orgID);
                            // Media rows are pruned across the whole organization, with no mash or
                            // type filter.
                            deleteSources(mediaSourcesDao, organization, sourceIDs, null, false);
                        }

                        JSONArray jsonCalendars = organizationSources.optJSONArray("calendars");

                        if (jsonCalendars != null) {
                            sourceIDs.clear();

                            for (int i = 0; i < jsonCalendars.length(); i++) {
                                JSONObject jsonCalendar = jsonCalendars.optJSONObject(i);
                                if (jsonCalendar == null) {
                                    continue;
                                }

                                // Only calendars whose calendarType equals "native", ignoring
                                // case, are stored. Other calendars are neither saved nor
                                // protected by sourceIDs.
                                if (!jsonCalendar.optString("calendarType").toLowerCase().equals("native")) {
                                    continue;
                                }

                                Cal calendar;
                                int calendarID = jsonCalendar.optInt("calendarID");
                                // An existing row is loaded and updated in place, so local fields
                                // not in the JSON are kept; otherwise a new Cal is built from the
                                // JSON.
                                if (calendarsDao.idExists(calendarID)) {
                                    calendar = calendarsDao.queryForId(calendarID);
                                    calendar.updateFromJSON(jsonCalendar);
                                } else {
                                    calendar = Cal.fromJSON(jsonCalendar, organization);
                                }

                                if (calendar == null) {
                                    continue;
                                }

                                sourceIDs.add(calendar.getId());
                                calendar.insertOrUpdate(calendarsDao);
                            }

                            setUpdatedTime(Resource.CALENDARS, orgID, "native");
                            // Pruning is limited to type NATIVE calendars, so calendar rows of
                            // other types for this organization are left alone.
                            deleteSources(calendarsDao, organization, sourceIDs, null, true);
                        }

                        JSONArray jsonMenus = organizationSources.optJSONArray("menus");

                        if (jsonMenus != null) {
                            // Collects the menus to select by default; it is used only when no
                            // menu selection has been saved yet.
                            Set<Integer> menuIDs = new HashSet<>();
                            Set<Integer> inboxOrganizationIDs = getInboxOrganizationIDs();

                            // Checked once before the loop: default selection applies only on a
                            // sync that runs while no menu selection exists.
                            boolean isEnabledByDefault = !SettingsManager.exists(Setting.CafeteriaMenusSelected);
                            sourceIDs.clear();

                            for (int i = 0; i < jsonMenus.length(); i++) {
                                JSONObject jsonMenu = jsonMenus.optJSONObject(i);
                                if (jsonMenu != null) {
                                    CafeteriaMenu menu;

                                    int cafeteriaMenuID = jsonMenu.optInt("id");

                                    if (cafeteriaMenusDao.idExists(cafeteriaMenuID)) {
                                        menu = cafeteriaMenusDao.queryForId(cafeteriaMenuID);
                                        menu.updateFromJson(jsonMenu, organization);
                                    } else {
                                        menu = CafeteriaMenu.fromJSON(jsonMenu, organization);
                                    }

                                    // For example, with inbox organizations {4, 9}, a menu
                                    // belonging to organization 9 is pre-selected and one
                                    // belonging to 12 is not.
                                    if (isEnabledByDefault && inboxOrganizationIDs.contains(menu.getOrganization().getId())) {
                                        menuIDs.add(menu.getId());
                                    }

                                    cafeteriaMenusDao.createOrUpdate(menu);
                                    sourceIDs.add(menu.getId());
                                }
                            }

                            setUpdatedTime(Resource.CAFETERIA_MENUS, orgID);

                            // Writing the setting makes it exist, so later syncs find
                            // isEnabledByDefault false and keep the user's choices.
                            if (isEnabledByDefault) {
                                SettingsManager.setIntegerSet(Setting.CafeteriaMenusSelected, menuIDs);
                            }

                            deleteSources(cafeteriaMenusDao, organization, sourceIDs, null, false);
                        }

                        return null;
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after doInBackground. It passes null through to the
            // callback, because the task's result type is Void.
            callback.onPostExecute(aVoid);
        }
    }

    // Each map entry replaces the stored selection for one source type with the given IDs. Types
    // without a case in the switch are ignored.
    public static class SelectOrgsSourcesTask extends AsyncTask<Void, Void, Void> {

        private PLCallback<Void, Void> callback;
        private Map<SourceType, List<Integer>> sourceTypeListMap;

        public SelectOrgsSourcesTask(Map<SourceType, List<Integer>> sourceTypeListMap, PLCallback<Void, Void> callback) {
            this.sourceTypeListMap = sourceTypeListMap;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (SourceType sourceType : sourceTypeListMap.keySet()) {
                // The list is copied into a set, so duplicate IDs collapse before they are stored
                // or sent.
                Set<Integer> selectSourceIDs = newHashSet(sourceTypeListMap.get(sourceType));
                switch (sourceType) {
                    case NOTIFICATIONS:
                        // Each case clears the matching updated stamp before storing the new
                        // selection, so the next load refetches instead of showing data for the
                        // old selection.
                        clearUpdatedTime(Resource.INBOX);

                        // Reads the previous follow set before it is overwritten. After removeAll,
                        // it holds only the organizations that were dropped.
                        Set<Integer> unFollowOrgIDs = SettingsManager.getIntegerSet(Setting.InboxFollowing);
                        SettingsManager.setIntegerSet(Setting.InboxFollowing, selectSourceIDs);
                        unFollowOrgIDs.removeAll(selectSourceIDs);

                        // For example, previous {1, 2, 3} and new {2, 4}: triggers for {1, 3} are
                        // turned off, then {2, 4} are turned on. The responses are ignored through
                        // stringNoop.
                        if (unFollowOrgIDs.size() != 0) {
                            Api.AlertTriggersPutAnonymous(unFollowOrgIDs, false, VolleyListener.stringNoop);
                        }

                        if (!selectSourceIDs.isEmpty()) {
                            Api.AlertTriggersPutAnonymous(selectSourceIDs, true, VolleyListener.stringNoop);
                        }

                        PLUtil.sendBroadcast("BROADCAST_INBOX_CHANGED");
                        break;
                    case NEWS:
                        // The stamp key is the mash name, "news" for 1 here and "sports" for 2
                        // below, matching MashName.
                        clearUpdatedTime(Resource.FEED_ENTRY_IDS, MashName(1));
                        SettingsManager.setIntegerSet(Setting.NewsSelected, selectSourceIDs);
                        PLUtil.sendBroadcast("BROADCAST_NEWS_CHANGED");
                        break;
                    case SPORTS:
                        clearUpdatedTime(Resource.FEED_ENTRY_IDS, MashName(2));
                        SettingsManager.setIntegerSet(Setting.SportsSelected, selectSourceIDs);
                        PLUtil.sendBroadcast("BROADCAST_SPORTS_CHANGED");
                        break;
                    case CALENDAR:
                        clearUpdatedTime(Resource.CALENDAR_EVENTS);
                        // Calendar and cafeteria selections use the same setting with different
                        // suffixes, and both send the calendar broadcast.
                        SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "", selectSourceIDs);
                        PLUtil.sendBroadcast("BROADCAST_CALENDAR_CHANGED");
                        break;
                    case CAFETERIA:
                        clearUpdatedTime(Resource.CALENDAR_EVENTS, "CAFETERIA");
                        SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "_CAFETERIA", selectSourceIDs);
                        PLUtil.sendBroadcast("BROADCAST_CALENDAR_CHANGED");
                        break;
                    case MEDIA:
                        clearUpdatedTime(Resource.COMMUNITY_MEDIA);
                        SettingsManager.setIntegerSet(Setting.MediaSourcesSelected, selectSourceIDs);
                        PLUtil.sendBroadcast("BROADCAST_MEDIA_CHANGED");
                        break;
                    // Flyer and marketplace selections only store IDs and broadcast; no updated
                    // stamp is cleared for them.
                    case FLYERS:
                        SettingsManager.setIntegerSet(Setting.FlyerOrgIDs, selectSourceIDs);
                        PLUtil.sendBroadcast("BROADCAST_FLYER_CHANGED");
                        break;
                    case MARKETPLACE:
                        SettingsManager.setIntegerSet(Setting.MarketplaceOrgIDs, selectSourceIDs);
                        PLUtil.sendBroadcast("BROADCAST_MARKETPLACE_CHANGED");
                        break;
                    case MENUS:
                        clearUpdatedTime(Resource.CAFETERIA_MENU_DAYS);
                        SettingsManager.setIntegerSet(Setting.CafeteriaMenusSelected, selectSourceIDs);
                        PLUtil.sendBroadcast("BROADCAST_MENUS_CHANGED");
                        break;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            callback.onPostExecute(aVoid);
        }
    }

    // Shows a cancelable progress dialog, downloads the message audio in the background, then
    // plays it in a dialog with a seek bar. The callback receives false when nothing plays and
    // true when the playback dialog is dismissed.
    public static class DownloadAndPlayAudioTask extends AsyncTask<Void, Void, String> {
        private Activity context;
        private int messageID;
        private PLCallback<Boolean, Void> callback;
        private Dialog audioDialog;
        private MediaPlayer mPlayer;
        private ProgressDialog progressDialog;
        /**
         * Written on the main thread and polled by the progress thread. Set true once playback
         * starts and false when the playback dialog is dismissed, which ends that thread's loop.
         */
        private boolean isAudioPlaying = false;
        /**
         * True while the user drags the seek bar, so the progress updater does not move the thumb
         * under their finger.
         */
        private boolean isAudioSeekBarTracking = false;

        public DownloadAndPlayAudioTask(Activity context, int messageID, PLCallback<Boolean, Void> callback) {
            this.context = context;
            this.messageID = messageID;
            this.callback = callback;
        }

        /**
         * Cancels the task if it is not already cancelled, stops the player and dismisses the
         * dialog. Dismissal runs the dismiss listener, which releases the player and reports true.
         * Errors are logged rather than thrown.
         */
        public void cancelPlayback() {
            try {
                if (!this.isCancelled()) {
                    cancel(true);
                }

                if (mPlayer != null) {
                    mPlayer.stop();
                }

                if (audioDialog != null) {
                    audioDialog.dismiss();
                }
            } catch (Exception e) {
                PLLog.error("Error cancelling playback.", e);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Waits on the future for the downloaded file and returns its path. Interruption
                // or a failed request returns null, which onPostExecute reports as a download
                // error.
                return Api.InboxAudioGet(messageID, new VolleyFuture<File>()).get().getPath();
            } catch (InterruptedException ie) {
                return null;
            } catch (ExecutionException ee) {
                return null;
            }
        }

        /**
         * Unlike cancelPlayback, it only dismisses a showing dialog; the dismiss listener still
         * stops and releases the player.
         */
        public void kill() {
            if (audioDialog != null && audioDialog.isShowing()) {
                audioDialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(String filename) {
            // The loading dialog opened in onPreExecute is closed first, whatever the outcome.
            progressDialog.dismiss();

            if (isCancelled()) {
                if (callback != null) {
                    callback.onPostExecute(false);
                }

                return;
            }

            // A null path shows a non-dismissable-by-touch error dialog and reports false.
            if (filename == null) {
                getAlertDialogBuilder(context)
                        .setTitle(R.string.error)
                        .setMessage(R.string.Could_not_download_audio)
                        .setNeutralButton(R.string.ok, null)
                        .show()
                        .setCanceledOnTouchOutside(false);

                if (callback != null) {
                    callback.onPostExecute(false);
                }

                return;
            }

            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Reaching the end of the audio dismisses the dialog, which runs the same cleanup as
            // pressing cancel.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    audioDialog.dismiss();
                }
            });

            try {
                FileInputStream fis = new FileInputStream(filename);
                mPlayer.setDataSource(fis.getFD());
                // prepare() is synchronous, so the file is loaded on the main thread before
                // start(). An IOException from opening or preparing reaches the catch below.
                mPlayer.prepare();
                mPlayer.setVolume(1f, 1f);
                mPlayer.start();

                // Set before the updater thread is launched; otherwise its while loop would exit
                // immediately.
                isAudioPlaying = true;

                // Get our views
                LayoutInflater inflater = LayoutInflater.from(context);
                // Duration and position are in milliseconds. The seek bar uses them directly,
                // while the labels get whole seconds: 75,400 ms is passed as 75.
                LinearLayout audioProgress = (LinearLayout) inflater.inflate(R.layout.inbox_audio_progress, null, false);
                final SeekBar seekBar = (SeekBar) audioProgress.findViewById(R.id.progress_bar);
                final TextView textViewCurrent = (TextView) audioProgress.findViewById(R.id.progress_text_current);
                TextView textViewTotal = (TextView) audioProgress.findViewById(R.id.progress_text_total);

                // Set the total time
                textViewTotal.setText(PLUtil.formatTimeString(mPlayer.getDuration() / 1000));

                // Set the seek bar maximum to the length of the audio file
                seekBar.setMax(mPlayer.getDuration());
                // Only the touch start and stop are handled; seeking happens once, when the finger
                // lifts.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        isAudioSeekBarTracking = true;
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The seek bar's progress is in milliseconds, so it is passed straight to
                        // seekTo. After dismissal isAudioPlaying is false and the released player
                        // is not touched.
                        isAudioSeekBarTracking = false;
                        // Only seek while the audio is still playing
                        if (isAudioPlaying) {
                            mPlayer.seekTo(seekBar.getProgress());
                        }
                    }
                });

                // Launch progress updater
                new Thread(new Runnable() {
                    public void run() {
                        // Polls about every 50 ms and posts each update to the main thread,
                        // because views and the player are touched there.
                        while (isAudioPlaying) {
                            try {
                                Thread.sleep(50);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            context.runOnUiThread(new Runnable() {
                                public void run() {
                                    // Don't update if the user is tracking the seekbar, the audio has stopped,
                                    // or the player has been released
                                    if (!isAudioSeekBarTracking && isAudioPlaying && mPlayer != null) {
                                        // Re-checked on the main thread, because dismissal may
                                        // have released and nulled the player between posting and
                                        // running.
                                        int milliseconds = mPlayer.getCurrentPosition();
                                        seekBar.setProgress(milliseconds);
                                        textViewCurrent.setText(PLUtil.formatTimeString(milliseconds / 1000));
                                    }
                                }
                            });
                        }
                    }
                }).start();

                // A positive button with a null listener only dismisses the dialog, so "cancel"
                // stops playback through the dismiss listener.
                audioDialog = PLUtil.getAlertDialogBuilder(context)
                        .setView(audioProgress)
                        .setPositiveButton(R.string.cancel, null)
                        .create();
                audioDialog.setCanceledOnTouchOutside(false);
                // This is the single cleanup path for completion, the cancel button, kill and
                // cancelPlayback. It stops the updater loop, releases the player and reports true.
                audioDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        isAudioPlaying = false;
                        if (mPlayer != null) {
                            mPlayer.stop();
                            mPlayer.release();
                            mPlayer = null;
                        }

                        if (callback != null) {
                            callback.onPostExecute(true);
                        }
                    }
                });
                audioDialog.show();
            } catch (IOException ioe) {
                // Covers opening, preparing or starting the file; the player is not released here.
                PLLog.error("IOException trying to play audio", ioe);

                // Make sure the callback knows that we didn't really play!
                if (callback != null) {
                    callback.onPostExecute(false);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is indeterminate and cancelable. Backing out cancels the task
            // with interruption, which unblocks the waiting future in doInBackground.
            progressDialog = ProgressDialog.show(context, "", context.getString(R.string.loading), true, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
        }
    }
}
