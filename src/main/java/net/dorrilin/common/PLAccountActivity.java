/*
 * Base for screens that show a single account, identified by the "accountID" intent extra.
 * onCreate records the ID and whether it is the signed-in user's own account. onStart uses the
 * stored account when no refresh is needed; otherwise it runs FetchAccountInfo serially, which
 * shows the loading child, loads the account in the background and then calls accountLoaded or
 * shows an error. Subclasses fill their views by overriding accountLoaded.
 */
package net.dorrilin.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import java.io.File;

import net.dorrilin.common.model.Account;

public abstract class PLAccountActivity extends PLActivity
{

    /**
     * Static, so it is resolved once when the class is initialised and shared by every instance.
     */
    protected static Drawable account_default_full = PLApplication.getContext().getResources().getDrawable(R.drawable.account_default_full);
    protected int accountID;
    protected boolean isMyAccount;
    protected Account account;
    protected boolean loadNeeded;
    protected ViewFlipper viewFlipper;
    protected boolean refreshStaleAccount = true;
    private AsyncTask loadAccountTask;
    private ViewSwitcher viewSwitcher;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Defaults to -1 when the extra is absent.
        accountID = getIntent().getIntExtra("accountID", -1);
        isMyAccount = (PLUtil.getMyAccountID() == accountID);
        loadNeeded = true;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Looked up only while still null, so the subclass must set its content view before
        // onStart.
        if (viewSwitcher == null)
            viewSwitcher = (ViewSwitcher) findViewById(R.id.switcher);
        if (viewFlipper == null)
            viewFlipper = (ViewFlipper) findViewById(R.id.flipper);

        // Load account if needed
        account = Account.getAccountIfRefreshNotNeeded(accountID);
        // A stored account is reapplied only on the first start or after AccountChangedReceiver
        // has set loadNeeded, not on every restart.
        if (account != null)
        {
            if (loadNeeded)
            {
                accountLoaded();
            }
        }
        else
            loadAccountTask = PLUtil.executeSerialAsyncTask(new FetchAccountInfo(), new Integer[]{accountID});
        // Cleared on both paths, because the fetch path calls accountLoaded itself when it
        // finishes.
        loadNeeded = false;
    }

    @Override
    protected void onDestroy()
    {
        // cancel(false) does not interrupt doInBackground, but AsyncTask then skips onPostExecute,
        // so no dialog or accountLoaded runs after destruction.
        if (loadAccountTask != null)
            loadAccountTask.cancel(false);
        super.onDestroy();
    }

    protected void accountLoaded()
    {
    }

    protected Intent getAccountIntent(Class cls)
    {
        Intent i = new Intent(this, cls);
        i.putExtra("accountID", accountID);
        return i;
    }

    public void viewImage(View view)
    {
        PLUtil.viewImage(this, PLUtil.getCachedFile(account.getProfilePicUrl()));
    }

    protected void setProfilePicture(File profilePicFile)
    {
        if (profilePicFile == null)
            ((ImageView) findViewById(R.id.profileImage)).setImageDrawable(account_default_full);
        else
            ((ImageView) findViewById(R.id.profileImage)).setImageBitmap(PLUtil.decodeFile(profilePicFile, Constants.profile_picture_size));
    }

    /**
     * Child 1 of the flipper is the loading view and child 0 the content. The flipper wins when
     * both views exist.
     */
    protected void showLoadingChild()
    {
        if (viewFlipper != null)
            viewFlipper.setDisplayedChild(1);
        else if (viewSwitcher != null)
            viewSwitcher.setDisplayedChild(Constants.CHILD_LOADING);
    }

    protected void showContentChild()
    {
        if (viewFlipper != null)
            viewFlipper.setDisplayedChild(0);
        else if (viewSwitcher != null)
            viewSwitcher.setDisplayedChild(Constants.CHILD_CONTENT);
    }

    protected class AccountChangedReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action is matched ignoring case. The receiver only sets the flag; the reload
            // happens on the next onStart.
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("BROADCAST_ACCOUNT_CHANGED"))
                loadNeeded = true;
        }
    }

    private class FetchAccountInfo extends AsyncTask<Integer, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            showLoadingChild();
        }

        @Override
        protected Void doInBackground(Integer... accountIDs)
        {
            // Writes the shared account field from the worker thread. onPostExecute reads it on
            // the main thread, and null there means the load failed.
            account = Account.loadAccount(accountIDs[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing)
        {
            loadAccountTask = null;
            if (account == null)
            {
                // Any exception while building or showing the dialog is printed instead of being
                // propagated.
                try
                {
                    PLUtil.getAlertDialogBuilder(PLAccountActivity.this)
                            .setTitle(R.string.error)
                            .setMessage(getString(R.string.unable_to_retrieve, "account information"))
                            .setNeutralButton(android.R.string.ok, null).show();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
                accountLoaded();
        }
    }
}
