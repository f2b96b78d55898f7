/*
 * Lazily creates one RequestQueue from the application context and hands it out through
 * getInstance, so all callers share its threads and cache. getSharedImageLoader builds an
 * ImageLoader over that same queue on its first call, backed by an LruCache from PLBitmapCache,
 * and returns the same loader afterwards. fetchImage queues an ImageRequest here, and download
 * drives a DownloadRequestBuilder with a blocking future.
 */
package net.dorrilin.common.util;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLBitmapCache;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.network.DownloadRequestBuilder;

// Owns the app's one Volley queue; every request is queued here.
public class NetworkUtil
{
    private static NetworkUtil instance;

    private final RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private NetworkUtil()
    {
        requestQueue = Volley.newRequestQueue(PLApplication.getContext());
    }

    public static synchronized NetworkUtil getInstance()
    {
        // Created on first use; the method is synchronized, so two threads cannot build two
        // queues.
        if (instance == null)
            instance = new NetworkUtil();

        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request)
    {
        requestQueue.add(request);
    }

    public static synchronized ImageLoader getSharedImageLoader()
    {
        NetworkUtil util = getInstance();
        // The anonymous ImageCache captures this LruCache, so the cache lives as long as the
        // loader; the keys Volley passes are its own cache keys built from the URL and requested
        // size.
        if (util.imageLoader == null)
        {
            final LruCache<String, Bitmap> cache = PLBitmapCache.buildCache();
            util.imageLoader = new ImageLoader(util.requestQueue, new ImageLoader.ImageCache()
            {
                @Override
                public Bitmap getBitmap(String url)
                {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap)
                {
                    cache.put(url, bitmap);
                }
            });
        }
        return util.imageLoader;
    }

    /**
     * Blocking: downloads the url into its cached file (PLUtil.getCachedFile). Returns null on failure. Not for the main thread.
     */
    public static File download(String url)
    {
        try
        {
            // A malformed URL is caught here, by the URL constructor, before any request is built.
            return DownloadRequestBuilder.with(PLUtil.HttpMethod.GET, new URL(url), new VolleyFuture<File>(), true).buildAndAdd().getOrNull();
        }
        catch (MalformedURLException e)
        {
            PLLog.error("Cannot download malformed url: " + url, e);
            return null;
        }
    }

    public static void fetchImage(String url, RequestFuture<Bitmap> future)
    {
        // Maximum width and height 0 make Volley decode at full size; the future serves as both
        // the success and the error listener, and setRequest lets it cancel the request.
        ImageRequest request = new ImageRequest(url, future, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, future);
        future.setRequest(request);
        getInstance().addToRequestQueue(request);
    }
}
