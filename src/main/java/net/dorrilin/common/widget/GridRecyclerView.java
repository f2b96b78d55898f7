/*
 * Swaps in a GridLayoutManager after the ListRecyclerView constructor has run, replacing any
 * layout manager the superclass set.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * A ListRecyclerView laid out in columns (android:numColumns, 2 by default)
 */
public class GridRecyclerView extends ListRecyclerView {

    public GridRecyclerView(Context context) {
        super(context);
        setLayoutManager(new GridLayoutManager(context, 2));
    }

    public GridRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The count is read straight from the XML attribute set, without styles or themes; a
        // missing attribute gives 2.
        int columns = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "numColumns", 2);
        setLayoutManager(new GridLayoutManager(context, columns));
    }
}
