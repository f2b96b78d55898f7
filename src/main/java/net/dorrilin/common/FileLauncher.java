/*
 * Finds a handler for a URL on a background thread, may download the file to a cache, and then on
 * the UI thread either launches an app for it or reports the outcome through the callback.
 * doInBackground fills the fields that onPostExecute reads afterwards. A handler is picked from
 * the URL alone, or else from the content type seen after following redirects. Each callback
 * method can return true to take over a case; otherwise the handler's default behaviour runs.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

public class FileLauncher extends AsyncTask<Void, Void, Void> {

    /**
     * Order matters: the first handler that accepts the URL or content type wins.
     */
    private static final FileTypeHandler[] HANDLERS = { new PdfFileTypeHandler(), new EpubFileTypeHandler() };

    private final String url;
    private final Activity activity;
    private final FileLauncherCallback callback;
    /**
     * Starts as the given URL and becomes the redirect target only when no handler matched the URL
     * itself.
     */
    private String finalUrl;
    private FileTypeHandler handler;
    private boolean hasPotentialActivities;
    private File file;
    private Exception exception;

    public FileLauncher(String url, Activity activity, FileLauncherCallback callback) {
        this.url = url;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        finalUrl = url;
        for (FileTypeHandler h : HANDLERS) {
            if (h.canHandleUrl(url)) {
                handler = h;
                break;
            }
        }
        if (handler == null) {
            try {
                // Element 1 is taken as the final URL and element 0 as the content type, whose
                // parameters are cut off: "application/pdf; charset=x" becomes "application/pdf".
                String[] result = PLUtil.followRedirects(url);
                finalUrl = result[1];
                String contentType = result[0] == null ? "" : result[0].split(";")[0].trim();
                for (FileTypeHandler h : HANDLERS) {
                    if (h.canHandleContentType(contentType)) {
                        handler = h;
                        break;
                    }
                }
            } catch (Exception e) {
                // A failed lookup leaves handler null, so onPostExecute reports
                // noFileTypeHandlerFound.
                PLLog.printStackTrace(e);
            }
        }
        if (handler == null || isCancelled()) {
            return null;
        }

        // The launch intent is probed with a null file because the download has not happened yet.
        hasPotentialActivities = !handler.potentialLaunchActivities().isEmpty()
                || !activity.getPackageManager().queryIntentActivities(handler.getLaunchIntent(finalUrl, null), 0).isEmpty();
        if (!hasPotentialActivities) {
            return null;
        }

        // A null from the callback defers to the handler's own default.
        Boolean download = callback.shouldDownloadFile();
        if (download == null ? handler.shouldDownloadFile() : download) {
            file = PLUtil.getCachedFile(finalUrl);
            try {
                // An existing cached file is reused; a failed download deletes the partial file.
                if (!file.exists() && !Api.downloadUrlToFile(new URL(finalUrl), file, null)) {
                    file.delete();
                    throw new IOException("Could not download " + finalUrl);
                }
            } catch (IOException e) {
                // The error is kept rather than thrown so that onPostExecute can report it on the
                // UI thread.
                exception = e;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The order of checks mirrors the early returns in doInBackground.
        if (handler == null) {
            callback.noFileTypeHandlerFound();
        } else if (!hasPotentialActivities) {
            if (!callback.noPotentialActivities()) {
                handler.noPotentialActivities(activity, finalUrl, file);
            }
        } else if (exception != null) {
            exceptionThrown(exception);
        } else {
            try {
                Intent intent = handler.getLaunchIntent(finalUrl, file);
                // A true result means the callback started the activity itself.
                if (!callback.launchFile(finalUrl, file, intent)) {
                    activity.startActivity(intent);
                }
            } catch (Exception e) {
                exceptionThrown(e);
            }
        }
    }

    private void exceptionThrown(Exception e) {
        PLLog.printStackTrace(e);
        if (!callback.exceptionThrown(e)) {
            // handler is non-null here, because both callers run only after the null check in
            // onPostExecute.
            handler.exceptionLaunchingActivity(e, activity);
        }
    }

    /** Each method returns true when it has handled the case itself. */
    public static abstract class FileLauncherCallback {
        public boolean launchFile(String url, File file, Intent intent) {
            return false;
        }

        public boolean noPotentialActivities() {
            return false;
        }

        public boolean exceptionThrown(Exception e) {
            return false;
        }

        public void noFileTypeHandlerFound() {
        }

        /** @return null to let the file type handler decide */
        public Boolean shouldDownloadFile() {
            return null;
        }
    }

    public static abstract class FileTypeHandler {
        public abstract boolean canHandleContentType(String contentType);

        public abstract boolean canHandleUrl(String url);

        public abstract boolean shouldDownloadFile();

        public abstract void exceptionLaunchingActivity(Exception e, Activity activity);

        public abstract void noPotentialActivities(Activity activity, String url, File file);

        public abstract List<ResolveInfo> potentialLaunchActivities();

        public abstract Intent getLaunchIntent(String url, File file);
    }
}
