package com.melnofen.community.fsusd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import net.dorrilin.common.AccountAssignments;
import net.dorrilin.common.AccountAttendance;
import net.dorrilin.common.AccountBusRoutes;
import net.dorrilin.common.AccountClass;
import net.dorrilin.common.AccountClasses;
import net.dorrilin.common.AccountInfo;
import net.dorrilin.common.Library;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.StandardsBasedGradesHelpActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** A child's account from the home screen: classes, assignments, attendance, grade legend, library, bus stops. */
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

	/** Logs in with the password, without the launcher, and waits for the home screen to list the account's children. */
	static HomeScreen logInAs(String user, String password, String child) {
		PLUtil.setVirtualHost("fsusd.schoolportal.example");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		StartTest.typePassword(login, user, password);
		waitFor(login::isFinishing);
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		waitFor(() -> texts(home.findViewById(R.id.buttons)).contains(child));
		return home;
	}

	static <T extends Activity> T open(Class<T> screen, int accountID, Intent extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("accountID", accountID).putExtras(extras);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** A date the seed gives as today plus days, as the screens show it. */
	static String day(int days, String pattern) {
		return LocalDate.now(ZoneId.of("America/Los_Angeles")).plusDays(days).format(DateTimeFormatter.ofPattern(pattern, Locale.US));
	}

	@Test
	public void childsClassesAssignmentsAttendanceAndGradeLegend() throws Exception {
		HomeScreen home = StartTest.logIn();
		AccountInfo avery = child(home, "Avery Parker");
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

		// the hub offers what the server allows for each child: Riley's attendance is not to be viewed
		assertTrue(texts(rows(avery)).contains("Attendance"));
		assertFalse(texts(rows(child(home, "Riley Parker"))).contains("Attendance"));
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

	@Test
	public void termsAndGradesAsTheScreensReadThem() throws Exception {
		logInAs("jparker", "Parent123", "Riley Parker");
		AccountClasses riley = shows(open(AccountClasses.class, 202, new Intent()), "Geometry");
		String list = texts(rows(riley));
		String semester1 = "Semester 1\n" + day(-120, "MMM d, yyyy") + " - " + day(-30, "MMM d, yyyy");
		assertTrue(list, list.startsWith(semester1 + "\nGeometry\nDavid Kim (B14)\nA (95%)\nSemester 2\n"));
		assertTrue(list, list.contains("Algebra II\nDavid Kim (B14)\nB+ (88%)"));
		click(rows(riley), "Algebra II");
		String algebra = texts(rows(shows(next(riley, AccountClass.class), "Updated")));
		assertTrue(algebra, algebra.contains("Overall Grade: B+") && algebra.contains("Score: 88 (88%)"));

		logInAs("sortiz", "Ortiz123", "Casey Ortiz");
		AccountClasses casey = open(AccountClasses.class, 203, new Intent());
		waitFor(() -> casey.findViewById(android.R.id.empty).isShown());
		assertEquals("No classes", texts(casey.findViewById(android.R.id.empty)).trim());
	}

	@Test
	public void assignmentsBySectionDayAndReversedOrder() throws Exception {
		logInAs("jparker", "Parent123", "Riley Parker");
		AccountAssignments algebra = shows(open(AccountAssignments.class, 202, new Intent().putExtra("classID", 2001).putExtra("termID", 12)), "Quiz 5");
		assertEquals("Upcoming\nChapter 5 Test\n" + day(3, "MMM d") + "\nMissing\nHomework 5.3\n" + day(-2, "MMM d")
				+ "\nAll\nChapter 5 Test\n" + day(3, "MMM d") + "\nHomework 5.3\n" + day(-2, "MMM d")
				+ "\nQuiz 5\n6\n" + day(-3, "MMM d") + "\nHomework 5.2\n9\n" + day(-7, "MMM d") + "\n", texts(rows(algebra)));
		shadowOf(algebra).clickMenuItem(R.id.menu_switch);
		String reversed = texts(rows(shows(algebra, "All\nHomework 5.2")));
		assertTrue(reversed, reversed.endsWith("Quiz 5\n6\n" + day(-3, "MMM d") + "\nHomework 5.3\n" + day(-2, "MMM d") + "\nChapter 5 Test\n" + day(3, "MMM d") + "\n"));
		assertTrue(SettingsManager.getBoolean(Setting.AssignmentsReverseSort, false));

		AccountAssignments upcoming = shows(open(AccountAssignments.class, 202, new Intent().putExtra("upcoming", true)), "Cell model project");
		// a day's header, then its assignments with their course (and an empty detail)
		assertEquals(day(3, "EEE, MMM d, yyyy") + "\nChapter 5 Test\nAlgebra II\n\n" + day(5, "EEE, MMM d, yyyy") + "\nEssay draft\nEnglish 10\n\n"
				+ day(8, "EEE, MMM d, yyyy") + "\nCell model project\nBiology\n\n", texts(rows(upcoming)));
	}
}
