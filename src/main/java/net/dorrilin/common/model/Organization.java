/*
 * Models an organization row that ORMLite stores in the Organization table and builds from server
 * JSON, along with static helpers that load, group and display lists of organizations. Loading
 * goes through one shared LoadOrganizationsTask, which checks a short-lived in-memory cache, then
 * the database, then the server. Callers register keyed callbacks, and the task drains all of them
 * when it finishes. The static callbacks map, loadOrgsTask and cache are shared by every caller,
 * and loadOrganizationsWithCompletion is the entry point that ties them together. Other helpers
 * group lists under display headers, build styled status text, and fetch images from the file
 * cache or the network.
 */
package net.dorrilin.common.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.Api;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.Joiner;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.TempCache;
import net.dorrilin.common.util.VolleyFuture;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "Organization")
public class Organization implements Comparable<Organization>, Serializable, PLFilter.PLFilterable {
    // Database
    @DatabaseField(columnName="_id", id=true)
    protected Integer id;
    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }

    @DatabaseField(canBeNull = false)
    protected String type;

    @DatabaseField(canBeNull = false)
    protected String name;

    @DatabaseField
    protected String shortName;

    /**
     * Stored in the column named parent. The JSON constructor reads it with optInt, so a missing
     * parentID becomes 0, not null.
     */
    @DatabaseField(columnName = "parent")
    protected Integer parentID;

    @DatabaseField
    protected String url;

    @DatabaseField
    protected String phone;

    @DatabaseField
    protected String fax;

    @DatabaseField
    protected String facebookUrl;

    @DatabaseField
    protected String email;

    @DatabaseField
    protected String addressLine1;

    @DatabaseField
    protected String addressLine2;

    @DatabaseField
    protected String city;

    @SuppressWarnings("SpellCheckingInspection")
    @DatabaseField
    protected String state;

    @DatabaseField
    protected String zip;

    @SuppressWarnings("SpellCheckingInspection")
    @DatabaseField(defaultValue = "US")
    protected String country;

    /**
     * Coordinates are kept as text, and getLocation parses them into doubles on demand.
     */
    @DatabaseField
    protected String latitude;

    @DatabaseField
    protected String longitude;

    /**
     * The column defaults to true, but the JSON constructor uses false when hasStaff is absent
     * from the response.
     */
    @DatabaseField(defaultValue = "true")
    protected Boolean hasStaff;

    @DatabaseField
    protected String thumbnail;

    @DatabaseField
    protected String image;

    /**
     * principals, directoryRoleGroups and directoryInfo hold JSON array text, and their getters
     * re-parse it on every call.
     */
    @DatabaseField
    protected String principals;

    @DatabaseField
    protected String directoryRoleGroups;

    @DatabaseField
    protected String description;

    @DatabaseField
    protected String tags;

    @DatabaseField
    protected String statusName;

    @DatabaseField
    protected String statusDescription;

    /**
     * Raw text that getStatusText parses in the login organization's timezone.
     */
    @DatabaseField
    protected String statusStartTime;

    @DatabaseField
    protected String directoryInfo;


    /**
     * ORMLite needs a no-argument constructor to build objects from rows.
     */
    public Organization() { }

    @SuppressWarnings("SpellCheckingInspection")
    public Organization(JSONObject obj) {
        this.id = obj.optInt("id");
        this.name = obj.optString("name", null);
        this.shortName = obj.optString("shortName", null);
        this.type = obj.optString("type", null);
        this.parentID = obj.optInt("parentID");
        this.url = obj.optString("url", null);
        this.phone = obj.optString("phoneNumber", null);
        this.fax = obj.optString("faxNumber", null);
        this.facebookUrl = obj.optString("facebookUrl", null);
        this.email = obj.optString("emailAddress", null);
        this.addressLine1 = obj.optString("addressLine1", null);
        this.addressLine2 = obj.optString("addressLine2", null);
        this.city = obj.optString("city", null);
        this.state = obj.optString("state", null);
        this.zip = obj.optString("postCode", null);
        this.country = obj.optString("countryID", null);
        this.latitude = obj.optString("latitude", null);
        this.longitude = obj.optString("longitude", null);
        this.hasStaff = obj.optBoolean("hasStaff", false);
        this.thumbnail = obj.optString("picThumbnailUrl", null);
        this.image = obj.optString("picUrl", null);
        this.principals = obj.optString("principals");
        this.directoryRoleGroups = obj.optString("directoryRoleGroups");
        this.description = obj.optString("description");
        this.tags = obj.optString("tags");
        this.statusName = obj.optString("statusName", null);
        this.statusDescription = obj.optString("statusDescription", null);
        this.statusStartTime = obj.optString("statusStartTime", null);
        this.directoryInfo = obj.optString("directoryInfo", null);
    }

    /**
     * The key lets a caller replace or cancel its own pending callback. Putting the same key again
     * replaces the earlier callback, so each key is notified at most once per load.
     */
    private static void addOrganizationsLoadedCallback(String key, OrganizationsLoadedCallback callbackFunc) {
        Organization.callbacks.put(key, callbackFunc);
    }

    /**
     * Removing the key before LoadOrganizationsTask finishes means its callback is never invoked.
     * An unknown key does nothing.
     */
    public static void cancelOrgLoadedCallback(String key) {
        removeOrganizationsLoadedCallback(key);
    }

    /**
     * The status is matched without regard to case, and null counts as no match. For example,
     * "OPEN" gives the open color, while "Delayed" or null give the other color.
     */
    public static int colorForStatus(String statusName) {
        switch (statusName == null ? "" : statusName.toLowerCase()) {
            case "open":
                return PLUtil.getColor(R.color.org_status_open);
            case "closed":
                return PLUtil.getColor(R.color.org_status_closed);
            default:
                return PLUtil.getColor(R.color.org_status_other);
        }
    }

    // Returns: List<Organization>.
    public static List<Organization> fetchAllFromServer() {
        // Blocks the calling thread on the VolleyFuture until the request completes.
        // loadingStopped runs on both the success path and the failure path, so the SCHOOLS
        // loading indicator stays balanced. Returns null on interruption or request failure.
        PLUtil.loadingStarted(PLUtil.Resource.SCHOOLS);

        try {
            JSONArray json = Api.OrganizationsGet(false, new VolleyFuture<JSONArray>()).get();

            List<Organization> orgs = new ArrayList<>();
            // saveOrganizations also writes the rows to the database and refreshes the admin
            // permission settings.
            List<Organization> savedOrgs = saveOrganizations(json);
            orgs.addAll(savedOrgs);

            PLUtil.loadingStopped(PLUtil.Resource.SCHOOLS);
            return orgs;
        }
        catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            PLUtil.loadingStopped(PLUtil.Resource.SCHOOLS);
            return null;
        }
    }

    /**
     * Looks the row up by primary key through DatabaseUtil.
     */
    public static Organization get(Integer id) {
        return DatabaseUtil.queryForId(Organization.class, id);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Query orgs
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static List<Organization> getOrganizations(Integer... orgIDs) {
        // Converts the varargs into a list and delegates to the list overload.
        return getOrganizations(PLUtil.newArrayList(orgIDs));
    }

    public static List<Organization> getOrganizations(List<Integer> orgIDs) {
        return DatabaseUtil.queryByIntegerIDs(Organization.class, orgIDs);
    }

    /**
     * Runs the query inside a DatabaseUtil block. A null filter means every stored organization is
     * grouped.
     */
    public static List<Object> getSortedOrgList(final PreparedQuery<Organization> filter) {
        List<Object> ret = DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<Object>>() {
            @Override
            public List<Object> databaseTransaction(Data helper) throws SQLException {
                Dao<Organization, Integer> orgsDao = helper.getOrganizations();

                List<Organization> orgs;
                if (filter == null) orgs = orgsDao.queryForAll();
                else orgs = orgsDao.query(filter);
                
                return getSortedOrgListFromOrgs(orgs);
            }
        });

        // Callers always receive a list, even when the block yields null.
        return (ret == null) ? new ArrayList<>() : ret;
    }

    /**
     * Given a list of orgs, return a list with headers separating the groups.
     * The first group is your orgs, with custom label provided by app.
     */
    public static List<Object> getSortedOrgListFromOrgs(List<Organization> orgs, boolean highlightMyOrgs) {
        // Builds a flat list of header strings, each followed by its organizations. The caller's
        // list is sorted in place, and each org is added to its bucket in that sorted order, so
        // every group comes out alphabetical.
        Map<String,List<Object>> orgMap = new HashMap<>();

        Set<Integer> myOrgIDs = new HashSet<>();
        if (highlightMyOrgs) {
            // Orgs whose ids are in the MyOrgs setting form the "MY" group. They are only
            // collected when highlighting is requested.
            myOrgIDs.addAll(SettingsManager.getIntegerSet(Setting.MyOrgs));
        }

        // This comparison is case-sensitive, unlike compareTo. For example, "Zeta" sorts before
        // "alpha" because uppercase letters come first.
        Collections.sort(orgs, new Comparator<Organization>() {
            @Override
            public int compare(Organization org1, Organization org2) {
                return org1.getName().compareTo(org2.getName());
            }
        });

        // Group orgs by type
        for (Object objOrg : orgs) {
            Organization org = (Organization) objOrg;

            String orgType = org.getType();

            // If org is mine, use orgType = "MY"
            if (myOrgIDs.contains(org.getId())) orgType = "MY";

            if (!orgMap.containsKey(orgType)) orgMap.put(orgType, new ArrayList<>());
            orgMap.get(orgType).add(org);
        }

        return getSortedOrgListRet(orgMap);
    }

    public static List<Object> getSortedOrgListFromOrgs(List<Organization> orgs) {
        return getSortedOrgListFromOrgs(orgs, true);
    }

    public static List<Object> getSortedOrgListRawQuery(String qry) {
        // A stale SCHOOLS resource triggers a blocking server refresh before the local query runs.
        if (PLUtil.isResourceStale(PLUtil.Resource.SCHOOLS)) {
            fetchAllFromServer();
        }

        // Rows become ContentValues rather than Organization objects, so the result mixes header
        // strings with ContentValues. The query must select columns named type and orgID. Within
        // each group, rows keep the cursor's order.
        Set<Integer> MyOrgIDs = SettingsManager.getIntegerSet(Setting.MyOrgs);
        Cursor cursor = DatabaseUtil.executeSelectQuery(qry);
        Map<String,List<Object>> orgMap = new HashMap<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);

                // Handle "myorg" condition
                String orgType = values.getAsString("type");
                // If the query has no orgID column, getAsInteger returns null, contains is false,
                // and the row stays under its own type.
                if (MyOrgIDs.contains(values.getAsInteger("orgID"))) orgType = "MY";

                // Set the org into the map
                if (!orgMap.containsKey(orgType)) orgMap.put(orgType, new ArrayList<>());
                orgMap.get(orgType).add(values);
            }
            // The cursor is closed once every row has been copied out.
            cursor.close();
        }

        return getSortedOrgListRet(orgMap);
    }

    @SuppressWarnings("SpellCheckingInspection")
    public static List<Object> getSortedOrgListRet(Map<String,List<Object>> orgMap) {
        // orgTypes, orgTypeHeaders and orgTypeHeadersPlural are parallel arrays, so their entries
        // must stay the same length and in the same order. Groups are emitted in the orgTypes
        // order, and empty or absent groups are skipped. The passed map is modified: handled keys
        // are removed.
        Context c = PLApplication.getContext();
        String[] orgTypes = new String[] {"MY","NATIONAL","ASSOCIATION","ORGANIZATION","STATE","COUNTY","CITY",
                "DISTRICT","HIGH", "MIDDLE","ELEMENTARY","DEPARTMENT", "COMPANY", "REGIONAL", "OTHER"};
        String[] orgTypeHeaders = new String[] {c.getString(R.string.My_placeholder, PLUtil.getOrgLabel(false)),
                c.getString(R.string.National),
                c.getString(R.string.Association), c.getString(R.string.Organization), c.getString(R.string.State),
                c.getString(R.string.County), c.getString(R.string.City), c.getString(R.string.District),
                c.getString(R.string.High_School), c.getString(R.string.Middle_School),
                c.getString(R.string.Elementary_School), c.getString(R.string.Department), c.getString(R.string.Company),
                c.getString(R.string.Regional), c.getString(R.string.Other)};
        String[] orgTypeHeadersPlural = new String[] {c.getString(R.string.My_placeholder,
                PLUtil.getOrgLabel(true)),
                c.getString(R.string.National), c.getString(R.string.Associations),
                c.getString(R.string.Organizations), c.getString(R.string.States), c.getString(R.string.Counties),
                c.getString(R.string.Cities), c.getString(R.string.District), c.getString(R.string.High_Schools),
                c.getString(R.string.Middle_Schools), c.getString(R.string.Elementary_Schools),
                c.getString(R.string.Departments), c.getString(R.string.Companies), c.getString(R.string.Regional),
                c.getString(R.string.Others)};
        List<Object> ret = new ArrayList<>();
        for (int ix=0; ix<orgTypes.length; ix++) {
            String type = orgTypes[ix];
            List<Object> orgList = orgMap.get(type);
            if (orgList == null || orgList.isEmpty()) continue;

            // The plural header is used when a group holds more than one entry. For example, two
            // HIGH orgs get the High_Schools string, while one gets High_School.
            ret.add( orgList.size() > 1 ? orgTypeHeadersPlural[ix] : orgTypeHeaders[ix] );
            ret.addAll(orgList);
            // Removing handled types leaves only unrecognized ones for the loop below.
            orgMap.remove(type);
        }

        // Add leftovers no matter what headers are used
        for (String key : orgMap.keySet()) {
            ret.add(key);
            ret.addAll(orgMap.get(key));
        }

        return ret;
    }

    public static CharSequence getStatusText(String statusName) {
        return getStatusText(statusName, null, null);
    }

    public static CharSequence getStatusText(String statusName, String statusDescription, String statusStartTime) {
        return getStatusText(statusName, statusDescription, statusStartTime, false);
    }

    /**
     * Produces a colored bullet followed by the status text. With completeSchool set, the name is
     * wrapped in the All_orgs_status string with the plural org label. A second line is built when
     * a description or start time is given. It holds the description plus a newline when the
     * description is valid, then the start time formatted in the login org's timezone as, for
     * example, "Mon, Mar 4, 2024 3:05 PM".
     */
    public static CharSequence getStatusText(String statusName, String statusDescription, String statusStartTime,
                                             boolean completeSchool) {
        String line1 = statusName;

        // Add status name to line1 if necessary
        if (completeSchool) {
            line1 = PLApplication.getContext().getString(R.string.All_orgs_status, PLUtil.getOrgLabel(true),
                    statusName);
        }

        // Determine line2
        String line2 = null;
        if (statusDescription != null || statusStartTime != null) {
            DateTime dtStatusChange = DateUtil.parseDateTime(statusStartTime, DateUtil.getLoginOrgTimezone());
            line2 = (PLUtil.validateString(statusDescription) ? statusDescription + "\n" : "")
                    + DateUtil.formatDateTime(dtStatusChange, "EEE, MMM d, yyyy h:mm a", DateUtil.getLoginOrgTimezone());
        }

        // Format the text
        SpannableString spannableBullet = new SpannableString("\u25cf ");
        // The bullet takes its color from the status name through colorForStatus.
        spannableBullet.setSpan(new ForegroundColorSpan(colorForStatus(statusName)), 0, spannableBullet.length(), 0);

        int dotSize = 18;
        int line1Size = 18;

        CharSequence line1Spannable = null;
        if (line2 == null) {
            // For a single line, the bullet and text are both 16dp, because the true flag on
            // AbsoluteSizeSpan means device-independent pixels.
            dotSize = line1Size = 16;
            SpannableString spannable = new SpannableString( line1 );
            spannable.setSpan(new AbsoluteSizeSpan(line1Size,true), 0, spannable.length(), 0);
            line1Spannable = spannable;
        }
        else {
            // For two lines, PLUtil styles the text and the bullet stays at 18dp.
            line1Spannable = PLUtil.apply2LineStyle(line1, line2);
        }

        // Size the bullet to match the text
        spannableBullet.setSpan(new AbsoluteSizeSpan(dotSize,true), 0, spannableBullet.length(), 0);
        // TextUtils.concat keeps the spans of both parts in the result.
        return TextUtils.concat(spannableBullet,line1Spannable);
    }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getShortName() { return shortName; }
    public void setShortName(String shortName) { this.shortName = shortName; }

    public Integer getParentID() { return parentID; }
    public void setParentID(Integer parentID) { this.parentID = parentID; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }

    public String getFax() { return fax; }
    public void setFax(String fax) { this.fax = fax; }

    public String getFacebookUrl() { return facebookUrl; }
    public void setFacebookUrl(String facebookUrl) { this.facebookUrl = facebookUrl; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getAddressLine1() { return addressLine1; }
    public void setAddressLine1(String addressLine1) { this.addressLine1 = addressLine1; }

    public String getAddressLine2() { return addressLine2; }
    public void setAddressLine2(String addressLine2) { this.addressLine2 = addressLine2; }

    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }

    public String getState() { return state; }
    public void setState(String state) { this.state = state; }

    public String getZip() { return zip; }
    public void setZip(String zip) { this.zip = zip; }

    /**
     * addressLine2 is only used when addressLine1 is valid, and the city, state and zip part is
     * only added when city is valid. State and zip are concatenated as they are, so a null value
     * appears as the text null. For example, line1 "1 Main St", city "Springfield", state "IL",
     * zip "62701" gives "1 Main St, Springfield IL 62701" on a single line, or "1 Main
     * St\nSpringfield, IL 62701" on multiple lines.
     */
    public String getAddress(boolean singleLine) {
        List<String> addressParts = new ArrayList<>();

        // Address line 1
        String street = "";
        if (PLUtil.validateString(addressLine1)) {
            addressParts.add(addressLine1);
            street += addressLine1+"\n";

            // Address line 2
            if (PLUtil.validateString(addressLine2)) {
                addressParts.add(addressLine2);
                street += addressLine2+"\n";
            }
        }

        // City, state, postal
        String cityStatePostal = "";
        if (PLUtil.validateString(city)) {
            addressParts.add(city+" "+state+" "+zip);
            cityStatePostal += city+", "+state+" "+zip;
        }

        // The single-line form separates parts with ", " and puts no comma between city and state.
        // The multi-line form uses the street lines plus "city, state zip".
        if (singleLine) return Joiner.on(", ").skipNulls().join(addressParts);
        else return street+cityStatePostal;
    }

    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }

    public String getLatitude() { return latitude; }
    public void setLatitude(String latitude) { this.latitude = latitude; }

    public String getLongitude() { return longitude; }
    public void setLongitude(String longitude) { this.longitude = longitude; }

    // Get a location object that matches the coordinates
    // Returns null if getting location fails
    public Location getLocation() {
        try {
            double lng = 0, lat = 0;
            if (longitude != null) lng = Double.parseDouble(longitude);
            if (latitude != null) lat = Double.parseDouble(latitude);

            // Treat NaN as 0
            if (Double.isNaN(lng)) lng = 0;
            if (Double.isNaN(lat)) lat = 0;

            Location location = new Location("");
            location.setLatitude(lat);
            location.setLongitude(lng);
            return location;
        }
        catch (NullPointerException e) { e.printStackTrace(); }
        catch (NumberFormatException e) { e.printStackTrace(); }
        return null;
    }

    public Boolean hasStaff() { return hasStaff; }
    public void setHasStaff(Boolean hasStaff) { this.hasStaff = hasStaff; }

    public String getThumbnail() { return thumbnail; }
    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }

    public String getImage() {
        return image;
    }
    public void setImage(String image) {
        this.image = image;
    }

    /**
     * A cache hit calls orgImageLoaded right away on the calling thread, without calling
     * fetchingOrgImage first. A miss calls fetchingOrgImage, then downloads in the background and
     * reports later. Callers must therefore handle both immediate and deferred completion.
     */
    public void fetchImage(boolean thumbnail, OrgImageLoadedCallback callback) {
        boolean smallImage = thumbnail;

        // Check if cached
        File cache = PLUtil.getCachedFile(smallImage ? getThumbnail() : getImage());
        if (cache != null && cache.exists()) {
            callback.orgImageLoaded(this, cache, smallImage);
            return;
        }

        // Image not cached, fetch async
        callback.fetchingOrgImage(this, smallImage);
        new FetchOrgImageAsyncTask(this, smallImage, callback).execute();
    }

    /**
     * Returns null for blank text. Otherwise the stored JSON text is parsed on each call.
     */
    public JSONArray getPrincipals() {
        if (!PLUtil.validateString(principals)) return null;
        return PLUtil.parseJsonArray(principals);
    }

    public void setPrincipals(String principals) {
        this.principals = principals;
    }

    public JSONArray getDirectoryRoleGroups() {
        if (!PLUtil.validateString(directoryRoleGroups)) return null;
        return PLUtil.parseJsonArray(directoryRoleGroups);
    }
    /**
     * Stores the array as JSON text, so getDirectoryRoleGroups parses it back.
     */
    public void setDirectoryRoleGroups(JSONArray json) {
        directoryRoleGroups = json.toString();
    }

    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns null when no valid text is stored.
     */
    public JSONArray getDirectoryInfo() {
        if (PLUtil.validateString(directoryInfo))
            return PLUtil.parseJsonArray(directoryInfo);
        return null;
    }

    public String getTags() {
        return tags;
    }
    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getStatusName() {
        return statusName;
    }
    public String getStatusDescription() {
        return statusDescription;
    }
    public String getStatusStartTime() {
        return statusStartTime;
    }
    /**
     * Uses the plain form, without the completeSchool wording.
     */
    public CharSequence getStatusText() {
        return getStatusText(getStatusName(), getStatusDescription(), getStatusStartTime());
    }

    @Override
    public String getFilterString() {
        return name;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Loading data
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    public interface OrganizationsLoadedCallback {
        void organizationsLoaded(List<Organization> orgs);
    }

    /**
     * fetchingOrgImage is only called on a file-cache miss, before the download starts.
     */
    public interface OrgImageLoadedCallback {
        void fetchingOrgImage(Organization org, boolean thumbnail);
        void orgImageLoaded(Organization org, File image, boolean thumbnail);
    }

    // Handles loading of logo in the background
    private class FetchOrgImageAsyncTask extends AsyncTask<Void,Void,File> {
        private Organization org;
        private boolean thumbnail;
        private OrgImageLoadedCallback callback;

        public FetchOrgImageAsyncTask(Organization org, boolean thumbnail, OrgImageLoadedCallback callback) {
            this.org = org;
            this.thumbnail = thumbnail;
            this.callback = callback;
        }

        @Override
        protected File doInBackground(Void... param) {
            return NetworkUtil.download(thumbnail ? org.getThumbnail() : org.getImage());
        }

        @Override
        protected void onPostExecute(File image) {
            callback.orgImageLoaded(org, image, thumbnail);
        }
    }

    // Loads saved orgs from DB if available, fetches new orgs from server if needed
    // Calls LoadOrganizationsTask if necessary
    private static Map<String, OrganizationsLoadedCallback> callbacks = new HashMap<>();
    /**
     * Non-null while a load is in flight, which keeps new requests from starting a second task.
     */
    private static LoadOrganizationsTask loadOrgsTask;

    /**
     * Holds the last loaded list under the key "orgs", stored with a lifetime argument of 1000L.
     */
    private static TempCache<String,List<Organization>> cache = new TempCache<>();
    /**
     * In the background it tries the cache, then the database, and asks the server only when data
     * is stale or missing. It then notifies every registered callback on completion.
     */
    public static class LoadOrganizationsTask extends AsyncTask<Void, Void, List<Organization>> {
        /**
         * Set only after a successful server fetch, and it decides whether ORGS_UPDATED is
         * broadcast.
         */
        boolean updated = false;

        public LoadOrganizationsTask() {
            super();
            PLLog.debug("Initializing new LoadOrganizationsTask");
        }

        @Override
        protected List<Organization> doInBackground(Void... arg) {
            List<Organization> orgs = cache.get("orgs");
            // A cache hit skips both the database and the server, and updated stays false, so no
            // broadcast is sent.
            if (orgs != null) return orgs;

            // Load existing orgs from the database
            orgs = DatabaseUtil.queryForAll(Organization.class);

            // If saved orgs are stale or none exist, fetch from server
            if (PLUtil.isResourceStale(PLUtil.Resource.SCHOOLS) || !PLUtil.validateCollection(orgs)) {
                try {
                    JSONArray json = Api.OrganizationsGet(false, new VolleyFuture<JSONArray>()).get();
                    orgs = saveOrganizations(json);
                    // Marking the resource updated keeps the next load from refetching until it
                    // goes stale again.
                    PLUtil.setUpdatedTime(PLUtil.Resource.SCHOOLS);
                    updated = true;
                }
                catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                    // On failure, the database rows, or an empty list, are returned without being
                    // cached, so the next load tries the server again.
                    return (orgs != null) ? orgs : new ArrayList<Organization>();
                }
            }

            // Only successful database or server results reach the cache.
            cache.put("orgs", orgs, 1000L);
            return orgs;
        }

        @Override
        protected void onPostExecute(List<Organization> orgs) {
            // Clearing the task first lets a later loadOrganizationsWithCompletion start a fresh
            // load.
            loadOrgsTask = null;
            // Pairs with the loadingStarted call in onPreExecute.
            PLUtil.loadingStopped(PLUtil.Resource.SCHOOLS);
            if (updated) PLUtil.sendBroadcast("ORGS_UPDATED");

            // Call all requested callbacks
            Iterator<Map.Entry<String, OrganizationsLoadedCallback>> iter = callbacks.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, OrganizationsLoadedCallback> entry = iter.next();
                PLLog.debug("Executing LoadOrganizationsTask callback with key " + entry.getKey());
                OrganizationsLoadedCallback callback = entry.getValue();
                callback.organizationsLoaded(orgs);
                // Each entry is removed after its call, so a callback fires once and must
                // re-register for the next load.
                iter.remove();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground starts.
            PLUtil.loadingStarted(PLUtil.Resource.SCHOOLS);
        }
    }

    private static void removeOrganizationsLoadedCallback(String key) {
        callbacks.remove(key);
    }

    /**
     * Registers first, then starts a task only if none is running. For example, keys "A" and "B"
     * requested while idle: the first call starts the task, the second only adds its callback, and
     * both receive the same list.
     */
    public static void loadOrganizationsWithCompletion(String key, OrganizationsLoadedCallback callback) {
        addOrganizationsLoadedCallback(key, callback);
        if (loadOrgsTask == null) {
            loadOrgsTask = new LoadOrganizationsTask();
            PLUtil.executePooledAsyncTask(loadOrgsTask);
        }
    }

    /**
     * Parses every element into an Organization. In the admin app it also collects the ids of orgs
     * carrying each permission key. Only the key's presence is checked with has, not its value.
     */
    private static List<Organization> saveOrganizations(JSONArray json) {
        final List<Organization> orgs = new ArrayList<>();

        // Parse orgs into objects
        boolean isAdminApp = PLUtil.isAdminApp();
        List<Integer> orgsWithSendPermission = new ArrayList<>();
        List<Integer> orgsWithChangeStatusPermission = new ArrayList<>();
        List<Integer> orgsWithManageSocialMediaPermission = new ArrayList<>();
        for (int i=0; i<json.length(); i++) {
            JSONObject orgJSON = json.optJSONObject(i);
            Organization org = new Organization(orgJSON);
            orgs.add(org);

            if (isAdminApp) {
                if (orgJSON.has("hasSendPermission")) {
                    orgsWithSendPermission.add(orgJSON.optInt("id"));
                }
                if (orgJSON.has("hasChangeOrgStatusPermission")) {
                    orgsWithChangeStatusPermission.add(orgJSON.optInt("id"));
                }
                if (orgJSON.has("hasManageSocialMediaPermission")) {
                    orgsWithManageSocialMediaPermission.add(orgJSON.optInt("id"));
                }
            }
        }

        // Each permission list replaces the stored setting, including with an empty list when no
        // org carries that key.
        if (isAdminApp) {
            SettingsManager.setIntegerList(Setting.OrgsWithSendPermission,
                    orgsWithSendPermission);
        }
        if (isAdminApp) {
            SettingsManager.setIntegerList(Setting.OrgsWithChangeStatusPermission,
                    orgsWithChangeStatusPermission);
        }
        if (isAdminApp) {
            SettingsManager.setIntegerList(Setting.OrgsWithManageSocialMediaPermission,
                    orgsWithManageSocialMediaPermission);
        }

        // createOrUpdate upserts by id inside one transaction. Rows missing from the response are
        // left in the table.
        DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Object>() {
            @Override
            public Object databaseTransaction(Data helper) throws SQLException {
                Dao<Organization,Integer> orgDao = helper.getOrganizations();
                for (Organization org : orgs) orgDao.createOrUpdate(org);
                return null;
            }
        });

        // Returns the parsed list whatever the database write did.
        return orgs;
    }

    /**
     * Puts the login organization first and orders the rest by name ignoring case. For example,
     * with a login org id of 9 named "Zed", the list [beta(2), Zed(9), Alpha(4)] becomes Zed,
     * Alpha, beta.
     */
    public static void sortOrganizationsByNameLoginOrgFirst(List<Organization> organizations) {
        final Integer loginOrgID = PLUtil.getLoginOrgID();
        Collections.sort(organizations, new Comparator<Organization>() {
            @Override
            public int compare(Organization org1, Organization org2) {
                if (org1.getId().equals(loginOrgID)) return -1;
                if (org2.getId().equals(loginOrgID)) return 1;
                return org1.getName().compareToIgnoreCase(org2.getName());
            }
        });
    }

    @Override
    public int compareTo(Organization another) {
        // Case-insensitive, so "alpha" and "Alpha" compare as equal.
        return this.getName().compareToIgnoreCase(another.getName());
    }

    @Override
    public int hashCode() {
        // Unboxes id and calls hashCode on name and type, so all three must be non-null.
        return (id*31 + name.hashCode())*13 + type.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Two organizations are equal when their ids match, whatever their other fields hold.
        return (obj instanceof Organization) && (id.equals(((Organization) obj).getId()));
    }

    @Override
    public String toString() {
        // Shows only the id, for example <Organization:42>.
        return String.format("<Organization:%s>", id);
    }
}
