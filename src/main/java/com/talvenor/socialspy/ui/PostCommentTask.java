/*
 * Posts a comment off the UI thread behind a progress dialog, then reports the result with a
 * toast. execute must receive the reader (cast to Commentable), the post id and the text, in that
 * order, and a successful post clears the activity's draft comment.
 */
package com.talvenor.socialspy.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.talvenor.socialspy.R;
import com.talvenor.socialspy.reader.service.Commentable;

final class PostCommentTask
	extends AsyncTask<Object, Object, Boolean> {
	PostCommentTask(final NewsViewActivity activity) {
		this.activity = activity;
	}
	
	final NewsViewActivity activity;
	
	private ProgressDialog progressDialog;
	
	@Override
	protected final Boolean doInBackground(final Object... params) {
		return ((Commentable)params[0]).postComment((String)params[1], (String)params[2]);
	}
	
	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(activity,
			null, "Posting comment...", true);
	}
	
	@Override
	protected final void onPostExecute(final Boolean result) {
		// Any exception while dismissing the dialog or showing the toast is swallowed.
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (result) {
				Toast.makeText(activity, R.string.comment_posted_successfully, Toast.LENGTH_SHORT).show();
				activity.draftComment = null;
			} else {
				Toast.makeText(activity, R.string.error_posting_comment, Toast.LENGTH_LONG).show();
			}
		} catch (final Exception exception) {	
		}
	}
	
}
