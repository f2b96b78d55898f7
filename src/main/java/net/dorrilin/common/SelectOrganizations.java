/*
 * Shows loaded organizations as a checkable list and returns the checked IDs as the activity
 * result. onCreate reads options from the intent extras and shows loading. It then loads
 * organizations under the tag "SelectOrganizations", which onDestroy cancels, and optionally drops
 * those not in filteredOrgIDs. The adapter's setup fills allOrgIDs and builds ALL, HEADER and ORG
 * rows. onItemSelected mutates selectedOrgIDs, which binding reads, and rewrites the result after
 * every toggle. If nothing is toggled, no result is set here.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

public class SelectOrganizations extends PLRecyclerViewActivity {
  private boolean allowSelectAll;
  private boolean groupByType;
  private boolean includeMyOrgs;
  private Set<Integer> allOrgIDs;
  private Set<Integer> filteredOrgIDs;
  private Set<Integer> selectedOrgIDs = new HashSet<>();

  private SelectOrganizationsAdapter adapter;

  private enum RowType {
    ALL, HEADER, ORG
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      // When "allowSelectAll" is absent, the "allowMultipleSelect" extra is used, defaulting to
      // false.
      allowSelectAll = bundle.getBoolean("allowSelectAll", bundle.getBoolean("allowMultipleSelect", false));
      groupByType = bundle.getBoolean("groupByType", true);
      includeMyOrgs = bundle.getBoolean("includeMyOrgs", true);
      if (bundle.containsKey("filteredOrgIDs")) {
        filteredOrgIDs = PLUtil.newHashSet(bundle.getIntegerArrayList("filteredOrgIDs"));
      }
      // A missing key gives an empty set. If there are no extras at all, the field's initial empty
      // set stays.
      selectedOrgIDs = PLUtil.newHashSet(bundle.containsKey("selectedOrgIDs") ? PLUtil.newHashSet(
              bundle.getIntegerArrayList("selectedOrgIDs")) : new HashSet<Integer>());
    }

    showLoading(true);
    Organization.loadOrganizationsWithCompletion("SelectOrganizations", new Organization.OrganizationsLoadedCallback() {
      @Override
      public void organizationsLoaded(List<Organization> organizations) {
        // The loaded list is filtered in place through its iterator, only when validateCollection
        // accepts filteredOrgIDs.
        if (PLUtil.validateCollection(filteredOrgIDs) && organizations != null) {
          Iterator<Organization> it = organizations.iterator();
          while (it.hasNext()) {
            Organization org = it.next();
            if (!filteredOrgIDs.contains(org.getId())) {
              it.remove();
            }
          }
        }
        // If filtering leaves nothing, the empty text replaces the list.
        if (PLUtil.validateCollection(organizations)) {
          adapter = new SelectOrganizationsAdapter();
          adapter.setup(organizations);
          setAdapter(adapter);
        } else {
          setEmptyText(getString(R.string.No_placeholder_found, PLUtil.getOrgLabel(true).toLowerCase()));
        }
        showLoading(false);
      }
    });
  }

  @Override
  protected void onDestroy() {
    Organization.cancelOrgLoadedCallback("SelectOrganizations");
    super.onDestroy();
  }

  @Override
  public void onItemSelected(RecyclerView rv, RecyclerView.ViewHolder vh, int position, long id) {
    RecyclerViewRow<RowType> row = adapter.getRow(position);
    // HEADER rows are ignored here; isRowEnabled also reports them as disabled.
    switch (row.type) {
      case ALL:
        // Example: with orgs {1,2,3} and {1} selected, a tap adds 2 and 3, which makes the sets
        // equal and checks ALL. A second tap clears everything.
        if (allOrgIDs.equals(selectedOrgIDs)) {
          selectedOrgIDs.clear();
        } else {
          selectedOrgIDs.addAll(allOrgIDs);
        }
        // The whole list is refreshed because the ALL row's check depends on every org row.
        adapter.notifyDataSetChanged();
        updateResult();
        break;

      case ORG:
        Integer orgId = ((Organization) row.data).getId();
        if (selectedOrgIDs.contains(orgId)) {
          selectedOrgIDs.remove(orgId);
        } else {
          selectedOrgIDs.add(orgId);
        }
        adapter.notifyDataSetChanged();
        updateResult();
        break;
    }
  }

  /**
   * The selected IDs are sent back as an integer ArrayList extra under "selectedOrgIDs" with
   * RESULT_OK.
   */
  private void updateResult() {
    Intent intent = new Intent();
    intent.putIntegerArrayListExtra("selectedOrgIDs", PLUtil.newArrayList(selectedOrgIDs));
    setResult(RESULT_OK, intent);
  }

  /**
   * Which views get filled depends on the row type: header only for HEADER, checkedTextView for
   * ALL and ORG, imageView only for ORG.
   */
  private class ViewHolder extends PLHeaderItemRecyclerViewHolder<RecyclerViewRow<RowType>> {
    TextView header;
    CheckedTextView checkedTextView;
    NetworkImageView imageView;

    ViewHolder(View v, RowType type) {
      super(v);
      switch (type) {
        case HEADER:
          header = (TextView) v;
          break;
        case ALL:
          checkedTextView = (CheckedTextView) v;
          break;
        case ORG:
          imageView = v.findViewById(R.id.image);
          checkedTextView = v.findViewById(android.R.id.text1);
          // The same placeholder shows while the thumbnail loads and when it fails.
          imageView.setDefaultImageResId(R.drawable.organization_default);
          imageView.setErrorImageResId(R.drawable.organization_default);
          break;
      }
    }

    @Override
    protected boolean rowIsHeader(RecyclerViewRow<RowType> row) {
      return row.type == RowType.HEADER;
    }

    @Override
    protected PLRecyclerViewAdapter<RecyclerViewRow<RowType>, ?> getAdapter() {
      return adapter;
    }
  }

  public class SelectOrganizationsAdapter extends PLRecyclerViewAdapter<RecyclerViewRow<RowType>, ViewHolder> {
    @Override
    public boolean isRowEnabled(int position) {
      RecyclerViewRow row = getRow(position);
      return row.type != RowType.HEADER;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
      RecyclerViewRow row = getRow(position);
      switch ((RowType) row.type) {
        case HEADER:
          viewHolder.header.setText(row.getAsCharSequence());
          break;

        case ALL:
          viewHolder.checkedTextView.setText(R.string.All);
          // ALL appears checked only when the selected set equals exactly the set of loaded org
          // IDs.
          viewHolder.checkedTextView.setChecked(allOrgIDs.equals(selectedOrgIDs));
          break;

        case ORG:
          Organization org = (Organization) row.data;
          viewHolder.checkedTextView.setText(org.getName());
          viewHolder.checkedTextView.setChecked(selectedOrgIDs.contains(org.getId()));
          PLUtil.setNetworkImageViewUrl(viewHolder.imageView, org.getThumbnail());
          break;
      }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
      LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
      // The view type number is treated as a RowType ordinal and mapped back to the enum.
      RowType type = PLUtil.enumFromOrdinal(i, RowType.class);
      switch (type) {
        case HEADER:
          return new ViewHolder(inflater.inflate(R.layout.new_list_header, viewGroup, false), type);

        case ALL:
          return new ViewHolder(inflater.inflate(R.layout.new_list_row_checkable_right, viewGroup, false), type);

        case ORG:
          return new ViewHolder(inflater.inflate(R.layout.new_list_row_oneline_leftimage_checkable_nopad, viewGroup, false), type);
      }
      return null;
    }

    /**
     * Rebuilds every row from scratch. allOrgIDs is assigned here, so it must run before an ALL
     * row is bound or tapped.
     */
    public void setup(List<Organization> organizations) {
      rows.clear();
      allOrgIDs = new HashSet<>();
      for (Organization org : organizations) {
        allOrgIDs.add(org.getId());
      }
      // An ALL row appears only when allowed and at least two orgs are loaded. A single org gets
      // no ALL row.
      if (allowSelectAll && organizations.size() > 1) {
        rows.add(RecyclerViewRow.wrap(RowType.ALL, allOrgIDs.equals(selectedOrgIDs)));
      }
      if (groupByType) {
        // The sorted list mixes CharSequence section titles and Organization entries; items of any
        // other type are skipped.
        for (Object row : Organization.getSortedOrgListFromOrgs(organizations, includeMyOrgs)) {
          if (row instanceof CharSequence) {
            rows.add(RecyclerViewRow.wrap(RowType.HEADER, row));
          } else if (row instanceof Organization) {
            rows.add(RecyclerViewRow.wrap(RowType.ORG, row));
          }
        }
      } else if(includeMyOrgs){
        // Orgs are split by the MyOrgs setting and each part is sorted. Both section headers are
        // added even when a section ends up empty.
        Set<Integer> myOrgs = SettingsManager.getIntegerSet(Setting.MyOrgs);
        List<Organization> myOrgList = new ArrayList<>();
        List<Organization> otherOrgList = new ArrayList<>();
        for (Organization org : organizations) {
          if (myOrgs.contains(org.getId())) {
            myOrgList.add(org);
          } else {
            otherOrgList.add(org);
          }
        }
        Organization.sortOrganizationsByNameLoginOrgFirst(myOrgList);
        Organization.sortOrganizationsByNameLoginOrgFirst(otherOrgList);
        rows.add(RecyclerViewRow.wrap(RowType.HEADER, getString(R.string.My_placeholder, PLUtil.getOrgLabel(true))));
        rows.addAll(RecyclerViewRow.wrapList(RowType.ORG, myOrgList));
        rows.add(RecyclerViewRow.wrap(RowType.HEADER, getString(R.string.Other_placeholder, PLUtil.getOrgLabel(true))));
        rows.addAll(RecyclerViewRow.wrapList(RowType.ORG, otherOrgList));
      } else {
        // rows was cleared at the top, so it can only hold the ALL row here. The plain header
        // therefore appears only alongside ALL.
        if (!rows.isEmpty()){
          rows.add(RecyclerViewRow.wrap(RowType.HEADER, PLUtil.getOrgLabel(true)));
        }
        // This sorts the caller's list in place before wrapping it.
        Organization.sortOrganizationsByNameLoginOrgFirst(organizations);
        rows.addAll(RecyclerViewRow.wrapList(RowType.ORG, organizations));
      }
      notifyDataSetChanged();
    }
  }
}
