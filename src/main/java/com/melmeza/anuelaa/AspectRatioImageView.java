package com.melmeza.anuelaa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Extend the ImageView widget so that its size follows the aspect ratio of the
 * drawable's intrinsic dimensions, based on the width, the height or both.
 * 
 * The available space can optionally be limited to a multiple of the size of
 * an ancestor view with a given id.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean heightBased;
	private final boolean widthBased;
	private final double heightRatio;
	private final double widthRatio;
	private final int parentId;

	public AspectRatioImageView(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attributeSet,
			int defStyle) {
		super(context, attributeSet, defStyle);

		TypedArray a = context.obtainStyledAttributes(attributeSet,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// The base scale can be either width, height or both of the image
		int scaleFlags = a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0);
		// Bit 0x1 selects width-based and bit 0x2 height-based sizing; 3 sets both, and 0 leaves
		// measuring to ImageView.
		widthBased = ((scaleFlags & 0x1) == 0x1);
		heightBased = ((scaleFlags & 0x2) == 0x2);

		// Is the image scaled relative to some other element?
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_limitAncestor, -1);

		// What are the multipliers for width and height?
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		// Both ratios default to 1, and onMeasure skips the ancestor limit when both are 1, even
		// if an ancestor id is set.
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize;
		int heightSize;

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		widthSize = MeasureSpec.getSize(widthMeasureSpec);
		heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Get the padding of the border background.
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();

		// Here are the actual dimensions we have to play with.
		double w = widthSize - hPadding;
		// These can be zero or negative, e.g. with an UNSPECIFIED spec of size 0 or padding wider
		// than the spec.
		double h = heightSize - vPadding;

		/*
		 * Handle dimensions size relative to parent
		 */
		if ((parentId != -1) && ((widthRatio != 1) || (heightRatio != 1))) {
			// Look for the relative element further up the hierarchy.
			ViewParent p = (ViewParent) getParent();
			// Walks up the ancestors until a parent is not a View; if no ancestor has the id, w
			// and h stay as given.
			while (p instanceof View) {
				View pv = (View) p;
				if (pv.getId() == parentId) {
					// parentId found: limit to its size times the multipliers
					ViewGroup.LayoutParams lp = pv.getLayoutParams();
					if (lp != null) {
						// A fixed layout size wins; MATCH_PARENT and WRAP_CONTENT are negative, so
						// the ancestor's last measured size is used. Example: 400 wide, widthRatio
						// 0.5, padding 20 gives a limit of 180.
						double pw = (lp.width > 0) ? (lp.width)
								: pv.getMeasuredWidth();
						pw *= widthRatio;
						pw -= hPadding;

						double ph = (lp.height > 0) ? (lp.height)
								: pv.getMeasuredHeight();
						ph *= heightRatio;
						ph -= vPadding;

						// The limit only ever shrinks the space, and a non-positive limit is
						// ignored.
						if ((pw > 0) && (w > pw)) {
							w = pw;
						}
						if ((ph > 0) && (h > ph)) {
							h = ph;
						}
					}
					break;
				}
				p = pv.getParent();
			}
		}

		/*
		 * Handle scaling and size
		 */
		Drawable mDrawable = getDrawable();
		if (mDrawable != null) {
			if (widthBased && heightBased) {
				// Base size on entire image's size
				double wi = mDrawable.getIntrinsicWidth();
				double hi = mDrawable.getIntrinsicHeight();
				if ((wi <= 0) || (hi <= 0)) {
					// Error: skip scaling
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				// Try to match the parent
				double sw = w / wi;
				// A negative available size would give a negative scale, so its magnitude is used.
				if (sw < 0) {
					sw = -sw;
				}
				double sh = h / hi;
				if (sh < 0) {
					sh = -sh;
				}

				// Choose the smallest level of scaling
				double s = Math.min(sw, sh);

				super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) (wi * s + 0.5)
								+ hPadding, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) (hi * s + 0.5)
								+ vPadding, MeasureSpec.EXACTLY));
			} else if (widthBased) {
				double wi = mDrawable.getIntrinsicWidth();
				if (wi <= 0) {
					// Error: skip scaling
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				double hi = mDrawable.getIntrinsicHeight();
				// Height follows the width: width 300 and drawable 200x100 give 150, rounded to
				// the nearest pixel.
				double s = (w * hi) / wi;
				super.onMeasure(widthMeasureSpec,
						MeasureSpec.makeMeasureSpec((int) (s + 0.5)
								+ vPadding, MeasureSpec.EXACTLY));
			} else if (heightBased) {
				double hi = mDrawable.getIntrinsicHeight();
				if (hi <= 0) {
					// Error: skip scaling
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				double wi = mDrawable.getIntrinsicWidth();
				double s = (h * wi) / hi;
				super.onMeasure(MeasureSpec.makeMeasureSpec(
						(int) (s + 0.5) + hPadding, MeasureSpec.EXACTLY),
						heightMeasureSpec);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}

}
