/*
 * Robolectric tests that open the district's calendar screens from the home screen and check what
 * the user sees against the stub server's events: the event list and details, saving an event with
 * notes, choosing a web calendar, event tracks and the month view. The tests move between screens
 * with the base class's click, next and waitFor helpers. The static helpers here collect visible
 * texts, press menu items and read private fields of Calendar and CalendarMonthView by reflection,
 * so renaming those fields breaks the tests.
 */
package com.melnofen.community.fsusd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import net.dorrilin.common.CalendarEventDetail;
import net.dorrilin.common.CalendarEventNotes;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.widget.CalendarMonthView;
import net.dorrilin.common.model.CalendarEvent;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;

import org.joda.time.LocalDate;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The calendars, from the home screen's buttons (on a tall screen that shows the whole lists). */
@Config(qualifiers = "h1600dp")
public class CalendarTest extends AppTest {

	/** The texts of the views the user sees now. */
	static String shown(View view) {
		// Walks the tree depth first and adds the text of each shown TextView followed by a
		// newline, so adjacent visible texts read as one string such as "6:00\nPM\nOpen house".
		// isShown also checks the ancestors, so the children of a hidden group add nothing.
		StringBuilder out = new StringBuilder();
		if (view instanceof TextView && view.isShown()) out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(shown(((ViewGroup) view).getChildAt(i)));
		}
		return out.toString();
	}

	static void menu(Activity activity, int id) {
		// clickMenuItem passes the id to the activity's menu handling and returns whether it was
		// handled, so an id the screen ignores fails the test here.
		assertTrue(shadowOf(activity).clickMenuItem(id));
	}

	/**
	 * Waits until no month is loading: each load holds a database transaction while it waits for the server's answer,
	 * delivered on the main thread, so a screen reading the database meanwhile would block both.
	 */
	static void waitForLoads(Calendar calendar) {
		// Reads the calendar's private per-month array by reflection and polls until no entry
		// holds 1, the value this method treats as a month still loading.
		waitFor(() -> Arrays.stream(ReflectionHelpers.<int[]>getField(calendar, "mLoadedMonthsList")).noneMatch(state -> state == 1));
	}

	static Calendar openCalendar(HomeScreen home) {
		// The button is clicked only after organizations are stored and its label appears, so the
		// click does not hit a button list that is still filling.
		waitFor(() -> !DatabaseUtil.queryForAll(Organization.class).isEmpty());
		waitFor(() -> texts(home.findViewById(R.id.buttons)).contains("Calendar"));
		click(home.findViewById(R.id.buttons), "Calendar");
		return next(home, Calendar.class);
	}

	@Test
	public void nativeCalendar() throws Exception {
		Calendar calendar = openCalendar(StartTest.chooseDistrict());
		ViewGroup all = calendar.findViewById(R.id.all_events);
		waitFor(() -> shown(all).contains("Open house"));
		waitForLoads(calendar);
		String list = shown(all);
		// The date is two days ahead in the logged-in organization's zone, written as an
		// abbreviated month, an unpadded day and the full year. The rest are the row's separate
		// visible texts in tree order.
		assertTrue(list, list.contains(LocalDate.now(DateUtil.getLoginOrgTimezone()).plusDays(2).toString("MMM d, yyyy") + "\n6:00\nPM\nOpen house\nAll schools"));

		click(all, "Open house");
		CalendarEventDetail detail = next(calendar, CalendarEventDetail.class);
		ViewGroup rows = detail.findViewById(android.R.id.list);
		waitFor(() -> shown(rows).contains("Add to My Events"));
		String text = shown(rows);
		assertTrue(text, text.contains("From 6:00 PM to 7:30 PM") && text.contains("All schools")
				&& text.contains("Visit the classrooms and meet the teachers."));
		click(rows, "Add to My Events");
		assertEquals(1, CalendarEvent.getMyEvents().size());

		click(rows, "Add notes");
		CalendarEventNotes notes = next(detail, CalendarEventNotes.class);
		((EditText) notes.findViewById(R.id.notes)).setText("Bring the budget questions");
		// Robolectric does not carry a result back by itself. Leaving the notes screen sets its
		// result, and the test hands that intent to the detail screen against the request the
		// detail started.
		notes.onBackPressed();
		shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(notes).getResultIntent());
		waitFor(() -> shown(rows).contains("Bring the budget questions"));

		menu(calendar, R.id.ab_switch);
		ViewGroup mine = calendar.findViewById(R.id.my_events);
		waitFor(() -> shown(mine).contains("Open house"));
		click(mine, "Open house");
		CalendarEventDetail reopened = next(calendar, CalendarEventDetail.class);
		waitFor(() -> shown(reopened.findViewById(android.R.id.list)).contains("My notes\nBring the budget questions"));
	}

	@Test
	public void webCalendar() throws Exception {
		HomeScreen home = StartTest.chooseDistrict();
		Calendar calendar = openCalendar(home);
		menu(calendar, R.id.ab_switch_calendars);
		// The web screen is built from the intent the calendar started, so it gets whatever extras
		// the calendar put in that intent.
		ActivityController<CalendarWeb> controller = Robolectric.buildActivity(CalendarWeb.class, shadowOf(calendar).getNextStartedActivity()).setup();
		CalendarWeb web = controller.get();
		assertTrue(calendar.isFinishing());
		assertTrue(shown(web.getWindow().getDecorView()).contains("No web calendar selected"));

		menu(web, R.id.ab_settings);
		WebViewSelector selector = next(web, WebViewSelector.class);
		ViewGroup list = selector.findViewById(android.R.id.list);
		waitFor(() -> shown(list).contains("Fairview High Web Calendar"));
		assertTrue(shown(list).contains("District Academic Calendar"));
		click(list, "Fairview High Web Calendar");
		assertEquals(452, shadowOf(selector).getResultCode());
		// The result arrives between pause and resume, the order Android uses when a started
		// screen returns, and only then does the test wait for the chosen page.
		controller.pause();
		shadowOf(web).receiveResult(shadowOf(web).getNextStartedActivityForResult().intent, 452, null);
		controller.resume();
		waitFor(() -> "https://fsusd.schoolportal.example/pages/fhs-calendar".equals(loadedUrl(web)));

		// back on the home screen, its button now opens the web calendar the user chose
		controller.pause().stop().destroy();
		InstrumentationRegistry.getInstrumentation().callActivityOnRestart(home);
		click(home.findViewById(R.id.buttons), "Calendar");
		CalendarWeb again = next(home, CalendarWeb.class);
		waitFor(() -> "https://fsusd.schoolportal.example/pages/fhs-calendar".equals(loadedUrl(again)));
	}

	@Test
	public void calendarTracks() throws Exception {
		HomeScreen home = StartTest.chooseDistrict();
		click(home.findViewById(R.id.buttons), "Event Tracks");
		CalendarTracks tracks = next(home, CalendarTracks.class);
		ViewGroup list = tracks.findViewById(android.R.id.list);
		waitFor(() -> shown(list).contains("Families"));
		// Only the " events" suffix of a row's count is checked, so any count passes.
		assertTrue(shown(list), shown(list).contains(" events"));
		click(list, "Athletics");
		CalendarTracksEvents events = next(tracks, CalendarTracksEvents.class);
		ViewGroup rows = events.findViewById(android.R.id.list);
		waitFor(() -> shown(rows).contains("Varsity football vs. Springs Valley"));
		String text = shown(rows);
		// The Athletics track lists only its own events: Open house, which the native calendar
		// lists, must be absent.
		assertTrue(text, text.contains("Swim meet") && text.contains("Basketball practice") && !text.contains("Open house"));
		click(rows, "Varsity football vs. Springs Valley");
		CalendarEventDetail detail = next(events, CalendarEventDetail.class);
		waitFor(() -> shown(detail.findViewById(android.R.id.list)).contains("Falcon Stadium"));
		assertTrue(shown(detail.findViewById(android.R.id.list)).contains("Fairview High Athletics"));
	}

	/** The month view: days marked in the district's zone, all-day and multi-day events, the list, next month, an empty month. */
	@Test
	public void monthViewPlacesEventsOnTheirDays() throws Exception {
		// Turns off My Events in the shared stub server data for this test. The finally block
		// turns it back on so later tests start from the usual state.
		JSONObject districtHome = StubServer.state().data.getJSONObject("district").getJSONObject("home");
		districtHome.put("myEventsEnabled", false);
		try {
			Calendar calendar = openCalendar(StartTest.chooseDistrict());
			ViewPager pager = calendar.findViewById(R.id.pager);
			ViewGroup day = calendar.findViewById(R.id.day_events);
			LocalDate month = LocalDate.now(DateUtil.getLoginOrgTimezone()).withDayOfMonth(1);
			assertEquals(month.toString("MMMM yyyy"), ((TextView) calendar.findViewById(R.id.tabs)).getText().toString());
			// the board meets at 18:00 in the district, after midnight in UTC: on the 8th only
			waitFor(() -> hasEvents(monthView(pager), 8));
			CalendarMonthView view = monthView(pager);
			tap(view, month.withDayOfMonth(8));
			assertTrue(shown(day), shown(day).contains("6:00\nPM\nSchool board meeting"));
			tap(view, month.withDayOfMonth(9));
			assertFalse(shown(day), shown(day).contains("School board meeting"));
			// an all-day event stays on its day
			tap(view, month.withDayOfMonth(20));
			assertTrue(shown(day), shown(day).contains("All day\nStaff development day - no school"));
			// added to the device's calendar, the one-day event ends at the next midnight
			shadowOf(calendar.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI),
					ShadowResolveInfo.newResolveInfo("Calendar", "com.example.calendar", "com.example.calendar.EditEvent"));
			click(day, "Staff development day - no school");
			CalendarEventDetail detail = next(calendar, CalendarEventDetail.class);
			waitFor(() -> shown(detail.findViewById(android.R.id.list)).contains("Add to device calendar"));
			click(detail.findViewById(android.R.id.list), "Add to device calendar");
			Intent insert = shadowOf(detail).getNextStartedActivity();
			// The extras are epoch milliseconds, which new LocalDate(long) reads in the default
			// zone. A begin on the 20th and an end on the 21st cover exactly that one day.
			assertEquals(month.withDayOfMonth(20), new LocalDate(insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0)));
			assertEquals(month.withDayOfMonth(21), new LocalDate(insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)));
			tap(view, month.withDayOfMonth(21));
			assertFalse(shown(day), shown(day).contains("Staff development day"));

			menu(calendar, R.id.ab_switch);
			waitFor(() -> shown(calendar.findViewById(R.id.all_events)).contains("Open house"));
			menu(calendar, R.id.ab_switch);

			// next month: the winter break is on each of its days, the 22nd to the 26th
			pager.setCurrentItem(pager.getCurrentItem() + 1);
			waitFor(() -> month.plusMonths(1).toString("MMMM yyyy").equals(((TextView) calendar.findViewById(R.id.tabs)).getText().toString()));
			view = monthView(pager);
			// Days 21 and 27 bound the range: they must be unmarked, while days 22 to 26 must be
			// marked.
			for (int d = 21; d <= 27; d++) assertEquals("day " + d, d >= 22 && d <= 26, hasEvents(view, d));
			tap(view, month.plusMonths(1).withDayOfMonth(24));
			assertTrue(shown(day), shown(day).contains("All day\nWinter break"));

			// a month without events
			pager.setCurrentItem(pager.getAdapter().getCount() - 1);
			waitFor(() -> calendar.findViewById(R.id.dayEmpty).isShown());
			view = monthView(pager);
			for (int d = 1; d <= 28; d++) assertFalse(hasEvents(view, d));
			// Lets every load finish inside the try, so no load still holds its database
			// transaction when the next test runs.
			waitForLoads(calendar);
		} finally {
			districtHome.put("myEventsEnabled", true);
		}
	}

	static CalendarMonthView monthView(ViewPager pager) {
		// A ViewPager's children are its loaded neighbouring pages, and they are not in page
		// order. The current page is found by matching its title to each child's month and year,
		// and each child is cast to CalendarMonthView.
		String title = pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString();
		for (int i = 0; i < pager.getChildCount(); i++) {
			CalendarMonthView view = (CalendarMonthView) pager.getChildAt(i);
			if (view.getMonthAndYear().equals(title)) return view;
		}
		throw new AssertionError("no month view for " + title);
	}

	static boolean hasEvents(CalendarMonthView view, int day) {
		// The private events array is zero-based by day, so day 8 reads index 7.
		return ReflectionHelpers.<boolean[]>getField(view, "events")[day - 1];
	}

	/** Taps a day of the month view. */
	static void tap(CalendarMonthView view, LocalDate date) {
		// Calls the day-selection method directly instead of touching a cell. It then drains the
		// main looper so the day list is updated before the caller reads it.
		view.onDaySelected(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String loadedUrl(Activity activity) {
		// Null when the window holds no WebView yet. Callers compare the expected URL against this
		// value, so null just reads as not loaded.
		WebView webView = find(activity.getWindow().getDecorView(), WebView.class);
		return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
	}

	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}
}
