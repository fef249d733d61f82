/*
 * Dialog button handler that dismisses the dialog, then calls a click listener if one is set and,
 * when a preference key is set, stores the check box state under that key in the default shared
 * preferences.
 */
package com.talvenor.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

public final class CheckBoxClickListener implements DialogInterface.OnClickListener {

  private final Activity activity;
  private final CheckBox checkBox;
  private final String prefKey;
  private final View.OnClickListener listener;

  public CheckBoxClickListener(View.OnClickListener listener, Activity activity, CheckBox checkBox) {
    this.listener = listener;
    this.prefKey = null;
    this.activity = activity;
    this.checkBox = checkBox;  
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Dismissing first means the listener runs after the dialog has closed; the listener receives
    // null rather than the clicked view.
    dialog.dismiss();
    if (listener != null) {
      listener.onClick(null);
    }
    
    if (prefKey != null) {
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
      editor.putBoolean(prefKey, checkBox.isChecked());
      // commit writes synchronously on the calling thread, so the stored value is on disk when
      // onClick returns.
      editor.commit();
    }
  }
}
