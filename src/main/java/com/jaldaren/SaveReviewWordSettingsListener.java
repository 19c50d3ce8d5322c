/*
 * Collects the review-word controls of a dialog (two radio buttons, seven buttons and a check box)
 * when the dialog is built and hands them back on a click. The object holds no logic of its own:
 * each click forwards the stored controls, the dialog and the clicked button index to the
 * activity's saveReviewWordSettings, which reads and saves the values.
 */
package com.jaldaren;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

public final class SaveReviewWordSettingsListener implements DialogInterface.OnClickListener {
    /**
     * Every field is final and set once in the constructor, so a click sees the exact controls the
     * dialog was built with.
     */
    private final studyplan_activity activity;
    private final RadioButton rdDayIn;
    private final Button btnDayIn;
    private final RadioButton rdDayRange;
    private final Button btnStartDate;
    private final Button btnEndDate;
    private final Button btnDay;
    private final Button btnAnswerMin;
    private final Button btnAnswerMax;
    private final CheckBox checkAnswerRange;

    public SaveReviewWordSettingsListener(studyplan_activity studyplan_activity, RadioButton rdDayIn, Button btnDayIn, RadioButton rdDayRange, Button btnStartDate, Button btnEndDate, Button btnDay, Button btnAnswerMin, Button btnAnswerMax, CheckBox checkAnswerRange) {
        this.activity = studyplan_activity;
        this.rdDayIn = rdDayIn;
        this.btnDayIn = btnDayIn;
        this.rdDayRange = rdDayRange;
        this.btnStartDate = btnStartDate;
        this.btnEndDate = btnEndDate;
        this.btnDay = btnDay;
        this.btnAnswerMin = btnAnswerMin;
        this.btnAnswerMax = btnAnswerMax;
        this.checkAnswerRange = checkAnswerRange;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Passes which through unchanged, so saveReviewWordSettings itself must tell which dialog
        // button was pressed.
        this.activity.saveReviewWordSettings(this.rdDayIn, this.btnDayIn, this.rdDayRange, this.btnStartDate, this.btnEndDate, this.btnDay, this.btnAnswerMin, this.btnAnswerMax, this.checkAnswerRange, dialog, which);
    }
}
