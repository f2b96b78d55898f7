/*
 * Static wrappers around the ORMLite helper Data for reading and writing model objects. Each
 * public method acquires the helper with getHelper, works through a DAO or a Data static call, and
 * releases it, mostly in a finally block, so the usage count stays balanced. SQLException is
 * logged through PLLog and replaced by a fallback that varies by method: an empty list, null,
 * false, 0 or -1. Block methods run caller code against the same helper under the class lock.
 * Their async forms run on a PLUtil.execute thread and post the result to the activity's UI
 * thread.
 */
package net.dorrilin.common;

import android.content.ContentValues;
import android.database.Cursor;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.dorrilin.common.model.ActiveNotification;
import net.dorrilin.common.model.CafeteriaMenu;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.DeliveryAddress;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.InboxMessage;
import net.dorrilin.common.model.MediaSource;
import net.dorrilin.common.model.Organization;

public final class DatabaseUtil {

    /**
     * Private so the class is used only through its static methods.
     */
    private DatabaseUtil(){}

    /**
     * Starts a transaction on the writable SQLite database; endTransaction must follow on the same
     * helper to close it.
     */
    private static void beginTransaction(Data database){
        database.getWritableDatabase().beginTransaction();
    }

    public static void clearDatabase() {
        Data database = getHelper();
        database.clearDB();
        releaseHelper();
    }

    /**
     * The DAO is chosen from the object's runtime class, and data must be non-null because
     * getClass is called on it. Failures are only logged, so the caller cannot tell whether the
     * row was created.
     */
    public static <T> void create(T data){
        final Data database = getHelper();
        try {
            @SuppressWarnings("unchecked")
            Dao<T, ?> dao = database.getOrCreateDao((Class<T>)data.getClass());
            dao.create(data);
        } catch (SQLException e) {
            PLLog.error("Error updating object", e);
        } finally {
            releaseHelper();
        }
    }

    public static <T> boolean createOrUpdate(T data){
        boolean success;
        final Data database = getHelper();
        try {
            @SuppressWarnings("unchecked")
            Dao<T, ?> dao = database.getOrCreateDao((Class<T>)data.getClass());
            // ORMLite returns a status object when the insert or update ran, so a non-null result
            // counts as success.
            success = dao.createOrUpdate(data) != null;
        } catch (SQLException e) {
            PLLog.error("Error updating object", e);
            success = false;
        } finally {
            releaseHelper();
        }
        return success;
    }

    public static <T> boolean delete(T data){
        boolean success = false;
        final Data database = getHelper();
        try {
            @SuppressWarnings("unchecked")
            Dao<T, ?> dao = database.getOrCreateDao((Class<T>)data.getClass());
            // The deleted-row count is ignored, so success is true even when no row matched.
            dao.delete(data);
            success = true;
        } catch (SQLException e) {
            PLLog.error("Error deleting object", e);
        } finally {
            releaseHelper();
        }
        return success;
    }

    public static <T> int deleteAll(Class<T> clazz){
        final Data database = getHelper();
        try {
            @SuppressWarnings("unchecked")
            Dao<T, ?> dao = database.getOrCreateDao(clazz);
            // A delete builder with no where clause removes every row of the table and returns how
            // many were removed. The -1 below marks a failure, distinct from a table that was
            // already empty (0).
            return dao.deleteBuilder().delete();
        } catch (SQLException e) {
            PLLog.error("Error deleting objects", e);
        } finally {
            releaseHelper();
        }
        return -1;
    }

    public static <T> int deleteById(Class<T> clazz, int id){
        final Data database = getHelper();
        try {
            // The DAO is typed with Integer ids, so clazz must use an integer id. The method
            // returns 0 both on failure and when no row has that id.
            Dao<T, Integer> dao = database.getOrCreateDao(clazz);
            return dao.deleteById(id);
        } catch (SQLException e) {
            PLLog.error("Error deleting generic item", e);
        } finally {
            releaseHelper();
        }
        return 0;
    }

    public static void deleteInboxMessages(Integer... ids){
        // Collects the varargs through PLUtil.newHashSet and passes them to the Iterable overload.
        deleteInboxMessages(PLUtil.<Integer>newHashSet(ids));
    }

    public static void deleteInboxMessages(Iterable<Integer> ids){
        Data db = getHelper();
        ContentValues cv = new ContentValues();
        cv.put("deleted", true);
       // Soft delete: rows stay in the table with deleted set to true, and getInboxMessages
       // filters them out. The id list is joined into the SQL text by PLUtil.join rather than
       // bound as arguments.
       Data.updateInDB("InboxMessage", cv, "_id IN (" + PLUtil.join(ids) +")", db);
        releaseHelper();
    }

    public static void deleteWhere(String string, String deletedFeeds) {
        final Data database = getHelper();
        try {
            // Both strings are passed unchanged to Data.removeFromDB.
            Data.removeFromDB(string, deletedFeeds, database);
        } finally {
            releaseHelper();
        }
    }

    private static void endTransaction(Data database, boolean s){
        // Marking the transaction successful before ending it commits the work; ending without
        // that mark rolls everything back.
        if (s)
            database.getWritableDatabase().setTransactionSuccessful();
        database.getWritableDatabase().endTransaction();
    }

    public static <T> void executeAsyncBlock(final PLActivity context, final DatabaseBlock<T> block, final DatabaseCallback<T> callback){
        PLUtil.execute(new Runnable() {
            public void run() {
                // Runs off the UI thread, and results is null if the block threw. The callback,
                // when given, is posted to the context's UI thread.
                final T results = executeBlock(block);
                if (callback != null){
                    context.runOnUiThread(new Runnable(){
                        public void run() {
                            callback.transactionComplete(results);
                        }
                    });
                }
            }
        });
    }

    public static <T> void executeAsyncTransactionBlock(final PLActivity context, final DatabaseBlock<T> block, final DatabaseCallback<T> callback){
        PLUtil.execute(new Runnable() {
            public void run() {
                // Same flow as executeAsyncBlock, but through executeTransactionBlock.
                final T results = executeTransactionBlock(block);
                if (callback != null){
                    context.runOnUiThread(new Runnable(){
                        public void run() {
                            callback.transactionComplete(results);
                        }
                    });
                }
            }
        });
    }

    /**
     * Synchronized on DatabaseUtil.class, so this method and executeTransactionBlock never run two
     * blocks at once. The block runs inside callBatchTasks of the organizations DAO, which groups
     * its statements into one commit. It receives the same helper, so it needs no extra getHelper
     * call. Any exception, from the block or the batch, is logged and turns into null.
     */
    public static synchronized <T> T executeBlock(final DatabaseBlock<T> block){
        final Data db = getHelper();
        try {
            return db.getOrganizations().callBatchTasks(new Callable<T>(){
                public T call() throws Exception {
                    return block.databaseTransaction(db);
                }
            });
        }
        catch (Exception e) {
            PLLog.error("Error executing database block",e);
        }

        finally{
            releaseHelper();
        }

        return null;
    }

    public static Cursor executeRawQuery(String string) {
        final Data database = getHelper();
        try {
            // The returned Cursor outlives this method; the caller owns it and should close it
            // when done.
            return Data.rawQuery(string, database);
        } finally {
            releaseHelper();
        }
    }

    public static Cursor executeSelectQuery(String string) {
        final Data database = getHelper();
        try {
            return Data.selectFromDB(string, database);
        } finally {
            releaseHelper();
        }
    }

    /**
     * The body matches executeBlock, including the shared class lock and the null returned on any
     * exception.
     */
    public static synchronized <T> T executeTransactionBlock(final DatabaseBlock<T> block){
        final Data db = getHelper();
        try {
            return db.getOrganizations().callBatchTasks(new Callable<T>(){
                public T call() throws Exception {
                    return block.databaseTransaction(db);
                }
            });
        }
        catch (Exception e) {
            PLLog.error("Error executing database block",e);
        }

        finally{
            releaseHelper();
        }

        return null;
    }

    public static List<ActiveNotification> getActiveNotifications(String alertType){
        final Data db = getHelper();
        try {
            // Matches alertType exactly. On failure the log line omits the exception and an empty
            // list is returned.
            return db.getActiveNotifications().queryForEq("alertType",  alertType);
        } catch (SQLException e) {
            PLLog.error("Error fetching active notifications for alert type "+alertType);
        } finally {
           releaseHelper();
        }
        return new ArrayList<ActiveNotification>();
    }

    public static List<CafeteriaMenu>getCafeteriaMenus(Iterable<Integer>orgIDs){
        final Data db = getHelper();
        try {
            // Returns the menus whose organizationID is any of orgIDs.
            return db.getCafeteriaMenus().queryBuilder().where().in("organizationID",  orgIDs).query();
        } catch (SQLException e) {
            PLLog.error("Error fetching cafeteria menus", e);
        } finally {
            releaseHelper();
        }
        return new ArrayList<CafeteriaMenu>();
    }

    public static List<CalendarEvent> getCalendarEvents(Iterable<String> eventIDs){
        final Data db = getHelper();
        try {
            // Sorted by start, earliest first. Unlike most list getters here, this returns null on
            // failure, so callers need a null check.
            return db.getEvents().queryBuilder().orderBy("start", true).where().in("_id", eventIDs).query();
        } catch (SQLException e) {
            PLLog.error("Error fetching calendar events", e);
        } finally {
            releaseHelper();
        }
        return null;
    }

    public static List<Cal> getCalendars(boolean isNativeType, Iterable<Integer>orgIDs, boolean isCafeteriaCategory){
        final Data db = getHelper();
        try {
            // The flags map to column values: (true, ids, false) selects type NATIVE and category
            // DEFAULT, and (false, ids, true) selects WEB and CAFETERIA. Results are always
            // limited to orgIDs.
            return db.getCalendars().queryBuilder().where().in("organizationID", orgIDs).and().eq("type", isNativeType ? "NATIVE" : "WEB").and().eq("category", isCafeteriaCategory ? "CAFETERIA":"DEFAULT").query();
        } catch (SQLException e) {
            PLLog.error("Error fetching calendars", e);
        } finally {
            releaseHelper();
        }
            return new ArrayList<Cal>();
    }

    public static DeliveryAddress getDeliveryAddress(long deliveryAddressID){
        Data db = getHelper();
        try {
            // Returns null both when the query fails and when no address has this id.
            return db.getDeliveryAddresses().queryForId(deliveryAddressID);
        } catch (SQLException e) {
            PLLog.error("Error fetching Delivery Address", e);
        } finally {
            releaseHelper();
        }
        return null;
    }

    public static List<Feed> getFeedsInMash(int mashID, Iterable<Integer>orgIDs){
        final Data db = getHelper();
        try {
            // Both filters must hold: the feed's organization is in orgIDs and its mashID equals
            // mashID.
            return db.getFeeds().queryBuilder().where().in("organizationID", orgIDs).and().eq("mashID",  mashID).query();
        } catch (SQLException e) {
            PLLog.error("Error fetching feeds", e);
        } finally {
            releaseHelper();
        }
        return new ArrayList<Feed>();
    }

    private static Data getHelper(){
        // ORMLite counts each getHelper call and closes the helper when releaseHelper brings the
        // count back to zero, so every call here needs exactly one matching releaseHelper.
        return OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
    }

    public static List<InboxMessage> getInboxMessages(){
        final Data db = getHelper();
        try {
            // Newest first, since date is ordered descending, and soft-deleted messages are always
            // excluded.
            Where<InboxMessage, Integer> where = db.getInboxMessages()
                    .queryBuilder()
                    .orderBy("date", false)
                    .where();
            where.eq("deleted", false);
            // Logged-out users see only messages marked anonymous; logged-in users see every
            // message that is not deleted.
            if (!PLUtil.isLoggedIn()){
                where.and().eq("anonymous", true);
            }
            return where.query();
        } catch (SQLException e) {
            PLLog.error("Error fetching inbox", e);
        } finally {
           releaseHelper();
        }
        return new ArrayList<InboxMessage>();
    }

    public static List<MediaSource> getMediaSources(Iterable<Integer> orgIDs){
        final Data db = getHelper();
        try {
            return db.getMediaSources().queryBuilder().where().in("organizationID", orgIDs).query();
        } catch (SQLException e) {
            PLLog.error("Error fetching media sources", e);
        } finally {
           releaseHelper();
        }
        return new ArrayList<MediaSource>();
    }

    public static long getOrgCount(){
        final Data db = getHelper();
        long count = 0;
        try {
            // A failure leaves count at 0, the same value as an empty table.
            count = db.getOrganizations().countOf();
        } catch (SQLException e) {
            PLLog.error("Error counting orgs", e);
        } finally {
            releaseHelper();
        }
        return count;
    }

    public static List getSortedOrganizationsWithIDs(Iterable<Integer> organizationIDs){
        final Data db = getHelper();
        try {
            // Loads the orgs whose _id is in organizationIDs and hands the prepared query to
            // Organization.getSortedOrgList; the result is a raw List.
            return Organization.getSortedOrgList(db.getOrganizations().queryBuilder()
                    .where()
                    .in("_id",organizationIDs)
                    .prepare());
        } catch (SQLException e) {
            PLLog.error("Error fetching selected orgs", e);
        } finally {

           releaseHelper();
        }
        return new ArrayList<Organization>();
    }

    public static <T> List<T> queryByIntegerIDs(Class<T> clazz, Iterable<Integer> ids){
        final Data database = getHelper();
        try {
            Dao<T, ?> dao = database.getOrCreateDao(clazz);
            // clazz needs an _id column, and null is returned on failure.
            return dao.queryBuilder().where().in("_id", ids).query();
        } catch (SQLException e) {
            PLLog.error("Error querying generic item", e);
        } finally {
            releaseHelper();
        }
        return null;
    }

    public static <T> List<T> queryByStringIDs(Class<T> clazz, Iterable<String> ids){
        final Data database = getHelper();
        try {
            Dao<T, ?> dao = database.getOrCreateDao(clazz);
            // String-id twin of queryByIntegerIDs, with the same _id column rule and null on
            // failure.
            return dao.queryBuilder().where().in("_id", ids).query();
        } catch (SQLException e) {
            PLLog.error("Error querying generic item", e);
        } finally {
            releaseHelper();
        }
        return null;
    }

    public static <T> List<T> queryForAll(Class<T> clazz){
        final Data database = getHelper();
        try {
            Dao<T, ?> dao = database.getOrCreateDao(clazz);
            // Returns every row of the table, or an empty list on failure.
            return dao.queryForAll();
        } catch (SQLException e) {
            PLLog.error("Error querying generic item", e);
        } finally {
           releaseHelper();
        }
        return new ArrayList<T>();
    }

    public static <T> List<T> queryForEq(Class<T> clazz, String columnName, Object  value) {
        final Data database = getHelper();
        try {
            Dao<T, ?> dao = database.getOrCreateDao(clazz);
            return dao.queryForEq(columnName, value);
        } catch (SQLException e) {
            PLLog.error("Error in queryForEq", e);
            // The finally block still releases the helper after this return.
            return null;
        } finally {
            releaseHelper();
        }
    }

    public static <T> T queryForId(Class<T> clazz, int id){
        final Data database = getHelper();
        try {
            // The id type must match the DAO's id type. A missing row and a failed query both give
            // null.
            Dao<T, Integer> dao = database.getOrCreateDao(clazz);
            return dao.queryForId(id);
        } catch (SQLException e) {
            PLLog.error("Error querying generic item", e);
        } finally {
           releaseHelper();
        }
        return null;
    }

    public static <T> T queryForId(Class<T>clazz, String id) {
        final Data database = getHelper();
        try {
            // Same as the int overload, but for classes keyed by a String id.
            Dao<T, String> dao = database.getOrCreateDao(clazz);
            return dao.queryForId(id);
        } catch (SQLException e) {
            PLLog.error("Error querying generic item", e);
        } finally {
           releaseHelper();
        }
        return null;
    }

    public static <T> void refresh(T obj){
        final Data database = getHelper();
        try {
            @SuppressWarnings("unchecked")
            Dao<T, ?> dao = database.getOrCreateDao((Class<T>) obj.getClass());
            // Reloads obj's fields in place from the row with its id; errors are only logged.
            dao.refresh(obj);
        } catch (SQLException e) {
            PLLog.error("Error refreshing object", e);
        } finally {
            releaseHelper();
        }
    }

    private static void releaseHelper(){
        OpenHelperManager.releaseHelper();
    }
    public static <T> boolean update(T data){
        final Data database = getHelper();
        boolean success = false;
        try {
            // Acquires its own helper and delegates, turning SQLException into false.
            success = update(data, database);
        } catch (SQLException e) {
            PLLog.error("Error updating object", e);
        } finally {
            releaseHelper();
        }
        return success;
    }

    /**
     * Takes a helper the caller already holds and lets SQLException through, so it fits inside a
     * DatabaseBlock. It returns true only when exactly one row was updated: 0 rows, as for an
     * unsaved object, give false.
     */
    public static <T> boolean update(T data, Data database) throws SQLException{
        @SuppressWarnings("unchecked")
        Dao<T, ?> dao = database.getOrCreateDao((Class<T>) data.getClass());
        return dao.update(data) == 1;
    }

    /**
     * Work run by executeBlock or executeTransactionBlock with the helper they acquired. A thrown
     * SQLException is logged there and the block's result becomes null.
     */
    public interface DatabaseBlock<T>{
        public T databaseTransaction(Data database) throws SQLException;
    }

    /**
     * Receives the block's result on the UI thread; results is null when the block failed.
     */
    public interface DatabaseCallback<T>{
        public void transactionComplete(T results);
    }

}
