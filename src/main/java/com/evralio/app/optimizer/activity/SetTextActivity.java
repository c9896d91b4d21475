/*
 * Shows the text settings page and lets the user pick the text color. Taps on non-checkbox
 * preferences pass their title to openPage. navigate maps a title to the settings page, to
 * PinSettings, or to a color picker that saves the choice under key_text_color.
 */
package com.evralio.app.optimizer.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.evralio.app.optimizer.colorpicker.ColorPickerFragment;
import com.evralio.app.optimizer.colorpicker.ColorSwatch;
import com.evralio.app.optimizer.pin.lockscreen.R;
import com.evralio.app.optimizer.util.AppUtils;
import com.evralio.app.optimizer.util.PreferenceUtils;

public class SetTextActivity extends BasePreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setUpAction(getString(R.string.app_name));
        setPreferencesResource(R.xml.set_text);
        if (AppUtils.checkPerformanceMode(this)) {
            setMainLayout(R.layout.set_main);
        }
        super.onCreate(savedInstanceState);
        setPageTitle(getString(R.string.pref_set_text));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // state is not saved
    }
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Checkboxes keep their default toggling, and any other row is handled by its title.
        if (!(preference instanceof CheckBoxPreference)) {
            openPage(preference.getTitle().toString());
        }
        return super.onPreferenceTreeClick(preferenceScreen,
                preference);
    }

    @Override
    public final void navigate(String key) {
        if (getString(R.string.app_name).equals(key)) {
            startActivityDelayed(SettingsActivity.class);
        } else if (getString(R.string.pref_set_pin_tips).equals(key)) {
            AppUtils.openActivity(this, PinSettings.class, false);
        } else if (getString(R.string.pref_text_color).equals(key)) {
            ColorPickerFragment colorPickerFragment = new ColorPickerFragment();
            final Activity activity = this;
            // isText is always true in this branch because it repeats the branch test. The picker
            // therefore uses the text-color title and reads and writes key_text_color.
            final boolean isText = getString(R.string.pref_text_color).equals(key);
            // Starts from the stored text color, or white when none is stored.
            colorPickerFragment.initialize(isText ? R.string.pref_text_color : R.string.pref_photo_color, SettingsActivity.COLOR_PALETTE, PreferenceUtils.getPreferenceInt(this, isText ?
                    "key_text_color" : "key_photo_color", Color.WHITE), 4, 2);
            colorPickerFragment.setOnColorSelectedListener(new ColorSwatch.OnColorSelectedListener() {
                @Override
                public void onColorSelected(int color) {
                    // Each selection is saved as soon as it is made, with no confirm step.
                    PreferenceUtils.setPreference(activity, isText ? "key_text_color" : "key_photo_color", color);
                }
            });
            try {
                // If showing the fragment throws, for example after state has been saved, the
                // error is printed and the picker is not shown.
                colorPickerFragment.show(getFragmentManager(), "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
