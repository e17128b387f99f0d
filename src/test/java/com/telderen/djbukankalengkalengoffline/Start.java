/*
 * Starts the activity named by the screen system property under Robolectric, prints its title and
 * the text of each row laid out in its list, then draws the whole window into a PNG under target.
 * The class must be in this package and the property must hold its simple name, for example
 * Audio604852, which resolves to the class of that name here. Rows are printed from the list's
 * attached child views, so only rows laid out on screen appear.
 */
package com.telderen.djbukankalengkalengoffline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts one screen under Robolectric, the app's host here (not a test: surefire runs it only when
 * named): mvn -q test -Dtest=Start -Dscreen=Audio604852. Prints the title and the track rows and
 * saves target/screen-&lt;screen&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		String name = System.getProperty("screen", "Audio604850");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(Start.class.getPackage().getName() + "." + name);
		Activity activity = new Host().launch(cls).get();

		System.out.println("Screen " + name + ": " + activity.getTitle());
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		for (int i = 0; i < recycler.getChildCount(); i++) {
			StringBuilder row = new StringBuilder("  " + (i + 1) + ".");
			collectText(recycler.getChildAt(i), row);
			System.out.println(row);
		}

		View root = activity.getWindow().getDecorView();
		// Native graphics mode, set on the class, makes this draw produce real pixels; the bitmap
		// takes the decor view's laid-out size.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, which Maven sets to the
		// project root.
		File file = new File("target/screen-" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	/**
	 * Walks the view tree depth first, appending " text |" for each visible TextView, so a row
	 * reads like "  1. Intro Beat | ... |"; only a TextView's own visibility is checked, not its
	 * parents'.
	 */
	private static void collectText(View view, StringBuilder row) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			row.append(' ').append(((TextView) view).getText()).append(" |");
		} else if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectText(group.getChildAt(i), row);
			}
		}
	}
}
