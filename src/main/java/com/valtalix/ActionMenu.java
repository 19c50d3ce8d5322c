package com.valtalix;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.words.koreans.R;

/**
 * A popup menu shown by an anchor view. Each item carries the id given to addItem, and the
 * listener gets that id, not the item's position.
 */
public class ActionMenu extends BasePopup {
	public interface OnMenuItemSelectedListener {
		void onMenuItemSelected(ActionMenu menu, int itemId);
	}

	private LayoutInflater inflater;
	private LinearLayout itemsLayout;
	private ImageView arrowUp;
	private ImageView arrowDown;
	private int itemLayout;
	private OnMenuItemSelectedListener listener;
	// 1 = left, 2 = right, 3 = center, 4 = follows the anchor position
	private int style = 4;
	private int closeKey = KeyEvent.KEYCODE_BACK;

	/**
	 * orientation is a LinearLayout orientation: 1 lists the items one under another.
	 */
	public ActionMenu(Context context, int orientation) {
		super(context);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.action_menu, null);
		itemsLayout = (LinearLayout) root.findViewById(R.id.ll_items);
		itemsLayout.setOrientation(orientation);
		itemLayout = orientation == LinearLayout.HORIZONTAL ? R.layout.menuaction_item_horizontal : R.layout.menuaction_item_vertical;
		arrowUp = (ImageView) root.findViewById(R.id.arrow_up);
		arrowDown = (ImageView) root.findViewById(R.id.arrow_down);
		root.setFocusableInTouchMode(true);
		root.setOnKeyListener((v, keyCode, event) -> onKey(keyCode, event));
		setContentView(root);
	}

	private boolean onKey(int keyCode, KeyEvent event) {
		if (keyCode != closeKey)
			return false;
		if (event.getAction() == KeyEvent.ACTION_UP)
			dismiss();
		return true;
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
		View item = inflater.inflate(itemLayout, itemsLayout, false);
		ImageView icon = (ImageView) item.findViewById(R.id.iv_icon);
		if (iconRes != 0)
			icon.setImageResource(iconRes);
		else
			icon.setVisibility(View.GONE);
		((TextView) item.findViewById(R.id.tv_title)).setText(title);
		item.setOnClickListener(v -> onItemClick(id, sticky));
		itemsLayout.addView(item);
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

	/**
	 * Takes effect at the next show; the default is 4.
	 */
	public void setStyle(int style) {
		this.style = style;
	}

	/**
	 * The key that closes the menu while it has focus; Back by default.
	 */
	public void setCloseKey(int keyCode) {
		closeKey = keyCode;
	}

	public void show(View anchor) {
		preparePopup();
		showAnchored(anchor, arrowUp, arrowDown, style);
	}
}
