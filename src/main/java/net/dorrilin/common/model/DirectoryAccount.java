/*
 * ORMLite-mapped local copy of a directory entry, filled from a JSON object by the constructor or
 * by updateFromJson and then read through getters. updateFromJson overwrites every field, so a
 * reused instance reflects only the latest JSON. Several JSON keys differ from the field names,
 * such as directoryEmail for email and profilePicURL for image. sections, calendars and
 * calendarEvents are kept as raw strings rather than parsed.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "DirectoryAccount")
public class DirectoryAccount {
    @DatabaseField(id = true, columnName = "_id")
    private Integer id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String title;

    @DatabaseField
    private String orgName;

    @DatabaseField
    private String email;

    @DatabaseField
    private String phone;

    @DatabaseField
    private String bio;

    @DatabaseField
    private String image;

    @DatabaseField
    private String sections;

    @DatabaseField
    private String calendars;

    @DatabaseField
    private String calendarEvents;

    /**
     * ORMLite needs this no-argument constructor to build instances when it reads rows.
     */
    public DirectoryAccount() { }

    public DirectoryAccount(JSONObject json) {
        updateFromJson(json);
    }

    public void updateFromJson(JSONObject json) {
        // optInt gives 0 when "id" is missing or not a number, and id is the table's primary key,
        // so such entries get key 0.
        id = json.optInt("id");
        // optString returns an empty string, not null, for a missing key; an array or object under
        // a key such as sections is stored as its JSON text.
        name = json.optString("name");
        title = json.optString("title");
        email = json.optString("directoryEmail");
        phone = json.optString("directoryPhone");
        bio = json.optString("bio");
        image = json.optString("profilePicURL");
        sections = json.optString("sections");
        calendars = json.optString("calendars");
        calendarEvents = json.optString("calendarEvents");

        // Reset first because the loop appends: organizations named A and B give "A, B", and a
        // missing array leaves it empty.
        orgName = "";
        JSONArray organizations = json.optJSONArray("organizations");
        for (int i = 0; organizations != null && i < organizations.length(); i++) {
            orgName += (i == 0 ? "" : ", ") + organizations.optJSONObject(i).optString("name");
        }
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getBio() {
        return bio;
    }

    public String getImage() {
        return image;
    }

    public String getSections() {
        return sections;
    }

    public String getCalendars() {
        return calendars;
    }

    public String getCalendarEvents() {
        return calendarEvents;
    }
}
