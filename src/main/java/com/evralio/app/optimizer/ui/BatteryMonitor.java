/*
 * Relays battery status and charge level from battery broadcasts to a single listener that can be
 * swapped at any time. register and unregister are guarded by a flag, so repeated calls in either
 * direction do nothing. Broadcasts that arrive while no listener is set are dropped.
 */
package com.evralio.app.optimizer.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public final class BatteryMonitor
{
  private BatteryListener listener;
  private BroadcastReceiver receiver;
  private boolean registered = false;

  public BatteryMonitor()
  {
    this.receiver = new BroadcastReceiver()
    {
      public final void onReceive(Context context, Intent intent)
      {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
        {
          // Both extras default to 0 when the intent lacks them, so a listener can receive status
          // 0 and level 0.
          int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
          int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
          if (listener != null)
            listener.onBatteryChanged(status, level);
        }
      }
    };
  }

  public final void register(Context context)
  {
    if (!this.registered)
    {
      IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_BATTERY_CHANGED);
      // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
      // state right after registering, without waiting for a change.
      context.registerReceiver(this.receiver, filter);
      this.registered = true;
    }
  }

  public final void unregister(Context context)
  {
    if (this.registered)
    {
      try
      {
        context.unregisterReceiver(this.receiver);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      // The flag is cleared even when unregisterReceiver throws, so a later register call
      // registers the receiver again.
      this.registered = false;
    }
  }

  public final void setListener(BatteryListener listener)
  {
    this.listener = listener;
  }

  public interface BatteryListener
  {
    void onBatteryChanged(int status, int level);
  }
}
