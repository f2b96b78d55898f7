package net.dorrilin.common.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLFilter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

/**
 * Locally stored representation of a sent batch. Instances are created from JSON or from a
 * newly configured SendData object.
 */
@DatabaseTable(tableName = "SentBatch")
public class SentBatch implements Serializable, PLFilter.PLFilterable {

    /**
     * @param json JSONObject containing information for batches that are known to be local
     *             and have different states that are kept between refresh operations.
     */
    public void updateFromJSON(JSONObject json) {
        // Only the fields that change between refreshes are updated. A missing key reads as 0 or
        // false.
        deliveredCount = json.optInt("deliveredCount");
        attemptedCount = json.optInt("attemptedCount");
        active = json.optBoolean("active");
        deleted = json.optBoolean("deleted");
        activeConnect = json.optBoolean("activeConnect");
    }

    /**
     * @param json JSONObject containing required information AND STATE for local batches.
     * @return SentBatch object resulting from the conversion of the provided JSONObject
     */
    public static SentBatch fromJSON(final JSONObject json) {
        // Runs inside a database block so the organization can be looked up.
        return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<SentBatch>() {
            @Override
            public SentBatch databaseTransaction(Data data) throws SQLException {
                Dao<Organization, Integer> organizationDao = data.getOrganizations();
                SentBatch batch = new SentBatch();
                // A missing id reads as 0, which is then used as the primary key.
                batch.id = json.optInt("id");
                batch.name = json.optString("name");
                batch.sender = json.optString("sender");
                batch.messageID = json.optInt("messageID");
                batch.totalCount = json.optInt("totalMessages");
                batch.deliveredCount = json.optInt("deliveredCount");
                batch.attemptedCount = json.optInt("attemptedCount");
                // An unrecognized zone id makes DateTimeZone.forID throw.
                batch.timeZone = DateTimeZone.forID(json.optString("timezoneID"));
                // The pattern allows a one-digit hour and needs a numeric offset at the end. The
                // parsed time is held in the batch's zone.
                batch.start = DateUtil.parseDateTime(json.optString("startDateTime"), "yyyy-MM-dd H:mm:ss Z", batch.timeZone);
                batch.expire = DateUtil.parseDateTime(json.optString("expireDateTime"), "yyyy-MM-dd H:mm:ss Z", batch.timeZone);
                batch.active = json.optBoolean("active");
                batch.deleted = json.optBoolean("deleted");
                // fromNewBatch stores the priority name from SendData in this field.
                batch.priority = json.optString("priority");
                batch.creatorAccountID = json.optInt("creatorAccountID");
                batch.activeConnect = json.optBoolean("activeConnect");

                // Look up the organization by the name given in the JSON
                List<Organization> organizations = organizationDao.queryForEq("name", json.optString("organization"));
                if (!organizations.isEmpty()) {
                    batch.organization = organizations.get(0);
                } else {
                    batch.organization = new Organization();
                    // Only the name is known for an organization not stored locally
                    batch.organization.setName(json.optString("organization"));
                }
                return batch;
            }
        });
    }

    /**
     * @param data    SendData object configured to represent the batch and its options
     * @param message Message object defining the body of the notification and the subject
     *                used to identify it
     * @return SentBatch object specific to a new SendData and Message combination
     */
    public static SentBatch fromNewBatch(SendData data, Message message) {
        // The id, name and counts stay null. The start comes from getStartDateTime, so it is never
        // in the past. The priority is null when no option matches.
        SentBatch batch = new SentBatch();
        batch.messageID = message.getId();
        batch.priority = data.getPriorityName();
        batch.start = data.getStartDateTime();
        batch.expire = data.getEndDateTime();
        return batch;
    }

    /**
     * @param data      SendData object configured to represent the batch and its options
     * @param messageID Integer identifier of the message being sent to the ParentLink service
     * @return SentBatch object specific to a new SendData and MessageID combination
     */
    public static SentBatch fromNewBatch(SendData data, Integer messageID) {
        // Same as the Message overload but takes the message id directly.
        SentBatch batch = new SentBatch();
        batch.messageID = messageID;
        batch.priority = data.getPriorityName();
        batch.start = data.getStartDateTime();
        batch.expire = data.getEndDateTime();
        return batch;
    }

    @DatabaseField
    private Integer totalCount;
    @DatabaseField
    private Integer messageID;
    /**
     * Primary key stored as "_id". The value comes from the server and is not generated locally.
     */
    @DatabaseField(columnName = "_id",
            id = true)
    private Integer id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String sender;
    @DatabaseField(
            dataType = DataType.DATE_TIME)
    private DateTime start;
    @DatabaseField(
            dataType = DataType.DATE_TIME)
    private DateTime expire;
    @DatabaseField
    private Boolean active;
    @DatabaseField
    private Boolean deleted;
    @DatabaseField
    private Integer deliveredCount;
    @DatabaseField
    private String refID;
    /**
     * Stored as a serialized blob, so the field needs a concrete Serializable list type.
     */
    @DatabaseField(
            dataType = DataType.SERIALIZABLE)
    private ArrayList<String> languages;
    @DatabaseField
    private Integer creatorAccountID;
    @DatabaseField
    private String category;
    @DatabaseField
    private Integer attemptedCount;
    @DatabaseField
    private String priority;
    /**
     * Only the organization's id is stored. The full object is loaded whenever the batch is
     * queried.
     */
    @DatabaseField(
            foreign = true,
            foreignAutoRefresh = true)
    private Organization organization;
    @DatabaseField(
            dataType = DataType.SERIALIZABLE)
    private ArrayList<String> deliveryMethods;

    private boolean activeConnect;
    private Map<String, Map<String, Integer>> methodCounts;
    private DateTimeZone timeZone;

    @Override
    public boolean equals(Object o) {
        // Equality depends only on id. Two batches without an id are equal only if they are the
        // same instance.
        return this == o || (o instanceof SentBatch && id != null &&
                id.equals(((SentBatch) o).id));
    }

    @Override
    public int hashCode() {
        // Matches equals because both use only id. Id 5 gives 615. Overflow wraps around, which
        // keeps the value consistent.
        return id == null ? 0 : id * 123;
    }

    /**
     * @return Boolean on whether or not the batch is still currently configured for processing.
     */
    public Boolean getActive() {
        return active;
    }

    /**
     * @param active Boolean on whether or not the batch is still currently configured for
     *               processing.
     */
    public void setActive(Boolean active) {
        this.active = active;
    }

    /**
     * @return Integer number of devices and accounts that the system has attempted to process
     * the specified message and sending for.
     */
    public Integer getAttemptedCount() {
        return attemptedCount;
    }

    /**
     * @param attemptedCount Integer number of devices and accounts that the system has attempted
     *                       to process the specified message and sending for.
     */
    public void setAttemptedCount(Integer attemptedCount) {
        this.attemptedCount = attemptedCount;
    }

    /**
     * @return String identifying the notification type the batch was assigned.
     */
    public String getCategory() {
        return category;
    }

    /**
     * @param category String identifying the notification type the batch was assigned.
     */
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * @return Boolean on whether or not the system registers an operator as having deleted the
     * batch
     */
    public Boolean getDeleted() {
        return deleted;
    }

    /**
     * @param deleted Boolean on whether or not the system registers an operator as having deleted
     *                the batch
     */
    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * @return Integer number of messages that the ParentLink system has indicated that it was
     * able to successfully deliver for the given batch.
     */
    public Integer getDeliveredCount() {
        return deliveredCount;
    }

    /**
     * @param deliveredCount Integer number of messages that the ParentLink system has indicated
     *                       that it was able to successfully deliver for the given batch.
     */
    public void setDeliveredCount(Integer deliveredCount) {
        this.deliveredCount = deliveredCount;
    }

    /**
     * @return ArrayList of Strings containing the delivery methods assigned batch communication
     * processing.
     */
    public ArrayList<String> getDeliveryMethods() {
        return deliveryMethods;
    }

    /**
     * @param deliveryMethods ArrayList of Strings containing the delivery methods assigned batch
     *                        communication processing.
     */
    public void setDeliveryMethods(ArrayList<String> deliveryMethods) {
        this.deliveryMethods = deliveryMethods;
    }

    /**
     * @return DateTime expected time and date that the ParentLink system is expected to stop
     * attempting to process the batch delivery.
     */
    public DateTime getExpire() {
        return expire;
    }

    /**
     * @param expire DateTime expected time and date that the ParentLink system is expected to stop
     *               attempting to process the batch delivery.
     */
    public void setExpire(DateTime expire) {
        this.expire = expire;
    }

    /**
     * @return Integer Identifier associated with the batch send operation that the system is
     * currently processing.
     */
    public Integer getId() {
        return id;
    }

    /**
     * @param id Integer Identifier associated with the batch send operation that the system is
     *           currently processing.
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * @return ArrayList of Strings containing the languages that the message is configured for
     * delivery though to-be-translated or current translation.
     */
    public ArrayList<String> getLanguages() {
        return languages;
    }

    /**
     * @param languages ArrayList of Strings containing the languages that the message is
     *                  configured for delivery though to-be-translated or current translation.
     */
    public void setLanguages(ArrayList<String> languages) {
        this.languages = languages;
    }

    /**
     * @return Integer Identifier associated with the message being processed as part of the batch
     * send operation.
     */
    public Integer getMessageID() {
        return messageID;
    }

    /**
     * @param messageID Integer Identifier associated with the message being processed as part of
     *                  the batch send operation.
     */
    public void setMessageID(Integer messageID) {
        this.messageID = messageID;
    }

    /**
     * @return String title assigned to the batch being initiated by the sender operator.
     */
    public String getName() {
        return name;
    }

    /**
     * @param name String title assigned to the batch being initiated by the sender operator.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return Organization reference containing operator information associated with the batch
     * delivery options.
     */
    public Organization getOrganization() {
        return organization;
    }

    /**
     * @param organization Organization reference containing operator information associated with the
     *                     batch delivery options.
     */
    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    /**
     * @return String value identifying the priority associated with the batch being sent.
     */
    public String getPriority() {
        return priority;
    }

    /**
     * @param priority String value identifying the priority associated with the batch being sent.
     */
    public void setPriority(String priority) {
        this.priority = priority;
    }

    /**
     * @return String of the Sender name, if supplied when message was sent.
     */
    public String getSender() {
        return sender;
    }

    /**
     * @param sender String of the name of the sender for the batch message.
     */
    public void setSender(String sender) {
        this.sender = sender;
    }

    /**
     * @return DateTime at which the batch is initially configured to run.
     */
    public DateTime getStart() {
        return start;
    }

    /**
     * @param start DateTime at which the batch is initially configured to run.
     */
    public void setStart(DateTime start) {
        this.start = start;
    }

    /**
     * @return Integer total number of messages that the batch is set to process.
     */
    public Integer getTotalCount() {
        return totalCount;
    }

    /**
     * @param totalCount Integer total number of messages that the batch is set to process.
     */
    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * @return String Reference Identifier of the batch, if supplied.
     */
    public String getRefID() {
        return refID;
    }

    /**
     * @param refID String refID to set for the batch.
     */
    public void setRefID(String refID) {
        this.refID = refID;
    }

    /**
     * @return Integer creatorAccountID representing the ID assigned by the system the batch that
     * originated the sendings operation.
     */
    public Integer getCreatorAccountID() {
        return creatorAccountID;
    }

    /**
     * @param creatorAccountID Integer creatorAccountID that the batch should reference for system
     *                         updates.
     */
    public void setCreatorAccountID(Integer creatorAccountID) {
        this.creatorAccountID = creatorAccountID;
    }

    @Override
    public String getFilterString() {
        // Filtering matches on the batch name only.
        return name;
    }

    public boolean isActiveConnect() {
        return activeConnect;
    }

    public DateTimeZone getTimeZone() {
        // Null unless the batch was built by fromJSON.
        return timeZone;
    }

}
