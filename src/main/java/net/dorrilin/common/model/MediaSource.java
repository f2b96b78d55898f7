/*
 * Maps a media source row in the MediaSource table from server JSON and exposes its name for
 * PLFilter matching. The one-argument fromJSON looks up the Organization by the JSON
 * organizationID and defers to the two-argument form. That form returns null instead of a source
 * when the organization is null, so both factories may return null. The organization is a foreign
 * field refreshed on load.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLFilter;

import org.json.JSONObject;

@DatabaseTable(tableName = "MediaSource")
public class MediaSource implements PLFilter.PLFilterable, BasicInfo {

    @DatabaseField(columnName = "_id", id = true)
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
    private Organization organization;

    @DatabaseField
    private String type;

    @Override
    public String toString() {
        return String.format("<MediaSource:%s>", this.id);
    }

    public static MediaSource fromJSON(JSONObject json) {
        return fromJSON(json, DatabaseUtil.queryForId(Organization.class, json.optInt("organizationID")));
    }

    public static MediaSource fromJSON(JSONObject json, Organization org) {
        // This source is dependent on an organization that's been deleted locally.
        // Don't continue creating it.
        if (org == null) {
            return null;
        }

        MediaSource source = new MediaSource();
        // The id is read from the plain id key. A missing key leaves it 0, as optInt does, and a
        // missing name or type becomes an empty string.
        source.id = json.optInt("id");
        source.name = json.optString("name");
        source.type = json.optString("type");
        source.organization = org;

        return source;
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
}
