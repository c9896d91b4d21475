/*
 * Shows the lock view as a full-screen portrait window added directly to the WindowManager rather
 * than through an activity. The view tree is inflated lazily on the first show, wrapped in a
 * FrameLayout, and dropped on hide so that the next show builds it again. A shown flag keeps show
 * and hide paired. Each public method other than the constructor is synchronized on the instance,
 * so calls from different threads see a single state. hide also fires a one-shot dismiss listener.
 */
package com.evralio.app.optimizer.overlay;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.evralio.app.optimizer.lib.HenryLib;
import com.evralio.app.optimizer.pin.lockscreen.R;
import com.evralio.app.optimizer.ui.ManiView;
import com.evralio.app.optimizer.util.AppUtils;

public final class OverlayWindow {

    private boolean shown;
    private boolean performanceMode;

	private WindowManager windowManager;

    private WindowManager.LayoutParams layoutParams;

	private View rootView;
	private FrameLayout container;

    private DismissListener dismissListener;

	private HenryLib helper = new HenryLib();

	@SuppressWarnings("deprecation")
    public OverlayWindow(Context context) {
        performanceMode = AppUtils.checkPerformanceMode(context);
        shown = false;
		windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
		layoutParams = new WindowManager.LayoutParams();
		layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (performanceMode) {
            // Window animations are set only in performance mode; otherwise the defaults stay.
            layoutParams.windowAnimations = helper.getWindowAnimations(context);
        }
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
	}

    public synchronized void show(Context context) {
        if (!shown) {
    	if (rootView == null) {
                container = new FrameLayout(context);
			rootView = View.inflate(context, R.layout.main_activity, null);

			layoutParams.format = helper.getPixelFormat(context);
            try {
                    // If getWindowFlags throws, the type is not set either, and the window is
                    // still added with the default values.
                    layoutParams.flags = AppUtils
                            .getWindowFlags(context, helper);
					layoutParams.type = AppUtils.getWindowType();
            } catch (Exception e) {
    			e.printStackTrace();
            }
            ManiView main = (ManiView) rootView.findViewById(R.id.mainView);
            // Gives the lock view a reference to this window.
            main.setLockCallback(this);
                container.addView(rootView);
        }
            // Guarded by shown, because adding the same container twice makes WindowManager throw.
            windowManager.addView(container, layoutParams);
        }
        shown = true;
	}

    public synchronized void hide() {
        if (windowManager != null && shown) {
            windowManager.removeView(container);
			rootView = null;
                container = null;
        }
        shown = false;
		try {
			if (dismissListener != null) {
				// The listener is cleared after one call, so it must be set again before each
				// later hide.
				dismissListener.onDismiss();
				dismissListener = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public synchronized boolean isShowing() {
        return shown;
	}

    public synchronized void setDismissListener(DismissListener dismiss) {
        dismissListener = dismiss;
	}

    public synchronized void refreshView() {
        if (rootView != null) {
            ManiView main = (ManiView) rootView.findViewById(R.id.mainView);
            main.resetLock();
        }
	}

	public static interface DismissListener {
		public void onDismiss();
	}

	public synchronized void setVisibility(int visibility) {
		if (container != null) {
            container.setVisibility(visibility);
        }

        if (rootView != null) {
			rootView.setVisibility(visibility);
		}
			}
}
