/*
 * Lists the accounts in one organization's directory, grouped by role group, with a search box
 * that filters the rows by name. onCreate reads the organization and directory ids from the intent
 * and calls loadDirectory. directoryLoaded then starts one LoadRoleGroup task for each role group,
 * or only for the group at roleGroupIndex when that extra is given. Each task uses the accounts
 * cached in the directory unless they are stale or empty; otherwise it fetches them and saves them
 * back into the directory. When the last task finishes, the rows go to AccountListAdapter, and
 * tapping an account opens AccountInfo and records it as recent.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.model.Directory;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrganizationAccountList extends
	PLRecyclerViewActivity implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {
	private String orgName;

	private Organization org;
	private Directory directory;

	private int orgID;
	private int directoryID;
	private List<JSONObject> directoryRoleGroups = new ArrayList<JSONObject>();

	/**
	 * Set and reset by directoryLoaded and compared in onPostExecute, so the list is built once,
	 * after the last task of the current load reports back.
	 */
	private int numGroupsToLoad;
	private int numGroupsLoaded;

	/**
	 * A value of -1 shows every role group under its own header; any other value shows only that
	 * group's accounts, with no header.
	 */
	private int roleGroupIndex;

	private AccountListAdapter adapter;

	/**
	 * onCreateViewHolder indexes values() by the view type, so reordering these constants changes
	 * which layout a view type gets.
	 */
	private enum AccountListRowType {
		HEADER,
		ACCOUNT,
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.searchview, menu);

		MenuItem searchItem = menu.findItem(R.id.menu_search);
		if (searchItem != null) {
			searchItem.setOnActionExpandListener(this);

			SearchView searchView = (SearchView) searchItem.getActionView();
			if (searchView != null) {
				searchView.setOnQueryTextListener(this);
			}
		}

		return true;
	}

	/**
	 * Collapsing the search action drops any filter, restoring the full list, and hides the soft
	 * keyboard.
	 */
	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		if (adapter != null) {
			adapter.resetFilter();
		}

		InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(item.getActionView().getWindowToken(), 0);

		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		return true;
	}

	@Override
	public boolean onQueryTextChange(String string) {
		if (adapter != null) {
			adapter.getFilter().filter(string);
		}

		return true;
	}

	/**
	 * Submitting applies the same filter as typing does.
	 */
	@Override
	public boolean onQueryTextSubmit(String string) {
		return onQueryTextChange(string);
	}

	/**
	 * Taps on header rows do nothing. optInt yields 0 when the account has no "accountID", and
	 * that 0 would then be passed on and stored as recent.
	 */
	@Override
	public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, long id) {
		RecyclerViewRow<AccountListRowType> row = adapter.getRow(position);

		if (row.type == AccountListRowType.ACCOUNT) {
			JSONObject account = ((RoleGroupAccount) row.data).account;

			Intent intent = new Intent(this, AccountInfo.class);
			intent.putExtra("accountID", account.optInt("accountID"));
			intent.putExtra("inDirectory", true);
			startActivity(intent);

			SettingsManager.addRecentInteger(Setting.DirectoryRecentStaff, account.optInt("accountID"));
		}
	}

	/**
	 * Search text is matched against the account's "name", while rows display "sortName".
	 */
	private class RoleGroupAccount implements PLFilter.PLFilterable {
		public RoleGroupAccount(JSONObject account) {
			this.account = account;
		}

		@Override
		public String getFilterString() {
			return account.optString("name");
		}

		public JSONObject account;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setEmptyText(R.string.No_accounts_found);
		showLoading(true);

		// A value of -1 means the extra was absent. Without an orgID nothing is loaded and the
		// screen stays in its loading state.
		orgID = this.getIntent().getIntExtra("orgID", -1);
		directoryID = this.getIntent().getIntExtra("directoryID", -1);

		if (orgID != -1) {
			org = DatabaseUtil.queryForId(Organization.class, orgID);

			// An id with no stored organization also stops here, which leaves the loading
			// indicator shown.
			if (org == null) {
				return;
			}

			orgName = org.getName();

			roleGroupIndex = this.getIntent().getIntExtra("roleGroupIndex", -1);
			loadDirectory(directoryID);
		}
	}

	@Override
	protected void directoryLoaded(Directory dir) {
		this.directory = dir;

		// The counter is reset before any task starts, so a reload counts from zero.
		numGroupsLoaded = 0;
		directoryRoleGroups = dir.getRoleGroups(orgID);

		if (roleGroupIndex != -1) { // just one group
			// roleGroupIndex must be a valid position in this directory's role group list, or get
			// throws.
			numGroupsToLoad = 1;
			addTask(PLUtil.executePooledAsyncTask(
				new LoadRoleGroup(roleGroupIndex, directoryRoleGroups.get(roleGroupIndex)),
				new Void[0]));
		} else {
			numGroupsToLoad = directoryRoleGroups.size();

			// With no role groups, no task runs and onPostExecute never fires, so the empty
			// adapter is set here instead.
			if (numGroupsToLoad == 0) {
				adapter = new AccountListAdapter(new ArrayList<RecyclerViewRow<AccountListRowType>>());
				setAdapter(adapter);
				showLoading(false);
			}

			for (int i = 0; i < directoryRoleGroups.size(); ++i) {
				addTask(PLUtil.executePooledAsyncTask(
					new LoadRoleGroup(i, directoryRoleGroups.get(i)),
					new Void[0]));
			}
		}
	}

	/**
	 * index is the group's position in the directory's role group list, and setAccounts uses it to
	 * store fetched accounts on that group.
	 */
	private class LoadRoleGroup extends AsyncTask<Void, Void, JSONArray> {
		private int index;
		private JSONObject roleGroup;

		public LoadRoleGroup(int index, JSONObject roleGroup) {
			this.index = index;
			this.roleGroup = roleGroup;
		}

		@Override
		protected JSONArray doInBackground(Void... params) {
			String roleIDs = roleGroup.optString("roleIDs");

			JSONArray result = new JSONArray();

			if (roleIDs != null) {
				// Cached accounts are used only while the resource is fresh. A missing
				// "accountDict" or org key throws JSONException and leaves result empty, so a
				// fetch follows.
				if (!PLUtil.isResourceStale(PLUtil.Resource.ACCOUNTS_SEARCH, orgID, roleIDs)) {
					try {
						result = roleGroup.getJSONObject("accountDict").getJSONArray(String.valueOf(orgID));
					} catch (JSONException e) {
						PLLog.printStackTrace(e);
					}
				}

				// if we need to, get the accounts for this role group
				if (result == null || result.length() == 0) {
					try {
						// get() blocks this background thread until the request completes. An
						// interrupt or a failed request returns null, which onPostExecute treats
						// as a failed load.
						JSONObject response = Api.AccountsSearch(orgID, roleIDs, new VolleyFuture()).get();
						result = response.optJSONArray("accounts");

						if (result != null) {
							// The fetched accounts are written into the shared directory, where
							// the all-groups branch of onPostExecute reads them. The update time
							// is recorded only when the save succeeds, so after a failed save the
							// next visit fetches again.
							directory.setAccounts(index, orgID, result);
							if (DatabaseUtil.createOrUpdate(directory)) {
								PLUtil.setUpdatedTime(PLUtil.Resource.ACCOUNTS_SEARCH, orgID, roleIDs);
							}
						}
					} catch (InterruptedException e) {
						return null;
					} catch (ExecutionException e) {
						return null;
					}
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(JSONArray results) {
			// With three groups, the first two completions return here and the third builds the
			// whole list.
			numGroupsLoaded++;

			if (numGroupsLoaded < numGroupsToLoad) {
				return;
			}

			if (results == null) {
				showError(getString(R.string.unable_to_retrieve, "directory"));
			} else {
				List<RecyclerViewRow<AccountListRowType>> data = new ArrayList<>();

				// In single-group mode this task's own results become the rows directly.
				if (roleGroupIndex != -1) {
					for (int i = 0; i < results.length(); i++) {
						JSONObject staffGroup = results.optJSONObject(i);

						if (staffGroup != null) {
							data.add(RecyclerViewRow.wrap(AccountListRowType.ACCOUNT, new RoleGroupAccount(staffGroup)));
						}
					}
				} else {
					// The role groups are read again because the tasks stored the fetched accounts
					// on them through setAccounts. Groups lacking "accountDict" or an entry for
					// this organization are skipped, header included.
					directoryRoleGroups = directory.getRoleGroups(orgID);

					for (int i = 0; i < directoryRoleGroups.size(); i++) {
						JSONObject roleGroup = directoryRoleGroups.get(i);

						JSONObject accountDict = roleGroup.optJSONObject("accountDict");
						if (accountDict == null) {
							continue;
						}

						JSONArray staffGroups = accountDict.optJSONArray(String.valueOf(orgID));
						if (staffGroups == null) {
							continue;
						}

						// A header is added for every group that has an account array, even an
						// empty one.
						data.add(RecyclerViewRow.wrap(AccountListRowType.HEADER, roleGroup.optString("name")));

						for (int j = 0; j < staffGroups.length(); j++) {
							JSONObject account = staffGroups.optJSONObject(j);

							if (account != null) {
								data.add(RecyclerViewRow.wrap(AccountListRowType.ACCOUNT, new RoleGroupAccount(account)));
							}
						}
					}
				}

				adapter = new AccountListAdapter(data);
				setAdapter(adapter);

				showLoading(false);
			}
		}
	}

	private class AccountListAdapter extends FilterableRecyclerViewAdapter<RecyclerViewRow<AccountListRowType>, AccountListAdapter.ViewHolder> {
		public AccountListAdapter(List<RecyclerViewRow<AccountListRowType>> list) {
			super(list);
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			AccountListRowType type = AccountListRowType.values()[viewType];
			View view;

			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			switch (type) {
				case HEADER:
					view = inflater.inflate(R.layout.new_list_header, parent, false);
					return new ViewHolder(view, type);
				case ACCOUNT:
					view = inflater.inflate(R.layout.new_list_row_twoline_leftimage_nopad, parent, false);
					return new ViewHolder(view, type);
				default:
					return null;
			}
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			RecyclerViewRow<AccountListRowType> row = getRow(position);

			switch (row.type) {
				case HEADER:
					holder.title.setText((String)row.data);
					break;
				case ACCOUNT:
					JSONObject account = ((RoleGroupAccount) row.data).account;
					holder.title.setText(account.optString("sortName"));

					// The subtitle line is hidden when the account has no usable title.
					if (PLUtil.validateString(account.optString("title"))) {
						holder.subtext.setText(account.optString("title"));
						holder.subtext.setVisibility(View.VISIBLE);
					} else {
						holder.subtext.setVisibility(View.GONE);
					}

					String thumbnail = account.optString("thumbnail");
					if (PLUtil.validateString(thumbnail)) {
						holder.image.setImageUrl(thumbnail, NetworkUtil.getSharedImageLoader());
					} else {
						// Clearing the URL stops a recycled row from keeping the previous
						// account's picture.
						holder.image.setImageUrl(null, null);
					}
					break;
			}
		}

		@Override
		public boolean isHeaderRow(RecyclerViewRow<AccountListRowType> row) {
			return row.type == AccountListRowType.HEADER;
		}

		@Override
		protected void onFilterUpdated() {
			// The loading indicator stays visible while a filter pass is running.
			showLoading(isCurrentlyFiltering());
		}

		class ViewHolder extends PLRecyclerViewHolder {
			TextView title;
			TextView subtext;
			NetworkImageView image;

			final AccountListRowType rowType;

			public ViewHolder(View view, AccountListRowType rowType) {
				super(view);

				this.rowType = rowType;

				switch (rowType) {
					case HEADER:
						// The header layout's root view is itself the TextView.
						this.title = (TextView)view;
						break;
					case ACCOUNT:
						this.title = (TextView)view.findViewById(android.R.id.text1);
						this.subtext = (TextView)view.findViewById(android.R.id.text2);
						this.image = (NetworkImageView)view.findViewById(R.id.image);

						// The placeholder shows both while a picture loads and when it fails.
						this.image.setDefaultImageResId(R.drawable.account_default);
						this.image.setErrorImageResId(R.drawable.account_default);
						break;
				}
			}

			@Override
			public boolean shouldDecorate() {
				// Only account rows get decoration; headers are drawn without it.
				return (rowType != AccountListRowType.HEADER);
			}
		}
	}

	@Override
	protected String getAnalyticsViewTitle() {
		return "Directory - Account List";
	}
}
