/*
 * Extends RecyclerView into a linear list that can be configured from XML for orientation,
 * dividers, item spacing and a wrap-content layout manager. It can swap in an empty view or
 * flipper page when the adapter has no items, and it reports clicks on enabled rows to an
 * OnRecyclerViewItemSelectedListener. setAdapter moves two data observers onto each new adapter.
 * One keeps the empty state current, the other clears a per-position cache of enabled flags.
 * Dividers and spacing share a single decoration slot, so setting one replaces the other.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.R;

public class ListRecyclerView extends RecyclerView implements View.OnClickListener {
    /**
     * Reruns the empty check when the whole data set changes or items are inserted or removed;
     * range-changed and move events leave the item count unchanged, so they are not handled.
     */
    private class EmptyObserver extends AdapterDataObserver {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    }

    /**
     * Invalidates the enabledRows cache: anything that can shift positions clears it entirely,
     * while an in-place change drops only the affected keys.
     */
    private class EnabledObserver extends AdapterDataObserver {
        @Override
        public void onChanged() {
            enabledRows.clear();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            // Drops only the changed positions; for example, positionStart 5 and itemCount 2
            // removes the cached flags for 5 and 6, and the next lookup asks the adapter again.
            for (int i = 0; i < itemCount; i++) {
                enabledRows.remove(positionStart+i);
            }
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            // An insertion shifts every later position, so cached flags keyed by position would
            // point at the wrong rows.
            enabledRows.clear();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            enabledRows.clear();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            enabledRows.clear();
        }
    }

    private boolean addDividers = false;

    private EmptyObserver emptyObserver = new EmptyObserver();
    private View emptyView;
    private ViewFlipper emptyFlipper;

    private boolean enabledCheck = false;
    private EnabledObserver enabledObserver = new EnabledObserver();
    /**
     * Caches, by adapter position, the answer from the adapter's isRowEnabled so it is computed
     * once per position until an observer clears it.
     */
    private Map<Integer, Boolean> enabledRows = new HashMap<>();

    private int itemSpacing = 0;
    private ItemDecoration itemDecoration;

    private boolean vertical = true;
    private boolean wrapContent = false;

    private OnRecyclerViewItemSelectedListener mOnItemSelectedListener;

    public ListRecyclerView(Context context) {
        super(context);
        init();
    }

    public ListRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ListRecyclerView,
                0, 0
        );

        try {
            addDividers = array.getBoolean(R.styleable.ListRecyclerView_addDividers, false);
            itemSpacing = array.getDimensionPixelSize(R.styleable.ListRecyclerView_itemSpacing, 0);
            // Reads the framework android:orientation attribute directly; the value 1, the
            // framework's vertical constant, or an absent attribute gives a vertical list, and any
            // other value gives a horizontal one.
            vertical = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", 1) == 1;
            wrapContent = array.getBoolean(R.styleable.ListRecyclerView_wrapContent, false);
        } finally {
            array.recycle();
        }

        // Runs after the attributes are read so the layout manager and decoration use the XML
        // values; the other constructors call init with the field defaults of vertical, no wrap,
        // no dividers and no spacing.
        init();
    }

    public ListRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Does nothing until both an adapter and an empty view or flipper exist, so it is also called
     * from setAdapter, setEmptyView and setEmptyViewFlipper to catch up once the last piece
     * arrives.
     */
    private void checkIfEmpty() {
        if (getAdapter() != null &&
                (emptyView != null ||
                        emptyFlipper != null)) {
            boolean untouched = getAdapter().getItemCount() == 0;

            if (emptyFlipper != null) {
                // With a flipper, an empty adapter shows child 2 and a non-empty one shows child
                // 0, so the flipper needs at least three children.
                emptyFlipper.setDisplayedChild(untouched ? 2 : 0);
            } else {
                emptyView.setVisibility(untouched ? View.VISIBLE : View.GONE);
                // With a plain empty view, the list and the empty view are toggled opposite to
                // each other, so only one is ever visible.
                setVisibility(untouched ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * These helpers cast the layout manager to LinearLayoutManager and throw if a different kind
     * of manager has been set.
     */
    public int findFirstCompletelyVisibleItemPosition() {
        return ((LinearLayoutManager) getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    public int findFirstVisibleItemPosition() {
        return ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
    }

    public int findLastCompletelyVisibleItemPosition() {
        return ((LinearLayoutManager) getLayoutManager()).findLastCompletelyVisibleItemPosition();
    }

    public int findLastVisibleItemPosition() {
        return ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
    }

    private void init() {
        if (wrapContent) {
            setLayoutManager(new org.solovyev.android.views.llm.LinearLayoutManager(getContext(), vertical ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL, false));
        } else {
            setLayoutManager(new LinearLayoutManager(getContext(), vertical ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL, false));
        }
        // Applies the divider or spacing decoration chosen from the attributes now that the
        // orientation is known.
        setAddDividers(addDividers);
        setVerticalScrollBarEnabled(true);
    }

    /**
     * Returns true without asking the adapter unless it is a PLRecyclerViewAdapter; otherwise it
     * fills the cache on the first lookup and serves later lookups from it.
     */
    protected boolean isRowEnabled(int position) {
        if (enabledCheck) {
            if (!enabledRows.containsKey(position)) {
                enabledRows.put(position, ((PLRecyclerViewAdapter) getAdapter()).isRowEnabled(position));
            }

            return enabledRows.get(position);
        }

        return true;
    }

    @Override
    public void onChildAttachedToWindow(View child) {
        super.onChildAttachedToWindow(child);

        // Click handling is attached as each child view is attached, and only when a listener is
        // already set and the child's row is enabled.
        if (mOnItemSelectedListener != null && isRowEnabled(getChildAdapterPosition(child))) {
            child.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (mOnItemSelectedListener != null) {
            boolean enabled = true;

            RecyclerView.Adapter adapter = getAdapter();

            // The enabled flag is asked of the adapter again here rather than read from the cache,
            // so a row that has become disabled since it was attached is not reported.
            if (adapter instanceof PLRecyclerViewAdapter) {
                enabled = ((PLRecyclerViewAdapter) adapter).isRowEnabled(getChildAdapterPosition(v));
            }

            if (enabled) {
                mOnItemSelectedListener.onItemSelected(this, getChildViewHolder(v), getChildAdapterPosition(v), getChildItemId(v));
            }
        }
    }

    public void scrollToPositionWithOffset(int position, int offset) {
        ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, offset);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter previousAdapter = getAdapter();

        if (previousAdapter != null) {
            previousAdapter.unregisterAdapterDataObserver(emptyObserver);
            previousAdapter.unregisterAdapterDataObserver(enabledObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
            adapter.registerAdapterDataObserver(enabledObserver);
        }

        // Records whether the cached enabled check applies; for any other adapter type every row
        // counts as enabled.
        enabledCheck = adapter != null && adapter instanceof PLRecyclerViewAdapter;

        checkIfEmpty();
    }

    /**
     * Divider decoration takes priority; when dividers are off, an existing spacing value is
     * reapplied, and only with neither is the current decoration removed.
     */
    public void setAddDividers(boolean addDividers) {
        this.addDividers = addDividers;

        if (addDividers) {
            setItemDecoration(new DividerItemDecoration(getContext(), vertical ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL));
        } else if (itemSpacing > 0) {
            setItemSpacing(itemSpacing);
        } else if (itemDecoration != null) {
            removeItemDecoration(itemDecoration);
        }
    }

    public void setEmptyView(View view) {
        emptyView = view;
        emptyFlipper = null;
        checkIfEmpty();
    }

    public void setEmptyViewFlipper(ViewFlipper flipper) {
        emptyView = null;
        emptyFlipper = flipper;
        checkIfEmpty();
    }

    /**
     * Keeps at most one decoration from this class on the list by removing the previous one before
     * adding the new one.
     */
    private void setItemDecoration(ItemDecoration decoration) {
        if (itemDecoration != null) {
            removeItemDecoration(itemDecoration);
        }

        itemDecoration = decoration;
        addItemDecoration(decoration);
    }

    /**
     * Turns dividers off and applies spacing along the scroll axis only; for example, spacing 8 in
     * a vertical list gives SpacingItemDecoration(8, 0).
     */
    public void setItemSpacing(int spacing) {
        this.itemSpacing = spacing;
        addDividers = false;
        int verticalSpace = vertical ? spacing : 0;
        int horizontalSpace = vertical ? 0 : spacing;
        setItemDecoration(new SpacingItemDecoration(verticalSpace, horizontalSpace));
    }

    public void setOnItemSelectedListener(OnRecyclerViewItemSelectedListener mOnItemSelectedListener) {
        this.mOnItemSelectedListener = mOnItemSelectedListener;
    }
}
