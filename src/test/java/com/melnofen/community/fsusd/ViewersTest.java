/*
 * Robolectric tests that start the shared library's screens with the extras their callers pass,
 * and check the screen, its toasts and dialogs, or the result it returns. Most tests go through
 * start, which sets the district host and makes the intent explicit. Documents and media come from
 * the stub server under FILES, including names it lacks so that downloads fail. The full-screen
 * image is reached instead through the home screen, the directory and an organization page.
 */
package com.melnofen.community.fsusd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.barteksc.pdfviewer.PDFView;

import net.dorrilin.common.FullScreenImage;
import net.dorrilin.common.InternalPDFViewer;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PDFViewer;
import net.dorrilin.common.PLInfo;
import net.dorrilin.common.PLVideoPlayer;
import net.dorrilin.common.SelectOrganizations;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/** The shared library's screens, started with the extras their callers give. */
public class ViewersTest extends AppTest {
	/**
	 * Base address of the files the tests fetch. Names under it that the server lacks, such as
	 * no-such.pdf, make the downloads fail.
	 */
	static final String FILES = "https://fsusd.schoolportal.example/files/";

	/** Starts the screen in the district as a caller would. */
	private static <T extends Activity> T start(Class<T> screen, Intent extras) {
		PLUtil.setVirtualHost("fsusd.schoolportal.example");
		// setClassName makes the intent explicit for the app's own package. setup then runs the
		// screen through create, start and resume, so it is visible when returned.
		return Robolectric.buildActivity(screen, extras.setClassName("com.melnofen.community.fsusd", screen.getName())).setup().get();
	}

	/** The PDFView the viewer put in its view tree, or null. */
	private static PDFView pdfView(View view) {
		if (view instanceof PDFView) return (PDFView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				PDFView found = pdfView(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void internalPdfViewerShowsTheDownloadedDocument() {
		InternalPDFViewer viewer = start(InternalPDFViewer.class, new Intent().putExtra("url", FILES + "student-handbook.pdf").putExtra("title", "Student Handbook"));
		// The page count stays zero until the downloaded document is parsed, so this waits for the
		// document rather than just the view.
		waitFor(() -> pdfView(viewer.findViewById(R.id.mainView)).getPageCount() > 0);
		assertEquals(4, pdfView(viewer.findViewById(R.id.mainView)).getPageCount());
		assertEquals("Student Handbook", viewer.getTitle().toString());
		assertEquals(View.GONE, viewer.findViewById(R.id.loading_overlay).getVisibility());

		// a document the server lacks: the viewer stops loading and says so
		InternalPDFViewer missing = start(InternalPDFViewer.class, new Intent().putExtra("url", FILES + "no-such-handbook.pdf"));
		// With no document, the only sign that loading has ended is the overlay going away. After
		// that, the latest toast must be the download error.
		waitFor(() -> missing.findViewById(R.id.loading_overlay).getVisibility() == View.GONE);
		assertEquals(missing.getString(R.string.error_downloading_resource), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pdfViewerShowsTheDocumentOrSaysWhenTheDownloadFails() {
		PDFViewer viewer = start(PDFViewer.class, new Intent().putExtra("url", FILES + "parent-handbook.pdf"));
		// The PDFView may not be in the tree yet, so it is null-checked before its pages are
		// counted.
		waitFor(() -> pdfView(viewer.findViewById(R.id.root)) != null && pdfView(viewer.findViewById(R.id.root)).getPageCount() > 0);
		assertEquals(3, pdfView(viewer.findViewById(R.id.root)).getPageCount());

		// offline, the download fails: the viewer says so and stops loading, showing no document
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) viewer.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Clearing every network and the active network info makes the connectivity service report
		// no connection to the next screen.
		network.clearAllNetworks();
		network.setActiveNetworkInfo(null);
		PDFViewer missing = start(PDFViewer.class, new Intent().putExtra("url", FILES + "no-such.pdf"));
		// The network-required dialog is already up when start returns, so it is checked with no
		// wait.
		assertEquals(missing.getString(R.string.network_required), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The download is still attempted and logs a 404 for the URL. The test waits for that log
		// line, then for the overlay to go, then checks the toast and that no PDFView was added.
		waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("404 for " + FILES + "no-such.pdf")));
		waitFor(() -> missing.findViewById(R.id.loading_overlay).getVisibility() == View.GONE);
		assertEquals(missing.getString(R.string.error_downloading_resource), ShadowToast.getTextOfLatestToast());
		assertEquals(null, pdfView(missing.findViewById(R.id.root)));
	}

	@Test
	public void schoolImageOpensFullScreen() throws Exception {
		HomeScreen home = StartTest.chooseDistrict();
		click(home.findViewById(R.id.buttons), "Directory");
		Directory directory = next(home, Directory.class);
		RecyclerView list = directory.findViewById(android.R.id.list);
		waitFor(() -> texts(list).contains("Fairview Springs Unified School District"));
		click(list, "Fairview Springs Unified School District");
		OrganizationInfo info = next(directory, OrganizationInfo.class);
		waitFor(() -> info.findViewById(R.id.organization_image).isShown());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no image viewer app: the library's own screen
		info.findViewById(R.id.organization_image).performClick();
		FullScreenImage image = next(info, FullScreenImage.class);
		ImageView view = image.findViewById(R.id.image);
		waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
		assertEquals(1, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		assertTrue(view.isShown());
	}

	@Test
	public void videoPlayerPlaysTheUrl() {
		PLVideoPlayer player = start(PLVideoPlayer.class, new Intent().putExtra("url", FILES + "robotics.mp4"));
		assertEquals(FILES + "robotics.mp4", shadowOf((VideoView) player.findViewById(R.id.video)).getVideoPath());
	}

	@Test
	public void poweredByShowsTheMarketsPageAndLinks() {
		// The market is set before the screen starts, so the page and its first link are the ones
		// for the government market.
		SettingsManager.setString(Setting.Market, "GOVERNMENT");
		PLInfo info = start(PLInfo.class, new Intent());
		// The first child of the content frame is the page's root layout, and that layout's first
		// child is the link clicked below.
		ViewGroup page = (ViewGroup) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(texts(page), texts(page).contains(PLUtil.getFormattedVersionString()));
		page.getChildAt(0).performClick();
		// getNextStartedActivity takes each started intent off the queue, so the second check
		// reads the terms link rather than the first link again.
		assertEquals("http://product-gov.example", shadowOf(info).getNextStartedActivity().getDataString());
		click(page, "Terms of Use");
		assertEquals("http://www.vendor-one.example/terms", shadowOf(info).getNextStartedActivity().getDataString());
	}

	@Test
	public void selectOrganizationsReturnsTheChosenIds() {
		// The picker allows several choices, is limited to ids 11, 12 and 31, and opens with 12
		// already chosen.
		SelectOrganizations select = start(SelectOrganizations.class, new Intent().putExtra("allowMultipleSelect", true)
				.putIntegerArrayListExtra("filteredOrgIDs", new ArrayList<>(Arrays.asList(11, 12, 31)))
				.putIntegerArrayListExtra("selectedOrgIDs", new ArrayList<>(Arrays.asList(12))));
		RecyclerView list = select.findViewById(android.R.id.list);
		waitFor(() -> texts(list).contains("Oak Grove"));
		String rows = texts(list);
		// Rows start with All, then each level's heading and its schools. No middle school is
		// among the filtered ids, so none is listed.
		assertTrue(rows, rows.startsWith("All\nHigh School\nFairview High School\nElementary Schools\nMaple Ridge") && !rows.contains("Middle"));
		click(list, "Oak Grove Elementary");
		// Clicking Oak Grove adds its id to the preselected 12, giving {11, 12}. Comparing as sets
		// ignores the order of the returned ids.
		assertEquals(new HashSet<>(Arrays.asList(11, 12)), new HashSet<>(shadowOf(select).getResultIntent().getIntegerArrayListExtra("selectedOrgIDs")));
		// Waits for the list to finish laying out after the change, before the next click looks
		// for its row.
		waitFor(() -> !list.isLayoutRequested());
		click(list, "All");
		assertEquals(new HashSet<>(Arrays.asList(11, 12, 31)), new HashSet<>(shadowOf(select).getResultIntent().getIntegerArrayListExtra("selectedOrgIDs")));
	}
}
