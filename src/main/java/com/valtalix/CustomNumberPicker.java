package com.valtalix;

import android.content.Context;
import android.widget.NumberPicker;

/**
 * A NumberPicker that also takes a negative minimum. The platform picker runs from 0 to
 * max-min and shows the real values as its labels.
 */
public class CustomNumberPicker extends NumberPicker {
	private int min=0;
	private int max=0;

	public CustomNumberPicker(Context context){
		super(context);
	}

	@Override
	public void setMinValue(int minValue){
		int value=getValue();
		min=minValue;
		updateRange(value);
	}

	@Override
	public void setMaxValue(int maxValue){
		int value=getValue();
		max=maxValue;
		updateRange(value);
	}

	@Override
	public void setValue(int value){
		super.setValue(value-min);
	}

	@Override
	public int getValue(){
		return super.getValue()+min;
	}

	/**
	 * Labels are cleared first, because the platform picker checks them against the new range.
	 * The real value is set again, so it survives a later change of min or max while it stays
	 * in range.
	 */
	private void updateRange(int value){
		int count=Math.max(max-min, 0)+1;
		String[] labels=new String[count];
		for(int i=0; i<count; i++)
			labels[i]=String.valueOf(min+i);
		setDisplayedValues(null);
		super.setMinValue(0);
		super.setMaxValue(count-1);
		setDisplayedValues(labels);
		setValue(value);
	}
}
