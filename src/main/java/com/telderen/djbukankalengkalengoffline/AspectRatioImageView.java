/*
 * Sizes an ImageView so its drawable keeps its aspect ratio within the space offered. The
 * constructor reads the styled attributes once into final fields. onMeasure then takes the
 * parent's limits minus padding, can tighten them from an ancestor's size times a ratio, and
 * scales the drawable's intrinsic size to fit. It hands exact specs to ImageView.onMeasure, or
 * falls back to the parent's specs.
 */
package com.telderen.djbukankalengkalengoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	/**
	 * Both flags come from one integer attribute: value 1 adjusts width only, 2 adjusts height
	 * only, 3 adjusts both, and 0 keeps ImageView's own measuring.
	 */
	private final boolean adjustWidth, adjustHeight;
	/**
	 * A value of -1 means no ancestor is consulted in onMeasure.
	 */
	private final int targetViewId;
	/**
	 * Each ratio defaults to 1; when both are 1, the ancestor lookup is skipped even if a target
	 * id is set.
	 */
	private final double widthRatio, heightRatio;

	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a =
			context.obtainStyledAttributes(attrs, ViewAttrs.Styleable.AspectRatioImageView, defStyle, 0);
		
		adjustWidth = (a.getInt(0, 0) & 0x01) == 0x01;
		adjustHeight = (a.getInt(0, 0) & 0x02) == 0x02;
		targetViewId = a.getResourceId(2, -1);
		widthRatio = (double) a.getFloat(3, 1);
		heightRatio = (double) a.getFloat(1, 1);
		
		// Every attribute is read before recycle, because the TypedArray must not be used after it
		// is returned.
		a.recycle();
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int paddingH = getPaddingLeft() + getPaddingRight();
		int paddingV = getPaddingTop() + getPaddingBottom();

		// Limits exclude padding, and padding is added back when the exact spec is built, so the
		// content box keeps the ratio. An unspecified side, as in a scrolling container, has no limit.
		double maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : (double) (widthSize - paddingH);
		double maxHeight = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : (double) (heightSize - paddingV);

		// Only an ancestor whose id matches targetViewId can shrink the limits; the search climbs
		// parents and stops at the first match or at the first parent that is not a View.
		if (targetViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent currentParent = getParent();
			while (currentParent != null) {
				if (currentParent instanceof View) {
					View targetView = (View) currentParent;
					if (targetView.getId() == targetViewId) {
						ViewGroup.LayoutParams targetLP = targetView.getLayoutParams();
						if (targetLP != null) {

							// A positive layout width is a fixed pixel size, while MATCH_PARENT
							// and WRAP_CONTENT are negative, so those fall back to the ancestor's
							// last measured width. For example, width 1000, ratio 0.5 and padding
							// 20 give 480.
							double targetWidth =
								((double) (targetLP.width > 0 ? targetLP.width :
									targetView.getMeasuredWidth()) * widthRatio) - (double) paddingH;
							
							double targetHeight =
								(double) (targetLP.height > 0 ? targetLP.height :
									targetView.getMeasuredHeight()) * heightRatio - (double) paddingV;
							
							
							// The ancestor can only tighten a limit, never loosen it, and a zero
							// or negative result is ignored.
							if (targetWidth > 0 && maxWidth > targetWidth) {
								maxWidth = targetWidth;
							}
							if (targetHeight > 0 && maxHeight > targetHeight) {
								maxHeight = targetHeight;
							}

						}
						// The walk ends at the first matching id, even when that view has no
						// layout params.
						break;
					}
					currentParent = targetView.getParent();
				}
				else {
					break;
				}
			}
		}
				
		Drawable drawable = getDrawable();

		if (drawable != null) {
			// When both sides adjust, the smaller scale wins, so the drawable fits inside both
			// limits. For example, limits 300x300 with a 600x400 drawable give scales 0.5 and
			// 0.75, so the result is 300x200 plus padding.
			if (adjustWidth && adjustHeight) {
				
				double intrinsicWidth = (double) drawable.getIntrinsicWidth();
				double intrinsicHeight = (double) drawable.getIntrinsicHeight();
				
				// Drawables without an intrinsic size report -1, so they skip scaling and reach
				// the plain super call at the end.
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					double widthScale = Math.abs(maxWidth / intrinsicWidth);
					double heightScale = Math.abs(maxHeight / intrinsicHeight);
					double ratio = Math.min(widthScale, heightScale);
					// With neither side limited, the drawable keeps its own size.
					if (Double.isInfinite(ratio)) {
						ratio = 1;
					}
					// Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) ((intrinsicWidth * ratio + 0.5)) + paddingH, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) ((intrinsicHeight * ratio + 0.5)) + paddingV, MeasureSpec.EXACTLY)
					);
					return;
				}
			}
			else if (adjustWidth) {
				double intrinsicWidth = (double) drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// Width keeps the parent's spec, and height is derived from it. For example,
					// maxWidth 300 with a 600x400 drawable gives a height of 200 plus padding. An
					// unlimited width keeps the drawable's own.
					super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec((int) ((Double.isInfinite(maxWidth) ? intrinsicWidth : maxWidth) * (double) drawable.getIntrinsicHeight() / intrinsicWidth + 0.5) + paddingV, MeasureSpec.EXACTLY)
					);
					return;
				}
			}
			else if (adjustHeight) {
				double intrinsicHeight = (double) drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					// Mirrors the width case: height keeps the parent's spec, and width is
					// maxHeight times the drawable's width-to-height ratio, plus padding.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) ((Double.isInfinite(maxHeight) ? intrinsicHeight : maxHeight) * (double) drawable.getIntrinsicWidth() / intrinsicHeight + 0.5) + paddingH, MeasureSpec.EXACTLY),
						heightMeasureSpec
					);
					return;
				}
			}
			// Reached when no adjust flag is set or the drawable lacks the needed intrinsic size.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
