/*
 * Builds a horizontally scrolling row of tabs above a ViewPager from one inflated layout, and
 * links each tab child to the page at the same index. The constructor inflates the layout, finds
 * the strip, its contents, the indicator and the pager, gives the pager an adapter with one page
 * per tab child, and registers the listeners. Pager scrolling drives indicateTabWithOffset, a tap
 * on a tab sets the pager page and calls indicateTab, and attaching to a window calls scrollToTab
 * for the current page. The strip's scroll position and the indicator's place are the state these
 * paths share and move.
 */
package net.dorrilin.common;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip bound to a ViewPager. Each child of the tab strip contents is a tab with the same
 * index as its page; tapping a tab or swiping the pager moves the tab indicator.
 */
public class SlidingTabLayout extends LinearLayout {
    /**
     * Holds the result of inflating getResource() with this view as the root; inflate returns the
     * root in that case, so the lookups below search the children just inflated.
     */
    protected final View layout_view;
    protected HorizontalScrollView tabStrip;
    protected LinearLayout tabStripContents;
    protected SlidingTabIndicator tabIndicator;
    protected ViewPager mViewPager;
    /**
     * Filled with the visible part of the layout at its first global layout, and empty before
     * that.
     */
    protected Rect visibleWindowRect = new Rect();
    /**
     * Stays -1, as viewHeight does, until the first global layout records the measured size.
     */
    protected int viewWidth = -1;
    protected int viewHeight = -1;

    public SlidingTabLayout(Context context) {
        this(context,null);
    }

    public SlidingTabLayout(Context context, AttributeSet attributeSet) {
        this(context,attributeSet,0);
    }

    /**
     * Subclasses may return another layout, but it must hold views with the ids tab_strip,
     * tab_strip_contents, tab_indicator_view and viewpager, of the types cast to below.
     */
    protected int getResource() {
        return net.dorrilin.common.R.layout.sliding_tab_layout;
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.layout_view = LayoutInflater.from(context).inflate(getResource(), this);
        this.tabStrip = (HorizontalScrollView)layout_view.findViewById(R.id.tab_strip);
        this.tabStripContents = (LinearLayout)layout_view.findViewById(R.id.tab_strip_contents);
        this.tabIndicator = (SlidingTabIndicator)findViewById(R.id.tab_indicator_view);
        this.mViewPager = (ViewPager)findViewById(R.id.viewpager);

        // The layout editor has no activity, so the adapter and the layout listener are set up
        // only at run time.
        if(!isInEditMode()) {
            // Outside edit mode the context must be a FragmentActivity, or this cast throws
            // ClassCastException.
            FragmentActivity activityContext = (FragmentActivity)context;
            this.mViewPager.setAdapter(getPagerAdapter(activityContext.getSupportFragmentManager(),context));

            layout_view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so the size and the visible rect are
                    // taken from the first layout pass only.
                    layout_view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    viewWidth = layout_view.getMeasuredWidth();
                    viewHeight = layout_view.getMeasuredHeight();
                    layout_view.getLocalVisibleRect(visibleWindowRect);
                }
            });
        }

        this.mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int index, float positionOffset, int positionOffsetPixels) {
                Rect scrollBounds = new Rect();
                Rect contentBounds = new Rect();
                Rect thisBounds = new Rect();
                Rect childBounds = new Rect();
                tabStrip.getDrawingRect(scrollBounds);
                tabStripContents.getDrawingRect(contentBounds);
                tabStrip.getHitRect(thisBounds);
                tabStripContents.getHitRect(childBounds);
                tabStrip.computeScroll();
                // The index is the page the pager is scrolling away from, and it is used as the
                // tab's child index, so tabs and pages must line up one to one.
                View tabSelect = tabStripContents.getChildAt(index);
                indicateTabWithOffset(tabSelect, positionOffset);

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        // Only the tabs present when the constructor runs get click listeners, and each must be a
        // SlidingTabItem; the adapter's page count comes from the same child count.
        for(int tabItr = 0; tabItr < tabStripContents.getChildCount(); tabItr++) {
            final int tabIndex = tabItr;
            ((SlidingTabItem) tabStripContents.getChildAt(tabItr)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passing false jumps to the page without the slide animation, and the
                    // indicator then moves straight to the tapped tab.
                    mViewPager.setCurrentItem(tabIndex,false);
                    indicateTab(view);
                }
            });
        }
    }


    public void setOffScreenPageLimit(int limit) {
        mViewPager.setOffscreenPageLimit(limit);
    }

    /**
     * Runs inside the constructor, so an override cannot use subclass fields, which are not yet
     * initialised at that point.
     */
    protected SlidingTabPagerAdapter getPagerAdapter(FragmentManager fm, Context context) {
        return new SlidingTabPagerAdapter(fm,context,tabStripContents.getChildCount());
    }

    /**
     * Move the indicator to the given tab, shifted by the fraction of its width the pager has scrolled
     * @param indicateInView the tab the pager is scrolling from
     * @param posistionOffset fraction of the page scrolled
     */
    protected void indicateTabWithOffset(View indicateInView, float posistionOffset) {
        // An offset of exactly zero means the pager has settled, so the full indicateTab path also
        // scrolls the strip. Mid-swipe only the indicator slides: a tab with left 200, width 120
        // and offset 0.5 gives 60, so moveRelativeTo(260).
        if(posistionOffset == 0.0f) {
            indicateTab(indicateInView);
        } else {
            int offset = (int)(((float)indicateInView.getWidth()) * posistionOffset);
            tabIndicator.moveRelativeTo(indicateInView.getLeft() + offset);
        }
    }

    /**
     * Move the indicator to the tab that was touched
     *
     * @param view the tab
     */
    protected void indicateTab(View view) {
        Rect scrollFrame = new Rect();
        tabStrip.getHitRect(scrollFrame);

        // scrollFrame is overwritten here with the strip's visible area; the call returns false
        // when no part of the strip is visible.
        if(tabStrip.getLocalVisibleRect(scrollFrame)){
            // if the tab lies outside the visible part of the strip, scroll it into view
            if((view.getLeft() < scrollFrame.left)) {
                tabStrip.scrollTo(view.getLeft(),0);
            } else if(view.getRight() > scrollFrame.right) {
                // The tab's right edge is lined up with the visible right edge: a frame 0 to 400
                // and a tab right at 520 give scrollTo(120).
                tabStrip.scrollTo(view.getRight() - scrollFrame.width(),0);
            }
        } else {
            // When the strip is not visible at all, the strip scrolls to the tab's right edge.
            tabStrip.scrollTo(view.getRight(),0);
        }
        // The indicator moves to the tab's left edge and width whichever scroll branch ran.
        int xpos = view.getLeft();
        int width = view.getWidth();
        tabIndicator.moveTo(xpos, width);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(mViewPager != null) {
            // Lines the strip up with the pager's current page on each attach; passing true sets
            // the pager to that same page as well.
            scrollToTab(mViewPager.getCurrentItem(), 0,true);
        }
    }

    protected void scrollToTab(int tabIndex, int positionOffset, boolean synchroniseViewPager) {

        final int tabStripChildCount = tabStripContents.getChildCount();
        // An empty strip or an index out of range leaves both the strip and the pager unchanged.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStripContents.getChildAt(tabIndex);
        if (selectedChild != null) {
            selectedChild.getWidth();
            selectedChild.getLeft();
            // For any tab after the first, or any positive offset, the offset is added and then
            // taken back off: left 300 and offset 40 give 340, then 300. The only caller passes 0.
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            if (tabIndex > 0 || positionOffset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the offset
                targetScrollX -= positionOffset;
            }

            tabStrip.scrollTo(targetScrollX,0);
            if(synchroniseViewPager) {
                // This overload of setCurrentItem uses the pager's default smooth scroll.
                mViewPager.setCurrentItem(tabIndex);
            }
        }
    }

    /**
     * Reports the tab count it was given at creation as its page count; it does not follow later
     * changes to the strip.
     */
    protected class SlidingTabPagerAdapter extends FragmentPagerAdapter {
        protected Context context;
        protected int count;

        public SlidingTabPagerAdapter(FragmentManager fm,Context context,int tabCount) {
            super(fm);
            this.context = context;
            this.count = tabCount;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Fragment getItem(int i) {
            Bundle bundle = new Bundle();
            // cycle through the sample page layouts
            switch (i % 3) {
                case 0:
                    bundle.putInt("resourceId",net.dorrilin.common.R.layout.sample1);
                    break;
                case 1:
                    bundle.putInt("resourceId",net.dorrilin.common.R.layout.sample2);
                    break;
                default:
                    bundle.putInt("resourceId",net.dorrilin.common.R.layout.sample3);
            }

            SampleFragment frag = new SampleFragment();
            frag.setArguments(bundle);
            return frag;
        }

    }

    /**
     * Kept public and static so that the framework can re-create it through its no-argument
     * constructor.
     */
    public static class SampleFragment extends Fragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
        }

        /**
         * Inflates the layout given by the "resourceId" argument
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
            // The arguments must hold "resourceId", as getItem sets. attachToRoot is false because
            // the pager adds the returned view itself.
            return inflater.inflate(getArguments().getInt("resourceId"), container, false);
        }
    }
}
