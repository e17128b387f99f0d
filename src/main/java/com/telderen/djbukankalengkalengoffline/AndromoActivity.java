package com.telderen.djbukankalengkalengoffline;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens. onCreate lays out the screen through the setContentView() hook and
 * makes its R.id.toolbar the action bar; once the subclass's onCreate has run, the toolbar's
 * colours, taken from the theme, are handed to onToolbarSwatchReady. A second, delayed ad load
 * follows a moment later through onDelayedAdLoad.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Delay from the end of onCreate to onDelayedAdLoad. */
	private static final long AD_LOAD_DELAY_MS = 1000L;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so
	 * delayedAdLoad runs on that thread, normally the main one.
	 */
	private final Handler handler = new Handler();

	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/** The toolbar's foreground colour once onPostCreate has resolved it, else 0. */
	private int toolbarForeground;

	/** Lays out the screen: calls one of the setContentView(...) methods. */
	protected abstract void setContentView();

	/** True when the layout's R.id.toolbar is to be the action bar. */
	protected abstract boolean isToolbarEnabled();

	/** True for a screen that shows one item of a list screen, which it returns to with Up. */
	protected abstract boolean isDetailActivity();

	/** True when a parent screen exists, so that the toolbar offers Up. */
	protected abstract boolean isParentReachable();

	/** Class names of the screens that may be this one's parent (see ParentChecker). */
	public abstract String[] getParentClassNamesArray();

	/** True when this base is to colour the status bar with the theme's colorPrimaryDark (API 21+). */
	protected abstract boolean getHandleCustomWindowColor();

	/** The screen's title as analytics would report it; this build sends no analytics. */
	protected abstract String getActivityTitleForAnalytics();

	/** The screen's kind as analytics would report it; this build sends no analytics. */
	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Called once per activity after onCreate, with the toolbar's background colour (-1 when the
	 * theme has no colorPrimary) and a colour readable on it (-1 when unknown).
	 */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be in place before R.id.toolbar can be found below.
		setContentView();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			if (isToolbarEnabled()) {
				setSupportActionBar(toolbar);
			} else {
				toolbar.setVisibility(View.GONE);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Up is offered for a detail screen even when no parent class can be loaded.
			actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		int background = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
		// resolveColor's 0 is read as "no colorPrimary" and handed on as -1.
		if (background == 0) background = -1;
		int foreground = 0;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			foreground = ThemeUtils.getTextColor(ThemeUtils.getThemeColors(this, toolbarTheme));
		}
		// For example, white (luminance 1.0) gets black, while mid grey 0xFF808080 (luminance
		// about 0.22) gets white.
		if (foreground == 0 && background != -1) {
			// No toolbar theme: black or white, whichever reads on the background.
			foreground = ColorUtils.calculateLuminance(background) > 0.5 ? Color.BLACK : Color.WHITE;
		}
		// A value of 0 means unknown and leaves menu icons untinted.
		toolbarForeground = foreground;

		if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
		}
		// An unknown foreground, still 0 here, is reported as -1.
		onToolbarSwatchReady(background, foreground == 0 ? -1 : foreground);

		// The delayed ad load is posted only after the subclass has its swatch.
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
	}

	@Override
	protected void onDestroy() {
		// A pending delayedAdLoad would call onDelayedAdLoad on a destroyed activity, so it is
		// removed first.
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/** Shows the string titleResId as the screen's (and so the toolbar's) title. */
	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * Finishes the options menu a subclass has filled: the icons take the toolbar's foreground
	 * colour. Returns whether the menu is to be shown: always when showWhenEmpty, else only when
	 * it has a visible item.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showWhenEmpty) {
		if (toolbarForeground != 0) {
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				Drawable icon = item.getIcon();
				if (icon != null) {
					// mutate() keeps the tint off other drawables loaded from the same resource,
					// and wrap() lets the tint apply below API 21.
					icon = DrawableCompat.wrap(icon.mutate());
					DrawableCompat.setTint(icon, toolbarForeground);
					item.setIcon(icon);
				}
			}
		}
		// The tinting above happens whether or not the menu ends up shown.
		return showWhenEmpty || menu.hasVisibleItems();
	}

	/**
	 * Called a moment after the screen was created, for ads that load late. The base screen has
	 * no ads of its own.
	 */
	public void onDelayedAdLoad() {
	}

	/** Up leaves this screen for the one below it. */
	@Override
	public boolean onSupportNavigateUp() {
		// Up finishes this screen instead of starting the parent, so the user lands on whatever
		// screen lies below in the back stack.
		finish();
		return true;
	}

	/**
	 * Tells whether a screen's parent exists in this app: true when one of the class names its
	 * getParentClassNamesArray() gives names a class that can be loaded.
	 */
	public static class ParentChecker {

		/** style names the caller's navigation style (e.g. "material"); the answer does not depend on it. */
		public boolean isReachable(Activity activity, String style) {
			// activity must be an AndromoActivity; an empty array gives false.
			for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
				try {
					// initialize=false only checks that the class loads; its static initialisers
					// are not run.
					Class.forName(className, false, activity.getClassLoader());
					return true;
				} catch (ClassNotFoundException e) {
					// not in this app: try the next name
				}
			}
			return false;
		}
	}
}
