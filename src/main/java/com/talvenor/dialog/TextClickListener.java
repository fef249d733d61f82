/*
 * Dialog button handler that forwards the click to a view listener, passing the EditText as the
 * view so the listener can read the entered text.
 */
package com.talvenor.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

public final class TextClickListener implements DialogInterface.OnClickListener {

  private final EditText text;
  private final View.OnClickListener listener;

  public TextClickListener(View.OnClickListener listener, EditText text) {
    this.listener = listener;
    this.text = text;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // This handler neither dismisses nor cancels the dialog itself; a null listener makes the
    // click do nothing here.
    if (listener != null) {
      listener.onClick(text);
    }
  }
}
