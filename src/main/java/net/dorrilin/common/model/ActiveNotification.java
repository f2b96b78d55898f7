package net.dorrilin.common.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ComparisonChain;

import org.joda.time.DateTime;

/**
 * Model that contains information about active notifications
 */
@DatabaseTable(tableName = "ActiveNotification")
public class ActiveNotification implements Comparable<ActiveNotification> {
    /**
     * Rows use a generated id, so several rows may share one notification id and type. The delete
     * helpers below cancel the posted notification together with its rows.
     */
    private static final String TAG = "ActiveNotification";

    /** Unique id */
    @DatabaseField(columnName = "_id", generatedId = true)
    private long id;

    /** Account that the notification is for (if any) */
    @DatabaseField
    private String accountID;

    /** Alert text */
    @DatabaseField
    private String alertBody;

    /** Type of alert. {@link AlertTrigger.AlertType} */
    @DatabaseField(index = true)
    private String alertType;

    /** Notification id that corresponds to the alert text above */
    @DatabaseField(index = true)
    private int notificationID;

    /** Time the alert was received */
    @DatabaseField(dataType = DataType.DATE_TIME)
    private DateTime when;


    /**
     * @return The account ID
     */
    public String getAccountID() {
        return accountID;
    }

    /**
     * @param accountID The account ID
     */
    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    /**
     * @return The alert text
     */
    public String getAlertBody() {
        return alertBody;
    }

    /**
     * @param alertBody The alert text
     */
    public void setAlertBody(String alertBody) {
        this.alertBody = alertBody;
    }

    /**
     * @return The alert type. {@link AlertTrigger.AlertType}
     */
    public String getAlertType() {
        return alertType;
    }

    /**
     * @param alertType The alert type. {@link AlertTrigger.AlertType}
     */
    public void setAlertType(String alertType) {
        this.alertType = alertType;
    }

    /**
     * @return The row id
     */
    public long getId() {
        return id;
    }

    /**
     * @param id The row id
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * @return The notification ID
     */
    public int getNotificationID() {
        return notificationID;
    }

    /**
     * @param notificationID The notification ID
     */
    public void setNotificationID(int notificationID) {
        this.notificationID = notificationID;
    }

    /**
     * @return The arrival time of the alert
     */
    public DateTime getWhen() {
        return when;
    }

    /**
     * @param when The arrival time of the alert
     */
    public void setWhen(DateTime when) {
        this.when = when;
    }

    @Override
    public int compareTo(ActiveNotification other) {
        // Orders by arrival time, then by alert text when the times are equal. Two rows with the
        // same time and text compare as equal even though their ids differ, so a sorted set would
        // keep only one of them.
        return ComparisonChain.start()
                .compare(when, other.when)
                .compare(alertBody, other.alertBody)
                .result();
    }

    /*
     * Helpful db methods
     */

    /**
     * Deletes all active notifications stored in the database and cancels the notifications
     */
    public static int deleteAll() {
        // Rows are deleted first, then every notification this app has posted is cancelled,
        // including any that never had a row here. The returned count is the number of deleted
        // rows.
        int count = DatabaseUtil.deleteAll(ActiveNotification.class);
        PLLog.debug(TAG, String.format(Locale.US, "*** Deleted all (%d) active notifications.", count));
        PLApplication.getNotificationManager().cancelAll();
        return count;
    }

    /**
     * Deletes the notifications from the native notification manager and from the table.
     *
     * @param toDelete The list of notifications to delete
     * @param dao The DAO to perform the delete with
     * @throws SQLException
     */
    private static int deleteNotifications(List<ActiveNotification> toDelete, Dao<ActiveNotification, Integer> dao)
            throws SQLException {
        // The count is the size of the list passed in, not a figure reported by the DAO. An empty
        // list returns 0 and touches nothing.
        int count = toDelete.size();
        for (ActiveNotification note : toDelete) {
            PLLog.verbose(TAG, String.format(Locale.US, "Deleting ActiveNotification. Type: %s. ID: %d. Body: %s", note.alertType, note.notificationID, note.alertBody));
            // The alert type is used as the notification tag, so this only clears a notification
            // posted with the same tag and id. The notification is cancelled before its row is
            // deleted. If the delete throws, that notification is already gone while its row and
            // all later ones stay.
            PLApplication.getNotificationManager().cancel(note.alertType, note.notificationID);
            dao.delete(note);
        }
        return count;
    }

    /**
     * Deletes all active notificaions with a given notificaiton ID.
     *
     * @param notificationID The notification ID to delete on
     */
    public static Integer deleteNotificationsWithID(final int notificationID) {
        return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Integer>() {
            @Override
            public Integer databaseTransaction(Data data) throws SQLException {
                final Dao<ActiveNotification, Integer> dao = data.getActiveNotifications();
                // No columnName is set on the field, so the column name is the field name, and
                // renaming the field changes what this query targets. Most types share one fixed
                // id, so every matching row is removed.
                final List<ActiveNotification> activeNotifications = dao.queryForEq("notificationID", notificationID);
                final int count = deleteNotifications(activeNotifications, dao);
                PLLog.debug(TAG, String.format(Locale.US, "*** Deleted %d active notifications for id %d.", count, notificationID));
                return count;
            }
        });
    }

    /**
     * Deletes all active notifications for a given alert type. {@link AlertTrigger.AlertType}
     *
     * @param alertType The alert type to delete on
     */
    public static Integer deleteNotificationsWithType(final AlertTrigger.AlertType alertType) {
        return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Integer>() {
            @Override
            public Integer databaseTransaction(Data data) throws SQLException {
                final Dao<ActiveNotification, Integer> dao = data.getActiveNotifications();
                // Rows store the enum constant name, so only exact name matches are deleted.
                // alertType must not be null.
                final List<ActiveNotification> activeNotifications = dao.queryForEq("alertType", alertType.name());
                final int count = deleteNotifications(activeNotifications, dao);
                PLLog.debug(TAG, String.format(Locale.US, "*** Deleted %d active notifications for type %s.", count, alertType));
                return count;
            }
        });
    }

    /**
     * Deletes all active notifications with an alert type that matches any of the provided alert types {@link AlertTrigger.AlertType}.
     *
     * @param alertTypes The alert types to match notification with. Uses a logical or comparison.
     *
     * @return The number of deleted notifications
     */
    public static Integer deleteNotificationsWithTypes(final EnumSet<AlertTrigger.AlertType> alertTypes) {
        return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Integer>() {
            @Override
            public Integer databaseTransaction(Data data) throws SQLException {
                // any of the types in alert types
                final Dao<ActiveNotification, Integer> dao = data.getActiveNotifications();
                ArrayList<String> alertTypesNames = PLUtil.enumNames(alertTypes);
                // Matches rows whose stored type name is any one of the given names.
                final List<ActiveNotification> activeNotifications = dao.queryBuilder()
                        .where()
                        .in("alertType", alertTypesNames)
                        .query();
                final int count = deleteNotifications(activeNotifications, dao);
                PLLog.debug(TAG, String.format(Locale.US, "*** Deleted %d active notifications. Types: %s", count, PLUtil.join(alertTypesNames)));
                return count;
            }
        });
    }
}
