/*
 * A single star button that draws its star as checked or not, shows a mark when chosen in
 * single-select mode, and reports its index to a listener when clicked.
 */
package com.belrevel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belnovio.KoreanMemoUtils;
import com.words.koreans.R;

public class StarSwatch extends FrameLayout implements View.OnClickListener {
    private boolean checked;
    private int index;
    private boolean toggleable;
    public interface SwatchSelectListener {
        void onStarSelected(int index);
    }

    private SwatchSelectListener listener;

    // star image, drawn according to the checked state
    private ImageView drawView;

    // mark shown on the chosen star in single-selection mode
    private ImageView markView;

    public StarSwatch(Context context, int swatchIndex, boolean checked, boolean toggleable, boolean highlighted, SwatchSelectListener listener) {
        super(context);
        index = swatchIndex;
        this.checked = checked;
        this.toggleable = toggleable;
        this.listener = listener;
        LayoutInflater.from(context).inflate(R.layout.star_picker_swatch, this);
        drawView = (ImageView) findViewById(R.id.ivStar_picker_draw);
        markView = (ImageView) findViewById(R.id.ivStar_picker_mark);
        drawView.setClickable(false);
        setChecked(checked);
        setChoice(highlighted);
        setOnClickListener(this);
    }
    int getIndex() {
        return index;
    }
    @Override
    public void onClick(View v) {
        // With no listener a click does nothing, not even a toggle. When toggleable, the swatch
        // flips its own image before notifying, so the receiver must flip its stored state to
        // match.
        if (listener != null) {
            if (toggleable) {
                setChecked(!checked);
            }
            listener.onStarSelected(index);
        }
    }
    public void setChecked(boolean checked) {
        this.checked = checked;
        KoreanMemoUtils.setStarImage( this.drawView, index, this.checked);
    }
    public void setChoice(boolean choice) {
        // A toggleable swatch never shows the mark, even when chosen.
        if (choice && !toggleable) {
            markView.setVisibility(View.VISIBLE);
        }
        else {
            markView.setVisibility(View.GONE);
        }
    }
}
