package net.dorrilin.common;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Permissions for ParentLink
 *
 */
public final class Permission {

    /**
     * StringDef lets lint check that only these constants are passed where PermissionName is used.
     * With SOURCE retention nothing is left at runtime. A new permission needs both a field and an
     * entry here.
     */
    @StringDef({
            SendViaEmail,
            SendViaSMS,
            SendViaPhone,
            UseSimpleSend,
            PostToTwitter,
            PostToFacebook,
            PostToRss,
            PostToCap,
            PostToCommunityApp,
            SendEmergencyPriority,
            EditBatchDeliveryOptions,
            ViewMessageTrackingReport,
            AddEditRemoveMyAddresses,
            ViewAllContacts,
            EditOrganizationStatus,
            ManageSocialMedia,
            EditMyPassword,
            ViewReach
    })
    @Retention(RetentionPolicy.SOURCE)

    public @interface PermissionName {}

    /**
     * Matching uses the string values, not the field names. Changing a value changes which
     * permission it matches.
     */
    public static final String SendViaEmail = "sendViaEmail";
    public static final String SendViaSMS = "sendViaSMS";
    public static final String SendViaPhone = "sendViaPhone";
    public static final String UseSimpleSend = "useSimpleSend";
    public static final String PostToTwitter = "postToTwitter";
    public static final String PostToFacebook = "postToFacebook";
    public static final String PostToRss = "postToRss";
    public static final String PostToCap = "postToCap";
    public static final String PostToCommunityApp = "postToCommunityApp";
    public static final String SendEmergencyPriority = "sendEmergencyPriority";
    public static final String EditBatchDeliveryOptions = "editBatchDeliveryOptions";

    /**
     * View, manage bulk messages from Message Reports.
     * */
    public static final String ViewMessageTrackingReport = "viewMessageTrackingReport";
    /**
     * Add, edit, remove/delete... own addresses in My Addresses.
     * */
    public static final String AddEditRemoveMyAddresses = "addEditRemoveMyAddresses";
    /**
     * Send single messages to any contact and include deleted users in search results.
     *
     * If this checkbox is unchecked, users with a status of deleted aren't included in search results when selecting message recipients.
     * */

    public static final String ViewAllContacts = "viewAllContacts";
    /**
     * Edit organization status.
     * */
    public static final String EditOrganizationStatus = "editOrganizationStatus";
    /**
     * Manage social communities. Change Facebook and Twitter settings and update Facebook cover and tab.
     * */
    public static final String ManageSocialMedia = "manageSocialMedia";
    /**
     * Edit own password. Also, include in user lists.
     * */
    public static final String EditMyPassword = "editMyPassword";
    /**
     * View own message reach.
     */
    public static final String ViewReach = "viewReach";

}
