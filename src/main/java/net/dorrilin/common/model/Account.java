/*
 * Account is a database-backed user account built from server JSON, with nested data kept as JSON
 * text columns that getters parse when called. updateFromJson copies fields from the JSON.
 * saveAccount wraps it in one transaction that also rewrites the account's delivery address and
 * relationship rows, then records the account's update time. loadAccount returns the stored row
 * while PLUtil does not report it stale; otherwise it requests the account through Api.AccountGet,
 * blocks for the reply and saves it. Fields without a column (infoDict, uploadedStudentInfo and
 * its two arrays) hold parsed forms of their string columns and are rebuilt from those strings
 * when null.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.Api;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "Account")
public class Account implements PLFilter.PLFilterable  {

    public static final String ACCOUNT_CHANGE_KEY = "changeKey";

    public static final int ACCOUNT_CHANGE_TYPE_DELIVERY_ADDRESS = 1;
    public static final int ACCOUNT_CHANGE_TYPE_PROFILE_PICTURE = 2;
    public static final int ACCOUNT_CHANGE_TYPE_PROFILE_PICTURE_REMOVED = 3;

    /**
     * Primary key, stored in column _id; updateFromJson sets it with optInt, so JSON without "id"
     * gives 0.
     */
    @DatabaseField(id = true, columnName = "_id")
    private Integer id;

    /**
     * Holds the parsed form of infoDictStr and has no column of its own; setInfoDict sets both
     * together and getInfoDict rebuilds this from the string after a load from the database.
     */
    private JSONObject infoDict;
    @DatabaseField(columnName = "infoDict")
    private String infoDictStr;

    /**
     * Has no column; uploadedStudentInfoStr is its stored text, and the "topLevel" and "items"
     * arrays below are taken from it by parseUploadedStudentInfo.
     */
    private JSONObject uploadedStudentInfo;
    @DatabaseField
    private String uploadedStudentInfoStr;
    private JSONArray topUploadedStudentInfo;
    private JSONArray additionalUploadedStudentInfo;

    @DatabaseField
    private String name;

    @DatabaseField
    private String title;

    @DatabaseField
    private String gradeLevel;

    /**
     * Student ids joined into one string, e.g. ["12","34","56"] becomes "12, 34, 56".
     */
    @DatabaseField
    private String studentIDs;

    /**
     * Stored as a Java-serialized value through DataType.SERIALIZABLE, which needs a Serializable
     * type such as ArrayList; setOrganizationIDs casts its List argument to ArrayList, so other
     * List types throw ClassCastException.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<Integer> organizationIDs;

    /**
     * Raw JSON text of the organizations array; updateFromJson compares it with the incoming text
     * to decide whether organizationIDs and the own-account settings must be rebuilt.
     */
    @DatabaseField
    private String organizations;

    @DatabaseField
    private Integer permissions;

    @DatabaseField
    private String profilePicUrl;

    /**
     * While true, updateFromJson leaves profilePicUrl and its cached file alone.
     */
    @DatabaseField
    private boolean profilePictureLocallySaved;

    @DatabaseField
    private String directoryPhone;

    @DatabaseField
    private String directoryEmail;

    @DatabaseField
    private String directoryLinkedIn;

    @DatabaseField
    private String directoryTwitter;

    @DatabaseField
    private String directoryUrls;

    @DatabaseField
    private String sections;

    @DatabaseField
    private String calendars;

    @DatabaseField
    private String calendarEvents;

    /**
     * The column name differs from the field name, so renaming the field leaves the table schema
     * unchanged.
     */
    @DatabaseField(columnName = "canConfigureAlerts")
    private boolean configureAlerts;

    @DatabaseField
    private boolean canEditProfilePicture;

    @DatabaseField
    private boolean canViewAttendance;

    @DatabaseField
    private boolean canViewAssignments;

    @DatabaseField
    private boolean canViewClasses;

    @DatabaseField
    private boolean missingAssignmentsEnabled;

    @DatabaseField
    private boolean upcomingAssignmentsEnabled;

    /**
     * classes, attendance, missingAssignments, upcomingAssignments and classAssignments are not
     * written by updateFromJson; saveAccount updates the stored object in place, so their values
     * carry over when the account is saved again.
     */
    @DatabaseField
    private String classes;

    @DatabaseField
    private String attendance;

    @DatabaseField
    private String missingAssignments;

    @DatabaseField
    private String upcomingAssignments;

    @DatabaseField
    private String classAssignments;

    @DatabaseField
    private String cafeteriaInfo;

    @DatabaseField
    private String busRoutes;

    @DatabaseField
    private String libraryInfo;

    @DatabaseField
    private String bio;

    /**
     * Eager collections are filled when the account is read from the database; saveAccount
     * refreshes the account after rewriting these rows so they match the new data.
     */
    @ForeignCollectionField(eager = true, foreignFieldName = "account")
    private ForeignCollection<DeliveryAddress> deliveryAddresses;

    @ForeignCollectionField(eager = true, foreignFieldName = "account")
    private ForeignCollection<Relationship> relationships;

    protected final int PERMISSION_ALL = 255;

    /**
     * A new Account has profilePictureLocallySaved false and organizations null, so updateFromJson
     * always takes both the profile picture and the organization branches.
     */
    public static Account fromJSON(JSONObject jAccount) {
        Account account = new Account();
        account.updateFromJson(jAccount);
        return account;
    }

    /**
     * Overwrites most fields with optString and optBoolean, so keys missing from the JSON become
     * "" or false rather than keeping old values; studentIDs, the profile picture and
     * organizations follow their own rules below.
     */
    public void updateFromJson(final JSONObject jAccount) {
        // Stores the whole account JSON as infoDict, so getInfoDict later exposes every key,
        // including ones this class doesn't map to columns.
        setInfoDict(jAccount);
        setUploadedStudentInfo(jAccount);
        id = jAccount.optInt("id");
        name = jAccount.optString("name");
        title = jAccount.optString("title");
        gradeLevel = jAccount.optString("gradeLevel");
        JSONArray jStudentIDs = jAccount.optJSONArray("studentIDs");
        // studentIDs is rewritten only when the array is present; otherwise the previous value
        // stays.
        if (jStudentIDs != null) {
            String sep = "";
            studentIDs = "";

            for (int i = 0; i < jStudentIDs.length(); i++) {
                studentIDs += sep + jStudentIDs.optString(i);
                
                // The separator becomes ", " after the first element, so values are joined without
                // a leading or trailing separator: ["7"] gives "7", ["7","9"] gives "7, 9".
                if (i == 0) {
                    sep = ", ";
                }
            }
        }

        if(!profilePictureLocallySaved) {
            // Runs when no URL is stored yet or the incoming URL differs; optString gives "" for a
            // missing key, so an absent URL also counts as a change and stores "".
            if (profilePicUrl == null || !profilePicUrl.equals(jAccount.optString("profilePicURL"))) {
                if (profilePicUrl != null) {
                    //if profile pic has changed, delete old pic
                    PLUtil.getCachedFile(profilePicUrl).delete();
                }
                profilePicUrl = jAccount.optString("profilePicURL");
            }
        }

        // optString on an array key returns its JSON text, so a text comparison tells whether the
        // organization list changed; when it is unchanged, organizationIDs and the settings below
        // are not touched.
        if (organizations == null || !organizations.equals(jAccount.optString("organizations"))) {
            organizations = jAccount.optString("organizations");
            organizationIDs = new ArrayList<>();
            JSONArray jOrganizations = jAccount.optJSONArray("organizations");
            for (int i = 0; i < jOrganizations.length(); i++) {
                JSONObject jOrganization = jOrganizations.optJSONObject(i);
                // Only the "id" of each organization is kept, in array order, e.g.
                // [{"id":5},{"id":8}] gives [5, 8].
                organizationIDs.add(jOrganization.optInt("id"));
            }

            // id is an Integer unboxed for the comparison. For the signed-in account, the
            // organization set and the valid phone, email and address location arrays are copied
            // into settings; they are refreshed only when the organizations text changes.
            if (id == PLUtil.getMyAccountID()) {
                SettingsManager.setIntegerSet(Setting.MyOrgs, PLUtil.newHashSet(organizationIDs));
                SettingsManager.setJsonArray(Setting.ValidPhoneNumberLocations, jAccount.optJSONArray("validPhoneNumberLocations"));
                SettingsManager.setJsonArray(Setting.ValidEmailAddressLocations, jAccount.optJSONArray("validEmailAddressLocations"));
                SettingsManager.setJsonArray(Setting.ValidAddressLocations, jAccount.optJSONArray("validAddressLocations"));
            }
        }

        canEditProfilePicture = jAccount.optBoolean("canEditProfilePicture");
        configureAlerts = jAccount.optBoolean("canConfigureAlerts");
        canViewAttendance = jAccount.optBoolean("canViewAttendance");
        canViewAssignments = jAccount.optBoolean("canViewAssignments");
        canViewClasses = jAccount.optBoolean("canViewClasses");
        upcomingAssignmentsEnabled = jAccount.optBoolean("upcomingAssignmentsEnabled");
        missingAssignmentsEnabled = jAccount.optBoolean("missingAssignmentsEnabled");

        cafeteriaInfo = jAccount.optString("cafeteriaInfo");
        libraryInfo = jAccount.optString("libraryInfo");
        busRoutes = jAccount.optString("busRoutes");

        directoryPhone = jAccount.optString("directoryPhone");
        directoryEmail = jAccount.optString("directoryEmail");
        directoryLinkedIn = jAccount.optString("directoryLinkedIn");
        directoryTwitter = jAccount.optString("directoryTwitter");
        directoryUrls = jAccount.optString("directoryUrls");

        sections = jAccount.optString("sections");
        calendars = jAccount.optString("calendars");
        calendarEvents = jAccount.optString("calendarEvents");

        bio = jAccount.optString("bio");
    }

    @Override
    public String toString() {
        // Produces e.g. "<Account:42>", or "<Account:null>" before an id is set.
        return String.format("<Account:%s>", id);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public String getGradeLevel() {
        return gradeLevel;
    }

    public void setGradeLevel(String gradeLevel) {
        this.gradeLevel = gradeLevel;
    }

    public String getStudentIDs() {
        return studentIDs;
    }

    public void setStudentIDs(String studentIDs) {
        this.studentIDs = studentIDs;
    }

    public List<Integer> getOrganizationIDs() {
        // Returns the stored list itself, so changes a caller makes to it change this account.
        return organizationIDs;
    }

    /* Return: A list of maps, each an organization associations has where each map is:
     * {
     *     "id": the id of the organization,
     *     "name": the name of organization,
     *     "phoneNumber": the phone number of the organization,
     *     "emailAddress": the email the organization
     * }
     */
    public List<Map<String,String>> getOrganizations() {
        // Parses the stored organizations text on each call. If parsing throws, the stack trace is
        // printed and the maps built so far are returned. Numeric ids come back as strings, e.g. 5
        // becomes "5".
        List<Map<String,String>> result = new ArrayList<>();
        try {
            JSONArray jOrganizations = new JSONArray(organizations);
            for (int i = 0; i < jOrganizations.length(); i++) {
                JSONObject organization = jOrganizations.optJSONObject(i);
                Map<String,String> org = new HashMap<>();
                org.put("id", organization.optString("id"));
                org.put("name", organization.optString("name"));
                org.put("phoneNumber", organization.optString("phoneNumber"));
                org.put("emailAddress", organization.optString("emailAddress"));
                result.add(org);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setOrganizationIDs(List<Integer> organizationIDs) {
        this.organizationIDs = (ArrayList<Integer>) organizationIDs;
    }

    public Integer getPermissions() {
        return permissions;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }

    public String getDirectoryPhone() {
        return directoryPhone;
    }

    public void setDirectoryPhone(String directoryPhone) {
        this.directoryPhone = directoryPhone;
    }

    public String getDirectoryEmail() {
        return directoryEmail;
    }

    public void setDirectoryEmail(String directoryEmail) {
        this.directoryEmail = directoryEmail;
    }

    public JSONObject getDirectoryLinkedIn() {
        // Returns null when PLUtil.validateString rejects the stored text; otherwise it returns
        // whatever PLUtil.parseJsonObject produces from it.
        return PLUtil.validateString(directoryLinkedIn) ? PLUtil.parseJsonObject(directoryLinkedIn) : null;
    }

    public JSONObject getDirectoryTwitter() {
        return PLUtil.validateString(directoryTwitter) ? PLUtil.parseJsonObject(directoryTwitter) : null;
    }

    public String getDirectoryUrls() {
        return directoryUrls;
    }

    public String getSections() {
        return sections;
    }

    public String getCalendars() {
        return calendars;
    }

    public String getCalendarEvents() {
        return calendarEvents;
    }

    public String getBio() {
        return bio;
    }

    /**
     * check if the parent has permission to change the profile picture.
     * @return true if parent can change. Return false by default.
     */
    public boolean canEditProfilePicture() {
        return canEditProfilePicture;
    }

    public boolean isProfilePictureLocallySaved() {
        return profilePictureLocallySaved;
    }

    public void setProfilePictureLocallySaved(boolean profilePictureLocallySaved) {
        this.profilePictureLocallySaved = profilePictureLocallySaved;
    }

    public boolean canViewAttendance() {
        return canViewAttendance;
    }

    public boolean canViewAssignments() {
        return canViewAssignments;
    }

    public boolean canViewClasses() {
        return canViewClasses;
    }

    public boolean missingAssignmentsEnabled() {
        return missingAssignmentsEnabled;
    }

    public boolean upcomingAssignmentsEnabled() {
        return upcomingAssignmentsEnabled;
    }

    public String getClasses() {
        return classes;
    }

    public void setClasses(String classes) {
        this.classes = classes;
    }

    public JSONObject getAllAttendance() {
        // Overall attendance sits under the key "all" in the same JSON object that holds each
        // class's attendance under its class key.
        return getAttendance("all");
    }

    public void setAllAttendance(JSONObject attendance) {
        setAttendance(attendance, "all");
    }

    public JSONObject getAttendanceForClass(int orgID, int sectionID) {
        return getAttendance(getClassKey(orgID, sectionID));
    }

    public void setAttendanceForClass(JSONObject attendance, int orgID, int sectionID) {
        setAttendance(attendance, getClassKey(orgID, sectionID));
    }

    private JSONObject getAttendance(String key) {
        // Returns null when the text fails PLUtil.validateString, cannot be parsed, or has no
        // object under the key; the last two print a stack trace.
        return getJsonObjectFromObject(attendance, key);
    }

    /** Add the value object under the key to the attendance JSON string */
    private void setAttendance(JSONObject value, String key) {
        // Only the entry under key is replaced; entries for other keys in the attendance text are
        // kept.
        attendance = addJsonObjectIntoObject(attendance, key, value);
    }

    public String getMissingAssignments() {
        return missingAssignments;
    }

    public void setMissingAssignments(String missingAssignments) {
        this.missingAssignments = missingAssignments;
    }

    public String getUpcomingAssignments() {
        return upcomingAssignments;
    }

    public void setUpcomingAssignments(String upcomingAssignments) {
        this.upcomingAssignments = upcomingAssignments;
    }

    public JSONObject getClassAssignment(int orgID, int sectionID) {
        // Class assignments use the same keyed-object layout as attendance, one entry per
        // "orgID-sectionID" key.
        return getJsonObjectFromObject(classAssignments, getClassKey(orgID, sectionID));
    }

    public void setClassAssignment(JSONObject classAssignment, int orgID, int sectionID) {
        classAssignments = addJsonObjectIntoObject(classAssignments, getClassKey(orgID, sectionID), classAssignment);
    }

    private JSONObject getJsonObjectFromObject(String jsonObjectString, String key) {
        // getJSONObject throws JSONException when the key is missing or its value isn't an object,
        // so both cases end in the catch and return null.
        if (PLUtil.validateString(jsonObjectString)) {
            try {
                JSONObject object = new JSONObject(jsonObjectString);
                return object.getJSONObject(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Parses the existing text, falling back to an empty object on any exception (null, empty or
     * malformed text), so existing entries are lost only when the text can't be read. Example:
     * '{"all":{...}}' with key "3-12" gives '{"all":{...},"3-12":{...}}'. With org.json, putting a
     * null value removes the key.
     */
    private String addJsonObjectIntoObject(String objectToAddTo, String key, JSONObject objectToAdd) {
        JSONObject json = null;
        try {
            json = new JSONObject(objectToAddTo);
        } catch (Exception ignored) { }
        if (json == null) {
            json = new JSONObject();
        }

        try {
            json.put(key, objectToAdd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    private String getClassKey(int orgID, int sectionID) {
        // Builds the per-class key, e.g. orgID 3 and sectionID 12 give "3-12".
        return orgID + "-" + sectionID;
    }

    public boolean hasCafeteriaAppOrUrl(int orgId) {
        return getCafeteriaAppOrUrl(orgId) != null;
    }

    /**
     * Returns either a JSONObject parsed from the entry's "app" value or the entry's "url" String,
     * so callers must check the type. For a matching orgID, "app" wins when it passes
     * PLUtil.validateString; otherwise "url" is tried. If neither passes, the search moves on to
     * later entries, and null is returned when none has one.
     */
    public Object getCafeteriaAppOrUrl(int orgId) {
        String orgIdString = String.valueOf(orgId);

        for (Map<String, String> cafeteriaInfo : getCafeteriaInfoList()) {
            // orgId is compared as a string because getCafeteriaInfoList keeps the object keys as
            // strings.
            if (orgIdString.equals(cafeteriaInfo.get("orgID"))) {
                String app = cafeteriaInfo.get("app");
                if (PLUtil.validateString(app)) {
                    return PLUtil.parseJsonObject(app);
                } else {
                    String url = cafeteriaInfo.get("url");
                    if (PLUtil.validateString(url)) {
                        return url;
                    }
                }
            }
        }

        return null;
    }

    public JSONObject getCafeteriaInfo() {
        // Returns the whole cafeteria JSON object keyed by organization id, parsed with
        // PLUtil.parseJsonObject.
        return PLUtil.parseJsonObject(cafeteriaInfo);
    }

    /*
        Return: A list of maps, each a cafeteria associations has where each map is:
            {
                "app": the app of the cafeteria,
                "orgID": the organization id of the cafeteria,
                "url": the url of the cafeteria,
                "balance": the balance of the cafeteria
            }
     */
    public List<Map<String,String>> getCafeteriaInfoList() {
        List<Map<String,String>> result = new ArrayList<>();
        try {
            // cafeteriaInfo is a JSON object keyed by organization id. A parse failure is
            // swallowed, and an empty or partial list is returned.
            JSONObject jCafeterias = new JSONObject(cafeteriaInfo);
            Iterator<String> orgIDs = jCafeterias.keys();
            while (orgIDs.hasNext()) {
                String orgID = orgIDs.next();
                JSONObject jCafeteria = jCafeterias.optJSONObject(orgID);

                Map<String,String> cafeteria = new HashMap<>();
                // "app" is added only when present, so a map without it returns null from
                // get("app"), which getCafeteriaAppOrUrl sends through PLUtil.validateString.
                if (jCafeteria.has("app")) {
                    cafeteria.put("app", jCafeteria.optString("app"));
                }
                cafeteria.put("orgID", orgID);
                // "url" and "balance" are always set, as "" when missing from the entry.
                cafeteria.put("url", jCafeteria.optString("url"));
                cafeteria.put("balance", jCafeteria.optString("balance"));

                result.add(cafeteria);
            }
        } catch (JSONException e) {
        }
        return result;
    }

    /*
        Return: A list of maps, each a library associations has where each map is:
            {
                "app": the app of the library,
                "orgID": the organization id of the library,
                "url": the url of the library,
                "balance": the balance of the library,
                "bookCount": the book count of the library
            }
     */
    public List<Map<String,String>> getLibraryInfoList() {
        List<Map<String,String>> result = new ArrayList<>();
        try {
            // Same layout as cafeteriaInfo: an object keyed by organization id, with "bookCount"
            // added. List order follows the JSON object's key iteration.
            JSONObject jLibraries = new JSONObject(libraryInfo);
            Iterator<String> orgIDs = jLibraries.keys();
            while (orgIDs.hasNext()) {
                String orgID = orgIDs.next();
                JSONObject jLibrary = jLibraries.optJSONObject(orgID);

                Map<String,String> library = new HashMap<>();
                if (jLibrary.has("app")) {
                    library.put("app", jLibrary.optString("app"));
                }
                library.put("orgID", orgID);
                library.put("url", jLibrary.optString("url"));
                library.put("balance", jLibrary.optString("balance"));
                library.put("bookCount", jLibrary.optString("bookCount"));

                result.add(library);
            }
        } catch (JSONException e) {
        }
        return result;
    }

    /*
        Return: A list of maps, each a bus route the account has where each map is:
            {
                "address": the address of the bus stop,
                "stopDescription": the stop description of the bus stop
                "routeDescription": the route description of the bus stop,
                "pickUpTime": the pick up time of the bus stop,
                "dropOffTime": the drop off time of the bus stop,
                "busID": the id of the bus,
                "latitude": the latitude of the bus,
                "longitude": the longitude of the bus
            }
     */
    public ArrayList<Map<String,String>> getBusRoutes() {
        ArrayList<Map<String,String>> result = new ArrayList<>();
        // A null busRoutes gives an empty list. A parse failure is swallowed and keeps the routes
        // built so far.
        if (busRoutes != null) {
            try {
                JSONArray jBusRoutes = new JSONArray(busRoutes);
                for (int i = 0; i < jBusRoutes.length(); i++) {
                    JSONObject jBusRoute = jBusRoutes.optJSONObject(i);

                    Map<String,String> busRoute = new HashMap<>();
                    busRoute.put("address", jBusRoute.optString("address"));
                    busRoute.put("stopDescription", jBusRoute.optString("stopDescription"));
                    busRoute.put("routeDescription", jBusRoute.optString("routeDescription"));
                    busRoute.put("pickUpTime", jBusRoute.optString("pickUpTime"));
                    busRoute.put("dropOffTime", jBusRoute.optString("dropOffTime"));
                    busRoute.put("busID", jBusRoute.optString("busID"));
                    // Coordinates are kept as their string form, e.g. 40.5 becomes "40.5".
                    busRoute.put("latitude", jBusRoute.optString("latitude"));
                    busRoute.put("longitude", jBusRoute.optString("longitude"));

                    result.add(busRoute);
                }
            } catch (JSONException e) {
            }
        }
        return result;
    }

    public ForeignCollection<DeliveryAddress> getDeliveryAddresses() {
        // Returns the eager collection ORMLite filled when the account was read; before the
        // account has been loaded from the database it may be null.
        return this.deliveryAddresses;
    }

    public ForeignCollection<Relationship> getRelationships() {
        return this.relationships;
    }

    public JSONObject getInfoDict() {
        // Parses once and keeps the result. Text that fails validation or parsing gives an empty
        // object, and that empty object is kept, so later calls don't parse again until
        // setInfoDict replaces it.
        if (infoDict == null) {
            try {
                if (PLUtil.validateString(infoDictStr)) {
                    infoDict = new JSONObject(infoDictStr);
                } else {
                    infoDict = new JSONObject();
                }
            } catch (JSONException e) {
                infoDict = new JSONObject();
            }
        }
        return infoDict;
    }

    public void setInfoDict(JSONObject infoDict) {
        // infoDict must not be null, since its text is taken at once for the stored column.
        this.infoDict = infoDict;
        infoDictStr = infoDict.toString();
    }

    /**
     * Takes the whole account JSON and reads "uploadedStudentData". When that key is absent, the
     * parsed field becomes null but the stored string keeps its previous value, which
     * parseUploadedStudentInfo would parse again. The derived arrays are not cleared here.
     */
    public void setUploadedStudentInfo(JSONObject jAccount) {
        uploadedStudentInfo = jAccount.optJSONObject("uploadedStudentData");
        if (uploadedStudentInfo != null) {
            uploadedStudentInfoStr = uploadedStudentInfo.toString();
        }
    }

    public void parseUploadedStudentInfo() {
        // Parses the stored text only when no parsed object is held; a parse failure is ignored
        // and leaves the arrays as they were.
        if (uploadedStudentInfo == null && PLUtil.validateString(uploadedStudentInfoStr)) {
            try {
                uploadedStudentInfo = new JSONObject(uploadedStudentInfoStr);
            } catch (JSONException ignored) {
            }
        }
        if (uploadedStudentInfo != null) {
            additionalUploadedStudentInfo = uploadedStudentInfo.optJSONArray("items");
            topUploadedStudentInfo = uploadedStudentInfo.optJSONArray("topLevel");
        }
    }

    public JSONArray getAdditionalUploadedStudentInfo() {
        // Parses only while the array is null; if the data has no "items" array, it stays null and
        // each call parses again.
        if (additionalUploadedStudentInfo == null) {
            parseUploadedStudentInfo();
        }
        return additionalUploadedStudentInfo;
    }
    public JSONArray getTopUploadedStudentInfo() {
        if (topUploadedStudentInfo == null) {
            parseUploadedStudentInfo();
        }
        return topUploadedStudentInfo;
    }

    @Override
    public String getFilterString() {
        // Filtering through PLFilter matches on the account name.
        return name;
    }

    public static Account getAccountIfRefreshNotNeeded(final int accountID) {
        // Returns the stored row only while PLUtil reports the account resource as not stale; null
        // tells the caller to fetch. queryForId can also give null when no row exists.
        if (!PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT, accountID)) {
            return DatabaseUtil.queryForId(Account.class, accountID);
        }
        return null;
    }

    public static void loadAccountWithCompletion(final int accountID, final PLUtil.Callback<Account> callback) {
        // Runs loadAccount on a PLUtil background task, because that method blocks, then hands the
        // result to the callback on the main thread. onSuccess receives null when the load failed.
        PLUtil.execute(new Runnable() {
            @Override
            public void run() {
                final Account account = loadAccount(accountID);
                PLUtil.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(account);
                    }
                });
            }
        });
    }

    public static Account loadAccount(final int accountID) {
        Account account = getAccountIfRefreshNotNeeded(accountID);
        if (account == null) {
            try {
                // get() blocks the calling thread until the request completes. An interruption or
                // failed request is swallowed, leaving account null.
                JSONObject jAccount = Api.AccountGet(accountID, new VolleyFuture<JSONObject>()).get();
                account = saveAccount(jAccount);
            } catch (InterruptedException | ExecutionException ignored) {
            }
        }
        return account;
    }

    public static Account saveAccount(final JSONObject jAccount) {
        if (jAccount != null) {
            // Everything inside runs in one database transaction, so the account and its child
            // rows are written together.
            return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Account>() {
                @Override
                public Account databaseTransaction(Data dbData) throws SQLException {
                    Dao<Account, Integer> accountDao = dbData.getAccounts();
                    Dao<DeliveryAddress, Long> deliveryAddressDao = dbData.getDeliveryAddresses();
                    Dao<Relationship, Integer> relationshipDao = dbData.getRelationships();

                    int accountID = jAccount.optInt("id");

                    // Updates the stored object instead of building a new one, so fields that
                    // updateFromJson doesn't set, such as attendance and
                    // profilePictureLocallySaved, keep their stored values.
                    Account account = accountDao.queryForId(accountID);
                    if (account == null) {
                        account = Account.fromJSON(jAccount);
                    } else {
                        account.updateFromJson(jAccount);
                    }

                    // Deletes every delivery address of this account before inserting the incoming
                    // ones, so addresses missing from the new JSON don't remain.
                    DeleteBuilder<DeliveryAddress, Long> deleteDeliveryAddressBuilder = deliveryAddressDao.deleteBuilder();
                    deleteDeliveryAddressBuilder.where().eq("accountID", accountID);
                    deleteDeliveryAddressBuilder.delete();

                    JSONObject jDeliveryAddressesList = jAccount.optJSONObject("deliveryAddresses");
                    if (jDeliveryAddressesList != null) {
                        Iterator<String> orgIDs = jDeliveryAddressesList.keys();
                        while (orgIDs.hasNext()) {
                            String orgID = orgIDs.next();
                            JSONArray jDeliveryAddresses = jDeliveryAddressesList.optJSONArray(orgID);
                            if (jDeliveryAddresses != null) {
                                for (int i = 0; i < jDeliveryAddresses.length(); i++) {
                                    JSONObject jDeliveryAddress = jDeliveryAddresses.optJSONObject(i);
                                    DeliveryAddress deliveryAddress = DeliveryAddress.fromJson(jDeliveryAddress, account);
                                    // The order is the index within each organization's array, so
                                    // it restarts at 0 for every organization key.
                                    deliveryAddress.setOrder(i);
                                    deliveryAddressDao.createOrUpdate(deliveryAddress);
                                }
                            }
                        }
                    }

                    // Relationships are also cleared and rebuilt from the JSON on every save.
                    DeleteBuilder<Relationship, Integer> deleteRelationshipBuilder = relationshipDao.deleteBuilder();
                    deleteRelationshipBuilder.where().eq("accountID", accountID);
                    deleteRelationshipBuilder.delete();

                    JSONObject jRelationshipsList = jAccount.optJSONObject("relationships");
                    if (jRelationshipsList != null) {
                        Iterator<String> keys = jRelationshipsList.keys();

                        // Maps group names from the JSON to relationship types; both "Parents" and
                        // "Parents/Guardians" map to PARENT, and any other key falls back to
                        // OTHER.
                        Map<String, Relationship.Type> mapOfRelationships = new HashMap<>();
                        mapOfRelationships.put("Students", Relationship.Type.STUDENT);
                        mapOfRelationships.put("Parents", Relationship.Type.PARENT);
                        mapOfRelationships.put("Parents/Guardians", Relationship.Type.PARENT);
                        mapOfRelationships.put("Spouse", Relationship.Type.SPOUSE);

                        while (keys.hasNext()) {
                            String key = keys.next();
                            Relationship.Type type = mapOfRelationships.containsKey(key) ? mapOfRelationships.get(key) : Relationship.Type.OTHER;
                            JSONArray jRelationships = jRelationshipsList.optJSONArray(key);
                            for (int i = 0; i < jRelationships.length(); i++) {
                                JSONObject jRelationship = jRelationships.optJSONObject(i);
                                Relationship relationship = new Relationship(account, type, jRelationship);
                                List<Relationship> alreadyInDB = relationshipDao.queryForMatchingArgs(relationship);
                                if (!alreadyInDB.isEmpty()) {
                                    // Reuses the id of a matching stored row so createOrUpdate
                                    // updates that row instead of adding a second one.
                                    relationship.setId(alreadyInDB.get(0).getId());
                                }
                                relationshipDao.createOrUpdate(relationship);
                            }
                        }
                    }

                    // The account row is written after its children. refresh then reloads it,
                    // including the eager collections, so the returned object shows the rows just
                    // written. Setting the update time makes getAccountIfRefreshNotNeeded serve
                    // this row until PLUtil reports it stale.
                    accountDao.createOrUpdate(account);
                    accountDao.refresh(account);
                    PLUtil.setUpdatedTime(PLUtil.Resource.ACCOUNT, accountID);

                    return account;
                }
            });
        } else {
            // Null JSON returns null without opening a transaction.
            return null;
        }
    }
}
