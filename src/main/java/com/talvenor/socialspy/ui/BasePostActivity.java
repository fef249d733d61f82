/*
 * Base for compose screens that share a Save/Cancel options menu. Save calls save(), Cancel
 * finishes with RESULT_CANCELED, and the home button switches to MainActivity.
 */
package com.talvenor.socialspy.ui;

import com.talvenor.dialog.ActivityNavigator;
import com.talvenor.socialspy.R;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public abstract class BasePostActivity extends SherlockActivity {

	/**
	 * The default reports RESULT_OK with no data. Subclasses override it to validate input and
	 * attach an Intent, and they must then call finish themselves.
	 */
	protected void save() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.post_menu, menu);		
		return true;
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.menSave:
				save();
				break;
			case R.id.menCancel:
				setResult(RESULT_CANCELED);
				finish();
				break;
			case android.R.id.home:
				ActivityNavigator.switchActivity(this, MainActivity.class);
	        	break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
}
