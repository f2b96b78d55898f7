/*
 * Builds a settings screen as a RecyclerView of typed rows and carries out what each row does.
 * onCreate picks the rows from the app flavour, the login state and whether the screen was opened
 * from the inbox. It then starts two background tasks, one for translation languages and one for
 * alert triggers, whose results update or insert rows through the adapter's id lookup. Taps are
 * routed by row id in onItemSelected to dialogs, other screens or alert updates. Alert changes
 * mutate the shared alertTriggers JSON objects in place, and UpdateTrigger saves them locally and
 * sends them to the server. The adapter keeps a map from row id to row beside its list, so every
 * insertion and removal must go through its overrides.
 */
package com.melnofen.community.fsusd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.innovattic.font.FontEditText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.UserDeliveryPreferences;
import net.dorrilin.common.util.Function;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends PLRecyclerViewActivity {
	
	/**
	 * Both links are built once, at class load, from the application package name; rateThisApp
	 * tries the market scheme first and uses the web link only when no activity handles it.
	 */
	private static final String MARKET_LINK = "market://details?id="+
			PLApplication.getContext().getPackageName();
	private static final String PLAY_STORE_LINK = "https://play.google.com/store/apps/details?id="+
			PLApplication.getContext().getPackageName();

	private SettingsAdapter adapter;
	/**
	 * Keyed by each trigger's "alertType". FetchAlertTriggers fills it in the background and the
	 * UI thread reads it afterwards. The JSON objects are edited in place, so UpdateTrigger
	 * serialises the current state when it writes every value.
	 */
	private Map<String,JSONObject> alertTriggers = new HashMap<>();
	/**
	 * Each entry holds "id" and "name" strings, in the order the dialog lists them. The list stays
	 * empty until FetchLanguages builds it, and changeLanguage takes an empty list to mean not
	 * loaded.
	 */
	private List<Map> languages = new ArrayList<>();
	/**
	 * Both task references are kept only so onDestroy can cancel them.
	 */
	private FetchLanguages fetchLanguages;
	private FetchAlertTriggers fetchTriggers;
	/**
	 * List position to scroll to after the alert message is acknowledged, and 0 means no scroll.
	 * For example, with public info and developer mode both on, two rows come before the alert
	 * heading, so this becomes 2.
	 */
	private int scrollToRow = 0;
	/**
	 * Counts taps on the version row; the fifth tap opens the hidden menu and resets it.
	 */
	private int versionTappedCount = 0;
	/**
	 * Share text for event notes, set only when at least one event has notes.
	 */
	private String notes;
	
	/**
	 * Asks for confirmation first; "no" leaves everything unchanged. This screen only closes, and
	 * the district change is left to whoever receives the broadcast.
	 */
	public void changeDistrict() {
		// Confirm the change
		PLUtil.getAlertDialogBuilder(this)
			.setTitle(R.string.are_you_sure)
			.setMessage(R.string.Are_you_sure_you_want_change_districts)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PLUtil.analyticsTrackEvent(Settings.this, "Change district");
					PLUtil.sendBroadcast("BROADCAST_CHANGE_DISTRICT");
					finish();
				}
			})
			.setNegativeButton(android.R.string.no, null)
			.show();
	}
	
	/**
	 * Shows the fetched languages as a list and saves the pick. Caches are cleared and the screen
	 * closed only when the picked id differs from the current one.
	 */
	public void changeLanguage() {
		// language list not retrieved yet?
		if (languages.size()==0) {
			CharSequence lang = getLanguageName();
			if (lang!=null && !lang.toString().equals(getString(R.string.loading)))
				PLUtil.getAlertDialogBuilder(this)
					.setMessage(R.string.error_occurred)
					.setPositiveButton(android.R.string.ok, null)
					.show();
			return;
		}

		// get current locale id
		final Locale curLocale = PLApplication.getContext().getResources().getConfiguration().locale;
		
		List<String> langNames = new ArrayList<>();
		for (Map lang:languages) {
			langNames.add((String)lang.get("name"));
		}
		PLUtil.getAlertDialogBuilder(this)
			.setTitle(getString(R.string.Select_language))
			.setItems(langNames.toArray(new String[langNames.size()]), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String curID = SettingsManager.getString(Setting.SelectedLanguageID, "");
					if (!PLUtil.validateString(curID))
						curID = curLocale.getLanguage();
					Map lang = languages.get(which);
					String id = (String)lang.get("id");
					SettingsManager.setString(Setting.SelectedLanguageID, id);
					SettingsManager.setString(Setting.SelectedLanguageName, (String)lang.get("name"));
					
					// language change? post -> ui needs change
					if (!curID.equals(id)) {
						// Updates the row and returns the new name, which doubles as the analytics
						// label.
						String type = setLanguageName();
						PLUtil.analyticsTrackEvent(Settings.this, "Auto translate", type);

						// clear event data cache so it can be re-requested in another language
						DatabaseUtil.clearDatabase();
						PLApplication.getContext().deleteFile("home_screen.json");
						PLUtil.clearUpdatedTimes();

						// since new language selected, don't use cached home screen
						SettingsManager.delete(Setting.LastHomeInfoRequestDateTime);
						SettingsManager.delete(Setting.MarqueeEntryIDs);
						SettingsManager.delete(Setting.RequestedHomeInfoAfterLoggingIn);
						SettingsManager.setBoolean(Setting.ReturnSelectedSources, true);
						PLUtil.sendBroadcast("PL_LOCALE_CHANGE");
						finish();
					}
				}
			})
			.setNegativeButton(getString(R.string.cancel), null)
			.create()
			.show();
	}
		
	/**
	 * Display the alert settings in the list after they have been
	 * retrieved
	 */
	public void displayAlertSettings() {
		// might have been removed or header not present
		int id = adapter.indexOfId(R.id.heading_alerts);
		
		// Counts alert types shown, plus the delivery preferences row; threshold rows are not
		// counted.
		int count = 0;
		// show edit delivery preferences if permission is present
		if (PLUtil.isLoggedIn() && PLUtil.checkPermission("editMyDeliveryPreferences")) {
			adapter.add(id + 1, SettingRow.textRow(R.id.edit_delivery_preferences, getString(R.string.edit_delivery_preferences)));
			id++;
			count++;
		}
		JSONObject alert;
		
		// attendance
		if ((alert = alertTriggers.get("Attendance")) != null) {
			adapter.add(id + 1, SettingRow.checkboxRow(R.id.alert_attendance, getString(R.string.Attendance), alert.optBoolean("mobile")));
			id++;
			count++;
		}

		// missing assignments
		if ((alert = alertTriggers.get("MissingAssignment")) != null) {
			adapter.add(id + 1, SettingRow.checkboxRow(R.id.alert_missing_assignment, getString(R.string.Missing_Assignments), alert.optBoolean("mobile")));
			id++;
			count++;
		}
		
		// class grade dropped
		if ((alert = alertTriggers.get("ClassGradeDropped")) != null) {
			// A threshold row goes directly below its checkbox only while the alert is on.
			// toggleAlertUpdate later adds or removes it to match.
			boolean mobileOn = alert.optBoolean("mobile");	
			adapter.add(id + 1, SettingRow.checkboxRow(R.id.alert_class_grade_dropped, getString(R.string.Class_grade_drop), mobileOn));
			id++;
			if (mobileOn) {
				adapter.add(id + 1, getAlertThresholdRow("ClassGradeDropped"));
				id++;
			}
			count++;
		}

		// low score
		if ((alert = alertTriggers.get("LowAssignmentScore")) != null) {
			boolean mobileOn = alert.optBoolean("mobile");
			adapter.add(id + 1, SettingRow.checkboxRow(R.id.alert_low_score, getString(R.string.Low_score), mobileOn));
			id++;
			if (mobileOn) {
				adapter.add(id + 1, getAlertThresholdRow("LowAssignmentScore"));
				id++;
			}
			count++;
		}
		
		// class grade updated
		if ((alert = alertTriggers.get("ClassGradeUpdate")) != null) {
			adapter.add(id + 1, SettingRow.checkboxRow(R.id.alert_class_grade_update, getString(R.string.Class_grade_update), alert.optBoolean("mobile")));
			id++;
			count++;
		}

		// assignment graded
		if ((alert = alertTriggers.get("AssignmentGraded")) != null) {
			adapter.add(id + 1, SettingRow.checkboxRow(R.id.alert_assignment_graded, getString(R.string.Assignment_graded), alert.optBoolean("mobile")));
			id++;
			count++;
		}
		
		// cafeteria balance
		if ((alert = alertTriggers.get("CafeteriaBalance")) != null) {
			boolean mobileOn = alert.optBoolean("mobile");
			adapter.add(id + 1, SettingRow.checkboxRow(R.id.alert_cafeteria_balance, getString(R.string.Cafeteria_balance), mobileOn));
			id++;
			if (mobileOn) {
				adapter.add(id + 1, getAlertThresholdRow("CafeteriaBalance"));
				id++;
			}
			count++;
		}
		
		// reach alerts
		if ((alert = alertTriggers.get("ReachNotification")) != null) {
			// Moves the cursor before inserting, which lands on the same position as the id + 1
			// pattern above. Its threshold row goes just after, and no later insertion depends on
			// the cursor.
			id++;
			adapter.add(id, SettingRow.checkboxRow(R.id.alert_two_way_communication, getString(R.string.Two_Way_Communication), alert.optBoolean("mobile")));
			if (alert.optBoolean("mobile")) {
				// get threshold
				adapter.add(id + 1, getAlertThresholdRow("ReachNotification"));
			}
			count++;
		}
		
		// remove the heading if no alerts available
		if (count == 0) {
			adapter.removeRowById(R.id.heading_alerts);
		}
	}
	
	/**
	 * Opens the delivery preferences screen for the signed-in user's own account.
	 */
	public void editDeliverySettings() {
		Intent i = new Intent(this, UserDeliveryPreferences.class);
		i.putExtra("accountID", PLUtil.getMyAccountID());
		startActivity(i);
	}
	
	/**
	 * Opened from the inbox, the source picker is limited to notification sources; otherwise every
	 * SourceType value is passed.
	 */
	public void followSchools() {
		Intent i = new Intent(this, SourceSelection.class);
		// if from inbox, show only notification sources
		if (getIntent().hasExtra("fromInbox"))
			i.putStringArrayListExtra("types", PLUtil.enumNames(new SourceSelection.SourceType[] {
				SourceSelection.SourceType.NOTIFICATIONS
			}));
		else
			i.putStringArrayListExtra("types", PLUtil.enumNames(SourceSelection.SourceType.class));
		i.putExtra("title", getString(R.string.Follow_placeholder, PLUtil.getOrgLabel(true).toLowerCase()));
		startActivity(i);
	}	
	
	/**
	 * Builds the threshold row whose id onItemSelected routes to that type's picker. The display
	 * value is formatted per type: a stored "70" shows as "70%" for low score and as "$70" for
	 * cafeteria balance, while class grade shows the raw value. Returns null for an unknown or
	 * unloaded type.
	 */
	private SettingRow getAlertThresholdRow(String alertType) {
		JSONObject alert = alertTriggers.get(alertType);
		if (alert == null) return null;
		
		switch (alertType) {
		case "ClassGradeDropped":
			return SettingRow.thresholdRow(R.id.alert_threshold_cgd, getString(R.string.Grade_drops_below), alert.optString("threshold"));
		case "LowAssignmentScore":
			return SettingRow.thresholdRow(R.id.alert_threshold_ls, getString(R.string.Assignment_score_below), alert.optString("threshold")+"%");
		case "CafeteriaBalance":
			return SettingRow.thresholdRow(R.id.alert_threshold_cb, getString(R.string.Balance_drops_below), "$"+alert.optString("threshold"));
		case "ReachNotification":
			return SettingRow.thresholdRow(R.id.alert_threshold_twc, getString(R.string.Settings_All), "");
		}
		return null;
	}

	/**
	 * Reads the translation row's current detail text. Returns null when that row was never added,
	 * as in the parent app or when opened from the inbox.
	 */
	public CharSequence getLanguageName() {
		SettingRow row = adapter.getRowById(R.id.translation);
		if (row != null)
			return row.getDetailText();
		return null;
	}

	/**
	 * The broadcast carries out the logout; this screen only confirms and closes.
	 */
	public void logout() {
		PLUtil.getAlertDialogBuilder(this)
			.setTitle(R.string.are_you_sure)
			.setMessage(R.string.Are_you_sure_you_want_to_log_out)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PLUtil.analyticsTrackEvent(Settings.this, "Log out");
					PLUtil.sendBroadcast("BROADCAST_LOG_OUT");
					finish();
				}
			})
			.setNegativeButton(android.R.string.no, null)
			.show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showLoading(true);
		
		// When opened from the inbox, the language, misc, logout, notes, rating, sharing and
		// version rows are all left out.
		boolean fromInbox = getIntent().hasExtra("fromInbox");
		
		// The parent app skips follow, setup wizard, alerts and languages here. Below, it also
		// skips the network check and both fetches.
		boolean ppApp = PLUtil.isParentApp();

		// Build the settings rows programmatically
		List<SettingRow> items = new ArrayList<>();

    // Follow schools and setup wizard not in the parent app
    if (!ppApp) {
      // Only if pub portal enabled
      if (PLUtil.isPublicInfoEnabled()) {
        items.add(SettingRow.textRow(R.id.follow_schools, getString(R.string.Follow_placeholder, PLUtil.getOrgLabel(true).toLowerCase())));
      }

      if (PLUtil.isDeveloperMode())
        items.add(SettingRow.textRow(R.id.setup_wizard, getString(R.string.Setup_Wizard)));

      // Items only for logged in users
      if (PLUtil.isLoggedIn()) {
        if (getIntent().hasExtra("alertMessage")) {
          // Taken before the alert heading is added, so it points at the heading.
          scrollToRow = items.size();
          PLUtil.getAlertDialogBuilder(this)
            .setMessage(getIntent().getStringExtra("alertMessage"))
            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // scroll to the alerts, then notify the adapter
                if (scrollToRow != 0) {
                  listView.smoothScrollToPosition(scrollToRow);
                  adapter.notifyDataSetChanged();
                }
              }
            })
            .show();
        }
        items.add(SettingRow.headerRow(R.id.heading_alerts, getString(R.string.Alerts)));
        // Placeholder that FetchAlertTriggers removes before adding the alert rows or an error
        // row.
        items.add(SettingRow.loadingRow(R.id.loading, getString(R.string.loading)));
      }
    }
		
		if (!fromInbox) {
      // Select languages not in the parent app
      if (!ppApp) {
        items.add(SettingRow.headerRow(R.id.heading_translation, getString(R.string.Auto_translate)));
        items.add(SettingRow.detailRow(R.id.translation, getString(R.string.Select_language), ""));

        // Misc heading not in the parent app
        items.add(SettingRow.headerRow(R.id.heading_misc, getString(R.string.misc)));
      }
			if (PLUtil.isLoggedIn())
				items.add(SettingRow.detailRow(R.id.logout, getString(R.string.Log_out), PLUtil.getLoginID()));
			// Change district not in branded app
			if (!PLUtil.isBranded())
				items.add(SettingRow.textRow(R.id.change_district, getString(R.string.change_district)));
			
			// show send notes menu if an event has notes
			int noteCount = PLUtil.getEventNotesCount();
			// The notes row and its share text exist only when there is at least one note.
			if (noteCount>0) {
				notes = PLUtil.getEventNotesShareString();
				items.add(SettingRow.detailRow(R.id.notes, getString(R.string.Send_my_event_notes), getString(R.string.placeholder_notes, noteCount )));
			}
			
			items.add(SettingRow.textDrawableRow(R.id.rate_app, getString(R.string.Rate_this_app), R.drawable.star_bar));
			items.add(SettingRow.textDrawableRow(R.id.share_app, getString(R.string.Share_this_app), R.drawable.ic_menu_share_dark));
			items.add(SettingRow.textDrawableRow(R.id.manage_app, getString(R.string.Manage_App), R.drawable.ic_menu_edit_dark));
			items.add(SettingRow.textDrawableRow(R.id.manage_app_push, getString(R.string.MENU_SETTINGS_TITLE_PUSHNOTIFICATIONS), R.drawable.ic_menu_push_dark));
			
			// Tapping this row five times opens the hidden menu in versionTapped.
			items.add(SettingRow.versionRow(R.id.version, PLUtil.getFormattedVersionString()));
		}

		// The adapter must exist before setLanguageName and the tasks run, because both look rows
		// up through it.
		adapter = new SettingsAdapter(items);
		setAdapter(adapter);

		showLoading(false);

    if (!ppApp) {
      // settings need a network connection
      if (!PLUtil.isNetworkOn()) {
        Dialog dialog = PLUtil.getAlertDialogBuilder(this)
          .setTitle(R.string.error)
          .setMessage(getString(R.string.settings_not_available_without_internet))
          .setNeutralButton(R.string.ok, null)
          .show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

          @Override
          public void onDismiss(DialogInterface dialog) {
            finish();
          }

        });
      }

      // Shows the stored or device language name straight away, before the language list arrives.
      setLanguageName();
      PLUtil.executePooledAsyncTask(fetchLanguages = new FetchLanguages());

      // load alert triggers
      if (PLUtil.isLoggedIn())
        PLUtil.executePooledAsyncTask(fetchTriggers = new FetchAlertTriggers());
    }
	}

	@Override
	protected void onDestroy() {
		// cancel(false) does not interrupt work already running. AsyncTask then calls onCancelled
		// instead of onPostExecute, so no adapter updates happen after destruction.
		if (fetchTriggers != null) fetchTriggers.cancel(false);
		if (fetchLanguages != null) fetchLanguages.cancel(false);
		super.onDestroy();
	}
	
	@Override
	public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, long id) {
    // Routing by row id rather than position keeps taps correct after rows are inserted or
    // removed. The third argument of toggleAlertUpdate is that alert's threshold row id, or 0 when
    // it has none.
    SettingRow row = adapter.getRow(position);
	switch (row.getId()) {
	case R.id.alert_attendance:
		toggleAlertUpdate(R.id.alert_attendance, "Attendance", 0);
		break;
	case R.id.alert_missing_assignment:
		toggleAlertUpdate(R.id.alert_missing_assignment, "MissingAssignment", 0);
		break;
	case R.id.alert_class_grade_dropped:
		toggleAlertUpdate(R.id.alert_class_grade_dropped, "ClassGradeDropped", R.id.alert_threshold_cgd);
		break;
	case R.id.alert_class_grade_update:
		toggleAlertUpdate(R.id.alert_class_grade_update, "ClassGradeUpdate", 0);
		break;
	case R.id.alert_assignment_graded:
		toggleAlertUpdate(R.id.alert_assignment_graded, "AssignmentGraded", 0);
		break;
	case R.id.alert_threshold_cgd:
		setClassGradeDropThreshold();
		break;
	case R.id.alert_low_score:
		toggleAlertUpdate(R.id.alert_low_score, "LowAssignmentScore", R.id.alert_threshold_ls);
		break;
	case R.id.alert_threshold_ls:
		setLowScoreThreshold();
		break;
	case R.id.alert_cafeteria_balance:
		toggleAlertUpdate(R.id.alert_cafeteria_balance, "CafeteriaBalance", R.id.alert_threshold_cb);
		break;
	case R.id.alert_threshold_cb:
		setCafeteriaBalanceThreshold();
		break;
	case R.id.alert_two_way_communication:
		toggleAlertUpdate(R.id.alert_two_way_communication, "ReachNotification", R.id.alert_threshold_twc);
		break;
	case R.id.edit_delivery_preferences:
		editDeliverySettings();
		break;
	case R.id.notes:
		sendNotes();
		break;
	case R.id.change_district:
		changeDistrict();
		break;
	case R.id.follow_schools:
		followSchools();
		break;
	case R.id.logout:
		logout();
		break;
	case R.id.translation:
		changeLanguage();
		break;
	case R.id.share_app:
		shareThisApp();
		break;
	case R.id.manage_app:
		openDeviceSettings();
		break;
	case R.id.manage_app_push:
		manageAppPush();
		break;
	case R.id.rate_app:
		rateThisApp();
		break;
	case R.id.version:
		versionTapped();
		break;
	case R.id.setup_wizard:
		startSetupWizard();
		break;
	default:
		break;
	}
	}

	/**
	 * Opens the system app-details screen for this package through its intent action string.
	 */
	public void openDeviceSettings() {
		String packageName = PLApplication.getContext().getPackageName();
   	 	Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
   	 	i.setData(Uri.parse("package:"+packageName));
        startActivity(i);
	}
	
	/**
	 * Opens the in-app push notification settings screen.
	 */
	public void manageAppPush() {
		String packageName = PLApplication.getContext().getPackageName();
		Intent i = new Intent(Settings.this,PushNotificationDetailsActivity.class);
		startActivity(i);
	}
	
	/**
	 * A device without a market-scheme handler throws ActivityNotFoundException, which routes the
	 * user to the browser link.
	 */
	public void rateThisApp() {
		PLUtil.analyticsTrackEvent(this, "Rate this app");
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_LINK)));
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_LINK)));
		}
	}

	/**
	 * Shows the choices as a list. On a pick, the row shows the label as listed, the trigger
	 * stores the value returned by thresholdFunc, and UpdateTrigger runs even if the JSON write
	 * failed. For example, picking "$5" shows "$5" but stores "5". The row is updated before the
	 * value is stripped, which is why it keeps the symbol.
	 */
	public void selectAlertThreshold(final JSONObject trigger, int titleResID, String[] items, final int thresholdResID,
			final Function<String,String> thresholdFunc) {
		PLUtil.getAlertDialogBuilder(this)
			.setTitle(titleResID)
			.setNegativeButton(android.R.string.cancel, null)
			.setItems(items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						String newThreshold = items[which];
						setThreshold(thresholdResID, newThreshold);
						if (thresholdFunc != null)
							newThreshold = thresholdFunc.apply(newThreshold);
						trigger.put("threshold", newThreshold);
					} catch (JSONException e) {
						PLLog.error("Error saving threshold", e);
					}
					PLUtil.execute(new UpdateTrigger(trigger));
				}
			})
			.show();
	}

	/**
	 * Shares the note text as plain text through a chooser.
	 */
	public void sendNotes() {
		PLUtil.analyticsTrackEvent(this, "Share notes");
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		// FLAG_ACTIVITY_NEW_DOCUMENT exists from API 21; older devices get
		// FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET instead.
		if (Build.VERSION.SDK_INT>=21)
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		else
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		i.putExtra(Intent.EXTRA_TEXT, notes);
		Intent intent = Intent.createChooser(i, getString(R.string.Send_using));
		startActivity(intent);
	}
	
	/**
	 * Offers fixed dollar amounts. The "$" is removed before storing, matching the way
	 * getAlertThresholdRow adds it back for display.
	 */
	public void setCafeteriaBalanceThreshold() {
		JSONObject trigger = alertTriggers.get("CafeteriaBalance");
		selectAlertThreshold(trigger,
				R.string.Balance_drops_below,
				new String[] {"$0", "$1", "$2", "$5", "$10", "$20"},
				R.id.alert_threshold_cb,
				new Function<String,String>() {
					@Override
					public String apply(String input) {
						if (input != null) {
							return input.replace("$", "");
						}
						return null;
					}
				});
	}
	
	/**
	 * The choices come from the trigger's own "thresholds" array and are stored unchanged, since
	 * no transform function is passed.
	 */
	public void setClassGradeDropThreshold() {
		JSONObject trigger = alertTriggers.get("ClassGradeDropped");
		List<String> values = PLUtil.stringListFromJSONArray(trigger.optJSONArray("thresholds"));
		selectAlertThreshold(trigger,
				R.string.threshold_grade,
				values.toArray(new String[values.size()]),
				R.id.alert_threshold_cgd, null);
	}

	/**
	 * Uses the stored language name, or else the device locale's display language. The row is
	 * updated only if present, but the name is returned either way for analytics.
	 */
	public String setLanguageName() {
		String name = SettingsManager.getString(Setting.SelectedLanguageName, "");
		if (name.length()==0)
			name = Locale.getDefault().getDisplayLanguage();
		int row = adapter.indexOfId(R.id.translation);
		if (row!=-1) {
			adapter.getRow(row).setDetailText(name);
			adapter.notifyItemChanged(row);
		}
		return name;
	}

	public void setLowScoreThreshold() {
		JSONObject trigger = alertTriggers.get("LowAssignmentScore");
		List<String> values = new ArrayList<>();
		// Builds 51 choices: i = 0 gives "100%" and i = 50 gives "50%".
		for (int i=0;i<=50;++i)
			values.add(String.valueOf(100-i)+"%");
		selectAlertThreshold(trigger,
				R.string.threshold_score,
				values.toArray(new String[values.size()]),
				R.id.alert_threshold_ls,
				new Function<String, String>() {
					@Override
					public String apply(String input) {
						// Removes the "%" so only the number is stored, for example "85%" becomes
						// "85".
						if (input != null)
							return input.replace("%", "");
						return null;
					}
				});
	}

	/**
	 * Sets the threshold for various alert triggers
	 */
	private void setThreshold(int thresholdResID, CharSequence threshold) {
		// Does nothing when no threshold row is present. SettingRow also ignores the value unless
		// the row has the THRESHOLD type.
		SettingRow row = adapter.getRowById(thresholdResID);
		if (row != null) {
			row.setThreshold(threshold);
			adapter.notifyItemChanged(adapter.indexOfId(thresholdResID));
		}
	}

	public void shareThisApp() {
		PLUtil.analyticsTrackEvent(this, "Share this app");
		// The share intent's content comes from PLUtil.createShareIntent; this method only wraps
		// it in a chooser.
		startActivity(Intent.createChooser(PLUtil.createShareIntent(this), getString(R.string.Share_using)));
	}

	public void startSetupWizard() {
		startActivity(new Intent(this, com.melnofen.community.fsusd.SetupWizard.class));
	}

	/**
	 * Saves alert changes after a toggle or threshold pick. It is given the single changed trigger
	 * but persists the whole map.
	 */
	private class UpdateTrigger implements Runnable {
		JSONObject trigger;
		public UpdateTrigger(JSONObject trigger) {
			this.trigger = trigger;
		}
		
		@Override
		public void run() {
			// update JSON array and write in settings manager
			JSONArray array = new JSONArray();
			// Every trigger in the map is written, not only the changed one, so the stored array
			// matches the current in-memory state that FetchAlertTriggers may load later.
			for (JSONObject alert:alertTriggers.values())
				array.put(alert);
			
			SettingsManager.setJsonArray(Setting.AlertTriggers, array);
			
			PLUtil.analyticsTrackEvent("Alert Settings - " + trigger.optString("shortDescription"), "Toggle alert " + (trigger.optBoolean("mobile")?"on":"off"));

      // update server
      Api.AlertTriggersPut(trigger.optString("alertType"), trigger.optBoolean("mobile"), 
          trigger.has("threshold") ? trigger.optString("threshold") : null, null);

		// For these two types, a second call also sends the ids of the inbox sources being
		// followed.
		if("NewMessage".equals(trigger.optString("alertType")) || "OrgStatusChange".equals(trigger.optString("alertType"))){
			Api.AlertTriggersPut(trigger.optString("alertType"), trigger.optBoolean("mobile"), 
		          null,PLUtil.newArrayList(SettingsManager.getIntegerSet(Setting.InboxFollowing)));
		}

		}
	}
	
	/**
	 * This updates one alert trigger
	 * @param rowId the TextView row id
	 * @param alertType the type of alert trigger
	 * @param thresholdRowID the id of the threshold row
	 * @return whether the alert is on
	 */
	public boolean toggleAlertUpdate(int rowId, String alertType, int thresholdRowID) {
		int id = adapter.indexOfId(rowId);
		SettingRow row = adapter.getRow(id);
		row.toggleChecked();
		adapter.notifyItemChanged(id);
		
		// update preferences
		JSONObject alert = alertTriggers.get(alertType);
		// The new state is the inverse of the stored flag, and a missing flag counts as off.
		boolean on = !alert.optBoolean("mobile");
		try {
			alert.put("mobile", on);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// add/remove threshold row
		if (thresholdRowID != 0)
			if (on)
				adapter.addRowAfterId(getAlertThresholdRow(alertType), rowId);
			else
				adapter.removeRowById(thresholdRowID);
		
		PLUtil.execute(new UpdateTrigger(alert));
		return on;
	}

	public void versionTapped() {
		// Pre-increment, so the fifth tap reaches 5; the counter then goes back to 0 for the next
		// five.
		if (++versionTappedCount == 5) {
			versionTappedCount = 0;
			
			new AlertDialog.Builder(this)
				.setTitle("Misc")
				.setNegativeButton(android.R.string.cancel, null)
				.setItems(new String[] {
						"Change cache time",
						PLUtil.isDeveloperMode() ? "Disable developer mode" : "Enable developer mode"
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
							builder.setTitle("Enter cache time in seconds");
							builder.setMessage("Current: " +
							(SettingsManager.exists(Setting.OverriddenStaleThreshold) ?
									SettingsManager.getInteger(Setting.OverriddenStaleThreshold, -1) :
									"Default"));
							// A numeric input type keeps the field to digits.
							final EditText input = new FontEditText(Settings.this);
							input.setInputType(InputType.TYPE_CLASS_NUMBER);
							builder.setView(input);
							builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									String number = input.getText().toString();
									// A non-empty entry becomes the override in seconds, while an
									// empty entry removes it, just like the "Default" button.
									if (PLUtil.validateString(number))
										SettingsManager.setInteger(Setting.OverriddenStaleThreshold, Integer.parseInt(number));
									else
										SettingsManager.delete(Setting.OverriddenStaleThreshold);
								}
							});
							builder.setNegativeButton(android.R.string.cancel, null);
							builder.setNeutralButton("Default", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									SettingsManager.delete(Setting.OverriddenStaleThreshold);
								}
							});
							builder.show();
						}
						else if (which == 1) {
							// Flips the mode only; the rows already shown are not rebuilt, so for
							// example the setup wizard row changes only on the next onCreate.
							PLUtil.setDeveloperMode(!PLUtil.isDeveloperMode());
						}
					}
				})
			.show();
		}
	}

	/**
	 * Loads alert triggers in the background and then adds their rows on the UI thread.
	 */
	private class FetchAlertTriggers extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// Stale data is fetched from the network; otherwise the stored array is used, and the
			// network is used only when none is stored. A failed request returns false, and that
			// leads to the error row.
			JSONArray json = null;
			try {
				// check if stale
				if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.ALERT_TRIGGERS)) {
					json = Api.AlertTriggersGet(new VolleyFuture<JSONArray>()).get();
				} else {
					// get stored json array
					json = SettingsManager.getJsonArray(Setting.AlertTriggers);
					
					// in case never set or error
					if (json == null)
						json = Api.AlertTriggersGet(new VolleyFuture<JSONArray>()).get();
				}
			} catch (InterruptedException | ExecutionException e) {
				return false;
			}
			
			// Writes back and stamps the update time even when the array came from storage.
			SettingsManager.setJsonArray(Setting.AlertTriggers, json);
			PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.ALERT_TRIGGERS);
			
			// build alert triggers map
			for (int i=0; i<json.length(); ++i) {
				JSONObject item = json.optJSONObject(i);
				alertTriggers.put(item.optString("alertType"), item);
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// The placeholder is removed on both success and failure. On failure, an error row
			// goes after the alert heading, or at the end if the heading is missing.
			adapter.removeRowById(R.id.loading);
			if (success) {
				displayAlertSettings();
			} else {
				// couldn't be loaded
				adapter.addRowAfterId(SettingRow.textRow(R.id.error, getString(R.string.error_loading_alerts)),
						R.id.heading_alerts);
			}
		}
	}
	
	@Override
	protected String getAnalyticsViewTitle() {
	  return "Settings";
	}

	/**
	 * Loads the language list, from storage when it is fresh and from the network when it is
	 * missing or stale.
	 */
	private class FetchLanguages extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
      JSONArray json = SettingsManager.getJsonArray(Setting.TranslationLanguages);

			// request not made? stale?
			if (json == null || PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.TRANSLATION_LANGUAGES)) {
        // Progress is published only before a network request, which sets the row to the loading
        // text that changeLanguage checks.
        publishProgress();
				// A failed request returns false and leaves languages empty, so a later tap on the
				// row shows the error dialog.
				json = Api.TranslationLanguages(new VolleyFuture<JSONArray>()).getOrNull();
				if (json == null) return false;
        SettingsManager.setJsonArray(Setting.TranslationLanguages, json);
        PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.TRANSLATION_LANGUAGES);
			}
			
			// build language list
			languages = new ArrayList<>();
      for (int i = 0; i < json.length(); ++i) {
        JSONObject lang = json.optJSONObject(i);
        Map<String, Object> language = new HashMap<>();
        language.put("id", lang.optString("id"));
        language.put("name", lang.optString("name"));
        languages.add(language);
      }
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Puts the language name back over any loading text, whether or not the fetch
			// succeeded.
			setLanguageName();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			// set to loading
      int i = adapter.indexOfId(R.id.translation);
      if (i != -1) {
        SettingRow row = adapter.getRow(i);
        row.setDetailText(getString(R.string.loading));
        adapter.notifyItemChanged(i);
      }
		}
	}

	/**
	 * onCreateViewHolder turns the view type back into one of these constants by ordinal.
	 */
	private enum RowType {
		HEADER, TEXT, TEXT_IMAGE, CHECKBOX, THRESHOLD, DETAIL, LOADING, VERSION, PUSHNOTIFICATION
	}

	/**
	 * Holds one list row. data is the main text or heading, and detail holds a value that depends
	 * on the type: a Boolean for checkboxes, a drawable id for TEXT_IMAGE, and text for THRESHOLD
	 * and DETAIL. Getters return null, 0 or false for any other type, and setters do nothing.
	 */
	private static class SettingRow extends RecyclerViewRow<RowType> {
		/**
		 * Resource id used as the adapter's lookup key, so each id should belong to only one row
		 * at a time.
		 */
		private int id;
		private Object detail;

		private SettingRow(int id, RowType type, Object data) {
			super(type, data);
			this.id = id;
		}

		private SettingRow(int id, RowType type, Object data, Object detail) {
			this(id, type, data);
			this.detail = detail;
		}

		public CharSequence getDetailText() {
			if (type == RowType.DETAIL) {
				return (CharSequence) detail;
			}
			return null;
		}
		public void setDetailText(CharSequence detailText) {
			if (type == RowType.DETAIL) {
				detail = detailText;
			}
		}

		public int getDrawable() {
			if (type == RowType.TEXT_IMAGE) {
				// TEXT_IMAGE rows are built by textDrawableRow with an int, so this unboxing
				// matches.
				return (Integer) detail;
			}
			return 0;
		}

		public CharSequence getHeader() {
			if (type == RowType.HEADER) {
				return (CharSequence) data;
			}
			return null;
		}

		public int getId() {
			return id;
		}
		
		public CharSequence getText() {
			if (type != RowType.HEADER)
				return (CharSequence)data;
			return null;
		}
		public void setText(CharSequence text) {
			data = text;
		}

		public CharSequence getThreshold() {
			if (type == RowType.THRESHOLD) {
				return (CharSequence) detail;
			}
			return null;
		}

		public void setThreshold(CharSequence threshold) {
			if (type == RowType.THRESHOLD) {
				detail = threshold;
			}
		}

		public boolean isChecked() {
			if (type == RowType.CHECKBOX) {
				if (detail != null && detail instanceof Boolean)
					return (Boolean) detail;
			}
			return false;
		}
		/**
		 * Does nothing when the row has no Boolean, for example a checkbox built with a null
		 * value.
		 */
		public void toggleChecked() {
			if (type == RowType.CHECKBOX) {
				if (detail != null && detail instanceof Boolean)
				detail = !(Boolean) detail;
			}
		}

		public static SettingRow checkboxRow(int id, CharSequence text, Boolean checked) {
			return new SettingRow(id, RowType.CHECKBOX, text, checked);
		}

		public static SettingRow detailRow(int id, CharSequence text, CharSequence details) {
			return new SettingRow(id, RowType.DETAIL, text, details);
		}

		public static SettingRow headerRow(int id, CharSequence header) {
			return new SettingRow(id, RowType.HEADER, header);
		}

		/**
		 * A null text falls back to the generic loading string.
		 */
		public static SettingRow loadingRow(int id, CharSequence text) {
			if (text == null)
				text = PLApplication.getContext().getString(R.string.loading);
			return new SettingRow(id, RowType.LOADING, text);
		}

		public static SettingRow textDrawableRow(int id, CharSequence text, int drawable) {
			return new SettingRow(id, RowType.TEXT_IMAGE, text, drawable);
		}

		public static SettingRow textRow(int id, CharSequence text) {
			return new SettingRow(id, RowType.TEXT, text);
		}

		public static SettingRow thresholdRow(int id, CharSequence text, CharSequence threshold) {
			return new SettingRow(id, RowType.THRESHOLD, text, threshold);
		}

		public static SettingRow versionRow(int id, CharSequence text) {
			return new SettingRow(id, RowType.VERSION, text);
		}
	}

	/**
	 * Keeps the id-to-row map in step with the row list, so rows can be found by id wherever they
	 * have moved.
	 */
	private class SettingsAdapter extends PLRecyclerViewAdapter<SettingRow, SettingsViewHolder> {
		private SparseArray<SettingRow> rowIDs = new SparseArray<>();

		public SettingsAdapter(List<SettingRow> rows) {
			super(rows);
			for (SettingRow row:rows)
				rowIDs.put(row.getId(), row);
		}

		/**
		 * Appends, records the id, and notifies the last position.
		 */
		@Override
		public void add(SettingRow row) {
			super.add(row);
			rowIDs.put(row.getId(), row);
			notifyItemInserted(rows.size() - 1);
		}

		@Override
		protected void add(int location, SettingRow row) {
			super.add(location, row);
			rowIDs.put(row.getId(), row);
			notifyItemInserted(location);
		}

		/**
		 * Add a row after the row with the given id, or at the end if there is none
		 * @return whether the row with the given id was found
		 */
		public boolean addRowAfterId(SettingRow row, int id) {
			// The row goes directly after the one with the given id, or at the end when no such
			// row exists.
			int index = indexOfId(id);
			if (index != -1) {
				add(index + 1, row);
				return true;
			}
			add(row);
			return false;
		}

		public SettingRow getRowById(int id) {
			return rowIDs.get(id);
		}

		/**
		 * Returns -1 when no row has this id. The position comes from a search of the list, so it
		 * stays correct after insertions shift rows.
		 */
		public int indexOfId(int rowId) {
			SettingRow row = getRowById(rowId);
			return rows.indexOf(row);
		}

		/**
		 * Headers are the only rows that cannot be clicked.
		 */
		@Override
		public boolean isRowEnabled(int position) {
			SettingRow row = getRow(position);
			// Non headers clickable
			return row.type != RowType.HEADER;
		}


		@Override
		public void onBindViewHolder(SettingsViewHolder holder, int position) {
			SettingRow row = getRow(position);

			// Each row type fills only the views its holder looked up for that type.
			switch (row.type) {
			case HEADER:
				holder.text1.setText(row.getHeader());
				break;

      case PUSHNOTIFICATION:
        holder.text1.setText(row.getText());
        holder.imageView.setDefaultImageResId(row.getDrawable());
      case TEXT:
				holder.text1.setText(row.getText());
				break;

			// The image comes from a drawable resource set as the default.
			case TEXT_IMAGE:
				holder.text1.setText(row.getText());
				holder.imageView.setDefaultImageResId(row.getDrawable());
				// no url, so the default image is shown
				holder.imageView.setImageUrl(null, null);
				break;

			case CHECKBOX:
				holder.checkedTextView.setText(row.getText());
				holder.checkedTextView.setChecked(row.isChecked());
				break;

			case THRESHOLD:
				holder.text1.setText(row.getText());
				holder.text2.setText(row.getThreshold());
				break;

			case DETAIL:
				holder.text1.setText(row.getText());
				holder.text2.setText(row.getDetailText());
				break;

			case LOADING:
				holder.text1.setText(row.getText());
				break;

			case VERSION:
				holder.text1.setText(row.getText());
				break;
			}
		}

		@Override
		public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Picks the layout for the row type; the holder constructor then finds the views that
			// layout provides.
			RowType rowType = PLUtil.enumFromOrdinal(viewType, RowType.class);

			LayoutInflater inflater = LayoutInflater.from(parent.getContext());

			switch (rowType) {
			case HEADER:
				return new SettingsViewHolder(inflater.inflate(R.layout.new_list_header_light, parent, false), rowType);

			case TEXT:
				return new SettingsViewHolder(inflater.inflate(R.layout.new_list_row_oneline, parent, false), rowType);

			case TEXT_IMAGE:
				return new SettingsViewHolder(inflater.inflate(R.layout.new_list_row_oneline_rightimage, parent, false), rowType);

			case CHECKBOX:
				return new SettingsViewHolder(inflater.inflate(R.layout.new_list_row_checkable_right, parent, false), rowType);

			case THRESHOLD:
				return new SettingsViewHolder(inflater.inflate(R.layout.settings_threshold_row, parent, false), rowType);

			case DETAIL:
				return new SettingsViewHolder(inflater.inflate(R.layout.new_list_row_oneline_rightdetail, parent, false), rowType);

			case LOADING:
				return new SettingsViewHolder(inflater.inflate(R.layout.list_row_loading, parent, false), rowType);

      case PUSHNOTIFICATION:
        return new SettingsViewHolder(inflater.inflate(R.layout.new_list_row_oneline_rightdetail, parent, false), rowType);

			case VERSION:
				return new SettingsViewHolder(inflater.inflate(R.layout.list_row_centered_wrap, parent, false), rowType);
			}

			 return null;
		}

		@Override
		public boolean remove(SettingRow row) {
			rowIDs.remove(row.getId());
			return super.remove(row);
		}

		@Override
		public boolean removeAll(Collection<SettingRow> collection) {
			for (SettingRow row:collection)
				rowIDs.remove(row.getId());
			return super.removeAll(collection);
		}

		/**
		 * Removes the row by position straight from the list, drops its id from the map, and
		 * notifies. Returns false when no row has the id.
		 */
		public boolean removeRowById(int id) {
			int i = indexOfId(id);
			if (i != -1) {
				rows.remove(i);
				rowIDs.remove(id);
				notifyItemRemoved(i);
				return true;
			}
			return false;
		}
	}

	/**
	 * Looks up the views each row type needs. For header, text and checkbox layouts the root view
	 * is itself the text view.
	 */
	private class SettingsViewHolder extends PLRecyclerViewHolder {
		TextView text1, text2;
		CheckedTextView checkedTextView;
		NetworkImageView imageView;
		final RowType rowType;

		SettingsViewHolder(View v, RowType rowType) {
			super(v);

			this.rowType = rowType;

			switch (rowType) {
			case HEADER:
				text1 = (TextView) v;
				break;

			case TEXT:
				text1 = (TextView) v;
				break;

			case TEXT_IMAGE:
				text1 = (TextView) v.findViewById(android.R.id.text1);
				imageView = (NetworkImageView) v.findViewById(R.id.image);
				break;

			case CHECKBOX:
				checkedTextView = (CheckedTextView) v;
				break;

			case THRESHOLD:
				text1 = (TextView) v.findViewById(android.R.id.text1);
				text2 = (TextView) v.findViewById(R.id.detailText);
				break;

			case DETAIL:
				text1 = (TextView) v.findViewById(android.R.id.text1);
				text2 = (TextView) v.findViewById(R.id.detailText);
				break;

			case LOADING:
				text1 = (TextView) v.findViewById(android.R.id.text1);
				break;

			case VERSION:
				text1 = (TextView) v.findViewById(android.R.id.text1);
				// Version rows use grey text on a transparent background, apart from the other
				// rows.
				text1.setTextColor(PLUtil.getColor(R.color.pl_gray));
				v.setBackgroundColor(PLUtil.getColor(android.R.color.transparent));
				break;
			}

		}

		/**
		 * Headers and the version row get no decoration. Any other row is decorated unless the row
		 * after it is a header or a threshold row, which keeps a checkbox and its threshold
		 * visually together. The last row, with nothing after it, is decorated.
		 */
		@Override
		public boolean shouldDecorate() {
			// not headers and version
			if (rowType == RowType.HEADER || rowType == RowType.VERSION) return false;

			SettingRow nextRow = getNextItem(adapter);
			return nextRow == null || (nextRow.type != RowType.HEADER && nextRow.type != RowType.THRESHOLD);
		}
	}
	
}
