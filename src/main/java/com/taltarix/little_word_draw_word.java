package com.taltarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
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
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Surface view for the letter game: words are split into tiles on a board, and the player
 * taps or drags tiles into a tray above the board to spell one of the words.
 * Drawing is done on a background thread.
 */
public class little_word_draw_word extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    /**Listener told whether the tray holds more than one tile.*/
    public interface BroadcastListener {
        public void onStateChanged(boolean doUpdate);
    }

    private boolean running = true;
    private volatile Thread drawThread = null;
    private SurfaceHolder holder = null;
    static int screenWidth;
    static int screenHeight;
    private ArrayList<Map<String, String>> wordList  = null;
    private ArrayList<Bubble> tiles = null;
    private ArrayList<FloatingScore> trails = null;
    private int tileWidth;
    private int tileHeight;
    private RectF deploymentSquare = null;
    private Paint alphaPainter = null;
    private ArrayList<Bubble> selectedTiles = null;
    private Bitmap background = null;
    private Typeface typeface = null;
    private int maxObjects = 20;
    private int updateDepth = 0;
    private BroadcastListener listener = null;
    private Bubble draggedTile = null;
    private boolean hasTouch = false;
    private int THRESHOLD = 25;
    private long downTime;
    private int downX, downY;

    /**
     * @param context parent for this control to live in
     */
    public little_word_draw_word(Context context) {
        super(context);
        init(context);
    }

    /**
     * @param context parent for this control to live in
     * @param attrs set of attributes from the XML parser
     */
    public little_word_draw_word(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(context);
    }

    /**
     * @param context parent for this control to live in
     * @param attrs  set of attributes from the XML parser
     * @param i  default style attribute
     */
    public little_word_draw_word(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
        init(context);
    }

    /**
     * Arrange the tray of chosen tiles
     * @param x is the touch position where a tile is being dropped, or -1 for none
     * @param skip is the tile currently being dragged, left out of the layout
     * @return the tray index at which a tile dropped at x belongs
     */
    private int layoutTiles(int x, Bubble skip) {
        int posit = 0;
        // Tiles in the tray, not counting the dragged one. This is also the drop position returned
        // when x lies right of every tile, so the drop appends at the end.
        int result = selectedTiles.size() - (skip == null ? 0 : 1);

        // Tell the listener whether the tray holds more than one tile
        if (listener != null) listener.onStateChanged(result > 1);

        // An empty tray only ever takes a drop at index 0.
        if (result <= 0)
            return 0;

        // Slots to lay out: the tray tiles, plus one gap while a tile is held over the tray, minus
        // the dragged tile if it already sits in the tray.
        int size = selectedTiles.size() + (x == -1 ? 0 : 1) - (skip == null ? 0 : 1);
        int w = Math.min(tileWidth, (int)(deploymentSquare.width() / size));
        // Adding one slot width to the leftover space puts the first position half a slot in from
        // the row's left end, matching y, which is the tray's vertical middle. With a 400 wide
        // tray, tileWidth 90 and 5 slots, w = 80 and left = tray left + 40.
        int left = (int)(deploymentSquare.left + (deploymentSquare.width() - (w * size) + w) / 2);
        int y = (int)(deploymentSquare.top + (deploymentSquare.height() / 2));

        for (Bubble tile : selectedTiles) {
            if (skip == null || !skip.equals(tile)) {
                int wl = left + (posit * w);

                // The first tile whose slot starts right of the drop point gives up its place.
                // Clearing x keeps the gap to a single one.
                if (x != -1 && x < wl) {
                    // Leave a gap here for the dropped tile
                    result = posit;
                    posit++;
                    wl = left + (posit * w);
                    x = -1;
                }

                tile.setSize(w - 1, tileHeight - 1);
                tile.moveTo(wl, y, true);
                posit++;
            }
        }

        return result;
    }

    /**
     * Initialization of the lists, the tray paint and the surface callback
     * @param context is the requesting application
     */
    private void init(Context context) {
        tiles = null;
        selectedTiles = new ArrayList<>();
        selectedTiles.clear();
        trails = new ArrayList<>();
        deploymentSquare = new RectF();
        alphaPainter = new Paint();
        alphaPainter.setStrokeWidth(3);
        alphaPainter.setColor(Color.GRAY);
        alphaPainter.setStyle(Paint.Style.STROKE);
        Path shape = new Path();

        shape.addCircle(3, 3, 3, Path.Direction.CCW);
        holder = getHolder();
        holder.addCallback(this);
        typeface = KoreanMemoUtils.loadTypeface(context);
    }

    /**
     * Create a tile for a piece of a word and insert it at a random place on the board
     * @param text is the piece of the word shown on the tile
     * @param index is the index of the word the piece belongs to
     */
    private void addTile(String text, int index) {
        Bubble added = new Bubble();

        added.setTextWithFont(text, typeface);
        added.setHighlighted(true);
        added.setIndex(index);
        // The word's index is no longer needed, so the variable is reused for a random insert
        // position from 0 to size inclusive. This shuffles the board order, which arrangeTiles
        // turns into grid places.
        index = (int)(Math.random() * 30000) % (tiles.size() + 1);
        tiles.add(index, added);
    }

    /**
     * Add a floating score that moves up from the given point
     * @param d is the score shown
     * @param x is the horizontal position
     * @param y is the starting vertical position
     * @param h is the distance to rise
     */
    private synchronized void addTrail(int d, float x, float y, float h) {
        trails.add(new FloatingScore().configure(d, tileHeight).setTarget((int)x, (int)(y - h)).setStart((int)x, (int)y).start());
    }

    /**
     * Check whether to count a touch event as a tap or not (does it start/end quick and not far apart)
     * @param x1 is the X position at touch-down
     * @param x2 is the X position at touch-up
     * @param y1 is the Y position at touch-down
     * @param y2 is the Y position at touch-up
     * @return true if this should be counted as a tap
     */
    private boolean isTap(float x1, float x2, float y1, float y2) {
        // A tap must end within 200 ms and move no more than THRESHOLD pixels on each axis,
        // checked separately.
        if ((System.currentTimeMillis() - downTime) < 200) {
            if ((Math.abs(x1 - x2) > THRESHOLD) || (Math.abs(y1 - y2) > THRESHOLD))
                return false;

            return true;
        }

        return false;
    }

    /**
     * Split a word into pieces of one to three characters and add them to the board as tiles,
     * if they fit in the space left on the board.
     * @param kr is the Korean word to be placed on the board
     * @return true if the word was added, false otherwise
     */
    private boolean tryAddWord(String kr) {
        ArrayList<String> oss = new ArrayList<>();
        int i = 0;

        // A two-character word becomes two single-character pieces
        if (kr.length() == 2) {
            // With i at 0, "AB" becomes the pieces "A" and "B", and the loop below is skipped.
            oss.add(kr.substring(i, 1));
            kr = kr.substring(1);
        }

        // Cut the word into pieces of two, sometimes three, characters
        while (2 < kr.length()) {
            int size = 2;

            if ((4 < kr.length()) && (0.5 < Math.random()))
                size++;

            oss.add(kr.substring(i, size));
            kr = kr.substring(size);
        }

        oss.add(kr);

        // Number of tiles still free on the board
        int capacity = maxObjects - tiles.size();
        int total = oss.size();

        // One piece too many; merge two short neighbouring pieces
        if ((total - capacity) == 1) {
            boolean forward = false;

            // Only the first pair found is merged, and the merged piece has at most three
            // characters. If no pair qualifies, the word is rejected.
            for (i = 1; i < oss.size(); i++) {
                String a = oss.get(i - 1);
                String b = oss.get(i);

                if ((a.length() <= 1) && (b.length() <= 2)) {
                    oss.set(i - 1, a + oss.remove(i));
                    forward = true;
                    break;
                }

                if ((a.length() <= 2) && (b.length() <= 1)) {
                    oss.set(i - 1, a + oss.remove(i));
                    forward = true;
                    break;
                }
            }

            if (!forward)
                return false;
        }
        // One tile to spare; split an existing tile to fill it
        else if (capacity - oss.size() == 1) {
            boolean fail = true;

            // Only the first board tile with two or more characters is split. Its tail becomes a
            // new tile with the same word index, so the board fills exactly and that word can
            // still be spelled.
            for (Bubble tile : tiles) {
                if (tile.getText().length() >= 2) {
                    String str = tile.getText();

                    tile.setTextWithFont(str.substring(0, 1), typeface);
                    addTile(str.substring(1), tile.getIndex());
                    fail = false;
                    break;
                }
            }

            if (fail)
                return false;       // No tile can be split
        }

        // Too many pieces for the board
        if (oss.size() > capacity)
            return false;

        // Add all tiles to the board
        for (String os : oss) {
            // Each piece is tagged with the index the word will get in wordList, so a caller must
            // append the word to wordList exactly when this returns true, as loadWords does.
            addTile(os, wordList.size());
        }

        return true;
    }

    /**
     * Fill the board with tiles from the words of the study session, topping up
     * from the word book when the session runs out.
     */
    private void loadWords() {
        wordList = new ArrayList<>(7);
        tiles = new ArrayList<>(maxObjects);

        Map<String, String> dict;
        Pattern specChars = Pattern.compile("[ \u3000~\uff5e\u2026]");

        do {
            dict = VocabSession.getInstance().nextStudyItem();

            if (dict != null) {
                String str = KoreanMemoUtils.stripTags(dict.get("Kr"));
                int count = str.length();

                if ((count > 1) && (count < 13) && !specChars.matcher(str).find() && tryAddWord(str)) {
                    wordList.add(dict);
                }
            }
        } while ((tiles.size() < maxObjects) && (dict != null));

        if (tiles.size() < maxObjects) {
            List<Map<String, String>> library = WordBook.getInstance().getEntries();

            if ((library != null) && (library.size() > 0)) {
                SecureRandom select = new SecureRandom();
                int at = 0;
                int count = library.size();

                // At most one random pick per library entry, though a skipped word does not count
                // toward that limit.
                do {
                    dict = library.get(select.nextInt(count));

                    if (dict != null) {
                        String str = KoreanMemoUtils.stripTags(dict.get("Kr"));
                        int length = str.length();

                        if ((length > 1) && (length < 9)) {
                            // Skipped words don't count as an attempt
                            if (specChars.matcher(str).find())
                                continue;

                            if (tryAddWord(str)) {
                                wordList.add(dict);
                                // Words taken from the word book are also added to the study
                                // session.
                                VocabSession.getInstance().appendToStudy(dict);
                            }
                        }
                    }

                    at++;
                } while ((at < count) && (tiles.size() < maxObjects) && (dict != null));

                // This loop runs until the board is full, or until every entry has been tried
                // since the last word was placed.
                FillAttempts attempts = new FillAttempts(library.size());
                while ((tiles.size() < maxObjects) && !attempts.usedUp()) {
                    int index = (int)(Math.random() * 500000) % library.size();
                    dict = library.get(index);
                    int before = tiles.size();

                    if (dict != null) {
                        String str = KoreanMemoUtils.stripTags(dict.get("Kr"));

                        if ((str.length() > 1) && !specChars.matcher(str).find() && tryAddWord(str)) {
                            wordList.add(dict);
                            VocabSession.getInstance().appendToStudy(dict);
                        }
                    }

                    attempts.record(index, tiles.size() > before);
                }
            }
        }

        // Before the surface size is known, tiles get their places in surfaceChanged.
        if (screenWidth > 0)
            arrangeTiles();
    }

    /**
     * Using the screen size, find out the tile size
     */
    private void computeLayout() {
        // For a 1080 by 1920 surface with maxObjects 20: tileWidth = 243, m = 54, and tileHeight =
        // 1920 / 6 * 0.9 = 288, giving one tray row plus five board rows. The tray spans (27, 27)
        // to (1053, 342).
        tileWidth = (int)((float)screenWidth / 4.0f * 0.90f);
        int m = (int)((float)(screenWidth - tileWidth * 4) / 2);
        // The integer division happens before the 0.9 factor is applied.
        tileHeight = (int)(screenHeight / (maxObjects / 4 + 1) * 0.90f);
        deploymentSquare.set(m / 2, m / 2, screenWidth - m / 2, m + tileHeight);
    }

    /**
     * Lay out the board tiles below the tray, four tiles to a row.
     */
    private void arrangeTiles() {
        if ((tiles == null) || (tiles.size() == 0))
            return;

        // The board starts 10% below the tray's bottom edge. In the example above that is 342 *
        // 1.1, or 376.
        int total = (int)(1.1f * deploymentSquare.bottom);
        int left = (screenWidth - tileWidth * 4) / 2;
        int x = 0;
        int y = 0;

        for (Bubble tile : tiles) {
            tile.setHighlighted(false);

            int xa = left + x * tileWidth;
            int ya = total + y * tileHeight;

            tile.setSize(tileWidth - 1, tileHeight - 1);
            tile.setHome(xa, ya, false);
            x++;

            // Four tiles to a row, filled in list order.
            if (x > 3) {
                x = 0;
                y++;
            }
        }
    }

    /**
     * Drop the tiles that are no longer active from the board.
     */
    private synchronized void removeDeadTiles() {
        updateDepth++;
        for (Iterator<Bubble> iterator = tiles.iterator(); iterator.hasNext();) {
            Bubble tile = iterator.next();
            if (!tile.isActive()) {
                tile.stop();
                iterator.remove();
            }
        }

        updateDepth--;
    }

    /**
     * Stop the drawing loop and release the tiles and the background
     */
    public void release() {
        running = false;

        if (holder != null) holder.removeCallback(this);

        clearAll();

        if ((background != null) && !background.isRecycled())
            background.recycle();

        background = null;
    }

    /**
     * Set the maximum number of tiles on the board and load the words
     * @param max is the maximum number of tiles
     */
    public synchronized void setMaxWords(int max) {
        updateDepth++;
        maxObjects = max;

        // The layout must be recomputed before loadWords, because tileHeight depends on maxObjects
        // and loadWords arranges the tiles.
        if (screenWidth > 0)
            computeLayout();

        loadWords();
        updateDepth--;
    }

    /**
     * Send the tiles of the finished word off the board and empty the tray
     * @param aWord is the word that was spelled
     */
    public synchronized void finishWord(Map<String, String> aWord) {
        updateDepth++;
        // Word indexes are positions in wordList. wordList is only rebuilt by loadWords, so these
        // indexes stay valid between loads.
        int index = wordList.indexOf(aWord);

        for (Bubble tile: selectedTiles) {
            boolean remove = true;

            if (tile.getIndex() != index) {
                remove = false;

                String text = tile.getText();

                // A tile of another word with the same text stands in; swap the word indexes
                for (Bubble chose : tiles) {
                    if ((chose.getIndex() == index) && text.equals(chose.getText())) {
                        // The board tile takes over the other word's index so that word can still
                        // be spelled after this tray tile leaves; since its index changed, the
                        // loop below no longer dismisses it.
                        chose.setIndex(tile.getIndex());
                        remove = true;
                        break;
                    }
                }
            }

            if (remove) {
                tile.setHome(screenWidth, tile.getPosY(), true);
                tile.markDismissed();
            }

            tile.returnToHome(true);
        }

        int y = (int)(deploymentSquare.top + (deploymentSquare.height() / 2));

        for (Bubble tile : tiles) {
            if (tile.getIndex() == index) {
                // The word's remaining board tiles leave off the right edge at tray height.
                tile.setHome(screenWidth, y, true);
                tile.returnToHome(true);
                tile.markDismissed();
            }
        }

        selectedTiles.clear();
        updateDepth--;
        Handler handlePost = new Handler();

        // Dismissed tiles stay in the list and keep drawing until this prunes them two seconds
        // later. A Handler built with no arguments binds to the calling thread's looper, so this
        // must run on a looper thread.
        handlePost.postDelayed(this::removeDeadTiles, 2000);
    }

    /**
     * Remove all the tiles from the panel, freeing the model for the garbage collector.
     */
    protected synchronized void clearAll() {
        if (tiles != null) {
            for (Bubble tile : tiles) {
                if ((tile != null) && tile.isActive()) {
                    tile.stop();
                }
            }

            tiles.clear();
        }

        if (selectedTiles != null) {
            selectedTiles.clear();
        }

        if (trails != null) {
            trails.clear();
        }
    }

    /**
     * Show a floating score that rises from below the tray
     * @param score is the value shown
     */
    public void addTrailAt(int score) {
        // The score starts one tile height below the tray and rises by the tray's height.
        addTrail(score, deploymentSquare.centerX(), deploymentSquare.bottom + tileHeight, deploymentSquare.height());
    }

    /**
     * Find the tiles that have the same index as the given word, and highlight them; all others are unhighlighted
     * @param index is the index into the word list; replaced by the word of the first tray tile if there is one
     * @return the highlighted word index, or -1 if it is out of range
     */
    public int highlightWord(int index) {
        if ((tiles == null) || tiles.isEmpty())
            return index;

        updateDepth++;
        for (Bubble tile : tiles) {
            tile.setGlowing(false);
        }

        if ((selectedTiles != null) && selectedTiles.size() > 0) {
            // Once the tray holds tiles, the word of the first tray tile overrides the requested
            // index.
            index = selectedTiles.get(0).getIndex();
        }

        if ((index >= 0) && (index < wordList.size())) {
            for (Bubble tile: tiles) {
                if (tile.isActive() && (tile.getIndex() == index)) {
                    tile.setGlowing(true);
                }
            }
        } else {
            index = -1;
        }

        updateDepth--;

        return index;
    }

    /**
     * Shift each tray tile sideways by an amount depending on its distance from the middle of the tray
     */
    public void shiftSelected() {
        int center = selectedTiles.size() / 2;

        for (int i = 0; i < selectedTiles.size(); i++) {
            Bubble tile = selectedTiles.get(i);

            // For 4 tray tiles the center is 2, so the offsets are +2, +1, 0 and -1 fifths of a
            // tile width, nudging the row toward its middle.
            tile.setTarget(tile.getPosX() + (center - i) * tile.getWidth() / 5, tile.getPosY(), true);
        }
    }

    /**
     * Send all tray tiles back to their places on the board and empty the tray
     */
    public synchronized void resetSelected() {
        updateDepth++;
        for (Bubble tile : selectedTiles) {
            tile.setSize(tileWidth - 1, tileHeight - 1);
            tile.returnToHome(true);
        }

        selectedTiles.clear();
        updateDepth--;
    }

    /**
     * Count the number of tiles that are still in play
     * @return the active number of tiles remaining
     */
    public int getLittleCount() {
        int result = 0;

        if (tiles != null) {
            for (Bubble tile : tiles) {
                if (tile.isActive())
                    result++;
            }
        }

        return result;
    }

    /**
     * Get the word spelled by the tiles in the tray, if it's one of the set
     * @return the word, or null if the tray spells none of them
     */
    public Map<String, String> getText() {
        if (selectedTiles.size() == 0)
            return null;

        StringBuilder buffer = new StringBuilder();
        String str;

        for (Bubble grain: selectedTiles) {
            buffer.append(grain.getText());
        }

        str = buffer.toString();

        for (Map<String, String> word: wordList) {
            // Tray text is compared, ignoring case, with the tag-stripped word. The first word in
            // list order wins, so words that share a spelling return the earlier one.
            if (KoreanMemoUtils.stripTags(word.get("Kr")).equalsIgnoreCase(str)) {
                return word;
            }
        }

        return null;
    }

    /**
     * Pull the game word list out (not the tiles); this is the list of starting words
     * @return a list of starting words
     */
    public ArrayList<Map<String, String>> getWordList() {
        return wordList;
    }

    /**
     * On demand count the number of words in the starting game set
     * @return the count of words in the starting set
     */
    public int getWords() {
        return (wordList != null) ? wordList.size() : 0;
    }

    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        int x = (int)event.getX();
        int y = (int)event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!hasTouch) {
                    hasTouch = true;
                    downTime = System.currentTimeMillis();
                    downX = x;
                    downY = y;
                    draggedTile = null;
                    int distLast = -1;

                    // touchDistance returns -1 for a miss. Of the tiles hit, the nearest one is
                    // taken.
                    for (Bubble tile : tiles) {
                        int distNew = tile.touchDistance(x, y);

                        if (distNew != -1) {
                            if (distLast == -1 || (distLast > distNew)) {
                                draggedTile = tile;
                                distLast = distNew;
                            }
                        }
                    }

                    if (draggedTile != null)
                        draggedTile.setLocked(true);

                    // Returning false when no tile is hit means the rest of this gesture is not
                    // handled here.
                    hasTouch = draggedTile != null;
                    return hasTouch;
                }
                // A repeated down while a touch is in progress is handled as a move

            case MotionEvent.ACTION_MOVE:
                if (draggedTile != null) {
                    draggedTile.moveTo(x, y, false);
                    int left = draggedTile.intersects(deploymentSquare) ? x : -1;
                    layoutTiles(left, selectedTiles.contains(draggedTile) ? draggedTile : null);
                }

                break;

            case MotionEvent.ACTION_UP:
                // A tap toggles the tile: a tray tile goes back to the board at full board size,
                // and a board tile is appended to the end of the tray. A tile that is still moving
                // ignores the tap.
                if (hasTouch && isTap(downX, x, downY, y)) {
                    if ((draggedTile != null) && !draggedTile.isMoving()) {
                        if (selectedTiles.contains(draggedTile)) {
                            selectedTiles.remove(draggedTile);
                            layoutTiles(-1, null);
                            draggedTile.returnToHome(false);
                            int w = tileWidth - 1;
                            int h = tileHeight - 1;
                            draggedTile.setSize(w, h);
                        } else {
                            int size = selectedTiles.size();
                            selectedTiles.add(size, draggedTile);
                            layoutTiles(-1, null);
                        }
                    }
                } else if (draggedTile != null) {
                    // A drag released outside the tray sends the tile home, taking it out of the
                    // tray if it was there.
                    if (!draggedTile.intersects(deploymentSquare)) {
                        if (selectedTiles.contains(draggedTile)) {
                            selectedTiles.remove(draggedTile);
                            layoutTiles(-1, null);
                        }

                        draggedTile.returnToHome(false);
                        int w = tileWidth - 1;
                        int h = tileHeight - 1;
                        draggedTile.setSize(w, h);
                    } else {
                        int position;

                        if (selectedTiles.contains(draggedTile)) {
                            // The position is computed while the dragged tile is still left out of
                            // the layout, so it already indexes the tray as it will be once the
                            // tile is removed on the next line.
                            position = layoutTiles(x, draggedTile);
                            selectedTiles.remove(draggedTile);
                        } else {
                            position = layoutTiles(x, null);
                        }

                        selectedTiles.add(position, draggedTile);
                        draggedTile.setLocked(false);
                        layoutTiles(-1, null);
                    }
                }

                hasTouch = false;
                break;
        }

        return true;
    }

    /**
     * Drawing loop, repainting the background, the tray, the tiles and the floating scores
     * while the thread is running.
     */
    @Override
    public void run() {
        while (running && (drawThread == Thread.currentThread())) {
            Canvas canvas = null;

            try {
                if ((holder != null) && holder.getSurface().isValid()) {
                    Thread.sleep(50);

                    // Any method that changes the tile lists raises updateDepth around the change,
                    // and the frame is skipped while it is above zero. The 50 ms sleep still
                    // happens first.
                    if (updateDepth > 0)
                        continue;

                    synchronized (this) {
                    canvas = holder.lockCanvas();
                    canvas.drawBitmap(background, 0, 0, null);

                    if (deploymentSquare != null)
                        canvas.drawRect(deploymentSquare, alphaPainter);

                    if ((tiles != null) && !tiles.isEmpty()) {
                        // Board tiles are drawn in two passes so that busy tiles end up on top of
                        // the idle ones.
                        for (Bubble tile: tiles) {
                            if (!tile.isBusy()) tile.draw(canvas);
                        }

                        for (Bubble tile: tiles) {
                            if (tile.isBusy()) tile.draw(canvas);
                        }
                    }

                    if ((selectedTiles != null) && !selectedTiles.isEmpty()) {
                        // Tray tiles also belong to the board list, so this pass draws them a
                        // second time, on top of everything else.
                        for (Bubble tile : selectedTiles) {
                            tile.draw(canvas);
                        }
                    }

                    if ((trails != null) && !trails.isEmpty()) {
                        for (ListIterator<FloatingScore> it = trails.listIterator(); it.hasNext();) {
                            FloatingScore trail = it.next();

                            if (trail.isRunning()) trail.draw(canvas);
                            else it.remove();
                        }
                    }
                    }
                }
            } catch (Exception ignore) {
            } finally {
                if ((canvas != null) && (holder != null))
                    holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Assign the delegate to this as the broadcast (update) listener
     * @param delegate is the delegate who wants to hear from this view
     */
    public void setBroadcaseListener(BroadcastListener delegate) {
        listener = delegate;
    }

    /**
     * Called after the surface has changed; when the size differs, the layout is recomputed and the
     * tiles are given new home locations. The background is rescaled to the surface size.
     * @param holder is the holder for the surface on which the tiles are drawn
     * @param format is the surface format
     * @param width is the width of the render space
     * @param height is the height of the render space
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The layout is only redone when the size changes, but the background is rescaled on every
        // call.
        if ((screenWidth != width) || (screenHeight != height)) {
            updateDepth++;
            screenWidth = width;
            screenHeight = height;
            computeLayout();
            arrangeTiles();
            updateDepth--;
        }

        try {
            if ((background != null) && !background.isRecycled())
                background.recycle();

            Bitmap backRaw = BitmapFactory.decodeResource(getResources(), R.drawable.plain_sky_cloudy_bg);

            if (backRaw != null) {
                background = Bitmap.createScaledBitmap(backRaw, screenWidth, screenHeight, false);

                // createScaledBitmap can hand back the source bitmap when no scaling is needed,
                // and recycling it then would recycle the new background too.
                if (!(background == backRaw) && !backRaw.isRecycled())
                    backRaw.recycle();
            }
        } catch (Exception ignore) { }
    }

    /**
     * Called after the surface has been created; starts the drawing thread.
     * @param holder is the holder for the surface on which the tiles are drawn
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A new drawing thread starts on each surface creation. running is set before start so the
        // loop runs.
        Thread thread = new Thread(this);
        drawThread = thread;
        running = true;
        thread.start();
    }

    /**
     * Called after the surface has been destroyed; stops the drawing loop.
     * @param holder is the holder for the surface on which the tiles are drawn
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The loop ends after its current frame, and the thread is not joined.
        running = false;
    }
}
