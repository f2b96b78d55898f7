/*
 * Shows calendar events either as a paged month grid with a list for the chosen day, or as one
 * scrolling agenda list; when personal events are enabled, a personal list replaces the month
 * grid. Month pages are addressed by index from a fixed start three months before the current
 * month, and a shared status array records each month as not loaded, loading or loaded. Each load
 * runs as a background task: it fetches a month range from the server, reconciles it into the
 * local database, queries events for the selected calendars and merges them into a date-keyed map
 * that the month views and the agenda adapter both read. Paging to an unloaded month, scrolling
 * near the list end and calendar-change broadcasts all go through loadEvents. Once every month is
 * loaded, stored events that end before the first month are deleted.
 */
package com.melnofen.community.fsusd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.innovattic.font.TypefaceManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.Where;
import com.viewpagerindicator.TitlePageIndicator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.CalendarEventDetail;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.CalendarMonthView;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public class Calendar extends PLActivity implements CalendarMonthView.CalendarMonthViewDelegate,
		CalendarMonthView.CalendarMonthViewDataSource, ViewPager.OnPageChangeListener, AbsListView.OnScrollListener,
		CalendarEventListAdapter.CalendarScrollObserver {
	/**
	 * Row kinds for the event lists. The view holder uses the kind to decide which child views to
	 * look up, and both header kinds count as headers.
	 */
	public static enum CalendarEventRowType {
		HEADER, HEADER_TODAY, LOADING, EVENT
	}

	/**
	 * Factory helpers that tag a payload with its row kind. The loading row has no payload of its
	 * own, so it wraps an empty string.
	 */
	public abstract static class CalendarEventRow {
		public static RecyclerViewRow<CalendarEventRowType> todayHeaderRow(Object data) {
			return RecyclerViewRow.wrap(CalendarEventRowType.HEADER_TODAY, data);
		}

		public static RecyclerViewRow<CalendarEventRowType> headerRow(Object data) {
			return RecyclerViewRow.wrap(CalendarEventRowType.HEADER, data);
		}

		public static RecyclerViewRow<CalendarEventRowType> loadingRow() {
			return RecyclerViewRow.wrap(CalendarEventRowType.LOADING, "");
		}

		public static RecyclerViewRow<CalendarEventRowType> eventRow(CalendarEvent event) {
			return RecyclerViewRow.wrap(CalendarEventRowType.EVENT, event);
		}
	}

	/**
	 * Load states kept in mLoadedMonthsList. A new int array starts every month at NOT_LOADED,
	 * because Java sets int elements to zero.
	 */
	private static final int NOT_LOADED = 0, LOADING = 1, LOADED = 2;
	/**
	 * There are 16 pages with the current month at index 3. Indexes 0 to 2 are the three past
	 * months and 4 to 15 are the twelve months ahead.
	 */
	private static final int CUR_MONTH_INDEX = 3, MONTH_COUNT = 16;

	private boolean mListShown = false;
	/**
	 * mEventsLoading is true while any month is LOADING. mDoneLoading turns true once all months
	 * are LOADED, and after that the scroll-driven loads stop.
	 */
	private boolean mEventsLoading = false;
	private boolean mDoneLoading = false;
	private boolean myEventsEnabled = false;

	private ViewSwitcher mViewSwitcher, mListViewSwitcher, mMonthViewSwitcher, mMonthLoadingViewSwitcher, mMonthEventListViewSwitcher;
	private ListRecyclerView mEventList, mDayEvents;
	private ViewPager mMonthViewPager;
	private MonthPagerAdapter mMonthPagerAdapter;

	private String mCategory = "";
	private String mTitle = "";
	private LocalDate mCurrentDay = LocalDate.now();

	/**
	 * Events keyed by local date and filled through populateEventMap. The month views ask it
	 * whether a day has events, and it is also the agenda adapter's event map, so clearing it
	 * empties both.
	 */
	private TreeMap<LocalDate, List<CalendarEvent>> mDateMap = new TreeMap<LocalDate, List<CalendarEvent>>();
	private TreeMap<LocalDate, List<CalendarEvent>> mMyEventsDateMap = new TreeMap<LocalDate, List<CalendarEvent>>();

	/**
	 * First day of the month three months back. Page position p shows mStart plus p months, so
	 * page 3 is the current month.
	 */
	private LocalDate mStart = LocalDate.now().withDayOfMonth(1).minusMonths(CUR_MONTH_INDEX);
	/**
	 * Calendar IDs that filter the event query. updateEmptyListText sets this from settings, and
	 * it is never null once that method has run.
	 */
	private Set<Integer> mSelectedCalendars;
	private CalendarEventListAdapter mCompleteEventListAdapter, mMyEventsListAdapter;
	private CalendarsChangedReceiver mReceiver = new CalendarsChangedReceiver();
	private MyEventsChangedReceiver mMyEventsReceiver = new MyEventsChangedReceiver();
	/**
	 * Every LoadEvents task started so far, kept so they can be cancelled on destroy, on the
	 * switch to web calendars and on calendar changes.
	 */
	private ArrayList<LoadEvents> mLoadEventsTaskList = new ArrayList<LoadEvents>();
	private CleanupEventsTask mCleanupEventsTask;
	/**
	 * Load state per page index: one of NOT_LOADED, LOADING or LOADED.
	 */
	private int[] mLoadedMonthsList = new int[MONTH_COUNT];

	/**
	 * Each LoadEvents task writes this from its background thread with the server's map of
	 * calendar ID to valid event instance IDs.
	 */
	private JSONObject validEvents;

	/**
	 * Called as the agenda adapter shows a row. When a row within 10 of the last one appears and
	 * no load is running, it asks the adapter to keep its scroll position and loads the next
	 * unloaded months. For example, with maxIndex 50, any index of 40 or more triggers a load.
	 */
	public void calendarEventListWillDisplayItem(CalendarEventListAdapter list, int index, int maxIndex) {
		if (list == mCompleteEventListAdapter && !mDoneLoading && !mEventsLoading) {
			if (index >= maxIndex - 10) {
				mCompleteEventListAdapter.restoreScrollPosition = true;
				loadEvents(-1);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This flag picks the layout and decides whether the month pager or the personal list
		// exists. Every later use of a month-view field checks it first.
		myEventsEnabled = SettingsManager.getBoolean(Setting.MyEventsEnabled, false);
		setContentView(myEventsEnabled ? R.layout.calendar_my_events : R.layout.calendar);

		mCategory = getIntent().getExtras().containsKey("calendarCategory") ? getIntent().getExtras().getString("calendarCategory") : "";
		mTitle = getIntent().getExtras().containsKey("title") ? getIntent().getExtras().getString("title") : "";
		// Remembers per category whether the list or the month view was last shown; onDestroy
		// writes the value back.
		mListShown = SettingsManager.getBooleanV(Setting.CalendarNativeListViewV, mCategory, myEventsEnabled);

		analyticsSendView();

		mViewSwitcher = (ViewSwitcher) findViewById(R.id.native_calendar_view);
		mListViewSwitcher = (ViewSwitcher) findViewById(R.id.list_view_switcher);

		// Child 1 is the agenda list; child 0 is the month grid or the personal list.
		mViewSwitcher.setDisplayedChild(mListShown ? 1 : 0);
		if (myEventsEnabled) {
			mMyEventsListAdapter = new CalendarEventListAdapter(this);
			mMyEventsListAdapter.eventMap = mMyEventsDateMap;
			ListRecyclerView myList = (ListRecyclerView) findViewById(R.id.my_events);
			myList.setAdapter(mMyEventsListAdapter);
			myList.setOnItemSelectedListener(new EventClickListener());
			myList.setEmptyView(findViewById(R.id.myEventsEmpty));
			initMyEvents();
			// Personal events are read from the local database only, so a change broadcast just
			// rebuilds their map.
			PLUtil.registerReceiver(mMyEventsReceiver, "BROADCAST_MY_EVENTS_CHANGED");
		} else {
			TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.tabs);
			indicator.setTypeface(TypefaceManager.getInstance().getTypeface("opensans"));
			mMonthPagerAdapter = new MonthPagerAdapter();
			mMonthViewPager = (ViewPager) findViewById(R.id.pager);
			mMonthViewPager.setAdapter(mMonthPagerAdapter);
			indicator.setViewPager(mMonthViewPager);
			indicator.setOnPageChangeListener(this);

			mMonthViewSwitcher = (ViewSwitcher) findViewById(R.id.month_view_switcher);
			mMonthLoadingViewSwitcher = (ViewSwitcher) findViewById(R.id.month_loading_empty_view_switcher);
			mMonthEventListViewSwitcher = (ViewSwitcher) findViewById(R.id.month_event_list_view_switcher);
			mDayEvents = (ListRecyclerView) findViewById(R.id.day_events);
			mDayEvents.setOnItemSelectedListener(new EventClickListener());
		}

		mCompleteEventListAdapter = new CalendarEventListAdapter(this);
		mCompleteEventListAdapter.eventMap = mDateMap;
		mCompleteEventListAdapter.scrollObserver = this;
		mEventList = (ListRecyclerView) findViewById(R.id.all_events);
		mEventList.setAdapter(mCompleteEventListAdapter);
		mEventList.setOnItemSelectedListener(new EventClickListener());
		mEventList.setEmptyView(findViewById(R.id.listEmpty));
		mCompleteEventListAdapter.listView = mEventList;

		// Must run before any load, because it sets mSelectedCalendars, which both the event query
		// and the calendars-loaded callback read.
		updateEmptyListText();
		PLUtil.registerReceiver(mReceiver, "BROADCAST_CALENDAR_CHANGED");
		// move to today on load of monthly view if present
		if (!myEventsEnabled)
			mMonthViewPager.setCurrentItem(CUR_MONTH_INDEX);

		// The callback is registered under the tag "Calendar"; onDestroy and the switch to web
		// calendars cancel it by that tag.
		Cal.loadCalendarsWithCompletion("Calendar", new Cal.CalendarsLoadedCallback() {
			public void calendarsLoaded(List<Cal> calendars) {
				// loading the calendars selects the new ones of the district and my schools: reload with them
				if (!mSelectedCalendars.equals(SettingsManager.getIntegerSetV(Setting.CalendarsSelectedNativeV, mCategory)))
					mReceiver.onReceive(Calendar.this, new Intent("BROADCAST_CALENDAR_CHANGED"));
				else
					loadEvents(CUR_MONTH_INDEX);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		action_menu = menu;
		// The switch item is labelled with the view it would switch to, and onOptionsItemSelected
		// relabels it after each toggle.
		if (myEventsEnabled)
			menu.add(0, R.id.ab_switch, 0, mListShown ? R.string.My_events : R.string.All_events).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		else {
			menu.add(0, R.id.today, 0, R.string.today).setIcon(R.drawable.ic_menu_today)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			menu.add(0, R.id.ab_switch, 0, mListShown ? R.string.month : R.string.list)
					.setIcon(mListShown ? R.drawable.ic_menu_calendar : R.drawable.ic_menu_agenda)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		menu.add(0, R.id.ab_settings, 0, R.string.Settings).setIcon(R.drawable.ic_menu_preferences)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// The web-calendar switch appears only when that setting is on for this category. An empty
		// category means the plain calendar, and any other value means menus.
		if (SettingsManager.getBooleanV(Setting.WebCalendarsV, mCategory, false))
			menu.add(0, R.id.ab_switch_calendars, 0,
					"".equals(mCategory) ? R.string.switch_to_web_calendars : R.string.switch_to_web_menus)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.ab_settings:
			Intent intent = new Intent(this, SourceSelection.class);
			// Opens source selection limited to calendar sources for the empty category, and to
			// cafeteria sources otherwise.
			intent.putStringArrayListExtra(
					"types",
					PLUtil.enumNames(new SourceSelection.SourceType[] { ("".equals(mCategory)) ? SourceSelection.SourceType.CALENDAR
							: SourceSelection.SourceType.CAFETERIA }));
			intent.putExtra("title", getString(R.string.Setup_placeholder, getTitle()));
			intent.putExtra("logo", R.drawable.ic_calendar);
			startActivityForResult(intent, 0);
			return true;
		// Leaving for the web calendar stops calendar loading, records that the native view is no
		// longer this category's default, cancels running loads and cleanup, then starts the web
		// view and finishes this activity.
		case R.id.ab_switch_calendars:
			Cal.cancelCalendarsLoadedCallback("Calendar");
			Cal.stopCalendarLoading();
			SettingsManager.setBooleanV(Setting.CalendarDefaultViewNativeV, mCategory, false);
			if (mLoadEventsTaskList != null) {
				for (LoadEvents task : mLoadEventsTaskList) {
					if (task != null) {
						task.cancel(true);
					}
				}
			}
			if (mCleanupEventsTask != null)
				mCleanupEventsTask.cancel(false);
			intent = new Intent(this, CalendarWeb.class);
			intent.putExtra("calendarCategory", mCategory);
			intent.putExtra("title", mTitle);
			startActivity(intent);
			finish();
			return true;
		case R.id.ab_switch:
			// Flips between list and month (or personal) view, reports the new view to analytics
			// and relabels the switch item to name the other view.
			mListShown = !mListShown;
			mViewSwitcher.setDisplayedChild(mListShown ? 1 : 0);
			analyticsSendView();
			if (myEventsEnabled) {
				action_menu.findItem(R.id.ab_switch).setTitle(mListShown ? R.string.My_events : R.string.All_events);
			} else {
				action_menu.findItem(R.id.ab_switch).setTitle(mListShown ? R.string.month : R.string.list);
				action_menu.findItem(R.id.ab_switch).setIcon(mListShown ? R.drawable.ic_menu_calendar : R.drawable.ic_menu_agenda);
			}
			return true;

		case R.id.today:
			selectToday();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPostResume() {
		if (!myEventsEnabled)
			mMonthViewPager.setCurrentItem(mMonthViewPager.getCurrentItem());
		super.onPostResume();
	}

	@Override
	protected void onDestroy() {
		// Follows the same teardown as the switch to web calendars. It also unregisters both
		// receivers, saves the list or month choice and detaches every live month view from locale
		// updates.
		Cal.cancelCalendarsLoadedCallback("Calendar");
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.unregisterReceiver(mReceiver);
		if (mMyEventsReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mMyEventsReceiver);
		SettingsManager.setBooleanV(Setting.CalendarNativeListViewV, mCategory, mListShown);
		if (mLoadEventsTaskList != null) {
			for (LoadEvents task : mLoadEventsTaskList) {
				if (task != null) {
					task.cancel(true);
				}
			}
		}
		if (mCleanupEventsTask != null)
			mCleanupEventsTask.cancel(false);
		if (mMonthPagerAdapter != null) {
			for (CalendarMonthView view : mMonthPagerAdapter.views.values()) {
				view.unregisterLocaleChanged(this);
			}
		}
		super.onDestroy();
	}

	private void analyticsSendView() {
		PLUtil.analyticsSendView("Calendar - " + (mListShown ? "List" : "Month"));
	}

	/**
	 * Clears and refills the personal events map from the database, then refreshes its adapter. A
	 * null result leaves the map empty.
	 */
	private void initMyEvents() {
		mMyEventsDateMap.clear();
		List<CalendarEvent> events = DatabaseUtil.getCalendarEvents(CalendarEvent.getMyEvents());
		if (events != null)
			for (CalendarEvent event : events) {
				event.populateEventMap(mMyEventsDateMap);
			}
		mMyEventsListAdapter.update();
	}

	/**
	 * Data-source callback for the month grid. A date counts only if its list exists and is not
	 * empty.
	 */
	public boolean dateHasEvents(LocalDate date) {
		return mDateMap.get(date) != null && !mDateMap.get(date).isEmpty();
	}

	/**
	 * Delegate callback when a day is chosen. A date outside the shown month pages one step toward
	 * it, and onPageSelected then selects mCurrentDay, which already holds that date. A date
	 * inside the month rebuilds the day list and shows the empty label when the day has no rows.
	 */
	public void dateSelected(LocalDate date) {
		mCurrentDay = date;
		LocalDate curDate = mMonthPagerAdapter.getCurrentMonth();
		if (date.isBefore(curDate)) {
			mMonthViewPager.setCurrentItem(mMonthViewPager.getCurrentItem() - 1, true);
		} else if (date.isAfter(curDate.dayOfMonth().withMaximumValue())) {
			mMonthViewPager.setCurrentItem(mMonthViewPager.getCurrentItem() + 1, true);
		} else {
			mDayEvents.setAdapter(new DailyEventListAdapter(date));
			findViewById(R.id.dayEmpty).setVisibility(mDayEvents.getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE);

		}
	}

	/**
	 * Pager callback, also called directly after loads and calendar changes. An unloaded month
	 * shows the loading child and starts its load. A loaded month clamps the kept day number to
	 * the month's length and selects it, so the same day carries across pages; for example, the
	 * 31st becomes the 30th in a 30-day month.
	 */
	public void onPageSelected(int position) {
		LocalDate date = mMonthPagerAdapter.getCurrentMonth();

		if (mLoadedMonthsList[position] == NOT_LOADED) {
			mMonthEventListViewSwitcher.setDisplayedChild(0);
			loadEvents(position);
		} else {
			CalendarMonthView view = mMonthPagerAdapter.views.get(position);
			// Falls back to the pager child when the adapter map has no view for this position.
			if (view == null)
				view = (CalendarMonthView) mMonthViewPager.getChildAt(position);
			if (view != null) {
				if (mLoadedMonthsList[position] == LOADED) {
					mMonthEventListViewSwitcher.setDisplayedChild(1);
					date = date.withDayOfMonth(Math.min(mCurrentDay.getDayOfMonth(), date.dayOfMonth().getMaximumValue()));
					mCurrentDay = date;
					view.setMonth(mCurrentDay.dayOfMonth().withMinimumValue());
					view.setSelectedDate(mCurrentDay);
					dateSelected(mCurrentDay);
				} else
					mMonthEventListViewSwitcher.setDisplayedChild(0);
			}
		}
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Same near-end rule as calendarEventListWillDisplayItem, using the last visible item. It is
	 * ignored while the month view is shown.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (!mListShown || totalItemCount == 0 || mDoneLoading || mEventsLoading)
			return;
		if (firstVisibleItem + visibleItemCount >= totalItemCount - 10) {
			mCompleteEventListAdapter.restoreScrollPosition = true;
			loadEvents(-1);
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	private void loadEvents(int monthIndex) {
		// An explicit month loads only once, while -1 skips this check and picks the months
		// itself. A month already LOADING or LOADED returns here, which is what prevents duplicate
		// requests.
		if (monthIndex != -1 && mLoadedMonthsList[monthIndex] != NOT_LOADED)
			return;
		ArrayList<Integer> monthIndexes = new ArrayList<Integer>();
		// A request for the current month also brings in the three months before it and the one
		// after, indexes 0 to 4, in one server call.
		if (monthIndex == CUR_MONTH_INDEX) {
			monthIndexes.add(0);
			monthIndexes.add(1);
			monthIndexes.add(2);
			monthIndexes.add(3);
			monthIndexes.add(4);
		} else if (monthIndex == -1 && !mEventsLoading) {
			// load the first unloaded month and the one after it
			for (int i = 0; i < MONTH_COUNT; i++) {
				// For example, with months 0 to 4 loaded, index 5 is found and indexes 5 and 6 are
				// queued. When index 15 is the first unloaded month, only it is queued.
				if (mLoadedMonthsList[i] == NOT_LOADED) {
					monthIndexes.add(i);
					if (++i < MONTH_COUNT)
						monthIndexes.add(i);
					break;
				}
			}
		} else
			monthIndexes.add(monthIndex);

		// No task starts when the search finds no unloaded month.
		if (monthIndexes.size() > 0) {
			for (int mon : monthIndexes) {
				// Marking the months LOADING before the task runs makes later requests for them
				// return at the guard above.
				mLoadedMonthsList[mon] = LOADING;
			}
			mEventsLoading = true;
			LoadEvents load = new LoadEvents(monthIndexes);
			mLoadEventsTaskList.add(load);
			PLUtil.executeSerialAsyncTask(load, new Void[0]);
		}
	}

	/**
	 * Creates a month view for each page on demand and keeps the live ones by position, so load
	 * results and selectToday can reach them.
	 */
	private class MonthPagerAdapter extends PagerAdapter {

		public MonthPagerAdapter() {
		}

		private Map<Integer, CalendarMonthView> views = new HashMap<Integer, CalendarMonthView>();

		public String getPageTitle(int position) {
			// Page titles use the default locale's full month name and year.
			return (mStart.plusMonths(position).toString("MMMM yyyy", Locale.getDefault()));
		}

		public Object instantiateItem(ViewGroup collection, int position) {
			LocalDate date = mStart.plusMonths(position);
			CalendarMonthView view = new CalendarMonthView(Calendar.this, date);
			view.setDataSource(Calendar.this);
			view.setDelegate(Calendar.this);
			view.registerLocaleChanged(Calendar.this);
			views.put(position, view);
			collection.addView(view);
			// Each created page requests its own month, and the guard in loadEvents ignores months
			// that are already loading or loaded.
			loadEvents(position);
			return view;
		}

		/**
		 * Removes the view from the map and from locale updates, so destroyed pages are not
		 * updated later.
		 */
		public void destroyItem(ViewGroup collection, int position, Object view) {
			CalendarMonthView cal = (CalendarMonthView) view;
			cal.unregisterLocaleChanged(Calendar.this);
			views.remove(position);
			collection.removeView(cal);
		}

		public int getCount() {
			return MONTH_COUNT;
		}

		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public LocalDate getCurrentMonth() {
			return mStart.plusMonths(mMonthViewPager.getCurrentItem());
		}
	}

	/**
	 * Background load for a set of page indexes: one server request for those months, a database
	 * transaction that reconciles the results, then a query whose rows onPostExecute merges into
	 * mDateMap.
	 */
	private class LoadEvents extends AsyncTask<Void, Void, List<CalendarEvent>> {
		private ArrayList<Integer> mMonthIndexesToLoad = new ArrayList<Integer>();
		/**
		 * Caches calendar rows by ID for the life of this task, so each calendar is read from the
		 * database once however many events use it.
		 */
		private SparseArray<Cal> cachedCalendars = new SparseArray<Cal>();

		public LoadEvents(ArrayList<Integer> monthIndexesToLoad) {
			super();
			mMonthIndexesToLoad = monthIndexesToLoad;
		}

		protected List<CalendarEvent> doInBackground(Void... params) {
			return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<List<CalendarEvent>>() {

				public List<CalendarEvent> databaseTransaction(Data data) throws SQLException {
					Dao<CalendarEvent, String> dao = data.getEvents();
					Dao<Cal, Integer> cDao = data.getCalendars();

					ArrayList<LocalDate> monthDates = new ArrayList<LocalDate>();
					LocalDate startMonth = null, endMonth = null;

					for (Integer index : mMonthIndexesToLoad) {
						// Month start from the page index relative to today. It matches mStart
						// plus index months as long as the month has not changed since mStart was
						// set.
						LocalDate monStart = LocalDate.now().withDayOfMonth(1).plusMonths(index - CUR_MONTH_INDEX);
						monthDates.add(monStart);
						// Tracks the earliest month start and the last day of the latest month.
						// Indexes 0 to 4 give a range from the first day three months back to the
						// last day of next month.
						if (startMonth == null || monStart.isBefore(startMonth))
							startMonth = monStart;
						if (endMonth == null || monStart.isAfter(endMonth))
							endMonth = monStart.dayOfMonth().withMaximumValue();
					}

					ApiJsonObjectRequest request = Api.CalendarEventsForMonthsGet(monthDates, mCategory, new VolleyFuture<JSONObject>(
							Calendar.this));
					JSONObject json = null;
					try {
						// Blocks the background thread until the request finishes. An
						// interruption, such as a cancel with interruption, or a failed request
						// returns null, so no events are merged.
						json = request.get();
					} catch (InterruptedException e) {
						return null;
					} catch (ExecutionException e) {
						return null;
					}

					validEvents = json.optJSONObject("eventInstanceIDs");
					// Range bounds in UTC milliseconds. The end is the start of the day after
					// endMonth, so the whole last day is included.
					DateTime startOfMonthsCalendarDates = startMonth.toDateTimeAtStartOfDay(DateTimeZone.UTC);
					DateTime endOfMonthsCalendarDates = endMonth.plusDays(1).toDateTimeAtStartOfDay(DateTimeZone.UTC);
					// remove stored events of each calendar that the server no longer lists for the loaded range
					if (validEvents != null && validEvents.length() > 0) {
						List<String> validEventEventID = new ArrayList<String>();
						Iterator<String> iterator = validEvents.keys();
						while (iterator.hasNext()) {
							String key = iterator.next();
							JSONArray validEventInstanceIDArray = validEvents.optJSONArray(key);
							for (int i = 0; i < validEventInstanceIDArray.length(); i++) {
								validEventEventID.add(validEventInstanceIDArray.optString(i));
							}
							DeleteBuilder<CalendarEvent, String> db = dao.deleteBuilder();
							Where<CalendarEvent, String> deleteWhere = db.where();
							// For each calendar, deletes stored events whose ID is not among the
							// server's instance IDs and whose start falls in the loaded range. The
							// ID list is cleared after each calendar so the calendars' lists never
							// mix.
							deleteWhere.eq("calendarID", key).and().notIn("_id", validEventEventID)
									.and().between("start", startOfMonthsCalendarDates.getMillis(), endOfMonthsCalendarDates.getMillis());
							db.delete();
							validEventEventID.clear();
						}
					}

					if (json.length() > 0) {
						JSONObject eventsJSON = json.optJSONObject("events");
						if (eventsJSON != null && eventsJSON.length() != 0) {
							Iterator<String> iterator = eventsJSON.keys();
							while (iterator.hasNext()) {
								String key = iterator.next();
								JSONObject eventJSON = eventsJSON.optJSONObject(key);
								int calendarID = eventJSON.optInt("calendarID");
								Cal cal = cachedCalendars.get(calendarID);
								if (cal == null) {
									cal = cDao.queryForId(calendarID);
									cachedCalendars.put(calendarID, cal);
								}
								CalendarEvent ev = CalendarEvent.fromJSON(eventJSON, cal);
								CalendarEvent localEvent = dao.queryForId(ev.getId());
								// Keeps the notes from the stored copy, since createOrUpdate
								// replaces the whole row with the server version.
								if (localEvent != null)
									ev.setNotes(localEvent.getNotes());
								dao.createOrUpdate(ev);
							}
						}
					}

					// ORMLite combines the clauses from the right. and(2) joins the start-before
					// and end-after clauses, or(3) joins that pair with the two betweens, and the
					// final and(2) joins the result with the calendar filter. The query thus keeps
					// events from selected calendars that start in the range, end in the range, or
					// span all of it.
					PreparedQuery<CalendarEvent> query = dao.queryBuilder().orderBy("start", true).where()
							.in("calendarID", mSelectedCalendars)
							.between("start", startOfMonthsCalendarDates.getMillis(), endOfMonthsCalendarDates.getMillis())
							.between("end", startOfMonthsCalendarDates.getMillis(), endOfMonthsCalendarDates.getMillis())
							.lt("start", startOfMonthsCalendarDates.getMillis()).gt("end", endOfMonthsCalendarDates.getMillis())
							.and(2).or(3).and(2).prepare();
					PLLog.debug("[Query] " + query.getStatement());
					return dao.query(query);
				}
			});
		}

		/**
		 * Runs on the UI thread, but only for tasks that were not cancelled. It merges events into
		 * mDateMap, marks the months loaded, recomputes the shared flags and updates the views.
		 */
		protected void onPostExecute(List<CalendarEvent> eventSet) {
			if (eventSet != null) {
				for (CalendarEvent event : eventSet) {
					event.populateEventMap(mDateMap);
				}
			}
			// Months are marked LOADED even when the result is null.
			for (int index : mMonthIndexesToLoad)
				mLoadedMonthsList[index] = LOADED;
			boolean loading = false;
			boolean complete = true;
			// Recomputes the flags over all months, because other tasks may still hold months in
			// LOADING.
			for (int i = 0; i < MONTH_COUNT; i++) {
				if (mLoadedMonthsList[i] == LOADING)
					loading = true;
				if (mLoadedMonthsList[i] != LOADED)
					complete = false;
			}
			mDoneLoading = complete;
			mCompleteEventListAdapter.loading = !mDoneLoading;
			mEventsLoading = loading;
			// The cleanup runs only once every month has been loaded.
			if (mDoneLoading) {
				mCleanupEventsTask = new CleanupEventsTask();
				mCleanupEventsTask.execute();
			}

			// Refreshes the visible page so a month that just finished loading shows its selected
			// day.
			if (!myEventsEnabled)
				onPageSelected(mMonthViewPager.getCurrentItem());
			mCompleteEventListAdapter.update();
			boolean mHasEvents = mDateMap.size() != 0;

			// Three cases. With everything loaded and no events, the empty views show. With no
			// events yet and nothing loading, the next months are requested, which repeats until
			// events appear or all months are done. With events present, the month grid and the
			// list appear.
			if (mDoneLoading && !mHasEvents) {
				if (!myEventsEnabled)
					mMonthLoadingViewSwitcher.setDisplayedChild(1);
				mListViewSwitcher.setDisplayedChild(1);
			} else if (!mHasEvents && !loading)
				loadEvents(-1);
			else if (mHasEvents) {
				if (!myEventsEnabled)
					mMonthViewSwitcher.setDisplayedChild(1);
				mListViewSwitcher.setDisplayedChild(1);
			}
		}
	}

	/**
	 * Lists the events of one day from mDateMap, with no header or loading rows, and renders their
	 * times relative to that day.
	 */
	private class DailyEventListAdapter extends PLRecyclerViewAdapter<RecyclerViewRow<CalendarEventRowType>, CalendarEventViewHolder> {
		LocalDate day;

		public DailyEventListAdapter(LocalDate date) {
			if (mDateMap.containsKey(date)) {
				List<CalendarEvent> events = mDateMap.get(date);
				// Sorts the list stored in mDateMap in place, so the shared list keeps the sorted
				// order.
				Collections.sort(events);
				addAll(RecyclerViewRow.wrapList(CalendarEventRowType.EVENT, events));
			}
			day = date;
		}

		public CalendarEvent getEvent(int index) {
			return (CalendarEvent) ((RecyclerViewRow) getRow(index)).data;
		}

		@Override
		public CalendarEventViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			return new CalendarEventViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.event_row, viewGroup, false),
					CalendarEventRowType.EVENT, this);
		}

		@Override
		public void onBindViewHolder(CalendarEventViewHolder holder, int position) {
			// The colour is set only when it is valid. Times are computed against this adapter's
			// day, so a multi-day event shows its start, its end or the all-day child depending on
			// the day.
			CalendarEvent e = getEvent(position);
			if (PLUtil.validateInteger(e.getCalendarColor()))
				holder.circle.setBackgroundColor(e.getCalendarColor());
			setupEventTimes(holder, e, day);
			holder.summary.setText(e.getSummary());
			String loc = e.getLocation();
			if (PLUtil.validateString(loc)) {
				holder.location.setVisibility(View.VISIBLE);
				holder.location.setText(loc);
			} else {
				holder.location.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One holder class serves every row kind; only the views for its own kind are looked up, and
	 * the others stay null.
	 */
	public static class CalendarEventViewHolder extends PLHeaderItemRecyclerViewHolder<RecyclerViewRow<CalendarEventRowType>> {
		PLRecyclerViewAdapter<RecyclerViewRow<CalendarEventRowType>, CalendarEventViewHolder> adapter;

		LinearLayout loadingBar;

		TextView time, timeMeridian, timeEnds, summary, location;
		TextView headerLeadingTextView, headerTrailingTextView;
		ViewSwitcher timeSwitcher;
		View circle;

		public CalendarEventViewHolder(View itemView, CalendarEventRowType viewType,
				PLRecyclerViewAdapter<RecyclerViewRow<CalendarEventRowType>, CalendarEventViewHolder> adapter) {
			super(itemView);
			this.adapter = adapter;
			switch (viewType) {
			case HEADER:
			case HEADER_TODAY:
				headerLeadingTextView = (TextView) itemView.findViewById(android.R.id.text1);
				headerTrailingTextView = (TextView) itemView.findViewById(android.R.id.text2);
				break;
			case LOADING:
				loadingBar = (LinearLayout) itemView;
				break;
			case EVENT:
				circle = itemView.findViewById(R.id.color_code);
				timeSwitcher = (ViewSwitcher) itemView.findViewById(R.id.event_time_switcher);
				time = (TextView) itemView.findViewById(R.id.event_time);
				timeMeridian = (TextView) itemView.findViewById(R.id.event_time_meridian);
				timeEnds = (TextView) itemView.findViewById(R.id.event_time_ends);
				summary = (TextView) itemView.findViewById(R.id.event_summary);
				location = (TextView) itemView.findViewById(R.id.event_location);
				break;
			}
		}

		@Override
		public PLRecyclerViewAdapter<RecyclerViewRow<CalendarEventRowType>, CalendarEventViewHolder> getAdapter() {
			return adapter;
		}

		@Override
		protected boolean rowIsHeader(RecyclerViewRow<CalendarEventRowType> row) {
			// Both header kinds count as headers for the base holder.
			return row.type == CalendarEventRowType.HEADER || row.type == CalendarEventRowType.HEADER_TODAY;
		}
	}

	/**
	 * Handles a change of selected calendars by discarding all loaded state and reloading from the
	 * current month.
	 */
	private class CalendarsChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("BROADCAST_CALENDAR_CHANGED")) {
				updateEmptyListText();
				for (LoadEvents task : mLoadEventsTaskList) {
					if (task != null) {
						task.cancel(true);
					}
				}
				mLoadEventsTaskList.clear();
				mDateMap.clear();
				// A new zeroed array resets every month to NOT_LOADED.
				mLoadedMonthsList = new int[MONTH_COUNT];
				if (!myEventsEnabled) {
					// With the state reset, this starts the current page's load. When that page is
					// 3, it loads indexes 0 to 4 at once.
					onPageSelected(mMonthViewPager.getCurrentItem());
					mMonthViewSwitcher.setDisplayedChild(0);
					mMonthEventListViewSwitcher.setDisplayedChild(0);
					mMonthLoadingViewSwitcher.setDisplayedChild(0);
				}
				// If onPageSelected above already started month 3, this call returns at the guard
				// in loadEvents.
				loadEvents(CUR_MONTH_INDEX);
				mListViewSwitcher.setDisplayedChild(0);
			}
		}

	}

	private class MyEventsChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the personal events broadcast rebuilds the map; other actions are ignored.
			if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("BROADCAST_MY_EVENTS_CHANGED"))
				initMyEvents();
		}
	}

	/**
	 * Deletes stored events that end before the first page's month, which is outside every page's
	 * range. onPostExecute starts it once all months are loaded.
	 */
	private class CleanupEventsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			DatabaseUtil.deleteWhere("CalendarEvent", "end < '"
					+ mStart.toDateTimeAtStartOfDay().getMillis() + "'");
			return null;
		}

	}

	/**
	 * Opens event details from either list. Header and loading rows in the agenda yield no event
	 * and are ignored.
	 */
	private class EventClickListener implements OnRecyclerViewItemSelectedListener {
		public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder v, int position, long id) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			CalendarEvent e = null;
			if (adapter instanceof CalendarEventListAdapter) {
				RecyclerViewRow row = (RecyclerViewRow) ((CalendarEventListAdapter) adapter).getRow(position);
				if (row.type == CalendarEventRowType.EVENT)
					e = (CalendarEvent) row.data;
			} else if (adapter instanceof DailyEventListAdapter) {
				e = ((DailyEventListAdapter) adapter).getEvent(position);
			}
			if (e == null)
				return;

			Intent intent = new Intent(recyclerView.getContext(), CalendarEventDetail.class);
			intent.putExtra("eventID", e.getId());
			startActivity(intent);
		}
	}

	/**
	 * Scrolls the agenda to today's row, or to its last row when the adapter has no today index,
	 * then selects today in the month view.
	 */
	private void selectToday() {
		if (mCompleteEventListAdapter.todaysIndex != -1)
			mEventList.scrollToPositionWithOffset(mCompleteEventListAdapter.todaysIndex, 0);
		else
			mEventList.scrollToPositionWithOffset(mCompleteEventListAdapter.getItemCount() - 1, 0);

		mCurrentDay = LocalDate.now();

		// On the current page no page change fires, so today is selected directly. Otherwise the
		// page change lets onPageSelected select mCurrentDay, which is now today.
		if (mMonthViewPager.getCurrentItem() == CUR_MONTH_INDEX) {
			LocalDate curDate = mMonthPagerAdapter.getCurrentMonth();
			curDate = curDate.withDayOfMonth(mCurrentDay.getDayOfMonth());
			CalendarMonthView view = mMonthPagerAdapter.views.get(CUR_MONTH_INDEX);
			view.setSelectedDate(curDate);
			dateSelected(curDate);
		} else {
			mMonthViewPager.setCurrentItem(CUR_MONTH_INDEX);
		}
	}

	/**
	 * Loads the selected calendars from settings and sets the empty-list text. With no calendars
	 * selected it uses an empty set and a "no calendars" text; otherwise the text depends on
	 * whether the network is on.
	 */
	private void updateEmptyListText() {
		Set<Integer> prevSelected = SettingsManager.getIntegerSetV(Setting.CalendarsSelectedNativeV, mCategory);
		if (PLUtil.validateCollection(prevSelected)) {
			mSelectedCalendars = prevSelected;
			if (PLUtil.isNetworkOn()) {
				((TextView) findViewById(R.id.listEmpty)).setText(R.string.no_events);
				if (!myEventsEnabled)
					((TextView) findViewById(R.id.monthEmptyTextView)).setText(R.string.no_events);
			} else {
				((TextView) findViewById(R.id.listEmpty)).setText(R.string.network_required);
				if (!myEventsEnabled)
					((TextView) findViewById(R.id.monthEmptyTextView)).setText(R.string.network_required);
			}
		} else {
			mSelectedCalendars = new HashSet<Integer>();
			((TextView) findViewById(R.id.listEmpty)).setText(R.string.no_calendars);
			if (!myEventsEnabled)
				((TextView) findViewById(R.id.monthEmptyTextView)).setText(R.string.no_calendars);
		}
	}

	/**
	 * Fills a row's time for one visible day, or for now when the day is null, in the login
	 * organisation's time zone. All-day events show child 1 of the time switcher.
	 */
	public static void setupEventTimes(CalendarEventViewHolder holder, CalendarEvent event, LocalDate visibleDay) {
		if (event.isAllDay()) {
			holder.timeSwitcher.setDisplayedChild(1);
		} else {
			holder.timeSwitcher.setDisplayedChild(0);
			DateTime mVisibleDay = visibleDay != null ? visibleDay.toDateTimeAtStartOfDay(DateUtil.getLoginOrgTimezone()) : DateTime.now(DateUtil
					.getLoginOrgTimezone());

			DateTime start = event.getStart();
			DateTime end = event.getEnd();
			DateTime displayDate;
			boolean startsToday = DateUtil.isSameDate(mVisibleDay, start, DateUtil.getLoginOrgTimezone());
			// Subtracting a minute makes an event that ends exactly at midnight count as ending on
			// the day before.
			boolean endsToday = DateUtil.isSameDate(mVisibleDay, end.minusMinutes(1), DateUtil.getLoginOrgTimezone());

			if (startsToday) {
				displayDate = start;
				holder.timeEnds.setVisibility(View.GONE);
			} else if (endsToday) {
				displayDate = end;
				holder.timeEnds.setVisibility(View.VISIBLE);
			} else {
				// A day strictly inside a multi-day event shows the all-day child instead of a
				// time.
				holder.timeSwitcher.setDisplayedChild(1);
				return;
			}

			String format;
			// The meridian text is shown only in 12-hour format.
			if (DateUtil.shouldUse24HourFormat()) {
				format = "HH:mm";
				holder.timeMeridian.setVisibility(View.GONE);
			} else {
				format = "h:mm";
				holder.timeMeridian.setVisibility(View.VISIBLE);
				holder.timeMeridian.setText(DateUtil.formatDateTime(displayDate, "a", DateUtil.getLoginOrgTimezone()));
			}
			holder.time.setText(DateUtil.formatDateTime(displayDate, format, DateUtil.getLoginOrgTimezone()));
		}
	}

	/**
	 * Builds the date range text for an event. All-day events get a fixed string.
	 */
	public static String getEventDateString(Context c, CalendarEvent event) {
		DateTime start = event.getStart().withZone(DateTimeZone.UTC);
		DateTime end = event.getEnd().withZone(DateTimeZone.UTC);
		if (!event.isAllDay()) {
			DateTimeFormatter format;
			// An event that ends on its start day shows short times for both ends, and the minute
			// subtracted lets a midnight end count as the same day. Otherwise both ends show
			// weekday, day, month and time.
			if (DateUtil.isSameDate(start, end.minusMinutes(1), PLUtil.getLoginOrgTimezone())) {
				format = DateTimeFormat.shortTime().withZone(PLUtil.getLoginOrgTimezone());
			} else {
				format = DateTimeFormat.forPattern("EEE, d MMM h:mm a").withZone(PLUtil.getLoginOrgTimezone());
			}
			return String.format("%1$s - %2$s", DateUtil.formatDateTime(start, format), DateUtil.formatDateTime(end, format));
		}
		return c.getString(R.string.all_day);
	}

	@Override
	protected String getAnalyticsViewTitle() {
		return "Calendar";
	}

}
