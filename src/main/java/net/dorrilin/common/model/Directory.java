/*
 * Stores a directory's configuration as an OrmLite row whose nested structures are kept as raw
 * JSON text columns and parsed again on each read. orgDetails maps an organization ID to a
 * roleGroupHasAccounts array of booleans that lines up by index with the roleGroups array.
 * getRoleGroups and setAccounts both use it to filter role groups per organization, so the index
 * passed to setAccounts counts only the groups getRoleGroups returns. vips lists VIP keys per
 * organization, which getVips resolves to detail objects through vipDetails.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "Directory")
public class Directory {

    @DatabaseField(columnName = "_id", id = true)
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String type;

    @DatabaseField
    private int organizationID;

    @DatabaseField
    private String orgGroups; // An array of accepted org groups

    @DatabaseField
    private String roleGroups; // An array of accepted role groups

    @DatabaseField
    private String vips; // An object containing arrays of vip tids indexed by organizationID

    @DatabaseField
    private String orgDetails; // An object containing details of each directory map entry with each orgID as a key

    @DatabaseField
    private String vipDetails; // An object containing details of each vip in the directory with tid as a key


    public Directory(){}

    @Override
    public String toString() {
        return String.format("<Directory:%s>", id);
    }

    public static Directory fromJSON(JSONObject obj) {
        Directory dir = new Directory();
        updateFromJson(dir, obj);
        return dir;
    }

    /**
     * optString turns nested arrays and objects into their JSON text, and missing keys become ""
     * (id becomes 0). organizationID is not set here.
     */
    public static void updateFromJson(Directory dir, JSONObject data) {
        dir.id = data.optInt("id");
        dir.name = data.optString("name");
        dir.type = data.optString("type");
        dir.orgDetails = data.optString("orgDetails");
        dir.orgGroups = data.optString("orgGroups");
        dir.roleGroups = data.optString("roleGroups");
        dir.vips = data.optString("vips");
        dir.vipDetails = data.optString("vipDetails");
    }

    public JSONArray getOrgGroups() {
        return PLUtil.parseJsonArray(orgGroups);
    }

    // Returns an array of the role groups this directory is allowed to have for a particular organization
    public List<JSONObject> getRoleGroups(int orgID) {
        JSONArray array = PLUtil.parseJsonArray(roleGroups);
        List<JSONObject> validGroups = new ArrayList<JSONObject>();
        if (array != null) {
            try {
                JSONArray configArray = PLUtil.parseJsonObject(orgDetails).getJSONObject(String.valueOf(orgID)).getJSONArray("roleGroupHasAccounts");
                for (int i = 0; i < array.length(); i++) {
                    if (configArray.getBoolean(i)) {
                        validGroups.add(array.getJSONObject(i));
                    }
                }
            } catch (JSONException | NullPointerException e) {
                PLLog.printStackTrace(e);
            }
        }
        return validGroups;
    }

    /**
     * roleGroupIndex counts only the enabled groups: in the example above, index 1 means C at
     * position 2. The accounts are stored under accountDict keyed by orgID. synchronized keeps
     * concurrent calls on one directory from overwriting each other's rewrite of roleGroups.
     */
    public synchronized void setAccounts(int roleGroupIndex, int orgID, JSONArray accounts) {
        JSONArray array = PLUtil.parseJsonArray(roleGroups);
        if (array != null) {
            try {
                JSONArray configArray = new JSONObject(orgDetails).getJSONObject(String.valueOf(orgID)).getJSONArray("roleGroupHasAccounts");
                int j = 0;
                for (int i = 0; i < array.length(); i++) {
                    if (configArray.getBoolean(i)) {
                        if(roleGroupIndex == j) {
                            JSONObject roleGroup = array.getJSONObject(i);
                            if(roleGroup.optJSONObject("accountDict") == null) {
                                roleGroup.put("accountDict", new JSONObject());
                            }
                            roleGroup.getJSONObject("accountDict").put(String.valueOf(orgID), accounts);
                            // Only the text column is stored, so the whole array is serialized
                            // again for the change to be kept.
                            roleGroups = array.toString();
                        }
                        j++;
                    }
                }
            } catch (JSONException | NullPointerException e) {
                PLLog.printStackTrace(e);
            }
        }
    }

    /**
     * Keeps the order of the org's vips array and skips keys with no entry in vipDetails; if
     * either column does not parse, the list is empty.
     */
    public List<JSONObject> getVips(int orgID) {
        List<JSONObject> vipsList = new ArrayList<JSONObject>();
        JSONObject vipsObj = PLUtil.parseJsonObject(vips);
        JSONObject vipDetailsObj = PLUtil.parseJsonObject(vipDetails);
        if (vipsObj != null && vipDetailsObj != null) {
            JSONArray vipsArray = vipsObj.optJSONArray(String.valueOf(orgID));
            if (vipsArray != null) {
                for (int i = 0; i < vipsArray.length(); ++i) {
                    JSONObject vipObj = vipDetailsObj.optJSONObject(vipsArray.optString(i));
                    if (vipObj != null) {
                        vipsList.add(vipObj);
                    }
                }
            }
        }
        return vipsList;
    }

    public boolean isOrgDirectory() {
        return "ORG".equals(type);
    }

    public int getId() {
        return id;
    }

    /**
     * Merges the roleIDs of every group, dropping duplicates; the output order follows the
     * HashSet, not the input. On a JSON error it logs and returns the IDs collected so far.
     */
    public JSONArray getAllRoleIDs() {
        Set<Integer> roleIDs = new HashSet<Integer>();
        try{
            JSONArray roleGroupsArray = new JSONArray(roleGroups);
            for(int i = 0; i < roleGroupsArray.length(); i++) {
                JSONObject roleGroup = roleGroupsArray.getJSONObject(i);
                roleIDs.addAll(PLUtil.integerListFromJSONArray(roleGroup.getJSONArray("roleIDs")));
            }
        }
        catch (JSONException e) {
            PLLog.error("Error reading directory role groups", e);
        }

        return new JSONArray(roleIDs);
    }

    /**
     * Same merge as getAllRoleIDs, over each org group's organizationIDs.
     */
    public JSONArray getAllOrganizationIDs() {
        Set<Integer> organizationIDs = new HashSet<Integer>();
        try{
            JSONArray orgGroupsArray = new JSONArray(orgGroups);
            for(int i = 0; i < orgGroupsArray.length(); i++) {
                JSONObject orgGroup = orgGroupsArray.getJSONObject(i);
                organizationIDs.addAll(PLUtil.integerListFromJSONArray(orgGroup.getJSONArray("organizationIDs")));
            }
        }
        catch (JSONException e) {
            PLLog.error("Error reading directory org groups", e);
        }

        return new JSONArray(organizationIDs);
    }
}
