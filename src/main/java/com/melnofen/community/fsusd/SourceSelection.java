/*
 * Lets the user choose, organization by organization, which sources to follow: news and sports
 * feeds, calendars, cafeteria calendars, media sources, inbox notifications, flyers, marketplace
 * and cafeteria menus. The "types" intent extra picks which of these groups take part, and
 * onCreate copies each group's saved selection into original and updated. Once organizations are
 * loaded, CreateOrganizationAdapter builds a searchable list of organizations in the background.
 * Tapping an organization runs CreateSourceAdapter, which lists that organization's sources as
 * checkable rows that edit updated. Back returns to the organization list, and onPause saves and
 * broadcasts each group whose updated set no longer equals its original.
 */
package com.melnofen.community.fsusd;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.FilterableRecyclerViewAdapter;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLCallback;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.PLUtil.Resource;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.CafeteriaMenu;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.MediaSource;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.ApiJsonArrayRequest;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.HeaderItemRow;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own listener for the search view's text and for its menu item expanding or
 * collapsing; both only filter the organization list.
 */
public class SourceSelection extends PLRecyclerViewActivity implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {

    /**
     * Set from the "forStream" extra; when true, media sources of type FACEBOOK or FLICKR are left
     * out of both the source rows and the per-organization counts.
     */
    private boolean forStream;
    /**
     * Parsed from the "types" intent extra in onCreate; every loader, row builder, counter and
     * save step checks membership here first, so a group not in this set is never shown or
     * written.
     */
    private EnumSet<SourceType> types;
    /**
     * These three types each map to exactly one row per organization (INBOX, FLYERS, MARKETPLACE)
     * rather than to a list of items.
     */
    public static EnumSet<SourceType> SingletonSourceTypes = EnumSet.of(SourceType.NOTIFICATIONS, SourceType.FLYERS, SourceType.MARKETPLACE);
    private CreateOrganizationAdapter createOrganizationAdapterTask;
    private OrganizationAdapter organizationAdapter;
    /**
     * The icon fields are static and are reassigned and given 20-by-20 bounds in each onCreate;
     * SourceAdapter reads them when binding feed, media, menu, flyer and marketplace rows.
     */
    private static Drawable RSS_ICON;
    private static Drawable FACEBOOK_ICON;
    private static Drawable TWITTER_ICON;
    private static Drawable YOUTUBE_ICON;
    private static Drawable DROPBOX_ICON;
    private static Drawable FLICKR_ICON;
    private static Drawable FLYERS_ICON;
    private static Drawable MARKETPLACE_ICON;
    private static Drawable INSTAGRAM_ICON;
    private static Drawable NUTRISLICE_ICON;
    private static Drawable WEBSITE_ICON;
    /**
     * Static so that the static SourceSelectionRow.sourceTypeHeaderRow can read it; onCreate fills
     * one header title per selected type.
     */
    private final static Map<SourceType, String> titleMap = new HashMap<>();
    /**
     * Baseline copy of each selected type's IDs as they were when the screen opened; typeChanged
     * compares it with updated to decide what onPause saves.
     */
    private final Map<SourceType, Set<Integer>> original = new HashMap<>();
    private CreateSourceAdapter createSourceAdapterTask;
    private SourceAdapter sourceAdapter = null;
    /**
     * Working copy that row toggles edit and that row binding reads to show check marks; it only
     * has keys for types in types, so every lookup here is reached only for a type already known
     * to be selected.
     */
    private final Map<SourceType, Set<Integer>> updated = new HashMap<>();

    public enum SourceType {
        NEWS, SPORTS, CALENDAR, CAFETERIA, NOTIFICATIONS, MEDIA, FLYERS, MARKETPLACE, MENUS;
        /**
         * Reads the persisted selection for this type. CALENDAR and CAFETERIA share one versioned
         * setting and are told apart by the "" and "_CAFETERIA" suffixes, the same suffixes
         * onPause writes with.
         */
        public Set<Integer> getSelectedIDs() {
            switch (this) {
                case NEWS: return SettingsManager.getIntegerSet(Setting.NewsSelected);
                case SPORTS: return SettingsManager.getIntegerSet(Setting.SportsSelected);
                case CALENDAR: return SettingsManager.getIntegerSetV(Setting.CalendarsSelectedNativeV, "");
                case CAFETERIA: return SettingsManager.getIntegerSetV(Setting.CalendarsSelectedNativeV, "_CAFETERIA");
                case NOTIFICATIONS: return SettingsManager.getIntegerSet(Setting.InboxFollowing);
                case MEDIA: return SettingsManager.getIntegerSet(Setting.MediaSourcesSelected);
                case FLYERS: return SettingsManager.getIntegerSet(Setting.FlyerOrgIDs);
                case MARKETPLACE: return SettingsManager.getIntegerSet(Setting.MarketplaceOrgIDs);
                case MENUS: return SettingsManager.getIntegerSet(Setting.CafeteriaMenusSelected);
                // Unreachable while every constant has its own case above; a new constant without
                // a case fails here at run time.
                default: throw new AssertionError("Unexpected Source Type: " + this);
            }
        }
        @Override
        public String toString() {
            // Used as the header title whenever titleMap has no entry for a type.
            return PLUtil.toTitleCase(name());
        }
    }

    /**
     * Builds the organization list, blocking on network futures, so it must run off the main
     * thread; CreateOrganizationAdapter calls it from doInBackground. A failed fetch for news,
     * sports, media or calendars returns null, which the task shows as a load error.
     */
    private OrganizationAdapter createOrganizationAdapter() {
        final List<Organization> organizations;
        // Notifications, flyers and marketplace can apply to any organization, so every stored
        // organization is listed and no per-type organization lists are fetched.
        if (types.contains(SourceType.NOTIFICATIONS) || hasFlyers() || hasMarketplace()) {
            organizations = DatabaseUtil.queryForAll(Organization.class);
        } else {
            Set<Integer> orgIDs = new HashSet<>();
            if (types.contains(SourceType.NEWS)) {
                // The organizations-with-news list is only refetched when stale; either way the
                // cached list in settings is what gets added, so a fresh fetch first overwrites
                // the cache and then marks it updated.
                if (PLUtil.isResourceStale(Resource.FEEDS_ORGS, "news")) {
                    ApiJsonArrayRequest future = Api.OrganizationsWithNews(new VolleyFuture<>(this));
                    try {
                        // get() blocks this thread until the request completes or fails.
                        JSONArray response = future.get();
                        SettingsManager.setIntegerList(Setting.OrgsWithNews, PLUtil.integerListFromJSONArray(response));
                        PLUtil.setUpdatedTime(Resource.FEEDS_ORGS, "news");
                    } catch (ExecutionException | InterruptedException ex) {
                        // One failed fetch discards the whole adapter rather than showing a
                        // partial list.
                        return null;
                    }
                }
                orgIDs.addAll(SettingsManager.getIntegerList(Setting.OrgsWithNews));
            }
            if (types.contains(SourceType.SPORTS)) {
                if (PLUtil.isResourceStale(Resource.FEEDS_ORGS, "sports")) {
                    ApiJsonArrayRequest future = Api.OrganizationsWithSports(new VolleyFuture<>(this));
                    try {
                        JSONArray response = future.get();
                        SettingsManager.setIntegerList(Setting.OrgsWithSports, PLUtil.integerListFromJSONArray(response));
                        PLUtil.setUpdatedTime(Resource.FEEDS_ORGS, "sports");
                    } catch (ExecutionException | InterruptedException ex) {
                        return null;
                    }
                }
                orgIDs.addAll(SettingsManager.getIntegerList(Setting.OrgsWithSports));
            }
            if (types.contains(SourceType.MEDIA)) {
                if (PLUtil.isResourceStale(Resource.COMMUNITY_MEDIA_ORGS)) {
                    ApiJsonObjectRequest future = Api.OrganizationsWithCommunityMediaSources(new VolleyFuture<>(this));
                    try {
                        JSONObject response = future.get();
                        JSONArray array = response.optJSONArray("organizationIDs");
                        SettingsManager.setIntegerList(Setting.OrgsWithMediaSources, PLUtil.integerListFromJSONArray(array));
                        PLUtil.setUpdatedTime(Resource.COMMUNITY_MEDIA_ORGS);
                    } catch (ExecutionException | InterruptedException ex) {
                        return null;
                    }
                }
                orgIDs.addAll(SettingsManager.getIntegerList(Setting.OrgsWithMediaSources));
            }
            // One loop serves both calendar groups. CALENDAR uses category "DEFAULT", a null
            // staleness suffix and the "" setting suffix; CAFETERIA uses "CAFETERIA", "_CAFETERIA"
            // and "_CAFETERIA".
            for (SourceType calType : EnumSet.of(SourceType.CALENDAR, SourceType.CAFETERIA)) {
                if (types.contains(calType)) {
                    boolean forCalendar = calType == SourceType.CALENDAR;
                    String category = forCalendar ? "DEFAULT" : "CAFETERIA";
                    String suffix = forCalendar ? null : "_CAFETERIA";
                    if (PLUtil.isResourceStale(Resource.CALENDAR_ORGS, suffix)) {
                        ApiJsonArrayRequest future = Api.OrganizationsWithCalendars(category, new VolleyFuture<>(this));
                        try {
                            JSONArray response = future.get();
                            SettingsManager.setIntegerListV(Setting.OrgsWithCalendarsV, forCalendar ? "" : "_CAFETERIA", PLUtil.integerListFromJSONArray(response));
                            PLUtil.setUpdatedTime(Resource.CALENDAR_ORGS, suffix);
                        } catch (ExecutionException | InterruptedException ex) {
                            return null;
                        }
                    }
                    orgIDs.addAll(SettingsManager.getIntegerListV(Setting.OrgsWithCalendarsV,
                            forCalendar ? "" : "_CAFETERIA"));
                }
            }
            if (types.contains(SourceType.MENUS)) {
                if (PLUtil.isResourceStale(Resource.CAFETERIA_MENU_ORGS)) {
                    // Unlike the fetches above, a failure here does not abort: getOrNull yields
                    // null, the cache is left as it was and its last stored list is still used.
                    JSONObject response = Api.OrganizationsWithCafeteriaMenus(new VolleyFuture<>(this)).getOrNull();
                    if (response != null) {
                        SettingsManager.setIntegerList(Setting.OrgsWithCafeteriaMenus, PLUtil.integerListFromJSONArray(
                                response.optJSONArray("organizationIDs")));
                        PLUtil.setUpdatedTime(Resource.CAFETERIA_MENU_ORGS);
                    }
                }
                orgIDs.addAll(SettingsManager.getIntegerList(Setting.OrgsWithCafeteriaMenus));
            }
            // orgIDs is the union over all selected types, so an organization that has both news
            // and calendars appears once.
            organizations = DatabaseUtil.queryByIntegerIDs(Organization.class, orgIDs);
        }
        List<HeaderItemRow<OrganizationWithSources>> list = new ArrayList<>();
        // The sorted list mixes String group titles with Organization objects; each String becomes
        // a header row and each Organization an item row.
        for (Object group : Organization.getSortedOrgListFromOrgs(organizations)) {
            if (group instanceof String) {
                list.add(HeaderItemRow.<OrganizationWithSources>headerRow((String) group));
            } else {
                // Counts stay at -1 until updateSourceCounts fills them in during binding.
                OrganizationWithSources orgWithSources = new OrganizationWithSources();
                orgWithSources.organization = (Organization) group;
                list.add(HeaderItemRow.itemRow(orgWithSources));
            }
        }
        return new OrganizationAdapter(list);
    }

    /**
     * Picks the analytics screen name. A null set or more than one type gives "Follow Schools"; a
     * single type gives its own name, e.g. types = {NEWS} with includeOrgName true gives "Setup
     * News - Select Organization".
     */
    private String getAnalyticsViewTitle(boolean includeOrgName) {
        String suffix = includeOrgName ? " - Select Organization" : "";
        if (types == null || types.size() > 1) return "Follow Schools" + suffix;
        if (types.contains(SourceType.NEWS)) return "Setup News" + suffix;
        if (types.contains(SourceType.SPORTS)) return "Setup Sports" + suffix;
        if (types.contains(SourceType.CALENDAR)) return "Setup Calendars" + suffix;
        if (types.contains(SourceType.CAFETERIA)) return "Setup Menus" + suffix;
        if (types.contains(SourceType.NOTIFICATIONS)) return "Setup Notifications" + suffix;
        if (types.contains(SourceType.MEDIA)) return "Setup Media" + suffix;
        if (types.contains(SourceType.FLYERS)) return "Setup Flyers" + suffix;
        if (types.contains(SourceType.MARKETPLACE)) return "Setup Marketplace" + suffix;
        if (types.contains(SourceType.MENUS)) return "Setup Cafeteria Menus" + suffix;
        // Reached only when types is empty.
        return "Follow Schools" + suffix;
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return getAnalyticsViewTitle(true);
    }

    /**
     * True only when flyers were requested, the type is enabled and its configured button title
     * passes PLUtil.validateString; the same test gates the flyer row, its header and its count,
     * so all three agree.
     */
    private boolean hasFlyers() {
        return types.contains(SourceType.FLYERS) && PLUtil.sourceTypeIsEnabled(SourceType.FLYERS) && PLUtil.validateString(SettingsManager.getStringV(Setting.ButtonTitleV, "FLYERS", ""));
    }

    private boolean hasMarketplace() {
        return types.contains(SourceType.MARKETPLACE) && PLUtil.sourceTypeIsEnabled(SourceType.MARKETPLACE) && PLUtil.validateString(SettingsManager.getStringV(Setting.ButtonTitleV, "MARKETPLACE", ""));
    }

    /**
     * Back has three cases: nothing loaded yet leaves the screen; the organization list cancels
     * per-row loads and leaves; the source list returns to the organization list without leaving.
     */
    @Override
    public void onBackPressed() {
        if (getAdapter() == null) {
            super.onBackPressed();
        } else if (adapterIsOrganizationAdapter()) {
            // need to cancel any pending organization source loads
            for (int i = 0; i < listView.getChildCount(); i++) {
                OrganizationWithSourcesViewHolder holder = (OrganizationWithSourcesViewHolder) listView.getChildViewHolder(listView.getChildAt(i));
                if (holder != null && holder.loadOrgsTask != null) {
                    holder.loadOrgsTask.cancel(false);
                }
            }
            super.onBackPressed();
        } else {
            // Clearing sourceAdapter makes SourceSelectionViewHolder.getAdapter return null;
            // notifying the organization adapter rebinds rows so their counts show toggles just
            // made.
            sourceAdapter = null;
            organizationAdapter.notifyDataSetChanged();
            setAdapter(organizationAdapter);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The spinner stays until CreateOrganizationAdapter delivers a list.
        showLoading(true);
        setEmptyText(R.string.no_results);
        // Without a network the dialog cannot be dismissed except by OK, which finishes the
        // activity; the return skips all setup, so types stays null, which typeChanged checks for
        // when onPause runs.
        if (!PLUtil.isNetworkOn()) {
            PLUtil.getAlertDialogBuilder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.network_required)
                    .setCancelable(false)
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
            return;
        }
        // The icons are loaded only after the network check passes, since binding is the only
        // place they are used.
        RSS_ICON = PLUtil.getDrawable(R.drawable.ic_rss);
        FACEBOOK_ICON = PLUtil.getDrawable(R.drawable.ic_facebook_new);
        TWITTER_ICON = PLUtil.getDrawable(R.drawable.ic_twitter_new);
        YOUTUBE_ICON = PLUtil.getDrawable(R.drawable.ic_youtube);
        DROPBOX_ICON = PLUtil.getDrawable(R.drawable.ic_dropbox_small);
        FLICKR_ICON = PLUtil.getDrawable(R.drawable.ic_flickr);
        FLYERS_ICON = PLUtil.getDrawable(R.drawable.ic_flyers_small);
        MARKETPLACE_ICON = PLUtil.getDrawable(Marketplace.logoImage());
        INSTAGRAM_ICON = PLUtil.getDrawable(R.drawable.ic_instagram);
        NUTRISLICE_ICON = PLUtil.getDrawable(R.drawable.ic_nutrislice);
        WEBSITE_ICON = PLUtil.getDrawable(R.drawable.ic_website_new);
        // One size from PLUtil.toDP(20) serves as both width and height for every icon.
        final int drawableSizeDP = PLUtil.toDP(20);
        RSS_ICON.setBounds(0, 0, drawableSizeDP, drawableSizeDP);
        FACEBOOK_ICON.setBounds(0, 0, drawableSizeDP, drawableSizeDP);
        TWITTER_ICON.setBounds(0, 0, drawableSizeDP, drawableSizeDP);
        YOUTUBE_ICON.setBounds(0, 0, drawableSizeDP, drawableSizeDP);
        DROPBOX_ICON.setBounds(0, 0, drawableSizeDP, drawableSizeDP);
        FLICKR_ICON.setBounds(0, 0, drawableSizeDP, drawableSizeDP);
        FLYERS_ICON.setBounds(0, 0, drawableSizeDP, drawableSizeDP);
        MARKETPLACE_ICON.setBounds(0, 0, drawableSizeDP, drawableSizeDP);
        INSTAGRAM_ICON.setBounds(0, 0, drawableSizeDP, drawableSizeDP);
        NUTRISLICE_ICON.setBounds(0, 0, drawableSizeDP, drawableSizeDP);
        WEBSITE_ICON.setBounds(0, 0, drawableSizeDP, drawableSizeDP);


        Intent intent = getIntent();
        // types comes from a list of enum names in the "types" extra; the loop below, the
        // selection snapshots and all later checks depend on it.
        types = PLUtil.enumNamesToSet(getIntent().getStringArrayListExtra("types"), SourceType.class);
        forStream = intent.getBooleanExtra("forStream", false);
        // Initialize title data
        for (SourceType sourceType : types) {
            String defaultTitle = sourceType == SourceType.CALENDAR ? getString(R.string.calendars)
                    : sourceType == SourceType.CAFETERIA ? getString(R.string.Cafeteria_Menus) : sourceType.toString();
            if (sourceType == SourceType.FLYERS || sourceType == SourceType.MARKETPLACE) {
                titleMap.put(sourceType, getString(R.string.Resources));
            } else {
                titleMap.put(sourceType, SettingsManager.getStringV(Setting.ButtonTitleV, sourceType.name(), defaultTitle));
            }
        }

        // Get original selections
        if (types.contains(SourceType.NEWS)) {
            // Mash ID 1 stands for news and 2 for sports throughout this file, in feed queries,
            // selection reads and the news/sports choice for a feed row.
            Set<Integer> values = PLUtil.getSelectedFeedIDs(1);
            // Two separate sets are made so that edits to updated leave original as an untouched
            // baseline for typeChanged.
            original.put(SourceType.NEWS, PLUtil.newTreeSet(values));
            updated.put(SourceType.NEWS, PLUtil.newTreeSet(values));
        }
        if (types.contains(SourceType.SPORTS)) {
            Set<Integer> values = PLUtil.getSelectedFeedIDs(2);
            original.put(SourceType.SPORTS, PLUtil.newTreeSet(values));
            updated.put(SourceType.SPORTS, PLUtil.newTreeSet(values));
        }
        if (types.contains(SourceType.CALENDAR)) {
            Set<Integer> values = PLUtil.getSelectedCalendarIDs(false);
            original.put(SourceType.CALENDAR, PLUtil.newTreeSet(values));
            updated.put(SourceType.CALENDAR, PLUtil.newTreeSet(values));
        }
        if (types.contains(SourceType.CAFETERIA)) {
            Set<Integer> values = PLUtil.getSelectedCalendarIDs(true);
            original.put(SourceType.CAFETERIA, PLUtil.newTreeSet(values));
            updated.put(SourceType.CAFETERIA, PLUtil.newTreeSet(values));
        }
        if (types.contains(SourceType.NOTIFICATIONS)) {
            Set<Integer> values = PLUtil.getInboxOrganizationIDs();
            original.put(SourceType.NOTIFICATIONS, PLUtil.newTreeSet(values));
            updated.put(SourceType.NOTIFICATIONS, PLUtil.newTreeSet(values));
        }
        if (types.contains(SourceType.MEDIA)) {
            Set<Integer> values = PLUtil.getSelectedMediaSources();
            original.put(SourceType.MEDIA, PLUtil.newTreeSet(values));
            updated.put(SourceType.MEDIA, PLUtil.newTreeSet(values));
        }
        if (types.contains(SourceType.FLYERS)) {
            Set<Integer> values = SettingsManager.getIntegerSet(Setting.FlyerOrgIDs);
            original.put(SourceType.FLYERS, PLUtil.newTreeSet(values));
            updated.put(SourceType.FLYERS, PLUtil.newTreeSet(values));
        }
        if (types.contains(SourceType.MARKETPLACE)) {
            Set<Integer> values = SettingsManager.getIntegerSet(Setting.MarketplaceOrgIDs);
            original.put(SourceType.MARKETPLACE, PLUtil.newTreeSet(values));
            updated.put(SourceType.MARKETPLACE, PLUtil.newTreeSet(values));
        }
        if (types.contains(SourceType.MENUS)) {
            Set<Integer> values = SettingsManager.getIntegerSet(Setting.CafeteriaMenusSelected);
            original.put(SourceType.MENUS, PLUtil.newTreeSet(values));
            updated.put(SourceType.MENUS, PLUtil.newTreeSet(values));
        }
        // Trigger load of the organization adapter
        Organization.loadOrganizationsWithCompletion("SourceSelection", new Organization.OrganizationsLoadedCallback() {
            @Override public void organizationsLoaded(List<Organization> organizations) {
                createOrganizationAdapterTask = new CreateOrganizationAdapter();
                // Run through PLUtil's serial executor.
                PLUtil.executeSerialAsyncTask(createOrganizationAdapterTask);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search item is added only while the organization list is showing; setAdapter
        // invalidates the menu, so this runs again on every switch between lists.
        super.onCreateOptionsMenu(menu);
        if (adapterIsOrganizationAdapter()) {
            getMenuInflater().inflate(R.menu.searchview, menu);
            MenuItem menuItem = menu.findItem(R.id.menu_search);
            if (menuItem != null) {
                menuItem.setOnActionExpandListener(this);
                SearchView searchView = (SearchView) menuItem.getActionView();
                searchView.setOnQueryTextListener(this);
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Cancelling the callback and both tasks here means no adapter is built or set after the
        // activity is gone; a cancelled AsyncTask does not run onPostExecute.
        Organization.cancelOrgLoadedCallback("SourceSelection");
        if (createOrganizationAdapterTask != null) {
            createOrganizationAdapterTask.cancel(false);
        }
        if (createSourceAdapterTask != null) {
            createSourceAdapterTask.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
        // Taps on the organization list open that organization's sources; taps on the source list
        // toggle rows.
        if (parent.getAdapter() instanceof OrganizationAdapter) {
            OrganizationAdapter adapter = (OrganizationAdapter) parent.getAdapter();
            HeaderItemRow<OrganizationWithSources> itemRow = adapter.getRow(position);
            if (itemRow.isItem()) {
                OrganizationWithSources org = itemRow.getItem();
                createSourceAdapterTask = new CreateSourceAdapter();
                // Each tap starts a new task and overwrites the field, so onDestroy only cancels
                // the most recent one.
                PLUtil.executeSerialAsyncTask(createSourceAdapterTask, org);
            }
        } else if (parent.getAdapter() instanceof SourceAdapter) {
            SourceAdapter adapter = (SourceAdapter) parent.getAdapter();
            SourceSelectionViewHolder sourceHolder = (SourceSelectionViewHolder) holder;
            SourceSelectionRow row = adapter.getRow(position);
            switch (row.type) {
                case HEADER:
                    break;
                case ALL:
                    // The All row ignores taps while the organization's counts are still unknown
                    // (-1).
                    if (adapter.currentOrg.availableCount != -1) {
                        sourceHolder.checkedTextView.toggle();
                        final boolean isChecked = sourceHolder.checkedTextView.isChecked();
                        PLUtil.analyticsTrackEvent(SourceSelection.this, "Toggle all " + (isChecked ? "on" : "off"));
                        // Every row is passed through setRowChecked, which skips header and All
                        // rows; the full rebind then recomputes the All check from the new counts.
                        adapter.setAllRowsChecked(isChecked);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    // The toggled view state is read back and stored, and setRowChecked moves
                    // selectedCount. For example, with 3 available and 2 selected, checking the
                    // third makes selectedCount 3, so the All row shows checked on rebind.
                    sourceHolder.checkedTextView.toggle();
                    final boolean isChecked = sourceHolder.checkedTextView.isChecked();
                    PLUtil.analyticsTrackEvent(SourceSelection.this, "Toggle " + adapter.getSourceType(position) + " " + (isChecked ? "on" : "off"));
                    adapter.setRowChecked(position, isChecked);
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Opening the search view starts from the unfiltered organization list.
        if (adapterIsOrganizationAdapter()) {
            organizationAdapter.resetFilter();
            showLoading(false);
        }
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Closing the search view restores the full organization list.
        if (adapterIsOrganizationAdapter()) {
            organizationAdapter.resetFilter();
            showLoading(false);
        }
        return true;
    }

    private boolean adapterIsOrganizationAdapter() {
        // Decides which list is on screen by comparing the current adapter with the organization
        // adapter; before it exists both are null and this returns false.
        return getAdapter() != null && getAdapter().equals(organizationAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the source list is showing, any options item, including the home/up button,
        // returns to the organization list and is consumed here.
        if (getAdapter() != null && !adapterIsOrganizationAdapter()) {
            organizationAdapter.notifyDataSetChanged();
            setAdapter(organizationAdapter);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean typeChanged(SourceType type) {
        // Set equality ignores order, so a type counts as changed only if some ID was added or
        // removed; the types null check covers an onCreate that stopped early for lack of network.
        return types != null && types.contains(type) && !original.get(type).equals(updated.get(type));
    }

    @Override
    protected void onPause() {
        // Notification changes are also sent to the server, so they are saved only while the
        // network is on; otherwise this pause leaves the inbox settings unchanged.
        if (typeChanged(SourceType.NOTIFICATIONS) && PLUtil.isNetworkOn()) {
            PLUtil.clearUpdatedTime(Resource.INBOX);
            SettingsManager.setIntegerSet(Setting.InboxFollowing, updated.get(SourceType.NOTIFICATIONS));
            PLUtil.sendBroadcast("BROADCAST_INBOX_CHANGED");
            // deactivations holds the IDs followed before but not now. For example, original
            // {1,2,3} and updated {2,4} deactivates {1,3} and then activates {2,4}. removeAll
            // edits the set stored in original itself.
            Set<Integer> deactivations = original.get(SourceType.NOTIFICATIONS);
            deactivations.removeAll(updated.get(SourceType.NOTIFICATIONS));
            if (deactivations.size() != 0) {
                Api.AlertTriggersPutAnonymous(deactivations, false, VolleyListener.stringNoop);
            }
            if (!updated.get(SourceType.NOTIFICATIONS).isEmpty()) {
                // The whole current set is sent as active, not only newly added IDs.
                Api.AlertTriggersPutAnonymous(updated.get(SourceType.NOTIFICATIONS), true, VolleyListener.stringNoop);
            }
        }
        if (typeChanged(SourceType.NEWS)) {
            // Clearing the feed entry timestamp for the news mash marks those entries stale so
            // they reload with the new feed set.
            PLUtil.clearUpdatedTime(Resource.FEED_ENTRY_IDS, PLUtil.MashName(1));
            SettingsManager.setIntegerSet(Setting.NewsSelected, updated.get(SourceType.NEWS));
            PLUtil.sendBroadcast("BROADCAST_NEWS_CHANGED");
        }
        if (typeChanged(SourceType.SPORTS)) {
            PLUtil.clearUpdatedTime(Resource.FEED_ENTRY_IDS, PLUtil.MashName(2));
            SettingsManager.setIntegerSet(Setting.SportsSelected, updated.get(SourceType.SPORTS));
            PLUtil.sendBroadcast("BROADCAST_SPORTS_CHANGED");
        }
        if (typeChanged(SourceType.CALENDAR)) {
            PLUtil.clearUpdatedTime(Resource.CALENDAR_EVENTS);
            SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "", updated.get(SourceType.CALENDAR));
            PLUtil.sendBroadcast("BROADCAST_CALENDAR_CHANGED");
        }
        if (typeChanged(SourceType.CAFETERIA)) {
            // Cafeteria calendars clear their own "CAFETERIA" timestamp but send the same calendar
            // broadcast as regular calendars.
            PLUtil.clearUpdatedTime(Resource.CALENDAR_EVENTS, "CAFETERIA");
            SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "_CAFETERIA", updated.get(SourceType.CAFETERIA));
            PLUtil.sendBroadcast("BROADCAST_CALENDAR_CHANGED");
        }
        if (typeChanged(SourceType.MEDIA)) {
            PLUtil.clearUpdatedTime(Resource.COMMUNITY_MEDIA);
            SettingsManager.setIntegerSet(Setting.MediaSourcesSelected, updated.get(SourceType.MEDIA));
            PLUtil.sendBroadcast("BROADCAST_MEDIA_CHANGED");
        }
        if (typeChanged(SourceType.FLYERS)) {
            // Flyers, marketplace and menus have no cached timestamp to clear; they are only saved
            // and broadcast.
            SettingsManager.setIntegerSet(Setting.FlyerOrgIDs, updated.get(SourceType.FLYERS));
            PLUtil.sendBroadcast("BROADCAST_FLYER_CHANGED");
        }
        if (typeChanged(SourceType.MARKETPLACE)) {
            SettingsManager.setIntegerSet(Setting.MarketplaceOrgIDs, updated.get(SourceType.MARKETPLACE));
            PLUtil.sendBroadcast("BROADCAST_MARKETPLACE_CHANGED");
        }
        if (typeChanged(SourceType.MENUS)) {
            SettingsManager.setIntegerSet(Setting.CafeteriaMenusSelected, updated.get(SourceType.MENUS));
            PLUtil.sendBroadcast("BROADCAST_MENUS_CHANGED");
        }
        super.onPause();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (adapterIsOrganizationAdapter()) {
            if (PLUtil.validateString(newText)) {
                organizationAdapter.getFilter().filter(newText);
            } else {
                organizationAdapter.resetFilter();
            }
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    @Override
    public synchronized void setAdapter(RecyclerView.Adapter adapter) {
        super.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }

    /**
     * Lists one organization's sources. Rows hold only the data objects; each check mark is
     * derived from updated on every bind, and toggles also keep currentOrg's selected count in
     * step.
     */
    private class SourceAdapter extends FilterableRecyclerViewAdapter<SourceSelectionRow, SourceSelectionViewHolder> {

        // The organization whose sources are listed; its counts are kept up to date here.
        public OrganizationWithSources currentOrg;

        public SourceAdapter(List<SourceSelectionRow> list) {
            super(list);
        }

        @Override
        public boolean isHeaderRow(SourceSelectionRow header) {
            return header.type == SourceSelectionRowType.HEADER;
        }

        /**
         * Maps a row to its selection group for analytics; header and All rows give null. A feed
         * with mash ID 2 is sports and any other feed is news.
         */
        public SourceType getSourceType(int position) {
            SourceSelectionRow row = getRow(position);
            switch (row.type) {
                case FLYERS: return SourceType.FLYERS;
                case MARKETPLACE: return SourceType.MARKETPLACE;
                case INBOX: return SourceType.NOTIFICATIONS;
                case CALENDAR:
                    Cal calendar = (Cal) row.data;
                    return calendar.isCafeteria() ? SourceType.CAFETERIA : SourceType.CALENDAR;
                case FEED:
                    Feed feed = (Feed) row.data;
                    return feed.getMashID() == 2 ? SourceType.SPORTS : SourceType.NEWS;
                case MEDIA: return SourceType.MEDIA;
                case MENU: return SourceType.MENUS;
                default: return null;
            }
        }

        @Override
        public void onBindViewHolder(SourceSelectionViewHolder holder, int position) {
            SourceSelectionRow row = getRow(position);
            switch (row.type) {
                case ALL:
                    // selectedCount -1 means the counts have not been computed yet, so the All row
                    // is disabled, grayed out and shows the loading text.
                    if (currentOrg.selectedCount == -1) {
                        holder.checkedTextView.setEnabled(false);
                        holder.checkedTextView.setTextColor(PLUtil.getColor(R.color.pl_light_gray));
                        holder.checkedTextView.setText(R.string.loading);
                        holder.checkedTextView.setChecked(false);
                    } else {
                        holder.checkedTextView.setEnabled(true);
                        holder.checkedTextView.setTextColor(PLUtil.getColor(R.color.Black));
                        holder.checkedTextView.setText((CharSequence) row.data);
                        // All shows checked only when every available source is selected, e.g. 4
                        // of 4; 3 of 4 leaves it unchecked.
                        holder.checkedTextView.setChecked(currentOrg.selectedCount == currentOrg.availableCount);
                    }
                    break;
                case HEADER:
                    holder.line1.setText((CharSequence) row.data);
                    break;
                case INBOX:
                    Organization org = (Organization) row.data;
                    holder.checkedTextView.setText(R.string.Receive_inbox_messages);
                    // The single inbox row is checked when this organization's ID is in the
                    // notifications selection.
                    holder.checkedTextView.setChecked(updated.get(SourceType.NOTIFICATIONS).contains(org.getId()));
                    break;
                case FLYERS:
                    Organization orgF = (Organization) row.data;
                    holder.checkedTextView.setText(SettingsManager.getStringV(Setting.ButtonTitleV, "FLYERS", ""));
                    holder.checkedTextView.setChecked(updated.get(SourceType.FLYERS).contains(orgF.getId()));
                    PLUtil.setCheckboxCompoundDrawable(holder.checkedTextView, FLYERS_ICON);
                    break;
                case MARKETPLACE:
                    Organization orgM = (Organization) row.data;
                    holder.checkedTextView.setText(SettingsManager.getStringV(Setting.ButtonTitleV, "MARKETPLACE", ""));
                    holder.checkedTextView.setChecked(updated.get(SourceType.MARKETPLACE).contains(orgM.getId()));
                    PLUtil.setCheckboxCompoundDrawable(holder.checkedTextView, MARKETPLACE_ICON);
                    break;
                case FEED:
                    Feed feed = (Feed) row.data;
                    holder.checkedTextView.setText(feed.getName());
                    Drawable feedDrawable = null;
                    // The feed's type string picks its icon; any other type leaves the drawable
                    // null.
                    switch (feed.getType()) {
                        case "FACEBOOK": feedDrawable = FACEBOOK_ICON; break;
                        case "TWITTER": feedDrawable = TWITTER_ICON; break;
                        case "YOUTUBE": feedDrawable = YOUTUBE_ICON; break;
                        case "INSTAGRAM": feedDrawable = INSTAGRAM_ICON; break;
                        case "SCHOOLWIRES": feedDrawable = WEBSITE_ICON; break;
                        case "RSS": feedDrawable = RSS_ICON; break;
                    }
                    PLUtil.setCheckboxCompoundDrawable(holder.checkedTextView, feedDrawable);
                    holder.checkedTextView.setChecked(updated.get(feed.getMashID() == 1 ? SourceType.NEWS : SourceType.SPORTS).contains(feed.getId()));
                    break;
                case MEDIA:
                    MediaSource source = (MediaSource) row.data;
                    holder.checkedTextView.setText(source.getName());
                    Drawable mediaDrawable = null;
                    switch (source.getType()) {
                        case "SCHOOLWIRES": mediaDrawable = WEBSITE_ICON; break;
                        case "FACEBOOK": mediaDrawable = FACEBOOK_ICON; break;
                        case "FLICKR": mediaDrawable = FLICKR_ICON; break;
                        case "INSTAGRAM": mediaDrawable = INSTAGRAM_ICON; break;
                        case "DROPBOX": mediaDrawable = DROPBOX_ICON; break;
                    }
                    PLUtil.setCheckboxCompoundDrawable(holder.checkedTextView, mediaDrawable);
                    holder.checkedTextView.setChecked(updated.get(SourceType.MEDIA).contains(source.getId()));
                    break;
                case CALENDAR:
                    Cal calendar = (Cal) row.data;
                    holder.checkedTextView.setText(calendar.getName());
                    // The first compound drawable is the color strip installed by
                    // SourceSelectionViewHolder for calendar rows; multiplying it by the
                    // calendar's color tints the strip per calendar.
                    holder.checkedTextView.getCompoundDrawables()[0]
                            .setColorFilter(calendar.getColor(), PorterDuff.Mode.MULTIPLY);
                    // Calendar rows serve both regular and cafeteria calendars, so isCafeteria
                    // chooses which selection set is read.
                    holder.checkedTextView.setChecked(updated.get(calendar.isCafeteria() ? SourceType.CAFETERIA : SourceType.CALENDAR).contains(calendar.getId()));
                    break;
                case MENU:
                    CafeteriaMenu cafeteriaMenu = (CafeteriaMenu) row.data;
                    holder.checkedTextView.setText(cafeteriaMenu.getName());
                    Drawable menuDrawable = null;
                    switch (cafeteriaMenu.getMenuType()) {
                        case "NUTRISLICE": menuDrawable = NUTRISLICE_ICON; break;
                    }
                    PLUtil.setCheckboxCompoundDrawable(holder.checkedTextView, menuDrawable);
                    holder.checkedTextView.setChecked(updated.get(SourceType.MENUS).contains(cafeteriaMenu.getId()));
                    break;
            }
        }

        @Override
        public SourceSelectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // The view type is decoded as an ordinal of SourceSelectionRowType, so reordering that
            // enum changes which layout each row gets.
            SourceSelectionRowType type = PLUtil.enumFromOrdinal(viewType, SourceSelectionRowType.class);
            switch (type) {
                case HEADER:
                    v = inflater.inflate(R.layout.new_list_header, parent, false);
                    break;
                case CALENDAR:
                    // Calendar rows use the layout without padding, with room for the color strip
                    // set in the holder.
                    v = inflater.inflate(R.layout.new_list_row_checkable_right_nopad, parent, false);
                    break;
                default:
                    v = inflater.inflate(R.layout.new_list_row_checkable_right, parent, false);
                    break;
            }
            return new SourceSelectionViewHolder(v, type);
        }

        /**
         * Applies one state to every row; setRowChecked ignores rows that have no selectable ID.
         */
        public void setAllRowsChecked(final boolean isChecked) {
            int itemCount = getItemCount();
            for (int i = 0; i < itemCount; i++) {
                setRowChecked(i, isChecked);
            }
        }

        /**
         * Resolves a row to its selection group and ID, then adds or removes the ID. selectedCount
         * moves only when membership actually changes, so checking a row that is already checked
         * does not count it twice.
         */
        public void setRowChecked(final int position, final boolean isChecked) {
            Integer id = null;
            SourceType sourceType = null;
            SourceSelectionRow row = getRow(position);
            switch (row.type) {
                case INBOX:
                    Organization org = (Organization) row.data;
                    sourceType = SourceType.NOTIFICATIONS;
                    id = org.getId();
                    break;
                case FLYERS:
                    Organization orgF = (Organization) row.data;
                    sourceType = SourceType.FLYERS;
                    id = orgF.getId();
                    break;
                case MARKETPLACE:
                    Organization orgM = (Organization) row.data;
                    sourceType = SourceType.MARKETPLACE;
                    id = orgM.getId();
                    break;
                case CALENDAR:
                    Cal calendar = (Cal) row.data;
                    sourceType = calendar.isCafeteria() ? SourceType.CAFETERIA : SourceType.CALENDAR;
                    id = calendar.getId();
                    break;
                case FEED:
                    Feed feed = (Feed) row.data;
                    sourceType = feed.getMashID() == 1 ? SourceType.NEWS : SourceType.SPORTS;
                    id = feed.getId();
                    break;
                case MEDIA:
                    MediaSource source = (MediaSource) row.data;
                    sourceType = SourceType.MEDIA;
                    id = source.getId();
                    break;
                case MENU:
                    sourceType = SourceType.MENUS;
                    // Menu rows read their data through row.get() and not row.data.
                    id = ((CafeteriaMenu) row.get()).getId();
                    break;
            }
            if (sourceType != null) {
                if (isChecked) {
                    if (!updated.get(sourceType).contains(id)) {
                        updated.get(sourceType).add(id);
                        currentOrg.selectedCount++;
                    }
                } else {
                    if (updated.get(sourceType).contains(id)) {
                        updated.get(sourceType).remove(id);
                        currentOrg.selectedCount--;
                    }
                }
            }
        }
    }

    /**
     * Ordinals double as RecyclerView view types in onCreateViewHolder.
     */
    private static enum SourceSelectionRowType { HEADER, FEED, MEDIA, CALENDAR, INBOX, FLYERS, MARKETPLACE, MENU, ALL }

    private static class SourceSelectionRow extends RecyclerViewRow<SourceSelectionRowType> {

        SourceSelectionRow(SourceSelectionRowType type, Object data) {
            super(type, data);
        }

        public static SourceSelectionRow allRow() {
            // Static, so the label comes from the application context rather than the activity.
            return new SourceSelectionRow(SourceSelectionRowType.ALL, PLApplication.getContext().getString(R.string.All));
        }

        public static SourceSelectionRow sourceTypeHeaderRow(SourceType sourceType) {
            // titleMap has entries only for types in the current selection; any other type falls
            // back to its title-cased name.
            String title = titleMap.get(sourceType);
            if (title == null) title = sourceType.toString();
            return new SourceSelectionRow(SourceSelectionRowType.HEADER, title);
        }

        /**
         * Wraps each element of a raw list in a row of the given type, keeping list order.
         */
        public static List<SourceSelectionRow> wrap(SourceSelectionRowType rowType, List list) {
            List<SourceSelectionRow> rows = new ArrayList<>();
            for (Object item : list) {
                rows.add(new SourceSelectionRow(rowType, item));
            }
            return rows;
        }
    }

    /**
     * Builds the source list for one organization off the main thread and installs it; the spinner
     * runs from onPreExecute until onPostExecute.
     */
    private class CreateSourceAdapter extends AsyncTask<OrganizationWithSources, Void, SourceAdapter> {

        @Override
        protected void onPreExecute() {
            showLoading(true);
        }

        @Override
        protected SourceAdapter doInBackground(OrganizationWithSources... params) {
            // The tapped organization, passed by onItemSelected.
            OrganizationWithSources orgWithSources = params[0];
            final Organization org = orgWithSources.organization;
            final List<SourceSelectionRow> rows = new ArrayList<>();
            // The All row is always at position 0; the organization adapter's load callback
            // refreshes position 0 for this reason.
            rows.add(SourceSelectionRow.allRow());
            if (types.contains(SourceType.NOTIFICATIONS)) {
                rows.add(SourceSelectionRow.sourceTypeHeaderRow(SourceType.NOTIFICATIONS));
                rows.add(new SourceSelectionRow(SourceSelectionRowType.INBOX, org));
            }
            // Flyers and marketplace share the "Resources" title, so only one header is added for
            // them, chosen from flyers first.
            if (hasFlyers()) {
                rows.add(SourceSelectionRow.sourceTypeHeaderRow(SourceType.FLYERS));
            } else if (hasMarketplace()) {
                rows.add(SourceSelectionRow.sourceTypeHeaderRow(SourceType.MARKETPLACE));
            }
            if (hasFlyers()) {
                rows.add(new SourceSelectionRow(SourceSelectionRowType.FLYERS, org));
            }
            if (hasMarketplace()) {
                rows.add(new SourceSelectionRow(SourceSelectionRowType.MARKETPLACE, org));
            }
            // All queries sort by name and filter by this organization, and a group's header is
            // added only when the group has items, so empty groups leave no header.
            DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>() {
                @Override
                public Object databaseTransaction(Data data) throws SQLException {
                    if (types.contains(SourceType.NEWS) && PLUtil.sourceTypeIsEnabled(SourceType.NEWS)) {
                        List<Feed> feeds = data.getFeeds().queryBuilder().orderBy("name", true).where().eq("organizationID", org.getId()).and().eq("mashID", 1).query();
                        if (!feeds.isEmpty()) {
                            rows.add(SourceSelectionRow.sourceTypeHeaderRow(SourceType.NEWS));
                            rows.addAll(SourceSelectionRow.wrap(SourceSelectionRowType.FEED, feeds));
                        }
                    }
                    if (types.contains(SourceType.SPORTS) && PLUtil.sourceTypeIsEnabled(SourceType.SPORTS)) {
                        List<Feed> feeds = data.getFeeds().queryBuilder().orderBy("name", true).where().eq("organizationID", org.getId()).and().eq("mashID", 2).query();
                        if (!feeds.isEmpty()) {
                            rows.add(SourceSelectionRow.sourceTypeHeaderRow(SourceType.SPORTS));
                            rows.addAll(SourceSelectionRow.wrap(SourceSelectionRowType.FEED, feeds));
                        }
                    }
                    if (types.contains(SourceType.MEDIA) && PLUtil.sourceTypeIsEnabled(SourceType.MEDIA)) {
                        Where<MediaSource, Integer> where =
                                data.getMediaSources().queryBuilder().orderBy("name", true).where();
                        where.eq("organizationID", org.getId());
                        // The stream filter here matches the one in updateSourceCounts, so the
                        // listed rows and the available count agree.
                        if (forStream) {
                            where.and().notIn("type", "FACEBOOK", "FLICKR");
                        }
                        List<MediaSource> mediaSources = where.query();
                        if (!mediaSources.isEmpty()) {
                            rows.add(SourceSelectionRow.sourceTypeHeaderRow(SourceType.MEDIA));
                            rows.addAll(SourceSelectionRow.wrap(SourceSelectionRowType.MEDIA, mediaSources));
                        }
                    }
                    if (types.contains(SourceType.CALENDAR) && PLUtil.sourceTypeIsEnabled(SourceType.CALENDAR)) {
                        // Only NATIVE calendars are listed; category DEFAULT feeds the calendar
                        // group and CAFETERIA the cafeteria group, with both using CALENDAR rows.
                        List<Cal> calendars = data.getCalendars().queryBuilder().orderBy("name", true).where()
                                .eq("organizationID", org.getId()).and().eq("type", "NATIVE").and()
                                .eq("category", "DEFAULT").query();
                        if (!calendars.isEmpty()) {
                            rows.add(SourceSelectionRow.sourceTypeHeaderRow(SourceType.CALENDAR));
                            rows.addAll(SourceSelectionRow.wrap(SourceSelectionRowType.CALENDAR, calendars));
                        }
                    }
                    if (types.contains(SourceType.CAFETERIA) && PLUtil.sourceTypeIsEnabled(SourceType.CAFETERIA)) {
                        List<Cal> cafeteriaMenus = data.getCalendars().queryBuilder().orderBy("name", true).where()
                                .eq("organizationID", org.getId()).and().eq("type", "NATIVE").and()
                                .eq("category", "CAFETERIA").query();
                        if (!cafeteriaMenus.isEmpty()) {
                            rows.add(SourceSelectionRow.sourceTypeHeaderRow(SourceType.CAFETERIA));
                            rows.addAll(SourceSelectionRow.wrap(SourceSelectionRowType.CALENDAR, cafeteriaMenus));
                        }
                    }
                    if (types.contains(SourceType.MENUS) && PLUtil.sourceTypeIsEnabled(SourceType.MENUS)) {
                        List<CafeteriaMenu> menus = data.getCafeteriaMenus().queryBuilder().orderBy("name", true).where()
                                .eq("organizationID", org.getId()).query();
                        if (!menus.isEmpty()) {
                            rows.add(SourceSelectionRow.sourceTypeHeaderRow(SourceType.MENUS));
                            rows.addAll(SourceSelectionRow.wrap(SourceSelectionRowType.MENU, menus));
                        }
                    }
                    return null;
                }
            });
            // Logged without the organization suffix, since this view is the source list of a
            // chosen organization.
            PLUtil.analyticsSendView(getAnalyticsViewTitle(false));
            SourceAdapter adapter = new SourceAdapter(rows);
            // currentOrg is the same object the organization list holds, so count changes made
            // while toggling show up there after going back.
            adapter.currentOrg = orgWithSources;
            return adapter;
        }

        @Override
        protected void onPostExecute(SourceAdapter sourceAdapter) {
            SourceSelection.this.sourceAdapter = sourceAdapter;
            if (sourceAdapter != null) {
                setAdapter(sourceAdapter);
            } else {
                // A null adapter shows a dialog whose OK button finishes the activity.
                PLUtil.getAlertDialogBuilder(SourceSelection.this)
                        .setTitle(R.string.error)
                        .setMessage("Unable to load sources for setup. Please try again later.")
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            }
            // Cleared so onDestroy does not cancel a task that has already finished.
            createSourceAdapterTask = null;
            showLoading(false);
        }
    }

    /**
     * Runs createOrganizationAdapter off the main thread and installs the result.
     */
    private class CreateOrganizationAdapter extends AsyncTask<Void, Void, OrganizationAdapter> {

        @Override
        protected OrganizationAdapter doInBackground(Void... params) {
            return createOrganizationAdapter();
        }

        @Override
        protected void onPostExecute(OrganizationAdapter organizationAdapter) {
            if (organizationAdapter == null) {
                // A null result comes from a failed organization fetch; the text is shown in place
                // of the list.
                setEmptyText("Unable to load organizations.\n\nPlease try again later.");
            } else {
                SourceSelection.this.organizationAdapter = organizationAdapter;
                setAdapter(SourceSelection.this.organizationAdapter);
                showLoading(false);
            }
            createOrganizationAdapterTask = null;
        }
    }

    /**
     * Lists organizations under group headers, filtered by search text. Each item row lazily
     * computes how many of its sources are available and selected, first starting a source
     * download when cached data is stale.
     */
    public class OrganizationAdapter extends FilterableRecyclerViewAdapter<HeaderItemRow<OrganizationWithSources>, OrganizationWithSourcesViewHolder> {

        /**
         * Flyer and marketplace selections are read once, when the adapter is created, and the
         * counts below use these copies.
         */
        private final Set<Integer> flyerOrgIDs = SettingsManager.getIntegerSet(Setting.FlyerOrgIDs);
        private final Set<Integer> marketplaceOrgIDs = SettingsManager.getIntegerSet(Setting.MarketplaceOrgIDs);

        public OrganizationAdapter(List<HeaderItemRow<OrganizationWithSources>> list) {
            super(list);
        }

        @Override
        protected PLFilter.PLFilterable getFilterable(HeaderItemRow<OrganizationWithSources> row) {
            // Item rows are matched by their organization's filter string; headers use the
            // superclass's filterable.
            return row.isItem() ? row.getItem() : super.getFilterable(row);
        }

        @Override
        public boolean isHeaderRow(HeaderItemRow<OrganizationWithSources> row) {
            return row.isHeader();
        }

        /**
         * Counts this organization's available and selected sources from the local database,
         * synchronously on the calling thread, and stores them on ows. Each group uses the same
         * filters as CreateSourceAdapter's row queries so the All check stays consistent.
         */
        private void updateSourceCounts(final OrganizationWithSources ows) {
            final Integer orgID = ows.organization.getId();
            DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>() {
                @Override
                public Object databaseTransaction(Data data) throws SQLException {
                    int selected, available;
                    available = selected = 0;
                    // The inbox counts as one available source and is selected when the
                    // organization is followed.
                    if (types.contains(SourceType.NOTIFICATIONS)) {
                        available++;
                        if (updated.get(SourceType.NOTIFICATIONS).contains(orgID)) {
                            selected++;
                        }
                    }
                    if (types.contains(SourceType.NEWS) && PLUtil.sourceTypeIsEnabled(SourceType.NEWS)) {
                        final Where<Feed, Integer> selectedFeedsWhere =
                                data.getFeeds().queryBuilder().where().eq("organizationID", orgID).and().eq("mashID", 1);
                        // The same Where is counted twice: first as is, then with an
                        // ID-in-selection clause added. For example, 5 news feeds with 2 of them
                        // in the news selection add 5 to available and 2 to selected.
                        available += selectedFeedsWhere.countOf();
                        selected += selectedFeedsWhere.and().in("_id", updated.get(SourceType.NEWS)).countOf();
                    }
                    if (types.contains(SourceType.SPORTS) && PLUtil.sourceTypeIsEnabled(SourceType.SPORTS)) {
                        final Where<Feed, Integer> selectedFeedsWhere =
                                data.getFeeds().queryBuilder().where().eq("organizationID", orgID).and().eq("mashID", 2);
                        available += selectedFeedsWhere.countOf();
                        selected += selectedFeedsWhere.and().in("_id", updated.get(SourceType.SPORTS)).countOf();
                    }
                    if (types.contains(SourceType.CALENDAR) && PLUtil.sourceTypeIsEnabled(SourceType.CALENDAR)) {
                        final Where<Cal, Integer> selectedCalWhere =
                                data.getCalendars().queryBuilder().where().eq("organizationID", orgID).and().eq("type", "NATIVE").and().eq("category", "DEFAULT");
                        available += selectedCalWhere.countOf();
                        selected += selectedCalWhere.and().in("_id", updated.get(SourceType.CALENDAR)).countOf();
                    }
                    if (types.contains(SourceType.CAFETERIA) && PLUtil.sourceTypeIsEnabled(SourceType.CAFETERIA)) {
                        final Where<Cal, Integer> selectedCalWhere =
                                data.getCalendars().queryBuilder().where().eq("organizationID", orgID).and().eq("type", "NATIVE").and().eq("category", "CAFETERIA");
                        available += selectedCalWhere.countOf();
                        selected += selectedCalWhere.and().in("_id", updated.get(SourceType.CAFETERIA)).countOf();
                    }
                    if (types.contains(SourceType.MEDIA) && PLUtil.sourceTypeIsEnabled(SourceType.MEDIA)) {
                        final Where<MediaSource, Integer> selectedMediaWhere =
                                data.getMediaSources().queryBuilder().where().eq("organizationID", orgID);
                        if (forStream) {
                            selectedMediaWhere.and().notIn("type", "FACEBOOK", "FLICKR");
                        }
                        available += selectedMediaWhere.countOf();
                        selected += selectedMediaWhere.and().in("_id", updated.get(SourceType.MEDIA)).countOf();
                    }
                    if (types.contains(SourceType.MENUS) && PLUtil.sourceTypeIsEnabled(SourceType.MENUS)) {
                        final Where<CafeteriaMenu, Integer> selectedCafeteriaMenuWhere =
                                data.getCafeteriaMenus().queryBuilder().where().eq("organizationID", orgID);
                        available += selectedCafeteriaMenuWhere.countOf();
                        selected += selectedCafeteriaMenuWhere.and().in("_id", updated.get(SourceType.MENUS)).countOf();
                    }
                    // Flyers and marketplace each add one available source per organization.
                    if (hasFlyers()) {
                        available += 1;
                        if (flyerOrgIDs.contains(orgID)) selected += 1;
                    }
                    if (hasMarketplace()) {
                        available += 1;
                        if (marketplaceOrgIDs.contains(orgID)) selected += 1;
                    }
                    // Both counts replace the -1 sentinel together, which ends the loading state
                    // in both adapters.
                    ows.availableCount = available;
                    ows.selectedCount = selected;
                    return null;
                }
            });
        }

        @Override
        public OrganizationWithSourcesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            OrganizationWithSourcesViewHolder vh;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // viewType is decoded as a HeaderItemRow.RowType ordinal; any other value yields a
            // null holder.
            HeaderItemRow.RowType rowType = HeaderItemRow.rowTypeFromOrdinal(viewType);
            switch (rowType) {
                case HEADER:
                    vh = new OrganizationWithSourcesViewHolder(inflater.inflate(R.layout.new_list_header, parent, false), rowType);
                    break;
                case ITEM:
                    vh = new OrganizationWithSourcesViewHolder(inflater.inflate(R.layout.new_list_row_twoline_leftimage_nopad, parent, false), rowType);
                    break;
                default:
                    vh = null;
            }
            return vh;
        }

        @Override public void onBindViewHolder(final OrganizationWithSourcesViewHolder holder, int position) {
            HeaderItemRow<OrganizationWithSources> row = getRow(position);
            switch (row.type) {
                case HEADER:
                    holder.line1.setText(row.getHeader());
                    break;
                case ITEM:
                    final OrganizationWithSources ows = row.getItem();
                    // An item row without its item is left unbound.
                    if (ows == null) return;
                    holder.imageView.setImageUrl(ows.organization.getThumbnail(), NetworkUtil.getSharedImageLoader());
                    holder.line1.setText(ows.organization.getName());
                    // Counts are computed only once per organization. If any requested group's
                    // data is stale, a background source load runs first; otherwise the counts
                    // come straight from the database.
                    if (ows.availableCount == -1) {
                        final Integer orgID = ows.organization.getId();
                        // One stale group is enough to trigger a load, and loadOrgSources is given
                        // all types at once.
                        boolean loadFeeds = types.contains(SourceType.NEWS) && PLUtil.isResourceStale(Resource.FEEDS, orgID, "news");
                        loadFeeds = loadFeeds || types.contains(SourceType.SPORTS) && PLUtil.isResourceStale(Resource.FEEDS, orgID, "sports");
                        boolean loadCalendars = types.contains(SourceType.CALENDAR) && PLUtil.isResourceStale(Resource.CALENDARS, orgID, "native");
                        loadCalendars = loadCalendars || types.contains(SourceType.CAFETERIA) && PLUtil.isResourceStale(Resource.CAFETERIA_MENUS, orgID, "native");
                        final boolean loadMedia = types.contains(SourceType.MEDIA) && PLUtil.isResourceStale(Resource.COMMUNITY_MEDIA_SOURCES, orgID);
                        final boolean loadMenu = types.contains(SourceType.MENUS) && PLUtil.isResourceStale(Resource.CAFETERIA_MENUS, orgID);
                        if (loadCalendars || loadFeeds || loadMedia || loadMenu) {
                            holder.line2.setText(R.string.loading);
                            if (PLUtil.asyncTaskIsRunning(holder.loadOrgsTask) && holder.orgID != orgID) {
                                // The holder was reused for another organization; drop its old load
                                holder.loadOrgsTask.cancel(false);
                                removeTask(holder.loadOrgsTask);
                            }
                            // Recording the organization lets the callback recognize a holder that
                            // has since been rebound to another organization.
                            holder.orgID = orgID;
                            holder.loadOrgsTask = PLUtil.loadOrgSources(orgID, types, new PLCallback<Void, Void>() {
                                @Override
                                public void onPostExecute(Void returnValue) {
                                    // holder.orgID is an int, so this comparison unboxes orgID and
                                    // compares values; a recycled holder's late result is dropped.
                                    if (holder.orgID != orgID) return;
                                    updateSourceCounts(ows);
                                    // The rebind finds availableCount set and shows the counts
                                    // instead of the loading text.
                                    notifyItemChanged(holder.getAdapterPosition());
                                    // the "All" line in the source adapter may be on display
                                    if (SourceSelection.this.getAdapter() instanceof SourceAdapter) SourceSelection.this.getAdapter().notifyItemChanged(0);
                                }
                            });
                            // Registered through addTask, the counterpart of the removeTask call
                            // used when a holder is reused.
                            addTask(holder.loadOrgsTask);
                            // Leaving the switch here skips the count text, so "loading" stays
                            // until the callback fires.
                            break;
                        } else {
                            updateSourceCounts(ows);
                        }
                    }
                    // Shows selected and available counts through the selected_count format
                    // string.
                    holder.line2.setText(getString(R.string.selected_count, ows.selectedCount, ows.availableCount));
                    break;
            }
        }
    }

    /**
     * Holds the row views plus the in-flight source load and the organization it was started for,
     * so a reused holder can cancel or ignore an older load.
     */
    public class OrganizationWithSourcesViewHolder extends PLHeaderItemRecyclerViewHolder<HeaderItemRow<OrganizationWithSources>> {
        public PLUtil.LoadOrgSourcesAsyncTask loadOrgsTask;
        public int orgID;
        public TextView line1;
        public TextView line2;
        public NetworkImageView imageView;

        OrganizationWithSourcesViewHolder(View itemView, HeaderItemRow.RowType rowType) {
            super(itemView);
            switch (rowType) {
                case HEADER:
                    // A header layout is a single TextView.
                    line1 = (TextView) itemView;
                    break;
                case ITEM:
                    line1 = itemView.findViewById(android.R.id.text1);
                    line2 = itemView.findViewById(android.R.id.text2);
                    imageView = itemView.findViewById(R.id.image);
                    // Organizations whose thumbnail is missing or fails to load show the default
                    // organization image.
                    imageView.setDefaultImageResId(R.drawable.organization_default);
                    imageView.setErrorImageResId(R.drawable.organization_default);
                    break;
            }
        }

        @Override protected boolean rowIsHeader(HeaderItemRow<OrganizationWithSources> row) { return row.isHeader(); }

        @Override
        protected PLRecyclerViewAdapter<HeaderItemRow<OrganizationWithSources>, ?> getAdapter() {
            // Returns the current organizationAdapter field.
            return organizationAdapter;
        }
    }

    /**
     * Holds either a header TextView or a CheckedTextView, depending on the row type it was
     * created for.
     */
    private class SourceSelectionViewHolder extends PLHeaderItemRecyclerViewHolder<SourceSelectionRow> {
        public CheckedTextView checkedTextView;
        public TextView line1;

        public SourceSelectionViewHolder(View itemView, SourceSelectionRowType type) {
            super(itemView);
            switch (type) {
                case CALENDAR:
                    checkedTextView = (CheckedTextView) itemView;
                    Drawable colorDrawable = PLUtil.getDrawable(R.drawable.calendar_color);
                    if (colorDrawable != null) {
                        // The strip is 10 units wide by one row height and is tinted per calendar
                        // in onBindViewHolder.
                        colorDrawable.setBounds(0, 0, PLUtil.toDP(10), Constants.one_line_row_height);
                        PLUtil.setCheckboxCompoundDrawable(checkedTextView, colorDrawable);
                    }
                    break;
                case HEADER:
                    line1 = (TextView) itemView;
                    break;
                default:
                    checkedTextView = (CheckedTextView) itemView;
                    break;
            }
        }

        @Override
        protected PLRecyclerViewAdapter<SourceSelectionRow, ?> getAdapter() {
            // Returns the current sourceAdapter field, which is null after going back to the
            // organization list.
            return sourceAdapter;
        }

        @Override protected boolean rowIsHeader(SourceSelectionRow row) { return row.type == SourceSelectionRowType.HEADER; }
    }

    /**
     * Pairs an organization with its source counts; -1 in either count means not yet computed.
     * updateSourceCounts sets both, and setRowChecked moves selectedCount as rows are toggled.
     */
    private class OrganizationWithSources implements PLFilter.PLFilterable {
        Organization organization;
        int availableCount = -1;
        int selectedCount = -1;

        /**
         * Search matches against the organization's own filter string.
         */
        @Override public String getFilterString() { return organization.getFilterString(); }
    }

}
