/*
 * Syncs server calendars, feeds and inbox messages into local ORMLite tables. Each operation has
 * an overload that runs its own database block and swallows SQLException, plus an overload that
 * reuses a caller's Data. Calendar and feed syncs run only when stale: they upsert the returned
 * rows, delete local rows of the same type the server left out, then record the update time.
 * Interrupted or failed requests are skipped silently, so the resource stays stale and a later
 * call retries.
 */
package com.melnofen.community.fsusd;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.InboxMessage;
import net.dorrilin.common.util.ApiJsonArrayRequest;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityDataUtil {
	public static void fetchAllCalendars() {
		try {
			fetchAllCalendars(null);
		} catch(SQLException ignored) {
		}
	}

	/**
	 * Native and web calendars are checked for staleness separately, so either one may refresh
	 * alone.
	 */
	public static void fetchAllCalendars(Data dbData) throws SQLException {
		DatabaseUtil.DatabaseBlock<Object> transaction = new DatabaseUtil.DatabaseBlock<Object>() {
			@Override
			public Object databaseTransaction(Data data) throws SQLException {
				Dao<Cal, Integer> calendarDao = data.getCalendars();

				if(PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.CALENDARS, "native")) {
					List<Integer> nativeCalendarIDs = new ArrayList<Integer>();
					ApiJsonArrayRequest request = Api.CalendarsGetAllNative(new VolleyFuture<JSONArray>());
					try {
						JSONArray result = request.get();

						for(int i = 0; i < result.length(); ++i) {
							JSONObject json = result.optJSONObject(i);
							// An existing row is updated in place; otherwise a new one is built
							// from the JSON, and entries for which fromJSON returns null are
							// skipped.
							Cal cal = calendarDao.queryForId(json.optInt("calendarID"));
							if (cal != null) {
								cal.updateFromJSON(json);
								cal.update(calendarDao);
								nativeCalendarIDs.add(cal.getId());
							}
							else {
								cal = Cal.fromJSON(json);
								if (cal != null) {
									cal.insert(calendarDao);
									nativeCalendarIDs.add(cal.getId());
								}
							}
						}

						DeleteBuilder<Cal, Integer> builder = calendarDao.deleteBuilder();
						// Only ids from this response survive. For example, if local NATIVE ids
						// are 1, 2 and 3 and the server returns 1 and 3, row 2 is deleted.
						builder.where().eq("type", "NATIVE").and().notIn("_id", nativeCalendarIDs);
						PreparedDelete<Cal> preparedDelete = builder.prepare();
						int deleted = calendarDao.delete(preparedDelete);
						PLLog.debug("Delete " + deleted + " native calendars.");

						// The time is recorded only after the upserts and the delete succeed, so
						// an exception before this point leaves calendars stale.
						PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.CALENDARS, "native");
					}
					catch(InterruptedException | ExecutionException ignored) {
					}
				}

				if(PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.CALENDARS, "web")) {
					List<Integer> webCalendarIDs = new ArrayList<Integer>();
					ApiJsonArrayRequest request = Api.CalendarsGetAllWeb(new VolleyFuture<JSONArray>());
					try {
						JSONArray result = request.get();
						for(int i = 0; i < result.length(); ++i) {
							JSONObject json = result.optJSONObject(i);
							Cal cal = Cal.fromJSON(json);
							if(cal != null) {
								// Web calendars skip the lookup and upsert the object built from
								// the JSON directly.
								cal.insertOrUpdate(calendarDao);
								webCalendarIDs.add(cal.getId());
							}
						}

						DeleteBuilder<Cal, Integer> builder = calendarDao.deleteBuilder();
						builder.where().eq("type", "WEB").and().notIn("_id", webCalendarIDs);
						PreparedDelete<Cal> preparedDelete = builder.prepare();
						int deleted = calendarDao.delete(preparedDelete);
						PLLog.debug("Deleted " + deleted + " web calendars.");

						PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.CALENDARS, "web");
					} catch(InterruptedException | ExecutionException ignored) {
					}
				}

				return null;
			}
		};

		// With null Data a new transaction runs; otherwise the block runs directly inside the
		// caller's transaction.
		if(dbData == null) {
			DatabaseUtil.executeTransactionBlock(transaction);
		}
		else {
			transaction.databaseTransaction(dbData);
		}
	}

	public static void fetchAllFeeds(String type) {
		try {
			fetchAllFeeds(type, null);
		} catch(SQLException ignored) {
		}
	}

	public static void fetchAllFeeds(String type, Data dbData) throws SQLException {
		// The check comes before the request, so fresh feeds cost no network call.
		if(!net.dorrilin.common.PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.FEEDS, type)) {
			return;
		}

		try {
			// The request finishes before the transaction starts, so no database transaction is
			// held open while waiting on the network.
			final JSONArray feeds = Api.FeedsGet(type, new VolleyFuture<JSONArray>()).get();
			DatabaseUtil.DatabaseBlock<Object> transaction = new DatabaseUtil.DatabaseBlock<Object>() {
				@Override
				public Object databaseTransaction(Data data) throws SQLException {
					Dao<Feed, Integer> feedDao = data.getFeeds();
					Set<Integer> insertedIDs = new HashSet<Integer>();

					for(int i = 0; i < feeds.length(); ++i) {
						Feed feed = Feed.fromJSON(feeds.optJSONObject(i));
						if(feed != null) {
							feedDao.createOrUpdate(feed);
							insertedIDs.add(feed.getId());
						}
					}

					DeleteBuilder<Feed, Integer> builder = feedDao.deleteBuilder();
					// The type is upper-cased to match the type column, while the staleness key
					// and the log use it as given.
					builder.where().eq("type", type.toUpperCase()).and().notIn("_id", insertedIDs);
					int deleted = builder.delete();
					PLLog.debug(String.format(Locale.US, "Deleted %d %s feeds not returned by the server.", deleted, type));

					PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEEDS, type);
					return null;
				}
			};

			if(dbData == null) {
				DatabaseUtil.executeTransactionBlock(transaction);
			}
			else {
				transaction.databaseTransaction(dbData);
			}
		} catch(InterruptedException | ExecutionException ignore) {
		}
	}

	public static void insertInboxMessage(JSONObject msg) {
		try {
			insertInboxMessage(msg, null);
		} catch(SQLException ignored) {
		}
	}

	public static void insertInboxMessage(final JSONObject msg, Data dbData) throws SQLException {
		DatabaseUtil.DatabaseBlock<Object> transaction = new DatabaseUtil.DatabaseBlock<Object>() {
			@Override
			public Object databaseTransaction(Data data) throws SQLException {
				Dao<InboxMessage, Integer> inboxDao = data.getInboxMessages();
				// optInt gives 0 when "messageID" is absent; the message is then updated or
				// created under that id.
				int messageID = msg.optInt("messageID");
				InboxMessage message = inboxDao.queryForId(messageID);
				if(message != null) {
					InboxMessage.updateFromJson(message, msg);
					inboxDao.update(message);
				}
				else {
					inboxDao.create(InboxMessage.fromJSON(msg));
				}
				return null;
			}
		};

		if(dbData == null) {
			// Unlike the calendar and feed syncs, the null-Data path here goes through
			// DatabaseUtil.executeBlock.
			DatabaseUtil.executeBlock(transaction);
		}
		else {
			transaction.databaseTransaction(dbData);
		}
	}
}
