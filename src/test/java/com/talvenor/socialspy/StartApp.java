/*
 * Launches the app under Robolectric on a fixed 360 by 640 mdpi screen, draws the main screen into
 * a PNG and prints every visible text, plus the texts of a dialog if one is showing. main first
 * starts the local network server with the sample posts file, so the activity's fetches have
 * something to reach. It then runs the test through JUnitCore and stops the server. The process
 * exits with 0 only when the run succeeded.
 */
package com.talvenor.socialspy;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvenor.socialspy.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stub.network.NetworkServer;

/**
 * The start: runs the app in its host, Robolectric, as Android does (Program, then MainActivity created and
 * resumed) with the networks' stand-in server running; saves target/start.png and prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

	public static void main(String[] args) throws Exception {
		int port = NetworkServer.start(new File("stubs/stub/network/sample-posts.json"));
		System.out.println("Networks' stand-in server on 127.0.0.1:" + port);
		// JUnitCore runs the test in this same JVM, so the server started above is still running
		// while the activity loads.
		boolean ok = JUnitCore.runClasses(StartApp.class).wasSuccessful();
		NetworkServer.stop();
		System.exit(ok ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		// The decor view is measured and laid out at exactly 360 by 640 pixels. At mdpi one dp is
		// one pixel, so this matches the configured qualifier and the bitmap receives the whole
		// frame.
		root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 360, 640);
		Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory has to exist already. If it does not, FileOutputStream throws and
		// the test fails before anything is printed.
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved target/start.png. The screen shows:");
		printTexts(root);
		// A dialog has its own window outside the activity's decor view, so its texts are printed
		// separately. getLatestDialog returns null when no dialog was created.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog:");
			printTexts(dialog.getWindow().getDecorView());
		}
	}

	/**
	 * Walks the tree depth-first in child order. Any TextView, including its subclasses, with
	 * non-empty text is printed with a two-space indent. An invisible or gone view is skipped
	 * together with all of its children.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
