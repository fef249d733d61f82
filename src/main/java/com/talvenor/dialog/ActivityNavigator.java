/*
 * Opens the destination activity with FLAG_ACTIVITY_CLEAR_TOP, which closes any activities stacked
 * above an existing instance of it, then finishes the current one.
 */
package com.talvenor.dialog;

import android.app.Activity;
import android.content.Intent;

public final class ActivityNavigator {

  public static void switchActivity(Activity currentActivity, Class destinationActivity) {
    Intent i = new Intent(currentActivity, destinationActivity);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      
    currentActivity.startActivity(i);
    currentActivity.finish();
  }
}
