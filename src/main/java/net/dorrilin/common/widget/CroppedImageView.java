package net.dorrilin.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that fills itself with its image, cropping what overflows around the crop gravity
 */
public class CroppedImageView extends ImageView {

    public enum CropGravity { Center }

    public CroppedImageView(Context context) {
        this(context, null);
    }

    public CroppedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCropGravity(CropGravity.Center);
    }

    public void setCropGravity(CropGravity gravity) {
        setScaleType(ScaleType.CENTER_CROP);
    }
}
