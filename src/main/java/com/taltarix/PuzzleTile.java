package com.taltarix;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

// A single tile in the word puzzle: shows a letter (or blank) and can be flipped.
class PuzzleTile implements Runnable {

    private int colorStart, colorEnd;
    private int posX, posY;
    private int width, height;
    private boolean running = true;
    private boolean dismissed = false;
    private int moveMode = 0;       // 0 = idle, 1 = slow glide, 2 = fast glide
    private char letter;
    private Paint textPaint;
    private Paint gradientPaint;
    private Paint backPaint;
    private boolean showingLetter = true;
    private int textOffsetX = 0;
    private int textOffsetY = 0;
    private int targetX, targetY;
    private char answer = '=';
    private boolean highlighted = false;
    private boolean locked = false;
    private RectF bounds = new RectF();
    private int homeX, homeY;

    /**
     * Each tile owns a tick thread started here. It ends only once running is false. gradientPaint
     * is still null here, so no shader is built yet.
     */
    PuzzleTile() {
        gradientPaint = null;
        backPaint = null;
        placeRandomly();
        new Thread(this).start();
    }

    private void updateBoundsAndShader() {
        bounds.set(posX, posY, posX + width, posY + height);
        if (gradientPaint != null) {
            // The gradient uses canvas coordinates, so it is rebuilt after every move. Otherwise
            // the colours would stay where the tile used to be. MIRROR repeats it outside the
            // diagonal.
            Shader shader = new LinearGradient(
                    posX, posY, posX + width, posY + height,
                    colorStart, colorEnd, Shader.TileMode.MIRROR);
            gradientPaint.setShader(shader);
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                synchronized (this) {
                    if (moveMode > 0) {
                        moveTowardTarget();
                    }
                }
                // An interrupt is only logged; the loop runs on until running is false.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // Drops this tile at a random position on screen.
    private void placeRandomly() {
        posX = (int) (Math.random() * (puzzle_word_draw_word.screenWidth - width));
        posY = (int) ((puzzle_word_draw_word.screenHeight - height - 5) * Math.random() + 5);
        updateBoundsAndShader();
    }

    // Moves toward target: slow glide covers a third of the remaining distance per tick, fast glide two thirds.
    private void moveTowardTarget() {
        // A Manhattan distance under 5 ends the glide. Slow from 0 toward 90 goes 30, 50, 63, 72,
        // 78, 82, 84, 86 and then snaps. Fast goes 60, 80, 86, 88, 89 and then snaps.
        if (Math.abs(targetX - posX) + Math.abs(targetY - posY) < 5) {
            moveMode = 0;
            locked = false;
            posX = targetX;
            posY = targetY;
            // This is the only automatic stop. An idle dismissed tile needs stop() called
            // directly.
            if (dismissed) stop();
        } else {
            if (moveMode == 1) {
                posX += (targetX - posX) / 3;
                posY += (targetY - posY) / 3;
            } else {
                posX = (posX + targetX * 2) / 3;
                posY = (posY + targetY * 2) / 3;
            }
        }
        updateBoundsAndShader();
    }

    int getWidth() {
        return width;
    }

    // Sets the answer character for this tile and creates its paints (no text/gradient yet).
    public void setAnswer(char answerChar) {
        // setLetter, setSize, draw and reveal all use the paints created here, so this must run
        // first. '=' is also the default answer.
        answer = answerChar;
        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        gradientPaint = new Paint();
        gradientPaint.setStyle(Paint.Style.FILL);
        gradientPaint.setAntiAlias(true);
        backPaint = new Paint();
        backPaint.setStyle(Paint.Style.FILL);
        backPaint.setAntiAlias(true);
        backPaint.setColor(Color.LTGRAY);
    }

    // Sets the displayed letter, gradient colors, and text font for this tile.
    void setLetter(char letter, int[] colors, Typeface font) {
        // colors needs at least two entries; only the first two are read.
        this.letter = letter;
        this.colorStart = colors[0];
        this.colorEnd = colors[1];
        textPaint.setColor(Color.WHITE);
        if (font != null) textPaint.setTypeface(font);
    }

    // Sets the tile's size and updates the gradient shader and text centering accordingly.
    synchronized void setSize(int w, int h) {
        width = w;
        height = h;
        updateBoundsAndShader();
        // After reveal the size set there is kept; a resize then changes only the bounds and the
        // gradient.
        if (showingLetter) {
            textPaint.setTextSize(width * 0.6f);
            textOffsetX = width / 2;
            // ascent is negative. With height 100, ascent -56 and descent 14, the baseline is (100
            // + 42) / 2 = 71.
            textOffsetY = (int) ((height - (textPaint.descent() + textPaint.ascent())) * 0.5f);
        }
    }

    // Centres the tile on (x,y): glides there fast if exponentialArrive, otherwise snaps instantly.
    synchronized void moveTo(int x, int y, boolean exponentialArrive) {
        if (exponentialArrive) {
            targetX = x - width / 2;
            targetY = y - height / 2;
            moveMode = 2;
        } else {
            moveMode = 0;
            locked = false;
            posX = x - width / 2;
            posY = y - height / 2;
            updateBoundsAndShader();
        }
    }

    // Draws the tile - either the letter side or the answer side depending on showingLetter.
    protected synchronized void draw(Canvas canvas) {
        int offset = 1;
        if (moveMode > 0) offset = 8;

        String text;
        if (showingLetter) {
            // Front side: draw colored letter tile with drop shadow.
            gradientPaint.setShadowLayer(offset / 2f, offset, offset, Color.DKGRAY);
            canvas.drawRect(bounds, gradientPaint);
            text = String.valueOf(letter);
        } else {
            // Back side: draw the revealed answer with a light-grey background.
            float borderSize = offset;
            backPaint.setShadowLayer(borderSize / 2f, borderSize, borderSize, Color.DKGRAY);
            canvas.drawRect(bounds, backPaint);
            if (answer == '=' && puzzle_word_draw_word.starCheckBitmap != null) {
                // The bitmap is used only when the width is at least two thirds of the height.
                // 60x90 qualifies (180 >= 180); 50x90 shows "?".
                if (width * 3 >= height * 2) {
                    float sat = 0.33f;
                    // Passing textPaint lets the colour filter from reveal tint the bitmap. For
                    // 90x90 the offsets are 45 - 29.7 = 15.3 across and 90 / 5.8 ≈ 15.5 down.
                    canvas.drawBitmap(puzzle_word_draw_word.starCheckBitmap,
                            posX + (width * 0.5f - sat * height), posY + height / 5.8f, textPaint);
                    return;
                }
                text = "?";
            } else {
                text = String.valueOf(answer);
            }
        }
        canvas.drawText(text, posX + textOffsetX, posY + textOffsetY, textPaint);
    }

    // Flips the tile to show its answer/back side and switches to the revealed answer font.
    void reveal(Typeface answerFont) {
        // Nothing sets showingLetter back to true, so revealing is one-way.
        showingLetter = false;
        if (answer == '=') {
            // Tint for the bitmap or "?" drawn on '=' tiles.
            int normal = 0xff888888;
            int highlightTint = 0xffff0000;
            // Each channel is multiplied by 0x88/0xFF, then the second colour is added and capped
            // at 0xFF. The white text from setLetter becomes 0xFF8888.
            textPaint.setColorFilter(new LightingColorFilter(normal, highlightTint));
        } else {
            textPaint.setColor(Color.BLACK);
        }
        if (answerFont != null) textPaint.setTypeface(answerFont);
        // This is 80% of the width against 60% on the letter side: width 100 gives 80.
        textPaint.setTextSize(width * 0.8f);
        textOffsetX = width / 2;
        textOffsetY = (int) ((height - (textPaint.descent() + textPaint.ascent())) * 0.5f);
    }

    void setHighlighted(boolean value) {
        highlighted = value;
    }

    // Copies the two gradient colors into the provided two-element array.
    void getColors(int[] out) {
        // out needs at least two elements.
        out[0] = colorStart;
        out[1] = colorEnd;
    }

    // Returns true if this tile's bounds intersect the given rectangle.
    boolean intersects(RectF other) {
        return RectF.intersects(bounds, other);
    }

    // Squared distance from point (x,y) to the tile's text center, or -1 if outside bounds.
    int touchDistance(int x, int y) {
        // Squared for comparison without a square root. x is taken from the text centre, y from
        // the bounds centre.
        if (!bounds.contains(x, y)) return -1;
        float cy = bounds.centerY();
        return (posX + textOffsetX - x) * (posX + textOffsetX - x)
                + (int) ((cy - y) * (cy - y));
    }

    // Moves to (x,y): glides slowly if slowly=true, instant snap otherwise.
    synchronized void setTarget(int x, int y, boolean slowly) {
        // Unlike moveTo, (x,y) here is the top-left corner.
        if (slowly) {
            targetX = x;
            targetY = y;
            moveMode = 1;
        } else {
            moveMode = 0;
            locked = false;
            posX = x;
            posY = y;
            updateBoundsAndShader();
        }
    }

    // Starts an animated return to the tile's home position.
    synchronized void returnToHome(boolean exponentialReturn) {
        moveMode = exponentialReturn ? 2 : 1;
        targetX = homeX;
        targetY = homeY;
    }

    boolean isHighlighted() {
        return highlighted;
    }

    // Sets the tile's resting home position; optionally snaps there immediately.
    synchronized void setHome(int x, int y, boolean animateToHome) {
        homeX = x;
        homeY = y;
        // Snapping leaves moveMode and the target alone, so a running glide continues.
        if (!animateToHome) {
            posX = x;
            posY = y;
            updateBoundsAndShader();
        }
    }

    // Keeps the tile reported as busy even while it is not moving.
    void setLocked(boolean value) {
        locked = value;
    }

    boolean isShowingLetter() {
        return showingLetter;
    }

    public char getAnswer() {
        return answer;
    }

    char getLetter() {
        return letter;
    }

    // Knocks the tile a few pixels up and left, then glides it back toward home.
    synchronized void nudge() {
        moveMode = 1;
        // The shift is 5 to 14 px on each axis. Bounds and shader are refreshed only on the next
        // tick, within 200 ms.
        posX -= (int) (Math.random() * 10) + 5;
        posY -= (int) (Math.random() * 10) + 5;
        targetX = homeX;
        targetY = homeY;
    }

    int getHomeX() {
        return homeX;
    }

    int getHomeY() {
        return homeY;
    }

    int getPosX() {
        return posX;
    }

    int getPosY() {
        return posY;
    }

    boolean isBusy() {
        // locked is cleared by any arrival or instant move.
        return moveMode > 0 || locked;
    }

    boolean isMoving() {
        return moveMode > 0;
    }

    // Signals the tick thread to stop on its next cycle.
    void stop() {
        running = false;
    }

    // Marks this tile as dismissed; thread stops when it reaches its current target.
    void markDismissed() {
        dismissed = true;
    }

    // True while the thread should still run and the tile is still in play.
    boolean isActive() {
        return running && !dismissed;
    }
}
