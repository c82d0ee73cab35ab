/*
 * Sizes an ImageView so its content keeps the drawable's intrinsic width-to-height ratio. The
 * constructor reads which sides to adjust, an optional ancestor id and two fractions from XML
 * attributes. onMeasure subtracts padding from the offered size and may shrink that target to a
 * fraction of the matching ancestor. It then gives the superclass EXACTLY specs derived from the
 * drawable's intrinsic size. With no side chosen, no drawable or an unknown intrinsic size, the
 * incoming specs pass through unchanged.
 */
package com.cydevia.lagudbagindas;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that adjusts one of its dimensions to its Drawable's fixed
 * aspect ratio.
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Bit 1 of adjustSide; when it is the only bit set, the offered width is kept and the height
	 * is derived from it.
	 */
	private final boolean adjustWidth;
	/**
	 * Bit 2 of adjustSide; when it is the only bit set, the offered height is kept and the width
	 * is derived from it.
	 */
	private final boolean adjustHeight;
	/**
	 * Fraction of the ancestor's size allowed (default 1); the ancestor limit runs only when this
	 * or heightRatio differs from 1.
	 */
	private final double widthRatio;
	private final double heightRatio;
	private final int parentId;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Both flags come from one attribute: 1 sets only adjustWidth, 2 only adjustHeight, 3
		// both, 0 neither.
		adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjustSide, 0) & 1) == 1);
		adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjustSide, 0) & 2) == 2);
		// View.NO_ID means no ancestor limit; the limit block in onMeasure is skipped entirely.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
		// Content-area targets: a spec size of 320 with 10 px padding on each side gives 300.
		double targetWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double targetHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		// Limit the target size to a fraction of the ancestor with the configured id
		if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			ViewParent parent = getParent();
			// Walks up while parents are Views and stops at the first id match or at a non-View
			// parent, so an id not found leaves the targets unchanged.
			while (parent != null) {
				if (parent instanceof View) {
					View view = (View)parent;
					if (view.getId() == parentId) {
						ViewGroup.LayoutParams params = view.getLayoutParams();
						if (params != null) {
							double viewTargetWidth, viewTargetHeight;
							// A positive fixed layout size wins; MATCH_PARENT and WRAP_CONTENT are
							// negative, so they fall back to the ancestor's size from its last
							// measure pass.
							if (params.width > 0) viewTargetWidth = params.width;
							else viewTargetWidth = view.getMeasuredWidth();
							// Example: an ancestor 1000 px wide, ratio 0.5 and 20 px padding give
							// 480.
							viewTargetWidth = viewTargetWidth * widthRatio - horizontalPadding;
							if (params.height > 0) viewTargetHeight = params.height;
							else viewTargetHeight = view.getMeasuredHeight();
							viewTargetHeight = viewTargetHeight * heightRatio - verticalPadding;
							// Targets only shrink; a non-positive ancestor result, such as from a
							// not yet measured ancestor, is ignored.
							if (viewTargetWidth > 0 && targetWidth > viewTargetWidth) targetWidth = viewTargetWidth;
							if (viewTargetHeight > 0 && targetHeight > viewTargetHeight) targetHeight = viewTargetHeight;
						}
						break;
					}
					parent = view.getParent();
				} else break;
			}
		}

		final Drawable d = getDrawable();
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				final double imgWidth = d.getIntrinsicWidth();
				final double imgHeight = d.getIntrinsicHeight();
				if (imgWidth > 0 && imgHeight > 0) {
					// Math.abs keeps both factors non-negative when padding exceeds the offered
					// size. Example: target 300x400 and drawable 100x200 give factors 3 and 2; the
					// smaller fits the image inside both, giving 200x400.
					final double scaleFactorWidth = Math.abs(targetWidth / imgWidth);
					final double scaleFactorHeight = Math.abs(targetHeight / imgHeight);
					final double scaleFactor = Math.min(scaleFactorWidth, scaleFactorHeight);

					// Adding 0.5 before the int cast rounds to the nearest pixel; padding is added
					// back because the EXACTLY spec covers the whole view.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)((imgWidth * scaleFactor) + 0.5)
					+ horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)((imgHeight * scaleFactor) + 0.5)
					+ verticalPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				final double imgWidth = d.getIntrinsicWidth();
				if (imgWidth > 0) {
					final double imgHeight = d.getIntrinsicHeight();
					// The width spec passes through unchanged, so an ancestor limit on the width
					// only affects the derived height. Example: target width 300 and drawable
					// 100x50 give a height of 150 plus padding.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)((imgHeight * targetWidth / imgWidth) + 0.5)
					+ verticalPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				final double imgHeight = d.getIntrinsicHeight();
				if (imgHeight > 0) {
					final double imgWidth = d.getIntrinsicWidth();
					// Mirror of the width case: target height 300 and drawable 50x100 give a width
					// of 150 plus padding.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)((imgWidth * targetHeight / imgHeight) + 0.5)
					+ horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
