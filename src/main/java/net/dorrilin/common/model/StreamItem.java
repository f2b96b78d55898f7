/*
 * Models one entry of a combined activity stream, stored in the StreamItem table and built from a
 * JSON detail object plus a shared stream object whose "sources" section describes feeds,
 * calendars, media sources and cafeteria menus. Setting the detail derives the group, key,
 * composite id and time, and updateFromJson then resolves the owning organization through a static
 * per-id cache before falling back to a database lookup. CreateOrUpdateTask later saves a batch
 * inside one transaction, writing the linked feed, article, calendar, event, menu and inbox
 * records, and removes stored status rows that the batch did not contain. Static helpers delete
 * rows by id, by alert type or all at once.
 */
package net.dorrilin.common.model;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ComparisonChain;
import net.dorrilin.common.util.Function;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are unique on the pair of group and key, and the _id primary key is built as group + " - "
 * + key, so saving an item again with the same detail replaces its row instead of adding one.
 */
@DatabaseTable(tableName = "StreamItem")
public class StreamItem implements Serializable, Comparable<StreamItem> {

    /**
     * Each constant carries the group string used both in the JSON detail and in the group column.
     */
    public enum Type {
        ORG_STATUS("status"),
        CALENDAR_EVENT("calendarEvents"),
        FEED_ENTRY("feedEntries"),
        MEDIA_ENTRY("media"),
        INBOX_MESSAGE("messages"),
        ACADEMIC_ALERT("alerts"),
        FLYER("flyers"),
        MARKETPLACE("marketplace"),
        CAFETERIA_MENU_DAY("cafeteriaMenuDays"),
        ADVERTISEMENT("ad");

        private final String group;

        Type(String group) {
            this.group = group;
        }

        /**
         * A linear search over the constants; it returns null for a string that fails
         * PLUtil.validateString or matches no group, so getType can yield null.
         */
        public static Type fromGroup(String group) {
            if (!PLUtil.validateString(group)) {
                return null;
            }

            for (Type type : values()) {
                if (type.group.equals(group)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Process-wide caches keyed by integer id and shared by every item and task; they are private
     * and nothing in this class removes entries, so a cached object lives as long as the class
     * does.
     */
    private static SparseArray<Cal> cachedCalendars = new SparseArray<>();
    private static SparseArray<Feed> cachedFeeds = new SparseArray<>();
    private static SparseArray<MediaSource> cachedMediaSources = new SparseArray<>();
    private static SparseArray<CafeteriaMenu> cachedMenus = new SparseArray<>();
    private static SparseArray<Organization> cachedOrgs = new SparseArray<>();
    /**
     * Set only by forAd and never persisted, because it has no DatabaseField.
     */
    private Advertisement ad;
    @DatabaseField
    private int cafeteriaMenuID;
    /**
     * The menu, menu day, calendar, event and feed entry objects below are not stored columns;
     * CreateOrUpdateTask fills them while saving.
     */
    private CafeteriaMenu menu;
    private CafeteriaMenuDay menuDay;
    @DatabaseField
    private int calendarID;
    private Cal calendar;
    private CalendarEvent calendarEvent;
    /**
     * The raw JSON text saved in the detail column; the transient detail field below holds its
     * parsed form, built lazily by getDetail.
     */
    @DatabaseField(canBeNull = false, columnName = "detail", dataType = DataType.LONG_STRING)
    private String detailStr;
    private transient JSONObject detail = null;
    @DatabaseField
    private int feedID;
    private Article feedEntry;
    @DatabaseField(canBeNull = false, uniqueCombo = true)
    private String group;
    /**
     * Primary key, set to group + " - " + key by updateIDs or forAd.
     */
    @DatabaseField(columnName = "_id", id = true)
    private String id;
    @DatabaseField(columnName = "private")
    private boolean isPrivate;
    @DatabaseField(canBeNull = false, uniqueCombo = true)
    private String key;
    @DatabaseField
    private int mediaSourceID;
    /**
     * Stored as the organizationID column and refreshed automatically when a row is read.
     */
    @DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
    private Organization organization;
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_TIME)
    private DateTime time;
    /**
     * Cached result of Type.fromGroup, filled on the first getType call and not persisted.
     */
    private Type type;

    /**
     * ORMLite creates loaded rows through this no-argument constructor.
     */
    public StreamItem() {
        this.type = null;
        this.feedEntry = null;
    }

    /**
     * Saves a batch of items and their linked records on a background thread inside one database
     * transaction. Items passed to execute are appended to the collection given at construction,
     * so that collection must accept additions.
     */
    public static class CreateOrUpdateTask extends AsyncTask<StreamItem, Void, Void> {
        private Collection<StreamItem> items;
        private JSONObject stream;

        public CreateOrUpdateTask(Collection<StreamItem> items, JSONObject stream) {
            this.items = items;
            this.stream = stream;
        }

        protected Void doInBackground(StreamItem... params) {
            if (params != null && params.length > 0) {
                this.items.addAll(PLUtil.newArrayList(params));
            }

            return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Void>() {
                @Override
                public Void databaseTransaction(Data helper) throws SQLException {
                    Dao<Feed, Integer> feedDao = helper.getFeeds();
                    Dao<Article, Integer> entryDao = helper.getArticles();
                    Dao<Cal, Integer> calendarDao = helper.getCalendars();
                    Dao<MediaSource, Integer> mediaSourceDao = helper.getMediaSources();
                    Dao<InboxMessage, Integer> inboxDao = helper.getInboxMessages();
                    Dao<StreamItem, String> streamDao = helper.getStreamItems();
                    Dao<CafeteriaMenu, Integer> menuDao = helper.getCafeteriaMenus();
                    Dao<CafeteriaMenuDay, String> menuDayDao = helper.getCafeteriaMenuDays();

                    // Collects the id of each status item in this batch; after the loop, stored
                    // status rows whose _id is not in this list are deleted, so the batch stands
                    // for the full current set of statuses.
                    List<String> ids = new ArrayList();

                    for (StreamItem item : items) {
                        // Checked before each item; returning here also skips the status cleanup
                        // after the loop.
                        if (isCancelled()) {
                            return null;
                        }

                        JSONObject detail = item.getDetail();
                        Type type = item.getType();

                        switch (type) {
                            case ORG_STATUS:
                                ids.add(item.getId());
                                break;
                            // Marketplace and flyer items have no linked table; only the stream
                            // row itself is saved below.
                            case MARKETPLACE:
                            case FLYER:
                                break;
                            case FEED_ENTRY:
                                // The stream's feed source is looked up even on a cache hit,
                                // because updating an existing article also needs it.
                                int feedId = detail.optInt("feedID");
                                Feed feed = cachedFeeds.get(feedId);
                                JSONObject feedInfo = getSource("feeds", String.valueOf(feedId), stream);

                                // A feed missing from the cache is built from its source, saved
                                // and cached; without a source the feed stays null and is passed
                                // on as null.
                                if (feed == null && feedInfo != null) {
                                    feed = Feed.fromJSON(feedInfo, getOrFetchOrg(feedInfo.optInt
                                            ("organizationID"), helper));

                                    if (feed != null) {
                                        feedDao.createOrUpdate(feed);

                                        cachedFeeds.put(feedId, feed);
                                    }
                                }

                                // The key is the article id; a non-numeric key falls back to 0. An
                                // existing article is updated in place, otherwise a new one is
                                // built from the detail and created.
                                item.feedEntry = entryDao.queryForId(item.getKeyAsInteger(0));

                                if (item.feedEntry == null) {
                                    item.feedEntry = Article.fromJSON(detail, feed);
                                    entryDao.create(item.feedEntry);
                                } else {
                                    Article.updateFromJson(item.feedEntry, detail, feedInfo, feed);
                                    entryDao.update(item.feedEntry);
                                }
                                break;
                            case INBOX_MESSAGE:
                                // mergeWithJson combines the stored message with the detail, and
                                // the deleted flag is cleared before the message is saved.
                                InboxMessage inboxMessage = InboxMessage.mergeWithJson(inboxDao,
                                        detail);
                                inboxMessage.setDeleted(false);
                                inboxDao.createOrUpdate(inboxMessage);
                                break;
                            case MEDIA_ENTRY:
                                // Looks in the cache, then the table, then the stream's
                                // mediaSources section, saving a source built from the stream;
                                // this case attaches nothing to the item.
                                MediaSource source = cachedMediaSources.get(item.mediaSourceID);
                                if (source == null) {
                                    source = mediaSourceDao.queryForId(item.mediaSourceID);

                                    if (source == null) {
                                        JSONObject sourceInfo = getSource("mediaSources", String
                                                .valueOf(item.mediaSourceID), stream);
                                        source = MediaSource.fromJSON(sourceInfo, getOrFetchOrg
                                                (sourceInfo.optInt("organizationID"), helper));
                                        mediaSourceDao.createOrUpdate(source);
                                    }
                                }

                                break;
                            case CALENDAR_EVENT:
                                // A calendar missing from the cache is inserted or updated
                                // straight from its stream source and then cached, with no table
                                // lookup. If the source is absent, the calendar stays null,
                                // nothing is cached, and the event is built with a null calendar.
                                int calendarId = detail.optInt("calendarID");
                                Cal calendar = cachedCalendars.get(calendarId);
                                if (calendar == null) {
                                    JSONObject calendarInfo = getSource("calendars", String
                                            .valueOf(calendarId), stream);
                                    if (calendarInfo != null) {
                                        calendar = Cal.insertOrUpdate(calendarInfo, calendarDao);
                                        cachedCalendars.put(calendarId, calendar);
                                    }
                                }

                                CalendarEvent e = CalendarEvent.fromJSON(detail, calendar);
                                helper.getEvents().createOrUpdate(e);
                                item.calendar = calendar;
                                item.calendarEvent = e;
                                break;
                            case CAFETERIA_MENU_DAY:
                                // Same lookup order as for media sources: cache, then table, then
                                // the stream's cafeteriaMenus section, saving a menu built from
                                // the stream.
                                CafeteriaMenu menu = cachedMenus.get(item.cafeteriaMenuID);
                                if (menu == null) {
                                    menu = menuDao.queryForId(item.cafeteriaMenuID);

                                    if (menu == null) {
                                        JSONObject menuInfo = getSource("cafeteriaMenus", String.valueOf(item.cafeteriaMenuID), stream);
                                        menu = CafeteriaMenu.fromJSON(menuInfo, getOrFetchOrg(menuInfo.optInt("organizationID"), helper));

                                        menuDao.createOrUpdate(menu);
                                    }
                                }

                                // The menu day is built from the detail, saved, and attached to
                                // the item together with its menu.
                                CafeteriaMenuDay day = CafeteriaMenuDay.fromJSON(detail, menu);
                                menuDayDao.createOrUpdate(day);
                                item.menu = menu;
                                item.menuDay = day;
                                break;
                            case ADVERTISEMENT:
                                break;
                        }

                        // Ad items are kept only in memory; they are never written to the
                        // StreamItem table here.
                        if (!item.isAd()) {
                            streamDao.createOrUpdate(item);
                        }
                    }

                    // Removes stored status rows whose _id did not appear in this batch.
                    DeleteBuilder<StreamItem, String> statusDeleteDb = streamDao.deleteBuilder();
                    statusDeleteDb.where().eq("group", Type.ORG_STATUS.group).and().notIn("_id",
                            ids);
                    statusDeleteDb.delete();

                    return null;
                }
            });
        }

        /**
         * Returns the organization from the shared cache or, on a miss, from the organizations
         * table, storing the table result in the cache.
         */
        private Organization getOrFetchOrg(int id, Data helper) throws SQLException {
            Organization org = cachedOrgs.get(id);

            if (org == null) {
                org = helper.getOrganizations().queryForId(id);
                cachedOrgs.put(id, org);
            }

            return org;
        }
    }

    /**
     * Status items sort before all others; otherwise later times come first because the two times
     * are compared in swapped order, e.g. an item at 10:00 sorts ahead of one at 09:00.
     */
    public int compareTo(StreamItem another) {
        return ComparisonChain.start().compareTrueFirst(this.getType() == Type.ORG_STATUS, another.getType() == Type.ORG_STATUS).compare(another.time, this.time).result();
    }

    public Advertisement getAd() {
        return this.ad;
    }

    public CafeteriaMenu getCafeteriaMenu() {
        return this.menu;
    }

    public CafeteriaMenuDay getCafeteriaMenuDay() {
        return this.menuDay;
    }

    public Cal getCalendar() {
        return this.calendar;
    }

    public CalendarEvent getCalendarEvent() {
        return this.calendarEvent;
    }

    /**
     * Parses detailStr on first use and then calls updateIDs, so items loaded from the table
     * re-derive their group, key, id and time from the stored JSON. A parse failure is printed and
     * null is returned, and the next call tries again because detail is still null.
     */
    public JSONObject getDetail() {
        if (this.detail == null) {
            if (this.detailStr == null) {
                return null;
            }

            try {
                this.detail = new JSONObject(this.detailStr);
                updateIDs();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return this.detail;
    }

    /**
     * Keeps detailStr in step with the JSON and derives the identity fields; passing null clears
     * both but leaves group, key, id and time as they were.
     */
    public void setDetail(JSONObject detail) {
        this.detail = detail;

        if (detail == null) {
            detailStr = null;
        } else {
            this.detailStr = detail.toString();
            updateIDs();
        }
    }

    public Article getFeedEntry() {
        return this.feedEntry;
    }

    public String getGroup() {
        return this.group;
    }

    public String getId() {
        return this.id;
    }

    public String getKey() {
        return this.key;
    }

    /**
     * Throws NumberFormatException when the key is null or not a plain decimal integer, e.g. a
     * menu-day key, which joins menuID and date with a hyphen.
     */
    public Integer getKeyAsInteger() {
        return Integer.parseInt(this.key);
    }

    /**
     * Returns defaultValue instead of throwing when the key does not parse.
     */
    public Integer getKeyAsInteger(Integer defaultValue) {
        try {
            return this.getKeyAsInteger();
        } catch (NumberFormatException ignored) {
        }

        return defaultValue;
    }

    public Organization getOrganization() {
        return organization;
    }

    public DateTime getTime() {
        return time;
    }

    /**
     * Resolves the type from group on the first call and keeps it; the result is null for an
     * unknown group.
     */
    public final Type getType() {
        if (this.type == null) {
            this.type = Type.fromGroup(this.group);
        }

        return type;
    }

    /**
     * These checks compare group directly with the group strings of the matching Type constants,
     * so they work even when getType returns null.
     */
    public boolean isAd() {
        return "ad".equals(this.group);
    }

    public boolean isAlert() {
        return Type.ACADEMIC_ALERT.group.equals(this.group);
    }

    public boolean isCalendarEvent() {
        return "calendarEvents".equals(this.group);
    }

    public boolean isMenuDay() {
        return "cafeteriaMenuDays".equals(this.group);
    }

    public boolean isStatus() {
        return "status".equals(this.group);
    }

    @Override
    public String toString() {
        return String.format("<StreamItem:%s>", this.id);
    }

    /**
     * Derives group from the detail, then the key by type: statuses use their time text, calendar
     * events the eventInstanceID, menu days menuID and date joined by a hyphen, and all other
     * groups the detail's id. For example group "feedEntries" with id 42 gives key "42" and id
     * "feedEntries - 42". A missing field yields an empty string through optString.
     */
    private void updateIDs() {
        this.group = this.detail.optString("group");

        if (getType() == Type.ORG_STATUS) {
            this.key = this.detail.optString("time");

            // The time text is parsed with a numeric offset pattern, using UTC as the zone.
            this.time = DateUtil.parseDateTime(this.detail.optString("time"),
                    "yyyy-MM-dd HH:mm:ss Z", DateTimeZone.UTC);
        } else {
            if (isCalendarEvent()) {
                this.key = this.detail.optString("eventInstanceID");
            } else if (isMenuDay()) {
                this.key = String.format("%s-%s", this.detail.optString("menuID"), this.detail
                        .optString("date"));
            } else if (isStatus()) {
                this.key = this.detail.optString("time");
            } else {
                this.key = this.detail.optString("id");
            }

            this.time = DateUtil.parseDateTime(this.detail.optString("time"),
                    "yyyy-MM-dd HH:mm:ss Z", DateTimeZone.UTC);
        }

        this.id = this.group + " - " + this.key;
    }

    /**
     * Removes every stream row and returns the count reported by DatabaseUtil.
     */
    public static int deleteAllItems() {
        int result = DatabaseUtil.deleteAll(StreamItem.class);
        PLLog.debug("Deleted " + result + " (all) stream items.");

        return result;
    }

    /**
     * Deletes rows whose _id is in ids and logs the prepared statement; a null or empty list
     * returns 0 without touching the table.
     */
    public static Integer deleteItems(final List<String> ids) {
        return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Integer>() {
            public Integer databaseTransaction(Data helper) throws SQLException {
                if (ids == null || ids.isEmpty()) {
                    return 0;
                }

                Dao<StreamItem, String> streamDao = helper.getStreamItems();
                DeleteBuilder<StreamItem, String> deleteBuilder = streamDao.deleteBuilder();
                deleteBuilder.where().in("_id", ids);
                PreparedDelete<StreamItem> pDelete = deleteBuilder.prepare();
                PLLog.debug("[Query] " + pDelete.getStatement());
                int result = streamDao.delete(pDelete);
                PLLog.debug("[Query] Deleted " + result + " stream items");
                return result;
            }
        });
    }

    /**
     * Finds alert rows whose raw detail text contains alertType anywhere, since the LIKE match
     * runs over the whole JSON string, deletes them, and only when any were found broadcasts their
     * ids in the streamItemIDs extra.
     */
    public static Integer deleteItemsForAlertType(final String alertType) {
        return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Integer>() {
            public Integer databaseTransaction(Data helper) throws SQLException {
                Dao<StreamItem, String> streamDao = helper.getStreamItems();
                List<StreamItem> items = streamDao.queryBuilder().where().eq("group", "alerts")
                        .and().like("detail", "%" + alertType + "%").query();
                int result = items.size();
                streamDao.delete(items);

                PLLog.debug("[Query] Deleted" + result + " rows");

                if (!items.isEmpty()) {
                    ArrayList<String> ids = PLUtil.map(items, new Function<StreamItem, String>() {
                        public String apply(StreamItem input) {
                            return input != null ? input.getId() : null;
                        }
                    });

                    Intent intent = new Intent("BROADCAST_STREAM_ITEMS_DELETED");
                    intent.putStringArrayListExtra("streamItemIDs", ids);
                    PLUtil.sendBroadcast(intent);
                }
                return result;
            }
        });
    }

    /**
     * Builds an in-memory ad item whose key is the ad id and whose id follows the same group + " -
     * " + key form; it has no detail and is not stored by CreateOrUpdateTask.
     */
    public static StreamItem forAd(Advertisement ad, DateTime time) {
        StreamItem item = new StreamItem();
        item.group = "ad";
        item.time = time;
        item.key = String.valueOf(ad.getId());
        item.id = item.group + " - " + item.key;
        item.ad = ad;
        return item;
    }

    /**
     * Returns null when no organization was resolved, e.g. for an unknown group, or when the
     * organization id field or the matching stream source is missing, which leaves the id at 0.
     */
    public static StreamItem fromJson(JSONObject json, JSONObject stream) {
        StreamItem item = new StreamItem();
        updateFromJson(item, json, stream);

        return item.organization == null ? null : item;
    }

    /**
     * Looks up stream.sources[group][id]; it returns null when the group section or the id entry
     * is absent.
     */
    public static JSONObject getSource(String group, String id, JSONObject stream) {
        JSONObject groupSources = stream.optJSONObject("sources").optJSONObject(group);

        if (groupSources != null) {
            return groupSources.optJSONObject(id);
        }

        return null;
    }

    /**
     * Sets the detail, then reads the organization id from a field that depends on the type:
     * straight from the detail for statuses, alerts, inbox messages, flyers and marketplace items,
     * or from the matching calendar, media source, feed or menu entry in the stream sources for
     * the rest. Alerts, and inbox messages without an anonymous key, are marked private.
     */
    public static void updateFromJson(StreamItem item, JSONObject json, JSONObject stream) {
        item.setDetail(json);

        Type type = item.getType();
        int id = 0;

        // Without a detail or a known type the organization is left unset.
        if (item.detail != null && type != null) {
            item.isPrivate = false;

            switch (type) {
                case ORG_STATUS:
                    id = item.detail.optInt("displayOrgID", 0);
                    break;
                case ACADEMIC_ALERT:
                    id = item.detail.optInt("organizationID", 0);
                    item.isPrivate = true;
                    break;
                case CALENDAR_EVENT:
                    item.calendarID = item.detail.optInt("calendarID", 0);
                    JSONObject calendarInfo = getSource("calendars", String.valueOf(item
                            .calendarID), stream);
                    if (calendarInfo != null) {
                        id = calendarInfo.optInt("organizationID", 0);
                    }

                    break;
                case INBOX_MESSAGE:
                    id = item.detail.optInt("organizationID", 0);
                    item.isPrivate = !item.detail.has("anonymous");
                    break;
                case MEDIA_ENTRY:
                    item.mediaSourceID = item.detail.optInt("sourceID", 0);
                    JSONObject sourceInfo = getSource("mediaSources", String.valueOf(item
                            .mediaSourceID), stream);
                    if (sourceInfo != null) {
                        id = sourceInfo.optInt("organizationID", 0);
                    }

                    break;
                case FEED_ENTRY:
                    item.feedID = item.detail.optInt("feedID", 0);
                    JSONObject feedInfo = getSource("feeds", String.valueOf(item.feedID), stream);
                    if (feedInfo != null) {
                        id = feedInfo.optInt("organizationID", 0);
                    }

                    break;
                case FLYER:
                    id = item.detail.optInt("orgID", 0);
                    break;
                case MARKETPLACE:
                    id = item.detail.optInt("organizationID", 0);
                    break;
                case CAFETERIA_MENU_DAY:
                    item.cafeteriaMenuID = item.detail.optInt("menuID", 0);

                    JSONObject menuInfo = getSource("cafeteriaMenus", String.valueOf(item
                            .cafeteriaMenuID), stream);
                    if (menuInfo != null) {
                        id = menuInfo.optInt("organizationID", 0);
                    }
                    break;
            }

            // The cache is checked first; on a miss, a nonzero id queries the table and caches
            // only an organization that was found, while id 0 never triggers a lookup.
            if (cachedOrgs.get(id) != null) {
                item.organization = cachedOrgs.get(id);
            } else if (id != 0) {
                PLUtil.startTiming("lookupOrganization");
                item.organization = DatabaseUtil.queryForId(Organization.class, id);

                if (item.organization != null) {
                    // cache the organization
                    cachedOrgs.put(id, item.organization);
                }
                PLUtil.stopTiming("lookupOrganization");
            }
        }
    }
}
