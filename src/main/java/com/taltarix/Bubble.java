package com.taltarix;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

// A single word tile in the bubble game that glides to its targets on a background thread.
class Bubble implements Runnable {

    private int posX, posY;
    private int width, height;
    private volatile boolean running = true;
    private boolean dismissed = false;
    private volatile int moveMode = 0;       // 0 = idle, 1 = slow glide, 2 = fast glide
    private String text;
    private Paint textPaint;
    private int textOffsetX = 0;
    private int textOffsetY = 0;
    private int targetX, targetY;
    private int index = -1;
    private boolean highlighted = false;
    private boolean locked = false;
    private Paint shadowPaint = null;
    private RectF bounds = new RectF();
    private int homeX, homeY;

    /**
     * Each bubble owns a tick thread started here. It ends only once running is false, through
     * stop() or an arrival while dismissed.
     */
    Bubble() {
        placeRandomly();
        new Thread(this).start();
    }

    private void updateBounds() {
        // Inset by 2 px on every side. Drawing, touch tests and intersects all use this smaller
        // rectangle.
        bounds.set(posX + 2, posY + 2, posX + width - 2, posY + height - 2);
    }

    @Override
    public void run() {
        // Ticks every 200 ms. An interrupt is only logged, so the loop continues until running is
        // false.
        while (running) {
            try {
                if (moveMode > 0) {
                    moveTowardTarget();
                }
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // Snaps instantly to the pending target and clears movement state.
    private void snapToTarget() {
        moveMode = 0;
        locked = false;
        posX = targetX;
        posY = targetY;
    }

    // Drops this bubble at a random position on screen.
    private void placeRandomly() {
        posX = (int) (Math.random() * (bubble_pop_draw_word.viewWidth - width));
        posY = (int) ((bubble_pop_draw_word.viewHeight - height - 5) * Math.random() + 5);
        updateBounds();
    }

    // Moves toward target: slow glide covers a third of the remaining distance per tick, fast glide two thirds.
    private synchronized void moveTowardTarget() {
        // A Manhattan distance under 5 ends the glide. Integer division makes the slow step 0 once
        // an axis is under 3 away, and this check is what finishes it.
        if (Math.abs(targetX - posX) + Math.abs(targetY - posY) < 5) {
            snapToTarget();
            // The thread ends here only when a glide arrives. A dismissed bubble that is already
            // idle needs stop() called directly.
            if (dismissed) stop();
        } else {
            if (moveMode == 1) {
                // From 0 toward 90: 30, 50, 63, 72, 78, 82, 84, 86, then the snap.
                posX += (targetX - posX) / 3;
                posY += (targetY - posY) / 3;
            } else {
                // From 0 toward 90: 60, 80, 86, 88, 89, then the snap.
                posX = (posX + targetX * 2) / 3;
                posY = (posY + targetY * 2) / 3;
            }
        }
        updateBounds();
    }

    int getWidth() {
        return width;
    }

    void setIndex(int i) {
        index = i;
    }

    // Sets the bubble's size and re-centres the text within it.
    void setSize(int w, int h) {
        width = w;
        height = h;
        updateBounds();
        // textPaint and shadowPaint exist only after setTextWithFont, so it must run before this,
        // draw or setGlowing. For 300x80 the size is min(100, 80) * 0.8 = 64.
        textPaint.setTextSize(Math.min(width / 3, height) * 0.8f);
        textOffsetX = width / 2;
        // ascent is negative, so subtracting the sum puts the baseline below the vertical centre.
        textOffsetY = height / 2 - (int) (textPaint.ascent() * 0.5f + textPaint.descent() * 0.75f);
    }

    // Centres the bubble on (x,y): glides there fast if exponentialArrive, otherwise snaps instantly.
    synchronized void moveTo(int x, int y, boolean exponentialArrive) {
        if (exponentialArrive) {
            // Targets are top-left corners, so half the size is subtracted to centre on (x,y).
            targetX = x - width / 2;
            targetY = y - height / 2;
            moveMode = 2;
        } else {
            // Every instant move clears locked, so isBusy turns false at once.
            moveMode = 0;
            locked = false;
            posX = x - width / 2;
            posY = y - height / 2;
            updateBounds();
        }
    }

    // Draws the bubble with a shadow and the word text.
    protected void draw(Canvas canvas) {
        int offset = 1;
        if (moveMode > 0) offset = 4;
        shadowPaint.setShadowLayer(offset / 2f, offset, offset, Color.BLACK);
        canvas.drawRect(bounds, shadowPaint);
        canvas.drawText(text, posX + textOffsetX, posY + textOffsetY, textPaint);
    }

    // Sets the word text and builds the text/shadow paints from the provided font.
    public void setTextWithFont(String word, Typeface font) {
        text = word;
        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(font != null ? font : Typeface.DEFAULT_BOLD);
        textPaint.setColor(0xF0BCEDFB);
        shadowPaint = new Paint();
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(Color.DKGRAY);
    }

    void setHighlighted(boolean value) {
        highlighted = value;
    }

    // Returns true if this bubble's bounds intersect the given rectangle.
    boolean intersects(RectF other) {
        return RectF.intersects(bounds, other);
    }

    int getIndex() {
        return index;
    }

    // Squared distance from point (x,y) to the text center, or -1 if outside bounds.
    int touchDistance(int x, int y) {
        // Squared so callers can compare without a square root. x is measured from the text
        // centre, y from the centre of the inset bounds.
        if (!bounds.contains(x, y)) return -1;
        float cy = bounds.centerY();
        return (posX + textOffsetX - x) * (posX + textOffsetX - x)
                + (int) ((cy - y) * (cy - y));
    }

    // Moves to (x,y): glides slowly if slowly=true, instant snap otherwise.
    synchronized void setTarget(int x, int y, boolean slowly) {
        if (slowly) {
            targetX = x;
            targetY = y;
            moveMode = 1;
        } else {
            moveMode = 0;
            locked = false;
            posX = x;
            posY = y;
            updateBounds();
        }
    }

    // Switches the bubble's fill colour between the highlight and the normal colour.
    void setGlowing(boolean glowing) {
        shadowPaint.setColor(glowing ? 0xF05383F0 : Color.DKGRAY);
    }

    public String getText() {
        return text;
    }

    // Sets the bubble's resting home position.
    void setHome(int x, int y, boolean animateToHome) {
        homeX = x;
        homeY = y;
        // Home is a top-left corner. Snapping leaves moveMode and the target alone, so a glide
        // already running continues.
        if (!animateToHome) {
            posX = x;
            posY = y;
            updateBounds();
        }
    }

    void returnToHome(boolean exponentialReturn) {
        // Always animated: true picks the fast glide, false the slow one.
        moveMode = exponentialReturn ? 2 : 1;
        targetX = homeX;
        targetY = homeY;
    }

    int getPosX() {
        return posX;
    }

    // Keeps the bubble reported as busy even while it is not moving.
    void setLocked(boolean value) {
        locked = value;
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

    // Marks this bubble as dismissed; thread stops when it reaches its current target.
    void markDismissed() {
        dismissed = true;
    }

    // True while the thread should still run and the bubble is still in play.
    boolean isActive() {
        return running && !dismissed;
    }
}
