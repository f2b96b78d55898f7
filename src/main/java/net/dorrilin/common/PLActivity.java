/*
 * Base activity for the app. It tracks the async work a screen starts (AsyncTasks, Volley
 * requests, URL downloads keyed by URL, and bitmap cache keys) so that onDestroy can cancel all of
 * it. onCreate sets a styled title from the intent extra or the activity's manifest label, enables
 * the Up button and clears the notification that opened the screen. onStart sends an analytics
 * view, checks auto-logout and stamps the last-use time, which onPause stamps again. It also
 * offers cached-or-fetched directory loading, error dialogs that swap in a network message when
 * offline, and helpers that switch a loading ViewSwitcher or ViewFlipper.
 */
package net.dorrilin.common;

import android.app.ActionBar;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.model.ActiveNotification;
import net.dorrilin.common.model.Directory;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.FontUtil;
import net.dorrilin.common.util.PermissionUtil;
import net.dorrilin.common.util.TypefaceSpan;
import net.dorrilin.common.util.VolleyListener;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class PLActivity extends FragmentActivity implements DownloadUrlAsyncTaskListener, Organization.OrganizationsLoadedCallback
{
    /**
     * Simple name of the runtime subclass, not of this class.
     */
    protected final String TAG = getClass().getSimpleName();
    protected Menu action_menu;
    /**
     * Holds at most one task per URL. An entry is removed when its task reports completion or
     * cancellation, and every entry is cancelled in onDestroy.
     */
    protected Map<String, DownloadUrlAsyncTask> downloadTaskMap = new HashMap<>();
    /**
     * Holds bitmap cache keys from PLBitmapCache.cacheKey, not raw URLs. onDestroy uses them to
     * look up PLUtil.loadBitmapTasks.
     */
    protected Set<String> loadingBitmapUrls = new HashSet<>();
    protected boolean loadingOrgs = false;
    private List<AsyncTask> asyncTasks;
    private List<Request> volleyRequests;

    /**
     * Null tasks are ignored and the list is created lazily. The same task can be added twice.
     */
    protected void addTask(AsyncTask asyncTask)
    {
        if (asyncTask == null)
            return;

        if (asyncTasks == null)
            asyncTasks = new ArrayList<>();

        asyncTasks.add(asyncTask);
    }

    public void addVolleyRequest(Request request)
    {
        if (request == null)
            return;

        if (volleyRequests == null)
            volleyRequests = new ArrayList<>();

        volleyRequests.add(request);
    }

    /**
     * The argument must be the same cache key that loadBitmap added, or nothing is removed.
     */
    public void bitmapLoaded(String url)
    {
        loadingBitmapUrls.remove(url);
    }

    protected void directoryLoaded(Directory directory)
    {
    }

    /**
     * Download a url and save it to a local file.
     */
    public void downloadUrl(String url, boolean loadingDialogVisible)
    {
        downloadUrl(url, loadingDialogVisible, true, true);
    }

    /**
     * Download a url and save it to a local file.
     */
    public DownloadUrlAsyncTask downloadUrl(String url,
                                            boolean loadingDialogVisible,
                                            boolean saveFile,
                                            boolean executeNow)
    {
        // A URL already in the map returns the existing task and ignores the new flags. For
        // example, a second call with executeNow false still gets back the task that is already
        // running.
        if (downloadTaskMap.containsKey(url))
        {
            return downloadTaskMap.get(url);
        }
        DownloadUrlAsyncTask task = new DownloadUrlAsyncTask(url, this, this, loadingDialogVisible, saveFile);
        downloadTaskMap.put(url, task);
        // When executeNow is false the caller must execute the task. It is already in the map, so
        // later calls for the URL return it unstarted.
        if (executeNow)
        {
            task.execute();
        }
        return task;
    }

    protected String getAnalyticsViewTitle()
    {
        return getTitle().toString();
    }

    protected void hideActionBar()
    {
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.hide();
    }

    protected PLUtil.LoadBitmapTask loadBitmap(String url, int width, int height,
                                               PLUtil.BitmapLoadedCallback bitmapLoadedCallback)
    {
        loadingBitmapUrls.add(PLBitmapCache.cacheKey(url, width, height));
        return PLUtil.loadBitmap(url, width, height, bitmapLoadedCallback, this);
    }

    protected void loadDirectory(final int directoryID)
    {
        Directory directory = null;

        // The local database copy is used only while the resource is not stale. A stale or missing
        // copy triggers a network fetch.
        if (!PLUtil.isResourceStale(PLUtil.Resource.DIRECTORY, directoryID))
        {
            directory = DatabaseUtil.queryForId(Directory.class, directoryID);
        }

        if (directory == null)
        {
            Api.DirectoryGet(directoryID, new VolleyListener<JSONObject>(this)
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    super.onErrorResponse(error);
                    showError(getString(R.string.unable_to_retrieve, "directory information"));
                }

                @Override
                public void onResponse(JSONObject json)
                {
                    super.onResponse(json);
                    Directory directory = Directory.fromJSON(json);
                    // The updated time is recorded only when the save succeeds, so a failed save
                    // leaves the directory stale and the next call fetches again. directoryLoaded
                    // runs either way.
                    if (DatabaseUtil.createOrUpdate(directory))
                    {
                        PLUtil.setUpdatedTime(PLUtil.Resource.DIRECTORY, directoryID);
                    }
                    directoryLoaded(directory);
                }
            });
        }
        else
        {
            directoryLoaded(directory);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        PLLog.verbose(this, "onCreate");

        setTitleFromIntent();

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // When the screen was opened from a notification, the stored active notifications with
        // that ID are deleted.
        if (getIntent().hasExtra("notificationID"))
            ActiveNotification.deleteNotificationsWithID(getIntent().getIntExtra("notificationID", 0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        action_menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        PLLog.verbose(this, "onDestroy");

        if (asyncTasks != null)
        {
            for (AsyncTask task : asyncTasks)
            {
                // cancel(false) lets a running doInBackground finish but suppresses onPostExecute.
                if (task != null)
                    task.cancel(false);
            }
        }

        if (volleyRequests != null)
        {
            for (Request request : volleyRequests)
                request.cancel();
        }

        // Removing through the iterator clears the map while it is being walked. cancel(true) may
        // also interrupt a running download.
        for (Iterator<Map.Entry<String, DownloadUrlAsyncTask>> iterator = downloadTaskMap.entrySet().iterator(); iterator.hasNext(); )
        {
            Map.Entry<String, DownloadUrlAsyncTask> entry = iterator.next();
            entry.getValue().cancel(true);
            iterator.remove();
        }

        for (String url : loadingBitmapUrls)
        {
            // Only the callbacks are cancelled; the shared task in PLUtil.loadBitmapTasks is left
            // in place.
            PLUtil.LoadBitmapTask loadBitmapTask = PLUtil.loadBitmapTasks.get(url);
            if (loadBitmapTask != null)
                loadBitmapTask.cancelAllCallbacks();
        }
    }

    @Override
    public void onDownloadUrlCancelled(String url)
    {
        downloadTaskMap.remove(url);
    }

    @Override
    public void onDownloadUrlComplete(String url, boolean success)
    {
        downloadTaskMap.remove(url);
    }

    public void onHomePressed()
    {
        onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemID = item.getItemId();
        // Up/home is routed to onHomePressed, which acts as Back by default. Every other item
        // returns false so that it is handled elsewhere.
        if (itemID == android.R.id.home)
        {
            onHomePressed();
            return true;
        }

        return false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        PLLog.verbose(this, "onPause");

        SettingsManager.setDateTime(Setting.AppLastUseTime, DateTime.now());
    }

    @Override
    protected void onResume()
    {
        PLLog.verbose(this, "onResume");
        super.onResume();
    }

    @Override
    protected void onPostResume()
    {
        PLLog.verbose(this, "onPostResume");
        super.onPostResume();
    }

    @Override
    public void onDownloadUrlProgress(String url, Long bytesRead, Long contentLength)
    {
    }

    @Override
    public void organizationsLoaded(List<Organization> orgs)
    {
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        PLLog.verbose(this, "onStart");
        FirebaseAnalytics.getInstance(PLApplication.getContext());
        PLUtil.analyticsSendView(getAnalyticsViewTitle());
        // The auto-logout check runs before AppLastUseTime is refreshed a few lines below.
        if (PLUtil.shouldAutoLogout())
            PLUtil.sendBroadcast("BROADCAST_LOG_OUT");

        SettingsManager.setDateTime(Setting.AppLastUseTime, DateTime.now());
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        PLLog.verbose(this, "onStop");
    }

    protected void removeTask(AsyncTask asyncTask)
    {
        if (asyncTasks != null)
            asyncTasks.remove(asyncTask);
    }

    public void removeVolleyRequest(Request request)
    {
        if (volleyRequests != null)
            volleyRequests.remove(request);
    }

    public void setEmptyText(int emptyViewTextID)
    {
        setEmptyText(getString(emptyViewTextID));
    }

    public void setEmptyText(CharSequence emptyViewText)
    {
        TextView emptyView = (TextView) findViewById(android.R.id.empty);
        if (emptyView != null)
            emptyView.setText(emptyViewText);
    }

    public void setLogo(int drawableID)
    {
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setLogo(drawableID);
    }

    @Override
    public void setTitle(CharSequence title)
    {
        // A null title is ignored, so the current title stays. Otherwise the whole text gets the
        // action-bar font and a 24 dp size. Activity.setTitle(int) also passes through here, so
        // resource titles are styled too.
        if (title != null)
        {
            SpannableString ss = new SpannableString(title);
            ss.setSpan(new TypefaceSpan(FontUtil.actionbarTitleFont()), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            ss.setSpan(new AbsoluteSizeSpan(24, true), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            super.setTitle(ss);
        }
    }

    public void setTitleFromButton(String key)
    {
        setTitleFromButton(key, false);
    }

    public void setTitleFromButton(String key, boolean overrideIfExtraIsPresent)
    {
        // The button title is used when the override is set or when the intent carries no "title"
        // extra. A title that fails PLUtil.validateString is skipped and the current title stays.
        if (overrideIfExtraIsPresent || !getIntent().hasExtra("title"))
        {
            String title = SettingsManager.getStringV(Setting.ButtonTitleV, key, null);
            if (PLUtil.validateString(title))
            {
                PLLog.debug(TAG, String.format(Locale.US, "Setting activity title from home screen button (%s): %s", key, title));
                setTitle(title);
            }
        }
    }

    public void setTitleFromIntent()
    {
        if (getIntent().hasExtra("title"))
        {
            setTitle(getIntent().getStringExtra("title"));
        }
        else
        {
            try
            {
                ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
                // The plain manifest label takes precedence over the label resource. A labelRes of
                // 0 means neither is set, so the title is left unchanged.
                if (info.nonLocalizedLabel != null)
                    setTitle(info.nonLocalizedLabel);
                else if (info.labelRes != 0)
                    setTitle(info.labelRes);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                PLLog.error("Error fetching activity info", e);
            }
        }
    }

    protected void showActionBar()
    {
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.show();
    }

    protected void showError(String message)
    {
        // When offline, the caller's message is replaced by the network-required message.
        if (PLUtil.isNetworkOn())
        {
            PLUtil.getAlertDialogBuilder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setNeutralButton(android.R.string.ok, null)
                    .show();
        }
        else
        {
            PLUtil.getAlertDialogBuilder(this)
                    .setTitle(R.string.error)
                    .setMessage(getString(R.string.network_required))
                    .setNeutralButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * The two containers use opposite orders: showLoading(true) shows child 0 of a ViewSwitcher
     * but child 1 of a ViewFlipper. The switcher is checked first.
     */
    public void showLoading(boolean showDialog)
    {
        ViewSwitcher viewSwitcher = (ViewSwitcher) findViewById(R.id.switcher);
        if (viewSwitcher != null)
            viewSwitcher.setDisplayedChild(showDialog ? 0 : 1);
        else
        {
            ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.flipper);
            if (viewFlipper != null)
                viewFlipper.setDisplayedChild(showDialog ? 1 : 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Every result is forwarded to the PermissionUtil singleton; the request code is not
        // passed on.
        PermissionUtil.getInstance().processPermissionsResult(permissions, grantResults);
    }
}
