/*
 * When run, shows or hides the main activity's progress bar according to its isUpdating flag.
 */
package com.talvenor.socialspy.ui;

final class RefreshRunnable implements Runnable {
	RefreshRunnable(final MainActivity activity) {
		this.activity = activity;
	}
	
	final MainActivity activity;

	@Override
	public final void run() {
		activity.showProgressBar(activity.isUpdating);
	}
}
