/*
 * Fetches the file entries of the Drive root folder and copies the ones the user ticks into the
 * local word-book folder. onCreate builds and connects the GoogleApiClient; onConnected asks for
 * the root's children, and showBooks keeps the non-folder entries and sizes the tick flags to
 * match. The OK button opens every ticked book at once and counts the open requests in pending;
 * each callback copies one book, and the callback that brings pending to 0 sends the collected
 * names and finishes. A failed connection shows an error dialog, or starts a resolution whose
 * RESULT_OK reply reconnects.
 */
package com.jaldaren;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.belnovio.KoreanMemoUtils;
import com.words.koreans.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the word books kept in the Drive storage. The ticked ones are copied into the
 * user_classify folder, and their names and descriptions go back to the caller as RESULT_SELECT
 * and RESULT_DESCRIPTION (two lists of the same length).
 */
public class drive_storage_activity extends Activity implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private GoogleApiClient apiClient;
	private final List<Metadata> books = new ArrayList<>();
	/**
	 * Parallel to books by index; showBooks replaces it each time books is refilled, so a row
	 * position is always a valid index here.
	 */
	private boolean[] checked = new boolean[0];
	private BookAdapter adapter;
	/**
	 * Appended to together with summaryList, only for a book that was fully copied, so the same
	 * index names the same book in both.
	 */
	private final ArrayList<String> fileList = new ArrayList<>();
	private final ArrayList<String> summaryList = new ArrayList<>();
	/** Books still being copied; the result is sent when it reaches 0. */
	private int pending = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every way out but a finished download reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		KoreanMemoUtils.applyLanguage(this);
		setContentView(R.layout.drive_storage);

		findViewById(R.id.ivBack2Main).setOnClickListener(v -> finish());
		findViewById(R.id.btnCancel).setOnClickListener(v -> finish());
		findViewById(R.id.btnOK).setOnClickListener(v -> downloadChecked());
		ListView listView = findViewById(R.id.lvDriveBooks);
		adapter = new BookAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener((parent, view, position, id) -> {
			// Toggles the flag behind the tapped row; notifyDataSetChanged redraws the rows so the
			// CheckBox shows the new state.
			checked[position] = !checked[position];
			adapter.notifyDataSetChanged();
		});

		findViewById(R.id.marker_progress).setVisibility(View.VISIBLE);
		apiClient = new GoogleApiClient.Builder(this)
				.addApi(Drive.API)
				.addScope(Drive.SCOPE_FILE)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		apiClient.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Lists only the root folder's direct children; the answer arrives later through
		// showBooks.
		Drive.DriveApi.getRootFolder(apiClient).listChildren(apiClient).setResultCallback(this::showBooks);
	}

	private void showBooks(DriveApi.MetadataBufferResult result) {
		findViewById(R.id.marker_progress).setVisibility(View.GONE);
		books.clear();
		if (result.getStatus().isSuccess()) {
			MetadataBuffer buffer = result.getMetadataBuffer();
			// Each kept entry is frozen so it stays usable after the buffer is released below.
			for (int i = 0; i < buffer.getCount(); i++) {
				// Only files are word books; sub-folders are not offered.
				if (!buffer.get(i).isFolder())
					books.add(buffer.get(i).freeze());
			}
			buffer.release();
		}
		// New flags on every listing, so ticks from an earlier listing, such as one before a
		// reconnect, do not carry over.
		checked = new boolean[books.size()];
		findViewById(R.id.tvDriveEmpty).setVisibility(books.isEmpty() ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		findViewById(R.id.marker_progress).setVisibility(View.GONE);
		// Without a resolution, Play services' error dialog is shown and the list stays empty.
		if (!result.hasResolution()) {
			GoogleApiAvailability.getInstance().getErrorDialog(this, result.getErrorCode(), 0).show();
			return;
		}
		try {
			// Request code 1 connects again on RESULT_OK.
			result.startResolutionForResult(this, 1);
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 1 is only used by onConnectionFailed; any other reply goes to the default
		// handling.
		if (requestCode == 1 && resultCode == RESULT_OK)
			apiClient.connect();
		else
			super.onActivityResult(requestCode, resultCode, intent);
	}

	private void downloadChecked() {
		String dir = KoreanMemoUtils.getUserClassifyDirectory(true);
		// When there is no folder to copy into, nothing is requested and the user is told.
		if (dir == null) {
			Toast.makeText(this, R.string.drive_storage_no_folder, Toast.LENGTH_LONG).show();
			return;
		}
		for (int i = 0; i < books.size(); i++) {
			if (!checked[i])
				continue;
			final Metadata book = books.get(i);
			// Counted before the request is made, so pending always equals the number of opens
			// still waiting for a callback.
			pending++;
			book.getDriveId().asDriveFile().open(apiClient, DriveFile.MODE_READ_ONLY, null)
					.setResultCallback(result -> onBookOpened(book, result, dir));
		}
		// Nothing ticked means no request was made and no callback will ever finish the screen, so
		// it stays open.
		if (pending == 0) {
			Toast.makeText(this, R.string.drive_storage_none, Toast.LENGTH_SHORT).show();
			return;
		}
		// Disabled so a second tap cannot start the same downloads again and push pending above
		// the number of books.
		findViewById(R.id.btnOK).setEnabled(false);
		findViewById(R.id.marker_progress).setVisibility(View.VISIBLE);
	}

	/**
	 * Copies one opened book into the user_classify folder under its Drive title; a book of the
	 * same name there is replaced. A book that fails is left out of the result.
	 */
	private void onBookOpened(Metadata book, DriveApi.DriveContentsResult result, String dir) {
		boolean copied = false;
		if (result.getStatus().isSuccess()) {
			try (InputStream in = result.getDriveContents().getInputStream();
				 OutputStream out = new FileOutputStream(new File(dir, book.getTitle()))) {
				// Copies the Drive stream into the local file in chunks of up to 4096 bytes until
				// read returns -1.
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
				fileList.add(book.getTitle());
				String description = book.getDescription();
				summaryList.add(description == null ? "" : description);
				copied = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The contents were opened read-only, so they are discarded whether or not the copy
			// succeeded.
			result.getDriveContents().discard(apiClient);
		}
		if (!copied)
			Toast.makeText(this, getString(R.string.drive_storage_failed, book.getTitle()), Toast.LENGTH_SHORT).show();
		// With three books ticked, pending starts at 3; the first two callbacks leave it at 2 and
		// 1 and return, and the third reaches 0 and sends the result.
		if (--pending > 0)
			return;
		Intent data = new Intent();
		data.putStringArrayListExtra("RESULT_SELECT", fileList);
		data.putStringArrayListExtra("RESULT_DESCRIPTION", summaryList);
		// RESULT_OK needs at least one copied book; when all failed, the lists still go back, but
		// with RESULT_CANCELED.
		setResult(fileList.isEmpty() ? RESULT_CANCELED : RESULT_OK, data);
		finish();
	}

	@Override
	public void onDestroy() {
		if (apiClient != null)
			apiClient.disconnect();
		super.onDestroy();
	}

	/** One row per Drive book: a tick, its title and its description. */
	private class BookAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return books.size();
		}

		@Override
		public Object getItem(int position) {
			return books.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused; only a missing one is inflated.
			if (convertView == null)
				convertView = LayoutInflater.from(drive_storage_activity.this)
						.inflate(R.layout.drive_storage_row, parent, false);
			Metadata book = books.get(position);
			((CheckBox) convertView.findViewById(R.id.cbDriveBook)).setChecked(checked[position]);
			((TextView) convertView.findViewById(R.id.tvDriveName)).setText(book.getTitle());
			String description = book.getDescription();
			TextView descView = convertView.findViewById(R.id.tvDriveDescription);
			descView.setText(description);
			// The description line is hidden when it is null or empty, so the row shows just the
			// tick and title.
			descView.setVisibility(description == null || description.isEmpty() ? View.GONE : View.VISIBLE);
			return convertView;
		}
	}
}
