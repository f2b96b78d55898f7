/*
 * Lists every stored setting with the key string it is stored under and the type of value it
 * holds. klass is the value type, and secondaryClass is the element type for Set and List
 * settings. fromKey maps a base key back to its constant. _getKey builds the actual stored key,
 * and the two verify methods reject a caller asking for the wrong type by throwing
 * IllegalArgumentException. Changing a key string changes both what _getKey returns and what
 * fromKey matches.
 */
package net.dorrilin.common;

import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public enum Setting
{
	// @formatter:off
	AdminAppAutoLogout					( "admin_app_auto_logout", Boolean.class ),
	/**
	 * JSONObject and JSONArray settings hold whole JSON structures, with no secondary class.
	 */
	AdvertisementFrequencies			( "advertisement_frequencies", JSONObject.class ),
	AdvertisementTicksLeftOnPage		( "advertisement_ticks_left_on_page", Integer.class ),
	AdvertisementTicksUntilNextAd		( "advertisement_ticks_until_next_ad", Integer.class ),
	AlertTriggers						( "alert_triggers", JSONArray.class ),
	AlertTriggersNeedUpdating			( "alert_triggers_need_updating", Boolean.class ),
	AppAutoLoggedOut					( "app_auto_logged_out", Boolean.class ),
	/**
	 * Held as a DateTime, unlike LastHomeInfoRequestDateTime, which holds a String.
	 */
	AppLastUseTime						( "app_last_use_time", DateTime.class ),
	AppVersion							( "app_version", String.class ),
	AssignmentsReverseSort				( "assignments_reverse_sort", Boolean.class ),
	AuthToken							( "auth_token", String.class ),
	BatchBlackoutDuration				( "batch_blackout_duration", Integer.class ),
	BatchBlackoutStartTime				( "batch_blackout_start_time", String.class ),
	BatchDefaultLanguage				( "batch_default_language", String.class ),
	BatchIgnoreBlackoutEnabled			( "batch_ignore_blackout_enabled", Boolean.class ),
	BatchLanguages						( "batch_languages", JSONArray.class ),
	BatchPermissions					( "batch_permissions", JSONObject.class ),
	BatchPriorities						( "batch_priorities", JSONArray.class ),
	/**
	 * V settings get an object appended by _getKey: BusinessTagV with 12 gives "business_tag_12".
	 */
	BusinessTagV						( "business_tag_", String.class ),
	BusinessTypes						( "business_types", JSONObject.class ),
	BusinessesTagsV						( "businesses_tags_", JSONArray.class ),
	BusinessesV							( "businesses_", JSONArray.class ),
	ButtonTitleV						( "button_title_", String.class ),
	/**
	 * Set or List settings pass a third argument, their element class, which _verifySecondaryClass
	 * checks.
	 */
	CafeteriaMenusSelected				( "cafeteria_menus_selected", Set.class, Integer.class ),
	CalendarColorIndex					( "calendar_color_index", Integer.class ),
	/**
	 * This V key has no trailing underscore, so a suffix is joined directly: "_CAFETERIA" gives
	 * "calendar_default_view_native_CAFETERIA".
	 */
	CalendarDefaultViewNativeV			( "calendar_default_view_native", Boolean.class ),
	CalendarEventLabelsAccounts			( "calendar_event_labels_accounts", String.class ),
	CalendarEventLabelsDocuments		( "calendar_event_labels_documents", String.class ),
	CalendarNativeListViewV				( "calendar_native_list_view", Boolean.class ),
	CalendarTracks						( "calendar_tracks", JSONArray.class ),
	CalendarV							( "calendar_", DateTime.class ),
	CalendarsSelectedNativeV			( "calendars_selected_native", Set.class, Integer.class ),
	CalendarsWebSelectedV				( "calendars_web_selected", Integer.class ),
	CommunityAppRequireLogin			( "community_app_require_login", Boolean.class ),
	DeveloperMode						( "developer_mode", Boolean.class ),
	/**
	 * Declared as List rather than Set, so callers must verify with List.class.
	 */
	DirectoryRecentStaff				( "directory_recent_staff", List.class, Integer.class ),
	FacebookLogin						( "facebook_login", Boolean.class ),
	FlyerOrgIDs							( "flyer_org_i_ds", Set.class, Integer.class ),
	GcmToken							( "gcm_token", String.class ),
	GoogleLogin							( "google_login", Boolean.class ),
	GroupEventsByTime					( "group_events_by_time", Boolean.class ),
	HasEula								( "has_eula", Boolean.class ),
	InboxFollowing						( "inbox_following", Set.class, Integer.class ),
	IsBadgeCount						( "is_badge_count", Boolean.class ),
	IsOTPRequest						( "is_otp_request", Boolean.class ),
	IsOTPRequestTask					( "is_otp_request_task", Boolean.class ),
	IsResendOTP							( "is_resend_otp", Boolean.class ),
	LastHomeInfoRequestDateTime			( "last_home_info_request_date_time", String.class ),
	LastResourcesOrgID					( "last_resources_org_id", Integer.class ),
	Locale								( "locale", String.class ),
	LoginEnabled						( "login_enabled", Boolean.class ),
	LoginField							( "login_field", String.class ),
	LoginHelpText						( "login_help_text", String.class ),
	LoginID								( "login_id", String.class ),
	LoginOrganization					( "login_organization", Integer.class ),
	Market								( "market", String.class ),
	MarketplaceOrgIDs					( "marketplace_org_i_ds", Set.class, Integer.class ),
	MarqueeEntryIDs						( "marquee_entry_i_ds", List.class, Integer.class ),
	MediaSourcesSelected				( "media_sources_selected", Set.class, Integer.class ),
	MyAccountID							( "my_account_id", Integer.class ),
	/**
	 * Its elements are Strings, unlike most collection settings, which hold Integers.
	 */
	MyEvents							( "my_events", Set.class, String.class ),
	MyEventsEnabled						( "my_events_enabled", Boolean.class ),
	MyOrgs								( "my_orgs", Set.class, Integer.class ),
	NativeCalendarsV					( "native_calendars", Boolean.class ),
	NewsEntries							( "news_entries", List.class, Integer.class ),
	NewsSelected						( "news_selected", Set.class, Integer.class ),
	NotificationCache					( "notification_cache", JSONObject.class ),
	OrgLabel							( "org_label", String.class ),
	OrgLabelPlural						( "org_label_plural", String.class ),
	OrgName								( "org_name", String.class ),
	OrgsWithCafeteriaMenus				( "orgs_with_cafeteria_menus", List.class, Integer.class ),
	OrgsWithCalendarsV					( "orgs_with_calendars", List.class, Integer.class ),
	OrgsWithChangeStatusPermission		( "orgs_with_change_status_permission", List.class, Integer.class ),
	OrgsWithManageSocialMediaPermission	( "orgs_with_manage_social_media_permission", List.class, Integer.class ),
	OrgsWithMediaSources				( "orgs_with_media_sources", List.class, Integer.class ),
	OrgsWithNews						( "orgs_with_news", List.class, Integer.class ),
	/**
	 * This key is camelCase, unlike the snake_case keys around it, and fromKey only matches the
	 * exact spelling.
	 */
	OrgsWithResources					( "orgsWithResources", List.class, Integer.class ),
	OrgsWithSendPermission				( "orgs_with_send_permission", List.class, Integer.class ),
	OrgsWithSports						( "orgs_with_sports", List.class, Integer.class ),
	/**
	 * Holds an Integer, while AdminAppAutoLogout holds a Boolean.
	 */
	OverriddenAdminAppAutoLogout		( "overridden_admin_app_auto_logout", Integer.class ),
	OverriddenStaleThreshold			( "overridden_stale_threshold", Integer.class ),
	PasscodeAuthToken					( "passcode_auth_token", String.class ),
	Permissions							( "permissions", JSONObject.class ),
	PermissionsAdded					( "permissions_added", Boolean.class ),
	PersonID							( "person_id", Integer.class ),
	ProtectedSourceTypes				( "protected_source_types", List.class, String.class ),
	PublicInfoEnabled					( "public_info_enabled", Boolean.class ),
	ReachBadgeCount						( "reach_badge_count", Integer.class ),
	ReachDomainUrl						( "reach_domain_url", String.class ),
	RequestedHomeInfoAfterLoggingIn		( "requested_home_info_after_logging_in", Boolean.class ),
	ReturnSelectedSources				( "return_selected_sources", Boolean.class ),
	RoleTypes							( "role_types", List.class, String.class ),
	SamlEnabledAdmin					( "saml_enabled_admin", Boolean.class ),
	SamlEnabledCommunity				( "saml_enabled_community", Boolean.class ),
	SamlSsoLabel						( "saml_sso_label", String.class ),
	SelectedLanguageID					( "selected_language_id", String.class ),
	SelectedLanguageName				( "selected_language_name", String.class ),
	SendMessageAlert					( "send_message_alert", Boolean.class ),
	SetupWizardShown					( "setup_wizard_shown", Boolean.class ),
	SharePopupLaunchCount				( "share_popup_launch_count", Integer.class ),
	SharePopupShown						( "share_popup_shown", Boolean.class ),
	ShowForgotPassword					( "show_forgot_password", Boolean.class ),
	SingleBusinessTypeID				( "single_business_type_id", Integer.class ),
	SportsEntries						( "sports_entries", List.class, Integer.class ),
	/**
	 * The upper-case prefix is part of the key and matching is case-sensitive.
	 */
	SportsScoreOrgs						( "SPORTSCORE_orgs", List.class, Integer.class ),
	SportsScoreRecent					( "SPORTSCORE_recent", List.class, Integer.class ),
	SportsSelected						( "sports_selected", Set.class, Integer.class ),
	Super								( "super", Boolean.class ),
	SuperBio							( "super_bio", Boolean.class ),
	SuperEntries						( "super_entries", List.class, Integer.class ),
	SuperSelected						( "super_selected", Set.class, Integer.class ),
	Timezone							( "timezone", String.class ),
	TipCategories						( "tip_categories", List.class, String.class ),
	TipLineAlertText					( "tip_line_alert_text", String.class ),
	TipLineAnonymous					( "tip_line_anonymous", Boolean.class ),
	TipLineDefaultAnonymous				( "tip_line_default_anonymous", Boolean.class ),
	TipLineEmail						( "tip_line_email", String.class ),
	TipLineForceIdentity				( "tip_line_force_identity", Boolean.class ),
	TipLineName							( "tip_line_name", String.class ),
	TipLineOrganization					( "tip_line_organization", Integer.class ),
	TipLinePhone						( "tip_line_phone", String.class ),
	TipLinePlaceholder					( "tip_line_placeholder", String.class ),
	TipLineShow911Alert					( "tip_line_show_911_alert", Boolean.class ),
	TipLineShowOrgSelection				( "tip_line_show_org_selection", Boolean.class ),
	TracksEventsV						( "tracks_events_", JSONObject.class ),
	TranslationLanguages				( "translation_languages", JSONArray.class ),
	ValidAddressLocations				( "valid_address_locations", JSONArray.class ),
	ValidEmailAddressLocations			( "valid_email_address_locations", JSONArray.class ),
	ValidPhoneLengths					( "valid_phone_lengths", JSONArray.class ),
	ValidPhoneNumberLocations			( "valid_phone_number_locations", JSONArray.class ),
	VirtualHost							( "virtual_host", String.class ),
	WebCalendarsMultipleV				( "web_calendars_multiple", Boolean.class ),
	WebCalendarsV						( "web_calendars", Boolean.class ),
	/**
	 * The semicolon ends the constant list; constants added after it will not compile.
	 */
	WebRecentV							( "web_recent", List.class, Integer.class );
	// @formatter:on

	// region Fields/Public
	public final String key;
	/**
	 * Compared by exact equality, so a subclass such as HashSet.class does not match Set.class.
	 */
	public final Class<?> klass;
	/**
	 * It is null for every constant built through the two-argument constructor.
	 */
	public final Class<?> secondaryClass;
	// endregion

	// region Constructors/Private
	private Setting( String key, Class<?> klass )
	{
		// A scalar setting has no element type.
		this( key, klass, null );
	}

	private Setting( String key, Class<?> klass, Class<?> secondaryClass )
	{
		this.key = key;
		this.klass = klass;
		this.secondaryClass = secondaryClass;
	}
	// endregion

	// region Methods/Public Static
	public static Setting fromKey( String key )
	{
		// This is a linear scan over a freshly copied values() array on every call.
		for( Setting setting : values() )
		{
			// A null key matches nothing, because every constant's key is a non-null literal, so
			// it ends in the exception below.
			if( setting.key.equals( key ) )
				return setting;
		}
		// Only base keys resolve; a composite key such as "business_tag_12" is rejected here.
		throw new IllegalArgumentException( "Unknown setting key: " + key );
	}
	// endregion

	// region Methods/Package
	/**
	 * The stored key: the setting's key, followed by the object for the V settings (an id, a name or a suffix like "_CAFETERIA").
	 */
	String _getKey( Object object )
	{
		// With a null object the bare key is returned: CalendarV with "7" gives "calendar_7", and
		// with null gives "calendar_".
		return object == null ? key : key + object;
	}

	void _verifyClass( Class<?> klass )
	{
		// Locale.US keeps the message format independent of the device locale.
		if( !this.klass.equals( klass ) )
			throw new IllegalArgumentException( String.format( java.util.Locale.US, "Setting %s holds %s, not %s", name(), this.klass.getSimpleName(), klass.getSimpleName() ) );
	}

	void _verifySecondaryClass( Class<?> secondaryClass )
	{
		// A scalar setting always fails this check. For MyEvents with Integer.class the message
		// reads "Setting MyEvents holds elements of String, not Integer".
		if( this.secondaryClass == null || !this.secondaryClass.equals( secondaryClass ) )
			throw new IllegalArgumentException( String.format( java.util.Locale.US, "Setting %s holds elements of %s, not %s", name(), this.secondaryClass == null ? "no class" : this.secondaryClass.getSimpleName(), secondaryClass.getSimpleName() ) );
	}
	// endregion
}
