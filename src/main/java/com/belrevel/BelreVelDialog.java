/*
 * Shows a popup of star swatches next to an anchor view, with an arrow pointing at the anchor and,
 * in multi-select mode, a bar of filter widgets. The constructor builds the content once through
 * setupDialog, which configures and fills the BelreVelPalette and, in multi-select mode, binds the
 * filter widgets to fields of the shared VocabSession instance. showAt measures the content,
 * places the popup on screen, positions the arrow and picks an entry animation. Star clicks come
 * back through onSwatchClicked. Each filter edit writes to VocabSession and then may notify the
 * listener with -1 instead of a star index.
 */
package com.belrevel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtalix.BasePopup;
import com.belnovio.KoreanMemoUtils;
import com.belrenex.VocabSession;
import com.words.koreans.R;

import java.util.Arrays;

public class BelreVelDialog extends BasePopup {
    private BelreVelPalette palette;
    private ImageView arrowDown;
    private ImageView arrowUp;
    private Animation animation;
    private boolean animate;
    /**
     * Chooses the animation style in applyAnimation: 1, 2 and 3 fix it to left, right or center,
     * while 4, set by the constructor, picks the side from where the arrow sits on screen; other
     * values leave the style unchanged.
     */
    private int anchorMode;
    private int mode;
    private boolean multiSelect = false;
    /**
     * Indexed by star number; in multi-select mode each entry is loaded from and saved to the
     * preferences, in single-select mode all entries are true.
     */
    private boolean[] selected = new boolean[KoreanMemoUtils.getStarCount()];
    /**
     * Star marked as the current answer, or -1 for none; the constructor sets it to -1 in
     * multi-select mode.
     */
    private int choice = -1;
    private StarSwatch.SwatchSelectListener listener;
    private SharedPreferences prefs;
    private LayoutInflater inflater;

    // eased curve that rises past 1 and settles back near the end
    private static float overshoot(float time) {
        // Worked numbers: t=0 gives 1.2-1.21=-0.01, the peak of 1.2 comes at t≈0.71 where the
        // square is zero, and t=1 gives 1.2-0.2025=0.9975.
        time = time*1.55f - 1.1f;
        return 1.2f-time*time;
    }

    /**
     * Shows the arrow for the chosen side, moves it with margins so its middle sits at arrowX,
     * which is measured from the popup's left edge, and hides the other arrow.
     */
    private void positionArrow(int id, int arrowX, int contentHeight) {
        ImageView shown = (id == R.id.arrow_up) ? arrowUp : arrowDown;
        ImageView hidden = (id == R.id.arrow_up) ? arrowDown : arrowUp;
        shown.setVisibility(View.VISIBLE);
        int param = arrowX - shown.getMeasuredWidth() / 2;
        // The up arrow stays at the top of the content; the down arrow is pushed down by
        // contentHeight minus its own height, so the content must already be measured when this
        // runs.
        int adjust = (id == R.id.arrow_up ? 0 : contentHeight - shown.getMeasuredHeight());
        try {
            RelativeLayout.LayoutParams paramsCopy = new RelativeLayout.LayoutParams(shown.getLayoutParams());
            paramsCopy.setMargins(param, adjust, 0, 0);
            shown.setLayoutParams(paramsCopy);

        } catch (Exception e){

        }
        hidden.setVisibility(View.INVISIBLE);
    }

    /**
     * Inflates the layout, wires up the palette and arrows, and installs the result as the popup
     * content; the constructor calls it only after filling selected and choice, which populate
     * reads.
     */
    private void setupDialog(int layout, int swatchesInRow, boolean shouldAddRepeatedStartAtEnd) {
        contentView = inflater.inflate(layout, null);
        palette = (BelreVelPalette) contentView.findViewById(R.id.star_picker);
        arrowDown = (ImageView) contentView.findViewById(R.id.arrow_down);
        arrowUp = (ImageView) contentView.findViewById(R.id.arrow_up);

        // configure must run before populate, which reads the column count, swatch size and
        // listener stored here.
        palette.configure(
                swatchesInRow,                      // how many in each row
                shouldAddRepeatedStartAtEnd,        // whether to append star 0 after the last star
                multiSelect,                        // allow multiple selection
                this::onSwatchClicked            // call back
        );

        if (palette != null) {
            palette.setVisibility(View.VISIBLE);
            palette.populate(selected, choice);
        }

        // The filter bar is shown only in multi-select mode, and only then are its widgets bound
        // to VocabSession.
        contentView.findViewById(R.id.llFilter).setVisibility(multiSelect ? View.VISIBLE : View.GONE);
        if (multiSelect) {
            bindFilters();
        }

        setContentView(contentView);
    }
    /**
     * Stores the picked comparison operator; its index also picks which character of the
     * compare_operations string is shown.
     */
    private void onOperationSelected(DialogInterface dialog, int which) {
        dialog.dismiss();
        String operates = contentView.getContext().getString(R.string.compare_operations);
        VocabSession.getInstance().filterOperator = which ;
        ((TextView)contentView.findViewById(R.id.tvOperate)).setText(String.valueOf(operates.charAt(which)));
        // Only operator index 5 shows the minimum-score button; the maximum-score button is left
        // as it is for every operator.
        contentView.findViewById(R.id.btnScore1Filter).setVisibility( which == 5 ? View.VISIBLE : View.GONE);
        // The listener hears of the change only while the score range filter is switched on.
        if(listener!=null && VocabSession.getInstance().filterRangeOn) listener.onStarSelected(-1);
    }
    private void onDateTypeChanged(RadioGroup radioGroup, int i) {
        // filterDayWithin becomes true only when the within button is the checked one; any other
        // button in the group sets it false.
        boolean s = (i==R.id.RBbyWithin);
        VocabSession.getInstance().filterDayWithin = s;
        if(listener!=null && VocabSession.getInstance().filterDayOn) listener.onStarSelected(-1);
    }
    /**
     * Handles a swatch click. In multi-select mode the swatch has already flipped its own image,
     * so this flips the matching entry and saves it under btnStar plus the index. In single-select
     * mode it moves the mark and closes the popup. Both modes then pass the star index to the
     * listener.
     */
    private void onSwatchClicked(int index) {
        if (multiSelect) {
            selected[index] = !selected[index];
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("btnStar" + index, selected[index]);
            editor.apply();
        }
        else {
            // Clicking the star that is already chosen skips the refresh but still dismisses.
            if (index != choice) {
                choice = index;
                palette.updateSelection(selected, choice);
            }
            dismiss();
        }
        if (listener != null) {
            listener.onStarSelected(index);
        }
    }
    /**
     * Sets the popup animation from anchorMode and whether the popup opens above the anchor
     * (arrowOnBottom, PopUp styles) or below it (PopDown styles).
     */
    private void applyAnimation(int pw, int x, boolean arrowOnBottom) {
        int width = (arrowOnBottom ? arrowDown : arrowUp).getMeasuredWidth();
        // x is the anchor's screen centre; this shifts it left by half the arrow width before
        // comparing it with quarters of the screen width pw.
        int arrowX = x - width /2;
        switch (anchorMode) {
            case 1:
                popup.setAnimationStyle(arrowOnBottom ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                break;
            case 2:
                popup.setAnimationStyle(arrowOnBottom ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
                break;
            case 3:
                popup.setAnimationStyle(arrowOnBottom ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                break;
            case 4:
                // Example with pw=1080: arrowX up to 270 gives the left style, 271 to 809 the
                // center style, and 810 or more the right style.
                if (arrowX <= pw/4) {
                    this.popup.setAnimationStyle(!arrowOnBottom ? R.style.Animations_PopDownMenu_Left : R.style.Animations_PopUpMenu_Left);
                    break;
                }
                else if (arrowX > pw/4 && arrowX < pw/4 * 3) {
                    this.popup.setAnimationStyle(!arrowOnBottom ? R.style.Animations_PopDownMenu_Center : R.style.Animations_PopUpMenu_Center);
                    break;
                }
                else {
                    this.popup.setAnimationStyle(!arrowOnBottom ? R.style.Animations_PopDownMenu_Right : R.style.Animations_PopUpMenu_Right);
                    break;
                }

        }
    }
    /**
     * Shows the chosen day count on its button, stores it, and notifies only while the date filter
     * is on.
     */
    private void setDateFilter(int newDate) {
        ((Button)contentView.findViewById(R.id.btnDateFilter)).setText(String.valueOf(newDate));
        VocabSession.getInstance().filterDay = newDate;
        if(listener!=null && VocabSession.getInstance().filterDayOn) listener.onStarSelected(-1);
    }

    private void showScore2Picker(View view) {
        // Opens a number picker from -20 to 200 starting at the current maximum; setScore2Filter
        // stores the result.
        KoreanMemoUtils.showRangePicker(contentView.getContext(), -20, 200,
                VocabSession.getInstance().filterMax, "times",
                result -> {
                    setScore2Filter(result);
                });
    }

    private void setScore2Filter(int newNumber) {
        ((Button)contentView.findViewById(R.id.btnScore2Filter)).setText(String.valueOf(newNumber));
        VocabSession.getInstance().filterMax = newNumber;
        if(listener!=null && VocabSession.getInstance().filterRangeOn) listener.onStarSelected(-1);
    }

    private void showScore1Picker(View view) {
        // Same as showScore2Picker, but it starts at and edits the minimum.
        KoreanMemoUtils.showRangePicker(contentView.getContext(), -20, 200,
                VocabSession.getInstance().filterMin, "times",
                result -> {
                    setScore1Filter(result);
                });
    }

    private void setScore1Filter(int newNumber) {
        ((Button)contentView.findViewById(R.id.btnScore1Filter)).setText(String.valueOf(newNumber));
        VocabSession.getInstance().filterMin = newNumber;
        if(listener!=null && VocabSession.getInstance().filterRangeOn) listener.onStarSelected(-1);
    }

    private void showDatePicker(View view) {
        // Day counts range from 0 to 180.
        KoreanMemoUtils.showRangePicker(contentView.getContext(), 0, 180,
                VocabSession.getInstance().filterDay, "days",
                result -> {
                    setDateFilter(result);
                });
    }

    /**
     * Switching the date filter on or off notifies whenever a listener is set, unlike day-count
     * edits, which notify only while the filter is on.
     */
    private void onDateChecked(View view) {
        CheckBox cb = (CheckBox)view;
        VocabSession.getInstance().filterDayOn = cb.isChecked();
        if(listener!=null) listener.onStarSelected(-1);
    }
    private void showOperationDialog(View view){
        // Each character of compare_operations becomes one choice, and the stored operator is
        // preselected.
        String operaters = contentView.getContext().getString(R.string.compare_operations);
        String[] items = new String[6];
        int currentOperator = VocabSession.getInstance().filterOperator;
        for (int i = 0; i < operaters.length(); i++) {
            items[i] = String.valueOf(operaters.charAt(i));
        }

        new AlertDialog.Builder(contentView.getContext()).setSingleChoiceItems(items, currentOperator,
                (dialog, which) -> {
                    onOperationSelected(dialog, which);
                }).show();
    }

    /**
     * Like onDateChecked, toggling the score filter notifies whenever a listener is set.
     */
    private void onScoreChecked(View view) {
        CheckBox cb = (CheckBox)view;
        VocabSession.getInstance().filterRangeOn = cb.isChecked();
        if(listener!=null) listener.onStarSelected(-1);
    }

    /**
     * Copies the current VocabSession filter values into the widgets and then attaches handlers,
     * so later user edits write back to the same fields.
     */
    private void bindFilters() {

        CheckBox cbDate = (CheckBox)contentView.findViewById(R.id.cbDateFilter);
        cbDate.setChecked(VocabSession.getInstance().filterDayOn);
        cbDate.setOnClickListener(
                view -> {onDateChecked(view); }
        );

        Button btnDate = (Button)contentView.findViewById(R.id.btnDateFilter);
        btnDate.setText(String.valueOf(VocabSession.getInstance().filterDay));
        btnDate.setOnClickListener(
                view -> {showDatePicker(view); }
        );

        RadioGroup rgByDate = (RadioGroup)contentView.findViewById(R.id.rgDateTypeGroup);
        // When filterDayWithin is false the group keeps the layout's default state; the check runs
        // before the change listener is attached, so setup does not trigger onDateTypeChanged.
        if(VocabSession.getInstance().filterDayWithin){
            rgByDate.check(R.id.RBbyWithin);
        }
        rgByDate.setOnCheckedChangeListener(
                (radioGroup, i) -> {onDateTypeChanged(radioGroup, i); }
        );

        CheckBox cbScore = (CheckBox)contentView.findViewById(R.id.cbScoreFilter);
        cbScore.setChecked(VocabSession.getInstance().filterRangeOn);
        cbScore.setOnClickListener(
                view -> {onScoreChecked(view); }
        );

        Button btnScore1 = (Button)contentView.findViewById(R.id.btnScore1Filter);
        btnScore1.setText(String.valueOf(VocabSession.getInstance().filterMin));
        btnScore1.setOnClickListener(view -> {showScore1Picker(view); });
        // Same rule as in onOperationSelected: only operator 5 shows the minimum button.
        btnScore1.setVisibility( VocabSession.getInstance().filterOperator == 5 ? View.VISIBLE : View.GONE);

        Button btnScore2 = (Button)contentView.findViewById(R.id.btnScore2Filter);
        btnScore2.setText(String.valueOf(VocabSession.getInstance().filterMax));
        btnScore2.setOnClickListener(view -> {showScore2Picker(view); });

        TextView tvOperator = (TextView)contentView.findViewById(R.id.tvOperate);
        String operaters = contentView.getContext().getString(R.string.compare_operations);
        int currentOperatorId = VocabSession.getInstance().filterOperator;
        // filterOperator is used as a character index into the operations string, so it has to
        // stay below that string's length.
        tvOperator.setText(String.valueOf(operaters.charAt(currentOperatorId)));
        tvOperator.setOnClickListener(view -> {showOperationDialog(view);});

        CheckBox cbNotes = (CheckBox)contentView.findViewById(R.id.cbNotesFilter);
        cbNotes.setChecked(VocabSession.getInstance().filterNotesBookOn);
        cbNotes.setOnClickListener(view -> { onNotesChecked(view);});
    }
    /**
     * Toggling the notes filter notifies whenever a listener is set.
     */
    private void onNotesChecked(View view) {
        VocabSession.getInstance().filterNotesBookOn = ((CheckBox)view).isChecked();
        if(listener!=null) listener.onStarSelected(-1);
    }

    /**
     * Places the popup next to anchor. The content is measured first with no bounds to learn its
     * natural width, which is capped at the screen width, and then again at exactly that width to
     * learn its height.
     */
    public void showAt(View anchor) {
        preparePopup();
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        Rect rect = new Rect(loc[0], loc[1], loc[0] + anchor.getWidth(), loc[1] + anchor.getHeight());
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int width;
        int pw = metrics.widthPixels;
        int ph = metrics.heightPixels;
        contentView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int contentWidth = contentView.getMeasuredWidth();
        int x;
        if (contentWidth < pw) {
            width = contentWidth;
            popup.setWidth(contentWidth);
        }
        else {
            width = pw;
            popup.setWidth(pw);
        }
        contentView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int contentHeight = contentView.getMeasuredHeight();
        // A popup narrower than the screen is centred, unless the anchor's centre lies outside
        // that centred span. Example: pw=1080 and width=600 give i=240; an anchor centred at 100
        // lines up the left edges, one centred at 900 lines up the right edges, and one centred at
        // 500 keeps x=240.
        if (pw > width) {
            int i = (pw - width)/2;
            if (rect.centerX() < i) {
                x = rect.left;
            }
            else if (i+width < rect.centerX()) {
                x = rect.right - width;
            }
            else {
                x = i;
            }
        }
        else {
            x = 0;
        }
        boolean arrowOnBottom;
        int y = rect.bottom;
        // Opens below the anchor unless its bottom would pass the screen height ph; in that case
        // it opens above the anchor with the arrow at the bottom.
        if (ph < y + contentHeight) {
            y = rect.top - contentHeight;
            arrowOnBottom = true;
        }
        else {
            arrowOnBottom = false;
        }
        // The arrow offset is relative to the popup's left edge, while applyAnimation gets the
        // anchor's centre in screen coordinates.
        positionArrow(arrowOnBottom ? R.id.arrow_down : R.id.arrow_up, rect.centerX()-x, contentHeight);
        applyAnimation(pw, rect.centerX(), arrowOnBottom);
        int[] location = new int[2];
        anchor.getRootView().getLocationOnScreen(location);
        // Positions so far are in screen coordinates; if the root view sits at an offset on
        // screen, that offset is subtracted so the popup lands in the right place in its window.
        // Only positive offsets are subtracted.
        if (location[0] > 0) {
            x -= location[0];
        }
        if (location[1] > 0) {
            y -= location[1];
        }
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        // The constructor sets animate to true, so the palette plays the rail animation, eased by
        // overshoot, each time the popup is shown.
        if (animate) {
            palette.startAnimation(animation);
        }
    }

    /**
     * Loads the selection state before setupDialog, because populate reads selected and choice;
     * the rail animation's interpolator is replaced by overshoot.
     */
    public BelreVelDialog(Context context, SharedPreferences settings, int swatchesInRow, int currentPickerAnswer, boolean isMultiSelectEnabled, boolean shouldAddRepeatedStartAtEnd) {
        super(context);
        prefs = settings;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        animation = AnimationUtils.loadAnimation(context, R.anim.rail);
        animation.setInterpolator(t -> overshoot(t));
        multiSelect = isMultiSelectEnabled;
        if (multiSelect) {
            for (int i = 0; i < KoreanMemoUtils.getStarCount(); i++) {
                // A star with no saved value starts out selected.
                selected[i] = settings.getBoolean("btnStar" + i, true);
            }
            choice = -1;
        }
        else {
            // In single-select mode every star is drawn as checked and only choice gets the mark.
            Arrays.fill(selected, true);
            choice = currentPickerAnswer;
        }
        setupDialog(R.layout.star_picker_dialog, swatchesInRow, shouldAddRepeatedStartAtEnd);
        anchorMode = 4;
        animate = true;
        mode = 0;
    }

    /**
     * Receives star indices from clicks and -1 from filter changes; filter edits update
     * VocabSession even when no listener is set.
     */
    public void setListener(StarSwatch.SwatchSelectListener swatchSelectListener) {
        listener = swatchSelectListener;
    }

}
