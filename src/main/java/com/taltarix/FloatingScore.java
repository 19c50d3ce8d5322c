/*
 * Animates a signed score label from a start point toward a target on a background thread, with
 * the text growing as it moves. configure builds the paint, setTarget then setStart fix the route
 * and step size, and start launches the loop that calls animate every 200 ms. draw reads the
 * position from the caller's thread while the loop writes it, and isRunning turns false once the
 * label arrives.
 */
package com.taltarix;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.Locale;

/**
 * Runs on its own thread once start() is called and moves toward the target every 200 ms until it
 * arrives. Call setTarget before setStart.
 */
class FloatingScore implements Runnable {

	private Paint paint;
	
	private boolean running = true;
	private int sizeGrowth = 0;
	private int score = 0;
	
	private int currentX;
	private int currentY;
	
	private int targetX;
	private int targetY;
	
	private int stepX;
	private int stepY;
	
	private int baseSize;
	
	private void animate() {
		// Manhattan distance to the target; arrival means within one horizontal step plus 10 px.
		// For (0,0) to (60,120) the steps are 10 and 20, and the seventh call sees 0 and stops.
		int d = Math.abs(this.targetX - this.currentX) + Math.abs(this.targetY - this.currentY);
		if (d <= Math.abs(this.stepX) + 10) {
			this.stop();
		} else {
			// Integer division: a vertical step of 20 adds 2 to the text size per tick, while a
			// vertical step under 7 in magnitude adds nothing.
			this.sizeGrowth = this.sizeGrowth + Math.abs(this.stepY / 7);
			this.paint.setTextSize(this.baseSize * 0.7f + this.sizeGrowth);
			this.currentX = this.currentX + this.stepX;
			this.currentY = this.currentY + this.stepY;
		}
	}
	
	private void stop() {
		this.running = false;
	}


	FloatingScore start() {
		Thread t = new Thread(this);
		t.start();
		return this;
	}

	FloatingScore configure(int score, int size) {
		this.score = score;
		this.paint = new Paint();
		this.paint.setColor(Color.RED);
		this.paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC));
		this.paint.setTextSize(size * 0.5f);
		Shader mShader = new RadialGradient(0,0,size, new int[] {Color.RED,Color.MAGENTA,Color.GREEN,Color.BLUE},
                null, Shader.TileMode.MIRROR);
		this.paint.setShader(mShader);
		this.baseSize = size;

		return this;
	}

	void draw(Canvas canvas) {
		canvas.drawText(String.format(Locale.getDefault(), "%+d", this.score), this.currentX, this.currentY, this.paint);
	}

	FloatingScore setStart(int startX, int startY) {
		this.currentX = startX;
		this.currentY = startY;
		
		// the score travels to its target in six steps
		this.stepX = (this.targetX - this.currentX) / 6;
		// Division truncates, so (0,0) to (100,0) gives stepX 16, and the label stops at 80
		// because the remaining 20 falls within the 26 px margin.
		this.stepY = (this.targetY - this.currentY) / 6;
		
		return this;
	}

	boolean isRunning() {
		return this.running;
	}

	FloatingScore setTarget(int targetX, int targetY) {
		this.targetX = targetX;
		this.targetY = targetY;
		return this;
	}

	@Override
	public void run() {
		while (this.running) {
			try {
				this.animate();
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

}
