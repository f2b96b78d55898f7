/*
 * Maps a custom link row in the CustomLink table from server JSON. Its owning Organization comes
 * from a caller-supplied object or, failing that, from a lookup by the JSON orgID. The
 * constructors and fromJson all funnel into updateFromJson. Only fromJson discards a link whose
 * organization resolved to null, by returning null; the constructors keep such a link.
 * getFilterString exposes the name for PLFilter matching.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLFilter;

import org.json.JSONObject;

@DatabaseTable(tableName = "CustomLink")
public class Link implements PLFilter.PLFilterable, BasicInfo {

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

    public Link() {
    }

    /**
     * Passing null forces the organization to come from the orgID lookup.
     */
    public Link(JSONObject json) {
        this(json, null);
    }

    public Link(JSONObject json, Organization organization) {
        this.updateFromJson(json, organization);
    }

    @Override
    public String toString() {
        return String.format("<CustomLink:%s>", this.id);
    }

    public void updateFromJson(JSONObject json, Organization org) {
        // The id comes from customLinkID, and the fallback lookup uses orgID rather than
        // organizationID. Missing keys become 0 or an empty string.
        this.id = json.optInt("customLinkID");
        this.name = json.optString("name");
        this.url = json.optString("url");
        this.type = json.optString("type");
        if (org != null) {
            this.organization = org;
        } else {
            this.organization = DatabaseUtil.queryForId(Organization.class, json.optInt("orgID"));
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    @Override
    public String getFilterString() {
        return this.getName();
    }

    /**
     * Returns null when neither the argument nor the orgID lookup supplied an organization, so
     * callers can skip orphaned links.
     */
    public static Link fromJson(JSONObject json, Organization org) {
        Link link = new Link(json, org);
        if (link.organization == null) {
            return null;
        }

        return link;
    }
}
