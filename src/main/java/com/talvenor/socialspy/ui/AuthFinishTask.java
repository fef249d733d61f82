/*
 * Finishes a provider login in the background from the callback URI the web view intercepted, then
 * returns the user to the preferences screen. A progress dialog shows while the activity's reader
 * handles the URI. Afterwards a success or failure toast appears, and the auth activity is
 * replaced by PreferencesActivity whatever the outcome.
 */
package com.talvenor.socialspy.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.talvenor.socialspy.R;

final class AuthFinishTask extends AsyncTask {
	 private ProgressDialog progressDialog;
	 final AuthActivity activity;
	 
	 AuthFinishTask(AuthActivity activity) { this.activity = activity; }
	 
	 private Boolean finishAuth(Uri...uris) {
		try{
			activity.reader.handleCallback(uris[0]);
			return true;
		}catch(Exception ex){
			Log.e("SocialSpy","Error finishing " + activity.reader.getProviderName() + " auth: " + ex.getMessage());
		}
		return false;
	}

	@Override
	protected Object doInBackground(Object params[]) {
		// The cast holds because AuthWebViewClient passes a Uri[] as the whole varargs array.
		// Separate arguments would arrive as an Object[] and fail here with a ClassCastException.
		return finishAuth((Uri []) params);
	}
	
	@Override
	protected void onPostExecute(Object result) {
	    Boolean authorized = (Boolean)result;
	    try{
		    if(progressDialog != null) {
		    	progressDialog.dismiss();
		    	progressDialog = null;
		    }
		    
		    if(authorized)
		    	Toast.makeText(activity, activity.reader.getProviderName() + " " + activity.getString(R.string.authorized_successfully), Toast.LENGTH_SHORT).show();
		    else
		    	Toast.makeText(activity, activity.reader.getProviderName() + " " + activity.getString(R.string.authorization_failed), Toast.LENGTH_LONG).show();
		    
		    Intent intent = new Intent(activity, PreferencesActivity.class);
		    activity.startActivity(intent);
		    activity.finish();
		    
	    } catch(Exception ex) {}
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(activity, activity.reader.getProviderName(), activity.getString(R.string.completing_authorization), true);
	}
}
