/*
 * Shows one Korean word, with its title and extra info, above a rich-text note editor, or a note
 * file alone, and keeps that note in a file under the notes directory. onCreate takes the word or
 * file from the intent extras and sets filePath only when the path falls inside the notes
 * directory. It then loads the file into the editor as HTML or plain text. onStop writes the
 * editor back, except while an external editor started from the tool menu is open; request 544
 * reloads the file when that editor returns. The word is spoken through the web speech task or the
 * local TextToSpeech engine. Images in the HTML go through imageGetter, which reads local files or
 * downloads them in the background.
 */
package com.jaldaren;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.html.HtmlUtils;
import com.valtalix.ActionMenu;
import com.valtalix.SearchBar;
import com.valtalix.richedit.RichEditText;
import com.valtalix.richedit.ColorSelection;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belnovio.KoreanMemoUtils;
import com.belnovio.SpeechTask;
import com.belrenex.VocabSession;
import com.words.koreans.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class word_notebook extends Activity implements TextToSpeech.OnInitListener {
	
    /**
     * Created in onCreate, paused and resumed with the activity, and destroyed and cleared in
     * onDestroy.
     */
    private AdView adView=null;
	/**
	 * Replaced in onCreate by the "font_size" preference; the word and title use fontSize + 3, the
	 * info text uses it unchanged.
	 */
	private float fontSize=3f;
	/**
	 * speechText is the word with tags stripped and some punctuation turned into spaces; when it
	 * is null the speak button is hidden. filePath is set only for a path inside the notes
	 * directory, and while it is null nothing is read or saved.
	 */
	private String speechText =null, filePath=null;
	// ---whether the device is online, so the web speech service can be used---------------
	private boolean online=false;
	/**
	 * Read from the "UseWebSpeak" preference; web speech also needs online to be true.
	 */
	private boolean useWebSpeak=true;
    /**
     * Created in onCreate with this activity as the init listener; onInit decides whether local
     * speech is usable.
     */
    private TextToSpeech tts=null;
    /**
     * Set from the "mimeType" extra; it decides text versus HTML when loading and saving, and the
     * MIME type handed to an external editor.
     */
    private boolean plainText=false;
    /**
     * True from the start of the external editor until request 544 returns, so onStop does not
     * write over a file the other app may be editing.
     */
    private boolean externalEditorOpen=false;

	/**
	 * API 24 and later take the flag-based overload; legacy mode matches the older call. Each img
	 * tag is resolved through imageGetter.
	 */
	private Spanned toSpanned(String msg){
		if (android.os.Build.VERSION.SDK_INT >= 24) return Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY, imageGetter, null);
		return Html.fromHtml(msg, imageGetter, null);
	}

	/**
	 * Each search entry is passed to highlightMatches, which replaces the previous highlights.
	 */
	private void showSearchBox(View v){
		SearchBar searchBar=new SearchBar(word_notebook.this);
		searchBar.setOnSearchListener(k -> highlightMatches(k));
		searchBar.show(v);
	}
	/**
	 * Item ids 4 and 5 are the ones added in showToolMenu.
	 */
	private void onToolbarItemSelected(ActionMenu menu, int item){
        switch(item) {
            case 4:
                try {
                    // Saving first lets the external app open the current text.
                    saveFile();
                    File file = new File(filePath);
                    // saveFile creates no file for empty content, so an empty file is made here to
                    // give the external app something to open.
                    if(!file.exists())
                        file.createNewFile();
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri URI = null;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        URI = FileProvider.getUriForFile(getBaseContext(), "com.jaldaren.provider",file);
                    }
                    else URI = Uri.fromFile(file);
                    intent.setDataAndType(URI, plainText?"text/plain":"text/html");
                    startActivityForResult(intent, 544);
                    // Set only after the start call returned; when no app is found the exception
                    // skips it and onStop keeps saving.
                    externalEditorOpen = true;
                }catch(ActivityNotFoundException err){
                    Toast.makeText(getBaseContext(), "No application found which can open the file", Toast.LENGTH_SHORT).show();
                }catch(Exception err){}
                break;
            case 5:
                // Same request as openSettings; request 1 reapplies preferences on return.
                startActivityForResult(new Intent(getBaseContext(), word_nbPreferences.class), 1);
                break;
        }
    }
	/**
	 * Returns true at once; the colour is applied later, when the picker calls back.
	 */
	private boolean pickColor(ColorSelection c){
        KoreanMemoUtils.showColorPicker(this, c.getColor(), selectedColor -> c.setColor(selectedColor));
		return true;
	}
	/**
	 * key is first tried as a local file path. Each side is capped on its own: if twice the side
	 * exceeds defaultWidth, the side becomes defaultWidth/2. With defaultWidth 800, a 500x300
	 * image gets bounds 400x300.
	 */
	private Drawable loadImage(String key){
		Bitmap bitmap = BitmapFactory.decodeFile(key);
		if(bitmap!=null){
			Drawable r = new BitmapDrawable(getResources(), bitmap);
			int width=r.getIntrinsicWidth();
			if(width*2>KoreanMemoUtils.defaultWidth) width = KoreanMemoUtils.defaultWidth/2;
			int height = r.getIntrinsicHeight();
			if(height*2>KoreanMemoUtils.defaultWidth) height = KoreanMemoUtils.defaultWidth/2;
			r.setBounds(0, 0, width, height);
			return r;
		}
		// Create a "temporary" drawable object to return immediately. It is updated
		// once the image has been downloaded.
		final LevelListDrawable d = new LevelListDrawable();
		Drawable empty = getResources().getDrawable(R.drawable.ret_toolbar_insert_image);
		d.addLevel(0, 0, empty);
		d.setBounds(0, 0, empty.getIntrinsicWidth(), empty.getIntrinsicHeight());
		new ImageLoadTask().execute(key,d);
		return d;
	}
	/**
	 * Each line is appended with "\n", so line endings become "\n" and the result ends with one.
	 * Returns null when filePath is null, the file is missing or reading fails; a read failure
	 * also clears filePath, which stops later saves.
	 */
	private String readFile(){
		try {
			if(filePath!=null){
				String fileString = "";
				File f = new File(filePath);
				if(f.exists()){
					InputStream f_in = new FileInputStream(f);
					InputStreamReader rd = new InputStreamReader(f_in);
					BufferedReader brd = new BufferedReader(rd);
					String nextLine;
					while ((nextLine = brd.readLine()) != null)
						fileString += nextLine +"\n";
					f_in.close();
					return fileString;
				}
			}
		} catch (IOException err) { filePath = null; }
		return null;
	}
	/**
	 * Canonical paths resolve ".." and symbolic links, and the added separator stops a sibling
	 * such as ".../notes2" from matching ".../notes". Example: "/x/notes/../a.txt" becomes
	 * "/x/a.txt" and is rejected. The directory itself is rejected too, and an IOException gives
	 * false.
	 */
	private static boolean isInsideDirectory(File dir, File file){
		try {
			String base = dir.getCanonicalPath();
			if(!base.endsWith(File.separator)) base += File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException err) {
			return false;
		}
	}
	/**
	 * Hides the word and info frames and leaves the editor.
	 */
	private void hideFrames(View v){
		findViewById(R.id.SecondFrame).setVisibility(View.GONE);
		findViewById(R.id.ThreeFrame).setVisibility(View.GONE);
	}
	/**
	 * Plain-text mode saves the raw text; otherwise Html.toHtml output is passed through
	 * HtmlUtils.cleanHtml. Content with no character above a space counts as empty: a missing file
	 * is then not created and an existing one is deleted.
	 */
	private void saveFile(){
        RichEditText editor= findViewById(R.id.editor);
        if(editor!=null){
			if(filePath !=null) {
				boolean isEmpty = true;
				String html=plainText?editor.getText().toString():HtmlUtils.cleanHtml((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)?
						Html.toHtml(editor.getText(), Html.FROM_HTML_MODE_LEGACY):Html.toHtml(editor.getText()));
				{
					int length = html.length();
					if (length > 0) {
						// Any character above code 0x20 marks content; " \n\t" alone stays empty.
						for (int i = 0; i < length; i++) {
							if (html.charAt(i) > ' ') {
								isEmpty = false;
								break;
							}
						}
					}
				}
				KoreanMemoUtils.getNotesDirectory(true);
				File scripFile = new File(filePath);
				if (!scripFile.exists()) {
					if(isEmpty){
						return;
					}
					try {
						// If the file cannot be created the method returns without writing.
						if (!scripFile.createNewFile()) {
							return;
						}
					} catch (IOException i) {
						i.printStackTrace();
					}
				}
				try {
					// Clearing a note deletes its file.
					if(isEmpty){
						scripFile.delete();
						return;
					}
					// FileOutputStream truncates the file, so the UTF-8 text replaces the old
					// content completely.
					BufferedOutputStream bufferOutput = new BufferedOutputStream(new FileOutputStream(scripFile));
					OutputStreamWriter contentWriter = new OutputStreamWriter(bufferOutput, "UTF-8");
					contentWriter.write(html);
					contentWriter.flush();
					contentWriter.close();
				} catch (IOException i) {
					i.printStackTrace();
				}
			}
        }
	}
	/**
	 * online is measured once in onCreate. Web speech stops any playing audio first. Otherwise
	 * local speech runs only when onInit set the shared enabled flag; QUEUE_FLUSH drops pending
	 * utterances.
	 */
	private void speakText(View v){
		if(speechText ==null) return;
		if(online && useWebSpeak){
			SpeechTask.stopPlayer();

			(new SpeechTask(this, 4, speechText, true, null)).execute();
		}
		else if(VocabSession.getInstance().enabled && tts!=null)
			tts.speak(speechText,TextToSpeech.QUEUE_FLUSH, null);
		else Toast.makeText(this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Every BackgroundColorSpan is removed, whatever added it. Then k is compiled as a regular
	 * expression, so "a.c" also highlights "abc", and each match gets a yellow span. A null or
	 * empty k only clears the highlights.
	 */
	private void highlightMatches(String k){
        RichEditText editor= findViewById(R.id.editor);
        SpannableString spandedText = new SpannableString(editor.getText());
        BackgroundColorSpan[] spans = spandedText.getSpans(0, spandedText.length(), BackgroundColorSpan.class);
        for (BackgroundColorSpan span : spans)
            spandedText.removeSpan(span);
        if(k != null && k.length() != 0){
            Pattern reg = Pattern.compile(k);
            Matcher rematch = reg.matcher(spandedText);
            while(rematch.find())
                spandedText.setSpan(new BackgroundColorSpan(0xffffff00),
                        rematch.start(), rematch.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        editor.setText(spandedText);
    }
	private void showToolMenu(View v){
        // Ids 4 and 5 are handled by onToolbarItemSelected.
        ActionMenu toolMenu=new ActionMenu(getBaseContext(), LinearLayout.VERTICAL);
        toolMenu.addItem(4, R.string.select_ext_editor, R.drawable.file);
        toolMenu.addItem(5, R.string.setting, R.drawable.preference);
        toolMenu.setOnItemClickListener((item, id) -> onToolbarItemSelected(item,id));
        toolMenu.show(v);
        toolMenu.setStyle(4);
    }
	private boolean pickImage(){
		Intent pickImage = new Intent(Intent.ACTION_PICK);
		pickImage.setType("image/*");
		// Request 745; onActivityResult turns the chosen image into a path and inserts it.
		super.startActivityForResult(pickImage, 745);
		return true;
	}
	private void openSettings(View v){
        startActivityForResult(new Intent(getBaseContext(), word_nbPreferences.class), 1);
    }
	private void closeScreen(View v){
        finish();
    }

	/**
	 * The preferences are stored as strings and parsed as ints, with theme 2, font 0 and size 17
	 * as defaults. This runs from onCreate and after the settings screen returns.
	 */
	public void applyPreferences(){
		final SharedPreferences prefs=getSharedPreferences("word_nbPreferences", MODE_PRIVATE);
		applyTheme(Integer.parseInt(prefs.getString("prefsTheme", "2")));
		applyFont(Integer.parseInt(prefs.getString("prefsFont", "0")),
		Integer.parseInt(prefs.getString("prefsFontSize", "17")));
	}

	/**
	 * Themes 0, 1 and 2 set background, shadow and text colour; any other value keeps only the
	 * padding and scrollbar setup.
	 */
	public void applyTheme(int theme){
		EditText editor=findViewById(R.id.editor);
		if (editor != null) {
			editor.setPadding(15, 15, 15, 15);
			editor.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			editor.setHorizontalFadingEdgeEnabled(false);
			editor.setVerticalFadingEdgeEnabled(true);
		
			switch(theme){
				case 0:
					editor.setBackgroundResource(R.drawable.nbkbgdark);
					editor.setShadowLayer(4, 2, 2, 0xFF000000);
					editor.setTextColor(0xFFFFFFFF);
					break;
				case 1:
					editor.setBackgroundResource(R.drawable.nbkbgwood);
					editor.setShadowLayer(2, 1, 1, 0xFF000000);
					editor.setTextColor(0xFFFFFFFF);
					break;
				case 2:
					editor.setBackgroundResource(R.drawable.nbkbgwhpaper);
					editor.setShadowLayer(1, 1, 1, 0xFFFFFFFF);
					editor.setTextColor(0xFF000000);
					break;
			}
		}
	}

	/**
	 * size goes to setTextSize in its default unit, scaled pixels. Font 0 uses the app typeface
	 * helper and 1 to 5 use system typefaces; other values change only the size.
	 */
	public void applyFont(int font, int size){
		EditText editor=findViewById(R.id.editor);
		if (editor != null) {
			editor.setTextSize(size);
			switch (font) {
				case 0:
					KoreanMemoUtils.applyTypeface(this, false, editor);
					return;
				case 1:
					editor.setTypeface(Typeface.DEFAULT);
					return;
				case 2:
					editor.setTypeface(Typeface.DEFAULT_BOLD);
					return;
				case 3:
					editor.setTypeface(Typeface.MONOSPACE);
					return;
				case 4:
					editor.setTypeface(Typeface.SANS_SERIF);
					return;
				case 5:
					editor.setTypeface(Typeface.SERIF);
					return;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 1 is settings, 745 is the image picker and 544 is the external editor.
		switch (requestCode) {
			case 1: {
				// we returned from the Settings/Options page
				applyPreferences();
				break;
			}
			case 745: {
				if (resultCode == RESULT_OK){
					Uri imageURI = data.getData();
					if(imageURI!=null){
						// The DATA column can be missing or empty for some providers; imgPath then
						// stays null and the fallback below runs.
						String[] projection={MediaStore.Images.Media.DATA};
						Cursor cursorA=getContentResolver().query(imageURI,projection,null,null,null);
						if(cursorA!=null){
							String imgPath = null;
							try {
								int column_index = cursorA.getColumnIndex(MediaStore.Images.Media.DATA);
								if(column_index>=0 && cursorA.moveToFirst())
									imgPath = cursorA.getString(column_index);
							} finally {
								cursorA.close();
							}
							// Fallback: the image is decoded and written as WEBP at quality 100
							// into the notes directory, named after the Uri's last path segment.
							// Any failure leaves imgPath null, so nothing is inserted.
							if((imgPath==null || imgPath.length()==0) && Build.VERSION.SDK_INT >= 14){
								try{
									Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageURI);
									File newFile = new File(KoreanMemoUtils.getNotesDirectory(true),imageURI.getLastPathSegment()+".webp");
									FileOutputStream outFile = new FileOutputStream(newFile);
									bitmap.compress(Bitmap.CompressFormat.WEBP, 100, outFile);
									outFile.flush();
									outFile.close();
									imgPath = newFile.getAbsolutePath();
								}
								catch(Exception er){}
							}
							if(imgPath!=null && imgPath.length()>0){
								RichEditText editor = findViewById(R.id.editor);
								if(editor!=null)
									editor.insertImage(imgPath);
							}
						}
					}
				}
				break;
			}
			case 544: {
				// Cleared whatever the result code is. Changes made outside the app are reloaded;
				// if the file cannot be read, the editor keeps its current text.
				externalEditorOpen = false;
				String html=readFile();
				if(html!=null){
					RichEditText editor=findViewById(R.id.editor);
					if(editor!=null){
						editor.setText(plainText?html:toSpanned(html));
					}
				}
				break;
			}
			default: {
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The app locale is reapplied after every configuration change.
		KoreanMemoUtils.applyLocale(this, newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        KoreanMemoUtils.applyLanguage(word_notebook.this);
		setContentView(R.layout.word_notebook);
		getWindow().setFlags(1024,1024);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		final SharedPreferences Preference_File = getSharedPreferences("koreanmemo", MODE_PRIVATE);

		if(Preference_File!=null)
		{
			fontSize=Preference_File.getInt("font_size",KoreanMemoUtils.defaultPadding);
			useWebSpeak=Preference_File.getBoolean("UseWebSpeak",true);
			// Engine setup is asynchronous; onInit is called later with the status.
			tts = new TextToSpeech(word_notebook.this, this);
			online=KoreanMemoUtils.isNetworkConnected(this);
		}
		findViewById(R.id.ivBack2Main).setOnClickListener(v -> closeScreen(v));

		String HanGuelWord,ExtraMessg;
		int frameThree=1;
		Intent intent=getIntent();
		// A word takes priority over the "a_file" extra.
		if(intent.hasExtra("a_name")){
			HanGuelWord=intent.getStringExtra("a_name");
			if(HanGuelWord!=null) {
				speechText =KoreanMemoUtils.stripTags(HanGuelWord);
				if(speechText!=null)
					speechText=speechText.replaceAll("[,.~\\-\u2026]"," ");
				final TextView ItemWord=findViewById(R.id.ItemWord);
				if (ItemWord != null) {
					ItemWord.setText(toSpanned(HanGuelWord));
					ItemWord.setTextSize(fontSize + 3);
				}
				String parent = KoreanMemoUtils.getNotesDirectory(true);
				if(parent!=null){
					// The note is named after the word without markup, the name WordActionDialog looks
					// for. A name that escapes the notes directory leaves filePath null, and no file
					// is read or written.
					File noteFile=new File(parent,KoreanMemoUtils.stripTags(HanGuelWord) +".txt");
					if(isInsideDirectory(new File(parent), noteFile))
						filePath=noteFile.getAbsolutePath();
				}
			}
		}
		else if(intent.hasExtra("a_file")){
			// A file path is accepted only inside the notes directory. The word frames are hidden
			// because no word is shown.
			String requestedFile = intent.getStringExtra("a_file");
			String parent = KoreanMemoUtils.getNotesDirectory(true);
			if(requestedFile!=null && parent!=null && isInsideDirectory(new File(parent), new File(requestedFile)))
				filePath = requestedFile;
			findViewById(R.id.SecondFrame).setVisibility(View.GONE);
			findViewById(R.id.ThreeFrame).setVisibility(View.GONE);
		}

		// With a word but a rejected note name, the screen still opens, but no note is read or
		// saved.
		if(speechText ==null && filePath==null){
			finish();
			return;
		}
		
		if(intent.hasExtra("mimeType")){
			// Only "plain" in any case selects text mode. The formatting toolbar is hidden then,
			// because formatting would not be saved.
			plainText=intent.getStringExtra("mimeType").equalsIgnoreCase("plain");
			if(plainText) findViewById(R.id.editor_tool_bar).setVisibility(View.INVISIBLE);
		}

		final TextView ItemTitle = findViewById(R.id.ItemTitle);
		if(ItemTitle!=null)
			ItemTitle.setTextSize(fontSize + 3);
		if(intent.hasExtra("title")){
			final String SubjTitle=intent.getStringExtra("title");
			if(ItemTitle!=null)
				ItemTitle.setText(toSpanned(SubjTitle));
		}

		final TextView ItemInfo = findViewById(R.id.ItemInfo);
		if(ItemInfo!=null){
			// The info frame stays visible only when a non-null "a_info" extra is present;
			// frameThree records that.
			if(getIntent().hasExtra("a_info") &&
					(ExtraMessg=getIntent().getStringExtra("a_info"))!=null){
				ItemInfo.setText(toSpanned(ExtraMessg));
				ItemInfo.setTextSize(fontSize);
				frameThree=0;
			}
			if(frameThree!=0) findViewById(R.id.ThreeFrame).setVisibility(View.GONE);
		}

		ImageView ivTool=findViewById(R.id.ivMenu);
		if(ivTool!=null){
			ivTool.setOnClickListener(v -> openSettings(v));
            ivTool.setOnClickListener(v -> showToolMenu(v));
		}

		Button btnSpeeh=findViewById(R.id.BtnSpeeh);
		if(btnSpeeh!=null){
			// No word to speak (file mode), so the button is hidden.
			if(speechText ==null) btnSpeeh.setVisibility(View.GONE);
			btnSpeeh.setOnClickListener(v -> speakText(v));
		}

		ImageView imageView5=findViewById(R.id.ivClose3);
		if(imageView5!=null) imageView5.setOnClickListener(v -> hideFrames(v));

		RichEditText editor=findViewById(R.id.editor);
		if(editor!=null) {
			// Loaded the same way as after request 544, so both paths show the file alike.
			String html=readFile();
			if(html!=null) {
				editor.setText(plainText?html:toSpanned(html));
			}
			editor.setColorPicker(c -> pickColor(c));
			editor.setImagePicker(() -> pickImage());
			editor.setToolBar((TableRow) findViewById(R.id.ToolBar_TableRow));

			findViewById(R.id.richedittext_search).setOnClickListener(v -> showSearchBox(v));
		}
		KoreanMemoUtils.applyTypeface(word_notebook.this,false, ItemTitle,ItemInfo);
		KoreanMemoUtils.applyTypefaceToIds(word_notebook.this,true,new int[]{R.id.buttonMain, R.id.ItemWord, R.id.BtnItemInfo, R.id.editor});
		// Runs after the typeface calls, so the font preference overrides the editor typeface set
		// just before.
		applyPreferences();
		// Any failure while setting up the ad is only printed, and the screen works without a
		// banner.
		try{
			adView = new AdView(this);
			LinearLayout adv=findViewById(R.id.linearLayoutAdmob);

			if(adView!=null && adv!=null){
				adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
				adView.setAdSize(AdSize.SMART_BANNER);
				adv.addView(adView);
				AdRequest adRequest = new AdRequest.Builder().build();
				// Start loading the ad.
				adView.loadAd(adRequest);
			}
		}catch(Exception err){err.printStackTrace();}
	}
    @Override
    public void onDestroy() {
        if(adView!=null){
            adView.destroy();
            adView=null;
        }
        // tts is cleared after shutdown; onInit checks tts for null before using it.
        if(tts!=null){
            tts.stop();
            tts.shutdown();
            tts=null;
        }
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS && tts!=null) {
            try{
                int result = tts.setLanguage(Locale.KOREAN);
                VocabSession.getInstance().enabled = result!=TextToSpeech.LANG_MISSING_DATA &&
                        result!=TextToSpeech.LANG_NOT_SUPPORTED;
            }
            catch(Exception er){
                VocabSession.getInstance().enabled =false;
            }
        }
        else
            VocabSession.getInstance().enabled =false;
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes at once; onStop still saves the note.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onPause() {
		if(adView!=null) adView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(adView!=null) adView.resume();
	}
	/**
	 * The note is saved before the external editor from the tool menu starts, and saving on stop
	 * is skipped while that editor is open. Request 544 reloads its result on return.
	 */
	@Override
	public void onStop(){
		if(!externalEditorOpen) saveFile();
		super.onStop();
	}
//<editor-fold desc="Image Getter">
	class ImageLoadTask extends AsyncTask {
		/**
		 * Assigned in doInBackground and used in onPostExecute on the UI thread.
		 */
		private LevelListDrawable mDrawable;
		/**
		 * The key is opened as a URL and the stream decoded. A local path that failed to decode
		 * throws here as a malformed URL, which, like any network or decode failure, yields null.
		 */
		protected Bitmap loadBitmap(Object[] params){
			Bitmap drawable = null;
			String urlString =(String) params[0];
			mDrawable = (LevelListDrawable) params[1];
			HttpURLConnection connection = null;
			try {
				URL url = new URL(urlString);
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream inputStream = connection.getInputStream(); 
				try {
					drawable = BitmapFactory.decodeStream(inputStream);
				} finally {
					inputStream.close();
				}
			} catch (Exception e){
				drawable = null;
			} finally {
				if(connection!=null) connection.disconnect();
			}
			return drawable;
		}
		/**
		 * A null bitmap leaves the placeholder icon at level 0. Otherwise level 1 is added and
		 * shown, capped the same way as in loadImage.
		 */
		protected void showBitmap(Bitmap drawable){
			if(drawable != null){
				Drawable r = new BitmapDrawable(getResources(), drawable);
				mDrawable.addLevel(1, 1, r);
				int width=drawable.getWidth();
				if(width*2>KoreanMemoUtils.defaultWidth) width = KoreanMemoUtils.defaultWidth/2;
				int height = drawable.getHeight();
				if(height*2>KoreanMemoUtils.defaultWidth) height = KoreanMemoUtils.defaultWidth/2;
				mDrawable.setBounds(0, 0, width, height);
				mDrawable.setLevel(1);
			}
		}

		@Override
		protected Object doInBackground(Object[] params){
			// Runs off the UI thread; params are the URL string and the placeholder drawable.
			return loadBitmap(params);
		}
		@Override
		protected void onPostExecute(Object result) {
			// Runs on the UI thread, so the drawable can be updated safely here.
			Bitmap myString=(Bitmap)result;
			showBitmap(myString);
		}
	}
	/**
	 * Html.fromHtml calls this for each img source found by toSpanned.
	 */
	Html.ImageGetter imageGetter=key->loadImage(key);
//</editor-fold>
}
