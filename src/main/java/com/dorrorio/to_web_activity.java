package com.dorrorio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.ActionMenu;
import com.valtalix.WordActionDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belnovio.ChineseConverter;
import com.belnovio.KoreanMemoUtils;
import com.belrenex.WordBook;
import com.words.koreans.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 網頁詳解字辭書來源
 */
public class to_web_activity extends Activity {

    /**
     * Created only for non-premium users in onCreate and null otherwise; the lifecycle methods
     * check for null before pausing, resuming or destroying it.
     */
    private AdView adView = null;

    /**
     * The term or URL taken from the intent; onCreate finishes early when it is null, so later
     * code can use it unchecked.
     */
    private String _sought_str = null;

    private WebView mWebView = null;
    /**
     * Spinner adapter, created only in dictionary mode and refilled in onActivityResult after the
     * list editor returns.
     */
    private ArrayAdapter<String> adapter_dict;
    /**
     * Index of the chosen web dictionary, restored from the "m_nWebDictSelect" preference and read
     * by tellme_newurl and onPageFinished.
     */
    private int m_nWebDictSelect = 0;

    /**
     * Assigned only in dictionary mode, and onCreate uses its non-null value to decide that the
     * first load comes from the spinner, not a direct loadUrl.
     */
    private ProgressBar progressBar = null;

    /**
     * Set to true only once dictionary mode has passed its network check; it gates the copy and
     * edit-list menu items.
     */
    private boolean bIsOnline = false;

    // 依據搜尋字串取得網路連結字串
    // 無網路或無來源時返回 null
    private String tellme_newurl(String sought)
    {
        // Builds the URL by formatting the entry's source template with the already escaped term,
        // so a source ending in "?q=%s" and the term "abc" give one ending in "?q=abc".
        if(KoreanMemoUtils.isNetworkConnected(this)) {
            DictionaryEntry btemp = WebDictionaryLoader.getEntry(m_nWebDictSelect);
            if (btemp != null ) {
                String bsource = btemp.getEffectiveSource();
                if (bsource != null ) {
                    return String.format(bsource, sought);
                }
            }
        }
        return null;
    }

    /**
     * Font items are always offered, but copy and edit-list only when online, since both depend on
     * dictionary mode.
     */
    private void showMenu(View anchor_view) {
        ActionMenu menu = new ActionMenu(this, LinearLayout.VERTICAL);


        if( bIsOnline )
            menu.addItem( MCOPYTODICT, R.string.put_on_classify, R.drawable.import_file );

        menu.addItem( MFONTPLUS, R.string.word_plus, R.drawable.a_plus, true );
        menu.addItem( MFONTMIN, R.string.word_minus, R.drawable.a_minus, true );
        if( bIsOnline )
            menu.addItem( MURLEDIT, R.string.edit_website_list, R.drawable.web_link );


        menu.setOnItemClickListener((menu1, itemId) -> to_web_activity.this.onMenuItemSelected(menu1, itemId));
        menu.show(anchor_view);


        menu.setStyle(4);

    }

    /**
     * Menu item ids passed to addItem and dispatched in onMenuItemSelected.
     */
    private static final int MFONTPLUS = 3;
    private static final int MFONTMIN = 4;
    private static final int MCOPYTODICT = 2;
    private static final int MURLEDIT = 6;

    private void onMenuItemSelected(ActionMenu menu, int item) {
        switch (item) {
            case MURLEDIT: {
                // Request code 4888 is matched in onActivityResult to reload the dictionary names.
                startActivityForResult( new Intent(this, editWebDict_activity.class),
                        4888);
            }
            break;
            case MFONTPLUS:
            case MFONTMIN:
            {
                // Each tap moves the text zoom by 3 percentage points up or down.
                int ndirect = 0;
                WebSettings ws = mWebView.getSettings();
                if (item == MFONTPLUS) {
                    ndirect = 3;
                } else {
                    ndirect = -3;
                }

                // getTextZoom and setTextZoom need API 14; below it nothing changes, and onCreate
                // hides the menu button on those versions anyway.
                if (Build.VERSION.SDK_INT >= 14) {
                    ndirect += ws.getTextZoom();
                    // A result of 5 or less is ignored, so stepping down from 8 to 5 keeps 8; 100
                    // plus 3 stores 103 under "webView_font_size", which onCreate reapplies.
                    if( ndirect > 5 ) {
                        ws.setTextZoom( ndirect );

                        SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(this);
                        editor.putInt( "webView_font_size", ndirect );
                        editor.apply();
                    }
                }
            }
            break;

            case MCOPYTODICT:
                String clipboard_text = null;
                // A missing clip or an item without text throws here; the exception is swallowed
                // and the text stays null, later treated as empty.
                try {
                    ClipboardManager m_ClipMgr = (ClipboardManager) this
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard_text = m_ClipMgr.getPrimaryClip().getItemAt(0).getText().toString();

                    // Only non-empty text goes through ChineseConverter and is then escaped for
                    // HTML.
                    if (clipboard_text.length() > 0) {
                        clipboard_text = ChineseConverter.convertFor(this, clipboard_text);
                        clipboard_text = KoreanMemoUtils.escapeForHtml(clipboard_text);
                    }
                } catch (Exception EDD) {
                }
                WordBook kgs = WordBook.getInstance();
                String key;
                // With an existing entry, a copy of its map gets the clipboard text under "UsI",
                // leaving the word book's own map untouched. Without one, a new map holds the term
                // under "Kr" and the clipboard text under "Ch".
                Map<String, String> map = kgs.findEntry(_sought_str);
                if (clipboard_text == null)
                    clipboard_text = "";

                if (map != null) {
                    map = new HashMap<>(map);
                    key = "UsI";
                } else {
                    map = new HashMap<>(2);
                    key = "Kr";
                    map.put(key, _sought_str);
                    key = "Ch";
                }
                map.put(key, clipboard_text);
                WordActionDialog dialog = new WordActionDialog(
                        this
                );
                dialog.showCopyDialog(map);
                break;

        }
    }

    /**
     * Tapping the title closes the activity, as does the close icon below.
     */
    private void onBackClick(View target) {
        finish();
    }

    private void onCloseClick(View target) {
        finish();
    }

    // 取得傳出參數
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the list editor reloads the names. Any other result goes
        // to super, and any failure while reloading is ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 4888:
                    try {
                        // adapter_dict is not null here, since the edit-list item only appears
                        // when bIsOnline is set, which happens just before the adapter is built.
                        List<String> lWebName = WebDictionaryLoader.loadNames(this);
                        adapter_dict.clear();
                        if( lWebName.size() > 0 )
                            adapter_dict.addAll( lWebName );
                        adapter_dict.notifyDataSetChanged();
                    }
                    catch (Exception EDE)
                    {}
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // override, 包含使語系生效
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The locale is applied after super so it takes effect on the new configuration.
        KoreanMemoUtils.applyLocale(this, newConfig);
    }


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity is being created.
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        KoreanMemoUtils.applyLanguage(this);
        setContentView(R.layout.awebview);
        // Only non-premium users get the fullscreen window.
        if( !KoreanMemoUtils.isPremium(this) )
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Intent intent = getIntent();
        String action = intent.getAction();

        // A share is accepted only as text/plain, and the shared text becomes the term.
        if (Intent.ACTION_SEND.equals(action)) {
            String type = intent.getType();
            if (type == null || !"text/plain".equals(type)) {
                // finish 後, 不會繼續往下走
                finish();
                return;
            }
            _sought_str = intent.getStringExtra(Intent.EXTRA_TEXT);
        } else {
            Bundle bundle = intent.getExtras();
            _sought_str = bundle.getString("searchkey");
        }

        // Without a term there is nothing to show; return stops the rest of onCreate from running
        // after finish.
        if (_sought_str == null) {
            // 表示有誤
            finish();
            return;
        }

        SharedPreferences Prefs = KoreanMemoUtils.getPreferences(this);

        ImageView mClose = (ImageView) findViewById(R.id.ivBack2Main);
        mClose.setOnClickListener((v) -> to_web_activity.this.onCloseClick(v));
        TextView titlename = (TextView) findViewById(R.id.ItemName);
        titlename.setOnClickListener((v) -> to_web_activity.this.onBackClick(v));


        ImageView ivmenu = (ImageView) findViewById(R.id.ivMenu);
        if( ivmenu != null )
        {
            // The menu is hidden below API 14, since its font actions need text zoom.
            if( Build.VERSION.SDK_INT < 14 )
            {
                // 沒這功能就不要亂看了
                ivmenu.setVisibility( View.GONE );
            }
            else {
                ivmenu.setOnClickListener((v) -> to_web_activity.this.showMenu(v));
            }
        }
        String html_file = null;
        Spinner dict_select = (Spinner) findViewById(R.id.webdict_spinner);
        // The help page depends on the language index: 1 gives readme_cn, 2 gives readme, and any
        // other value gives readme_en.
        if( _sought_str.equals( "read_me" ) ) {
            switch( KoreanMemoUtils.getLanguageIndex(this) )
            {
                case 1:
                    html_file = "file:///android_asset/readme_cn.htm";
                    break;
                case 2:
                    html_file = "file:///android_asset/readme.htm";
                    break;

                default:
                    html_file = "file:///android_asset/readme_en.htm";
                    break;
            }
            titlename.setText(R.string.readme);
            dict_select.setVisibility( View.GONE );
        }
        else
        {
            // A full URL hides the spinner and top frame; progressBar stays null, so the page is
            // loaded directly further down.
            if( _sought_str.startsWith("https://") || _sought_str.startsWith("http://") ) {
                html_file = _sought_str;
                dict_select.setVisibility( View.GONE );
                findViewById(R.id.TopFrame).setVisibility( View.GONE );
            }
            else {

                titlename.setText(_sought_str);
                if( Prefs != null ) {
                    m_nWebDictSelect = Prefs.getInt("m_nWebDictSelect", 0);

                    // An out-of-range stored index falls back to 0; a stored 7 with 5 dictionaries
                    // becomes 0.
                    if( m_nWebDictSelect < 0 || m_nWebDictSelect >= WebDictionaryLoader.loadNames(this).size() )
                        m_nWebDictSelect = 0;
                }

                // Dictionary mode needs the network, so when offline the activity shows a toast
                // and closes.
                boolean network_on = KoreanMemoUtils.isNetworkConnected(this);
                if( !network_on )
                {
                    Toast toast = Toast.makeText(getApplicationContext(),  getString( R.string.NetUnconnect ), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    finish();
                    return;
                }
                bIsOnline = true;

                adapter_dict = new ArrayAdapter<String>(
                        this, R.layout.spinner_item, WebDictionaryLoader.loadNames(this));
                // Specify the layout to use when the list of choices appears
                adapter_dict.setDropDownViewResource(R.layout.spinner_item);
                // Apply the adapter to the spinner
                dict_select.setAdapter(adapter_dict);
                dict_select.setVisibility(View.VISIBLE);
                dict_select.setPromptId(R.string.webdictselect);

                // Dictionary mode makes no direct loadUrl; pages load from here when the spinner
                // reports a selection. Each pick saves the index, builds the URL from the escaped
                // term and loads it.
                AdapterView.OnItemSelectedListener selectlistener = new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // position : 0 ~
                        m_nWebDictSelect = position;
                        SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(to_web_activity.this);
                        editor.putInt("m_nWebDictSelect", to_web_activity.this.m_nWebDictSelect);
                        editor.apply();
                        try {
                            String newurl = to_web_activity.this.tellme_newurl( KoreanMemoUtils.escapeQueryText(to_web_activity.this._sought_str) );
                            Toast toast;
                            // A null URL means the network dropped or the entry has no source
                            // template.
                            if (newurl != null)
                            {
                                to_web_activity.this.mWebView.loadUrl(newurl);
                                toast = Toast.makeText(getApplicationContext(),  getString( R.string.load_data ), Toast.LENGTH_SHORT );
                            }
                            else
                            {
                                toast = Toast.makeText(getApplicationContext(),  getString( R.string.NetUnconnect ), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            }
                            toast.show();
                        } catch (Exception EDD) {
                            Toast.makeText(getApplicationContext(), R.string.no_data, Toast.LENGTH_SHORT).show();
                        }
                    }

                    // 此方法必須實作
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                };
                dict_select.setOnItemSelectedListener(selectlistener);
                progressBar = (ProgressBar) findViewById(R.id.progressBar);
                progressBar.setVisibility(View.VISIBLE);
                // The maximum of 100 matches the 0 to 100 progress the WebChromeClient reports.
                progressBar.setMax(100);
                progressBar.setProgress(0);
            }
            // Both URL mode and dictionary mode get a white page background; read_me skips this.
            LinearLayout whitelayout = (LinearLayout) findViewById(R.id.linearLayoutwebview);
            whitelayout.setBackgroundColor(Color.WHITE);
        }

        mWebView = (WebView) findViewById(R.id.webView1);
        if (mWebView != null) {
            try {
                WebSettings webSettings = mWebView.getSettings();
                final Activity ActivityContext = this;
                webSettings.setBuiltInZoomControls(true);
                // Above API 10, the zoom buttons are hidden while pinch zoom stays, and the view
                // uses a software layer.
                if (android.os.Build.VERSION.SDK_INT > 10) {
                    webSettings.setDisplayZoomControls(false);
                    mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                webSettings.setJavaScriptEnabled(true);
                // 非 read_me 本地說明檔時才設定此 client
                if (!_sought_str.equals("read_me")) {
                    // Errors, link handling and scroll offset only matter for web pages, so the
                    // local help page runs without this client.
                    mWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                            Toast.makeText(ActivityContext, "Oh no! " + description, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Loading the link in this view and returning true keeps navigation
                            // inside the activity, where Back can walk its history.
                            view.loadUrl(url);
                            return true;
                        }

                        // 字典頁面載入後依設定的位移下捲
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            // After each page loads, it scrolls down by the entry's shift;
                            // adapter_dict is null in URL mode, so no scroll happens there.
                            DictionaryEntry entry = WebDictionaryLoader.getEntry(m_nWebDictSelect);
                            if (adapter_dict != null && entry != null && entry.shift > 0)
                                view.scrollTo(0, entry.shift);
                        }
                    });
                }
                // Only dictionary mode has a progressBar: it gets the progress client, and
                // setSelection hands the start to the spinner listener. The other modes load
                // html_file directly.
                if( progressBar != null ) {
                    mWebView.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public void onProgressChanged(WebView view, int progress) {
                            to_web_activity.this.progressBar.setProgress(progress);
                            // Near completion the bar is hidden, since progress may stop just
                            // short of 100.
                            if (progress > 98)
                                to_web_activity.this.progressBar.setVisibility(View.GONE);
                            super.onProgressChanged(view, progress);
                        }
                    });
                    dict_select.setSelection( m_nWebDictSelect );

                }
                else
                {
                    mWebView.loadUrl( html_file );
                }

                if (Build.VERSION.SDK_INT >= 14)
                {
                    // 設定上次結束的字型大小
                    if( Prefs != null )
                    {
                        // The default 0 fails the check, so the WebView keeps its own zoom until
                        // the user changes it.
                        int font_size = Prefs.getInt("webView_font_size", 0);
                        if( font_size > 5 )
                        {
                            webSettings.setTextZoom(font_size);
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure while setting up the WebView ends in a no_data toast, not a crash.
                Toast.makeText(this, R.string.no_data, Toast.LENGTH_SHORT).show();
            }
        }

        // ads
        LinearLayout linearLayout = null;
        try {
            linearLayout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
            // Premium users get the ad container hidden; other users get a banner created, added
            // and loaded.
            if (KoreanMemoUtils.isPremium(this))
                linearLayout.setVisibility(View.GONE);
            else
                adView = new AdView(this);
            if( adView != null && linearLayout != null )
            {
                adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                adView.setAdSize(AdSize.SMART_BANNER);
                linearLayout.addView(adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        } catch (Exception EDD) {
        }

    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            // Nulling after destroy makes later lifecycle calls skip the ad.
            adView.destroy();
            adView = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // handle a hardware key down
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back first walks the WebView's history and closes the activity only when there is
            // none left; returning true consumes the key.
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (mWebView != null && mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else {
                        finish();
                    }
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // The ad pauses before super.onPause and resumes after super.onResume, in step with the
        // activity.
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
    }

}
