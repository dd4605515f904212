package com.minotix.dimone.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import service.TransferServer;

/** What the tests and the start share: the transfer service stand-in and the main looper. */
public class Host {

	private static TransferServer server;

	/** Starts the stand-in once and points Services at it. */
	public static TransferServer server() throws Exception {
		if (server == null) {
			server = TransferServer.start();
		}
		return server;
	}

	/** Runs the main looper until done holds, as background requests call back; false after 10 s. */
	public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	public static void screenshot(Activity activity, String name) throws Exception {
		View view = activity.getWindow().getDecorView().getRootView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(new File("target", name));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
