/*
 * Holds the three text views of one standards row. The rating, name and description are looked up
 * once when the row view is created.
 */
package net.dorrilin.common;

import android.view.View;
import android.widget.TextView;

import net.dorrilin.common.widget.PLRecyclerViewHolder;

public class StandardsGradesViewHolder extends PLRecyclerViewHolder {
    TextView abbreviationTextView;
    TextView labelTextView;
    TextView descriptionTextView;

    public StandardsGradesViewHolder(View itemView) {
        super(itemView);
        abbreviationTextView = (TextView) itemView.findViewById(R.id.abbreviation);
        labelTextView = (TextView) itemView.findViewById(R.id.label);
        // The description view uses the platform text1 id, not an app-defined id.
        descriptionTextView = (TextView) itemView.findViewById(android.R.id.text1);
    }
}
