/*
 * Hosts one ResourceFragment inside a full-size LinearLayout built in code, turning intent extras
 * into fragment arguments. Menu creation and item selection are forwarded straight to the
 * fragment. It also keeps the resource being downloaded and opens it as a PDF, or shows an error,
 * when the download finishes.
 */
package com.melnofen.community.fsusd;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.dorrilin.common.PLActivity;
import net.dorrilin.common.model.DistrictResource;
import net.dorrilin.common.model.Organization;

public class Resources extends PLActivity {
	/**
	 * These keys are shared by intents, fragment arguments and ResourceFragment's chooser result.
	 */
	public static final String LAST_VIEWED_ORG_ID = "lastResourcesOrgID";
	public static final String PARENT_KEY = "parentResource";
	public static final String PARENT_ID_KEY = "parentID";
	public static final String ORGANIZATION_KEY = "org";
	public static final String ORGANIZATION_ID_KEY = "orgID";

	public static final String ORGS_WITH_RESOURCES_SETTING = "orgsWithResources";
	/**
	 * ResourceFragment.onActivityResult checks for this code.
	 */
	public static final int	CHOOSE_ORG_REQUEST_CODE = 12;

	private DistrictResource selectedResource;
	private ResourceFragment fragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout root = new LinearLayout(this);
		// The id gives the fragment transaction a container to replace into.
		root.setId(R.id.root);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(root);

		Bundle bundle = getIntent().getExtras();
		DistrictResource parent = null;
		Organization org = null;
		int passedInOrgID = 0;
		int passedInParentID = 0;
		// With no extras everything stays null or 0, and the fragment picks an organization
		// itself.
		if (bundle != null) {
			parent = (DistrictResource) bundle.get(PARENT_KEY);
			org = (Organization) bundle.get(ORGANIZATION_KEY);
			passedInParentID = bundle.getInt(PARENT_ID_KEY, 0);
			passedInOrgID = bundle.getInt(ORGANIZATION_ID_KEY, 0);
		}
		Bundle args = new Bundle();
		args.putSerializable(PARENT_KEY, parent);
		args.putSerializable(ORGANIZATION_KEY, org);
		// An explicit ID extra wins over the serialized object; for example, a parent with id 42
		// and no PARENT_ID_KEY extra gives 42.
		if (passedInParentID == 0) passedInParentID = (parent != null) ? parent.getId() : 0;
		args.putInt(PARENT_ID_KEY, passedInParentID);
		if (passedInOrgID == 0) {
			passedInOrgID = (org != null) ? org.getId() : 0;
		}
		args.putInt(ORGANIZATION_ID_KEY, passedInOrgID);

		fragment = new ResourceFragment();
		fragment.setArguments(args);
		getSupportFragmentManager().beginTransaction().replace(R.id.root, fragment).commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The fragment's items are added by calling it directly with this activity's inflater.
		fragment.onCreateOptionsMenu(menu, this.getMenuInflater());
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The fragment handles its own items first, and anything it does not handle falls through
		// to the activity.
		return fragment.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	public void downloadPdfResource(DistrictResource resource) {
		// Kept until the download finishes so its name can be passed to the PDF viewer.
		selectedResource = resource;
		String documentUrl = resource.getUrl();
		AsyncTask downloader = downloadUrl(documentUrl, true, true, false);
		downloader.execute();
		PLUtil.analyticsTrackEvent(this, "View resource");
	}

	@Override
	public void onDownloadUrlComplete(String url, boolean urlFound) {
		// A found URL opens the cached file as a PDF, and a missing one shows an error dialog;
		// either way the selection is cleared afterwards.
		if (urlFound) {
			PLUtil.openPDF(this, PLUtil.getCachedFile(url), selectedResource.getName(), url);
		} else {
			AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.error_downloading_resource).create();
			dialog.show();
		}
		selectedResource = null;
		super.onDownloadUrlComplete(url, urlFound);
	}

	@Override
	public void onDownloadUrlCancelled(String url) {
		selectedResource = null;
		super.onDownloadUrlCancelled(url);
	}

	@Override
	protected String getAnalyticsViewTitle() {
		return "Resources";
	}

}
