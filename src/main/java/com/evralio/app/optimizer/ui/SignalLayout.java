package com.evralio.app.optimizer.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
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

/**
 * View showing battery percentage, a charge icon, signal bars and the carrier name. It listens to
 * both monitors while attached and applies their updates through SignalHandler.
 */
public class SignalLayout extends RelativeLayout implements
        BatteryMonitor.BatteryListener, SignalMonitor.SignalListener {
    /**
     * Indexed directly by the signal level, so valid levels are 0 to 4. The last entry is also the
     * fallback when no level can be read.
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

    public SignalLayout(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
        this.context = paramContext;
    }

    public SignalLayout(Context paramContext) {
        super(paramContext);
        this.context = paramContext;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        final Context context = this.context;
        final String key = "key_show_status_bar";
        // When this call returns true nothing below runs, so the monitors stay null,
        // onAttachedToWindow registers nothing and no updates reach this view.
        if (!PreferenceUtils.getPreferenceBoolean(context, key, false)) {
            // Created during inflation on the UI thread, so handleMessage updates the views on
            // that thread whatever thread the monitor callbacks arrive on.
            this.handler = new SignalHandler(this);
            this.batteryMonitor = new BatteryMonitor();
            this.signalMonitor = new SignalMonitor();
            this.batteryView = (Battery) findViewById(R.id.battery_icon);
            this.chargeIcon = ((ImageView) findViewById(R.id.battery_charge_icon));
            this.showChargeIcon = true;
            batteryView.setVisibility((showChargeIcon) ? View.VISIBLE
                    : View.GONE);
            this.batteryText = ((TextView) findViewById(R.id.bat_value));
            this.batteryView.setImageResource(R.drawable.battery);
            this.signalIcon = ((ImageView) findViewById(R.id.phone_signal));
            this.carrierName = ((TextView) findViewById(R.id.carry_name));
            // Build.VERSION.SDK is a string. For example "14" parses to 14 and enables level
            // reading, while 13 leaves the signal icon on its last entry.
            final int i = Integer.valueOf(Build.VERSION.SDK).intValue();
            boolean bool = false;
            if (i >= 14) {
                bool = true;
            }
            this.sdkSupportsLevel = bool;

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
        // The listeners are set again on every attach because stopListening clears the signal
        // listener on detach.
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
    public final void onBatteryChanged(int paramInt1, int paramInt2) {
        // Drops any battery update still queued, so only the newest one is applied.
        handler.removeMessages(100);
        handler.obtainMessage(100, paramInt1, paramInt2).sendToTarget();
    }

    @Override
    public final void onSignalStrengthChanged(SignalStrength paramSignalStrength) {
        // Null readings are dropped before queuing. Otherwise only the newest reading is kept, as
        // for battery updates.
        if (paramSignalStrength == null)
            return;
        handler.removeMessages(101);
        handler.obtainMessage(101, paramSignalStrength).sendToTarget();
    }

    /**
     * Reads a level by calling the named SignalStrength method through reflection. A null
     * strength, any failure or a result outside 0..4 gives 4, the last icon index. For example, a
     * returned 7 or -1 shows the last icon.
     */
    private static int getSignalLevel(SignalStrength paramSignalStrength,
            String paramString) {
        try {
            if (paramSignalStrength != null) {
                Method localMethod = SignalStrength.class
                        .getDeclaredMethod(paramString, new Class[0]);
                localMethod.setAccessible(true);
                int i = ((Integer) localMethod.invoke(paramSignalStrength,
                        new Object[0])).intValue();

                if (i > signalIcons.length - 1 || i < 0) {
                    i = signalIcons.length - 1;
                }
                return i;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signalIcons.length - 1;
    }

    /**
     * Holds the layout only weakly, so queued messages do not keep the view alive. Message 100
     * carries battery status and level in arg1 and arg2; message 101 carries a SignalStrength in
     * obj.
     */
    static final class SignalHandler extends Handler {
        private WeakReference<SignalLayout> layoutRef;

        SignalHandler(SignalLayout paramSignalLayout) {
            this.layoutRef = new WeakReference(paramSignalLayout);
        }

        public final void handleMessage(Message paramMessage) {
            SignalLayout localSignalLayout = (SignalLayout) this.layoutRef
                    .get();
            // The layout may be collected while a message is still queued.
            if (localSignalLayout == null)
                return;

            switch (paramMessage.what) {
            default:
                return;
            case 100:
                int i = paramMessage.arg1;
                int j = paramMessage.arg2; // battery level
                boolean bool = false;
                // Status 2 is BatteryManager.BATTERY_STATUS_CHARGING. The charge icon is shown
                // only while charging, and 8 is View.GONE.
                if (i == 2) {
                    if (localSignalLayout.showChargeIcon) {
                        localSignalLayout.chargeIcon
                                .setVisibility(View.VISIBLE);
                    }
                } else {
                    localSignalLayout.chargeIcon.setVisibility(8);
                }
				// The level is shown as received with a percent sign, for example 57 becomes
				// "57%".
				localSignalLayout.batteryText.setText(new StringBuilder(String
                        .valueOf(j)).append("%").toString());
				if (i == 2) {
					bool = true;
				}
				localSignalLayout.batteryView.setLevel(j, bool);
				break;
			case 101:
				SignalStrength paramSignalStrength = (SignalStrength) paramMessage.obj;
				int k = signalIcons.length - 1;
				if ((localSignalLayout.sdkSupportsLevel)
						&& (paramSignalStrength != null)) {
					boolean bool1 = false;
					if (paramSignalStrength != null) {
						bool1 = paramSignalStrength.isGsm();
					}
					// Readings that are not GSM use the CDMA level.
					if (!bool1)
						k = getSignalLevel(paramSignalStrength, "getCdmaLevel");
					else
						k = getSignalLevel(paramSignalStrength, "getLevel");
				}
				int m = signalIcons[k];
				localSignalLayout.signalIcon.setImageResource(m);

				// The operator name is read on every signal update. A null or empty name hides
				// both the carrier text and the signal icon, and INVISIBLE keeps their space in
				// the layout.
				try {
					String str = localSignalLayout.signalMonitor
							.getOperatorName();
					if ((str != null) && (!str.equals(""))) {
						localSignalLayout.carrierName.setText(str);
						localSignalLayout.carrierName.setVisibility(View.VISIBLE);
						localSignalLayout.signalIcon.setVisibility(View.VISIBLE);
					} else {
						localSignalLayout.carrierName.setVisibility(View.INVISIBLE);
						localSignalLayout.signalIcon.setVisibility(View.INVISIBLE);
					}
				} catch (Exception localException) {
					localException.printStackTrace();
				}
				break;
			}
		}
	}

}
