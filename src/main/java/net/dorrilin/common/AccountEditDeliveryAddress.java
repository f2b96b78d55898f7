/*
 * Lets the user add or edit one delivery address of an account (phone, SMS, email or postal
 * address), with done and discard buttons in the action bar. accountLoaded loads an existing
 * address by the intent's id or builds a new one, then updateUI fills the fields for its type.
 * Done checks inputIsEmpty and then starts UpdateDeliveryAddressTask. That task copies the fields
 * into address, saves it through the API, mirrors the reply in the local database, broadcasts the
 * change and finishes with RESULT_OK.
 */
package net.dorrilin.common;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.DeliveryAddress;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountEditDeliveryAddress extends PLAccountActivity {

    /**
     * Holds -1 when the intent carries no id, which means a new address is being created.
     */
    private long deliveryAddressID;
    /**
     * Set in accountLoaded; inputIsEmpty, updateUI and the save task all dereference it, so they
     * rely on accountLoaded having run first.
     */
    private DeliveryAddress address;
    private EditText value;
    /**
     * Container of the second line, city, state and postal fields, shown only for the ADDRESS
     * type.
     */
    private View extraFields;

    /**
     * Kept so onDestroy can cancel a save that is still running.
     */
    private AsyncTask updateDeliveryAddressTask;



    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.account_edit_delivery_address );

        View actionBarCustomView = getLayoutInflater().inflate( R.layout.actionbar_custom_view_done_discard, null, false );

        actionBarCustomView.findViewById( R.id.actionbar_done ).setOnClickListener( new View.OnClickListener() {
            @Override public void onClick( View v ) {
                // Blank input is refused before any network call; for ADDRESS it counts as blank
                // only when every checked field is blank.
                if ( inputIsEmpty() ) {
                    PLUtil.getAlertDialogBuilder( AccountEditDeliveryAddress.this )
                            .setMessage( R.string.You_must_provide_input )
                            .setPositiveButton( android.R.string.ok, null )
                            .show();
                } else {
                    updateDeliveryAddressTask = new UpdateDeliveryAddressTask().execute();
                }
            }
        } );
        actionBarCustomView.findViewById( R.id.actionbar_discard ).setOnClickListener( new View.OnClickListener() {
            @Override public void onClick( View v ) {
                AccountEditDeliveryAddress.this.finish();
            }
        } );

        ActionBar actionBar = getActionBar();

        if ( actionBar != null ) {
            // The mask covers the custom view, title and home, but only the custom view is set, so
            // the title and home icon are hidden and the done/discard view fills the bar.
            actionBar.setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME );
            actionBar.setCustomView( actionBarCustomView, new ActionBar.LayoutParams( ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT ) );
            actionBar.setDisplayHomeAsUpEnabled( false );
        }

        value = findViewById( R.id.row_text );
        extraFields = findViewById( R.id.extraAddressFields );

    }



    @Override protected void onDestroy() {
        super.onDestroy();
        if ( updateDeliveryAddressTask != null ) {
            // cancel(true) may interrupt the worker; AsyncTask then calls onCancelled instead of
            // onPostExecute, so nothing is written to the local database or returned as a result.
            updateDeliveryAddressTask.cancel( true );
        }
    }



    @SuppressWarnings( "ConstantConditions" )
    @Override protected void accountLoaded() {
        // Determine if this is a new delivery address or if we're editing an existing one.
        deliveryAddressID = getIntent().getLongExtra( "deliveryAddressID", -1 );
        // A missing extra gives -1 and skips the lookup; if the lookup returns null, the branch
        // below creates a new address as well.
        if ( deliveryAddressID != -1 ) {
            address = DatabaseUtil.getDeliveryAddress( deliveryAddressID );
        }

        // If this is a new address, create it.
        if ( address == null ) {
            DeliveryAddress.Type type = DeliveryAddress.Type.fromName( getIntent().getStringExtra( "addressType" ) );
            // When fromName yields null for the intent's type, the address falls back to PHONE.
            if ( type == null ) {
                type = DeliveryAddress.Type.PHONE;
            }
            address = new DeliveryAddress( account, type );
        }

        // Runs only after address is set, because updateUI reads its type and values.
        updateUI();
        showContentChild();

    }



    private boolean inputIsEmpty() {
        switch( address.getType() ) {
            case ADDRESS: {
                // The second address line is not checked, so text there alone still counts as
                // empty; if only the city is filled, the loop returns false at the second id.
                int[] ids = { R.id.row_text, R.id.addressCity, R.id.addressState, R.id.addressPostal };
                for ( int id : ids ) {
                    EditText text = findViewById( id );
                    if ( text.getText().toString().trim().length() > 0 ) {
                        return false;
                    }
                }
                return true;
            }
            case PHONE:
            case SMS:
            case EMAIL:
            default:
                // Every non-address type has a single field, so only value is checked.
                return value.getText().toString().trim().length() == 0;
        }
    }



    private void updateUI() {
        value.setVisibility( View.VISIBLE );
        // The main field is filled for every type, before the per-type hint and keyboard are
        // chosen.
        value.setText( address.getValue() );

        switch( address.getType() ) {
            case ADDRESS:
                value.setHint( R.string.Address );
                // Capitalises each word and turns off suggestions for the street line.
                value.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );
                ( (EditText) findViewById( R.id.addressLine2 ) ).setText( address.getValue2() );
                ( (EditText) findViewById( R.id.addressCity ) ).setText( address.getCity() );
                ( (EditText) findViewById( R.id.addressState ) ).setText( address.getState() );
                ( (EditText) findViewById( R.id.addressPostal ) ).setText( address.getPostal() );
                // Only ADDRESS shows the extra fields; PHONE, SMS and EMAIL hide them.
                extraFields.setVisibility( View.VISIBLE );
                break;
            case PHONE:
                value.setHint( R.string.phone_hint );
                value.setInputType( InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );
                extraFields.setVisibility( View.GONE );
                break;
            case SMS:
                value.setHint( R.string.phone_hint );
                value.setInputType( InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );
                extraFields.setVisibility( View.GONE );
                break;
            case EMAIL:
                value.setHint( "john.doe@email.net" );
                value.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );
                extraFields.setVisibility( View.GONE );
                break;
        }

    }



    /**
     * Saves address on a worker thread, while onPreExecute and onPostExecute run on the UI thread
     * around it.
     */
    private class UpdateDeliveryAddressTask extends AsyncTask<Void,Void,JSONObject> {
        ProgressDialog progressDialog;
        private boolean isNewAddress;


        @Override protected void onPreExecute() {
            progressDialog = PLUtil.getProgressDialog( AccountEditDeliveryAddress.this, getString( R.string.Saving_in_progress ), false );
            progressDialog.show();
            // Recorded before saving because onPostExecute may assign an id, and the result intent
            // must report the state from before the save.
            isNewAddress = address.getId() == null;
        }



        @Override protected JSONObject doInBackground( Void... params ) {
            // The form values overwrite the model here; the extra fields are copied only for
            // ADDRESS.
            address.setValue( value.getText().toString() );
            if ( address.getType() == DeliveryAddress.Type.ADDRESS ) {
                address.setValue2( ((EditText)findViewById( R.id.addressLine2 )).getText().toString() );
                address.setCity( ((EditText)findViewById( R.id.addressCity )).getText().toString() );
                address.setState( ((EditText)findViewById( R.id.addressState )).getText().toString() );
                address.setPostal( ((EditText)findViewById( R.id.addressPostal )).getText().toString() );
            }
            // Blocks this worker thread until the API replies; a null reply is handled as a
            // generic failure in onPostExecute.
            return Api.accountDeliveryAddressUpdate( accountID, address, new VolleyFuture<>() ).getOrNull();
        }



        @Override protected void onPostExecute( JSONObject jsonObject ) {
            // Dismissed first, so the dialog closes on the success path and on every error path.
            progressDialog.dismiss();
            if ( !isCancelled() ) {

                String errorMessage;
                if ( jsonObject == null ) {
                    errorMessage = "An error occurred saving your contact information. Please try again.";
                } else {
                    // An errors array is joined with newlines, so two entries A and B become
                    // "A\nB"; an errors key holding no array gives the generic message, and no
                    // errors key at all leaves the message null.
                    if ( jsonObject.has( "errors" ) ) {
                        JSONArray errors = jsonObject.optJSONArray( "errors" );
                        if ( errors != null ) {
                            errorMessage = "";
                            String midfix = "";
                            for ( int i = 0; i < errors.length(); i++ ) {
                                errorMessage += midfix;
                                errorMessage += errors.optString( i );
                                midfix = "\n";
                            }
                        } else {
                            errorMessage = "An error occurred saving your contact information. Please try again.";
                        }
                    } else {
                        errorMessage = null;
                    }
                }

                // When a message is shown, the activity stays open so the user can correct the
                // input.
                if ( PLUtil.validateString( errorMessage ) ) {

                    PLUtil.getAlertDialogBuilder( AccountEditDeliveryAddress.this )
                            .setMessage( errorMessage )
                            .setPositiveButton( android.R.string.ok, null )
                            .show();

                } else {

                    if ( jsonObject.has( "deliveryAddressID" ) ) {
                        // If the server returns an id different from the stored one, the old local
                        // row is deleted first so the address is not kept twice; for example,
                        // stored 5 and reply 9 deletes row 5, sets the id to 9 and then saves.
                        if ( ( address.getId() != null ) && !address.getId().equals( jsonObject.optLong( "deliveryAddressID" ) ) ) {
                            DatabaseUtil.delete( address );
                        }
                        address.setId( jsonObject.optLong( "deliveryAddressID" ) );
                    }
                    DatabaseUtil.createOrUpdate( address );

                    // Tells other screens that this account's delivery addresses changed.
                    Intent intent = new Intent( "BROADCAST_ACCOUNT_CHANGED" );
                    intent.putExtra( Account.ACCOUNT_CHANGE_KEY, Account.ACCOUNT_CHANGE_TYPE_DELIVERY_ADDRESS );
                    intent.putExtra( "accountID", accountID );
                    PLUtil.sendBroadcast( intent );

                    Intent data = new Intent();
                    // Lets the caller tell whether an address was added or an existing one was
                    // edited.
                    data.putExtra( "isNewAddress", isNewAddress );
                    setResult( RESULT_OK, data );

                    finish();

                }

            }
        }
    }


    @Override protected String getAnalyticsViewTitle() {
        return "Add/Edit Delivery Address";
    }



}
