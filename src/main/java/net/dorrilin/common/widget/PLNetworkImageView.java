/*
 * Shows a placeholder resource or loads an image URL through PLBitmapLoader, optionally cropped to
 * an oval or rounded shape. The shape, border and cache setters only store values, which load
 * reads after cancelling any earlier loader. Those values therefore apply from the next load on.
 * The constructor reads imageUrl and defaultResId from XML and loads straight away, before any
 * setter can run.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.ImageView;

import net.dorrilin.common.PLBitmapLoader;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

public class PLNetworkImageView extends ImageView implements PLUtil.BitmapLoadedCallback {

    private              String                mImageUrl;
    private              int                   mDefaultResID;
    private LruCache<String, Bitmap> mCache;
    private PLBitmapLoader mBitmapLoader;

    /**
     * radius is used only when drawRounded is set; setOval and setRounded each clear the other
     * flag.
     */
    private float  radius = 0;
    private float  aspectRatio;
    private Point  offset;
    private int    borderWidth;
    private int    borderColor;
    private boolean drawOval = false;
    private boolean drawRounded = false;
    private PLBitmapLoader.Gravity gravity;


    public PLNetworkImageView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        aspectRatio = 0;
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PLNetworkImageView);
        try {
            mImageUrl = a.getString(R.styleable.PLNetworkImageView_imageUrl);
            mDefaultResID = a.getResourceId(R.styleable.PLNetworkImageView_defaultResId,0);
        }  finally {
            a.recycle();
        }
        // Loads only when XML gave a URL or placeholder; no cache or shape is set yet, so this
        // uses the plain path.
        if (mImageUrl != null || mDefaultResID != 0) load();
    }

    public void setRadius(float radius){  this.radius = radius; }

    public void setOval(float aspectRatio, Point offset, PLBitmapLoader.Gravity gravity){
        this.aspectRatio = aspectRatio;
        this.offset     = offset;
        this.gravity    = gravity;
        this.drawOval   = true;
        this.drawRounded= false;
    }

    public void setRounded(float radius, float aspectRatio, Point offset, PLBitmapLoader.Gravity gravity){
        this.radius     = radius;
        this.aspectRatio= aspectRatio;
        this.offset     = offset;
        this.gravity    = gravity;
        this.drawOval   = false;
        this.drawRounded= true;
    }

    public void setBorder(int width, int color){
        this.borderWidth = width;
        this.borderColor = color;
    }

    public PLNetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PLNetworkImageView(Context context) {
        this(context, null);
    }

    private void load() {
        // Only the latest loader is kept; the previous one is cancelled first.
        if (mBitmapLoader != null)
            mBitmapLoader.cancel();

        // With no URL the placeholder is set directly.
        if (mImageUrl == null)
            setImageResource(mDefaultResID);
        else {
            if(drawOval){
                // Only the oval path applies the border from setBorder.
                mBitmapLoader = PLBitmapLoader.getLoader(mImageUrl, 0, 0)
                        .intoImageView(this)
                        .withCallback(this)
                        .withPlaceholderID(mDefaultResID)
                        .withCache(mCache)
                        .withBorder(borderWidth, borderColor)
                        .loadOval(aspectRatio, offset, gravity);
            }
            else if (drawRounded){
                mBitmapLoader = PLBitmapLoader.getLoader(mImageUrl, 0, 0)
                        .intoImageView(this)
                        .withCallback(this)
                        .withPlaceholderID(mDefaultResID)
                        .withCache(mCache)
                        .loadRounded(radius, aspectRatio, offset, gravity);
            }else {
                mBitmapLoader = PLBitmapLoader.getLoader(mImageUrl, 0, 0)
                        .intoImageView(this)
                        .withCallback(this)
                        .withPlaceholderID(mDefaultResID)
                        .withCache(mCache)
                        .load();
            }
        }
    }

    /**
     * Nothing extra happens when a bitmap arrives; the loader was given this view through
     * intoImageView.
     */
    @Override
    public void bitmapLoaded(String tag, final Bitmap bitmap) {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels an in-flight load once the view leaves the window.
        if (mBitmapLoader != null) mBitmapLoader.cancel();
    }

    public void setCache(LruCache<String, Bitmap> cache) {
        // Affects only loads started after this call.
        mCache = cache;
    }

    // Set the placeholder resource, shown right away while no image URL is set
    public void setDefaultImageResId(int resId) {
        if (resId != mDefaultResID) {
            mDefaultResID = resId;
            // When a URL is set, the new placeholder reaches the loader only on the next load.
            if (mImageUrl == null) setImageResource(mDefaultResID);

        }
    }


    public void setImageUrl(String url) {
        // A null URL always reloads, showing the placeholder; an equal non-null URL is ignored, so
        // applying new shape settings needs overwriteImageUrl.
        if (url == null) {
            mImageUrl = null;
            load();
        }
        else if (!url.equals(mImageUrl)) {
            mImageUrl = url;
            load();
        }
    }

    /**
     * Reloads even for the same URL, applying any newly set shape, border or cache.
     */
    public void overwriteImageUrl(String url){
        mImageUrl = url;
        load();
    }





}
