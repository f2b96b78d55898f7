/*
 * Decides in the background whether a URL is a PDF or EPUB, first by a ".pdf" or ".epub" substring
 * in the URL and otherwise by the Content-Type of an HTTP HEAD request. On a match with
 * launchExternalIntent set, it asks the activity, on the UI thread, to download the URL. launchPdf
 * then opens the cached copy with an ACTION_VIEW intent, falling back to a warning for EPUB or to
 * the Google Docs viewer in the web view fragment for PDF. Without external launch, onPostExecute
 * shows a PDF in that viewer, and loadedInWebView keeps the viewer from loading more than once.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class CheckIfPdfAsyncTask extends AsyncTask<Void, Long, Boolean> {

    private String url;
    private WebViewFragment webViewFragment;
    private PLActivity activity;
    /**
     * Set from the URL or the Content-Type in doInBackground, then read by launchPdf and
     * onPostExecute to choose the MIME type and fallback.
     */
    private boolean isEPub;
    private boolean launchExternalIntent;
    /**
     * Guards openPdfUrlInGoogleDocs so the viewer URL is loaded at most once per task.
     */
    private boolean loadedInWebView;
    /**
     * Checks whether a URL points to a pdf or epub document and, once the check is
     * complete, downloads it to be opened with an external ACTION_VIEW intent.
     *
     * @param url                     URL to possible pdf
     * @param webViewFragment         shows the loading indicator and the fallback viewer
     * @param activity                used to download and open the document
     */
    public CheckIfPdfAsyncTask(String url, WebViewFragment webViewFragment, PLActivity activity) {
        // Defaults to handing the document to an external viewer.
        this(url, webViewFragment, activity, true);
    }

    public CheckIfPdfAsyncTask(String url, WebViewFragment webViewFragment, PLActivity activity, boolean launchExternalIntent) {
        this.url = url;
        this.webViewFragment = webViewFragment;
        this.activity = activity;
        this.launchExternalIntent = launchExternalIntent;
        this.loadedInWebView = false;
    }

    @Override
    protected void onPreExecute() {
        if (webViewFragment != null) {
            webViewFragment.startLoadingSpinner();
        }
    }

    /**
     * Called from doInBackground, which runs off the main thread, so the download request is
     * posted to the UI thread. Nothing is requested when launchExternalIntent is false.
     */
    private void download() {
        if (launchExternalIntent) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.downloadUrl(url, true);
                }
            });
        }
    }

    /** @return   If content is recognized as pdf or epub */
    @Override
    protected Boolean doInBackground(Void... params) {
        if (url == null || url.length() == 0) {
            return false;
        }
        // A plain substring test, so "a.pdf?x=1" matches without any network call.
        isEPub = url.contains(".epub");
        if (url.contains(".pdf") || isEPub) {
            download();
            return true;
        }
        DefaultHttpClient httpclient = new DefaultHttpClient();
        HttpHead httpRequest = null;
        try {
            // A malformed URL throws IllegalArgumentException here; the request stays null and the
            // task returns false.
            httpRequest = new HttpHead(url);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (httpRequest != null) {
            try {
                HttpResponse response = httpclient.execute(httpRequest);
                Header[] contentTypes = response.getHeaders("Content-Type");
                // Only the first Content-Type header is compared, and only by exact equality, so
                // "application/pdf; charset=binary" is not matched.
                if (contentTypes.length > 0) {
                    Header cT = contentTypes[0];
                    if (cT.getValue().equals("application/pdf")) {
                        download();
                        return true;
                    } else if (cT.getValue().equals("application/epub+zip")) {
                        isEPub = true;
                        download();
                        return true;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The dialog is not cancelable, and OK finishes the whole activity.
     */
    private void showEPubWarning() {
        PLUtil.getAlertDialogBuilder(activity)
                .setCancelable(false)
                .setMessage("No applications found that can open EPUB documents. Please download Google Play Books or another similar application.")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                }).show();
    }

    public void launchPdf() {
        if ( ! launchExternalIntent) {
            openPdfUrlInGoogleDocs();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String mimeType = isEPub ? "application/epub+zip" : "application/pdf";
        intent.setType(mimeType);
        // This only checks that some installed activity handles the MIME type. With none, EPUB
        // gets the warning and PDF goes to the web viewer.
        List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, 0);

        if (list.size() > 0) {
            File f = PLUtil.getCachedFile(url);
            // A cache entry whose file does not exist counts as no file, and setPdf receives
            // whether a cached copy is present.
            if (f != null && !f.exists()) {
                f = null;
            }
            if (webViewFragment != null) {
                webViewFragment.setPdf(f != null);
            }
            if (launchExternalIntent) {
                try {
                    Uri uri;
                    if (Build.VERSION.SDK_INT < 23) {
                        uri = Uri.fromFile(f);
                    } else {
                        Context context = PLApplication.getContext();
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", f);
                    }
                    intent.setDataAndType(uri, mimeType);
                    activity.startActivity(intent);
                    activity.finish();
                } catch (Exception e) {
                    PLLog.printStackTrace(e);
                    if (isEPub) {
                        showEPubWarning();
                    } else {
                        openPdfUrlInGoogleDocs();
                    }
                }
            }
        } else if (isEPub) {
            showEPubWarning();
        } else {
            openPdfUrlInGoogleDocs();
        }
    }

    @Override
    protected void onPostExecute(Boolean isPdf) {
        // With external launch, the download path handles display, so only the in-app PDF case
        // loads the web viewer here; EPUB never goes to the Docs viewer from this method.
        if (isPdf
                && !launchExternalIntent
                && !isEPub) {
            openPdfUrlInGoogleDocs();
        }
        // Tells the fragment the page is not a document so it can display it normally.
        if (!isPdf && webViewFragment != null) {
            webViewFragment.setPdf(false);
        }
    }

    private void openPdfUrlInGoogleDocs() {
        if (webViewFragment != null && !loadedInWebView) {
            loadedInWebView = true;
            webViewFragment.loadWebsite(CustomLink.getGoogleDocViewerUrl(url));
        }
    }

}
