package com.evralio.app.optimizer.ui;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * Forwards signal strength changes to a single listener and exposes the network operator name.
 */
public final class SignalMonitor
{
  private SignalListener listener;
  private boolean listening = false;
  private PhoneStateListener phoneStateListener;
  private TelephonyManager telephonyManager;

  public SignalMonitor()
  {
    final SignalMonitor monitor = this;
    this.phoneStateListener = new PhoneStateListener()
    {
      public final void onSignalStrengthsChanged(SignalStrength paramSignalStrength)
      {
        if (monitor.listener != null)
          monitor.listener.onSignalStrengthChanged(paramSignalStrength);
      }
    };
  }

  public final void startListening(Context paramContext)
  {
    if (!this.listening)
    {
      // "phone" is Context.TELEPHONY_SERVICE, and 256 is
      // PhoneStateListener.LISTEN_SIGNAL_STRENGTHS.
      this.telephonyManager = ((TelephonyManager)paramContext.getSystemService("phone"));
      this.telephonyManager.listen(this.phoneStateListener, 256);
      this.listening = true;
    }
  }

  public final void stopListening()
  {
    if (this.listening)
    {
      // 0 is LISTEN_NONE. The listener is cleared as well, so setListener must be called again
      // before the next startListening.
      this.telephonyManager.listen(this.phoneStateListener, 0);
      this.listener = null;
      this.listening = false;
    }
  }

  public final String getOperatorName()
  {
    // Before the first startListening this returns an empty string.
    if (this.telephonyManager != null)
      return this.telephonyManager.getNetworkOperatorName();
    return "";
  }

  public final void setListener(SignalListener paramSignalListener)
  {
    this.listener = paramSignalListener;
  }

  public static abstract interface SignalListener
  {
    public abstract void onSignalStrengthChanged(SignalStrength paramSignalStrength);
  }
}
