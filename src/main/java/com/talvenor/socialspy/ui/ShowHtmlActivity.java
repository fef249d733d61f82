/*
 * Full-screen web view that shows either a URL or an inline HTML string passed as Intent extras,
 * with a home button back to MainActivity. The url extra takes precedence: html is read only when
 * url is absent, and a null html value leaves the page blank.
 */
package com.talvenor.socialspy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.talvenor.dialog.ActivityNavigator;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

public class ShowHtmlActivity extends SherlockActivity {

	private WebView webView;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		webView = new WebView(this);		
		setContentView(webView);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
						
		// Any exception while reading the extras or loading leaves the view blank rather than
		// closing the activity.
		try {
			Intent intent = getIntent();			
	        if(intent.hasExtra("url")){
	        	String url = intent.getStringExtra("url");
	       	 	webView.loadUrl(url);
	        } else if (intent.hasExtra("html")) {
	            String data = intent.getStringExtra("html");
	            if (data != null) {
	                webView.loadData(data, "text/html", null);	               
	            }
	        }
		} catch (Exception e) {}
	}

	@Override
	public void onDestroy() {
		// The web view was created with this activity as its context, so it is destroyed and the
		// field cleared before super.onDestroy runs.
		webView.destroy();
		webView = null;
		super.onDestroy();
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {            
        	case android.R.id.home:
        		ActivityNavigator.switchActivity(this, MainActivity.class);
        		break;     
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
	}
}
