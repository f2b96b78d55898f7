/*
 * Rotates a ViewFlipper of top-story item views and periodically shows a tracked advertisement
 * between them. A message loop on MarqueeHandler drives the rotation. Each tick either shows an ad
 * or moves to the next story, then schedules the next tick after flipInterval. The loop runs only
 * while the view is visible, startFlipping has been called and the screen is on and unlocked.
 * updateRunning recomputes this from flags set by window callbacks and a screen broadcast
 * receiver. The ad schedule is kept in SettingsManager counters, so it continues across marquee
 * instances. The single ad view sits right after the story views in the flipper.
 */
package net.dorrilin.common.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.picasso.transformations.CropTransformation;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Advertisement;
import net.dorrilin.common.util.FontUtil;

public class Marquee extends RelativeLayout {
    public interface Delegate {
        void marqueeClicked(Marquee marquee);
    }

    /**
     * Holds the marquee through a WeakReference so queued messages do not keep a detached view
     * alive; once it has been collected, the loop ends without reposting.
     */
    private static class MarqueeHandler extends Handler {
        private WeakReference<Marquee> marquee;

        public MarqueeHandler(Marquee marquee) {
            this.marquee = new WeakReference<>(marquee);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == FLIP_MSG) {
                Marquee owner = marquee.get();

                if (owner != null) {
                    if (owner.mRunning) {
                        // tick decides between an ad and the next story, and it advances the
                        // persisted ad counters as a side effect.
                        if (owner.tick()) {
                            owner.showAd();
                        } else {
                            owner.showNextStory();
                        }

                        // Re-posts only while mRunning is true, so stopping needs no flag check
                        // beyond removing the pending message in updateRunning.
                        sendMessageDelayed(obtainMessage(FLIP_MSG), owner.flipInterval);
                    }
                }
            }
        }
    }

    private static final int FLIP_MSG = 1;

    /**
     * Number of ticks in one ad cycle; 0 disables ads entirely in tick.
     */
    private int adFrequency = 0;
    private int adIndex = 0;
    private List<Advertisement> ads = null;
    private int flipInterval = 5000;
    /**
     * Story views in flipper order; the ad view is not included, so itemViews.size() is also the
     * ad view's index in the flipper.
     */
    private List<View> itemViews = new ArrayList<>();
    private boolean mRunning = false;
    private boolean mStarted = false;
    private boolean mUserPresent = true;
    /**
     * Tracks whether the screen is on and unlocked: screen-off stops the loop, and only
     * user-present, not screen-on, restarts it.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                mUserPresent = false;
                updateRunning();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                mUserPresent = true;
                updateRunning();
            }
        }
    };
    private MarqueeHandler mHandler;
    private boolean mVisible;
    private Delegate delegate;
    private int tsIndex = 0;
    private View adView;
    private Advertisement currentAd;
    private ViewFlipper viewFlipper;

    public Marquee(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.marqueeClicked(Marquee.this);
                }
            }
        });
    }

    public ViewFlipper getViewFlipper() {
        if (viewFlipper == null) {
            viewFlipper = (ViewFlipper) findViewById(R.id.flipper);
        }

        return viewFlipper;
    }

    /**
     * Inserts before the last existing child so a new story goes ahead of the ad view when that
     * view already exists; for example, with 3 stories plus the ad view, the fourth story goes at
     * index 3 and the ad moves to 4.
     */
    public void addItem(View marqueeItem) {
        itemViews.add(marqueeItem);
        getViewFlipper().addView(marqueeItem, itemViews.size()-1);
    }

    public View createMarqueeItem() {
        View marquee = LayoutInflater.from(getContext()).inflate(R.layout.marquee_item, getViewFlipper(), false);

        if (marquee != null) {
            fillViewHolder(marquee);
        }

        return marquee;
    }

    /**
     * Caches the item's subviews in a MarqueeItemViewHolder stored as the view's tag;
     * populateMarqueeItem and updateMarqueeImage read it back, so the layout must contain every id
     * looked up here.
     */
    private MarqueeItemViewHolder fillViewHolder(View v) {
        MarqueeItemViewHolder holder = new MarqueeItemViewHolder();
        holder.toggle = (ViewSwitcher) v.findViewById(R.id.toggle);
        holder.background = (ImageView) v.findViewById(R.id.image);
        holder.title = (TextView) v.findViewById(R.id.article_title);

        holder.title.setTypeface(FontUtil.marqueeTitleFont());
        TextView topStories = (TextView) v.findViewById(R.id.top_stories);
        topStories.setTypeface(FontUtil.topStoriesFont());

        v.setTag(holder);

        return holder;
    }

    public Advertisement getDisplayedAd() {
        return currentAd;
    }

    public int getDisplayedTopStoryIndex() {
        return tsIndex;
    }

    public View getItem(int index) {
        if (index < itemViews.size()) {
            return itemViews.get(index);
        }

        return null;
    }

    public int getItemCount() {
        return itemViews.size();
    }

    public boolean isShowingAd() {
        return currentAd != null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Pause flipping while the screen is off and resume once the user unlocks.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        if (mHandler == null) {
            mHandler = new MarqueeHandler(this);
        }

        // Passes mHandler as the scheduler so onReceive runs on the handler's thread, the same
        // thread that runs the flip loop; the handler is created here if needed.
        getContext().registerReceiver(mReceiver, filter, null, mHandler);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing mVisible before updateRunning stops the loop and removes any pending flip
        // message on detach.
        mVisible = false;
        getContext().unregisterReceiver(mReceiver);
        updateRunning();
    }

    /**
     * Does nothing, so focus changes never affect flipping; only visibility, start and stop, and
     * screen state do.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        mVisible = visibility == VISIBLE;
        updateRunning();
    }

    public void populateMarqueeItem(View view, Advertisement ad) {
        MarqueeItemViewHolder holder = (MarqueeItemViewHolder) view.getTag();

        holder.title.setText(ad.getTitle());
        // The URL is reset first so an ad without a valid image URL does not keep a previous ad's
        // image.
        holder.imageUrl = null;

        if (PLUtil.validateString(ad.getImageUrl())) {
            holder.imageUrl = ad.getImageUrl();
        }

        updateMarqueeImage(view);
    }

    /**
     * Shows child 0 of the toggle over the holder's background colour while loading, and switches
     * to child 1 when the image loads, fails, or there is no URL.
     */
    private void updateMarqueeImage(final View v) {
        if (v == null) {
            return;
        }

        final MarqueeItemViewHolder holder = (MarqueeItemViewHolder) v.getTag();

        holder.toggle.setDisplayedChild(0);
        holder.background.setBackgroundColor(holder.backgroundColor);

        if (holder.imageUrl != null && v.getWidth() > 0) {
            // The image is fetched at one third of the view's size; for a 900 by 300 view, it is
            // resized to 297 wide at natural height, then cropped to 297 by 99 from the top
            // centre.
            final int targetWidth = (int) (v.getWidth() * 0.33f);
            final int targetHeight = (int) (v.getHeight() * 0.33f);

            Picasso.get().load(holder.imageUrl).resize(targetWidth, 0).transform(new CropTransformation(targetWidth, targetHeight, CropTransformation.GravityHorizontal.CENTER, CropTransformation.GravityVertical.TOP)).into(holder.background, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    holder.background.setScaleType(ImageView.ScaleType.FIT_XY);
                    holder.toggle.setDisplayedChild(1);
                }

                @Override
                public void onError(Exception e) {
                    Log.e("Picasso exception", e.getMessage());

                    holder.toggle.setDisplayedChild(1);
                }
            });
        } else if (holder.imageUrl != null && v.getWidth() == 0) {
            // Not laid out yet; retry once the view has a size.
            v.post(new Runnable() {
                @Override
                public void run() {
                    updateMarqueeImage(v);
                }
            });
        } else {
            holder.toggle.setDisplayedChild(1);
        }
    }

    /**
     * Removes the same index range from the list and from the flipper so the two stay in the same
     * order; index and count must fit inside itemViews.
     */
    public void removeItems(int index, int count) {
        for (int i = count; i > 0; i--) {
            itemViews.remove(index);
        }

        getViewFlipper().removeViews(index, count);
    }

    /**
     * Resets adIndex so a new ad list always starts from its first entry; the shared tick counters
     * are left untouched.
     */
    public void setAds(List<Advertisement> ads, int frequency) {
        this.ads = ads;
        adFrequency = frequency;
        adIndex = 0;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    private void showAd() {
        currentAd = ads.get(adIndex);

        // An impression is tracked on every ad display, including a repeat of the same ad.
        Api.AdvertisementTrackEvent(Advertisement.Event.IMPRESSION, currentAd.getId());

        if (adView == null) {
            adView = createMarqueeItem();
            viewFlipper.addView(adView);
        }

        populateMarqueeItem(adView, currentAd);
        // Relies on the ad view being the flipper child right after the stories, at index
        // itemViews.size().
        getViewFlipper().setDisplayedChild(itemViews.size());

        // Cycles through the ads; with 3 ads, index 2 wraps back to 0.
        adIndex = (adIndex + 1) % ads.size();
    }

    private void showNextStory() {
        // Clearing currentAd makes isShowingAd false while stories are displayed.
        currentAd = null;

        if (!itemViews.isEmpty()) {
            // Advances from the last shown story, with wrap-around; with 3 stories, tsIndex 2
            // becomes 0. An ad shown in between does not move this index.
            tsIndex = (tsIndex + 1) % itemViews.size();

            getViewFlipper().setDisplayedChild(tsIndex);

            updateMarqueeImage(getViewFlipper().getCurrentView());
        }
    }

    public void startFlipping() {
        this.mStarted = true;
        updateRunning();

        // Loads the image for the story already showing, since the loop's first flip happens only
        // after flipInterval.
        updateMarqueeImage(getViewFlipper().getCurrentView());
    }

    public void stopFlipping() {
        this.mStarted = false;
        updateRunning();
    }

    /**
     * Returns true when this tick should show an ad. The first call after the counters are cleared
     * only seeds them, without decrementing. Example with adFrequency 4: stored page 1 and next 1
     * decrement to 0 and 0, so page resets to 4. next becomes 4 plus a newly generated index, and
     * an ad is shown.
     */
    private boolean tick() {
        if (adFrequency != 0 && PLUtil.validateCollection(ads)) {
            int ticksLeftOnThisPage = SettingsManager.getInteger(Setting.AdvertisementTicksLeftOnPage, -1);
            int ticksUntilNextAd = SettingsManager.getInteger(Setting.AdvertisementTicksUntilNextAd, -1);

            // If the ticks haven't been initialized, initialize them.
            if (ticksUntilNextAd == -1) {
                ticksUntilNextAd = PLUtil.generateAdvertisementIndex(0, adFrequency, Advertisement.Location.TOP_STORIES);
                ticksLeftOnThisPage = adFrequency;
            } else {
                // Otherwise, update the ticks
                ticksLeftOnThisPage--;
                ticksUntilNextAd--;
            }

            SettingsManager.setInteger(Setting.AdvertisementTicksLeftOnPage, ticksLeftOnThisPage);
            SettingsManager.setInteger(Setting.AdvertisementTicksUntilNextAd, ticksUntilNextAd);

            // If our ticks are up, reset.
            if (ticksLeftOnThisPage == 0) {
                ticksLeftOnThisPage = adFrequency;
                SettingsManager.setInteger(Setting.AdvertisementTicksLeftOnPage, ticksLeftOnThisPage);
            }

            // When the countdown to the next ad runs out, show an ad.
            if (ticksUntilNextAd == 0) {
                // Generate the next random tick index and store it.
                ticksUntilNextAd = ticksLeftOnThisPage + PLUtil.generateAdvertisementIndex(0, adFrequency, Advertisement.Location.TOP_STORIES);
                SettingsManager.setInteger(Setting.AdvertisementTicksUntilNextAd, ticksUntilNextAd);

                return true;
            }
        }

        return false;
    }

    private void updateRunning() {
        // The loop should run only when all three conditions hold; state changes only on a
        // transition, so repeated calls never post a second message.
        boolean running = mVisible && mStarted && mUserPresent;
        if (running != mRunning) {
            if (running) {
                PLLog.debug("Starting marquee");
                Message m = mHandler.obtainMessage(FLIP_MSG);
                mHandler.sendMessageDelayed(m, flipInterval);
            } else {
                PLLog.debug("Stopping marquee");
                mHandler.removeMessages(FLIP_MSG);
            }
            mRunning = running;
        }
    }
}
