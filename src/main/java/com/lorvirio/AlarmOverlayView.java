/*
 * Top-centred overlay for OverlayService, built from the notification_alarm layout; its close
 * button hides it, and its main button hides it and opens learningProgress. Hiding reports to one
 * optional AfterHideListener: close calls onDismissed and minimize calls onStopRequested, leaving
 * the owner to decide what each means.
 */
package com.lorvirio;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;

import com.jaldaren.learningProgress;
import com.service.OverlayService;
import com.service.OverlayView;
import com.words.koreans.R;

public class AlarmOverlayView extends OverlayView {

    private AfterHideListener listener = null;

    public AlarmOverlayView(OverlayService service) {
        super(service, R.layout.notification_alarm, 1);
    }

    private void openAlarmPage(View view) {
        // Closes first, so the listener hears onDismissed before the activity starts.
        close();
        Intent intent = new Intent(getService(), learningProgress.class);
        // Started from a service rather than an activity, so the new activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getService().startActivity(intent);
    }

    private void onCloseClicked(View view) {
        close();
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    protected void close() {
        setVisibility(View.GONE);
        if (listener != null) listener.onDismissed();
    }

    @Override
    protected void show() {
        attach();
        setVisibility(View.VISIBLE);
    }

    @Override
    protected void setupViews() {
        findViewById(R.id.ivClose).setOnClickListener(this::onCloseClicked);
        findViewById(R.id.btOverlayAlarm).setOnClickListener(this::openAlarmPage);
    }

    @Override
    protected void minimize() {
        setVisibility(View.GONE);
        if (listener != null) listener.onStopRequested();
    }

    @Override
    public int getLayoutGravity() {
        return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    }

    public void setAfterHideListener(AfterHideListener listener) {
        this.listener = listener;
    }

    public interface AfterHideListener {
        void onStopRequested();
        void onDismissed();
    }

}
