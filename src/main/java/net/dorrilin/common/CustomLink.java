/*
 * Shows the link from the launching intent's "url" extra inside a WebViewFragment and decides how
 * to open it. onCreate builds the fragment and sends SchoolCafe links to an external browser. It
 * then starts a FileLauncher task whose callbacks pick a route: hand the file's intent to another
 * app, show it through the Google Docs viewer, or leave it as a normal page. Pause, resume, back
 * and menu events are forwarded to the fragment, and onDestroy cancels the task if it is still
 * running.
 */
package net.dorrilin.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CustomLink extends PLActivity {

    protected WebViewFragment mWebViewFragment;
	private FileLauncher launcher;

	@Override
	public void onPause() {
		if (mWebViewFragment != null){
			mWebViewFragment.pause();
		}
		super.onPause();
	}
	@Override
	public void onResume() {
		if (mWebViewFragment != null){
			mWebViewFragment.unpause();
		}
		super.onResume();
	}
	@Override
	public void onBackPressed() {
		if (mWebViewFragment == null || !mWebViewFragment.onBackPressed()){
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle sIS){
		super.onCreate(sIS);
		Bundle args = new Bundle();
		final String url = getIntent().getStringExtra("url");
		args.putString("address", url);
		args.putBoolean("refresh", true);
		// The fragment receives the link under "address" along with a "refresh" flag. The url
		// extra must be non-null, since startsWith is called on it below.
		mWebViewFragment = (WebViewFragment) Fragment.instantiate(this, WebViewFragment.class.getName(), args);

        // The frame gets the R.id.root id so the fragment transaction below has a container to add
        // into.
        FrameLayout layout = new FrameLayout(this);
        layout.setId(R.id.root);

        setContentView(layout);
        getSupportFragmentManager().beginTransaction().add(R.id.root, mWebViewFragment).commit();

		if (!PLUtil.isNetworkOn()){
			showError(getString(R.string.network_required));
		}

		// SchoolCafe links are handed to an external browser
		if (url.startsWith("https://www.schoolcafe.com")){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// finish() does not leave onCreate, so the FileLauncher below is still created and
			// started for these links.
			try {
				startActivity(intent);
				finish();
			} catch (ActivityNotFoundException activityNotFoundException) {
				Toast.makeText(this, "No application can handle this request. Please install a web browser",  Toast.LENGTH_LONG).show();
			}
		}
		// Defaults to true when the extra is absent, meaning files are opened by another app
		// rather than the viewer.
		final boolean launchExternalIntent = getIntent().getBooleanExtra("launchExternalIntent", true);

		launcher = new FileLauncher(url, this, new FileLauncher.FileLauncherCallback() {

			@Override
			public boolean launchFile(String mimeType, File file, Intent intent) {
				if (launchExternalIntent){
					startActivity(intent);
					finish();
				} else {
					return openInGoogleDocs();
				}
				return true;
			}

			@Override
			public void noFileTypeHandlerFound() {
				openRegularUrl();
			}

			@Override
			public boolean noPotentialActivities() {
				return openInGoogleDocs();
			}

			private boolean openRegularUrl() {
				mWebViewFragment.setPdf(false);
				return true;
			}

			private boolean openInGoogleDocs() {
				mWebViewFragment.setPdf(true);
				mWebViewFragment.loadWebsite(getGoogleDocViewerUrl(url));
				return true;
			}
		});
		PLUtil.executePooledAsyncTask(launcher);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu action_menu) {
		super.onCreateOptionsMenu(action_menu);
		this.action_menu = action_menu;
		if (mWebViewFragment != null){
			mWebViewFragment.onCreateOptionsMenu(action_menu, getMenuInflater());
		}
		return true;
	}
	@Override
	protected void onDestroy() {
		if (launcher != null && launcher.getStatus() == AsyncTask.Status.RUNNING){
			launcher.cancel(true);
		}

		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			super.onBackPressed();
			return true;
		}
		return mWebViewFragment.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	public static String getGoogleDocViewerUrl(String url) {
		String googleViewerUrl = "";
		try {
			googleViewerUrl = "http://docs.google.com/viewer?embedded=true&url="
					+ URLEncoder.encode(url, "utf-8");
		} catch (UnsupportedEncodingException e) {
			PLLog.error("", e);
			googleViewerUrl = "http://docs.google.com/viewer?embedded=true&url=" + url;
		}
		return googleViewerUrl;
	}
}
