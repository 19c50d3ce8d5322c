/*
 * Lets the user pick a text file from Google Drive, OneDrive or Dropbox, works out its character
 * set and hands the bytes to WordBook, finishing with RESULT_OK only when the load wrote at least
 * one entry. A click on a service logo starts that service's picker, and the result comes back
 * through onActivityResult by request code. The file is then opened through the Drive API or
 * downloaded to the cache directory. Each successful download reaches importStream, which detects
 * the charset or asks for one, and then loadContent. Failures along the way set RESULT_CANCELED
 * and finish.
 */
package com.jaldaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.belnovio.KoreanMemoUtils;
import com.belnovio.UrlDownloader;
import com.belrenex.WordBook;
import com.words.koreans.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

public class pickerDriveFile extends Activity implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Built once, on the first Google Drive click, and reused when a resolution asks to reconnect;
	 * disconnected in onDestroy.
	 */
	private GoogleApiClient apiClient;

	/**
	 * Stays null until setupProgressBar runs just before a download, so the completion callbacks
	 * check for null before setting it to 100.
	 */
	private ProgressBar progressBar;
	/**
	 * Created in launchOneDrivePicker and read again in onActivityResult to turn the result intent
	 * into an item.
	 */
	private com.microsoft.onedrivesdk.picker.IPicker oneDrivePicker;
	/**
	 * Name or resource ID of the chosen file, set before the download and passed to
	 * WordBook.loadStream with the content.
	 */
	private String driveResourceId;

	private AdView adView = null;
	/**
	 * Charset used for the load: either the detected one or the one picked in the dialog.
	 */
	private String m_CharsetFormat = null;
	/**
	 * Last charset picked by hand that loaded successfully. It is read from preferences only in
	 * onConnected, so only the Google Drive path tries it first.
	 */
	private String m_SavedCharsetFormat = null;
	/**
	 * When checked, detection is skipped and the charset dialog always appears.
	 */
	private CheckBox m_CharsetChkBox = null;

	/**
	 * Runs when Drive has opened the file: a failed status cancels and finishes, otherwise the
	 * content stream goes to importStream.
	 */
	private ResultCallback<DriveApi.DriveContentsResult> contentsCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
			@Override
			public void onResult(DriveApi.DriveContentsResult driveContentsResult) {
				if( progressBar != null )
					progressBar.setProgress(100);
				if (!driveContentsResult.getStatus().isSuccess()) {
					Toast.makeText(pickerDriveFile.this, "error : "+driveContentsResult.getStatus(), Toast.LENGTH_LONG).show();
					setResult(RESULT_CANCELED, null);
					finish();
					return;
				}
				DriveContents contents = driveContentsResult.getDriveContents();
				importStream(contents.getInputStream());
			}
	};

	/**
	 * Returns the first charset that decodes the head of the stream without error, or null if none
	 * fits or reading fails. The saved choice is tried first, then the fixed list. The mark of
	 * 4096 matches the most one attempt reads: eight reads of at most 512 bytes. Because of this,
	 * reset returns to the start and loadContent still sees the whole stream.
	 */
	private String detectCharset(BufferedInputStream iStream) {
		try {
			iStream.mark(4096);
			CharsetDecoder decoder;
			byte[] byBuffer = new byte[512];
			// Order matters: the first set that decodes without error is returned, so a file valid
			// in several sets gets the earliest.
			String[] szCharsets = {"UTF-8", "BIG5", "GBK", "GB18030"};
			if( m_SavedCharsetFormat != null ) {
				decoder =  Charset.forName(m_SavedCharsetFormat).newDecoder();
				decoder.reset();
				try {
					int i = 1, n;
					// Holds bytes carried over between chunks; one chunk of at most 512 bytes plus
					// a short leftover fits in 1024.
					ByteBuffer pending = ByteBuffer.allocate(1024);
					// The read happens before i++ < 8 is tested, so the eighth read ends the loop
					// undecoded and only the first seven chunks are checked.
					while ((n = iStream.read(byBuffer)) != -1 && i++ < 8) {
						decodeChunk(decoder, pending, byBuffer, n);
					}
					iStream.reset();
					return m_SavedCharsetFormat;
				} catch (Exception e) {
					iStream.reset();
				}
			}
			for( String charset : szCharsets ) {
				decoder = Charset.forName(charset).newDecoder();
				decoder.reset();
				try {
					int i = 1, n;
					ByteBuffer pending = ByteBuffer.allocate(1024);
					while ((n = iStream.read(byBuffer)) != -1 && i++ < 8) {
						decodeChunk(decoder, pending, byBuffer, n);
					}
					iStream.reset();
					return charset;
				} catch (Exception e) {
					iStream.reset();
				}
			}
		} catch (Exception e) {
		}
		// Null makes importStream show the charset list instead of loading.
		return null;
	}

	/**
	 * Decodes the bytes read after those left over from the last chunk, so a character cut at a
	 * chunk boundary is completed by the next one; throws on bytes the charset cannot hold.
	 */
	private static void decodeChunk(CharsetDecoder decoder, ByteBuffer pending, byte[] chunk, int count) throws CharacterCodingException {
		// Appends the new bytes after the leftovers and flips for reading; compact afterwards
		// moves any undecoded tail to the front for the next call.
		pending.put(chunk, 0, count).flip();
		// endOfInput is false, so an incomplete trailing sequence stays in pending instead of
		// counting as malformed; one output char per input byte is room enough for the charsets in
		// the fixed list.
		CoderResult result = decoder.decode(pending, CharBuffer.allocate(pending.remaining()), false);
		if (result.isError())
			result.throwException();
		pending.compact();
	}

	/**
	 * Maps download progress to 0..100. For example, 3000 of 12000 bytes gives 3000*100/12000 =
	 * 25, and the product is taken in long before the int cast. A non-positive expected size
	 * leaves the bar as it is and avoids dividing by zero.
	 */
	private void updateProgress(long bytesDownloaded, long bytesExpected) {
		if (bytesExpected <= 0)
			return;
		int current = (int) (bytesDownloaded * 100 / bytesExpected);
		progressBar.setProgress(current);
	}

	/**
	 * Wraps the stream so detectCharset can mark and reset it. If a charset is found, the content
	 * loads directly. Otherwise a non-cancelable list of charsets from resources is shown, and the
	 * pick loads the same buffered stream. Only a pick whose load succeeds is stored under
	 * connect_pre_charset. Exceptions cancel and finish.
	 */
	private void importStream(InputStream iStream) {
		try {
			BufferedInputStream buffStream = new BufferedInputStream(iStream);

			// Detection runs only when the user has not asked to choose the charset.
			if (!m_CharsetChkBox.isChecked())
				m_CharsetFormat = detectCharset(buffStream);

			if (m_CharsetChkBox.isChecked() || m_CharsetFormat == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(pickerDriveFile.this);
				builder.setTitle(R.string.file_charset_select);
				builder.setCancelable(false);
				builder.setItems(R.array.file_charset_array, (dialog, which) -> {
					String[] szCharsets = getResources().getStringArray(R.array.file_charset_array);
					m_CharsetFormat = szCharsets[which];
					if (loadContent(buffStream)) {
						SharedPreferences prefs = getSharedPreferences("koreanmemo", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("connect_pre_charset", m_CharsetFormat);
						editor.apply();
					}
				});
				builder.show();
			} else {
				// Hides the checkbox once loading starts, since it no longer has any effect.
				if (m_CharsetChkBox != null)
					m_CharsetChkBox.setVisibility(View.GONE);
				loadContent(buffStream);
			}
		} catch (Exception e) {
			setResult(RESULT_CANCELED, null);
			finish();
		}
	}

	/**
	 * The Drive client is ready: reads the saved charset and shows a hint toast on the first three
	 * connections by counting show_connect_message down from 3. It then opens the Drive file
	 * picker, limited to plain text and HTML.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		try {
			IntentSender intentSender = Drive.DriveApi.newOpenFileActivityBuilder()
					.setMimeType(new String[] {"text/plain","text/html"})
					.build(apiClient);
			SharedPreferences prefs = getSharedPreferences("koreanmemo", Context.MODE_PRIVATE);
			m_SavedCharsetFormat = prefs.getString("connect_pre_charset", null);
			int nShowCount = prefs.getInt("show_connect_message", 3);
			if( nShowCount > 0 ) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("show_connect_message", nShowCount - 1);
				editor.apply();
				Toast toast = Toast.makeText(getApplicationContext(), R.string.alert_newword_item, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			}
			// Request code 3 is handled in onActivityResult, which opens the picked file.
			startIntentSenderForResult(intentSender, 3, null, 0, 0, 0);
		} catch (Exception e) {
			e.printStackTrace();
			setResult(RESULT_CANCELED, null);
			finish();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	/**
	 * Without a resolution, shows the Play services error dialog and leaves the screen open.
	 * Otherwise starts the resolution with request code 1, whose OK result reconnects in
	 * onActivityResult.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (!result.hasResolution()) {
			GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this,
					0).show();
			return;
		}
		try {
			result.startResolutionForResult(this, 1);
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the source chooser: three logo buttons centered in user_group_id, the bottom-right
	 * charset checkbox and a banner ad. The buttons are laid out horizontally in landscape and
	 * vertically in portrait. The layout's own marker_progress bar is hidden; setupProgressBar
	 * adds a separate bar later.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		KoreanMemoUtils.applyLanguage(this);

		setContentView(R.layout.hdltest_letter);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);

		ProgressBar pBar = (ProgressBar) findViewById(R.id.marker_progress);
		pBar.setVisibility(View.GONE);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.user_group_id);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		params.setMargins(20, 20, 20, 20);
		LinearLayout inLayout = new LinearLayout(layout.getContext());
		inLayout.setOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		inLayout.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.setMargins(20, 20, 20, 20);

		// Each logo click removes the button row and starts that source, except Dropbox, which
		// removes it only if its chooser launched.
		ImageView imageButton = new ImageView(layout.getContext());
		imageButton.setImageResource(R.drawable.com_google_drive_logo);
		imageButton.setOnClickListener(v -> {
			onGoogleDriveClicked(layout,inLayout,v);
		});
		inLayout.addView(imageButton, buttonLayoutParams);

		imageButton = new ImageView(layout.getContext());
		imageButton.setImageResource(R.drawable.com_onedrivelogo);
		imageButton.setOnClickListener(v -> {
			onOneDriveClicked(layout,inLayout,v);
		});
		inLayout.addView(imageButton, buttonLayoutParams);

		imageButton = new ImageView(layout.getContext());
		imageButton.setImageResource(R.drawable.com_drop_box);
		imageButton.setOnClickListener(v -> {
			onDropboxClicked(layout,inLayout,v);
		});
		inLayout.addView(imageButton, buttonLayoutParams);
		layout.addView(inLayout, params);

		m_CharsetChkBox = new CheckBox(layout.getContext());
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
		params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		params2.setMargins(10, 10, 10, 10);
		m_CharsetChkBox.setText(R.string.charset_format);
		// Before API 23 only the Context-taking setTextAppearance exists.
		if (Build.VERSION.SDK_INT < 23)
			m_CharsetChkBox.setTextAppearance(this, android.R.style.TextAppearance_Large);
		else
			m_CharsetChkBox.setTextAppearance(android.R.style.TextAppearance_Large);
		KoreanMemoUtils.applyTypeface(this, false, new TextView[]{m_CharsetChkBox});
		layout.addView(m_CharsetChkBox, params2);

		// Ad setup failures are logged and do not stop the picker.
		try {
			adView = new AdView(this);
			LinearLayout layout1 = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if( adView != null && layout1 != null ) {
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				adView.setAdSize(AdSize.SMART_BANNER);
				layout1.addView(adView);
				AdRequest request = new AdRequest.Builder().build();
				adView.loadAd(request);
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Routes picker results by request code: 1 is the Play services resolution, 3 the Drive
	 * picker, 721 OneDrive and 722 Dropbox. A branch that starts a download returns. A non-OK
	 * result or a Drive exception breaks to the cancel at the end, except code 1, which returns
	 * without finishing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		switch( requestCode ) {
		case 1:
			if (resultCode == RESULT_OK) {
				if (apiClient != null)
					apiClient.connect();
			}
			return;
		case 3:
			if (resultCode == RESULT_OK) {
				try {
					// The Drive picker returns the chosen file's DriveId under this extra.
					DriveId driveId = intent.getParcelableExtra("response_drive_id");
					driveResourceId = driveId.getResourceId();
					setupProgressBar();
					// Opens the file read-only with progress reported to updateProgress;
					// contentsCallback receives the contents.
					driveId.asDriveFile().open(apiClient, DriveFile.MODE_READ_ONLY, (bytesDownloaded, bytesExpected) -> updateProgress(bytesDownloaded, bytesExpected)).setResultCallback(contentsCallback);
					return;
				} catch (Exception e) {
				}
			}break;
		case 721:
			if( resultCode == Activity.RESULT_OK ) {
				com.microsoft.onedrivesdk.picker.IPickerResult driveItem = oneDrivePicker.getPickerResult(requestCode, resultCode, intent);
				if (driveItem == null) {
					Toast.makeText(this, "Did not get a file from the picker!", Toast.LENGTH_LONG).show();
					setResult(RESULT_CANCELED, null);
					finish();
				} else {
					setupProgressBar();
					driveResourceId = driveItem.getName();
					final Uri downloadLink = driveItem.getLink();
					// Downloads the link into the cache directory and calls back with a success
					// flag and the file.
					new UrlDownloader(downloadLink.toString(), getCacheDir(), null, (success,file) -> { onOneDriveFileReady(success,file); });
				}
				return;
			}break;
		case 722:
			if ( resultCode == Activity.RESULT_OK ) {
				com.dropbox.chooser.android.DbxChooser.Result dropboxResult = new com.dropbox.chooser.android.DbxChooser.Result(intent);
				setupProgressBar();
				driveResourceId = dropboxResult.getName();
				final Uri downloadLink = dropboxResult.getLink();
				new UrlDownloader(downloadLink.toString(), getCacheDir(), null, (success,file) -> { onDropboxFileReady(success,file); });
				return;
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, intent);
			return;
		}
		// Reached after a cancelled picker or a failed Drive open.
		setResult(RESULT_CANCELED, null);
		finish();
	}

	private void onGoogleDriveClicked(final RelativeLayout layout1, final LinearLayout inLayout, View view) {
		layout1.removeView(inLayout);
		connectDriveClient();
	}

	/**
	 * Reuses an existing client so a retry only calls connect; the callbacks land in onConnected
	 * or onConnectionFailed.
	 */
	private void connectDriveClient() {
		if (apiClient == null) {
			apiClient = new GoogleApiClient.Builder(pickerDriveFile.this)
					.addApi(Drive.API)
					.addScope(Drive.SCOPE_FILE)
					.addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks)this)
					.addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener)this)
					.build();
		}
		apiClient.connect();
	}

	private void onOneDriveClicked(final RelativeLayout layout1, final LinearLayout inLayout, View view) {
		layout1.removeView(inLayout);
		launchOneDrivePicker();
	}

	/**
	 * Request code 721 ties the picker result to its branch in onActivityResult; a download link
	 * is requested so UrlDownloader can fetch it.
	 */
	private void launchOneDrivePicker() {
		oneDrivePicker = com.microsoft.onedrivesdk.picker.Picker.createPicker("YOUR_ONEDRIVE_APP_ID");
		oneDrivePicker.setRequestCode(721);
		oneDrivePicker.startPicking(this, com.microsoft.onedrivesdk.picker.LinkType.DownloadLink);
	}

	/**
	 * Loads the downloaded file and deletes it after importStream returns; a failed download or an
	 * exception cancels and finishes.
	 */
	private void onOneDriveFileReady(boolean success, File file) {
		if( progressBar != null ) {
			progressBar.setProgress(100);
		}
		if (success) {
			try {
				importStream(new FileInputStream(file));
				file.delete();
				return;
			} catch (Exception e) {
			}
		}
		setResult(RESULT_CANCELED, null);
		finish();
	}

	private void onDropboxClicked(final RelativeLayout layout1, final LinearLayout inLayout, View view) {
		if( launchDropboxPicker() ) {
			layout1.removeView(inLayout);
		}
	}

	/**
	 * Launches the chooser for FILE_CONTENT results with request code 722. If the launch throws,
	 * it shows the message and returns false, so the buttons stay for another choice.
	 */
	private boolean launchDropboxPicker() {
		try {
			com.dropbox.chooser.android.DbxChooser fc = new com.dropbox.chooser.android.DbxChooser("YOUR_DROPBOX_APP_KEY");
			fc.forResultType(com.dropbox.chooser.android.DbxChooser.ResultType.FILE_CONTENT).launch(this, 722);
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/**
	 * Handles a Dropbox download the same way onOneDriveFileReady handles a OneDrive one.
	 */
	private void onDropboxFileReady(boolean success, File file) {
		if( progressBar != null ) {
			progressBar.setProgress(100);
		}
		if (success) {
			try {
				importStream(new FileInputStream(file));
				file.delete();
				return;
			} catch (Exception e) {
			}
		}
		setResult(RESULT_CANCELED, null);
		finish();
	}

	/**
	 * Adds a determinate horizontal 0..100 bar centered where the buttons were; it must run before
	 * a download so the progress callbacks find it.
	 */
	public void setupProgressBar() {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.user_group_id);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		params.setMargins(20, 20, 20, 20);
		progressBar = new ProgressBar(layout.getContext(), null, android.R.attr.progressBarStyleHorizontal);
		layout.addView(progressBar, params);
		progressBar.setIndeterminate(false);
		progressBar.setProgress(0);
		progressBar.setMax(100);
	}

	/**
	 * Releases the banner and disconnects the Drive client if one was built.
	 */
	@Override
	public void onDestroy() {
		if( adView != null ) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if( layout != null )
				layout.removeView(adView);
			adView.removeAllViews();
			adView.destroy();
			adView = null;
		}
		if (this.apiClient != null) {
			this.apiClient.disconnect();
		}
		super.onDestroy();
	}

	/**
	 * Pauses the banner with the screen; onResume resumes it.
	 */
	public void onPause() {
		if( adView != null )
			adView.pause();
		super.onPause();
	}

	public void onResume() {
		super.onResume();
		if( adView != null )
			adView.resume();
	}

	/**
	 * Passes the stream, charset and resource ID to WordBook; success needs loadStream to return
	 * true and at least one written entry. The screen finishes either way: with RESULT_OK, or with
	 * RESULT_CANCELED after a not_text_data toast. The return value lets the charset dialog save
	 * only successful picks.
	 */
	private boolean loadContent(InputStream iStream) {
		try {
			if (WordBook.getInstance().loadStream(iStream, m_CharsetFormat, driveResourceId) && WordBook.getInstance().getWriteCount() > 0) {
				setResult(RESULT_OK, null);
				finish();
				return true;
			}
		} catch (Exception e) {
		}
		Toast toast = Toast.makeText(getApplicationContext(), R.string.not_text_data, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
		setResult(RESULT_CANCELED, null);
		finish();
		return false;
	}

	/**
	 * Reapplies the app's locale after a configuration change.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		KoreanMemoUtils.applyLocale(this, newConfig);
	}
}
