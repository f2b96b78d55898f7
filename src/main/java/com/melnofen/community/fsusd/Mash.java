/*
 * Fills a plain FrameLayout with one NewsNew fragment built from the intent's extras and lets that
 * fragment handle the options menu.
 */
package com.melnofen.community.fsusd;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import net.dorrilin.common.PLActivity;

/** Hosts the news, sports or superintendent feed (NewsNew) named by the "mash" extra. */
public class Mash extends PLActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(this);
		root.setId(R.id.root);
		setContentView(root);
		// On recreation the fragment manager restores the fragment itself, so adding one again
		// would stack a second copy.
		if (savedInstanceState == null) {
			Fragment fragment = Fragment.instantiate(this, NewsNew.class.getName(), getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().replace(R.id.root, fragment).commit();
		}
	}

	/** The feed's refresh item, as SuperCorner offers it. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		((NewsNew) getSupportFragmentManager().findFragmentById(R.id.root)).onCreateOptionsMenu(menu, getMenuInflater());
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The fragment sees the item first; the activity handles it only when the fragment
		// declines.
		return ((NewsNew) getSupportFragmentManager().findFragmentById(R.id.root)).onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}
}
