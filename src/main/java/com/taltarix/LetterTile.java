/*
 * Models one letter square that jumps or glides to a point and draws itself with a shadow and an
 * owner colour. The constructor places it at a random board position and starts a thread. Every
 * 200 ms, under the tile's lock, that thread advances the tile one step while an animated move is
 * pending. setLetter must run before setSize, draw, setState or setSelected, since it creates the
 * paints they use.
 */
package com.taltarix;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

// Letter tile used by compete_draw_word.  Each tile owns its own thread
// that moves it step by step toward its target.
class LetterTile implements Runnable {
	enum TileState {
		eNone, eUser, eComputer
	}

	private TileState state = TileState.eNone;
	private boolean running = true;
	/**
	 * True while the background thread still has to step toward targetX and targetY; cleared on
	 * arrival or on a non-animated setPosition.
	 */
	private boolean moving = false;
	private int width = 0;
	private int height = 0;
	private int targetX = 0;
	private int targetY = 0;
	private int homeX = 0;
	private int homeY = 0;
	private boolean held = false;
	private Paint textPaint = null;
	private int x = 0;
	private int y = 0;
	private int textX = 0;
	private int textY = 0;
	private char letter = '=';
	private Paint bgPaint = null;
	private boolean highlighted = false;
	private Rect bounds = new Rect();
	private boolean selected = false;

	LetterTile() {
		initLayout();
		Thread thread = new Thread(this);
		thread.start();
	}

	private void initLayout() {
		randomizePosition();
	}

	private void randomizePosition() {
		// When called from the constructor, width and height are still zero, so x falls in [0,
		// boardWidth) and y in [5, boardHeight).
		x = (int) (Math.random() * (double) (compete_draw_word.boardWidth - width));
		y = (int) (Math.random() * (double) (compete_draw_word.boardHeight
				- height - 5) + 5.0);
		bounds.set(x, y, x + width, y + height);
	}

	private void stepTowardTarget() {
		// Each step covers two thirds of the remaining gap with integer division, then snaps once
		// the Manhattan distance drops below 5; e.g. x going from 0 to 90 passes 60, 80, 86 and
		// then lands on 90.
		if (Math.abs(targetX - x) + Math.abs(targetY - y) < 5) {
			moving = false;
			held = false;
			x = targetX;
			y = targetY;
		} else {
			x = (targetX * 2 + x) / 3;
			y = (targetY * 2 + y) / 3;
		}
		bounds.set(x, y, x + width, y + height);
	}

	void setLetter(char c, Typeface typeFace) {
		letter = c;
		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.CENTER);
		if (typeFace != null)
			textPaint.setTypeface(typeFace);
		bgPaint = new Paint();
		bgPaint.setColor(Color.LTGRAY);
		bgPaint.setStyle(Paint.Style.FILL);
	}

	synchronized void setSize(int mWidth, int mHeight) {
		width = mWidth;
		height = mHeight;
		bounds.set(x, y, x + width, y + height);
		textPaint.setTextSize(0.75f * width);
		textX = width / 2;
		Paint.FontMetrics metrics = textPaint.getFontMetrics();
		// ascent is negative and descent positive, so subtracting their mean puts the baseline
		// where the glyphs sit centred on height / 2.
		textY = height / 2
				- (int) ((metrics.ascent + metrics.descent) / 2.0f);
	}

	synchronized void setPosition(int mX, int mY, boolean animate) {
		if (animate) {
			// Coordinates are taken as the tile's centre and stored as its top-left corner; the
			// animated case only sets the target and leaves the motion to the thread.
			targetX = mX - width / 2;
			targetY = mY - height / 2;
			moving = true;
		} else {
			moving = false;
			held = false;
			x = mX - width / 2;
			y = mY - height / 2;
			bounds.set(x, y, x + width, y + height);
		}
	}

	synchronized void draw(Canvas canvas) {
		float offset = (moving ? 10f : 1f);
		bgPaint.setShadowLayer(offset / 2, offset, offset, Color.DKGRAY);
		canvas.drawRect(bounds, bgPaint);
		canvas.drawText(String.valueOf(letter), x + textX, y + textY, textPaint);
	}

	void setState(TileState newState) {
		state = newState;
		switch (state) {
		case eNone: {
			bgPaint.setColor(Color.LTGRAY);
		}
			break;
		case eUser: {
			bgPaint.setColor(0xf05383f0);
		}
			break;
		case eComputer: {
			bgPaint.setColor(0xf095ed65);
		}
			break;
		default:
			break;
		}
	}

	void setHighlighted(boolean on) {
		highlighted = on;
	}

	boolean isHighlighted() {
		return highlighted;
	}

	synchronized boolean overlaps(Rect bounds2) {
		return Rect.intersects(bounds, bounds2);
	}

	TileState getState() {
		return state;
	}

	void setSelected(boolean isSelected) {
		selected = isSelected;
		// Only owned tiles change colour with selection; an eNone tile keeps whatever colour it
		// has.
		switch (state) {
		case eUser: {
			bgPaint.setColor(selected ? 0xfe2050b0 : 0xf05383f0);
		}
			break;
		case eComputer: {
			bgPaint.setColor(selected ? 0xfe60cd30 : 0xf095ed65);
		}
			break;
		default:
			break;
		}
	}

	synchronized void placeAt(int mX, int mY) {
		homeX = mX;
		homeY = mY;
		x = homeX;
		y = homeY;
		bounds.set(x, y, x + width, y + height);
	}

	void setHome(int mX, int mY) {
		homeX = mX;
		homeY = mY;
	}

	boolean isSelected() {
		return selected;
	}

	synchronized void setHeld(boolean mhold) {
		held = mhold;
	}

	public char getLetter() {
		return letter;
	}

	/**
	 * Returns -1 when the point lies outside the tile, otherwise the squared distance to the
	 * text's x and the box's vertical centre; e.g. a tile at (0,0) with textX 20 and height 40,
	 * and the point (25,30), gives 25 + 100 = 125.
	 */
	synchronized int distanceTo(int mX, int mY) {
		int distance = -1;
		if (bounds.contains(mX, mY)) {
			int centerAnswerY = bounds.centerY();
			distance = (x + textX - mX) * (x + textX - mX);
			distance += (centerAnswerY - mY) * (centerAnswerY - mY);
		}
		return distance;
	}

	synchronized void moveToHome() {
		moving = true;
		targetX = homeX;
		targetY = homeY;
	}

	synchronized boolean isBusy() {
		return (moving || held);
	}

	synchronized boolean isMoving() {
		return moving;
	}

	void stop() {
		running = false;
	}
	boolean isRunning() {
		return running;
	}

	@Override
	public void run() {
		// The loop ends only after stop(); an interrupt is printed and the loop carries on.
		while (running) {
			try {
				synchronized (this) {
					if (moving)
						stepTowardTarget();
				}
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
