/*
 * Runs a letter-picking game on a SurfaceView in which the player must touch the letters of a
 * target word in order. setWord creates one moving tile per letter of the word, plus decoy letters
 * and '=' monster tiles. Each tile moves on its own thread, while run's loop redraws the
 * background and live tiles every 50 ms and drops killed tiles. onTouchEvent and run both lock
 * letters, so a touch never changes the list in the middle of a frame. surfaceChanged stores the
 * screen size in the static fields that BouncingLetter reads, and it builds occupancyGrid, which
 * pickPosition uses to give new tiles separate cells. Results go out through BroadcastListener.
 */
package com.belnovio;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.words.koreans.R;

import java.util.ArrayList;
import java.util.Iterator;

public class run_draw_word extends SurfaceView implements SurfaceHolder.Callback,Runnable {
	private boolean running = true;
  	private SurfaceHolder surfaceHolder = null;
  	private ArrayList<BouncingLetter> letters = null;
    private Bitmap  background = null;
    private Bitmap  defaultBitmap;
	private Bitmap  letterBitmap;
	private Bitmap  hintBitmap;
    private String  pendingWord = null;
    /**
     * Counts consecutive wrong touches since the last correct one; the second one shows a hint.
     */
    private int     wrongCount = 0;
    private boolean monsterVisible = true;
    private boolean stopMove   = false;
    /**
     * setWord adds decoys until this many tiles, counting the word's own letters, exist.
     */
    private int     minimumBlocks = 5;
    /**
     * Set in surfaceChanged and read by every BouncingLetter for its edge limits; both stay zero
     * until the first surface change.
     */
    static int screenWidth=0,screenHeight=0;
    
    private Typeface letterTypeface = null;
    private String activeAlphabet   = null;
    private String koreanChars      = null;
	private String baseAlphabet = null;
    private BroadcastListener listener = null;

    /**
     * onLetterSolved gets each correct letter, onRestart follows resetGame with a wait in ms, and
     * onCheckHint may set needHint[0] to true to cancel the wrong-touch handling.
     */
    public interface BroadcastListener {
      public void onLetterSolved(char ch);
      public void onRestart(int wait_msec);
      public void onCheckHint(boolean[] needHint);
    };

    public  run_draw_word(Context context) {
      super(context);
      initResources(context);
    }
    public  run_draw_word(Context context, AttributeSet attrs) {
      super(context, attrs);
      initResources(context);
    }
    public  run_draw_word(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      initResources(context);
    }

    private void initResources(Context ctx)
    {
      letters = new ArrayList<BouncingLetter>(); letters.clear();
      
      getHolder().addCallback(this);
      surfaceHolder = getHolder();
      
      Resources res = getResources();
      defaultBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_launcher);
      letterBitmap  = BitmapFactory.decodeResource(res, R.drawable.widget_bg);
      hintBitmap    = BitmapFactory.decodeResource(res, R.drawable.widget_red_bg);

      letterTypeface = KoreanMemoUtils.loadTypeface(ctx);
      koreanChars   = ctx.getString(R.string.test_korea_chars);
      baseAlphabet = ctx.getString(R.string.base_alphabet);
    }

	/**
	 * Adds one decoy. The alphabet is rotated by a random amount and the first char that no tile
	 * in letters shows is used: abcde rotated by 2 gives cdeab, and if c is taken, d is chosen.
	 * When every char is taken, a '=' monster tile is added instead. The do-while runs once,
	 * because both branches break.
	 */
	private void addLetter()
	{
		boolean idx_exists = false;
        int     idx = 0;
        String  alphabets = activeAlphabet;
        
        idx = (int) (alphabets.length() * Math.random());
        do {
            if( idx > 0 && idx < alphabets.length() ){
                alphabets = alphabets.substring(idx) + alphabets.substring(0,idx);
            }
            for(  idx = 0; idx < alphabets.length(); idx++){
                idx_exists = true;
                for(BouncingLetter hit : letters)
                {
                    if( hit.getLetter() == alphabets.charAt(idx)){
                        idx_exists = false;
                        break;
                    }
                }

                if( true == idx_exists ){
                    break;
                }
            }

            if( idx_exists )
            {
                BouncingLetter letter = new BouncingLetter(letterBitmap);
                letter.setLetter(alphabets.charAt(idx),this.letterTypeface);
                letter.setPaused(stopMove);
                // While movement is stopped, the tile gets its own grid cell, since it will not
                // move away from a shared spot.
                if( null != fullFlags && stopMove ){
                    pickPosition(tmpPosition);
                    letter.setPosition(tmpPosition[0],tmpPosition[1]);
                }
                // Decoys go to the front of the list, so they are drawn first, beneath the word
                // tiles.
                letters.add(0,letter); break;
            } else {
                BouncingLetter letter = new BouncingLetter(defaultBitmap); letters.add(letter);break;
            }
        } while(true);
	}

    /**
     * Clears hint colouring and crosses from all letter tiles; '=' tiles keep their bitmap.
     */
    private void resetLetters(){
        for(BouncingLetter hit : letters) {
            if(  hit.getLetter() !=  '=')
            {
                hit.setBitmap(letterBitmap);
                hit.setShowCross(false);
            }
        }
    }

    private void  setHintChar(char hintch){
	    for(BouncingLetter hit : letters) {
            if(hit.getLetter() == hintch ){
                hit.setBitmap(hintBitmap);
            }
        }
    }

	/**
	 * Ends run's loop and kills every tile, so each tile thread leaves its loop after its current
	 * sleep. It then frees the background bitmap.
	 */
	public void stopGame()
	{
		running = false;

        if( letters != null ) {
        try{
            for(BouncingLetter hit : letters)
            {
                if( hit != null ) {
                    if( hit.isAlive() ){
                        hit.kill();
                    }
                }
            }
            letters.clear();
        }catch(Exception e){}
        }

        if( null != background){
            if( !background.isRecycled() ){
                background.recycle();
            }
        }
        background = null;
	}

	/**
	 * With word cat and minimumBlocks 5 this gives 3 word tiles, 2 decoys (i 3 and 4) and 7
	 * monster tiles (i 5 to 11), 12 in all. New tiles are appended to whatever letters already
	 * holds.
	 */
	public void setWord(final String word)
	{
        // Rebuilds the grid so a new word starts with every cell free. While the screen size is
        // unknown no grid is built here, and tiles keep BouncingLetter's random spots.
        if(screenWidth > 0 )
        {
            int cols = screenWidth / this.letterBitmap.getWidth();
            int rows = (screenHeight - 5) / this.letterBitmap.getHeight();
            fullFlags = new boolean[]{false};
            occupancyGrid = new boolean[rows][cols];
            for( int row = 0; row < rows; row++ ){
                for( int col = 0; col < cols; col++ ){
                    occupancyGrid[row][col] = false;
                }
            }
        }

        int i = 0;
        pendingWord = "";
        boolean isenglish = false;
        for(i = 0; i < word.length(); i++)
        {
            char ch = word.charAt(i);
            if( ch == ' ' || ch == ',' ) continue;
            BouncingLetter letter = new BouncingLetter(letterBitmap);
            letter.setLetter(ch,this.letterTypeface);
            letter.setPaused(stopMove);
            if( null != fullFlags ){
                pickPosition(tmpPosition);
                letter.setPosition(tmpPosition[0],tmpPosition[1]);
            }
            letters.add(letter);
            // pendingWord holds the word without spaces and commas; its first char is the next
            // letter to touch.
            pendingWord += ch;
            if( 'A' <= ch && ch <= 'Z' ){
                isenglish = true;
            } else if( 'a' <= ch && ch <= 'z' ){
                isenglish = true;
            }
        }

        // Any ASCII letter in the word switches decoys to a fixed Latin set. A one-char word found
        // in baseAlphabet draws decoys from baseAlphabet; otherwise the Korean set is used.
        activeAlphabet = koreanChars;
        if( isenglish ){
            activeAlphabet = "aeioucrsnwh";
        } else if( word.length() == 1 && null != baseAlphabet  && -1 != baseAlphabet.indexOf(word.charAt(0))){
			activeAlphabet = baseAlphabet;
		}

        // i carries on from the word length, skipped spaces and commas included. Short words
        // therefore get decoys up to minimumBlocks and then monsters up to 12 tiles.
        for( i = i; i < minimumBlocks; i++ ) addLetter();
        for( i = i; i < 12; i++){
            BouncingLetter letter = new BouncingLetter(defaultBitmap);
            letters.add(letter);
        }
      
	}
    /**
     * A one-element array used as a mutable flag; it becomes true once pickPosition finds no free
     * cell.
     */
    boolean[] fullFlags=null;
    boolean[][] occupancyGrid=null;
    /**
     * Output buffer reused by every pickPosition call.
     */
    int[]    tmpPosition={0,0};
    // Reserves a grid cell for a letter and writes its pixel position into position
    public void pickPosition( final int[] position )
    {
        int col = occupancyGrid[0].length;
        int row = occupancyGrid.length;
        int r_col = (int) (col * Math.random());
        int r_row = (int) (row * Math.random());

        if( false == fullFlags[0] && occupancyGrid[r_row][r_col] ){
            int tmpr_row = r_row;
            // scan rest of occupancy grid
            for( r_row = r_row; r_row < row; r_row++ ){
                for( int i_col = 0; i_col < col; i_col++ ){
                    if( false == occupancyGrid[r_row][i_col] ){
                        tmpr_row = r_row;
                        r_col    = i_col;
                        break;
                    }
                }
            }

            if( occupancyGrid[tmpr_row][r_col] && tmpr_row > 0 ){//scan inverse the occupancy grid
                for( int i_row = tmpr_row - 1; i_row >= 0; i_row-- ){
                    for( int i_col = col - 1; i_col >= 0; i_col-- ){
                        if( false == occupancyGrid[i_row][i_col] ){
                            tmpr_row = i_row;
                            r_col = i_col;
                            break;
                        }
                    }
                }
            }

            r_row = tmpr_row;
            if(occupancyGrid[r_row][r_col])
                fullFlags[0] = true;
        }
        // The cell is marked even when the grid is full, in which case it is already true.
        occupancyGrid[r_row][r_col] = true;

        // The grid is centred with the 5-pixel top strip kept out. On a 1080-pixel width with
        // 200-pixel tiles, 5 columns fit, pad_x is 40 and column 2 starts at x 440.
        int pad_x = (screenWidth - col * letterBitmap.getWidth()) / 2;
        int pad_y = (screenHeight - 5 - row * letterBitmap.getHeight()) / 2;
        position[0] = r_col * letterBitmap.getWidth() + pad_x;
        position[1] = r_row * letterBitmap.getHeight() + 5 + pad_y;
        // Once the grid is full, tiles share cells, so a random shift of up to a quarter cell
        // keeps them from stacking exactly.
        if( fullFlags[0] ){
            position[0] += (int)(Math.random() * (letterBitmap.getWidth() / 4));
            position[1] += (int)(Math.random() * (letterBitmap.getHeight() / 4));
        }
    }

	/**
	 * Kills and removes every tile, then asks the listener to restart, passing 1000 as wait_msec.
	 * pendingWord is left unchanged.
	 */
	public void resetGame()
	{
        try{
            if( letters != null ){
                for(BouncingLetter hit : letters)
                {
                    if( hit != null ) {
                        if( hit.isAlive() ){
                            hit.kill();
                        }
                    }
                }
                letters.clear();
            }

            if( listener != null ){
                listener.onRestart(1000);
            }
        }catch(Exception e){}
	}

	@Override
  	public boolean onTouchEvent(MotionEvent event)
  	{
    	// Only the initial touch counts; moves and releases are still consumed.
    	if(event.getAction() == MotionEvent.ACTION_DOWN)
    	{
    	  synchronized(letters) {
            // No word is set, or the last one is solved, so touches do nothing.
            if( pendingWord == null ) return true;
			int x = (int)event.getX();
			int y = (int)event.getY();

			int smallestDistance = -1;
			int smallestInvalidDistance = -1;
			BouncingLetter hitletter = null;
			BouncingLetter invalidletter = null;
            for(BouncingLetter hit : letters)
			{
				// Monster tiles take the hit and never count as a right or wrong choice.
				if( hit.getLetter() == '=' ){
					hit.onHit(x,y);
					continue;
				}
				int distance = hit.distanceSquared(x, y);
				if(distance != -1)
				{
					// Among the tiles under the touch, the nearest one showing the next letter
					// wins. The nearest other tile is kept as the wrong choice and is used only
					// when no right tile is hit, so overlapping tiles favour a correct answer.
					do {
						if(pendingWord.charAt(0) == hit.getLetter())
						{
							if(smallestDistance == -1 || smallestDistance > distance)
							{
								smallestDistance = distance;
								hitletter = hit;
								break;
							}
						} else {
							if(smallestInvalidDistance == -1 || smallestInvalidDistance > distance){
								smallestInvalidDistance = distance;
								invalidletter = hit;
								break;
							}
						}
					} while(false);
				}
			}
            if( hitletter != null )//This is Correct user touch area!!!
			{
				wrongCount = 0;
                resetLetters();
                char  ch = hitletter.getLetter();
				hitletter.kill();
				if(pendingWord.length() == 1)
				{
					// The whole word is solved; resetGame runs only when a listener is set.
					pendingWord = null;
                    if( listener != null ){
                      listener.onLetterSolved(ch);
                      resetGame();
                    }
                } else {
					pendingWord = pendingWord.substring(1);
                    if( listener != null ){
                        listener.onLetterSolved(ch);
                    }
				}
			}
            else if( invalidletter != null )//This is wrong user touch area!!!
            {
                if( listener != null ){
                    boolean[] needHint      = {false};
                    // The listener may set needHint[0] to skip the cross, the extra decoy and the
                    // wrong count for this touch.
                    listener.onCheckHint(needHint);
                    if( false == needHint[0] ){
                        invalidletter.setShowCross(true);
                        // Each counted wrong touch adds a decoy while the list holds fewer than 14
                        // tiles.
                        if( letters.size() < 14 ){
                            addLetter();
                        }
                        wrongCount++;
                        // The hint appears only on the second wrong touch in a row. wrongCount
                        // keeps growing after that, so the hint is not set again until a correct
                        // touch resets the count and clears the hint bitmaps.
                        if( 2 == wrongCount ){
                            char ch_hint = pendingWord.charAt(0);
                            setHintChar(ch_hint);
                        }
                    }
                }
            }
    	  }
		}
    	return true;
  	}

	@Override
  	public void  run() {
    	Canvas canvas = null;
    	while( running )
    	{
            try{
                if(surfaceHolder == null) continue;
                if(!surfaceHolder.getSurface().isValid()) continue;
                // An empty list ends the loop after this frame, so setWord must fill letters
                // before run starts, or the loop draws one frame and stops.
                if(letters.isEmpty()){
                    running = false;
                }

                Thread.sleep(50);
                canvas = surfaceHolder.lockCanvas();

                try{

                // Drawing and the removal of killed tiles run under the same lock as touch
                // handling. Removal goes through the iterator so that deleting during iteration
                // does not throw ConcurrentModificationException.
                synchronized(letters) {
                canvas.drawBitmap(background, 0, 0, null);
                for(BouncingLetter letter : letters) {
                    if(letter.isAlive()){
                        // Hidden monsters still move and take hits; they are only not drawn.
                        if(monsterVisible == false && letter.getLetter() == '=') continue;
                        letter.draw(canvas);
                    }
                }
                for(Iterator<BouncingLetter> it = letters.iterator(); it.hasNext(); ) {
                    if(it.next().isAlive() == false){
                        it.remove();
                    }
                }
                }

                }catch(Exception e){e.printStackTrace();}
                finally {if( canvas != null && surfaceHolder != null ) surfaceHolder.unlockCanvasAndPost(canvas);}
            }catch(Exception e){e.printStackTrace();}
    	}
  	}

    public void setBroadcaseListener( BroadcastListener l ){
        listener = l;
    }

    public void setMinimumBlocks( int n ){
        minimumBlocks = n;
    }

    public void setMonster( boolean b ){
        monsterVisible = b;
    }

    /**
     * Only letter tiles pause; monsters keep moving. Tiles created later read stopMove when they
     * are made.
     */
    public void setStopMove( boolean b ){
        if( this.stopMove == b ) return;
        this.stopMove = b;
        if( null == letters ) return;
        for(BouncingLetter hit : letters) {
            if( hit.isAlive() ){
                if( hit.getLetter() != '=' ){
                    hit.setPaused(this.stopMove);
                }
            }
        }
    }

  	@Override
  	public void  surfaceChanged(SurfaceHolder holder,int format,int width,int height)
  	{

        // Work is redone only when the size changes. The grid is rebuilt, paused letter tiles get
        // fresh cells, and all other live tiles get new random spots inside the new bounds.
        if( screenWidth != width || screenHeight != height ){
            screenWidth  = width;
            screenHeight = height;
            int cols = screenWidth / this.letterBitmap.getWidth();
            int rows = (screenHeight - 5) / this.letterBitmap.getHeight();
            fullFlags = new boolean[]{false};
            occupancyGrid = new boolean[rows][cols];
            for( int row = 0; row < rows; row++ ){
                for( int col = 0; col < cols; col++ ){
                    occupancyGrid[row][col] = false;
                }
            }
            for(BouncingLetter letter : letters) {
                if(letter.isAlive()) {
                    if( true == stopMove && letter.getLetter() != '=' ){
                        pickPosition(tmpPosition);
                        letter.setPosition(tmpPosition[0], tmpPosition[1]);
                    } else {
                        letter.randomizePosition();
                    }
                }
            }
  		}

        try {
            if( null != background) {
                if (!background.isRecycled()) {
                    background.recycle();
                }
            }

            // The background is decoded and scaled to the screen on each call. The previous
            // background is recycled first, and the unscaled bitmap is recycled when scaling
            // produced a new one.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.def_bg1);
            if (bitmap != null) {
                background = Bitmap.createScaledBitmap(bitmap, screenWidth, screenHeight, false);
                if (background != bitmap && bitmap.isRecycled() == false ) {
                    bitmap.recycle();
                }
            }
        } catch(Exception e){}
  	}
  
  	@Override
  	public void surfaceCreated(SurfaceHolder holder) {}
  
  	@Override
  	public void surfaceDestroyed(SurfaceHolder holder) {}
}
