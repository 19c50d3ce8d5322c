package com.jaldaren;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.KoreanMemoUtils;
import com.words.koreans.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * File chooser. Lists the folders and files of START_PATH; a tap on a folder opens it, a tap on a
 * file returns RESULT_OK with its absolute path in RESULT_PATH. Only files whose extension is in
 * FORMAT_FILTER (without the dot, any case) are listed; with CAN_SELECT_DIR the open folder itself
 * can be chosen.
 */
public class FileDialog extends Activity {
	public static final String START_PATH = "START_PATH";
	public static final String CAN_SELECT_DIR = "CAN_SELECT_DIR";
	public static final String FORMAT_FILTER = "FORMAT_FILTER";
	public static final String RESULT_PATH = "RESULT_PATH";

	private String[] formatFilter;
	private File currentDir;
	/** The listed entries; the first is the parent folder unless the open folder is the root. */
	private final List<File> entries = new ArrayList<>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		KoreanMemoUtils.applyLanguage(this);
		setContentView(R.layout.file_dialog);

		formatFilter = getIntent().getStringArrayExtra(FORMAT_FILTER);

		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.fdList);
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> onEntryClick(position));

		View selectDir = findViewById(R.id.fdSelectDir);
		selectDir.setVisibility(getIntent().getBooleanExtra(CAN_SELECT_DIR, false) ? View.VISIBLE : View.GONE);
		selectDir.setOnClickListener(v -> returnPath(currentDir));
		findViewById(R.id.fdCancel).setOnClickListener(v -> finish());

		// A missing or unreadable start folder opens the root instead.
		String startPath = getIntent().getStringExtra(START_PATH);
		File start = (startPath == null) ? null : new File(startPath);
		showDirectory((start != null && start.isDirectory()) ? start : new File("/"));
	}

	private void showDirectory(File dir) {
		currentDir = dir;
		((TextView) findViewById(R.id.fdPath)).setText(dir.getAbsolutePath());

		entries.clear();
		adapter.clear();
		File parent = dir.getParentFile();
		if (parent != null) {
			entries.add(parent);
			adapter.add("../");
		}
		for (File f : listEntries(dir, formatFilter)) {
			entries.add(f);
			adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
		}
		adapter.notifyDataSetChanged();
	}

	private void onEntryClick(int position) {
		File f = entries.get(position);
		if (f.isDirectory()) {
			showDirectory(f);
		} else {
			returnPath(f);
		}
	}

	private void returnPath(File f) {
		Intent result = new Intent();
		result.putExtra(RESULT_PATH, f.getAbsolutePath());
		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * The folders of dir, then its files that pass the filter, each part sorted by name without
	 * regard to case.
	 */
	static List<File> listEntries(File dir, String[] filter) {
		List<File> folders = new ArrayList<>();
		List<File> files = new ArrayList<>();
		File[] all = dir.listFiles();
		if (all != null) {
			Arrays.sort(all, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
			for (File f : all) {
				if (f.isDirectory()) {
					folders.add(f);
				} else if (accepts(f.getName(), filter)) {
					files.add(f);
				}
			}
		}
		folders.addAll(files);
		return folders;
	}

	/** True if there is no filter, or the name ends in "." and one of its extensions. */
	static boolean accepts(String name, String[] filter) {
		if (filter == null || filter.length == 0) {
			return true;
		}
		String lower = name.toLowerCase(Locale.ROOT);
		for (String ext : filter) {
			if (lower.endsWith("." + ext.toLowerCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}
}
