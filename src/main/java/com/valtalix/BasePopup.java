package com.valtalix;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Wraps a PopupWindow whose content a subclass supplies through setContentView.
 */
public class BasePopup {
	protected PopupWindow popup;
	protected View contentView;
	protected Context context;
	protected WindowManager windowManager;
	protected Drawable background=null;
	
	public BasePopup(Context context){
		this.context=context;
		popup=new PopupWindow(context);
		popup.setTouchInterceptor((view, event) -> onTouchIntercept(view, event));
		windowManager=(WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * A touch outside dismisses the popup and is consumed. All other events pass through
	 * untouched.
	 */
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
	 * Throws unless setContentView was called. onPrepare runs before every show, and a background
	 * drawable is always set.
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
    	// Outside touches reach the interceptor as ACTION_OUTSIDE, which dismisses the popup.
    	popup.setOutsideTouchable(true);
    	
        popup.setContentView(contentView);
    }
	
	public void dismiss(){
		popup.dismiss();
	}
	
	protected void onDismiss(){
	}
}
