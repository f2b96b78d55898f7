/*
 * Shows the selected web calendar, or a cafeteria menu when a category is given, in a
 * WebViewFragment. The selected calendar id is stored per category in settings, and its URL comes
 * from the local Calendar table. Each time the URL is set, a FileLauncher check runs: file results
 * load through a Google document viewer URL in pdf mode, and otherwise the page loads as plain
 * web. The menu can pick another calendar through WebViewSelector, whose result code is the new
 * id. It can also switch to the native Calendar screen or open the cached file as a PDF in another
 * app.
 */
package com.melnofen.community.fsusd;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;

import net.dorrilin.common.CustomLink;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.FileLauncher;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.WebViewFragment;

public class CalendarWeb extends PLActivity {
	/**
	 * An empty category selects the calendar labels; any other value selects the cafeteria labels.
	 * The value also keys every per-category setting.
	 */
	private String mCategory = "";
	private String mTitle = "";
	private String mUrl = "";
	/**
	 * This is set when a selection arrives while only the placeholder fragment exists;
	 * onResumeFragments then creates and shows the web fragment.
	 */
	private boolean needsInit = false;
	private WebViewFragment mWebViewFragment;
	private FileLauncher launcher;

	@Override
	protected String getAnalyticsViewTitle() {
		return "".equals(mCategory) ? "Web View - Calendar" : "Web View - Cafeteria";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout mainLayout = new FrameLayout(this);
		mainLayout.setId(R.id.root);
		setContentView(mainLayout);

		mCategory = getIntent().hasExtra("calendarCategory") ? getIntent().getStringExtra("calendarCategory") : "";
		mTitle = getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : "";

		// This is only a warning; the screen goes on loading either way.
		if(!PLUtil.isNetworkOn()) {
			PLUtil.getAlertDialogBuilder(this).setTitle(R.string.error)
				.setMessage(R.string.network_required).setNeutralButton(R.string.ok, null).show();
		}

		// A value of -1 means no calendar is selected for this category, so the placeholder
		// fragment is shown.
		int newCalendarWebOnlyID = SettingsManager.getIntegerV(Setting.CalendarsWebSelectedV, mCategory, -1);
		if(newCalendarWebOnlyID != -1) {
			mUrl = getUrl(newCalendarWebOnlyID);
			// mWebViewFragment must exist before checkPdf, because the launcher callbacks call
			// into it.
			initWebViewFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.root, mWebViewFragment).commit();
			checkPdf();
		}
		else {
			Fragment fragment = Fragment.instantiate(this, NoWebCalendarSelectedFragment.class.getName());
			getSupportFragmentManager().beginTransaction().add(R.id.root, fragment).commit();
		}
	}

	private void initWebViewFragment() {
		Bundle fragArgs = new Bundle();
		fragArgs.putString("address", mUrl);
		fragArgs.putBoolean("refresh", true);
		mWebViewFragment = (WebViewFragment)Fragment.instantiate(this, WebViewFragment.class.getName(), fragArgs);
	}

	@Override
	protected void onDestroy() {
		if(PLUtil.asyncTaskIsRunning(launcher)) launcher.cancel(true);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		action_menu = menu;
		if(mWebViewFragment != null) {
			mWebViewFragment.onCreateOptionsMenu(menu, getMenuInflater());
		}
		// The Change item appears only when the WebCalendarsMultipleV flag for this category is
		// set.
		if(SettingsManager.getBooleanV(Setting.WebCalendarsMultipleV, mCategory, false)) {
			menu.add(0, R.id.ab_settings, 0, R.string.change).setIcon(R.drawable.ic_menu_preferences).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		if(SettingsManager.getBooleanV(Setting.NativeCalendarsV, mCategory, false)) {
			// show the switch menu item
			menu.add(0, R.id.ab_switch_calendars, 0,
				("".equals(mCategory)) ? R.string.switch_to_integrated_calendars : R.string.switch_to_integrated_menus)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(mWebViewFragment != null) {
			// The web fragment gets the first chance at each item and stops handling when it
			// consumes the item.
			if(mWebViewFragment.onOptionsItemSelected(item)) return true;
		}
		switch(item.getItemId()) {
			case R.id.ab_settings: {
				Intent i = new Intent(this, WebViewSelector.class);
				int resource = ("".equals(mCategory)) ? R.string.Choose_Calendar : R.string.Choose_Menu;
				i.putExtra("type", "WEB");
				i.putExtra("category", mCategory);
				i.putExtra("title", getString(resource));
				startActivityForResult(i, 0);
				return true;
			}
			case R.id.ab_switch_calendars: {
				// The native view is recorded as this category's default, and this activity
				// finishes so it leaves the back stack.
				SettingsManager.setBooleanV(Setting.CalendarDefaultViewNativeV, mCategory, true);
				Intent i = new Intent(this, Calendar.class);
				i.putExtra("calendarCategory", mCategory);
				i.putExtra("title", mTitle);
				startActivity(i);
				finish();
				return true;
			}
			case R.id.menu_open:
			case R.id.open_in:
				try {
					File file = PLUtil.getCachedFile(mUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri uri;
					if(Build.VERSION.SDK_INT < 23) {
						uri = Uri.fromFile(file);
					} else {
						intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
					}
					intent.setDataAndType(uri, "application/pdf");
					startActivity(intent);
				}
				catch(Exception e) {
					// Any failure, such as no app able to view the PDF, is only logged.
					PLLog.printStackTrace(e);
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent i) {
		// A cancelled selection keeps the current calendar.
		if(resultCode == RESULT_CANCELED) {
			return;
		}

		// The result code carries the chosen calendar's _id, not a status. A result of 42, for
		// example, loads the url of row 42.
		String newAddress  = getUrl(resultCode);
		this.mUrl = newAddress;

		if (mWebViewFragment == null) {
			// The fragment transaction is deferred to onResumeFragments, where committing it is
			// allowed.
			needsInit = true;
		} else {
			mWebViewFragment.loadWebsite(newAddress);
			checkPdf();
		}

		// Saving the id as selected makes the next onCreate open this calendar directly.
		SettingsManager.addRecentIntegerV(Setting.WebRecentV, mCategory, resultCode);
		SettingsManager.setIntegerV(Setting.CalendarsWebSelectedV, mCategory, resultCode);
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		if(needsInit) {
			needsInit = false;
			initWebViewFragment();
			// replace swaps out the placeholder, and invalidateOptionsMenu reruns
			// onCreateOptionsMenu so the new fragment's items appear.
			getSupportFragmentManager().beginTransaction().replace(R.id.root, mWebViewFragment).commit();
			invalidateOptionsMenu();
			checkPdf();
		}
	}

	private void checkPdf() {
		// A check still running for the previous URL is cancelled before a new one starts.
		if(launcher != null && launcher.getStatus() == AsyncTask.Status.RUNNING) {
			launcher.cancel(false);
		}
		launcher = new FileLauncher(mUrl, this, new FileLauncher.FileLauncherCallback() {
			@Override
			public boolean launchFile(String result, File file, Intent potentialIntent) {
				// Load google documents with this url
				String googleAddress = CustomLink.getGoogleDocViewerUrl(result);
				// The result address is wrapped in a document viewer URL, and both addresses are
				// passed to the fragment.
				mWebViewFragment.setPdf(true);
				mWebViewFragment.loadWebsite(googleAddress, result);
				return true;
			}

			@Override
			public boolean noPotentialActivities() {
				// When no app can handle the file, it is still shown through the document viewer,
				// using mUrl.
				return this.launchFile(mUrl, null, new Intent());
			}

			@Override
			public void noFileTypeHandlerFound() {
				// The address is not a handled file type, so it loads as an ordinary page with pdf
				// mode off.
				mWebViewFragment.setPdf(false);
				mWebViewFragment.loadWebsite(mUrl);
			}

			@Override
			public Boolean shouldDownloadFile() {
				// Returning false asks the launcher not to download the file.
				return false;
			}
		});
		PLUtil.executePooledAsyncTask(launcher);
	}

	@Override
	public void onBackPressed() {
		// The activity closes only when no web fragment exists or the fragment does not consume
		// the back press.
		if(mWebViewFragment == null || !mWebViewFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onHomePressed() {
		// Home skips the fragment's back handling and leaves the screen directly.
		super.onBackPressed();
	}

	public static class NoWebCalendarSelectedFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			TextView message = (TextView)inflater.inflate(R.layout.textview_fullscreen, container, false);
			message.setText(R.string.no_web_calendar_selected);
			return message;
		}
	}

	private String getUrl(int newCalendarWebOnlyID) {
		String url = "";

		// An empty string is returned when the cursor is null or has no row for this _id.
		Cursor cursor = DatabaseUtil.executeSelectQuery("SELECT url FROM Calendar WHERE _id = " + newCalendarWebOnlyID);
		if(cursor != null && cursor.moveToFirst()) {
			url = cursor.getString(0);
			cursor.close();
		}

		return url;
	}
}
