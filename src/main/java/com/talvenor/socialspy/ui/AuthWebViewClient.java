/*
 * Shows the activity's indeterminate progress indicator while each page loads, and intercepts
 * navigation to the reader's callback URL.
 */
package com.talvenor.socialspy.ui;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class AuthWebViewClient extends WebViewClient {
	
	 final AuthActivity activity;
	 
	 AuthWebViewClient(AuthActivity activity) {this.activity = activity;}
	 
	 @Override
	 public final void onPageFinished(WebView view, String url) {
		 activity.setProgressBarIndeterminateVisibility(false);
		 super.onPageFinished(view, url);
	 }

	 @Override
	 public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		 activity.setProgressBarIndeterminateVisibility(true);
		 super.onPageStarted(view, url, favicon);
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		// This is a substring match, so any URL containing the callback URL, with its query
		// included, goes to AuthFinishTask instead of loading. Other URLs return false and load
		// normally.
		if(url.contains(this.activity.reader.getCallbackUrl())) {
			Uri uri = Uri.parse(url);
			new AuthFinishTask(activity).execute(new Uri[] {uri});
			return true;
		} else {
			return false;
		}
	}
}
