/*
 * Feeds a filterable RecyclerView list of organizations, section headers and status rows.
 * setOrganizations turns a sorted mix of header strings and Organization objects into rows. Each
 * row's RowType ordinal doubles as its view type: onCreateViewHolder picks a layout from it,
 * ViewHolder wires the matching subviews, and onBindViewHolder fills them. Selecting an
 * organization row opens OrganizationInfo with that org, and filter changes are passed on to an
 * optional Delegate.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.j256.ormlite.stmt.PreparedQuery;

import java.util.List;

import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

public class OrganizationRecyclerViewAdapter extends FilterableRecyclerViewAdapter<OrganizationAdapterRow, OrganizationRecyclerViewAdapter.ViewHolder> implements OnRecyclerViewItemSelectedListener {

    private Delegate mDelegate;

    /**
     * -1 means no directory; any other value is forwarded to OrganizationInfo when a row is
     * selected.
     */
    public int directoryID = -1;

    /**
     * Builds the rows at once from the query; the no-argument constructor leaves the list empty
     * until setOrganizations or addRow fills it.
     */
    public OrganizationRecyclerViewAdapter(PreparedQuery<Organization> orgs) {
        setOrganizations(orgs);
    }
    public OrganizationRecyclerViewAdapter() { }

    /**
     * Inserts straight into the backing list at position; no change notification is sent here.
     */
    public void addRow(OrganizationAdapterRow row, int position) {
        rows.add(position, row);
    }

    /**
     * Inserts the rows in order starting at position, also without a change notification.
     */
    public void addRows(List<OrganizationAdapterRow> newRows, int position) {
        rows.addAll(position, newRows);
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal is the view type (ORG_STATUS gives 2, for example), and
        // onCreateViewHolder converts it back.
        return getRow(position).type.ordinal();
    }

    @Override
    public boolean isHeaderRow(OrganizationAdapterRow row) {
        return row.type == RowType.HEADER;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        OrganizationAdapterRow row = getRow(position);
        // Stays null for HEADER and ALL_STATUS rows, which have no image view.
        String imageURL = null;

        switch (row.type) {
            case ALL_STATUS: {
                AllStatusRow statusRow = (AllStatusRow) row.data;
                // ALL_STATUS rows carry an AllStatusRow, while HEADER rows carry the CharSequence
                // itself as their data.
                holder.text1.setText(Organization.getStatusText(statusRow.status, statusRow.statusDescription, statusRow.statusStartTime, true));
            } break;
            case HEADER:
                holder.text1.setText((CharSequence) row.data);
                break;
            case ORGANIZATION: {
                Organization org = (Organization) row.data;
                holder.text1.setText(org.getName());

                imageURL = org.getThumbnail();
            } break;
            case ORG_STATUS: {
                Organization org = row.getAsOrganization();
                holder.text1.setText(org.getName());
                holder.text2.setText(Organization.getStatusText(org.getStatusName()));
                imageURL = org.getThumbnail();
            } break;
        }
        // Only the two organization holder types have an image view. A row without a thumbnail
        // clears the URL, so a recycled view does not keep the previous row's image.
        if (holder.imageView != null) {
            if (PLUtil.validateString(imageURL)) {
                holder.imageView.setImageUrl(imageURL, NetworkUtil.getSharedImageLoader());
            } else {
                holder.imageView.setImageUrl(null, null);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        ViewHolder holder;
        // Maps the view type back to RowType; each type has its own layout, and an unmatched type
        // yields a null holder.
        RowType rowType = PLUtil.enumFromOrdinal(viewType, RowType.class);
        switch (rowType) {
            case ALL_STATUS: {
                View rowView = layoutInflater.inflate(R.layout.new_list_row_wrap, parent, false);
                holder = new ViewHolder(rowView, rowType);
                }
                break;
            case HEADER: {
                View headerView = layoutInflater.inflate(R.layout.new_list_header, parent, false);
                holder = new ViewHolder(headerView, rowType);
                }
                break;
            case ORGANIZATION: {
                View rowView = layoutInflater.inflate(R.layout.new_list_row_oneline_leftimage_nopad, parent, false);
                holder = new ViewHolder(rowView, rowType);
                }
                break;
            case ORG_STATUS: {
                View rowView = layoutInflater.inflate(R.layout.new_list_row_twoline_leftimage_nopad, parent, false);
                holder = new ViewHolder(rowView, rowType);
                }
                break;
            default:
                holder = null;
        }
        return holder;
    }

    @Override
    protected void onFilterUpdated() {
        // The base class handles the filter first, and the delegate is then told, if one is set.
        super.onFilterUpdated();
        if (mDelegate != null) {
            mDelegate.onFilterUpdated();
        }
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder viewHolder, int position, long rowId) {
        OrganizationAdapterRow row = getRow(position);
        switch (row.type) {
            case ORGANIZATION: {
                Organization org = row.getAsOrganization();
                Intent intent = new Intent(parent.getContext(), OrganizationInfo.class);
                intent.putExtra("org", org);
                // directoryID is added only when set; otherwise OrganizationInfo falls back to its
                // own default of 0.
                if (directoryID != -1) {
                    intent.putExtra("directoryID", directoryID);
                }
                parent.getContext().startActivity(intent);
            } break;
            case ORG_STATUS: {
                Organization org = row.getAsOrganization();
                Intent intent = new Intent(parent.getContext(), OrganizationInfo.class);
                intent.putExtra("org", org);
                if (directoryID != -1) {
                    intent.putExtra("directoryID", directoryID);
                }
                parent.getContext().startActivity(intent);
            }
        }
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Replaces all rows: the filter is reset before clearing, then each CharSequence becomes a
     * header row and each Organization an organization row, and any other object is skipped. A
     * single notifyDataSetChanged follows.
     */
    public void setOrganizations(PreparedQuery<Organization> orgs) {
        List<Object> sortedList = Organization.getSortedOrgList(orgs);
        resetFilter();
        clear();
        for (Object object : sortedList) {
            if (object instanceof CharSequence) {
                add(OrganizationAdapterRow.headerRow((CharSequence) object));
            } else if (object instanceof Organization) {
                add(OrganizationAdapterRow.organizationRow((Organization) object));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Order matters because the ordinals are used as view types.
     */
    public enum RowType {
        HEADER, ALL_STATUS, ORG_STATUS, ORGANIZATION
    }

    public interface Delegate {

        void onFilterUpdated();
    }

    public class ViewHolder extends PLHeaderItemRecyclerViewHolder<OrganizationAdapterRow> {

        public NetworkImageView imageView;
        public TextView text1;
        public TextView text2;

        /**
         * HEADER and ALL_STATUS layouts have a TextView at their root; organization layouts hold
         * text1, text2 for status rows, and a NetworkImageView that uses the organization
         * placeholder for default and error images.
         */
        ViewHolder(View itemView, RowType rowType) {
            super(itemView);

            switch (rowType) {
                case ALL_STATUS:
                    text1 = (TextView) itemView;
                    break;
                case HEADER:
                    text1 = (TextView) itemView;
                    break;
                case ORGANIZATION:
                    text1 = (TextView) itemView.findViewById(android.R.id.text1);
                    imageView = (NetworkImageView) itemView.findViewById(R.id.image);
                    imageView.setDefaultImageResId(R.drawable.organization_default);
                    imageView.setErrorImageResId(R.drawable.organization_default);
                    break;
                case ORG_STATUS:
                    text1 = (TextView) itemView.findViewById(android.R.id.text1);
                    text2 = (TextView) itemView.findViewById(android.R.id.text2);
                    imageView = (NetworkImageView) itemView.findViewById(R.id.image);
                    imageView.setDefaultImageResId(R.drawable.organization_default);
                    imageView.setErrorImageResId(R.drawable.organization_default);
                    break;
            }
        }

        /**
         * Lets the base holder reach this adapter and tell header rows apart, using the same test
         * as isHeaderRow.
         */
        @Override
        protected PLRecyclerViewAdapter<OrganizationAdapterRow, ?> getAdapter() {
            return OrganizationRecyclerViewAdapter.this;
        }

        @Override
        protected boolean rowIsHeader(OrganizationAdapterRow row) {
            return row.type == RowType.HEADER;
        }
    }
}
