/*
 * Callbacks that DownloadUrlAsyncTask sends for completion with a success flag, for cancellation
 * and for byte progress.
 */
package net.dorrilin.common;

public interface DownloadUrlAsyncTaskListener {
    public void onDownloadUrlComplete(String url, boolean success);
    public void onDownloadUrlCancelled(String url);
    public void onDownloadUrlProgress(String url, Long progress, Long total);
}
