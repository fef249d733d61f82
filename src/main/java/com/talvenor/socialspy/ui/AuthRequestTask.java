/*
 * Fetches the provider's authorization URL off the UI thread, with a progress dialog shown
 * meanwhile, and loads that URL into the auth activity's web view.
 */
package com.talvenor.socialspy.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.talvenor.socialspy.R;

final class AuthRequestTask extends AsyncTask {
	
	 private ProgressDialog progressDialog;
	 final AuthActivity activity;
	 
	 AuthRequestTask(AuthActivity activity) {this.activity = activity;}
	 
	 private String fetchAuthUrl(){
		 try{
			return activity.reader.getAuthorizationUrl();				
		}catch(Exception ex){
			Log.e("SocialSpy", "Error in " + activity.reader.getProviderName() + " auth: " + ex.getMessage());
			return null;
		}	 
	 }

	@Override
	protected Object doInBackground(Object params[]) {
		return fetchAuthUrl();
	}

	@Override
	protected void onPostExecute(Object result) {
	    String url = (String)result;
	    try{
		    if(progressDialog != null) {
		    	progressDialog.dismiss();
		    	progressDialog = null;
		    }
		    
		    // Null is the failure signal, returned whenever getAuthorizationUrl throws. In that
		    // case the user gets a long toast and is sent back to PreferencesActivity. On success
		    // the activity stays open with the login page loading.
		    if(url != null) {
		    	activity.webView.loadUrl(url);		    	
		    }else {
		    	Toast.makeText(activity, activity.reader.getProviderName() + " " + activity.getString(R.string.authorization_failed), Toast.LENGTH_LONG).show();
		    	
		    	Intent intent = new Intent(activity, PreferencesActivity.class);
		    	activity.startActivity(intent);
		    	activity.finish();
		    }
	    }catch(Exception ex){}
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(activity, activity.reader.getProviderName(), activity.getString(R.string.requesting_authorization), true);
	}
}
