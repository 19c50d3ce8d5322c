/*
 * Renders a letter tile, either a circle or an oval filled with a gradient chosen by the letter,
 * which moves toward a destination on its own thread. The constructor places it at random in the
 * bubble_pop_draw_word view and starts a loop that calls step every 200 ms while mode is nonzero.
 * setLetter must run before setSize, and both before draw. setPosition, setDestination and drop
 * set a destination and a mode, and step converges on it, then resets mode and pinned on arrival.
 * After pop, the thread ends at the next arrival. bounds is recomputed whenever x or y changes and
 * drives drawing, hit tests and overlap checks.
 */
package com.taltarix;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

class LetterBubble implements Runnable {

	private char letter;
	private boolean running = true;
	private boolean popping = false;
	private int x;
	private int y;
	private int width;
	private int height;
	private Paint textPaint;

	private int homeX;
	private int homeY;
	
	private boolean marked = false;

	private int destX;
	private int destY;

	private int mode = 0; // 0:idle 1:Swaping move 2:move
	private boolean pinned = false;

	private int centerOffsetX = 0;
	private int baselineOffset = 0;

	private Paint shapePaint = null;
	private RectF bounds = new RectF();

	LetterBubble() {
		// Runs while width, height and shapePaint are still unset, so the random spot spans the
		// whole view and only bounds is filled in.
		randomizePosition();
		Thread t = new Thread(this);
		t.start();
	}

	private void updateGradient() {

		// Inset 3 px on each side; this runs even before setLetter so that hit tests work early.
		this.bounds.set(this.x + 3, this.y + 3, this.x + this.width - 3, this.y + this.height - 3);

		if (this.shapePaint == null) {
			return;
		}
		int startColor;
		int endColor;

		// The first matching character range picks the two colours, '=' has its own pair, and
		// every other character gets the last pair.
		char c = this.letter;

		if (0x3130 <= c && c <= 0x318F) { // Korean Word(Label)
			startColor = 0xf03ca8ff;
			endColor = 0xf0006fc4;
		} else if (0xAC00 <= c && c < 0xB098) { // 가 {Korean Word(1)}
			startColor = 0xf05cffd7;
			endColor = 0xf001cb98;
		} else if (0xB098 <= c && c < 0xB77C) { // 나 {Korean Word(2)}
			startColor = 0xfd8080ea;
			endColor = 0xfd6060ca;
		} else if (0xB77C <= c && c < 0xB9C8) { // 라 {Korean Word(3)}
			startColor = 0xfd9070ef;
			endColor = 0xfd9070bf;
		} else if (0xB9C8 <= c && c < 0xC0AC) { // 마 {Korean Word(4)}
			startColor = 0xf0fff547;
			endColor = 0xf0c1b700;
		} else if (0xC0AC <= c && c < 0xC544) { // 사 {Korean Word(5)}
			startColor = 0xfd6969fa;
			endColor = 0xfd5959da;
		} else if (0xC544 <= c && c < 0xC790) { // 아 {Korean Word(6)}
			startColor = 0xfde05050;
			endColor = 0xfd905050;
		} else if (0xC790 <= c && c < 0xCC28) { // 자 {Korean Word(7)}
			startColor = 0xfd00b000;
			endColor = 0xf035b030;
		} else if (0xCC28 <= c && c < 0xCE74) { // 차 {Korean Word(8)}
			startColor = 0xfdbaca0b;
			endColor = 0xfd9a7a1b;
		} else if (0xCE74 <= c && c < 0xD0C0) { // 카 {Korean Word(9)}
			startColor = 0xfd0080ff;
			endColor = 0xfd0060cf;
		} else if (0xD0C0 <= c && c < 0xD30C) { // 타 {Korean Word(10)}
			startColor = 0xfdff00ff;
			endColor = 0xfdcf00cf;
		} else if (0xD30C <= c && c < 0xD558) { // 파 {Korean Word(11)}
			startColor = 0xfdef4080;
			endColor = 0xfddf4020;
		} else if (0xD558 <= c && c <= 0xD7A3) { // 하 {Korean Word(12)}
			startColor = 0xfdf3ff7f;
			endColor = 0xfda3af3f;
		} else if (0x2E80 <= c && c <= 0x303F) { // Chinese character
			startColor = 0xf0ff9254;
			endColor = 0xf0d14c01;
		} else if ('=' == c) { // matched
			startColor = 0xf03ffe3f;
			endColor = 0xf06fce5f;
		} else {
			startColor = 0xf0ff343f;
			endColor = 0xf0c01010;
		}
		LinearGradient gradient = new LinearGradient(this.x, this.y, this.x + this.width, this.y + this.height, startColor,
				endColor, Shader.TileMode.MIRROR);
		this.shapePaint.setShader(gradient);
	}

	private void randomizePosition() {

		// Math.random is in [0,1), so x lies in [0, viewWidth - width) and y in [5, viewHeight -
		// height); with viewHeight 800 and height 100, y falls in [5, 700).
		this.x = (int) (Math.random() * (bubble_pop_draw_word.viewWidth - this.width));
		this.y = (int) (Math.random() * (bubble_pop_draw_word.viewHeight-this.height-5) + 5);
		this.updateGradient();
	}

	private synchronized void step() {
		int t = Math.abs(this.destX - this.x) + Math.abs(this.destY - this.y);
		// Close enough: snap exactly to the destination. Integer division below can stall within a
		// pixel or two of it, and this threshold covers that.
		if (t < 5) {
			this.mode = 0;
			this.pinned = false;
			this.x = this.destX;
			this.y = this.destY;
			if (this.popping) {
				this.stop();
			}
		} else {
			if (this.mode == 1) {
				// Mode 1 covers a third of the remaining gap per tick: 0 toward 90 goes 30, 50, 63
				// and so on.
				this.x = this.x + (this.destX - this.x) / 3;
				this.y = this.y + (this.destY - this.y) / 3;
			} else {
				// Mode 2 covers two thirds per tick: 0 toward 90 goes 60, 80, 86, 88, 89, then the
				// snap.
				this.x = (this.x + 2 * this.destX) / 3;
				this.y = (this.y + 2 * this.destY)/ 3;
			}
		}
		this.updateGradient();

	}

	int getWidth() {
		return this.width;
	}

	public void setLetter(char letter, Typeface typeface) {

		this.letter = letter;
		this.textPaint = new Paint();
		this.textPaint.setTextAlign(Paint.Align.CENTER);
		this.textPaint.setAntiAlias(true);
		if (typeface != null) {
			this.textPaint.setTypeface(typeface);
		}
		if ('=' == this.letter) {
			this.textPaint.setColorFilter(new LightingColorFilter(0xFF888888, 0xFFFF0000));
		} else {
			this.textPaint.setColor(Color.BLACK);
		}

		this.shapePaint = new Paint();
		this.shapePaint.setStyle(Paint.Style.FILL);
		this.shapePaint.setAntiAlias(true);
	}

	synchronized void setSize(int width, int height) {
		// paint setLetter must be called before.
		this.width = width;
		this.height = height;
		this.updateGradient();
		// For a width of 100 this gives a text size of 65 and a horizontal centre offset of 50.
		this.textPaint.setTextSize(this.width * 0.65f);
		this.centerOffsetX = this.width / 2;
		// ascent is negative and descent positive, so this shifts the baseline to roughly centre
		// the glyph in the tile.
		this.baselineOffset = this.height / 2 - (int) (this.textPaint.descent() * 0.75f + this.textPaint.ascent() * 0.5f);
	}

	/**
	 * Takes centre coordinates and turns them into a top-left corner using the current size, so
	 * setSize must already have run.
	 */
	synchronized void setPosition(int x, int y, boolean animated) {
		if (animated) {
			this.destX = x - this.width / 2;
			this.destY = y - this.height / 2;
			this.mode = 2; // move to destination
		} else {
			this.mode = 0;
			this.pinned = false;
			this.x = x - this.width / 2;
			this.y = y - this.height / 2;
			this.updateGradient();
		}
	}

	synchronized void draw(Canvas canvas) {
		float dx, dy, r;

		// A square bounds means a circle; the shadow offset is larger while the tile moves, with
		// blur at half the offset.
		if (this.bounds.width() == this.bounds.height()) {// circle
			if (this.mode > 0) {
				dx = dy = 8;
			} else {
				dx = dy = 2;
			}
			float cx = bounds.centerX();
			float cy = bounds.centerY();
			r = bounds.width() / 2f;

			this.shapePaint.setShadowLayer(dx / 2, dx, dy, Color.BLACK);
			canvas.drawCircle(cx, cy, r, this.shapePaint);
		} else {
			if (this.mode > 0) {
				dx = dy = 4;
			} else {
				dx = dy = 1;
			}
			this.shapePaint.setShadowLayer(dx / 2, dx, dy, Color.BLACK);
			canvas.drawOval(this.bounds, this.shapePaint);
		}

		final String s;

		if (this.letter == '=' && bubble_pop_draw_word.starBitmap != null) {
			// The star is drawn only when the width is at least two thirds of the height;
			// otherwise "?" is drawn as text.
			if (this.width * 3 >= this.height * 2) {
				dx = this.x + (this.width * 0.5f - this.height * 0.33f);
				dy = this.y + this.height / 5.8f;
				canvas.drawBitmap(bubble_pop_draw_word.starBitmap, dx, dy, this.textPaint);
				return;
			}
			s = "?";
		} else {
			s = String.valueOf(this.letter);
		}
		canvas.drawText(s, this.x + this.centerOffsetX, this.y + this.baselineOffset, this.textPaint);
	}

	void setMarked(boolean marked) {
		this.marked = marked;
	}

	synchronized boolean overlaps(RectF area) {
		return RectF.intersects(this.bounds, area);
	}

	// squared distance from the bubble's center, or -1 when the point is outside
	synchronized int hitTest(int fingerX, int fingerY) {
		if (this.bounds.contains(fingerX, fingerY)) {
			int dx = this.x + this.centerOffsetX - fingerX;
			float dy = this.bounds.centerY() - fingerY;
			return dx * dx + (int) (dy * dy);
		}
		return -1;
	}

	/**
	 * Unlike setPosition, this takes a top-left corner; animated movement uses the slower thirds
	 * mode.
	 */
	synchronized void setDestination(int destX, int destY, boolean animated) {
		if (animated) {
			this.destX = destX;
			this.destY = destY;
			this.mode = 1;
		} else {
			this.mode = 0;
			this.pinned = false;
			this.x = destX;
			this.y = destY;
			this.updateGradient();
		}
	}

	/**
	 * Both branches move through the thread: animated selects mode 2 and non-animated selects mode
	 * 1.
	 */
	synchronized void drop(boolean animated) {
		if (animated) {
			this.mode = 2;
		} else {
			this.mode = 1;
		}
		this.destX = this.homeX;
		this.destY = this.homeY;
	}

	public char getLetter() {
		return this.letter;
	}

	/**
	 * When animated, this only records home, and drop is what moves the bubble there. A jump
	 * leaves mode and destination unchanged.
	 */
	synchronized void setHome(int homeX, int homeY, boolean animated) {
		this.homeX = homeX;
		this.homeY = homeY;
		if (!animated) {
			this.x = this.homeX;
			this.y = this.homeY;
			this.updateGradient();
		}

	}

	void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	int getHomeX() {
		return this.homeX;
	}

	int getHomeY() {
		return this.homeY;
	}

	int getX() {
		return this.x;
	}

	int getY() {
		return this.y;
	}
	
	boolean isBusy() {
		// pinned is cleared on arrival and by every non-animated placement.
		return this.mode > 0 || this.pinned;
	}
	
	boolean isMoving() {
		return this.mode > 0;
	}

	void stop() {
		this.running = false;
	}
	
	void pop() {
		this.popping = true;
	}

	boolean isAlive() {
		// Becomes false as soon as pop is called, even while the thread is still carrying the
		// bubble to its destination.
		return this.running && !this.popping;
	}
	
	boolean isMarked() {
		return this.marked;
	}

	@Override
	public void run() {
		// The loop keeps polling every 200 ms even while idle, and ends only through stop,
		// directly or on arrival after pop.
		while (this.running) {
			try {
				if(this.mode> 0) { // while moving
					this.step();
				}
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
