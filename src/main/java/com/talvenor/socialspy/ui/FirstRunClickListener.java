/*
 * On click, opens the preferences screen at its "auth" section and sets the shared "firstRun"
 * preference to false, writing it synchronously with commit.
 */
package com.talvenor.socialspy.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

final class FirstRunClickListener implements View.OnClickListener {
	FirstRunClickListener(final MainActivity activity) {
		this.activity = activity;
	}
	
	final MainActivity activity;

	@Override
	public final void onClick(final View v) {
		final Intent i = new Intent(activity, PreferencesActivity.class);
		i.putExtra("screenKey", "auth");
		activity.startActivity(i);
		final SharedPreferences.Editor editor = Program.prefs.edit();
		editor.putBoolean("firstRun", false);
		editor.commit();
	}
}
