/*
 * Calls favorite on the given reader off the UI thread, shows a progress dialog meanwhile, and
 * reports the repost outcome as a toast. execute expects the Favoritable reader and the post id
 * string.
 */
package com.talvenor.socialspy.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.talvenor.socialspy.R;
import com.talvenor.socialspy.reader.service.Favoritable;

final class RepostTask
	extends AsyncTask<Object, Object, Boolean> {
	RepostTask(final NewsViewActivity activity) {
		this.activity = activity;
	}
	
	final NewsViewActivity activity;
	
	private ProgressDialog progressDialog;
	
	@Override
	protected final Boolean doInBackground(final Object... params) {
		return ((Favoritable)params[0]).favorite((String)params[1]);
	}
	
	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(activity,
			null, activity.getString(R.string.reposting), true);
	}
	
	@Override
	protected final void onPostExecute(final Boolean result) {
		// A null result would throw when unboxed, and a failed dismiss can throw too; both are
		// swallowed here.
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (result) {
				Toast.makeText(activity, R.string.reposted_successfully, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, R.string.error_reposting, Toast.LENGTH_LONG).show();
			}
		} catch (final Exception exception) {	
		}
	}
	
}
