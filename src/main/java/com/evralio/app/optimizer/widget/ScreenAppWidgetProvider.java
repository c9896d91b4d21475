/*
 * Sets up a home screen widget whose tap opens the settings screen, applied to every widget id
 * passed to each update. The other lifecycle callbacks only write debug log lines, and no state is
 * kept between calls.
 */
package com.evralio.app.optimizer.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.evralio.app.optimizer.activity.SettingsActivity;
import com.evralio.app.optimizer.pin.lockscreen.R;

public class ScreenAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("LockerAppWidgetProvider","onUpdate");
        for (int appWidgetId : appWidgetIds) {
            Log.d("LockerAppWidgetProvider","updateAppWidget appWidgetId=" + appWidgetId);
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.widget);
            // Request code 0 and an identical intent for every id, so all widget instances share
            // one PendingIntent that starts SettingsActivity.
            views.setOnClickPendingIntent(R.id.widget_id, PendingIntent.getActivity(context, 0, new Intent(context, SettingsActivity.class),0));

            // Pushes the views to this id only; an empty id array updates nothing.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Removal needs no cleanup because the provider stores nothing per widget.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d("LockerAppWidgetProvider","onDeleted");
    }

    @Override
    public void onEnabled(Context context) {
        Log.d("LockerAppWidgetProvider","onEnabled");
    }

    @Override
    public void onDisabled(Context context) {
        Log.d("LockerAppWidgetProvider","onDisabled");
    }
}
