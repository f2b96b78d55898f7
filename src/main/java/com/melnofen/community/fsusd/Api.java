/*
 * Builds and queues HTTP requests for the app's server resources. Almost every method picks a
 * Resource, adds query parameters or path substitutions through a request builder, and calls
 * buildAndAdd, casting the result to the caller's expected request type. Several methods first
 * read stored selections from SettingsManager to choose parameters, and return a short-circuited
 * request with an empty result when there is nothing to fetch. The calendar-events and home-screen
 * methods also register a callback through setPreResponseExtra. On a response it records update
 * times or caches the body, which shapes what later calls decide to fetch.
 */
package com.melnofen.community.fsusd;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil.Resource;
import net.dorrilin.common.PLUtil.ResourceSetting;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.ApiDownloadRequest;
import net.dorrilin.common.util.ApiJsonArrayRequest;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.ApiStringRequest;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.util.network.DownloadRequestBuilder;
import net.dorrilin.common.util.network.JsonArrayRequestBuilder;
import net.dorrilin.common.util.network.JsonObjectRequestBuilder;
import net.dorrilin.common.util.network.StringRequestBuilder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * FSUSD app API requests
 */
public class Api extends net.dorrilin.common.Api {

    /**
     * Unregisters this device's push token from both alert types by sending two separate delete
     * requests, one per type, with the same listener attached to each. No request is returned, so
     * the caller cannot hold or cancel either request.
     */
    public static void AlertTriggersDeleteAnonymous(final VolleyListener<String> listener) {
        final String token = SettingsManager.getString(Setting.GcmToken, null);
        // With no stored token there is nothing to identify the device, so the method returns
        // without sending anything and without ever touching the listener.
        if (token == null) {
            return;
        }
        StringRequestBuilder.with(Resource.ALERT_TRIGGERS_DELETE, listener)
                .addParam("alertType", "NewMessage")
                .addParam("token", token)
                .addParam("deviceType", "Android")
                .buildAndAdd();

        // Identical to the request above except for alertType.
        StringRequestBuilder.with(Resource.ALERT_TRIGGERS_DELETE, listener)
                .addParam("alertType", "OrgStatusChange")
                .addParam("token", token)
                .addParam("deviceType", "Android")
                .buildAndAdd();
    }

    /**
     * Registers the device for the NewMessage and OrgStatusChange alert types, one PUT per type.
     * Each PUT carries the whole organization ID set as a JSON array. An empty set still sends
     * both requests, with an empty array.
     */
    public static void AlertTriggersPutAnonymous(
            final Set<Integer> organizationIDs, final boolean mobile, final VolleyListener<String> listener
    ) {
        final String token = SettingsManager.getString(Setting.GcmToken, null);
        // A missing token skips both requests silently and leaves the listener uncalled.
        if (token == null) {
            return;
        }
        String[] alertTypes = {"NewMessage", "OrgStatusChange"};
        for (String alertType : alertTypes) {
            StringRequestBuilder.with(Resource.ALERT_TRIGGERS_PUT, listener)
                    .addParam("alertType", alertType)
                    .addParam("mobile", mobile ? 1 : 0)
                    .addParam("token", token)
                    .addParam("deviceType", "Android")
                    .addParam("orgIDs", new JSONArray(organizationIDs))
                    .buildAndAdd();
        }
    }

    public static ApiStringRequest AlertTypeDelete(
            final String alertType, final VolleyListener<String> listener
    ) {
        // The alert type is sent as a parameter, so the delete is keyed on type rather than on a
        // single alert.
        return (ApiStringRequest) StringRequestBuilder.with(Resource.ALERTS_DELETE, listener)
                .addParam("alertType", alertType)
                .buildAndAdd();
    }

    public static ApiJsonObjectRequest AlertsCountGet(final VolleyListener<JSONObject> listener) {
        // unviewedCount=1 is sent on every call; nothing here varies it.
        return (ApiJsonObjectRequest) JsonObjectRequestBuilder.with(Resource.ALERTS_COUNT, listener)
                .addParam("unviewedCount", 1)
                .buildAndAdd();
    }

    /**
     * alertType is always sent. A studentPersonId of 0 means the request is not scoped to a
     * student, so sectionId and organizationId are dropped even when the caller passes them.
     * Example: studentPersonId 0 with organizationId 5 sends only alertType, while studentPersonId
     * 42 sends all four values.
     */
    public static ApiJsonObjectRequest AlertsGet(
            final String alertType, final int studentPersonId, final String sectionId,
            final int organizationId, final VolleyListener<JSONObject> listener
    ) {
        final Parameters parameters = new Parameters("alertType", alertType);
        if (studentPersonId != 0) {
            parameters
                    .add("studentPersonID", studentPersonId)
                    .add("sectionID", sectionId)
                    .add("organizationID", organizationId);
        }
        return (ApiJsonObjectRequest) JsonObjectRequestBuilder.with(Resource.ALERTS, listener)
                .withParams(parameters)
                .buildAndAdd();
    }

    /**
     * Uses the same scoping rule as AlertsGet: the viewed flag always goes with alertType, and the
     * student, section and organization trio is added only for a nonzero studentPersonId.
     */
    public static ApiStringRequest AlertsSetViewed(
            final String alertType, final boolean viewed, final int studentPersonId,
            final String sectionId, final int organizationId, final VolleyListener<String> listener
    ) {
        final Parameters parameters = new Parameters("alertType", alertType).add("viewed", viewed);
        if (studentPersonId != 0) {
            parameters
                    .add("studentPersonID", studentPersonId)
                    .add("sectionID", sectionId)
                    .add("organizationID", organizationId);
        }
        return (ApiStringRequest) StringRequestBuilder.with(Resource.ALERTS_MARK_READ, listener)
                .withParams(parameters)
                .buildAndAdd();
    }

    public static ApiStringRequest AlertSetViewed(
            final long alertID, final boolean viewed, final VolleyListener<String> listener
    ) {
        // The alert ID is substituted into the resource path rather than sent as a parameter.
        return (ApiStringRequest) StringRequestBuilder.with(Resource.ALERT_MARK_READ, listener)
                .withSubstitutions(alertID)
                .addParam("viewed", viewed)
                .buildAndAdd();
    }

    public static ApiJsonObjectRequest BusinessTypesGet(final VolleyListener<JSONObject> listener) {
        // checkForBusiness=true is the only parameter and is fixed.
        return (ApiJsonObjectRequest) JsonObjectRequestBuilder.with(Resource.BUSINESSES_TYPES, listener)
                .addParam("checkForBusiness", true)
                .buildAndAdd();
    }

    public static ApiJsonObjectRequest BusinessesGet(
            final int types, final VolleyListener<JSONObject> listener
    ) {
        // Sends one integer under businessTypeID, with display fixed to true.
        return (ApiJsonObjectRequest) JsonObjectRequestBuilder.with(Resource.BUSINESSES, listener)
                .addParam("businessTypeID", types)
                .addParam("display", true)
                .buildAndAdd();
    }

    public static ApiJsonObjectRequest BusinessesSearch(
            final String searchString, final int page, final VolleyListener<JSONObject> listener
    ) {
        // The search string and page number are passed through unchanged; this method does no
        // paging arithmetic.
        return (ApiJsonObjectRequest) JsonObjectRequestBuilder.with(Resource.BUSINESSES_SEARCH, listener)
                .addParam("searchString", searchString)
                .addParam("page", page)
                .buildAndAdd();
    }

    public static ApiJsonArrayRequest BusinessesTagsGet(
            final int businessTypeId, final VolleyListener<JSONArray> listener
    ) {
        // Returns a JSON array rather than an object, unlike the other business calls.
        return (ApiJsonArrayRequest) JsonArrayRequestBuilder.with(Resource.BUSINESSES_TAGS, listener)
                .addParam("businessTypeID", businessTypeId)
                .buildAndAdd();
    }

    /**
     * Fetches calendar events for a list of months, asking only for what the local update-time
     * records show is missing or stale. Each record is keyed by calendar, year and month. A
     * combination with no record puts that calendar into the full-fetch set. A stale one puts it
     * into the modified-since set, with modifiedSince set to the oldest stale time. When neither
     * set gains members, no network request is made. The date range runs from the earliest month
     * to the end of the latest month, in the login organization's timezone.
     */
    public static ApiJsonObjectRequest CalendarEventsForMonthsGet(
            final List<LocalDate> monthList, final String source,
            final VolleyListener<JSONObject> listener
    ) {
        // What months and calendars (selected but invalid)
        final Set<Integer> selectedCalendars = SettingsManager.getIntegerSetV(
                Setting.CalendarsSelectedNativeV, source
        );
        // No selected calendars for this source means nothing to request, so the listener gets an
        // empty JSON object through a short-circuited request.
        if (selectedCalendars.size() == 0) {
            return shortCircuitObjectRequest(listener, new JSONObject(), null);
        }

        // arbitrary orders of iteration
        final Set<Integer> calendarsToUpdateAll = new HashSet<>();
        final Set<Integer> calendarsToUpdateSome = new HashSet<>();
        // Starts at now and can only move earlier, ending at the oldest stale update time found.
        DateTime modifiedSinceDateTime = DateTime.now();

        final SharedPreferences updateTimes = PLUtil.GetUpdatedTimes();
        final long now = DateTime.now().getMillis();
        final int staleAfterMillis;
        // An overridden threshold is read directly as milliseconds, with a default of 1. The
        // resource default is in minutes and is multiplied by 60000, so a STALE_MINUTES of 15
        // gives 900000 ms.
        if (SettingsManager.exists(Setting.OverriddenStaleThreshold)) {
            staleAfterMillis = SettingsManager.getInteger(Setting.OverriddenStaleThreshold, 1);
        } else {
            staleAfterMillis = 1000 * 60 * (Integer) PLUtil.getResourceInfo(
                    Resource.CALENDAR_EVENTS, ResourceSetting.STALE_MINUTES
            );
        }

        LocalDate earliestMonth = null;
        LocalDate latestMonth = null;
        for (final LocalDate month : monthList) {
            // earliestMonth keeps the month value as given, but latestMonth is stored as the last
            // day of its month. For a 30-day month that is its 30th day, and the later comparison
            // runs against that last day.
            if (earliestMonth == null || month.isBefore(earliestMonth)) {
                earliestMonth = month;
            }
            if (latestMonth == null || month.isAfter(latestMonth)) {
                latestMonth = month.dayOfMonth().withMaximumValue();
            }

            // Every selected calendar is checked for every month, so one missing month is enough
            // to move a calendar into the full-fetch set.
            for (final int calendarId : selectedCalendars) {
                final String key = "calendar-" + calendarId + "-" + month.getYear() + "-" + month.getMonthOfYear();
                final long updated = updateTimes.getLong(key, 0);
                // A 0 means no update was ever recorded for this calendar and month. A full fetch
                // wins over a partial one, so the calendar is removed from the partial set if an
                // earlier month had put it there.
                if (updated == 0) {
                    calendarsToUpdateAll.add(calendarId);
                    calendarsToUpdateSome.remove(calendarId);
                } else if (now - updated > staleAfterMillis && !calendarsToUpdateAll.contains(calendarId)) {
                    final DateTime dt = new DateTime(updated);
                    calendarsToUpdateSome.add(calendarId);
                    if (dt.isBefore(modifiedSinceDateTime)) {
                        modifiedSinceDateTime = dt;
                    }
                }
            }
        }
        // Every month-calendar combination was fresh, so the listener gets an empty object and no
        // network request is sent.
        if (calendarsToUpdateAll.size() == 0 && calendarsToUpdateSome.size() == 0) {
            return shortCircuitObjectRequest(listener, new JSONObject(), null);
        }

        // date range
        final LocalDate startDate = earliestMonth;
        // Moves to the day after the latest month's last day, so the range's end at midnight still
        // covers that whole final day.
        final LocalDate endDate = latestMonth.plusDays(1);

        // Both ends are midnight in the login organization's timezone, formatted as yyyy-MM-dd
        // HH:mm:ss.
        final DateTime startDateTime = startDate.toDateTimeAtStartOfDay(PLUtil.getLoginOrgTimezone());
        final String startDateTimeString = DateUtil.formatDateTime(startDateTime, "yyyy-MM-dd HH:mm:ss");

        final DateTime endDateTime = endDate.toDateTimeAtStartOfDay(PLUtil.getLoginOrgTimezone());
        final String endDateTimeString = DateUtil.formatDateTime(endDateTime, "yyyy-MM-dd HH:mm:ss");

        // make request
        final Parameters parameters = new Parameters("startDateTime", startDateTimeString)
                .add("endDateTime", endDateTimeString);

        // Each ID list is sent only when it has members. The modified-since trio is added only
        // with stale calendars and reuses the same end time as the full range.
        if (calendarsToUpdateAll.size() != 0) {
            parameters.add("newCalendarIDs", new JSONArray(calendarsToUpdateAll));
        }

        if (calendarsToUpdateSome.size() != 0) {
            parameters.add("modifiedCalendarIDs", new JSONArray(calendarsToUpdateSome))
                    .add("modifiedSinceDateTime", DateUtil.formatDateTime(modifiedSinceDateTime, "yyyy-MM-dd HH:mm:ss"))
                    .add("modifiedEndDateTime", endDateTimeString);
        }

        // After a response, stamps `now` on every month and selected-calendar key, including ones
        // that were fresh. `now` was taken before the request was built, so the recorded time is
        // never later than the moment the request was sent.
        listener.setPreResponseExtra(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                final SharedPreferences.Editor updateTimesEd = PLUtil.GetUpdatedTimes().edit();
                for (final LocalDate month : monthList) {
                    for (final int calendarId : selectedCalendars) {
                        final String key = "calendar-" + calendarId + "-" + month.getYear() + "-" + month.getMonthOfYear();
                        updateTimesEd.putLong(key, now);
                    }
                }
                // apply() is the SharedPreferences call that commits the edits asynchronously.
                updateTimesEd.apply();
            }
        });
        return (ApiJsonObjectRequest) JsonObjectRequestBuilder.with(Resource.CALENDAR_EVENTS, listener)
                .withParams(parameters)
                .buildAndAdd();
    }

    public static ApiJsonObjectRequest CalendarTracksEventsGet(
            final int trackId, final VolleyListener<JSONObject> listener
    ) {
        // The track ID fills a path placeholder instead of a parameter.
        return (ApiJsonObjectRequest) JsonObjectRequestBuilder.with(Resource.CALENDAR_TRACKS_EVENTS, listener)
                .withSubstitutions(trackId)
                .buildAndAdd();
    }

    public static ApiJsonArrayRequest CalendarsGet(
            final Organization organization, final VolleyListener<JSONArray> listener
    ) {
        // Only the organization's ID is sent. A null organization throws when getId is called,
        // before any request is built.
        return (ApiJsonArrayRequest) JsonArrayRequestBuilder.with(Resource.CALENDARS, listener)
                .addParam("organizationID", organization.getId())
                .buildAndAdd();
    }

    public static ApiJsonArrayRequest CalendarsGetAllWeb(final VolleyListener<JSONArray> listener) {
        // Asks for every calendar of type WEB, with no organization filter.
        return (ApiJsonArrayRequest) JsonArrayRequestBuilder.with(Resource.CALENDARS, listener)
                .addParam("calendarType", "WEB")
                .buildAndAdd();
    }

    public static ApiJsonArrayRequest CalendarsGetValidity(
            final List<Integer> validityIDs, final VolleyListener<JSONArray> listener
    ) {
        // The ID list goes as a JSON array, and an empty list sends an empty array.
        return (ApiJsonArrayRequest) JsonArrayRequestBuilder.with(Resource.CALENDARS_VALIDITY, listener)
                .addParam("calendarIDs", new JSONArray(validityIDs))
                .buildAndAdd();
    }

    public static ApiJsonObjectRequest CommunityMediaGet(
            final int page, final JSONArray sourceIDs, final int limit, final VolleyListener<JSONObject> listener
    ) {
        // sourceIDs is forwarded as the caller's own JSONArray, not copied into a new one here.
        return (ApiJsonObjectRequest) JsonObjectRequestBuilder.with(Resource.COMMUNITY_MEDIA, listener)
                .addParam("page", page)
                .addParam("sourceIDs", sourceIDs)
                .addParam("limit", limit)
                .buildAndAdd();
    }

    public static ApiJsonObjectRequest CommunityMediaSourcesGet(
            final Organization organization, final VolleyListener<JSONObject> listener
    ) {
        return (ApiJsonObjectRequest) JsonObjectRequestBuilder.with(Resource.COMMUNITY_MEDIA_SOURCES, listener)
                .addParam("organizationID", organization.getId())
                .buildAndAdd();
    }

    /**
     * Fetches events for all calendars of the default selection within one time window, using
     * stored state per calendar. A calendar counts as new when it has no update time, no stored
     * covered end, or a stored end before the requested end. Otherwise it counts as modified only
     * when PLUtil reports it stale. startDateTime plays no part in this choice. Example: a
     * calendar covered to the end of one month, asked for a window ending later, is fetched as
     * new.
     */
    public static ApiJsonObjectRequest EventsForCalendars(
            final DateTime startDateTime, final DateTime endDateTime,
            final VolleyListener<JSONObject> listener
    ) {
        final Set<Integer> calendarIDs = SettingsManager.getIntegerSetV(Setting.CalendarsSelectedNativeV, "");
        // An empty selection short-circuits with an empty JSON object.
        if (calendarIDs.size() == 0) {
            return shortCircuitObjectRequest(listener, new JSONObject(), null);
        }

        final Set<Integer> newCalendarIds = new HashSet<>();
        final Set<Integer> modifiedCalendarIds = new HashSet<>();

        DateTime modifiedSinceDateTime = DateTime.now();
        for (final int calendarID : calendarIDs) {
            final DateTime end = SettingsManager.getDateTimeV(Setting.CalendarV, calendarID, null);
            final DateTime update = PLUtil.getUpdateTime(Resource.CALENDAR_EVENTS, calendarID);
            if (update == null || end == null || end.isBefore(endDateTime)) {
                newCalendarIds.add(calendarID);
            } else if (PLUtil.isResourceStale(Resource.CALENDAR_EVENTS, calendarID)) {
                modifiedCalendarIds.add(calendarID);
                // Keeps the oldest update time among the stale calendars, so one modifiedSince
                // covers all of them.
                if (update.isBefore(modifiedSinceDateTime)) {
                    modifiedSinceDateTime = update;
                }
            }
        }
        // Nothing new and nothing stale means no network call.
        if (newCalendarIds.isEmpty() && modifiedCalendarIds.isEmpty()) {
            return shortCircuitObjectRequest(listener, new JSONObject(), null);
        }

        // After a response, every selected calendar gets a new update time and its stored covered
        // end set to this request's end, including calendars that were neither new nor stale.
        listener.setPreResponseExtra(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                for (final int calendarID : calendarIDs) {
                    PLUtil.setUpdatedTime(Resource.CALENDAR_EVENTS, calendarID);
                    SettingsManager.setDateTimeV(Setting.CalendarV, calendarID, endDateTime.toDateTime());
                }
            }
        });

        final JsonObjectRequestBuilder request = JsonObjectRequestBuilder.with(Resource.CALENDAR_EVENTS, listener);
        // newCalendarIDs is always sent, even as an empty array, unlike the month-based variant,
        // which omits it when empty.
        request.addParam("startDateTime", DateUtil.formatDateTime(startDateTime, "yyyy-MM-dd HH:mm:ss"))
                .addParam("endDateTime", DateUtil.formatDateTime(endDateTime, "yyyy-MM-dd HH:mm:ss"))
                .addParam("newCalendarIDs", new JSONArray(newCalendarIds));
        // The modified-since parameters go only when at least one calendar is stale.
        if (!modifiedCalendarIds.isEmpty()) {
            request.addParam("modifiedSinceDateTime", DateUtil.formatDateTime(modifiedSinceDateTime, "yyyy-MM-dd HH:mm:ss"))
                    .addParam("modifiedEndDateTime", DateUtil.formatDateTime(endDateTime, "yyyy-MM-dd HH:mm:ss"))
                    .addParam("modifiedCalendarIDs", new JSONArray(modifiedCalendarIds));
        }
        return request.buildAndAdd();
    }

    public static ApiJsonArrayRequest FeedEntriesGet(
            final Map<String, String> feedEntryIDs, final VolleyListener<JSONArray> listener
    ) {
        // The map becomes a JSON object keyed by the map's keys, with its values as the object's
        // values.
        return (ApiJsonArrayRequest) JsonArrayRequestBuilder.with(Resource.FEED_ENTRIES, listener)
                .addParam("feedEntryIDs", new JSONObject(feedEntryIDs))
                .buildAndAdd();
    }

    public static ApiJsonArrayRequest FeedEntryGet(
            final int feedEntryID, final boolean complete, final VolleyListener<JSONArray> listener
    ) {
        // Builds a one-entry map from the ID's decimal string to "0" and adds the complete flag.
        return (ApiJsonArrayRequest) JsonArrayRequestBuilder.with(Resource.FEED_ENTRIES, listener)
                .addParam("feedEntryIDs", new JSONObject(PLUtil.newHashMap(String.valueOf(feedEntryID), "0")))
                .addParam("complete", complete)
                .buildAndAdd();
    }

    public static ApiJsonObjectRequest FeedEntryIDsGet(
            final int FEED_TYPE, final VolleyListener<JSONObject> listener
    ) {
        // The feed type is turned into a mash name, and the selection setting is looked up under
        // that name plus "_selected".
        final String MASH_NAME = PLUtil.MashName(FEED_TYPE);
        final Setting setting = Setting.fromKey(MASH_NAME + "_selected");
        final Set<Integer> selected = SettingsManager.getIntegerSet(setting);
        final JSONArray selectedArr = new JSONArray(selected);
        // Requests IDs only when PLUtil accepts the selected set. Otherwise the listener gets an
        // empty object with no network call. selectedArr is built before this check either way.
        if (PLUtil.validateCollection(selected)) {
            return (ApiJsonObjectRequest) JsonObjectRequestBuilder.with(Resource.FEED_ENTRY_IDS, listener)
                    .addParam("feedIDs", selectedArr)
                    .addParam("includeMaxAge", true)
                    .buildAndAdd();
        } else {
            return shortCircuitObjectRequest(listener, new JSONObject(), null);
        }
    }

    public static ApiJsonArrayRequest FeedsGet(
            final String feedType, final VolleyListener<JSONArray> listener
    ) {
        return (ApiJsonArrayRequest) JsonArrayRequestBuilder.with(Resource.FEEDS, listener)
                .addParam("feedType", feedType.toUpperCase())
                .buildAndAdd();
    }

    public static ApiJsonArrayRequest FeedsGetValidity(
            final List<Integer> feedIDs, final VolleyListener<JSONArray> listener
    ) {
        return (ApiJsonArrayRequest) JsonArrayRequestBuilder.with(Resource.FEEDS_VALIDITY, listener)
                .addParam("feedIDs", new JSONArray(feedIDs))
                .buildAndAdd();
    }

    public static ApiJsonArrayRequest FeedsNewsGet(
            final Organization organization, final VolleyListener<JSONArray> listener
    ) {
        // mashID 1 is also the value OrganizationsWithNews sends, and 2 the value of the sports
        // variants.
        return (ApiJsonArrayRequest) JsonArrayRequestBuilder.with(Resource.FEEDS, listener)
                .addParam("organizationID", organization.getId())
                .addParam("mashID", 1)
                .buildAndAdd();
    }

    public static ApiJsonArrayRequest FeedsSportsGet(
            final Organization organization, final VolleyListener<JSONArray> listener
    ) {
        return (ApiJsonArrayRequest) JsonArrayRequestBuilder.with(Resource.FEEDS, listener)
                .addParam("organizationID", organization.getId())
                .addParam("mashID", 2)
                .buildAndAdd();
    }

    public static ApiJsonObjectRequest FlyersGet(
            final Set<Integer> orgIds, final Integer pageNum, final VolleyListener<JSONObject> listener
    ) {
        // Page size is fixed at 10, and the caller supplies only the page number.
        return (ApiJsonObjectRequest) JsonObjectRequestBuilder.with(Resource.FLYERS, listener)
                .addParam("orgIDs", new JSONArray(orgIds))
                .addParam("page", pageNum)
                .addParam("limit", 10)
                .buildAndAdd();
    }

    /**
     * Tells the server this device token has logged out. A no-op listener is attached, so no
     * result reaches any caller.
     */
    public static void GcmTokenLogout() {
        final String token = SettingsManager.getString(Setting.GcmToken, null);
        if (token == null) {
            return;
        }
        // The request goes only when the token passes PLUtil's string validation, not just when it
        // is non-null.
        if (!PLUtil.validateString(token)) {
            return;
        }
        StringRequestBuilder.with(Resource.DEVICE_TOKEN_PUT, VolleyListener.stringNoop)
                .addParam("token", token)
                .addParam("userLogout", true)
                .buildAndAdd();
    }

    /**
     * Registers the device token with the server so both alert types stay enabled. It returns
     * early when no virtual host is set or no token is stored. The runnable given to the listener
     * stores the current app version name under AppVersion.
     */
    public static void GcmTokenRegister(final Context context) {
        if (net.dorrilin.common.PLUtil.getVirtualHost() == null) {
            return;
        }
        final String token = SettingsManager.getString(Setting.GcmToken, null);
        if (token == null) {
            return;
        }
        final VolleyListener<String> listener = new VolleyListener<>(new Runnable() {
            @Override
            public void run() {
                // token is final and already checked non-null above, so within this runnable only
                // the isEmpty test can stop it.
                if (token == null || token.isEmpty()) {
                    return;
                }
                final String versionName = net.dorrilin.common.PLUtil.getVersionName(context);
                SettingsManager.setString(Setting.AppVersion, versionName);
            }
        });
        if (PLUtil.validateString(token)) {
            // Both disable flags are sent as false, leaving both alert types on for this device.
            StringRequestBuilder.with(Resource.DEVICE_TOKEN_POST, listener)
                    .addParam("token", token)
                    .addParam("deviceType", "Android")
                    .addParam("disableNewMessageAlert", false)
                    .addParam("disableOrgStatusChangeAlert", false)
                    .buildAndAdd();
        }
    }

    public static ApiJsonObjectRequest GoogleLogin(
            final String accessToken, final VolleyListener<JSONObject> listener
    ) {
        // The access token is passed as a parameter to the app's own login resource.
        return (ApiJsonObjectRequest) JsonObjectRequestBuilder.with(Resource.LOGIN_GOOGLE, listener)
                .addParam("accessToken", accessToken)
                .buildAndAdd();
    }

    /**
     * Exchanges an authorization code at Google's OAuth2 token endpoint. It uses an absolute URL
     * instead of a Resource and sends the client ID and secret from Constants, with an out-of-band
     * redirect URI and the authorization_code grant type.
     */
    public static ApiJsonObjectRequest GoogleTokenExchange(
            final String code, final VolleyListener<JSONObject> listener
    ) {
        final URL url;
        try {
            url = new URL("https://accounts.google.com/o/oauth2/token");
        } catch (MalformedURLException e) {
            // The URL constructor forces handling of MalformedURLException. If it fires, the
            // listener gets a VolleyError wrapping it, with a null body.
            return shortCircuitObjectRequest(listener, null, new VolleyError(e));
        }
        return (ApiJsonObjectRequest) JsonObjectRequestBuilder.with(net.dorrilin.common.PLUtil.HttpMethod.POST, url, listener)
                .addParam("code", code)
                .addParam("client_id", Constants.GOOGLE_CLIENT_ID)
                .addParam("client_secret", Constants.GOOGLE_CLIENT_SECRET)
                .addParam("redirect_uri", "urn:ietf:wg:oauth:2.0:oob")
                .addParam("grant_type", "authorization_code")
                .buildAndAdd();
    }

    public static ApiJsonObjectRequest HomeScreenInfoGet(final VolleyListener<JSONObject> listener) {
        // Defaults the HTTP method to POST.
        return HomeScreenInfoGet(net.dorrilin.common.PLUtil.HttpMethod.POST, listener);
    }

    /**
     * Builds the home-screen request from current local state. Every parameter is optional and is
     * added only when its setting holds a usable value. A successful response is cached to a
     * private file. This method reads LastHomeInfoRequestDateTime and
     * RequestedHomeInfoAfterLoggingIn but sets neither.
     */
    public static ApiJsonObjectRequest HomeScreenInfoGet(final net.dorrilin.common.PLUtil.HttpMethod method, final VolleyListener<JSONObject> listener) {
        final JsonObjectRequestBuilder jsonObjectRequestBuilder = JsonObjectRequestBuilder.with(Resource.HOME_SCREEN, listener);

        if (PLUtil.isParentApp()) {
            // Sent as the string "true", unlike the boolean flags added further down.
            jsonObjectRequestBuilder.addParam("isParentApp", "true");
        }

        final String lastRequestDateTime = SettingsManager.getString(Setting.LastHomeInfoRequestDateTime, "");
        if (PLUtil.validateString(lastRequestDateTime)) {
            jsonObjectRequestBuilder.addParam("lastRequestDateTime", lastRequestDateTime);
        }

        // includeMyOrgStuff goes only while logged in and only until the
        // RequestedHomeInfoAfterLoggingIn setting exists.
        if (PLUtil.isLoggedIn() && !SettingsManager.exists(Setting.RequestedHomeInfoAfterLoggingIn)) {
            jsonObjectRequestBuilder.addParam("includeMyOrgStuff", true);
        }

        final String[] mashNames = {"News", "Sports"};
        final String[] prefKeys = {"selectedNewsFeedIDs", "selectedSportsFeedIDs"};
        // Pairs each mash name with its parameter name by index. For example, index 0 reads the
        // setting keyed "news_selected" and sends it as selectedNewsFeedIDs, and only when the set
        // is not empty.
        for (int i = 0; i < 2; ++i) {
            final String mashName = mashNames[i];
            final String prefKey = prefKeys[i];
            final Setting setting = Setting.fromKey(mashName.toLowerCase() + "_selected");
            if (SettingsManager.exists(setting)) {
                final List<Integer> selectedInts = PLUtil.newArrayList(
                        SettingsManager.getIntegerSet(setting)
                );
                final JSONArray selectedJSON = new JSONArray(selectedInts);
                if (selectedJSON.length() != 0) {
                    jsonObjectRequestBuilder.addParam(prefKey, selectedJSON);
                }
            }
        }

        final Set<Integer> mediaSourcesSelected = SettingsManager.getIntegerSet(Setting.MediaSourcesSelected);
        if (!mediaSourcesSelected.isEmpty()) {
            // These selections are sent as JSON text, not as a JSONArray. A set holding 3 and 7
            // goes as a string such as [3,7].
            jsonObjectRequestBuilder.addParam("selectedMediaSourceIDs", new JSONArray(mediaSourcesSelected).toString());
        }

        final Set<Integer> calendarsSelectedNative = SettingsManager.getIntegerSetV(Setting.CalendarsSelectedNativeV, "");
        if (!calendarsSelectedNative.isEmpty()) {
            jsonObjectRequestBuilder.addParam("selectedCalendarIDs", new JSONArray(calendarsSelectedNative).toString());
        }

        // Reads the same setting as the line above but with the "_CAFETERIA" variant rather than
        // the empty one, so the two calendar selections are stored apart.
        final Set<Integer> calendarsSelectedCafeteria = SettingsManager.getIntegerSetV(Setting.CalendarsSelectedNativeV, "_CAFETERIA");
        if (!calendarsSelectedCafeteria.isEmpty()) {
            jsonObjectRequestBuilder.addParam("selectedCafeteriaCalendarIDs", new JSONArray(calendarsSelectedCafeteria).toString());
        }

        final Set<Integer> cafeteriaMenusSelected = SettingsManager.getIntegerSet(Setting.CafeteriaMenusSelected);
        if (!cafeteriaMenusSelected.isEmpty()) {
            jsonObjectRequestBuilder.addParam("selectedCafeteriaMenuIDs", new JSONArray(cafeteriaMenusSelected).toString());
        }

        final boolean returnSelectedSources = SettingsManager.getBoolean(Setting.ReturnSelectedSources, false);
        if (returnSelectedSources) {
            // The flag goes only when true, so false and unset look the same to the server.
            jsonObjectRequestBuilder.addParam("returnSelectedSources", true);
        }

        listener.setPreResponseExtra(
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // MODE_PRIVATE replaces any previous home_screen.json, so the file
                            // holds only the latest response, encoded with the platform default
                            // charset. Write failures are only logged.
                            final FileOutputStream os = PLApplication.getContext().openFileOutput("home_screen.json", Context.MODE_PRIVATE);
                            os.write(response.toString().getBytes());
                        } catch (IOException e) {
                            PLLog.printStackTrace(e);
                        }
                    }
                }
        );

        // The method is applied last, so every parameter above is built the same way for POST or
        // any other method.
        return (ApiJsonObjectRequest) jsonObjectRequestBuilder.withMethod(method).buildAndAdd();
    }

    public static ApiDownloadRequest InboxAudioGet(
            final long messageId, final VolleyListener<File> listener
    ) {
        // Downloads the message audio to a File, with the message ID substituted into the path.
        return (ApiDownloadRequest) DownloadRequestBuilder.with(Resource.INBOX_MESSAGE_AUDIO, listener)
                .withSubstitutions(messageId)
                .buildAndAdd();
    }

    public static ApiStringRequest InboxMessageDelete(
            final long messageId, final VolleyListener<String> listener
    ) {
        return (ApiStringRequest) StringRequestBuilder.with(Resource.INBOX_MESSAGE_DELETE, listener)
                .withSubstitutions(messageId)
                .buildAndAdd();
    }

    public static ApiStringRequest InboxMessagesMarkAsRead(
            final String messageIds, final VolleyListener<String> listener
    ) {
        // The ID string is substituted into the path exactly as given, so the caller is
        // responsible for how several IDs are joined.
        return (ApiStringRequest) StringRequestBuilder.with(Resource.INBOX_MESSAGES_MARK_READ, listener)
                .withSubstitutions(messageIds)
                .buildAndAdd();
    }

    public static ApiStringRequest InboxMessagesDelete(
            final String messageIds, final VolleyListener<String> listener
    ) {
        return (ApiStringRequest) StringRequestBuilder.with(Resource.INBOX_MESSAGES_DELETE, listener)
                .withSubstitutions(messageIds)
                .buildAndAdd();
    }

    public static ApiJsonObjectRequest InboxMessageGet(
            final long messageId, final VolleyListener<JSONObject> listener
    ) {
        return (ApiJsonObjectRequest) JsonObjectRequestBuilder.with(Resource.INBOX_MESSAGE, listener)
                .withSubstitutions(messageId)
                .buildAndAdd();
    }

    public static ApiStringRequest InboxMessageMarkAsRead(
            final long messageId, final VolleyListener<String> listener
    ) {
        return (ApiStringRequest) StringRequestBuilder.with(Resource.INBOX_MESSAGE_MARK_READ, listener)
                .withSubstitutions(messageId)
                .buildAndAdd();
    }

    public static ApiJsonArrayRequest InboxMessagesGet(final VolleyListener<JSONArray> listener) {
        final Set<Integer> organizationIds;
        // Once InboxFollowing exists, even empty, its set is used. Otherwise the request falls
        // back to a one-element set holding the login organization, which defaults to 0 when that
        // setting is absent.
        if (SettingsManager.exists(Setting.InboxFollowing)) {
            organizationIds = SettingsManager.getIntegerSet(Setting.InboxFollowing);
        } else {
            organizationIds = PLUtil.newHashSet(
                    SettingsManager.getInteger(Setting.LoginOrganization, 0)
            );
        }
        return (ApiJsonArrayRequest) JsonArrayRequestBuilder.with(Resource.INBOX, listener)
                .addParam("anonymousMessageOrganizationIDs", new JSONArray(organizationIds))
                .buildAndAdd();
    }

    public static ApiJsonArrayRequest LinksGet(
            final String type, final VolleyListener<JSONArray> listener
    ) {
        return (ApiJsonArrayRequest) JsonArrayRequestBuilder.with(Resource.LINKS, listener)
                .addParam("type", type)
                .buildAndAdd();
    }

    public static ApiJsonArrayRequest LinksGet(
            final String type, final int organizationID, final VolleyListener<JSONArray> listener
    ) {
        return (ApiJsonArrayRequest) JsonArrayRequestBuilder.with(Resource.LINKS, listener)
                .addParam("type", type)
                .addParam("organizationID", organizationID)
                .buildAndAdd();
    }

    /**
     * A parentID of 0 means top level, so the parentID parameter is left out.
     */
    public static ApiJsonArrayRequest LinksGet(
            final String type, final int organizationID, final int parentID,
            final VolleyListener<JSONArray> listener
    ) {
        final JsonArrayRequestBuilder requestBuilder = JsonArrayRequestBuilder.with(Resource.LINKS, listener);
        requestBuilder.addParam("type", type).addParam("organizationID", organizationID);
        if (parentID != 0) {
            requestBuilder.addParam("parentID", parentID);
        }
        return requestBuilder.buildAndAdd();
    }

    public static ApiJsonArrayRequest LinksGetValidity(
            final List<Integer> customLinkIDs, final VolleyListener<JSONArray> listener
    ) {
        // Each custom link ID goes into one JSON array.
        return (ApiJsonArrayRequest) JsonArrayRequestBuilder.with(Resource.LINKS_VALIDITY, listener)
                .addParam("customLinkIDs", new JSONArray(customLinkIDs))
                .buildAndAdd();
    }

    public static ApiJsonObjectRequest MarketplaceItemsGet(
            final Set<Integer> orgIds, final Integer pageNum, final VolleyListener<JSONObject> listener
    ) {
        // Uses the same fixed page size of 10 as FlyersGet.
        return (ApiJsonObjectRequest) JsonObjectRequestBuilder.with(Resource.MARKETPLACE_ITEMS, listener)
                .addParam("orgIDs", new JSONArray(orgIds))
                .addParam("page", pageNum)
                .addParam("limit", 10)
                .buildAndAdd();
    }

    public static ApiJsonObjectRequest OrganizationSourcesGet(
            final int organizationId, final VolleyListener<JSONObject> listener
    ) {
        // The organization ID goes into the path.
        return (ApiJsonObjectRequest) JsonObjectRequestBuilder.with(Resource.ORG_SOURCES, listener)
                .withSubstitutions(organizationId)
                .buildAndAdd();
    }

    public static ApiJsonArrayRequest OrganizationsWithCalendars(
            final String category, final VolleyListener<JSONArray> listener
    ) {
        // The category string is the only filter.
        return (ApiJsonArrayRequest) JsonArrayRequestBuilder.with(Resource.CALENDAR_ORGS, listener)
                .addParam("category", category)
                .buildAndAdd();
    }

    public static ApiJsonObjectRequest OrganizationsWithCommunityMediaSources(final VolleyListener<JSONObject> listener) {
        return JsonObjectRequestBuilder.with(Resource.COMMUNITY_MEDIA_ORGS, listener).buildAndAdd();
    }

    public static ApiJsonArrayRequest OrganizationsWithLinks(
            final String type, final VolleyListener<JSONArray> listener
    ) {
        return (ApiJsonArrayRequest) JsonArrayRequestBuilder.with(Resource.LINKS_ORGS, listener)
                .addParam("type", type)
                .buildAndAdd();
    }

    public static ApiJsonArrayRequest OrganizationsWithNews(final VolleyListener<JSONArray> listener) {
        return (ApiJsonArrayRequest) JsonArrayRequestBuilder.with(Resource.FEEDS_ORGS, listener)
                .addParam("mashID", 1)
                .buildAndAdd();
    }

    public static ApiJsonArrayRequest OrganizationsWithSports(final VolleyListener<JSONArray> listener) {
        return (ApiJsonArrayRequest) JsonArrayRequestBuilder.with(Resource.FEEDS_ORGS, listener)
                .addParam("mashID", 2)
                .buildAndAdd();
    }

    public static ApiJsonObjectRequest OrganizationsWithCafeteriaMenus(final VolleyListener<JSONObject> listener) {
        return JsonObjectRequestBuilder.with(Resource.CAFETERIA_MENU_ORGS, listener).buildAndAdd();
    }

    public static ApiJsonArrayRequest CafeteriaMenusGet(final VolleyListener<JSONArray> listener) {
        // A null organization ID omits organizationID, so the request is not scoped to any
        // organization.
        return CafeteriaMenusGet(null, listener);
    }

    public static ApiJsonArrayRequest CafeteriaMenusGet(
            final Integer organizationID, final VolleyListener<JSONArray> listener
    ) {
        final JsonArrayRequestBuilder builder = JsonArrayRequestBuilder.with(Resource.CAFETERIA_MENUS, listener);
        if (organizationID != null) {
            builder.addParam("organizationID", organizationID);
        }
        return builder.buildAndAdd();
    }

    public static ApiJsonObjectRequest CafeteriaMenuDaysGet(
            final Set<Integer> menuIDs, final LocalDate startDate, final LocalDate endDate,
            final VolleyListener<JSONObject> listener
    ) {
        // Menu IDs go as JSON text and both dates as yyyy-MM-dd. The range is sent exactly as
        // given, with no ordering check here.
        return (ApiJsonObjectRequest) JsonObjectRequestBuilder.with(Resource.CAFETERIA_MENU_DAYS, listener)
                .addParam("menuIDs", new JSONArray(menuIDs).toString())
                .addParam("startDate", startDate.toString("yyyy-MM-dd"))
                .addParam("endDate", endDate.toString("yyyy-MM-dd"))
                .buildAndAdd();
    }

    /**
     * Requests one page of the combined stream. Every source list is always sent, empty when its
     * type is disabled. The minTime argument goes under the key maxTime, formatted in UTC, while
     * the other methods here format in the default zone.
     */
    public static ApiJsonObjectRequest StreamGetPage(
            final DateTime minTime, final JSONObject clientTiebreakerIDs, final VolleyListener<JSONObject> listener
    ) {
        final JsonObjectRequestBuilder request = JsonObjectRequestBuilder.with(Resource.STREAM_PAGED, listener);
        request.addParam("includeSourceDetails", true);
        if (minTime != null) {
            final String minTimeString = DateUtil.formatDateTime(minTime, "yyyy-MM-dd HH:mm:ss", DateTimeZone.UTC);
            PLLog.debug("Stream max time: " + minTimeString);
            request.addParam("maxTime", minTimeString);
        }

        final Set<Integer> calendarIDs = new HashSet<>();
        // The calendar list is filled only when that source type is enabled, yet an empty array is
        // still sent either way.
        if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.CALENDAR)) {
            calendarIDs.addAll(PLUtil.getSelectedCalendarIDs(false));
        }
        request.addParam("calendarIDs", new JSONArray(calendarIDs));

        final Set<Integer> feedIDs = new HashSet<>();
        if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.NEWS)) {
            feedIDs.addAll(PLUtil.getSelectedFeedIDs(1));
        }
        if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.SPORTS)) {
            feedIDs.addAll(PLUtil.getSelectedFeedIDs(2));
        }
        // Feeds of type 3 are always included, with no source-type check.
        feedIDs.addAll(PLUtil.getSelectedFeedIDs(3));
        request.addParam("feedIDs", new JSONArray(feedIDs));

        final Set<Integer> sourcesMediaList = new HashSet<>();
        if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.MEDIA)) {
            sourcesMediaList.addAll(PLUtil.getSelectedMediaSources());
        }
        request.addParam("mediaSourceIDs", new JSONArray(sourcesMediaList));

        final Set<Integer> menuIDs = new HashSet<>();
        if (PLUtil.sourceTypeIsEnabled(SourceSelection.SourceType.MENUS)) {
            menuIDs.addAll(SettingsManager.getIntegerSet(Setting.CafeteriaMenusSelected));
        }
        request.addParam("cafeteriaMenuIDs", new JSONArray(menuIDs));

        // Inbox organizations, flyer organizations and marketplace organizations are added with no
        // source-type toggle.
        final Set<Integer> inboxIDs = PLUtil.getInboxOrganizationIDs();
        request.addParam("messageOrgIDs", new JSONArray(inboxIDs));

        final Set<Integer> orgIDs = SettingsManager.getIntegerSet(Setting.FlyerOrgIDs);
        request.addParam("flyerOrgIDs", new JSONArray(orgIDs));

        final Set<Integer> marketIDs = SettingsManager.getIntegerSet(Setting.MarketplaceOrgIDs);
        request.addParam("marketplaceOrgIDs", new JSONArray(marketIDs));

        // Tie-breaker IDs are sent only when the caller has them, and are passed through
        // unchanged.
        if (clientTiebreakerIDs != null) {
            request.addParam("tiebreakerIDs", clientTiebreakerIDs);
        }
        return request.buildAndAdd();
    }

    public static ApiJsonObjectRequest SuperBioGet(final VolleyListener<JSONObject> listener) {
        return JsonObjectRequestBuilder.with(Resource.SUPER_BIO, listener).buildAndAdd();
    }

    public static ApiStringRequest TopStories(final VolleyListener<String> listener) {
        // Reads the feed selection of type 1, the same type that StreamGetPage includes under its
        // NEWS toggle, but here with no toggle check.
        final Set<Integer> topStoriesIDs = PLUtil.getSelectedFeedIDs(1);
        final JSONArray topStoriesIDsArr = new JSONArray(topStoriesIDs);
        return (ApiStringRequest) StringRequestBuilder.with(Resource.TOP_STORIES, listener)
                .addParam("feedIDs", topStoriesIDsArr)
                .buildAndAdd();
    }

    public static ApiJsonArrayRequest TranslationLanguages(final VolleyListener<JSONArray> listener) {
        return JsonArrayRequestBuilder.with(Resource.TRANSLATION_LANGUAGES, listener).buildAndAdd();
    }
}
