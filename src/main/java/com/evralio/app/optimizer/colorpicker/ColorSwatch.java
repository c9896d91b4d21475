/*
 * A single clickable color cell. It inflates the color_select layout into itself, paints its image
 * with a SwatchDrawable tinted to the given color, and shows a checkmark only when created as
 * checked. A click reports the color to the listener passed in; with a null listener the click is
 * ignored.
 */
package com.evralio.app.optimizer.colorpicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evralio.app.optimizer.pin.lockscreen.R;

public final class ColorSwatch extends FrameLayout implements View.OnClickListener {

    private int mColor;
    private ImageView mSwatchImage;
    private ImageView mCheckmarkImage;
    private OnColorSelectedListener mOnColorSelectedListener;

    public ColorSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
        super(context);

        mColor = color;
        mOnColorSelectedListener = listener;
        LayoutInflater.from(context).inflate(R.layout.color_select, this);
        mSwatchImage = (ImageView) findViewById(R.id.color_picker_swatch);

        mCheckmarkImage = (ImageView) findViewById(R.id.color_picker_checkmark);
        // A one-layer array, because SwatchDrawable is a LayerDrawable that tints this shape with
        // the swatch color.
        Drawable[] colorDrawable = {getContext().getResources().getDrawable(R.drawable.color_slect)};

        mSwatchImage.setImageDrawable(new SwatchDrawable(colorDrawable, color));

        if (checked) {
            mCheckmarkImage.setVisibility(View.VISIBLE);
        } else {
            mCheckmarkImage.setVisibility(View.GONE);
        }

        // The whole frame, not only the image, is the click target.
        setOnClickListener(this);
    }

    @Override
    public final void onClick(View v) {
        if (mOnColorSelectedListener != null) {
            mOnColorSelectedListener.onColorSelected(mColor);
        }

    }

    public interface OnColorSelectedListener {

        void onColorSelected(int color);
    }

}
