/*
 * Builds rows of one type from a single standard or from a JSON array of standards, and binds each
 * row's JSON fields into a view holder. The holder shows the rating on a background in the
 * rating's colour, followed by the name and the description. The description shows only while the
 * row is expanded and has text.
 */
package net.dorrilin.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.util.RecyclerViewRow;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The standards of a class or assignment with their ratings; tapping a standard expands its description
 */
public class StandardsGradesAdapter extends PLRecyclerViewAdapter<RecyclerViewRow<StandardsGradesListRowType>, StandardsGradesViewHolder> {

    /**
     * A single standard becomes a one-row list, so it binds exactly like an array entry.
     */
    public void buildRows(JSONObject standard) {
        List<RecyclerViewRow<StandardsGradesListRowType>> rows = new ArrayList<>();
        rows.add(RecyclerViewRow.wrap(StandardsGradesListRowType.STANDARD, standard));
        setRows(rows);
    }

    public void buildRows(JSONArray standards) {
        List<RecyclerViewRow<StandardsGradesListRowType>> rows = new ArrayList<>();
        for (int i = 0; i < standards.length(); i++) {
            // Rows keep the array's order, one row per index.
            rows.add(RecyclerViewRow.wrap(StandardsGradesListRowType.STANDARD, standards.optJSONObject(i)));
        }
        setRows(rows);
    }

    @Override
    public void onBindViewHolder(StandardsGradesViewHolder holder, int position) {
        RecyclerViewRow<StandardsGradesListRowType> row = getRow(position);
        JSONObject standard = row.getAsJSONObject();

        holder.abbreviationTextView.setText(standard.optString("rating"));
        // Without a ratingColor, the background falls back to a fully transparent colour.
        PLUtil.setTextViewBackgroundDrawableColor(holder.abbreviationTextView, standard.optString("ratingColor", "#00000000"));
        holder.labelTextView.setText(standard.optString("name"));

        String description = standard.optString("description");
        holder.descriptionTextView.setText(description);
        // Both conditions are needed: an expanded row with an empty description stays collapsed.
        holder.descriptionTextView.setVisibility(row.isExpanded() && PLUtil.validateString(description) ? View.VISIBLE : View.GONE);
    }

    @Override
    public StandardsGradesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches row views itself.
        return new StandardsGradesViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_standards_help, parent, false));
    }
}
