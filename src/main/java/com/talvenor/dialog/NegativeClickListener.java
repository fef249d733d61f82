/*
 * Negative-button handler used by HtmlDialogs: it dismisses the dialog, then, when set, calls a
 * click listener with a null view and records the value 2 under a preference key.
 */
package com.talvenor.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

final class NegativeClickListener implements DialogInterface.OnClickListener {

  private final Activity activity;
  private final String prefKey = null;
  private final View.OnClickListener listener = null;

  NegativeClickListener(Activity activity) {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Dismissal comes before any callback, as in PositiveClickListener, which records 1 instead of
    // 2 for the same kind of key.
    dialog.dismiss();
    if (listener != null) {
      listener.onClick(null);
    }
    
    if (prefKey != null) {
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
      editor.putInt(prefKey, 2);
      editor.commit();
    }
  }
}
