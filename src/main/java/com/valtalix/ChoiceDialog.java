package com.valtalix;

import android.content.Context;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.words.koreans.R;

/**
 * A row of choices shown by an anchor view. Each choice carries the id given to addItem, and the
 * listener gets that id, not the choice's position.
 */
public class ChoiceDialog extends BasePopup {
	public interface OnItemSelectedListener {
		void onItemSelected(ChoiceDialog dialog, int itemId);
	}

	private LayoutInflater inflater;
	private LinearLayout itemsLayout;
	private ImageView arrowUp;
	private ImageView arrowDown;
	private int itemLayout;
	private SparseArray<View> items = new SparseArray<>();
	private OnItemSelectedListener listener;
	// 1 = left, 2 = right, 3 = center, 4 = follows the anchor position
	private int style = 4;
	private int closeKey = KeyEvent.KEYCODE_BACK;
	private boolean cancelable = true;

	/**
	 * orientation is a LinearLayout orientation: 0 sets the choices side by side.
	 */
	public ChoiceDialog(Context context, int orientation) {
		super(context);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.choice_dialog, null);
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

	public void addItem(int id, int titleRes) {
		addItem(id, titleRes, 0);
	}

	public void addItem(int id, int titleRes, int iconRes) {
		View item = inflater.inflate(itemLayout, itemsLayout, false);
		ImageView icon = (ImageView) item.findViewById(R.id.iv_icon);
		if (iconRes != 0)
			icon.setImageResource(iconRes);
		else
			icon.setVisibility(View.GONE);
		((TextView) item.findViewById(R.id.tv_title)).setText(titleRes);
		item.setOnClickListener(v -> onItemClick(id));
		itemsLayout.addView(item);
		items.put(id, item);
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
	 * Takes effect at the next show; the default is 4.
	 */
	public void setStyle(int style) {
		this.style = style;
	}

	/**
	 * The key that closes the dialog while it has focus; Back by default.
	 */
	public void setCloseKey(int keyCode) {
		closeKey = keyCode;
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

	public void show(View anchor) {
		preparePopup();
		// Touches outside are eaten here before the popup's own handling would close it.
		if (!cancelable)
			popup.setTouchInterceptor((v, event) -> isOutside(v, event));
		showAnchored(anchor, arrowUp, arrowDown, style);
	}
}
