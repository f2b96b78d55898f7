package com.melnofen.community.fsusd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.dorrilin.common.AccountInfo;
import net.dorrilin.common.CustomLink;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.Link;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.model.Relationship;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.widget.HomeScreenButton;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;


public class HomeScreen extends PLActivity implements View.OnClickListener {

	private static final int SPORTS_PAGE_REQUEST_CODE = 1;

	private ViewGroup buttons;
	private Account myAccount;
	private JSONObject homeInfo = new JSONObject();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
				case "BROADCAST_LOG_OUT":
					logOut();
					break;
				case "BROADCAST_CHANGE_DISTRICT":
					PLUtil.changeDistrict(HomeScreen.this);
					break;
				case "BROADCAST_COMMUNITY_REACH_UPDATED":
					showButtons();
					break;
				default:
					recreate();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_screen);
		setTitle(PLUtil.getOrgName());
		buttons = findViewById(R.id.buttons);
		for (String action : new String[]{"BROADCAST_LOG_OUT", "BROADCAST_CHANGE_DISTRICT", "PL_LOCALE_CHANGE", "BROADCAST_LOG_IN", "BROADCAST_COMMUNITY_REACH_UPDATED"}) {
			PLUtil.registerReceiver(receiver, action);
		}
		if (!SettingsManager.getBoolean(Setting.SetupWizardShown, false)) {
			SettingsManager.setBoolean(Setting.SetupWizardShown, true);
			startActivity(new Intent(this, SetupWizard.class));
		}
		handleLaunchActivity(getIntent());
		// the screens it opens read the district's organizations from the database (the tip line's default, calendars, sources)
		Organization.loadOrganizationsWithCompletion("HomeScreen", this);
		try {
			homeInfo = new JSONObject(FileUtils.readFileToString(getFileStreamPath("home_screen.json"), "UTF-8"));
		} catch (Exception ignored) {
		}
		showButtons();
		Api.HomeScreenInfoGet(new VolleyListener<JSONObject>(this) {
			@Override
			public void onResponse(JSONObject response) {
				super.onResponse(response);
				homeInfo = response;
				storeHomeInfo(response);
				showButtons();
			}
		});
		if (PLUtil.isLoggedIn()) {
			Account.loadAccountWithCompletion(PLUtil.getMyAccountID(), new PLUtil.Callback<Account>() {
				@Override
				public void onSuccess(Account account) {
					myAccount = account;
					showButtons();
				}
			});
			loadReachBadgeCount();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		showButtons(); // the calendar button opens the view the user switched to
		loadReachBadgeCount();
	}

	/** Asks the Reach host for the user's unread count; the request takes the Reach headers when it is built. */
	private void loadReachBadgeCount() {
		if (!PLUtil.isLoggedIn() || !PLUtil.validateString(PLUtil.getReachDomainUrl())) return;
		PLUtil.setBadgeCountUpdate(true);
		Api.getBadgeCount(String.valueOf(PLUtil.getMyAccountID()), new VolleyListener<JSONObject>(this) {
			@Override
			public void onResponse(JSONObject response) {
				super.onResponse(response);
				PLUtil.setReachBadgeCount(response.optInt("unreadCount"));
				showButtons();
			}
		});
		PLUtil.setBadgeCountUpdate(false);
	}

	@Override
	protected void onDestroy() {
		Organization.cancelOrgLoadedCallback("HomeScreen");
		PLUtil.unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleLaunchActivity(intent);
	}

	private void handleLaunchActivity(Intent intent) {
		if ("Resources".equals(intent.getStringExtra("launchActivity"))) {
			Intent resources = new Intent(this, Resources.class);
			resources.putExtras(intent);
			resources.removeExtra("launchActivity");
			startActivity(resources);
		}
	}

	/** Stores what the existing screens read from the district's home screen settings. */
	void storeHomeInfo(JSONObject info) {
		SettingsManager.setInteger(Setting.LoginOrganization, info.optInt("loginOrganization"));
		SettingsManager.setString(Setting.Timezone, info.optString("timezone"));
		SettingsManager.setString(Setting.LastHomeInfoRequestDateTime, info.optString("requestDateTime"));
		SettingsManager.setBoolean(Setting.RequestedHomeInfoAfterLoggingIn, PLUtil.isLoggedIn());
		JSONArray buttonInfo = info.optJSONArray("buttons");
		for (int i = 0; buttonInfo != null && i < buttonInfo.length(); i++) {
			SettingsManager.setStringV(Setting.ButtonTitleV, buttonInfo.optJSONObject(i).optString("type"), buttonInfo.optJSONObject(i).optString("title"));
		}
		SettingsManager.setJsonArray(Setting.CalendarTracks, info.optJSONArray("calendarTracks"));
		for (String category : new String[]{"DEFAULT", "CAFETERIA"}) {
			String key = "DEFAULT".equals(category) ? "" : "_CAFETERIA";
			SettingsManager.setBooleanV(Setting.NativeCalendarsV, key, info.optJSONObject("nativeCalendars").optBoolean(category));
			SettingsManager.setBooleanV(Setting.WebCalendarsV, key, info.optJSONObject("webCalendars").optBoolean(category));
			SettingsManager.setBooleanV(Setting.WebCalendarsMultipleV, key, info.optJSONObject("webCalendarsMultiple").optBoolean(category));
		}
		SettingsManager.setBoolean(Setting.MyEventsEnabled, info.optBoolean("myEventsEnabled"));
		SettingsManager.setBoolean(Setting.GroupEventsByTime, info.optBoolean("groupEventsByTime"));
		SettingsManager.setString(Setting.CalendarEventLabelsAccounts, info.optJSONObject("calendarEventLabels").optString("accounts"));
		SettingsManager.setString(Setting.CalendarEventLabelsDocuments, info.optJSONObject("calendarEventLabels").optString("documents"));
		SettingsManager.setStringList(Setting.ProtectedSourceTypes, PLUtil.stringListFromJSONArray(info.optJSONArray("protectedSourceTypes")));
		SettingsManager.setInteger(Setting.SingleBusinessTypeID, info.optInt("singleBusinessTypeID"));
		SettingsManager.setBoolean(Setting.Super, info.optBoolean("super"));
		SettingsManager.setBoolean(Setting.SuperBio, info.optBoolean("superBio"));
		SettingsManager.setIntegerSet(Setting.SuperSelected, new java.util.HashSet<>(PLUtil.integerListFromJSONArray(info.optJSONArray("superFeedIDs"))));
		SettingsManager.setStringList(Setting.TipCategories, PLUtil.stringListFromJSONArray(info.optJSONArray("tipCategories")));
		SettingsManager.setJsonArray(Setting.ValidPhoneLengths, info.optJSONArray("validPhoneLengths"));
		JSONObject tipLine = info.optJSONObject("tipLine");
		SettingsManager.setInteger(Setting.TipLineOrganization, tipLine.optInt("organizationID"));
		SettingsManager.setString(Setting.TipLineName, tipLine.optString("name"));
		SettingsManager.setString(Setting.TipLinePhone, tipLine.optString("phone"));
		SettingsManager.setString(Setting.TipLineEmail, tipLine.optString("email"));
		SettingsManager.setBoolean(Setting.TipLineAnonymous, tipLine.optBoolean("defaultAnonymous"));
		SettingsManager.setBoolean(Setting.TipLineDefaultAnonymous, tipLine.optBoolean("defaultAnonymous"));
		SettingsManager.setBoolean(Setting.TipLineForceIdentity, tipLine.optBoolean("forceIdentity"));
		SettingsManager.setBoolean(Setting.TipLineShowOrgSelection, tipLine.optBoolean("showOrgSelection"));
		SettingsManager.setBoolean(Setting.TipLineShow911Alert, tipLine.optBoolean("show911Alert"));
		SettingsManager.setString(Setting.TipLineAlertText, tipLine.optString("alertText"));
		SettingsManager.setString(Setting.TipLinePlaceholder, tipLine.optString("placeholder"));
	}

	private boolean hasButton(String type) {
		JSONArray buttonInfo = homeInfo.optJSONArray("buttons");
		for (int i = 0; buttonInfo != null && i < buttonInfo.length(); i++) {
			if (type.equals(buttonInfo.optJSONObject(i).optString("type"))) return true;
		}
		return false;
	}

	private void showButtons() {
		buttons.removeAllViews();
		if (PLUtil.isLoggedIn() || hasButton("INBOX")) addButton(title("INBOX", R.string.messages), R.drawable.ic_message_unread, Inbox.class, null);
		if (!PLUtil.isLoggedIn() && hasButton("MY_ACCOUNT")) {
			Bundle extras = new Bundle();
			extras.putBoolean("fromHomeScreen", true);
			addButton(title("MY_ACCOUNT", R.string.log_in), R.drawable.account_default, Login.class, extras);
		}
		if (PLUtil.isLoggedIn() && myAccount != null) {
			addAccountButton(myAccount.getId(), myAccount.getName());
			for (Relationship relationship : myAccount.getRelationships()) {
				if (relationship.getType() == Relationship.Type.STUDENT && relationship.isViewable()) {
					addAccountButton(relationship.getRelativeAccountID(), relationship.getRelativeName());
				}
			}
		}
		if (PLUtil.isLoggedIn() && PLUtil.validateString(PLUtil.getReachDomainUrl())) {
			addButton(title("REACH", R.string.reach), R.drawable.ic_message_unread, ReachParentActivity.class, null);
		}
		if (hasButton("NEWS")) addButton(title("NEWS", R.string.news), R.drawable.ic_rss, Mash.class, mash(1));
		if (hasButton("SPORTS")) addButton(title("SPORTS", R.string.sports), R.drawable.ic_rss, Mash.class, mash(2));
		if (hasButton("SUPER") && (SettingsManager.getBoolean(Setting.Super, false) || SettingsManager.getBoolean(Setting.SuperBio, false))) {
			addButton(title("SUPER", R.string.superintendent), R.drawable.ic_rss, SuperCorner.class, null);
		}
		if (hasButton("CALENDAR")) addCalendarButton("CALENDAR", "");
		if (hasButton("CAFETERIA")) addCalendarButton("CAFETERIA", "_CAFETERIA");
		if (hasButton("CALENDAR_TRACKS") && SettingsManager.getJsonArray(Setting.CalendarTracks) != null && SettingsManager.getJsonArray(Setting.CalendarTracks).length() > 0) {
			addButton(title("CALENDAR_TRACKS", R.string.calendar_tracks), R.drawable.ic_calendar, CalendarTracks.class, null);
		}
		if (hasButton("DIRECTORY")) {
			Bundle extras = new Bundle();
			extras.putInt("extraID", homeInfo.optInt("directoryID"));
			addButton(title("DIRECTORY", R.string.directory), R.drawable.account_default, Directory.class, extras);
		}
		if (hasButton("SCHOOL_FINDER")) addButton(title("SCHOOL_FINDER", R.string.school_finder), R.drawable.ic_locmark_blank_blue, SchoolFinder.class, null);
		if (hasButton("BUSINESSES")) addButton(title("BUSINESSES", R.string.places), R.drawable.organization_default, BusinessTypes.class, null);
		if (hasButton("RESOURCES")) {
			Bundle extras = new Bundle();
			extras.putInt(Resources.ORGANIZATION_ID_KEY, SettingsManager.getInteger(Setting.LastResourcesOrgID, 0));
			addButton(title("RESOURCES", R.string.resources), R.drawable.resourceicon_folder, Resources.class, extras);
		}
		if (hasButton("SPORTSCORE")) {
			Bundle extras = new Bundle();
			extras.putString("type", "SPORTSCORE");
			addButton(title("SPORTSCORE", R.string.sports_pages), R.drawable.link, SportsPageSelector.class, extras);
		}
		if (hasButton("TIP_LINE")) addButton(title("TIP_LINE", R.string.tip_line), R.drawable.ic_tipline, TipLine.class, null);
		addButton(title("SETTINGS", R.string.Settings), R.drawable.ic_menu_preferences, Settings.class, null);
	}

	private void addCalendarButton(String type, String category) {
		Bundle extras = new Bundle();
		extras.putString("calendarCategory", category);
		boolean nativeView = SettingsManager.getBooleanV(Setting.CalendarDefaultViewNativeV, category, SettingsManager.getBooleanV(Setting.NativeCalendarsV, category, true));
		addButton(title(type, R.string.calendar), R.drawable.ic_calendar, nativeView ? Calendar.class : CalendarWeb.class, extras);
	}

	private String title(String key, int defaultTitle) {
		return SettingsManager.getStringV(Setting.ButtonTitleV, key, getString(defaultTitle));
	}

	private static Bundle mash(int mashID) {
		Bundle extras = new Bundle();
		extras.putInt("mash", mashID);
		return extras;
	}

	private void addAccountButton(int accountID, String name) {
		Bundle extras = new Bundle();
		extras.putInt("accountID", accountID);
		addButton(name, R.drawable.account_default, AccountInfo.class, extras);
	}

	private void addButton(String label, int icon, Class target, Bundle extras) {
		HomeScreenButton.ButtonInfo info = new HomeScreenButton.ButtonInfo();
		info.mLabel = label;
		info.mIcon = icon;
		info.mTarget = target;
		info.mExtras = extras != null ? extras : new Bundle();
		HomeScreenButton button = (HomeScreenButton) LayoutInflater.from(this).inflate(R.layout.home_screen_button, buttons, false);
		button.setButtonInfo(info, this);
		button.setOnClickListener(this);
		buttons.addView(button);
	}

	@Override
	public void onClick(View v) {
		HomeScreenButton.ButtonInfo info = (HomeScreenButton.ButtonInfo) v.getTag();
		Intent intent = new Intent(this, info.mTarget);
		intent.putExtras(info.mExtras);
		intent.putExtra("title", info.mLabel);
		if (info.mTarget == SportsPageSelector.class) {
			startActivityForResult(intent, SPORTS_PAGE_REQUEST_CODE);
		} else {
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SPORTS_PAGE_REQUEST_CODE && resultCode > 0) {
			Link link = DatabaseUtil.queryForId(Link.class, resultCode);
			if (link != null) {
				Intent intent = new Intent(this, CustomLink.class);
				intent.putExtra("url", link.getUrl());
				intent.putExtra("title", link.getName());
				startActivity(intent);
			}
		}
	}

	private void logOut() {
		Api.GcmTokenLogout();
		PLUtil.setAuthToken(null);
		PLUtil.setMyAccountID(0);
		PLUtil.setReachDomainUrl("");
		PLUtil.setReachBadgeCount(0);
		PLUtil.clearUpdatedTime(PLUtil.Resource.ALERT_TRIGGERS);
		SettingsManager.delete(Setting.RequestedHomeInfoAfterLoggingIn);
		Intent intent = new Intent(this, PLUtil.isLoginForced() || !PLUtil.isPublicInfoEnabled() ? Login.class : HomeScreen.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}
}
