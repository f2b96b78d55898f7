/*
 * Holds an inbox message stored in the InboxMessage table, built or refreshed from server JSON and
 * passed between Android components as a Parcelable. mergeWithJson loads an existing row by
 * messageID when it can and then, like fromJSON, routes through updateFromJson. That method
 * overwrites id, subject, sender and date each time but only touches most other fields when their
 * keys are present. Attachments are kept both as the persisted JSON string and as a lazily parsed
 * JSONArray cache, which setAttachments keeps in step. Parcelling packs the persisted fields into
 * a Bundle keyed by name, with the date carried as UTC milliseconds.
 */
package net.dorrilin.common.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLUtil;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "InboxMessage")
public class InboxMessage implements Parcelable {

    @DatabaseField
    private Boolean anonymous;

    @DatabaseField
    private String attachments;
    /**
     * Parsed cache of attachments, neither persisted nor parcelled, so it starts null after a
     * database load or unparcel and is rebuilt by getAttachments.
     */
    private JSONArray attachmentsArr;

    @DatabaseField(dataType = DataType.DATE_TIME)
    private DateTime date;

    @DatabaseField
    private Boolean deleted;

    @DatabaseField
    private String orgName;

    @DatabaseField
    private String orgThumbnailUrl;

    @DatabaseField
    private String regardingInitials;

    @DatabaseField
    private String regardingPictureUrl;

    @DatabaseField(columnName = "_id", id = true)
    private int id;

    @DatabaseField
    private String regarding;

    @DatabaseField
    private String sender;

    @DatabaseField
    private String subject;

    @DatabaseField
    private String content = "";

    @DatabaseField
    private String plainText = "";

    @DatabaseField
    private Double audioLength = 0.0;

    /**
     * Starts false so the read check in updateFromJson can unbox it; once true, updateFromJson
     * never clears it.
     */
    @DatabaseField
    private Boolean read = false;

    @Override
    public String toString() {
        return String.format("<InboxMessage:%s>", this.id);
    }

    /**************
     *  Getters   *
     **************/

    public Boolean getAnonymous() {
        return anonymous;
    }
    public Double getAudioLength() { return audioLength; }
    public String getContent() { return content; }
    public DateTime getDate() {
        return date;
    }
    public Boolean getDeleted() {
        return deleted;
    }
    public int getId() {
        return id;
    }
    public String getPlainText() { return plainText; }
    public Boolean getRead() { return read; }
    public String getRegarding() {
        return regarding;
    }
    public String getSender() {
        return sender;
    }
    public String getSubject() {
        return subject;
    }
    /**
     * Parses the stored string on the first call and reuses the result. setAttachments replaces
     * both the string and the cache, so they stay consistent as long as that setter is used.
     */
    public JSONArray getAttachments() {
        if (this.attachmentsArr == null) {
            this.attachmentsArr = PLUtil.parseJsonArray(this.attachments, true);
        }

        return this.attachmentsArr;
    }

    public String getOrgThumbnailUrl() { return orgThumbnailUrl;}
    public String getOrgName() { return orgName; }
    public String getRegardingInitials() { return regardingInitials; }

    public String getRegardingPictureUrl() { return regardingPictureUrl; }

    /**************
     *  Setters   *
     **************/
    public void setAnonymous(Boolean anonymous) {
        this.anonymous = anonymous;
    }

    public void setAudioLength(Double audioLength) { this.audioLength = audioLength; }

    public void setContent(String content) { this.content = content; }

    public void setDate(DateTime date) {
        this.date = date;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPlainText(String plainText) { this.plainText = plainText; }

    public void setRead(Boolean read) { this.read = read; }

    public void setRegarding(String regarding) {
        this.regarding = regarding;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * A null array is stored as the text [] while the cache is set to null, so the next
     * getAttachments call reparses that stored text.
     */
    public void setAttachments(JSONArray attachments) {
        this.attachmentsArr = attachments;
        if (attachments != null) {
            this.attachments = attachments.toString();
        } else {
            this.attachments = "[]";
        }
    }

    public void setOrgThumbnailUrl(String orgThumbnailUrl) {
        this.orgThumbnailUrl = orgThumbnailUrl;
    }
    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }
    public void setRegardingInitials(String regardingInitials) { this.regardingInitials = regardingInitials; }

    public void setRegardingPictureUrl(String regardingPictureUrl) { this.regardingPictureUrl = regardingPictureUrl; }

    /**************
     *  Parcels   *
     **************/
    public static final Parcelable.Creator<InboxMessage> CREATOR
            = new Parcelable.Creator<InboxMessage>() {
        public InboxMessage createFromParcel(Parcel in) {
            InboxMessage msg = new InboxMessage();
            Bundle b = in.readBundle();

            msg.id = b.getInt("id");
            msg.sender = b.getString("sender");
            msg.subject = b.getString("subject");
            msg.regarding = b.getString("regarding");
            msg.plainText = b.getString("plainText");
            msg.content = b.getString("content");
            msg.audioLength = b.getDouble("audioLength");
            // The writer stores UTC milliseconds. This rebuilds the instant and shifts it into the
            // login organization's time zone, so the zone follows the receiving side rather than
            // the sent DateTime.
            msg.date = new DateTime(b.getLong("date"), DateTimeZone.UTC).withZone(PLUtil.getLoginOrgTimezone());
            msg.anonymous = b.getBoolean("anonymous");
            msg.deleted = b.getBoolean("deleted");
            msg.read = b.getBoolean("read");
            // Only the raw string is restored; the parsed attachment cache stays null until
            // getAttachments is called.
            msg.attachments = b.getString("attachments");
            msg.orgName = b.getString("orgName");
            msg.orgThumbnailUrl = b.getString("orgThumbnailUrl");
            msg.regardingInitials = b.getString("regardingInitials");
            msg.regardingPictureUrl = b.getString("regardingPictureUrl");

            return msg;
        }

        public InboxMessage[] newArray(int size) {
            return new InboxMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // All fields go through one Bundle, so the keys used here, not the write order, must match
        // those read in CREATOR. date, audioLength, anonymous, deleted and read must be non-null
        // here because they are dereferenced or unboxed.
        Bundle b = new Bundle();
        b.putInt("id", id);
        b.putString("sender", sender);
        b.putString("subject", subject);
        b.putString("regarding", regarding);
        b.putString("plainText", plainText);
        b.putString("content", content);
        b.putDouble("audioLength", audioLength);
        b.putLong("date", date.withZone(DateTimeZone.UTC).getMillis());
        b.putBoolean("anonymous", anonymous);
        b.putBoolean("deleted", deleted);
        b.putBoolean("read", read);
        b.putString("attachments", attachments);
        b.putString("orgName", orgName);
        b.putString("orgThumbnailUrl", orgThumbnailUrl);
        b.putString("regardingInitials", regardingInitials);
        b.putString("regardingPictureUrl", regardingPictureUrl);
        dest.writeBundle(b);
    }

    public static InboxMessage fromJSON(JSONObject json) {
        InboxMessage msg = new InboxMessage();
        updateFromJson(msg, json);
        return msg;
    }

    public static InboxMessage mergeWithJson(Dao<InboxMessage, Integer> messageDao, JSONObject json) {
        QueryBuilder<InboxMessage, Integer> qb = messageDao.queryBuilder();
        InboxMessage msg;

        // A missing messageID yields -1 and gives a fresh message. Otherwise the stored row is
        // loaded. Any exception, including get(0) on an empty result when no row matches, also
        // falls back to a fresh message.
        if (json.optInt("messageID", -1) == -1) {
            msg = new InboxMessage();
        } else {
            try {
                qb.where().eq("_id", json.optInt("messageID"));
                msg = qb.query().get(0);
            } catch (Exception e) {
                msg = new InboxMessage();
            }
        }

        // Updating a loaded row instead of a new one keeps its read flag, its deleted flag and any
        // other fields the JSON omits.
        updateFromJson(msg, json);
        return msg;
    }

    public static void updateFromJson(InboxMessage msg, JSONObject json) {

        msg.id = json.optInt("messageID");
        msg.subject = json.optString("subject");
        msg.sender = json.optString("sender");

        // Uses the date key and falls back to time when date is empty; optString returns an empty
        // string for a missing key.
        String rawDate = json.optString("date");
        if (rawDate == null || rawDate.isEmpty()) {
            rawDate = json.optString("time");
        }

        msg.date = DateUtil.parseDateTime(rawDate);

        // Set read state if it hasn't been set already.
        if (!msg.read) {
            // Marks the message read only when the JSON carries new equal to 0. For example,
            // {"new":1} or no new key leaves an unread message unread, while an already-read
            // message stays read.
            msg.read = json.has("new") && (json.optInt("new") == 0);
        }

        msg.regarding = json.optString("regarding");
        // Set from the key's presence alone, so {"anonymous":false} still yields true and absence
        // yields false.
        msg.anonymous = json.has("anonymous");

        // An explicit deleted value wins; otherwise an existing flag is kept, and only a null one
        // defaults to false.
        if (json.has("deleted")) {
            msg.deleted = json.optBoolean("deleted");
        } else if (msg.deleted == null) {
            msg.deleted = false;
        }

        if (json.has("audioLength")) {
            msg.audioLength = json.optDouble("audioLength", 0);
        }

        if (json.has("message")) {
            msg.content = json.optString("message");
        }

        if (json.has("plaintext")) {
            msg.plainText = json.optString("plaintext");
        }

        if (json.has("attachments")) {
            msg.setAttachments(json.optJSONArray("attachments"));
        }

        // orgName takes precedence over organizationName when both are present; with neither, the
        // previous name is kept.
        if (json.has("orgName")) {
            msg.setOrgName(json.optString("orgName"));
        } else if (json.has("organizationName")) {
            msg.setOrgName(json.optString("organizationName"));
        }

        if (json.has("orgThumbnailUrl")) {
            msg.setOrgThumbnailUrl(json.optString("orgThumbnailUrl"));
        }

        if (json.has("regardingInitials")) {
            msg.setRegardingInitials(json.optString("regardingInitials"));
        }

        if (json.has("regardingPictureUrl")) {
            msg.setRegardingPictureUrl(json.optString("regardingPictureUrl"));
        }
    }

}
