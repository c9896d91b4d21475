/*
 * Subscribes to TelephonyManager signal-strength updates and forwards each one to a single
 * listener. startListening fetches the manager from the given context and subscribes once;
 * stopListening unsubscribes. getOperatorName depends on the manager saved by startListening.
 */
package com.evralio.app.optimizer.ui;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public final class SignalMonitor
{
  private SignalListener listener;
  private boolean listening = false;
  private PhoneStateListener phoneStateListener;
  private TelephonyManager telephonyManager;

  public SignalMonitor()
  {
    this.phoneStateListener = new PhoneStateListener()
    {
      public final void onSignalStrengthsChanged(SignalStrength signalStrength)
      {
        if (listener != null)
          listener.onSignalStrengthChanged(signalStrength);
      }
    };
  }

  public final void startListening(Context context)
  {
    if (!this.listening)
    {
      // The manager reference is kept after stopListening, so getOperatorName keeps working after
      // a stop.
      this.telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
      this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
      this.listening = true;
    }
  }

  public final void stopListening()
  {
    if (this.listening)
    {
      // The listener is cleared as well, so setListener must be called again before the next
      // startListening.
      this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
      this.listener = null;
      this.listening = false;
    }
  }

  public final String getOperatorName()
  {
    if (this.telephonyManager != null)
      return this.telephonyManager.getNetworkOperatorName();
    // Before the first startListening there is no manager, and an empty name is returned.
    return "";
  }

  public final void setListener(SignalListener listener)
  {
    this.listener = listener;
  }

  public interface SignalListener
  {
    void onSignalStrengthChanged(SignalStrength signalStrength);
  }
}
