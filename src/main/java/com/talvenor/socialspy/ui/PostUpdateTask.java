/*
 * Posts a status update through an OAuth service in the background behind a progress dialog, and
 * reports the outcome in a toast naming the provider. execute takes the service, which must also
 * implement Postable, followed by the text.
 */
package com.talvenor.socialspy.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.talvenor.socialspy.R;
import com.talvenor.socialspy.reader.service.BaseOAuthService;
import com.talvenor.socialspy.reader.service.Postable;

final class PostUpdateTask
	extends AsyncTask<Object, Object, Boolean> {
	
	PostUpdateTask(final MainActivity activity) {
		this.activity = activity;
	}
	
	final MainActivity activity;
	
	private String title;
	private ProgressDialog progressDialog;

	@Override
	protected final Boolean doInBackground(final Object... params) {
		final BaseOAuthService service = (BaseOAuthService)params[0];
		final String text = (String)params[1]; 
		// Kept in a field because onPostExecute, which runs afterwards on the UI thread, formats
		// it into both messages.
		title = service.getProviderName();
		return ((Postable)service).postUpdate(text);
	}
	
	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(activity,
			null, activity.getString(R.string.posting_update), true);
	}
	
	@Override
	protected final void onPostExecute(final Boolean result) {
		// Exceptions from dismissing or toasting are swallowed.
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (result) {
				Toast.makeText(activity,
					String.format(activity.getString(R.string.update_posted_successfully), title), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity,
					String.format(activity.getString(R.string.error_posting_update), title), Toast.LENGTH_LONG).show();
			}
		} catch (final Exception exception) {
		}
	}
	
}
