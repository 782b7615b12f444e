/*
 * Keeps one Matrix as the picture's transform, and tracks in zoom how far it is scaled relative to
 * the fitted size. fit rebuilds the matrix as a centred, aspect-preserving fit whenever the bitmap
 * or the view size changes. Pinches reach zoomBy through the ScaleGestureDetector, and one-finger
 * drags translate the matrix in onTouchEvent. Both then end in keepInView, which moves the picture
 * back so it leaves no gap or sits centred. zoom is clamped between minZoom and maxZoom, and
 * setMaxZoom changes the upper bound.
 */
package com.belvatra.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its picture in the view, zooms it by pinching from 1x up to the maximum
 * zoom, and pans it with one finger while it is larger than the view.
 */
public class TouchImageView extends ImageView {
	/**
	 * Every change is applied on top of the current state with post-operations and only takes
	 * effect through setImageMatrix.
	 */
	private final Matrix matrix = new Matrix();
	/**
	 * Position of the previous touch event, used to work out each drag step.
	 */
	private final PointF last = new PointF();
	private ScaleGestureDetector scaleDetector;
	private float minZoom = 1f;
	private float maxZoom = 3f;
	/**
	 * 1 means the fitted size; the matrix's real scale is the fit scale times zoom.
	 */
	private float zoom = 1f;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// MATRIX is needed for the view to draw with the matrix passed to setImageMatrix.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/** Shows the whole picture centred in the view, at zoom 1. */
	private void fit() {
		Drawable drawable = getDrawable();
		// Reset even on the early return, so the next pinch starts counting from the fitted size.
		zoom = 1f;
		// Without a drawable or before layout the matrix is left alone. onSizeChanged calls fit
		// again once the view has a size.
		if (drawable == null || getWidth() == 0 || getHeight() == 0 || drawable.getIntrinsicWidth() <= 0
				|| drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		// For a 200x100 picture in a 400x400 view, min(2, 4) = 2 gives 400x200. The translate
		// below then moves it down (400 - 200) / 2 = 100.
		float scale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
				(float) getHeight() / drawable.getIntrinsicHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - scale * drawable.getIntrinsicWidth()) / 2,
				(getHeight() - scale * drawable.getIntrinsicHeight()) / 2);
		setImageMatrix(matrix);
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		// From zoom 2 with factor 2 the product is 4. It is clamped to the default maxZoom of 3,
		// so the post-scale is 3 / 2 = 1.5.
		float target = Math.max(minZoom, Math.min(maxZoom, zoom * factor));
		// Scaling by the ratio around the focus keeps the point between the fingers in place.
		matrix.postScale(target / zoom, target / zoom, focusX, focusY);
		zoom = target;
		keepInView();
	}

	/** Centres the picture on an axis where it is smaller than the view, else leaves no gap. */
	private void keepInView() {
		Drawable drawable = getDrawable();
		if (drawable != null) {
			// Maps the drawable's intrinsic bounds through the matrix to get where the picture now
			// lies on screen.
			RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			matrix.mapRect(bounds);
			matrix.postTranslate(shift(bounds.left, bounds.right, getWidth()), shift(bounds.top, bounds.bottom, getHeight()));
		}
		setImageMatrix(matrix);
	}

	private static float shift(float start, float end, int size) {
		// It fits on this axis, so centre it. With start 10, end 110 and size 200, the shift is 50
		// - 10 = 40, which puts start at 50.
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		}
		// Larger than the view: close a gap at the start or at the end. With start -50, end 350
		// and size 400, the shift is 400 - 350 = 50.
		return start > 0 ? -start : (end < size ? size - end : 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first, so isInProgress is current for the check below.
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			// Pans only with one finger and no pinch running, so a pinch's moves are not also
			// applied as drags.
			if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
				matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				keepInView();
			}
			// Updated on every move, so each drag step is measured from the previous event.
			last.set(event.getX(), event.getY());
			break;
		default:
			break;
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}
}
