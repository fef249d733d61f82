/*
 * Likes a post off the UI thread while a progress dialog is shown, then reports success or failure
 * with a toast. execute expects the reader, cast to Likeable, and the post id as a String.
 */
package com.talvenor.socialspy.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.talvenor.socialspy.R;
import com.talvenor.socialspy.reader.service.Likeable;

final class PostLikeTask
	extends AsyncTask<Object, Object, Boolean> {
	
	PostLikeTask(final NewsViewActivity activity) {
		this.activity = activity;
	}
	
	final NewsViewActivity activity;
	
	private ProgressDialog progressDialog;
	
	@Override
	protected final Boolean doInBackground(final Object... params) {
		return ((Likeable)params[0]).likeMessage((String)params[1]);
	}
	
	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(activity,
			null, activity.getString(R.string.posting_like), true);
	}
	
	@Override
	protected final void onPostExecute(final Boolean result) {
		// Exceptions from dismissing the dialog or showing the toast are caught and dropped, so
		// they are not propagated.
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (result) {
				Toast.makeText(activity, R.string.like_posted_successfully, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, R.string.error_posting_like, Toast.LENGTH_LONG).show();
			}
		} catch (final Exception exception) {	
		}
	}
	
}
