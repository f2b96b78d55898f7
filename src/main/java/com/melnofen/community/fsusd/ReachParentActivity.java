/*
 * Hosts a WebViewFragment that opens the intent's "url", or the Reach domain URL when none is
 * given, and passes menu and back presses to it first.
 */
package com.melnofen.community.fsusd;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import net.dorrilin.common.PLActivity;
import net.dorrilin.common.WebViewFragment;

public class ReachParentActivity extends PLActivity {
	private WebViewFragment mWebViewFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("url");
		Bundle args = new Bundle();
		args.putString("address", url != null ? url : PLUtil.getReachDomainUrl());
		args.putBoolean("refresh", true);
		args.putBoolean("showAsMobile", true);
		// After recreation, the restored fragment is found here and reused, so the freshly built
		// arguments are only used for a new fragment.
		mWebViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.root);
		if (mWebViewFragment == null) {
			mWebViewFragment = (WebViewFragment) Fragment.instantiate(this, WebViewFragment.class.getName(), args);
		}

		FrameLayout layout = new FrameLayout(this);
		layout.setId(R.id.root);
		setContentView(layout);
		// Added only when new; a restored fragment is already attached.
		if (!mWebViewFragment.isAdded()) {
			getSupportFragmentManager().beginTransaction().add(R.id.root, mWebViewFragment).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		mWebViewFragment.onCreateOptionsMenu(menu, getMenuInflater());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mWebViewFragment.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back leaves the activity only when the fragment does not consume it.
		if (!mWebViewFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}
}
