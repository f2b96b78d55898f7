/*
 * Shows up to two swipeable pages, an updates feed and a bio web page, each turned on by a stored
 * boolean setting. onCreate reuses fragments the fragment manager restored, creates any that are
 * missing, requests the bio HTML, wires the pager and its title indicator, and then builds the
 * error dialog. Page positions depend on which pages exist, and isMash and isBio encode this
 * mapping for getItem, getPageTitle and onPageSelected. The options menu is handed to the updates
 * fragment, and menu group 0 is hidden while the bio page is selected.
 */
package com.melnofen.community.fsusd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.innovattic.font.TypefaceManager;
import com.viewpagerindicator.TitlePageIndicator;

import net.dorrilin.common.PLActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.WebViewFragment;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONObject;

public class SuperCorner extends PLActivity
        implements ViewPager.OnPageChangeListener {
    /**
     * getItem hands back the fragment instances held by the activity instead of creating new ones,
     * so the pager shows the same fragments that onCreate set up.
     */
    private class SuperCornerPagerAdapter extends FragmentPagerAdapter {
        public SuperCornerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment f = null;
            if (isMash(i)) {
                f = updatesMashFragment;
            } else if (isBio(i)) {
                f = bioFragment;
            }
            return f;
        }

        @Override
        public int getCount() {
            // Counts the enabled pages: with both settings on there are two pages, and with only
            // one on there is a single page at position 0.
            int count = 0;
            if (hasBio) {
                count++;
            }
            if (hasUpdates) {
                count++;
            }
            return count;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Fragment item = getItem(position);
            // The title is chosen by fragment class, so any page that is not the updates feed is
            // titled as the bio.
            if (NewsNew.class.isInstance(item)) {
                return getString(R.string.updates);
            } else {
                return getString(R.string.bio);
            }
        }
    }

    private AlertDialog bioLoadingError;
    private NewsNew updatesMashFragment = null;
    private WebViewFragment bioFragment = null;
    private ViewPager pager;
    /**
     * Remembers a failed bio request so the error dialog can be shown later, when the user moves
     * to the bio page.
     */
    private boolean errorLoadingBio = false;
    private boolean hasBio = false;
    private boolean hasUpdates = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.super_corner);

        hasUpdates = SettingsManager.getBoolean(Setting.Super, false);
        hasBio = SettingsManager.getBoolean(Setting.SuperBio, false);

        // After recreation the fragment manager already holds the old fragments; reusing them
        // keeps a second copy from being created alongside the restored ones.
        if (savedInstanceState != null) {
            for (Fragment restored : getSupportFragmentManager().getFragments()) {
                if (restored instanceof NewsNew) {
                    updatesMashFragment = (NewsNew) restored;
                } else if (restored instanceof WebViewFragment) {
                    bioFragment = (WebViewFragment) restored;
                }
            }
        }

        if (hasUpdates && updatesMashFragment == null) {
            Bundle args = new Bundle();
            args.putInt("mash", 3);

            updatesMashFragment = (NewsNew) NewsNew.instantiate(this, NewsNew.class.getName(), args);
        }
        if (hasBio) {
            Bundle args = new Bundle();
            // These arguments only matter when a new fragment is created; a restored fragment
            // keeps its own.
            args.putBoolean("showAsMobile", true);

            if (bioFragment == null) {
                bioFragment = (WebViewFragment) WebViewFragment.instantiate(this, WebViewFragment.class.getName(), args);
            }

            // The bio HTML is requested on every creation, even when the fragment was restored.
            Api.SuperBioGet(new VolleyListener<JSONObject>(this) {
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);

                    errorLoadingBio = true;
                    // The dialog is shown at once when there is no updates page or the pager is on
                    // position 1; otherwise the flag defers it until onPageSelected reaches the
                    // bio page.
                    if (updatesMashFragment == null || pager.getCurrentItem() == 1) {
                        bioLoadingError.show();
                    }
                }

                @Override
                public void onResponse(JSONObject response) {
                    super.onResponse(response);

                    if (bioFragment != null) {
                        bioFragment.loadData(response.optString("html"));
                    }
                }
            });
        }

        SuperCornerPagerAdapter adapter = new SuperCornerPagerAdapter(getSupportFragmentManager());

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.tabs);
        indicator.setTypeface(TypefaceManager.getInstance().getTypeface("opensans"));
        indicator.setViewPager(pager);
        indicator.setOnPageChangeListener(this);

        // The pager always opens on the first page, which is the updates feed when it is enabled.
        pager.setCurrentItem(0);

        bioLoadingError = PLUtil.getAlertDialogBuilder(this)
                .setTitle(R.string.error)
                .setMessage(getString(R.string.unable_to_retrieve, "superintendent bio"))
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After the error, the user is sent back to the updates page if it exists;
                        // otherwise there is nothing left to show and the activity closes.
                        dialog.dismiss();
                        if (hasUpdates) {
                            pager.setCurrentItem(0);
                        } else {
                            finish();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog leads to the same outcome as pressing OK.
                        dialog.dismiss();

                        if (hasUpdates) {
                            pager.setCurrentItem(0);
                        } else {
                            finish();
                        }
                    }
                })
                .create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so onPageSelected can later toggle group 0 for the current page.
        action_menu = menu;
        if (updatesMashFragment != null) {
            updatesMashFragment.onCreateOptionsMenu(action_menu, getMenuInflater());
        }
        return super.onCreateOptionsMenu(action_menu);
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The updates fragment gets the first chance to handle the item; the activity handles it
        // when that fragment is absent or returns false.
        return (updatesMashFragment != null && updatesMashFragment.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // ignored
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // ignored
    }

    @Override
    public void onPageSelected(int position) {
        // The error dialog is shown again each time the bio page is selected while the flag
        // remains set.
        if (isBio(position)) {
            if (action_menu != null) {
                action_menu.setGroupVisible(0, false);
            }

            if (errorLoadingBio) {
                bioLoadingError.show();
            }

            PLUtil.analyticsSendView("Superintendent Bio");
        } else if (isMash(position)) {
            if (action_menu != null) {
                action_menu.setGroupVisible(0, true);
            }

            PLUtil.analyticsSendView("Mash - Super");
        }
    }

    /**
     * With updates enabled, position 0 is the updates page; without them, no position is.
     */
    private boolean isMash(int position) {
        return position == 0 && hasUpdates;
    }

    /**
     * With updates enabled the bio is at position 1; without them it moves to position 0, so
     * hasUpdates false makes isBio(0) true.
     */
    private boolean isBio(int position) {
        return position == 1 || (position == 0 && !hasUpdates);
    }
}
