/*
 * Shows a paged news stream for one mash as a list of cards that mixes stored articles with
 * sponsor ads. Creating the view first requests ads, and either outcome calls loadFeedIDs. That
 * method either refreshes the ordered article ID list from the server through FetchArticleIDs or
 * goes straight to loadFeedEntries. Both paths end in FetchArticles, which saves missing or
 * changed articles in the local database and returns the next page of up to 20. The shared
 * articleIDs list, the adapter's article count and the loading and keepLoading flags decide which
 * page comes next, and binding the last card starts that page.
 */
package com.melnofen.community.fsusd;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLBitmapCache;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil.Resource;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Advertisement;
import net.dorrilin.common.model.Article;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.StreamItem;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.widget.MashEntry;
import net.dorrilin.widget.ProfileIcon;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class NewsNew extends Fragment {
	/**
	 * Read from the "mash" argument in onCreate; it selects the server ID list, the settings keys
	 * through mashName, and the special wording used when it is 3.
	 */
	public int mashID;
	public String mashName;
	/**
	 * Spacing value from Advertisement.getFrequency; zero turns off ad insertion in
	 * MashAdapter.insertAds.
	 */
	public int adFrequency;
	public List<Advertisement> ads;
	
	public MashAdapter articleAdapter;
	
	public ListRecyclerView streamListView;
	public String maxAge;
	
	/**
	 * Ordered IDs of every article in the stream, loaded from settings; FetchArticles takes
	 * consecutive slices of it, using the adapter's article count as the offset.
	 */
	public List<Integer> articleIDs = new ArrayList<>();
	
	private LruCache<String, Bitmap> cache = PLBitmapCache.buildCache();
	
	
	private void clearCachedBitmaps() {
		cache.evictAll();
	}

	
	private Bitmap getCachedBitmap(String url) {
		return cache.get(url);
	}
	
	/**
	 * Set to false once a page comes back empty, which stops the last-card bind in
	 * onBindViewHolder from requesting more.
	 */
	public boolean keepLoading = true;
	/**
	 * True between startLoading and stopLoading; it keeps onBindViewHolder from starting a second
	 * page fetch while one is running.
	 */
	public boolean loading = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();

		this.mashID = args.getInt("mash", new Random().nextInt(3));
		
		
		 this.mashName = PLUtil.MashName(mashID);
		
	}
	
	private boolean needsRefresh = false;
	private DateTime pageDateTime = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root layout must be a ViewFlipper, because the empty message and the stream are
		// shown by switching its displayed child.
		ViewFlipper layout = (ViewFlipper) inflater.inflate(R.layout.layout_news_new, container, false);
		
		viewFlipper = layout;
		
		if (layout != null) {
			streamListView = (ListRecyclerView) layout.findViewById(android.R.id.list);
			loadingView = (LinearLayout) layout.findViewById(R.id.loading_overlay);
			streamView = (RelativeLayout) layout.findViewById(R.id.stream_layout);
			bottomLoadingBar = (LinearLayout) viewFlipper.findViewById(R.id.loading_bar);
			emptyView = (TextView) viewFlipper.findViewById(android.R.id.empty);
			
			// The bottom bar starts visible, so a spinner shows while ads and IDs load;
			// stopLoading hides it.
			bottomLoadingBar.setVisibility(View.VISIBLE);
			
			articleAdapter = new MashAdapter();
			streamListView.setAdapter(articleAdapter);

			// Impressions are cleared before a new ad list is loaded; onBindViewHolder records one
			// each time an ad card is bound.
			Api.clearAdImpressions();

			// Both branches call loadFeedIDs, so articles load only after the ad request ends. A
			// failed request leaves ads unset, and insertAds then skips insertion.
			net.dorrilin.common.PLUtil.Callback<List<Advertisement>> callback = new net.dorrilin.common.PLUtil.Callback<List<Advertisement>>(){
				public void onError(Exception e) {
					PLLog.error(getActivity(), "Error fetching ads", e);
					loadFeedIDs();
				}
				public void onSuccess(List<Advertisement> result) {
					NewsNew.this.ads = result;
					NewsNew.this.adFrequency = Advertisement.getFrequency(Advertisement.Location.NEWS);
					// Shuffling changes which ad lands in each slot, because insertAds takes ads
					// from this list round-robin.
					Collections.shuffle(ads);
					loadFeedIDs();
				}
			};
			// The "news" tag passed here is the one onDetach cancels.
			Advertisement.loadAdvertisementsFromServer(callback, Advertisement.Location.NEWS, "news");
		}

		return layout;
	}
	

	public FetchArticles loadArticles;
	
	private FetchArticleIDs loadArticleIDs;

	public void loadFeedIDs()
	{
		// Returns before onCreateView has inflated the layout, because every branch below uses the
		// flipper.
		if (viewFlipper == null) {
			return;
		}

		// Both tasks are cancelled first, so a stale page or ID fetch cannot finish after the
		// reload starts and overwrite its result.
		if (loadArticles != null) {
			loadArticles.cancel(true);
		}
		if (loadArticleIDs != null) {
			loadArticleIDs.cancel(true);
		}

		Set<Integer> selectedOrgIDs = SettingsManager.getIntegerSet(Setting.fromKey(mashName+"_selected"));
		// With no sources selected in settings, only the empty message is shown and nothing is
		// fetched.
		if(selectedOrgIDs.isEmpty())
		{
			viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(emptyView));
			if(mashID == 3)
				emptyView.setText(getString(R.string.no_articles_at_this_time)+"\n\n"+getString(R.string.please_try_again_later));
			else
				emptyView.setText(getString(R.string.no_sources) + "\n\n" + getString(R.string.select_at_least_one_source));
			return;
		}
		else
		{
			// The ID list is refetched only when its stored update time counts as stale and a
			// network is available. Otherwise the IDs already saved in settings are used.
			if (PLUtil.isResourceStale(Resource.FEED_ENTRY_IDS, mashName) && PLUtil.isNetworkOn())
			{
				// Dropping the adapter makes the next FetchArticles start at count 0 and makes its
				// onPostExecute build and attach a new adapter. Without this step, fresh pages
				// would be appended to the old list.
				if(articleAdapter != null) {
					streamListView.setAdapter(null);
					streamListView.postInvalidate();
					articleAdapter = null;
				}
				viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(streamView));
				loadArticleIDs = new FetchArticleIDs();
				PLUtil.executeSerialAsyncTask(loadArticleIDs, new Void [] {});
			}
			else
			{
				loadFeedEntries();
			}
		}
	}
	
	public void loadFeedEntries()
	{
		// The list is read again on every call, so it picks up whatever FetchArticleIDs last
		// stored.
		articleIDs = SettingsManager.getIntegerList(Setting.fromKey(mashName+"_entries"));  //get the article ID list from settings manager

		// An empty ID list ends loading here. The message then depends on the network: offline, on
		// mash 3, or otherwise the maxAge text filled in by the last ID fetch.
		if (articleIDs.isEmpty()) {
			stopLoading();
			viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(emptyView));
			if (PLUtil.isNetworkOn()) {
				if(mashID == 3)
					emptyView.setText(getString(R.string.no_articles_at_this_time)+"\n\n"+getString(R.string.please_try_again_later));
				else
					emptyView.setText(getString(R.string.no_articles_from_selected_sources, maxAge));
			} else {
				emptyView.setText(getString(R.string.no_network) + "\n\n" + getString(R.string.please_try_again_later));
			}
		} else {
			viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(streamView));

			if (loadArticles != null) {
				loadArticles.cancel(true);
			}

			loadArticles = new FetchArticles();
			PLUtil.executeSerialAsyncTask(loadArticles, new Void [] {});
		}
	}
	
	private MenuItem refresh;
	private TextView emptyView;
	private LinearLayout loadingView;
	private RelativeLayout streamView;
	private ViewFlipper viewFlipper;
	private ViewGroup bottomLoadingBar;
	/**
	 * One card in the stream; each constructor sets exactly one of article or ad, and the binding
	 * and click code branch on which one is non-null.
	 */
	private class Item
	{
		public Article article;
		public Advertisement ad;
		
		public Item(Article i)
		{
			article = i;
		}
		public Item(Advertisement i)
		{
			ad = i;
		}
	}
	private class MashAdapter extends RecyclerView.Adapter<MashAdapter.Tag> {
		
		/**
		 * Articles in the order they were added, with ad items spliced in between them by
		 * insertAds.
		 */
		private List<Item> items;
		private LruCache<String, Bitmap> cache = PLBitmapCache.buildCache();

		public MashAdapter() {
			items = new ArrayList<Item>();
		}

		public MashAdapter(List<Article> entries) {
			items = new ArrayList<Item>();
			addAll(entries);
		}

		/**
		 * Each batch is appended and ads are inserted again afterwards, so slots that now fall
		 * within the longer list get filled.
		 */
		public void addAll(Collection<Article> entries)
		{
			for(Article entry : entries)
			{
				items.add(new Item(entry));
			}
			insertAds();
		}

		/**
		 * Counts only article items, so the ads mixed in do not push the next page offset in
		 * FetchArticles. Example: 20 articles plus 2 ads give 20, and the next page starts at
		 * articleIDs index 20.
		 */
		public int getFeedEntryCount()
		{
			int c = 0;
			for(Item item : items)
			{
				if(item.article != null)
					c++;
			}
			return c;
		}

		public Item getItem(int location)
		{
			return (Item) items.get(location);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		private void insertAds()
		{
			if (adFrequency == 0 || !PLUtil.validateCollection(ads)) return;

			// The number of ads already in the list keeps numbering and ad choice going across
			// batches instead of starting again from the first ad.
			int adIndex = 0;
			for(Item item : items)
			{
				if (item.ad != null) {
					adIndex++;
				}
			}

			int cur = adIndex;
			// The position of each ad comes from PLUtil.generateAdvertisementIndex for the running
			// ad number. Insertion stops at the first position that is not inside the current
			// list.
			int index = PLUtil.generateAdvertisementIndex(cur, adFrequency, Advertisement.Location.NEWS);
			while(index < items.size())
			{
				// Ads repeat round-robin: with 3 ads and cur at 4, ads.get(4 % 3) picks the second
				// ad, and cur then moves to 5.
				items.add(index, new Item(ads.get(cur++ % ads.size())));
				index = PLUtil.generateAdvertisementIndex(cur, adFrequency, Advertisement.Location.NEWS);
			}
		}

		@Override
		public void onBindViewHolder(final Tag holder, int position) {
			// Binding the last card is the trigger for infinite scroll. It fires only when no load
			// is running and the previous page was not empty.
			if (position == items.size() - 1 && !loading && keepLoading) {
				// A new page is requested only while fewer articles are shown than there are IDs.
				// Example: 40 shown of 45 IDs starts a fetch, and 45 of 45 does not.
				if (articleAdapter == null || getFeedEntryCount() < articleIDs.size()) {
					if (loadArticles != null) {
						loadArticles.cancel(true);
					}

					loadArticles = new FetchArticles();
					PLUtil.executeSerialAsyncTask(loadArticles, new Void [] {});
				}
			}
			
			boolean hasVideo = false;
			boolean isYoutube = false;
			
			Item item = items.get(position);
			String title = "";
			String age = "";
			String imageUrl = null, thumbnailUrl = null;
			String cardTitle = "", cardSubTitle = "";
			String typeStr = "RSS";

			if (item.article != null)
			{
				title = item.article.getTitle().replaceAll("\n", " ");
				imageUrl = item.article.getImageURL();
				thumbnailUrl = item.article.getThumbnailURL();
				age = DateUtil.formatDateTime(item.article.getPosted(), "d MMM yyyy");
				// If the feed, its organization or the author is null, the exception stops this
				// block. Values set before the failing call stay, and the rest keep their
				// defaults, such as typeStr "RSS".
				try {
					typeStr = item.article.getFeed().getType();
					cardTitle = item.article.getFeed().getOrganization().getName();
					// A non-empty author is shown with a leading "@", and an empty one leaves the
					// subtitle blank.
					cardSubTitle = item.article.getAuthor().isEmpty() ? "" : "@" + item.article.getAuthor();
					isYoutube = "YOUTUBE".equals(typeStr);
					if (!isYoutube) {
						// YouTube cards always show the play icon, so a separate video URL is
						// checked only for other feed types.
						hasVideo = PLUtil.validateString(item.article.getVideoURL());
					}
					holder.profileIcon.init("", "", item.article.getFeed().getOrganization().getImage());
				} catch (NullPointerException e) {
					PLLog.error("FeedEntry has no feed. feedEntryID: " + item.article.getId() + ". feedentry: " + item.article);
				}
			}
			else if (item.ad != null)
			{
				// An impression is sent on every bind of an ad card, including when a recycled
				// view scrolls back into sight.
				Api.AdvertisementTrackEvent(Advertisement.Event.IMPRESSION, item.ad.getId());
				title = item.ad.getTitle();
				imageUrl = item.ad.getImageUrl();
				thumbnailUrl = item.ad.getThumbnailImageUrl();
				age = getString(R.string.Sponsor);
				cardTitle = item.ad.getSponsorName();
				cardSubTitle = getString(R.string.Sponsor);
				holder.profileIcon.init("", "", item.ad.getSponsorThumbnailImageUrl());
				// "AD" matches no case in the switch below, so ad cards fall into the default
				// branch and show neither a type icon nor a view-on link.
				typeStr = "AD";
			}
			holder.title.setText(title);
			holder.age.setText(age);
			holder.cardTitle.setText(cardTitle);
			holder.cardSubTitle.setText(cardSubTitle);

			int resource = 0;
			// The feed type picks the corner icon and the view-on label. Any type not listed here
			// hides both the label and its bullet and leaves resource at 0, which hides the icon.
			switch (typeStr) {
				case "RSS":
					resource = R.drawable.ic_rss;
					holder.viewOn.setText("View on Web");
					holder.viewOn.setVisibility(View.VISIBLE);
					holder.bulletView.setVisibility(View.VISIBLE);
					break;
				case "YOUTUBE":
					resource = R.drawable.ic_youtube;
					holder.viewOn.setVisibility(View.GONE);
					holder.bulletView.setVisibility(View.GONE);
					break;
				case "TWITTER":
					resource = R.drawable.ic_twitter_new2;
					holder.viewOn.setText("View on Twitter");
					holder.viewOn.setVisibility(View.VISIBLE);
					holder.bulletView.setVisibility(View.VISIBLE);
					break;
				case "INSTAGRAM":
					resource = R.drawable.ic_instagram;
					holder.viewOn.setText("View on Instagram");
					holder.viewOn.setVisibility(View.VISIBLE);
					holder.bulletView.setVisibility(View.VISIBLE);
					break;
				case "FACEBOOK":
					resource = R.drawable.ic_facebook_new;
					holder.viewOn.setText("View on Facebook");
					holder.viewOn.setVisibility(View.VISIBLE);
					holder.bulletView.setVisibility(View.VISIBLE);
					break;
				case "SCHOOLWIRES":
					resource = R.drawable.ic_website_new;
					holder.viewOn.setText("View on Web");
					holder.viewOn.setVisibility(View.VISIBLE);
					holder.bulletView.setVisibility(View.VISIBLE);
					break;
				default:
					holder.viewOn.setVisibility(View.GONE);
					holder.bulletView.setVisibility(View.GONE);
					holder.viewOn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0); //remove left-drawable
					break;
			}
			if(resource != 0) {
				holder.type.setImageResource(resource);
				holder.type.setVisibility(View.VISIBLE);
			}
			else
				holder.type.setVisibility(View.GONE);

			// A placeholder color chosen from the article ID fills the image area until loading
			// succeeds; ads always use index 0.
			holder.image.setBackgroundColor(PLUtil.getColor(MashEntry.backgroundColorForIndex(item.article == null ? 0 : item.article.getId())));

			boolean hasImage = PLUtil.validateString(imageUrl);
			PLUtil.validateString(thumbnailUrl);
			// Cards without an image collapse the image block and let the title run to 10 lines,
			// ending with an ellipsis.
			if (!hasImage) {
				holder.image.setImageResource(android.R.color.transparent);
				holder.progressBar.setVisibility(View.GONE);
				holder.imageLayout.setVisibility(View.GONE);
				holder.image.setVisibility(View.GONE);
				holder.title.setText(title);
				holder.title.setMaxLines(10);
				holder.title.setEllipsize(TextUtils.TruncateAt.END);
			} else {
				holder.imageLayout.setVisibility(View.VISIBLE);
				holder.progressBar.setVisibility(View.VISIBLE);
				// Picasso fetches and scales the image to 800 by 800. The callback hides the
				// spinner either way and hides the image on failure.
				Picasso.get()
						.load(imageUrl)
						.resize(800, 800)
						.into(holder.image, new Callback() {
							@Override
							public void onError(Exception e) {
								holder.image.setVisibility(View.GONE);
								holder.progressBar.setVisibility(View.GONE);
								Log.e("Picasso exception", e.getMessage());
							}

							@Override
							public void onSuccess() {
								holder.image.setVisibility(View.VISIBLE);
								holder.progressBar.setVisibility(View.GONE);
								// The placeholder color is replaced with white once the bitmap has
								// loaded.
								holder.image.setBackgroundColor(PLUtil.getColor(android.R.color.white));
							}
						});

				holder.title.setText(title);
			}

			// The play overlay shows for YouTube items, and for other items that carry a video
			// URL.
			if (isYoutube || hasVideo) {
				holder.playVideo.setVisibility(View.VISIBLE);
			} else {
				holder.playVideo.setVisibility(View.GONE);
			}
		}

		/**
		 * Holds the views of one card and wires its clicks. Each listener looks up the current
		 * Item through getAdapterPosition, so it follows the data that is bound now.
		 */
		class Tag extends RecyclerView.ViewHolder {
			ImageView image;
			ImageView share;
			ImageView type;
			TextView title;
			TextView age;
			TextView cardTitle;
			TextView cardSubTitle;
			TextView viewOn;
			View bulletView;
			ProfileIcon profileIcon;
			public RelativeLayout imageLayout;
			public RelativeLayout postContentLayout;
			View gradient;
			public View progressBar;
			ImageView playVideo;

			public Tag(View convertView) {
				super(convertView);
				image = (ImageView) convertView.findViewById(R.id.stream_post_image);
				share = (ImageView) convertView.findViewById(R.id.social_share_button);
				type = (ImageView) convertView.findViewById(R.id.card_type_image);
				title = (TextView) convertView.findViewById(R.id.stream_post_title);
				age = (TextView) convertView.findViewById(R.id.tv_timestamp);
				cardTitle = (TextView) convertView.findViewById(R.id.card_title);
				cardSubTitle = (TextView) convertView.findViewById(R.id.card_subtitle);
				viewOn = (TextView) convertView.findViewById(R.id.tv_view_on);
				bulletView = (View) convertView.findViewById(R.id.view_bullet);
				profileIcon = (ProfileIcon) convertView.findViewById(R.id.stream_profile_icon);
				imageLayout = (RelativeLayout) convertView.findViewById(R.id.rl_image);
				postContentLayout = (RelativeLayout) convertView.findViewById(R.id.ll_post_content);
				gradient = (View) convertView.findViewById(R.id.me_gradient);
				progressBar = (View) convertView.findViewById(R.id.stream_post_loading);
				playVideo = (ImageView) convertView.findViewById(R.id.stream_play_video);

				// An image tap opens the YouTube app for YouTube items, the video URL for items
				// with a video, and otherwise the image itself with an image MIME type. Nothing
				// opens unless the article has a non-empty image URL.
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Item item = articleAdapter.getItem(getAdapterPosition());
						boolean isYoutube = false;
						boolean hasVideo = false;
						if (item.article != null) {
							isYoutube = item.article.getFeed() != null && "YOUTUBE".equals(item.article.getFeed().getType());
							hasVideo = !isYoutube && PLUtil.validateString(item.article.getVideoURL());
						}

						if (v.getId() == R.id.stream_post_image || isYoutube || hasVideo) {
							if (item.article != null) {
								String imageURL = item.article.getImageURL();
								if (imageURL != null && imageURL.length() > 0) {
									Intent image = new Intent(Intent.ACTION_VIEW);
									if (isYoutube) {
										// The vnd.youtube scheme with the article's eID targets an
										// installed YouTube app. When no app handles it, the catch
										// below retries with the public watch URL.
										image.setData(Uri.parse("vnd.youtube:" + item.article.geteID()));
									} else if (hasVideo) {
										image.setData(Uri.parse(item.article.getVideoURL()));
									} else {
										image.setDataAndType(Uri.parse(item.article.getImageURL()), "image/*");
									}
									try {
										startActivity(image);
									} catch (ActivityNotFoundException e) {
										if (isYoutube) {
											image.setData(Uri.parse("http://www.youtube.com/watch?v=" + item.article.geteID()));
											startActivity(image);
										}
									}
								}
							}
						}
					}
				});
				// Opens the article's link in whatever app handles ACTION_VIEW; the link does
				// nothing on ad cards.
				viewOn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Item item = articleAdapter.getItem(getAdapterPosition());
						if (item.article != null) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.article.getLink())));
						}
					}
				});

				share.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Item item = articleAdapter.getItem(getAdapterPosition());
						// Articles share their title and link, and ads share their title and
						// content, through the system chooser.
						Intent share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						String text = "";
						if (item.article != null) {
							text = item.article.getTitle() + "\n\n" + item.article.getLink();
						} else if (item.ad != null) {
							text = item.ad.getTitle() + "\n\n" + item.ad.getContent();
						}
						share.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out this article:");
						share.putExtra(Intent.EXTRA_TEXT, text);
						startActivity(Intent.createChooser(share, getString(R.string.Share_using)));
					}
				});

				// A card tap opens ArticleViewPager with the entry and mash IDs and the
				// organization image, or the ad's detail screen for ads.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Item item = articleAdapter.getItem(getAdapterPosition());
						if (item.article != null) {
							Intent articleIntent = new Intent(getContext(), ArticleViewPager.class);
							articleIntent.putExtra("entryID", item.article.getId());
							articleIntent.putExtra("mashID", mashID);
							articleIntent.putExtra("title", getActivity().getTitle().toString());
							String orgImage = item.article.getFeed() == null ? null : item.article.getFeed().getOrganization().getImage();
							articleIntent.putExtra("regardingPictureUrl", orgImage);
							articleIntent.putExtra("orgThumbnailUrl", orgImage);
							startActivity(articleIntent);
						} else if (item.ad != null) {
							startActivity(Advertisement.viewDetailIntent(getContext(), item.ad));
						}
					}
				});
			}
		}
		private void imageClicked(Tag holder) {
		}

		private void actionButtonClicked(Tag holder) {

		}

		@Override
		public Tag onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news_new, parent, false);
			return new Tag(v);
		}
	}
	
	private void startLoading()
	{
		// Returns early when already loading, so repeated calls leave the flag and the refresh
		// spinner in one state.
		if (loading)
			return;

		loading = true;
		bottomLoadingBar.setVisibility(View.VISIBLE);
		updateRefreshMenuItem();
	}
	
	private void stopLoading()
	{
		loading = false;
		bottomLoadingBar.setVisibility(View.GONE);
		updateRefreshMenuItem();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The refresh item is added unless the fragment's arguments set "refresh" to false.
		if(getArguments().getBoolean("refresh", true)) {
			refresh = menu.add(Menu.NONE, R.id.ab_refresh, Menu.NONE, R.string.Refresh).setIcon(R.drawable.ic_menu_refresh);
			refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			updateRefreshMenuItem();
		}
	}

	@Override
	public void onDetach() {
		// Cancels any pending ad callback under the same "news" tag used in onCreateView, so it
		// cannot start loadFeedIDs after the fragment is detached.
		Advertisement.cancelLoadAdvertisementsCallback("news");
		super.onDetach();
	}

	@Override
	public void onLowMemory() {
		// Empties the fragment's bitmap LRU cache when the system reports low memory.
		clearCachedBitmaps();

		super.onLowMemory();
	}


	public View getFragmentView() {
		return viewFlipper;
	}

	private class FetchArticles extends AsyncTask<Void, Void, List<Article>> {
		@Override
		public void onPreExecute() {
			startLoading();
		}
		
		@Override
		protected List<Article> doInBackground(Void... params) {
			// Works out the page to fetch. Example: 40 articles shown and 50 IDs give a quantity
			// of 50 − 40 = 10, an offset of 40 and a limit of 10. With 50 of 50 shown, the limit
			// is 0 and the page is empty.
			int count = articleAdapter == null ? 0 : articleAdapter.getFeedEntryCount();
			int quantity = 20;
			if (count + quantity > articleIDs.size()) {
				quantity = articleIDs.size() - count;
			}

			final int offset = count;
			final int limit = quantity;

			boolean refreshExisting = false;
			// Refreshing existing articles happens only on the first page, and only when the
			// "refreshExisting" timestamp counts as stale.
			if (count == 0 && PLUtil.isResourceStale(Resource.FEED_ENTRIES, "refreshExisting")) {
				refreshExisting = true;
			}

			final boolean shouldRefreshExisting = refreshExisting;

			// In refresh mode every ID is checked against the server; otherwise only the slice for
			// this page is. The list is copied so the queries below do not hold a live subList
			// view.
			final List<Integer> nextEntries = PLUtil.newArrayList(shouldRefreshExisting ? articleIDs : articleIDs.subList(offset, offset + limit));
			final SparseArray<Feed> feedCache = new SparseArray<>();

			return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<List<Article>>() {
				public List<Article> databaseTransaction(Data data) throws SQLException {
					Dao<Article, Integer> articleDao = data.getArticles();

					Map<String, String> dates = new HashMap<String, String>();

					List<Article> existing = articleDao.queryBuilder().where().in("_id", nextEntries).query();
					SparseArray<Article> articleCache = new SparseArray<Article>(existing.size());
					for (Article e : existing) {
						articleCache.put(e.getId(), e);
					}

					// The map sends the server each ID with its stored modified time, or "0" when
					// the article is not stored. Existing articles are included only in refresh
					// mode. Missing ones are included only when i < limit, which in refresh mode
					// means the first page. Example: in normal mode, a stored article is skipped
					// and an unstored one is sent with "0".
					for (int i = 0; i < nextEntries.size(); ++i) {
						Integer entryID = nextEntries.get(i);
						Article entry = articleCache.get(entryID);
						String date = entry == null ? "0" : DateUtil.formatDateTime(entry.getModified(), "yyyy-MM-dd HH:mm:ss");
						if ((entry != null && shouldRefreshExisting) || (entry == null && i < limit)) {
							dates.put(String.valueOf(entryID), date);
						}
					}

					if (!dates.isEmpty()) {
						try {
							VolleyFuture<JSONArray> future = new VolleyFuture<JSONArray>();
							JSONArray entries = Api.FeedEntriesGet(dates, future).get();
							for (int i = 0; i < entries.length(); ++i) {
								// Checked for each returned entry, so a cancelled task stops
								// saving and returns null, which onPostExecute ignores.
								if (isCancelled()) return null;
								JSONObject entry = entries.optJSONObject(i);
								int feedID = entry.optInt("feedID");
								// Each feed is read from the database once per run and then reused
								// from feedCache for later entries of the same feed.
								Feed feed = feedCache.get(feedID);
								if (feed == null) {
									feed = data.getFeeds().queryForId(feedID);
									feedCache.put(feedID, feed);
								}
								articleDao.createOrUpdate(Article.fromJSON(entry, feed));
							}
						} catch (InterruptedException e) {
							// do nothing
						} catch (ExecutionException e) {
							// do nothing
						}
					}

					// The refresh time is recorded inside the transaction, so the next first page
					// skips the full refresh until the timestamp is stale again.
					if (shouldRefreshExisting) {
						PLUtil.setUpdatedTime(Resource.FEED_ENTRIES, "refreshExisting");
					}

					// Reads back only this page's IDs, newest posted first, whether or not the
					// server returned them. IDs that were never stored do not appear in the
					// result.
					Where<Article, Integer> where = articleDao.queryBuilder().orderBy("postedDate", false).where();
					return where.in("_id", articleIDs.subList(offset, offset + limit)).query();
				}
			});
		}
		
		@Override
		public void onPostExecute(List<Article> articles)
		{
			// Loading stops and the stream shows even when no articles came back.
			stopLoading();
			viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(streamView));
			if (articles != null) {
				// A null adapter means the ID list was just refreshed (or the adapter was never
				// built), so the page becomes the first batch of a new adapter.
				if (articleAdapter == null) {
					articleAdapter = new MashAdapter(articles);
					streamListView.setAdapter(articleAdapter);
				} else {
					articleAdapter.addAll(articles);
					articleAdapter.notifyDataSetChanged();
				}

				// An empty page ends infinite scroll until keepLoading is set to true again.
				if (articles.size() == 0) {
					keepLoading = false;
				}
			}
		}
	}
	
	private class FetchArticleIDs extends AsyncTask<Void, Void, Void>
	{
		@Override
		public void onPreExecute()
		{
			startLoading();
		}
		@Override 
		public Void doInBackground(Void... params)
		{
			try {
				// the superintendent's feeds are not among the followed sources: store them for the articles to find
				if (mashID == 3)
					CommunityDataUtil.fetchAllFeeds(mashName);
				// The Volley future is blocked on here, which is allowed only because this runs on
				// the background thread.
				VolleyFuture<JSONObject> future = new VolleyFuture<JSONObject>();
				
			    JSONObject object = Api.FeedEntryIDsGet(mashID, future).get();
			    JSONArray articles = object.optJSONArray("feedEntryIDs");
			    // Stored for the empty-stream message in loadFeedEntries.
			    maxAge = object.optString("maxAge");
			    List<Integer> nextEntries = new ArrayList<>();
			    // The IDs and their update time are saved only when the response contains the
			    // array. On a missing array or a failed request the old list stays, and
			    // loadFeedEntries still runs with it.
			    if(articles!=null)
			    {					
			    	for(int j = 0; j < articles.length(); j++)
			    		nextEntries.add(articles.optInt(j));
			    	
			    	SettingsManager.setIntegerList(Setting.fromKey(mashName+"_entries"), nextEntries);

			    	PLUtil.setUpdatedTime(Resource.FEED_ENTRY_IDS, mashName);

			    	// Deletes stored articles whose feeds belong to this mash but whose IDs are
			    	// not in the new list. Articles of other mashes are left alone.
			    	DatabaseUtil.executeRawQuery(String.format("DELETE FROM FeedEntry WHERE _id IN (SELECT FeedEntry._id FROM FeedEntry JOIN Feed ON FeedEntry.feedID = Feed._id AND Feed.mashID = %1$s WHERE FeedEntry._id NOT IN (%2$s))", mashID, PLUtil.join(nextEntries)));
			    }
			} catch (InterruptedException e) {
				//ignore
			} catch (ExecutionException e) {
				//ignore
			}
			
			return null;
		}
		@Override
		public void onPostExecute(Void result)
		{	
			// Runs whether the fetch succeeded or not, so the stream always moves on to loading
			// entries from the stored list.
			loadFeedEntries();
		}
	}
	
	
	private List<StreamItem.CreateOrUpdateTask> saveStreamTasks = new ArrayList<StreamItem.CreateOrUpdateTask>();
	
	
	private Map<String, Set<Object>> tiebreakerIDs = new HashMap<String, Set<Object>>();

	/**
	 * Lets a host supply its own refresh item, which is then synced with the current loading
	 * state.
	 */
	public void setRefreshMenuItem(MenuItem item) {
		refresh = item;
		updateRefreshMenuItem();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.ab_refresh) {
			// Clears both stored update times before reloading, so the ID list and the existing
			// articles are checked again instead of waiting for them to age.
			PLUtil.clearUpdatedTime(Resource.FEED_ENTRY_IDS, mashName);
			PLUtil.clearUpdatedTime(Resource.FEED_ENTRIES, "refreshExisting");
			loadFeedIDs();
			return true;
		}
		return false;
	}

	private void updateRefreshMenuItem() {
		if (refresh != null) {
			if (loading) {
				refresh.setActionView(R.layout.abs_refresh);
			} else {
				refresh.setActionView(null);
			}
		}
	}

	public boolean isArticleLoading() {
		// True while either task exists and has not finished, including a task that was cancelled
		// but is still running.
		return (loadArticles != null && loadArticles.getStatus() != AsyncTask.Status.FINISHED) || (loadArticleIDs != null && loadArticleIDs.getStatus() != AsyncTask.Status.FINISHED);
	}

	public void stopNewsLoading() {
		if (loadArticles != null && loadArticles.getStatus() != AsyncTask.Status.FINISHED) {
			// A cancelled AsyncTask does not run onPostExecute, so stopLoading is called here to
			// clear the flag and the spinner that would otherwise stay on.
			loadArticles.cancel(false);
			stopLoading();
		}
		if (loadArticleIDs != null && loadArticleIDs.getStatus() != AsyncTask.Status.FINISHED) {
			loadArticleIDs.cancel(false);
			stopLoading();
		}
	}
}
