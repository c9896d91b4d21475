/*
 * Runs the screen where the user picks a PIN. Each digit click appends to input, and a cancel
 * click removes the last digit. When input reaches the dot count, the digits go to onEntered and
 * input is cleared. onEntered keeps the first entry in firstEntry until a second entry either
 * matches it and is saved, or differs and clears it. After every click the dots are redrawn to
 * show how many digits are in input.
 */
package com.evralio.app.optimizer.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evralio.app.optimizer.pin.lockscreen.R;
import com.evralio.app.optimizer.util.PreferenceUtils;

/**
 * Sets the 4-digit PIN: the digits are entered twice, and only a matching second entry is stored
 * under key_passwords.
 */
public class PinSettings extends Activity implements View.OnClickListener {

    /** Backgrounds of the digit buttons 0 to 9, shared with the lock screen's PinView. */
    public static final int[] buttonBackgrounds = {R.drawable.pin_number0, R.drawable.pin_number1,
            R.drawable.pin_number2, R.drawable.pin_number3, R.drawable.pin_number4,
            R.drawable.pin_number5, R.drawable.pin_number6, R.drawable.pin_number7,
            R.drawable.pin_number8, R.drawable.pin_number9};

    /**
     * The number of dots sets the PIN length, because onClick submits input once its length equals
     * dotIds.length.
     */
    private final int[] dotIds = {R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4};

    /**
     * The index of each id is the digit its button appends and also the index into
     * buttonBackgrounds, so both arrays must keep the same order and length.
     */
    private final int[] digitButtonIds = {R.id.pin0, R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4, R.id.pin5,
            R.id.pin6, R.id.pin7, R.id.pin8, R.id.pin9};

    private final StringBuilder input = new StringBuilder();
    /** The first entry while the second is awaited, else null. */
    private String firstEntry;
    private TextView tips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_settings);
        setTitle(R.string.pref_set_pin_tips);
        tips = (TextView) findViewById(R.id.pin_tips);
        for (int i = 0; i < digitButtonIds.length; i++) {
            View button = findViewById(digitButtonIds[i]);
            button.setBackgroundResource(buttonBackgrounds[i]);
            button.setOnClickListener(this);
        }
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cancel) {
            // Cancel deletes the last digit, or leaves without saving when nothing is entered.
            if (input.length() == 0) {
                finish();
                return;
            }
            input.deleteCharAt(input.length() - 1);
        } else {
            for (int i = 0; i < digitButtonIds.length; i++) {
                if (digitButtonIds[i] == view.getId()) {
                    // The digit is the array index, so the button pin7 appends the character 7.
                    input.append(i);
                }
            }
            // Input is cleared after submitting so that the confirming entry starts from no dots.
            // For example, 1, 2, 3, 4 calls onEntered with 1234 and leaves input empty.
            if (input.length() == dotIds.length) {
                onEntered(input.toString());
                input.setLength(0);
            }
        }
        // Dots below the input length show as pressed. For example, after two digits, dots 1 and 2
        // are pressed and dots 3 and 4 are normal.
        for (int i = 0; i < dotIds.length; i++) {
            ((ImageView) findViewById(dotIds[i])).setImageResource(
                    i < input.length() ? R.drawable.pin_btn_press : R.drawable.pin_btn_normal);
        }
    }

    private void onEntered(String pin) {
        if (firstEntry == null) {
            firstEntry = pin;
            tips.setText(R.string.pin_confirm);
        } else if (firstEntry.equals(pin)) {
            PreferenceUtils.setPreference(this, "key_passwords", pin);
            finish();
        } else {
            // Clearing firstEntry makes the next four digits count as a new first entry rather
            // than another confirmation.
            firstEntry = null;
            tips.setText(R.string.pin_mismatch);
        }
    }
}
