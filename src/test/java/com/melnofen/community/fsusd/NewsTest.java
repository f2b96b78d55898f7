/*
 * Robolectric tests of the news and sports feeds, the superintendent's corner and feed refresh,
 * each driving real activities against the data the StubServer state holds. followSchools walks a
 * first run through the setup wizard's list page to follow sources, and openFeed then taps a home
 * screen button and waits for a known entry, so the feed tests call them in that order. Assertions
 * read shown text through texts, walk the view tree with webView and currentPage, and read ad
 * counters straight from StubServer.state(). Some tests also edit that state or the local database
 * before the app next reads it.
 */
package com.melnofen.community.fsusd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import net.dorrilin.common.AdvertisementDetail;
import net.dorrilin.common.CustomLink;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.model.Article;
import net.dorrilin.common.model.Organization;

import org.junit.Test;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** News, sports and the superintendent's corner, with sponsored ads, from the sources the first-run wizard follows. */
@Config(qualifiers = "h2500dp")
public class NewsTest extends AppTest {

	/** The home screen of a first run, after following the named schools in the setup wizard it opens. */
	static HomeScreen followSchools(String... schools) throws Exception {
		// Choosing the district on a first run makes the home screen start the wizard, which is
		// taken here as the home screen's next screen.
		HomeScreen home = StartTest.chooseDistrict();
		SetupWizard wizard = next(home, SetupWizard.class);
		// The button bar is awaited before anything is clicked, so the List choice is clicked on a
		// page that is showing.
		waitFor(() -> wizard.findViewById(R.id.button_bar).isShown());
		// The List choice is searched for in the parent of the frag_text view, by the wizard's own
		// list string.
		click((ViewGroup) wizard.findViewById(R.id.frag_text).getParent(), wizard.getString(R.string.list));
		ViewGroup list = wizard.findViewById(R.id.setup_list);
		// Only the first school is awaited, so at least one name must be passed; an empty call
		// fails here with an index exception.
		waitFor(() -> texts(list).contains(schools[0]));
		for (String school : schools) click(list, school);
		wizard.findViewById(R.id.next).performClick();
		// Close is pressed only once the wizard reports its finish page, so the list selections
		// have gone through Next first.
		waitFor(() -> wizard.getCurrentPage() == SetupWizard.FINISH_FRAGMENT_PAGE_INDEX);
		wizard.findViewById(R.id.close).performClick();
		// Returns the same home screen that started the wizard, so callers keep using its buttons.
		return home;
	}

	/** Opens a feed from the home screen and waits for the entry to show. */
	static Mash openFeed(HomeScreen home, String button, String entry) {
		// The button is found by its text inside the home screen's button container.
		click(home.findViewById(R.id.buttons), button);
		Mash feed = next(home, Mash.class);
		// Waiting for a known entry means the feed has loaded before callers count its cards.
		waitFor(() -> texts(feed.findViewById(android.R.id.list)).contains(entry));
		return feed;
	}

	/**
	 * Depth-first search for the first WebView in the tree, or null when there is none; tests use
	 * it to reach the page's web shadow.
	 */
	static WebView webView(View view) {
		if (view instanceof WebView) return (WebView) view;
		// The instanceof check runs on every pass, so a leaf view ends the loop before any cast.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	/** How often the server counted the event ("impressions", "taps", "conversions") over all ads. */
	private static int adEvents(String event) {
		// Sums the field over every ad in the server's ads array; optInt gives 0 for an ad without
		// it, e.g. ads with 2 and 3 impressions give 5.
		int count = 0;
		for (int i = 0; i < StubServer.state().data.optJSONArray("ads").length(); i++) {
			count += StubServer.state().data.optJSONArray("ads").optJSONObject(i).optInt(event);
		}
		return count;
	}

	@Test
	public void readsTheNewsAnEntryAndAnAd() throws Exception {
		HomeScreen home = followSchools("Oak Grove", "Fairview High");
		// Baselines are taken before the feed opens, so the final wait checks an increase of
		// exactly one, not absolute counts.
		int impressions = adEvents("impressions"), taps = adEvents("taps"), conversions = adEvents("conversions");
		Mash news = openFeed(home, "News", "Oak Grove garden day");
		ViewGroup cards = news.findViewById(android.R.id.list);
		String shown = texts(cards);
		// Entries from both followed schools show, while the sports entry stays out of the news
		// feed.
		assertTrue(shown, shown.contains("Oak Grove wins reading challenge") && shown.contains("Fairview High robotics team heads to state")
				&& shown.contains("Spring musical tickets on sale") && !shown.contains("Falcons"));
		// each card tells its source's kind: Oak Grove's website, Fairview High's Facebook page
		assertTrue(shown, shown.contains("Oak Grove garden day\n") && shown.contains("View on Web") && shown.contains("View on Facebook"));
		// four entries, an ad every fourth card: one ad, after the second or third entry
		assertEquals(5, cards.getChildCount());
		// Four entries plus one ad make five cards, with the ad at index 2 or 3; the other of the
		// two, 5 - ad (e.g. 5 - 2 = 3), must then be an entry.
		int ad = texts(cards.getChildAt(2)).contains("Sponsor") ? 2 : 3;
		// Which sponsor fills the slot isn't fixed, so either seeded advertiser is accepted.
		assertTrue(texts(cards.getChildAt(ad)).contains("Fairview Family Dental") || texts(cards.getChildAt(ad)).contains("Springs Bike Shop"));
		assertFalse(texts(cards.getChildAt(5 - ad)).contains("Sponsor"));

		// Tapping an entry opens the article pager on that entry.
		click(cards, "Oak Grove wins reading challenge");
		ArticleViewPager article = next(news, ArticleViewPager.class);
		ViewPager pager = article.findViewById(R.id.root);
		assertEquals("Oak Grove wins reading challenge", currentTitle(pager));
		// The first page hides the organization image because its school has no picture.
		assertFalse(currentPage(pager).findViewById(R.id.article_org_image).isShown());
		// Moves one page on without animation; idling the main looper lets the pager lay out the
		// new page before currentPage compares positions.
		pager.setCurrentItem(pager.getCurrentItem() + 1, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Fairview High robotics team heads to state", currentTitle(pager));
		// each page shows its own organization's picture: Oak Grove has none, Fairview High has one
		assertTrue(currentPage(pager).findViewById(R.id.article_org_image).isShown());

		// The ad card index found above is reused; tapping it opens the ad's detail screen.
		cards.getChildAt(ad).performClick();
		AdvertisementDetail detail = next(news, AdvertisementDetail.class);
		// The advertiser on the detail screen decides which landing URL is expected below.
		boolean dental = texts(detail.getWindow().getDecorView()).contains("Fairview Family Dental");
		detail.findViewById(R.id.advertisement_button).performClick();
		CustomLink link = next(detail, CustomLink.class);
		// The link screen loads its URL later, so the web view is polled until it reports one.
		waitFor(() -> shadowOf(webView(link.getWindow().getDecorView())).getLastLoadedUrl() != null);
		assertEquals(dental ? "https://dental.example/" : "https://bikes.example/", shadowOf(webView(link.getWindow().getDecorView())).getLastLoadedUrl());
		// Waits until each counter has grown by exactly one over its baseline: one showing, one
		// tap and one followed link.
		waitFor(() -> adEvents("impressions") == impressions + 1 && adEvents("taps") == taps + 1 && adEvents("conversions") == conversions + 1);
	}

	@Test
	public void sportsAndTheSuperintendentShowOnlyTheirOwn() throws Exception {
		// Only the high school is followed, so the other schools' sports and news entries must
		// stay out.
		HomeScreen home = followSchools("Fairview High");
		Mash sports = openFeed(home, "Sports", "Girls basketball clinches league title");
		String shown = texts(sports.findViewById(android.R.id.list));
		// two entries are fewer than the ads' frequency asks for before the first ad
		assertTrue(shown, shown.contains("Falcons top Springs Valley 28-21") && !shown.contains("robotics") && !shown.contains("swim") && !shown.contains("Sponsor"));

		// The Superintendent button is on the same home screen the sports feed was opened from.
		click(home.findViewById(R.id.buttons), "Superintendent");
		SuperCorner corner = next(home, SuperCorner.class);
		waitFor(() -> texts(corner.findViewById(R.id.pager)).contains("A letter to our families"));
		// The bio is loaded as data with a base URL rather than by URL, so
		// getLastLoadDataWithBaseURL is polled instead of getLastLoadedUrl.
		WebView bio = webView(corner.findViewById(R.id.pager));
		waitFor(() -> shadowOf(bio).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(bio).getLastLoadDataWithBaseURL().data.contains("Dr. Helen Marsh"));
	}

	@Test
	public void withNoSourceFollowedTheFeedAsksForOne() throws Exception {
		HomeScreen home = StartTest.chooseDistrict();
		// Closing the wizard at once leaves no source followed.
		next(home, SetupWizard.class).findViewById(R.id.close).performClick();
		click(home.findViewById(R.id.buttons), "News");
		Mash news = next(home, Mash.class);
		TextView empty = news.findViewById(android.R.id.empty);
		waitFor(empty::isShown);
		// The empty view joins its two strings with a blank line between them.
		assertEquals(news.getString(R.string.no_sources) + "\n\n" + news.getString(R.string.select_at_least_one_source), empty.getText().toString());

		// the superintendent's updates open without any source followed, with the district's picture and no empty link
		waitFor(() -> DatabaseUtil.queryForId(Organization.class, 1) != null);
		// The link is removed in server state before the corner loads, so the article page below
		// has no link to show.
		StubServer.state().data.optJSONArray("entries").optJSONObject(10).remove("link"); // "A letter to our families"
		click(home.findViewById(R.id.buttons), "Superintendent");
		SuperCorner corner = next(home, SuperCorner.class);
		ViewGroup updates = corner.findViewById(android.R.id.list);
		waitFor(() -> texts(updates).contains("A letter to our families"));
		click(updates, "A letter to our families");
		ArticleViewPager article = next(corner, ArticleViewPager.class);
		// The picture URL handed to the article belongs to organization 1, the one awaited in the
		// database above.
		assertTrue(article.getIntent().getStringExtra("regardingPictureUrl").contains("org-1"));
		assertTrue(article.findViewById(R.id.article_org_image).isShown());
		assertFalse(article.findViewById(R.id.article_link).isShown());
	}

	@Test
	public void refreshFetchesOnlyTheEntriesChangedSinceStored() throws Exception {
		HomeScreen home = followSchools("Oak Grove");
		Mash news = openFeed(home, "News", "Oak Grove garden day");
		// Two stored articles are changed locally: this one gets a wrong title and a modified time
		// one day older.
		Article changed = DatabaseUtil.queryForId(Article.class, 6004);
		changed.setTitle("Stale title");
		// Backdating the modified time makes the stored copy older than the server's, so refresh
		// fetches it again.
		changed.setModified(changed.getModified().minusDays(1));
		DatabaseUtil.createOrUpdate(changed);
		// This one keeps its modified time, so refresh leaves it alone and the local title
		// survives.
		Article unchanged = DatabaseUtil.queryForId(Article.class, 6007);
		unchanged.setTitle("Title kept");
		DatabaseUtil.createOrUpdate(unchanged);

		shadowOf(news).clickMenuItem(R.id.ab_refresh);
		ViewGroup cards = news.findViewById(android.R.id.list);
		// The restored title shows the backdated entry was fetched again, while the kept title
		// shows the other was not.
		waitFor(() -> texts(cards).contains("Oak Grove wins reading challenge"));
		assertTrue(texts(cards).contains("Title kept"));

		// no entry left within the district's age limit: the days are told once
		StubServer.state().data.put("entries", new org.json.JSONArray());
		shadowOf(news).clickMenuItem(R.id.ab_refresh);
		TextView empty = news.findViewById(android.R.id.empty);
		waitFor(empty::isShown);
		assertEquals("There are no articles from your selected sources in the last 60 days.", empty.getText().toString());
	}

	/**
	 * Title of the page the pager is showing now.
	 */
	private static String currentTitle(ViewPager pager) {
		return ((TextView) currentPage(pager).findViewById(R.id.article_title)).getText().toString();
	}

	/**
	 * ViewPager keeps neighbouring pages as children; the current one is the child whose left edge
	 * equals the pager's scrollX, e.g. a page at left 1080 when scrollX is 1080. Fails when no
	 * child lines up.
	 */
	private static View currentPage(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.getLeft() == pager.getScrollX()) return page;
		}
		throw new AssertionError("no current page");
	}
}
