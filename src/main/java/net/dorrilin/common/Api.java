package net.dorrilin.common;

import static net.dorrilin.common.PLUtil.HttpMethod.GET;
import static net.dorrilin.common.PLUtil.HttpMethod.POST;
import static net.dorrilin.common.PLUtil.Resource.*;
import static net.dorrilin.common.Setting.GcmToken;

import android.location.Location;
import android.os.Build;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.PLUtil.LoginFields;
import net.dorrilin.common.model.Advertisement;
import net.dorrilin.common.model.DeliveryAddress;
import net.dorrilin.common.model.Directory;
import net.dorrilin.common.util.ApiDownloadRequest;
import net.dorrilin.common.util.ApiJsonArrayRequest;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.ApiStringRequest;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.util.network.JsonArrayRequestBuilder;
import net.dorrilin.common.util.network.JsonObjectRequestBuilder;
import net.dorrilin.common.util.network.StringRequestBuilder;
import net.dorrilin.common.util.network.VolleyRequestBuilder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Api class handles all communication with the server API. The JSon response is
 * automatically translated into a JSONObject for parsing.
 */
public class Api {
    public static final String HTTP_NO_CONTENT = "HTTP_NO_CONTENT";
    public static final String HTTP_UNAUTHORIZED = "HTTP_UNAUTHORIZED";

    /**
     * Hosts in this set are reached over plain http by buildRequestURL. The set is public and
     * mutable.
     */
    public static Set<String> testDomains = PLUtil.newHashSet(
            "dev1.staging.example",
            "dev2.staging.example",
            "dev3.staging.example",
            "dev4.staging.example",
            "dev5.staging.example",
            "dev6.staging.example");

    public static ApiJsonObjectRequest AccountGet(int accountID, final VolleyListener<JSONObject> listener) {
        JsonObjectRequestBuilder builder = JsonObjectRequestBuilder.with(ACCOUNT, listener);
        builder.withSubstitutions(accountID);
        // The extra delivery address info is only requested for the signed-in user's own account.
        if (accountID == PLUtil.getMyAccountID()) {
            builder.addParam("includeDeliveryAddressExtraInfo", true);
        }
        return builder.buildAndAdd();
    }

    public static ApiJsonArrayRequest AccountsGet(Integer organizationId, final VolleyListener<JSONArray> listener){
        return JsonArrayRequestBuilder.with(ACCOUNTS, listener).addParam("organizationID", organizationId).buildAndAdd();
    }

    public static ApiJsonArrayRequest AccountsGet(Integer organizationId, String roleIds, final VolleyListener<JSONArray> listener){
        return JsonArrayRequestBuilder.with(ACCOUNTS, listener).addParam("organizationID", organizationId).addParam("roleIDs", roleIds).buildAndAdd();
    }

    public static ApiJsonObjectRequest AccountsSearch(Integer organizationId, String roleIds, final VolleyListener<JSONObject> listener) {
        JSONArray orgIDs = new JSONArray();
        orgIDs.put(organizationId);
        return (ApiJsonObjectRequest) JsonObjectRequestBuilder.with(ACCOUNTS_SEARCH, listener).
                addParam("orgIDs", orgIDs).
                addParam("roleIDs", roleIds).addParam("forDirectory", true).
                buildAndAdd();
    }

    public static ApiJsonObjectRequest AccountsSearch(String query, String roleTypes, final VolleyListener<JSONObject> listener) {
        JSONArray roleTypesArray = new JSONArray();
        // roleTypes becomes a single array element, so "STAFF,PARENT" is sent as ["STAFF,PARENT"]
        // and not split.
        roleTypesArray.put(roleTypes);
        return (ApiJsonObjectRequest) JsonObjectRequestBuilder
                .with(ACCOUNTS_SEARCH, listener).addParam("q", query).addParam("roleTypes", roleTypesArray).addParam("orgGroups", true).buildAndAdd();
    }

    /**
     * This set lives for the whole process and is shared by all callers. HashSet is not
     * synchronized, so calls from more than one thread need outside locking.
     */
    private static Set<Integer> adsWithImpressions = new HashSet<>();

    /**
     * Track an advertisement event. Different events can be passed to track actions such as a tap
     * or conversion. We keep track of ads in the same session where an impression is tracked to
     * avoid sending the same event multiple times.
     *
     * @param adID The advertisement id.
     * @param event The type of event.
     */
    public static void AdvertisementTrackEvent(Advertisement.Event event, int adID) {
        AdvertisementTrackEvent(event, adID, false);
    }

    /**
     * Track an advertisement event. Different events can be passed to track actions such as a tap
     * or conversion. We keep track of ads in the same session where an impression is tracked to
     * avoid sending the same event multiple times.
     *
     * @param adID The advertisement id.
     * @param event The type of event.
     * @param force Force tracking the event even if impressions for an ad have already been encountered.
     */
    public static void AdvertisementTrackEvent(Advertisement.Event event, int adID, boolean force) {
        StringRequestBuilder builder = StringRequestBuilder.with(ADVERTISEMENT_UPDATE, VolleyListener.stringNoop);
        builder.withSubstitutions(adID);

        switch(event) {
            case IMPRESSION:
                builder.addParam("track_impression", true);
                // Only impressions are de-duplicated, once per adID until clearAdImpressions runs.
                // Taps and conversions are always sent. force skips the check but still records
                // the id.
                if(force || !adsWithImpressions.contains(adID)) {
                    adsWithImpressions.add(adID);
                } else {
                    PLLog.debug("Ad " + adID + " impression already tracked.");
                    // Returning here means no request is built at all for a repeated impression.
                    return;
                }
                break;
            case TAP:
                builder.addParam("track_tap", true);
                break;
            case CONVERSION:
                builder.addParam("track_conversion", true);
                break;
        }

        builder.buildAndAdd();
    }

    public static ApiJsonObjectRequest AdvertisementsGet(final VolleyListener<JSONObject> listener) {
        JsonObjectRequestBuilder builder = JsonObjectRequestBuilder.with(ADVERTISEMENTS, listener);
        builder.addParam("all", true);
        listener.setPreResponseExtra(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Stores the response's "frequencies" object so
                // getAdvertisementFrequencyForLocation can read it later. optJSONObject gives null
                // when the key is missing.
                SettingsManager.setJsonObject(Setting.AdvertisementFrequencies, response.optJSONObject("frequencies"));
            }
        });
        return builder.buildAndAdd();
    }

    public static ApiJsonArrayRequest AlertTriggersGet(final VolleyListener<JSONArray> listener) {
        JsonArrayRequestBuilder builder = JsonArrayRequestBuilder.with(ALERT_TRIGGERS, listener);
        // The admin flag is sent only from the admin app. The build number is always sent.
        if (PLUtil.isAdminApp()) {
            builder.addParam("admin", true);
        }
        builder.addParam("build", PLUtil.getBuildNumber());
        return builder.buildAndAdd();
    }

    public static boolean AlertTriggersPut(String alertType, boolean mobile, String orgId, List<Integer> orgIds) {
        final String token = SettingsManager.getString(GcmToken, null);
        // Returns false without sending when no token is stored. True only means the request was
        // built, not that the server accepted it.
        if(token == null) return false;

        StringRequestBuilder builder = StringRequestBuilder.with(ALERT_TRIGGERS_PUT, VolleyListener.stringNoop);
        builder.addParam("alertType", alertType)
        .addParam("mobile", mobile ? 1:0)
        .addParam("deviceType", "Android");

        if(orgId != null) {
            builder.addParam("threshold", orgId);
        }

        if(PLUtil.validateString(token)) builder.addParam("token", token);
        if(PLUtil.isAdminApp())          builder.addParam("adminApp", true);

        if(PLUtil.validateCollection(orgIds))
            builder.addParam("orgIDs", new JSONArray(orgIds));

        builder.buildAndAdd();
        return true;
    }


    public static ApiJsonObjectRequest BusinessGet(int businessID, VolleyListener<JSONObject> listener) {
        return (ApiJsonObjectRequest) JsonObjectRequestBuilder.with(BUSINESS, listener)
                .addParam("display", true)
                .withSubstitutions(businessID).buildAndAdd();
    }

    public static ApiJsonArrayRequest CalendarsGetAllNative(final VolleyListener<JSONArray> listener) {
        return JsonArrayRequestBuilder.with(CALENDARS, listener).buildAndAdd();
    }

    public static ApiJsonObjectRequest ChangePassword(String currentPassword, String newPassword, VolleyListener<JSONObject> listener) {
        // A null newPassword sends nothing and returns null, so callers must check the result.
        // currentPassword is not checked.
        if (newPassword != null) {
            return (ApiJsonObjectRequest) JsonObjectRequestBuilder
                    .with(ACCOUNT_UPDATE, listener).withSubstitutions(PLUtil.getMyAccountID())
                    .addParam("id", PLUtil.getMyAccountID())
                    .addParam("currentPassword", currentPassword)
                    .addParam("password", newPassword)
                    .buildAndAdd();
        } else {
            return null;
        }
    }

    public static boolean Deprecated() {
        try {
            // This blocks the calling thread on the future. Any body containing "true" anywhere,
            // such as {"deprecated":true}, counts as deprecated, and an interrupt or a failed
            // request reads as not deprecated.
            return Deprecated(new VolleyFuture<String>()).get().contains("true");
        } catch (InterruptedException | ExecutionException r) {
            return false;
        }
    }

    public static ApiStringRequest Deprecated(VolleyListener<String> listener) {
        return (ApiStringRequest)StringRequestBuilder
                .with(DEPRECATED, listener)
                .addParam("deviceType", "Android")
                .addParam("osVersion", Build.VERSION.RELEASE)
                .addParam("build", PLUtil.getBuildNumber())
                .addParam("appName", PLApplication.getContext().getPackageName())
                .buildAndAdd();
    }

    public static ApiJsonObjectRequest DirectoryGet(int accountId, VolleyListener<JSONObject> listener) {
        return (ApiJsonObjectRequest)
                JsonObjectRequestBuilder.with(DIRECTORY, listener)
                        .addParam("includeVIPDetails", true)
                        .addParam("includeOrgDetails", true)
                        .withSubstitutions(accountId).buildAndAdd();
    }

    // This endpoint is accounts, but we need to pass a directory ID, and get account like stuff back.
    public static ApiJsonArrayRequest DirectorySearchAccounts(String searchString, int directoryId, VolleyListener<JSONArray> listener) {
        return (ApiJsonArrayRequest) JsonArrayRequestBuilder.with(ACCOUNTS, listener).addParam("searchString", searchString)
                .addParam("directory", true)
                .addParam("directoryID", directoryId)
                .buildAndAdd();
    }

    public static ApiJsonObjectRequest DirectorySearchAccounts(String query, Directory directory, VolleyListener<JSONObject> listener) {
        VolleyRequestBuilder<JSONObject, ApiJsonObjectRequest> builder = JsonObjectRequestBuilder
                .with(ACCOUNTS_SEARCH, listener).addParam("q", query);

        return (ApiJsonObjectRequest) builder.addParam("forDirectory", 1)
                .addParam("roleGroups", 1)
                .addParam("directoryID", directory.getId())
                .addParam("roleIDs", directory.getAllRoleIDs().toString()) //TODO check if this working
                .addParam("orgIDs", directory.getAllOrganizationIDs().toString())
                .addParam("limit", 25)
                .buildAndAdd();
    }

    public static ApiJsonObjectRequest DirectorySearchAccounts(String roleType, String searchString,
                               boolean searchRoleType, VolleyListener<JSONObject> listener) {
        // A null roleType searches staff.
        if (roleType == null) {
            roleType = "STAFF";
        }
        JsonObjectRequestBuilder builder = JsonObjectRequestBuilder.with(ACCOUNTS, listener);
        builder.addParam("roleType", roleType).addParam("searchString", searchString);
        // The directory flag is sent only when the search is not by role type.
        if (!searchRoleType) {
            builder.addParam("directory", true);
        }
        return builder.buildAndAdd();
    }

    public static ApiJsonObjectRequest DirectoryStaffInfoGet(int accountId, VolleyListener<JSONObject> listener) {
        return (ApiJsonObjectRequest) JsonObjectRequestBuilder
                .with(ACCOUNT, listener).withSubstitutions(accountId)
                .addParam("directoryView", true)
                .buildAndAdd();
    }

    public static ApiJsonObjectRequest FacebookLogin(String facebookAccessToken, VolleyListener<JSONObject> listener) {
        return (ApiJsonObjectRequest) JsonObjectRequestBuilder
                .with(LOGIN_FACEBOOK, listener).addParam("accessToken", facebookAccessToken)
                .buildAndAdd();
    }

    /**
     * Removes the stored GCM token from the server API so that the device no longer gets
     * notifications. Optionally also deletes the locally stored token.
     */
    public static void GcmTokenDelete(Boolean deleteStored) {
        // The token is read before the optional local delete, so the server request still carries
        // it.
        final String token = SettingsManager.getString(GcmToken, null);
        if (token == null) return;

        // deleteStored is unboxed here, so a null Boolean throws NullPointerException.
        if (deleteStored) SettingsManager.delete(Setting.GcmToken);

        StringRequestBuilder builder = StringRequestBuilder.with(DEVICE_TOKEN_DELETE, VolleyListener.stringNoop);
        builder.addParam("token", token);
        builder.buildAndAdd();
    }
    /**
     * A synchronous (blocking) request. The URL is passed in rather than being constructed
     * because these are used for requests to static file URLs not served by the API.
     *
     * @param url the url to make the request on.
     * @return the response body as a byte array, or null on a 404 or an error.
     */
    protected static byte[] MakeStaticRequest(URL url) {
        try {
            // Make a non-Volley static request
            PLLog.verbose(">>> making static Api Request. GET: " + url);
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpGet get = new HttpGet(url.toURI());
            // The auth token header is sent even though these URLs are outside the API.
            get.setHeader("AUTH_TOKEN", PLUtil.getAuthToken());

            // Execute the GET request and wait for response.
            HttpResponse response = httpclient.execute(get);
            HttpEntity entity;

            // Check everything is ok first.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                entity = response.getEntity();
                return EntityUtils.toByteArray(entity);
            } else if (response.getStatusLine().getStatusCode() != HttpStatus.SC_NOT_FOUND) {
                throw new HttpException(String.format("HTTP Status Code %1$s received when trying to download static file.",
                        response.getStatusLine().getStatusCode()));
            }
        } catch (Exception e) {
            PLLog.printStackTrace(e);
        }
        return null;
    }

    public static ApiJsonObjectRequest OrganizationAnonymousInfoGet(final VolleyListener<JSONObject> listener) {
        return (ApiJsonObjectRequest) JsonObjectRequestBuilder
                .with(SCHOOL_INFO, listener)
                .buildAndAdd();
    }

    public static ApiJsonArrayRequest OrganizationsGet(boolean forLogin, final VolleyListener<JSONArray> listener) {
        JsonArrayRequestBuilder builder = JsonArrayRequestBuilder.with(SCHOOLS, listener);
        builder.addParam("includeDirectoryInfo", false);

        if(PLUtil.isAdminApp()) builder.addParam("checkSendPermissions", true);
        // Only login lookups add loginOrg and call wrapObject.
        if(forLogin) {
            builder.addParam("loginOrg", true);
            builder.wrapObject(true);
        }

        return builder.buildAndAdd();
    }

    public static ApiJsonObjectRequest SchoolwiresAppInstancesGet(String domainID, VolleyListener<JSONObject> listener) {
        return (ApiJsonObjectRequest) JsonObjectRequestBuilder
                .with(SCHOOLWIRES_APP_INSTANCES, listener).addParam("domainID", domainID)
                .buildAndAdd();
    }

    public static ApiJsonObjectRequest SchoolwiresEditableDomainsGet(VolleyListener<JSONObject> listener) {
        return JsonObjectRequestBuilder.with(SCHOOLWIRES_EDITABLE_DOMAINS, listener).buildAndAdd();
    }

    public static ApiJsonObjectRequest AlertOrganizationsGet(VolleyListener<JSONObject> listener) {
        return JsonObjectRequestBuilder.with(SCHOOLWIRES_ALERT_DOMAINS, listener).buildAndAdd();
    }

    public static ApiJsonArrayRequest SearchForSchools(String text, VolleyListener<JSONArray> listener) {
        // A "vh:" prefix skips the network. For example "vh:abc" yields
        // [{"name":"abc","virtualHost":"abc"}] straight to the listener. A null text throws here.
        if(text.startsWith("vh:")) {
            String host = text.substring("vh:".length());
            Map<String, String> info = new HashMap<String,String>();
            info.put("name", host);
            info.put("virtualHost", host);

            return shortCircuitArrayRequest(listener, new JSONArray(PLUtil.<JSONObject>newArrayList(new JSONObject(info))), null);
        }

        URL url = null;
        try {
            // URLEncoder turns "St Mary" into "St+Mary". This search always goes to a fixed host,
            // not the virtual host.
            url = new URL("https://api.schoolapp.example/api/v1/schools/search?searchString=" + URLEncoder.encode(text, "utf-8"));
            return JsonArrayRequestBuilder.with(GET, url, listener).buildAndAdd();
        } catch (IOException e) {
            // Encoding and URL errors are both IOExceptions. They reach the listener as an error
            // at once rather than as a null return.
            return shortCircuitArrayRequest(listener, null, new VolleyError(e));
        }
    }

    public static ApiJsonArrayRequest SearchForSchools(Location location, VolleyListener<JSONArray> listener) {
        try {
            // Values become strings through toString, giving for example
            // "latitude=40.5&longitude=-74.0".
            Parameters params = new Parameters("latitude", location.getLatitude())
                    .add("longitude", location.getLongitude());

            URL url = new URL(String.format("%1$s?%2$s", "https://api.schoolapp.example/api/v1/schools/search",
                    URLEncodedUtils.format(params, "utf-8")));

            return JsonArrayRequestBuilder.with(GET, url, listener).buildAndAdd();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Unlike the text search, a failure here returns null and the listener is never called, so
        // callers must check for null.
        return null;
    }

    @SuppressWarnings("unused")
    public static ApiJsonObjectRequest StandardsGradesRatingsGet(final VolleyListener<JSONObject> listener) {
        return StandardsGradesRatingsGet(new Parameters("limitToUser", true), listener);
    }

    public static ApiJsonObjectRequest StandardsGradesRatingsGet(Parameters params,
                                                                 final VolleyListener<JSONObject> listener) {
        JsonObjectRequestBuilder builder = JsonObjectRequestBuilder
                .with(STANDARDS_GRADES_RATINGS, listener);

        // Non-null params replace the default entirely, so limitToUser is only sent if the caller
        // includes it.
        if (params != null) {
            builder.withParams(params);
        } else {
            builder.addParam("limitToUser", true);
        }

        return builder.buildAndAdd();
    }

    /**
     * Gets the current delivery address preferences for an account.
     */
    public static ApiJsonObjectRequest UserDeliveryPreferencesGet(final VolleyListener<JSONObject> listener) {
        return (ApiJsonObjectRequest) JsonObjectRequestBuilder.with(USER_DELIVERY_PREFS, listener)
                .addParam("includeAddresses", true).buildAndAdd();
    }

    /**
     * Updates the current delivery address preferences for an account.
     *
     * @param info a JSONObject containing the information to send.
     */
    public static void UserDeliveryPreferencesUpdate(JSONObject info) {
        StringRequestBuilder.with(USER_DELIVERY_PREFS_UPDATE, VolleyListener.stringNoop)
                .withJsonObjectBody(info)
                .buildAndAdd();
    }

    public static ApiJsonObjectRequest UserGet(final VolleyListener<JSONObject> listener) {
        return JsonObjectRequestBuilder.with(LOGIN, listener).buildAndAdd();
    }

    public static ApiJsonObjectRequest UserGet(String username, String password, final VolleyListener<JSONObject> listener) {
        return (ApiJsonObjectRequest) JsonObjectRequestBuilder
        .with(LOGIN, listener)
        .setCredentials(username, password)
        .addParam("appName", "Android Common")
        .addParam("token", true)
        .addParam("build", PLUtil.getBuildNumber())
        .buildAndAdd();
    }

    public static ApiJsonObjectRequest accountAssignments(int accountID, boolean upcoming, boolean missing,
                                                          int classId, int termId, final VolleyListener<JSONObject> listener) {
        JsonObjectRequestBuilder builder = JsonObjectRequestBuilder.with(ACCOUNT_ASSIGNMENTS, listener);
        builder.withSubstitutions(accountID);
        if (upcoming) {
            builder.addParam("upcoming", true);
        }
        if (missing) {
            builder.addParam("missing", true);
        }

        // 0 means "no class filter", so a class or term with id 0 can never be sent here.
        if(classId != 0) {
            builder.addParam("classID", classId);
        }

        if(termId != 0) {
            builder.addParam("termID", termId);
        }

        return builder.buildAndAdd();
    }

    public static ApiJsonObjectRequest accountAttendance(int accountId, int classId,
                                                         int termId, VolleyListener<JSONObject> listener) {
        JsonObjectRequestBuilder builder = JsonObjectRequestBuilder.with(ACCOUNT_ATTENDANCE, listener);
        builder.withSubstitutions(accountId);

        // Same rule as accountAssignments: 0 leaves out the class or term filter.
        if(classId != 0) {
            builder.addParam("classID", classId);
        }

        if(termId != 0) {
            builder.addParam("termID", termId);
        }

        return builder.buildAndAdd();
    }

    public static ApiJsonObjectRequest accountClass(int accountID, int classID, int termId,
                                                    final VolleyListener<JSONObject> listener) {
        // Unlike the filtered calls, termID is always sent here, including 0.
        return (ApiJsonObjectRequest) JsonObjectRequestBuilder
                .with(ACCOUNT_CLASS, listener).withSubstitutions(accountID, classID)
                .addParam("termID", termId).buildAndAdd();
    }

    public static ApiJsonObjectRequest accountClasses(int accountId, final VolleyListener<JSONObject> listener) {
        return (ApiJsonObjectRequest) JsonObjectRequestBuilder
                .with(ACCOUNT_CLASSES, listener).withSubstitutions(accountId)
                .buildAndAdd();
    }

    public static ApiStringRequest accountDeliveryAddressDelete(int accountId, long deliveryId, final VolleyListener<String> listener) {
        return (ApiStringRequest) StringRequestBuilder.with(ACCOUNT_DELIVERY_ADDRESS_DELETE, listener)
                .withSubstitutions(accountId, deliveryId).buildAndAdd();
    }

    public static ApiJsonObjectRequest accountDeliveryAddressUpdate(int accountId, DeliveryAddress address, final VolleyListener<JSONObject> listener) {
        JsonObjectRequestBuilder builder;
        // A null id selects the create endpoint with only the account in the path. An existing id
        // selects the update endpoint with both ids.
        if(address.getId() == null) {
            builder = JsonObjectRequestBuilder.with(ACCOUNT_DELIVERY_ADDRESS_CREATE, listener);
            builder.withSubstitutions(accountId);
        } else {
            builder = JsonObjectRequestBuilder.with(ACCOUNT_DELIVERY_ADDRESS_UPDATE, listener);
            builder.withSubstitutions(accountId, address.getId());
        }

        builder.addParam("addressType", address.getType().apiType);
        // Types other than these four send only addressType. A null type throws when reading
        // apiType.
        if (address.getType() == DeliveryAddress.Type.PHONE || address.getType() == DeliveryAddress.Type.SMS) {
            builder.addParam("phoneNumber", address.getValue());
        } else if (address.getType() == DeliveryAddress.Type.EMAIL) {
            builder.addParam("emailAddress", address.getValue());
        } else if (address.getType() == DeliveryAddress.Type.ADDRESS) {
            builder.addParam("addressLine1", address.getValue());
            builder.addParam("addressLine2", address.getValue2());
            builder.addParam("city", address.getCity());
            builder.addParam("state", address.getState());
            builder.addParam("postCode", address.getPostal());
        }

        return builder.buildAndAdd();
    }

    public static ApiJsonObjectRequest accountLibrary(int accountId, int schoolId, final VolleyListener<JSONObject> listener) {
        return (ApiJsonObjectRequest)
                JsonObjectRequestBuilder.with(ACCOUNT_LIBRARY, listener)
                        .withSubstitutions(accountId)
                        .addParam("organizationID", schoolId)
                        .buildAndAdd();
    }

    public static ApiStringRequest accountProfilePictureDelete(int accountId, final VolleyListener<String> listener) {
        return (ApiStringRequest) StringRequestBuilder.with(ACCOUNT_PROFILE_PICTURE_DELETE, listener)
                .withSubstitutions(accountId).buildAndAdd();
    }

    public static ApiJsonObjectRequest accountProfilePictureUpdate(int accountId, File photoUpload, final VolleyListener<JSONObject> listener) {
        return (ApiJsonObjectRequest) JsonObjectRequestBuilder.with(ACCOUNT_PROFILE_PICTURE_UPDATE, listener)
                .withSubstitutions(accountId).addFilePart("profilePicture", photoUpload).buildAndAdd();
    }

    public static ApiJsonObjectRequest RequestOTPInfo(String phoneNumber, final VolleyListener<JSONObject> listener) {
        return RequestOTPInfo(POST,phoneNumber,listener);
    }

    public static ApiJsonObjectRequest RequestOTPInfo(PLUtil.HttpMethod Method, String phoneNumber, final VolleyListener<JSONObject> listener) {

        JsonObjectRequestBuilder builder = JsonObjectRequestBuilder.with(PASSCODE_LOGIN, listener);
        builder.addParam("loginid", phoneNumber);

        // Stays empty when the login field matches none of the three, and is only sent when
        // resending.
        String logintype = "";
        if(PLUtil.getLoginField().equals(LoginFields.PHONE.name())){
            logintype = "phone";
        }else if (PLUtil.getLoginField().equals(LoginFields.EMAIL.name())){
            logintype = "email";
        }else if (PLUtil.getLoginField().equals(LoginFields.USER_NAME.name())){
            logintype = "username";
        }

        builder.addParam("mobile", true);
        builder.addParam("orgId", PLUtil.getLoginOrgID());

        if(PLUtil.isResendOTP()){
            builder.addParam("resend", true);
            builder.addParam("logintype", logintype);
            builder.addParam("personId", PLUtil.getPersonID());
        }

        return (ApiJsonObjectRequest) builder.withMethod(Method)
                .buildAndAdd();
    }

    public static ApiJsonObjectRequest VerifyOTPInfo(String otp, final VolleyListener<JSONObject> listener) {
        return VerifyOTPInfo(otp, POST, listener);
    }

        public static ApiJsonObjectRequest VerifyOTPInfo(String otp, PLUtil.HttpMethod Method, final VolleyListener<JSONObject> listener) {

        JsonObjectRequestBuilder builder = JsonObjectRequestBuilder.with(VERIFY_OTP, listener);
        builder.addParam("personId", PLUtil.getPersonID());
        builder.addParam("orgId", PLUtil.getLoginOrgID());

            // "RESET" acts as a marker: it sends the reset flag and no otp. A null otp throws
            // here.
            if (otp.equals("RESET")) {
                builder.addParam("reset", true);
            } else {
                builder.addParam("otp", otp);
            }

        return (ApiJsonObjectRequest) builder.withMethod(Method)
                .buildAndAdd();
    }

    /**
     * This helper method takes a request path and parameters and returns a fully formed
     * URL to be used in a request to the server API.
     *
     * @param path The request path to use in the URL.
     * @param params Request parameters to assign to the URL. Optional.
     * @param externalURL if this is an external url return a URI to be used in calling it
     * @return Fully formed URL.
     * @throws MalformedURLException
     */
    public static URL buildRequestURL(String path, Parameters params, boolean externalURL) throws MalformedURLException {

        String version = PLUtil.isOTPRequestTask() ? "v2" : "v1";
        String domain = PLUtil.getVirtualHost();
        String protocol = testDomains.contains(domain) ? "http" : "https";
        String url = String.format("%1$s%2$s%3$s",
                externalURL && path.startsWith("http") ?
                        "" : String.format("%1$s://%2$s", protocol, domain),
                externalURL ? "" : "/api/" + version, path);

        // Parameters are URL-encoded as UTF-8 and joined with "&", so ("limit", 25) and ("q", "a
        // b") give "?limit=25&q=a+b". A null or empty list adds no "?" at all.
        if (params != null && !params.isEmpty()) {
            String paramString = URLEncodedUtils.format(params, "utf-8");
            url += "?" + paramString;
        }

        return new URL(url);
    }

    /**
     * Clears the set of ads whose impressions have already been tracked.
     */
    public static void clearAdImpressions() {
        adsWithImpressions.clear();
    }

    /**
     * Gives an advertisement display frequency for a location.
     *
     * @param location Fetch frequency for this {@link net.dorrilin.common.model.Advertisement.Location}.
     * @return The frequency as an int or 0 if no frequencies exist.
     */
    public static int getAdvertisementFrequencyForLocation(Advertisement.Location location) {
        JSONObject frequencies = SettingsManager.getJsonObject(Setting.AdvertisementFrequencies);
        // optInt gives 0 when a key is missing or not numeric. Locations outside the three cases
        // also give 0, as does a null stored object. A null location throws in the switch.
        if (frequencies != null) {
            switch (location) {
                case NEWS:
                    return frequencies.optInt("news");
                case TOP_STORIES:
                    return frequencies.optInt("top_stories");
                case STREAM:
                    return frequencies.optInt("stream");
            }
        }
        return 0;
    }

    /**
     * Fetches the schools that contain the passed in location coordinates.
     */
    public static ApiJsonObjectRequest getSchoolsThatContainLocation(double latitude, double longitude, final VolleyListener<JSONObject> listener) {
        return (ApiJsonObjectRequest) JsonObjectRequestBuilder.with(ORG_MAP_SEARCH, listener)
                .addParam("latitude", latitude).addParam("longitude", longitude).buildAndAdd();
    }

    /**
     * Downloads a static file to disk. This is necessary for calls to an external server
     * as well as for downloading files such as PDFs.
     *
     * @param externalURL A URL to download. If this is part of the server API, call {@link #buildRequestURL(String, Parameters, boolean)}
     *                    to get the URL.
     * @param storageLocation The storage location for the downloaded file.
     * @param task A task instantiation to access the currently running task. This allows the task to be cancelled during download.
     * @return true if the file was downloaded, false on a 404, an error or cancellation.
     */
    public static boolean downloadUrlToFile(URL externalURL, File storageLocation, CheckIfPdfAsyncTask task) {
        int count;
        // A null task is allowed. The download then runs to the end and cannot be cancelled.
        boolean isTaskRunning = task != null;
        // The buffer is 57344 bytes (56 KiB). The read loop asks for that same size, so the buffer
        // never overflows.
        byte data[] = new byte[57344];
        FileOutputStream outStream = null;
        BufferedInputStream inputStream = null;
        try {
                // Make a non-Volley static request to URL
                PLLog.verbose(">>>>>>>>> making static Api Request. GET: " + externalURL);
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(externalURL.toURI());
                httpGet.setHeader("AUTH_TOKEN", PLUtil.getAuthToken());

                // Execute the GET request and wait for response.
                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity entity;
                long total = 0L;

                // Check everything is ok first.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    entity = response.getEntity();
                    entity.getContentLength();

                    if (entity != null) {
                        // Read into the input buffer first and support larger buffer
                        inputStream = new BufferedInputStream(entity.getContent(), 57344);
                        outStream = new FileOutputStream(storageLocation);

                        // Now download the byte data to the storage file.
                        while ((count = inputStream.read(data, 0, 57344)) != -1) {
                            // total counts reads, not bytes. Cancellation is checked only on every
                            // 25th read, so up to 25 reads (at most 25 × 57344 = 1,433,600 bytes)
                            // may go to disk after a cancel.
                            total += 1;
                            if (isTaskRunning && total % 25 == 0 && task.isCancelled()) {
                                if (outStream != null) {
                                    try {
                                        outStream.close();
                                    } catch (Exception e) {
                                    }
                                }
                                // The partly written file stays in storageLocation. Only a true
                                // result means the whole body was written.
                                return false;
                            }
                            outStream.write(data, 0, count);
                        }
                    } else {
                        return false;
                    }
                } else if (response.getStatusLine().getStatusCode() != HttpStatus.SC_NOT_FOUND) {
                    throw new HttpException(String.format("HTTP Status Code %1$s received when trying to download static file.",
                            response.getStatusLine().getStatusCode()));
                } else {
                    return false;
                }
        } catch (Exception e) {
            PLLog.printStackTrace(e);
            return false;
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception e) {
                }
            }
        }

        return true;
    }

    /**
     * A helper method to create and short circuit a JSONArray request. This is done when a request
     * can be fulfilled without making an actual request. By passing the listener we're telling the
     * calling object that its request was accepted, but since we've already got what's necessary
     * we'll immediately call onResponse or onErrorResponse depending on if we have a server error.
     *
     * @param listener Volley listener holding the return callbacks set up in the registering object.
     * @param response A JSONArray already in possession that will be returned.
     * @param error    An optional error response.
     * @return A Volley JSONArray request.
     */
    public static ApiJsonArrayRequest shortCircuitArrayRequest(final VolleyListener<JSONArray> listener, JSONArray response, VolleyError error) {
        // Pass a null URL because we don't need to fetch anything
        ApiJsonArrayRequest arrayRequest = new ApiJsonArrayRequest(listener);
        // The request is attached before the callback fires. The callback then runs on the
        // caller's thread before this method returns, so the listener sees the request before the
        // caller does.
        listener.setRequest(arrayRequest);
        // An error takes precedence over a response. With both null, onResponse receives null.
        if (error != null) {
            listener.onErrorResponse(error);
        } else {
            listener.onResponse(response);
        }
        return arrayRequest;
    }

    /**
     * Same as above but for download requests returning a File instead of a JSONArray.
     */
    public static ApiDownloadRequest shortCircuitDownloadRequest(final VolleyListener<File> listener, File response, VolleyError error) {
        // Pass a null URL because we don't need to fetch anything
        ApiDownloadRequest downloadRequest = new ApiDownloadRequest(listener);
        listener.setRequest(downloadRequest);
        if (error != null) {
            listener.onErrorResponse(error);
        } else {
            listener.onResponse(response);
        }
        //TODO make cancelable
        return downloadRequest;
    }

    /**
     * Same as above but for JSONObject requests instead of JSONArray.
     */
    public static ApiJsonObjectRequest shortCircuitObjectRequest(final VolleyListener<JSONObject> listener, JSONObject response, VolleyError error) {
        ApiJsonObjectRequest objectRequest = new ApiJsonObjectRequest(listener);
        listener.setRequest(objectRequest);
        if (error != null) {
            listener.onErrorResponse(error);
        } else {
            listener.onResponse(response);
        }
        return objectRequest;
    }

    /**
     * Get a list of the accounts tied to an organisation. By passing the flag arguments you
     * can customise what JSON information comes back.
     *
     * @param includeExternalData if the account information should be fetched from FacebookUser,
     *                            Twitter or LinkedIn depending on the {@param type} value.
     * @param includeCounts       include total counts of external items such as FacebookUser Likes.
     * @param includeVips         if a flag list should be returned containing all the VIPs that
     *                            are assigned to this account.
     * @param includeDefaultSendInfo an array of account information referencing teams and groups
     *                               this account may currently send too.
     * @param type                filter to a single social media account location as defined by
     *                            SocialMediaAccount.FACEBOOK, TWITTER, LINKED_IN...
     * @param listener            listens for responses or errors from the request.
     * @return A JSONObject containing all the social media information.
     */
    public static ApiJsonObjectRequest socialMediaAccountsGet(boolean includeExternalData, boolean includeCounts, boolean includeVips, boolean includeDefaultSendInfo, String type, final VolleyListener<JSONObject> listener) {
        JsonObjectRequestBuilder builder = JsonObjectRequestBuilder.with(SOCIABILITY_ACCOUNTS, listener);
        builder.addParam("includeExternalData", includeExternalData);
        builder.addParam("includeCounts", includeCounts);
        builder.addParam("includeVips", includeVips);
        builder.addParam("includeDefaultSendInfo", includeDefaultSendInfo);

        if(type != null) {
            builder.addParam("type", type);
        }

        return builder.buildAndAdd();
    }

    public static ApiJsonObjectRequest getBadgeCount(String personID, final VolleyListener<JSONObject> listener) {
        URL unreadCountURL = null;
        try {
            // The domain URL is joined directly to "api/unreadcount", so it must end with "/". A
            // null personID makes URLEncoder throw NullPointerException, which is caught below.
            unreadCountURL = new URL(PLUtil.getReachDomainUrl() + "api/unreadcount?personid=" + URLEncoder.encode(personID, "utf-8"));
        } catch (MalformedURLException | UnsupportedEncodingException | NullPointerException e) {
            e.printStackTrace();
        }

        return JsonObjectRequestBuilder.with(GET, unreadCountURL, listener).buildAndAdd();
    }

    /**
     * This is the magic helper method that formats and returns a proper request URL for the
     * speicifed resource. The resources as found and enumerated in {@link PLUtil}.
     *
     * @param resource The enumerated resource for building the URL.
     * @param params {@link net.dorrilin.common.Api.Parameters} as JSONObject or List<NameValuePair> depending on its use.
     * @param args An array of optional string arguments to be passed to String.format()
     * @return A URL for the requested resource.
     */
    public static URL urlForResource(PLUtil.Resource resource, Object params, Object ...args) {
        PLUtil.HttpMethod method = (PLUtil.HttpMethod) PLUtil.getResourceInfo(resource, PLUtil.ResourceSetting.HTTP_METHOD);
        String resourceTag = (String) PLUtil.getResourceInfo(resource, PLUtil.ResourceSetting.RESOURCE_URL);

        // Callers may pass an explicit null for the varargs, so both null and empty leave the tag
        // unformatted. Otherwise a tag such as "/accounts/%1$s" with args (42) becomes
        // "/accounts/42".
        if(args != null && args.length > 0) {
            resourceTag = String.format(resourceTag, args);
        }

        try {
            // For GET and DELETE, params must be a Parameters list or null. Passing a JSONObject
            // here throws ClassCastException.
            if (PLUtil.HttpMethod.GET.equals(method) ||
                    PLUtil.HttpMethod.DELETE.equals(method)) {

                return Api.buildRequestURL(resourceTag, (Parameters) params, false);

            } else if (PLUtil.HttpMethod.POST.equals(method) ||
                    PLUtil.HttpMethod.PUT.equals(method)) {

                // Don't add any query params to the URL, they'll be sent in JSONObject
                return Api.buildRequestURL(resourceTag, null, false);
            }
        } catch (MalformedURLException e) {
            PLLog.error("Error building request url", e);
        }
        // Null is returned for a malformed URL and for any HTTP method other than the four handled
        // above.
        return null;
    }

    /**
     * A convenience class for setting up url params easily, particularly with constructors.
     */
    public static class Parameters extends ArrayList<NameValuePair> {
        public Parameters() {
            super();
        }

        public Parameters(String name, Object value) {
            // value.toString() throws on a null value, so every parameter needs a non-null value.
            // Booleans become "true" or "false".
            add(new BasicNameValuePair(name, value.toString()));
        }

        public Parameters add(String name, Object value) {
            add(new BasicNameValuePair(name, value.toString()));
            return this;
        }
    }
}
