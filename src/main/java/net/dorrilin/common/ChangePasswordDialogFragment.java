/*
 * Takes the current password and a new password typed twice, checks them on the main thread, then
 * sends the change to the server in a background task while a progress dialog blocks input. Text
 * watchers on the new and confirmation fields update the mismatch indicator and the
 * updateConfirmed flag as the user types, and the OK handler reads that flag. The OK button gets
 * its listener only once the dialog is shown, so a rejected entry leaves the dialog open. The task
 * returns either an error text, which is toasted with the dialog kept open, or a value that fails
 * PLUtil.validateString, which is treated as success and closes the dialog.
 */
package net.dorrilin.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.Joiner;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangePasswordDialogFragment extends DialogFragment implements View.OnClickListener, TextWatcher {

    private EditText originalField, updatedField, confirmationField;
    private TextView updatedPasswordMismatch;
    /**
     * True while the new password text starts with the confirmation text; onTextChanged recomputes
     * it on every edit of either field.
     */
    private boolean updateConfirmed = false;

    /**
     * Kept so onDestroy can cancel a change that is still running; onPostExecute clears it.
     */
    private AsyncTask backgroundTask;
    private ProgressDialog progress;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog dlg;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.change_password, null, false);
        originalField = (EditText) v.findViewById(R.id.current);
        updatedField = (EditText) v.findViewById(R.id.updated);
        confirmationField = (EditText) v.findViewById(R.id.confirm);
        updatedPasswordMismatch = (TextView) v.findViewById(R.id.error_message);
        // Both fields share this fragment as their watcher, so editing either one re-evaluates the
        // match.
        confirmationField.addTextChangedListener(this);
        updatedField.addTextChangedListener(this);

        // The positive button is given a null listener here and its real handler in onShow;
        // AlertDialog's built-in handling would otherwise dismiss the dialog on every OK press,
        // even when validation fails.
        dlg = PLUtil.getAlertDialogBuilder(getActivity())
                .setTitle(R.string.Change_Password).setView(v)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null).create();

        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ChangePasswordDialogFragment.this);
            }
        });

        return dlg;
    }

    @Override
    public void onStart() {
        super.onStart();
        PLUtil.analyticsSendView("Edit Password");
    }

    @Override
    public void onDestroy() {
        if (backgroundTask != null) {
            // cancel(false) lets a running request finish but sends the result to onCancelled,
            // which only dismisses the progress dialog.
            backgroundTask.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        PLUtil.toggleSoftKeyboard(originalField);
        String message = null;
        String current = originalField.getText().toString();
        String updated = updatedField.getText().toString();
        String confirmation = confirmationField.getText().toString();

        // The checks run in order and the first one that fails picks the toast message.
        if (!PLUtil.validateString(current)) {
            message = getString(R.string.Supply_current_password);
        } else if (!PLUtil.validateString(updated) || !PLUtil.validateString(confirmation)) {
            message = getString(R.string.Supply_new_password);
        } else if (!updated.equals(confirmation)) {
            message = getString(R.string.New_passwords_dont_match);
        } else if (!updateConfirmed) {
            message = getString(R.string.New_passwords_dont_match);
        } else {
            // Example: current "a" with "b1" typed in both new fields passes every check, and the
            // task receives the current and new passwords as its two arguments.
            backgroundTask = new ChangePasswordOnServer().execute(current, updated);
            // The progress dialog is indeterminate and not cancelable; only onPostExecute or
            // onCancelled dismisses it.
            progress = ProgressDialog.show(getActivity(), "", getString(R.string.Saving_in_progress), true, false);
        }
        if (message != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // This is a prefix test, so a partly typed confirmation counts as a match: new "secret"
        // with confirmation "sec" sets the flag and hides the error, while "sex" shows the error
        // icon at the right of the confirmation field. An empty confirmation always matches.
        if (updatedField.getText() != null && updatedField.getText().toString().startsWith(confirmationField.getText().toString())) {
            updateConfirmed = true;
            confirmationField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            updatedPasswordMismatch.setVisibility(View.INVISIBLE);
        } else {
            updateConfirmed = false;
            confirmationField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.indicator_input_error, 0);
            updatedPasswordMismatch.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable editable) {}

    private class ChangePasswordOnServer extends AsyncTask<CharSequence, Void, String> {

        @Override
        protected String doInBackground(CharSequence... passwords) {
            try {
                // Blocks this worker thread on the Volley future. A null request returns null, the
                // same value that a successful change returns.
                ApiJsonObjectRequest request = Api.ChangePassword(passwords[0].toString(), passwords[1].toString(), new VolleyFuture<JSONObject>());
                if (request == null) {
                    return null;
                }
                JSONObject result = request.get();
                if (result == null) {
                    return "Unknown error occurred. Please try again later.";
                }
                // Server errors come as an array of objects. Each valid "msg" is kept and they are
                // joined one per line, so two messages become "A\nB".
                if (result.has("error")) {
                    JSONArray error = result.optJSONArray("error");
                    List<String> msgs = new ArrayList<String>();
                    for (int i = 0; i < error.length(); i++) {
                        JSONObject e = error.optJSONObject(i);
                        if (PLUtil.validateString(e.optString("msg"))) {
                            msgs.add(e.optString("msg"));
                        }
                    }
                    return Joiner.on("\n").join(msgs);
                }
            } catch (InterruptedException | ExecutionException e) {
                return "Unknown error occurred. Please try again later.";
            }
            // Reached when the response has no "error" key, which onPostExecute treats as success.
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            progress.dismiss();
        }

        @Override
        protected void onPostExecute(String msg) {
            // Cleared first so that onDestroy does not cancel a task that has already finished.
            backgroundTask = null;
            progress.dismiss();
            // A valid message is an error and keeps the dialog open; anything else shows the
            // success text, records the event and dismisses.
            Toast.makeText(getActivity(), (PLUtil.validateString(msg) ? msg : getString(R.string.Password_changed)), Toast.LENGTH_LONG).show();
            if (!PLUtil.validateString(msg)) {
                PLUtil.analyticsTrackEvent("Edit Password", "Password changed");
                dismiss();
            }
        }
    }
}
