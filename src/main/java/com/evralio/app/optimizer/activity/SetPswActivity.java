/*
 * Shows the password settings page and keeps its PIN checkbox in step with whether a password is
 * stored. Ticking the box opens PinSettings and unticking it overwrites the stored password.
 * onResume resets the box from the stored state, so it ends up checked only when a password
 * exists.
 */
package com.evralio.app.optimizer.activity;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.evralio.app.optimizer.pin.lockscreen.R;
import com.evralio.app.optimizer.util.AppUtils;
import com.evralio.app.optimizer.util.PreferenceUtils;

public class SetPswActivity extends BasePreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setUpAction(getString(R.string.app_name));
        setPreferencesResource(R.xml.set_psw);
        if (AppUtils.checkPerformanceMode(this)) {
            setMainLayout(R.layout.set_main);
        }
        super.onCreate(savedInstanceState);
        setPageTitle(getString(R.string.pref_set_password));
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (!(preference instanceof CheckBoxPreference)) {
            openPage(preference.getTitle().toString());
        } else {
            // Finds the PIN checkbox by its title, and other checkboxes fall through to the
            // default handling. By this point isChecked already reflects the new state from this
            // click.
            if (preference.getTitle().equals(getString(R.string.pref_enalbe_pin_tips))) {
                if (((CheckBoxPreference) preference).isChecked()) {
                    AppUtils.openActivity(this, PinSettings.class, false);
                } else {
                    if (AppUtils.isPasswordSet(this)) {
                        // The password is overwritten only when one is already set.
                        PreferenceUtils.setPreference(this, "key_passwords", "");
                    }
                }
            }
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
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every return, including from PinSettings, so backing out without setting a
        // PIN unticks the box again. set_psw must contain a CheckBoxPreference keyed enable_pin,
        // or this cast fails.
        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference("enable_pin");
        checkBoxPreference.setChecked(AppUtils.isPasswordSet(this));
    }
}
