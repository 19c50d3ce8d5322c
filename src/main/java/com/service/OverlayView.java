package com.service;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * A view drawn over other apps by an OverlayService. It inflates its layout into itself, then
 * setupViews wires it; show attaches it to the window manager. A touch outside it, while it is
 * shown, minimizes it.
 */
public abstract class OverlayView extends FrameLayout {

    private final OverlayService service;
    private boolean attached = false;

    public OverlayView(OverlayService service, int layoutResId, int id) {
        super(service);
        this.service = service;
        setId(id);
        LayoutInflater.from(service).inflate(layoutResId, this);
        setupViews();
    }

    public OverlayService getService() {
        return service;
    }

    private WindowManager getWindowManager() {
        return (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
    }

    /** Adds the view to the window manager once; later calls do nothing. */
    protected void attach() {
        if (attached)
            return;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        params.gravity = getLayoutGravity();
        getWindowManager().addView(this, params);
        attached = true;
    }

    /** Removes the view from the window manager. */
    public void destroy() {
        if (!attached)
            return;
        getWindowManager().removeView(this);
        attached = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE && getVisibility() == VISIBLE) {
            minimize();
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    protected abstract void setupViews();

    protected abstract void show();

    protected abstract void close();

    protected abstract void minimize();

    public int getLayoutGravity() {
        return Gravity.CENTER;
    }
}
