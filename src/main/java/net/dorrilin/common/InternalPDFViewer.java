/*
 * Downloads a PDF from the "url" intent extra and shows it in a PDFView. The download runs on a
 * dedicated HandlerThread. Files are kept in a static two-entry LRU cache keyed by URL, so the
 * cache is shared by every instance. On success the background task sends the file to a handler on
 * the main thread, which rebuilds the PDF view, loads the file and hides the loading overlay. On
 * failure it hides the overlay and shows a toast. load() depends on both handlers that onCreate
 * builds.
 */
package net.dorrilin.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.File;
import java.net.URL;

import net.dorrilin.common.util.ToastUtil;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.network.DownloadRequestBuilder;

public class InternalPDFViewer extends PLActivity {
    View overlayView;
    PDFView pdfView;
    String mAddress;
    boolean downloadComplete = false;

    View mainView;

    private Handler downloadHandler = null;
    private HandlerThread downloadThread = null;
    private Handler downloadCompleteHandler = null;

    static final int PDF_CACHE_SIZE = 2;
    /**
     * LruCache's default sizeOf counts each entry as 1, so at most two files stay cached.
     * Reopening one of the last two URLs skips the download.
     */
    static LruCache<String, File> fileCache = new LruCache<String, File>(PDF_CACHE_SIZE);

    private Runnable downloadTask = new Runnable() {
        @Override
        public void run() {
            try {
                // The lock on the shared cache serializes lookups and downloads across viewer
                // instances, since each instance has its own download thread.
                synchronized (fileCache) {
                    File pdfFile = fileCache.get(mAddress);
                    if(pdfFile == null) {
                        URL url = new URL(mAddress);
                        VolleyFuture<File> future = new VolleyFuture<>();
                        // get() blocks this download thread until the request delivers the file.
                        // Any failure is handled by the catch below.
                        pdfFile = DownloadRequestBuilder.with(PLUtil.HttpMethod.GET, url, future).buildAndAdd().get();
                        fileCache.put(mAddress, pdfFile);
                    }
                    Message msg = new Message();
                    msg.obj = pdfFile;
                    downloadCompleteHandler.sendMessage(msg);
                    downloadComplete = true;
                }
            } catch (Exception e) {
                PLLog.debug("Error : " + e.toString());
                // Set here too so the polling task stops after a failure.
                downloadComplete = true;
                // The overlay and toast are touched through the main-thread handler because this
                // code runs on the download thread.
                downloadCompleteHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        overlayView.setVisibility(View.GONE);
                        ToastUtil.showToast(InternalPDFViewer.this, R.string.error_downloading_resource);
                    }
                });
            }
        }
    };

    private Runnable downloadCompleteTask = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself every 10 ms on the main thread until either path sets
            // downloadComplete. It does no other work.
            if (!downloadComplete) {
                downloadCompleteHandler.postDelayed(this, 10);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.internal_pdf_view);

        mainView = findViewById(R.id.mainView);
        overlayView = findViewById(R.id.loading_overlay);
        pdfView = findViewById(R.id.pdfView);
        final Context context = getApplicationContext();

        setTitle(getIntent().getStringExtra("title"));

        mAddress = getIntent().getStringExtra("url");

        downloadThread = new HandlerThread("DownloadThread");
        downloadThread.start();
        downloadHandler = new Handler(downloadThread.getLooper());
        // Created on the main thread without a looper argument, so handleMessage runs on the UI
        // thread.
        downloadCompleteHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A fresh pdfView is created for every loaded file.
                reinitPdfView();

                File pdfFile = (File) msg.obj;
                pdfView.fromFile(pdfFile)
                        .enableAnnotationRendering(true)
                        .scrollHandle(new DefaultScrollHandle(context))
                        .enableDoubletap(true)
                        .enableSwipe(true)
                        .load();
                overlayView.setVisibility(View.GONE);
                downloadComplete = true;
            }
        };

        load();
    }

    /**
     * Assumes mainView is a ViewGroup holding pdfView. It swaps in a new full-size PDFView in the
     * same parent.
     */
    private void reinitPdfView() {
        ViewGroup parentLayout = (ViewGroup) mainView;
        parentLayout.removeView(pdfView);
        pdfView = null;
        pdfView = new PDFView(getApplicationContext(), null);
        pdfView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        parentLayout.addView(pdfView);
    }

    public void load() {
        if(overlayView != null) {
            overlayView.setVisibility(View.VISIBLE);
        }
        downloadComplete = false;
        // Putting the task at the front makes a new load run before anything else queued on the
        // download thread.
        downloadHandler.postAtFrontOfQueue(downloadTask);
        downloadCompleteHandler.post(downloadCompleteTask);
    }

    @Override
    public void onDestroy() {
        if (downloadThread != null) {
            // Dropping pending posts and messages stops UI work after destroy. quit() ends the
            // looper, but a download already running still finishes.
            downloadCompleteHandler.removeCallbacksAndMessages(null);
            downloadThread.quit();
        }
        super.onDestroy();
    }
}
