/*
 * Shows a grid of resources (links and folders) for one organization at one folder level. Once the
 * organization list has loaded, CheckOrgsWithCustomLinks refreshes the IDs of organizations that
 * have resources when they are stale, reads those organizations from the database and picks the
 * one to show. ResourceRetriever then syncs that folder's resources from the server into the
 * database and queries them back in order for ResourceAdapter. The view switcher shows the loading
 * or empty text as child 0 and the grid as child 1, and the shared loading flag drives the bottom
 * bar and the refresh action view. Selecting a folder opens a new Resources screen one level down,
 * and selecting a file hands its URL to FileLauncher.
 */
package com.melnofen.community.fsusd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.dorrilin.common.CustomLink;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DatabaseUtil.DatabaseBlock;
import net.dorrilin.common.FileLauncher;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLBitmapLoader;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.PLUtil.BitmapLoadedCallback;
import net.dorrilin.common.PLUtil.Resource;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.DistrictResource;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.model.Organization.OrganizationsLoadedCallback;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.CroppedImageView;
import net.dorrilin.common.widget.GridRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;

public class ResourceFragment extends Fragment {

	/**
	 * 0 means the top level; it starts from the parent argument and is replaced by the
	 * PARENT_ID_KEY argument once an organization is chosen.
	 */
	private int parentLinkID;
	/**
	 * Starts from the arguments and is overwritten in CheckOrgsWithCustomLinks.onPostExecute by
	 * the organization actually selected.
	 */
	private Organization org;
	private int orgID;
	private DistrictResource parentLink;

	/**
	 * Written on the background thread in doInBackground and read afterwards in onPostExecute on
	 * the main thread.
	 */
	private List<Organization> organizations;

	private GridRecyclerView gridView;
	private ViewSwitcher viewSwitcher;
	private TextView emptyTextView;
	private MenuItem refresh;
	private ViewGroup bottomLoadingBar;

	private ResourceAdapter resourcesAdapter;
	/**
	 * Cell size after toDP conversion, used both for bitmap loader requests and for the bounds of
	 * default icons.
	 */
	private int itemHeight, itemWidth;
	/**
	 * Running tasks are kept so onDestroy can cancel them, and each task clears its own field when
	 * it finishes.
	 */
	private AsyncTask loadResourcesTask;
	private AsyncTask orgListBuilder;
	/**
	 * Shared by both tasks; while it is true, startLoading does nothing and the refresh item shows
	 * a progress action view.
	 */
	private boolean loading;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled chooser is ignored before any of its result data is read.
		if (resultCode == Activity.RESULT_CANCELED)
			return;

		switch (requestCode) {
		case Resources.CHOOSE_ORG_REQUEST_CODE:
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				Organization chosenOrg = (Organization) bundle.get("org");
				// A missing ID reads as 0, which counts as a different organization unless orgID
				// is also 0.
				Integer chosenOrgID = data.getIntExtra(Resources.ORGANIZATION_ID_KEY, 0);
				// Choosing the organization already shown leaves the screen as it is; any other
				// choice restarts at HomeScreen.
				if (!chosenOrgID.equals(orgID)) {
					Intent chosenOrgIntent = new Intent(getActivity(), HomeScreen.class);
					chosenOrgIntent.putExtra("launchActivity", "Resources");
					chosenOrgIntent.putExtra(Resources.ORGANIZATION_KEY, chosenOrg);
					chosenOrgIntent.putExtra(Resources.ORGANIZATION_ID_KEY, chosenOrgID);
					chosenOrgIntent.putExtra(Resources.PARENT_ID_KEY, 0);
					// A PARENT_ID_KEY of 0 opens the new organization at its top level, and
					// CLEAR_TOP removes any activities above an existing HomeScreen.
					chosenOrgIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(chosenOrgIntent);
				}
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cell is half the screen width, converted with toDP, and is 3:4 in shape; for
		// example, a converted width of 200 gives a height of 150, and the int cast drops any
		// fraction.
		itemWidth = (PLUtil.getScreenSize().x >> 1);
		itemWidth = PLUtil.toDP(itemWidth);
		itemHeight = (int) (0.75 * itemWidth);
		// Arguments must be set before creation, which Resources does; missing objects leave the
		// IDs at 0.
		parentLink = (DistrictResource) getArguments().get(Resources.PARENT_KEY);
		org = (Organization) getArguments().get(Resources.ORGANIZATION_KEY);
		parentLinkID = (parentLink != null) ? parentLink.getId() : 0;
		orgID = (org != null) ? org.getId() : 0;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The item is kept so that updateRefreshMenuItem can swap its action view, and calling it
		// now reflects a load that started before the menu was built.
		refresh = menu.add(Menu.NONE, R.id.ab_refresh, Menu.NONE, R.string.Refresh);
		refresh.setIcon(R.drawable.ic_menu_refresh);
		refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		updateRefreshMenuItem();

		menu.add(Menu.NONE, R.id.menu_settings, Menu.NONE, R.string.Settings)
			.setIcon(R.drawable.ic_menu_preferences)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout holds the text view as child 0 and the grid as child 1, and it starts on the
		// loading text.
		viewSwitcher = (ViewSwitcher) inflater.inflate(R.layout.mash, container, false);
		if (viewSwitcher != null) {
			viewSwitcher.setDisplayedChild(0);
			emptyTextView = (TextView) viewSwitcher.findViewById(android.R.id.text1);
			emptyTextView.setText(R.string.loading);
			bottomLoadingBar = (ViewGroup) viewSwitcher.findViewById(R.id.loading_bar);
			bottomLoadingBar.setVisibility(View.VISIBLE);

			gridView = (GridRecyclerView) viewSwitcher.findViewById(R.id.mash);
			gridView.setOnItemSelectedListener(new OnResourceSelectedListener());
		}
		updateTitle();

		// The task reads organizations from the database by ID, so it starts only after this load
		// completes; the list passed to the callback is not used.
		Organization.loadOrganizationsWithCompletion("ResourceFragment.OnCreateView", new OrganizationsLoadedCallback() {
			@Override
			public void organizationsLoaded(final List<Organization> organizationList) {
				orgListBuilder = PLUtil.executePooledAsyncTask(new CheckOrgsWithCustomLinks());
			}
		});
		return viewSwitcher;
	}

	@Override
	public void onDestroy() {
		// The tasks are cancelled so that a late result does not run its onPostExecute against
		// views of a destroyed fragment.
		Organization.cancelOrgLoadedCallback("ResourceFragment");
		if (loadResourcesTask != null) {
			loadResourcesTask.cancel(true);
		}
		if (orgListBuilder != null) {
			orgListBuilder.cancel(true);
		}
		// A NullPointerException thrown by the superclass is logged and swallowed.
		try { super.onDestroy(); }
		catch (NullPointerException e) { PLLog.printStackTrace(e); }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.ab_refresh:
			// Clearing both timestamps makes isResourceStale true for the organization list and
			// for this folder, so both are fetched again.
			PLUtil.clearUpdatedTime(Resource.LINKS, "RESOURCES", orgID, parentLinkID);
			PLUtil.clearUpdatedTime(Resource.LINKS, "RESOURCES");
			Organization.loadOrganizationsWithCompletion("ResourceFragment.OnOptionsItemSelected", new OrganizationsLoadedCallback() {
				@Override
				public void organizationsLoaded(final List<Organization> organizationList) {
					orgListBuilder = new CheckOrgsWithCustomLinks().execute();
				}
			});
			return true;

		case R.id.menu_settings:
			// The chooser is filtered by the orgs-with-resources setting, and its result comes
			// back to onActivityResult under CHOOSE_ORG_REQUEST_CODE.
			Intent intent = new Intent(getActivity(), TipLineOrgChooser.class);
			intent.putExtra("title", getString(R.string.Select_placeholder, PLUtil.getOrgLabel(false)));
			intent.putExtra("orgIdFilterSetting", Resources.ORGS_WITH_RESOURCES_SETTING);
			startActivityForResult(intent, Resources.CHOOSE_ORG_REQUEST_CODE);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private class CheckOrgsWithCustomLinks extends AsyncTask<Void,Void,Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// The cached ID list serves as the result whenever the data is fresh or the request
			// fails.
			List<Integer> orgsWithCustomLinks = SettingsManager.getIntegerList(Setting.OrgsWithResources);
			if (PLUtil.isResourceStale(Resource.LINKS, "RESOURCES")) {
				try {
					// Blocks this background thread for up to 7 seconds; on interruption, failure
					// or timeout the cache is left as it was and the timestamp is not set, so the
					// next run tries again.
					JSONArray orgsWithCustomLinksResult = Api.OrganizationsWithLinks("RESOURCE", new VolleyFuture<JSONArray>()).get(7, TimeUnit.SECONDS);
					orgsWithCustomLinks.clear();
					for (int i = 0; i < orgsWithCustomLinksResult.length(); i++) {
						orgsWithCustomLinks.add(orgsWithCustomLinksResult.optInt(i));
					}
					SettingsManager.setIntegerList(Setting.OrgsWithResources, orgsWithCustomLinks);
					PLUtil.setUpdatedTime(Resource.LINKS, "RESOURCES");
				}
				catch (InterruptedException e) {}
				catch (ExecutionException e) {}
				catch (TimeoutException e) {}
			}
			// May produce an empty list, which onPostExecute shows as the no-sources message.
			organizations = DatabaseUtil.queryByIntegerIDs(Organization.class, orgsWithCustomLinks);
			return null;
		}

		/**
		 * A linear scan by ID that returns null when no organization matches.
		 */
		private Organization getOrgWithID(Integer orgID) {
			for (Organization organization : organizations)
				if (organization.getId().equals(orgID))
					return organization;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (PLUtil.validateCollection(organizations)) {
				//Check if an org ID was passed in
				Integer passedInOrgID = getArguments().getInt(Resources.ORGANIZATION_ID_KEY, 0);

				//Check if we're a sub resource; that is, if we have been passed in a specific parent ID
				Integer passedInParentID = getArguments().getInt(Resources.PARENT_ID_KEY, 0);

				Organization selectedOrg = null;
				// The choice order is the passed-in organization, then the login organization
				// (where -1 means none), then the first in the list; for example, with a passed ID
				// of 0 and a login ID of 7 that is not in the list, the first organization is
				// used.
				if (passedInOrgID == 0) {
					Integer loginOrgID = PLUtil.getLoginOrgID();
					if (loginOrgID != -1)
						selectedOrg = getOrgWithID(loginOrgID);
				} else {
					selectedOrg = getOrgWithID(passedInOrgID);
				}
				if (selectedOrg == null) selectedOrg = organizations.get(0);
				org = selectedOrg;
				orgID = org.getId();
				// From here on the folder comes from the PARENT_ID_KEY argument rather than from
				// the parent object.
				parentLinkID = passedInParentID;
				updateTitle();
				// The chosen organization is remembered under LastResourcesOrgID.
				SettingsManager.setInteger(Setting.LastResourcesOrgID, org.getId());
				// The organization travels as params[0], and the folder ID is fixed on the task
				// before it starts.
				loadResourcesTask = PLUtil.executePooledAsyncTask(new ResourceRetriever().setParentLinkID(parentLinkID), org);
			} else {
				emptyTextView.setText(getString(R.string.no_sources));
				viewSwitcher.setDisplayedChild(0);
			}
			// The field is cleared so that onDestroy does not cancel a task that has already
			// finished.
			orgListBuilder = null;
			stopLoading();
		}

		@Override
		protected void onPreExecute() {
			startLoading();
		}
	}

	private void startLoading() {
		// Repeated calls are ignored while a load is already marked as running.
		if (loading) return;
		loading = true;
		bottomLoadingBar.setVisibility(View.VISIBLE);
		updateRefreshMenuItem();
	}

	private void stopLoading() {
		loading = false;
		bottomLoadingBar.setVisibility(View.GONE);
		updateRefreshMenuItem();
	}

	private void updateRefreshMenuItem() {
		// The menu may not exist yet; onCreateOptionsMenu calls this again once refresh is set.
		if (refresh != null) {
			if (loading) {
				refresh.setActionView(R.layout.abs_refresh);
			} else {
				refresh.setActionView(null);
			}
		}
	}

	private void updateTitle() {
		Activity activity = getActivity();
		if (activity != null) {
			// A folder's name takes priority over the organization's, and nothing changes when the
			// fragment is detached.
			if (parentLink != null)
				activity.setTitle(parentLink.getName());
			else if (org != null)
				activity.setTitle(org.getName());
		}
	}


	private class ResourceRetriever extends AsyncTask<Organization,Void,Void> {

		/**
		 * Filled inside the database transaction and read in onPostExecute.
		 */
		public List<DistrictResource> resources;
		public int parentLinkID;

		/**
		 * Returns this so that it can be chained at construction; the field shadows the fragment's
		 * parentLinkID and keeps the value from that moment.
		 */
		public ResourceRetriever setParentLinkID(int parentLinkID) {
			this.parentLinkID = parentLinkID;
			return this;
		}

		@Override
		protected Void doInBackground(final Organization... params) {
			final Organization organization = params[0];
			// The upsert, the delete of stale rows and the final query all run in one transaction
			// block.
			DatabaseUtil.executeTransactionBlock(new DatabaseBlock<Object>() {
				@Override
				public Object databaseTransaction(Data data) throws SQLException {
					Dao<DistrictResource,Integer> resources = data.getResources();
					//If it's been a while since we updated, update from the cloud
					if (PLUtil.isResourceStale(Resource.LINKS, "RESOURCES", organization.getId(), parentLinkID)) {
						Integer orgID = organization.getId();
						Set<Integer> resourceIDs = new HashSet<Integer>();
						JSONArray newResources = null;
						try {
							// On failure the exception is printed and newResources stays null, so
							// the cached rows are shown unchanged and no timestamp is set.
							newResources = Api.LinksGet("RESOURCE", orgID, parentLinkID, new VolleyFuture<JSONArray>()).get(7, TimeUnit.SECONDS);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (ExecutionException e) {
							e.printStackTrace();
						} catch (TimeoutException e) {
							e.printStackTrace();
						}
						if (newResources != null) {
							for (int i = 0; i < newResources.length(); i++) {
								// Stops the work early when the task has been cancelled.
								if (isCancelled()) return null;
								// Entries that fromJSON rejects are skipped and their IDs are not
								// recorded.
								DistrictResource newResource = DistrictResource.fromJSON(newResources.optJSONObject(i), organization);
								if (newResource != null) {
									resources.createOrUpdate(newResource);
									resourceIDs.add(newResource.getId());
								}
							}
							PLUtil.setUpdatedTime(Resource.LINKS, "RESOURCES", organization.getId(), parentLinkID);

							DeleteBuilder<DistrictResource,Integer> deleteResources = resources.deleteBuilder();
							// Deletes this organization's rows in this folder that the server no
							// longer returned; for example, with cached IDs 1, 2 and 3 and a
							// response of 2 and 3, only row 1 is deleted.
							deleteResources.where().eq("organizationID", orgID).and().eq("parentLinkID", parentLinkID).and().notIn("_id", resourceIDs);
							int delete = deleteResources.delete();
							PLLog.debug("Deleted " + delete + " cached resources for org " + orgID + "; folder " + parentLinkID + ".");
						}
					}
					QueryBuilder<DistrictResource,Integer> resourcesQuery = resources.queryBuilder();
					// Rows are sorted by the order column in ascending order and limited to this
					// organization and folder.
					resourcesQuery.orderBy("order", true);
					resourcesQuery.where().eq("organizationID", organization.getId()).and()
										  .eq("parentLinkID", parentLinkID);
					ResourceRetriever.this.resources = resourcesQuery.query();
					return null;
				}
			});
			PLLog.debug("--- # of Resources: " + resources.size());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The adapter is built once, and later loads replace its rows in place.
			if (resourcesAdapter == null) {
				resourcesAdapter = new ResourceAdapter(resources);
			} else {
				resourcesAdapter.clear();
				resourcesAdapter.addAll(resources);
			}

			// An empty result shows the collection-empty text, while any rows attach the adapter
			// and show the grid.
			if (resources.isEmpty()) {
				emptyTextView.setText(getString(R.string.collection_empty));
				viewSwitcher.setDisplayedChild(0);
			} else {
				gridView.setAdapter(resourcesAdapter);
				gridView.postInvalidate();
				viewSwitcher.setDisplayedChild(1);
			}

			loadResourcesTask = null;
			stopLoading();
		}
	}

	private class OnResourceSelectedListener implements OnRecyclerViewItemSelectedListener {
		@Override
		public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, long id) {
			final DistrictResource resource = resourcesAdapter.getRow(position);
			// A folder opens a new Resources screen with itself as the parent, keeping the current
			// organization.
			if (resource.isFolder()) {
				Intent intent = new Intent(getActivity(), Resources.class);
				intent.putExtra(Resources.PARENT_KEY, resource);
				intent.putExtra(Resources.PARENT_ID_KEY, resource.getId());
				intent.putExtra(Resources.ORGANIZATION_KEY, org);
				intent.putExtra(Resources.ORGANIZATION_ID_KEY, org.getId());
				startActivity(intent);
				PLUtil.analyticsTrackEvent((PLActivity) getActivity(), "View resource folder");
			} else {
				PLUtil.analyticsTrackEvent((PLActivity) getActivity(), "View resource");
				// A file is downloaded by FileLauncher, and each of the three failure callbacks
				// opens the URL in CustomLink instead.
				PLUtil.executePooledAsyncTask(new FileLauncher(resource.getUrl(), getActivity(), new FileLauncher.FileLauncherCallback() {
					@Override
					public boolean exceptionThrown(Exception e) {
						openUrl();
						return true;
					}

					@Override
					public void noFileTypeHandlerFound() {
						openUrl();
					}

					@Override
					public boolean noPotentialActivities() {
						openUrl();
						return true;
					}

					private void openUrl() {
						Intent intent = new Intent(getActivity(), CustomLink.class);
						intent.putExtra("url", resource.getUrl());
						getActivity().startActivity(intent);
					}

					@Override
					public Boolean shouldDownloadFile() {
						return true;
					}
				}));
			}
		}
	}

	private class ResourceAdapter extends PLRecyclerViewAdapter<DistrictResource,ResourceAdapter.Tag> {
		public ResourceAdapter(List<DistrictResource> rows) {
			super(rows);
		}

		@Override
		public void onBindViewHolder(final Tag holder, int position) {
			final DistrictResource row = getRow(position);
			holder.title.setText(row.getName());
			holder.info.setVisibility(View.GONE);

			// Without a valid image URL, the row shows its default icon sized to the cell, or the
			// folder icon when the default is 0; with one, child 1 shows while the bitmap loads,
			// and child 0 shows once the callback runs.
			String background_url = row.getImageUrl(true);
			if (!PLUtil.validateString(background_url)) {
				int defaultIcon = row.getDefaultIcon();
				if (defaultIcon != 0) {
					Drawable drawable = PLUtil.getDrawable(defaultIcon);
					if (drawable != null)
						drawable.setBounds(0, 0, itemWidth, itemHeight);
					holder.image.setImageDrawable(drawable);
				} else {
					holder.image.setImageResource(R.drawable.resourceicon_folder);
				}
				holder.switcher.setDisplayedChild(0);
			} else {
				holder.switcher.setDisplayedChild(1);
				holder.imageLoader = PLBitmapLoader.getLoader(background_url, itemWidth, itemHeight).intoImageView(holder.image)
					.load(new BitmapLoadedCallback() {
						@Override
						public void bitmapLoaded(String url, Bitmap bitmap) {
							// Fall back to a generic document image when the resource image can't be loaded
							if (bitmap == null) {
								// The loader for the fixed fallback image is stored as well, so
								// recycling the holder can cancel it.
								holder.imageLoader = PLBitmapLoader.getLoader("https://cdn.example/images/pdf.png", itemWidth, itemHeight).intoImageView(holder.image).load();
							}
							holder.switcher.setDisplayedChild(0);
						}
					});
			}
		}

		@Override
		public Tag onCreateViewHolder(ViewGroup parent, int viewType) {
			View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.mash_entry, parent, false);
			Tag tag = new Tag(root);
			// Images are cropped around their centre to fill the 3:4 cell.
			tag.image.setCropGravity(CroppedImageView.CropGravity.Center);
			return tag;
		}

		@Override
		public void onViewRecycled(Tag holder) {
			super.onViewRecycled(holder);
			// Cancels the in-flight load so that a late bitmap is not drawn into a holder that now
			// shows another row.
			if (holder.imageLoader != null) {
				holder.imageLoader.cancel();
			}
		}

		/**
		 * Caches the entry's views along with the bitmap load currently tied to the holder.
		 */
		class Tag extends PLRecyclerViewHolder {
			ViewSwitcher switcher;
			CroppedImageView image;
			ImageView type;
			TextView title, age;
			View info;
			PLBitmapLoader imageLoader;

			public Tag(View root) {
				super(root);
				switcher = (ViewSwitcher) root.findViewById(R.id.me_switcher);
				image = (CroppedImageView) root.findViewById(R.id.background);
				type = (ImageView) root.findViewById(R.id.me_type);
				title = (TextView) root.findViewById(R.id.me_title);
				age = (TextView) root.findViewById(R.id.me_age);
				info = root.findViewById(R.id.me_info);
			}
		}

	}


}
