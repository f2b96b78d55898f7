/*
 * Fluent image loader: setters record the target view, cache, activity, callback and optional
 * shape, then load fetches the bitmap and finish shows it. load tries, in order, the memory cache
 * under a key built from URL, filename and size, then the on-disk file named by the filename, and
 * finally a shared download task kept in PLUtil.loadBitmapTasks, so loaders asking for the same
 * key attach to one download. finish stores the raw bitmap in the cache, crops and masks it into
 * an oval or rounded shape if asked, sets it on the image view or falls back to the placeholder,
 * and then notifies the activity and callback.
 */
package net.dorrilin.common;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;

@SuppressWarnings({ "UnusedReturnValue", "unused" })
public class PLBitmapLoader {
	private final String imageFilename;
	private final String imageUrl;
	private final int width, height;
	// Crop shift in pixels; must be set, as loadRounded and loadOval do, before an oval or rounded
	// load, because doTransformation reads it.
	private Point offset;
	private ImageView imageView;
	private ImageButton imageButton;
	private boolean resizeImageView;
	// Set by cancel; it stops finish from touching the view or notifying, but not the load itself
	// or the caching.
	private boolean cancelled;
	private boolean decodeInBackground = true;
	private boolean resizeDefaultImageView;
	private int placeholderResID = android.R.color.transparent;
	private float radius = 0;
	private int borderWidth = 0;
	private int halfBorderWidth = 0;
	private int borderColor = Color.BLACK;
	// Width-to-height ratio of the crop made by doTransformation.
	private float aspectRatio;
	private Gravity gravity;
	private boolean drawRounded = false;
	private boolean drawOval = false;
	private PLActivity activity;
	private PLUtil.BitmapLoadedCallback callback;
	private LruCache<String, Bitmap> cache;

	public enum Gravity {
		TOPLEFT,
		TOPCENTER,
		CENTER
	}
	public PLBitmapLoader(String url, int width, int height) {
		this.imageUrl = url;
		this.width = width;
		this.height = height;
		// The filename is the last path segment, e.g. "a/b/c.png" gives "c.png"; a null URL gives
		// an empty name.
		imageFilename = url != null ? url.substring(url.lastIndexOf("/") + 1) : "";
	}
	public PLBitmapLoader(String url, String filename, int width, int height) {
		this.imageUrl = url;
		this.width = width;
		this.height = height;
		this.imageFilename = filename;
	}
	public void cancel() {
		cancelled = true;
	}
	// Crops bmp to the aspectRatio width-to-height ratio, keeping either the full width or the
	// full height, whichever fits. E.g. 200×100 with ratio 1: width/ratio = 200 exceeds height
	// 100, so the crop is 100×100; CENTER places it at x = 50, y = 0, TOPLEFT at 0, 0. Gravity and
	// offset must be non-null.
	private Bitmap doTransformation(Bitmap bmp) {
		float width = bmp.getWidth();
		float height = bmp.getHeight();
		float newHeight = height * aspectRatio;
		float newWidth = width / aspectRatio;
		int scaledWidth, scaledHeight;
		if (newWidth <= height) {
			scaledWidth = (int)width;
			scaledHeight = (int)newWidth;
		} else {
			scaledWidth = (int)newHeight;
			scaledHeight = (int)height;
		}
		int x = 0, y = 0;
		switch(gravity) {
			case CENTER: x = (int)(width - scaledWidth)/2; y = (int)(height - scaledHeight)/2; break;
			case TOPCENTER: x = (int)(width - scaledWidth)/2; y = 0; break;
			default: break;
		}
		// the offset is only applied when the crop still fits inside the bitmap
		if (offset.x + x + scaledWidth < width) x += offset.x;
		if (offset.y + y + scaledHeight < height) y += offset.y;
		return Bitmap.createBitmap(bmp, x, y, scaledWidth, scaledHeight);
	}
	private void finish(Bitmap bitmap, boolean fromLoadTask) {

		final String cacheKey = PLBitmapCache.cacheKey( this.imageUrl, this.imageFilename, this.width, this.height );
		
		// The undecorated bitmap is cached, before any shape is applied and even when cancelled,
		// so a later memory hit is shaped again here.
		if (this.cache != null && bitmap != null)
			this.cache.put( cacheKey, bitmap);

		if (cancelled) return;
		if (this.imageView != null) {
			if (bitmap != null) {
				if (this.drawOval) {
					// Oval: the crop fills an oval through a clamping shader, then a stroke of
					// borderWidth is drawn on an oval inset by half that width, so the whole
					// stroke lies inside the bitmap.
					Bitmap edited = doTransformation(bitmap);
					final Bitmap finished = Bitmap.createBitmap(edited.getWidth(), edited.getHeight(), Bitmap.Config.ARGB_8888);
					
					final BitmapShader shader = new BitmapShader (edited, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
					final Paint paint = new Paint();
					paint.setAntiAlias(true);
					paint.setShader(shader);
					
					final Canvas canvas = new Canvas(finished);
					float halfBorderWidthF = PLBitmapLoader.this.halfBorderWidth;
					float editedWidthF = edited.getWidth();
					float editedHeightF = edited.getHeight();
					RectF rect = new RectF(0,0, editedWidthF, editedHeightF);
					RectF interiorRect = new RectF(0 + halfBorderWidthF, 0 + halfBorderWidthF, editedWidthF - halfBorderWidthF, editedHeightF - halfBorderWidthF);
					canvas.drawOval(rect, paint);
					paint.setShader(null);
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(Color.WHITE);
					paint.setStrokeWidth(borderWidth);
					canvas.drawOval(interiorRect, paint);
					bitmap = finished;
				} else if (this.drawRounded) {
					// Rounded: a rounded-rect mask is drawn first, then SRC_IN keeps the bitmap's
					// pixels only where the mask is, leaving the corners transparent.
					Bitmap edited = doTransformation(bitmap);
					Bitmap finished = Bitmap.createBitmap(edited.getWidth(), edited.getHeight(), Bitmap.Config.ARGB_8888);;
					Canvas canvas = new Canvas(finished);
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					canvas.drawARGB(0, 0, 0, 0);
					paint.setColor(0xff424242);
					Rect rect = new Rect(0, 0, edited.getWidth(), edited.getHeight());
					RectF rectF = new RectF(rect);
					Path path = new Path();
					path.addRoundRect(rectF, new float[]{radius,radius,radius,radius,radius,radius,radius,radius}, Path.Direction.CW);
					canvas.drawPath(path, paint);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					canvas.drawBitmap(edited, rect, rect, paint);
					bitmap = finished;
				} else if (this.radius != 0) {
					Bitmap finished = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(finished);
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					canvas.drawARGB(0, 0, 0, 0);
					paint.setColor(0xff424242);
					Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
					RectF rectF = new RectF(rect);
					Path path = new Path();
					path.addRoundRect(rectF, new float[]{radius,radius,radius,radius,radius,radius,radius,radius}, Path.Direction.CW);
					canvas.drawPath(path, paint);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					canvas.drawBitmap(bitmap, rect, rect, paint);
					bitmap = finished;
				}
				this.imageView.setImageBitmap(bitmap);
				if (resizeImageView) {
					int w = bitmap.getWidth();
					int h = bitmap.getHeight();
					Point p = PLUtil.getScreenSize();
					int viewWidth = imageView.getMeasuredWidth();
					if (viewWidth == 0) viewWidth = p.x;
					// Keeps the bitmap's aspect ratio at the view's width, using the screen width
					// before measurement; e.g. a 400×300 bitmap in a 1080-wide view gives
					// ceil(1080/400 × 300) = 810.
					int viewHeight = (int)Math.ceil((float)viewWidth/w * h);
					ViewGroup.LayoutParams params = imageView.getLayoutParams();
					if (params != null) {
						params.height = viewHeight;
						params.width = viewWidth;
						imageView.setLayoutParams(params);
					}
				}
				// FIXME: ImageButton implementation
			} else {
				// A null bitmap, from an unusable URL or a failed load, shows the placeholder,
				// which is transparent by default.
				this.imageView.setImageResource(placeholderResID);
			}
		}
		// Results from the shared download task skip this, since that task is handed the activity
		// when it is created.
		if (activity != null && !fromLoadTask)
			activity.bitmapLoaded(cacheKey);
		// The callback gets the final, possibly shaped, bitmap, or null.
		if ( callback != null )
			this.callback.bitmapLoaded( this.imageUrl, bitmap );
	}
	public PLBitmapLoader intoImageButton(ImageButton imageButton) {
		this.imageButton = imageButton;
		return this;
	}
	public PLBitmapLoader intoImageView(ImageView imageView) {
		return intoImageView(imageView, false);
	}
	public PLBitmapLoader intoImageView(ImageView imageView, boolean resizeToFit) {
		this.imageView = imageView;
		this.resizeImageView = resizeToFit;
		return this;
	}
	public PLBitmapLoader load(PLUtil.BitmapLoadedCallback callback) {
		return withCallback(callback).load();
	}
	public PLBitmapLoader loadRounded(float radius, float aspectRatio, Point offset, Gravity gravity) {
		this.drawRounded = true;
		this.drawOval = false;
		this.radius = radius;
		this.aspectRatio = aspectRatio;
		this.offset = offset;
		this.gravity = gravity;
		return load();
	}
	public PLBitmapLoader loadOval(float aspectRatio, Point offset, Gravity gravity) {
		this.drawRounded = false;
		this.drawOval = true;
		this.aspectRatio = aspectRatio;
		this.offset = offset;
		this.gravity = gravity;
		return load();
	}
	public PLBitmapLoader load() {
		final String cacheKey = PLBitmapCache.cacheKey(this.imageUrl, this.imageFilename, this.width, this.height);
		PLLog.debug("imageFilename", imageFilename);
		PLLog.debug("imageUrl", imageUrl);
		// An unusable URL ends the load at once, with the placeholder shown and a null passed to
		// the callback.
		if (!PLUtil.validateString(imageUrl)) {
			finish(null, false);
			return this;
		}
		Bitmap bitmap = this.cache != null ? this.cache.get(cacheKey) : null;
		if (bitmap != null) {
			finish(bitmap, false);
			return this;
		}
		// check the file cache
		final File image = PLUtil.getCachedFile(this.imageFilename);
		if (image != null && image.exists() && image.length() > 0) {
			// Background decoding needs the activity to post the result to the UI thread; without
			// one, decoding runs on the caller's thread.
			if (decodeInBackground && activity != null) {
				if (imageView != null)
					imageView.setImageBitmap(null);
				PLUtil.execute(new Runnable() {
					@Override public void run() {
						// E.g. for 400×300 this tries 400×300, 200×150 and 100×75; if all three
						// run out of memory, finish is never called.
						double[] scales = new double[] { 1, .5, .25 };
						// retry at smaller scales when decoding runs out of memory
						for (int i = 0; i<scales.length; i++) {
							try {
								final double scale = scales[i];
								final Bitmap bmp = PLUtil.decodeFile(image, (int) (width * scale), (int) (height * scale));
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										finish(bmp, false);
									}
								});
								break;
							} catch (OutOfMemoryError e) {
								// try the next smaller scale
							}
						}
					}
				});
			} else {
				bitmap = PLUtil.decodeFile(image, width, height);
				finish(bitmap, false);
			}
		} else {
			if (this.imageView != null)
				this.imageView.setImageResource(placeholderResID);
			PLUtil.LoadBitmapTask task = PLUtil.loadBitmapTasks.get(cacheKey);
			PLUtil.BitmapLoadedCallback localCallback = new PLUtil.BitmapLoadedCallback() {
				@Override
				public void bitmapLoaded(String urlString, Bitmap bmp) {
					// Only a result for this loader's own URL is accepted.
					if (PLBitmapLoader.this.imageUrl.equals(urlString)) {
						finish(bmp, true);
					}
				}
			};
			// A finished task is not reused, so a new download starts.
			if (task != null && task.getStatus() == AsyncTask.Status.FINISHED) {
				PLUtil.loadBitmapTasks.remove(task);
				task = null;
			}
			if (task == null) {
				task = new PLUtil.LoadBitmapTask(
                        imageUrl,
                        cacheKey,
                        width,
                        height,
                        localCallback,
                        activity
                );
				// Registering under cacheKey lets later loaders for the same key join through
				// addCallback instead of downloading again.
				PLUtil.loadBitmapTasks.put(cacheKey, task);
				PLUtil.executePooledAsyncTask(task);
			} else {
				task.addCallback(localCallback);
			}
		}
		return this;
	}
	public PLBitmapLoader resizeToFitImage(boolean resizeToFit) {
		resizeImageView = resizeToFit;
		return this;
	}
	public PLBitmapLoader resizeToFitDefaultImage(boolean resizeToFit) {
		resizeDefaultImageView = resizeToFit;
		return this;
	}
	public PLBitmapLoader withAspectRatio(float ratio) {
		this.aspectRatio = ratio;
		return this;
	}
	public PLBitmapLoader withActivity(PLActivity activity) {
		this.activity = activity;
		return this;
	}
	public PLBitmapLoader withCache(LruCache<String,Bitmap> cache) {
		this.cache = cache;
		return this;
	}

	/**
	 * only used when drawing oval
	 * @param width - in pixels
	 * @param color - in 0xAARRGGBB format
	 * @return this
	 */
	public PLBitmapLoader withBorder(int width, int color) {
		this.borderWidth = width;
        // Integer half, e.g. 5 gives 2, used to inset the oval border.
        this.halfBorderWidth = width/2;
		this.borderColor = color;
		return this;
	}
	public PLBitmapLoader withCallback(PLUtil.BitmapLoadedCallback callback) {
		this.callback = callback;
		return this;
	}
	public PLBitmapLoader withDecodeInBackground(boolean shouldDecodeInBackground) {
		decodeInBackground = shouldDecodeInBackground;
		return this;
	}
	public PLBitmapLoader withPlaceholderID(int resID) {
		placeholderResID = resID;
		return this;
	}
	public static PLBitmapLoader getLoader(String URL, int width, int height) {
		return new PLBitmapLoader(URL, width, height);
	}
	public static PLBitmapLoader getLoader(String URL, String filename, int width, int height) {
		return new PLBitmapLoader(URL, filename, width, height);
	}
}
