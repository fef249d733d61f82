/*
 * Dialog button handler that cancels the dialog, so its cancel listener fires, then calls the
 * click listener, if one is set, with a null view.
 */
package com.talvenor.dialog;

import android.content.DialogInterface;
import android.view.View;

public final class CancelClickListener implements DialogInterface.OnClickListener {

  private final View.OnClickListener listener = null;

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    dialog.cancel();
    if (listener != null) {
      listener.onClick(null);
    }
  }
}
