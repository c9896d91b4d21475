/*
 * Checks that tapping the home-screen widget starts SettingsActivity, using Robolectric shadows to
 * create a widget and record started activities.
 */
package com.evralio.app.optimizer.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;

import com.evralio.app.optimizer.activity.SettingsActivity;
import com.evralio.app.optimizer.pin.lockscreen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenAppWidgetProviderTest {

    @Test
    public void tapOpensSettings() {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Creates a widget for this provider with R.layout.widget and returns its id, which
        // getViewFor uses to get the inflated view.
        int id = shadowOf(manager).createWidget(ScreenAppWidgetProvider.class, R.layout.widget);
        shadowOf(manager).getViewFor(id).findViewById(R.id.widget_id).performClick();
        // If no activity was started, getNextStartedActivity returns null and the chained call
        // throws.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
