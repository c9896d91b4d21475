package com.evralio.app.optimizer.colorpicker;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.evralio.app.optimizer.pin.lockscreen.R;

/**
 * Table of color swatches. Call configure before populate, because populate uses the size, margin
 * and column count it sets.
 */
public class ColorPickerPalette extends TableLayout {
    private ColorSwatch.OnColorSelectedListener mOnColorSelectedListener;
    private int mSwatchLength;
    private int mMarginSize;
    private int mNumColumns;

    public ColorPickerPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPickerPalette(Context context) {
        super(context);
    }

    /**
     * Rebuilds the grid of swatches from the given colors. Does nothing if colors is null.
     *
     * @param colors An array of colors to set as the palette.
     * @param selectedColor The selected color. A checkmark will display on the swatch if the color
     * matches one of the colors in the array.
     */
    public final void populate(int[] colors, int selectedColor) {
        if (colors == null) {
            return;
        }
        // Existing swatches are removed, so each call replaces the whole grid.
        removeAllViews();
        int numColumns = 0;
        int numRows = 0;
        TableRow row = createTableRow();
        for (int i = 0; i < colors.length; i++) {
            int color = colors[i];
            ColorSwatch swatch = new ColorSwatch(getContext(), color, color == selectedColor,
                    mOnColorSelectedListener);
            TableRow.LayoutParams params = new TableRow.LayoutParams(mSwatchLength, mSwatchLength);
            params.setMargins(mMarginSize, mMarginSize, mMarginSize, mMarginSize);
            swatch.setLayoutParams(params);
            addViewToRow(row, swatch, numRows);
            // A row is added once it holds mNumColumns views. For example, 7 colors in 3 columns
            // give two full rows and a third row with one swatch.
            if (++numColumns == mNumColumns) {
                addView(row);
                row = createTableRow();
                numColumns = 0;
                numRows++;
            }
        }

        // Create blank views to fill the row if the last row has not been filled.
        if (numColumns > 0) {
            while (numColumns != mNumColumns) {
                ImageView blankView = new ImageView(getContext());
                TableRow.LayoutParams params = new TableRow.LayoutParams(mSwatchLength, mSwatchLength);
                params.setMargins(mMarginSize, mMarginSize, mMarginSize, mMarginSize);
                blankView.setLayoutParams(params);
                addViewToRow(row, blankView, numRows);
                numColumns++;
            }
            addView(row);
        }
    }

    /**
     * Appends the view to the row on even rows and puts it first on odd rows.
     */
    private static void addViewToRow(TableRow row, View swatch, int rowNumber) {
        // Odd rows insert at index 0, so their colors run right to left in a snake pattern.
        if (rowNumber % 2 == 0) {
            row.addView(swatch);
        } else {
            row.addView(swatch, 0);
        }
    }

    private TableRow createTableRow() {
        TableRow row = new TableRow(getContext());
        row.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    public final void configure(int swatchSize, int numColumns,
            ColorSwatch.OnColorSelectedListener listener) {
        mNumColumns = numColumns;
        final Resources res = getResources();
        // 1 selects the large swatch and margin dimensions. Any other value selects the small
        // ones.
        if (swatchSize == 1) {
            mSwatchLength = res.getDimensionPixelSize(R.dimen.color_select_max);
            mMarginSize = res.getDimensionPixelSize(R.dimen.color_margin_max);
        } else {
            mSwatchLength = res.getDimensionPixelSize(R.dimen.color_select_min);
            mMarginSize = res.getDimensionPixelSize(R.dimen.color_margin_min);
        }
        mOnColorSelectedListener = listener;
    }
}
