/*
 * Draws a full-screen translucent help layout above other apps, started by
 * HelpAccessibilityService just after it opens the accessibility settings. The view is added in
 * onCreate, and one tap on it removes the view and stops the service.
 */
package com.ixbezo.mobilesecurity.securemode.LockScreen;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.ixbezo.antivirus.R;

public class FloatingViewAccessibilityServiceOpen extends Service{
    private WindowManager windowManager;
    private LinearLayout overlayView;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and only runs when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // get the window manager
        this.windowManager = (WindowManager) this.getSystemService(Service.WINDOW_SERVICE);
        // get the floating layout
        this.overlayView = (LinearLayout)((LayoutInflater)this.getSystemService(Service.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_service_step_accessibility, null);
        // add overlay view to the window manager

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // TYPE_SYSTEM_ALERT needs the overlay permission. FLAG_NOT_FOCUSABLE keeps key input going
        // to the window below, while the full-screen layout still receives taps.
        this.windowManager.addView(this.overlayView, params);
        // add listener to the overlay view
        this.overlayView.setOnClickListener(new CloseClickListener());
    }

    /**
     * Removes the overlay before stopping, since the window manager keeps the view after the
     * service stops.
     */
    class CloseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Any exception while removing the view or stopping is swallowed, so a tap never
            // crashes the app.
            try{
                if (overlayView != null) {
                    windowManager.removeView(overlayView);
                }
                stopSelf();
            }catch (Exception e){

            }
        }
    }
}
