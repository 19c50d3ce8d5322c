/*
 * Shows a PopupWindow beside an anchor view, with one of two arrow images pointing at it and an
 * entry animation chosen by where the anchor sits on screen. A subclass calls setContentView, then
 * preparePopup to apply size, background and touch flags, then showAnchored to place and show the
 * window. Touches outside the window close it, and onPrepare and onDismiss are empty hooks for
 * subclasses. The popup, content view and window manager are shared state used by every step.
 */
package com.valtalix;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.words.koreans.R;

public class BasePopup {
	protected PopupWindow popup;
	protected View contentView;
	protected Context context;
	protected WindowManager windowManager;
	/**
	 * Null makes preparePopup use its fixed ColorDrawable; a subclass assigns this before
	 * preparePopup to use its own.
	 */
	protected Drawable background=null;
	
	public BasePopup(Context context){
		this.context=context;
		popup=new PopupWindow(context);
		// Outside touches arrive here only because preparePopup calls setOutsideTouchable(true);
		// the interceptor then dismisses and consumes them.
		popup.setTouchInterceptor((view, event) -> onTouchIntercept(view, event));
		// Each dismissal, including the one from an outside touch, calls the onDismiss hook.
		popup.setOnDismissListener(() -> onDismiss());
		windowManager=(WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	private boolean onTouchIntercept(View view, MotionEvent event){
		if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
    		popup.dismiss();
    		return true;
    	}
		return false;
	}
	
	public boolean isShowing(){
		return popup.isShowing();
	}
	
	/**
	 * 完成弹出窗进行前的工作，再次显示前会被重新调用
	 */
	protected void onPrepare(){
	}
	
    public void setContentView(View root) {
        contentView = root;
        popup.setContentView(root);
    }
	
	/**
	 * Throws IllegalStateException unless setContentView ran first, so showAnchored never works on
	 * a null contentView; onPrepare runs before the background and window flags are set.
	 */
	protected void preparePopup() {
		if (contentView == null)
            throw new IllegalStateException("setContentView was not called with a view to display.");
		onPrepare();
		if(background==null)
			popup.setBackgroundDrawable(new ColorDrawable(0x9999ff));
		else
			popup.setBackgroundDrawable(background);
    	popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    	popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    	popup.setTouchable(true);
    	popup.setFocusable(true);
    	popup.setOutsideTouchable(true);
    	
        popup.setContentView(contentView);
    }
	
	/**
	 * Shows the prepared popup by the anchor, with the arrow that points at it. style: 1 left,
	 * 2 right, 3 centre, 4 chosen by the anchor's position.
	 */
	protected void showAnchored(View anchor, ImageView arrowUp, ImageView arrowDown, int style) {
		int[] loc = new int[2];
		anchor.getLocationOnScreen(loc);
		Rect rect = new Rect(loc[0], loc[1], loc[0] + anchor.getWidth(), loc[1] + anchor.getHeight());
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		int pw = metrics.widthPixels;
		int ph = metrics.heightPixels;
		contentView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Unspecified specs give the content its natural size, so the width below is what it asks
		// for, capped at the screen width.
		contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int width = Math.min(contentView.getMeasuredWidth(), pw);
		int height = contentView.getMeasuredHeight();
		popup.setWidth(width);
		// Below the anchor when it fits, otherwise on the side with more room. A popup taller than
		// that room is cut to it and scrolls.
		boolean arrowOnBottom = rect.bottom + height > ph && rect.top > ph - rect.bottom;
		int room = arrowOnBottom ? rect.top : ph - rect.bottom;
		if (height > room) {
			height = room;
			popup.setHeight(height);
		}
		// Centred on the screen, unless the anchor centre lies outside the popup: then aligned to
		// the anchor's edge on that side.
		int x = 0;
		// Example with screen width 1080 and popup 600 wide: x starts at 240; an anchor centred at
		// 100 lies left of it, so x becomes the anchor's left edge instead.
		if (pw > width) {
			x = (pw - width) / 2;
			if (rect.centerX() < x)
				x = rect.left;
			else if (x + width < rect.centerX())
				x = rect.right - width;
		}
		int y = arrowOnBottom ? rect.top - height : rect.bottom;
		// The arrow offset is measured from the popup's left edge, so it keeps pointing at the
		// anchor centre wherever x ended up.
		positionArrow(arrowOnBottom ? arrowDown : arrowUp, arrowOnBottom ? arrowUp : arrowDown, arrowOnBottom, rect.centerX() - x, height);
		applyAnimation(pw, rect.centerX() - (arrowOnBottom ? arrowDown : arrowUp).getMeasuredWidth() / 2, arrowOnBottom, style);
		// Screen positions are shifted by the root view's offset to match the anchor window.
		int[] location = new int[2];
		anchor.getRootView().getLocationOnScreen(location);
		// Only positive offsets are subtracted, so a root window at or above the screen origin is
		// left unshifted.
		if (location[0] > 0)
			x -= location[0];
		if (location[1] > 0)
			y -= location[1];
		popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	/**
	 * Places the visible arrow by margins inside a RelativeLayout: left margin is the arrow centre
	 * minus half its width, top margin is 0 above the content or content height minus arrow height
	 * below it.
	 */
	private void positionArrow(ImageView shown, ImageView hidden, boolean arrowOnBottom, int arrowX, int contentHeight) {
		shown.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(shown.getLayoutParams());
		params.setMargins(arrowX - shown.getMeasuredWidth() / 2, arrowOnBottom ? contentHeight - shown.getMeasuredHeight() : 0, 0, 0);
		shown.setLayoutParams(params);
		// INVISIBLE rather than GONE keeps the unused arrow's space in the layout.
		hidden.setVisibility(View.INVISIBLE);
	}

	private void applyAnimation(int pw, int arrowX, boolean arrowOnBottom, int style) {
		int side = style;
		// Example with screen width 1080: an arrow at 270 or less picks 1, below 810 picks 3, else
		// 2; any style other than 1 to 4 leaves the animation unchanged.
		if (style == 4)
			side = arrowX <= pw / 4 ? 1 : (arrowX < pw / 4 * 3 ? 3 : 2);
		switch (side) {
		case 1:
			popup.setAnimationStyle(arrowOnBottom ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			break;
		case 2:
			popup.setAnimationStyle(arrowOnBottom ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			break;
		case 3:
			popup.setAnimationStyle(arrowOnBottom ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			break;
		}
	}

	public void dismiss(){
		popup.dismiss();
	}
	
	protected void onDismiss(){
	}
}
