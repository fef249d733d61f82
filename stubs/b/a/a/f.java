// Stand-in for the swipe-to-dismiss-with-undo library's controller: a horizontal swipe on a row
// removes it through the callback and offers undo until the next swipe or c().
package b.a.a;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

public class f implements View.OnTouchListener, View.OnClickListener {
	private final ListView listView;
	private final m callback;
	private String undoLabel;
	private boolean undoEnabled;
	private r pending;
	private PopupWindow popup;
	private float downX, downY;
	private boolean swiping;

	public f(ListView listView, m callback, q mode) {
		this.listView = listView;
		this.callback = callback;
	}

	public void a(String undoLabel) {
		this.undoLabel = undoLabel;
	}

	/** Turns swiping on: listens to the list's touches. */
	public void b() {
		listView.setOnTouchListener(this);
	}

	/** Turns undo on: without it a swiped row is removed for good at once. */
	public void a() {
		undoEnabled = true;
	}

	/** Settles the pending removal (makes it final) and hides the undo popup. */
	public void c() {
		if (popup != null)
			popup.dismiss();
		popup = null;
		if (pending != null)
			pending.b();
		pending = null;
	}

	public boolean onTouch(View v, MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = e.getX();
			downY = e.getY();
			swiping = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(e.getX() - downX);
			if (!swiping && dx > listView.getWidth() / 4 && dx > Math.abs(e.getY() - downY)) {
				swiping = true;
				// The list stops its own tap and scroll handling for this gesture.
				MotionEvent cancel = MotionEvent.obtain(e);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				listView.onTouchEvent(cancel);
				cancel.recycle();
			}
			return swiping;
		case MotionEvent.ACTION_UP:
			if (!swiping)
				return false;
			swiping = false;
			int position = listView.pointToPosition((int) downX, (int) downY);
			if (position != ListView.INVALID_POSITION)
				remove(position);
			return true;
		}
		return false;
	}

	private void remove(int position) {
		c();
		r action = callback.a(position);
		if (!undoEnabled) {
			action.b();
			return;
		}
		pending = action;
		LinearLayout bar = new LinearLayout(listView.getContext());
		TextView message = new TextView(listView.getContext());
		message.setText(action.c());
		Button undo = new Button(listView.getContext());
		undo.setText(undoLabel);
		undo.setOnClickListener(this);
		bar.addView(message);
		bar.addView(undo);
		popup = new PopupWindow(bar, ListView.LayoutParams.WRAP_CONTENT, ListView.LayoutParams.WRAP_CONTENT);
		popup.showAtLocation(listView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/** The undo label's tap. */
	public void onClick(View v) {
		popup.dismiss();
		popup = null;
		pending.a();
		pending = null;
	}
}
