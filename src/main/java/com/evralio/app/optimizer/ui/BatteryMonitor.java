package com.evralio.app.optimizer.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Wraps a BATTERY_CHANGED receiver and forwards battery status and level to a single listener.
 */
public final class BatteryMonitor
{
  private BatteryListener listener;
  private BroadcastReceiver receiver;
  /**
   * Stops register from adding the receiver twice and unregister from removing one that is not
   * registered.
   */
  private boolean registered = false;

  public BatteryMonitor()
  {
    final BatteryMonitor monitor = this;
    this.receiver = new BroadcastReceiver()
    {
      public final void onReceive(Context paramContext, Intent paramIntent)
      {
        if ("android.intent.action.BATTERY_CHANGED".equals(paramIntent.getAction()))
        {
          // Extras missing from the intent default to 0.
          int status = paramIntent.getIntExtra("status", 0);
          int level = paramIntent.getIntExtra("level", 0);
          paramIntent.getIntExtra("scale", 0);
          if (monitor.listener != null)
            monitor.listener.onBatteryChanged(status, level);
        }
      }
    };
  }

  public final void register(Context paramContext)
  {
    if (!this.registered)
    {
      IntentFilter localIntentFilter = new IntentFilter();
      localIntentFilter.addAction("android.intent.action.BATTERY_CHANGED");
      // BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state right after
      // registering.
      paramContext.registerReceiver(this.receiver, localIntentFilter);
      this.registered = true;
    }
  }

  public final void unregister(Context paramContext)
  {
    if (this.registered)
    {
      try
      {
        paramContext.unregisterReceiver(this.receiver);
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
      // Reset even when unregistering fails, so a later register can proceed.
      this.registered = false;
    }
  }

  public final void setListener(BatteryListener paramBatteryListener)
  {
    this.listener = paramBatteryListener;
  }

  public static abstract interface BatteryListener
  {
    public abstract void onBatteryChanged(int paramInt1, int paramInt2);
  }
}
