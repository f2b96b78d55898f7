/*
 * Shows a PDF downloaded from a URL inside a fragment, caching the downloaded file in a two-entry
 * cache shared by all instances. load() shows the loading overlay and queues a download task on a
 * private background thread. That task sends the file to a handler on the main thread. The handler
 * swaps in a fresh PDFView, opens the file at the last viewed page and hides the overlay. Failures
 * hide the overlay and show an error toast, and onDestroy stops both handlers' work.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.File;
import java.net.URL;

import net.dorrilin.common.util.ToastUtil;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.network.DownloadRequestBuilder;

public class PDFViewFragment extends Fragment implements OnPageChangeListener, OnLoadCompleteListener
{
    /**
     * Serves both as the download URL and as the key into fileCache.
     */
    public String mAddress;
    public boolean mShowRefresh = false;
    PDFView pdfView;
    View overlayView;
    View mainView;
    /**
     * Zero-based page index, updated by onPageChanged and passed as defaultPage, so a reload
     * reopens the page last viewed.
     */
    private Integer pageNumber = 0;
    /**
     * Static, so instances share it; LruCache with default sizing counts each entry as one, so at
     * most two files stay cached.
     */
    static LruCache<String, File> fileCache = new LruCache<>(2);
    /**
     * Written from both the download thread and the main thread; reset to false by each load().
     */
    boolean downloadComplete = false;
    private Handler downloadHandler = null;
    private HandlerThread downloadThread = null;
    private Handler downloadCompleteHandler = null;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null)
        {
            mAddress = args.getString("address");
            // Defaults to true when arguments exist, but stays false when the fragment has no
            // arguments.
            mShowRefresh = args.getBoolean("refresh", true);
        }
        downloadThread = new HandlerThread("DownloadThread");
        downloadThread.start();
        downloadHandler = new Handler(downloadThread.getLooper());
        // Created in onCreate on the main thread, so this handler runs on the main looper and may
        // touch views; msg.obj carries the downloaded File.
        this.downloadCompleteHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                FragmentActivity fa = PDFViewFragment.this.getActivity();
                if (fa != null)
                {
                    // A new PDFView replaces the old one before each load, so a reload starts from
                    // a fresh view.
                    PDFViewFragment.this.reinitPdfView(fa);
                    File file = (File) msg.obj;
                    pdfView.fromFile(file)
                            .defaultPage(pageNumber)
                            .onPageChange(PDFViewFragment.this)
                            .enableAnnotationRendering(true)
                            .onLoad(PDFViewFragment.this)
                            .scrollHandle(new DefaultScrollHandle(PDFViewFragment.this.getActivity()))
                            .enableDoubletap(true)
                            .enableSwipe(true)
                            .load();
                    overlayView.setVisibility(View.GONE);
                    downloadComplete = true;
                }
            }
        };
        load();
    }

    /**
     * Needs mainView from onCreateView; removes the current PDFView and adds a new one that fills
     * the parent.
     */
    private void reinitPdfView(Activity activity)
    {
        ViewGroup parent = (ViewGroup) mainView;
        parent.removeView(pdfView);
        pdfView = null;
        pdfView = new PDFView(activity, null);
        pdfView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(pdfView);
    }

    private Runnable downloadTask = new Runnable()
    {
        public void run()
        {
            try
            {
                // Locking the shared cache lets only one instance at a time look up or download,
                // so two fragments asking for the same address do not both fetch it.
                synchronized (fileCache)
                {
                    File file = fileCache.get(mAddress);
                    if (file == null)
                    {
                        URL url = new URL(mAddress);
                        VolleyFuture<File> future = new VolleyFuture<>();
                        file = DownloadRequestBuilder.with(PLUtil.HttpMethod.GET, url, future)
                                .buildAndAdd().get();
                        // Caches only after get() returns; a thrown exception skips the put, so
                        // the next load retries.
                        fileCache.put(mAddress, file);
                    }
                    Message message = new Message();
                    message.obj = file;
                    // Hands the file to the main thread, where the view is rebuilt and loaded.
                    downloadCompleteHandler.sendMessage(message);
                    downloadComplete = true;
                }
            }
            catch (Exception e)
            {
                PLLog.debug("Error : " + e.toString());
                downloadComplete = true;
                // Views are touched only on the main thread, so the overlay and toast work is
                // posted there.
                downloadCompleteHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        FragmentActivity fa = PDFViewFragment.this.getActivity();
                        if (fa != null)
                        {
                            overlayView.setVisibility(View.GONE);
                            ToastUtil.showToast(fa, R.string.error_downloading_resource);
                        }
                    }
                });
            }
        }
    };
    /**
     * Reposts itself every 10 ms on the main thread until downloadComplete becomes true, then
     * stops.
     */
    private Runnable downloadCompleteTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (downloadComplete == false)
            {
                downloadCompleteHandler.postDelayed(this, 10);
            }
        }
    };

    /**
     * When called from onCreate, onCreateView has not yet run, so overlayView is null and is only
     * logged.
     */
    public void load()
    {
        if (overlayView == null)
        {
            PLLog.debug("Overlay is null");
        }
        else
        {
            PLLog.debug("Overlay is not null");
            overlayView.setVisibility(View.VISIBLE);
        }
        downloadComplete = false;

        // Runs this download ahead of anything already queued on the download thread.
        downloadHandler.postAtFrontOfQueue(downloadTask);

        downloadCompleteHandler.post(downloadCompleteTask);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mainView = inflater.inflate(R.layout.pdf_view, container, false);
        overlayView = mainView.findViewById(R.id.loading_overlay);
        return mainView;
    }

    @Override
    public void loadComplete(int nbPages)
    {
    }

    @Override
    public void onPageChanged(int page, int pageCount)
    {
        // Kept so the next load can pass it to defaultPage; the log adds one to show the page
        // number from 1.
        pageNumber = page;
        PLLog.debug(String.format("%s %s / %s", "Test PDF", page + 1, pageCount));
    }

    public void setAddress(String address)
    {
        this.mAddress = address;
    }

    @Override
    public void onDestroy()
    {
        // Drops pending messages and polling callbacks before teardown, then quits the download
        // looper; a task already running still finishes.
        downloadCompleteHandler.removeCallbacksAndMessages(null);
        downloadThread.quit();
        super.onDestroy();
    }
}
