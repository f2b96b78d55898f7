/*
 * Feeds a RecyclerView with accounts grouped under header rows. Each row holds either header text
 * or a ContentValues record with id, name, orgName, an optional title and a thumbnail. Binding
 * turns a record into a name line, an optional second line of title and organization, and a
 * network thumbnail; tapping an account row opens AccountInfo for its id. Rows come from the
 * constructor list or, after useServerFiltering, from a filter that sends the search text to the
 * server and rebuilds the grouped rows from its reply.
 */
package net.dorrilin.common;

import android.content.ContentValues;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountRecyclerViewAdapter extends FilterableRecyclerViewAdapter<AccountRecyclerViewAdapter.Row,AccountRecyclerViewAdapter.ViewHolder> implements OnRecyclerViewItemSelectedListener {

    /**
     * onCreateViewHolder decodes view types as ordinals of this enum, so reordering the constants
     * changes that mapping.
     */
    public enum RowType { HEADER, ACCOUNT }

    public static class Row extends RecyclerViewRow<RowType> {

        /**
         * data is text for HEADER and ContentValues for ACCOUNT; the two factories keep that
         * pairing, and the casts in binding and selection rely on it.
         */
        protected Row( @NonNull RowType type, @NonNull Object data ) {
            super( type, data );
        }

        public static Row headerRow( CharSequence text ) {
            return new Row( RowType.HEADER, text );
        }

        public static Row accountRow( ContentValues data ) {
            return new Row( RowType.ACCOUNT, data );
        }

    }


    public class ViewHolder extends PLHeaderItemRecyclerViewHolder<Row> {

        final RowType rowType;
        TextView text1;
        TextView text2;
        NetworkImageView imageView;


        /**
         * A header layout is used directly as the TextView, while an account layout is searched
         * for two text views and an image. The default image also serves as the error image, so a
         * failed load looks like an account without a picture.
         */
        public ViewHolder( View itemView, RowType rowType ) {
            super( itemView );
            this.rowType = rowType;
            switch( rowType ) {
                case HEADER:
                    text1 = (TextView) itemView;
                    break;
                case ACCOUNT:
                    text1 = itemView.findViewById( android.R.id.text1 );
                    text2 = itemView.findViewById( android.R.id.text2 );
                    imageView = itemView.findViewById( R.id.image );
                    imageView.setDefaultImageResId( R.drawable.account_default );
                    imageView.setErrorImageResId( R.drawable.account_default );
                    break;
            }
        }


        @Override protected boolean rowIsHeader( Row row ) {
            return row.type == RowType.HEADER;
        }


        @Override protected PLRecyclerViewAdapter<Row,?> getAdapter() {
            return AccountRecyclerViewAdapter.this;
        }


    }



    public final String category;
    /**
     * When false, the organization name is left out of the second line.
     */
    public boolean showOrg = true;


    public AccountRecyclerViewAdapter( String category ) {
        this.category = category;
    }

    public AccountRecyclerViewAdapter( List<Row> rows, String category ) {
        super( rows );
        this.category = category;
    }


    @Override public long getItemId( int position ) {
        Row row = getRow( position );
        if ( row.type == RowType.HEADER ) {
            // Headers have no account, so they report -1.
            return -1L;
        } else {
            return ( (ContentValues) row.data ).getAsInteger( "id" );
        }
    }


    @Override public void onBindViewHolder( ViewHolder holder, int position ) {

        Row row = getRow( position );

        if ( row.type == RowType.HEADER ) {

            holder.text1.setText( (String) row.data );

        } else {

            ContentValues data = (ContentValues) row.data;

            holder.text1.setText( data.getAsString( "name" ) );
            // With showOrg true, title T and organization O give "T (O)"; with no title the line
            // is just O; with showOrg false and no title it stays empty and is hidden.
            String text2 = "";
            if ( PLUtil.validateString( data.getAsString( "title" ) ) ) {
                text2 += data.getAsString( "title" );
                if ( showOrg ) {
                    text2 += " (" + data.getAsString( "orgName" ) + ")";
                }
            } else {
                if ( showOrg ) {
                    text2 = data.getAsString( "orgName" );
                }
            }
            if ( text2.length() > 0 ) {
                holder.text2.setText( text2 );
                holder.text2.setVisibility( View.VISIBLE );
            } else {
                holder.text2.setVisibility( View.GONE );
            }

            String thumbnail = data.getAsString( "thumbnail" );
            if ( PLUtil.validateString( thumbnail ) ) {
                // Loads through the shared loader so requests and cached images are reused across
                // rows.
                holder.imageView.setImageUrl( thumbnail, NetworkUtil.getSharedImageLoader() );
            } else {
                // Clearing the URL stops a recycled holder from keeping the previous account's
                // picture.
                holder.imageView.setImageUrl( null, null );
            }
        }

    }


    @Override public ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        // The view type is turned back into a RowType by its ordinal to pick the layout.
        RowType rowType = PLUtil.enumFromOrdinal( viewType, RowType.class );
        LayoutInflater inflater = LayoutInflater.from( parent.getContext() );
        switch( rowType ) {
            case HEADER:
                return new AccountRecyclerViewAdapter.ViewHolder( inflater.inflate( R.layout.new_list_header, parent, false ), rowType );
            case ACCOUNT:
                return new AccountRecyclerViewAdapter.ViewHolder( inflater.inflate( R.layout.new_list_row_twoline_leftimage_nopad, parent, false ), rowType );
            default:
                return null;
        }
    }



    @Override public void onItemSelected( RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int position, long id ) {

        Row row = getRow( position );

        // Header rows ignore taps.
        if ( row.type == RowType.ACCOUNT ) {

            Intent intent = new Intent( recyclerView.getContext(), AccountInfo.class );
            // The id is read as an Integer from the row, so AccountInfo receives an int extra.
            intent.putExtra( "accountID", ( (ContentValues) row.data ).getAsInteger( "id" ) );
            recyclerView.getContext().startActivity( intent );

        }

    }



    public void useServerFiltering() {
        // setFilter is posted to the main thread so callers on any thread can switch filters.
        PLUtil.executeOnMainThread( new Runnable() {
            @Override public void run() {
                setFilter( new ServerAccountFilter() );
            }
        } );
    }


    public class ServerAccountFilter extends DefaultFilter {

        public ServerAccountFilter() {
            super();
        }

        /**
         * Filter runs this on a worker thread, so the blocking search call does not stall the UI.
         */
        @Override protected Filter.FilterResults performFiltering( CharSequence constraint ) {

            // Updates the inherited filter state before searching so the adapter knows a filter is
            // active and which text produced it.
            currentlyFiltering = true;
            filterString = constraint;
            filtered = true;
            String filter = filterString.toString().trim().toLowerCase();
            List<Row> rows = new ArrayList<>();

            // Queries shorter than two characters after trimming skip the server and give no rows;
            // for example " a " becomes "a" and returns an empty list.
            if ( filter.length() > 1 ) {

                JSONObject jsonObject = Api.AccountsSearch( filter, category, new VolleyFuture() ).getOrNull();
                if ( jsonObject != null ) {

                    // The reply lists organization names, and each name is also a key to that
                    // organization's account array.
                    JSONArray organizationNames = jsonObject.optJSONArray( "organizationNames" );
                    for ( int i = 0; organizationNames != null && i < organizationNames.length(); i++ ) {

                        String orgName = organizationNames.optString( i );
                        JSONArray accounts = jsonObject.optJSONArray( orgName );
                        // An organization whose account array is missing or empty gets no header,
                        // so a header never appears without accounts under it.
                        if ( ( accounts != null ) && ( accounts.length() > 0 ) ) {

                            rows.add( Row.headerRow( orgName ) );

                            for ( int j = 0; j < accounts.length(); j++ ) {
                                JSONObject account = accounts.optJSONObject( j );
                                ContentValues data = new ContentValues();
                                data.put( "id", account.optInt( "accountID" ) );
                                data.put( "name", account.optString( "name" ) );
                                data.put( "orgName", account.optString( "orgName" ) );
                                // externalID is stored as the title only when it is present, and
                                // binding then shows it on the second line.
                                if ( account.has( "externalID" ) ) {
                                    data.put( "title", account.optString( "externalID" ) );
                                }
                                data.put( "thumbnail", account.optString( "thumbnail" ) );
                                rows.add( Row.accountRow( data ) );
                            }

                        }

                    }

                }

            }

            // Builds the filter results from the rows collected above; the list is empty when the
            // query was too short, the reply was null or no organization had accounts.
            return PLFilter.listResults( rows );

        }

    }

}
