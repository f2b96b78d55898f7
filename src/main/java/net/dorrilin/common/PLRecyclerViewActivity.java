/*
 * Base activity that shows a ListRecyclerView inside a ViewFlipper, which switches among loading,
 * empty and list pages. onCreate inflates either the shared recycler_list layout or a given one,
 * binds the flipper, the empty text, an optional loading bar and the list, and registers itself as
 * the list's selection listener. showLoading picks the flipper page from the loading flag and the
 * adapter's row count, and setEmptyText updates the empty message.
 */
package net.dorrilin.common;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;

abstract public class PLRecyclerViewActivity extends PLActivity implements OnRecyclerViewItemSelectedListener {
	protected TextView emptyTextView;
    protected LinearLayout loadingBar;
    protected ViewFlipper viewFlipper;
	protected ListRecyclerView listView;
    private boolean isLoading = false;

	public RecyclerView.Adapter getAdapter() {
		return listView.getAdapter();
	}

	public synchronized void setAdapter(RecyclerView.Adapter adapter) {
		listView.setAdapter(adapter);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 0 selects the default recycler_list layout.
        onCreate(savedInstanceState, 0);
    }

	protected void onCreate(Bundle savedInstanceState, int contentViewId) {
		super.onCreate(savedInstanceState);
        if (contentViewId == 0)
            setContentView(R.layout.recycler_list);
        else
            setContentView(contentViewId);

		viewFlipper = (ViewFlipper) findViewById(R.id.flipper);

        emptyTextView = (TextView) findViewById(android.R.id.empty);
        loadingBar = (LinearLayout) findViewById(R.id.loading_bar);

		listView = (ListRecyclerView) findViewById(android.R.id.list);
		// A custom layout may omit the list; the listener, dividers and flipper are wired only
		// when it is present.
		if (listView != null) {
			listView.setOnItemSelectedListener(this);
			listView.setAddDividers(true);
            listView.setEmptyViewFlipper(viewFlipper);
		}
	}

	@Override
	public void setEmptyText(final CharSequence emptyText) {
		// This overload may be called from a background thread, so the update is posted to the
		// main thread; the resource-id overload sets the text directly.
		if (PLUtil.onMainThread()) {
			emptyTextView.setText(emptyText);
		} else {
			PLUtil.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    emptyTextView.setText(emptyText);
                }
            });
		}
	}

    @Override
	public void setEmptyText(int resourceId) {
		emptyTextView.setText(resourceId);
	}

    public boolean isLoading() {
        return this.isLoading;
    }

    public void showLoading(boolean show, boolean isPerpetual) {
        // Perpetual mode only shows or hides the loading bar. Showing leaves the flipper page
        // unchanged, while hiding still falls through to the empty-or-list choice:
        // showLoading(false, true) with no rows hides the bar and flips to the empty page.
        if (isPerpetual) {
            if (loadingBar != null)
                loadingBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (show) {
            if (!isPerpetual)
                viewFlipper.setDisplayedChild(Constants.LIST2_LOADING_INDEX);
        } else if (getAdapter() == null || getAdapter().getItemCount() == 0)
            viewFlipper.setDisplayedChild(Constants.LIST2_EMPTY_INDEX);
        else
            viewFlipper.setDisplayedChild(Constants.LIST2_LIST_INDEX);

        // Records the last request in both modes.
        isLoading = show;
    }

	@Override
	public void showLoading(boolean show) {
        showLoading(show, false);
	}
}
