/*
 * Layer drawable that tints its layers with a base color and uses a darker tint while pressed or
 * focused.
 */
package com.evralio.app.optimizer.colorpicker;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public final class SwatchDrawable extends LayerDrawable {

    private int mBaseColor;

    public SwatchDrawable(Drawable[] layers, int baseColor) {
        super(layers);
        mBaseColor = baseColor;
    }

    @Override
    public final boolean isStateful() {
        return true;
    }

    @Override
    protected final boolean onStateChange(int[] state) {
        boolean pressedOrFocused = false;
        for (int s : state) {
            if (s == android.R.attr.state_pressed || s == android.R.attr.state_focused) {
                pressedOrFocused = true;
            }
        }
        if (pressedOrFocused) {
            int base = mBaseColor;
            float[] hsv = new float[3];
            Color.colorToHSV(base, hsv);
            // Scales only the brightness: a value of 1.0 becomes 0.7 while hue and saturation stay
            // the same, so the pressed tint is a darker shade of the same color.
            hsv[2] *= 0.7f;
            // SRC_ATOP keeps the layer's alpha, so only the shape's drawn pixels take the tint.
            super.setColorFilter(Color.HSVToColor(hsv), PorterDuff.Mode.SRC_ATOP);
        } else {
            super.setColorFilter(mBaseColor, PorterDuff.Mode.SRC_ATOP);
        }
        return super.onStateChange(state);
    }
}
