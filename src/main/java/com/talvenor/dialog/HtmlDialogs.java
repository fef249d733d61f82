/*
 * Builds and shows a two-button alert dialog whose body is an HTML message rendered into a
 * TextView inflated from a layout. The positive button dismisses the dialog and then calls the
 * supplied listener; the negative button only dismisses it.
 */
package com.talvenor.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talvenor.resources.LayoutIds;
import com.talvenor.resources.ViewIds;

public final class HtmlDialogs {
  
  public static void show(Activity activity,
                          String title,
                          String message,
                          String buttonPositive,
                          String buttonNegative,
                          View.OnClickListener buttonPositiveClickListener) {
    // A missing or finishing activity has no usable window for a dialog, so the call returns
    // without showing anything.
    if (activity == null || activity.isFinishing()) {
      return;
    }

    LayoutInflater factory = activity.getLayoutInflater();
    View view = factory.inflate(LayoutIds.text_dialog, null);
    view.findViewById(ViewIds.checkBox);
    TextView textView = (TextView) view.findViewById(ViewIds.textView);
    // Html.fromHtml turns the markup into styled text, so tags such as <b> show as formatting
    // rather than as literal text.
    textView.setText(Html.fromHtml(message));

    // Null button labels fall back to "Yes" and "No".
    if (buttonPositive == null) {
      buttonPositive = "Yes";
    }
    if (buttonNegative == null) {
      buttonNegative = "No";
    }

    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
    dialog.setTitle(title)
          .setView(view)
          .setInverseBackgroundForced(true)
          .setPositiveButton(buttonPositive, new PositiveClickListener(buttonPositiveClickListener, activity))
          .setNegativeButton(buttonNegative, new NegativeClickListener(activity));
    dialog.show();
  }
}
