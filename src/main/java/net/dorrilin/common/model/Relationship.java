/*
 * Stores a link from an Account to a related account, such as a student, parent or spouse, with
 * that relative's display name, thumbnail and a flag for whether the account can be viewed. The
 * JSON constructor fills these from a server object plus a caller-supplied account and type. The
 * Type enum's toString gives a localized label, while the database stores the constant's name.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.R;

import org.json.JSONObject;

@DatabaseTable(tableName = "Relationship")
public class Relationship {
    @DatabaseField(generatedId = true, columnName = "_id")
    private int id;

    /**
     * No foreignAutoRefresh, so a loaded Relationship's account holds only its id until refreshed;
     * toString needs nothing more than that id.
     */
    @DatabaseField(foreign = true, columnName = "accountID")
    private Account account;

    /**
     * The relative is kept as a plain integer id, not as a foreign reference.
     */
    @DatabaseField
    private int relativeAccountID;

    /**
     * ENUM_STRING stores the constant's name, for example "PARENT", not the localized toString
     * text.
     */
    @DatabaseField(dataType = DataType.ENUM_STRING)
    private Type type;

    @DatabaseField
    private String relativeName;

    @DatabaseField
    private String thumbnail;

    @DatabaseField
    private boolean viewable;

    public Relationship() { }
    /**
     * A missing "id" gives relativeAccountID 0, a missing "canViewAccount" gives false, and
     * missing strings give empty text.
     */
    public Relationship(Account account, Type type, JSONObject json) {
        this.account = account;
        this.type = type;
        this.relativeAccountID = json.optInt("id");
        this.relativeName = json.optString("name");
        this.thumbnail = json.optString("thumbnail");
        this.viewable = json.optBoolean("canViewAccount");
    }

    @Override
    public String toString() {
        // Example: account 5 linked to relative 12 gives "<Relationship:5 -> 12>".
        return String.format("<Relationship:%s -> %s>",
                this.account.getId(), this.relativeAccountID);
    }

    public int getId() {
        return this.id;
    }
    public void setId(int id) {
        this.id = id;
    }

    public Account getAccount() {
        return this.account;
    }
    public void setAccount(Account account) {
        this.account = account;
    }

    public int getRelativeAccountID() {
        return this.relativeAccountID;
    }
    public void setRelativeAccountID(int relativeAccountID) {
        this.relativeAccountID = relativeAccountID;
    }

    public String getRelativeName() {
        return relativeName;
    }
    public void setRelativeName(String relativeName) {
        this.relativeName = relativeName;
    }

    public String getThumbnail() {
        return this.thumbnail;
    }
    public void setThumbnail(String thumbnailURL) {
        this.thumbnail = thumbnailURL;
    }

    public Type getType() {
        return this.type;
    }
    public void setType(Type type) { this.type = type; }

    public boolean isViewable() { return this.viewable; }
    public void setViewable(boolean viewable) { this.viewable = viewable; }

    public enum Type {
        STUDENT, PARENT, SPOUSE, OTHER;

        /**
         * Labels come from string resources through the application context, so it must be
         * available when this is called; OTHER falls to "Unknown".
         */
        @Override
        public String toString() {
            switch (this)
            {
                case STUDENT: return PLApplication.getContext().getString(R.string.students);
                case PARENT: return PLApplication.getContext().getString(R.string.Parents_Guardians);
                case SPOUSE: return PLApplication.getContext().getString(R.string.Spouse);
                default: return "Unknown";
            }
        }
    }
}
