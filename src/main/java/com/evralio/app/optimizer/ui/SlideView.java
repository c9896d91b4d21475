/*
 * A TextView whose text paint is passed to a ShimmerHelper on every draw, together with the
 * current render value. setRender stores that value and forces a redraw, so changing it repeatedly
 * animates the effect. slide() has the helper prepare its gradient from the cached text color and
 * the direction.
 */
package com.evralio.app.optimizer.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evralio.app.optimizer.effects.ShimmerHelper;

public class SlideView extends TextView {
	private int currentTextColor;
	private boolean outlined;
	private ShimmerHelper renderer;
	private float render;
	private int direction;
	private Paint paint;

	public SlideView(Context context) {
		super(context);
		renderer = new ShimmerHelper();
		paint = getPaint();
		// The direction is -1 until setDirection changes it.
		direction = -1;
	}

	public SlideView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		renderer = new ShimmerHelper();
		paint = getPaint();
		direction = -1;
	}

	public float getRender() {
		return render;
	}

	public void setRender(float render) {
		this.render = render;
		invalidate();
	}

	public final void setOutlined(boolean outlined) {
		this.outlined = outlined;
	}

	public final void setDirection(int direction) {
		this.direction = direction;
	}

	public void setTextColor(int color) {
		super.setTextColor(color);
		// Both overloads refresh the cached color, so a slide() call after a color change builds
		// its gradient with the new color.
		currentTextColor = getCurrentTextColor();
	}

	public void setTextColor(ColorStateList colorStateList) {
		super.setTextColor(colorStateList);
		currentTextColor = getCurrentTextColor();
	}

	public void onDraw(Canvas canvas) {
		// The helper adjusts the paint before super.onDraw, so the text is drawn with that paint.
		renderer.applyShimmer(paint, outlined, render);
		super.onDraw(canvas);
	}

	public final void slide() {
		// The paint is fetched again if it is still null when slide() runs.
		if (paint == null) {
			paint = getPaint();
		}
		renderer.setupGradient(this, currentTextColor, direction);
	}
}
