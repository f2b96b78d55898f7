/*
 * Activity that shows one image full screen in a zoomable TouchImageView. It takes either a Bitmap
 * parcelable or an image URL from its intent extras, and a passed bitmap wins over the URL. A
 * ViewFlipper shows child 0 while the URL loads, child 1 for the image and child 2 for an error
 * message.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;
import android.widget.ViewFlipper;

public class FullScreenImage extends Activity {

    /**
     * Intent extra keys that callers use to pass the image.
     */
    public static final String BITMAP_KEY = "bitmap",
                                URL_KEY = "url";

    private ViewFlipper flipper;
    private TouchImageView imageView;
    private Bitmap bitmap;
    private TextView emptyTextView;
    private String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_fullscreenimage);

        flipper = (ViewFlipper)findViewById(R.id.flipper);
        imageView = (TouchImageView)findViewById(R.id.image);
        emptyTextView = (TextView)findViewById(android.R.id.empty);

        bitmap = getIntent().getParcelableExtra(BITMAP_KEY);
        url = getIntent().getStringExtra(URL_KEY);

        // Zoom is capped at four times the base scale.
        imageView.setMaxZoom(4f);
        if(bitmap != null){
            imageView.setImageBitmap(bitmap);
            flipper.setDisplayedChild(1);
        } else if (PLUtil.validateString(url)) {
            flipper.setDisplayedChild(0);
            // The loader gets zero width and height. The callback stores the result and flips to
            // the image, or to the error text when loading yields null.
            PLBitmapLoader.getLoader(url, 0, 0).intoImageView(imageView).load(new PLUtil.BitmapLoadedCallback() {
                @Override
                public void bitmapLoaded(String url, Bitmap bitmap) {
                    FullScreenImage.this.bitmap = bitmap;
                    if(FullScreenImage.this.bitmap != null) flipper.setDisplayedChild(1);
                    else {
                        emptyTextView.setText(R.string.error_downloading_resource);
                        flipper.setDisplayedChild(2);
                    }
                }
            });
        }
    }
}
