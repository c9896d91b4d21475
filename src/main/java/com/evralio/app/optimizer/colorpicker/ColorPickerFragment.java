/*
 * Builds an AlertDialog around a palette of colour swatches. The fragment is the palette's
 * listener, so a swatch pick reaches onColorSelected, is passed on to the outside listener, and
 * closes the dialog.
 */
package com.evralio.app.optimizer.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Dialog showing a ColorPickerPalette; a pick reports the colour to the listener and dismisses.
 * Call initialize before show.
 */
public class ColorPickerFragment extends DialogFragment implements ColorSwatch.OnColorSelectedListener {

    private int titleResId;
    private int[] colors;
    private int selectedColor;
    private int columns;
    private int swatchSize;
    private ColorSwatch.OnColorSelectedListener listener;

    /**
     * onCreateDialog reads these fields, so this must run before the dialog is created.
     */
    public void initialize(int titleResId, int[] colors, int selectedColor, int columns, int swatchSize) {
        this.titleResId = titleResId;
        this.colors = colors;
        this.selectedColor = selectedColor;
        this.columns = columns;
        this.swatchSize = swatchSize;
    }

    public void setOnColorSelectedListener(ColorSwatch.OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ColorPickerPalette palette = new ColorPickerPalette(getActivity());
        // configure comes before populate so the swatches are built with the size, column count
        // and listener already set.
        palette.configure(swatchSize, columns, this);
        palette.populate(colors, selectedColor);
        return new AlertDialog.Builder(getActivity()).setTitle(titleResId).setView(palette).create();
    }

    @Override
    public void onColorSelected(int color) {
        if (listener != null) {
            listener.onColorSelected(color);
        }
        // The dialog closes on every pick, even when no listener is set.
        dismiss();
    }
}
