package net.dorrilin.common.model;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.EnumSet;
import java.util.Random;

import net.dorrilin.common.R;

/**
 * Simple model class for alert trigger
 */
@DatabaseTable(tableName = "AlertTrigger")
public class AlertTrigger {
    /**
     * type is the primary key, so there is one row per trigger type.
     */
    @DatabaseField(id = true, columnName = "_id")
    private String type;
    @DatabaseField
    private String shortDescription;
    @DatabaseField
    private String longDescription;
    /**
     * Boxed, so enabled may be null when the column is empty.
     */
    @DatabaseField
    private Boolean enabled;
    @DatabaseField
    private String threshold;

    /** Empty constructor */
    public AlertTrigger() {

    }

    /**
     * Constructor
     *
     * @param type Trigger type
     * @param shortDescription Short trigger description, usually used for inbox view
     * @param longDescription Longer trigger description, usually used on trigger configuration view
     * @param enabled Whether or not the trigger is enabled
     * @param threshold (Optional) Threshold for trigger if applicable
     */
    public AlertTrigger(String type, String shortDescription, String longDescription, Boolean enabled, String threshold) {
        this.type = type;
        this.shortDescription = shortDescription;
        this.longDescription = longDescription;
        this.enabled = enabled;
        this.threshold = threshold;
    }

    /**
     * @return If the trigger is enabled or not
     */
    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * @return Longer trigger description, usually used on trigger configuration view
     */
    public String getLongDescription() {
        return longDescription;
    }

    /**
     * @return Short trigger description, usually used for inbox view
     */
    public String getShortDescription() {
        return shortDescription;
    }

    /**
     * @return The threshold if one is available
     */
    public String getThreshold() {
        return threshold;
    }

    /**
     * @param threshold Set the threshold
     */
    public void setThreshold(String threshold) {
        this.threshold = threshold;
    }

    /**
     * @return The type associated with the trigger
     */
    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return String.format("<AlertTrigger:%s>", type);
    }


    /*
     * AlertTrigger types
     */

    /**
     * Known alert types
     */
    public enum AlertType {
        NewMessage,
        OrgStatusChange,
        AssignmentGraded,
        MissingAssignment,
        LowAssignmentScore,
        ClassGradeUpdate,
        ClassGradeDropped,
        CafeteriaBalance,
        SocialMediaAlert,
        SocialMediaQuestion,
        SocialMediaVip,
        Other,
        ReachNotification;

        private static Random rand = new Random();

        /**
         * Returns a type specific message for multiple alerts of the same type
         *
         * @param count Number of total alerts
         * @param context The originating context
         */
        public String multipleAlertsTickerText(Context context, int count) {
            String bodyString;

            // NewMessage and every type without a case get the generic count-only text. The listed
            // types combine the count with their own description.
            switch (this) {
                case AssignmentGraded:
                    bodyString = context.getString(R.string.alert_description_assignment_graded);
                    break;
                case MissingAssignment:
                    bodyString = context.getString(R.string.alert_description_missing_assignment);
                    break;
                case LowAssignmentScore:
                    bodyString = context.getString(R.string.alert_description_low_score);
                    break;
                case NewMessage:
                    return context.getString(R.string.multiple_notifications_body, count);
                case ClassGradeUpdate:
                    bodyString = context.getString(R.string.alert_description_class_grade_update);
                    break;
                case ClassGradeDropped:
                    bodyString = context.getString(R.string.alert_description_class_grade_drop);
                    break;
                case CafeteriaBalance:
                    bodyString = context.getString(R.string.alert_description_cafeteria_balance);
                    break;
                default:
                    return context.getString(R.string.multiple_notifications_body, count);
            }

            return context.getString(R.string.multiple_alerts_body, count, bodyString);
        }

        /**
         * @return The notification id for this type of alert
         */
        public int notificationID() {
            switch (this) {
                // nextInt(Integer.MAX_VALUE - 999) yields 0 to Integer.MAX_VALUE - 1000, so the
                // sum peaks at exactly Integer.MAX_VALUE without overflow. Each call gives a new
                // id, so every status change gets its own notification, and the id must be stored
                // to cancel it later.
                case OrgStatusChange:
                    // Random id from 1000 up to Integer.MAX_VALUE, above the fixed per-type ids
                    return 1000 + rand.nextInt(Integer.MAX_VALUE - 999);
            }

            // Fixed ids follow declaration order: NewMessage gives 100, and ReachNotification,
            // ordinal 12, gives 112. Reordering or inserting constants shifts these, so ids stored
            // in older rows would no longer match their type.
            return ordinal() + 100;
        }

        /**
         * Performs an Enum.valueOf(...) on the provided name using the enum class
         *
         * @param name The name of the enum
         *
         * @return The enum AlertType represeting the name, or Other if the name doesn't exist
         */
        public static AlertType fromString(String name) {
            try {
                // Matching is exact and case-sensitive. A null name throws NullPointerException
                // instead of falling back to Other.
                return valueOf(name);
            } catch (IllegalArgumentException ex) {
                return Other;
            }
        }

        /**
         * @return Compound set representing the types of alerts to be shown for display purposes
         */
        public static EnumSet<AlertType> inboxAlertTypes() {
            // A new set is built on each call, so callers may change it. OrgStatusChange, the
            // social media types, Other and ReachNotification are left out.
            return EnumSet.of(NewMessage, AssignmentGraded, MissingAssignment, LowAssignmentScore, ClassGradeDropped, ClassGradeUpdate, CafeteriaBalance);
        }
    }
}
