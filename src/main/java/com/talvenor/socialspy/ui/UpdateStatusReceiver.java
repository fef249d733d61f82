/*
 * Reflects background update broadcasts in the main activity: a start event shows the progress
 * bar, while a finish event shows a toast for the result, reloads the list cursor and hides the
 * bar.
 */
package com.talvenor.socialspy.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.talvenor.socialspy.R;

final class UpdateStatusReceiver extends BroadcastReceiver {
	UpdateStatusReceiver(final MainActivity activity) {
		this.activity = activity;
	}
	
	final MainActivity activity;

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if ("com.talvenor.socialspy.event.UPDATE_STARTED".equals(action)) {
			activity.showProgressBar(true);
		} else if ("com.talvenor.socialspy.event.UPDATE_FINISHED".equals(action)) {
			if (intent.hasExtra("itemCount")) {
				final int itemCount = intent.getIntExtra("itemCount", 0);
				// A positive itemCount reports how many items were found, zero reports that none
				// were, and a negative count is shown as an update error.
				if (itemCount > 0) {
					Toast.makeText(activity, itemCount+" "+activity.getString(R.string.news_items_found), Toast.LENGTH_SHORT).show();
				} else if (itemCount == 0) {
					Toast.makeText(activity, R.string.no_items_found, Toast.LENGTH_SHORT).show(); 
				} else {
					Toast.makeText(activity, R.string.error_update, Toast.LENGTH_LONG).show();
				}
				if (intent.hasExtra("errors")) {
					// Failed sources are joined with commas, so errors a and b give "a,b", and
					// shown after the "sources not processed" text.
					final Object[] errors = (Object[])intent.getExtras().get("errors");
					if (errors != null && errors.length > 0) {
						final StringBuilder builder = new StringBuilder();
						for (final Object error : errors) {
							if (builder.length() > 0) {
								builder.append(",");
							}
							builder.append(error);
						}
						Toast.makeText(activity,
							activity.getString(R.string.sources_not_processed)+": "+builder.toString(), Toast.LENGTH_LONG).show();
					}
				}
			} else if (intent.hasExtra("error")) {
				// Without itemCount, a single error string is shown instead.
				Toast.makeText(activity,
					activity.getString(R.string.error_occurred)+": "+intent.getStringExtra("error"), Toast.LENGTH_LONG).show();
			}
			activity.reloadCursor(false);
			activity.showProgressBar(false);
		}
	}

}
