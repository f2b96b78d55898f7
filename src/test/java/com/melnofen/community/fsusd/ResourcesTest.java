/*
 * Tests of the resources grid, link pages, PDF handling and the sports page picker, opened from a
 * home screen whose setup wizard is marked as shown. Each link page is checked through loadedUrl,
 * which finds its WebView and waits for the loaded URL. A PDF opens either through a viewer page
 * or, when the device reports a PDF viewer, in that viewer from a cached copy. The organization
 * picked in the chooser is stored, so a later home screen opens that organization's resources.
 */
package com.melnofen.community.fsusd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import net.dorrilin.common.CustomLink;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

/** District resources, custom link pages, sports pages. */
public class ResourcesTest extends AppTest {

	/** The home screen of a user who has been through the setup wizard. */
	static HomeScreen home() throws Exception {
		// Marking the wizard as shown keeps the home screen from starting it, so the next screen
		// is the one the test opens.
		SettingsManager.setBoolean(Setting.SetupWizardShown, true);
		return StartTest.chooseDistrict();
	}

	@Test
	public void opensResourcesFoldersPagesAndPdf() throws Exception {
		HomeScreen home = home();
		click(home.findViewById(R.id.buttons), "Resources");
		Resources resources = next(home, Resources.class);
		RecyclerView grid = resources.findViewById(R.id.mash);
		waitFor(() -> texts(grid).contains("Enrollment"));
		// The top level is titled with the district's name.
		assertEquals("Fairview Springs Unified School District", resources.getTitle().toString());
		click(grid, "Enrollment");
		// A page item opens a link screen at its URL.
		assertEquals("https://fsusd.schoolportal.example/pages/enrollment", loadedUrl(next(resources, CustomLink.class)));

		click(grid, "Handbooks");
		// A folder item opens another Resources screen titled with the folder's name.
		Resources folder = next(resources, Resources.class);
		RecyclerView folderGrid = folder.findViewById(R.id.mash);
		waitFor(() -> texts(folderGrid).contains("Student Handbook"));
		assertEquals("Handbooks", folder.getTitle().toString());
		click(folderGrid, "Student Handbook");
		// With no PDF viewer, the file goes to a viewer page that gets the file URL
		// percent-encoded in its url parameter.
		assertTrue(loadedUrl(next(folder, CustomLink.class)).endsWith("url=https%3A%2F%2Ffsusd.schoolportal.example%2Ffiles%2Fstudent-handbook.pdf"));

		// Settings starts the organization chooser for a result; the test builds it from that
		// intent and returns its result with receiveResult.
		shadowOf(resources).clickMenuItem(R.id.menu_settings);
		Intent choose = shadowOf(resources).getNextStartedActivity();
		TipLineOrgChooser chooser = Robolectric.buildActivity(TipLineOrgChooser.class, choose).setup().get();
		RecyclerView orgs = chooser.findViewById(android.R.id.list);
		waitFor(() -> texts(orgs).contains("Fairview High School"));
		// The organization list leaves out a school that has no resources.
		assertFalse(texts(orgs).contains("Oak Grove")); // only the organizations that have resources
		click(orgs, "Fairview High School");
		shadowOf(resources).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		// The chosen organization makes resources return to the home screen, which then opens that
		// organization's resources.
		HomeScreen back = next(resources, HomeScreen.class);
		Resources high = next(back, Resources.class);
		RecyclerView highGrid = high.findViewById(R.id.mash);
		waitFor(() -> texts(highGrid).contains("Fairview High website"));
		assertEquals("Fairview High School", high.getTitle().toString());
		// the home screen opens the organization chosen last
		HomeScreen later = Robolectric.buildActivity(HomeScreen.class).setup().get();
		click(later.findViewById(R.id.buttons), "Resources");
		RecyclerView laterGrid = next(later, Resources.class).findViewById(R.id.mash);
		waitFor(() -> texts(laterGrid).contains("Fairview High website"));
	}

	@Test
	public void aPdfGoesToTheDevicesPdfViewer() throws Exception {
		// The host is set so the file URL belongs to the district's site.
		PLUtil.setVirtualHost("fsusd.schoolportal.example");
		String url = "https://fsusd.schoolportal.example/files/student-handbook.pdf";
		// Registering an activity for ACTION_VIEW on this URL with a PDF type makes the package
		// manager report a PDF viewer.
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = "com.example.pdfviewer";
		viewer.activityInfo.name = "com.example.pdfviewer.View";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "application/pdf"), viewer);
		// The folder is opened straight from its parent id.
		Resources folder = Robolectric.buildActivity(Resources.class, new Intent().putExtra(Resources.PARENT_ID_KEY, 901)).setup().get();
		RecyclerView grid = folder.findViewById(R.id.mash);
		waitFor(() -> texts(grid).contains("Student Handbook"));
		click(grid, "Student Handbook");
		// A one-slot array lets the lambda keep the intent it polled.
		Intent[] view = new Intent[1];
		waitFor(() -> (view[0] = shadowOf(folder).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, view[0].getAction());
		assertEquals("application/pdf", view[0].getType());
		// The viewer gets a content URI for the cached file, not the web URL.
		assertEquals("content", view[0].getData().getScheme());
		// The cached file begins with the PDF header, so the download was stored.
		assertTrue(new String(Files.readAllBytes(PLUtil.getCachedFile(url).toPath())).startsWith("%PDF"));
	}

	@Test
	public void aSportsPageOpensAndIsListedUnderRecent() throws Exception {
		HomeScreen home = home();
		click(home.findViewById(R.id.buttons), "Scores");
		// First visit: there is no recent section yet, and the page is picked under the school.
		assertFalse(pickSportsPage(home, "Fairview High School").contains("Recently viewed"));
		click(home.findViewById(R.id.buttons), "Scores");
		// Second visit: the recent section leads the list with that school and page.
		String shown = pickSportsPage(home, "Recently viewed");
		assertTrue(shown, shown.startsWith("Recently viewed\nFairview High School\nFalcons scores\nHigh Schools\n"));
	}

	/** Picks Falcons scores in the sports page selector, after tapping the row if it is an organization; sees the page open. Returns what the selector showed first. */
	private static String pickSportsPage(HomeScreen home, String row) {
		SportsPageSelector selector = next(home, SportsPageSelector.class);
		RecyclerView list = selector.findViewById(android.R.id.list);
		waitFor(() -> texts(list).contains(row));
		String shown = texts(list);
		// A Recent row already lists the page, so only an organization row is tapped to show its
		// pages.
		if (!row.startsWith("Recent")) click(list, row);
		waitFor(() -> texts(list).contains("Falcons scores"));
		click(list, "Falcons scores");
		// Picking a page finishes the selector at once.
		assertTrue(selector.isFinishing());
		// The result goes back to the home screen, which opens the page in a link screen.
		shadowOf(home).receiveResult(selector.getIntent(), shadowOf(selector).getResultCode(), null);
		assertEquals("https://fsusd.schoolportal.example/pages/fhs-scores", loadedUrl(next(home, CustomLink.class)));
		return shown;
	}

	/**
	 * Finds the activity's WebView and waits until it reports a loaded URL.
	 */
	static String loadedUrl(Activity activity) {
		WebView web = webView(activity.getWindow().getDecorView());
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		return shadowOf(web).getLastLoadedUrl();
	}

	/**
	 * Depth-first search for the first WebView in the tree, or null when there is none.
	 */
	static WebView webView(View view) {
		if (view instanceof WebView) return (WebView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}
}
