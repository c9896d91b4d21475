/*
 * Shows battery level and a charging state, a signal-strength icon and the network operator name
 * in one row. When the key_show_status_bar preference is false, onFinishInflate creates the
 * monitors and looks up the child views; otherwise everything stays null and the view does
 * nothing. The monitors are started on attach and stopped on detach. Their callbacks only post
 * messages (100 for battery, 101 for signal) to a handler bound to the inflating thread, and that
 * handler updates the child views.
 */
package com.evralio.app.optimizer.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.SignalStrength;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evralio.app.optimizer.pin.lockscreen.R;
import com.evralio.app.optimizer.util.AppUtils;
import com.evralio.app.optimizer.util.PreferenceUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class SignalLayout extends RelativeLayout implements
        BatteryMonitor.BatteryListener, SignalMonitor.SignalListener {
    /**
     * Five icons indexed 0 to 4; index 4 is also the fallback whenever a level is unknown or out
     * of range.
     */
    private static final int[] signalIcons = { R.drawable.signal_one,
            R.drawable.signal_two, R.drawable.signal_three,
            R.drawable.signal_four, R.drawable.signal_five };
    private BatteryMonitor batteryMonitor;
    private Battery batteryView;
    private TextView batteryText;
    private ImageView chargeIcon;
    private Context context;
    private SignalHandler handler;
    private ImageView signalIcon;
    private SignalMonitor signalMonitor;
    private boolean sdkSupportsLevel;
    private boolean showChargeIcon;
    private TextView carrierName;

    public SignalLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SignalLayout(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // With the preference true, no handler or monitor exists, and the null checks in
        // onAttachedToWindow and onDetachedFromWindow turn both into no-ops.
        if (!PreferenceUtils.getPreferenceBoolean(context, "key_show_status_bar", false)) {
            this.handler = new SignalHandler(this);
            this.batteryMonitor = new BatteryMonitor();
            this.signalMonitor = new SignalMonitor();
            this.batteryView = (Battery) findViewById(R.id.battery_icon);
            this.chargeIcon = ((ImageView) findViewById(R.id.battery_charge_icon));
            this.showChargeIcon = true;
            // showChargeIcon was just set to true, so this always makes the battery view visible.
            batteryView.setVisibility((showChargeIcon) ? View.VISIBLE
                    : View.GONE);
            this.batteryText = ((TextView) findViewById(R.id.bat_value));
            this.batteryView.setImageResource(R.drawable.battery);
            this.signalIcon = ((ImageView) findViewById(R.id.phone_signal));
            this.carrierName = ((TextView) findViewById(R.id.carry_name));
            // Below Ice Cream Sandwich the signal icon stays on its last entry.
            this.sdkSupportsLevel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

            // Text color falls back to white when the preference is absent.
            int textColor = PreferenceUtils.getPreferenceInt(context, "key_text_color",
                    Color.WHITE);

            Typeface helveticaOtfFont = AppUtils.getHelveticaOtfFont(context);

            batteryText.setTextColor(textColor);
            carrierName.setTextColor(textColor);

            batteryText.setTypeface(helveticaOtfFont);
            carrierName.setTypeface(helveticaOtfFont);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is set again on every attach because stopListening clears it on detach.
        if (signalMonitor != null) {
            signalMonitor.setListener(this);
            signalMonitor.startListening(context);
        }
        if (batteryMonitor != null) {
            batteryMonitor.setListener(this);
            batteryMonitor.register(context);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The try block keeps a failure in one monitor from escaping detach; if unregister throws,
        // stopListening is skipped.
        try {
            if (batteryMonitor != null) {
                batteryMonitor.unregister(context);
            }
            if (signalMonitor != null) {
                signalMonitor.stopListening();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onBatteryChanged(int status, int level) {
        // Removing still-queued messages of the same kind means only the newest reading is drawn.
        // For example, three quick battery broadcasts leave one pending message carrying the last
        // values.
        handler.removeMessages(100);
        handler.obtainMessage(100, status, level).sendToTarget();
    }

    @Override
    public final void onSignalStrengthChanged(SignalStrength signalStrength) {
        // A null reading is ignored, so the icon keeps its previous state.
        if (signalStrength == null)
            return;
        handler.removeMessages(101);
        handler.obtainMessage(101, signalStrength).sendToTarget();
    }

    /**
     * Calls the no-argument SignalStrength method with the given name by reflection and uses its
     * int result as an icon index. Results outside 0 to 4 and any exception both give 4. For
     * example, 7 or -1 map to 4, and 2 stays 2.
     */
    private static int getSignalLevel(SignalStrength signalStrength,
            String methodName) {
        try {
            if (signalStrength != null) {
                Method method = SignalStrength.class
                        .getDeclaredMethod(methodName);
                method.setAccessible(true);
                int level = (Integer) method.invoke(signalStrength);

                if (level > signalIcons.length - 1 || level < 0) {
                    level = signalIcons.length - 1;
                }
                return level;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signalIcons.length - 1;
    }

    static final class SignalHandler extends Handler {
        /**
         * A weak reference lets the layout be collected even while messages for it are still
         * queued.
         */
        private WeakReference<SignalLayout> layoutRef;

        SignalHandler(SignalLayout layout) {
            this.layoutRef = new WeakReference<>(layout);
        }

        public final void handleMessage(Message msg) {
            SignalLayout layout = this.layoutRef.get();
            // The layout may be collected while a message is still queued.
            if (layout == null)
                return;

            switch (msg.what) {
            default:
                return;
            case 100:
                // arg1 and arg2 carry the status and level as packed by onBatteryChanged. For
                // example, a charging status with level 57 shows "57%", makes the charge icon
                // visible and passes charging=true to the battery view.
                int status = msg.arg1;
                int level = msg.arg2;
                boolean charging = false;
                // The charge icon is shown only while charging.
                if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    if (layout.showChargeIcon) {
                        layout.chargeIcon
                                .setVisibility(View.VISIBLE);
                    }
                } else {
                    layout.chargeIcon.setVisibility(View.GONE);
                }
				layout.batteryText.setText(level + "%");
				if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
					charging = true;
				}
				layout.batteryView.setLevel(level, charging);
				break;
			case 101:
				SignalStrength signalStrength = (SignalStrength) msg.obj;
				// Index 4 stays in use when levels are unsupported or the reading is null.
				int iconIndex = signalIcons.length - 1;
				if ((layout.sdkSupportsLevel)
						&& (signalStrength != null)) {
					// Non-GSM readings use the CDMA level method; GSM readings use the general
					// one.
					if (!signalStrength.isGsm())
						iconIndex = getSignalLevel(signalStrength, "getCdmaLevel");
					else
						iconIndex = getSignalLevel(signalStrength, "getLevel");
				}
				layout.signalIcon.setImageResource(signalIcons[iconIndex]);

				// The operator name is read on every signal update. When it is null or empty, both
				// the name and the signal icon become INVISIBLE, which keeps their layout space.
				try {
					String operatorName = layout.signalMonitor
							.getOperatorName();
					if ((operatorName != null) && (!operatorName.equals(""))) {
						layout.carrierName.setText(operatorName);
						layout.carrierName.setVisibility(View.VISIBLE);
						layout.signalIcon.setVisibility(View.VISIBLE);
					} else {
						layout.carrierName.setVisibility(View.INVISIBLE);
						layout.signalIcon.setVisibility(View.INVISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

}
