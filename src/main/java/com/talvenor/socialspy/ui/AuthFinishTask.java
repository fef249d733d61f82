package com.talvenor.socialspy.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.talvenor.socialspy.R;

/**
 * A raw AsyncTask that takes a Uri array and returns a Boolean.
 */
final class AuthFinishTask extends AsyncTask {
	 private ProgressDialog progressDialog;
	 final AuthActivity activity;
	 
	 private AuthFinishTask(AuthActivity activity) { this.activity = activity; }
	 
	 /**
	  * The byte parameter only picks this constructor; the caller passes 0.
	  */
	 AuthFinishTask(AuthActivity activity, byte unused) { this(activity); }
	 
	 /**
	  * Only the first Uri is used. Any failure is logged and returned as false, so no exception
	  * escapes the background thread.
	  */
	 private Boolean finishAuth(Uri...uris) {
		try{
			activity.reader.handleCallback(uris[0]);
			return Boolean.valueOf(true);
		}catch(Exception ex){
			Log.e("SocialSpy","Error finishing " + activity.reader.getProviderName() + " auth: " + ex.getMessage());
		}
		return Boolean.valueOf(false);
	}

	@Override
	protected Object doInBackground(Object aobj[]) {
		return finishAuth(((Uri []) aobj));
	}
	
	@Override
	protected void onPostExecute(Object obj) {
	    Boolean boolean1 = (Boolean)obj;
	    // Errors here, for example after the activity's window is gone, are swallowed.
	    try{
		    if(progressDialog != null) {
		    	progressDialog.dismiss();
		    	progressDialog = null;
		    }
		    
		    if(boolean1.booleanValue())
		    	Toast.makeText(activity, new StringBuilder(String.valueOf(activity.reader.getProviderName())).append(" ").append(activity.getString(R.string.authorized_successfully)).toString(),0).show();
		    else
		    	Toast.makeText(activity, new StringBuilder(String.valueOf(activity.reader.getProviderName())).append(" ").append(activity.getString(R.string.authorization_failed)).toString(),1).show();
		    
		    // The task goes back to preferences on success and on failure, so the toggles refresh,
		    // and then ends the auth activity.
		    Intent intent = new Intent(activity, PreferencesActivity.class);
		    activity.startActivity(intent);
		    activity.finish();
		    
	    } catch(Exception ex) {}
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before the background work. The dialog is indeterminate.
		progressDialog = ProgressDialog.show(activity, activity.reader.getProviderName(), activity.getString(R.string.completing_authorization), true);
	}
}
