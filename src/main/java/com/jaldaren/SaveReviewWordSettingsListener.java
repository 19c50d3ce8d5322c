package com.jaldaren;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

/**
 * Dialog button listener that keeps the given radios, buttons and checkbox and hands them, with
 * the dialog and button index, to studyplan_activity.
 */
public final class SaveReviewWordSettingsListener implements DialogInterface.OnClickListener {
    private final studyplan_activity activity;
    private final RadioButton firstRadio;
    private final Button firstButton;
    private final RadioButton secondRadio;
    private final Button secondButton;
    private final Button thirdButton;
    private final Button fourthButton;
    private final Button fifthButton;
    private final Button sixthButton;
    private final CheckBox checkBox;

    public SaveReviewWordSettingsListener(studyplan_activity studyplan_activity, RadioButton radioButton, Button button2, RadioButton radioButton2, Button button3, Button button4, Button button5, Button button6, Button button7, CheckBox checkBox) {
        this.activity = studyplan_activity;
        this.firstRadio = radioButton;
        this.firstButton = button2;
        this.secondRadio = radioButton2;
        this.secondButton = button3;
        this.thirdButton = button4;
        this.fourthButton = button5;
        this.fifthButton = button6;
        this.sixthButton = button7;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The arguments go in the same order as the constructor received them, followed by dialog
        // and which; the receiving method must expect that order.
        this.activity.saveReviewWordSettings(this.firstRadio, this.firstButton, this.secondRadio, this.secondButton, this.thirdButton, this.fourthButton, this.fifthButton, this.sixthButton, this.checkBox, dialog, which);
    }
}
