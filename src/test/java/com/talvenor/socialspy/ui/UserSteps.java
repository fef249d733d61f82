package com.talvenor.socialspy.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import java.util.function.BooleanSupplier;

/** Test steps shared by the UI tests. */
final class UserSteps {

	/** Runs the main looper (and so finished AsyncTasks) until done holds, for at most 5 s. */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	static ActionMenuItem item(Context context, int id) {
		return new ActionMenuItem(context, 0, id, 0, 0, null);
	}
}
