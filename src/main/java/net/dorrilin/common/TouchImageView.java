/*
 * Shows a drawable through an image matrix that first fits the whole image inside the view, then
 * lets a pinch zoom it and a drag pan it. Zoom is measured against the fit scale, so 1 means
 * fitted and the pinch is clamped between 1 and maxZoom. Every new matrix passes through
 * applyMatrix, which centres an axis where the image is smaller than the view and otherwise keeps
 * the image's edges at or beyond the view's edges. A new drawable or a size change refits the
 * image, which discards any zoom and pan.
 */
package net.dorrilin.common;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image and lets the user zoom it with a pinch (up to the max zoom) and pan it
 */
public class TouchImageView extends ImageView {

    /**
     * A change takes effect on the next pinch; the current zoom is not re-clamped.
     */
    private float maxZoom = 3f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector panDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float zoom = getZoom();
                // For example, a zoom of 2.5 with a scale factor of 1.5 gives 3.75, which is
                // clamped to 3, so the matrix is scaled by 3 / 2.5 = 1.2 about the pinch focus.
                float newZoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                // A copy is made because applyMatrix changes the matrix it is given.
                Matrix matrix = new Matrix(getImageMatrix());
                matrix.postScale(newZoom / zoom, newZoom / zoom, detector.getFocusX(), detector.getFocusY());
                applyMatrix(matrix);
                return true;
            }
        });
        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                Matrix matrix = new Matrix(getImageMatrix());
                // The scroll distance is the previous position minus the current one, so it is
                // negated to make the image follow the finger.
                matrix.postTranslate(-distanceX, -distanceY);
                applyMatrix(matrix);
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed even without a drawable, because the matrix maths below needs one.
        if (getDrawable() == null)
            return true;
        scaleDetector.onTouchEvent(event);
        // Panning is skipped during a pinch so that the focus shift does not also move the image.
        if (!scaleDetector.isInProgress())
            panDetector.onTouchEvent(event);
        return true;
    }

    private float getFitScale() {
        Drawable drawable = getDrawable();
        // For a 1000×500 view and a 2000×2000 image the scale is min(0.5, 0.25) = 0.25.
        return Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
    }

    private float getZoom() {
        float[] values = new float[9];
        getImageMatrix().getValues(values);
        // Only the X scale is read because scaling here is always uniform.
        return values[Matrix.MSCALE_X] / getFitScale();
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        // Before layout the size is 0, so fitting waits for onSizeChanged.
        if (drawable == null || getWidth() == 0 || getHeight() == 0 || drawable.getIntrinsicWidth() <= 0)
            return;

        Matrix matrix = new Matrix();
        matrix.setScale(getFitScale(), getFitScale());
        applyMatrix(matrix);
    }

    /**
     * Keeps the image centred where it is smaller than the view, and its edges at the view's edges elsewhere
     */
    private void applyMatrix(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        float imageWidth = getDrawable().getIntrinsicWidth() * values[Matrix.MSCALE_X];
        float imageHeight = getDrawable().getIntrinsicHeight() * values[Matrix.MSCALE_Y];
        matrix.postTranslate(correction(values[Matrix.MTRANS_X], imageWidth, getWidth()),
                correction(values[Matrix.MTRANS_Y], imageHeight, getHeight()));
        setImageMatrix(matrix);
    }

    private static float correction(float translation, float imageSize, float viewSize) {
        if (imageSize <= viewSize)
            return (viewSize - imageSize) / 2 - translation;
        // For a 1200-wide image in a 1000-wide view, a translation of 30 is clamped to 0 (a
        // correction of -30), and -50 stays as it is (a correction of 0).
        return Math.min(0, Math.max(viewSize - imageSize, translation)) - translation;
    }
}
