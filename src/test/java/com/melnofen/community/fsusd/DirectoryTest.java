/*
 * Tests the district directory, a school's info page with its staff groups and cards, the recently
 * viewed list, staff search, and the school finder by typed address and by device location. Each
 * test starts from StartTest.chooseDistrict, clicks labelled rows, polls the shown texts with
 * waitFor, and checks the settings and database rows the screens write. homeWithSchools lets the
 * first-run setup wizard store the school with id 11 before closing it; both finder tests start
 * from it.
 */
package com.melnofen.community.fsusd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.AccountInfo;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.OrganizationAccountInfo;
import net.dorrilin.common.OrganizationAccountList;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.DirectoryAccount;
import net.dorrilin.common.model.Organization;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The district directory, a school's info and staff, and the school finder. */
public class DirectoryTest extends AppTest {

	static Directory openDirectory() throws Exception {
		HomeScreen home = StartTest.chooseDistrict();
		// The Directory button is clicked only once its label is shown.
		waitFor(() -> texts(home.findViewById(R.id.buttons)).contains("Directory"));
		click(home.findViewById(R.id.buttons), "Directory");
		Directory directory = next(home, Directory.class);
		ViewGroup list = directory.findViewById(android.R.id.list);
		// Returns only after a school row is listed, so callers can click one at once.
		waitFor(() -> texts(list).contains("Oak Grove Elementary School"));
		return directory;
	}

	@Test
	public void opensASchoolItsRoleGroupAndAStaffCard() throws Exception {
		Directory directory = openDirectory();
		ViewGroup list = directory.findViewById(android.R.id.list);
		click(list, "Oak Grove Elementary School");
		OrganizationInfo school = next(directory, OrganizationInfo.class);
		ViewGroup groups = school.findViewById(R.id.accountGroup);
		waitFor(() -> texts(groups).contains("Teachers"));
		// The school's page shows its phone number once its staff groups have loaded.
		assertTrue(texts(school.findViewById(android.R.id.content)).contains("(555) 555-0110"));
		click(groups, "Teachers");
		OrganizationAccountList teachers = next(school, OrganizationAccountList.class);
		ViewGroup people = teachers.findViewById(android.R.id.list);
		waitFor(() -> texts(people).contains("Brooks, Lena"));
		click(people, "Brooks, Lena");
		AccountInfo card = next(teachers, AccountInfo.class);
		waitFor(() -> texts(card.findViewById(android.R.id.content)).contains("lbrooks@fsusd.example"));
		// Opening the card records the staff member's account id, 303, as the only recent staff
		// entry.
		assertEquals(List.of(303), SettingsManager.getIntegerList(Setting.DirectoryRecentStaff));

		// a second staff member, then back to the directory: both are listed, the last viewed first, and open again
		click(groups, "Administrators");
		OrganizationAccountList administrators = next(school, OrganizationAccountList.class);
		waitFor(() -> texts(administrators.findViewById(android.R.id.list)).contains("Reyes, Tomas"));
		click(administrators.findViewById(android.R.id.list), "Reyes, Tomas");
		AccountInfo principal = next(administrators, AccountInfo.class);
		waitFor(() -> texts(principal.findViewById(android.R.id.content)).contains("Principal"));
		// The screens above were opened on top of the directory without closing it; onRestart
		// makes it rebuild its list, now with the recent section.
		InstrumentationRegistry.getInstrumentation().callActivityOnRestart(directory);
		waitFor(() -> texts(list).startsWith("Recently viewed"));
		// The recent section comes first, the last viewed entry first, each as name then title,
		// and the District heading follows it.
		assertTrue(texts(list), texts(list).startsWith("Recently viewed\nTomas Reyes\nPrincipal\nLena Brooks\nThird Grade Teacher\nDistrict\n"));
		click(list, "Lena Brooks");
		// The recent entry opens AccountInfo with the stored id, 303, in its accountID extra.
		assertEquals(303, next(directory, AccountInfo.class).getIntent().getIntExtra("accountID", 0));
	}

	@Test
	public void groupsTheSchoolsAsTheDirectorySaysAndFindsStaffByName() throws Exception {
		Directory directory = openDirectory();
		ViewGroup list = directory.findViewById(android.R.id.list);
		// Schools sit under headings taken from the directory data, each followed by its open or
		// closed status line.
		assertTrue(texts(list), texts(list).startsWith("District\nFairview Springs Unified School District\n● Open\nElementary Schools\n"
				+ "Oak Grove Elementary School\n● Open\nMaple Ridge Elementary School\n● Open\nWillow Creek Elementary School\n● Closed\nMiddle Schools\n"));
		// A one-letter query shows the empty view with the minimum-length message instead of a
		// search.
		directory.onQueryTextChange("b");
		waitFor(() -> directory.findViewById(android.R.id.empty).isShown());
		assertEquals("Please enter at least 2 characters", texts(directory.findViewById(android.R.id.empty)).trim());
		directory.onQueryTextChange("brooks");
		waitFor(() -> texts(list).contains("Lena Brooks"));
		// Each result is listed under its school's heading, with the school repeated under the
		// person's name.
		assertEquals("Oak Grove Elementary School\nLena Brooks\nOak Grove Elementary School\n", texts(list));
		click(list, "Lena Brooks");
		OrganizationAccountInfo card = next(directory, OrganizationAccountInfo.class);
		waitFor(() -> texts(card.findViewById(android.R.id.content)).contains("Grade 3 - Room 12"));
		assertTrue(texts(card.findViewById(android.R.id.content)).contains("Teaching third grade for ten years."));
		// Loading the card also stores the staff member's phone in DirectoryAccount row 303.
		assertEquals("(555) 555-0112", DatabaseUtil.queryForId(DirectoryAccount.class, 303).getPhone());
	}

	/** The home screen, once the first run's setup wizard it starts has loaded the district's schools. */
	static HomeScreen homeWithSchools() throws Exception {
		HomeScreen home = StartTest.chooseDistrict();
		SetupWizard wizard = next(home, SetupWizard.class);
		// The wizard is closed only once school 11 is stored; the School Finder button shows after
		// that.
		waitFor(() -> DatabaseUtil.queryForId(Organization.class, 11) != null);
		wizard.finish();
		waitFor(() -> texts(home.findViewById(R.id.buttons)).contains("School Finder"));
		return home;
	}

	@Test
	public void findsTheSchoolsWhoseBoundaryHoldsTheAddress() throws Exception {
		HomeScreen home = homeWithSchools();
		click(home.findViewById(R.id.buttons), "School Finder");
		SchoolFinder finder = next(home, SchoolFinder.class);
		ViewGroup list = finder.findViewById(android.R.id.list);
		// Called directly, in place of the search view's submit.
		finder.onQueryTextSubmit("300 3rd Ave, Fairview Springs");
		waitFor(() -> texts(list).contains("Oak Grove Elementary School"));
		String found = texts(list);
		// This address lies in the boundaries of one elementary, one middle and one high school,
		// and not in Maple Ridge's.
		assertTrue(found, found.contains("Fairview Middle School") && found.contains("Fairview High School") && !found.contains("Maple Ridge"));
		click(list, "Oak Grove Elementary School");
		OrganizationInfo school = next(finder, OrganizationInfo.class);
		assertTrue(texts(school.findViewById(R.id.organization_name)).contains("Oak Grove Elementary School"));

		finder.onQueryTextSubmit("3300 Valley Rd, Fairview Springs");
		waitFor(() -> texts(list).contains("Springs Valley High School"));
		// A second address yields a different set of schools, and the earlier results are gone.
		assertFalse(texts(list), texts(list).contains("Oak Grove"));

		finder.onQueryTextSubmit("1 Capitol Mall, Sacramento");
		// An address inside no boundary raises an alert with this message; the latest dialog is
		// read without waiting.
		assertEquals("No locations found for search.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void findsTheSchoolsAroundTheDeviceOnTheMap() throws Exception {
		HomeScreen home = homeWithSchools();
		// The permission is granted and a last known GPS location set before the finder opens, so
		// the finder can read the location when it starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(38.24);
		here.setLongitude(-122.05);
		here.setTime(System.currentTimeMillis());
		shadowOf(home.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		click(home.findViewById(R.id.buttons), "School Finder");
		SchoolFinder finder = next(home, SchoolFinder.class);
		// A one-element array lets the callback store the map for the polling lambda.
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) finder.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		waitFor(() -> map[0] != null && !map[0].getMarkers().isEmpty());
		List<String> titles = new ArrayList<>();
		for (Marker marker : map[0].getMarkers()) titles.add(marker.getTitle());
		// Markers come back in the order the finder added them; the third, index 2, is Maple
		// Ridge.
		assertEquals(List.of("Fairview High School", "Springs Middle School", "Maple Ridge Elementary School"), titles);
		// Clicking a marker's info window opens that school's info page.
		map[0].performInfoWindowClick(map[0].getMarkers().get(2));
		OrganizationInfo school = next(finder, OrganizationInfo.class);
		assertTrue(texts(school.findViewById(R.id.organization_name)).contains("Maple Ridge Elementary School"));
	}
}
