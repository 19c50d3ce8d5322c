/*
 * Moves one tile around the screen on its own thread. The constructor sizes the tile from its
 * bitmap, picks a random spot, speed and heading, and starts a thread whose run loop calls update
 * every 200 ms until kill or enough hits clear alive. update steps the position along one of eight
 * headings and bounces off the edges, using the static screen size held by run_draw_word. It also
 * keeps bounds in step with the position for touch tests. A tile whose letter is '=' takes hits
 * and shows a life bar; any other letter is drawn as centred text and answers distance queries.
 * update and onHit lock the instance, and alive and paused are volatile because other threads read
 * and set them.
 */
package com.belnovio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class BouncingLetter implements Runnable
{
	private int posX,posY,speed;
	private int direction,stepsLeft;
	private volatile boolean alive = true;
	private int width,height;
	private int textOffsetX = 0;
	private int textOffsetY = 0;
	/**
	 * life starts at maxLife and each onHit inside bounds takes 20 from it, so five hits end a
	 * 100-point tile.
	 */
	private int life,maxLife = 100;
	private Bitmap bitmap = null;
	private Paint textPaint;
	private Paint lineparint;
	private char letter = '=';
	private boolean showCross = false;
	Rect bounds = new Rect();
	private volatile boolean paused = false;

	public BouncingLetter( Bitmap bmp ){
	  bitmap = bmp;
		initSize();
		Thread thread = new Thread( this ); thread.start();
	}

	private void initSize(){
		height = bitmap.getHeight();
		width = bitmap.getWidth();
		life = maxLife;

		randomizePosition();
		// Speed is 3 to 22 pixels per step.
		speed = (int)(Math.random() * 20 + 3);
    
    randomizeMotion();
    lineparint = new Paint(); lineparint.setColor(Color.RED); lineparint.setStrokeWidth(3);
	}

  private void randomizeMotion(){
    // A run lasts 5 to 25 steps in one of eight headings; a new run starts at every edge and on
    // each hit.
    stepsLeft = (int)(5 + Math.random() * 21);
		direction = (int)(Math.random() * 8);

    // speed 60 is set by a hit and lasts until the next change of motion
    if( speed == 60 ){
      speed = (int)(Math.random() * 20 + 3);
    }

  }

	private synchronized void update()
	{
    // A paused tile keeps its thread running but does not move.
    if( paused ) return;
    if( stepsLeft <= 0 ){
      randomizeMotion();
    }
    // direction: 0 = up, then clockwise in 45 degree steps (2 = right, 4 = down, 6 = left)
		if( direction == 3 || direction == 4 || direction == 5) posY += speed;
		if( direction == 0 || direction == 1 || direction == 7) posY -= speed;
		if( direction == 1 || direction == 2 || direction == 3) posX += speed;
		if( direction == 5 || direction == 6 || direction == 7) posX -= speed;
    
    // Each edge clamps the tile inside the screen and picks a new heading, so it never leaves the
    // visible area. The top limit leaves a 6-pixel strip for the life bar, which is drawn 5 pixels
    // above the tile.
    if( posX <= 0 ){
    	posX = 0; randomizeMotion();
    }
    if( posX >= run_draw_word.screenWidth - width ){
    	posX = run_draw_word.screenWidth - width; randomizeMotion();
    }
    if( posY <= 6 ){
    	posY = 6; randomizeMotion();
    }
    if( posY >= run_draw_word.screenHeight - height ){
    	posY = run_draw_word.screenHeight - height; randomizeMotion();
    }

		bounds.set(posX, posY, posX + width, posY + height );
    stepsLeft--;
	}

  public char getLetter(){
    return letter;
  }

  /**
   * This must run before draw for any letter other than '=', because it creates textPaint.
   */
  public void  setLetter(char l,Typeface face)
  {
    letter = l;
    textPaint = new Paint(); textPaint.setColor(Color.BLUE);
    // Text is 60% of the tile height. textOffsetY centres it vertically because ascent is
    // negative: with height 100, ascent -45 and descent 12, the offset is 50 - (-16) = 66.
    textPaint.setTextSize( height * 0.6f );
    textPaint.setTextAlign(Paint.Align.CENTER);

    if( face != null )
      textPaint.setTypeface(face);

    textOffsetX = width / 2;
    textOffsetY = height / 2  - (int)((textPaint.descent() + textPaint.ascent()) / 2);
  }

  protected void setPosition(int x,int y){
    posX = x; posY = y;
    bounds.set(posX, posY, posX + width, posY + height );
  }

  public void setBitmap(Bitmap bmp)
  {
    bitmap = bmp;
  }

	protected void draw(Canvas canvas)
	{
		canvas.drawBitmap(bitmap, posX, posY, null);
    if( showCross ){
      canvas.drawLine(posX + (int)(width * 0.2),posY + (int)(height * 0.2),posX + (int)(width * 0.8),posY + (int)(height * 0.8), lineparint);
      canvas.drawLine(posX + (int)(width * 0.8),posY + (int)(height * 0.2),posX + (int)(width * 0.2),posY + (int)(height * 0.8), lineparint);
    }

		if( letter == '=' )
		{
			// The bar scales with remaining life: life 60 of 100 on an 80-pixel tile gives a
			// 48-pixel bar.
			int val = (int)((float)life / (float)maxLife * width);
			if( val <= 0 ) val = 0;
			canvas.drawLine(posX, posY - 5, posX + val, posY - 5, lineparint);
		} else {
			canvas.drawText(String.valueOf(letter),posX + textOffsetX,posY + textOffsetY, textPaint);
		}
	}

  public void setShowCross(boolean n){
    showCross = n;
  }

	protected void randomizePosition(){
		posX = (int)(Math.random() * (run_draw_word.screenWidth - width));
		posY = (int)(5 + Math.random() * (run_draw_word.screenHeight - height - 5));
    bounds.set(posX, posY, posX + width, posY + height );
	}

	protected synchronized void onHit(int x,int y)
	{
		// Only '=' tiles react to hits. The hit resets motion first and then sets speed 60, which
		// randomizeMotion replaces on its next call.
		if( letter != '=' ) return;
		if(bounds.contains(x, y))
		{
      life -= 20;
			randomizeMotion();
      speed = 60;
      if(life <= 0){ 
				alive = false;
			}
		}
	}

  public void setPaused(boolean b){
    paused = b;
  }

	/**
	 * Returns -1 when the point is outside bounds, else the squared distance to the text anchor,
	 * so callers can pick the nearest tile without a square root.
	 */
	public int distanceSquared(int x,int y)
	{
		if(bounds.contains(x, y))
		{
			return (posX + textOffsetX - x) * (posX + textOffsetX - x) + (posY + textOffsetY - y) * (posY + textOffsetY - y);
		}
		return -1;
	}

	protected void kill(){
		alive = false;
	}

	protected boolean isAlive(){
		return alive;
	}

	@Override 
	public void run()
	{
		// Interruptions are only printed; the loop ends only when alive turns false.
		while( alive )
		{
      try{
			    update();
			    Thread.sleep(200);
        } catch (InterruptedException e) { e.printStackTrace(); }
		}
	}
}
