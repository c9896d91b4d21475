/*
 * Robolectric tests for the PIN pad PinSettings and for the "Enable PIN" and "Set PIN" entries of
 * SetPswActivity. The pad needs a 4-digit PIN entered twice, and the stored value is read back
 * from key_passwords. press turns a string into clicks on the digit keys, found by resource name,
 * and on the cancel key.
 */
package com.evralio.app.optimizer.activity;

import static com.evralio.app.optimizer.activity.SettingsActivityTest.click;
import static com.evralio.app.optimizer.activity.SettingsActivityTest.outcome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.widget.TextView;

import com.evralio.app.optimizer.pin.lockscreen.R;
import com.evralio.app.optimizer.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PinTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts from a freshly set-up
     * pad.
     */
    private final PinSettings pad = Robolectric.buildActivity(PinSettings.class).setup().get();

    private String pin() {
        return PreferenceUtils.getPreferenceString(pad, "key_passwords", null);
    }

    private String tips() {
        return ((TextView) pad.findViewById(R.id.pin_tips)).getText().toString();
    }

    /** Presses the digit keys, x for cancel. */
    private void press(String keys) {
        for (char c : keys.toCharArray()) {
            // The digit key id is looked up as "pin" plus the character, so only digits and 'x'
            // map to keys.
            pad.findViewById(c == 'x' ? R.id.cancel
                    : pad.getResources().getIdentifier("pin" + c, "id", pad.getPackageName())).performClick();
        }
    }

    @Test
    public void enablePinMirrorsStoredPin() {
        // A stored PIN must show the checkbox as checked when the screen opens.
        PreferenceUtils.setPreference(pad, "key_passwords", "1234");
        ActivityController<SetPswActivity> controller = Robolectric.buildActivity(SetPswActivity.class).setup();
        SetPswActivity activity = controller.get();
        CheckBoxPreference box = (CheckBoxPreference) activity.findPreference("enable_pin");
        assertTrue(box.isChecked());
        click(activity, "Enable PIN");
        // Unticking clears the PIN to an empty string and starts nothing; ticking again opens the
        // pad.
        assertEquals("", pin());
        assertNull(outcome(activity));
        click(activity, "Enable PIN");
        assertEquals(PinSettings.class.getName() + " #-1", outcome(activity));
        // Resume must re-read the stored PIN. It is still empty because the started pad never ran,
        // so the box turns unchecked.
        controller.pause().resume();
        assertFalse(box.isChecked());
        click(activity, "Set PIN");
        assertEquals(PinSettings.class.getName() + " #-1", outcome(activity));
    }

    @Test
    public void pinEnteredTwiceIsStored() {
        press("1234");
        assertEquals("Enter the PIN again", tips());
        press("1234");
        assertEquals("1234", pin());
        assertTrue(pad.isFinishing());
    }

    @Test
    public void mismatchStartsOver() {
        // Eight digits are two rounds, 1234 and then 5678. They differ, so nothing is stored and
        // entry restarts on the same pad, which the next two matching rounds then complete.
        press("12345678");
        assertNull(pin());
        assertEquals("The PINs differ, start again", tips());
        assertFalse(pad.isFinishing());
        press("56785678");
        assertEquals("5678", pin());
    }

    @Test
    public void cancelDeletesDigitThenLeaves() {
        // Cancel removes the 3, leaving 124 with three digits, so the first-round prompt stays.
        // Three more cancels empty the entry, and a cancel on an empty entry leaves the pad
        // without storing anything.
        press("123x4");
        assertEquals("Enter a 4-digit PIN", tips());
        press("xxx");
        assertFalse(pad.isFinishing());
        press("x");
        assertTrue(pad.isFinishing());
        assertNull(pin());
    }
}
