package app.zenrovia.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that shows its image fitted to the view and lets the user zoom it with a pinch and
 * move the zoomed image with one finger. The image never zooms out below the fitted size and its
 * edges never leave the view while it is larger than the view.
 */
public class TouchImageView extends ImageView {

    /**
     * Largest zoom, relative to the fitted size.
     */
    private static final float MAX_ZOOM = 4f;
    /**
     * The fitted size is the smallest zoom allowed.
     */
    private static final float MIN_ZOOM = 1f;

    /**
     * Maps image pixels to view pixels; a change shows only after setImageMatrix.
     */
    private Matrix matrix;
    private ScaleGestureDetector scaleDetector;
    private final PointF lastTouch = new PointF();
    private boolean dragging = false;

    /**
     * Current zoom relative to the fitted size; 1 means fitted.
     */
    private float zoom = MIN_ZOOM;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrix = new Matrix();
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // MATRIX makes the view use the matrix as given instead of fitting the image itself.
        setScaleType(ScaleType.MATRIX);
        // Returns at once while the view has no size; onSizeChanged fits the image later.
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The ImageView constructor may set an image before this class's fields exist.
        if (matrix != null) {
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any size change, rotation included, refits the image and drops the current zoom.
        fitImage();
    }

    /**
     * Scales the image to fit inside the view, keeping its aspect ratio, centres it and resets the
     * zoom. Does nothing until both the view and the image have a size.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        int viewWidth = getViewWidth();
        int viewHeight = getViewHeight();
        // Some drawables report -1 for their size, and before layout the view reports 0.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();
        // The smaller ratio fits both sides; a 2000x1000 image in a 1000x1000 view gets 0.5 and
        // ends up 500 px tall.
        float scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);

        matrix.reset();
        matrix.setScale(scale, scale);
        // Splits the leftover space evenly; in that example the image moves down 250 px.
        matrix.postTranslate((viewWidth - imageWidth * scale) / 2f, (viewHeight - imageHeight * scale) / 2f);
        // Any refit ends the zoom, so zoom and matrix agree again.
        zoom = MIN_ZOOM;
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so it knows a pinch has started before panning is
        // decided.
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch.set(event.getX(), event.getY());
                dragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning is paused during a pinch, so the two gestures do not fight.
                if (dragging && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    float dx = event.getX() - lastTouch.x;
                    float dy = event.getY() - lastTouch.y;
                    // Moved first, then pulled back, so the image stops at the edges.
                    matrix.postTranslate(dx, dy);
                    keepImageInView();
                    setImageMatrix(matrix);
                }
                // Updated even while panning is paused, so the pan resumes after a pinch without a
                // jump.
                lastTouch.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the screen continues the pan from its own position.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastTouch.set(event.getX(remaining), event.getY(remaining));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }

        // While zoomed in, the parent must not take the gesture away, e.g. to scroll.
        if (getParent() != null) {
            // At fitted size the parent may still take the gesture, e.g. to scroll.
            getParent().requestDisallowInterceptTouchEvent(zoom > MIN_ZOOM);
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Moves the image back so that it is centred along an axis where it is smaller than the view,
     * and has no gap at either edge along an axis where it is larger.
     */
    private void keepImageInView() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // Mapped through the matrix, these bounds are where the image now sits in the view.
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(bounds);
        float dx = correction(bounds.left, bounds.right, getViewWidth());
        float dy = correction(bounds.top, bounds.bottom, getViewHeight());
        // Applied after every move or scale, so the shown matrix never leaves a gap.
        matrix.postTranslate(dx, dy);
    }

    /**
     * The shift along one axis for an image spanning start..end in a view of the given size.
     */
    private static float correction(float start, float end, int viewSize) {
        float imageSize = end - start;
        if (imageSize <= viewSize) {
            // An 800 px image starting at 50 in a 1000 px view moves by 50, to start at 100.
            return (viewSize - imageSize) / 2f - start;
        }
        if (start > 0) {
            // A larger image starting at 30 leaves a gap at the start, so it moves back by 30.
            return -start;
        }
        if (end < viewSize) {
            // A gap at the far end is closed by moving the image forward.
            return viewSize - end;
        }
        return 0;
    }

    private int getViewWidth() {
        // Padding is excluded, so the image is fitted inside the padded area.
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getViewHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (getDrawable() == null) {
                // Returning false makes the detector keep accumulating the factor until an image
                // is set.
                return false;
            }
            // The zoom is clamped first and the factor derived from it, so the image stops at the
            // limits instead of overshooting them.
            float newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
            // At zoom 3.5 a pinch factor of 1.5 would give 5.25; it is held at 4, so the factor
            // becomes 4 / 3.5, about 1.14.
            float factor = newZoom / zoom;
            zoom = newZoom;
            // Scaling about the pinch focus keeps the point between the fingers in place.
            matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            // Zooming out can open gaps at the edges, and they are closed before the matrix is
            // shown.
            keepImageInView();
            setImageMatrix(matrix);
            return true;
        }
    }
}
