package com.melnofen.community.fsusd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import net.dorrilin.common.AccountAssignments;
import net.dorrilin.common.AccountAttendance;
import net.dorrilin.common.AccountBusRoutes;
import net.dorrilin.common.AccountClass;
import net.dorrilin.common.AccountClasses;
import net.dorrilin.common.AccountInfo;
import net.dorrilin.common.Library;
import net.dorrilin.common.StandardsBasedGradesHelpActivity;

import org.junit.Test;

/** J6, J8: a child's account from the home screen: classes, assignments, attendance, grade legend, library, bus stops. */
public class AccountTest extends AppTest {

	/** Opens the child's account from the home screen and waits for its rows. */
	static AccountInfo child(HomeScreen home, String name) {
		click(home.findViewById(R.id.buttons), name);
		AccountInfo info = next(home, AccountInfo.class);
		waitFor(() -> texts(rows(info)).contains("Library"));
		return info;
	}

	static ViewGroup rows(Activity activity) {
		ViewGroup list = activity.findViewById(android.R.id.list);
		return list != null ? list : activity.findViewById(R.id.rows);
	}

	/** Waits until the screen's list shows the text. */
	static <T extends Activity> T shows(T activity, String text) {
		waitFor(() -> texts(rows(activity)).contains(text));
		return activity;
	}

	@Test
	public void childsClassesAssignmentsAttendanceAndGradeLegend() throws Exception {
		AccountInfo avery = child(StartTest.logIn(), "Avery Parker");
		click(rows(avery), "Classes");
		AccountClasses classes = shows(next(avery, AccountClasses.class), "Math");
		String list = texts(rows(classes));
		assertTrue(list, list.contains("Trimester 2") && list.contains("Reading") && list.contains("A (93%)")
				&& list.contains("Lena Brooks (12)") && list.contains("Reads grade-level text fluently"));

		shadowOf(classes).clickMenuItem(R.id.menu_help);
		shows(next(classes, StandardsBasedGradesHelpActivity.class), "Meets standard");

		click(rows(classes), "Reading");
		AccountClass reading = shows(next(classes, AccountClass.class), "Attendance");
		click(rows(reading), "Assignments");
		list = texts(rows(shows(next(reading, AccountAssignments.class), "Book report")));
		assertTrue(list, list.startsWith("Missing\nBook report"));
		click(rows(reading), "Attendance");
		shows(next(reading, AccountAttendance.class), "Absent - Excused");

		click(rows(avery), "Missing Assignments");
		shows(next(avery, AccountAssignments.class), "Book report");
	}

	@Test
	public void libraryBooksAndBusStops() throws Exception {
		AccountInfo avery = child(StartTest.logIn(), "Avery Parker");
		click(rows(avery), "Library");
		String books = texts(rows(shows(next(avery, Library.class), "Charlotte's Web")));
		assertTrue(books, books.contains("Library Balance: $0.00") && books.contains("The Magic School Bus Inside the Earth"));

		click(rows(avery), "Bus Info");
		AccountBusRoutes bus = shows(next(avery, AccountBusRoutes.class), "Oak Grove Elementary");
		assertTrue(texts(rows(bus)).contains("Oak St & 3rd Ave"));
		com.google.android.gms.maps.GoogleMap[] map = new com.google.android.gms.maps.GoogleMap[1];
		((com.google.android.gms.maps.SupportMapFragment) bus.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		waitFor(() -> map[0] != null && map[0].getMarkers().size() == 2);
		// the stop without coordinates is placed where the geocoder puts its address (Oak Grove Elementary)
		assertEquals(38.26, map[0].getMarkers().get(1).getPosition().latitude, 0.0001);
	}
}
