// Stand-in for ViewPagerIndicator's TitlePageIndicator: a text view showing the title of an androidx ViewPager's current page, following the pager.
package com.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Shows just the current title as text; the library draws neighbouring titles and a footer line
 * that follow scrolling.
 */
public class TitlePageIndicator extends TextView implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private PagerAdapter adapter;
    private ViewPager.OnPageChangeListener listener;
    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            showTitle(viewPager.getCurrentItem());
        }
    };

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    /**
     * The library also offers setCurrentItem and notifyDataSetChanged, absent here.
     */
    public void setViewPager(ViewPager view) {
        if (view.getAdapter() == null)
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
            adapter.unregisterDataSetObserver(adapterObserver);
        }
        viewPager = view;
        adapter = view.getAdapter();
        viewPager.addOnPageChangeListener(this);
        adapter.registerDataSetObserver(adapterObserver);
        showTitle(viewPager.getCurrentItem());
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private void showTitle(int position) {
        setText(position < adapter.getCount() ? adapter.getPageTitle(position) : null);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null)
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        showTitle(position);
        if (listener != null)
            listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null)
            listener.onPageScrollStateChanged(state);
    }
}
