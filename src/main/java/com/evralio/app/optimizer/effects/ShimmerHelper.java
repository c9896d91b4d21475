package com.evralio.app.optimizer.effects;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.widget.TextView;

/**
 * Paints a highlight band that moves across a text: setupGradient builds the band in the text's
 * colour over a dimmed copy of it, and applyShimmer places it at the animated position.
 */
public final class ShimmerHelper {

    private LinearGradient gradient;
    private final Matrix matrix = new Matrix();
    private float width;
    private int direction;

    /**
     * Builds the band for the view's width, or the text's width before the view is laid out. A
     * negative direction runs the band from left to right.
     */
    public void setupGradient(TextView view, int color, int direction) {
        this.direction = direction;
        // Before layout getWidth is 0, so the measured text width keeps the band from being zero
        // wide.
        width = Math.max(view.getWidth(), view.getPaint().measureText(view.getText().toString()));
        // Same colour at a third of its alpha: an alpha of 255 gives 85.
        int dimmed = Color.argb(Color.alpha(color) / 3, Color.red(color), Color.green(color), Color.blue(color));
        // The band spans -width to 0, brightest at -width/2; CLAMP paints the dimmed colour
        // everywhere outside it.
        gradient = new LinearGradient(-width, 0, 0, 0, new int[]{dimmed, color, dimmed},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
    }

    /**
     * Sets the band on the paint at render (0 to 1) across the text, stroked when outlined. Does
     * nothing to the shader before setupGradient.
     */
    public void applyShimmer(Paint paint, boolean outlined, float render) {
        paint.setStyle(outlined ? Paint.Style.STROKE : Paint.Style.FILL);
        if (gradient == null) {
            return;
        }
        float position = direction < 0 ? render : 1f - render;
        // Shifting by 2 * width moves the band from left of the text to right of it. With width
        // 100, position 0.5 shifts it 100, centring the bright part at 50.
        matrix.setTranslate(2 * width * position, 0);
        gradient.setLocalMatrix(matrix);
        paint.setShader(gradient);
    }
}
