/*
 * Uses one Matrix as the image's only transform. fitImage resets it to a centred fit whenever the
 * drawable or view size changes, zoomTo scales it about a focus point, and drags translate it.
 * After each scale or pan, keepInBounds maps the drawable's rectangle through the matrix and
 * shifts it back into place. mScale, the zoom relative to the fit, decides whether drags pan and
 * whether the pager may turn the page.
 */
package com.velnelin.bargains_tw.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image to the view and lets the user zoom it with a pinch or a double
 * tap, and pan it while zoomed.
 */
public class TouchImageView extends ImageView {
	private static final float MIN_SCALE = 1f;
	/**
	 * Every zoom is clamped between the fitted size and three times it.
	 */
	private static final float MAX_SCALE = 3f;

	private final Matrix mMatrix = new Matrix();
	// Zoom relative to the fitted image, 1 = fitted
	private float mScale = 1f;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// MATRIX makes the view draw with whatever is passed to setImageMatrix instead of scaling
		// the image itself.
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						zoomTo(mScale * detector.getScaleFactor(), detector.getFocusX(),
								detector.getFocusY());
						return true;
					}
				});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event is what lets the detector go on reporting scrolls and
				// double taps for this gesture.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (mScale > MIN_SCALE) {
					// distanceX and distanceY are old position minus new, so negating them moves
					// the image along with the finger.
					mMatrix.postTranslate(-distanceX, -distanceY);
					keepInBounds();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Toggles between the fit and the maximum, centred on the tap: at 1 it goes to 3,
				// and from any zoom above 1 it returns to 1.
				zoomTo(mScale > MIN_SCALE ? MIN_SCALE : MAX_SCALE, e.getX(), e.getY());
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// A drawable set before layout finds no view size; fitImage then does nothing, and
		// onSizeChanged fits it later.
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event. Returning true keeps the rest of the gesture coming to
		// this view.
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Whether a zoomed image still has content past the edge in that direction (negative = left),
	 * so that ExtendedViewPager lets the drag pan the image instead of turning the page.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		RectF bounds = getImageBounds();
		if (mScale <= MIN_SCALE || bounds == null) {
			return false;
		}
		// For example, a 1000 px wide image with left at -200 in a 400 px view has right at 800,
		// so it can scroll both ways.
		return direction < 0 ? bounds.left < 0 : bounds.right > getWidth();
	}

	private void fitImage() {
		Drawable drawable = getDrawable();
		// A zero-sized view, or a drawable with no intrinsic size, leaves the matrix and mScale
		// unchanged.
		if (drawable == null || getWidth() == 0 || getHeight() == 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		float dw = drawable.getIntrinsicWidth();
		float dh = drawable.getIntrinsicHeight();
		// The smaller ratio keeps the whole image inside the view. An 800x400 image in a 400x600
		// view gets min(0.5, 1.5) = 0.5, drawn 400x200 and moved down (600 - 200) / 2 = 200.
		float fit = Math.min(getWidth() / dw, getHeight() / dh);
		mMatrix.setScale(fit, fit);
		mMatrix.postTranslate((getWidth() - dw * fit) / 2, (getHeight() - dh * fit) / 2);
		mScale = MIN_SCALE;
		setImageMatrix(mMatrix);
	}

	private void zoomTo(float scale, float focusX, float focusY) {
		// Clamping before computing the factor means the matrix only receives the in-range part of
		// a step. From 2.5, a pinch asking for 4 gives newScale 3 and a factor of 1.2.
		float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
		float factor = newScale / mScale;
		mScale = newScale;
		// Scaling about the focus point keeps the image point under the fingers or the tap in
		// place, before keepInBounds may shift it.
		mMatrix.postScale(factor, factor, focusX, focusY);
		keepInBounds();
	}

	private RectF getImageBounds() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return null;
		}
		RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mMatrix.mapRect(bounds);
		return bounds;
	}

	// Centres the image along an axis where it is smaller than the view, and otherwise leaves no
	// gap at either edge.
	private void keepInBounds() {
		RectF bounds = getImageBounds();
		if (bounds == null) {
			return;
		}
		mMatrix.postTranslate(offset(bounds.left, bounds.right, getWidth()),
				offset(bounds.top, bounds.bottom, getHeight()));
		setImageMatrix(mMatrix);
	}

	private static float offset(float start, float end, float size) {
		if (end - start <= size) {
			// Smaller than the view: shift by the amount that centres it. For example, a span of
			// 100..300 in 600 gives (600 - 200) / 2 - 100 = 100.
			return (size - (end - start)) / 2 - start;
		} else if (start > 0) {
			// Larger than the view with a gap at the start: pull the start back to 0.
			return -start;
		} else if (end < size) {
			// Gap at the end: push the end out to the view's edge.
			return size - end;
		}
		return 0;
	}
}
