package com.belbeza.lucid.mobile.app.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView for the image viewer: the image starts fitted to the view, a pinch zooms it, a drag
 * moves the zoomed image and a single tap is reported to the OnImageViewSingleTapListener.
 */
public class ZoomableImageView extends ImageView
{
    private static final float MAX_ZOOM = 4f;

    public interface OnImageViewSingleTapListener
    {
        void onSingleTap();
    }

    private final Matrix mMatrix = new Matrix();
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private OnImageViewSingleTapListener mSingleTapListener;

    // Zoom relative to the fitted image, 1 when fitted.
    private float mZoom = 1f;
    private float mLastX;
    private float mLastY;

    /**
     * ----------------------------
     * Constructor Methods
     * ----------------------------
     */

    public ZoomableImageView(Context context)
    {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setScaleType(ScaleType.MATRIX);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                if (mSingleTapListener != null) {
                    mSingleTapListener.onSingleTap();
                }
                return true;
            }
        });
    }

    public void setSingleTapListener(OnImageViewSingleTapListener listener)
    {
        mSingleTapListener = listener;
    }

    /**
     * ----------------------------
     * Framework Methods Override
     * ----------------------------
     */

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);

        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);

        final int action = event.getActionMasked();

        // A zoomed image keeps the gesture from the parent (the pager), so a drag pans it.
        if (action == MotionEvent.ACTION_DOWN) {
            disallowParentIntercept(mZoom > 1f);
        }
        else if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                && mZoom > 1f && !mScaleDetector.isInProgress()) {
            mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
            applyMatrix();
        }

        // When the first finger lifts, the other one is followed from here on.
        int index = (action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0) ? 1 : 0;
        mLastX = event.getX(index);
        mLastY = event.getY(index);

        return true;
    }

    /**
     * ----------------------------
     * Private Methods
     * ----------------------------
     */

    /**
     * Scales the image to fit the view and centres it.
     */
    private void fitImage()
    {
        // Also skips the call made from the ImageView constructor, before the fields are set.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        mZoom = 1f;
        mMatrix.reset();

        Drawable d = getDrawable();

        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            float scale = Math.min((float) getWidth() / d.getIntrinsicWidth(),
                    (float) getHeight() / d.getIntrinsicHeight());
            mMatrix.setScale(scale, scale);
        }

        applyMatrix();
    }

    /**
     * Keeps the image on screen (centred along a side smaller than the view) and shows it.
     */
    private void applyMatrix()
    {
        Drawable d = getDrawable();

        if (d != null) {
            RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            mMatrix.mapRect(rect);
            mMatrix.postTranslate(getOffset(rect.left, rect.right, getWidth()),
                    getOffset(rect.top, rect.bottom, getHeight()));
        }

        setImageMatrix(mMatrix);
    }

    private void disallowParentIntercept(boolean disallow)
    {
        ViewParent parent = getParent();

        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    private static float getOffset(float start, float end, int size)
    {
        float offset = 0;

        if (end - start < size) {
            offset = (size - start - end) / 2;
        }
        else if (start > 0) {
            offset = -start;
        }
        else if (end < size) {
            offset = size - end;
        }

        return offset;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            disallowParentIntercept(true);
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * detector.getScaleFactor()));
            float factor = zoom / mZoom;

            mZoom = zoom;
            mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            applyMatrix();

            return true;
        }
    }
}
