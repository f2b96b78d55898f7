/*
 * Models one contact channel of an account, stored as an ORMLite row and exchanged with a server
 * as JSON. fromJSON fills the fields from a server object and uses the addressType to choose which
 * keys to read. toJSON writes them back and uses the type to choose the key that holds value.
 * Labels are kept as JSON array text and parsed lazily into a cached list, which setLabels keeps
 * in step. getFullAddress builds multi-line postal text from the component fields, while
 * getSingleLineAddress flattens the server-supplied fullAddress.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A contact method of an account (phone, SMS, e-mail or postal address)
@DatabaseTable(tableName = "DeliveryAddress")
public class DeliveryAddress implements Serializable {

    /**
     * Primary key is taken from the server's id rather than generated; equals compares instances
     * by this value alone.
     */
    @DatabaseField(columnName = "_id", id = true)
    private Long id;

    /**
     * As a foreign field only the account's id is stored in the accountID column, and canBeNull =
     * false requires every row to have an account.
     */
    @DatabaseField(columnName = "accountID", foreign = true, canBeNull = false)
    private Account account;

    /**
     * ENUM_STRING stores the constant name, such as "PHONE", not apiType, so renaming a constant
     * changes how stored rows are read.
     */
    @DatabaseField(dataType = DataType.ENUM_STRING)
    private Type type;

    @DatabaseField
    private Boolean enabled;

    /**
     * Holds the phone number, e-mail address or first address line, depending on type.
     */
    @DatabaseField
    private String value;

    @DatabaseField
    private String value2;

    @DatabaseField
    private String location;

    @DatabaseField
    private String latitude;

    @DatabaseField
    private String longitude;

    @DatabaseField
    private Boolean removeAllowed;

    @DatabaseField
    private String city;

    @DatabaseField
    private String state;

    @DatabaseField
    private String postal;

    @DatabaseField
    private String fullAddress;

    /**
     * Raw JSON array text, for example ["home","work"]; getLabels parses it on demand.
     */
    @DatabaseField
    private String labels;

    @DatabaseField
    private int order;

    @DatabaseField
    private Boolean enableAllowed;

    /**
     * apiType is the string the server uses in addressType, for example EMAIL maps to
     * "EmailAddress".
     */
    public enum Type {
        PHONE("PhoneNumber"),
        SMS("SMSPhoneNumber"),
        EMAIL("EmailAddress"),
        ADDRESS("Address");

        public final String apiType;

        /**
         * Kept once because values() returns a fresh array copy on every call.
         */
        private static Type[] cachedValues = Type.values();

        Type(String a) {
            apiType = a;
        }

        /**
         * SMS has a single resource whatever capitalized says; the default branch is only reached
         * by a constant not listed here.
         */
        public String toString(boolean capitalized) {
            switch (this) {
                case PHONE:
                    return PLApplication.getContext().getString(capitalized ? R.string.Phone : R.string.phone);
                case SMS:
                    return PLApplication.getContext().getString(R.string.TextSMS);
                case EMAIL:
                    return PLApplication.getContext().getString(capitalized ? R.string.Email : R.string.email);
                case ADDRESS:
                    return PLApplication.getContext().getString(capitalized ? R.string.Address : R.string.address);
                default:
                    return "";
            }
        }

        /**
         * Upper-cases the input and matches constant names, so "email" gives EMAIL and
         * "EmailAddress" gives null; name must not be null.
         */
        public static Type fromName(String name) {
            name = name.toUpperCase();

            for (Type type : cachedValues) {
                if (type.name().equals(name)) {
                    return type;
                }
            }

            return null;
        }

        /**
         * Exact, case-sensitive match on apiType, so "EmailAddress" gives EMAIL but "emailaddress"
         * gives null.
         */
        public static Type fromApiType(String apiType) {
            for (Type type : cachedValues) {
                if (type.apiType.equals(apiType)) {
                    return type;
                }
            }
            return null;
        }
    }

    public DeliveryAddress() {
    }

    /**
     * For a new local entry, enabled and both permissions start true, location is empty and id
     * stays null until set.
     */
    public DeliveryAddress(Account account, Type type) {
        this.account = account;
        this.type = type;
        this.location = "";
        this.removeAllowed = this.enableAllowed = this.enabled = true;
    }

    // Create a new DeliveryAddress from a JSON object
    public DeliveryAddress(JSONObject json, Account account) {
        fromJSON(json, account);
    }

    @Override
    public String toString() {
        return String.format("<DeliveryAddress:%s>", id);
    }

    public static DeliveryAddress fromJson(JSONObject json, Account account) {
        return new DeliveryAddress(json, account);
    }

    public void fromJSON(JSONObject obj, Account a) {
        account = a;

        // opt getters fall back to defaults, so a missing id becomes 0, a missing string "" and a
        // missing boolean false.
        id = obj.optLong("id");
        location = obj.optString("location");
        enabled = obj.optBoolean("enable");

        JSONObject permissionsObj = obj.optJSONObject("permissions");
        // A missing permissions object is treated as empty, which makes both enableAllowed and
        // removeAllowed false.
        if (permissionsObj == null) {
            permissionsObj = new JSONObject();
        }
        enableAllowed = permissionsObj.optBoolean("enable");
        removeAllowed = permissionsObj.optBoolean("remove");

        // Add type specific attributes to the object based on the address type
        type = Type.fromApiType(obj.optString("addressType"));
        // An unknown addressType leaves type null and all type-specific fields unchanged.
        if (type != null) {
            switch (type) {
                case PHONE:
                case SMS:
                    value = obj.optString("phoneNumber");
                    break;
                case EMAIL:
                    value = obj.optString("emailAddress");
                    break;
                case ADDRESS:
                    value = obj.optString("addressLine1");
                    value2 = obj.optString("addressLine2");
                    city = obj.optString("city");
                    state = obj.optString("state");
                    postal = obj.optString("postCode");
                    fullAddress = obj.optString("address");
                    latitude = obj.optString("latitude");
                    longitude = obj.optString("longitude");
                    break;
            }
        }

        // Absent labels become "[]" so that getLabels parses an empty array.
        if (obj.has("labels")) {
            labels = obj.optString("labels");
        } else {
            labels = "[]";
        }

    }

    /**
     * type must be set, because a switch on a null enum throws NullPointerException. location and
     * fullAddress are not written out.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("enable", enabled);

        JSONObject permissionsObj = new JSONObject();
        permissionsObj.put("enable", enableAllowed);
        permissionsObj.put("remove", removeAllowed);
        json.put("permissions", permissionsObj);

        String typeField = null;

        // Add type specific attributes to the object based on the type of object
        switch (type) {
            case PHONE:
            case SMS:
                typeField = "phoneNumber";
                break;
            case EMAIL:
                typeField = "emailAddress";
                break;
            case ADDRESS:
                typeField = "addressLine1";
                json.put("addressLine2", value2);
                json.put("city", city);
                json.put("state", state);
                json.put("postCode", postal);
                json.put("latitude", latitude);
                json.put("longitude", longitude);
                break;
        }

        JSONArray labelsJson = new JSONArray();
        List<String> labels = getLabels();
        if (labels != null) {
            for (String label : labels) {
                labelsJson.put(label);
            }
        }
        json.put("labels", labelsJson);

        // value is written last under the key chosen above, for example EMAIL writes it as
        // "emailAddress".
        json.put(typeField, value);

        return json;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean a) {
        enabled = a;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String l) {
        location = l;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String v) {
        value = v;
    }

    public Account getAccount() {
        return account;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long l) {
        id = l;
    }

    public Boolean isRemoveAllowed() {
        return removeAllowed;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getPostal() {
        return postal;
    }

    public void setPostal(String postal) {
        this.postal = postal;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getValue2() {
        return value2;
    }

    public void setValue2(String value2) {
        this.value2 = value2;
    }

    public String getSingleLineAddress() {
        // Uses the server's fullAddress, not getFullAddress; "1 Main St\nSpringfield" becomes "1
        // Main St, Springfield".
        return fullAddress != null ? fullAddress.replace("\n", ", ") : null;
    }

    // Builds an address string out of the component parts
    public String getFullAddress() {
        // Each part is added only if validateString accepts it. A part starts a new line unless it
        // joins the previous part. Example: value "1 Main St", empty value2, city "Springfield",
        // state "IL", postal "62701" gives "1 Main St\nSpringfield, IL 62701".
        String a = "";
        if (PLUtil.validateString(value)) {
            a += value;
        }

        if (PLUtil.validateString(value2)) {
            a += (a.length() != 0 ? "\n" : "") + value2;
        }

        if (PLUtil.validateString(city)) {
            a += (a.length() != 0 ? "\n" : "") + city;
        }

        // State follows the city after a comma; without a city it starts its own line.
        if (PLUtil.validateString(state)) {
            if (PLUtil.validateString(city)) {
                a += ", " + state;
            } else {
                a += (a.length() != 0 ? "\n" : "") + state;
            }
        }

        // Postal follows the state after a space, otherwise the city after a comma, otherwise a
        // new line.
        if (PLUtil.validateString(postal)) {
            if (PLUtil.validateString(state)) {
                a += " " + postal;
            } else if (PLUtil.validateString(city)) {
                a += ", " + postal;
            } else {
                a += (a.length() != 0 ? "\n" : "") + postal;
            }
        }

        return a;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int o) {
        order = o;
    }

    /**
     * Not a database field, so it is null after loading until getLabels first parses labels.
     */
    private List<String> cachedLabels;

    /**
     * A parse failure yields an empty list, which is cached so the text is not parsed again. The
     * cached list itself is returned, so a caller's changes persist in later calls but not in the
     * labels text.
     */
    public List<String> getLabels() {
        if (cachedLabels == null) {
            try {
                cachedLabels = PLUtil.stringListFromJSONArray(new JSONArray(labels));
            } catch (JSONException e) {
                cachedLabels = new ArrayList<String>();
            }
        }
        return cachedLabels;
    }

    /**
     * Updates the stored text and the cache together so the two agree; l must not be null.
     */
    public void setLabels(List<String> l) {
        JSONArray labelsJson = new JSONArray();
        for (String label : l) {
            labelsJson.put(label);
        }
        labels = labelsJson.toString();
        cachedLabels = PLUtil.newArrayList(l);
    }

    public boolean hasLabel(String label) {
        return getLabels().contains(label);
    }

    /**
     * Returns true on the first label found; an empty list gives false.
     */
    public boolean hasAnyLabel(List<String> l) {
        for (String label : l) {
            if (hasLabel(label)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Only objects of exactly this class can be equal, not subclasses, and then only when
        // their ids match.
        if (o != null && o.getClass() == DeliveryAddress.class) {
            return id.equals(((DeliveryAddress) o).getId());
        }
        return false;
    }
}
