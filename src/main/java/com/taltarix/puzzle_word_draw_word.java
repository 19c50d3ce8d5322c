/*
 * A drag-and-tap word puzzle drawn on a SurfaceView. Tiles live in a SparseArray keyed by (first
 * index << 5) + second index; the first index sets a tile's x on screen and the second its y.
 * Words from the study session and the word book fill the board. Each tile stores a hidden answer
 * letter and shows a letter from the listener. Touches either gather hidden-letter tiles into a
 * selection strip (boardRect), whose answers getText joins, trigger a piece effect or chain reveal
 * on letter tiles, or swap letter tiles when a run of three forms. A separate thread in run()
 * redraws every 50 ms. Methods that change the board raise updateDepth first, and that thread
 * skips its frame while updateDepth is above zero. Tile positions mean nothing until
 * surfaceChanged has set screenWidth and screenHeight.
 */
package com.taltarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belnovio.KoreanMemoUtils;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.words.koreans.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own SurfaceHolder callback, so surface creation and destruction start and join the
 * drawing thread, and as its own Runnable, whose run() is that drawing loop.
 */
public class puzzle_word_draw_word extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    /**
     * Contract with the host: requestLetter returns a letter and writes two colour ints into
     * retColors; it is asked with unique true for new tiles and with unique false as the fallback
     * in takeAdjacentLetter. onBoardChanged is told after each selection layout whether more than
     * one tile is in the selection.
     */
    public interface BroadcastListener {
        public char requestLetter(int[] retColors, boolean unique);
        void onBoardChanged(boolean canCombine);
    }

    /**
     * Shared by every constructor: it builds the collections before registering the holder
     * callback, so a surface callback never sees null lists. Any exception from font loading is
     * swallowed, which leaves typeface or phoneticTypeface null.
     */
    private void initView(Context context) {
        // The 49 is only an initial capacity for a 7x7 board; a SparseArray grows past it.
        this.tiles = new SparseArray<PuzzleTile>(7 * 7);
        this.selectedTiles = new ArrayList<PuzzleTile>();
        this.selectedTiles.clear();
        this.effects = new ArrayList<FloatingScore>();
        this.effects.clear();
        boardRect = new RectF();
        gridPaint = new Paint();
        gridPaint.setStrokeWidth(3);
        gridPaint.setColor(Color.GRAY);
        gridPaint.setStyle(Paint.Style.STROKE);

        surfaceHolder = getHolder();
        try {
            surfaceHolder.addCallback(this);

            /* 한글 폰트 초기화 */
            typeface = KoreanMemoUtils.loadTypeface(context);
            /* 발음기호 폰트 초기화 */
            phoneticTypeface = Typeface.createFromAsset(context.getAssets(), "phonetic/courier.ttf");
        } catch (Exception e) {
        }
    }

    public puzzle_word_draw_word(Context context) {
        super(context);
        initView(context);
    }

    public puzzle_word_draw_word(Context context, AttributeSet attri) {
        this(context, attri, 0);
        initView(context);
    }

    public puzzle_word_draw_word(Context context, AttributeSet attri, int defStyle) {
        super(context, attri, defStyle);
        initView(context);
    }

    /**
     * Greedily pairs each character of word with a distinct tile whose answer matches, using the
     * highlight flag as the "already used" mark, and returns how many characters were paired. For
     * example, word "가나가" on a board holding one 가 and one 나 returns 2, because the second 가 finds
     * no unhighlighted tile. Words shorter than 2 return 0 before the highlights are cleared. The
     * highlight state it leaves behind is overwritten by placeWord, which clears it first.
     */
    public int countLetters(String word) {
        if (word.length() < 2) return 0;
        // element 를 전부 리셋한다.
        for (int i = 0; i < tiles.size(); i++) {
            PuzzleTile tile = tiles.get(tiles.keyAt(i));
            if (tile != null) tile.setHighlighted(false);
        }
        int count = 0;
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            for (int j = 0; j < tiles.size(); j++) {
                PuzzleTile tile = tiles.get(tiles.keyAt(j));
                if (tile == null || tile.isHighlighted()) continue;
                if (tile.getAnswer() == c) {
                    tile.setHighlighted(true);
                    count++;
                    break;
                }
            }
        }

        return count;
    }

    /**
     * Stops the drawing loop through the flag and detaches the holder callback, so a recreated
     * surface does not start a new thread. It then stops and drops all tiles and recycles the
     * background bitmap.
     */
    public synchronized void release() {
        running = false;
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(this);
        }

        clearBoard();
        if (backgroundBitmap != null) {
            if (backgroundBitmap.isRecycled() == false) {
                backgroundBitmap.recycle();
            }
        }
        backgroundBitmap = null;
    }

    /**
     * Holds updateDepth above zero so no frame is drawn of a half-built board. Layout is
     * recomputed only once a width is known. Then one filler tile and enough words are placed to
     * fill boardSize × boardSize cells directly, without the drop animation, because false is
     * passed.
     */
    public synchronized void setBoardSize(int size) {
        ++updateDepth;
        boardSize = size;
        if (screenWidth > 0) {
            updateLayout();
        }

        // The filler tile is placed first and takes one cell, so refillBoard places words into the
        // remaining boardSize² − 1 cells. Its answer is '=' rather than a word letter.
        addSingleTile(false, 0);
        refillBoard(false, 0);

        --updateDepth;
    }

    /* 새아이템을 보충해서 채워줌 */
    public synchronized void resetBoard(boolean refill) {
        ++updateDepth;

        // 비활성 타일을 지우고, select에 있다면 지워준다.
        for (int i = 0; i < tiles.size(); i++) {
            PuzzleTile t = tiles.get(tiles.keyAt(i));
            if (t == null) continue;
            if (t.isActive() == false) {
                t.stop();
                // After a removal, keyAt compacts the array, so the next tile moves into index i;
                // the decrement makes the loop visit it.
                tiles.remove(tiles.keyAt(i));
                i--;
                if (selectedTiles.contains(t) == true) {
                    selectedTiles.remove(t);
                }
            }
        }
        // 남은 타일을 아래로 내린다.
        int downCount = compactBoard(true);

        if (refill) {
            addSingleTile(true, downCount);
        }
        refillBoard(true, downCount);

        --updateDepth;
    }

    /* 스트링이 보드의 판에서 선택가능한지 체크한다 */
    public synchronized int matchWord(String word) {
        if (word.length() < 2) return -1;
        // element 를 전부 리셋한다.
        for (int i = 0; i < tiles.size(); i++) {
            PuzzleTile tile = tiles.get(tiles.keyAt(i));
            if (tile != null) tile.setHighlighted(false);
        }
        int count = 0;
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            boolean found = false;
            for (int j = 0; j < tiles.size(); j++) {
                PuzzleTile tile = tiles.get(tiles.keyAt(j));
                if (tile == null || tile.isHighlighted()) continue;
                if (tile.isShowingLetter() == true) continue;
                if (tile.getAnswer() == c) {
                    tile.setHighlighted(true);
                    found = true;
                    count++;
                    break;
                }
            }
            if (found == false) return -1;
        }
        return count;
    }

    /** 인접타일에서 빼앗음  **/
    private char takeAdjacentLetter(int row, int col, int[] retColors) {
        // rand starts in 0..3 and is incremented before each check, so with start 2 the order is
        // 3, 0, 1, 2, and the loop ends after checking start itself. That is every direction
        // exactly once.
        int rand = (int)(Math.random() * 4);
        int start = rand;
        do {
            rand++;
            if (rand >= 4) {
                rand = 0;
            }
            switch (rand) {
                case 0:
                    if (col - 1 >= 0) {
                        // 위
                        PuzzleTile t = tiles.get((row << 5) + col - 1);
                        if (t != null && t.isShowingLetter() && t.getLetter() < KOREAN_KING) {
                            // 와일드카드가 아닌타일
                            t.getColors(retColors);
                            return t.getLetter();
                        }
                    }
                    break;

                case 1:
                    if (col + 1 < boardSize) {
                        // 아래
                        PuzzleTile t = tiles.get((row << 5) + col + 1);
                        if (t != null && t.isShowingLetter() && t.getLetter() < KOREAN_KING) {
                            t.getColors(retColors);
                            return t.getLetter();
                        }
                    }
                    break;

                case 2:
                    if (row - 1 >= 0) {
                        // 왼쪽
                        PuzzleTile t = tiles.get(((row - 1) << 5) + col);
                        if (t != null && t.isShowingLetter() && t.getLetter() < KOREAN_KING) {
                            t.getColors(retColors);
                            return t.getLetter();
                        }
                    }
                    break;

                case 3:
                    if (row + 1 < boardSize) {
                        // 오른쪽
                        PuzzleTile t = tiles.get(((row + 1) << 5) + col);
                        if (t != null && t.isShowingLetter() && t.getLetter() < KOREAN_KING) {
                            t.getColors(retColors);
                            return t.getLetter();
                        }
                    }
                    break;
            }
        } while (rand != start);

        // 주변에서 가져올 글자가 없으면 아무글자나 가져온다.
        return broadcastListener.requestLetter(retColors, false);
    }

    /** 캔버스에서 선택된 타일을 재배치하고, 끼워넣을 위치를 돌려준다. */
    private int layoutSelectedTiles(int excludeIndex, PuzzleTile excludeTile) {
        int actualCount = selectedTiles.size() - ((excludeTile == null) ? 0 : 1);
        if (broadcastListener != null) {
            broadcastListener.onBoardChanged(actualCount > 1);
        }
        if (actualCount <= 0) {
            return 0;
        }

        // 선택타일만한 빈 공간확보
        int max = selectedTiles.size() + ((excludeIndex != -1) ? 1 : 0) - ((excludeTile == null) ? 0 : 1);
        // Slot width is capped at tileSize but shrinks when the slots would overflow the strip.
        // For a 600-px strip with 8 slots and tileSize 162, w becomes 75.
        int w = Math.min(tileSize, (int)((boardRect.width()) / max));
        // With strip width 600, 3 slots and w 100, startX = left + (600 − 300 + 100) / 2 = left +
        // 200. The slots fall at left + 200, 300 and 400, symmetric about the strip's middle at
        // 300.
        int startX = (int)(boardRect.left + (boardRect.width() - (max * w) + w) / 2);
        int startY = (int)(boardRect.top + (boardRect.height() / 2));
        int insertIndex = actualCount;
        int index = 0;
        for (PuzzleTile tile : selectedTiles) {
            if (excludeTile != null && excludeTile.equals(tile)) continue;
            int newX = startX + w * index;
            // The gap goes before the first tile whose slot x lies right of the pointer. Resetting
            // excludeIndex to -1 makes sure only one gap is opened. If the pointer is right of
            // every slot, insertIndex stays actualCount and the tile is appended.
            if (excludeIndex != -1 && excludeIndex < newX) {
                // 끼워넣을 자리를 비워둔다.
                insertIndex = index;
                index++;
                newX = startX + w * index;
                excludeIndex = -1;
            }
            // Only the width shrinks; the height stays tileSize.
            tile.setSize(w, tileSize);
            tile.moveTo(newX, startY, true);
            index++;
        }
        return insertIndex;
    }

    /** tiles위에 특정타일을 강조한다 */
    private void markRun(int row, int col, char dest) {
        PuzzleTile t;
        if (col - 1 >= 0) {
            int p = (row << 5) + col - 1;
            t = tiles.get(p);
            if (t != null) {
                if (t.getLetter() == dest && t.isShowingLetter() && t.isHighlighted() == false) {
                    t.setHighlighted(true);
                    markRun(row, col - 1, dest);
                }
            }
        }

        if (col + 1 < boardSize) {
            int p = (row << 5) + col + 1;
            t = tiles.get(p);
            if (t != null) {
                if (t.getLetter() == dest && t.isShowingLetter() && t.isHighlighted() == false) {
                    t.setHighlighted(true);
                    markRun(row, col + 1, dest);
                }
            }
        }
    }

    /**
     * Same walk as markRun, but across lines: the first index changes and col stays fixed. Tiles
     * must show dest and not be highlighted yet.
     */
    private void markVertical(int row, int col, char dest) {
        PuzzleTile t;
        if (row - 1 >= 0) {
            int p = ((row - 1) << 5) + col;
            t = tiles.get(p);
            if (t != null) {
                if (t.getLetter() == dest && t.isShowingLetter() && t.isHighlighted() == false) {
                    t.setHighlighted(true);
                    markVertical(row - 1, col, dest);
                }
            }
        }
        if (row + 1 < boardSize) {
            int p = ((row + 1) << 5) + col;
            t = tiles.get(p);
            if (t != null) {
                if (t.getLetter() == dest && t.isShowingLetter() && t.isHighlighted() == false) {
                    t.setHighlighted(true);
                    markVertical(row + 1, col, dest);
                }
            }
        }
    }

    /** tiles위에 특정타일을 강조한다 */
    private void markConnected(int row, int col, char dest, boolean pushonly) {
        PuzzleTile t;
        if (col - 1 >= 0) {
            int p = (row << 5) + col - 1;
            t = tiles.get(p);
            if (t != null) {
                // 와일드 카드타일이거나 같은 글자
                if (dest == KOREAN_KING || dest == KOREAN_BISHOP || t.getLetter() == dest) {
                    if (pushonly == false || t.isShowingLetter() == true) {
                        if (t.isHighlighted() == false) {
                            t.setHighlighted(true);
                            markConnected(row, col - 1, t.getLetter(), pushonly);
                        }
                    }
                }
            }
        }

        if (col + 1 < boardSize) {
            int p = (row << 5) + col + 1;
            t = tiles.get(p);
            if (t != null) {
                if (dest == KOREAN_KING || dest == KOREAN_BISHOP || t.getLetter() == dest) {
                    if (pushonly == false || t.isShowingLetter() == true) {
                        if (t.isHighlighted() == false) {
                            t.setHighlighted(true);
                            markConnected(row, col + 1, t.getLetter(), pushonly);
                        }
                    }
                }
            }
        }

        if (row - 1 >= 0) {
            int p = ((row - 1) << 5) + col;
            t = tiles.get(p);
            if (t != null) {
                if (dest == KOREAN_KING || dest == KOREAN_BISHOP || t.getLetter() == dest) {
                    if (pushonly == false || t.isShowingLetter() == true) {
                        if (t.isHighlighted() == false) {
                            t.setHighlighted(true);
                            markConnected(row - 1, col, t.getLetter(), pushonly);
                        }
                    }
                }
            }
        }
        if (row + 1 < boardSize) {
            int p = ((row + 1) << 5) + col;
            t = tiles.get(p);
            if (t != null) {
                if (dest == KOREAN_KING || dest == KOREAN_BISHOP || t.getLetter() == dest) {
                    if (pushonly == false || t.isShowingLetter() == true) {
                        if (t.isHighlighted() == false) {
                            t.setHighlighted(true);
                            markConnected(row + 1, col, t.getLetter(), pushonly);
                        }
                    }
                }
            }
        }
    }

    /** 대각선 방향의 타일을 강조하고 그곳에서 이어진 타일도 강조한다 */
    private void markNeighbors(int row, int col, char dest, boolean pushonly) {
        PuzzleTile t;
        if (row - 1 >= 0) {
            int p;
            if (col - 1 >= 0) {
                p = ((row - 1) << 5) + col - 1;
                t = tiles.get(p);
                if (t != null) {
                    if (dest == KOREAN_KING || dest == KOREAN_BISHOP || t.getLetter() == dest) {
                        if (pushonly == false || t.isShowingLetter() == true) {
                            if (t.isHighlighted() == false) {
                                t.setHighlighted(true);
                                markConnected(row - 1, col - 1, t.getLetter(), pushonly);
                            }
                        }
                    }
                }
            }
            if (col + 1 < boardSize) {
                p = ((row - 1) << 5) + col + 1;
                t = tiles.get(p);
                if (t != null) {
                    if (dest == KOREAN_KING || dest == KOREAN_BISHOP || t.getLetter() == dest) {
                        if (pushonly == false || t.isShowingLetter() == true) {
                            if (t.isHighlighted() == false) {
                                t.setHighlighted(true);
                                markConnected(row - 1, col + 1, t.getLetter(), pushonly);
                            }
                        }
                    }
                }
            }
        }
        if (row + 1 < boardSize) {
            int p;
            if (col - 1 >= 0) {
                p = ((row + 1) << 5) + col - 1;
                t = tiles.get(p);
                if (t != null) {
                    if (dest == KOREAN_KING || dest == KOREAN_BISHOP || t.getLetter() == dest) {
                        if (pushonly == false || t.isShowingLetter() == true) {
                            if (t.isHighlighted() == false) {
                                t.setHighlighted(true);
                                markConnected(row + 1, col - 1, t.getLetter(), pushonly);
                            }
                        }
                    }
                }
            }
            if (col + 1 < boardSize) {
                p = ((row + 1) << 5) + col + 1;
                t = tiles.get(p);
                if (t != null) {
                    if (dest == KOREAN_KING || dest == KOREAN_BISHOP || t.getLetter() == dest) {
                        if (pushonly == false || t.isShowingLetter() == true) {
                            if (t.isHighlighted() == false) {
                                t.setHighlighted(true);
                                markConnected(row + 1, col + 1, t.getLetter(), pushonly);
                            }
                        }
                    }
                }
            }
        }
    }

    /** 갯수가 지정한 보드사이즈 x 보드사이즈에 미치지 못할때 새로운 아이템을 추가함.  **/
    private void refillBoard(boolean ascending, int minrow) {
        int total = boardSize * boardSize;
        Map item;
        do {
            /* study set에서 아이템을 가져옴 */
            item = VocabSession.getInstance().nextStudyItem();
            if (item != null) {
                String word = KoreanMemoUtils.stripTags((String) item.get("Kr"));
                int length = word.length();
                // Single letters and words longer than the whole board are skipped.
                if (length > 1 && length <= total) {
                    if (tiles.size() > 0) {
                        int chain = countLetters(word);
                        // Once tiles exist, a word is skipped in three cases. In ascending mode it
                        // is skipped when none of its letters is already on the board. It is
                        // skipped when all of its letters are already there, and when the free
                        // cells cannot hold the missing letters. Example: 36 cells, 30 tiles,
                        // length 4 and chain 1 needs 3 new tiles with 6 free, so the word is
                        // placed. In a do-while, continue jumps to the loop condition.
                        if (ascending && chain <= 0 || chain == length || total - tiles.size() < length - chain) continue;
                    }
                    placeWord(word, total, ascending, minrow);
                }
            }
        } while (tiles.size() < total && item != null);

        // A full board needs no fallback passes.
        if (tiles.size() >= total) return;

        final int TRY_LIMIT = 500000;
        Map<String, String> rand = null;
        // 단어장에서 랜덤하게 찾기.
        List<Map<String, String>> libs = WordBook.getInstance().getEntries();
        if (libs != null && libs.size() > 0) {
            // tryCount caps this pass at libSize picks, so a word book full of unsuitable words
            // cannot loop here.
            SecureRandom random = new SecureRandom();
            int tryCount = 0;
            int libSize = libs.size();
            do {
                tryCount++;
                rand = libs.get(random.nextInt(libSize));
                if (rand != null) {
                    String word = KoreanMemoUtils.stripTags(rand.get("Kr"));
                    int length = word.length();
                    if (length > 1 && length <= total) {
                        if (tiles.size() > 0) {
                            int chain = countLetters(word);
                            // Unlike the first pass, a word whose letters are all already on the
                            // board is only skipped while the board holds fewer than 49 tiles.
                            if (ascending && chain <= 0 || chain == length && 49 > tiles.size() || total - tiles.size() < length - chain) continue;
                        }
                        placeWord(word, total, ascending, minrow);
                        VocabSession.getInstance().appendToStudy(rand);
                    }
                }
            } while(tryCount < libSize && tiles.size() < total && rand != null);

            // The last pass drops the fit and overlap checks. placeWord stops adding once the
            // board reaches total, so the only cap is board capacity.
            while(tiles.size() < total) {
                // Scaling Math.random() up to 500000 and taking the remainder yields an index in
                // 0..size − 1.
                rand = libs.get((int)((Math.random() * TRY_LIMIT))%libs.size());
                if (rand == null) continue;
                String word = KoreanMemoUtils.stripTags(rand.get("Kr"));
                if (word.length() > 1) {
                    placeWord(word, total, ascending, minrow);
                    VocabSession.getInstance().appendToStudy(rand);
                }
            }
            return;
        }
    }

    /** 빈곳을 하나씩 추가함. **/
    private void addSingleTile(boolean reverse, int minrow) {
        PuzzleTile newTile = new PuzzleTile();
        if (broadcastListener != null) {
            newTile.setAnswer('=');
            int[] colors = new int[] {0, 0};
            newTile.setLetter(broadcastListener.requestLetter(colors, true), colors, phoneticTypeface);
        }

        int[] pos = new int[] {0, 0};
        if (true == findEmptyCell(reverse, pos)) {
            if (screenWidth > 0) {
                int paddingX = (screenWidth - (boardSize * tileSize)) / 2;
                // The board hangs from the bottom, with a margin of paddingX below it. On a
                // 1080x1920 screen with boardSize 6: tileSize 162, paddingX 54, paddingY = 1920 −
                // (54 + 972) = 894, so the board spans y 894..1866.
                int paddingY = (screenHeight - (paddingX + (boardSize * tileSize)));
                int newX = paddingX + (pos[0] * tileSize);
                int newY = paddingY + (pos[1] * tileSize);
                newTile.setSize(tileSize, tileSize);
                // In reverse mode the home is first set minrow tiles above the cell, then set to
                // the cell itself with the flag true before returnToHome. The new tile therefore
                // starts above its cell, matching the distance compacted tiles fall.
                if (reverse) {
                    newTile.setHome(newX, newY - (minrow * tileSize), false);
                    newTile.setHome(newX, newY, true);
                    newTile.returnToHome(false);
                } else {
                    newTile.setHome(newX, newY, false);
                }
            }
            // The first found index goes in the upper bits, matching the (x << 5) + y keys used
            // everywhere else.
            tiles.put((pos[0]<<5) + pos[1], newTile);
        }
    }

    /**
     * Places one word's answer letters. Each character reuses an unhighlighted existing tile with
     * that answer when one exists; in reverse mode only tiles not showing a letter count.
     * Otherwise a new tile is created and given that answer. Highlights mark the tiles claimed by
     * this word, so no tile serves two characters. It stops as soon as the board holds limit
     * tiles.
     */
    private void placeWord(String word, int limit, boolean reverse, int minrow) {
        int paddingX = (screenWidth - (boardSize * tileSize)) / 2;
        int paddingY = (screenHeight - (paddingX + (boardSize * tileSize)));

        // element 를 전부 리셋한다.
        for (int i = 0; i < tiles.size(); i++) {
            PuzzleTile tile = tiles.get(tiles.keyAt(i));
            if (tile != null) tile.setHighlighted(false);
        }

        for (int i = 0; i < word.length(); i++) {
            char letter = word.charAt(i);
            boolean blank = true;
            for (int j = 0; j < tiles.size(); j++) {
                PuzzleTile tile = tiles.get(tiles.keyAt(j));
                // 글자가 보이는 타일은 패스 하고 빈타일만 가져옴
                if (tile == null || tile.isHighlighted() || (reverse == true && tile.isShowingLetter() == true)) continue;
                if (tile.getAnswer() == letter) {
                    tile.setHighlighted(true);
                    blank = false;
                    break;
                }
            }

            // 맞는 타일이 없거나, 타일이 49개 이상일 때 일정 확률로 새 타일을 출제함.
            if (blank == true || (49 <= tiles.size() && (int)((Math.random() * 5))%2 == 0)) {
                PuzzleTile newTile = new PuzzleTile();
                if (broadcastListener != null) {
                    newTile.setAnswer(letter);
                    int colors[] = new int[] {0, 0};
                    newTile.setLetter(broadcastListener.requestLetter(colors, true), colors, phoneticTypeface);
                    newTile.setHighlighted(true);
                }

                int[] pos = new int[] {0, 0};
                if(true == findEmptyCell(reverse, pos)) {
                    if (screenWidth > 0) {
                        int newX = paddingX + (pos[0] * tileSize);
                        int newY = paddingY + (pos[1] * tileSize);
                        newTile.setSize(tileSize, tileSize);
                        if (reverse) {
                            newTile.setHome(newX, newY - (minrow * tileSize), false);
                            newTile.setHome(newX, newY, true);
                            newTile.returnToHome(false);
                            // Half the time in reverse mode, the listener's letter is replaced by
                            // one copied from a neighbouring cell.
                            if (Math.random() > 0.5) {
                                // 모퉁이 글자 빼앗기.
                                int[] colors = new int[] {0, 0};
                                newTile.setLetter(takeAdjacentLetter(pos[0], pos[1], colors), colors, phoneticTypeface);
                            }
                        } else {
                            newTile.setHome(newX, newY, false);
                        }
                    }
                    tiles.put((pos[0]<<5) + pos[1], newTile);
                }
                // The break only fires after a new tile; reused tiles never raise the count.
                if (tiles.size() >= limit) break;
            }
        }
    }

    /** 활성 타일은 아래로 내려 빈칸을 위로 모으고, 비활성 타일은 보드 밖의 키로 옮긴다. */
    private int compactBoard(boolean reverse) {
        int acrossCount = 0;
        int paddingX = (screenWidth - (boardSize * tileSize)) / 2;
        int paddingY = (screenHeight - (paddingX + (boardSize * tileSize)));

        if (reverse) {
            for (int x = 0; x < boardSize; x++) {
                int targetY = boardSize - 1;
                for (int y = boardSize - 1; y >= 0; y--) {
                    int newPos = (x<<5)+y;
                    PuzzleTile tile = tiles.get(newPos);
                    if (tile != null) {
                        if (tile.isActive()) {
                            // A tile already at targetY keeps its key, but targetY still moves
                            // past it.
                            if (y != targetY) {
                                int newX = paddingX + (x * tileSize);
                                int newY = paddingY + (targetY * tileSize);

                                // tile 이 실제 사용가능한 위치가 아닌 다른곳에 있을때에만 move한다.
                                if (newX != tile.getHomeX() || newY != tile.getHomeY()) {
                                    tiles.remove(newPos);
                                    tile.setHome(newX, newY, true);
                                    tile.returnToHome(false);
                                    tiles.put((x<<5)+targetY, tile);
                                }
                            }
                            targetY--;
                        } else {
                            // 비활성화된 tile은 해당 키를 삭제하고 보드 밖의 빈 키에 넣어둔다.
                            tiles.remove(newPos);
                            do {
                                // 1024 is 32 << 5, so a parked key has a first index of 32 or
                                // more. That lies outside any board narrower than 32 cells, and
                                // findEmptyCell and the draw loop's grid pass never visit it.
                                // Stepping repeats until an unused key is found.
                                newPos += 1024;
                            } while (tiles.indexOfKey(newPos) >= 0);
                            tiles.put(newPos, tile);
                        }
                    }
                }
                // 가장 많이 빈 열을 기준으로 새 타일이 내려올 거리를 구한다.
                acrossCount = (acrossCount > targetY) ? acrossCount : targetY;
            }
        } else {
            for (int i = 0; i < tiles.size(); i++) {
                int key = tiles.keyAt(i);
                int x = key>>5;
                int y = key-(x<<5);
                PuzzleTile tile = tiles.get(key);
                if (tile != null) {
                    tile.setHighlighted(false);
                    int newX = paddingX + (x * tileSize);
                    int newY = paddingY + (y * tileSize);
                    tile.setSize(tileSize, tileSize);
                    tile.setHome(newX, newY, false);
                }
            }
        }

        return acrossCount;
    }

    /** 선택한 boardsize 권장 사항에 맞춰서 tileSize 를 조절한다.  */
    private void updateLayout() {
        tileSize = (int)(screenWidth / boardSize * 0.9f);
        int paddingX = (screenWidth - (boardSize * tileSize)) / 2;
        int paddingY = (screenHeight - (paddingX + (boardSize * tileSize)));
        // 선택된 타일이 놓이는 영역
        boardRect.set(paddingX / 2, Math.max(2, paddingY - tileSize - (paddingX * 2)), screenWidth - (paddingX / 2), (paddingY - paddingX));

        try {
            // starCheckBitmap is static, so every instance shares it; the old one is recycled
            // before a new one is scaled to two thirds of a tile, 108 px in the example.
            if (starCheckBitmap != null) starCheckBitmap.recycle();
            starCheckBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.star_check_swatch),
                    tileSize * 2 / 3, tileSize * 2 / 3, false);
        } catch (Exception ex) {
        }
    }

    /** 초기화 **/
    protected synchronized void clearBoard() {
        if (tiles != null) {
            for (int i = 0; i < tiles.size(); i++) {
                PuzzleTile tile = tiles.get(tiles.keyAt(i));
                if (tile != null && tile.isActive()) {
                    tile.stop();
                }
            }
            tiles.clear();
        }
        if (selectedTiles != null) {
            selectedTiles.clear();
        }
        if (effects != null) {
            effects.clear();
        }
    }

    /**
     * 빈 셀을 찾음.
     */
    private boolean findEmptyCell(boolean takeright, int[] position) {
        // 일단 랜덤한 위치를 잡음.
        int row = (int)((Math.random() * 300))%boardSize;
        int col = takeright ? boardSize - 1 : (int)((Math.random() * 300))%boardSize;
        // 만약 빈셀에 맞추어지지 않으면 계속 찾음.
        for(int j = 0; j < boardSize; j++) {
            for (int i = 0; i < boardSize; i++) {
                // 빈셀을 찾았으면 리턴.
                if (null == tiles.get((row<<5)+col)) {
                    position[0] = row;
                    position[1] = col;
                    return true;
                }
                row++;
                if (row >= boardSize) row = 0;
            }
            col--;
            if (col < 0) col = boardSize - 1;
        }
        // 빈 셀이 없음.
        return false;
    }

    /**
     * The effect starts at the given point and travels altTileSize pixels up. It is appended to
     * effects, which the drawing loop draws each frame and prunes once isRunning turns false.
     */
    private void spawnEffect(int amount, int target_x, int target_y, int altTileSize) {
        // 스코어 이펙트 보여줌.
        FloatingScore ef = new FloatingScore();
        effects.add(ef.configure(amount, tileSize).setTarget(target_x, target_y - altTileSize).setStart(target_x, target_y).start());
    }

    // 선택한 타일의 종류에 따라 동작한다.
    private void applySelectedTile() {
        // 선택된 아이템이 없다면 아무 동작 하지 않음.
        if (draggedTile == null) return;

        int selectedX = -1;
        int selectedY = -1;
        char selectedChar = ' ';
        for (int i = 0; i < tiles.size(); i++) {
            PuzzleTile tile = tiles.get(tiles.keyAt(i));
            if (tile == null) continue;
            int key = tiles.keyAt(i);
            if (draggedTile == tile) {
                selectedX = key>>5;
                selectedY = key-(selectedX<<5);
                selectedChar = tile.getLetter();
                tile.setHighlighted(true);
            } else {
                tile.setHighlighted(false);
            }
        }

        // The coordinates stay -1 when draggedTile is no longer in the map.
        if (selectedX != -1 && selectedY != -1) {
            int[] colors = new int[] {0, 0};
            PuzzleTile t;
            PuzzleTile tile;
            char assignChar;
            switch (selectedChar) {
                case KOREAN_KING:
                    // 연결된 타일과 대각선 타일을 마킹한다.
                    markConnected(selectedX, selectedY, selectedChar, false);
                    markNeighbors(selectedX, selectedY, selectedChar, false);

                    ++updateDepth;

                    // 마킹된 타일을 흩어버린다.
                    for (int i = 0; i < tiles.size(); i++) {
                        tile = tiles.get(tiles.keyAt(i));
                        if (tile == null) continue;
                        if (tile.isHighlighted()) {
                            // Each marked tile is sent to a random spot within −50..49 px of where
                            // it is now, then marked dismissed.
                            tile.setHome(tile.getPosX() + ((int)(Math.random() * 100)) - 50,
                                    tile.getPosY() + ((int)(Math.random() * 100)) - 50,
                                    true
                            );
                            tile.returnToHome(true);
                            tile.markDismissed();
                        }
                    }

                    --updateDepth;

                    // 2초 후에 보드를 다시 채운다.
                    Handler handler = new Handler();
                    handler.postDelayed(() -> refillLater(), 2000);

                    return;

                // Reveals every letter-showing tile on both lines through the tapped cell, the
                // tapped tile included.
                case '\u2655':
                    // 같은 줄과 같은 열의 타일을 reveal
                    for (int y = 0; y < boardSize; y++) {
                        tile = tiles.get((selectedX<<5) + y);
                        if (tile != null && tile.isShowingLetter()) {
                            tile.reveal(typeface);
                        }
                    }
                    for (int x = 0; x < boardSize; x++) {
                        tile = tiles.get((x<<5) + selectedY);
                        if (tile != null && tile.isShowingLetter()) {
                            tile.reveal(typeface);
                        }
                    }
                    return;

                // Removes the tapped tile and every tile after it along its line, up to the
                // highest second index, before the board is refilled.
                case '\u2656':
                    // 선택한 타일부터 아래쪽 끝까지 다 없애버림.
                    ++updateDepth;

                    for (int y = selectedY; y < boardSize; y++) {
                        int key = ((selectedX<<5)+y);
                        tile = tiles.get(key);
                        if (tile != null) {
                            tile.stop();
                            tiles.remove(key);
                        }
                    }
                    break;

                // Every letter-showing tile reached orthogonally or diagonally, plus the tapped
                // one, gets the same single letter copied from a neighbour. Tapping a BISHOP that
                // touches 'a' tiles could turn a whole region into one letter.
                case KOREAN_BISHOP:
                    // 연결된 타일들의 글자를 인접 글자로 바꾼다.
                    markConnected(selectedX, selectedY, selectedChar, true);
                    markNeighbors(selectedX, selectedY, selectedChar, true);
                    char letter = takeAdjacentLetter(selectedX, selectedY, colors);
                    for (int i = 0; i < tiles.size(); i++) {
                        tile = tiles.get(tiles.keyAt(i));
                        if (tile != null && tile.isHighlighted()) {
                            tile.setLetter(letter, colors, phoneticTypeface);
                            tile.setSize(tileSize, tileSize);
                        }
                    }
                    return;

                case KOREAN_PAWN_SMALL:
                    // 오른쪽 타일의 글자로 왼쪽 방향 타일들을 바꾼다.
                    assignChar = ' ';
                    // An empty cell, or a cell past the edge that holds no key, leaves the space
                    // sentinel so the neighbour fallback runs.
                    t = tiles.get(((selectedX + 1)<<5)+selectedY);
                    if (t != null) {
                        assignChar = t.getLetter();
                        t.getColors(colors);
                    }

                    // Special codes, all at or above KOREAN_KING, are never copied; a neighbour
                    // letter and its colours are used instead.
                    if (assignChar >= KOREAN_KING || assignChar == ' ') {
                        // 와일드카드인 경우, takeAdjacent 하여 색상을 획득해온다.
                        assignChar = takeAdjacentLetter(selectedX, selectedY, colors);
                    }

                    // Walks from the tapped cell down to first index 0, rewriting only tiles that
                    // still show a letter.
                    for (int x = selectedX; x >= 0; x--) {
                        t = tiles.get(((x<<5) + selectedY));
                        if (t != null && t.isShowingLetter()) {
                            t.setLetter(assignChar, colors, phoneticTypeface);
                            t.setSize(tileSize, tileSize);
                        }
                    }
                    return;

                case '\u2659':
                    // 왼쪽 타일의 글자로 오른쪽 방향 타일들을 바꾼다.
                    assignChar = ' ';
                    // At first index 0 this key is negative, and the map never stores negative
                    // keys, so get returns null and the fallback runs.
                    t = tiles.get(((selectedX - 1)<<5)+selectedY);
                    if (t != null) {
                        assignChar = t.getLetter();
                        t.getColors(colors);
                    }

                    if (assignChar >= KOREAN_KING || assignChar == ' ') {
                        // 와일드카드인 경우, takeAdjacent 하여 색상을 획득해온다.
                        assignChar = takeAdjacentLetter(selectedX, selectedY, colors);
                    }

                    for (int x = selectedX; x < boardSize; x++) {
                        t = tiles.get(((x<<5) + selectedY));
                        if (t != null && t.isShowingLetter()) {
                            t.setLetter(assignChar, colors, phoneticTypeface);
                            t.setSize(tileSize, tileSize);
                        }
                    }
                    return;

                case KOREAN_CAPTAIN_DEFEATED:
                    // 아래 타일의 글자로 위쪽 방향 타일들을 바꾼다.
                    assignChar = ' ';
                    // This reads the next second index, which is the cell below on screen.
                    t = tiles.get((selectedX<<5) + selectedY + 1);
                    if (t != null) {
                        assignChar = t.getLetter();
                        t.getColors(colors);
                    }

                    if (assignChar >= KOREAN_KING || assignChar == ' ') {
                        assignChar = takeAdjacentLetter(selectedX, selectedY, colors);
                    }

                    // Rewrites from the tapped cell toward second index 0.
                    for (int y = selectedY; y >= 0; y--) {
                        t = tiles.get((selectedX<<5) + y);
                        if (t != null && t.isShowingLetter()) {
                            t.setLetter(assignChar, colors, phoneticTypeface);
                            t.setSize(tileSize, tileSize);
                        }
                    }
                    return;

                case KOREAN_CAPTAIN:
                    // 위 타일의 글자로 아래쪽 방향 타일들을 바꾼다.
                    assignChar = ' ';
                    // This reads the previous second index, which is the cell above on screen.
                    t = tiles.get((selectedX<<5) + selectedY - 1);
                    if (t != null) {
                        assignChar = t.getLetter();
                        t.getColors(colors);
                    }

                    if (assignChar >= KOREAN_KING || assignChar == ' ') {
                        assignChar = takeAdjacentLetter(selectedX, selectedY, colors);
                    }

                    for (int y = selectedY; y < boardSize; y++) {
                        t = tiles.get((selectedX<<5) + y);
                        if (t != null && t.isShowingLetter()) {
                            t.setLetter(assignChar, colors, phoneticTypeface);
                            t.setSize(tileSize, tileSize);
                        }
                    }
                    return;

                case KOREAN_ROOK:
                    // 인접 글자와 같은 글자인 타일을 전부 reveal
                    char destChar = takeAdjacentLetter(selectedX, selectedY, colors);
                    tile = tiles.get((selectedX<<5) + selectedY);
                    if (tile != null) {
                        tile.reveal(typeface);
                    }
                    for (int i = 0; i < tiles.size(); i++) {
                        tile = tiles.get(tiles.keyAt(i));
                        if (tile == null) continue;

                        if (tile.getLetter() == destChar && tile.isShowingLetter() == true) {
                            tile.reveal(typeface);
                        }
                    }
                    return;

                case KOREAN_CAPTAIN_PIERCE:
                    // 주변 3x3 타일 reveal
                    for (int dx = -1; dx < 2; dx++) {
                        for (int dy = -1; dy < 2; dy++) {
                            t = tiles.get(((selectedX + dx) << 5) + selectedY + dy);
                            if (t != null && t.isShowingLetter()) {
                                t.reveal(typeface);
                            }
                        }
                    }
                    return;

                // Removes every tile on both lines through the tapped cell; the tapped tile is
                // removed by the first loop.
                case KOREAN_HORSE:
                    // 십자 형태로 타일을 없앤다.
                    ++updateDepth;

                    for (int y = 0; y < boardSize; y++) {
                        int key = ((selectedX<<5)+y);
                        tile = tiles.get(key);
                        if (tile == null) continue;
                        tile.stop();
                        tiles.remove(key);
                    }
                    for (int x = 0; x < boardSize; x++) {
                        int key = ((x<<5)+selectedY);
                        tile = tiles.get(key);
                        if (tile == null) continue;
                        tile.stop();
                        tiles.remove(key);
                    }
                    break;

                default:
                    /** 해당셀 주변에 글자가 보이는 타일이 없는 경우에는 글자가 해소된다. **/
                    if (isSurrounded(selectedX, selectedY)) {
                        tile = tiles.get((selectedX<<5) + selectedY);
                        if (tile != null) {
                            tile.reveal(typeface);
                        }
                        return;
                    }
                    // 같은 글자로 연결된 타일을 마킹한다.
                    markConnected(selectedX, selectedY, selectedChar, true);

                    // The count includes the tapped tile, which the locating loop highlighted.
                    int selectedCount = 0;

                    for (int i = 0; i < tiles.size(); i++) {
                        PuzzleTile t2 = tiles.get(tiles.keyAt(i));
                        if (t2 == null) continue;
                        if (t2.isHighlighted()) selectedCount++;
                    }

                    // 3개를 넘는 만큼 점수 이펙트를 보여줌
                    if(selectedCount > 3) {
                        int total_count = selectedCount - 3;
                        spawnEffect(total_count, draggedTile.getPosX(), draggedTile.getPosY(), tileSize * 2);
                        VocabSession.getInstance().wrongCount += total_count;
                    }

                    // 3개 이상 연결되면 reveal, 아니면 흔들기만 한다.
                    for (int i = 0; i < tiles.size(); i++) {
                        PuzzleTile t2 = tiles.get(tiles.keyAt(i));
                        if (t2 == null) continue;
                        if (t2.isHighlighted()) {
                            // Three or more connected tiles are revealed; a chain of 1 or 2 only
                            // nudges.
                            if (selectedCount > 2) {
                                t2.reveal(typeface);
                            } else {
                                t2.nudge();
                            }
                        }
                    }
                    return;
            }

            // Only the breaking branches reach this point, and each raised updateDepth, so this
            // decrement balances it after the refill.
            resetBoard(false);
            --updateDepth;
        }
    }

    // 주변에 글자가 보이는 타일이 하나도 없으면 true
    private boolean isSurrounded(int selectedX, int selectedY) {
        int mtx = 4;
        PuzzleTile tile = null;
        if (selectedY - 1 >= 0) {
            tile = tiles.get((selectedX<<5)+selectedY - 1);
            if (tile != null && tile.isShowingLetter()) {
                mtx--;
            }
        }
        if (selectedY + 1 < boardSize) {
            tile = tiles.get((selectedX<<5)+selectedY + 1);
            if (tile != null && tile.isShowingLetter()) {
                mtx--;
            }
        }
        if (selectedX - 1 >= 0) {
            tile = tiles.get(((selectedX - 1)<<5)+selectedY);
            if (tile != null && tile.isShowingLetter()) {
                mtx--;
            }
        }
        if (selectedX + 1 < boardSize) {
            tile = tiles.get(((selectedX + 1)<<5)+selectedY);
            if (tile != null && tile.isShowingLetter()) {
                mtx--;
            }
        }

        return (mtx == 4);
    }

    // 지연된 보드 재구성.
    private synchronized void refillLater() {
        resetBoard(false);
    }

    /**
     * Pops a score rising from the bottom centre of the selection strip.
     */
    public synchronized void showScorePopup(int amount) {
        spawnEffect(amount, (int)boardRect.centerX(), (int)boardRect.bottom, tileSize * 2);
    }

    // 터치 입력을 막는다.
    private boolean inputLocked = false;
    void setInputLocked(boolean lock) {
        inputLocked = lock;
    }

    // 선택된 타일을 가운데 기준으로 펼친다.
    public synchronized void spreadTiles() {
        int midPoint = selectedTiles.size() / 2;
        for (int i = 0; i < selectedTiles.size(); i++) {
            PuzzleTile t = selectedTiles.get(i);
            if (t == null || t.isActive() == false) continue;
            int targetX = t.getPosX() + ((midPoint - i) * t.getWidth()) / 5;
            t.setTarget(targetX, t.getPosY(), true);
        }
    }

    // selected 타일을 다시 배치한다.
    public synchronized void clearSelection() {
        layoutSelectedTiles(-1, null);
    }

    // selected 타일을 날려버림.
    public synchronized void dismissSelected() {
        ++updateDepth;
        for (PuzzleTile tile : selectedTiles) {
            tile.setHome(screenWidth, tile.getPosY(), true);
            tile.returnToHome(true);
            tile.markDismissed();
        }
        selectedTiles.clear();
        --updateDepth;
    }

    /**
     * Joins the answer letters, not the shown letters, of the active selected tiles in selection
     * order, so the row order on screen is the spelled word.
     */
    public String getText() {
        if (selectedTiles.size() == 0) return "";

        StringBuilder stringBuilder = new StringBuilder();
        for(int i = 0; i < selectedTiles.size(); i++) {
            PuzzleTile tile = selectedTiles.get(i);
            if (tile.isActive() == true) {
                stringBuilder.append(tile.getAnswer());
            }
        }
        return(stringBuilder.toString());
    }

    /**
     * Only set when a press lands on a tile, so MOVE and UP gestures begin from a known tile.
     */
    private boolean touching = false;	  // 현재 터치이벤트가 캔버스에 event가 있는지 체크한다.
    private long touchDownTime;		// 터치한 시간
    private int touchDownX;
    private int touchDownY;

    // 터치한 시간이 0.2 초보다 크면.. false
    // 시간이 0.2초보다 작더라도. dx나 dy가 25 보다 크면 false
    private boolean isTapGesture(float x1, float x2, float y1, float y2) {
        long pressTime = System.currentTimeMillis() - touchDownTime;
        // avoid long press events...
        if (pressTime < 200) {
            // avoiding (or slop) gesture areas...
            float dx = Math.abs(x1 - x2);
            float dy = Math.abs(y1 - y2);
            if (dx > 25) {
                return (false);
            } else if (dy > 25) {
                return (false);
            } else {
                return (true);
            }
        }
        return (false);
    }

    /**
     * The tile nearest the current press; applySelectedTile and trySwapTiles both read it.
     */
    private PuzzleTile draggedTile = null;
    /**
     * Static and shared by all instances; rebuilt on every updateLayout.
     */
    static Bitmap starCheckBitmap;

    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        if (inputLocked == true) return true;

        int x = (int)event.getX();
        int y = (int)event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!touching) {
                    touching = true;
                    touchDownTime = System.currentTimeMillis();
                    touchDownX = x;
                    touchDownY = y;
                    draggedTile = null;
                    int distance = -1;

                    for (int i = 0; i < tiles.size(); i++) {
                        PuzzleTile tile = tiles.get(tiles.keyAt(i));
                        if (tile != null) {
                            // touchDistance returns -1 for a miss; otherwise the closest hit wins,
                            // so overlapping tiles resolve to the one whose distance is smallest.
                            int check = tile.touchDistance(x, y);
                            if (check == -1) continue;
                            if (distance == -1 || distance > check) {
                                draggedTile = tile;
                                distance = check;
                            }
                        }
                    }

                    if (draggedTile != null && draggedTile.isShowingLetter() == false) {
                        draggedTile.setLocked(true);
                    }

                    // Returning false when no tile was hit tells Android to send no further events
                    // for this gesture.
                    touching = draggedTile != null;
                    return touching;
                }
                // 이미 터치중이면 이동으로 처리한다.

            case MotionEvent.ACTION_MOVE:
                // Only tiles not showing a letter follow the finger; letter tiles stay put and are
                // swapped on release instead.
                if (draggedTile != null && draggedTile.isShowingLetter() == false) {
                    draggedTile.moveTo(x, y, false);
                    // The gap is requested only while the dragged tile overlaps the strip; an
                    // already-selected tile is excluded so its own slot closes.
                    layoutSelectedTiles(draggedTile.intersects(boardRect) ? x : -1, selectedTiles.contains(draggedTile) ? draggedTile : null);
                }
                break;

            case MotionEvent.ACTION_UP:
                if (touching
                        && isTapGesture(touchDownX, x, touchDownY, y)) {
                    // single clicking case
                    if (draggedTile != null
                            && !draggedTile.isMoving()) {
                        // Tapping a letter tile fires its effect; tapping any other tile toggles
                        // its membership at the end of the selection.
                        if (draggedTile.isShowingLetter()) {
                            applySelectedTile();
                        } else {
                            if (selectedTiles.contains(draggedTile)) {
                                // 이미 선택된타일이면 선택목록에서 삭제
                                selectedTiles.remove(draggedTile);
                                layoutSelectedTiles(-1, null);
                                // 원위치로 애니매이션.
                                draggedTile.returnToHome(true);
                                draggedTile.setSize(tileSize, tileSize);
                            } else {
                                // 선택되지 않은타일이면 맨뒤에 추가
                                selectedTiles.add(selectedTiles.size(), draggedTile);
                                layoutSelectedTiles(-1, null);
                            }
                        }
                    }
                } else if (draggedTile != null) {
                    // Released outside the strip: a selected tile leaves the selection, and any
                    // other tile tries a one-cell swap in the main drag direction.
                    if (!draggedTile.intersects(boardRect)) {
                        if (selectedTiles.contains(draggedTile)) {
                            // 이미 선택된타일이면 선택목록에서 삭제
                            selectedTiles.remove(draggedTile);
                            layoutSelectedTiles(-1, null);
                            // 원위치로 애니매이션.
                            draggedTile.returnToHome(true);
                            draggedTile.setSize(tileSize, tileSize);
                        } else {
                            boolean changed = false;
                            int xdiff = x - touchDownX;
                            int ydiff = y - touchDownY;
                            // Swap
                            if (Math.abs(xdiff) > Math.abs(ydiff)) {
                                // The swap needs the drag to run mostly along one axis with at
                                // most one tile of drift across it; otherwise changed stays false
                                // and the tile goes home.
                                if (Math.abs(ydiff) <= tileSize) {
                                    changed = trySwapTiles(xdiff > 0 ? 1 : -1, 0);
                                }
                            } else {
                                if (Math.abs(xdiff) <= tileSize) {
                                    changed = trySwapTiles(0, ydiff > 0 ? 1 : -1);
                                }
                            }

                            if (changed != true) {
                                // 원위치로 애니매이션.
                                draggedTile.returnToHome(true);
                                draggedTile.setSize(tileSize, tileSize);
                            }
                        }
                    } else {
                        int idx = 0;
                        if (selectedTiles.contains(draggedTile)) {
                            // The index is computed with the tile excluded, so it still matches
                            // the list after the tile is removed and then reinserted.
                            idx = layoutSelectedTiles(x, draggedTile);
                            selectedTiles.remove(draggedTile);
                        } else {
                            idx = layoutSelectedTiles(x, null);
                        }

                        selectedTiles.add(idx, draggedTile);

                        // 잠금을 푼다.
                        draggedTile.setLocked(false);
                        // The final layout without a gap notifies the listener with the new
                        // selection size.
                        layoutSelectedTiles(-1, null);
                    }
                }
                touching = false;
                break;
        }
        return (true);
    }


    /**
     * A counter rather than a flag, so nested mutators can run, such as a resetBoard inside
     * applySelectedTile or setBoardSize calling refillBoard. Drawing stays paused until the
     * outermost mutator has finished.
     */
    private int updateDepth = 0;

    /**
     * Swaps draggedTile with the neighbour one cell away in direction (xdiff, ydiff) only if the
     * swap makes three or more equal shown letters in a line. It tries the dragged letter at the
     * target cell along both line directions, then the target's letter at the dragged cell. A
     * missing neighbour, an off-board key, or equal shown letters on both tiles return false, and
     * nothing moves.
     */
    private boolean trySwapTiles(int xdiff, int ydiff) {
        if (draggedTile == null) return false;

        int selectedX = -1;
        int selectedY = -1;
        char selectedChar = ' ';

        for (int i = 0; i < tiles.size(); i++) {
            PuzzleTile tile = tiles.get(tiles.keyAt(i));
            if (tile == null) continue;
            int key = tiles.keyAt(i);
            if (draggedTile == tile) {
                selectedX = key>>5;
                selectedY = key-(selectedX<<5);
                selectedChar = tile.getLetter();
                tile.setHighlighted(true);
            } else {
                tile.setHighlighted(false);
            }
        }

        if (selectedX == -1 || selectedY == -1) return false;

        int constrainedLeft = selectedX + xdiff;
        int constrainedTop = selectedY + ydiff;
        int key = (constrainedLeft<<5) + constrainedTop;
        PuzzleTile target = tiles.get(key);
        if (target == null) return false;
        // Swapping two equal shown letters changes nothing on the board, so it is refused.
        if (target.getLetter() == draggedTile.getLetter() && target.isShowingLetter() && draggedTile.isShowingLetter()) {
            // 같은 글자끼리는 바꾸지 않음.
            return false;
        }

        boolean valid = false;

        // 옮긴 타일의 글자로 chain이 되는지 확인
        if (selectedChar < KOREAN_KING && draggedTile.isShowingLetter()) {
            // The target is highlighted so the walk cannot count it, since it is leaving that
            // cell. draggedTile is still highlighted from the locating loop, so it counts once as
            // the run's new member and also blocks the walk back into its old cell. Dragging an
            // 'a' next to two more 'a's gives 1 + 2 = 3, which is valid.
            target.setHighlighted(true);
            markRun(constrainedLeft, constrainedTop, selectedChar);
            target.setHighlighted(false);
            int chainCount = 0;
            for (int i = 0; i < tiles.size(); i++) {
                PuzzleTile tile = tiles.get(tiles.keyAt(i));
                if (tile == null) continue;
                if (tile.isHighlighted()) {
                    // 3개 이상일때...
                    chainCount++;
                    if (chainCount > 2) {
                        valid = true;
                        break;
                    }
                }
            }

            if (valid == false) {
                // 전부 리셋한다.
                for (int i = 0; i < tiles.size(); i++) {
                    PuzzleTile tile = tiles.get(tiles.keyAt(i));
                    if (tile != null) tile.setHighlighted(false);
                }
                // The first check cleared the highlights, so both tiles are marked again before
                // checking across lines.
                draggedTile.setHighlighted(true);
                target.setHighlighted(true);
                markVertical(constrainedLeft, constrainedTop, selectedChar);
                target.setHighlighted(false);
                chainCount = 0;
                for (int i = 0; i < tiles.size(); i++) {
                    PuzzleTile tile = tiles.get(tiles.keyAt(i));
                    if (tile == null) continue;
                    if (tile.isHighlighted()) {
                        // 3개 이상일때...
                        chainCount++;
                        if (chainCount > 2) {
                            valid = true;
                            break;
                        }
                    }
                }
            }
        }

        if (valid == false && target.getLetter() < KOREAN_KING && target.isShowingLetter()) {
            // 전부 리셋한다.
            for (int i = 0; i < tiles.size(); i++) {
                PuzzleTile tile = tiles.get(tiles.keyAt(i));
                if (tile != null) tile.setHighlighted(false);
            }
            // Roles reversed: the target counts as the incoming tile, and draggedTile is
            // highlighted only to block the walk and then unmarked so it is not counted.
            target.setHighlighted(true);
            // 다른 타일을 치환시켰을때 블럭 chain
            draggedTile.setHighlighted(true);
            markRun(selectedX, selectedY, target.getLetter());
            draggedTile.setHighlighted(false);

            int chainCount = 0;
            for (int i = 0; i < tiles.size(); i++) {
                PuzzleTile tile = tiles.get(tiles.keyAt(i));
                if (tile == null) continue;
                if (tile.isHighlighted()) {
                    // 3개 이상일때...
                    chainCount++;
                    if (chainCount > 2) {
                        valid = true;
                        break;
                    }
                }
            }

            if (valid == false) {
                // 전부 리셋한다.
                for (int i = 0; i < tiles.size(); i++) {
                    PuzzleTile tile = tiles.get(tiles.keyAt(i));
                    if (tile != null) tile.setHighlighted(false);
                }
                target.setHighlighted(true);
                // 다른 타일을 치환시켰을때 블럭 chain
                draggedTile.setHighlighted(true);
                markVertical(selectedX, selectedY, target.getLetter());
                draggedTile.setHighlighted(false);
                chainCount = 0;
                for (int i = 0; i < tiles.size(); i++) {
                    PuzzleTile tile = tiles.get(tiles.keyAt(i));
                    if (tile == null) continue;
                    if (tile.isHighlighted()) {
                        // 3개 이상일때...
                        chainCount++;
                        if (chainCount > 2) {
                            valid = true;
                            break;
                        }
                    }
                }
            }
        }

        if (valid) {
            // Keys and homes are exchanged together, so the map stays consistent with where each
            // tile animates to.
            tiles.put((selectedX<<5)+selectedY, target);
            tiles.put((constrainedLeft<<5)+constrainedTop, draggedTile);
            int x = draggedTile.getHomeX();
            int y = draggedTile.getHomeY();
            draggedTile.setHome(target.getHomeX(), target.getHomeY(), true);
            target.setHome(x, y, true);
            draggedTile.returnToHome(true);
            target.returnToHome(true);
        }

        return valid;
    }

    @Override
    public void run() {
        Canvas c = null;
        while (running) {
            try {
                c = null;
                if (surfaceHolder != null) {
                    if (surfaceHolder.getSurface().isValid() == false) {
                        // No canvas has been taken yet when the surface is invalid, so continue
                        // leaves nothing to post.
                        continue;
                    }

                    // 쓰레드 절전모드.
                    Thread.sleep(50);

                    if (updateDepth > 0) continue;

                    c = surfaceHolder.lockCanvas();
                    synchronized (this) {

                    /* Print a background. */
                    c.drawBitmap(backgroundBitmap, 0, 0, null);

                    /* Print a guideline and board bound */
                    if (boardRect != null) {
                        c.drawRect(boardRect, gridPaint);
                    }

                    /* Print tiles */
                    if (tiles != null && tiles.size() > 0) {
                        // Only grid keys are drawn here, so parked keys at 1024 offsets and beyond
                        // are skipped; only the busy-tile pass below draws them.
                        for (int x = 0; x < boardSize; x++) {
                            for (int y = 0; y < boardSize; y++) {
                                PuzzleTile tile = tiles.get((x<<5) + y);
                                if (tile == null) continue;
                                if (tile.isBusy() == false) {
                                    tile.draw(c);
                                }
                            }
                        }

                        if (selectedTiles != null && selectedTiles.isEmpty() == false) {
                            for (PuzzleTile draw : selectedTiles) {
                                if (draw.isActive() == false) continue;
                                draw.draw(c);
                            }
                        }

                        // 움직이는 타일은 마지막에 그려준다.
                        for (int i = 0; i < tiles.size(); i++) {
                            PuzzleTile tile = tiles.get(tiles.keyAt(i));
                            if (tile == null) continue;
                            // Busy tiles are drawn last so a tile in motion is painted over the
                            // grid and the selection.
                            if (tile.isBusy()) {
                                tile.draw(c);
                            }
                        }

                        // 이펙트를 그리고 끝난 것은 지운다.
                        if(effects != null && effects.isEmpty() == false) {
                            // Removing through the iterator drops finished effects during the loop
                            // without a ConcurrentModificationException.
                            for (Iterator iter = effects.listIterator(); iter.hasNext(); ) {
                                FloatingScore ef = ((FloatingScore)iter.next());
                                if (ef.isRunning()) {
                                    ef.draw(c);
                                    continue;
                                }
                                iter.remove();
                            }
                        }
                    }
                    }
                }
            } catch (Exception exp) {
            } finally {
                if (c != null && surfaceHolder != null) {
                    surfaceHolder.unlockCanvasAndPost(c);
                }
            }
        }
    }

    private ArrayList<FloatingScore> effects = null;
    private RectF boardRect = null;
    private Paint gridPaint = null;
    /**
     * The list order is the spelling order that getText returns and layoutSelectedTiles lays out
     * from left to right.
     */
    private ArrayList<PuzzleTile> selectedTiles = null;
    /**
     * Zero until updateLayout runs, which needs a known screen width.
     */
    private int tileSize;
    private SurfaceHolder surfaceHolder = null;
    /**
     * Read by the drawing thread in its loop condition; surfaceDestroyed and release clear it, and
     * surfaceCreated sets it again before starting a thread.
     */
    private boolean running = true;
    private Thread drawingThread = null;
    private BroadcastListener broadcastListener = null;
    /**
     * Every special code lies in U+2654..U+265E, so the checks against KOREAN_KING treat all of
     * them, and any higher code, as non-letters. The switch also handles U+2655, U+2656 and U+2659
     * by literal value.
     */
    private static final char KOREAN_KING = '\u2654';			//연결/대각선 타일을 흩어버리고 2초 후 보드를 다시 채움.
    private static final char KOREAN_BISHOP = '\u2657';		//연결된 타일들의 글자를 인접 글자로 바꿈
    private static final char KOREAN_PAWN_SMALL = '\u2658';	//오른쪽 글자로 왼쪽 방향 타일을 바꿈
    private static final char KOREAN_ROOK = '\u265c';			//인접 글자와 같은 글자인 타일을 전부 reveal.
    private static final char KOREAN_CAPTAIN = '\u265b';		//위 글자로 아래 방향 타일을 바꿈
    private static final char KOREAN_HORSE = '\u265e';			//십자가 형태로 delete.
    private static final char KOREAN_CAPTAIN_DEFEATED = '\u265a';	//아래 글자로 위 방향 타일을 바꿈
    private static final char KOREAN_CAPTAIN_PIERCE = '\u265d';	//주변 3x3 reveal
    private Bitmap backgroundBitmap = null;
    private Typeface typeface = null;
    private Typeface phoneticTypeface = null;

    /**
     * Static, so shared by all instances, and 0 until the first surfaceChanged; placement code
     * checks screenWidth > 0 before computing coordinates.
     */
    static int screenWidth, screenHeight;

    /**
     * The second index is packed into 5 bits of each key, so cells stay distinct only while
     * boardSize is below 32.
     */
    private int boardSize = 6;
    private SparseArray<PuzzleTile> tiles = null;

    /**
     * Must be set before setBoardSize; otherwise new tiles get no answer or letter, and
     * takeAdjacentLetter has no fallback.
     */
    public void setBroadcaseListener(BroadcastListener listener) {
        broadcastListener = listener;
    }

    @Override
    public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        boolean resize = false;
        if (screenWidth != width || screenHeight != height) {
            resize = true;
            ++updateDepth;
            screenWidth = width;
            screenHeight = height;
        }

        if (resize) {
            updateLayout();
            compactBoard(false);
            --updateDepth;
        }

        /**
         * Resizing backgroundBitmap
         */
        try {
            if (backgroundBitmap != null && backgroundBitmap.isRecycled() == false) backgroundBitmap.recycle();
            Bitmap source = BitmapFactory.decodeResource(getResources(), R.drawable.plain_sky_cloudy_bg);

            if (source != null) {
                backgroundBitmap = Bitmap.createScaledBitmap(source, screenWidth, screenHeight, false);
                if (source != backgroundBitmap) {
                    // recycle
                    if (source.isRecycled() == false) source.recycle();
                }
            }
        } catch(Exception ex) {
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        drawingThread = new Thread(this);
        running = true;
        drawingThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        running = false;
        if (drawingThread != null) {
            try {
                drawingThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            drawingThread = null;
        }
    }
}
