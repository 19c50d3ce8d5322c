package com.valtalix;

import android.content.Context;

import com.words.koreans.R;

/**
 * A popup menu shown by an anchor view. Each item carries the id given to addItem, and the
 * listener gets that id, not the item's position.
 */
public class ActionMenu extends ItemPopup {
	public interface OnMenuItemSelectedListener {
		void onMenuItemSelected(ActionMenu menu, int itemId);
	}

	private OnMenuItemSelectedListener listener;

	/**
	 * orientation is a LinearLayout orientation: 1 lists the items one under another.
	 */
	public ActionMenu(Context context, int orientation) {
		super(context, R.layout.action_menu, orientation);
	}

	/**
	 * group and order are accepted as on an Android Menu; items are listed in the order added.
	 */
	public void addItem(int group, int id, int order, String title) {
		addRow(id, title, 0, false);
	}

	public void addItem(int group, int id, int order, int titleRes) {
		addRow(id, context.getString(titleRes), 0, false);
	}

	public void addItem(int id, int titleRes) {
		addRow(id, context.getString(titleRes), 0, false);
	}

	public void addItem(int id, int titleRes, int iconRes) {
		addRow(id, context.getString(titleRes), iconRes, false);
	}

	/**
	 * A sticky item leaves the menu open when tapped.
	 */
	public void addItem(int id, int titleRes, int iconRes, boolean sticky) {
		addRow(id, context.getString(titleRes), iconRes, sticky);
	}

	private void addRow(int id, String title, int iconRes, boolean sticky) {
		addRow(title, iconRes, v -> onItemClick(id, sticky));
	}

	private void onItemClick(int id, boolean sticky) {
		if (!sticky)
			dismiss();
		if (listener != null)
			listener.onMenuItemSelected(this, id);
	}

	public void setOnItemClickListener(OnMenuItemSelectedListener listener) {
		this.listener = listener;
	}
}
