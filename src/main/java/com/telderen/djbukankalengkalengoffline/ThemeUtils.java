package com.telderen.djbukankalengkalengoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and resources read from the current theme, or from a theme overlay such as the one
 * R.attr.toolbar_theme names.
 */
public final class ThemeUtils {

	/** The overlay colours getThemeColors reads, in ascending id order: primary, secondary text. */
	private static final int[] THEME_COLOR_ATTRS = {
		android.R.attr.textColorPrimary, android.R.attr.textColorSecondary
	};

	private ThemeUtils() {
	}

	/** The colour the theme attribute attr gives (a colour or a colour resource), 0 when none. */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs true follows theme references down to the final value.
		if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
		// A literal colour in the theme is used as it is. Otherwise a referenced colour resource
		// is loaded.
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
	}

	/** The resource (e.g. a style) the theme attribute attr names, 0 when none. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * The text colours of the theme overlay themeResId laid over context's theme:
	 * {primary text colour, secondary text colour}, 0 for one the theme lacks.
	 */
	public static int[] getThemeColors(Context context, int themeResId) {
		TypedArray a = new ContextThemeWrapper(context, themeResId).obtainStyledAttributes(THEME_COLOR_ATTRS);
		// Indexes 0 and 1 follow THEME_COLOR_ATTRS. That array must stay in ascending order for
		// obtainStyledAttributes, so keep these indexes in step with it.
		int[] colors = { a.getColor(0, 0), a.getColor(1, 0) };
		// The TypedArray is returned to the pool and must not be read after this.
		a.recycle();
		return colors;
	}

	/** The primary text colour of getThemeColors' result. */
	public static int getTextColor(int[] themeColors) {
		return themeColors[0];
	}

	/**
	 * activeColor dimmed as the theme dims secondary text against primary text (e.g. 70% on a
	 * dark toolbar); to half its alpha when the theme gives no such colours.
	 */
	public static int getInactiveColor(int[] themeColors, int activeColor) {
		int primaryAlpha = Color.alpha(themeColors[0]);
		int secondaryAlpha = Color.alpha(themeColors[1]);
		// Primary alpha 255 and secondary 179 give a factor of about 0.702, so an opaque
		// activeColor gets alpha 179. The factor is always below 1.
		float factor = (primaryAlpha > 0 && secondaryAlpha > 0 && secondaryAlpha < primaryAlpha)
			? (float) secondaryAlpha / primaryAlpha : 0.5f;
		int alpha = Math.round(Color.alpha(activeColor) * factor);
		// RGB is kept and only alpha is replaced. The alpha is at most 255, so the shift stays
		// inside the top byte.
		return (activeColor & 0x00FFFFFF) | (alpha << 24);
	}
}
