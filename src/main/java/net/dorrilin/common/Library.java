/*
 * Shows a library account screen with an optional info row (balance, app or website), a section
 * header and one row per checked-out book. onCreate reads the account details from intent extras
 * and starts LoadLibraryTask. That task fetches the account data off the main thread and stores
 * the books array in a field. On the main thread it then calls setupPage, which builds the adapter
 * from that field. Tapping the info row launches the external app or opens the URL; tapping a book
 * opens its "amazonLink". The adapter maps each RowType to its own layout, and the view holder
 * binds only the views that layout has.
 */
package net.dorrilin.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.model.ExternalApp;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class Library extends PLRecyclerViewActivity {
    private int accountID;
    private int organizationID;
    private JSONArray books;
    private String app;
    private String url;
    private String balance;
    private LibraryAdapter adapter;
    /**
     * Labels put in front of field values in book rows; title and author get none.
     */
    private Map<String, String> prefixMap = new HashMap<String, String>() {{
        put("dueDate", "Due: ");
        put("checkOutDate", "Checked out: ");
        put("isbn", "ISBN: ");
        put("catalogNumber", "Catalog #: ");
        put("replacementCost", "Replacement cost: ");
    }};

    //Enum ordinal values used as view types
    private enum RowType {
        INFO, HEADER, BOOK
    }

    private AsyncTask loadLibraryTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        accountID = intent.getIntExtra("accountID", 0);
        organizationID = intent.getIntExtra("orgID", 0);
        url = intent.getStringExtra("url");
        if(intent.hasExtra("app")) app = intent.getStringExtra("app");
        else app = null;
        balance = intent.getStringExtra("balance");

        // Kept so onDestroy can cancel it.
        loadLibraryTask = new LoadLibraryTask().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(loadLibraryTask != null) {
            // A cancelled AsyncTask does not run onPostExecute, so setupPage never runs after the
            // screen is destroyed.
            loadLibraryTask.cancel(true);
        }
    }

    private void setupPage() {
        adapter = new LibraryAdapter();
        // The row appears if any of url, balance or app is present. Its text prefers balance, then
        // app, then website. Example: balance "4.50" together with a url shows the balance line,
        // yet tapping it still opens the url.
        if(PLUtil.validateString(url) || PLUtil.validateString(balance) || app != null) {
            String text;
            if(PLUtil.validateString(balance)) {
                text = getString(R.string.Library_Balance) + ": $" + balance;
            } else if(app != null) {
                text = getString(R.string.Library_App);
            } else {
                text = getString(R.string.Library_Website);
            }
            adapter.add(RecyclerViewRow.wrap(RowType.INFO, text));
        }
        // books is null when the request failed or had no "books" key, so neither the header nor
        // book rows appear; an empty array gives the header alone.
        if(books != null) {
            adapter.add(RecyclerViewRow.wrap(RowType.HEADER, getString(R.string.Books_checked_out)));
            for(int i = 0; i < books.length(); i++) {
                JSONObject book = books.optJSONObject(i);
                if(book != null) {
                    adapter.add(RecyclerViewRow.wrap(RowType.BOOK, book));
                }
            }
        }
        setAdapter(adapter);

        // The spinner is hidden even when loading failed.
        showLoading(false);
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, long id) {
        RecyclerViewRow<RowType> row = (RecyclerViewRow<RowType>) adapter.getRow(position);
        switch (row.type) {
            // HEADER rows match no case and do nothing when tapped.
            case INFO:
                if(app != null) {
                    ExternalApp.launch(app, Library.this);
                } else if(PLUtil.validateString(url)) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException ignore) {}
                }
                break;

            case BOOK:
                JSONObject book = row.getAsJSONObject();
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(book.optString("amazonLink"))));
                break;
        }
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Library";
    }

    private class LibraryAdapter extends PLRecyclerViewAdapter<RecyclerViewRow<RowType>, LibraryViewHolder> {

        @Override
        public LibraryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Turns the view type back into a RowType. Each type inflates its own layout, and its
            // holder looks up only that layout's views.
            RowType type = PLUtil.enumFromOrdinal(viewType, RowType.class);
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch(type) {
                case INFO:
                    return new LibraryViewHolder(inflater
                            .inflate(R.layout.new_list_row_oneline_rightdetail, parent, false), type);

                case BOOK:
                    return new LibraryViewHolder(inflater
                            .inflate(R.layout.library_row, parent, false), type);

                case HEADER:
                    return new LibraryViewHolder(inflater
                            .inflate(R.layout.new_list_header_light, parent, false), type);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(LibraryViewHolder holder, int position) {
            RecyclerViewRow<RowType> row = (RecyclerViewRow<RowType>) getRow(position);
            switch (row.type) {
                case INFO:
                    holder.textView.setText(row.getAsCharSequence());
                    break;

                case BOOK:
                    JSONObject book = row.getAsJSONObject();
                    // Holders are recycled, so every line is hidden first. Without it, lines left
                    // from a previous book with more fields would stay visible.
                    holder.hideLines();
                    int lineNum = 1;
                    String[] lineFields = {"title", "author", "dueDate", "checkOutDate", "isbn", "catalogNumber", "replacementCost"};
                    for(String field : lineFields) {
                        if(PLUtil.validateString(book.optString(field, ""))) {
                            String lineText = book.optString(field);
                            // Dates are reformatted to be human-readable.
                            if("dueDate".equals(field) || "checkOutDate".equals(field)) {
                                lineText = DateUtil.formatDateTime(
                                        DateUtil.parseDateTime(lineText), "MMM d, yyyy");
                            }
                            holder.setLineText(lineNum, (prefixMap.containsKey(field) ? prefixMap.get(field) : "") + lineText);
                            lineNum++;
                        }
                    }
                    String imageUrl = book.optString("amazonLargeImageUrl");
                    if(PLUtil.validateString(imageUrl)) {
                        holder.imageView.setImageUrl(imageUrl, NetworkUtil.getSharedImageLoader());
                    } else {
                        // Clearing the URL keeps a recycled holder from showing the previous
                        // book's cover; Volley's NetworkImageView then shows the default image set
                        // in the holder.
                        holder.imageView.setImageUrl(null, null);
                    }
                    break;

                case HEADER:
                    holder.textView.setText(row.getAsCharSequence());
                    break;
            }
        }

        @Override
        public boolean isRowEnabled(int position) {
            RecyclerViewRow<RowType> row = (RecyclerViewRow<RowType>) getRow(position);
            switch (row.type) {
                case INFO:
                    return app != null || PLUtil.validateString(url);
                case BOOK:
                    JSONObject book = row.getAsJSONObject();
                    return PLUtil.validateString(book.optString("amazonLink"));

                default:
                    return false;
            }
        }
    }

    private class LibraryViewHolder extends PLHeaderItemRecyclerViewHolder<RecyclerViewRow<RowType>> {
        TextView textView;
        NetworkImageView imageView;
        TextView line1, line2, line3, line4, line5, line6, line7;

        /**
         * Fields for other row types stay null, so hideLines and setLineText only work on BOOK
         * holders.
         */
        LibraryViewHolder(View view, RowType type) {
            super(view);
            switch(type) {
                case INFO:
                    textView = view.findViewById(android.R.id.text1);
                    break;
                case BOOK:
                    imageView = view.findViewById(R.id.bookImage);
                    imageView.setDefaultImageResId(R.drawable.account_library_default_book);
                    imageView.setErrorImageResId(R.drawable.account_library_default_book);

                    line1 = view.findViewById(android.R.id.text1);
                    line2 = view.findViewById(android.R.id.text2);
                    line3 = view.findViewById(R.id.text3);
                    line4 = view.findViewById(R.id.text4);
                    line5 = view.findViewById(R.id.text5);
                    line6 = view.findViewById(R.id.text6);
                    line7 = view.findViewById(R.id.text7);
                    break;
                case HEADER:
                    textView = view.findViewById(R.id.header_text);
                    break;
            }
        }

        public void hideLines() {
            line1.setVisibility(View.GONE);
            line2.setVisibility(View.GONE);
            line3.setVisibility(View.GONE);
            line4.setVisibility(View.GONE);
            line5.setVisibility(View.GONE);
            line6.setVisibility(View.GONE);
            line7.setVisibility(View.GONE);
        }

        /**
         * Numbers outside 1–7 are ignored because getLine returns null for them.
         */
        public void setLineText(int i, CharSequence text) {
            TextView view = getLine(i);
            if(view != null) {
                view.setText(text);
                view.setVisibility(View.VISIBLE);
            }
        }

        public TextView getLine(int i) {
            switch(i) {
                case 1: return line1;
                case 2: return line2;
                case 3: return line3;
                case 4: return line4;
                case 5: return line5;
                case 6: return line6;
                case 7: return line7;
            }
            return null;
        }

        @Override
        protected PLRecyclerViewAdapter<RecyclerViewRow<RowType>, ?> getAdapter() {
            return adapter;
        }

        @Override
        protected boolean rowIsHeader(RecyclerViewRow<RowType> row) {
            return row.type == RowType.HEADER;
        }
    }

    private class LoadLibraryTask extends AsyncTask<Void, Void, List<Object>> {

        @Override
        protected void onPreExecute() {
            showLoading(true);
        }

        @Override
        protected List<Object> doInBackground(Void... voids) {
            JSONObject libraryObject;
            VolleyFuture<JSONObject> future = new VolleyFuture<>();
            // Runs on the background thread. getOrNull yields null on failure, which leaves books
            // untouched; setupPage reads books after the task returns.
            libraryObject = Api.accountLibrary(accountID, organizationID, future).getOrNull();
            if(libraryObject != null) {
                books = libraryObject.optJSONArray("books");
            }
            // The result is unused; the data reaches setupPage through the books field.
            return null;
        }

        @Override
        protected void onPostExecute(List<Object> result) {
            setupPage();
        }
    }
}
