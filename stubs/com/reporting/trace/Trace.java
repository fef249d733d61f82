// Stand-in for the crash-reporting service's client: tracing is off, nothing is sent.
package com.reporting.trace;

import android.content.Context;
import android.util.Log;

public final class Trace {
	public static void init(Context context, String apiKey) {
		Log.d("SocialSpy", "Trace: crash reporting is off, nothing is sent");
	}
}
