/*
 * Shows one organization's details page. It takes the organization from the launching intent or
 * from the local database by id, and when neither yields one it asks for the organization list to
 * be reloaded and draws the page later in organizationsLoaded. With a non-zero directoryID it
 * calls loadDirectory instead of drawing at once, and directoryLoaded stores the delivered
 * directory and then calls setupPage, which fills every section and the directory account list. An
 * "ORGS_UPDATED" broadcast and the refresh menu item both lead back to a reload, and onDestroy
 * unregisters the receiver and cancels the pending load tagged "OrganizationInfo".
 */
package net.dorrilin.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.model.Directory;
import net.dorrilin.common.model.ExternalApp;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.Joiner;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrganizationInfo extends PLActivity {

    /**
     * Static, so it is shared by every instance: true between onResume and onPause.
     */
    public static boolean isOnScreen = false;
    private OrganizationsChangedReceiver mBroadcastReceiver;

    /**
     * Reacts only to the "ORGS_UPDATED" action, compared ignoring case, by reloading organizations
     * under the same "OrganizationInfo" tag with this activity as the completion target.
     */
    private class OrganizationsChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getAction can be null, so it is checked before the comparison.
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("ORGS_UPDATED")) {
                Organization.loadOrganizationsWithCompletion("OrganizationInfo", OrganizationInfo.this);
            }
        }
    }

    /**
     * Set only by directoryLoaded; while it is null, setupPage skips the whole account section.
     */
    private Directory directory;
    /**
     * Taken from the intent; 0 means no directory, so the page is drawn without waiting for one.
     */
    private int directoryID;
    private Organization org;
    /**
     * Database id of the organization; it stays 0 when the intent carries neither an org nor an
     * orgID.
     */
    private int orgID;
    /**
     * From the intent; it decides whether refresh fetches this single business through
     * Api.BusinessGet or reloads the whole organization list.
     */
    private boolean isBusiness;

    /**
     * Set in onCreateOptionsMenu; its action view becomes a spinner during refreshOrgs and is
     * cleared when a load finishes or fails.
     */
    private MenuItem refreshItem;

    /**
     * Public and taking a View so it can serve as a click handler, like the other handlers below;
     * it uses the current org, which must already be non-null.
     */
    public void callPhone(View view) {
        PLUtil.callPhone(org.getPhone(), this);
    }

    @Override
    protected void directoryLoaded(Directory directory) {
        // Keeps the directory so setupPage can build the role group and VIP rows for orgID.
        this.directory = directory;
        setupPage();
    }

    @Override
    protected String getAnalyticsViewTitle() {
        // Business pages report "Place Info" and all others the directory title, both read from
        // the same isBusiness extra.
        return getIntent().getBooleanExtra("isBusiness", false) ?
                "Place Info" : "Directory - Organization Info";
    }

    /**
     * Re-reads org from the database by orgID, replacing the current value even with null. Only
     * onCreate passes refresh true, so a failed lookup there starts one reload;
     * organizationsLoaded passes false, so its own lookup cannot start another.
     */
    private void initOrg(boolean refresh) {
        org = DatabaseUtil.queryForId(Organization.class, orgID);
        if (refresh && org == null) {
            Organization.loadOrganizationsWithCompletion("OrganizationInfo", this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!PLUtil.validateString(getIntent().getStringExtra("title"))) {
            // Without a usable title extra, the title falls back to the placeholder_info string
            // filled with the organization label.
            setTitle(getString(R.string.placeholder_info, PLUtil.getOrgLabel(false)));
        }

        setContentView(R.layout.organization_info);
        org = (Organization) getIntent().getSerializableExtra("org");
        // The orgID extra wins; otherwise the serialized org's id is used. For example, an org
        // with id 42 and no orgID extra gives 42, and with neither extra orgID is 0.
        orgID = getIntent().getIntExtra("orgID", org != null ? org.getId() : 0);
        isBusiness = getIntent().getBooleanExtra("isBusiness", false);

        directoryID = getIntent().getIntExtra("directoryID", 0);

        // A missing serialized org falls back to the database and, if that also finds nothing, to
        // a reload.
        if (org == null) {
            initOrg(true);
        }

        // If we got the org... otherwise, wait for callback
        if (org != null) {
            if (directoryID != 0) {
                loadDirectory(directoryID);
            } else {
                setupPage();
            }
        }
        // Registered even when the page was already drawn, so later updates redraw it; onDestroy
        // undoes this registration.
        mBroadcastReceiver = new OrganizationsChangedReceiver();
        PLUtil.registerReceiver(mBroadcastReceiver, "ORGS_UPDATED");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        refreshItem = menu.add(0, R.id.menu_refresh, 0, R.string.Refresh);
        // Always shown in the action bar; refreshOrgs puts its spinner on this item.
        refreshItem.setIcon(R.drawable.ic_menu_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Cancels the completion registered under the same "OrganizationInfo" tag before the
        // receiver is removed.
        Organization.cancelOrgLoadedCallback("OrganizationInfo");
        PLUtil.unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            refreshOrgs();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        isOnScreen = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnScreen = true;
    }

    @Override
    public void organizationsLoaded(List<Organization> orgs) {
        // A load can finish without the refresh item having started it (from onCreate or the
        // broadcast), so the menu item may still be null.
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }

        // The database lookup replaces org; when it finds nothing, the previous org is kept so the
        // page stays filled. With neither, nothing is drawn.
        Organization previousOrg = org;
        initOrg(false);
        if (org == null) {
            org = previousOrg;
        }
        if (org == null) {
            return;
        }

        // Same branching as onCreate: with a directoryID, loadDirectory is called instead of
        // setupPage.
        if (directoryID != 0) {
            loadDirectory(directoryID);
        } else {
            setupPage();
        }
    }

    private void refreshOrgs() {
        // refreshItem is non-null here because this method is reached only from that menu item.
        refreshItem.setActionView(R.layout.abs_refresh);

        // A business is refetched on its own and rebuilt from the response; any other organization
        // is refreshed by reloading the whole list.
        if (isBusiness) {
            Api.BusinessGet(orgID, new VolleyListener<JSONObject>(this) {
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);

                    // The spinner is cleared on failure too, leaving the current org on screen.
                    refreshItem.setActionView(null);
                }

                @Override
                public void onResponse(JSONObject response) {
                    super.onResponse(response);

                    refreshItem.setActionView(null);

                    // The whole org is replaced by one parsed from the response, and a non-empty
                    // imageURL field then overrides its image.
                    org = new Organization(response);
                    if (PLUtil.validateString(response.optString("imageURL"))) {
                        org.setImage(response.optString("imageURL"));
                    }

                    setupPage();
                }
            });
        } else {
            // Resets the stored update time for the SCHOOLS resource before the reload.
            PLUtil.clearUpdatedTime(PLUtil.Resource.SCHOOLS);
            Organization.loadOrganizationsWithCompletion("OrganizationInfo", this);
        }
    }

    public void sendEmail(View view) {
        PLUtil.sendEmail(org.getEmail(), this);
    }

    /**
     * Redraws every section from org and, once loaded, from directory. Each optional section is
     * shown only when its value passes validateString and is hidden otherwise, so a redraw after a
     * refresh also hides fields that have become empty. mHasContent records whether anything was
     * shown; if nothing was, the empty view is displayed. org must be non-null.
     */
    private void setupPage() {
        showLoading(false);
        boolean mHasContent = false;

        // Default and error images are both the organization placeholder; the URL is set only when
        // org has an image.
        NetworkImageView imageView = (NetworkImageView) findViewById(R.id.organization_image);
        imageView.setDefaultImageResId(R.drawable.organization_default);
        imageView.setErrorImageResId(R.drawable.organization_default);

        if (PLUtil.validateString(org.getImage())) {
            imageView.setImageUrl(org.getImage(), NetworkUtil.getSharedImageLoader());
        }

        // Tags are a JSON array string: for example, ["Food","Retail"] becomes the second line
        // "Food, Retail" under the name. Malformed JSON falls back to the name alone and logs the
        // exception.
        if (PLUtil.validateString(org.getTags())) {
            try {
                JSONArray tagsJSON = new JSONArray(org.getTags());
                List<String> tags = new ArrayList<>();
                for (int i = 0; i < tagsJSON.length(); i++) {
                    tags.add(tagsJSON.getString(i));
                }
                String labels = Joiner.on(", ").join(tags);
                ((TextView) findViewById(R.id.organization_name)).setText(PLUtil.apply2LineStyle(org.getName(), labels));
            } catch (JSONException e) {
                ((TextView) findViewById(R.id.organization_name)).setText(org.getName());
                PLLog.printStackTrace(e);
            }
        } else {
            ((TextView) findViewById(R.id.organization_name)).setText(org.getName());
        }

        // Re-read from the intent rather than taken from the field; only businesses show the
        // Facebook row.
        boolean isBusiness = getIntent().getBooleanExtra("isBusiness", false);

        // The description is treated as HTML and rendered through Html.fromHtml.
        if (PLUtil.validateString(org.getDescription())) {
            ((TextView) findViewById(R.id.description)).setText(Html.fromHtml(org.getDescription()));
            findViewById(R.id.description).setVisibility(View.VISIBLE);
            mHasContent = true;
        } else {
            findViewById(R.id.description).setVisibility(View.GONE);
        }

        if (PLUtil.validateString(org.getStatusName())) {
            ((TextView) findViewById(R.id.status)).setText(org.getStatusText());
            findViewById(R.id.status_group).setVisibility(View.VISIBLE);
            mHasContent = true;
        } else {
            findViewById(R.id.status_group).setVisibility(View.GONE);
        }

        if (PLUtil.validateString(org.getPhone())) {
            ((TextView) findViewById(R.id.organization_phone)).setText(org.getPhone());
            findViewById(R.id.phone_group).setVisibility(View.VISIBLE);
            mHasContent = true;
        } else {
            findViewById(R.id.phone_group).setVisibility(View.GONE);
        }

        if (PLUtil.validateString(org.getEmail())) {
            ((TextView) findViewById(R.id.organization_email)).setText(org.getEmail());
            findViewById(R.id.email_group).setVisibility(View.VISIBLE);
            mHasContent = true;
        } else {
            findViewById(R.id.email_group).setVisibility(View.GONE);
        }

        if (PLUtil.validateString(org.getUrl())) {
            ((TextView) findViewById(R.id.organization_url)).setText(org.getUrl());
            findViewById(R.id.website_group).setVisibility(View.VISIBLE);
            mHasContent = true;
        } else {
            findViewById(R.id.website_group).setVisibility(View.GONE);
        }

        if (PLUtil.validateString(org.getAddress(false))) {
            ((TextView) findViewById(R.id.organization_address)).setText(org.getAddress(false));
            findViewById(R.id.address_group).setVisibility(View.VISIBLE);
            mHasContent = true;
        } else {
            findViewById(R.id.address_group).setVisibility(View.GONE);
        }

        if (isBusiness && PLUtil.validateString(org.getFacebookUrl())) {
            ((TextView) findViewById(R.id.facebookUrl)).setText(org.getFacebookUrl());
            findViewById(R.id.facebookGroup).setVisibility(View.VISIBLE);
            mHasContent = true;
        } else {
            findViewById(R.id.facebookGroup).setVisibility(View.GONE);
        }

        if (PLUtil.validateString(org.getFax())) {
            ((TextView) findViewById(R.id.organizationFax)).setText(org.getFax());
            findViewById(R.id.faxGroup).setVisibility(View.VISIBLE);
            mHasContent = true;
        } else {
            findViewById(R.id.faxGroup).setVisibility(View.GONE);
        }

        // Update any new directory info
        JSONArray directoryInfoJA = org.getDirectoryInfo();
        // Each directory info entry becomes a light header with its label and a content row with
        // its value; ADDRESS values use a wrapping row and the rest use one line. Old views are
        // removed first so a redraw does not duplicate rows, and entries that are not JSON objects
        // are skipped.
        if (directoryInfoJA != null) {
            ViewGroup viewGroup = (ViewGroup) findViewById(R.id.directoryInfoGroup);
            viewGroup.removeAllViews();
            LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
            for (int i = 0; i < directoryInfoJA.length(); i++) {
                JSONObject directoryInfoJO = directoryInfoJA.optJSONObject(i);
                if (directoryInfoJO != null) {
                    final String type = directoryInfoJO.optString("type");
                    final String label = directoryInfoJO.optString("label");
                    final String value = directoryInfoJO.optString("value");
                    final JSONObject rowJSON = directoryInfoJO;
                    TextView header = (TextView) layoutInflater.inflate(R.layout.new_list_header_light, viewGroup, false);
                    TextView content = (TextView) layoutInflater.inflate("ADDRESS".equals(type) ? R.layout.new_list_row_wrap : R.layout.new_list_row_oneline, viewGroup, false);
                    header.setText(directoryInfoJO.optString("label"));
                    content.setText(value);
                    content.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A tap dispatches by the entry's type, and any other type does
                            // nothing. EXTERNAL_APP reads the app info from the row's own
                            // externalApp field.
                            switch (type) {
                                case "ADDRESS":
                                    PLUtil.viewAddress(value, label, OrganizationInfo.this);
                                    break;
                                case "URL":
                                    PLUtil.visitWebsite(value, OrganizationInfo.this);
                                    break;
                                case "EMAIL":
                                    PLUtil.sendEmail(value, OrganizationInfo.this);
                                    break;
                                case "PHONE":
                                    PLUtil.callPhone(value, OrganizationInfo.this);
                                    break;
                                case "EXTERNAL_APP":
                                    String packageInfo = rowJSON.optString("externalApp");
                                    if (packageInfo != null) {
                                        ExternalApp.launch(packageInfo, OrganizationInfo.this);
                                    }
                                    break;
                            }
                        }
                    });
                    viewGroup.addView(header);
                    viewGroup.addView(content);
                }
            }
        }

        // Role groups come first and VIPs second, both looked up for orgID.
        if (directory != null) {
            ViewGroup viewGroup = (ViewGroup) findViewById(R.id.accountGroup);
            viewGroup.removeAllViews();
            LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
            List<JSONObject> roleGroups = directory.getRoleGroups(orgID);
            List<JSONObject> vips = directory.getVips(orgID);
            // A divider is inflated after each added row and added before the next one, so
            // dividers sit only between rows. For example, two role groups and one VIP give group,
            // divider, group, divider, VIP.
            View accountDivider = null;
            if (!roleGroups.isEmpty()) {
                accountDivider = null;
                for (int i = 0; i < roleGroups.size(); i++) {
                    JSONObject rowJSON = roleGroups.get(i);
                    if (rowJSON != null) {
                        if (accountDivider != null) viewGroup.addView(accountDivider);
                        TextView accountRow = (TextView) layoutInflater.inflate(R.layout.new_list_row_oneline, viewGroup, false);
                        accountRow.setText(rowJSON.optString("name"));
                        // The position in roleGroups, counting any null entries that were skipped,
                        // is passed as roleGroupIndex to OrganizationAccountList.
                        final int index = i;
                        accountRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(OrganizationInfo.this, OrganizationAccountList.class);
                                intent.putExtra("orgID", org.getId());
                                intent.putExtra("directoryID", directoryID);
                                intent.putExtra("roleGroupIndex", index);
                                intent.putExtra("title", rowJSON.optString("name"));
                                startActivity(intent);
                            }
                        });
                        viewGroup.addView(accountRow);
                        mHasContent = true;
                        accountDivider = layoutInflater.inflate(R.layout.list_divider_manual, viewGroup, false);
                    }
                }
            }
            if (!vips.isEmpty()) {
                // After the role groups, the first VIP gets a fresh divider; with no role groups
                // it gets none.
                if (roleGroups.isEmpty()) {
                    accountDivider = null;
                } else {
                    accountDivider = layoutInflater.inflate(R.layout.list_divider_manual, viewGroup, false);
                }
                for (int i = 0; i < vips.size(); i++) {
                    final JSONObject rowJSON = vips.get(i);
                    if (rowJSON != null) {
                        if (accountDivider != null) viewGroup.addView(accountDivider);
                        final View row = layoutInflater.inflate(R.layout.new_list_row_twoline_leftimage_nopad, viewGroup, false);
                        ((TextView) row.findViewById(android.R.id.text1)).setText(rowJSON.optString("name"));
                        String accountTitle = rowJSON.optString("title");
                        if (PLUtil.validateString(accountTitle)) {
                            ((TextView) row.findViewById(android.R.id.text2)).setText(accountTitle);
                        } else {
                            row.findViewById(android.R.id.text2).setVisibility(View.GONE);
                        }

                        String imageURL = rowJSON.optString("thumbnail");
                        NetworkImageView image = (NetworkImageView) row.findViewById(R.id.image);
                        image.setDefaultImageResId(R.drawable.account_default);
                        image.setErrorImageResId(R.drawable.account_default);
                        // The thumbnail URL is set even when empty, in which case the
                        // NetworkImageView shows the account placeholder, as it also does on
                        // failure.
                        image.setImageUrl(imageURL, NetworkUtil.getSharedImageLoader());

                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                viewVip(row);
                            }
                        });
                        // The account id becomes the view id and the row JSON becomes the tag,
                        // which viewVip reads on tap.
                        row.setId(rowJSON.optInt("accountID"));
                        row.setTag(rowJSON);
                        viewGroup.addView(row);
                        accountDivider = layoutInflater.inflate(R.layout.list_divider_manual, viewGroup, false);
                        mHasContent = true;
                    }
                }
            }

            if (vips.isEmpty() && roleGroups.isEmpty()) {

                viewGroup.setVisibility(View.GONE);

            } else {

                viewGroup.setVisibility(View.VISIBLE);
                mHasContent = true;
            }
        }

        if (!mHasContent) {
            findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        } else {
            findViewById(android.R.id.empty).setVisibility(View.GONE);
        }
    }

    /**
     * Opens the address from getAddress(true), while the page displays getAddress(false).
     */
    public void viewAddress(View view) {
        PLUtil.viewAddress(org.getAddress(true), org.getName(), this);
    }

    public void viewImage(View view) {
        PLUtil.viewImage(this, org.getImage());
    }

    /**
     * Expects a view whose tag is the VIP JSON set in setupPage; it opens AccountInfo marked as
     * reached from the directory.
     */
    public void viewVip(View view) {
        JSONObject vip = (JSONObject) view.getTag();
        Intent intent = new Intent(this, AccountInfo.class);
        intent.putExtra("accountID", vip.optInt("accountID"));
        intent.putExtra("inDirectory", true);
        startActivity(intent);
    }

    public void visitFacebook(View view) {
        PLUtil.visitWebsite(org.getFacebookUrl(), this);
    }

    public void visitWebsite(View view) {
        PLUtil.visitWebsite(org.getUrl(), this);
    }

}
