/*
 * Shows articles as swipeable pages, one page per entry id. The ids come from a saved integer list
 * whose key is the mash name plus "_entries", and the intent's "entryID" picks the starting page.
 * Each page is first filled from the local database. When the article is missing there or has no
 * summary, it is fetched from the server, stored, and the same page is filled again. Tapping an
 * article's link opens CustomLink with the link and this activity's title.
 */
package com.melnofen.community.fsusd;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;

import java.util.List;

import net.dorrilin.common.CustomLink;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Article;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleViewPager extends PLActivity {
	/**
	 * Entry ids in page order. They are set before the adapter is attached, since the page count
	 * and each page's article both come from this list.
	 */
	private List<Integer> entryIDs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String mashName = PLUtil.MashName(getIntent().getIntExtra("mashID", 1));
		entryIDs = SettingsManager.getIntegerList(Setting.fromKey(mashName + "_entries"));

		ViewPager pager = new ViewPager(this);
		pager.setId(R.id.root);
		setContentView(pager);
		pager.setAdapter(new ArticleAdapter());
		// indexOf gives -1 when the entry is not in the list, and ViewPager clamps that to the
		// first page.
		pager.setCurrentItem(entryIDs.indexOf(getIntent().getIntExtra("entryID", 0)));
	}

	/**
	 * Fills one page's views from an article. It may run twice for the same page, once from the
	 * database and once after a fetch, and each run overwrites the same views.
	 */
	private void showArticle(View page, final Article article) {
		((TextView) page.findViewById(R.id.article_title)).setText(article.getTitle());
		((TextView) page.findViewById(R.id.article_date)).setText(DateUtil.formatDateTime(article.getPosted(), "d MMM yyyy"));
		ImageView image = page.findViewById(R.id.article_image);
		// The image views are only made visible here, never hidden.
		if (PLUtil.validateString(article.getImageURL())) {
			image.setVisibility(View.VISIBLE);
			Picasso.get().load(article.getImageURL()).into(image);
		}
		((WebView) page.findViewById(R.id.article_content))
				.loadDataWithBaseURL(article.getLink(), article.getSummary(), "text/html", "utf-8", null);
		ImageView orgImage = page.findViewById(R.id.article_org_image);
		// An article without a feed shows no organization image.
		Organization org = article.getFeed() != null ? article.getFeed().getOrganization() : null;
		if (org != null && PLUtil.validateString(org.getImage())) {
			orgImage.setVisibility(View.VISIBLE);
			Picasso.get().load(org.getImage()).into(orgImage);
		}
		TextView link = page.findViewById(R.id.article_link);
		link.setVisibility(PLUtil.validateString(article.getLink()) ? View.VISIBLE : View.GONE);
		link.setText(article.getLink());
		link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ArticleViewPager.this, CustomLink.class);
				intent.putExtra("url", article.getLink());
				intent.putExtra("title", getTitle());
				startActivity(intent);
			}
		});
	}

	private class ArticleAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return entryIDs.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final View page = getLayoutInflater().inflate(R.layout.article_page, container, false);
			container.addView(page);
			Article article = DatabaseUtil.queryForId(Article.class, entryIDs.get(position));
			if (article != null) {
				showArticle(page, article);
			}
			// Also fetches when the stored article has an empty summary, so a partial row gets
			// completed.
			if (article == null || !PLUtil.validateString(article.getSummary())) {
				Api.FeedEntryGet(entryIDs.get(position), true, new VolleyListener<JSONArray>(ArticleViewPager.this) {
					@Override
					public void onResponse(JSONArray response) {
						super.onResponse(response);
						// Only the first element is used; an empty array leaves the page as it
						// was.
						JSONObject json = response.optJSONObject(0);
						if (json != null) {
							Article loaded = Article.fromJSON(json);
							// Stored so a later visit to this page can be filled without a fetch.
							DatabaseUtil.createOrUpdate(loaded);
							showArticle(page, loaded);
						}
					}
				});
			}
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
