/*
 * Memory cache of decoded bitmaps, keyed by string and sized in bytes, with two ways to fill it:
 * load blocks the calling thread, while loadBitmap does the work in a pooled background task and
 * reports through a callback. Both look in memory first, then in the on-disk cached file for the
 * URL, then download, decoding to the requested size. cacheKey builds the string keys other
 * loaders use with this cache.
 */
package net.dorrilin.common;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.LruCache;

import java.io.File;
import java.security.InvalidParameterException;

import net.dorrilin.common.util.NetworkUtil;

public class PLBitmapCache extends LruCache<String,Bitmap> {

	private static final int DEFAULT_MAX_BYTES = 20 * 1048576;
	public static final int ONE_MEBIBYTE = 1048576;
	private int imgWidth = -1;
	private int imgHeight = -1;

	public PLBitmapCache(int maxSize) {
		super(maxSize);
	}

	public PLBitmapCache(int maxSize, int width, int height) {
		super(maxSize);
		this.imgWidth = width;
		this.imgHeight = height;
	}

	/**
	 * Decodes at the size given to the constructor, -1 when unset; a failed decode returns null
	 * and leaves the cache unchanged.
	 */
	public Bitmap load(String url) throws Exception {
		Bitmap bmp = get(url);
		if (bmp == null) {
			File cache = PLUtil.getCachedFile(url);
			if (cache != null && cache.exists() && cache.length() > 0)
				bmp = PLUtil.decodeFile(cache, imgWidth, imgHeight);
			else
				bmp = PLUtil.decodeFile(NetworkUtil.download(url), imgWidth, imgHeight);
			if (bmp != null) put(url, bmp);
		}
		return bmp;
	}
	/**
	 * Counts bytes, so maxSize is a byte budget; e.g. a 100×100 ARGB_8888 bitmap on the pre-19
	 * path is 400 row bytes × 100 = 40,000.
	 */
	@Override protected int sizeOf(String key, Bitmap bitmap) {
		if (bitmap == null) return 1;
		if (Build.VERSION.SDK_INT >= 19)
			return bitmap.getAllocationByteCount();
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	public static LruCache<String,Bitmap> buildCache() {
		return buildCache(DEFAULT_MAX_BYTES, -1, -1);
	}
	public static LruCache<String,Bitmap> buildCache(int maxBytes, int width, int height) {
		return new PLBitmapCache(maxBytes, width, height);
	}

	/**
	 * Gives "url-file-w-h" when both names are set, "file-w-h" or "url-w-h" when only one is, and
	 * throws when both are null; e.g. ("u", "f", 10, 20) gives "u-f-10-20".
	 */
	public static String cacheKey(String imageURL, String filename, int width, int height) {
		if (imageURL != null && filename != null)
			return String.format("%1$s-%2$s-%3$s-%4$s", imageURL, filename, width, height);
		else if (imageURL == null && filename != null) imageURL = filename;
		else if (imageURL == null || filename != null) throw new InvalidParameterException("Either URL or filename must not be null");
		return String.format("%1$s-%2$s-%3$s", imageURL, width, height);
	}
	public static String cacheKey(String url, int width, int height) {
		return String.format("%1$s-%2$s-%3$s", url, width, height);
	}
	
	public static void loadBitmap(final String url, final int width, final int height, final LruCache<String, Bitmap> cache, final PLUtil.BitmapLoadedCallback callback) {
		
		// The memory lookup uses the bare url as key, not a cacheKey string; a hit calls back at
		// once on the caller's thread.
		Bitmap bitmap = cache != null ? cache.get(url) : null;
		if (bitmap == null) {
			PLUtil.executePooledAsyncTask(new AsyncTask<Void,Void,Bitmap>() {
				@Override protected Bitmap doInBackground(Void... params) {
					File cachedImageFile = PLUtil.getCachedFile(url);
					if (cachedImageFile != null && cachedImageFile.exists() && cachedImageFile.length() > 0) {
						return PLUtil.decodeFile(cachedImageFile, width, height);
					} else {
						File f = NetworkUtil.download(url);
						return f != null ? PLUtil.decodeFile(f, width, height) : null;
					}
				}
				@Override protected void onPostExecute(Bitmap bitmap) {

					if (bitmap == null)
						PLLog.error("Image load failed for url: " + url);
					else if (cache != null)
						cache.put(url, bitmap);

					// Runs on the UI thread; the callback also receives null when loading failed,
					// and it must be non-null.
					callback.bitmapLoaded(url, bitmap);
				}
			});
		} else {
			callback.bitmapLoaded(url, bitmap);
		}
	}
}
