/*
 * Runs a seven-row letter puzzle on a SurfaceView. loadWords takes seven words from the study
 * session, topping up from the word book when needed. It cuts and pads those words into rows of
 * increasing length and shuffles each row into LetterTile objects, with the leftover letters
 * forming a shared pool. Touch handling lets the user tap or drag tiles from the current row or
 * the pool into boardRect, where layoutSelected keeps them centered in spelling order. commitWord
 * then makes that selection the current row's word, moves the row's unused tiles into the pool and
 * advances currentRow. Touch handling, round and commit changes and the render loop all
 * synchronize on the view, and the loop skips frames while busyCount is above zero.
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
import android.graphics.Rect;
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
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The view is its own render thread body: surfaceCreated starts a Thread on it, and run draws
 * until running is cleared or the thread is replaced.
 */
public class spell_seven_draw_word extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	/**
	 * Receives true when more than one tile stays placed on the board and false otherwise; it is
	 * called from layoutSelected during touch handling.
	 */
	public interface BroadcastListener {
		void onSelectionChanged(boolean enabled);
	}

	/**
	 * Shared by every instance and zero until surfaceChanged runs; layout steps check screenWidth
	 * > 0 before placing anything.
	 */
	static int screenWidth;
	static int screenHeight;

	private boolean running = true;

	private SurfaceHolder holder = null;

	private ArrayList<Map<String, String>> wordList = null;
	/**
	 * One tile list per word row, top to bottom; rows before currentRow hold committed selections,
	 * and row currentRow is the one the user may pick from.
	 */
	private ArrayList<ArrayList<LetterTile>> letterRows = null;
	private int currentRow = 0;
	private ArrayList<FloatingScore> spellLines = null;

	private Rect boardRect = null;
	private Paint borderPaint = null;
	private Paint linePaint = null;
	/**
	 * Tiles placed on the board, in spelling order; they also stay in their row or pool list until
	 * commitWord.
	 */
	private ArrayList<LetterTile> selectedTiles = null;
	/**
	 * Spare letters usable on any row: the filler left by loadWords plus the unused tiles of each
	 * committed row.
	 */
	private ArrayList<LetterTile> poolTiles = null;
	private Bitmap background = null;

	/**
	 * Both the number of words loaded and the number of rows.
	 */
	private final int maxWords = 7;
	private int tileSize;

	private Typeface typeface = null;
	private Path linePath = null;

	/**
	 * Nonzero while a layout, load or commit is in progress; the render loop draws only when it is
	 * zero or below.
	 */
	private int busyCount = 0;
	/**
	 * When set, onTouchEvent consumes every event without acting on it.
	 */
	private boolean locked = false;
	/**
	 * Characters from which loadWords draws random filler letters.
	 */
	private String candidateChars = null;
	private BroadcastListener listener = null;

	/**
	 * Tile picked on ACTION_DOWN and moved until ACTION_UP; null when the touch hit no tile.
	 */
	private LetterTile draggedTile = null;
	private long touchDownTime;
	private int touchDownX;
	private int touchDownY;
	private boolean touching = false;
	/**
	 * Volatile so the loop in run sees a replacement thread set by surfaceCreated and exits.
	 */
	private volatile Thread renderThread = null;

	public spell_seven_draw_word(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.initPaints(context);
	}

	public spell_seven_draw_word(Context context) {
		super(context);
		this.initPaints(context);
	}

	public spell_seven_draw_word(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        this.initPaints(context);
     }
	
	/**
	 * Lays out the selected tiles in the board.
	 * @return the index where a tile dropped at dropX goes
	 */
	private int layoutSelected(int dropX, LetterTile exceptTile) {
		// Counts the selected tiles other than exceptTile and tells the listener whether more than
		// one remains. It then centers them in boardRect, reserving one extra slot when dropX is
		// given. Walking left to right, the first tile whose slot x1 lies right of dropX is pushed
		// one slot along, and its old index becomes the result. If no slot passes dropX, the
		// result stays the tile count, meaning append. Example: with three tiles and dropX between
		// slot 0 and slot 1, the tiles take slots 0, 2 and 3, and the method returns 1. With no
		// tiles left it returns 0 without laying anything out.
		int count = this.selectedTiles.size() - (exceptTile == null ? 0 : 1);
		if (this.listener != null) {
			this.listener.onSelectionChanged(count > 1);
		}
		if (count <= 0)
			return 0;
		// One slot per remaining tile plus a gap for the drop; the count check above keeps this at
		// least 1, so the division below never divides by zero.
		int slots = this.selectedTiles.size() + (dropX != -1 ? 1 : 0) - (exceptTile == null ? 0 : 1);
		// Tiles shrink only when the slots would not fit at full tileSize. Example: board width
		// 1024, tileSize 138 and 8 slots give 1024 / 8 = 128.
		int size = Math.min(this.tileSize, this.boardRect.width() / slots);
		// Centers the run of slots and adds half a slot, so each x1 below is the center of slot
		// idx.
		int offset = (this.boardRect.width() - (slots * size) + size) / 2;
		int x = this.boardRect.left + offset;
		int y = this.boardRect.top + (this.boardRect.height() / 2);
		int idx = 0;
		for (LetterTile tile: this.selectedTiles) {
			if (exceptTile != null && exceptTile.equals(tile))
				continue;
			int x1 = x + (idx * size);
			if (dropX != -1 && dropX < x1) {
				// Leave a spot for this tile
				count = idx;
				idx++;
				x1 = x + (idx * size);
				dropX = -1;
			}
			tile.setSize(size - 1, this.tileSize - 1);
			tile.setPosition(x1, y, true);
			idx++;
		}
		return count;
	}
	
	/**
	 * Positive when the first string is longer, so the sort in loadWords orders words from
	 * shortest to longest.
	 */
	private static int compareLength(String t2, String t1) {
		return (t2.length() - t1.length());
	}

	/**
	 * Starts a FloatingScore that rises straight up from (x1, y1) by y2 pixels; the render loop
	 * draws it until it stops running and then drops it from spellLines.
	 */
	private void addSpellLine(int score, int x1, int y1, int y2) {
		FloatingScore floater = new FloatingScore()
			.configure(score, this.tileSize)
			.setTarget(x1, y1 - y2)
			.setStart(x1, y1)
			.start();

		this.spellLines.add(floater);
	}

	/**
	 * Resets the tile lists and builds the board border paint and the dotted divider paint. It
	 * registers this view for surface callbacks, so the render thread follows the surface
	 * lifecycle, and loads the font and the filler characters.
	 */
	private void initPaints(Context context) {
		this.letterRows = null;
		this.poolTiles = new ArrayList<LetterTile>();
		this.poolTiles.clear();
		this.selectedTiles = new ArrayList<LetterTile>();
		this.selectedTiles.clear();
        // floating scores
        this.spellLines = new ArrayList<FloatingScore>();

		this.boardRect = new Rect();

		this.borderPaint = new Paint();
		this.borderPaint.setStrokeWidth(3);
		this.borderPaint.setColor(Color.GRAY);
		this.borderPaint.setStyle(Paint.Style.STROKE);

		this.linePath = new Path();

		this.linePaint = new Paint();
		this.linePaint.setStrokeWidth(3);
		this.linePaint.setColor(Color.MAGENTA);
		this.linePaint.setAntiAlias(true);
		this.linePaint.setDither(true);
		this.linePaint.setStyle(Paint.Style.STROKE);
		this.linePaint.setStrokeJoin(Paint.Join.ROUND);
		this.linePaint.setStrokeCap(Paint.Cap.ROUND);
		this.linePaint.setStrokeWidth(6);
		// Stamps a circle of radius 3 every 12 pixels along the divider path, which turns it into
		// a dotted line.
		Path path = new Path();
		path.addCircle(3.0f, 3.0f, 3.0f, Path.Direction.CCW);
		this.linePaint.setPathEffect(new PathDashPathEffect(path, 12.0f, 6.0f, PathDashPathEffect.Style.ROTATE));

		this.holder = getHolder();
		this.holder.addCallback(this);
		this.typeface = KoreanMemoUtils.loadTypeface(context);
		// load from resource
		this.candidateChars = context.getString(R.string.test_korea_chars);
	}
	
	/**
	 * Places a row centered across the screen, shrinking tiles only when the row is wider than the
	 * screen. With animate set, each tile gets a new home and slides there; otherwise it jumps
	 * into place. Every tile loses its highlight. Example: width 1080, tileSize 138 and 10 tiles
	 * give size 108 and startX 0.
	 */
	private void layoutRow(ArrayList<LetterTile> row, int y, boolean animate) {
		if (row == null || row.size() == 0)
			return;

		int size = Math.min(this.tileSize, ((spell_seven_draw_word.screenWidth / row.size())));
		int startX = (spell_seven_draw_word.screenWidth - (row.size() * size)) / 2;
		int x = startX;
		int idx = 0;
		for (LetterTile tile: row) {
			tile.setHighlighted(false);
			x = startX + (size * idx);
			tile.setSize(size - 1, this.tileSize - 1);
			if (animate) {
				tile.setHome(x, y);
				tile.moveToHome();
			} else {
				tile.placeAt(x, y);
			}
			idx++;
		}
	}

	/**
	 * A tap is a release within 200 ms of ACTION_DOWN that moved no more than 25 pixels on either
	 * axis; anything else counts as a drag.
	 */
	private boolean isTap(float x1, float x2, float y1, float y2) {
		long ms = System.currentTimeMillis() - this.touchDownTime;

		if (ms < 200) {
			float xDelta = Math.abs(x1 - x2);
			float yDelta = Math.abs(y1 - y2);

			if (xDelta <= 25.0 && yDelta <= 25.0)
				return true;
		}
		return false;
	}

	/**
	 * Makes one highlighted tile per character. Each tile is inserted at a random index from 0 to
	 * the current list size, which shuffles the letters.
	 */
	private ArrayList<LetterTile> createTiles(String text) {
		ArrayList<LetterTile> tiles = new ArrayList<LetterTile>(text.length());
		for (int i = 0; i < text.length(); i++) {
			char one = text.charAt(i);
			LetterTile tile = new LetterTile();
			tile.setLetter(one, this.typeface);
			tile.setHighlighted(true);
			int idx = ((int)(Math.random() * 30000) % (tiles.size() + 1));
			tiles.add(idx, tile);
		}
		return tiles;
	}
	
	/**
	 * Collects seven words, then reshapes them so the rows hold rowLength + 6 letters at the top
	 * down to rowLength at the bottom, and turns the leftovers into the pool. Rows are laid out
	 * only if a screen width is already known.
	 */
	private void loadWords() {
		this.wordList = new ArrayList<Map<String,String>>(this.maxWords);

		ArrayList<String> words = new ArrayList<String>(this.maxWords);
		Map<String, String> word;
		int letters = 0;
        
		Pattern pattern;
        String test_word;
        // Takes study items until seven usable words are found or the session returns null. A
        // usable word has 2 to 15 characters after tag stripping and none of the space, tilde or
        // ellipsis characters in the pattern.
        do {
        	word = VocabSession.getInstance().nextStudyItem();
            if (word != null) {
            	test_word = KoreanMemoUtils.stripTags(word.get("Kr"));
		        if (test_word.length() > 1 && test_word.length() < 16) {
            		String punctuation = "[ 　~～…]";
		            pattern = Pattern.compile(punctuation);
        			if (!pattern.matcher(test_word).find()) {
        				words.add(test_word);
        				wordList.add(word);
        				letters += test_word.length();
        			}
		        }
            }
        } while (words.size() < this.maxWords && word != null);
        int cnt=0;
		// Tops up from random word book entries, with a tighter limit of 2 to 9 characters; each
		// word taken is also appended to the study session.
		if (words.size() < this.maxWords) {
            // Get a sampling from the dictionary

            List<Map<String, String>> wordlist = WordBook.getInstance().getEntries();
            if (wordlist != null && wordlist.size() > 0) {
                SecureRandom rand = new SecureRandom();
                int listsize = wordlist.size();
                // Stops after listsize counted attempts. A word rejected for punctuation jumps
                // straight to the loop condition without raising cnt, while other rejects do
                // count.
                do {
                    word = wordlist.get(rand.nextInt(listsize));
                    if (word != null) {
                    	test_word = KoreanMemoUtils.stripTags(word.get("Kr"));
                        if (test_word.length() > 1 && test_word.length() < 10) {
			    			String punctuation = "[ 　~～…]";
			    			pattern = Pattern.compile(punctuation);
                			if (pattern.matcher(test_word).find()) {
                				// skipped words do not count as an attempt
                				continue;
                			}
                			words.add(test_word);
                			wordList.add(word);
                			letters += test_word.length();
                			VocabSession.getInstance().appendToStudy(word);
                        }
                    }
                    cnt++;
                } while (cnt < listsize  && words.size() < this.maxWords && word != null);

                // When counted attempts run out, keeps drawing random entries with no upper length
                // limit until seven words are held.
                while (words.size() < this.maxWords) {
                    word = wordlist.get(((int)(Math.random() * 500000) % wordlist.size()));
                    if (word != null) {
                    	test_word = KoreanMemoUtils.stripTags(word.get("Kr"));
                        if (test_word.length() > 1) {
			    			String punctuation = "[ 　~～…]";
			    			pattern = Pattern.compile(punctuation);
                			if (!pattern.matcher(test_word).find()) {
									words.add(test_word);
									wordList.add(word);
									letters += test_word.length();
									VocabSession.getInstance().appendToStudy(word);
                            }
                        }
                    }
                }
            }
		}

		// Sorts shortest word first; wordList keeps pick order, so its entries no longer line up
		// with the rows.
		Collections.sort(words, (t2, t1) -> compareLength(t2, t1));

		// Find the shortest row length for which all letters fit
		int rowLength = 1;
		int capacity;
		// capacity is seven times rowLength plus 28, that is the seven row lengths (7 × rowLength
		// + 21) plus maxWords; rowLength grows until capacity reaches the letter total. Example:
		// 36 letters exceed 35, so rowLength becomes 2 and capacity becomes 42.
		for (capacity = 35; capacity < letters; capacity = rowLength * maxWords + 28) {
			rowLength++;
		}
		// Fill up with random letters from the candidate list
        String padding = "";
        // Adds random filler until letters plus filler fill all row slots (capacity − maxWords);
        // when the words already exceed the slots, no filler is added.
        while (capacity - maxWords > padding.length() + letters) {
			padding += String.valueOf(candidateChars.charAt((int)(Math.random() * candidateChars.length())));
        }
		// Each row gets one letter more than the one after it
		int idx = maxWords - 1;
		for (int length = rowLength; idx >= 0; idx--, length++) {
			String one = words.get(idx);
			int delta = length - one.length();
			if (delta > 0) {
				int start = padding.length() - delta;
				one += padding.substring(start);
				padding = padding.substring(0, start);
			} else if (delta < 0) {
				int start = delta + one.length();
				padding += one.substring(start);
				one = one.substring(0, start);
			}
			words.set(idx, one);
		}

		this.letterRows = new ArrayList<ArrayList<LetterTile>>(this.maxWords);
		for (String one: words) {
			this.letterRows.add(createTiles(one));
		}

		// Whatever padding remains becomes the pool.
		this.poolTiles = createTiles(padding);
		
		// Before the first surfaceChanged the width is zero, so placement waits for that callback.
		if (spell_seven_draw_word.screenWidth > 0) {
			this.layoutRows();
		}
	}
	
	/**
	 * Sets tileSize to 90% of a seventh of the screen width and centers the board rectangle with
	 * half the side margin around it. The dotted divider goes one margin and one tile below the
	 * board. Example: width 1080 gives tileSize 138, margin 57, board (28, 28, 1052, 195) and the
	 * divider at y 390.
	 */
	private void layoutBoard() {
		this.tileSize = (int)((spell_seven_draw_word.screenWidth / this.maxWords) * 0.90f);
		int margin = ((spell_seven_draw_word.screenWidth - (this.maxWords * this.tileSize)) / 2);
		this.boardRect.set(margin / 2, margin / 2, spell_seven_draw_word.screenWidth - (margin / 2), (margin + this.tileSize));
		int holderY = this.boardRect.bottom + margin + this.tileSize;
		
		this.linePath.reset();
		this.linePath.moveTo(0, holderY);
		this.linePath.lineTo(spell_seven_draw_word.screenWidth, holderY);
		this.linePath.close();
	}

	/**
	 * Places every row without animation, starting two tiles below the board and one tileSize
	 * apart; in the 1080-wide example the first row sits at y 471. It enables touch on the current
	 * row and the pool, and puts the pool at bottom + (bottom − tileSize) / 2, which is 223 in
	 * that example.
	 */
	private void layoutRows() {
		if (this.letterRows == null || this.letterRows.size() == 0)
			return;

		// Start at the first row.
		int y = this.boardRect.bottom + this.tileSize + this.tileSize;
		int i = 0;
		for (ArrayList<LetterTile> row: this.letterRows) {
			if (row != null && row.size() > 0) {
				this.layoutRow(row, y + (i * this.tileSize), false);
			}
			i++;
		}
		
		// Enable interaction on the current row
		if (this.letterRows.size() > this.currentRow) {
			for (LetterTile tile: this.letterRows.get(this.currentRow)) {
				tile.setState(LetterTile.TileState.eUser);
			}
		}
		// Put the pool of letters below the board
		y = this.boardRect.bottom + ((this.boardRect.bottom - this.tileSize) / 2);
		layoutRow(this.poolTiles, y, false);
		for (LetterTile tile: this.poolTiles) {
			tile.setState(LetterTile.TileState.eUser);
		}
	}
	
	/**
	 * Checks whether text can be spelled from the current row first and then the pool, using each
	 * tile at most once and highlighting the tiles it claims. It returns the number of letters
	 * matched, which on success is text.length(). It returns −1 for text under two characters, for
	 * no current row, or for a letter with no free tile; highlights set before a failure stay on.
	 * Example: one 'a' in the row and one in the pool let "aa" return 2, but "aaa" returns −1.
	 */
	public int matchLetters(String text) {
		int count = 0;
		if (text.length() <= 1 || this.letterRows.size() <= this.currentRow)
			return -1;
		
		ArrayList<LetterTile> row = this.letterRows.get(this.currentRow);

		for (LetterTile tile: row) {
			tile.setHighlighted(false);
		}
		for (LetterTile tile: this.poolTiles) {
			tile.setHighlighted(false);
		}
		for (int i = 0; i < text.length(); i++) {
			char one = text.charAt(i);
			boolean failure = true;
			for (LetterTile tile: row) {
				if (tile.isHighlighted())
					continue;
				if (tile.getLetter() == one) {
					tile.setHighlighted(true);
					count++;
					failure = false;
					break;
				}
			}
			if (failure) {
				for (LetterTile tile: this.poolTiles) {
				if (tile.isHighlighted())
					continue;
				if (tile.getLetter() == one) {
						tile.setHighlighted(true);
						count++;
						failure = false;
						break;
					}
				}
			}
			if (failure)
				return -1;
		}
		
		return count;
	}

	/**
	 * Stops the render loop and detaches from the holder, so later surface callbacks no longer
	 * reach this view. It then clears the game state and frees the background bitmap.
	 */
	public synchronized void release() {
		this.running = false;
		if (this.holder != null) {
			holder.removeCallback(this);
		}
		this.reset();
		if (this.background != null && !this.background.isRecycled()) {
			this.background.recycle();
		}
		this.background = null;
    }
 
	/**
	 * Floats the score up from the board's bottom center by the board height, ending level with
	 * its top edge.
	 */
	public synchronized void showSpellLine(int score) {
		addSpellLine(score, this.boardRect.centerX(), this.boardRect.bottom, this.boardRect.height());
	}

	void setLocked(boolean locked) {
		this.locked = locked;
    }
 
	/**
	 * Returns to row 0, stops animating tiles and empties every row in place. letterRows keeps its
	 * entries, but each one is empty, and the pool is left as it is.
	 */
	protected synchronized void reset() {
		this.currentRow = 0;

		if (this.letterRows != null) {
			for (ArrayList<LetterTile> row: this.letterRows) {
				for (LetterTile tile: row) {
					if (tile != null && tile.isRunning()) {
						tile.stop();
					}
				}
				row.clear();
			}
		}
		if (this.selectedTiles != null) {
			this.selectedTiles.clear();
		}
		if (this.spellLines != null) {
			this.spellLines.clear();
		}
	}
	
	/**
	 * Raises busyCount so the render loop skips frames while the board is measured and new words
	 * are loaded. currentRow is not changed here; reset sets it back to 0.
	 */
	public synchronized void newRound() {
		this.busyCount++;
		if (spell_seven_draw_word.screenWidth > 0) {
			this.layoutBoard();
		}
		loadWords();
		this.busyCount--;
	}

	/**
	 * Makes the selection the current row's word: its tiles slide into that row's line and become
	 * non-interactive, and the row's unused tiles join the pool. The next row is then enabled. It
	 * expects currentRow to be a valid row index.
	 */
	synchronized void commitWord() {
		this.busyCount++;
		
		// Remove all selected tiles from the pool and add all remaining tiles in the current line to the pool
		Iterator<LetterTile> iter = this.poolTiles.listIterator();
		while (iter.hasNext()) {
			LetterTile tile = iter.next();
			if (this.selectedTiles.contains(tile)) {
				iter.remove();
			}
		}
		for (LetterTile tile: this.letterRows.get(this.currentRow)) {
			if (!this.selectedTiles.contains(tile)) {
				this.poolTiles.add(tile);
			}
		}
		
		// Uses the same y formula as layoutRows, so the word lands on its own row's line.
		int y = this.boardRect.bottom + this.tileSize + this.tileSize + (this.currentRow * this.tileSize);
		this.layoutRow(this.selectedTiles, y, true);
		for (LetterTile tile: this.selectedTiles) {
			tile.setState(LetterTile.TileState.eComputer);
			tile.setSelected(true);
		}
		// The row list is now the selection list itself, which is why a fresh list replaces
		// selectedTiles below instead of clearing it.
		this.letterRows.set(this.currentRow, this.selectedTiles);
		// Layout the remaining pool tiles
		y = this.boardRect.bottom + ((this.boardRect.bottom - this.tileSize) / 2);
		layoutRow(this.poolTiles, y, true);
		this.selectedTiles = new ArrayList<LetterTile>();
		this.selectedTiles.clear();
		this.currentRow += 1;
		if (this.letterRows.size() > this.currentRow) {
			for (LetterTile tile: this.letterRows.get(this.currentRow)) {
				tile.setState(LetterTile.TileState.eUser);
			}
		}
		
		this.busyCount--;
    }
    
	/**
	 * Sends each selected tile back home, restoring the width layoutRow gives its row or the pool,
	 * then empties the selection.
	 */
	public synchronized void cancelSelection() {
		this.busyCount++;

		for (LetterTile tile: this.selectedTiles) {
			int size = this.tileSize;
			ArrayList<LetterTile> row = this.letterRows.get(this.currentRow);
			if (row.contains(tile)) {
				size = Math.min(this.tileSize, (spell_seven_draw_word.screenWidth / row.size()));
			} else if (this.poolTiles.contains(tile)) {
				size = Math.min(this.tileSize, (spell_seven_draw_word.screenWidth / this.poolTiles.size()));
			}
			tile.setSize(size - 1, this.tileSize - 1);
			tile.moveToHome();
		}
		this.selectedTiles.clear();

		this.busyCount--;
    }

    /**
     * @return total possible letters
     */
    int getSpellLetters() {
    	// Counts the tiles in every row, pool excluded; after reset the total is 0.
    	int total = 0;
        if (this.letterRows == null || this.letterRows.size() == 0)
            return total;

        for (ArrayList<LetterTile> row: this.letterRows) {
            if (row != null) {
            	total += row.size();
            }
        }
        return total;
    }

    /**
     * Returns the letters of the board tiles in their left-to-right spelling order.
     */
    public String getText() {
        if (this.selectedTiles.size() == 0)
            return "";

        StringBuilder builder = new StringBuilder();
        for (LetterTile tile: this.selectedTiles) {
            builder.append(tile.getLetter());
        }
        return builder.toString();
    }

    /**
     * Returns the entries in the order they were picked, not in row order.
     */
    public ArrayList<Map<String, String>> getWordList() {
        return wordList;
    }

    /**
     * ACTION_DOWN grabs the nearest tile that was hit, ACTION_MOVE drags it and previews a gap on
     * the board, and ACTION_UP either toggles the tile on a tap or drops it after a drag.
     */
    @Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		if (this.locked)
			return true;

		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN // when tap starts
					:
				if (!this.touching) {
					this.touching = true;
					this.touchDownTime = System.currentTimeMillis();
					this.touchDownX = x;
					this.touchDownY = y;
					this.draggedTile = null;
					int distance = -1;
					// pick a tile using the current row
					for (LetterTile tile : this.letterRows.get(this.currentRow)) {
						int dist = tile.distanceTo(x, y);
						// distanceTo returns −1 for a miss and the closest hit wins; a pool tile
						// replaces a row tile only when it is strictly closer.
						if (dist != -1 && (distance == -1 || distance > dist)) {
							this.draggedTile = tile;
							distance = dist;
						}
					}
					// see if this tile is in the pool
					for (LetterTile tile : this.poolTiles) {
						int dist = tile.distanceTo(x, y);
						if (dist != -1 && (distance == -1 || distance > dist)) {
							this.draggedTile = tile;
							distance = dist;
						}
					}
					if (this.draggedTile != null) {
						this.draggedTile.setHeld(true);
					} else {
						this.touching = false;
					}
					// Returning false when nothing was hit tells Android not to send the rest of
					// this gesture.
					return (!(this.draggedTile == null));
				}
				// while already touching, handle it like a move
			case MotionEvent.ACTION_MOVE //press and moving
					:
				if (this.draggedTile == null) {
					break;
				}
				// Follows the finger without animation.
				this.draggedTile.setPosition(x, y, false);

				int dropX = -1;
				// A gap opens only while the tile overlaps the board; an already selected tile is
				// passed as exceptTile so its old slot closes.
				if (this.draggedTile.overlaps(this.boardRect)) {
					dropX = x;
				}
				this.layoutSelected(dropX, selectedTiles.contains(this.draggedTile) ? this.draggedTile : null);
				break;
			case MotionEvent.ACTION_UP // when tap finished
					:
				if (this.touching && this.isTap((float) this.touchDownX, x, this.touchDownY, y)) {
					if (this.draggedTile != null && !this.draggedTile.isMoving()) {
						if (this.selectedTiles.contains(this.draggedTile)) {
							// Unselect letter
							this.selectedTiles.remove(this.draggedTile);
							this.layoutSelected(-1, null);
							this.draggedTile.moveToHome();
							int size = this.tileSize;
							ArrayList<LetterTile> row = this.letterRows.get(this.currentRow);
							if (row.contains(this.draggedTile)) {
								size = Math.min(this.tileSize, (spell_seven_draw_word.screenWidth) / row.size());
							} else if (this.poolTiles.contains(this.draggedTile)) {
								size = Math.min(this.tileSize, (spell_seven_draw_word.screenWidth) / this.poolTiles.size());
							}
							this.draggedTile.setSize(size - 1, this.tileSize - 1);
						} else {
							this.selectedTiles.add(this.selectedTiles.size(), this.draggedTile);
							this.layoutSelected(-1, null);
						}
					}
				} else if (this.draggedTile != null) {
					// A drag ending off the board takes the tile out of the word and sends it
					// home. A drag ending on the board inserts the tile at the slot layoutSelected
					// computes for x.
					if (!this.draggedTile.overlaps(this.boardRect)) {
						// Remove the tile from the selected tiles
						if (this.selectedTiles.contains(this.draggedTile)) {
							this.selectedTiles.remove(this.draggedTile);
							this.layoutSelected(-1, null);
						}
						this.draggedTile.moveToHome();
						int size = this.tileSize;
						ArrayList<LetterTile> row = this.letterRows.get(this.currentRow);
						if (row.contains(this.draggedTile)) {
							size = Math.min(this.tileSize, (spell_seven_draw_word.screenWidth / row.size()));
						} else if (this.poolTiles.contains(this.draggedTile)) {
							size = Math.min(this.tileSize, (spell_seven_draw_word.screenWidth / this.poolTiles.size()));
						}
						this.draggedTile.setSize(size - 1, this.tileSize - 1);
					} else {
						if (this.selectedTiles.contains(this.draggedTile)) {
							// The index is taken before removal because layoutSelected already
							// leaves this tile out of the count.
							dropX = layoutSelected(x, this.draggedTile);
							this.selectedTiles.remove(this.draggedTile);
						} else {
							dropX = layoutSelected(x, null);
						}
						this.selectedTiles.add(dropX, this.draggedTile);
						this.draggedTile.setHeld(false);
						this.layoutSelected(-1, null);
					}
				}
								
				this.touching = false;
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Redraws about every 50 ms while this thread is still renderThread. Holding the view's lock
	 * for the whole frame keeps touch and layout changes from landing mid-draw.
	 */
	@Override
	public void run() {
		while (this.running && Thread.currentThread() == this.renderThread) {
			Canvas c = null;
			try {

				if (this.holder != null && this.holder.getSurface().isValid()) {
					Thread.sleep(50);
					synchronized (this) {
					// A busyCount above zero skips drawing this frame.
					if (this.busyCount <= 0) {

						c = this.holder.lockCanvas();

						c.drawBitmap(this.background, 0, 0, null);

						if (this.boardRect != null) {
							c.drawRect(this.boardRect, this.borderPaint);
							c.drawPath(this.linePath, this.linePaint);
						}

						if (this.letterRows != null && !this.letterRows.isEmpty()) {
							for (ArrayList<LetterTile> row: this.letterRows) {
								if (row != null && !row.isEmpty()) {
									// Draw busy tiles last so they stay on top of the others
									for (LetterTile tile: row) {
										if (tile.isBusy()) {
											continue;
										}
										tile.draw(c);
									}
									for (LetterTile tile: row) {
										if (!tile.isBusy()) {
											continue;
										}
										tile.draw(c);
									}
								}
							}
						}
						if (this.poolTiles != null && !this.poolTiles.isEmpty()) {
							for (LetterTile tile: this.poolTiles) {
								if (tile.isBusy()) {
									continue;
								}
								tile.draw(c);
							}
							for (LetterTile tile: this.poolTiles) {
								if (!tile.isBusy()) {
									continue;
								}
								tile.draw(c);
							}
						}
						// Selected tiles still belong to their row or pool list, so this second
						// draw puts them on top of everything drawn before.
						if (this.selectedTiles != null && !this.selectedTiles.isEmpty()) {
							for (LetterTile tile: this.selectedTiles) {
								tile.draw(c);
							}
						}
						if (this.spellLines != null && !this.spellLines.isEmpty()) {
							// Show the floating scores
							Iterator<FloatingScore> iter = this.spellLines.listIterator();
							while (iter.hasNext()) {
								FloatingScore floater = iter.next();
								if (floater.isRunning()) {
									floater.draw(c);
								} else {
									// Finished floaters are removed here; apart from reset, this
									// is the only place spellLines shrinks.
									iter.remove();
								}
							}
						}
					}
					}
				}
			} catch (Exception e) {
				// skip this frame
			} finally {
				// always release a locked canvas
				if (c != null && this.holder != null) {
					this.holder.unlockCanvasAndPost(c);
				}
			}
		}
	}

	/**
	 * Stores a changed size in the shared static fields and lays out the board and rows again. It
	 * then reloads the background scaled to the surface; any exception while loading is ignored.
	 */
	@Override
	public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		if (spell_seven_draw_word.screenWidth != width || spell_seven_draw_word.screenHeight != height) {
			busyCount++;
			spell_seven_draw_word.screenWidth = width;
			spell_seven_draw_word.screenHeight = height;

			this.layoutBoard();
			this.layoutRows();
			busyCount--;
		}
		try {
			if (this.background != null && !this.background.isRecycled()) {
				this.background.recycle();
			}
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.plain_sky_cloudy_bg);
			if (bitmap != null) {
				this.background = Bitmap.createScaledBitmap(bitmap, spell_seven_draw_word.screenWidth, screenHeight, false);
				// createScaledBitmap can return the source itself when no scaling is needed, so
				// the source is recycled only when it is a separate bitmap.
				if (this.background != bitmap && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		} catch (Exception e) {}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		// Each surface creation starts a new render thread. surfaceDestroyed only clears running,
		// and the loop ends on its next check, as does a loop whose thread has been replaced.
		Thread thread = new Thread(this);
		this.renderThread = thread;
		this.running = true;
		thread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		this.running = false;
	}
    /**
     * Replaces any earlier listener; layoutSelected notifies it on each layout of the board.
     */
    public void setBroadcaseListener(BroadcastListener listener) {
        this.listener = listener;
    }

}
