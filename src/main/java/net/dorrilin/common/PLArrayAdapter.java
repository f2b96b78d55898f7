/*
 * Array adapter that keeps a second list, base, holding every row, while the adapter's own list
 * holds only the rows shown. The public add, insert, remove and clear calls change both lists. The
 * package-private underscore methods change only the shown list, so a PLFilter built over base can
 * hide and restore rows, and reset refills the shown list from base. Optional header and item
 * classes split rows into disabled headers and enabled content items.
 */
package net.dorrilin.common;

import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class PLArrayAdapter<H,I extends PLFilter.PLFilterable> extends ArrayAdapter<Object> {
	protected List<Object> base;
	protected Class<H> headerType;
	protected Class<I> itemType;
	protected PLFilter filter;
	protected static final int UNKNOWN = -1;
	protected static final int HEADER = 0;
	protected static final int ITEM = 1;
	protected static final int FIRST_ADDITIONAL_ITEM_INDEX = 2;
	
	public PLArrayAdapter() {
		this(new ArrayList<>(), null, null);
	}
	public PLArrayAdapter(List<Object> objects) {
		this(objects, null, null);
	}
	public PLArrayAdapter(Class<H> header, Class<I> item) {
		this(new ArrayList<>(), header, item);
	}
	public PLArrayAdapter(List<Object> objects, Class<H> header, Class<I> item) {
		super(PLApplication.getContext(), 0, objects);
		// A copy, not the passed list, so base stays the full set when the adapter's own list is
		// narrowed.
		this.base = new ArrayList<>(objects);
		this.headerType = header;
		this.itemType = item;
	}
	@SuppressWarnings("unchecked")
	public void reset() {
		_clear();
		_addAll((Collection<Object>) base);
	}
	
	@Override public void add(Object object) {
		super.add(object);
		base.add(object);
	}
	@Override public void addAll(Object ... items) {
		addAll(PLUtil.newArrayList(items));
	}
	@Override public void addAll(Collection collection) {
		for(Object item : collection)
			add(item);
	}
	@Override public void insert(Object object, int index) {
		super.insert(object, index);
		base.add(index, object);
	}
	@Override public void remove(Object object) {
		super.remove(object);
		base.remove(object);
	}
	public void removeAll(Collection collection) {
		for(Object item : collection)
			remove(item);
	}
	/**
	 * Finds the pos-th row whose class is exactly itemType, skipping headers and subclasses; e.g.
	 * base [H, I, I] with pos 1 returns base[2]. With no such match, or with itemType null, it
	 * falls back to base.get(pos).
	 */
	public Object getContentItem(int pos) {
		for(int count=0,i=0; i<base.size();i++) {
			Object o = base.get(i);
			if(!o.getClass().equals(itemType))
				continue;
			if(count++ == pos)
				return o;
		}
		return base.get(pos);
	}
	public int contentSize() {
		int count = 0;
		for(int i=0; i<base.size(); i++) {
			Object item = base.get(i);
			if(item.getClass().equals(itemType))
				count += 1;
		}
		return count;
	}
	@Override public void clear() {
		super.clear();
		base.clear();
	}
	@Override public boolean areAllItemsEnabled() {
		return false;
	}
	@Override public boolean isEnabled(int position) {
		return getItemViewType(position) != HEADER;
	}
	@Override public int getViewTypeCount() {
		return 3;
	}
	/**
	 * A null headerType makes every row ITEM; UNKNOWN (-1) equals Android's ignore value for view
	 * types, so such rows are not recycled.
	 */
	@Override public int getItemViewType(int position) {
		Object item = getItem(position);
		if(headerType == null)
			return ITEM;
		if(headerType.isInstance(item))
			return HEADER;
		if(itemType == null || itemType.isInstance(item))
			return ITEM;
		return UNKNOWN;
	}
	/**
	 * Reads base, so rows hidden by a filter are still returned; only headers are dropped.
	 */
	public List getAllItems() {
		List list = new ArrayList<>();
		for(int i=0; i<base.size(); i++)
			if(headerType == null || !headerType.isInstance(this.base.get(i)))
				list.add(this.base.get(i));
		return list;
	}
	@Override public PLFilter getFilter() {
		if (filter == null)
			filter = new PLFilter<>(this, base, headerType, itemType);
		return filter;
	}
	
	void _insert(Object object, int index) { super.insert(object, index); }
	void _add(Object object) { super.add(object); }
	void _remove(Object object) { super.remove(object); }
	void _addAll(Collection collection) { for(Object item: collection) super.add(item); }
	void _clear() { super.clear(); }
}
