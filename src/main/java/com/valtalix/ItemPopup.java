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
 * What ActionMenu and ChoiceDialog share: items of a title and an optional icon in the layout's
 * ll_items, shown by an anchor view with the arrow that points at it, and closed by a key.
 */
public abstract class ItemPopup extends BasePopup {
	private LayoutInflater inflater;
	private LinearLayout itemsLayout;
	private ImageView arrowUp;
	private ImageView arrowDown;
	private int itemLayout;
	// 1 = left, 2 = right, 3 = center, 4 = follows the anchor position
	private int style = 4;
	private int closeKey = KeyEvent.KEYCODE_BACK;

	/**
	 * layoutRes holds ll_items and the two arrows; orientation is a LinearLayout orientation.
	 */
	protected ItemPopup(Context context, int layoutRes, int orientation) {
		super(context);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(layoutRes, null);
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
	 * Adds an item that runs onClick when tapped; iconRes 0 shows no icon.
	 */
	protected View addRow(CharSequence title, int iconRes, View.OnClickListener onClick) {
		View item = inflater.inflate(itemLayout, itemsLayout, false);
		ImageView icon = (ImageView) item.findViewById(R.id.iv_icon);
		if (iconRes != 0)
			icon.setImageResource(iconRes);
		else
			icon.setVisibility(View.GONE);
		((TextView) item.findViewById(R.id.tv_title)).setText(title);
		item.setOnClickListener(onClick);
		itemsLayout.addView(item);
		return item;
	}

	/**
	 * Takes effect at the next show; the default is 4.
	 */
	public void setStyle(int style) {
		this.style = style;
	}

	/**
	 * The key that closes the popup while it has focus; Back by default.
	 */
	public void setCloseKey(int keyCode) {
		closeKey = keyCode;
	}

	public void show(View anchor) {
		preparePopup();
		showAnchored(anchor, arrowUp, arrowDown, style);
	}
}
