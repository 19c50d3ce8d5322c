package com.valtalix.richedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;

import com.belnovio.KoreanMemoUtils;
import com.words.koreans.R;

/**
 * An EditText for notes with colour and images. The host supplies the colour and image pickers;
 * setToolBar puts their buttons into the host's tool bar row.
 */
public class RichEditText extends EditText {
	public interface ColorPicker {
		/** Returns true when a picker has been opened for the selection. */
		boolean pickColor(ColorSelection selection);
	}
	public interface ImagePicker {
		/** Returns true when a picker has been opened; the host later calls insertImage. */
		boolean pickImage();
	}

	private ColorPicker colorPicker=null;
	private ImagePicker imagePicker=null;

	public RichEditText(Context context){
		super(context);
	}

	public RichEditText(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public void setColorPicker(ColorPicker picker){
		colorPicker=picker;
	}

	public void setImagePicker(ImagePicker picker){
		imagePicker=picker;
	}

	/**
	 * Appends the colour and image buttons after the views already in the row.
	 */
	public void setToolBar(TableRow toolBar){
		if(toolBar==null) return;
		addToolButton(toolBar, R.id.richedittext_color, R.drawable.ret_toolbar_color, R.string.notes_text_color);
		addToolButton(toolBar, R.id.richedittext_image, R.drawable.ret_toolbar_insert_image, R.string.notes_insert_image);
	}

	private void addToolButton(TableRow toolBar, int id, int iconRes, int descriptionRes){
		ImageView button=new ImageView(getContext());
		button.setId(id);
		button.setImageResource(iconRes);
		button.setContentDescription(getContext().getString(descriptionRes));
		button.setOnClickListener(v -> onToolButton(v.getId()));
		toolBar.addView(button);
	}

	/**
	 * The selection is read when the button is pressed, with its ends in order.
	 */
	private void onToolButton(int id){
		if(id==R.id.richedittext_color){
			if(colorPicker!=null){
				int start=Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
				int end=Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
				colorPicker.pickColor(new ColorSelection(getText(), start, end, getCurrentTextColor()));
			}
		}
		else if(id==R.id.richedittext_image){
			if(imagePicker!=null)
				imagePicker.pickImage();
		}
	}

	/**
	 * Replaces the selection with the image at path, which Html.toHtml writes as
	 * &lt;img src="path"&gt;. Each side is capped at half of KoreanMemoUtils.defaultWidth, as when
	 * a note is loaded. A file that does not decode inserts nothing.
	 */
	public void insertImage(String path){
		Bitmap bitmap=BitmapFactory.decodeFile(path);
		if(bitmap==null) return;
		Drawable image=new BitmapDrawable(getResources(), bitmap);
		int width=image.getIntrinsicWidth();
		if(width*2>KoreanMemoUtils.defaultWidth) width=KoreanMemoUtils.defaultWidth/2;
		int height=image.getIntrinsicHeight();
		if(height*2>KoreanMemoUtils.defaultWidth) height=KoreanMemoUtils.defaultWidth/2;
		image.setBounds(0, 0, width, height);

		SpannableString imageText=new SpannableString("\uFFFC");
		imageText.setSpan(new ImageSpan(image, path), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		Editable text=getText();
		int start=Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
		int end=Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
		text.replace(start, end, imageText);
	}
}
