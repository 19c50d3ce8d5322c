/*
 * Lays out one StarSwatch per star in a table with a fixed number of columns per row, and can
 * refresh their checked and chosen states in place. configure must be called before populate,
 * which removes every row and rebuilds the table from a selection array indexed by star number.
 */
package com.belrevel;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.belnovio.KoreanMemoUtils;
import com.words.koreans.R;

public class BelreVelPalette extends TableLayout {
    private int columns;
    private boolean wrapAround;
    private boolean toggleable;
    private int swatchSize;
    private int swatchMargin;
    /**
     * Each swatch that populate creates receives this value, so replacing it later does not reach
     * swatches already built.
     */
    public StarSwatch.SwatchSelectListener listener;
    private View createSwatch(int i, int color, boolean selected, boolean highlighted) {
        TableRow.LayoutParams params = new TableRow.LayoutParams(swatchSize, swatchSize);
        params.setMargins(swatchMargin, swatchMargin, swatchMargin, swatchMargin);
        View swatch = new StarSwatch(getContext(), i, selected, toggleable, highlighted ,listener);
        swatch.setLayoutParams(params);
        return swatch;
    }
    private TableRow createRow() {
        TableRow row = new TableRow(getContext());
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }
    private void setDescription(int row, int index, int col, boolean highlighted, View swatch, String[] colorNames) {
        // Names are looked up by the running count of swatches, not by star index, so they follow
        // display order.
        if (colorNames != null && colorNames.length > index) {
            swatch.setContentDescription(colorNames[index]);
        }
    }
    private static void addToRow(TableRow row, View swatch, int row2) {
        row.addView(swatch);
    }
    /**
     * Blank view with the same size and margins as a swatch, used to pad the last row.
     */
    private ImageView createSpacer() {
        ImageView spacer = new ImageView(getContext());
        TableRow.LayoutParams params = new TableRow.LayoutParams(swatchSize, swatchSize);
        params.setMargins(swatchMargin, swatchMargin, swatchMargin, swatchMargin);
        spacer.setLayoutParams(params);
        return spacer;
    }
    public BelreVelPalette(Context context) {
        super(context);
    }
    public BelreVelPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public void configure(int size, boolean wrap, boolean multi, StarSwatch.SwatchSelectListener callback) {
        columns = size;
        wrapAround = wrap;
        toggleable = multi;
        Resources res = getResources();
        swatchSize = res.getDimensionPixelSize(R.dimen.star_swatch_small);
        swatchMargin = res.getDimensionPixelSize(R.dimen.star_swatch_margins_small);
        listener = callback;
    }
    public void populate(boolean[] selection, int choice) {
        populate(selection, choice, null);
    }
    /**
     * Example with six stars, four columns and wrapAround on: stars 1 to 4 fill the first row, and
     * 5 and 0 start the second, which gets two spacers. Without wrapAround, star 0 is left out.
     */
    public void populate(boolean[] selection, int choice, String[] names) {
        this.removeAllViews();
        int index = 0;
        int count = 0;
        int col = 0;
        TableRow row = createRow();
        // stars 1..n-1 first; star 0 is appended at the end only when wrapping around
        for (int i = 1; i <= KoreanMemoUtils.getStarCount(); i++) {
            // On reaching the star count, the loop either stops or jumps to star 0; the check at
            // the end of the loop then stops it once star 0 is added.
            if (i == KoreanMemoUtils.getStarCount()) {
                if (!wrapAround) break;
                i = 0;
            }
            View swatch = createSwatch(i, KoreanMemoUtils.starColors[i], selection[i], i==choice);
            if (names != null) {
                setDescription(index, count, col, i == choice, swatch, names);
            }
            addToRow(row, swatch, index);
            count++;
            col++;
            if (col == columns) {
                addView(row);
                row = createRow();
                index++;
                col = 0;
            }
            if(i == 0) {
                break;
            }
        }
        if (col > 0) {
            // A partial row is padded to full width only when a full row is above it; a single
            // short row is added as it is.
            if (index > 0) {
                while (col != columns) {
                    addToRow(row, createSpacer(), index);
                    col++;
                }
            }
            addView(row);
        }
    }
    /**
     * Walks every row and updates each StarSwatch from its own index, skipping spacers; no views
     * are rebuilt.
     */
    public void updateSelection(boolean[] selection, int choice) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            if (view instanceof TableRow) {
                TableRow row = (TableRow) view;
                for (int j = 0; j < row.getChildCount(); j++) {
                    View child = row.getChildAt(j);
                    if (child instanceof StarSwatch) {
                        StarSwatch swatch = (StarSwatch) child;
                        int index = swatch.getIndex();
                        swatch.setChecked(selection[index]);
                        swatch.setChoice(index == choice);
                    }
                }
            }
        }
    }
}
