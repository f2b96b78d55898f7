/*
 * A linked resource or folder belonging to an organization, stored as an OrmLite row and built
 * from server JSON by fromJSON. The icon field drives display: fromJSON sets it to AUDIO when the
 * URL's extension maps to an audio MIME type, and otherwise to the server's iconID. getImageUrl
 * and getDefaultIcon then choose an image from that value. getFilterString exposes the name for
 * PLFilter.
 */
package net.dorrilin.common.model;

import android.webkit.MimeTypeMap;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

import org.json.JSONObject;

@DatabaseTable(tableName = "DistrictResource")
public class DistrictResource implements Serializable, PLFilter.PLFilterable {
    @DatabaseField(columnName = "_id", id = true)
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String url;

    @DatabaseField
    private String icon; // WEB, CUSTOM or an icon ID such as AUDIO or PDF

    @DatabaseField
    private String thumbnail;

    @DatabaseField
    private String previewUrl;

    @DatabaseField
    private String iconUrl;

    @DatabaseField
    private String originalIcon;

    /**
     * foreignAutoRefresh makes OrmLite load the full Organization when this row is read.
     */
    @DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
    private Organization organization;

    @DatabaseField
    private int order;

    @DatabaseField
    private String type; // FOLDER for folders

    @DatabaseField
    private int parentLinkID;


    public DistrictResource(){}

    @Override
    public String toString() {
        return String.format("<DistrictResource:%s>", id);
    }

    /**
     * The key comes from customLinkID; missing keys give 0 or "". The attached Organization holds
     * only the id and name from orgID and orgName, and it is not saved here.
     */
    public static DistrictResource fromJSON(JSONObject obj) {
        DistrictResource res = new DistrictResource();
        res.id = obj.optInt("customLinkID");
        res.name = obj.optString("name");
        res.url = obj.optString("url");
        res.thumbnail = obj.optString("thumbnail");
        res.parentLinkID = obj.optInt("parentID");
        res.previewUrl = obj.optString("previewUrl");
        res.iconUrl = obj.optString("iconURL");
        res.originalIcon = obj.optString("originalIconID");
        res.type = obj.optString("type");
        res.order = obj.optInt("order", 0);

        // For example, a URL ending "talk.mp3" yields "mp3" and an audio MIME type, so icon
        // becomes AUDIO whatever iconID says. originalIcon still keeps the server value.
        String extension = MimeTypeMap.getFileExtensionFromUrl(res.url);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType != null && mimeType.startsWith("audio")) {
            res.icon = "AUDIO";
        }else {
            res.icon = obj.optString("iconID");
        }

        res.organization = new Organization();
        res.organization.setId(obj.optInt("orgID"));
        res.organization.setName(obj.optString("orgName"));

        return res;
    }

    /**
     * Replaces the minimal organization that fromJSON built with the one supplied.
     */
    public static DistrictResource fromJSON(JSONObject obj, Organization org) {
        DistrictResource res = fromJSON(obj);
        res.setOrganization(org);
        return res;
    }

    /**
     * linkID is unboxed, so passing null throws.
     */
    public static DistrictResource withID(Integer linkID) {
        return DatabaseUtil.queryForId(DistrictResource.class, linkID.intValue());
    }

    /**
     * WEB uses previewUrl. CUSTOM uses the thumbnail when one is requested and valid, and iconUrl
     * otherwise. Every other icon uses the thumbnail.
     */
    public String getImageUrl(boolean thumbnail) {
        switch (icon) {
            case "WEB":
                return previewUrl;
            case "CUSTOM":
                if(thumbnail && PLUtil.validateString(this.thumbnail)) {
                    return this.thumbnail;
                }
                return iconUrl;
            default:
                return this.thumbnail;
        }
    }

    /**
     * Checks the server's original icon as well, so a link turned into AUDIO still matches its
     * original iconID.
     */
    public boolean isA(String iconID) {
        return icon.equals(iconID) || originalIcon.equals(iconID);
    }

    public boolean isFolder() {
        return type.equals("FOLDER");
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Compares case-insensitively; 0 means there is no built-in drawable for this icon.
     */
    public int getDefaultIcon() {
        String icon = getIcon().toLowerCase();

        if ("pdf".equals(icon)) {
            return R.drawable.resourceicon_pdf;
        } else if ("audio".equals(icon)) {
            return R.drawable.resourceicon_audio;
        }
        return 0;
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

    public void setOrganization(Organization org) {
        organization = org;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getFilterString() {
        return name;
    }
}
