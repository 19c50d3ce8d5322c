package com.valtalix;

import android.content.Context;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.words.koreans.R;

/**
 * A row of choices shown by an anchor view. Each choice carries the id given to addItem, and the
 * listener gets that id, not the choice's position.
 */
public class ChoiceDialog extends ItemPopup {
	public interface OnItemSelectedListener {
		void onItemSelected(ChoiceDialog dialog, int itemId);
	}

	private SparseArray<View> items = new SparseArray<>();
	private OnItemSelectedListener listener;
	private boolean cancelable = true;

	/**
	 * orientation is a LinearLayout orientation: 0 sets the choices side by side.
	 */
	public ChoiceDialog(Context context, int orientation) {
		super(context, R.layout.choice_dialog, orientation);
	}

	public void addItem(int id, int titleRes) {
		addItem(id, titleRes, 0);
	}

	public void addItem(int id, int titleRes, int iconRes) {
		items.put(id, addRow(context.getText(titleRes), iconRes, v -> onItemClick(id)));
	}

	/**
	 * The view of the choice added with this id, or null.
	 */
	public View getItemView(int id) {
		return items.get(id);
	}

	private void onItemClick(int id) {
		dismiss();
		if (listener != null)
			listener.onItemSelected(this, id);
	}

	public void setOnItemClickListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * When false, a touch outside the dialog does not close it; a choice must be made.
	 */
	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	private boolean isOutside(View view, MotionEvent event) {
		return event.getAction() == MotionEvent.ACTION_OUTSIDE
				|| (event.getAction() == MotionEvent.ACTION_DOWN && (event.getX() < 0 || event.getY() < 0
						|| event.getX() >= view.getWidth() || event.getY() >= view.getHeight()));
	}

	@Override
	public void show(View anchor) {
		// Touches outside are eaten here before the popup's own handling would close it.
		if (!cancelable)
			popup.setTouchInterceptor((v, event) -> isOutside(v, event));
		super.show(anchor);
	}
}
