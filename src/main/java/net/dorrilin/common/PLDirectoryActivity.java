/*
 * Loads an organization and then a directory for an activity, taking both ids from the launching
 * intent in onCreate. setup looks the organization up in the local database and, when it is
 * missing, asks for an organizations reload whose completion re-enters through
 * organizationsLoaded. loadDirectory then uses the stored directory when it is not stale, or
 * fetches it over the network, saves it and records its update time. Subclasses override
 * directoryLoaded to act once the directory step has finished, which happens without any lookup
 * when the directory id is 0.
 */
package net.dorrilin.common;

import android.os.Bundle;

import com.android.volley.VolleyError;

import java.util.List;

import net.dorrilin.common.model.Directory;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONObject;

/**
 * This class assists in the retrieval of {@link Directory} records.
 */
abstract public class PLDirectoryActivity extends PLActivity {
	protected Directory directory;
	protected int directoryID;
	protected Organization org;
	protected int orgID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing extras default to 0, and 0 means "none": it skips the organization wait in setup
		// and the directory load in loadDirectory.
		directoryID = getIntent().getIntExtra("directoryID", 0);
		orgID = getIntent().getIntExtra("orgID", 0);
	}

	@Override
	protected void onDestroy() {
		// Drops the completion registered under the same tag in initOrg before the activity is
		// torn down.
		Organization.cancelOrgLoadedCallback("PLDirectoryActivity");
		super.onDestroy();
	}

	/**
	 * This function should be called in 'onStart()' to initialize this object.
	 */
	protected void setup() {
		// Calls the parent onStart itself, so setup takes the place of that call when invoked from
		// onStart.
		super.onStart();
		showLoading(true);
		if (orgID == 0)
			organizationsLoaded(null);
		else {
			if (org == null)
				initOrg(true);
			// When org is still null, the directory waits for organizationsLoaded to run after the
			// reload.
			if (org != null)
				loadDirectory();
		}
	}

	private void initOrg(boolean makeCallback) {
		org = DatabaseUtil.queryForId(Organization.class, orgID);
		// organizationsLoaded passes false, so an organization still absent after a reload does
		// not request yet another reload.
		if (makeCallback && org == null)
			Organization.loadOrganizationsWithCompletion(
					"PLDirectoryActivity", this);
	}

	@Override
	public void organizationsLoaded(List<Organization> orgs) {
		initOrg(false);
		loadDirectory();
	}

	private void loadDirectory() {
		if (directoryID == 0)
			directoryLoaded();
		else {
			if (!PLUtil.isResourceStale(PLUtil.Resource.DIRECTORY, Integer.valueOf(directoryID)))
				directory = DatabaseUtil.queryForId(Directory.class,
						directoryID);
			if (directory == null) {
				Api.DirectoryGet(directoryID, new VolleyListener<JSONObject>(
						this) {
					@Override
					public void onErrorResponse(VolleyError e) {
						super.onErrorResponse(e);
						// On failure directoryLoaded is never called; only the error is shown.
						showError(getString(R.string.unable_to_retrieve,
								"directory information"));
					}

					@Override
					public void onResponse(JSONObject response) {
						super.onResponse(response);
						directory = Directory.fromJSON(response);
						// The update time is stamped only when the save succeeds.
						if (DatabaseUtil.createOrUpdate(directory))
							PLUtil.setUpdatedTime(PLUtil.Resource.DIRECTORY,
									directoryID);
						directoryLoaded();
					}
				});
			} else
				directoryLoaded();
		}
	}

	/**
	 * Hook for subclasses, run after the directory step finishes; empty by default.
	 */
	protected void directoryLoaded() {

	}
}
