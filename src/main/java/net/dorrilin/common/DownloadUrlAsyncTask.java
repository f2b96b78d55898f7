/*
 * Downloads a URL over HTTP in the background into the cache file from PLUtil.getCachedFile. It
 * can show a horizontal progress dialog and reports progress, completion and cancellation to a
 * listener. onPreExecute builds the dialog on the UI thread, and doInBackground streams the body
 * to the file, throttling progress through checkProgress. Then onPostExecute or onCancelled
 * dismisses the dialog, deletes the file when deleteFileIfFailed allows, and notifies the
 * listener. If the cached file already exists, the task reports success without a request.
 */
package net.dorrilin.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadUrlAsyncTask extends AsyncTask<Void, Long, Boolean> {
    /**
     * 56 KB, used both as the buffered stream's size and as the size of each read chunk.
     */
    private static final int BUFFER_SIZE = 1024 * 56;
    /**
     * The fraction of the content length (0.5%) that must arrive beyond the last report before
     * another progress update is published.
     */
    private static final float PROGRESS_REPORT_THRESHOLD = 0.005f;
    /**
     * Divisor that turns byte counts into kilobytes so they fit the dialog's int max and progress.
     */
    private static final float PROGRESS_MODIFIER = 1024f;

    public final String url;
    protected Context displayContext;
    protected DownloadUrlAsyncTaskListener listener;
    protected boolean showProgressDialog,
            progressDialogCancellable,
            progressDialogIndeterminate,
            deleteFileIfFailed;
    protected ProgressDialog progressDialog;

    /**
     * Holds the byte count at the last published update. progressThresholdBytes is computed from
     * the content length on the first check and recomputed only while it is still 0.
     */
    protected long lastProgressReportBytes = 0;
    private long progressThresholdBytes = 0;

    public DownloadUrlAsyncTask(String url, Context displayContext, DownloadUrlAsyncTaskListener listener, boolean show_progress_dialog, boolean cancelable_progress_dialog){
        this.url = url;
        this.displayContext = displayContext;
        this.listener = listener;
        showProgressDialog = show_progress_dialog;
        progressDialogCancellable = cancelable_progress_dialog;
        // By default the dialog is determinate, and a failed or cancelled download removes its
        // file.
        progressDialogIndeterminate = false;
        deleteFileIfFailed = true;
    }

    /**
     * Affects a dialog that is already shown as well as one built later in onPreExecute.
     */
    public final void setProgressDialogIndeterminate(boolean progressDialogIndeterminate) {
        this.progressDialogIndeterminate = progressDialogIndeterminate;
        if(progressDialog != null)
            progressDialog.setIndeterminate(progressDialogIndeterminate);
    }

    public final void setDeleteFileIfFailed(boolean deleteFileIfFailed) { this.deleteFileIfFailed = deleteFileIfFailed; }

    public final ProgressDialog getProgressDialog(){
        return progressDialog;
    }

    @Override
    protected void onPreExecute() {
        if(showProgressDialog){
            progressDialog = new ProgressDialog(displayContext);
            progressDialog.setTitle(displayContext.getString(R.string.Downloading));
            progressDialog.setCancelable(progressDialogCancellable);
            progressDialog.setIndeterminate(progressDialogIndeterminate);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The Cancel button only cancels the dialog. The cancel listener below then cancels
            // the task with interruption, which also covers a back-press when the dialog is
            // cancellable.
            if(progressDialogCancellable)
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, displayContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        progressDialog.cancel();
                    }

                });
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    cancel(true);
                }
            });
            progressDialog.show();
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        Long progress = values[0],
                total = values[1];

        if(progressDialog != null){
            // Example: a total of 2,048,000 bytes gives a max of 2000, and 512,000 bytes shows
            // progress 500.
            progressDialog.setMax((int)(total/PROGRESS_MODIFIER));
            progressDialog.setProgress((int)(progress/PROGRESS_MODIFIER));
        }

        if(listener != null)
            listener.onDownloadUrlProgress(url, progress, total);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // An existing cached file counts as success without any request.
        File file = PLUtil.getCachedFile(url);
        if(file != null && file.exists())
            return true;

        FileOutputStream fos = null;
        try {
            URL url = new URL(this.url);

            HttpGet request = new HttpGet(url.toURI());
            // The auth token is sent in an AUTH_TOKEN header.
            request.setHeader("AUTH_TOKEN", PLUtil.getAuthToken());
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(request);

            // A 404 ends the task as a plain failure. Any other non-200 code is thrown into the
            // catch below, which logs it and also returns false.
            if(response.getStatusLine().getStatusCode() != 200){
                if(response.getStatusLine().getStatusCode() == 404)
                    return false;
                throw new HttpException("HTTP Status Code " + response.getStatusLine().getStatusCode() + " received when trying to download url.");
            }
            HttpEntity entity = response.getEntity();
            if(entity != null){
                // getContentLength gives -1 when the length is unknown. The threshold then stays
                // 0, so every chunk that adds bytes is reported.
                long length = entity.getContentLength();
                long total = 0;
                int inputRead = 0;
                BufferedInputStream is = new BufferedInputStream(entity.getContent(), BUFFER_SIZE);

                fos = new FileOutputStream(file);
                byte[] buffer = new byte[BUFFER_SIZE];
                // The first pass writes an empty chunk. Each later pass adds the bytes just read,
                // reports progress, checks for cancellation, writes them and reads again, until
                // read returns -1.
                while(inputRead != -1){
                    total += inputRead;
                    checkProgress(total, length);

                    // Returning here means onCancelled runs instead of onPostExecute.
                    if(isCancelled())
                        return false;

                    fos.write(buffer, 0, inputRead);
                    inputRead = is.read(buffer, 0, BUFFER_SIZE);
                }
            }

            return true;
        } catch(Exception e){
            PLLog.printStackTrace(e);
        } finally {
            // Closing the stream is best effort, and any close error is swallowed.
            try{
                if(fos != null)
                    fos.close();
            } catch(Exception e){
            }
        }

        return false;
    }

    @Override
    protected void onCancelled() {
        // Runs on the UI thread after a cancel. It deletes the partial file when allowed.
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        if(deleteFileIfFailed)
            deleteFile();
        if(listener != null)
            listener.onDownloadUrlCancelled(url);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // Only a false result deletes the file, so a successful or previously cached file is kept.
        if(!aBoolean && deleteFileIfFailed)
            deleteFile();

        if(listener != null)
            listener.onDownloadUrlComplete(url, aBoolean);
    }

    private void deleteFile(){
        File file = PLUtil.getCachedFile(url);
        if(file != null && file.exists())
            file.delete();
    }

    /**
     * Example: with a total of 1,000,000 bytes the threshold is 5,000, so an update is published
     * only once progress exceeds the last report by more than 5,000. publishProgress hands the
     * pair to onProgressUpdate on the UI thread.
     */
    private void checkProgress(Long progress, Long total){
        if(progressThresholdBytes == 0){
            progressThresholdBytes = (int)(PROGRESS_REPORT_THRESHOLD * total);
        }
        if(progress > lastProgressReportBytes + progressThresholdBytes){
            lastProgressReportBytes = progress;
            publishProgress(progress, total);
        }
    }
}
