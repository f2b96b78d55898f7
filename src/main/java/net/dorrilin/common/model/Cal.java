/*
 * Cal is a calendar record stored through ORMLite and built from server JSON; it gets a display
 * color from a rotating palette when first saved and keeps that color on later updates. Static
 * state is shared by every caller: a short-lived cache of the loaded list, a map of completion
 * callbacks keyed by caller-chosen strings, and the one LoadCalendarsTask that may be running. A
 * load reads the cache, then the database, and asks the server only when the data is stale or
 * empty. A server result inserts or updates native calendars and deletes those the server omitted,
 * and then every registered callback gets the same list once.
 */
package net.dorrilin.common.model;

import android.os.AsyncTask;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.Api;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.TempCache;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "Calendar")
public class Cal implements BasicInfo, Serializable {

    /**
     * Palette that getNextColor walks through in order, wrapping after its six entries.
     */
    private final static int[] COLORS = new int[]{
            R.color.calendar_red,
            R.color.calendar_orange,
            R.color.calendar_green,
            R.color.calendar_blue,
            R.color.calendar_purple,
            R.color.calendar_brown,
    };
    private static TempCache<String, List<Cal>> cache = new TempCache<>();
    /**
     * One callback per key: registering a key again replaces the earlier callback.
     */
    private static Map<String, CalendarsLoadedCallback> callbacks = new HashMap<>();
    /**
     * Non-null while a load is running, which stops loadCalendarsWithCompletion from starting a
     * second task.
     */
    private static LoadCalendarsTask loadCalendarsTask = null;
    @DatabaseField(columnName = "_id", id = true)
    private int id;
    @DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
    Organization organization;
    @DatabaseField
    private String type;
    @DatabaseField
    private String name;
    @DatabaseField
    private String url;
    @DatabaseField(defaultValue = "DEFAULT")
    private String category;
    @DatabaseField
    private String surveyName;
    @DatabaseField
    private boolean showDocuments;
    @DatabaseField
    private String surveyUrl;

    /**
     * Zero means no color has been assigned yet; updateFromJSON never sets this field.
     */
    @DatabaseField
    private int color_2;

    /**
     * Drawing a color advances the persisted palette index, so only unset colors consume a palette
     * slot.
     */
    private void ensureColor() {
        if (this.color_2 == 0) {
            this.color_2 = getNextColor();
        }
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getColor() {
        return this.color_2;
    }

    public void setColor(int color_2) {
        this.color_2 = color_2;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    /**
     * Any category other than "DEFAULT" gives "_CAFETERIA", including null, because
     * "DEFAULT".equals(null) is false.
     */
    public String getSettingSuffix() {
        if ("DEFAULT".equals(category)) {
            return "";
        } else {
            return "_CAFETERIA";
        }
    }

    public boolean getShowDocuments() {
        return showDocuments;
    }

    public void setShowDocuments(boolean showDocuments) {
        this.showDocuments = showDocuments;
    }

    public String getSurveyUrl() {
        return surveyUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The color is filled in before create so the stored row has it. organization must be non-null
     * for NATIVE calendars, because its id decides whether the new feed is auto-selected.
     */
    public void insert(Dao<Cal, Integer> dao) throws SQLException {
        ensureColor();
        dao.create(this);

        if ("NATIVE".equals(this.type) && PLUtil.newFeedShouldBeSelected(organization.getId())) {
            PLUtil.selectCalendar(this);
        }
    }

    /**
     * Runs the DAO version inside a DatabaseUtil block, using the calendar DAO that the block
     * supplies.
     */
    public void insertOrUpdate() {
        DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>() {
            @Override
            public Object databaseTransaction(Data data) throws SQLException {
                insertOrUpdate(data.getCalendars());
                return null;
            }
        });
    }

    /**
     * A freshly parsed instance has color 0. Copying the stored row's color keeps the existing
     * color; without it, ensureColor would draw a new palette color on every refresh.
     */
    public void insertOrUpdate(Dao<Cal, Integer> dao) throws SQLException {
        Cal cal = dao.queryForId(getId());
        if (cal != null) {
            this.color_2 = cal.color_2;
            update(dao);
        } else {
            insert(dao);
        }
    }

    public boolean isCafeteria() {
        return "CAFETERIA".equals(category);
    }

    @Override
    public String toString() {
        return String.format("<Cal:%s>", this.id);
    }

    public void update(Dao<Cal, Integer> dao) throws SQLException {
        ensureColor();
        dao.update(this);
    }

    public void updateFromJSON(JSONObject json) {
        updateFromJSON(json, null);
    }

    /**
     * Missing keys become 0 or "" through optInt and optString, category falls back to "DEFAULT"
     * and showDocuments to true. The organization comes from org, or from the database by
     * organizationID, and stays null if that lookup finds nothing.
     */
    public void updateFromJSON(JSONObject json, Organization org) {
        this.id = json.optInt("calendarID");
        this.name = json.optString("name");
        this.type = json.optString("calendarType");
        this.url = json.optString("url");
        this.category = json.optString("category", "DEFAULT");
        this.surveyName = json.optString("surveyName");
        this.showDocuments = json.optBoolean("showDocuments", true);
        this.surveyUrl = json.optString("surveyUrl");
        if (org != null) {
            this.organization = org;
        } else {
            this.organization = DatabaseUtil.queryForId(Organization.class, json.optInt("organizationID"));
        }
    }

    private static void addCalendarsLoadedCallback(String key, CalendarsLoadedCallback callback) {
        callbacks.put(key, callback);
    }

    public static void cancelCalendarsLoadedCallback(String key) {
        removeCalendarsLoadedCallback(key);
    }

    public static Cal fromJSON(JSONObject json) {
        return Cal.fromJSON(json, null);
    }

    /**
     * Returns null rather than an instance without an organization, so callers must check for
     * null.
     */
    public static Cal fromJSON(JSONObject json, Organization org) {
        Cal newInstance = new Cal();
        newInstance.updateFromJSON(json, org);
        return (newInstance.organization == null) ? null : newInstance;
    }

    /**
     * The stored index is reduced modulo the palette length, so an out-of-range value still works.
     * For example, a stored 5 picks the sixth color and saves (5+1)%6 = 0, and a stored 7 picks
     * index 1.
     */
    public static int getNextColor() {
        int index = SettingsManager.getInteger(Setting.CalendarColorIndex, 0) % COLORS.length;
        int newColor = PLApplication.getContext().getResources().getColor(COLORS[index]);
        SettingsManager.setInteger(Setting.CalendarColorIndex, (index + 1) % COLORS.length);
        return newColor;
    }

    /**
     * An existing row is refreshed in place and keeps its color. If its organization can no longer
     * be resolved, the row is deleted and null is returned. A new calendar whose organization is
     * unresolved is neither inserted nor returned.
     */
    public static Cal insertOrUpdate(JSONObject json, Dao<Cal, Integer> dao) throws SQLException {
        int id = json.optInt("calendarID");
        Cal cal = dao.queryForId(id);
        if (cal != null) {
            cal.updateFromJSON(json);
            if (cal.organization == null) {
                dao.delete(cal);
                cal = null;
            } else {
                cal.update(dao);
            }
        } else {
            cal = Cal.fromJSON(json);
            if (cal != null) {
                cal.insert(dao);
            }
        }
        return cal;
    }

    /**
     * The callback is registered before the running check, so callers that arrive during a load
     * share that task and get its result.
     */
    public static void loadCalendarsWithCompletion(String key, CalendarsLoadedCallback callback) {
        addCalendarsLoadedCallback(key, callback);
        if (loadCalendarsTask == null) {
            loadCalendarsTask = new LoadCalendarsTask();
            PLUtil.executeSerialAsyncTask(loadCalendarsTask);
        }
    }

    /**
     * AsyncTask does not call onPostExecute after cancel, so callbacks already registered stay in
     * the map until a later load completes, and loadingStopped is not called from here.
     */
    public static void stopCalendarLoading() {
        if (Cal.loadCalendarsTask != null) {
            Cal.loadCalendarsTask.cancel(true);
            Cal.loadCalendarsTask = null;
        }
    }

    private static void removeCalendarsLoadedCallback(String key) {
        callbacks.remove(key);
    }

    public interface CalendarsLoadedCallback {
        void calendarsLoaded(List<Cal> list);
    }

    public static class LoadCalendarsTask extends AsyncTask<Void, Void, List<Cal>> {

        /**
         * Set to true only after a server sync has finished writing to the database.
         */
        boolean updated = false;

        public LoadCalendarsTask() {
            PLLog.debug("Initializing new LoadCalendarsTask");
        }

        @Override
        protected List<Cal> doInBackground(Void... voids) {
            // Check the cache
            List<Cal> cals = cache.get("cals");
            // A cache hit skips both the database and the server.
            if (cals != null) {
                return cals;
            }

            cals = DatabaseUtil.queryForAll(Cal.class);

            // Request the calendars from the server when the local data is stale or empty
            if (PLUtil.isResourceStale(PLUtil.Resource.CALENDARS) || !PLUtil.validateCollection(cals)) {
                // This blocks the background thread until the request finishes. A failed request
                // returns an empty list before the cache is written, so the next load tries again.
                final JSONArray ret = Api.CalendarsGetAllNative(new VolleyFuture<JSONArray>()).getOrNull();
                if (ret == null) {
                    PLLog.error("Error loading calendars");
                    return new ArrayList<>();
                }

                // Save a local copy of the calendars
                cals = DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<Cal>>() {
                    @Override
                    public List<Cal> databaseTransaction(Data data) throws SQLException {
                        List<Cal> cals = new ArrayList<>();
                        Dao<Cal, Integer> dao = data.getCalendars();
                        Set<Integer> ids = new HashSet<>();
                        // Entries that are not JSON objects are skipped, and calendars whose
                        // organization can't be resolved are left out of both the result and the
                        // id set.
                        for (int i = 0; i < ret.length(); i++) {
                            JSONObject json = ret.optJSONObject(i);
                            if (json != null) {
                                Cal cal = Cal.insertOrUpdate(json, dao);
                                if (cal != null) {
                                    cals.add(cal);
                                    ids.add(cal.getId());
                                }
                            }
                        }
                        // Delete any native calendars that were not returned by the server.
                        DeleteBuilder<Cal, Integer> deleteBuilder = dao.deleteBuilder();
                        deleteBuilder.where()
                                .eq("type", "NATIVE")
                                .and()
                                .notIn("_id", ids);
                        int deleted = deleteBuilder.delete();
                        PLLog.debug(String.format(Locale.US, "Deleted %d native calendars not returned by server.", deleted));
                        // The update time is recorded only after the sync succeeds, so a failed
                        // request leaves the resource stale.
                        PLUtil.setUpdatedTime(PLUtil.Resource.CALENDARS);
                        updated = true;
                        return cals;
                    }
                });
            }

            // A null result from the database block is logged and replaced by an empty list, which
            // is not cached.
            if (cals != null) {
                // Stores the list with a lifetime argument of 1000, so loads that follow soon
                // after reuse it.
                cache.put("cals", cals, 1000L);
                return cals;
            } else {
                PLLog.error("Error loading calendars");
                return new ArrayList<>();
            }
        }

        @Override
        protected void onPostExecute(List<Cal> cals) {
            // The reference is cleared before the callbacks run, so the next
            // loadCalendarsWithCompletion starts a fresh task.
            Cal.loadCalendarsTask = null;
            PLUtil.loadingStopped(PLUtil.Resource.CALENDARS);

            // Run and clear the callbacks (removing through the iterator while iterating)
            Iterator<Map.Entry<String, CalendarsLoadedCallback>> iter = callbacks.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, CalendarsLoadedCallback> callbackEntry = iter.next();
                PLLog.debug(String.format(Locale.US, "Executing LoadCalendarsTask callback with key %s", callbackEntry.getKey()));
                callbackEntry.getValue().calendarsLoaded(cals);
                iter.remove();
            }
        }

        @Override
        protected void onPreExecute() {
            // Pairs with loadingStopped in onPostExecute.
            PLUtil.loadingStarted(PLUtil.Resource.CALENDARS);
        }
    }
}
