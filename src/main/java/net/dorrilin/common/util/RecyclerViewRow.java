/*
 * Pairs a row-type enum value with an arbitrary data object and a per-row expanded flag for list
 * adapters. The typed getters only cast data, so calling one that does not match the stored object
 * throws ClassCastException. wrapList gives every item the same type.
 */
package net.dorrilin.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.dorrilin.common.model.Organization;

import org.json.JSONObject;

public class RecyclerViewRow<T extends Enum<T>> {
    public final T type;
    public Object data;
    /**
     * Expanded state lives in the row object, so new rows from wrap or wrapList always start
     * collapsed.
     */
    private boolean expanded = false;

    protected RecyclerViewRow(T type, Object data) {
        this.type = type;
        this.data = data;
    }

    public static <T extends Enum<T>> RecyclerViewRow<T> wrap(T type, Object data) {
        return new RecyclerViewRow<>(type, data);
    }

    public static <T extends Enum<T>> List<RecyclerViewRow<T>> wrapList(T type, Collection<?> items) {
        List<RecyclerViewRow<T>> rows = new ArrayList<>();
        for (Object item : items) {
            rows.add(wrap(type, item));
        }
        return rows;
    }

    public Object get() {
        return data;
    }

    public JSONObject getAsJSONObject() {
        return (JSONObject) data;
    }

    public CharSequence getAsCharSequence() {
        return (CharSequence) data;
    }

    public Organization getAsOrganization() {
        return (Organization) data;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void toggleExpanded() {
        expanded = !expanded;
    }
}
