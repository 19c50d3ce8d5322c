/*
 * Keeps one shared study session for a vocabulary quiz. It picks a candidate word list from the
 * WordBook entries by mode or by learning-plan objective, runs each entry through a shared
 * star-mask, score, day and notes-file test, sorts the list, and turns it into a shuffled study
 * list that callers step through. Entries are string maps keyed by short codes such as "Kr" (word
 * text), "Ch" (display text), "Mk" (mark digit), "So" (integer score) and "Da" (a month/day date
 * or '∞'). Call loadFilterSettings before any selection so dayOffset is current, and set
 * levelType, number, rangeSpec and filterMask before selectByMode. currentList feeds startSession,
 * buildShuffledList and rebuildStudyList, studyList feeds nextStudyItem and getStudyItem, and
 * bookmarks feed buildExportText.
 */
package com.belrenex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.belnovio.KoreanMemoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * getInstance hands out one shared object, so every caller reads and changes the same selection,
 * filter settings and study progress.
 */
public class VocabSession {

    private static VocabSession instance;

    public enum ListMode {
        /**
         * Each value picks one branch of selectByMode except eLearnPlan, which has no branch there
         * and leaves currentList null; plan lists come from selectByPlan instead.
         */
        eLearnPlan, eAny, eLevel, eMinusScoreWord, eWrongRec, eNumber, eMarkOnly, eReviewWord, eUserClassify
    }

    // Settings
    private char levelType;           // 'C','V','P','R','A','1','2','3','4'
    /**
     * Read only when levelType is 'P', in selectReview. The text is split at the first '~' and
     * both halves are compared as strings.
     */
    private String rangeSpec;         // "from~to" for level type 'P'
    /**
     * In restoreFromPreferences, -5 stops after the optional external load and 0 means the plan
     * step is computed from elapsed days. Otherwise the meaning depends on the mode that reads it.
     */
    private int number;               // word length, packed review range, classify type or plan step
    /**
     * A value equal to allBitsMask() switches the star test in addIfMatches off.
     */
    private int filterMask;           // star bit-mask

    public boolean enabled = true;

    // Selection state
    public boolean hasRejected = false;
    /**
     * May be the WordBook's own entry list (eAny, user classify type 2) or a subList view of a
     * sorted list, so sorting it in place reorders whatever list backs it.
     */
    private List<Map<String, String>> currentList = null;

    // Date arithmetic
    private int[] cumulativeDays = new int[]{0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365};
    /**
     * Day of the year, taken from WordBook.updateDate(). For "3/5" it is cumulativeDays[2] + 5 =
     * 59 + 5 = 64.
     */
    private int dayOffset = 0;   // days since start of year

    // Day filter
    public boolean filterDayOn = false;
    /**
     * Minimum number of days since an entry's "Da" date for it to pass the day filter in
     * addIfMatches.
     */
    public int filterDay = 3;
    /**
     * When true, the day test is inverted, so only entries seen within filterDay days pass.
     */
    public boolean filterDayWithin = false;

    // Score range filter
    public boolean filterRangeOn = false;
    /**
     * 0 to 4 compare the score with filterMax only (==, <, >, <=, >=). 5 tests
     * filterMin..filterMax inclusive. Any other value leaves the entry passing.
     */
    public int filterOperator = 5;
    public int filterMin = -5;
    public int filterMax = 50;

    // Notes book filter
    public boolean filterNotesBookOn = false;

    /**
     * Set by markRebuild and cleared by rebuildStudyList, so each request rebuilds the list once.
     */
    private boolean needsRebuild = false;
    private List<Map<String, String>> studyList = null;
    /**
     * Position of the next entry that nextStudyItem returns.
     */
    private int studyIndex = 0;
    public int answerCount = 0;
    public int skipCount = 0;
    public int wrongCount = 0;
    public int extraCount = 0;

    // Timer
    private long startTime = 0;
    private long lastTime = 0;

    // Display
    public boolean showUsi = false;

    // Memo
    private ArrayList<Map<String, String>> bookmarks = null;

    // -------------------------------------------------------------------------
    // Singleton
    // -------------------------------------------------------------------------

    public static VocabSession getInstance() {
        // Created on first use. Later calls return the same object, so the session state lasts as
        // long as the class stays loaded.
        if (instance == null) {
            instance = new VocabSession();
        }
        return instance;
    }

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    /**
     * Build the export string for the current bookmarks.
     *
     * @param isLearnMode  true: stripped word and display meaning truncated to 8 chars (when "Ch" is present);
     *                     false: raw word and "Ch" meaning (when "USER" is present)
     * @return the formatted string, or null if bookmarks is null/empty
     */
    public String buildExportText(boolean isLearnMode) {
        // Returns null rather than an empty string when nothing is bookmarked.
        if (bookmarks == null || bookmarks.size() == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Any exception while formatting is swallowed, and whatever text was built up to that
        // point is returned.
        try {
            for (Map<String, String> entry : bookmarks) {
                if (entry != null) {
                    // Learn mode writes the word with tags stripped and, only if "Ch" exists, "="
                    // plus the display text cut to 8 characters. The display text may come from
                    // "UsI" even though "Ch" gates it.
                    if (isLearnMode) {
                        sb.append(KoreanMemoUtils.stripTags(entry.get("Kr")));
                        if (entry.containsKey("Ch")) {
                            sb.append('=');
                            String full = getDisplayText(entry);
                            sb.append(KoreanMemoUtils.truncateText(full, 8));
                        }
                    } else {
                        // Other mode writes the raw word and appends "=" plus "Ch" only when the
                        // entry has a "USER" key.
                        sb.append(entry.get("Kr"));
                        if (entry.containsKey("USER")) {
                            sb.append('=');
                            sb.append(entry.get("Ch"));
                        }
                    }
                    sb.append('\n');
                }
            }
        } catch (Exception ignored) {
        }
        return sb.toString();
    }

    public void setLevelType(char type) {
        this.levelType = type;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setLastTime(long time) {
        this.lastTime = time;
    }

    /**
     * Restore study state from saved preferences. Builds currentList from saved settings.
     * Leaves currentList null when number is -5.
     */
    public void restoreFromPreferences(Activity activity) {
        // Cleared first, so every early return below leaves no list from an earlier call.
        currentList = null;

        SharedPreferences prefs = KoreanMemoUtils.getPreferences(activity);
        if (prefs == null) return;

        // Objective -1 loads an external word book from the saved path before selecting. A missing
        // path ends the restore with no list.
        int objective = prefs.getInt("m_nLearningObjectSelect", 0);

        if (objective == -1) {
            String path = prefs.getString("m_sUserClassifyObjective", null);
            if (path == null) return;
            WordBook.getInstance().loadExternal(path);
        }

        if (number == -5) return;

        // select list first
        currentList = selectByPlan(objective);

        if (currentList == null || currentList.size() == 0) return;

        // Stored value 0 means ascending. The list is sorted before slicing so that each plan step
        // takes a stable window of the ordered words.
        int ascDesc = prefs.getInt("m_nLearningAscendDescend", 0);
        boolean curAscending = ascDesc == 0;
        int sorting = prefs.getInt("m_nLearningSorting", 0);

        // sort list first
        sortCurrent(curAscending, sorting);

        // words keeps the full sorted list, because currentList is replaced below by one slice of
        // it.
        List<Map<String, String>> words = currentList;
        int curTime = number;
        // A nonzero number is used directly as the step. For 0, the step is the whole days since
        // m_beginningDate divided by the unit length (1, 7 or 30 days) plus one. For example, 20
        // days with unit 1 gives 20 / 7 = 2, so step 3.
        if (curTime == 0) {
            int unit = prefs.getInt("m_nLearningUnit", 0);
            int posting = 1;
            if (unit == 2) posting = 30;
            else if (unit == 1) posting = 7;

            long beginningDate = prefs.getLong("m_beginningDate", 0L);
            if (beginningDate == 0L) return;
            long timePassed = System.currentTimeMillis() - beginningDate;
            curTime = (int) (timePassed / (24 * 60 * 60 * 1000));
            curTime /= posting;
            curTime++;
        }
        // Clamps the step when the clock is earlier than the beginning date, or when number is
        // negative.
        if (curTime < 1) curTime = 1;

        int quality = prefs.getInt("m_nLearningQuality", 5);
        int cType = prefs.getInt("m_nLearningCType", 0);

        // Each step takes quality words. Step 3 with quality 5 gives 10..15, which is clipped to
        // 10..12 for a 12-word list. A 10-word list gives from >= size, so there is no list.
        int from = (curTime - 1) * quality;
        int to = from + quality;
        if (to > words.size()) to = words.size();
        if (from >= words.size() || from < 0 || to == 0) {
            currentList = null;
            return;
        }

        // cType 0 takes a contiguous subList view of words. Any other value shuffles an index
        // permutation seeded with the list size, so the same size gives the same order and
        // successive steps take disjoint slices of it.
        if (cType == 0) {
            currentList = words.subList(from, to);
        } else {
            int quizSize = words.size();
            List<Integer> randomDic = new ArrayList<>(quizSize);
            for (int i = 0; i < quizSize; i++) {
                randomDic.add(i);
            }
            long seed = quizSize;
            Collections.shuffle(randomDic, new Random(seed));
            currentList = new ArrayList<>();
            for (int i = from; i < to; i++) {
                currentList.add(words.get(randomDic.get(i)));
            }
        }
    }

    /**
     * Load word filter settings from preferences and compute dayOffset.
     *
     * @param segment SharedPreferences segment name, or null for the default preferences
     */
    public void loadFilterSettings(Context context, String segment) {
        // A null segment uses the default preferences from KoreanMemoUtils. Otherwise a named
        // private preferences file is used.
        SharedPreferences prefs;
        if (segment != null) {
            prefs = context.getSharedPreferences(segment, Context.MODE_PRIVATE);
        } else {
            prefs = KoreanMemoUtils.getPreferences(context);
        }
        filterDayOn       = prefs.getBoolean("filter_word_day_on",  false);
        filterDay         = prefs.getInt("filter_word_day", 3);
        filterDayWithin   = prefs.getBoolean("filter_day_within",   false);
        filterRangeOn     = prefs.getBoolean("filter_word_range_on", false);
        filterOperator    = prefs.getInt("filter_word_operator", 5);
        filterMin         = prefs.getInt("filter_word_min", -5);
        filterMax         = prefs.getInt("filter_word_max", 50);
        filterNotesBookOn = prefs.getBoolean("filter_notes_book_on", false);

        // Digits build a number, and a '/' turns the month just read into the days before that
        // month. For "3/5": '3' then '/' gives 59, then '5' is added to give 64. The month must be
        // 1 to 12 for the table lookup.
        String date = WordBook.getInstance().updateDate();
        int index = 0;
        dayOffset = 0;
        for (int i = 0; i < date.length(); i++) {
            char c = date.charAt(i);
            if (c >= '0' && c <= '9') {
                index = index * 10 + (c - '0');
            } else if (c == '/') {
                dayOffset = cumulativeDays[index - 1];
                index = 0;
            }
        }
        dayOffset += index;
    }

    /**
     * Select words from the dictionary based on the given mode.
     * Sets {@code currentList} and {@code hasRejected}.
     */
    public void selectByMode(ListMode mode) {
        // Both are reset so that the default branch leaves no list. hasRejected is set again only
        // by addIfMatches during this selection.
        currentList = null;
        hasRejected = false;

        List<Map<String, String>> result = null;
        switch (mode) {
            case eAny:
                // Returns the WordBook list itself with no filtering, so hasRejected stays false.
                result = WordBook.getInstance().getEntries();
                break;
            case eLevel:
                result = loadLevel(levelType, filterMask);
                break;
            case eMinusScoreWord:
                // Negative-score and wrong-record modes add entries directly and skip the mask and
                // the other filters.
                result = selectNegativeScore();
                break;
            case eWrongRec:
                result = selectWrongRecords();
                break;
            case eNumber:
                result = selectByLength(number, filterMask);
                break;
            case eMarkOnly:
                result = selectMarked(filterMask);
                break;
            case eReviewWord:
                result = selectReview(number, filterMask);
                break;
            case eUserClassify:
                result = selectUserClassify(number, filterMask);
                break;
            default:
                return;
        }
        currentList = result;
    }

    public void setRangeSpec(String path) {
        this.rangeSpec = path;
    }

    /**
     * Sort a list in-place by the given mode:
     * 0 index, 1 word, 2 meaning, 3 mark, 4 notes file exists, 5 score, anything else date.
     */
    public void sortList(List<Map<String, String>> list, final boolean ascending, final int mode) {
        // Lists with fewer than two entries are already in order.
        if (list == null || list.size() < 2) return;

        // Looked up once per sort rather than once per comparison in mode 4.
        final String independentPath = KoreanMemoUtils.getNotesDirectory(false);

        // s1 and s2 are fields shared across calls. Branches that do not return set them, and the
        // final compareToIgnoreCase compares them.
        Comparator<Map<String, String>> comp = new Comparator<Map<String, String>>() {
            String s1, s2;

            @Override
            public int compare(Map<String, String> left, Map<String, String> right) {
                // Descending negates the whole result, including the date branch's own
                // direction-aware result for empty dates, so empty dates end up last in both
                // directions.
                if (ascending)
                    return compareWithDirection(left, right);
                else
                    return compareWithDirection(left, right) * -1;
            }

            public int compareWithDirection(Map<String, String> left, Map<String, String> right) {
                // Mode 0 orders by the numeric "Lid". An unparsable or missing value makes the
                // pair compare equal.
                if (mode == 0) {
                    try {
                        int l = Integer.valueOf(left.get("Lid"));
                        int r = Integer.valueOf(right.get("Lid"));
                        return l - r;
                    } catch (Exception e) {
                        return 0;
                    }
                } else if (mode == 1) {
                    s1 = left.get("Kr");
                    s2 = right.get("Kr");
                } else if (mode == 2) {
                    s1 = getDisplayText(left);
                    s2 = getDisplayText(right);
                } else if (mode == 3) {
                    try {
                        if (left.containsKey("Mk")) {
                            if (right.containsKey("Mk")) {
                                int l = Integer.valueOf(left.get("Mk"));
                                int r = Integer.valueOf(right.get("Mk"));
                                return r - l;
                            } else {
                                return -1;
                            }
                        } else if (right.containsKey("Mk")) {
                            return 1;
                        } else {
                            return 0;
                        }
                    } catch (Exception e) {
                        return 0;
                    }
                } else if (mode == 4) {
                    // Mode 4 puts entries that have a "<Kr>.txt" notes file first. With no notes
                    // directory, all entries compare equal.
                    if (independentPath == null) return 0;

                    s1 = left.get("Kr");
                    s2 = right.get("Kr");

                    boolean b1 = s1 != null && new File(independentPath, s1 + ".txt").exists();
                    boolean b2 = s2 != null && new File(independentPath, s2 + ".txt").exists();

                    if (b1) {
                        if (b2) return 0;
                        else return -1;
                    } else {
                        if (b2) return 1;
                        else return 0;
                    }
                } else if (mode == 5) {
                    // Mode 5 orders by score and counts a missing score as 0. Scores -3 against a
                    // missing score give -3, so the negative one comes first.
                    try {
                        s1 = left.get("So");
                        s2 = right.get("So");
                        if (s1 != null) {
                            if (s2 != null) {
                                int l = Integer.valueOf(s1);
                                int r = Integer.valueOf(s2);
                                return l - r;
                            } else {
                                return Integer.valueOf(s1) - 0;
                            }
                        } else if (s2 != null) {
                            return 0 - Integer.valueOf(s2);
                        }
                    } catch (Exception e) {
                        return 0;
                    }
                    return 0;
                } else {    // Date sorting
                    // Empty or missing dates sort last. In ascending order, entries starting with
                    // '∞' come before every other dated entry. Other dates compare as text.
                    s1 = left.get("Da");
                    s2 = right.get("Da");

                    boolean e1 = s1 == null || s1.length() == 0;
                    boolean e2 = s2 == null || s2.length() == 0;
                    if (e1 && e2)
                        return 0;
                    else if (e2)
                        return (ascending ? -1 : 1); // always put not-visited items to the end
                    else if (e1)
                        return (ascending ? 1 : -1); // always put not-visited items to the end
                    else if (s2.charAt(0) == '∞')
                        return (s1.charAt(0) == '∞') ? 0 : 1;
                    else if (s1.charAt(0) == '∞')
                        return -1;
                }

                // Modes 1 and 2, and two ordinary dates, end here with a case-insensitive text
                // comparison.
                return s1.compareToIgnoreCase(s2);
            }
        };

        Collections.sort(list, comp);
    }

    /**
     * Sort the current study list in-place by the given mode.
     */
    public void sortCurrent(boolean ascending, int mode) {
        // A null or empty current list is left alone.
        if (isCurrentEmpty()) return;
        sortList(currentList, ascending, mode);
    }

    public void resetFilterMask() {
        // Sets every star bit, which addIfMatches treats as no star filter.
        filterMask = allBitsMask();
    }

    public void setFilterMask(int mask) {
        filterMask = mask;
    }

    /**
     * Start a new study list holding one randomly chosen word from the current list.
     */
    public void startSession(long startTime) {
        // The study list is replaced even when there is nothing to pick, so afterwards it is empty
        // rather than null. Counters and the start time reset only when a word is chosen.
        studyList = new ArrayList<>();

        if (isCurrentEmpty()) return;

        List<Map<String, String>> currentList = getCurrentList();
        // A number from 0 to 29999 taken modulo the list size picks the single starting entry.
        int rand = (int) (Math.random() * 30000);
        int offset = rand % currentList.size();
        Map<String, String> firstWord = currentList.get(offset);
        studyList.add(firstWord);

        this.startTime = startTime;
        this.studyIndex = 0;
        this.answerCount = 0;
        this.skipCount = 0;
        this.wrongCount = 0;
    }

    // -------------------------------------------------------------------------
    // Private selection methods
    // -------------------------------------------------------------------------

    private static final String TOPIK_PREFIX = "TOPIK";
    private static final String TOPIK_EXTENSION = ".dz";

    /**
     * Writes the same keys that loadFilterSettings reads, with the same segment choice. dayOffset
     * is not stored because it is recomputed on load. apply() writes in the background.
     */
    public void saveFilterSettings(Context context, String segment) {
        SharedPreferences.Editor editor;
        if (segment != null) {
            SharedPreferences prefs = context.getSharedPreferences(segment, Context.MODE_PRIVATE);
            editor = prefs.edit();
        } else {
            editor = KoreanMemoUtils.getEditor(context);
        }
        editor.putBoolean("filter_word_day_on",   filterDayOn);
        editor.putInt("filter_word_day",           filterDay);
        editor.putBoolean("filter_day_within",     filterDayWithin);
        editor.putBoolean("filter_word_range_on",  filterRangeOn);
        editor.putInt("filter_word_operator",      filterOperator);
        editor.putInt("filter_word_min",           filterMin);
        editor.putInt("filter_word_max",           filterMax);
        editor.putBoolean("filter_notes_book_on",  filterNotesBookOn);
        editor.apply();
    }

    /**
     * Keeps entries whose "Kr" length in UTF-16 chars equals length and that also pass
     * addIfMatches.
     */
    private List<Map<String, String>> selectByLength(int length, int mask) {
        List<Map<String, String>> source = WordBook.getInstance().getEntries();
        if (source == null) return null;

        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> entry : source) {
            if (entry == null) continue;
            String kr = entry.get("Kr");
            if (kr != null && length == kr.length()) {
                addIfMatches(entry, mask, result);
            }
        }
        return result;
    }

    /**
     * Appends only after startSession or rebuildStudyList has created the list, and ignores null
     * entries.
     */
    public void appendToStudy(Map<String, String> v) {
        if (studyList != null && v != null) {
            studyList.add(v);
        }
    }

    /**
     * Shared filter: star mask, score range, day range and notes book.
     * Adds the word to {@code out} when it passes, otherwise sets {@code hasRejected}.
     */
    private boolean addIfMatches(Map<String, String> word, int mask, List<Map<String, String>> out) {
        // The checks run in order (star, score, day, notes), and each runs only while the entry is
        // still passing.
        boolean passed = true;

        // star mask
        if (mask != allBitsMask()) {
            // An unmarked entry passes only if the top bit is set. A mark n replaces that with bit
            // n-1. With 4 stars and mask 0b1010, unmarked needs bit 3 (pass), mark 2 needs bit 1
            // (pass) and mark 3 needs bit 2 (fail). A parse error keeps the earlier result.
            int highBit = highBitMask();
            passed = (highBit & mask) != 0;
            try {
                int markNum = 0;
                if (word.containsKey("Mk"))
                    markNum = word.get("Mk").charAt(0) - '0';
                if (markNum > 0) {
                    int bitPos = (markNum > 1) ? (1 << (markNum - 1)) : 1;
                    passed = (bitPos & mask) != 0;
                }
            } catch (Exception ignored) {
            }
        }

        // score range
        if (passed && filterRangeOn) {
            // A missing score counts as 0. A present "So" must parse as an integer.
            int score = 0;
            if (word.containsKey("So"))
                score = Integer.valueOf(word.get("So"));
            switch (filterOperator) {
                case 0: passed = (score == filterMax); break;
                case 1: passed = (score <  filterMax); break;
                case 2: passed = (score >  filterMax); break;
                case 3: passed = (score <= filterMax); break;
                case 4: passed = (score >= filterMax); break;
                case 5: passed = (filterMin <= score && score <= filterMax); break;
            }
        }

        // day range
        if (passed && filterDayOn) {
            // "Da" is parsed the same way as dayOffset. A date later than today in the year is
            // taken as last year by adding 365. With dayOffset 64 and filterDay 3, "3/1" is day 60
            // and 63 <= 64 passes. "12/30" is day 364 and 367 <= 429 passes.
            if (word.containsKey("Da")) {
                String date = word.get("Da");
                int index = 0, week = 0;
                boolean isNewItem = false;
                for (int i = 0; i < date.length(); i++) {
                    char c = date.charAt(i);
                    if (c == '∞') { isNewItem = true; break; }
                    if (c >= '0' && c <= '9') {
                        index = index * 10 + (c - '0');
                    } else if (c == '/') {
                        week = cumulativeDays[index - 1];
                        index = 0;
                    }
                }
                if (!isNewItem) {
                    index += week;
                    if (dayOffset >= index)
                        passed = (filterDay + index <= dayOffset);
                    else
                        passed = (filterDay + index <= dayOffset + 365);
                    // Inverted for within mode. '∞' entries pass in normal mode but fail in within
                    // mode, and entries without "Da" fail either way.
                    if (filterDayWithin) passed = !passed;
                } else {
                    if (filterDayWithin) passed = false;
                }
            } else {
                passed = false;
            }
        }

        // notes book filter
        if (passed && filterNotesBookOn) {
            String kr = word.get("Kr");
            // Requires a "<Kr>.txt" file in the notes directory.
            if (kr == null || !new File(KoreanMemoUtils.getNotesDirectory(false), kr + ".txt").exists()) {
                passed = false;
            }
        }

        if (passed) {
            out.add(word);
        } else {
            // Only ever set to true here. selectByMode resets it before each selection.
            hasRejected = true;
        }
        return passed;
    }

    // =========================================================================
    // selectReview
    // signedPeriod packs start score (bits 16-23, minus 50), end score
    // (bits 8-15, minus 50) and the day offset (bits 0-7).
    // =========================================================================

    private List<Map<String, String>> selectReview(int signedPeriod, int mask) {
        List<Map<String, String>> source = WordBook.getInstance().getEntries();
        if (source == null) return null;

        List<Map<String, String>> result = new ArrayList<>();

        // For example, 0x3C460A gives a start score of 60 - 50 = 10, an end score of 70 - 50 = 20,
        // and an offsetDay of 10.
        int startScore = ((signedPeriod & 0x00FF0000) >> 16) - 50;
        int endScore   = ((signedPeriod & 0x0000FF00) >> 8)  - 50;
        int offsetDay  = (signedPeriod  & 0x000000FF);

        // In 'P' mode the dates are compared as text. When start sorts after end, the range wraps
        // and accepts dates >= start or <= end. "0" and "A" stay the bounds only if rangeSpec has
        // no '~'.
        boolean isEntireRange = false;
        String startDate = "0", endDate = "A";
        if (levelType == 'P') {
            int idx1 = rangeSpec.indexOf("~");
            if (idx1 != -1) {
                startDate = rangeSpec.substring(0, idx1);
                endDate   = rangeSpec.substring(idx1 + 1);
                isEntireRange = (startDate.compareTo(endDate) > 0);
            }
        }

        for (Map<String, String> m : source) {
            if (m == null) continue;
            if (!m.containsKey("Da")) continue;

            boolean passed = true;
            String date = m.get("Da");

            if (levelType == 'P') {
                // Dates of three characters or fewer, such as "∞", are skipped in 'P' mode.
                if (date.length() <= 3) continue;

                if (date.compareTo(startDate) >= 0) {
                    passed = isEntireRange || date.compareTo(endDate) <= 0;
                } else {
                    if (date.compareTo(endDate) > 0 || !isEntireRange)
                        passed = false;
                    else
                        passed = true;
                }

                if (!passed) continue;

            } else {
                // Other levels pass entries seen at least offsetDay days ago, with the same +365
                // wrap as addIfMatches. 'R' inverts this to keep recent ones and drops '∞'
                // entries.
                int index = 0, week = 0;
                boolean isNewItem = false;
                for (int i = 0; i < date.length(); i++) {
                    char c = date.charAt(i);
                    if (c == '∞') { isNewItem = true; break; }
                    if (c >= '0' && c <= '9') {
                        index = index * 10 + (c - '0');
                    } else if (c == '/') {
                        week = cumulativeDays[index - 1];
                        index = 0;
                    }
                }
                if (!isNewItem) {
                    index += week;
                    if (dayOffset >= index) {
                        if ((offsetDay + index) <= dayOffset)
                            passed = true;
                        else
                            passed = false;
                        // If the date plus 273 days is still before today, the shared WordBook
                        // entry's "Da" is rewritten to "∞" after this entry's result has been
                        // decided. For example, dayOffset 300 and "1/10" gives 10 + 273 = 283 <
                        // 300.
                        index += 273;
                        if (index < dayOffset)
                            isNewItem = true;
                    } else {
                        if ((offsetDay + index) <= (dayOffset + 365))
                            passed = true;
                        else
                            passed = false;
                        index += 273;
                        if (index < (dayOffset + 365))
                            isNewItem = true;
                    }
                    if (levelType == 'R') passed = !passed;
                    if (isNewItem) m.put("Da", "∞");
                } else if (levelType == 'R') {
                    passed = false;
                }

                if (!passed) continue;
            }

            // score range
            if (startScore != -50 || endScore != 202) {
                int score = 0;
                if (m.containsKey("So"))
                    score = Integer.valueOf(m.get("So"));
                if (score < startScore || endScore < score) continue;
            }

            // mask + operator + day + notes
            addIfMatches(m, mask, result);
        }

        return result;
    }

    /**
     * Type 2 returns the WordBook list itself, or marked words when a mask is set. Type 0 keeps
     * entries whose "Pk" starts with '1', type 1 keeps the rest, and any other type acts like 0.
     */
    private List<Map<String, String>> selectUserClassify(int type, int mask) {
        List<Map<String, String>> source = WordBook.getInstance().getEntries();
        if (source == null) return null;

        // type 2: whole list, narrowed to marked words when a mask is set
        if (type == 2) {
            if (mask != allBitsMask()) return selectMarked(mask);
            return source;
        }

        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> m : source) {
            if (m == null) continue;
            boolean isAny = m.containsKey("Pk")
                    && m.get("Pk").charAt(0) == '1';
            if (type == 1) isAny = !isAny;
            if (isAny)
                addIfMatches(m, mask, result);
        }
        return result;
    }

    private List<Map<String, String>> selectMarked(int mask) {
        List<Map<String, String>> source = WordBook.getInstance().getEntries();
        if (source == null) return null;

        List<Map<String, String>> result = new ArrayList<>();
        // Clearing the top bit drops the unmarked option, so only each entry's own mark bit
        // decides. With 4 stars and the full mask, mask2 is 0b0111: marks 1 to 3 pass and mark 4
        // (bit 3) does not.
        int mask2 = mask & (highBitMask() - 1);

        for (Map<String, String> m : source) {
            if (m == null) continue;
            // Only entries whose "Mk" first digit is above 0 are tested.
            if (m.containsKey("Mk")) {
                int markNum = m.get("Mk").charAt(0) - '0';
                if (markNum > 0)
                    addIfMatches(m, mask2, result);
            }
        }
        return result;
    }

    // =========================================================================
    // Bit mask helpers
    // =========================================================================

    private int allBitsMask() {
        // A star count of 4 gives 0b1111 = 15.
        return (1 << KoreanMemoUtils.getStarCount()) - 1;
    }

    private int highBitMask() {
        // A star count of 4 gives 0b1000 = 8, the bit used for unmarked entries.
        return 1 << (KoreanMemoUtils.getStarCount() - 1);
    }

    // =========================================================================
    // selectNegativeScore
    // words with a negative score; no other filter applied
    // =========================================================================

    private List<Map<String, String>> selectNegativeScore() {
        // Adds entries directly without addIfMatches, so hasRejected is not touched.
        List<Map<String, String>> source = WordBook.getInstance().getEntries();
        if (source == null) return null;

        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> m : source) {
            if (m == null) continue;
            if (m.containsKey("So")) {
                if (Integer.valueOf(m.get("So")) < 0)
                    result.add(m);
            }
        }
        return result;
    }

    // =========================================================================
    // selectWrongRecords
    // entries with a "Ne" record whose score is below the threshold
    // =========================================================================

    private List<Map<String, String>> selectWrongRecords() {
        List<Map<String, String>> source = WordBook.getInstance().getEntries();
        if (source == null) return null;

        // Keeps entries that have a "Ne" key and whose score is missing or below the threshold. A
        // parse error ends the loop and keeps what was collected so far.
        int threshold = WordBook.getInstance().mNegThreshold;
        List<Map<String, String>> result = new ArrayList<>();
        try {
            boolean isAny;
            for (Map<String, String> m : source) {
                if (m == null) continue;
                isAny = m.containsKey("Ne");
                isAny = isAny && !(m.containsKey("So")
                        && Integer.valueOf(m.get("So")) >= threshold);
                if (isAny)
                    result.add(m);
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    public String getDisplayText(Map<String, String> entry) {
        // "UsI" is used only when showUsi is on and the entry has that key. Otherwise "Ch" is
        // used.
        String key = showUsi && entry.containsKey("UsI")
                ? "UsI" : "Ch";
        return entry.get(key);
    }

    private List<Map<String, String>> loadLevel(char type, int mask) {
        String file;
        // Unknown level types, including 'P' and 'R', fall back to the vowel file.
        if (type == 'C')
            file = "consonant.dz";
        else if (type == 'V')
            file = "vowel.dz";
        else if (type == 'A')
            file = "combine.dz";
        else if (type == '1')
            file = TOPIK_PREFIX + '1' + TOPIK_EXTENSION;
        else if (type == '2')
            file = TOPIK_PREFIX + '2' + TOPIK_EXTENSION;
        else if (type == '3')
            file = TOPIK_PREFIX + '3' + TOPIK_EXTENSION;
        else if (type == '4')
            file = TOPIK_PREFIX + '4' + TOPIK_EXTENSION;
        else
            file = "vowel.dz";

        WordBook.getInstance().loadAsset(file);
        // After the asset is loaded, entries are picked with type-0 user classification ("Pk"
        // starting '1') and the given mask.
        return selectUserClassify(0, mask);
    }

    public boolean isShowUsi() {
        return showUsi;
    }

    public int getStudySize() {
        if (studyList == null) return 0;
        return studyList.size();
    }

    public boolean isStudyEmpty() {
        return studyList == null || studyList.size() == 0;
    }

    public int getStudyIndex() {
        return studyIndex;
    }

    // =========================================================================
    // Study list management
    // =========================================================================

    public List<Map<String, String>> getCurrentList() {
        // Returns the field itself, so changes to the result change the session's list.
        return currentList;
    }

    /**
     * Select the word list for a learning plan objective:
     * -1 user classification, 0 marked words, 1 to 3 word length, 4 to 7 TOPIK levels 1 to 4.
     */
    public List<Map<String, String>> selectByPlan(int objective) {
        // Each objective uses the full star mask, so the star test is off, but the score, day and
        // notes filters in addIfMatches still apply. Unknown objectives return null.
        switch (objective) {
            case -1:
                return selectUserClassify(0, allBitsMask());
            case 0:
                return selectMarked(allBitsMask());
            case 1:
                return selectByLength(1, allBitsMask());
            case 2:
                return selectByLength(2, allBitsMask());
            case 3:
                return selectByLength(3, allBitsMask());
            case 4:
                return loadLevel('1', allBitsMask());
            case 5:
                return loadLevel('2', allBitsMask());
            case 6:
                return loadLevel('3', allBitsMask());
            case 7:
                return loadLevel('4', allBitsMask());
            default:
                return null;
        }
    }

    public void addBookmark(Map<String, String> entry) {
        try {
            if (bookmarks == null) {
                bookmarks = new ArrayList<>();
            }
            // contains uses Map.equals, so an entry with equal keys and values counts as already
            // bookmarked.
            if (!bookmarks.contains(entry)) {
                bookmarks.add(entry);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Return the current list shuffled in three groups, in this order:
     * score 1 or below (or none), score up to the threshold, score above the threshold.
     */
    public List<Map<String, String>> buildShuffledList(int threshold) {
        // Returns a new list and leaves currentList unchanged.
        if (isCurrentEmpty()) return null;

        List<Map<String, String>> low = new ArrayList<>();
        List<Map<String, String>> middle = new ArrayList<>();
        List<Map<String, String>> high = new ArrayList<>();
        for (int i = 0; i < currentList.size(); i++) {
            Map<String, String> entry = currentList.get(i);
            if (entry == null) continue;
            // Score 1 or less, or no score, goes to group 0. Scores 2 up to the threshold go to 1,
            // and higher scores go to 2. With threshold 5, scores 1, 3 and 7 land in groups 0, 1
            // and 2.
            int group = 0;
            if (entry.containsKey("So")) {
                int score = Integer.valueOf(entry.get("So"));
                if (score > 1) {
                    group = score > threshold ? 2 : 1;
                }
            }
            if (group == 0) {
                // Inserting each entry at a random position from 0 to size shuffles each group as
                // it is built.
                low.add((int) (Math.random() * 30000.0) % (low.size() + 1), entry);
            } else if (group == 1) {
                middle.add((int) (Math.random() * 30000.0) % (middle.size() + 1), entry);
            } else {
                high.add((int) (Math.random() * 30000.0) % (high.size() + 1), entry);
            }
        }
        low.addAll(middle);
        low.addAll(high);
        return low;
    }

    public boolean isCurrentEmpty() {
        return currentList == null || currentList.size() == 0;
    }

    public HashMap<String, String> getStudyItem(int index) {
        if (studyList == null) return null;
        if (index >= 0 && index < studyList.size())
            return (HashMap<String, String>) studyList.get(index);
        return null;
    }

    /**
     * Only switches the filters off. Their values and the saved preferences are kept.
     */
    public void resetFilters() {
        filterDayOn = false;
        filterRangeOn = false;
        filterNotesBookOn = false;
    }

    /**
     * Rebuild the study list from the current list when a rebuild was requested,
     * shuffled in the same score groups as {@link #buildShuffledList(int)}.
     */
    public void rebuildStudyList(int threshold) {
        // Does nothing unless markRebuild was called, and one request triggers one rebuild.
        if (!needsRebuild) return;
        needsRebuild = false;
        studyList = new ArrayList<>();

        if (isCurrentEmpty()) return;

        List<Map<String, String>> source = getCurrentList();
        List<Map<String, String>> middle = new ArrayList<>();
        List<Map<String, String>> high = new ArrayList<>();
        for (int i = 0; i < source.size(); i++) {
            Map<String, String> entry = source.get(i);
            if (entry == null) continue;
            int group = 0;
            if (entry.containsKey("So")) {
                int score = Integer.valueOf(entry.get("So"));
                if (score > 1) {
                    group = score > threshold ? 2 : 1;
                }
            }
            if (group == 0) {
                // Group 0 entries are inserted straight into studyList at random positions. The
                // other two groups are appended after it in order.
                int pos = (int) (Math.random() * 30000.0) % (studyList.size() + 1);
                studyList.add(pos, entry);
            } else if (group == 1) {
                middle.add((int) (Math.random() * 30000.0) % (middle.size() + 1), entry);
            } else {
                high.add((int) (Math.random() * 30000.0) % (high.size() + 1), entry);
            }
        }
        studyList.addAll(middle);
        studyList.addAll(high);

        // A rebuild starts a fresh run: the clock restarts, counters and index reset, and
        // bookmarks are dropped.
        startTime = System.currentTimeMillis();
        studyIndex = 0;
        answerCount = 0;
        skipCount = 0;
        wrongCount = 0;
        bookmarks = null;
    }

    public int getBatchSize() {
        int studySize = getStudySize();
        // The smaller of KoreanMemoUtils.testCount and the study list size.
        return KoreanMemoUtils.testCount < studySize ? KoreanMemoUtils.testCount : studySize;
    }

    public void resetStudyIndex() {
        studyIndex = 0;
    }

    public HashMap<String, String> nextStudyItem() {
        if (studyList == null) return null;
        // Returns the entry and then advances. At the end it returns null without moving, until
        // resetStudyIndex is called.
        if (studyIndex >= 0 && studyIndex < studyList.size())
            return (HashMap<String, String>) studyList.get(studyIndex++);
        return null;
    }

    public void clearStudy() {
        // After this, getStudySize is 0 and appendToStudy does nothing until a new study list is
        // built.
        studyList = null;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getLastTime() {
        return lastTime;
    }

    public boolean isNeedsRebuild() {
        return needsRebuild;
    }

    public void markRebuild() {
        needsRebuild = true;
    }

    public boolean isBookmarksEmpty() {
        return bookmarks == null || bookmarks.size() == 0;
    }

    public int getBookmarkCount() {
        if (isBookmarksEmpty()) return 0;
        return bookmarks.size();
    }

    public void clearBookmarks() {
        // Dropping the list makes buildExportText return null and getBookmarkCount return 0.
        bookmarks = null;
    }
}
