/*
 * Holds one day of a cafeteria menu as an ORMLite row, keyed by a string built from the parent
 * menu's id and the day. The JSON items object is stored as text and parsed lazily. It is read
 * back as a newline-joined item list or as a list of image URLs. For menus of type NUTRISLICE, the
 * day's web menu URL is built from the parent's extra info. All dates are parsed, formatted and
 * converted in the logged-in organization's time zone, so the stored instant maps back to the same
 * calendar day.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ComparisonChain;
import net.dorrilin.common.util.Predicate;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "CafeteriaMenuDay")
public class CafeteriaMenuDay implements Serializable, Comparable<CafeteriaMenuDay> {
    /**
     * Takes the form menuId-yyyy-MM-dd, so menu 42 gives 42- followed by the day, and only one row
     * exists per menu per day. It is set only by updateFromJson.
     */
    @DatabaseField(columnName = "_id", id = true)
    private String id;

    @DatabaseField(columnName = "menuID", foreign = true, foreignAutoRefresh = true)
    private CafeteriaMenu menu;

    @DatabaseField(dataType = DataType.DATE_TIME)
    private DateTime date;

    @DatabaseField(columnName = "items", dataType = DataType.LONG_STRING, canBeNull = true)
    private String itemsString;
    private transient JSONObject items;

    public CafeteriaMenuDay() {
        super();
    }

    /**
     * menu is assigned before updateFromJson because that method reads menu.getId() to build the
     * id.
     */
    public CafeteriaMenuDay(JSONObject jsonObject, CafeteriaMenu menu) {
        super();

        this.menu = menu;
        updateFromJson(jsonObject);
    }

    @Override
    public int compareTo(CafeteriaMenuDay another) {
        // Orders by date first, and menus on the same date by CafeteriaMenu's name, then
        // organization name.
        return ComparisonChain.start()
                .compare(getDate(), another.getDate())
                .compare(getMenu(), another.getMenu())
                .result();
    }

    /**
     * Returns null for any menu type other than NUTRISLICE; menu and its type must be non-null.
     */
    public String fullMenuUrl() {
        if (menu.getMenuType().equals("NUTRISLICE")) {
            String url = null;

            String domain = menu.getExtraInfo().optString("domain");

            String locationSlug = menu.getExtraInfo().optString("location_slug");
            String menuSlug = menu.getExtraInfo().optString("menu_slug");

            JSONObject urlsObject = menu.getExtraInfo().optJSONObject("urls");
            String urlTemplate = null;

            if (urlsObject != null) {
                urlTemplate = urlsObject.optString("mobile_menu_by_date_url_template");
            }

            if (PLUtil.validateString(urlTemplate)) {
                urlTemplate = urlTemplate
                        .replace("{year}",
                                DateUtil.formatDateTime(
                                        date,
                                        "yyyy",
                                        DateUtil.getLoginOrgTimezone()))
                        .replace("{month}",
                                DateUtil.formatDateTime(
                                        date,
                                        "MM",
                                        DateUtil.getLoginOrgTimezone()))
                        .replace("{day}",
                                DateUtil.formatDateTime(
                                        date,
                                        "dd",
                                        DateUtil.getLoginOrgTimezone()));
                url = String.format(Locale.US, "http://%s%s", domain, urlTemplate);
            } else {
                // Without a template, the URL is assembled from the domain, the location slug, the
                // menu slug and the day as yyyy-MM-dd.
                url = String.format(
                        "http://%s/mobile/%s/%s/%s",
                        domain,
                        locationSlug,
                        menuSlug,
                        DateUtil.formatDateTime(
                                date,
                                "yyyy-MM-dd",
                                DateUtil.getLoginOrgTimezone()));
            }

            return url;
        }

        return null;
    }

    public DateTime getDate() {
        return date;
    }

    public void setDate(DateTime date) {
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public List<String> getImages() {
        return getImages(getItems());
    }

    /**
     * Reads the images array as strings and drops entries rejected by PLUtil.validateString; null
     * items give an empty list.
     */
    public static List<String> getImages(JSONObject items) {
        List<String> result = null;

        if (items != null) {

            result = PLUtil.stringListFromJSONArray(items.optJSONArray("images"));
            result = PLUtil.filter(
                    result,
                    new Predicate<String>() {
                        @Override
                        public boolean apply(String input) {
                            return PLUtil.validateString(input);
                        }
                    });

        } else {
            result = new ArrayList<>();
        }

        return result;
    }

    public JSONObject getItems() {
        if (items == null) {
            items = PLUtil.parseJsonObject(itemsString, true);
        }

        return items;
    }

    public void setItems(JSONObject items) {
        this.items = items;
        if (items == null) {
            itemsString = null;
        } else {
            itemsString = items.toString();
        }
    }

    public String getItemsText() {
        return getItemsText(getItems());
    }

    /**
     * Joins menu_items with newlines, the first item without a leading one, so [Soup, Salad]
     * becomes Soup, a newline, then Salad. Returns an empty string when items is null or the array
     * fails PLUtil.validateJsonArray.
     */
    public static String getItemsText(JSONObject items) {
        String itemsText = "";
        if (items != null) {
            JSONArray menuItems = items.optJSONArray("menu_items");
            if (PLUtil.validateJsonArray(menuItems)) {
                itemsText = menuItems.optString(0);

                for (int i = 1; i < menuItems.length(); i++) {
                    itemsText += String.format("\n%s", menuItems.optString(i));
                }
            }
        }
        return itemsText;
    }

    public LocalDate getLocalDate() {
        // Converts to the organization's zone before dropping the time, matching the zone the date
        // was parsed in, so the calendar day is not shifted.
        return getDate().withZone(DateUtil.getLoginOrgTimezone()).toLocalDate();
    }

    public CafeteriaMenu getMenu() {
        return menu;
    }

    public void updateFromJson(JSONObject jsonObject) {

        // The date must be set before the id below, because building the id formats it.
        setDate(DateUtil.parseDateTime(
                jsonObject.optString("date"),
                "yyyy-MM-dd",
                DateUtil.getLoginOrgTimezone()
        ));
        setItems(jsonObject.optJSONObject("items"));

        // now construct our ID
        id = String.format(
                "%s-%s",
                menu.getId(),
                DateUtil.formatDateTime(
                        date,
                        "yyyy-MM-dd",
                        DateUtil.getLoginOrgTimezone()));
    }

    public static CafeteriaMenuDay fromJSON(JSONObject jsonObject, CafeteriaMenu parent) {
        return new CafeteriaMenuDay(jsonObject, parent);
    }
}
