package com.melnofen.community.fsusd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.dorrilin.common.CalendarEventDetail;
import net.dorrilin.common.CalendarEventNotes;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.model.CalendarEvent;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/** J9: the calendars, from the home screen's buttons (on a tall screen that shows the whole lists). */
@Config(qualifiers = "h1600dp", shadows = CalendarTest.ShadowPackageMonitor.class)
public class CalendarTest extends AppTest {

	/** The notes' share button watches the installed apps through a package manager call that Robolectric lacks. */
	@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
	public static class ShadowPackageMonitor {
		@Implementation
		protected void register(Context context, UserHandle user, Handler handler) {
		}

		@Implementation
		protected void unregister() {
		}
	}

	/** The texts of the views the user sees now. */
	static String shown(View view) {
		StringBuilder out = new StringBuilder();
		if (view instanceof TextView && view.isShown()) out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(shown(((ViewGroup) view).getChildAt(i)));
		}
		return out.toString();
	}

	static void menu(Activity activity, int id) {
		assertTrue(shadowOf(activity).clickMenuItem(id));
	}

	/**
	 * Waits until the calendar has loaded all its months: each load holds a database transaction while it waits for the
	 * server's answer, delivered on the main thread, so a screen reading the database meanwhile would block both.
	 */
	static void waitForMonths(Calendar calendar) {
		waitFor(() -> ReflectionHelpers.<Boolean>getField(calendar, "mDoneLoading"));
	}

	static Calendar openCalendar(HomeScreen home) {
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
		waitForMonths(calendar);
		String list = shown(all);
		assertTrue(list, list.contains(LocalDate.now().plusDays(2).toString("MMM d, yyyy") + "\n6:00\nPM\nOpen house\nAll schools"));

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
}
