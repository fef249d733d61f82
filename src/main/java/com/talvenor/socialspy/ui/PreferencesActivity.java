/*
 * Settings screen whose provider checkboxes mirror login state: a box is checked exactly when a
 * fresh instance of that reader reports it is logged in. Ticking a box starts AuthActivity with a
 * new reader and rejects the change, so the box stays unchecked until the toggles are refreshed.
 * Unticking logs the reader out and accepts the change. refreshToggles runs in onCreate and again
 * in onNewIntent, and an optional screenKey extra opens a nested preference screen directly.
 */
package com.talvenor.socialspy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import com.talvenor.dialog.ActivityNavigator;
import com.talvenor.socialspy.R;
import com.talvenor.socialspy.reader.FacebookReader;
import com.talvenor.socialspy.reader.FlickrReader;
import com.talvenor.socialspy.reader.FoursquareReader;
import com.talvenor.socialspy.reader.InstagramReader;
import com.talvenor.socialspy.reader.TumblrReader;
import com.talvenor.socialspy.reader.TwitterReader;
import com.talvenor.socialspy.reader.VkReader;
import com.talvenor.socialspy.reader.YammerService;
import com.talvenor.socialspy.reader.service.BaseOAuthService;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

public class PreferencesActivity extends SherlockPreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
		
    /**
     * Checked state comes from each reader's isLoggedIn, not from the stored preference value.
     * This activity is registered as change listener on all eight boxes. Each key must exist in
     * R.xml.preferences, since findPreference's result is used without a null check.
     */
    private void refreshToggles(){
    	CheckBoxPreference twitter = (CheckBoxPreference) findPreference("enableTwitter");
    	twitter.setChecked((new TwitterReader()).isLoggedIn());    	  	
    	twitter.setOnPreferenceChangeListener(this);        

    	CheckBoxPreference facebook = (CheckBoxPreference) findPreference("enableFacebook");
    	facebook.setChecked((new FacebookReader()).isLoggedIn());    	  	
    	facebook.setOnPreferenceChangeListener(this);
                
        CheckBoxPreference foursquare = (CheckBoxPreference) findPreference("enableFoursquare");
        foursquare.setChecked((new FoursquareReader()).isLoggedIn());    	
        foursquare.setOnPreferenceChangeListener(this);
        
        CheckBoxPreference tumblr = (CheckBoxPreference) findPreference("enableTumblr");
        tumblr.setChecked((new TumblrReader()).isLoggedIn());    	
        tumblr.setOnPreferenceChangeListener(this);
        
        CheckBoxPreference instagram = (CheckBoxPreference) findPreference("enableInstagram");
        instagram.setChecked((new InstagramReader()).isLoggedIn());    	
        instagram.setOnPreferenceChangeListener(this);
        
        CheckBoxPreference flickr = (CheckBoxPreference) findPreference("enableFlickr");
        flickr.setChecked((new FlickrReader()).isLoggedIn());    	
        flickr.setOnPreferenceChangeListener(this);
        
        CheckBoxPreference vk = (CheckBoxPreference) findPreference("enableVK");
        vk.setChecked((new VkReader()).isLoggedIn());    	
        vk.setOnPreferenceChangeListener(this);

        CheckBoxPreference yammer = (CheckBoxPreference) findPreference("enableYammer");
        yammer.setChecked((new YammerService()).isLoggedIn());    	
        yammer.setOnPreferenceChangeListener(this);
    }
    
    /**
     * putExtra accepts the reader only because BaseOAuthService is Serializable or Parcelable; it
     * travels under the key reader.
     */
    private void startAuthorization(BaseOAuthService service){
    	Intent intent = new Intent(this, AuthActivity.class);
    	intent.putExtra("reader", service);
    	startActivity(intent);
    }
    
	/**
	 * startAuthorization uses startActivity rather than startActivityForResult, so no result from
	 * AuthActivity arrives here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
	}	
        	    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		addPreferencesFromResource(R.xml.preferences);
		
        refreshToggles();
        
        // The extra is removed after use, so a later recreation with the same intent does not open
        // the nested screen again.
        String screenKey = getIntent().getStringExtra("screenKey");
        if(screenKey != null)
        {
        	getIntent().removeExtra("screenKey");
	    	Preference screen = findPreference(screenKey);
	        PreferenceScreen root = getPreferenceScreen();
	        
	        //This allows us to mimic a click on the target item:        
			ListAdapter listAdapter = root.getRootAdapter();
			// The root adapter is scanned for the preference with that key, and a click at its
			// index opens it. An unknown key makes screen null, no item equals it, and the
			// settings stay at the root.
			int itemCount = listAdapter.getCount();
			for (int itemNumber = 0; itemNumber < itemCount; itemNumber++) 
				if (listAdapter.getItem(itemNumber).equals(screen)){
					root.onItemClick(null, null, itemNumber, 0);
					break;
				}
        	
        }        
	}
	
    @Override
    public void onNewIntent(Intent intent){
    	refreshToggles();    	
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
    
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		
		if("enableTwitter".equals(key)){
			if(Boolean.TRUE.equals(newValue)){
				startAuthorization(new TwitterReader());
				return false;
			}else
				(new TwitterReader()).logout();
			
		}else if("enableFacebook".equals(key)){
			if(Boolean.TRUE.equals(newValue)){
				startAuthorization(new FacebookReader());
				return false;
			}else
				(new FacebookReader()).logout();
			
		}else if("enableFoursquare".equals(key)){
			if(Boolean.TRUE.equals(newValue)){
				startAuthorization(new FoursquareReader());
				return false;
			}else
				(new FoursquareReader()).logout();
			
		}else if("enableTumblr".equals(key)){
			if(Boolean.TRUE.equals(newValue)){
				startAuthorization(new TumblrReader());
				return false;
			}else
				(new TumblrReader()).logout();
			
		}else if("enableInstagram".equals(key)){
			if(Boolean.TRUE.equals(newValue)){
				startAuthorization(new InstagramReader());
				return false;
			}else
				(new InstagramReader()).logout();
			
		}else if("enableFlickr".equals(key)){
			if(Boolean.TRUE.equals(newValue)){
				startAuthorization(new FlickrReader());
				return false;
			}else
				(new FlickrReader()).logout();
			
		}else if("enableVK".equals(key)){
			if(Boolean.TRUE.equals(newValue)){
				startAuthorization(new VkReader());
				return false;
			}else
				(new VkReader()).logout();

		}else if("enableYammer".equals(key)){
			if(Boolean.TRUE.equals(newValue)){
				startAuthorization(new YammerService());
				return false;
			}else
				(new YammerService()).logout();
		}
		
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		return false;
	}
}
