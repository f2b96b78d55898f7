/*
 * Maps a feed row in the Feed table from server JSON and picks a drawable for a feed type string.
 * Building goes through fromJSON: the one-argument form looks up the owning Organization by the
 * JSON organizationID and hands it to the two-argument form. That form returns null when the
 * organization is null, so callers of either factory must handle a null feed. The organization is
 * a foreign field refreshed on load, and getFilterString exposes the name for PLFilter matching.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.R;

import org.json.JSONObject;

@DatabaseTable(tableName = "Feed")
public class Feed implements PLFilter.PLFilterable, BasicInfo {

    @DatabaseField(columnName = "_id", id = true)
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
    private Organization organization;

    @DatabaseField
    private String type;

    @DatabaseField
    private String url;

    @DatabaseField
    private Integer mashID;

    @Override
    public String toString() {
        return String.format("<Feed:%s>", this.id);
    }

    public static Feed fromJSON(JSONObject json) {
        return fromJSON(json, DatabaseUtil.queryForId(Organization.class, json.optInt("organizationID")));
    }

    /**
     * Maps a type string to a drawable by exact, case-sensitive match. Any other value, such as
     * "facebook" in lower case, keeps the generic ic_parentlink_small default. A null type throws
     * NullPointerException from the string switch.
     */
    public static int getTypeImageResource(String type) {
        int resource = R.drawable.ic_parentlink_small;

        switch(type) {
            case "FACEBOOK":
                resource = R.drawable.ic_facebook_new;
                break;
            case "FLICKR":
                resource = R.drawable.ic_flickr_small;
                break;
            case "INSTAGRAM":
                resource = R.drawable.ic_instagram;
                break;
            case "RSS":
                resource = R.drawable.ic_rss;
                break;
            case "SCHOOLWIRES":
                resource = R.drawable.ic_website_new;
                break;
            case "TWITTER":
                resource = R.drawable.ic_twitter_new2;
                break;
            case "YOUTUBE":
                resource = R.drawable.ic_youtube;
                break;
            default:
                break;
        }

        return resource;
    }

    public static Feed fromJSON(JSONObject json, Organization org) {
        // This feed is dependent on an organization that's been deleted locally.
        // Don't continue creating it.
        if (org == null) {
            return null;
        }

        Feed feed = new Feed();
        // Missing keys fall back to optInt's 0 and optString's empty string, so an absent mashID
        // is stored as 0 rather than null.
        feed.id = json.optInt("feedID");
        feed.name = json.optString("name");
        feed.url = json.optString("url");
        feed.mashID = json.optInt("mashID");
        feed.type = json.optString("type");
        // Only the organization's id is written to the organizationID column, as ORMLite does for
        // foreign fields.
        feed.organization = org;

        return feed;
    }

    @Override
    public String getFilterString() {
        return this.getName();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getMashID() {
        return mashID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
