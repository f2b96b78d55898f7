/*
 * Account list adapter that always hides organization names and switches to server-side search as
 * soon as it is constructed.
 */
package net.dorrilin.common;

import java.util.List;

public class AdminAccountRecyclerViewAdapter extends AccountRecyclerViewAdapter {

    public AdminAccountRecyclerViewAdapter( List<AccountRecyclerViewAdapter.Row> rows, String category ) {
        super( rows, category );
        showOrg = false;
        useServerFiltering();
    }

    public AdminAccountRecyclerViewAdapter( String category ) {
        super( category );
        showOrg = false;
        useServerFiltering();
    }

}
