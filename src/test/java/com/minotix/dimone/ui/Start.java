/*
 * Builds MainActivity through Robolectric's full create-start-resume lifecycle at a fixed
 * 360x640dp xhdpi configuration and waits for the banner layout to become visible. It then prints
 * the app name, the banner state and an outline of every visible view, and saves a screenshot.
 * print walks the window's view tree depth first, in child order.
 */
package com.minotix.dimone.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minotix.dimonex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches MainActivity under Robolectric against the transfer service stand-in, prints
 * what the main menu shows and saves target/start.png. Run it with mvn -q test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		Host.server();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View banner = activity.findViewById(R.id.relativeLayoutBanner);
		// The result of the wait is not checked, so the banner line below reports whatever
		// visibility the view has afterwards.
		Host.idleUntil(() -> banner.getVisibility() == View.VISIBLE);
		System.out.println("Main menu (" + activity.getString(R.string.app_name) + ")");
		System.out.println("  banner: " + (banner.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		print(activity.getWindow().getDecorView());
		Host.screenshot(activity, "start.png");
		System.out.println("  screenshot: target/start.png");
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// A content description takes precedence over text, so a TextView with both prints only
		// the bracketed description. An INVISIBLE or GONE view has already returned above, which
		// hides its whole subtree.
		if (view.getContentDescription() != null) {
			System.out.println("  [" + view.getContentDescription() + "]" + (view.isEnabled() ? "" : " (disabled)"));
		} else if (view instanceof TextView) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
