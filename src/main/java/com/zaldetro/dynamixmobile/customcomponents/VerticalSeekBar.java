/*
 * Turns the stock SeekBar upright by swapping width and height in the measure and size callbacks
 * and by rotating the canvas before the superclass draws. Touches are turned into progress here,
 * not by the superclass. The listener is held locally and called at the start, during and at the
 * end of a drag. Both setProgressAndThumb and the touch path call onSizeChanged after setProgress
 * to move the thumb.
 */
package com.zaldetro.dynamixmobile.customcomponents;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and touched vertically, its minimum at the bottom. The listener hears of the
 * user's touches and of setProgressAndThumb.
 */
public class VerticalSeekBar extends SeekBar {

    /**
     * Kept here and never handed to the superclass, so SeekBar's own change callbacks never fire;
     * every callback comes from this class.
     */
    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Hands the height over as the width, so the superclass lays out its horizontal track
        // along the view's tall side.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The superclass measured with the specs swapped, so swapping its result back gives the
        // upright size.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotating by -90 and then shifting left by the height maps the superclass's horizontal
        // drawing onto the view, with the minimum at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    /**
     * Sets the progress, moves the thumb to it and tells the listener.
     */
    public synchronized void setProgressAndThumb(int progress) {
        setProgress(progress);
        // Re-running the swapped size pass is what moves the thumb to the new progress;
        // setProgress alone leaves it where it was.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        if (listener != null) {
            listener.onProgressChanged(this, getProgress(), false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // falls through: the touch point sets the progress too
            case MotionEvent.ACTION_MOVE:
                // At least 1 so there is no division by zero before layout. Example: max 100 and
                // height 200; a touch at y 50 gives 100 - 25 = 75, and a touch at y 200 gives 0.
                // Touches outside the view give values past the range, which
                // ProgressBar.setProgress clamps.
                int height = Math.max(getHeight(), 1);
                setProgress(getMax() - (int) (getMax() * event.getY() / height));
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                if (listener != null) {
                    listener.onProgressChanged(this, getProgress(), true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
        }
        // Consumes every event while enabled, including actions the switch ignores, so the parent
        // never takes over the drag.
        return true;
    }

}
