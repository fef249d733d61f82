package com.talvenor.socialspy.ui;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the progress spinner during page loads and catches the OAuth callback.
 */
final class AuthWebViewClient extends WebViewClient {
	
	 final AuthActivity activity;
	 
	 AuthWebViewClient(AuthActivity activity) {this.activity = activity;}
	 
	 @Override
	 public final void onPageFinished(WebView webview, String s) {
		 activity.setProgressBarIndeterminateVisibility(false);
		 super.onPageFinished(webview, s);
	 }

	 @Override
	 public final void onPageStarted(WebView webview, String s, Bitmap bitmap) {
		 activity.setProgressBarIndeterminateVisibility(true);
		 super.onPageStarted(webview, s, bitmap);
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView webview, String s) {
		// This is a substring match, so callback URLs carrying query parameters still match.
		// Returning true stops the WebView from loading the URL while the token exchange runs in
		// the background.
		if(s.contains(this.activity.reader.getCallbackUrl())) {
			Uri uri = Uri.parse(s);
			(new AuthFinishTask(activity, (byte) 0)).execute(new Uri[] {uri});
			return true;
		} else {
			return false;
		}
	}
}
