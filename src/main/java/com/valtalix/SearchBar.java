package com.valtalix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.words.koreans.R;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A one-line find box that drops down under its anchor. The key is reported when the find button
 * or the keyboard's search key is pressed.
 */
public class SearchBar extends BasePopup {
	public interface OnSearchListener {
		void onSearch(String key);
	}

	private OnSearchListener listener=null;
	private EditText keyEdit;

	public SearchBar(Context context){
		super(context);
		View root=LayoutInflater.from(context).inflate(R.layout.search_bar, null);
		keyEdit=root.findViewById(R.id.search_key);
		keyEdit.setOnEditorActionListener((v, actionId, event) -> onEditorAction(actionId));
		root.findViewById(R.id.search_go).setOnClickListener(v -> search());
		setContentView(root);
	}

	public void setOnSearchListener(OnSearchListener listener){
		this.listener=listener;
	}

	private boolean onEditorAction(int actionId){
		if(actionId!=EditorInfo.IME_ACTION_SEARCH) return false;
		search();
		return true;
	}

	/**
	 * Listeners take the key as a regular expression, so a key that does not compile is not
	 * reported; the bar stays open for the user to correct it.
	 */
	private void search(){
		String key=keyEdit.getText().toString();
		try{
			Pattern.compile(key);
		}catch(PatternSyntaxException err){
			keyEdit.setError(context.getString(R.string.notes_search_bad_key));
			return;
		}
		if(listener!=null) listener.onSearch(key);
	}

	public void show(View anchor){
		preparePopup();
		popup.showAsDropDown(anchor);
		keyEdit.requestFocus();
	}
}
