package com.telderen.djbukankalengkalengoffline;

/** Attribute sets the app's custom views read with obtainStyledAttributes. */
public final class ViewAttrs {

	private ViewAttrs() {
	}

	/**
	 * Each index in the comment below reads the array entry at that position, so reordering the
	 * array changes what every index reads.
	 */
	public static final class Styleable {

		private Styleable() {
		}

		/**
		 * AspectRatioImageView's attributes, at the indexes its constructor reads:
		 * 0 mode (flags: 1 adjusts width, 2 height), 1 heightRatio, 2 targetViewId (an ancestor's
		 * id), 3 widthRatio.
		 */
		public static final int[] AspectRatioImageView = {
			R.attr.mode, R.attr.heightRatio, R.attr.targetViewId, R.attr.widthRatio
		};
	}
}
