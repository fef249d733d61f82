/*
 * Application subclass that sets up the app-wide static state other screens read: shared
 * preferences, the SocialSpyDao post store, date and time formats, and the license flag. These
 * fields are assigned in onCreate, so prefs and postStore are null until the application object
 * has been created.
 */
package com.talvenor.socialspy.ui;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;

import com.talvenor.pkg.PackageUtils;
import com.talvenor.socialspy.db.SocialSpyDao;
import com.reporting.trace.Trace;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class Program extends Application{
	
	public static SharedPreferences prefs;
	public static SocialSpyDao postStore;
	public static DateFormat dateFormat;
    public static DateFormat timeFormat;
    public static boolean ready = true;
    public static boolean licensed = false;
    public static boolean debugMode = false;
    public static boolean sourceViewEnabled = false;
    
    /**
     * Writes licensed to the lflag preference only when it differs from the stored value, which
     * defaults to false; otherwise no commit happens. prefs must already be set.
     */
    public static void saveLicenseFlag(){
    	if(licensed == prefs.getBoolean("lflag", false))
    		return;    	
    	    	
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean("lflag", licensed);
		editor.commit();		
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Trace.init runs only in builds without the debuggable flag.
		if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
			Trace.init(this, "YOUR_TRACE_API_KEY");
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		postStore = new SocialSpyDao(getApplicationContext());		
		dateFormat = new SimpleDateFormat("MMM, dd yyyy");
		timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
		
		licensed = PackageUtils.isLicensed(this);
		saveLicenseFlag();
	}			
}
