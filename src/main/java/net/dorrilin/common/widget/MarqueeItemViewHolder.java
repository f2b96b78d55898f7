/*
 * Caches the views and image state of one marquee item, kept as that item's view tag.
 */
package net.dorrilin.common.widget;

import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

public class MarqueeItemViewHolder {
    public ViewSwitcher toggle;
    public ImageView background;
    public TextView title;

    public int backgroundColor;
    public String imageUrl;
}
