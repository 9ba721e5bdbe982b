/*
 * Shows an image through one Matrix that first fits and centres it, then zooms it with a pinch and
 * pans it with a drag. fit resets the matrix and the zoom whenever the view size or the drawable
 * changes. The scale listener multiplies the matrix around the pinch focus, and onTouchEvent adds
 * translations on top. scale tracks zoom relative to the fitted size and stays between 1 and 4.
 */
package com.syvoria.common;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/** ImageView that fits its image and lets the user zoom it (pinch, 1x to 4x) and pan it (drag). */
public class TouchImageView extends ImageView {

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * lastX and lastY hold the previous event's position, the base for each drag delta.
     */
    private float scale = 1f, lastX, lastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // The factor is clamped so the total stays within 1 to 4. At scale 3.5, a gesture
                // factor of 1.5 gives min(4, 5.25) / 3.5 ≈ 1.143, which lands exactly on 4.
                float f = Math.max(1f, Math.min(4f, scale * d.getScaleFactor())) / scale;
                scale *= f;
                matrix.postScale(f, f, d.getFocusX(), d.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Pans only when zoomed in and not during a pinch. The delta is taken from the previous
        // event's position.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && scale > 1f && !scaleDetector.isInProgress()) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            setImageMatrix(matrix);
        }
        // Updated on every event, ACTION_DOWN included, so a new drag starts from the finger's
        // position instead of jumping.
        lastX = event.getX();
        lastY = event.getY();
        // Always true, so the view keeps receiving the rest of each gesture.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    private void fit() {
        Drawable d = getDrawable();
        // Skipped until the view is laid out and the drawable has a size; the next size change or
        // new drawable calls fit again.
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0)
            return;
        // The smaller ratio fits the whole image. A 2000x1000 image in a 1000x1000 view gives s =
        // 0.5 and a vertical offset of (1000 - 500) / 2 = 250.
        float s = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        matrix.setScale(s, s);
        matrix.postTranslate((getWidth() - s * d.getIntrinsicWidth()) / 2, (getHeight() - s * d.getIntrinsicHeight()) / 2);
        scale = 1f;
        setImageMatrix(matrix);
    }
}
