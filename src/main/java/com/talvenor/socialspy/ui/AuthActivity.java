/*
 * Hosts an OAuth sign-in page in a full-screen WebView with JavaScript enabled, for the
 * BaseOAuthService passed in the "reader" intent extra. onCreate attaches an AuthWebViewClient and
 * then starts an AuthRequestTask, both bound to this activity, and the action bar's home button
 * closes the screen.
 */
package com.talvenor.socialspy.ui;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.talvenor.socialspy.reader.service.BaseOAuthService;
import com.actionbarsherlock.app.SherlockActivity;

public class AuthActivity extends SherlockActivity {
	
	BaseOAuthService reader;
	WebView webView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before the content view is set, because the
		// window rejects features requested afterwards.
		getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		reader = (BaseOAuthService)getIntent().getSerializableExtra("reader");
		// Without a service there is nothing to authorize, so the screen closes before any view is
		// built.
		if(reader == null) { finish(); return; }
		
		webView = new WebView(this);
		setContentView(webView);
		webView.setWebChromeClient(new WebChromeClient());
		
		AuthWebViewClient client = new AuthWebViewClient(this);
		webView.setWebViewClient(client);
		
		WebSettings webSettings = webView.getSettings();
	    webSettings.setJavaScriptEnabled(true);
	    
	    new AuthRequestTask(this).execute();
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				result = false;
		}
		return result;
	}
}
