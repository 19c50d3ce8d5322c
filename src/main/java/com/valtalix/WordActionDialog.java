/*
 * Drives the actions offered for one word entry, a string map whose keys include Kr, Ch, UsI,
 * USER, Mk and Pk, through a ChoiceDialog menu and several AlertDialogs. The first constructor
 * builds the menu; configure and setOnRemoveListener then set flags and callbacks, and show stores
 * the entry and opens the menu. A choice routes through onMenuItemSelected to web search, a notes
 * file for the word, copying into a CloudSync folder via WordBook, editing or deleting. Edits and
 * deletes are reported back through the two listener interfaces rather than saved here. With a
 * non-null anchorView, dialogs are switched to overlay window types and activities start in a new
 * task.
 */
package com.valtalix;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovio.KoreanMemoUtils;
import com.jaldaren.word_notebook;
import com.ralrodor.CloudSync;
import com.dorrorio.to_web_activity;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.words.koreans.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WordActionDialog {
   
	/**
	 * Built only by the first constructor; the second leaves it null, so show and
	 * setOnRemoveListener need the first.
	 */
	private ChoiceDialog menu=null;
	protected Context context;
	/**
	 * The entry the menu acts on, set by show or classifyWord; the edit, delete and copy-to-folder
	 * handlers read it.
	 */
	private Map<String, String> wordData=null;
	private OnRemoveListener removeListener;
	private OnModifyListener modifyListener;
	private View anchorView=null;
	/**
	 * Together with writable, decides in show whether the edit item appears.
	 */
	private boolean editEnabled=false;
	/**
	 * When false, the word text cannot be changed and saveWordEdit ignores the word and user
	 * explanation fields.
	 */
	private boolean writable=false;
	/**
	 * Star icon index read from and written to the one-character Mk value; shared between
	 * showCopyDialog, the icon picker and addNewWord.
	 */
	private int iconIndex=0;
	
	public interface OnRemoveListener {
		void onRemoveClick(Map<String, String> wordData);
	}
	
	public interface OnModifyListener {
		/**
		 * modified is a bit set from saveWordEdit: 1 user explanation, 2 system explanation, 4
		 * word text; updated is null when the original map itself was edited.
		 */
		void onModifyClick(int modified, Map<String, String> origin, Map<String, String> updated);
	}
	
	public WordActionDialog(Context c) {
		context=c;
		// Menu item ids must match the cases in onMenuItemSelected; edit and delete start hidden
		// and are revealed by show and setOnRemoveListener.
		menu=new ChoiceDialog(context, 0);
		// The dictionary item is added only if a network is connected when this object is built.
		if(KoreanMemoUtils.isNetworkConnected(context))
			menu.addItem(0, R.string.dictionary);
		menu.addItem(2, R.string.notebook);
		menu.addItem(4, R.string.put_on_classify);
		menu.addItem(5, R.string.edit_name);
		menu.getItemView(5).setVisibility(View.GONE);
		menu.addItem(6, R.string.delete_name);
		menu.getItemView(6).setVisibility(View.GONE);

		menu.setOnItemClickListener((dialog, which) -> onMenuItemSelected(dialog, which));
    	menu.setStyle(4);
	}
	
	public WordActionDialog(Context c, View anchorView) {
		context=c;
		this.anchorView=anchorView;
	}

    private void showClassifyDialog(){
    	final CloudSync cloudSync=new CloudSync();
    	// Folder names and getFolder share one CloudSync instance, so the clicked list index
    	// selects the matching folder in moveWordToBook.
    	List<String> items = cloudSync.getFolderNames();
    	if(items.size() == 0){
    		KoreanMemoUtils.showToastResource(context, R.string.no_word_book_hint);
    		return;
    	}
    	AlertDialog dialog=new AlertDialog.Builder(context)
    	.setTitle(R.string.put_on_classify)
    	.setIcon(R.drawable.import_file)
    	.setItems(items.toArray(new CharSequence[items.size()]), 
    			(dialog1, which) -> moveWordToBook(cloudSync, dialog1, which)).create();
    	if(anchorView != null){
    		try{
    			Window window = dialog.getWindow();
    			if(window != null){
    	        	// Overlay types let the dialog show from a non-activity context; any exception
    	        	// from setting the type is swallowed and show is still attempted.
    	        	window.setType(Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    			}
    		}catch(Exception e){
    		}
    	}
    	dialog.show();
    }
    
    private static void cancelDialog(DialogInterface dialog,
            int whichButton){
    	dialog.cancel();
    }
	
    /**
     * Applies the edit dialog fields to wordData or to another entry and reports which parts
     * changed; user-created entries (USER key) keep their explanation in Ch, the others in UsI
     * beside the system Ch.
     */
    private void saveWordEdit(EditText etKr, EditText etUser, EditText etSystem, DialogInterface dialog, int which){
		dialog.dismiss();
    	
    	Map<String, String> updated=wordData;
    	int modified=0;
    	if(writable){
        	String str=etKr.getText().toString().trim();
        	if(str.length()>0){
        		// Renaming to a word that already exists switches the target to that entry: it is
        		// marked Pk 1, the old one Pk 0, and the user explanation moves over, or the old
        		// Ch is carried as UsI when it differs.
        		if(!str.equals(updated.get("Kr"))){
            		List<Map<String, String>> data=WordBook.getInstance().getEntries();
        			Map<String, String> item=WordBook.getInstance().findEntry(str);
            		if(item != null){
            			item.put("Pk", "1");
            			//复制用户信息
            			if(wordData.containsKey("UsI")){
            				item.put("UsI", wordData.get("UsI"));
            				if(!wordData.containsKey("USER"))
            					wordData.remove("UsI");
            			}else if(wordData.containsKey("Ch") && !wordData.get("Ch").equals(item.get("Ch"))){
            				item.put("UsI", wordData.get("Ch"));
            			}
            			wordData.put("Pk", "0");
            			updated=item;
            		}else{
            			// A system entry renamed to an unknown word is copied into a new user
            			// entry appended to the list; with 120 entries the copy gets ID 121. A
            			// user entry is renamed in place.
            			if(!updated.containsKey("USER")){
            				item=new HashMap<String, String>();
            				item.putAll(wordData);
            				item.put("ID", Integer.toString(data.size()+1));
            				item.put("Kr", str);
            				item.put("USER", "1");
            				
            				wordData.put("Pk", "0");
            				if(wordData.containsKey("UsI"))
            					wordData.remove("UsI");
            				data.add(item);
            				updated=item;
            			}else{
            				item=updated;
            				item.put("Kr", str);
            			}
            		}
            		modified |= 4;
        		}
        	}else{
		    	// An empty word only shows an error; the explanation fields below are still
		    	// applied.
		    	Toast.makeText(context, R.string.err, Toast.LENGTH_SHORT).show();
        	}
        	
	        str=etUser.getText().toString().trim();
	        if(str.length()>0){
	        	str=KoreanMemoUtils.escapeForHtml(str);
	        	// For system entries the text lands in UsI; for user entries it replaces Ch and
	        	// any stale UsI is dropped.
	        	if(!updated.containsKey("USER")){
	        		if(!updated.containsKey("UsI") || !str.equals(updated.get("UsI"))){
	        			updated.put("UsI", str);
	        			modified |= 1;
	        		}
        		}else{
	        		if(!str.equals(updated.get("Ch"))){
	        			updated.put("Ch", str);
	        			if(updated.containsKey("UsI"))
	        				updated.remove("UsI");
	        			modified |= 1;
	        		}
        		}
	        }else if(updated.containsKey("UsI")){
        		updated.remove("UsI");
    			modified |= 1;
	        }
    	}
    	// The system explanation applies only when neither the original nor the resulting entry is
    	// a user entry, since user entries have no separate system text.
    	if((updated==wordData || !updated.containsKey("USER")) && !wordData.containsKey("USER")){
	        String str=etSystem.getText().toString().trim();
	        if(str.length()>0){
	        	str=KoreanMemoUtils.escapeForHtml(str);
	        	if(!updated.containsKey("Ch")){
        			updated.put("Ch", str);
        			modified |= 2;
	        	}else{
	        		if(!str.equals(updated.get("Ch"))){
	        			updated.put("Ch", str);
	        			modified |= 2;
	        			// When not writable and the session shows UsI, editing Ch removes UsI so
	        			// the new system text is what appears.
	        			if(!writable && VocabSession.getInstance().showUsi && updated.containsKey("UsI")){
	        				updated.remove("UsI");
	        			}
	        		}
	        	}
	        }
    	}
    	// modifyListener must have been set through configure whenever a change was made.
    	if(modified!=0)
    		modifyListener.onModifyClick(modified, wordData, updated==wordData ? null : updated);
    }

	/**
	 * Creates a user entry from the copy dialog in the chosen folder; an empty word or explanation
	 * throws into the catch and shows the generic error.
	 */
	private void addNewWord(EditText etUser, EditText etWord, CloudSync cloudSync, Spinner spinner, DialogInterface dialog, int whichButton){
		dialog.dismiss();
        try{
            String usexp=etUser.getText().toString().trim();
            if(usexp.length()==0)
            	throw new Exception("user explain null");
            String word=etWord.getText().toString().trim();
            if(word.length()==0)
            	throw new Exception("word null");
            usexp=KoreanMemoUtils.escapeForHtml(usexp);
            
    		Map<String, String> newItem = new HashMap<String, String>();
    		newItem.put("Kr", word);
    		newItem.put("UsI", usexp);
    		// Stored as one digit character; showCopyDialog reads it back with charAt(0) - '0', so
    		// index 3 round-trips as "3".
    		newItem.put("Mk", String.valueOf((char) (iconIndex + '0')));
    		if(!WordBook.getInstance().addUserEntry(newItem, cloudSync.getFolder(spinner.getSelectedItemPosition())))
    			KoreanMemoUtils.showToastResource(context, R.string.copy_failure);
    	}catch(Exception e){
    		KoreanMemoUtils.showToastResource(context, R.string.err);
    	}
	}

    private void updateIcon(ImageView iv, int icon){
    	// Redraws only when the selection actually changes.
    	if(icon != iconIndex){
    		iconIndex = icon;
    	    KoreanMemoUtils.setStarImage(iv, iconIndex, true);
    	}
    }

    /**
     * The picker starts from the current iconIndex and feeds its choice to updateIcon.
     */
    private void showIconPicker(ImageView iconView, View sourceView){
    	KoreanMemoUtils.showBelreVel(context, null, sourceView, true, iconIndex, true,
        		selected -> updateIcon(iconView, selected));
    }

	private void onMenuItemSelected(ChoiceDialog dlg, int index){
		switch(index){
		case 0: openWebSearch(wordData);break;
		case 2: openWord(wordData);break;
		case 4: showClassifyDialog();break;
		case 5:
			showEditDialog();
			break;
		case 6:
			showDeleteDialog();
			break;
		}
	}

	/**
	 * Copies the current entry into the folder at the clicked index; a false result from
	 * addUserEntry shows a copy failure.
	 */
	private void moveWordToBook(CloudSync cloudSync, DialogInterface dialog, int which){
		dialog.dismiss();
		if(!WordBook.getInstance().addUserEntry(wordData, cloudSync.getFolder(which))){
			KoreanMemoUtils.showToastResource(context, R.string.copy_failure);
		}
	}

	/**
	 * The TEXT choice; no notes file exists at this point, so openWordFile goes to the notebook
	 * activity.
	 */
	private void openWordFileChoice(Map<String, String> wordData, DialogInterface dialog, int which) {
		dialog.dismiss();
		openWordFile(wordData, false);
	}
	
	/**
	 * Opens the word's .docx in an external viewer if one exists, otherwise the in-app notebook
	 * with the word and its explanation; created says the file was just made from the template.
	 */
	private void openWordFile(Map<String, String> wordData, boolean created) {
        String word=wordData.get("Kr");
        if(word == null) {
        	return;
        }
        // Tags are stripped from the file name, but the activity extra below gets the raw word.
        String fileName=KoreanMemoUtils.stripTags(word);
		String path = KoreanMemoUtils.getNotesDirectory(false);
		File file = new File(path, fileName + ".docx");
        try {
        	Intent intent = new Intent();
        	if(file.exists()) {
    			intent.setAction(Intent.ACTION_VIEW);
    			Uri ui;
    	        if (Build.VERSION.SDK_INT >= 24){
    	        	intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    	        	ui = FileProvider.getUriForFile(context, "com.jaldaren.provider", file); 
    	        }else{
    	        	ui = Uri.fromFile(file);
    	        }
                intent.setDataAndType(ui, "application/msword");
        	} else {
				intent.setClass(context, word_notebook.class);
				intent.putExtra("a_name", word);
				// The user explanation is preferred over the system one; with neither, no a_info
				// extra is sent.
				String desc = wordData.containsKey("UsI") ? wordData.get("UsI") : wordData.get("Ch");
				if (desc != null)
					intent.putExtra("a_info", desc);
            }
            // Starting an activity from a non-activity context needs NEW_TASK.
            if(anchorView != null)
            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No application found which can open the file", Toast.LENGTH_SHORT).show();
            // A template copied just for this launch is removed when no app can open it.
            if(created && file.exists())
            	file.delete();
        }catch(Exception e){
        	KoreanMemoUtils.showToastResource(context, R.string.err);
        }
	}
	
    /**
     * Builds the edit form; etSysExp is always created and passed on, but shown and read only for
     * non-user entries.
     */
    private void showEditDialog(){
    	LinearLayout ll=new LinearLayout(context);
    	ll.setOrientation(LinearLayout.VERTICAL);
    	TextView tv=new TextView(context);
    	tv.setText(R.string.aword);
    	ll.addView(tv);
    	EditText etWord=new EditText(context);
    	etWord.setText(wordData.get("Kr"));
    	// TYPE_NULL plus selectable text makes the field read-only but copyable.
    	if(!writable){
    		etWord.setInputType(InputType.TYPE_NULL);
    		etWord.setTextIsSelectable(true);
    		etWord.setTextColor(Color.GRAY);
    	}
    	ll.addView(etWord);
    	TextView tvSysExp=new TextView(context);
    	tvSysExp.setText(R.string.sys_explain);
    	EditText etSysExp=new EditText(context);
    	if(wordData.containsKey("Ch")){
    		etSysExp.setText(wordData.get("Ch"));
    	}
    	if(!wordData.containsKey("USER")){
	    	ll.addView(tvSysExp);
	    	ll.addView(etSysExp);
	    	etSysExp.requestFocus();
    	}
    	
    	TextView tvUserExp=new TextView(context);
    	tvUserExp.setText(R.string.user_explain);
    	EditText etUserExp=new EditText(context);
    	if(wordData.containsKey("UsI")){
    		etUserExp.setText(wordData.get("UsI"));
    	}else if(wordData.containsKey("USER") && wordData.containsKey("Ch")){
    		etUserExp.setText(wordData.get("Ch"));
    	}
    	// Read-only entries show the user field only when there is a UsI to display; the later
    	// requestFocus wins over the system field's.
    	if(writable || wordData.containsKey("UsI")){
	    	if(!writable){
	    		etUserExp.setInputType(InputType.TYPE_NULL);
	    		etUserExp.setTextIsSelectable(true);
	    		etUserExp.setTextColor(Color.GRAY);
	    	}
	    	ll.addView(tvUserExp);
	    	ll.addView(etUserExp);
	    	etUserExp.requestFocus();
    	}
    	
        ScrollView svDesc=new ScrollView(context);
    	svDesc.addView(ll);

    	new AlertDialog.Builder(context)
    		.setTitle(R.string.edit_name)
    		.setIcon(R.drawable.learnning_plan)
    		.setView(svDesc)
    		.setPositiveButton(R.string.ok, 
    				(dialog, which) -> saveWordEdit(etWord, etUserExp, etSysExp, dialog, which))
            .setNegativeButton(R.string.cancel, (dialog, which) -> cancelEdit(dialog, which))
            .show();
    }
    
    private void removeWord(DialogInterface dialog, int which){
    	dialog.dismiss();
		// removeListener must have been set through setOnRemoveListener before delete is chosen.
		removeListener.onRemoveClick(wordData);
    }

	/**
	 * The WORD choice: copies the raw empty_root resource into word.docx when no file exists, then
	 * opens it.
	 */
	private void createAndOpenDocx(Map<String, String> wordData, DialogInterface dialog, int which){
		dialog.dismiss();
		try {
			String path = KoreanMemoUtils.getNotesDirectory(true);
			String word = wordData.get("Kr");
			word = KoreanMemoUtils.stripTags(word);
			File file = new File(path, word + ".docx");
			boolean created = false;
			if (!file.exists()) {
				InputStream buff = context.getResources().openRawResource(R.raw.empty_root);
				FileOutputStream out = new FileOutputStream(file);
				try {
					byte[] data = new byte[1024];
					int length;
					// read returns -1 at end of stream, which ends the loop.
					while ((length = buff.read(data)) > 0)
						out.write(data, 0, length);
				} catch (Exception e) {
				} finally {
					try {
						buff.close();
						out.close();
					} catch (Exception e) {
					}
				}
				created = true;
			}
			openWordFile(wordData, created);
		} catch(Exception e) {
		}
	}
    
    private void showDeleteDialog(){
    	new AlertDialog.Builder(context)
    		.setTitle(R.string.delete_name)
    		.setIcon(R.drawable.delete_dark)
            .setPositiveButton(R.string.ok, 
            		(dialog, whichButton) -> removeWord(dialog, whichButton))
            .setNegativeButton(R.string.cancel, (dailog, whichButton) -> cancelDialog(dailog, whichButton))
            .show();
    }

    private static void cancelEdit(DialogInterface dialog,
            int whichButton){
    	dialog.cancel();
    }

    private static void cancelAdd(DialogInterface dialog,
            int whichButton){
    	dialog.cancel();
    }
    
    private static void cancelSave(DialogInterface dialog, int whichButton) {
		dialog.cancel();
    }
    
	/**
	 * Shows or hides the delete item and stores the listener; returns this for chaining.
	 */
	public WordActionDialog setOnRemoveListener(boolean enabled, OnRemoveListener listener){		
		View item=menu.getItemView(6);
		if(item != null)
			item.setVisibility(enabled ? View.VISIBLE : View.GONE);
		this.removeListener=listener;
		return this;
	}
    
	/**
	 * Must run before show, which reads editEnabled and writable to decide whether editing is
	 * offered.
	 */
	public WordActionDialog configure(boolean editEnabled, boolean writable, OnModifyListener modifyListener) {
		this.editEnabled = editEnabled;
		this.writable = writable;
		this.modifyListener=modifyListener;
		return this;
	}
	
	public void show(View anchorView, Map<String, String> wordData){
		// A null entry leaves the menu closed.
		if(wordData==null)
			return;
		this.wordData=wordData;
		View item=menu.getItemView(5);
		if(item != null)
			item.setVisibility(editEnabled && (writable || !this.wordData.containsKey("USER")) ? View.VISIBLE : View.GONE);
		menu.show(anchorView);
	}

	public void openWebSearch(Map<String, String> wordData){
		String word=wordData.get("Kr");
		// Kr may hold markup, so it is converted to plain text before being sent as the search
		// key.
		if(word!=null && word.length()>0){
			String searchkey;
			// FROM_HTML_MODE_LEGACY exists from API 24; older versions use the single-argument
			// form.
			if(Build.VERSION.SDK_INT >= 24){
				searchkey=Html.fromHtml(word, Html.FROM_HTML_MODE_LEGACY).toString();
			}else{
				searchkey=Html.fromHtml(word).toString();
			}
	    	Intent intent = new Intent(context, to_web_activity.class);
	    	Bundle b=new Bundle();
	    	b.putString("searchkey", searchkey);
	    	intent.putExtras(b);
	        if(anchorView != null)
	        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	context.startActivity(intent);
		}
	}

	/**
	 * True when a .txt or .docx named fileName exists in the notes directory; null or empty names
	 * and a null directory give false.
	 */
	public boolean hasWordFile(String fileName) {
		boolean ret = false;
		if (fileName == null || fileName.length() == 0)
			return ret;
		String path = KoreanMemoUtils.getNotesDirectory(false);
		if (path != null && ((new File(path, fileName + ".txt")).exists() || (new File(path, fileName + ".docx")).exists()))
			ret = true;
		return ret;
	}

    public void openWord(Map<String, String> wordData) {
        String word=wordData.get("Kr");
        if(word == null) {
        	return;
        }
        word=KoreanMemoUtils.stripTags(word);
		String path = KoreanMemoUtils.getNotesDirectory(false);
		// An existing .txt with no .docx also goes to openWordFile, which then opens the notebook
		// activity.
		if ((new File(path, word + ".docx")).exists() || (new File(path, word + ".txt")).exists()) {
			openWordFile(wordData, false);
			return;
		}
		// Without a file, the user picks WORD (create a .docx from the template) or TEXT (notebook
		// activity).
		AlertDialog dialog = new AlertDialog.Builder(context) 
        .setTitle(R.string.select_editor_notes) 
        .setPositiveButton("WORD", (dlg, which) -> createAndOpenDocx(wordData, dlg, which)) 
        .setNegativeButton("TEXT", (dlg, which) -> openWordFileChoice(wordData, dlg, which)) 
        .setNeutralButton(R.string.cancel, (dialog1, which) -> cancelSave(dialog1, which)).create();
		if(anchorView != null){
			try{
				Window window = dialog.getWindow();
				if(window != null){
		        	window.setType(Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				}
			}catch(Exception e){
			}
		}
        dialog.show();
	}

	public void classifyWord(Map<String, String> wordData){
		// Stores the entry so moveWordToBook copies this map to the chosen folder.
		this.wordData=wordData;
		showClassifyDialog();
    }

    /**
     * Offers copying the entry as a new user entry: folder, star icon, word and user explanation
     * can be changed first, and OK passes them to addNewWord.
     */
    public void showCopyDialog(Map<String, String> wordData){
    	final CloudSync cloudSync=new CloudSync();
    	List<String> items=cloudSync.getFolderNames();
    	if(items.size()==0){
    		KoreanMemoUtils.showToastResource(context, R.string.no_word_book_hint);
    		return;
    	}
        LinearLayout ll=new LinearLayout(context);
    	ll.setOrientation(LinearLayout.VERTICAL);
        TextView tvTitle=new TextView(context);
        tvTitle.setText(R.string.myclassify);
        ll.addView(tvTitle);
        final Spinner spinner=new Spinner(context);
        ArrayAdapter<String> spinnerAdapter=new ArrayAdapter<String>(
        		context, 
        		android.R.layout.simple_spinner_dropdown_item, 
        		items);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        spinner.setPromptId(R.string.myclassify);
        
        String current=WordBook.getInstance().getCurrentKey();
        if(current!=null){
        	// The spinner preselects the current word book only when its key is among the folder
        	// names.
        	int index=items.indexOf(current);
        	if(index!=-1)
        		spinner.setSelection(index);
        }
        ll.addView(spinner);
        
        final LinearLayout ll_t=new LinearLayout(context);
        ll_t.setOrientation(LinearLayout.HORIZONTAL);
        TextView tv=new TextView(context);
        tv.setText(R.string.aword);
        final ImageView ivStar=new ImageView(context);
        // A missing Mk gives icon 0; otherwise its first character is read as a digit.
        iconIndex=wordData.containsKey("Mk") ? wordData.get("Mk").charAt(0)-'0' : 0;
	    KoreanMemoUtils.setStarImage(ivStar, iconIndex, true);
        ll_t.addView(tv);
        int buttonSize=context.getResources().getDimensionPixelSize(R.dimen.main_button_size);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(buttonSize, buttonSize);
        lp.leftMargin=buttonSize;
        ll_t.addView(ivStar, lp);
        ll.addView(ll_t);
        ivStar.setOnClickListener(v -> showIconPicker(ivStar, v));
        
        EditText etWord=new EditText(context);
        etWord.setText(wordData.get("Kr"));
        ll.addView(etWord);
        // When both explanations exist, the user field shows UsI, so Ch is added read-only for
        // reference.
        if(wordData.containsKey("UsI") && wordData.containsKey("Ch")){
        	TextView tv_sys=new TextView(context);
        	tv_sys.setText(R.string.sys_explain);
            ll.addView(tv_sys);
            
            EditText etSysExp=new EditText(context);
            etSysExp.setText(wordData.get("Ch"));
            etSysExp.setInputType(InputType.TYPE_NULL);
            etSysExp.setTextIsSelectable(true);
            etSysExp.setTextColor(Color.GRAY);
            ll.addView(etSysExp);
        }
        
    	TextView tv_user=new TextView(context);
    	tv_user.setText(R.string.user_explain);
        ll.addView(tv_user);

    	EditText etUserExp=new EditText(context);
    	String text="";
        // Prefill order is UsI, then Ch, then empty, where the hint shows instead.
        if(wordData.containsKey("UsI"))
        	text=wordData.get("UsI");
        else if(wordData.containsKey("Ch"))
        	text=wordData.get("Ch");
    	etUserExp.setText(text);
    	etUserExp.setHint(R.string.clipboard_auto_paste);
        ll.addView(etUserExp);
        
        ScrollView svDesc=new ScrollView(context);
        svDesc.addView(ll);

        AlertDialog dialog=new AlertDialog.Builder(context)
        .setTitle(R.string.put_on_classify)
        .setIcon(R.drawable.import_file)
        .setView(svDesc)
        .setPositiveButton(R.string.ok, 
        		(dlg, which) -> addNewWord(etUserExp, etWord, cloudSync, spinner, dlg, which))
        .setNegativeButton(R.string.cancel, (dialog1, which) -> cancelAdd(dialog1, which)).create();
        if(anchorView != null){
        	try{
        		Window window = dialog.getWindow();
    			if(window != null){
    	        	window.setType(Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    			}
        	}catch(Exception e){
        	}
        }
        dialog.show();
        
        etUserExp.requestFocus();
	}
}
