/*
 * Wraps list entries as rows that are either a section header holding a CharSequence or an item
 * holding a T, with the kind fixed at construction. The factories build each kind, and
 * wrapItemList makes item rows only. The HeaderItem accessors check the kind first, so getHeader
 * on an item row and getItem on a header row return null instead of failing a cast.
 */
package net.dorrilin.common.util;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.HeaderItem;
import net.dorrilin.common.PLUtil;

public class HeaderItemRow<T> extends RecyclerViewRow<HeaderItemRow.RowType> implements HeaderItem<T> {
    public enum RowType { HEADER, ITEM }

    protected HeaderItemRow(RowType type, Object data) {
        super(type, data);
    }

    public static <T> HeaderItemRow<T> headerRow(CharSequence header) {
        return new HeaderItemRow<>(RowType.HEADER, header);
    }

    public static <T> HeaderItemRow<T> itemRow(T item) {
        return new HeaderItemRow<>(RowType.ITEM, item);
    }

    public static <T> List<HeaderItemRow<T>> wrapItemList(List<T> items) {
        List<HeaderItemRow<T>> rows = new ArrayList<>();
        for (T item : items) {
            rows.add(itemRow(item));
        }
        return rows;
    }

    public static RowType rowTypeFromOrdinal(int ordinal) {
        return PLUtil.enumFromOrdinal(ordinal, RowType.class);
    }

    @Override
    public boolean isHeader() {
        return type == RowType.HEADER;
    }

    @Override
    public CharSequence getHeader() {
        return isHeader() ? (CharSequence) data : null;
    }

    @Override
    public boolean isItem() {
        return type == RowType.ITEM;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getItem() {
        // The cast to T is unchecked, so a wrong type surfaces only where the caller uses the
        // item.
        return isItem() ? (T) data : null;
    }
}
