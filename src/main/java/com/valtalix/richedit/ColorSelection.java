package com.valtalix.richedit;

import android.text.Editable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * The text range that was selected when the colour button was pressed. The range is kept, so
 * a colour chosen later in a dialog still goes to that text.
 */
public class ColorSelection {
	private final Editable text;
	private final int start, end;
	private final int defaultColor;

	ColorSelection(Editable text, int start, int end, int defaultColor){
		this.text=text;
		this.start=start;
		this.end=end;
		this.defaultColor=defaultColor;
	}

	/**
	 * The colour of the text at the start of the range, or the editor's text colour where no
	 * colour has been set.
	 */
	public int getColor(){
		ForegroundColorSpan[] spans=text.getSpans(start, Math.max(start, end), ForegroundColorSpan.class);
		for(int i=spans.length-1; i>=0; i--){
			if(text.getSpanStart(spans[i])<=start && text.getSpanEnd(spans[i])>start)
				return spans[i].getForegroundColor();
		}
		return defaultColor;
	}

	/**
	 * Older colours inside the range are cut away so each character carries one colour. With no
	 * text selected, the colour goes to what is typed next at the cursor.
	 */
	public void setColor(int color){
		for(ForegroundColorSpan span : text.getSpans(start, end, ForegroundColorSpan.class)){
			int spanStart=text.getSpanStart(span), spanEnd=text.getSpanEnd(span);
			if(spanEnd<=start || spanStart>=end) continue;
			text.removeSpan(span);
			if(spanStart<start)
				text.setSpan(new ForegroundColorSpan(span.getForegroundColor()), spanStart, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			if(spanEnd>end)
				text.setSpan(new ForegroundColorSpan(span.getForegroundColor()), end, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		text.setSpan(new ForegroundColorSpan(color), start, end,
				start==end?Spanned.SPAN_INCLUSIVE_INCLUSIVE:Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}
