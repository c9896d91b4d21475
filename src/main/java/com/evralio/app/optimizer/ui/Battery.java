/*
 * Draws the battery fill over the image content in onDraw.
 */
package com.evralio.app.optimizer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Battery icon that fills the battery drawable to the level, green while charging and white
 * otherwise.
 */
public class Battery extends ImageView {

    private final Paint fillPaint = new Paint();
    private int level;
    private boolean charging;

    public Battery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Battery(Context context) {
        super(context);
    }

    /** The level in percent, 0 to 100. */
    public final void setLevel(int level, boolean charging) {
        // Levels outside 0 to 100 are clamped, so 150 draws as full and -5 as empty.
        this.level = Math.max(0, Math.min(100, level));
        this.charging = charging;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The fill is inset by a sixth of the height, at least 1 pixel, so it sits inside the
        // drawable's outline.
        int inset = Math.max(1, getHeight() / 6);
        // For example, a 60×30 view gives an inset of 5. At level 50 the right edge is 5 + 50 ×
        // 0.5 = 30.
        float right = inset + (getWidth() - 2 * inset) * level / 100f;
        fillPaint.setColor(charging ? Color.GREEN : Color.WHITE);
        canvas.drawRect(inset, inset, right, getHeight() - inset, fillPaint);
    }
}
