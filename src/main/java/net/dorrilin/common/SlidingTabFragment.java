package net.dorrilin.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Fragment that shows a ViewPager filled by SlidingTabPagerAdapter with three numbered pages.
 */
public class SlidingTabFragment extends Fragment {
    static final String LOG_TAG = "SlidingTabsBasicFragment";

    private ViewPager mViewPager;


    private SlidingTabLayout mSlidingTabLayout;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sliding_tab_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Get the ViewPager and set it's PagerAdapter so that it can display items
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mViewPager.setAdapter(new SlidingTabPagerAdapter());
        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
    }

    /**
     * The {@link PagerAdapter} used to display pages in this fragment. The individual pages are simple and just display their position number.
     * The {@link #getPageTitle(int)} method controls the title of each page.
     */
    class SlidingTabPagerAdapter extends PagerAdapter {

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions are zero-based, so the titles run from "Item 1" to "Item 3".
            return "Item " + (position + 1);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflate a new layout from our resources
            View view = getActivity().getLayoutInflater().inflate(R.layout.sliding_tab_item,
                    container, false);
            // Add the newly created View to the ViewPager
            container.addView(view);

            // Retrieve a TextView from the inflated View, and update it's text
            TextView title = (TextView) view.findViewById(R.id.tab_item_text);
            // Shows the same one-based number as getPageTitle.
            title.setText(String.valueOf(position + 1));

            // Return the View
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            // The key object is the view that instantiateItem added, so removing it undoes exactly
            // that add.
            container.removeView((View) view);
        }

        @Override
        public int getCount() {
            // Fixed at three pages, with positions 0 to 2.
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as its key, so an identity check is
            // enough.
            return o == view;
        }

    }

}
