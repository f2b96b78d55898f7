/*
 * Fragment form of the recycler list screen that keeps the adapter, the empty text and the flipper
 * page in fields, so they can be set before its view exists. onCreateView inflates the shared
 * layout, binds the views and reapplies whatever was stored. Item selections are forwarded to an
 * optional listener. showLoading chooses the loading, empty or list page.
 */
package net.dorrilin.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;

public class PLRecyclerViewFragment extends Fragment implements OnRecyclerViewItemSelectedListener {
	protected RecyclerView.Adapter adapter;
	protected CharSequence emptyText;
	protected TextView emptyTextView;
	protected ListRecyclerView listView;
	protected OnRecyclerViewItemSelectedListener listener;
	protected ViewFlipper viewFlipper;
	/**
	 * 0 is the first child, which a newly inflated flipper already shows, so onCreateView
	 * reapplies only other values.
	 */
	protected int viewFlipperDisplayedChild = 0;

	public RecyclerView.Adapter getAdapter() {
		return adapter;
	}

	public synchronized void setAdapter(RecyclerView.Adapter adapter) {
		// Stored even while there is no view; onCreateView attaches it later.
		this.adapter = adapter;
		if (listView != null)
			listView.setAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.recycler_list, container,
				false);
		viewFlipper = (ViewFlipper) rootView.findViewById(R.id.flipper);

		emptyTextView = (TextView) rootView.findViewById(android.R.id.empty);

		listView = (ListRecyclerView) rootView.findViewById(android.R.id.list);
		if (listView != null) {
			listView.setOnItemSelectedListener(this);
			listView.setAddDividers(true);
            if (adapter != null)
			    listView.setAdapter(adapter);
		}

		if (viewFlipper != null && viewFlipperDisplayedChild != 0)
			setDisplayedChild(viewFlipperDisplayedChild);
		if (emptyTextView != null && emptyText != null)
			setEmptyText(emptyText);

		return rootView;
	}

	@Override
	public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view,
			int position, long id) {
		if (listener != null)
			listener.onItemSelected(parent, view, position, id);
	}

	private void setDisplayedChild(int whichChild) {
		// Remembered so that a recreated view shows the same page.
		viewFlipperDisplayedChild = whichChild;
		if (viewFlipper != null)
			viewFlipper.setDisplayedChild(whichChild);
	}

	public void setEmptyText(int resourceId) {
		// getString throws when the fragment is not attached, and the empty catch then drops the
		// call, leaving the previous text.
		try {
			emptyText = getString(resourceId);
			if (emptyTextView != null)
				emptyTextView.setText(resourceId);
		} catch (Exception e) {

		}
	}

	public void setEmptyText(CharSequence emptyText) {
		this.emptyText = emptyText;
		if (emptyTextView != null)
			emptyTextView.setText(emptyText);
	}

	public void setListener(OnRecyclerViewItemSelectedListener listener) {
		this.listener = listener;
	}

	public void showLoading(boolean show) {
		// Unlike the activity, a null adapter shows the list page here; only an adapter with zero
		// rows shows the empty page.
		if (show)
			setDisplayedChild(Constants.LIST2_LOADING_INDEX);
		else if (getAdapter() != null && getAdapter().getItemCount() == 0)
			setDisplayedChild(Constants.LIST2_EMPTY_INDEX);
		else
			setDisplayedChild(Constants.LIST2_LIST_INDEX);
	}
}
