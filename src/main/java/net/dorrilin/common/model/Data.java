/*
 * Manages the app's local SQLite database through ORMLite. On first open the helper creates every
 * table listed in baseTables, and on a version change onUpgrade migrates older schemas step by
 * step. Typed getters hand out cached DAOs that create their table on first request. Static
 * helpers wrap raw SQLiteDatabase inserts, updates, deletes, queries and transactions; the
 * overloads without a Data argument borrow a helper from OpenHelperManager and release it after
 * the one call. processOrgAnonInfo copies an organization JSON dictionary into SettingsManager.
 */
package net.dorrilin.common.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class Data extends OrmLiteSqliteOpenHelper
{
	/**
	 * Canonical name of the runtime class, used as the tag for log lines.
	 */
	private final String TAG = getClass().getCanonicalName();

	/**
	 * Shared by the constructor and by ClearDatabase, which deletes the file with this name.
	 */
	protected static final String DB_NAME = "database.db";

	/**
	 * This value MUST be incremented when any new tables are created or the structure of any tables is changed.
	 */
	private static final int DB_VERSION = 13;

	/**
	 * Drives both onCreate (which tables to create) and clearDB (which tables to empty). A class
	 * left out here is neither created on first open nor cleared, although getOrCreateDao still
	 * creates its table lazily.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private List<Class<?>> baseTables = PLUtil.newArrayList(
			Account.class,
			DirectoryAccount.class,
			DeliveryAddress.class,
			Organization.class,
			Relationship.class,
			ActiveNotification.class,
			Advertisement.class,
			AlertTrigger.class,
			Article.class,
			CalendarEvent.class,
			Directory.class,
			DistrictResource.class,
			Feed.class,
			Cal.class,
			Link.class,
			InboxMessage.class,
			MediaSource.class,
			ExternalApp.class,
			StreamItem.class,
			CafeteriaMenu.class,
			CafeteriaMenuDay.class,
			RecipientPerson.class,
			RecipientParent.class,
			RecipientCourse.class,
			RecipientCourseMember.class,
			RecipientGroup.class,
			SentBatch.class,
			Message.class
	);

	/**
	 * Caches one DAO per entity class, so the table-existence check and the DAO lookup happen only
	 * on the first request for each class.
	 */
	private Map<Class<?>, Dao<?, ?>> daoMap = new HashMap<>();

	public Data(Context context)
	{
		// The stored schema version is compared with DB_VERSION on open; this decides whether
		// onCreate or onUpgrade runs.
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Empties the rows of every baseTables table inside one transaction. A failure on one table is
	 * logged and the loop moves on, and endTransaction always marks success, so the deletions that
	 * did succeed are committed.
	 */
	public void clearDB()
	{
		Data.beginTransaction(this);
		for (Class<?> baseTable : baseTables) {
			try {
				TableUtils.clearTable(connectionSource, baseTable);
			} catch (SQLException e) {
				PLLog.printStackTrace(e);
			}
		}
		Data.endTransaction(this);
	}

	/**
	 * Empties only the Account, DeliveryAddress and Relationship tables. No transaction is used,
	 * so each clear takes effect on its own and a failing table is logged and skipped.
	 */
	public void clearLoggedInTables()
	{
		Class<?>[] tables = {
				Account.class,
				DeliveryAddress.class,
				Relationship.class,
		};
		for (Class<?> table : tables) {
			try {
				TableUtils.clearTable(connectionSource, table);
			} catch (SQLException e) {
				PLLog.printStackTrace(e);
			}
		}
	}

	/**
	 * Each typed getter delegates to getOrCreateDao; the second type argument is the entity's ID
	 * type, for example String for CafeteriaMenuDay and Long for DeliveryAddress.
	 */
	public Dao<Account, Integer> getAccounts() throws SQLException
	{
		return getOrCreateDao(Account.class);
	}

	public Dao<ActiveNotification, Integer> getActiveNotifications() throws SQLException
	{
		return getOrCreateDao(ActiveNotification.class);
	}

	public Dao<Advertisement, Integer> getAdvertisements() throws SQLException
	{
		return getOrCreateDao(Advertisement.class);
	}

	public Dao<Article, Integer> getArticles() throws SQLException
	{
		return getOrCreateDao(Article.class);
	}

	public Dao<SentBatch, Integer> getBatches() throws SQLException
	{
		return getOrCreateDao(SentBatch.class);
	}

	public Dao<CafeteriaMenuDay, String> getCafeteriaMenuDays() throws SQLException
	{
		return getOrCreateDao(CafeteriaMenuDay.class);
	}

	public Dao<CafeteriaMenu, Integer> getCafeteriaMenus() throws SQLException
	{
		return getOrCreateDao(CafeteriaMenu.class);
	}

	public Dao<Cal, Integer> getCalendars() throws SQLException
	{
		return getOrCreateDao(Cal.class);
	}

	public Dao<DeliveryAddress, Long> getDeliveryAddresses() throws SQLException
	{
		return getOrCreateDao(DeliveryAddress.class);
	}

	public Dao<Directory, Integer> getDirectories() throws SQLException
	{
		return getOrCreateDao(Directory.class);
	}

	public Dao<DirectoryAccount, Integer> getDirectoryAccounts() throws SQLException
	{
		return getOrCreateDao(DirectoryAccount.class);
	}

	public Dao<CalendarEvent, String> getEvents() throws SQLException
	{
		return getOrCreateDao(CalendarEvent.class);
	}

	public Dao<ExternalApp, Integer> getExternalApps() throws SQLException
	{
		return getOrCreateDao(ExternalApp.class);
	}

	public Dao<Feed, Integer> getFeeds() throws SQLException
	{
		return getOrCreateDao(Feed.class);
	}

	public Dao<InboxMessage, Integer> getInboxMessages() throws SQLException
	{
		return getOrCreateDao(InboxMessage.class);
	}

	public Dao<Link, Integer> getLinks() throws SQLException
	{
		return getOrCreateDao(Link.class);
	}

	public Dao<MediaSource, Integer> getMediaSources() throws SQLException
	{
		return getOrCreateDao(MediaSource.class);
	}

	public Dao<Message, Integer> getMessages() throws SQLException
	{
		return getOrCreateDao(Message.class);
	}

	@SuppressWarnings("unchecked")
	public <K, V> Dao<K, V> getOrCreateDao(Class<K> table) throws SQLException
	{
		Dao<K, V> resultDao = null;
		if (!daoMap.containsKey(table)) {
			TableUtils.createTableIfNotExists(connectionSource, table);
			resultDao = getDao(table);
			daoMap.put(table, resultDao);
		}
		return resultDao != null ? resultDao : (Dao<K, V>) daoMap.get(table);
	}

	public Dao<Organization, Integer> getOrganizations() throws SQLException
	{
		return getOrCreateDao(Organization.class);
	}

	public Dao<RecipientGroup, String> getRecipientGroups() throws SQLException
	{
		return getOrCreateDao(RecipientGroup.class);
	}

	public Dao<RecipientPerson, String> getRecipientPersons() throws SQLException
	{
		return getOrCreateDao(RecipientPerson.class);
	}

	public Dao<RecipientParent, String> getRecipientParents() throws SQLException
	{
		return getOrCreateDao(RecipientParent.class);
	}

	public Dao<RecipientCourse, String> getRecipientCourses() throws SQLException
	{
		return getOrCreateDao(RecipientCourse.class);
	}

	public Dao<RecipientCourseMember, String> getRecipientCourseMembers() throws SQLException
	{
		return getOrCreateDao(RecipientCourseMember.class);
	}

	public Dao<Relationship, Integer> getRelationships() throws SQLException
	{
		return getOrCreateDao(Relationship.class);
	}

	public Dao<DistrictResource, Integer> getResources() throws SQLException
	{
		return getOrCreateDao(DistrictResource.class);
	}

	public Dao<StreamItem, String> getStreamItems() throws SQLException
	{
		return getOrCreateDao(StreamItem.class);
	}

	/**
	 * This method will only execute if the database doesn't exist.
	 */
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource)
	{
		// Each table is created separately, so one SQLException is logged and the remaining tables
		// are still created.
		PLLog.info(TAG, "Creating new database.");

		for (Class<?> baseTable : baseTables) {
			try {
				TableUtils.createTableIfNotExists(connectionSource, baseTable);
			} catch (SQLException e) {
				PLLog.printStackTrace(e);
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVer, int newVer)
	{
		// Each block below runs when the upgrade crosses its version, meaning oldVer < N <=
		// newVer. For example, going from 5 to 13 runs the blocks for 6 through 13 in ascending
		// order, so each step sees the schema left by the one before it.
		PLLog.info(TAG, String.format(Locale.US, "Upgrading database from version %d to %d.", oldVer, newVer));
		// Set when the version 3 step rebuilds Account from the current Account class; the later
		// Account ALTER TABLE steps are skipped in that case.
		boolean accountRecreated = false;

		// Any SQLException jumps straight to the catch block, so the remaining steps and
		// clearUpdatedTimes do not run for that upgrade.
		try {
			if (newVer >= 3 && oldVer < 3) {
				TableUtils.dropTable(connectionSource, Article.class, true);
				TableUtils.createTable(connectionSource, Article.class);

				TableUtils.dropTable(connectionSource, Account.class, true);
				TableUtils.createTable(connectionSource, Account.class);
				accountRecreated = true;
			}
			if (newVer >= 4 && oldVer < 4) {
				// DeliveryAddress
				TableUtils.dropTable(connectionSource, DeliveryAddress.class, true);
				TableUtils.createTable(connectionSource, DeliveryAddress.class);
			}
			if (newVer >= 5 && oldVer < 5) {
				// queryRaw is used to run DDL here. Each getter goes through getOrCreateDao, which
				// first creates the table if it does not exist.
				getEvents().queryRaw("ALTER TABLE CalendarEvent ADD COLUMN eventUrl TEXT");
			}
			if (newVer >= 6 && oldVer < 6) {
				getInboxMessages().queryRaw("ALTER TABLE InboxMessage ADD COLUMN attachments TEXT");
				getInboxMessages().queryRaw("UPDATE InboxMessage SET plainText = ''");

				if (!accountRecreated) {
					getAccounts().queryRaw("ALTER TABLE Account ADD COLUMN infoDict TEXT");
				}
			}
			if (newVer >= 7 && oldVer < 7) {
				getStreamItems().queryRaw("ALTER TABLE StreamItem ADD COLUMN cafeteriaMenuID INT");
			}
			if (newVer >= 8 && oldVer < 8) {
				// These statements name tables directly, so each name must match the table its
				// entity maps to.
				getCalendars().queryRaw("ALTER TABLE Calendar ADD COLUMN showDocuments INT");
				getMessages().queryRaw("ALTER TABLE Message ADD COLUMN draft INT");
				getMessages().queryRaw("ALTER TABLE Message ADD COLUMN canCopy INT");
				getMessages().queryRaw("ALTER TABLE Message ADD COLUMN canEdit INT");
			}
			if (newVer >= 9 && oldVer < 9) {
				getInboxMessages().queryRaw("ALTER TABLE InboxMessage ADD COLUMN regardingInitials TEXT");
				getInboxMessages().queryRaw("ALTER TABLE InboxMessage ADD COLUMN orgThumbnailUrl TEXT");
				getInboxMessages().queryRaw("ALTER TABLE InboxMessage ADD COLUMN regardingPictureUrl TEXT");
			}
			if (newVer >= 10 && oldVer < 10) {
				if (!accountRecreated) {
					getAccounts().queryRaw("ALTER TABLE Account ADD COLUMN uploadedStudentInfoStr TEXT");
				}
			}
			if (newVer >= 11 && oldVer < 11) {
				getInboxMessages().queryRaw("ALTER TABLE InboxMessage ADD COLUMN orgName TEXT");
			}
			if (newVer >= 12 && oldVer < 12) {
				// Unlike createTableIfNotExists, createTable throws if the table already exists,
				// and that would end the upgrade at this step.
				TableUtils.createTable(connectionSource, RecipientPerson.class);
				TableUtils.createTable(connectionSource, RecipientParent.class);
				TableUtils.createTable(connectionSource, RecipientCourse.class);
				TableUtils.createTable(connectionSource, RecipientCourseMember.class);
			}
			if (newVer >= 13 && oldVer < 13) {
				// Article is dropped a second time here, so all stored articles are discarded and
				// the table is rebuilt from the current class.
				TableUtils.dropTable(connectionSource, Article.class, true);
				TableUtils.createTable(connectionSource, Article.class);
			}
			// When we update, always re-download everything.
			PLUtil.clearUpdatedTimes();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the whole database file, whereas clearDB only removes rows.
	 */
	public static void ClearDatabase()
	{
		PLApplication.getContext().deleteDatabase(DB_NAME);
	}

	/**
	 * Must be paired with an endTransaction call on the same Data instance.
	 */
	public static void beginTransaction(Data db)
	{
		db.getWritableDatabase().beginTransaction();
	}

	public static void endTransaction(Data db)
	{
		endTransaction(db, true);
	}

	public static void endTransaction(Data db, boolean setTransactionSuccessful)
	{
		// Passing false skips setTransactionSuccessful, so endTransaction rolls back every change
		// made since beginTransaction.
		if (setTransactionSuccessful) {
			db.getWritableDatabase().setTransactionSuccessful();
		}
		db.getWritableDatabase().endTransaction();
	}

	public static void insertToDB(String table, ContentValues values, Data db)
	{
		// With CONFLICT_REPLACE, an existing row that clashes on a unique or primary key is
		// deleted and the new row is inserted in its place.
		db.getWritableDatabase().insertWithOnConflict(table, "", values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static void insertToDB(String table, ContentValues values)
	{
		// Each getHelper call must be matched by exactly one releaseHelper, which this wrapper
		// does around the single insert.
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		insertToDB(table, values, db);
		OpenHelperManager.releaseHelper();
	}

	public static void insertToDBIgnore(String table, ContentValues values, Data db)
	{
		// With CONFLICT_IGNORE, a clashing insert leaves the existing row unchanged.
		db.getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public static void insertToDBIgnore(String table, ContentValues values)
	{
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		insertToDBIgnore(table, values, db);
		OpenHelperManager.releaseHelper();
	}

	public static void processOrgAnonInfo(JSONObject dict)
	{
		// A null dictionary changes no settings and does not record an update time.
		if (dict == null) {
			return;
		}

		JSONArray thirdPartyLoginOptions = dict.optJSONArray("thirdPartyLoginOptions");
		// The login flags are rewritten only when the array is present; when the key is absent,
		// the earlier Facebook and Google settings stay. For example, ["Google"] stores Facebook
		// false and Google true.
		if (thirdPartyLoginOptions != null) {
			boolean facebookEnabled = false;
			boolean googleEnabled = false;

			for (int i = 0; i < thirdPartyLoginOptions.length(); i++) {
				String option = thirdPartyLoginOptions.optString(i);
				if ("Facebook".equals(option)) {
					facebookEnabled = true;
				} else if ("Google".equals(option)) {
					googleEnabled = true;
				}
			}

			SettingsManager.setBoolean(Setting.FacebookLogin, facebookEnabled);
			SettingsManager.setBoolean(Setting.GoogleLogin, googleEnabled);
		}
		SettingsManager.setString(Setting.LoginHelpText, dict.optString("loginHelpText"));
		// optBoolean returns false for a missing key, so each absent flag is stored as false
		// rather than left as it was.
		SettingsManager.setBoolean(Setting.HasEula, dict.optBoolean("hasEula"));
		SettingsManager.setBoolean(Setting.ShowForgotPassword, dict.optBoolean("showForgotPassword"));
		SettingsManager.setBoolean(Setting.LoginEnabled, dict.optBoolean("communityAppLoginEnabled"));
		SettingsManager.setBoolean(Setting.CommunityAppRequireLogin, dict.optBoolean("communityAppRequireLogin"));
		SettingsManager.setBoolean(Setting.PublicInfoEnabled, dict.optBoolean("communityAppPublicInfoEnabled"));
		SettingsManager.setString(Setting.Market, dict.optString("market"));

		// When orgLabel fails validateString, both the singular and plural labels are deleted
		// instead of keeping their old values.
		if (PLUtil.validateString(dict.optString("orgLabel"))) {
			SettingsManager.setString(Setting.OrgLabel, dict.optString("orgLabel"));
			SettingsManager.setString(Setting.OrgLabelPlural, dict.optString("orgLabelPlural"));
		} else {
			SettingsManager.delete(Setting.OrgLabel);
			SettingsManager.delete(Setting.OrgLabelPlural);
		}

		SettingsManager.setBoolean(Setting.AdminAppAutoLogout, dict.optBoolean("adminAppAutoLogout"));

		// The null default makes a missing key fail validation. The name is applied only when it
		// is valid and is not "ParentLink"; otherwise the current name is kept.
		String orgName = dict.optString("orgName", null);
		if (PLUtil.validateString(orgName) && !"ParentLink".equals(orgName)) {
			PLUtil.setOrgName(orgName);
		}

		SettingsManager.setBoolean(Setting.SamlEnabledAdmin, dict.optBoolean("samlEnabledAdmin"));
		SettingsManager.setBoolean(Setting.SamlEnabledCommunity, dict.optBoolean("samlEnabledCommunity"));
		SettingsManager.setString(Setting.SamlSsoLabel, dict.optString("samlSsoLabel"));

		// Records that SCHOOL_INFO has just been refreshed.
		PLUtil.setUpdatedTime(PLUtil.Resource.SCHOOL_INFO);
	}

	public static Cursor rawQuery(String query, Data db)
	{
		// The caller owns the returned Cursor and must close it.
		return db.getWritableDatabase().rawQuery(query, null);
	}

	public static void removeFromDB(String table, String whereClause, Data db)
	{
		db.getWritableDatabase().delete(table, whereClause, null);
	}

	public static void resetDatabaseOnUpgrade()
	{
		new UpgradeManager().upgrade();
	}

	/**
	 * Used to search local database for something
	 *
	 * @return Cursor object containing results of search
	 */
	public static Cursor selectFromDB(String sql, Data db)
	{
		// Runs the SQL with no bind arguments, so any values have to be written into the string;
		// the caller closes the returned Cursor.
		return db.getReadableDatabase().rawQuery(sql, null);
	}

	/**
	 * Used to search local database for something
	 *
	 * @return Cursor object containing results of search
	 */
	public static Cursor selectFromDB(String sql)
	{
		Cursor resultCursor;
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		resultCursor = selectFromDB(sql, db);
		OpenHelperManager.releaseHelper();

		return resultCursor;
	}

	public static void updateInDB(String table, ContentValues values, String where, Data db)
	{
		// The where clause takes no bind arguments. With CONFLICT_REPLACE, an update that would
		// break a unique constraint removes the conflicting row.
		db.getWritableDatabase().updateWithOnConflict(table, values, where, null, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static void updateInDB(String table, ContentValues values, String where)
	{
		// Borrows a helper for this single update and releases it straight afterwards.
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		updateInDB(table, values, where, db);
		OpenHelperManager.releaseHelper();
	}
}
