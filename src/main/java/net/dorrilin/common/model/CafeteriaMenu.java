/*
 * Holds one cafeteria menu as an ORMLite row, filled from JSON and ordered by name, then by
 * organization name. Its JSON extra info is stored as a text column and parsed lazily into a
 * transient JSONObject. The organization's name is copied into orgName whenever the organization
 * is set.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ComparisonChain;

import org.joda.time.DateTime;
import org.json.JSONObject;

@DatabaseTable(tableName = "CafeteriaMenu")
public class CafeteriaMenu implements BasicInfo, Serializable, Comparable<CafeteriaMenu> {
    @DatabaseField(columnName = "_id", id = true)
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
    private Organization organization;

    /**
     * Copy of the organization's name kept by setOrganization and used by compareTo; it is an
     * empty string when no organization is set.
     */
    @DatabaseField
    private String orgName;

    @DatabaseField
    private String menuType;

    @DatabaseField(dataType = DataType.DATE_TIME, canBeNull = false)
    private DateTime lastUpdated;

    @DatabaseField(columnName = "extraInfo", dataType = DataType.LONG_STRING, canBeNull = true)
    private String extraInfoString;
    /**
     * Transient cache of extraInfoString; after loading from the database or deserializing, it is
     * null until getExtraInfo parses the string.
     */
    private transient JSONObject extraInfo;

    public CafeteriaMenu() {
        super();
    }

    /**
     * Only this constructor sets id and menuType; updateFromJson leaves both alone, so refreshing
     * an existing menu from JSON keeps them.
     */
    public CafeteriaMenu(JSONObject jsonObject, Organization parent) {
        super();

        id = jsonObject.optInt("id");
        menuType = jsonObject.optString("type");
        updateFromJson(jsonObject, parent);
    }

    @Override
    public int compareTo(CafeteriaMenu another) {
        return ComparisonChain.start()
                .compare(getName(), another.getName())
                .compare(getOrgName(), another.getOrgName())
                .result();
    }

    public JSONObject getExtraInfo() {
        if (extraInfo == null) {
            extraInfo = PLUtil.parseJsonObject(extraInfoString, true);
        }
        return extraInfo;
    }

    /**
     * Keeps the cached object and the stored string in step, so the next save writes what was set
     * here.
     */
    public void setExtraInfo(JSONObject extraInfo) {
        this.extraInfo = extraInfo;
        if (extraInfo == null) {
            extraInfoString = null;
        } else {
            extraInfoString = extraInfo.toString();
        }
    }

    @Override
    public int getId() {
        return id;
    }

    public DateTime getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(DateTime lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getMenuType() {
        return menuType;
    }

    public void setMenuType(String menuType) {
        this.menuType = menuType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrgName() {
        return orgName;
    }

    @Override
    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
        if (organization == null) {
            orgName = "";
        } else {
            orgName = organization.getName();
        }
    }

    public void updateFromJson(JSONObject jsonObject) {
        updateFromJson(jsonObject, null);
    }

    /**
     * An explicit parent wins; otherwise the organization is looked up by the organizationID in
     * the JSON.
     */
    public void updateFromJson(JSONObject jsonObject, Organization parent) {
        setName(jsonObject.optString("name"));
        if (parent != null) {
            setOrganization(parent);
        } else {
            setOrganization(Organization.get(jsonObject.optInt("organizationID")));
        }
        setExtraInfo(jsonObject.optJSONObject("extraInfo"));

        // The timestamp is read in the logged-in organization's time zone, the same zone
        // CafeteriaMenuDay uses for its dates.
        setLastUpdated(DateUtil.parseDateTime(
                jsonObject.optString("lastUpdate"),
                "yyyy-MM-dd HH:mm:ss.00",
                DateUtil.getLoginOrgTimezone()
        ));
    }

    public static CafeteriaMenu fromJSON(JSONObject jsonObject, Organization parent) {
        return new CafeteriaMenu(jsonObject, parent);
    }
}
