/*
 * Runs a letter-bubble word game on a SurfaceView: bubbles sit in columns at the bottom, and an
 * answer box across the top collects the bubbles the player taps or drags into it. Bubbles are
 * chosen from study items and word book entries so that their letters can spell words, then
 * arranged into columns. A render thread started in surfaceCreated redraws about every 50 ms under
 * the view's lock, while the synchronized mutators raise lockDepth to make it skip frames during
 * their changes. Touch handling moves bubbles between the grid and answerTiles. The listener hears
 * when a submit becomes possible and when a column fills up.
 */
package com.taltarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.RectF;
import android.graphics.Typeface;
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
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// Word-drawing game.  Shows a grid of letter bubbles; the player drags
// or taps bubbles into the answer box to build a word.
public class bubble_pop_draw_word extends SurfaceView implements
		SurfaceHolder.Callback, Runnable {

	public interface BroadcastListener {
		void onAnswerReady();
		void onCanSubmit(boolean canSubmit);
	}

	private volatile boolean running = true;
	private Thread renderThread = null;
	private SurfaceHolder holder = null;
	/**
	 * Every bubble on the board; a bubble moved into the answer row stays in this list as well,
	 * and list order decides random insertion spots and grid fill order.
	 */
	private ArrayList<LetterBubble> tiles = null;
	private ArrayList<FloatingScore> effects = null;
	private RectF boardRect = null;
	private Paint borderPaint = null;
	private Paint selectPaint = null;
	private ArrayList<LetterBubble> answerTiles = null;
	private Bitmap background = null;
	private Typeface typeface = null;
	private int columns = 6;
	private Path linePath = null;
	/**
	 * Counts mutators in progress; the render loop skips drawing while it is above zero.
	 */
	private int lockDepth = 0;
	private boolean inputLocked = false;
	/**
	 * Static, so the view size and star image are shared by every instance of this view.
	 */
	static Bitmap starBitmap = null;
	static int viewWidth = 0;
	static int viewHeight = 0;
	private int cellSize = 0;

	private BroadcastListener listener = null;

	// touch-tracking state
	private LetterBubble draggedTile = null;
	private boolean dragging = false;
	/**
	 * Where and when the current touch went down, compared on release by isTap.
	 */
	private long touchDownTime = 0;
	private int touchDownX = 0;
	private int touchDownY = 0;

	public bubble_pop_draw_word(Context context) {
		super(context);
		init(context);
	}

	public bubble_pop_draw_word(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public bubble_pop_draw_word(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	// Lays out the answer row, leaving a free slot at midPt (or none if -1)
	// and skipping bypass.  Returns the index where a tile dropped at midPt
	// belongs.
	private int layoutAnswerRow(int midPt, LetterBubble bypass) {
		int idx = 0;
		int total = answerTiles.size();
		int adjust = (bypass == null ? 0 : 1);
		int current = total - adjust;

		// The count excludes bypass, so a dragged answer bubble does not count toward enabling
		// submit; at least two letters are needed.
		if (listener != null)
			listener.onCanSubmit(current > 1);
		// With nothing left to place, no bubble is repositioned and index 0 is returned.
		if (current <= 0)
			return 0;

		// One extra slot is reserved for the gap; e.g. three answer bubbles plus a gap, a 300-wide
		// box at left 0 and cellSize 60 give slots 4, tSize min(75, 60) = 60 and baseX (300 - 240
		// + 60) / 2 = 60.
		int slots = answerTiles.size() + (midPt == -1 ? 0 : 1)
				- (bypass == null ? 0 : 1);
		int tSize = (int) (boardRect.width() / slots);
		tSize = (tSize < cellSize ? tSize : cellSize);
		int baseX = (int) (boardRect.left
				+ (boardRect.width() - slots * tSize + tSize) / 2f);
		int midY = (int) (boardRect.top + boardRect.height() / 2f);
		for (LetterBubble at : answerTiles) {
			if (bypass != null && bypass.equals(at))
				continue;
			int left = idx * tSize + baseX;
			// The first bubble whose slot starts right of midPt is pushed one slot on, leaving the
			// gap; in the example with midPt 150, the slots at 60 and 120 stay, 180 is skipped,
			// the third bubble goes to 240 and 2 is returned. If no slot lies right of midPt,
			// current keeps the count and the drop goes to the end.
			if (midPt != -1 && midPt < left) {
				current = idx;
				idx++;
				left = idx * tSize + baseX;
				midPt = -1;
			}
			at.setSize(tSize, cellSize);
			at.setPosition(left, midY, true);
			idx++;
		}

		return current;
	}

	/**
	 * The score rises from (x, y) by offset pixels; showEffect passes the answer box height, so it
	 * climbs from the box bottom to its top.
	 */
	private void addEffect(int clr, int x, int y, int offset) {
		FloatingScore newEffect = new FloatingScore().configure(clr, cellSize)
				.setTarget(x, y - offset).setStart(x, y).start();
		effects.add(newEffect);
	}

	private void init(Context context) {
		tiles = new ArrayList<LetterBubble>();
		tiles.clear();
		answerTiles = new ArrayList<LetterBubble>();
		answerTiles.clear();
		effects = new ArrayList<FloatingScore>();
		boardRect = new RectF();
		borderPaint = new Paint();
		borderPaint.setStrokeWidth(3f);
		borderPaint.setColor(Color.GRAY);
		borderPaint.setStyle(Paint.Style.STROKE);

		linePath = new Path();
		selectPaint = new Paint();
		selectPaint.setStrokeWidth(5f);
		selectPaint.setColor(Color.RED);
		selectPaint.setAntiAlias(true);
		selectPaint.setDither(true);
		selectPaint.setStyle(Paint.Style.STROKE);
		selectPaint.setStrokeJoin(Paint.Join.ROUND);
		selectPaint.setStrokeCap(Paint.Cap.ROUND);
		selectPaint.setStrokeWidth(8f);
		Path path = new Path();
		path.addCircle(4f, 4f, 4f, Path.Direction.CCW);
		selectPaint.setPathEffect(new PathDashPathEffect(path, 16f, 8f,
				PathDashPathEffect.Style.ROTATE));

		holder = getHolder();
		holder.addCallback(this);
		typeface = KoreanMemoUtils.loadTypeface(context);
	}

	// Adds the letters of a word as bubbles, reusing unmarked matching
	// bubbles where possible and inserting new ones at random positions.
	private void spawnWord(String text, int total) {
		// Marks record which bubbles already stand for a letter of this word, so a repeated letter
		// needs a second bubble.
		for (LetterBubble bubble_ : tiles)
			bubble_.setMarked(false);
		for (int i = 0; i < text.length(); i++) {
			char letter = text.charAt(i);
			boolean needNew = true;
			Iterator<LetterBubble> itBubble = tiles.iterator();

			while (itBubble.hasNext()) {
				LetterBubble bub = itBubble.next();

				if (!bub.isMarked()) {
					if (bub.getLetter() == letter) {
						bub.setMarked(true);
						needNew = false;
						break;
					}
				}
			}
			// Once 49 or more bubbles exist, a new bubble is still added for a matched letter when
			// (int)(5 * random) is 0, 2 or 4, about three times in five.
			if (needNew
					|| (tiles.size() >= 49 && (int) (5.0f * Math.random()) % 2 == 0)) {
				LetterBubble newBub = new LetterBubble();
				newBub.setLetter(letter, typeface);
				newBub.setMarked(true);
				// Random insertion index in 0..size, so the new bubble can also go at the end.
				int pos = (int) (30000 * Math.random()) % (tiles.size() + 1);
				tiles.add(pos, newBub);
				// Stops mid-word once total is reached, so a word may be only partly added.
				if (tiles.size() >= total)
					break;
			}
		}
	}

	/**
	 * A tap is a release within 200 ms of the down and within 25 px of it on each axis; e.g. 150
	 * ms with a 10 px drift counts, 250 ms does not.
	 */
	private boolean isTap(float sx, float ex, float sy, float ey) {
		long dt = System.currentTimeMillis() - touchDownTime;
		if (!(dt < 200))
			return false;
		float dx = Math.abs(sx - ex);
		float dy = Math.abs(sy - ey);

		return !(dx > 25f || dy > 25f);
	}

	private void refillTiles(int size, boolean affect) {
		Map<String, String> entry = null;
		int refillAt = size;
		String text = null;

		// Study items are tried first; continue jumps to the loop condition, so skipped words
		// still end the loop once the board is full or items run out.
		do {
			entry = VocabSession.getInstance().nextStudyItem();
			if (entry == null)
				break;
			text = KoreanMemoUtils.stripTags(entry.get("Kr"));
			int count = text.length();
			if (count <= 1)
				continue;
			// On a non-empty board a word is skipped if it shares no letter with the board while
			// affect is set, if all its letters are already there, or if its missing letters
			// exceed the room left.
			if (tiles.size() > 0) {
				int matches = countMatches(text);
				if (affect && !(matches > 0))
					continue;
				if (matches == count)
					continue;
				if (refillAt - tiles.size() < count - matches)
					continue;
			} else if (count > refillAt)
				refillAt = count;
			// An empty board first raises refillAt to the word length, so the first word is never
			// cut short.
			spawnWord(text, refillAt);
		} while (tiles.size() < refillAt && entry != null);

		// Falls back to random word book entries, one pick per entry in the book at most. Here a
		// fully present word is accepted once the board holds 49 or more bubbles, and each word
		// used is appended to the study session.
		if (tiles.size() < refillAt) {
			// The for header only guards against a missing or empty book; the break at its end
			// means the body runs once.
			for (List<Map<String, String>> words = WordBook.getInstance()
					.getEntries(); words != null && words.size() > 0;) {
				entry = null;
				SecureRandom rand = new SecureRandom();
				int bookSize = words.size();
				int round = 0;

				do {
					int pos = rand.nextInt(bookSize);
					entry = words.get(pos);
					if (entry != null) {
						text = KoreanMemoUtils
								.stripTags(entry.get("Kr"));
						int count = text.length();
						if (count > 1) {
							if (tiles.size() > 0) {
								int matches = countMatches(text);
								if (affect
										&& !(matches > 0))
									continue;
								if (matches == count
										&& 49 > tiles.size())
									continue;
								if (refillAt - tiles.size() < count
										- matches)
									continue;
							} else if (count > refillAt)
								refillAt = count;
							spawnWord(text, refillAt);
							VocabSession.getInstance()
									.appendToStudy(entry);
						}
					}
				} while (++round < bookSize && tiles.size() < refillAt
						&& entry != null);

				// As a last resort, any word of two or more letters is spawned until the board is
				// full, or until every word has been tried since the last one added a tile.
				FillAttempts attempts = new FillAttempts(words.size());
				while (tiles.size() < refillAt && !attempts.usedUp()) {
					int pos = (int) (500000d * Math.random())
							% words.size();
					entry = words.get(pos);
					int before = tiles.size();
					if (entry != null) {
						String string = KoreanMemoUtils
								.stripTags(entry.get("Kr"));
						if (string.length() > 1)
							spawnWord(string, refillAt);
					}
					attempts.record(pos, tiles.size() > before);
				}
				break;
			}
		}
		// Before the first surfaceChanged the view size is unknown, so arranging waits until then.
		if (viewWidth > 0)
			arrangeTiles(affect);
	}

	private void arrangeTiles(boolean animate) {
		// Same geometry as computeLayout; e.g. width 600, height 1000 and 6 columns give cellSize
		// 90, spaceX 30, baseY 880 as the bottom row's y, separatorY 730 and 11 rows.
		int spaceX = (viewWidth - columns * cellSize) / 2;
		int baseY = viewHeight - spaceX - cellSize;
		int separatorY = baseY - (spaceX + spaceX + cellSize);
		int baseRows = separatorY / cellSize + 3;

		if (animate) {
			int[][] gridArray = new int[columns][baseRows];
			for (int i = 0; i < columns; i++)
				Arrays.fill(gridArray[i], -1);
			int rndX = (int) (100f * Math.random()) % columns;
			int idx = 0;
			int coordX = rndX;
			int coordY = baseRows - 1;

			while (idx < tiles.size()) {
				LetterBubble bubble_ = tiles.get(idx);
				int pos = idx;
				idx++;
				if (bubble_.isAlive()) {
					// A bubble with a home keeps its cell, found by reversing homeX = spaceX + col
					// * cellSize and homeY = baseY - row * cellSize.
					if (bubble_.getHomeX() != 0
							&& bubble_.getHomeY() != 0) {
						int x = (bubble_.getHomeX() - spaceX)
								/ cellSize;
						int y = (baseY - bubble_.getHomeY())
								/ cellSize;
						gridArray[x][y] = pos;
					} else {
						// A new bubble starts at the top centre without animation and takes the
						// next cell of the top row, starting at a random column and wrapping;
						// after a full sweep back to rndX, the next row down is used.
						bubble_.setSize(cellSize, cellSize);
						int oldX = (viewWidth - cellSize) / 2;
						bubble_.setHome(oldX, 0, false);
						gridArray[coordX][coordY] = pos;
						coordX++;
						if (coordX >= columns)
							coordX = 0;
						if (coordX == rndX)
							coordY--;
					}
				}
			}

			boolean doZoomOnce = false;
			// Each column is compacted downward: the nth occupied cell from the bottom gets row n,
			// and only bubbles whose home changes are dropped toward it.
			for (int x = 0; x < columns; x++) {
				int row = 0;
				for (int y = 0; y < baseRows; y++) {
					if (gridArray[x][y] == -1)
						continue;
					if (y != row) {
						idx = gridArray[x][y];
						LetterBubble bubble_ = tiles.get(idx);
						int homeX = x * cellSize + spaceX;
						int homeY = baseY - row * cellSize;
						if (homeX != bubble_.getHomeX()
								|| homeY != bubble_.getHomeY()) {
							bubble_.setHome(homeX, homeY, true);
							bubble_.drop(false);
						}
					}
					row++;
				}
				// A column holding baseRows - 1 bubbles after compaction triggers onAnswerReady,
				// once per call however many columns qualify.
				if (row == baseRows - 1)
					doZoomOnce = true;
			}
			if (doZoomOnce && listener != null)
				listener.onAnswerReady();
		} else {
			// Without animation, bubbles fill rows from the bottom left in list order, columns per
			// row, and their marks are cleared.
			int x = 0;
			int y = 0;
			for (LetterBubble bubble_ : tiles) {
				bubble_.setMarked(false);
				int newX = x * cellSize + spaceX;
				int newY = baseY - y * cellSize;
				bubble_.setSize(cellSize, cellSize);
				bubble_.setHome(newX, newY, false);
				x++;
				if (x >= columns) {
					y++;
					x = 0;
				}
			}
		}
	}

	private void addSeparatorTile() {
		LetterBubble newBub = new LetterBubble();
		newBub.setLetter('=', typeface);
		// The '=' bubble goes to a random index unmarked and counts toward the refill target like
		// any other bubble.
		int pos = (int) (30000 * Math.random()) % (tiles.size() + 1);
		tiles.add(pos, newBub);
	}

	private void computeLayout() {
		// The cell takes 90% of a column width, leaving the rest as margins; with the figures
		// above, boardRect becomes (15, 15, 585, 120).
		cellSize = (int) (0.9f * (viewWidth / columns));
		int spaceX = (viewWidth - columns * cellSize) / 2;
		int baseY = viewHeight - spaceX - cellSize;
		int separatorY = baseY - (spaceX + spaceX + cellSize);
		int baseRows = separatorY / cellSize + 3;
		int ansRows = 3;
		int solidUnder = 0;

		solidUnder = (baseRows - ansRows) * cellSize;
		boardRect.set(spaceX / 2, spaceX / 2, viewWidth - spaceX / 2, spaceX
				+ cellSize);
		linePath.reset();
		// The dashed line sits 8 px above the top of the lowest baseRows - 3 rows: 880 - 8 * 90 -
		// 8 = 152 in the example.
		int solidSep = baseY - solidUnder - 8;
		linePath.moveTo(0, solidSep);
		linePath.lineTo(viewWidth, solidSep);
		linePath.close();
		// The star image is rescaled to two thirds of a cell, 60 px in the example; errors while
		// decoding or scaling are ignored.
		try {
			if (starBitmap != null)
				starBitmap.recycle();
			Bitmap tmpMap = BitmapFactory.decodeResource(getResources(),
					R.drawable.star_check_swatch);
			starBitmap = Bitmap.createScaledBitmap(tmpMap, 2 * cellSize / 3,
					2 * cellSize / 3, false);
		} catch (Exception e) {
		}
	}

	/**
	 * Counts how many letters of the word can be taken from distinct bubbles, leaving those
	 * bubbles marked; e.g. bubbles A, B, A and the word AAC give 2. Words under two letters return
	 * 0 without touching marks.
	 */
	public int countMatches(String targetWord) {
		int count0 = targetWord.length();
		int count1 = 0;

		if (count0 < 2)
			return 0;
		// prepare to count
		for (LetterBubble bubble_ : tiles)
			bubble_.setMarked(false);
		for (int i = 0; i < targetWord.length(); i++) {
			char key = targetWord.charAt(i);
			for (LetterBubble bubble_ : tiles) {
				if (bubble_.isMarked())
					continue;
				if (bubble_.getLetter() == key) {
					bubble_.setMarked(true);
					count1 += 1;
					break;
				}
			}
		}
		return count1;
	}

	/**
	 * Stops the render loop and frees bubbles and the background, but does not wait for the render
	 * thread.
	 */
	public void release() {
		running = false;
		if (holder != null)
			holder.removeCallback(this);
		clearTiles();
		if (background != null) {
			if (background.isRecycled() == false) {
				background.recycle();
			}
		}
		background = null;
	}

	public synchronized void setColumns(int columns) {
		lockDepth++;
		this.columns = columns;
		// The first target is ceil(0.4 * columns) full rows, e.g. 6 columns give 3 rows of 18
		// bubbles; the '=' bubble is added first, so it is among them.
		int rows = (int) Math.ceil(0.4f * this.columns)
				* this.columns;
		if (viewWidth > 0)
			computeLayout();
		addSeparatorTile();
		refillTiles(rows, false);
		lockDepth--;
	}

	// Removes bubbles that are no longer alive and adds up to two rows of
	// new ones; optionally one of them is a '=' tile.
	public synchronized void replenish(int needed, boolean advance) {
		// Dead bubbles are stopped and removed first, then at most two rows are added. With
		// advance, one of those places goes to a '=' bubble. affect true makes new words share a
		// letter with the board and animates their arrival.
		lockDepth++;
		Iterator<LetterBubble> itBubble = tiles.iterator();
		while (itBubble.hasNext()) {
			LetterBubble p = itBubble.next();
			if (p.isAlive() == false) {
				p.stop();
				itBubble.remove();
			}
		}
		if (needed > columns + columns)
			needed = columns + columns;
		if (advance) {
			needed--;
			addSeparatorTile();
		}
		refillTiles(tiles.size() + needed, true);
		lockDepth--;
	}

	void setInputLocked(boolean lock) {
		// While locked, onTouchEvent consumes every event without acting.
		inputLocked = lock;
	}

	/**
	 * Returns the word length if every letter finds its own unmarked bubble, otherwise -1, which
	 * also covers words of fewer than two letters; bubbles matched before a miss stay marked.
	 */
	public int matchWord(String targetWord) {
		int count0 = targetWord.length();
		int count1 = 0;

		if (count0 <= 1)
			return -1;
		// prepare to match
		for (LetterBubble bubble_ : tiles)
			bubble_.setMarked(false);
		for (int i = 0; i < targetWord.length(); i++) {
			char key = targetWord.charAt(i);
			boolean matches = false;
			for (LetterBubble bubble_ : tiles) {
				if (bubble_.isMarked())
					continue;
				if (bubble_.getLetter() == key) {
					bubble_.setMarked(true);
					count1 += 1;
					matches = true;
					break;
				}
			}
			if (matches == false)
				return -1;
		}
		return count1;
	}

	protected synchronized void clearTiles() {
		if (tiles != null) {
			for (LetterBubble bubble_ : tiles) {
				if (bubble_ != null) {
					if (bubble_.isAlive())
						bubble_.stop();
				}
			}
			tiles.clear();
		}
		if (answerTiles != null)
			answerTiles.clear();
		if (effects != null)
			effects.clear();
	}

	public synchronized void showEffect(int clr) {
		int x = (int) boardRect.centerX();
		int y = (int) boardRect.bottom;
		int height = (int) boardRect.height();
		addEffect(clr, x, y, height);
	}

	/**
	 * Shifts each answer bubble from its current spot by a fifth of its width per place from the
	 * middle index; with four bubbles the offsets are +2, +1, 0 and -1 fifths, drawing the left
	 * ones rightward.
	 */
	public void fanAnswerRow() {
		int pos = answerTiles.size() / 2;
		int at = 0;
		for (LetterBubble bubble_ : answerTiles) {
			int x0 = bubble_.getX();
			int y0 = bubble_.getY();
			x0 += (pos - at) * bubble_.getWidth() / 5;
			bubble_.setDestination(x0, y0, true);
			at = at + 1;
		}
	}

	/**
	 * Each answer bubble is sent to the right edge and popped, then the grid is rearranged with
	 * animation before the row is emptied.
	 */
	public synchronized void flushAnswer() {
		lockDepth++;
		for (LetterBubble bubble_ : answerTiles) {
			int startX = viewWidth;
			bubble_.setHome(startX, bubble_.getY(), true);
			bubble_.drop(true);
			bubble_.pop();
		}
		arrangeTiles(true);
		answerTiles.clear();
		lockDepth--;
	}

	/**
	 * Bubbles go back to cell size and drop home; the row is emptied without a new layout.
	 */
	public synchronized void returnAnswerTiles() {
		lockDepth++;

		Iterator<LetterBubble> itBubble = answerTiles.iterator();
		while (itBubble.hasNext()) {
			LetterBubble letter = itBubble.next();
			letter.setSize(cellSize, cellSize);
			letter.drop(true);
		}
		answerTiles.clear();

		lockDepth--;
	}

	public String getText() {
		StringBuilder sb = new StringBuilder();

		// Letters are joined in answer-row order; an empty row gives an empty string.
		if (answerTiles.size() == 0)
			return "";
		for (LetterBubble c : answerTiles) {
			sb.append(c.getLetter());
		}
		return sb.toString();
	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		if (inputLocked)
			return true;

		int action = event.getAction();
		int midPt = -1;
		int x = (int) event.getX();
		int y = (int) event.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (dragging == false) {
				dragging = true;
				touchDownTime = System.currentTimeMillis();
				touchDownX = x;
				touchDownY = y;
				draggedTile = null;
				// The bubble with the smallest hitTest result wins, -1 meaning a miss; when none
				// is hit, returning false here means the rest of this gesture is not delivered.
				int minDistance = -1;

				for (LetterBubble bubble_ : tiles) {
					int dist = bubble_.hitTest(x, y);
					if (dist != -1) {
						if (minDistance == -1 || minDistance > dist) {
							minDistance = dist;
							draggedTile = bubble_;
						}
					}
				}
				if (draggedTile != null)
					draggedTile.setPinned(true);
				else {
					dragging = false;
					return false;
				}
				return true;
			}
			// a repeated down while dragging is handled as a move
		case MotionEvent.ACTION_MOVE:
			// While dragged over the answer box, x opens a gap in the row; a bubble already in the
			// row is skipped so its old slot closes.
			if (draggedTile != null) {
				draggedTile.setPosition(x, y, false);
				midPt = (draggedTile.overlaps(boardRect) == false ? -1 : x);
				LetterBubble dragItem = (answerTiles.contains(draggedTile) ? draggedTile
						: null);
				layoutAnswerRow(midPt, dragItem);
			}
			break;
		case MotionEvent.ACTION_UP:
			// A tap toggles membership: a free bubble joins the end of the row, while a row bubble
			// leaves and drops home at cell size. A bubble that is still moving ignores the tap.
			if (dragging
					&& isTap(touchDownX, x, touchDownY, y)) {
				if (draggedTile != null && !draggedTile.isMoving()) {
					if (answerTiles.contains(draggedTile) == false) {
						int lastIndex = answerTiles.size();
						answerTiles.add(lastIndex, draggedTile);
						layoutAnswerRow(-1, null);
					} else {
						answerTiles.remove(draggedTile);
						layoutAnswerRow(-1, null);
						draggedTile.drop(true);
						draggedTile.setSize(cellSize, cellSize);
					}
				}
			} else if (draggedTile != null) {
				// Released outside the box, the bubble leaves the row if it was in it and drops
				// home.
				if (draggedTile.overlaps(boardRect) == false) {
					if (answerTiles.contains(draggedTile)) {
						answerTiles.remove(draggedTile);
						layoutAnswerRow(-1, null);
					}
					draggedTile.drop(true);
					draggedTile.setSize(cellSize, cellSize);
				} else {
					// Released inside, the index is counted among the other bubbles, which matches
					// the list once this bubble is removed; it is then inserted there, unpinned,
					// and the row is laid out afresh.
					if (answerTiles.contains(draggedTile)) {
						midPt = layoutAnswerRow(x, draggedTile);
						answerTiles.remove(draggedTile);
					} else {
						midPt = layoutAnswerRow(x, null);
					}
					answerTiles.add(midPt, draggedTile);
					draggedTile.setPinned(false);
					layoutAnswerRow(-1, null);
				}
			}
			dragging = false;
			break;
		}
		return true;
	}

	@Override
	public void run() {
		while (running) {
			Canvas canvas = null;
			try {
				if (holder != null) {
					if (holder.getSurface().isValid() == true) {
						Thread.sleep(50);
						// While a mutator holds lockDepth the frame is skipped; canvas is still
						// null, so finally posts nothing.
						if (lockDepth > 0)
							continue;
						canvas = holder.lockCanvas();
						// Drawing under the view's lock keeps touch handling and the synchronized
						// mutators from changing the lists mid-frame.
						synchronized (this) {
						
						canvas.drawBitmap(background, 0, 0, null);

						if (boardRect != null) {
							canvas.drawRect(boardRect, borderPaint);
							canvas.drawPath(linePath, selectPaint);
						}
						if (tiles != null && tiles.isEmpty() == false) {
							// Idle bubbles are drawn first so busy ones appear on top, then answer
							// bubbles, then effects; finished effects are dropped here.
							for (LetterBubble p : tiles) {
								if (!p.isBusy())
									p.draw(canvas);
							}
							for (LetterBubble p : tiles) {
								if (p.isBusy())
									p.draw(canvas);
							}
						}
						if (answerTiles != null
								&& answerTiles.isEmpty() == false) {
							for (LetterBubble p : answerTiles)
								p.draw(canvas);
						}
						if (effects != null && effects.isEmpty() == false) {
							Iterator<FloatingScore> itEffect = effects
									.listIterator();
							while (itEffect.hasNext()) {
								FloatingScore effect = itEffect.next();
								if (effect.isRunning()) {
									effect.draw(canvas);
								} else {
									itEffect.remove();
								}
							}
						}
						}
					}
				}
			} catch (Exception e) {
				// keep the render loop running
			} finally {
				// The canvas is posted even when drawing threw, so the surface does not stay
				// locked.
				if (canvas != null) {
					if (holder != null)
						holder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

	public void setBroadcaseListener(BroadcastListener listener) {
		this.listener = listener;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Only a size change reruns the layout, and bubbles snap to their cells without animation.
		boolean rearrange = (viewWidth != width || viewHeight != height);
		if (rearrange) {
			lockDepth++;
			viewWidth = width;
			viewHeight = height;
			computeLayout();
			arrangeTiles(false);
			lockDepth--;
		}
		try {
			if (background != null) {
				if (background.isRecycled() == false) {
					background.recycle();
				}
			}
			Bitmap tmpcold = BitmapFactory.decodeResource(getResources(), R.drawable.plain_sky_cloudy_bg);
			
			if(tmpcold != null){
				background = Bitmap.createScaledBitmap(tmpcold, viewWidth, viewHeight, false);
				// createScaledBitmap may return the source itself, so the source is recycled only
				// when a new bitmap was made.
				if (background != tmpcold) {
					if (tmpcold.isRecycled() == false) {
						tmpcold.recycle();
					}
				}
			}
		} catch (Exception e) {
			//fail scale bitmap
		}
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Each new surface starts a new render thread. surfaceDestroyed clears the flag, which
		// ends the loop, and waits for the thread to finish.
		Thread thread = new Thread(this);
		running = true;
		renderThread = thread;
		thread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Interrupts are ignored and the join is retried; returning only after the loop ends keeps
		// any drawing from reaching the surface once it is gone.
		running = false;
		if (renderThread != null) {
			boolean retry = true;
			while (retry) {
				try {
					renderThread.join();
					retry = false;
				} catch (InterruptedException e) {
				}
			}
			renderThread = null;
		}
	}
}
