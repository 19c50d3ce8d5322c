/*
 * An Android list screen for browsing and editing the shared WordBook entry list, where each entry
 * is a string map with "Kr" and "Ch" values. onCreate takes the entries from the WordBook
 * singleton and hands them to WordAdapter. The search box swaps in filtered lists from
 * searchWords. Row dialogs, the Enter key, sorting, importing and the reset menu all change that
 * same list through WordBook and set the shared modified flag. On back, finishEditing reads that
 * flag and offers to save through WordBook's save calls or to discard through resetEntries before
 * the activity finishes.
 */
package com.jaldaren;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.ActionMenu;
import com.valtalix.ChoiceDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belnovio.KoreanMemoUtils;
import com.belnovio.TouchListView;
import com.ralrodor.CloudSync;
import com.belrenex.WordBook;
import com.words.koreans.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * onCreate casts getListView() to TouchListView, so the edit_user_group layout must supply that
 * list type.
 */
public class editDictionary extends 	ListActivity
{
	private AdView		adView = null;
	/**
	 * Base text size: info rows use it as is and names use it plus 2, so 3 gives sizes 5 and 3. It
	 * is reloaded from the "font_size" preference in onCreate and again in every onResume.
	 */
	float			fontSize = 3;
	EditText		searchBox = null;
	private WordAdapter	     wordAdapter = null;
	/**
	 * Edits, deletes, additions, sorts and imports set this flag. finishEditing asks to save only
	 * while it is true, and both saving and a dictionary reset clear it.
	 */
	private boolean			 modified = false;
	private TouchListView	        listView = null;
	private Typeface		    typeface = null;
	/**
	 * Holds the count returned by WordBook.removeUserEntries when the screen opens. The save
	 * prompt shows it beside the current entry count.
	 */
	private int                originalCount = 0;
	/**
	 * Kept so that showPopupMenu can avoid opening a second menu while one is still showing.
	 */
	private ActionMenu       popupMenu = null;

	/**
	 * The list held here is either WordBook's own entry list or a filtered list from searchWords.
	 * Both hold the same map objects, so editing a map shows up in either view.
	 */
	public class WordAdapter extends BaseAdapter
    {
		private List<Map<String, String>>words;
	    private LayoutInflater inflater;
	    /**
	     * Indexes 0 and 1 are the name and info text colours, and 2 and 3 are the backgrounds of
	     * even and odd rows. onCreate overwrites all four from preferences, using these same
	     * values as defaults.
	     */
	    private int[] rowColors = { 0xFF000000, 0xFF1C3C1C, 0xFFFFFFFF, 0xE0F7F7E3 };
	    
		private class RowViewHolder
		{
			LinearLayout layoutTexts;
			TextView nameView;
			TextView infoView;
			CheckBox checkBox;
			ImageView icon;
		}
		
		/**
		 * This field is reassigned on every getView call, so it is only valid for the row
		 * currently being bound.
		 */
		private RowViewHolder holder;
		
		public WordAdapter( Context context, List<Map<String, String>> words )
		{
			inflater = LayoutInflater.from( context );
			this.words = words;
		}
		
		/**
		 * Entry text is rendered as HTML, which is why edited info text is escaped before it is
		 * stored. API 24 and later take the mode argument; older versions use the one-argument
		 * form.
		 */
		private Spanned toSpanned( String str )
		{
			if( Build.VERSION.SDK_INT >= 24 )
				return Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY);
			else
				return Html.fromHtml(str);
		}

		/**
		 * Casts to HashMap, so every entry must be a HashMap. It returns null whenever getItem
		 * does.
		 */
		protected HashMap<String, String> getItemMap( int position ) 
		{
			return (HashMap<String, String>)this.getItem( position );
		}
		
		/**
		 * Rebuilds the shown list from the current WordBook entries and reapplies any search text,
		 * so a filtered view stays filtered after a delete, sort, reset or import. Any exception
		 * falls back to the full list.
		 */
		public void refresh()
		{
			String s = null;
			try
			{
				if( searchBox != null ) s = searchBox.getText().toString();
				// Apply the current search criteria if there is one
				if( s == null || s.length() == 0 )
					this.setWords( WordBook.getInstance().getEntries() );
				else
					this.setWords( searchWords( s, false ) );
			}
			catch( Exception ex )
			{
				this.setWords( WordBook.getInstance().getEntries() );
			}
		}
		
		/**
		 * nIndex must be 0 to 3 to match rowColors. Passing false for needUpdate lets onCreate set
		 * all four colours without triggering redraws.
		 */
		public void setRowColor( int nIndex, int color, boolean needUpdate )
		{
			rowColors[nIndex] = color;
			if( needUpdate == true )
				notifyDataSetChanged();
		}
		
		/**
		 * Keeps the given reference without copying it; a null list simply shows no rows.
		 */
		public void setWords( List<Map<String, String>> words )
		{
			this.words = words;
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			if( words == null ) return 0;
			return words.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for a null list or an out-of-range position; for example, position 5
			// with 5 words gives null.
			if( words == null ) return null;
			if( position < 0 ) return null;
			if( position >= words.size() ) return null;
			return words.get( position );
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so ids shift whenever the list is filtered.
			return position;
		}
		
		/**
		 * getView attaches a fresh listener on every bind, so the captured position always refers
		 * to the list being shown at that time.
		 */
		class RowClickListener implements View.OnClickListener
        {
			private int position;
			
			RowClickListener( int position )
			{
				super();
				this.position = position;
			}


			/**
			 * Selection 0 edits the entry and selection 1 deletes it; any other selection is
			 * ignored. The map is the same object that sits in WordBook's list, so edits change
			 * the book directly.
			 */
			private void showRowMenu( final HashMap<String,String> map, ChoiceDialog choiceMenu, final int nSelection )
			{
				AlertDialog.Builder alertDialog;
				switch( nSelection )
				{
				case 0:         // Edit name
					alertDialog = new AlertDialog.Builder( inflater.getContext() );          
					alertDialog.setTitle( R.string.edit_name );
					alertDialog.setIcon( R.drawable.learnning_plan );
					{
						// Add elements
						LinearLayout layout = new LinearLayout(inflater.getContext());
						layout.setOrientation(LinearLayout.VERTICAL);
						
						TextView name = new TextView(inflater.getContext());
						name.setText(R.string.aword);
						layout.addView(name);
						EditText nameInput = new EditText(inflater.getContext());
						nameInput.setText(map.get("Kr"));
						layout.addView(nameInput);
						
						TextView info = new TextView(inflater.getContext());
						info.setText(R.string.sys_explain);
						layout.addView(info);
						EditText infoInput = new EditText(inflater.getContext());
						infoInput.setText(map.get("Ch"));
						layout.addView(infoInput);
						
						alertDialog.setView(layout);
						
						// Focus goes to the info field, since that is the value most often
						// changed.
						infoInput.requestFocus();
						
						alertDialog.setPositiveButton( R.string.ok,
									(dlg, which) -> {
										// Info is saved only when it is non-empty after trimming,
										// and it is escaped because rows render through toSpanned.
										// An empty field keeps the old value.
										String s = infoInput.getText().toString().trim();
										if( s.length() != 0 )
										{
											map.put( "Ch", KoreanMemoUtils.escapeForHtml(s) );
											modified = true;
										}
										// The name is replaced only when it is non-empty and
										// actually different. An empty name shows an error toast,
										// but any info change made just above is still kept.
										s = nameInput.getText().toString().trim();
										if( s.length() != 0 )
										{
			 								if( !s.equals( map.get("Kr") ) )
											{
												map.put("Kr", s);
												modified = true;
											}
										}
										else
										{
											Toast.makeText( inflater.getContext(), R.string.err, Toast.LENGTH_SHORT).show();
										}
										
										// Redraws the rows so the edited map shows at once, even
										// though the list itself did not change.
										WordAdapter.this.notifyDataSetChanged();
										dlg.dismiss();
									});
					}
					alertDialog.setNegativeButton( R.string.cancel, (dlg, which) -> cancelEdit(dlg, which) );
					alertDialog.show();
					break;
			
				case 1:         // Delete word
					alertDialog = new AlertDialog.Builder( editDictionary.this );
					// The title is the resource prefix, then the entry's "Kr" value, then a
					// closing quote.
					alertDialog.setTitle( getString( R.string.confirm_delete_item1 ) + map.get("Kr") + "\"?" );
					alertDialog.setPositiveButton( R.string.ok, (dlg, which) -> deleteWord(map, dlg, which) );
					alertDialog.setNegativeButton( R.string.cancel, (dlg, which) -> cancelDialog(dlg, which) );
					alertDialog.show();
					break;
			
				default:
					break;
				}
			}
			/**
			 * List.remove(Object) removes the first entry that equals the map. refresh then
			 * reapplies the search, so the row disappears from a filtered view too.
			 */
			private void deleteWord( final HashMap<String,String> map, final DialogInterface dlg, int which)
            {
                dlg.dismiss();
                WordBook.getInstance().getEntries().remove( map );
                modified = true;
                refresh();
            }
			private void cancelEdit(final DialogInterface dlg, int which)
            {
                dlg.cancel();
            }
			private void cancelDialog(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
			@Override
			public void onClick(View v) {
				// The map is looked up when the row is clicked. A null result means the position
				// no longer exists in the current list, and the click is ignored.
				final HashMap<String,String> map = getItemMap( position );
				if( map == null ) return;

				// Popup choose dialog
				ChoiceDialog choiceMenu = new ChoiceDialog( inflater.getContext(), 0 );
				choiceMenu.addItem( 0, R.string.edit_name );
				choiceMenu.addItem( 1, R.string.delete_name );
				choiceMenu.setOnItemClickListener( (choiceMenu1, nSelection) -> showRowMenu(map, choiceMenu1, nSelection));
				choiceMenu.setCancelable(false);
				// The choice menu is anchored to the row's text area and cannot be dismissed by
				// cancelling; the user must pick an item.
				choiceMenu.show( v );
			}
			
        };
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if( convertView == null )
			{
				convertView = inflater.inflate( R.layout.edit_usergp_row, parent, false);
				holder = new RowViewHolder();
				holder.layoutTexts = (LinearLayout) convertView.findViewById( R.id.ItemTexts );
				holder.nameView = (TextView) convertView.findViewById( R.id.ItemName );
				holder.infoView = (TextView) convertView.findViewById( R.id.ItemInfo );
				holder.checkBox = (CheckBox)convertView.findViewById( R.id.ItemCheckBox );
				holder.icon = (ImageView) convertView.findViewById( R.id.icon );
				convertView.setTag( holder );
			}
			else
			{
				holder = (RowViewHolder) convertView.getTag();
			}

			// With no list, the inflated or recycled row is returned without binding any data.
			if( words == null ) return convertView;
			
			HashMap<String,String>map = this.getItemMap( position );
			if( map != null )
			{
				String name = map.get("Kr");
				// When the map has a "UsI" value, it is shown in place of "Ch".
				String info = map.get( map.containsKey("UsI") ? "UsI" : "Ch" );
				
				holder.nameView.setTextColor( rowColors[0] );
				holder.nameView.setText( toSpanned(name) );
				holder.infoView.setTextColor( rowColors[1] );
				holder.infoView.setText( toSpanned(info) );
				
				if( typeface != null )
				{
					holder.nameView.setTypeface( typeface );
					holder.infoView.setTypeface( typeface );
				}
				
				holder.checkBox.setVisibility( View.GONE );
				holder.icon.setVisibility( View.GONE );
				holder.nameView.setTextSize(fontSize+2);
				holder.infoView.setTextSize(fontSize);
				// The listener is set on the text area rather than on the whole row.
				holder.layoutTexts.setOnClickListener( new RowClickListener(position) );
			}

			// Alternates the background: position 4 uses rowColors[2] and position 5 uses
			// rowColors[3]. Rows with no map still get a background colour.
			convertView.setBackgroundColor( rowColors[2 + ((position%2 == 1)?1:0)] );
			return convertView;
		}
    }
	
	/**
	 * Returns null when the query or the entry list is null; the adapter then shows no rows. The
	 * returned list is new, but it holds the same maps as the book.
	 */
	private List<Map<String,String>> searchWords( String query, boolean needShowMsg )
	{
		List<Map<String,String>> dic = WordBook.getInstance().getEntries();
		if( query == null || dic == null ) return null;
		List <Map<String,String>>newDic = new ArrayList<Map<String,String>>();

		int len = query.length();
		// "Kr" is matched ignoring case, using Locale.US lowercasing. "Ch" is checked only when
		// "Kr" fails, and it is matched case-sensitively against the raw query. Because of this,
		// each map is added at most once; for example, query "ab" matches a "Kr" value of "XAby".
		String lowerCase = query.toLowerCase(Locale.US);
		for( Map<String,String>map : dic )
		{
			if( map == null ) continue;
			String s = map.get("Kr");
			boolean isExisting = false;
			// A value shorter than the query cannot contain it, so the contains call is skipped
			// for it.
			if( s != null && len <= s.length() )
				isExisting = s.toLowerCase(Locale.US).contains(lowerCase);
			if( !isExisting )
			{
				s = map.get("Ch");
				if( s != null && len <= s.length() )
					isExisting = s.contains(query);
			}
			if( isExisting )
				newDic.add( map );
		}
		// Display searching result message
		if( needShowMsg == true )
		{
			String s = getString(R.string.match_head) + String.valueOf(newDic.size()) + getString(R.string.match_tail);
			Toast toast = Toast.makeText( getApplicationContext(), s, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		}
		return newDic;
	}
	
	/**
	 * When nothing was modified and needFinishActivity is false, this does nothing. When something
	 * was modified, Save is always offered, Abandon is offered only when the activity will finish,
	 * and Cancel leaves both the data and the screen unchanged.
	 */
	public void finishEditing( boolean needFinishActivity )
	{
		// Confirm save
    	if( modified == true )
    	{
    		// Both format strings receive integer counts: the count from removeUserEntries and the
    		// current number of entries.
    		String s = String.format( getString(R.string.original_words), originalCount) + "\n" + String.format( getString(R.string.new_add_words), WordBook.getInstance().getEntries().size() );
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(R.string.edit_dictionary);
	    	builder.setIcon(R.drawable.testing);
	    	builder.setMessage(s);
	    	builder.setPositiveButton(R.string.save, (dlg, which) -> saveChanges(needFinishActivity, dlg, which) );
	    	if( needFinishActivity == true )
	    		builder.setNeutralButton(R.string.abandon, (dlg, which) -> discardChanges(dlg, which) );
	    	builder.setNegativeButton(R.string.cancel, (dlg, which) -> cancelSave(dlg, which) );
	    	builder.show();
    	}
    	else if( needFinishActivity == true )
    	{
    		setResult(RESULT_OK, null);
    		finish();  
    	}
		
	}

	private static void cancelSave(DialogInterface dlg, int which)
	{
		dlg.cancel();
	}


	/**
	 * Tells WordBook to reset its entries and then finishes with RESULT_OK, the same result code
	 * that saving returns.
	 */
	private void discardChanges(DialogInterface dlg, int which)
    {
        dlg.dismiss();
        KoreanMemoUtils.showToastResource(editDictionary.this, R.string.treatingData);
        WordBook.getInstance().resetEntries();
        
        setResult(RESULT_OK, null);
        finish();  
    }

	/**
	 * Writes the dictionary file, then the marks, then flushes WordBook. Clearing modified stops a
	 * later finishEditing call from asking again.
	 */
	private void saveChanges(boolean needFinishActivity, DialogInterface dlg, int which)
    {
        KoreanMemoUtils.showToastResource(editDictionary.this, R.string.treatingData);
        dlg.dismiss();

        WordBook.getInstance().saveDictionaryFile();
        WordBook.getInstance().saveMarks(false);
        WordBook.getInstance().flushIfDirty();
        modified = false;
        
        if( needFinishActivity == true )
        {
        	setResult(RESULT_OK, null);
        	finish();
        }
    }


	/**
	 * The on-screen back arrow follows the same path as the hardware back key.
	 */
	private void onBackClick( View v )
	{
		finishEditing( true );
	}
	
	private static void cancelDialog(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        KoreanMemoUtils.applyLanguage(this);
        setContentView(R.layout.edit_user_group);

        // Only non-premium users get the full-screen window flag.
        if( !KoreanMemoUtils.isPremium(this) )
       	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // WordBook is initialised before its entries are read further down.
        WordBook.getInstance().init(this, null);
        // Font size
        SharedPreferences prefs = KoreanMemoUtils.getPreferences(this);
        if( prefs != null )
        	fontSize = prefs.getInt( "font_size", KoreanMemoUtils.defaultPadding );
        
        TextView tvTitle = ((TextView) findViewById(R.id.ItemTitle));
        tvTitle.setText(R.string.edit_dictionary);
        
        // Top button - return
        ((ImageView) findViewById(R.id.ivBack2Main)).setOnClickListener(view -> onBackClick(view));
        
        ImageView iv = findViewById(R.id.ivMenu);
        if (iv != null)
           iv.setOnClickListener(view -> showPopupMenu(view));
        
        // Top button - hidden here
        Button button = (Button) findViewById(R.id.btnImportStar);
        if( button != null )
        	button.setVisibility(View.GONE);
        
        // Init search edit box
        searchBox = (EditText)findViewById(R.id.search_keyword5);
 
        searchBox.clearFocus();
        // The Enter key is handled by onSearchKey: it either reports the match count or offers to
        // add a word.
        searchBox.setOnKeyListener( (v,keyCode,event) -> onSearchKey(v,keyCode,event) );
        // Set on change listener
        searchBox.addTextChangedListener( new TextWatcher()
        {
            @Override
			public void afterTextChanged(Editable s) {
            }

            @Override
			public void beforeTextChanged(CharSequence s, int start, int count,
            			int after) {
            }

            @Override
			public void onTextChanged(CharSequence s, int start, int before,
            			int count) {
            	// The whole box text is read on every change. Empty text hides the erase button
            	// and shows the full list; any other text shows the filtered list. Changes made
            	// before wordAdapter is created are ignored.
            	String keyWord = searchBox.getText().toString();
            	if( keyWord.length() == 0 )
            	{
            		((Button)findViewById(R.id.btnErase5)).setVisibility(View.GONE);
            		if( wordAdapter != null )
            		{
	            		List<Map<String,String>> earlyDic = WordBook.getInstance().getEntries();
	            		wordAdapter.setWords( earlyDic );
            		}
            	}
            	else
            	{
            		if( wordAdapter != null )
            		{
            			List<Map<String,String>> earlyDic = searchWords( keyWord, false );
                		wordAdapter.setWords( earlyDic );
                		((Button)findViewById(R.id.btnErase5)).setVisibility(View.VISIBLE);
            		}
            	}
            }
        } );
        KoreanMemoUtils.applyTypeface(this, false, tvTitle, searchBox);

        // The search box delete arrow
        ((Button)findViewById(R.id.btnErase5)).setOnClickListener( (v) -> clearSearch(v) );

		Button sorting = (Button)findViewById(R.id.btnDispMethod);
        if( sorting != null )
        {
    		sorting.setBackgroundResource(R.drawable.sorting);
        	// Set sort listener
        	sorting.setOnClickListener( (v) -> sortWords(v) );
        }
        
        // Set import button
        ((Button)findViewById(R.id.btnImportClassify)).setOnClickListener( (view) -> showImportDialog(view));
        
		// The count is taken before the adapter is built, so the adapter receives the entry list
		// as it stands after removeUserEntries.
		originalCount = WordBook.getInstance().removeUserEntries();
		wordAdapter = new WordAdapter( editDictionary.this,
			 			WordBook.getInstance().getEntries() );
		// Colours are applied with needUpdate false because the adapter is not attached yet.
		if( prefs != null )
		{
			wordAdapter.setRowColor( 0, prefs.getInt("rowcolor0", 0xFF000000), false );
			wordAdapter.setRowColor( 1, prefs.getInt("rowcolor1", 0xFF1C3C1C), false );
			wordAdapter.setRowColor( 2, prefs.getInt("rowcolor2", 0xFFFFFFFF), false );
			wordAdapter.setRowColor( 3, prefs.getInt("rowcolor3", 0xE0F7F7E3), false );
		}
		
		listView = (TouchListView)getListView();
		setListAdapter( wordAdapter );

		// Search fast scroll
		listView.setFastScrollEnabled(true);
		listView.setOnScrollListener( new AbsListView.OnScrollListener()
		{
			@Override
			public void onScroll(	AbsListView view, int firstVisibleItem,
									int visibleItemCount, int totalItemCount)
			{
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The keyboard is hidden as soon as a scroll starts, whether by touch or by fling.
				if( scrollState != SCROLL_STATE_IDLE )
				{
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
					imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
				}
			}

		} );
		
		// Any exception during ad setup is caught and ignored. Premium users get a hidden ad
		// layout and a null adView, so the pause, resume and destroy steps skip the ad.
		try
        {
            LinearLayout layout = (LinearLayout)findViewById( R.id.linearLayoutAdmob5 );
            if( KoreanMemoUtils.isPremium(this) )
                layout.setVisibility(View.GONE);
            else
	    	    adView = new AdView(this);
            if( adView != null && layout != null )
            {
	            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	            adView.setAdSize( AdSize.SMART_BANNER );
	            layout.addView( adView );
	            adView.loadAd( new AdRequest.Builder().build() );
            }
        }
		catch( Exception ex ) {}
		
	}
	
	@Override
	public void onDestroy()
	{
		// Tells WordBook to clear its current state before the activity is torn down.
		WordBook.getInstance().clearCurrent();
		if( adView != null )
		{
  	 		adView.destroy();
         	adView = null;
		}
		super.onDestroy();
	}

	private static void cancelReset( DialogInterface dlg, int which)
	{
		dlg.cancel();
	}
	
	/**
	 * Deletes the dictionary through WordBook, then refreshes with the search reapplied. modified
	 * is cleared so that leaving the screen does not prompt to save.
	 */
	private void confirmReset( DialogInterface dlg, int which)
    {
        WordBook.getInstance().deleteDictionary();
        if( wordAdapter != null )
        {
        	wordAdapter.refresh();
        }
        modified = false;
    }
	
	/**
	 * Only item id 0 is handled; any other id returns false without showing anything.
	 */
	private boolean showResetConfirm( int id )
    {
        if( id != 0 ) return false;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(editDictionary.this);
        builder.setTitle( R.string.reset_default );
        builder.setPositiveButton(R.string.ok, (dlg, which) -> confirmReset(dlg, which));
        builder.setNegativeButton(R.string.cancel, (dlg, which) -> cancelReset(dlg, which));
        builder.show();
        
        return true;
    }
	
	private void onPopupItemSelected( ActionMenu menu, int itemId )
    {
        showResetConfirm( itemId );
    }
	
	/**
	 * If a menu is already showing, this returns true without opening another. Otherwise it builds
	 * a new menu each time, holding the single reset item with id 0.
	 */
	private boolean showPopupMenu( View btn )
    {
        if( popupMenu != null )
        {
        	if( popupMenu.isShowing() )
        		return true;
        }
        
        // Initialize the popup menu
        popupMenu = new ActionMenu( this, LinearLayout.VERTICAL);
        
        //  Set the item click callback
        popupMenu.setOnItemClickListener( (menu, itemId) -> onPopupItemSelected(menu, itemId));
        
        // Add all popup items
        popupMenu.addItem( 0, 0, 0, getString( R.string.reset_default ) );

        // Show the popup menu
        popupMenu.show( btn );
        // The style is set after show().
        popupMenu.setStyle(4);
        
        return true;
    }
	
	/**
	 * Setting empty text already makes the text watcher restore the full list and hide the erase
	 * button. The keyboard is then shown again for a new search.
	 */
	private void clearSearch( View vw )
    {
        searchBox.setText("");
        
        // Show all words again
        if( wordAdapter != null )
        	wordAdapter.setWords( WordBook.getInstance().getEntries() );
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
        imm.showSoftInput(searchBox, 0);
    }
	
	private static void cancelImport(DialogInterface dlg, int which)
	{
		dlg.cancel();
	}
	
	private static void cancelAddWord(DialogInterface dlg, int which)
	{
		dlg.cancel();
	}
	/**
	 * After WordBook sorts its entries, refresh reapplies the current search. The screen is marked
	 * modified so the new order can be saved.
	 */
	private void sortWords(View vw)
    {
        KoreanMemoUtils.showToastResource(editDictionary.this, R.string.treatingData);
        WordBook.getInstance().sortEntries();
        if( wordAdapter != null )
        	wordAdapter.refresh();
        modified = true;
    }
	/**
	 * The file names come from CloudSync, and their order defines the indexes used by isSelected.
	 * That array is shared by reference between the checkbox callback and the OK handler. The
	 * dialog cannot be closed except by its buttons.
	 */
	private void showImportDialog( View btn )
    {
		CloudSync cloudSync = new CloudSync();
        ArrayList<String>  list = cloudSync.getImportFileList();
        
        CharSequence[] array = new CharSequence[list.size()];
        list.toArray(array);

        boolean[] isSelected = new boolean[list.size()];
        Arrays.fill( isSelected, Boolean.FALSE );
        
        AlertDialog.Builder alertDialog = new AlertDialog.Builder( editDictionary.this );          
        alertDialog
            .setTitle(R.string.ugp_imports).setIcon(R.drawable.import_file)
            .setCancelable(false).setMultiChoiceItems(array, isSelected,
                          (dlg, which, isChecked) -> setItemChecked(isSelected, dlg, which, isChecked))
            .setPositiveButton(R.string.ok, (dlg, which) -> importSelectedWords(isSelected, list, dlg, which))
            .setNegativeButton(R.string.cancel, (dlg, which) -> cancelImport(dlg, which));
        alertDialog.show();	
    }
	/**
	 * Every checked file is loaded through WordBook with the flag true, and WordBook is marked
	 * dirty after each load. The toast shows the adapter's row count after the refresh, which is
	 * the filtered count when a search is active.
	 */
	private void importSelectedWords( boolean[] isSelected, ArrayList<String>  list, DialogInterface dlg, int which )
    {
        boolean needRefresh = false;
        dlg.dismiss();
	
		for( int i = 0; i < isSelected.length; ++i )
		{
		    if( isSelected[i] == true )
		    {
		    	WordBook.getInstance().loadFromSd( list.get(i), true );
				WordBook.getInstance().markDirty();
		    	needRefresh = true;
		    }
		}
		if( needRefresh == true ) 
		{
			modified = true;
			if( wordAdapter != null )
				wordAdapter.refresh();
			Toast toast = Toast.makeText( getApplicationContext(), String.format( getString(R.string.new_add_words), wordAdapter.getCount() ), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		}
};

	/**
	 * which is the index of the toggled item, so the array stays aligned with the file list.
	 */
	private static void setItemChecked(boolean[] isSelected, DialogInterface dialogs, int which,
									boolean isChecked)
	{
		isSelected[which] = isChecked;
	}


	/**
	 * Only Enter on key down is handled and consumed; every other key returns false. If the list
	 * has results, their count is shown. If the list is empty, the text is offered as a new word,
	 * or help is shown when the text has no separator.
	 */
	private boolean onSearchKey( View v, int keyCode, KeyEvent event )
    {
        if( event.getAction() == KeyEvent.ACTION_DOWN )
        {
            switch( keyCode )
            {
            case KeyEvent.KEYCODE_ENTER:
            {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
            	
            	if( wordAdapter.getCount() == 0 )
            	{
		    		// Add new word
            		boolean isCateFound = false;
            		String keyWord = searchBox.getText().toString();
		    		// The ASCII '=' is tried first, then the full-width '＝'. For example,
		    		// "abc=def" gives the name "abc" and the info "def", while "=x" gives an empty
		    		// name.
		    		int nPos = keyWord.indexOf( (int)'=' );
		    		if( nPos == -1 )
		    			nPos = keyWord.indexOf( (int)'＝' );
		    		if( nPos != -1 )
		    		{
		    			isCateFound = true;
	    				// The text is split at the first separator only, so the info part may
	    				// still contain more separators.
	    				String skey = keyWord.substring( 0, nPos );
	    				String sChn = keyWord.substring( nPos + 1 );

						AlertDialog.Builder alertDialog = new AlertDialog.Builder( editDictionary.this );          
						alertDialog.setTitle( R.string.new_item );
						alertDialog.setIcon( R.drawable.learnning_plan );
				        {
				        	// Add elements
				            LinearLayout layout = new LinearLayout(editDictionary.this);
				            layout.setOrientation(LinearLayout.VERTICAL);
				            TextView name = new TextView( editDictionary.this );
				            name.setText( R.string.aword );
				            layout.addView(name);
				            EditText nameInput = new EditText( editDictionary.this );
				            nameInput.setText( skey );
				            layout.addView(nameInput);
			    			TextView info = new TextView( editDictionary.this );
			    			info.setText( R.string.sys_explain );
				            layout.addView(info);
				            EditText infoInput = new EditText( editDictionary.this );
				            infoInput.setText( sChn );
				            layout.addView(infoInput);
				            alertDialog.setView(layout);
				            // Save listener
							alertDialog.setPositiveButton( R.string.ok,
										(dlg, which) -> updateNewWord(nameInput, infoInput, dlg, which) );
				        }
						alertDialog.setNegativeButton( R.string.cancel, (dlg, which) -> cancelAddWord(dlg, which) );
						alertDialog.show();
						
	                     // Clear the search box data
	            		searchBox.setText("");
						
						if( wordAdapter != null )
							wordAdapter.setWords( WordBook.getInstance().getEntries() );
		    		}
		    		if( !isCateFound )
        			{
	    				AlertDialog.Builder builder = new AlertDialog.Builder( editDictionary.this );
	    				builder.setIcon( R.drawable.descript );
	    				builder.setTitle( "Add New Word" );
	    				builder.setMessage( R.string.alert_newword_item );
	    				builder.setNeutralButton( R.string.ok, (dlg, which) -> cancelDialog(dlg, which) );
	    				builder.show();
        			}
            	}
            	else
            	{
					String s;
            		// Display searching result message
            		s = getString(R.string.match_head) + String.valueOf(wordAdapter.getCount()) + getString(R.string.match_tail);
        			Toast toast = Toast.makeText( getApplicationContext(), s, Toast.LENGTH_LONG);
        			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        			toast.show();

            	}

                return true;
            }
            default:
                break;
            }
        }
        return false;
    }

	/**
	 * wordInput holds the name, and the second field, named updName, holds the info text, which is
	 * escaped like edited info. "ID" and "Lid" are set to the entry count plus one as a string, so
	 * 41 entries gives "42". "Mk" starts at "0". The map is appended to WordBook's list, and the
	 * full list is then shown.
	 */
	private void updateNewWord( EditText wordInput, EditText updName, DialogInterface dlg, int which )
    {
        Map<String, String> map = new HashMap<>();
        String s = wordInput.getText().toString().trim();
        map.put( "Kr", s );
        s = updName.getText().toString().trim();
        map.put( "Ch", KoreanMemoUtils.escapeForHtml(s) );
        List<Map<String,String>> early1 = WordBook.getInstance().getEntries();
        s = Integer.toString(early1.size()+1);
        map.put( "ID", s );
        map.put( "Lid", s );
        map.put( "Mk", "0" );
        early1.add( map );
        modified = true;
        
        if( wordAdapter != null )
        	wordAdapter.setWords( early1 );
    }
	
	/**
	 * Back is routed through finishEditing and consumed, so the activity does not close before any
	 * save prompt.
	 */
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_BACK )
		{
			finishEditing( true );

			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The Menu key clicks the menu icon, using callOnClick from API 15 and performClick below
	 * that. The key is consumed even when the icon is missing.
	 */
	@Override
	public boolean onKeyUp (int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_MENU )
		{
			View v = findViewById(R.id.ivMenu);
			if( v != null )
			{
				if( Build.VERSION.SDK_INT >= 15 )
					v.callOnClick();
				else
					v.performClick();
			}

			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onPause()
	{
		if( adView != null ) adView.pause();
		
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if( adView != null ) adView.resume();

		// WordBook's context is reset on every resume so that it refers to this activity.
		WordBook.getInstance().setContext( this );
		
		SharedPreferences prefs = KoreanMemoUtils.getPreferences( this );
		// Font size and typeface are reloaded on each resume, so changes made on other screens
		// take effect here.
		fontSize = prefs.getInt( "font_size", KoreanMemoUtils.defaultPadding );
		typeface = KoreanMemoUtils.loadTypeface( getApplicationContext() );
				
		// Save the size of the list item
		if( wordAdapter != null && listView != null )
		{
			// Row 0 is measured with unspecified specs to give TouchListView its item height. With
			// an empty list, the inflated row is measured without data bound to it.
			// invalidateViews then redraws the rows with the new font settings.
			View view = wordAdapter.getView( 0, null, listView );
			if( view != null )
			{
		    	view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
		    				 View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		    	listView.setItemHeight( view.getMeasuredHeight() );
			}
			listView.invalidateViews();
		}
	}
}
