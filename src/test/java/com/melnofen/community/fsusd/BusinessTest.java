package com.melnofen.community.fsusd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.dorrilin.common.OrganizationInfo;

import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Local businesses by type, by tag and by a search across types. */
public class BusinessTest extends AppTest {

	static BusinessTypes openBusinesses() throws Exception {
		HomeScreen home = StartTest.chooseDistrict();
		// The home screen fills its buttons after loading, so the test waits before clicking.
		waitFor(() -> texts(home.findViewById(R.id.buttons)).contains("Local Businesses"));
		click(home.findViewById(R.id.buttons), "Local Businesses");
		BusinessTypes types = next(home, BusinessTypes.class);
		waitFor(() -> texts(types.findViewById(android.R.id.list)).contains("Restaurants"));
		return types;
	}

	/** Types into the search field of the screen's menu. */
	static void search(Activity activity, String text) {
		((SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).getActionView()).setQuery(text, false);
	}

	static String emptyText(Activity activity) {
		TextView empty = activity.findViewById(android.R.id.empty);
		// Returns "" while the empty view is hidden. A wait for a message therefore holds only
		// while that message shows.
		return empty.isShown() ? empty.getText().toString() : "";
	}

	@Test
	public void filtersATypeByTagAndSearchesAcrossTypes() throws Exception {
		BusinessTypes types = openBusinesses();
		ViewGroup list = types.findViewById(android.R.id.list);
		assertEquals("Restaurants\nRetail\nServices\n", texts(list));
		click(list, "Restaurants");
		BusinessList restaurants = next(types, BusinessList.class);
		ViewGroup businesses = restaurants.findViewById(android.R.id.list);
		// Also waits until the tags are saved under the type id the screen was started with (0 if
		// that extra is absent), before the tag menu is opened.
		waitFor(() -> texts(businesses).contains("Green Bowl")
				&& SettingsManager.getJsonArrayV(Setting.BusinessesTagsV, restaurants.getIntent().getIntExtra("businessTypeID", 0)) != null);
		shadowOf(restaurants).clickMenuItem(R.id.menu_switch);
		AlertDialog categories = ShadowAlertDialog.getLatestAlertDialog();
		// indexOf gives -1 when "Family" is not offered, and clicking that fails the test.
		shadowOf(categories).clickOnItem(Arrays.asList(shadowOf(categories).getItems()).indexOf("Family"));
		waitFor(() -> !texts(businesses).contains("Green Bowl"));
		assertEquals("Falcon Diner\n12 Main St\nSprings Pizza Co.\n88 Spring Ave\nTaqueria Luna\n310 Valley Rd\n", texts(businesses));
		assertEquals("Restaurants - Family", restaurants.getTitle().toString());
		restaurants.finish();

		// "fa": businesses of three types by name or tag, five on the first page, the sixth on the next
		search(types, "fa");
		RecyclerView results = (RecyclerView) list;
		waitFor(() -> {
			// The recycler binds only rows near the visible ones. Scrolling to the end on each
			// poll brings in the later rows, and with them the next page.
			if (results.getAdapter().getItemCount() > 0) results.scrollToPosition(results.getAdapter().getItemCount() - 1);
			return texts(list).contains("Taqueria Luna");
		});
		assertEquals(2 + 4 + 6, results.getAdapter().getItemCount());
		click(list, "Paper Owl Books");
		OrganizationInfo info = next(types, OrganizationInfo.class);
		waitFor(() -> texts(info.findViewById(R.id.organization_name)).contains("Paper Owl Books"));
		String shown = texts(info.findViewById(android.R.id.content));
		assertTrue(shown, shown.contains("Books, Family") && shown.contains("16 Main St\nFairview Springs, CA 94533"));

		// a school's status push while the business is shown reloads the organizations and keeps the business
		TextView name = info.findViewById(R.id.organization_name);
		// Cleared first, so the wait below sees the screen fill the name again after the reload,
		// not the old text.
		name.setText("");
		MessagesTest.push(MessagesTest.messagingService(), "alertType", "OrgStatusChange", "alertBody", "Willow Creek is closed", "orgID", "13");
		waitFor(() -> name.getText().toString().contains("Paper Owl Books"));
	}

	@Test
	public void searchesNeedTwoLettersOpenCategoriesAndMatchNamesOrTags() throws Exception {
		BusinessTypes types = openBusinesses();
		ViewGroup list = types.findViewById(android.R.id.list);
		// One letter gives the hint. Two letters that match nothing give "No results".
		search(types, "z");
		waitFor(() -> emptyText(types).equals("Please enter at least 2 characters"));
		search(types, "zz");
		waitFor(() -> emptyText(types).equals("No results"));
		search(types, "breakfast");
		waitFor(() -> texts(list).contains("Falcon Diner"));
		// The list mixes headers with rows: a Categories section, then a Businesses section.
		assertEquals("Categories\nBreakfast\nRestaurants\nBusinesses\nFalcon Diner\nRestaurants\n12 Main St\n", texts(list));
		click(list, "Breakfast");
		BusinessList breakfast = next(types, BusinessList.class);
		ViewGroup businesses = breakfast.findViewById(android.R.id.list);
		waitFor(() -> texts(businesses).contains("Falcon Diner"));
		assertEquals("Restaurants - Breakfast", breakfast.getTitle().toString());
		assertEquals("Falcon Diner\n12 Main St\n", texts(businesses));

		// the type's own search looks through all its businesses, by name or by tag
		search(breakfast, "pizza");
		waitFor(() -> texts(businesses).equals("Springs Pizza Co.\n88 Spring Ave\n"));
		search(breakfast, "vegetarian");
		waitFor(() -> texts(businesses).equals("Green Bowl\n5 Center St\n"));
		search(breakfast, "sushi");
		waitFor(() -> emptyText(breakfast).equals("No results"));
	}
}
