/*
 * Runs a two-sided word game between the user and a computer competitor on a SurfaceView: a square
 * grid of letter tiles, with a strip above it where picked tiles are lined up into a word.
 * setGridSize fills the tile list from study items and then random word-book entries, and
 * layoutTiles places the tiles row by row once surfaceChanged has supplied the size. Touch
 * handling and selectWord move tiles into the ordered selection; scoreWord and canFormWord judge a
 * word; claimSelected hands the chosen tiles to an owner. A render thread started in
 * surfaceCreated redraws about every 50 ms, locking on the view as the synchronized mutators do,
 * and skips frames while updateDepth is above zero.
 */
package com.taltarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belnovio.KoreanMemoUtils;
import com.taltarix.LetterTile.TileState;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.words.koreans.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The view acts as its own surface callback and as the Runnable of its render thread.
 */
public class compete_draw_word extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	private boolean running = true;
	/**
	 * run() keeps looping only while the current thread is this one, so replacing it retires an
	 * older render loop.
	 */
	private volatile Thread renderThread = null;
	private int cellSize;
	/**
	 * isTap reads the time and position of the last accepted ACTION_DOWN.
	 */
	private long touchDownTime;
	private int touchDownX, touchDownY;
	private boolean touchEnabled = true;
	private SurfaceHolder holder = null;
	/**
	 * tiles holds the grid in row-major order, gridSize per row; selected holds the word being
	 * built, in the order of its letters, and its tiles also stay in tiles.
	 */
	private ArrayList<LetterTile> tiles = null,
							      selected = null;
	private ArrayList<FloatingScore> effects = null;
	/**
	 * The word strip above the grid, set by layoutTiles; drops and selection layout are measured
	 * against it.
	 */
	private Rect boardRect = null;
	private Paint  borderPaint = null;
	private Bitmap background = null;
	private Typeface typeface = null;
	private int gridSize = 5;
	/**
	 * Nesting counter raised around bulk changes; the render loop draws nothing while it is
	 * positive.
	 */
	private int updateDepth = 0;
	/**
	 * When true, onTouchEvent swallows every event without acting on it.
	 */
	private boolean locked = false;
	private CompeteListener listener = null;
	/**
	 * Static, so all instances share the last surface size seen by surfaceChanged.
	 */
	static int boardWidth = 0, boardHeight = 0;
	/**
	 * dragged is the tile nearest the touch-down point; pressed stops a repeated ACTION_DOWN from
	 * choosing again.
	 */
	private LetterTile dragged = null;
	private boolean pressed = false;

    public compete_draw_word(Context context) {
            super(context);
            init(context);
    }

    public compete_draw_word(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
            init(context);
    }

    public compete_draw_word(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init(context);
    }
	
	// Lays out the selected tiles, leaving a gap at excludeX; returns the index the gap takes.
	private int layoutSelected(int excludeX, LetterTile exclude) {
		int xPos = 0; 
		int effSize = selected.size() - (exclude == null ? 0 : 1);

		// The listener hears whether more than one tile remains, but only while touch is enabled.
		if (this.listener != null && this.touchEnabled)
			this.listener.onSelectionChanged(effSize > 1);
		// An empty selection returns before updateDepth changes, and 0 is then the only insertion
		// index.
		if (effSize <= 0)
			return 0; 
		this.updateDepth ++;
		// One extra slot is reserved for the gap when excludeX is given. Example: 3 selected, none
		// excluded, gap wanted gives 4 slots.
		int numTiles = (selected.size() + (excludeX != -1 ? 1 : 0) - (exclude == null ? 0 : 1));
		// Tiles shrink below cellSize only when the slots would overflow the strip. Example:
		// cellSize 100, strip 500 wide, 4 slots gives min(100, 125) = 100, and startPos = left +
		// (500 - 400 + 100) / 2 = left + 150.
		int tileWidth = Math.min(this.cellSize, this.boardRect.width() / numTiles);
		int startPos = this.boardRect.left + (this.boardRect.width() - (tileWidth * numTiles) + tileWidth) / 2;
 		int yPos = this.boardRect.top + this.boardRect.height() / 2;
		for (LetterTile i : selected) {
			if (exclude != null && exclude.equals(i))
				continue;
			int actualX = startPos + (xPos * tileWidth);
			// The first tile lying right of excludeX is pushed one slot along, and its former
			// index becomes the return value. If no tile lies past excludeX, effSize keeps the
			// count of placed tiles, so the gap falls at the end.
			if (excludeX != -1 && excludeX < actualX) {
				effSize = xPos;
				xPos++;
				actualX = startPos + (xPos * tileWidth);
				excludeX = -1;
			}
			xPos++;
			i.setSize(tileWidth, this.cellSize);
			i.setPosition(actualX, yPos, true);
		}
		this.updateDepth --;
		return effSize;
	}
    private void addEffect(int score, int startX, int startY, int endY) {
    	// The score rises from (startX, startY) by endY pixels; run() drops it from effects once
    	// it stops running.
    	FloatingScore effect = new FloatingScore()
			.configure(score, cellSize)
			.setTarget(startX, startY - endY)
			.setStart(startX, startY)
			.start();
		effects.add(effect);
    }
    
    private void init(Context context) {
    	tiles = new ArrayList<LetterTile>();
    	tiles.clear();
    	selected = new ArrayList<LetterTile>();
    	selected.clear();
    	effects = new ArrayList<FloatingScore>();
    	boardRect = new Rect();
		borderPaint = new Paint();
		borderPaint.setStrokeWidth(3);
		borderPaint.setColor(Color.GRAY);
		borderPaint.setStyle(Style.STROKE);
		holder = getHolder();
		// Registering the callback is what later starts the render thread in surfaceCreated and
		// builds the layout in surfaceChanged.
		holder.addCallback(this);
		typeface = KoreanMemoUtils.loadTypeface(context);
    }
    
    /**
     * A tap is a release within 200 ms that moved at most 25 px on each axis. Example: lifted
     * after 150 ms with 10 px drift is a tap; 30 px drift is not.
     */
    private boolean isTap(float lastX, float newX, float lastY, float newY) {
		long timeDelta = System.currentTimeMillis() - touchDownTime;
		if (timeDelta < 200) {
			float xDelta = Math.abs(lastX - newX),
				  yDelta = Math.abs(lastY - newY);
			if (xDelta > 25 || yDelta > 25) 	return false;
			return true;
		}
		return false;
    }
    
    /**
     * Despite its name, this returns true when the word does NOT fit. Highlighting marks tiles
     * already matched in this pass, so a repeated letter needs a second tile. Example: 25 slots,
     * 22 tiles, 4 letters with no free match gives 4 > 3, so true. Highlights are left set.
     */
    private boolean consumeLetters(String text, int maxSize) {
    	// See if we can consume/reuse letter tiles for the new word.
		for (LetterTile i : tiles)
			i.setHighlighted(false);
		int letterCount = 0;
		for (int index = 0; index < text.length(); ++index) {
			char letter = text.charAt(index);
			boolean found = false;
			// Find tile with same letter, which hasn't been claimed by another word.
			for (LetterTile i : tiles)
				if (!i.isHighlighted() && i.getLetter() == letter) {
					i.setHighlighted(true);
					found = true;
					break;
				}
			// Found?
			if (!found) 
				letterCount++;
		}
		// Ensure we dont have more letters in the grid at a time than we support.
		return (letterCount > (maxSize - tiles.size()));
    }
    
    /**
     * Runs the same matching pass. Each unmatched letter becomes a highlighted tile at a random
     * index from 0 to size, and the pass stops once maxSize is reached, so a word can be added
     * only in part.
     */
    private void spawnLetters(String text, int maxSize) {
		for (LetterTile i : tiles)
			i.setHighlighted(false);
		for (int index = 0; index < text.length(); ++index) {
			char letter = text.charAt(index);
			boolean found = false;
			for (LetterTile i : tiles)
				if (!i.isHighlighted() && i.getLetter() == letter) {
					i.setHighlighted(true);
					found = true;
					break;
				}
			// Not found, add new letter.
			if (!found) {
				LetterTile newTile = new LetterTile();
				newTile.setLetter(letter, typeface);
				newTile.setHighlighted(true);
				int pos = (int)(Math.random() * 30000) % (tiles.size() + 1);
				tiles.add(pos, newTile);
				if (tiles.size() >= maxSize)
					return;
			}
		}
    }
    
    private void layoutTiles() {
    	// Each cell is 90% of a column. Example: width 500, height 800, gridSize 5 gives cellSize
    	// 90 and edge 25, so the grid starts at y 325 and boardRect is (12, 185, 488, 300).
    	this.cellSize = (int)((this.boardWidth / this.gridSize) * 0.9f);
		int edge = (this.boardWidth - (this.gridSize * cellSize)) / 2;
		int left =  edge;
		int top  = (boardHeight - edge) - (this.gridSize * cellSize);
		this.boardRect.set(edge / 2, 
						   Math.max(2, top - cellSize - (edge * 2)),
						   this.boardWidth - (edge / 2), top - edge);
		int gridIndex = 0;
		int left2 = left;
		int top2  = top;
     	// Every tile, selected ones included, is sent back to its grid home and unhighlighted,
     	// wrapping to a new row after gridSize tiles.
     	for (LetterTile i : tiles) {
     		i.setHighlighted(false);
			i.setSize(cellSize, cellSize);
     		i.placeAt(left2, top2);
			gridIndex++;
			left2 += cellSize;
			if (gridIndex >= this.gridSize) {
				gridIndex = 0;
				left2 = left;
				top2 += cellSize;
			}
		}
    }

    /**
     * An unclaimed tile scores 1, a stolen enemy tile 2 and a reused own tile 0; -1 means
     * rejected. The user tries unclaimed tiles before stealing, and the competitor steals first.
     * Example: user word with one unclaimed, one computer and one user tile scores 1 + 2 + 0 = 3.
     */
    public int scoreWord(String text, boolean byCompetitor) {
		int letterCount = 0;
		boolean usedUnclaimed = false;
		LetterTile.TileState myState = TileState.eComputer,
				   			 enemyState = TileState.eUser;
		if (!byCompetitor) {
			myState = TileState.eUser;
			enemyState = TileState.eComputer;
		}
		int maxSize = (this.gridSize * this.gridSize);
		if (text.length() <= 0 || text.length() >= maxSize)
			return -1;
		for (LetterTile i : tiles)
			i.setHighlighted(false);
		for (int index = 0; index < text.length(); ++index) {
			char letter = text.charAt(index);
			boolean found = false;
			// For the user, first look for an unclaimed tile with the same letter.
			if (!byCompetitor)
				for (LetterTile i : tiles)
					if (!i.isHighlighted() && TileState.eNone == i.getState() && 
							i.getLetter() == letter) {
						i.setHighlighted(true);
						found = true;
						letterCount++;
						usedUnclaimed = true;
						break;
					}
			// If not found, is there a letter owned by the enemy that can be stolen?
			if (!found) {
				for (LetterTile i : tiles)
					if (!i.isHighlighted() && !i.isSelected()) {
						if (enemyState == i.getState() && i.getLetter() == letter) {
							i.setHighlighted(true);
							letterCount += 2;
							found = true;
							break;
						}
					}
			}
			// For the competitor, look for an unclaimed tile after trying to steal.
			if (!found && byCompetitor)
				for (LetterTile i : tiles)
					if (!i.isHighlighted() && TileState.eNone == i.getState() && 
							i.getLetter() == letter) {
						i.setHighlighted(true);
						found = true;
						letterCount++;
						usedUnclaimed = true;
						break;
					}
			// Not found, then find existing letter that belongs to you.
			if (!found) {
				// A protected enemy tile may still be used as an ordinary letter here, scoring
				// nothing.
				for (LetterTile i : tiles)
					if (!i.isHighlighted() && (i.getLetter() == letter) && 
							((i.isSelected() && enemyState == i.getState()) || 
							myState == i.getState())) {
						i.setHighlighted(true);
						found = true;
						break;
					}
			}
			// Found?
			if (!found)  return -1;
		}
		// The user's word must use at least one unclaimed letter.
		if (!usedUnclaimed && !byCompetitor)
			return -1;
		return letterCount;
    }
    
	/**
	 * Stops the render loop, detaches the callback and frees the background bitmap; the view is
	 * not redrawn afterwards.
	 */
	public synchronized void release() {
		running = false;
		if (this.holder != null)
			this.holder.removeCallback(this);
		clearBoard();
		if (background != null && !background.isRecycled())
			background.recycle();
		background = null;
	}
	
    public synchronized void setGridSize(int size) {
		updateDepth++;
		this.gridSize = size;
		int maxSize = (this.gridSize * this.gridSize);
    	// First add from what user has started studying.
    	Map<String, String> sessionEntry;
		// Draws study items until the grid is full or the session has none left. One-letter
		// entries and words of maxSize letters or more are skipped.
		do {
		    sessionEntry = VocabSession.getInstance().nextStudyItem();
		    if (sessionEntry != null) {
		    	String text = sessionEntry.get("Kr");
		    	text = KoreanMemoUtils.stripTags(text);
		    	if (text.length() > 1) {	// Ignore letters.
			    	if (text.length() < maxSize && !consumeLetters(text, maxSize)) 
			    		spawnLetters(text, maxSize);
		    	}
		    }
		} while (tiles.size() < maxSize && sessionEntry != null);
		// Add more new words from the word book, if we have not met max yet.
		if (tiles.size() < maxSize) {
	    	List<Map<String, String>> sel = WordBook.getInstance().getEntries();
	    	if (sel != null && sel.size() > 0) {
	    		// FillAttempts is told each index tried and whether tiles grew, and usedUp() ends
	    		// the loop so entries that never fit cannot keep it spinning.
	    		FillAttempts attempts = new FillAttempts(sel.size());
	    		do {
	    			int before = tiles.size();
	    			// Pick a random entry.
			    	int index = (int)(Math.random() * 500000) % sel.size();
			    	sessionEntry = sel.get(index);
			    	if (sessionEntry != null) {
				    	String text = sessionEntry.get("Kr");
				    	text = KoreanMemoUtils.stripTags(text);
				    	if (text.length() > 1) {	// Ignore letters.
					    	if (text.length() < maxSize && !consumeLetters(text, maxSize)) {
					    		spawnLetters(text, maxSize);
					    		// Only word-book entries that actually spawned tiles are added to
					    		// the study session.
					    		VocabSession.getInstance().appendToStudy(sessionEntry);
					    	}
				    	}
				    }
			    	attempts.record(index, tiles.size() > before);
			    } while (tiles.size() < maxSize && sessionEntry != null && !attempts.usedUp());
	    	}
		}
	    // Before the first surfaceChanged the width is 0, and layout is left to surfaceChanged.
	    if (boardWidth > 0)
	    	layoutTiles();
		this.updateDepth--;
    }

    public synchronized void claimSelected(LetterTile.TileState owner) {
    	if (selected.size() == 0)
    		return;
    	updateDepth++;
    	for (LetterTile i : selected) {
    		// Protected tiles keep their owner. Every selected tile goes home at full cell size.
    		if (!i.isSelected())
    			i.setState(owner);
    		i.moveToHome();
    		i.setSize(cellSize, cellSize);
    	}
    	selected.clear();
    	// Mark tiles whose neighbours in the grid all share their owner.
    	for (LetterTile i : tiles) {
    		LetterTile.TileState state = i.getState();
    		if (state == TileState.eNone)
    			continue;
    		int index = tiles.indexOf(i);
    		boolean surrounded = false;
    		if (index != -1) {
    			int above = index - gridSize;
    			boolean same = !(above >= 0 && tiles.get(above).getState() != state);
    			if (same) {
    				int below = index + gridSize;
    				same = !(below < tiles.size() && tiles.get(below).getState() != state);
    			}
    			if (same) {
    				int left = index - 1;
    				same = !((left + 1) % gridSize != 0 && tiles.get(left).getState() != state);
    			}
    			if (same) {
    				int right = index + 1;
    				surrounded = right % gridSize == 0 || right >= tiles.size() ||
    						tiles.get(right).getState() == state;
    			}
    		}
    		i.setSelected(surrounded);
    	}
    	updateDepth--;
    }

    /**
     * Adds to the caller's counts, user in state[0] and computer in state[1], without resetting
     * them.
     */
    public void countOwned(int[] state) {
    	if (tiles.size() == 0)
    		return;
    	// Count letters in state.
    	for (LetterTile i : tiles) 
    		if (TileState.eUser == i.getState())
    			state[0]++;
    		else if (TileState.eComputer == i.getState())
    			state[1]++;
    }
    
	/**
	 * Returns true while any unowned tile remains; otherwise the listener hears onNoMoreLetters,
	 * which also happens on an empty grid.
	 */
	public boolean setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
		// Any unclaimed letters left?
		if (tiles != null) {
			for (LetterTile i : tiles) {
				if (TileState.eNone == i.getState())
					return true;
			}
		}
		if (listener != null)
			listener.onNoMoreLetters();
		return false;
    }

    // Clear the tiles, selection and effects.
    protected synchronized void clearBoard() {
    	// Running tile animations are stopped before the list is emptied.
    	if (tiles != null) {
	     	for (LetterTile i : tiles) {
	     		if (i != null && i.isRunning())
	     			i.stop();
	     	}
	     	tiles.clear();
    	}
    	if (selected != null) 
    		selected.clear();
    	if (effects != null) 
    		effects.clear();
    	touchEnabled = true;
    }
    
    public synchronized void showBonus(int score) {
    	// The bonus rises two cells from the bottom centre of the word strip.
    	addEffect(score, this.boardRect.centerX(), this.boardRect.bottom, this.cellSize * 2);
	}
    
	/**
	 * Simulates the move on copied counts: an unclaimed tile raises state[1], and a stolen tile
	 * moves one from state[0] to state[1]. Example: user 6, computer 4, the word takes 2 unclaimed
	 * and steals 1, giving [5, 7], which is true. Unlike scoreWord, unclaimed tiles are always
	 * tried first, and highlights stay set afterwards.
	 */
	public boolean canFormWord(String text, boolean byCompetitor) {
		LetterTile.TileState myState = TileState.eComputer,
				   			 enemyState = TileState.eUser;
		if (!byCompetitor) {
			myState = TileState.eUser;
			enemyState = TileState.eComputer;
		}
		int maxSize = (this.gridSize * this.gridSize);
		if (text.length() <= 0 || text.length() >= maxSize)
			return false;
		int[] state = { 0, 0 };
    	countOwned(state);
		for (LetterTile i : tiles)
			i.setHighlighted(false);
		for (int index = 0; index < text.length(); ++index) {
			char letter = text.charAt(index);
			boolean found = false;
			// Find tile with same letter, which hasn't been claimed by another word.
			for (LetterTile i : tiles)
				if (!i.isHighlighted() && TileState.eNone == i.getState() && 
						i.getLetter() == letter) {
					i.setHighlighted(true);
					found = true;
					state[1]++;
					break;
				}
			// If not found, is there a letter owned by the enemy that can be stolen?
			if (!found)
				for (LetterTile i : tiles)
					if (!i.isHighlighted() && !i.isSelected())
						if (enemyState == i.getState() && i.getLetter() == letter) {
							i.setHighlighted(true);
							state[1]++;
							state[0]--;
							found = true;
							break;
						}
			// Not found, then find existing letter that belongs to you.
			if (!found)
				for (LetterTile i : tiles)
					if (!i.isHighlighted() && (i.getLetter() == letter) &&
							((i.isSelected() && enemyState == i.getState()) || 
							myState == i.getState())) {
						i.setHighlighted(true);
						found = true;
						break;
					}
			// Found?
			if (!found)  return false;
		}
		// Every unclaimed letter must be used.
		for (LetterTile i : tiles)
			if (!i.isHighlighted() && 
					TileState.eNone == i.getState()) 
				return false;
		// Did we score more?
		return (state[1] > state[0]);
	}

	/**
	 * Appends matches to the existing selection. The competitor tries unclaimed, then unprotected
	 * user tiles, then protected user or any computer tile; the user tries unprotected own tiles
	 * before unclaimed. The loop halts at the first missing letter, and layout happens only when
	 * every letter was found.
	 */
	public synchronized void selectWord(String text, boolean byCompetitor) {
		boolean found = true;
		updateDepth++;
		// Must find each letter of the word in what's available
		for (LetterTile i : tiles)
			i.setHighlighted(false);
		for (int index = 0; index < text.length() && found; ++index) {
			char letter = text.charAt(index);
			found = false;
			// Find unclaimed tile with same letter.
			if (byCompetitor)
				for (LetterTile i : tiles)
					if (!i.isHighlighted() && TileState.eNone == i.getState() && 
							i.getLetter() == letter) {
						found = true;
						i.setHighlighted(true);
						selected.add(i);
						break;
					}
			// Not found, find a letter owned by the user that is not selected.
			if (!found)
				for (LetterTile i : tiles)
					if (!i.isHighlighted() && !i.isSelected() && 
							(TileState.eUser == i.getState() &&	i.getLetter() == letter)) {
						found = true;
						i.setHighlighted(true);
						selected.add(i);
						break;
					}
			// Not found, find unclaimed tile with same letter.
			if (!byCompetitor && !found)
				for (LetterTile i : tiles)
					if (!i.isHighlighted() && TileState.eNone == i.getState() && 
							i.getLetter() == letter) {
						found = true;
						i.setHighlighted(true);
						selected.add(i);
						break;
					}
			// Not found, find a selected user letter or one that belongs to the computer.
			if (!found)
				for (LetterTile i : tiles)
					if (!i.isHighlighted() && (i.getLetter() == letter) && 
								((i.isSelected() && TileState.eUser == i.getState()) || 
										TileState.eComputer == i.getState())) {
						found = true;
						i.setHighlighted(true);
						selected.add(i);
						break;
					}
		}
		if (found)
			layoutSelected(-1, null);
		updateDepth--;
	}
    
    public boolean isTouchEnabled() {
    	return touchEnabled;
    }
    
    /**
     * The word is the letters of the selection in their current order.
     */
    public String getText() {
    	if (selected.size() == 0)
    		return "";
    	StringBuilder word = new StringBuilder();
    	for (LetterTile i : selected)
    		word.append(i.getLetter());
    	return word.toString();
    }
    
	@Override
    public synchronized boolean onTouchEvent(MotionEvent evt) {
		// Returning false while touch is disabled declines the gesture.
		if (this.locked)
			return true;
		else if (!touchEnabled)
			return false;
		int state = evt.getAction(), 
			x = (int)evt.getX(),
			y = (int)evt.getY();
		switch (state) {
			case MotionEvent.ACTION_DOWN: {
				if (!pressed) {
					pressed = true;
					touchDownTime = System.currentTimeMillis();
					touchDownX = x;
					touchDownY = y;
					dragged = null;
					// distanceTo returns -1 for tiles out of reach; the closest tile in reach
					// wins.
					int minDistance = -1;
					// Find closest within radius.
					for (LetterTile i : tiles) {
						int distance = i.distanceTo(x, y);
						if (distance != -1 && (minDistance == -1 || minDistance > distance)) {
							dragged = i;
							minDistance = distance;
						}
					}
					if (dragged != null)
						dragged.setHeld(true);
					else
						pressed = false;
					return dragged != null;
				}
			}
			// Already pressed: handled like a move.
			case MotionEvent.ACTION_MOVE: {
				// Piece being dragged?
				if (dragged != null)  {
					dragged.setPosition(x, y, false);
					// Over the strip, a gap opens at the finger's x; a tile already in the
					// selection is left out of the count so it is not shown twice.
					int newX = (dragged.overlaps(boardRect) ? x : -1);
					layoutSelected(newX, selected.contains(dragged) ? dragged : null);
				}
			}
			break;
			case MotionEvent.ACTION_UP: {
				if (pressed && isTap(touchDownX, x, touchDownY, y)) {
					// A tap on a tile still moving is ignored; otherwise a tap toggles the tile in
					// or out of the end of the selection.
					if (dragged != null && !dragged.isMoving()) {
						if (selected.contains(dragged)) {
							selected.remove(dragged);
							layoutSelected(-1, null);
							dragged.moveToHome();
							dragged.setSize(cellSize, cellSize);
						} else {
							selected.add(selected.size(), dragged);
							layoutSelected(-1, null);
						}
					}
				}
				// New selection item, or drag ended?
				else if (dragged != null) {
					// Dropped outside the board: return it home.
					if (!dragged.overlaps(boardRect)) {
						if (selected.contains(dragged)) {
							selected.remove(dragged);
							layoutSelected(-1, null);
						}
						dragged.moveToHome();
						dragged.setSize(cellSize, cellSize);
					} else {
						// Where should it be added (order in input box)?
						int index;
						if (selected.contains(dragged)) {
							// The gap index is computed with this tile excluded before it is
							// removed, so the index refers to the list without it.
							index = layoutSelected(x, dragged); 
							selected.remove(dragged);
						} else
							index = layoutSelected(x, null);
						selected.add(index, dragged);
						dragged.setHeld(false);
                 	   	// Re-layout closes the gap now that the tile fills it.
                 	   	layoutSelected(-1, null);
					}
				}
		   		// Any release ends the press, whether or not a tile moved.
		   		pressed = false;
			}
			break;
		}
		return true;
	}
    
    @Override
	public void run() {
		while (running && Thread.currentThread() == renderThread) {
			// Be sure surface is valid.
			Canvas canvas = null;
			try {
				if (holder != null && holder.getSurface().isValid()) { 
					// The 50 ms sleep caps drawing at about 20 frames a second and comes before
					// the updateDepth check.
					Thread.sleep(50);
					if (updateDepth > 0)
						continue;
					// Holding the view's lock keeps the synchronized mutators and touch handling
					// from changing the lists mid-frame.
					synchronized (this) {
					canvas = holder.lockCanvas();
					canvas.drawBitmap(background, 0, 0, null);
					if (boardRect != null)
						canvas.drawRect(boardRect, this.borderPaint);
					// Draw static objects first.
					if (tiles != null && !tiles.isEmpty()) {
						for (LetterTile i : tiles) {
							if (!i.isBusy())
								i.draw(canvas);
						}
						// Busy tiles are drawn last so moving ones stay on top; selected tiles are
						// drawn once more above them all.
						for (LetterTile i : tiles) {
							if (i.isBusy())
								i.draw(canvas);
						}
					}
					if (selected != null && !selected.isEmpty()) 
						for (LetterTile i : selected)
							i.draw(canvas);
					if (effects != null && !effects.isEmpty()) {
						// Finished effects are removed through the iterator, so the list is pruned
						// during the draw.
						for (Iterator<FloatingScore> i = effects.listIterator(); i.hasNext();) {
							FloatingScore f = i.next();
							if (f.isRunning())
								f.draw(canvas);
							else
								i.remove();
						}
					}
					}
				}
			} catch (Exception e) { 
			} finally {
				// The canvas is posted even after an exception, so the surface lock is always
				// released.
				try {
					if (canvas != null && holder != null)
						holder.unlockCanvasAndPost(canvas);
				} catch (Exception e) {}
			}
         }
	}
	
	public interface CompeteListener {
		/**
		 * valid is true when the selection holds more than one tile.
		 */
		public void onSelectionChanged(boolean valid);
		public void onNoMoreLetters();
	}
	
	/**
	 * Holds a single listener; a later call replaces the earlier one.
	 */
	public void setBroadcaseListener(CompeteListener listener) {
		this.listener = listener;
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int format, int width,
			int height) {
		// Tiles are laid out again only when the size really changed, with drawing paused
		// meanwhile.
		if (boardWidth != width || boardHeight != height) {
			this.updateDepth ++;
			boardWidth = width;
			boardHeight = height;
			layoutTiles();
			this.updateDepth --;
		}
		try {
			if (background != null && !background.isRecycled())
				background.recycle();
			// The background is reloaded and scaled to the surface on every change; the unscaled
			// bitmap is freed when scaling made a new one.
			Bitmap tmp = BitmapFactory.decodeResource(getResources(), R.drawable.def_bg1);
			if (tmp != null) {
				background = Bitmap.createScaledBitmap(tmp, boardWidth, boardHeight, false);
				if (background != tmp && !tmp.isRecycled())
					tmp.recycle();
			}
		} catch(Exception e) {}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Thread t = new Thread(this);
        // Setting renderThread before start makes any older loop exit at its next check.
        renderThread = t;
        running = true;
        t.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		// The loop finishes its current pass and exits; the thread is not joined.
		this.running = false;
	}
}
