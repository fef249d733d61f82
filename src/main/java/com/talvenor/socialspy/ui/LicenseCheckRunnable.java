/*
 * Runs from the main activity: for a licensed build it decides from two stored timestamps whether
 * a license check is due and performs it, then, licensed or not, makes sure the background update
 * alarm exists. Below API 16 the check hashes the file of the companion ".license" package and
 * compares it with a comma-separated list from resources, and a mismatch resets the license.
 * Otherwise, including always on API 16 and above, the companion package's activity is started for
 * result with request code 2.
 */
package com.talvenor.socialspy.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.talvenor.pkg.PackageUtils;
import com.talvenor.socialspy.R;
import com.talvenor.socialspy.receiver.ServiceReceiver;

import java.util.Calendar;

final class LicenseCheckRunnable implements Runnable {
	LicenseCheckRunnable(final MainActivity activity) {
		this.activity = activity;
	}
	
	final MainActivity activity;
	
	@Override
	public final void run() {		
		if (Program.licensed) {
			final SharedPreferences prefs = Program.prefs;
			// a check is due once a day has passed since "latency" and a week since "lag" (if set)
			final Calendar calendar = Calendar.getInstance();
			final long now = calendar.getTimeInMillis();
			final long latency = prefs.getLong("latency", 0L);
			boolean periodElapsed;
			// On the first run the time is only recorded, so no check can happen until a day after
			// it.
			if (latency == 0L) {
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("latency", now);
				editor.commit();
				periodElapsed = false;
			} else {
				calendar.setTimeInMillis(latency);
				calendar.add(Calendar.DATE, 1);
				periodElapsed = now > calendar.getTimeInMillis();
			}
			boolean licenseCheck;
			if (periodElapsed) {
				final Calendar lagCalendar = Calendar.getInstance();
				final long lagNow = lagCalendar.getTimeInMillis();
				final long lag = prefs.getLong("lag", 0L);
				// With no "lag" stored, the one-day condition alone makes the check due.
				if (lag == 0L) {
					licenseCheck = true;
				} else {
					lagCalendar.setTimeInMillis(lag);
					lagCalendar.add(Calendar.DATE, 7);
					licenseCheck = lagNow > lagCalendar.getTimeInMillis();
				}
			} else {
				licenseCheck = false;
			}
			if (licenseCheck) {
				final String[] lcsArray = activity.getString(R.string.lcs).split(",");
				boolean lcsValid = true;
				if (Build.VERSION.SDK_INT < 16) {
					final Context context = activity;
					final String signature =
						PackageUtils.getSourceDir(context, context.getPackageName()+".license");
					// A missing companion package fails the check outright.
					if (signature == null) {
						lcsValid = false;
					} else {
						final String hash = PackageUtils.getFileSha1(context, signature);
						if (hash != null) {
							lcsValid = false;
							for (final String lcs : lcsArray) {
								if (hash.equalsIgnoreCase(lcs)) {
									lcsValid = true;
									break;
								}
							}
							if (!lcsValid) {
								Log.i(context.getPackageName(), "LCS: -1");
							}
						} else {
							// A hash that cannot be computed is logged and treated as valid rather
							// than failing the check.
							Log.i(context.getPackageName(), "LCS: -2");
							lcsValid = true;
						}
					}
				}
				if (!lcsValid) {
					MainActivity.resetLicense();
				} else {
					final String packageName = activity.getPackageName();
					final String lvPackage = packageName+".license";  
					final Intent lvIntent = new Intent();
					lvIntent.setClassName(lvPackage, lvPackage+".MainActivity");
					lvIntent.setAction(packageName+".actions.LV");
					lvIntent.addCategory("CATEGORY_DEFAULT");
					activity.startActivityForResult(lvIntent, 2);
				}
			}
		}
		
		// FLAG_NO_CREATE returns null when no matching broadcast PendingIntent exists, so this
		// tests for the update alarm without creating one; if it is absent, ServiceReceiver is
		// asked to schedule it.
		boolean alarmUp =
			 (PendingIntent.getBroadcast(activity.getApplicationContext(),
					 0, new Intent("com.talvenor.socialspy.action.START_UPDATE"),
					 PendingIntent.FLAG_NO_CREATE) != null);
		if (!alarmUp) {
			final Intent intent = new Intent(activity.getApplicationContext(), ServiceReceiver.class);
			intent.setAction("com.talvenor.socialspy.action.SCHEDULE_UPDATE");
			activity.sendBroadcast(intent);
		}
	}
	
}
