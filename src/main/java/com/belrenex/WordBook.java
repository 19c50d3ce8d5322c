/*
 * Keeps one shared in-memory word list, each entry a map of short string keys, and loads, scores,
 * marks and saves it. DictionaryLoader fills the list from a user dictionary text file or, failing
 * that, a gzipped Base64 asset, numbering entries by ID and applying stored marks;
 * DictionaryParser then reads a wordbook file whose lines pick existing entries, set alternate
 * meanings or add USER entries. Scores of built-in entries are stored by ID in a score file, and
 * those of USER entries by word in a per-wordbook record file; loadScores and loadRecords read
 * them, while saveScores, ScoreSaver and saveMarks write them, mostly through temporary files
 * renamed into place. The list must be filled before scores are loaded, because scores are matched
 * by ID; loadScores reads only once until mScoreLoaded is cleared, and saveScores writes nothing
 * until it is set. The total score is held as a count of 400s plus a remainder, and a level
 * derived from it caps what getScore reports.
 */
package com.belrenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.SparseIntArray;

import com.belnovio.KoreanMemoUtils;
import com.belnovio.Segment;
import com.ralrodor.CloudSync;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

//-------------------------------------------------------------------------
public class WordBook {
	/**
	 * Shared instance; getInstance replaces it when it is null or when its list was set to null by
	 * reset(activity, false), which drops every field it held.
	 */
	@SuppressLint("StaticFieldLeak")
	private static WordBook mInstance = null;
	private Context mContext = null;
	/**
	 * Entry keys used here: "ID" (1-based number given at load), "Kr" (text before '=', the lookup
	 * and sort key), "Ch" (text after '='), "Mk" (one digit mark), "So" (score), "Da" (date text),
	 * "Ne" (set on a wrong answer), "Pk" ('1' when picked), "Lid" (pick order), "USER" (added by a
	 * wordbook) and "UsI" (alternate meaning from a wordbook).
	 */
	protected List<Map<String, String>> mWordBook = null;
	/**
	 * Size of the list right after DictionaryLoader finished reading.
	 */
	protected int mWordCount = 0;
	protected ArrayList<Segment> mHistory = null;
	/**
	 * Derived as total / 999 + 3 by addScore, setScore and init; getScore caps the total at
	 * mEngLevel * 999.
	 */
	private int mEngLevel = 3;
	/**
	 * Raised in loadScores for each entry that has a score or date, and in updateScore for an
	 * entry answered the first time.
	 */
	public int mTodayCount = 0;
	public int mErrorCount = 0;
	/**
	 * Score at which updateScore removes the "Ne" flag; read from preferences with a default of 5.
	 */
	public int mNegThreshold = 5;
	public int mHighScore = 0;
	/**
	 * Total score is mScoreValue * 400 + mScoreValue2; for a total of 1250 these hold 3 and 50.
	 */
	private int mScoreValue = 0;
	private int mScoreValue2 = 0;
	/**
	 * addSpend raises these by spend * 3 and spend * 7 so that getProgress can check that both
	 * still agree.
	 */
	private int mSpend1 = 0;
	private int mSpend2 = 0;
	/**
	 * Set through setDirty; saveMarks writes the mark file only while this is true and clears it
	 * afterwards.
	 */
	private boolean mMarkChanged = false;
	/**
	 * Total score at the last backup of the score file, used by ScoreSaver to space out backups; 0
	 * until first read from the backup file.
	 */
	private int mLastRecord = 0;
	/**
	 * Guards loadScores so it reads once, and saveScores so nothing is written before scores were
	 * read and merged.
	 */
	private boolean mScoreLoaded = false;
	/**
	 * Set by setAnswer and markDirty; flushIfDirty saves when it is set, and ScoreSaver clears it
	 * when it takes its snapshot.
	 */
	boolean mDirty = false;
	/**
	 * Name of the current wordbook without its extension; also the base name of its ".rc" record
	 * file, and a repeat load of the same name is skipped.
	 */
	private String mUserFilename = null;
	/**
	 * Absolute path of the current wordbook file; saveDictionary writes there when it is given no
	 * page.
	 */
	private String mStoragePath = null;
	/**
	 * Running counter for pick order: DictionaryParser hands out "Lid" values from it, and
	 * WordbookWriter resets it to the number of lines it writes.
	 */
	private int mWriteCount = 0;
	/**
	 * The only class names openRecordStream lets readObject resolve.
	 */
	private static final List<String> RECORD_CLASSES = Arrays.asList(
		"java.util.HashMap", "java.util.HashSet", "java.util.ArrayList",
		"java.lang.Number", "java.lang.Integer", "java.lang.Long",
		"java.lang.Float", "java.lang.Boolean", "java.lang.String");
	//---------------------------------------------------------------------
	private static ObjectInputStream openRecordStream(InputStream input) throws IOException {
		return new ObjectInputStream(input) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
				throws IOException, ClassNotFoundException {
				if (!RECORD_CLASSES.contains(desc.getName())) {
					throw new InvalidClassException(desc.getName());
				}
				return super.resolveClass(desc);
			}
		};
	}
	//---------------------------------------------------------------------
	private static int compareKeys(Map<String, String> left, Map<String, String> right) {
		String key1 = left.get("Kr");
		String key2 = right.get("Kr");
		return key1.compareToIgnoreCase(key2);
	}
	//---------------------------------------------------------------------
	protected WordBook() {
		mWordBook = new ArrayList<>();
		mHistory = new ArrayList<>();
		new ScoreSaver();
		new WordbookWriter(null, null, null);
	}
	//---------------------------------------------------------------------
	public static WordBook getInstance() {
		if (mInstance == null || mInstance.mWordBook == null) {
			mInstance = new WordBook();
		}
		return mInstance;
	}
	//---------------------------------------------------------------------
	public int getScore() {
		if (mScoreValue2 >= 999) {
			return 44;
		}
		int score = mScoreValue * 400 + mScoreValue2;
		if (mEngLevel * 999 < score) {
			score = (mEngLevel - 3) * 999;
			if (score < 0) {
				score = 55;
			}
		}
		return score;
	}
	//---------------------------------------------------------------------
	public int applyMarks(int mask, int marker) {
		int count = 0;
		for (Map<String, String> entry : mWordBook) {
			int mark = 0;
			if (entry.containsKey("Mk")) {
				mark = entry.get("Mk").charAt(0) - '0';
			}
			if (mark != marker) {
				// an unmarked entry always takes a new marker; a marked one only if its bit is in the mask
				if (mark != 0 || marker <= 0) {
					if (mark <= 0) {
						continue;
					}
					// Bit mark - 1 of the mask selects which existing marks may change: with mask
					// 5 (bits 0 and 2) and marker 0, entries marked 1 or 3 are cleared and those
					// marked 2 are kept.
					if ((1 << (mark - 1) & mask) == 0) {
						continue;
					}
				}
				if (marker > 0) {
					entry.put("Mk", String.valueOf((char) (marker + '0')));
				} else {
					entry.remove("Mk");
				}
				count++;
			}
		}
		setDirty(true);
		return count;
	}
	//---------------------------------------------------------------------
	public Map<String, String> findEntry(String key) {
		for (Map<String, String> entry : mWordBook) {
			String value = entry.get("Kr");
			if (value != null && value.equals(key)) {
				return entry;
			}
		}
		return null;
	}
	//---------------------------------------------------------------------
	public void addScore(int value) {
		if (value >= 400 + 610) {
			return;
		}
		mScoreValue2 += value;
		if (mScoreValue2 >= 400 && mScoreValue2 < 1400) {
			mScoreValue = mScoreValue + (mScoreValue2 / 400);
			mScoreValue2 = mScoreValue2 % 400;
			mEngLevel = (mScoreValue * 400 + mScoreValue2) / 999 + 3;
		}
	}
	//---------------------------------------------------------------------
	public void setScore(int value, boolean all) {
		mScoreValue = value / 400;
		mScoreValue2 = value % 400;
		if (all) {
			mEngLevel = value / 999 + 3;
		}
	}
	//---------------------------------------------------------------------
	public void addHistory(long date, int base_len, int diff_len, int diff_len2, int straight) {
		if (mHistory != null) {
			mHistory.add(new Segment(date, base_len, diff_len, diff_len2, straight));
		}
	}
	//---------------------------------------------------------------------
	public void reset(Activity activity, boolean preload) {
		mWordBook = null;
		mWordCount = 0;
		mMarkChanged = false;
		mScoreLoaded = false;
		mUserFilename = null;
		mStoragePath = null;
		if (preload) {
			mWordBook = new ArrayList<>();
			init(activity, null);
		}
	}
	//---------------------------------------------------------------------
	public void setContext(Context context) {
		mContext = context;
	}
	//---------------------------------------------------------------------
	public void init(Context context, TaskCallback callback) {
		mContext = context;
		if (mWordBook.size() == 0 && getContext() != null) {
			if (mScoreValue == 0 && mScoreValue2 == 0) {
				SharedPreferences share = mContext.getSharedPreferences(
					"koreanmemo", Context.MODE_PRIVATE);
				if (share != null) {
					mScoreValue = share.getInt("syncscore_total1", 0);
					mScoreValue2 = share.getInt("syncscore_total2", 0);
					mEngLevel = (mScoreValue * 400 + mScoreValue2) / 999 + 3;
					mSpend1 = share.getInt("syncscore_spend3", 0);
					mSpend2 = share.getInt("syncscore_spend7", 0);
					mNegThreshold = share.getInt("threshold_neg_val", 5);
				}
			}
			updateDate();
			if (callback != null) {
				// load the dictionary in the background and notify when done
				new PreloadTask(() -> loadAndNotify(callback)).execute();
			} else {
				// Constructing the loader fills mWordBook; loadScores must follow it because
				// scores are matched to entries by ID.
				new DictionaryLoader();
				loadScores();
				new CloudSync().sync();
			}
		} else if (callback != null) {
			callback.onTaskCompleted();
		}
	}
	//---------------------------------------------------------------------
	private void loadAndNotify(TaskCallback callback) {
		loadScores();
		new CloudSync().sync();
		callback.onTaskCompleted();
	}
	//---------------------------------------------------------------------
	public void loadFile(File file) {
		if (file == null) {
			return;
		}
		String page = file.getName();
		int pos = page.lastIndexOf('.');
		if (pos != -1) {
			page = page.substring(0, pos);
		}
		loadFileAs(file, page);
	}
	//---------------------------------------------------------------------
	private void loadFileAs(File file, String name) {
		if (mUserFilename != null && mUserFilename.equals(name)) {
			return;
		}
		mUserFilename = name;
		mStoragePath = file.getAbsolutePath();
		try {
			resetPassFlags();
			mWriteCount = 0;
			if (file.exists()) {
				InputStream input = new FileInputStream(file);
				new DictionaryParser(input, null, false);
				input.close();
				loadRecords(name);
			}
		} catch (Exception ignored) {}
	}
	//---------------------------------------------------------------------
	public void copyFile(File origin, File file) throws IOException {
		FileChannel fromChannel = new FileInputStream(origin).getChannel();
		try {
			FileChannel toChannel = new FileOutputStream(file).getChannel();
			try {
				fromChannel.transferTo(0, fromChannel.size(), toChannel);
			} finally {
				toChannel.close();
			}
		} finally {
			fromChannel.close();
		}
	}
	//---------------------------------------------------------------------
	public void loadFromSd(String page, boolean filter) {
		try {
			String path = KoreanMemoUtils.getUserClassifyDirectory(false);
			if (path != null) {
				File file = new File(path, page);
				if (file.exists()) {
					InputStream input = new FileInputStream(file);
					new DictionaryParser(input, null, filter);
					input.close();
					loadRecords(page);
				}
			}
		} catch (Exception ignored) {}
	}
	//---------------------------------------------------------------------
	public void saveDictionary(
	List<Map<String, String>> entries, String page, boolean absolute, TaskCallback callback) {
		File file = null;
		try {
			if (page != null) {
				if (absolute) {
					file = new File(page);
				} else {
					String path = KoreanMemoUtils.getUserClassifyDirectory(true);
					if (path != null) {
						file = new File(path, page);
					}
				}
			} else if (mStoragePath != null) {
				file = new File(mStoragePath);
			}
			if (file != null) {
				new WordbookWriter(entries, file.getAbsolutePath(), callback).execute();
				return;
			}
		} catch (Exception e) {
			KoreanMemoUtils.showToast(getContext(),
				"Error: Cannot save Wordbook in SD card!");
		}
		if (callback != null) {
			callback.onTaskCompleted();
		}
	}
	//---------------------------------------------------------------------
	public void saveUserWord(Map<String, String> entry) {
		if (entry == null) {
			return;
		}
		String dir = KoreanMemoUtils.getDataDirectory(true);
		if (dir != null) {
			String name;
			switch (KoreanMemoUtils.getLanguageIndex(mContext)) {
			case 1: {
				name = "user_dictionary_cn.txt";
				break;
			}
			case 2: {
				name = "user_dictionary.txt";
				break;
			}
			case 3: {
				name = "user_dictionary_jp.txt";
				break;
			}
			default: {
				name = "user_dictionary_en.txt";
				break;
			}
			}
			File file = new File(dir, name);
			File tmpfile = new File(dir, "user_dictionary.tmp");
			BufferedReader reader = null;
			BufferedWriter writer = null;
			String line;

			boolean changed = false;
			boolean found = false;
			// With no user dictionary yet, the lines come from the built-in asset, which must be
			// Base64-decoded line by line, and the rewritten copy becomes the new user dictionary.
			boolean fromAsset = !file.exists();
			// Ending the prefix with '=' keeps the match to the whole word: for "cat" the line
			// "catch=…" does not start with "cat=".
			String pre = entry.get("Kr") + "=";
			String data = pre + entry.get("Ch");
			try {
				if (fromAsset) {	// no user dictionary yet: copy the built-in one
					AssetManager am;
					String dict;
					switch (KoreanMemoUtils.getLanguageIndex(mContext)) {
					case 1: {
						am = mContext.getResources().getAssets();
						dict = "en_korean_cn.dz";
						break;
					}
					case 2: {
						am = mContext.getResources().getAssets();
						dict = "en_korean_tw.dz";
						break;
					}
					case 3: {
						am = mContext.getResources().getAssets();
						dict = "en_korean_jp.dz";
						break;
					}
					default: {
						am = mContext.getResources().getAssets();
						dict = "en_korean_en.dz";
						break;
					}
					}
					InputStream is = am.open(dict);
					GZIPInputStream gs = new GZIPInputStream(is);
					reader = new BufferedReader(new InputStreamReader(gs));
				} else {
					reader = new BufferedReader(new FileReader(file));
				}
				writer = new BufferedWriter(new FileWriter(tmpfile));
				while ((line = reader.readLine()) != null) {
					if (fromAsset) {
						line = new String(Base64.decode(line, Base64.DEFAULT), "UTF8");
					}
					if (!found && line.startsWith(pre)) {
						if (!line.equals(data)) {
							changed = true;
							line = data;
						}
						found = true;
					}
					writer.write(line + '\n');
				}
			} catch (Exception e) {
				// A failure part-way leaves a partial temporary file, so changed is reset and the
				// file is deleted in the finally block.
				changed = false;
				KoreanMemoUtils.showToast(getContext(),
					"Error: Cannot modify Dictionary in SD card!");
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException ignored) {}
				}
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						// If closing the writer fails, the temporary file may be incomplete, so it
						// is discarded rather than renamed.
						changed = false;
					}
				}
				if (changed) {
					file.delete();
					tmpfile.renameTo(file);
				} else {
					tmpfile.delete();
				}
			}
		}
	}
	//---------------------------------------------------------------------
	public void setAnswer(Map<String, String> entry, int score, String result) {
		if (entry == null) {
			return;
		}
		String idx = entry.get("ID");
		for (Map<String, String> item : mWordBook) {
			String str = item.get("ID");
			if (str != null && str.equals(idx)) {
				item.put("So", String.valueOf(score));
				entry.put("So", String.valueOf(score));
				if (result != null && result.length() != 0) {
					item.put("Da", result);
					entry.put("Da", result);
				} else {
					if (item.containsKey("Da")) {
						item.remove("Da");
					}
					if (entry.containsKey("Da")) {
						entry.remove("Da");
					}
				}
				mDirty = true;
				break;
			}
		}
	}
	//---------------------------------------------------------------------
	public void updateScore(Map<String, String> entry, int score, boolean bound) {
		if (entry == null) {
			return;
		}
		boolean neg = bound && score < 0;

		String idx = entry.get("ID");
		for (Map<String, String> item : mWordBook) {
			String str = item.get("ID");
			if (str != null && str.equals(idx)) {
				addScore(score);
				int value;
				if (item.containsKey("So")) {
					value = Integer.valueOf(item.get("So"));
					// The entry's previous negative state is taken off the error count here; a
					// negative score below adds it back.
					if (value < 0) {
						mErrorCount--;
					}
					value += score;

				} else {
					value = score;
					mTodayCount++;
				}
				if (neg && value > 0) {
					value = 0;
				}
				item.put("So", String.valueOf(value));
				entry.put("So", String.valueOf(value));
				updateDate();
				item.put("Da", mToday);
				entry.put("Da", mToday);

				if (score < 0) {
					mErrorCount++;
					// Any negative score sets "Ne"; it is removed only once the accumulated score
					// reaches mNegThreshold, so with the default 5 a score of 4 keeps it and 5
					// drops it.
					if (!item.containsKey("Ne")) {
						item.put("Ne", "1");
					}
				} else if (value >= mNegThreshold && item.containsKey("Ne")) {
					item.remove("Ne");
				}
				break;
			}
		}
	}
	//---------------------------------------------------------------------
	public void setDirty(boolean flag) {
		// true: marks changed and need to be saved; saveMarks() clears it
		mMarkChanged = flag;
	}
	//---------------------------------------------------------------------
	public boolean loadStream(InputStream input, String charset, String page) {
		try {
			mUserFilename = page;
			mStoragePath = null;
			resetPassFlags();
			mWriteCount = 0;
			new DictionaryParser(input, charset, false);
			loadRecords(page);
			return true;

		} catch (Exception e) {
			return false;
		}
	}
	//---------------------------------------------------------------------
	public boolean copyToSd(String path, String page) {
		String sddir = KoreanMemoUtils.getUserClassifyDirectory(true);
		if (sddir != null) {
			File file = new File(path);
			if (file.exists()) {
				try {
					File sdfile = new File(sddir, page);
					if (!sdfile.exists()) {
						sdfile.createNewFile();
						copyFile(file, sdfile);
						return true;
					}
				} catch (Exception ignored) {}
				return false;
			}
			return true;
		}
		return false;
	}
	//---------------------------------------------------------------------
	public boolean saveAll(List<Map<String, String>> wordbook, TaskCallback callback) {
		if (mUserFilename == null) {
			return false;
		}
		saveDictionary(wordbook, null, true, callback);
		return true;
	}
	//---------------------------------------------------------------------
	public boolean writeEntries(List<Map<String, String>> entries, File file) {
		if (file != null) {
			try {
				if (file.exists()) {
					FileWriter writer = new FileWriter(file, true);
					try {
					for (Map<String, String> entry : entries) {
						if (entry != null) {
							String manip = entry.get("Kr");
							if (entry.containsKey("USER")) {
								if (entry.containsKey("UsI")) {
									manip += "=" + entry.get("UsI");
								} else {
									manip += "=" + entry.get("Ch");
								}
							} else if (entry.containsKey("UsI")) {
								manip += "=" + entry.get("UsI");
							}
							writer.write("\n" + manip);
						}
					}
					} finally {
						writer.close();
					}
				} else {
					file.createNewFile();
					OutputStream output = new FileOutputStream(file);
					try {
					for (Map<String, String> entry : entries) {
						if (entry != null) {
							String manip = entry.get("Kr");
							if (entry.containsKey("USER")) {
								if (entry.containsKey("UsI")) {
									manip += "=" + entry.get("UsI");
								} else {
									manip += "=" + entry.get("Ch");
								}
							} else if (entry.containsKey("UsI")) {
								manip += "=" + entry.get("UsI");
							}
							manip += '\n';
							byte[] data = manip.getBytes();
							output.write(data);
						}
					}
					output.flush();
					} finally {
						output.close();
					}
				}
				return true;
			} catch (Exception ignored) {}
		}
		return false;
	}
	//---------------------------------------------------------------------
	public boolean addUserEntry(Map<String, String> entry, File file) {
		// found stays true when no entry has the same word. The entry is then added as a picked
		// USER entry with the next ID. A match instead copies a given UsI, and any differing given
		// mark, into the existing entry, which keeps its ID. Either way the given entry is
		// appended to the file.
		boolean found = true;
		// A missing "Kr" throws inside this try and is swallowed, so found stays true and the
		// entry is added as new.
		try {
			String idx = entry.get("Kr");
			for (Map<String, String> item : mWordBook) {
				if (item != null && idx.equals(item.get("Kr"))) {
					if (entry.containsKey("UsI"))
						item.put("UsI", entry.get("UsI"));
					if (entry.containsKey("Mk")) {
						String mark = item.get("Mk");
						if (mark == null || !mark.equals(entry.get("Mk"))) {
								item.put("Mk", entry.get("Mk"));
								setDirty(true);
						}
					}
					found = false;
					break;
				}
			}
		} catch (Exception ignored) {}
		if (found) {
			// The next ID is the list size plus one; a missing "Ch" is filled from "UsI".
			entry.put("ID", Integer.toString(mWordBook.size() + 1));
			if (!entry.containsKey("Ch")) {
				entry.put("Ch", entry.get("UsI"));
			}
			entry.put("Pk", "1");
			entry.put("USER", "1");
			if (entry.containsKey("Mk")) {
				setDirty(true);
			}
			mWordBook.add(entry);
		}
		List<Map<String, String>> items = new ArrayList<>();
		items.add(entry);
		return writeEntries(items, file);
	}
	//---------------------------------------------------------------------
	public boolean readTestScore(boolean gall, boolean more, int[] info) {
		try {
			String path = KoreanMemoUtils.getDataDirectory(false);
			if (path != null) {
				File file = new File(path, "test_score.bak");
				if (file.exists()) {
					if (gall) {
						InputStream input = new FileInputStream(file);
						try {
						ObjectInputStream reader = openRecordStream(input);
						info[0] = reader.readInt();
						info[1] = reader.readInt();
						if (more) {
							reader.readInt();
							reader.readInt();
							ArrayList<Integer> list = (ArrayList<Integer>) reader.readObject();
							info[2] = 0;
							for(int idx : list) {
								if (idx != 0) {
									info[2]++;
								}
							}
							info[3] = ((ArrayList<Integer>) reader.readObject()).size();
							Date last = new Date(file.lastModified());
							@SuppressLint("SimpleDateFormat") SimpleDateFormat format
								= new SimpleDateFormat("yyyyMMdd", Locale.US);
							info[4] = Integer.valueOf(format.format(last));
						}
						reader.close();
						} finally {
							input.close();
						}
					}
					return true;
				}
			}
		} catch (Exception ignored) {}
		return false;
	}
	//---------------------------------------------------------------------
	public int getProgress() {
		int target = mSpend1 / 3;
		if (target == mSpend2 / 7) {
			return target;
		}
		target = getScore();
		return target / 250;
	}
	//---------------------------------------------------------------------
	public void addSpend(int spend) {
		if (spend != 0) {
			mSpend1 += spend * 3;
			mSpend2 += spend * 7;
		}
	}
	//---------------------------------------------------------------------
	public void loadFileAsync(File file) {
		clearCurrent();
		new FileImporter(file).execute();
	}
	//---------------------------------------------------------------------
	public void loadAsset(String path) {
		if (path == null) {
			return;
		}
		if (mUserFilename != null && mUserFilename.equals(path)) {
			return;
		}
		mUserFilename = path;
		mStoragePath = null;
		try {
			resetPassFlags();
			mWriteCount = 0;
			InputStream input = mContext.getResources().getAssets().open(path);
			GZIPInputStream gzip = new GZIPInputStream(input);
			new DictionaryParser(gzip, null, false);
			input.close();

		} catch (Exception ignored) {}
	}
	//---------------------------------------------------------------------
	public void loadFromPath(String path, boolean filter) {
		if (path != null) {
			try {
				File file = new File(path);
				if (file.exists()) {
					InputStream input = new FileInputStream(file);
					new DictionaryParser(input, null, filter);
					input.close();
				}
			} catch (Exception ignored) {}
		}
	}
	//---------------------------------------------------------------------
	public void saveMarks(boolean bool) {
		try {
			if (mMarkChanged && mWordBook != null) {
				SparseIntArray marks = new SparseIntArray();
				for (Map<String, String> entry : mWordBook) {
					if (entry != null && entry.containsKey("Mk")) {
						int mark = entry.get("Mk").charAt(0) - '0';
						if (mark > 0) {
							marks.put(Integer.valueOf(entry.get("ID")), mark);
						}
					}
				}
				String dir = KoreanMemoUtils.getDataDirectory(true);
				if (dir != null) {
					File tmpfile = new File(dir, "marks15.tmp");
					tmpfile.createNewFile();
					OutputStream stream = new FileOutputStream(tmpfile);
					ObjectOutputStream writer = new ObjectOutputStream(stream);
					int count = marks.size();
					writer.writeInt(count);
					writer.flush();
					for (int i = 0; i < count; i++) {
						int key = marks.keyAt(i);
						writer.writeInt(key);
						writer.flush();
						writer.writeInt(marks.get(key));
						writer.flush();
					}
					writer.flush();
					writer.close();

					String mname;
					switch (KoreanMemoUtils.getLanguageIndex(mContext)) {
					case 1: {
						mname = "marks15_cn.rc";
						break;
					}
					case 2: {
						mname = "marks15.rc";
						break;
					}
					case 3: {
						mname = "marks15_jp.rc";
						break;
					}
					default: {
						mname = "marks15_en.rc";
						break;
					}
					}
					File file = new File(dir, mname);
					// The old file is kept as marks15.bak only when it is larger than 500 bytes,
					// so a small file does not overwrite an earlier, larger backup.
					if (file.exists() && file.length() > 500) {
						file.renameTo(new File(dir, "marks15.bak"));
					}
					tmpfile.renameTo(file);

					String status = Environment.getExternalStorageState();
					// With bool, and when external storage is mounted, a wordbook is current and
					// scores were loaded, ScoreSaver also writes the marks of USER entries into
					// the wordbook's record file.
					if (status.equals(Environment.MEDIA_MOUNTED) && bool) {
						if (mUserFilename != null && mScoreLoaded) {
							new ScoreSaver().execute();
						}
					}
					mMarkChanged = false;
				}
			}
		} catch (Exception e) {
			KoreanMemoUtils.showToast(getContext(),
				"Error: Cannot save marker record in SD card!");
		}
	}
	//---------------------------------------------------------------------
	public int getPending() {
		return getScore() / 250 - getProgress();
	}
	//---------------------------------------------------------------------
	public void pruneHistory(int days) {
		if (mHistory == null) {
			return;
		}
		ArrayList<Segment> history = new ArrayList<>(mHistory.size());
		if (days > 0) {
			for (Segment node : mHistory) {
				long diff = System.currentTimeMillis() - node.getTimestamp();
				if (TimeUnit.MILLISECONDS.toDays(diff) < days) {
					history.add(node);
				}
			}
		}
		mHistory = history;
	}
	//---------------------------------------------------------------------
	public void loadExternal(String page) {
		if (page == null) {
			return;
		}
		String path = KoreanMemoUtils.getUserClassifyDirectory(false);
		if (path != null) {
			loadFileAs(new File(path, page), page);
		}
	}
	//---------------------------------------------------------------------
	Context getContext() {
		return mContext;
	}
	//---------------------------------------------------------------------
	public void markPassed(int mark) {
		if (mWordBook == null) {
			return;
		}
		for (Map<String, String> item : mWordBook) {
			if (item.containsKey("Mk")) {
				int mk = item.get("Mk").charAt(0) - '0';
				if (mk <= 0 || mk != mark) {
					continue;
				}
				item.put("Pk", "1");
			}
		}
	}
	//---------------------------------------------------------------------
	public void loadRecords(String page) {
		ObjectInputStream reader = null;
		try {
			String path = KoreanMemoUtils.getUserClassifyDirectory(false);
			if (path == null) {
				return;
			}
			File file = new File(path, page + ".rc");
			if (!file.exists()) {
				return;
			}
			reader = openRecordStream(new FileInputStream(file));

			Map<String, Integer> scores = (HashMap<String, Integer>) reader.readObject();
			Set<String> working = (HashSet<String>) reader.readObject();
			for (Map<String, String> item : mWordBook) {
				if (item.containsKey("USER")) {
					String key = item.get("Kr");
					// An entry that already has "So" keeps it, so scores set during this run are
					// not replaced by the stored ones.
					if (!item.containsKey("So") && scores.containsKey(key)) {
						// value % 10000 is the score, |value| / 10000 the packed date (9 stands for the infinity mark)
						int value = scores.get(key);
						// Example of the packing done by ScoreSaver: score 5 with date "03/12" is
						// stored as 5 + 312 * 10000 = 3120005, and a score of -3 as -3 - 3120000 =
						// -3120003; here 3120005 % 10000 gives 5, and 312 gives "03/12".
						int score = value % 10000;
						item.put("So", String.valueOf(score));
						int years = Math.abs(value) / 10000;
						String date;
						if (years > 0) {
							if (years == 9) {
								date = "\u221e";
							} else {
								date = String.format(Locale.getDefault(), "%02d/%02d",
									years / 100, years % 100);
							}
							item.put("Da", date);
						}
					}
					if (!item.containsKey("Ne") && working.contains(key)) {
						item.put("Ne", "1");
					}
				}
			}
			Map<String, Integer> marks = (HashMap<String, Integer>) reader.readObject();
			for (Map<String, String> item : mWordBook) {
				if (item.containsKey("USER")) {
					String key = item.get("Kr");
					if (marks.containsKey(key)) {
						// The stored int mark becomes a single digit character: 3 gives "3".
						int mark = marks.get(key) + '0';
						item.put("Mk", String.valueOf((char) mark));
					}
				}
			}
			// The flag says whether a preference map follows; the "user_classify" preferences are
			// then cleared and replaced by it, and a value of any type other than the five handled
			// is left out.
			if (reader.readBoolean()) {
				SharedPreferences.Editor editor = mContext.getSharedPreferences(
					"user_classify", Context.MODE_PRIVATE).edit();
				editor.clear();
				Map<String, ?> sh = (Map<String, ?>) reader.readObject();
				for (Map.Entry<String, ?> entry : sh.entrySet()) {
					Object pref = entry.getValue();
					String key = entry.getKey();
					if (pref instanceof Boolean) {
						editor.putBoolean(key, (Boolean) pref);
					} else if (pref instanceof Float) {
						editor.putFloat(key, (Float) pref);
					} else if (pref instanceof Integer) {
						editor.putInt(key, (Integer) pref);
					} else if (pref instanceof Long) {
						editor.putLong(key, (Long) pref);
					} else if (pref instanceof String) {
						editor.putString(key, (String) pref);
					}
				}
				editor.apply();
			}
		} catch (Exception ignored) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignored) {}
			}
		}
	}
	//---------------------------------------------------------------------
	public boolean isTextFile(String path) {
		File file = new File(path);
		if (file.exists()) {
			try {
				InputStream is = new FileInputStream(file);
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF8"));
				int ch;
				boolean ctrl, invalid;
				do {
					ch = reader.read();
					ctrl = ch == -1 | ch == '\r' | ch == '\n' | ch == '\t';
					invalid = !Character.isISOControl(ch) | ctrl;
				} while (invalid && ch != -1);
				is.close();
				return invalid;
			} catch (Exception ignored) {}
		}
		return false;
	}
	//---------------------------------------------------------------------
	public String updateDate() {
		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat format = new SimpleDateFormat("MM/dd", Locale.US);
		mToday = format.format(new Date());
		return mToday;
	}
	public String mToday;
	//---------------------------------------------------------------------
	public void deleteFile(String page) {
		String dir = KoreanMemoUtils.getUserClassifyDirectory(true);
		if (dir != null) {
			File file = new File(dir, page);
			if (file.exists()) {
				file.delete();
				if (mUserFilename != null && mUserFilename.equals(page)) {
					mUserFilename = null;
				}
			}
			File file2 = new File(dir, page + ".rc");
			if (file2.exists()) {
				file2.delete();
			}
		}
	}
	//---------------------------------------------------------------------
	public List<Map<String, String>> getEntries() {
		return mWordBook;
	}
	//---------------------------------------------------------------------
	public void resetEntries() {
		if (mWordBook != null) {
			mWordBook.clear();
		}
		new DictionaryLoader();
		mScoreLoaded = false;
		loadScores();
	}
	//---------------------------------------------------------------------
	public int removeUserEntries() {
		Iterator<Map<String, String>> itr = mWordBook.iterator();
		while (itr.hasNext()) {
			Map<String, String> entry = itr.next();
			if (entry != null && entry.containsKey("USER")) {
				itr.remove();
			}
		}
		return mWordBook.size();
	}
	//---------------------------------------------------------------------
	public void sortEntries() {
		Collections.sort(mWordBook, WordBook::compareKeys);
	}
	//---------------------------------------------------------------------
	public void deleteDictionary() {
		try {
			String dir = KoreanMemoUtils.getDataDirectory(false);
			if (dir != null) {
				String name;
				switch (KoreanMemoUtils.getLanguageIndex(mContext)) {
				case 1: {
					name = "user_dictionary_cn.txt";
					break;
				}
				case 2: {
					name = "user_dictionary.txt";
					break;
				}
				case 3: {
					name = "user_dictionary_jp.txt";
					break;
				}
				default: {
					name = "user_dictionary_en.txt";
					break;
				}
				}
				File file = new File(dir, name);
				if (file.exists()) {
					if (file.delete()) {
						// reload the built-in dictionary and carry over marks and scores by key
						Map<String, Map<String, String>> merged = new HashMap<>();
						if (mWordBook != null) {
							for (Map<String, String> item : mWordBook) {
								// If two old entries share a word, the later one overwrites the
								// earlier in the map, so its values are carried over.
								merged.put(item.get("Kr"), item);
							}
							mWordBook.clear();
						}
						new DictionaryLoader();
						for (Map<String, String> item : mWordBook) {
							Map<String, String> preExisting = merged.get(item.get("Kr"));
							if (preExisting != null) {
								if (preExisting.containsKey("Mk")) {
									item.put("Mk", preExisting.get("Mk"));
								} else {
									item.remove("Mk");
								}
								if (preExisting.containsKey("So")) {
									item.put("So", preExisting.get("So"));
								} else {
									item.remove("So");
								}
								if (preExisting.containsKey("Da")) {
									item.put("Da", preExisting.get("Da"));
								} else {
									item.remove("Da");
								}
								if (preExisting.containsKey("Ne")) {
									item.put("Ne", preExisting.get("Ne"));
								} else {
									item.remove("Ne");
								}
							}
						}
						// mScoreLoaded is forced on so saveScores writes under the new IDs, and
						// the mark flag is forced on so saveMarks rewrites the marks without
						// starting ScoreSaver a second time.
						mScoreLoaded = true;
						saveScores();
						setDirty(true);
						saveMarks(false);
					}
				} else {
					resetEntries();
				}
			}
		} catch (Exception e) {
			KoreanMemoUtils.showToast(getContext(),
			"Error: Cannot delete Dictionary in SD card!");
		}
	}
	//---------------------------------------------------------------------
	public void saveDictionaryFile() {
		try {
			String dir = KoreanMemoUtils.getDataDirectory(true);
			if (dir != null) {
				String name;
				switch (KoreanMemoUtils.getLanguageIndex(mContext)) {
				case 1: {
					name = "user_dictionary_cn.txt";
					break;
				}
				case 2: {
					name = "user_dictionary.txt";
					break;
				}
				case 3: {
					name = "user_dictionary_jp.txt";
					break;
				}
				default: {
					name = "user_dictionary_en.txt";
					break;
				}
				}
				File file = new File(dir, name);
				file.createNewFile();
				OutputStream output = new FileOutputStream(file);
				try {
				sortEntries();
				if (mWordBook != null) {
					int base = 0;
					for (Iterator<Map<String, String>> itr = mWordBook.iterator();
						itr.hasNext();) {
						Map<String, String> item = itr.next();
						base++;
						item.put("ID", String.valueOf(base));
						item.remove("USER");
						String manip = item.get("Kr") + "=" + item.get("Ch") + '\n';
						byte[] data = manip.getBytes();
						output.write(data);
					}
				}
				output.flush();
				} finally {
					output.close();
				}
				mScoreLoaded = true;
				saveScores();
				setDirty(true);
				saveMarks(false);
			}
		} catch (Exception e) {
			KoreanMemoUtils.showToast(getContext(),
			"Error: Cannot save Dictionary in SD card!");
		}
	}
	//---------------------------------------------------------------------
	public boolean restoreBackup() {
		try {
			String path = KoreanMemoUtils.getDataDirectory(false);
			if (path != null) {
				File file = new File(path, "test_score.bak");
				if (file.exists()) {
					String page;
					switch (KoreanMemoUtils.getLanguageIndex(mContext)) {
					case 1: {
						page = "test_score_cn.rc";
						break;
					}
					case 2: {
						page = "test_score.rc";
						break;
					}
					case 3: {
						page = "test_score_jp.rc";
						break;
					}
					default: {
						page = "test_score_en.rc";
						break;
					}
					}
					File file2 = new File(path, page);
					if (file2.exists()) {
						file2.delete();
					}
					file.renameTo(new File(path, page));
					mScoreLoaded = false;
					// Zeroing the total and resetting the level lets loadScores take the backup's
					// total, since it raises the total only when the stored one is larger.
					setScore(0, true);
					loadScores();
					saveSettings();
					return true;
				}
			}
		} catch (Exception ignored) {}
		return false;
	}
	//---------------------------------------------------------------------
	public void loadScores() {
		if (mScoreLoaded) {
			return;
		}
		mScoreLoaded = true;
		// falls back to the internal score file when no score file on the SD card is found
		boolean loading = true;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String path = KoreanMemoUtils.getDataDirectory(false);
			if (path != null) {
				try {
					File file = new File(path, "test_history.rc");
					if (file.exists()) {
						InputStream input = new FileInputStream(file);
						// Only ints and longs are read from the history file, so no class is
						// resolved here.
						ObjectInputStream reader = new ObjectInputStream(input);
						int count = reader.readInt();
						mHistory = new ArrayList<>(count);
						for (int i = 0; i < count; i++) {
							mHistory.add(new Segment(reader.readLong(), reader.readInt(),
								reader.readInt(), reader.readInt(), reader.readInt()));
						}
						reader.close();
						input.close();
					}
				} catch (Exception ignored) {}

				File file = null;
				try {
					String page;
					switch (KoreanMemoUtils.getLanguageIndex(mContext)) {
					case 1: {
						page = "test_score_cn.rc";
						break;
					}
					case 2: {
						page = "test_score.rc";
						break;
					}
					case 3: {
						page = "test_score_jp.rc";
						break;
					}
					default: {
						page = "test_score_en.rc";
						break;
					}
					}
					// A missing language file falls back to the shared test_score.rc name.
					if (!new File(path, page).exists()) {
						page = "test_score.rc";
					}
					file = new File(path, page);
					if (!file.exists()) {
						file = null;
					}
				} catch (Exception e) {
					file = null;
				}
				// Once a score file exists on external storage, loading is cleared even if reading
				// it fails, so the internal file is then not read.
				if (file != null) {
					try {
						InputStream input = new FileInputStream(file);
						try {
						ObjectInputStream reader = openRecordStream(input);
						int max = reader.readInt();
						if (mHighScore < max) {
							mHighScore = max;
						}
						int total = reader.readInt();
						if (getScore() < total) {
							setScore(total, true);
						}
						// For example, a stored total of 2000000 is set back to 55 and the level
						// to 3.
						if (getScore() > 1000100 || mHighScore > 1000100) {
							setScore(55, true);
						}
						int spend1 = reader.readInt();
						int spend2 = reader.readInt();
						if (mSpend1 < spend1 || mSpend2 < spend2) {
							mSpend1 = spend1;
							mSpend2 = spend2;
						}
						ArrayList<Integer> scores = (ArrayList<Integer>) reader.readObject();
						ArrayList<Integer> marks = (ArrayList<Integer>) reader.readObject();
						for (Map<String, String> item : mWordBook) {
							String str = item.get("ID");
							if (str == null) {
								break;
							}
							Integer id = Integer.valueOf(str);
							if (id <= scores.size()) {
								int idx = scores.get(id - 1);
								int value = idx % 10000;
								int years = Math.abs(idx) / 10000;
								String date;
								if (years > 0) {
									if (years == 9) {
										date = "\u221e";
									} else {
										date = String.format(Locale.getDefault(), "%02d/%02d",
											years / 100, years % 100);
									}
									item.put("Da", date);
								}
								// An entry with a score of 0 and no date gets no "So", so it still
								// counts as answered for the first time in updateScore.
								if (value != 0 || years > 0) {
									mTodayCount++;
								}
								if (value < 0) {
									mErrorCount++;
								}
								if (value != 0 || years > 0) {
									item.put("So", String.valueOf(value));
								}
							}
							if (marks != null && marks.contains(id)) {
								item.put("Ne", "1");
							}
						}
						reader.close();
						} finally {
							input.close();
						}
					} catch (Exception ignored) {}
					loading = false;
				}
			}
		}
		// The internal file read here has the same layout and is decoded the same way as the
		// external one above.
		if (loading) {
			InputStream input = null;
			try {
				ObjectInputStream reader = null;
				if (getContext() != null) {
					input = getContext().openFileInput("test_score.rc");
					reader = openRecordStream(input);
				}
				if (reader != null) {
					int max = reader.readInt();
					if (mHighScore < max) {
						mHighScore = max;
					}
					int total = reader.readInt();
					if (getScore() < total) {
						setScore(total, true);
					}
					if (getScore() > 1000100 || mHighScore > 1000100) {
						setScore(55, true);
					}
					int spend1 = reader.readInt();
					int spend2 = reader.readInt();
					if (mSpend1 < spend1 || mSpend2 < spend2) {
						mSpend1 = spend1;
						mSpend2 = spend2;
					}
					ArrayList<Integer> scores = (ArrayList<Integer>) reader.readObject();
					ArrayList<Integer> marks = (ArrayList<Integer>) reader.readObject();
					for (Map<String, String> item : mWordBook) {
						String str = item.get("ID");
						if (str == null) {
							break;
						}
						Integer id = Integer.valueOf(str);
						if (id <= scores.size()) {
							int idx = scores.get(id - 1);
							int value = idx % 10000;
							int years = Math.abs(idx) / 10000;
							String date;
							if (years > 0) {
								if (years == 9) {
									date = "\u221e";
								} else {
									date = String.format(Locale.getDefault(), "%02d/%02d",
										years / 100, years % 100);
								}
								item.put("Da", date);
							}
							if (value != 0 || years > 0) {
								mTodayCount++;
							}
							if (value < 0) {
								mErrorCount++;
							}
							if (value != 0 || years > 0) {
								item.put("So", String.valueOf(value));
							}
						}
						if (marks != null && marks.contains(id)) {
							item.put("Ne", "1");
						}
					}
					reader.close();
				}
			} catch (Exception ignored) {
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException ignored) {}
				}
			}
		}
	}
	//---------------------------------------------------------------------
	public void flushIfDirty() {
		if (mDirty) {
			saveScores();
			mDirty = false;
		}
	}
	//---------------------------------------------------------------------
	public void markDirty() {
		mDirty = true;
	}
	//---------------------------------------------------------------------
	public ArrayList<Segment> getHistory() {
		return mHistory;
	}
	//---------------------------------------------------------------------
	public void clearNewMarks() {
		for (Map<String, String> entry : mWordBook) {
			if (entry != null && entry.containsKey("Ne")) {
				entry.remove("Ne");
			}
		}
	}
	//---------------------------------------------------------------------
	public void saveSettings() {
		if (getScore() > 60 && mContext != null) {
			try {
				SharedPreferences shared = mContext.getSharedPreferences("koreanmemo",
					Context.MODE_PRIVATE);
				if (shared != null) {
					SharedPreferences.Editor editor = shared.edit();
					editor.putInt("syncscore_total1", mScoreValue);
					editor.putInt("syncscore_total2", mScoreValue2);
					editor.putInt("syncscore_spend3", mSpend1);
					editor.putInt("syncscore_spend7", mSpend2);
					editor.apply();
				}
			} catch (Exception ignored) {}
		}
	}
	//---------------------------------------------------------------------
	public void saveScores() {
		if (mHistory == null || !mScoreLoaded) {
			return;
		}
		saveSettings();
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			new ScoreSaver().execute();
		} else {
			try {
				final ArrayList<Integer> working = new ArrayList<>();
				Integer[] fixed = new Integer[mWordBook.size()];
				Arrays.fill(fixed, 0);
				for (Map<String, String> item : mWordBook) {
					String str = item.get("ID");
					if (str == null) {
						break;
					}
					Integer id = Integer.valueOf(str);
					if (item.containsKey("So")) {
						// Scores are clamped to ±9999 so they stay below the 10000 unit that holds
						// the date.
						fixed[id - 1] = Integer.valueOf(item.get("So"));
						if (fixed[id - 1] >= 10000) {
							fixed[id - 1] = 9999;
						} else if (fixed[id - 1] <= -10000) {
							fixed[id - 1] = -9999;
						}
					}
					if (item.containsKey("Da")) {
						int months = 0;
						String date = item.get("Da");
						// Digits of "Da" are joined into one number, so "03/12" gives 312 and 12 +
						// 312 * 10000 = 3120012 is stored; "∞" gives 9, which loadRecords and
						// loadScores turn back into "∞".
						for (int i = 0; i < date.length(); i++) {
							int ch = date.charAt(i);
							if (ch >= '0' && ch <= '9') {
								months = months * 10 + (ch - '0');
							} else if (ch == '\u221e'){
								months = 9;
								break;
							}
						}
						if (months > 0) {
							// The date part takes the sign of the score; a score of 0 with a date
							// is stored negative, and the % 10000 on load still gives 0.
							if (fixed[id - 1] > 0) {
								fixed[id - 1] = fixed[id - 1] + months * 10000;
							} else {
								fixed[id - 1] = fixed[id - 1] - months * 10000;
							}
						}
					}
					if (item.containsKey("Ne")) {
						working.add(id);
					}
				}
				ArrayList<Integer> list = new ArrayList<>(Arrays.asList(fixed));
				ObjectOutputStream writer = new ObjectOutputStream(getContext()
					.openFileOutput("test_score.rc", Context.MODE_PRIVATE));
				writer.writeInt(mHighScore);
				writer.flush();
				writer.writeInt(getScore());
				writer.flush();
				writer.writeInt(mSpend1);
				writer.flush();
				writer.writeInt(mSpend2);
				writer.flush();
				writer.writeObject(list);
				writer.flush();
				writer.writeObject(working);
				writer.flush();
				writer.close();
				mDirty = false;
			} catch (Exception e) {
				KoreanMemoUtils.showToast(getContext(),
					"Error: Cannot save score record!");
			}
		}
	}
	//---------------------------------------------------------------------
	public String getCurrentKey() {
		return mUserFilename;
	}
	//---------------------------------------------------------------------
	public void clearCurrent() {
		mUserFilename = null;
		mStoragePath = null;
	}
	//---------------------------------------------------------------------
	public int getWriteCount() {
		return mWriteCount;
	}
	//---------------------------------------------------------------------
	public void resetPassFlags() {
		if (mWordBook == null) {
			return;
		}
		for (Map<String, String> entry : mWordBook) {
			if (entry.containsKey("Pk")) {
				entry.put("Pk", "0");
			}
			if (entry.containsKey("Lid")) {
				entry.remove("Lid");
			}
		}
	}
	//---------------------------------------------------------------------
	public int countPassed() {
		int pass = 0;
		if (mWordBook == null) {
			return 0;
		}
		try {
			for (Map<String, String> entry : mWordBook) {
				if (entry != null && entry.containsKey("Pk")
					&& entry.get("Pk").charAt(0) == '1') {
					pass++;
				}
			}
		} catch (Exception ignored) {}
		return pass;
	}
	//---------------------------------------------------------------------
	public class DictionaryLoader {
		/**
		 * ID to mark, or null when no mark file was read.
		 */
		private SparseIntArray marks = null;
		/**
		 * Last ID given out; it counts only lines that produced an entry.
		 */
		private int idx = 0;

		/**
		 * Reused line buffers, grown to the longest line seen, so the per-line char arrays are not
		 * allocated again for each line.
		 */
		private char[] lineChars = new char[5];
		private char[] tokenChars = new char[5];

		public DictionaryLoader() {
			try {
				String lang = KoreanMemoUtils.getDataDirectory(false);
				if (lang != null) {
					String mname;
					switch (KoreanMemoUtils.getLanguageIndex(mContext)) {
					case 1: {
						mname = "marks15_cn.rc";
						break;
					}
					case 2: {
						mname = "marks15.rc";
						break;
					}
					case 3: {
						mname = "marks15_jp.rc";
						break;
					}
					default: {
						mname = "marks15_en.rc";
						break;
					}
					}
					File file = new File(lang, mname);
					if (!file.exists()) {
						mname = "marks15.rc";
						file = new File(lang, mname);
					}
					InputStream is;
					ObjectInputStream is2;
					if (file.exists()) {
						is = new FileInputStream(file);
						is2 = new ObjectInputStream(is);
						int count = is2.readInt();
						marks = new SparseIntArray(count);
						for (int i = 0; i < count; i++) {
							marks.put(is2.readInt(), is2.readInt());
						}
						is2.close();
						is.close();
					} else {
						// older format: one set of IDs per mark 1 to 5
						file = new File(lang, "mark.rc");
						if (file.exists()) {
							is = new FileInputStream(file);
							is2 = openRecordStream(is);
							marks = new SparseIntArray();
							// The five sets are read in mark order, so an ID listed in several
							// sets ends with the highest mark.
							for (int mark=1; mark<6; mark++) {
								HashSet<Integer> id = (HashSet<Integer>) is2.readObject();
								for (int item : id) {
									marks.put(item, mark);
								}
							}
							is2.close();
							is.close();
						}
					}
				}
			} catch (Exception ignored) {}
			try {
				String dir = KoreanMemoUtils.getDataDirectory(false);
				if (dir != null) {
					String name;
					switch (KoreanMemoUtils.getLanguageIndex(mContext)) {
					case 1: {
						name = "user_dictionary_cn.txt";
						break;
					}
					case 2: {
						name = "user_dictionary.txt";
						break;
					}
					case 3: {
						name = "user_dictionary_jp.txt";
						break;
					}
					default: {
						name = "user_dictionary_en.txt";
						break;
					}
					}
					File file = new File(dir, name);
					if (file.exists()) {
						FileInputStream is = new FileInputStream(file);
						BufferedReader reader = new BufferedReader(
							new InputStreamReader(is, "UTF8"));
						readUserDict(reader);
						reader.close();
						mWordCount = mWordBook.size();
						return;
					}
				}
			} catch (Exception ignored) {}
			try {
				AssetManager am;
				String dict;
				switch (KoreanMemoUtils.getLanguageIndex(mContext)) {
				case 1: {
					am = mContext.getResources().getAssets();
					dict = "en_korean_cn.dz";
					break;
				}
				case 2: {
					am = mContext.getResources().getAssets();
					dict = "en_korean_tw.dz";
					break;
				}
				case 3: {
					am = mContext.getResources().getAssets();
					dict = "en_korean_jp.dz";
					break;
				}
				default: {
					am = mContext.getResources().getAssets();
					dict = "en_korean_en.dz";
					break;
				}
				}
				InputStream is = am.open(dict);
				GZIPInputStream gs = new GZIPInputStream(is);
				BufferedReader reader = new BufferedReader(new InputStreamReader(gs));
				readAsset(reader);
				reader.close();
				mWordCount = mWordBook.size();
			} catch (Exception ignored) {}
		}
		//-----------------------------------------------------------------
		protected void readAsset(BufferedReader reader) throws IOException {
			String line;
			while ((line = reader.readLine()) != null) {
				try {
					line = new String(Base64.decode(line, Base64.DEFAULT), "UTF8");
					line = line.trim();
					if (line.length() > 0) {
						parseAsset(line);
					}
				} catch(Exception ignored) {}
			}
		}
		//-----------------------------------------------------------------
		protected void parseAsset(String line) {
			int len = line.length();
			if (len > 0) {
				String key = null;
				String val = null;
				int pos = 0;
				if (lineChars.length < len) {
					lineChars = new char[len];
					tokenChars = new char[len];
				}
				line.getChars(0, len, lineChars, 0);
				for (int i = 0; i < len; i++) {
					char ch = lineChars[i];
					if (ch >= ' ') {
						if (ch == '=' || ch == '\uff1d') {
							key = new String(tokenChars, 0, pos);
							pos = 0;
						} else {
							if (ch != ' ' || pos != 0) {
								tokenChars[pos++] = ch;
							}
							if (i == len - 1) {
								if (key == null) {
									key = new String(tokenChars, 0, pos);

								} else {
									val = new String(tokenChars, 0, pos);
								}
							}
						}
					}
				}
				if (val != null) {
					Map<String, String> item = new HashMap<>(4);
					idx++;
					item.put("ID", String.valueOf(idx));
					item.put("Kr", key);
					item.put("Ch", val);
					if (marks != null) {
						// SparseIntArray returns 0 for an absent ID, which leaves the entry
						// unmarked.
						int mark = marks.get(idx);
						if (mark > 0) {
							mark += '0';
							item.put("Mk", String.valueOf((char) mark));
						}
					}
					mWordBook.add(item);
				}
			}
		}
		//-----------------------------------------------------------------
		protected void readUserDict(BufferedReader reader) throws IOException {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.length() > 0) {
					line = line.trim();
					parseAsset(line);
				}
			}
		}
		//-----------------------------------------------------------------
	}
	//---------------------------------------------------------------------
	protected class DictionaryParser {
		/**
		 * Word to first entry with that word, built from the list on the first line that needs it
		 * and extended with newly added entries.
		 */
		protected Map<String, Map<String, String>> index = null;
		/**
		 * ID to pick order for lines holding only a number; resolved after all lines are read.
		 */
		SparseIntArray idOrder = new SparseIntArray();
		/**
		 * When true, a differing meaning replaces "Ch"; when false, it is kept in "UsI".
		 */
		boolean useCh = false;

		char[] lineChars = new char[5];
		char[] tokenChars = new char[5];
		//-----------------------------------------------------------------
		public DictionaryParser(InputStream input, String encode, boolean useCh) {
			try {
				this.useCh = useCh;
				if (encode == null) {
					encode = "UTF8";
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(input, encode));
				readLines(reader);
				reader.close();
			} catch (Exception ignored) {}
			// The index is dropped so the next parser builds it again from the list as it is then.
			index = null;
		}
		//-----------------------------------------------------------------
		protected void readLines(BufferedReader reader) throws IOException {
			String line = reader.readLine();
			if (line == null) {
				return;
			}
			if (line.length() > 0) {
				// Only the first line can carry the byte order mark.
				if (line.charAt(0) == '\ufeff') {	// skip the byte order mark
					line = line.substring(1);
				}
				parseLine(line);
			}
			while ((line = reader.readLine()) != null) {
				parseLine(line);
			}
			// lines holding only a number select the entry with that ID
			if (idOrder.size() > 0) {
				for (Map<String, String> entry : mWordBook) {
					String str = entry.get("ID");
					if (str != null) {
						Integer id = Integer.valueOf(str);
						// Absent IDs return 0, hence the check. Orders share the counter with word
						// lines: lines "12", "cat=x" and "5" give ID 12 order 1, "cat" order 2 and
						// ID 5 order 3.
						Integer order = idOrder.get(id);
						if (order > 0) {
							entry.put("Pk", "1");
							entry.put("Lid", order.toString());
						}
					}
				}
			}
		}
		//-----------------------------------------------------------------
		protected void parseLine(String line) {
			String key = null;
			String val = null;
			int pos = 0;
			int len = line.length();
			if (len <= 0) {
				return;
			}
			if (lineChars.length < len) {
				lineChars = new char[len];
				tokenChars = new char[len];
			}
			line.getChars(0, len, lineChars, 0);
			for (int i = 0; i < len; i++) {
				char ch = lineChars[i];
				if (ch >= ' ') {
					if (ch != '=' && ch != '\uff1d') {
						if (ch != ' ' || pos != 0) {
							tokenChars[pos++] = ch;
						}
						if (i == len - 1) {
							if (key == null) {
								key = new String(tokenChars, 0, pos);

							} else {
								val = new String(tokenChars, 0, pos);
							}
						}
					} else {
						key = new String(tokenChars, 0, pos);
						pos = 0;
					}
				}
			}
			// A line without '=' that parses whole as an int, such as "42", selects an entry by ID
			// instead of by word.
			if (val == null) {
				try {
					int id = Integer.valueOf(line);
					mWriteCount++;
					idOrder.put(id, mWriteCount);
					return;

				} catch (NumberFormatException ignored) {}
			}
			if (index == null) {
				index = new LinkedHashMap<>();
				for (Map<String, String> entry : mWordBook) {
					String val2 = entry.get("Kr");
					if (!index.containsKey(val2)) {
						index.put(val2, entry);
					}
				}
			}
			if (key != null && key.length() > 0) {
				Map<String, String> entry = null;
				if (index.containsKey(key)) {
					entry = index.get(key);
				}
				if (entry != null) {
					// An entry picked earlier in the same file keeps its first "Lid", so a
					// repeated line does not move it.
					if (!entry.containsKey("Pk") || entry.get("Pk").charAt(0) != '1') {
						entry.put("Pk", "1");
						entry.put("Lid", String.valueOf(++mWriteCount));
					} else if (!entry.containsKey("Lid")) {
						entry.put("Lid", String.valueOf(++mWriteCount));
					}
					if (val != null && val.length() > 0) {
						if (!val.equals(entry.get("Ch"))) {
							if (useCh) {
								entry.put("Ch", val);
							} else {
								entry.put("UsI", val);
							}
						} else {
							entry.remove("UsI");
						}
					} else {
						entry.remove("UsI");
					}
					return;

				} else if (val != null) {
					entry = new HashMap<>(6);
					// The new ID is the list size plus one, so it follows the last entry of a list
					// numbered from 1.
					entry.put("ID", Integer.toString(mWordBook.size() + 1));
					entry.put("Kr", key);
					entry.put("Ch", val);
					entry.put("Pk", "1");
					entry.put("Lid", String.valueOf(++mWriteCount));
					entry.put("USER", "1");
					mWordBook.add(entry);
					index.put(key, entry);
				}
			}
		}
		//-----------------------------------------------------------------
	}
	//---------------------------------------------------------------------
	class WordbookWriter extends AsyncTask<Void, Integer, Void> {
		private List<Map<String, String>> mEntries = null;
		private String mPath = null;
		TaskCallback mCallback;
		private boolean mFailed = false;
		//-----------------------------------------------------------------
		public WordbookWriter(List<Map<String, String>> list, String path, TaskCallback callback) {
			mEntries = list;
			mPath = path;
			mCallback = callback;
		}
		//-----------------------------------------------------------------
		@Override
		protected Void doInBackground(Void... nothing) {
			try {
				File file = new File(mPath);
				file.createNewFile();
				OutputStream output = new FileOutputStream(file);
				try {
				if (mEntries != null) {
					mWriteCount = 0;
					for (Map<String, String> entry : mEntries) {
						if (entry != null && entry.containsKey("Pk")
							&& entry.get("Pk").charAt(0) == '1') {
							String manip = entry.get("Kr");
							if (entry.containsKey("USER")) {
								if (entry.containsKey("UsI")) {
									manip += "=" + entry.get("UsI");
								} else {
									manip += "=" + entry.get("Ch");
								}
							} else if (entry.containsKey("UsI")) {
								manip += "=" + entry.get("UsI");
							}
							byte[] data = manip.getBytes();
							output.write(data);
							output.write("\n".getBytes());
							mWriteCount++;
						}
					}
				} else if (mWordBook != null) {
					mWriteCount = 0;
					for (Map<String, String> entry : mWordBook) {
						if (entry.containsKey("Pk")
							&& entry.get("Pk").charAt(0) == '1') {
							String manip = entry.get("Kr");
							if (entry.containsKey("USER")) {
								if (entry.containsKey("UsI")) {
									manip += "=" + entry.get("UsI");
								} else {
									manip += "=" + entry.get("Ch");
								}
							} else if (entry.containsKey("UsI")) {
								manip += "=" + entry.get("UsI");
							}
							byte[] data = manip.getBytes();
							output.write(data);
							output.write("\n".getBytes());
							mWriteCount++;
						}
					}
				}
				output.flush();
				} finally {
					output.close();
				}
			} catch (Exception e) {
				mFailed = true;
			}
			return null;
		}
		//-----------------------------------------------------------------
		@Override
		protected void onPostExecute(Void ov) {
			super.onPostExecute(ov);
			if (mFailed) {
				KoreanMemoUtils.showToast(getContext(),
					"Error: Cannot save Wordbook in SD card!");
			}
			if (mCallback != null) {
				mCallback.onTaskCompleted();
			}
		}
		//-----------------------------------------------------------------
	}
	//---------------------------------------------------------------------
	class ScoreSaver extends AsyncTask<Void, Integer, Void> {
		//---------------------------------------------------------------------
		private void showSaveError() {
			KoreanMemoUtils.showToast(getContext(),
				"Error: Cannot save score record in SD card!");
		}
		//---------------------------------------------------------------------
		private void showPermissionError() {
			KoreanMemoUtils.showToast(getContext(),
				"Error: No permission to save record in SD card!");
		}
		//---------------------------------------------------------------------
		private List<Map<String, String>> mSnapshot = null;
		private List<Segment> mHistorySnapshot = null;
		//---------------------------------------------------------------------
		@Override
		protected void onPreExecute() {
			// Copies the entries and history on the calling thread, so the background work
			// reads a stable state.
			super.onPreExecute();
			// Cleared with the copy, so changes made after it set the flag again and are
			// written by the next save.
			mDirty = false;
			if (mWordBook != null) {
				mSnapshot = new ArrayList<>(mWordBook.size());
				for (Map<String, String> item : mWordBook) {
					mSnapshot.add(item != null ? new HashMap<>(item) : null);
				}
			}
			if (mHistory != null) {
				mHistorySnapshot = new ArrayList<>(mHistory);
			}
		}
		//---------------------------------------------------------------------
		@Override
		protected Void doInBackground(Void... nothing) {
			Map<String, Integer> scores;
			Map<String, Integer> marks;
			Set<String> working;
			File classifyFile;
			SharedPreferences sh;
			try {
				String path = KoreanMemoUtils.getDataDirectory(true);
				if (path == null) {
					((Activity)getContext()).runOnUiThread(ScoreSaver.this::showPermissionError);
					return null;
				}
				boolean hasUserFile = mUserFilename != null;
				scores = new HashMap<>();
				marks = new HashMap<>();
				working = new HashSet<>();
				final ArrayList<Integer> workingIds = new ArrayList<>();
				Integer[] fixed = new Integer[mSnapshot.size()];
				Arrays.fill(fixed, 0);
				// Stops at the first entry without an ID, as loadScores does when reading.
				for (Map<String, String> item : mSnapshot) {
					String str = item.get("ID");
					if (str == null) {
						break;
					}
					Integer id = Integer.valueOf(str);
					if (item.containsKey("USER")) {
						// user entries are kept per wordbook file, keyed by word
						if (hasUserFile && item.containsKey("Pk")
							&& item.get("Pk").charAt(0) == '1') {
							String key = item.get("Kr");
							int value = 0;
							if (item.containsKey("So")) {
								value = Integer.valueOf(item.get("So"));
								if (value >= 10000) {
									value = 9999;
								} else if (value <= -10000) {
									value = -9999;
								}
							}
							if (item.containsKey("Da")) {
								int months = 0;
								String date = item.get("Da");
								for (int i = 0; i < date.length(); i++) {
									int ch = date.charAt(i);
									if (ch >= '0' && ch <= '9') {
										months = months * 10 + (ch - '0');
									} else if (ch == '\u221e') {
										months = 9;
										break;
									}
								}
								if (months > 0) {
									if (value > 0) {
										value = value + months * 10000;
									} else {
										value = value - months * 10000;
									}
								}
							}
							// A plain 0 is not stored, so loadRecords leaves such an entry without
							// "So".
							if (value != 0) {
								scores.put(key, value);
							}
							if (item.containsKey("Ne")) {
								working.add(key);
							}
							if (item.containsKey("Mk")
								&& item.get("Mk").charAt(0) != '0') {
								marks.put(key, item.get("Mk").charAt(0) - '0');
							}
						}
						continue;
					}
					if (item.containsKey("So")) {
						fixed[id - 1] = Integer.valueOf(item.get("So"));
						if (fixed[id - 1] >= 10000) {
							fixed[id - 1] = 9999;
						} else if (fixed[id - 1] <= -10000) {
							fixed[id - 1] = -9999;
						}
					}
					if (item.containsKey("Da")) {
						int months = 0;
						String date = item.get("Da");
						for (int i = 0; i < date.length(); i++) {
							int ch = date.charAt(i);
							if (ch >= '0' && ch <= '9') {
								months = months * 10 + (ch - '0');
							} else if (ch == '\u221e') {
								months = 9;
								break;
							}
						}
						if (months > 0) {
							if (fixed[id - 1] > 0) {
								fixed[id - 1] = fixed[id - 1] + months * 10000;
							} else {
								fixed[id - 1] = fixed[id - 1] - months * 10000;
							}
						}
					}
					if (item.containsKey("Ne")) {
						workingIds.add(id);
					}
				}
				ArrayList<Integer> list = new ArrayList<>(Arrays.asList(fixed));
				File tmpfile = new File(path, "test_score.tmp");
				tmpfile.createNewFile();
				OutputStream output = new FileOutputStream(tmpfile);
				ObjectOutputStream writer = new ObjectOutputStream(output);
				writer.writeInt(mHighScore);
				writer.flush();
				writer.writeInt(getScore());
				writer.flush();
				writer.writeInt(mSpend1);
				writer.flush();
				writer.writeInt(mSpend2);
				writer.flush();
				writer.writeObject(list);
				writer.flush();
				writer.writeObject(workingIds);
				writer.flush();
				writer.close();
				output.close();

				String page;
				switch (KoreanMemoUtils.getLanguageIndex(mContext)) {
				case 1: {
					page = "test_score_cn.rc";
					break;
				}
				case 2: {
					page = "test_score.rc";
					break;
				}
				case 3: {
					page = "test_score_jp.rc";
					break;
				}
				default: {
					page = "test_score_en.rc";
					break;
				}
				}
				// Before the new file replaces the old one: with a total above 500 the old file
				// becomes test_score.bak when the last backup's total is below 1000 or the total
				// has grown by more than 200 since, so with a last backup of 1500 a total of 1650
				// skips the backup and 1750 makes one. With a total of 500 or less, a new file
				// smaller than the old one moves the old one to the cache directory under a name
				// with its modification date.
				File file = new File(path, page);
				if (file.exists()) {
					if (getScore() > 500) {
						if (mLastRecord == 0) {
							int[] info = new int[]{0, 0, 0, 0, 0};
							if (WordBook.getInstance().readTestScore(true, false, info)) {
								mLastRecord = info[1];
							}
						}
						if (mLastRecord < 1000 || getScore() - mLastRecord > 200) {
							file.renameTo(new File(path, "test_score.bak"));
							mLastRecord = getScore();
						}
					} else if (tmpfile.length() < file.length()) {
						String date = "test_score" +
							new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
								.format(file.lastModified()) + ".rc";
						file.renameTo(new File(
							KoreanMemoUtils.getCacheDirectory(mContext), date));
					}
				}
				tmpfile.renameTo(file);

				// Written in place without a temporary file, as one long and four ints per record,
				// the layout loadScores reads.
				File historyFile = new File(path, "test_history.rc");
				if (!historyFile.exists()) {
					historyFile.createNewFile();
				}
				OutputStream historyOutput = new FileOutputStream(historyFile);
				ObjectOutputStream historyWriter = new ObjectOutputStream(historyOutput);
				historyWriter.writeInt(mHistorySnapshot.size());
				historyWriter.flush();
				for (Segment node : mHistorySnapshot) {
					historyWriter.writeLong(node.getTimestamp());
					historyWriter.flush();
					historyWriter.writeInt(node.getStart());
					historyWriter.flush();
					historyWriter.writeInt(node.getLength());
					historyWriter.flush();
					historyWriter.writeInt(node.getEnd());
					historyWriter.flush();
					historyWriter.writeInt(node.getOffset());
					historyWriter.flush();
				}
				historyWriter.flush();
				historyWriter.close();
				historyOutput.close();

				String classifyDir;
				// Without a current wordbook or classify directory, only the score and history
				// files are written.
				if (!hasUserFile
					|| (classifyDir = KoreanMemoUtils.getUserClassifyDirectory(false)) == null) {
					return null;
				}
				classifyFile = new File(classifyDir, mUserFilename + ".rc");
				// A record file over 400 bytes is kept as ".bak" before being rewritten.
				if (classifyFile.exists() && classifyFile.length() > 400) {
					classifyFile.renameTo(new File(classifyDir, mUserFilename + ".bak"));
				}
				sh = mContext.getSharedPreferences("user_classify", Context.MODE_PRIVATE);
				if (scores.size() <= 0 && working.size() <= 0
					&& marks.size() <= 0 && sh == null) {
					if (classifyFile.exists()) {
						classifyFile.delete();
					}
					return null;
				}
				if (!classifyFile.exists()) {
					classifyFile.createNewFile();
				}
			} catch (Exception e) {
				((Activity)getContext()).runOnUiThread(ScoreSaver.this::showSaveError);
				return null;
			}
			ObjectOutputStream out = null;
			try {
				// Layout read back by loadRecords: score map, "Ne" word set, mark map, then a flag
				// and, when true, all "user_classify" preferences.
				out = new ObjectOutputStream(new FileOutputStream(classifyFile));
				out.writeObject(scores);
				out.flush();
				out.writeObject(working);
				out.flush();
				out.writeObject(marks);
				out.flush();
				if (sh != null) {
					out.writeBoolean(true);
					out.flush();
					out.writeObject(sh.getAll());
				} else {
					out.writeBoolean(false);
				}
				out.flush();
			} catch (Exception ignored) {
			} finally {
				try {
					if (out != null) {
						out.flush();
						out.close();
					}
				} catch (IOException ignored) {}
			}
			return null;
		}
		//-----------------------------------------------------------------
	}
	//---------------------------------------------------------------------
	public interface TaskCallback {
		void onTaskCompleted();
	}
	/**
	 * Builds the dictionary off the main thread, then calls the callback in onPostExecute; in init
	 * that callback loads scores on the main thread.
	 */
	public class PreloadTask extends AsyncTask<Void, Integer, Void> {
	//---------------------------------------------------------------------
		TaskCallback mCallback = null;
		public PreloadTask(TaskCallback callback) {
			mCallback = callback;
		}
		@Override
		protected Void doInBackground(Void... nothing) {
			try {
				new DictionaryLoader();
			} catch (Exception ignored) {}
			return null;
		}
		@Override
		protected void onPostExecute(Void ov) {
			super.onPostExecute(ov);
			if (mCallback != null) {
				mCallback.onTaskCompleted();
			}
		}
	}
	//---------------------------------------------------------------------
	private class FileImporter extends AsyncTask<Void, Integer, Void> {
		File mFile;
		String mName;
		public FileImporter(File file) {
			mFile = file;
			// The extension is stripped as in loadFile: "unit.v2.txt" gives "unit.v2".
			mName = mFile.getName();
			int pos = mName.lastIndexOf('.');
			if (pos != -1) {
				mName = mName.substring(0, pos);
			}
		}
		@Override
		protected Void doInBackground(Void... nothing) {
			// As in loadFileAs, the file becomes the current wordbook with only its own picks.
			mUserFilename = mName;
			mStoragePath = mFile.getAbsolutePath();
			try {
				resetPassFlags();
				mWriteCount = 0;
				InputStream input = new FileInputStream(mFile);
				new DictionaryParser(input, null, false);
				input.close();
				loadRecords(mName);
			} catch (Exception ignored) {}
			return null;
		}
	}
	//---------------------------------------------------------------------
}
//-------------------------------------------------------------------------
