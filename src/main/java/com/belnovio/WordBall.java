/*
 * Models one ball of the gate game: a bitmap with an optional centred letter and an optional red
 * cross, moved in one of eight directions by its own thread every 250 ms. Movement reads the
 * screen size, gate rectangle and speed settings that exchange_draw_word keeps in static fields.
 * When the ball passes through the gate it sets exchange_draw_word.gateHit. The screen is split at
 * the gate line into two halves. A ball respawns with a new direction and speed at the outer edge
 * of its half, and bounces off the gate line unless its horizontal centre lies inside gateRect, in
 * which case it jumps to the other half. move, setPosition and draw are synchronized, so the
 * drawing thread never sees a half-updated position. A ball built with animated false starts no
 * thread and is placed only through setPosition, as the gate is.
 */
package com.belnovio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class WordBall implements Runnable {
    /**
     * Top-left corner of the ball; bounds mirrors x, y, width and height after each move or
     * setPosition.
     */
    private int x;                          // 本体及び文字盤の左上座標
    private int y;

    private Paint paint;                    // ×印の描画情報
    /**
     * Directions 0 to 7 run clockwise from straight up: 0 up, 1 up-right, 2 right, 3 down-right, 4
     * down, 5 down-left, 6 left, 7 up-left, as move decodes them.
     */
    private int direction;                  // 移動方向
    /**
     * Pixels moved per step along each axis involved, so a diagonal moves speed pixels in both x
     * and y.
     */
    private int speed;                      // 移動速度
    /**
     * running false ends the loop in run, and exchange_draw_word stops drawing such a ball; paused
     * only skips movement while the thread keeps looping.
     */
    private boolean running = true;         // 稼働中フラグ
    private boolean paused = false;         // 一時停止中

    // 文字の描画位置とボールのサイズ
    private int textOffsetX = 0;
    private int textOffsetY = 0;
    /**
     * The 60x60 default holds only without a bitmap; initialize and setBitmap replace it with the
     * bitmap's size.
     */
    private int width = 60;
    private int height = 60;

    /**
     * Gap kept between the gate line and a ball stopped on either side of it; placeRandom sets it
     * to screenHeight / 56.
     */
    private int margin = 8;                 // ゲートとボール間の距離
    private Bitmap bitmap = null;           // 本体ボールの画像
    /**
     * Comes from the constructor's isanswer flag; true places the ball in the lower half at start,
     * false in the upper half.
     */
    private boolean fromBottom = false;     // 下からの発射フラグ
    /**
     * '=' means no letter, and draw then skips the text.
     */
    private char letter = '=';              // 内側の文字
    private boolean showHint = false;       // ×印表示有無
    private Paint textPaint = null;

    Rect bounds = new Rect();
    private boolean animated;

    /**
     * With animated true the movement thread starts here, so the ball moves as soon as it is
     * constructed and keeps moving until stop is called.
     */
    public WordBall(Bitmap bitmap, boolean isanswer, boolean animated) {

        this.bitmap = bitmap;
        fromBottom = isanswer;
        this.animated = animated;

        initialize();

        if(this.animated) {
            Thread thread = new Thread(this);
            thread.start();
        }
    }

    private void initialize() {

        if(null != bitmap) {
            // サイズの設定
            height = bitmap.getHeight();
            width = bitmap.getWidth();

            // 開始位置をランダムに設定
            placeRandom();
        }

        // 速度と方向をランダムに設定
        // 方向設定から真右=2と、真左=6を除外
        speed = (int) (Math.random() * 20 + exchange_draw_word.baseSpeed);
        direction = (int) (Math.random() * 8);
        // A purely horizontal start is replaced with equal odds by a neighbour: 2 becomes 1 or 3,
        // 6 becomes 5 or 7, so every ball has a vertical component.
        if ((direction == 2) || (direction == 6)) {
            if(Math.random() < 0.5) {
                direction++;
            } else {
                direction--;
            }
        }

        // ×印の描画情報を設定
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStrokeWidth(3);
    }

    // 方向と速度の再設定
    private void respawn() {

        // 方向設定を再設定
        // 方向設定から真右=2と、真左=6を除外
        direction = (int) (Math.random() * 8);
        if ((direction == 2) || (direction == 6)) {
            if(Math.random() < 0.5) {
                direction++;
            } else {
                direction--;
            }
        }

        // 速度をランダムに再設定
        if(isUpperHalf()) {
            // In the half away from its start the ball gets the slower range, baseSpeed to
            // baseSpeed + 19.
            speed = (int) (Math.random() * 20 + exchange_draw_word.baseSpeed);
        } else {
            // In its starting half it gets baseSpeed + 18 to baseSpeed + 17 + speedRange; with the
            // default level (10 and 32) that is 28 to 59.
            speed = (int) (Math.random() * exchange_draw_word.speedRange + (exchange_draw_word.baseSpeed + 18));
        }
    }

    // ボールを移動させる
    private synchronized void move() {

        // A paused ball keeps its position while its thread goes on calling move.
        if(!paused) {
            if(null != bitmap) {

                // before decides which half's rules apply, so a ball that crosses the middle in
                // one step is still handled by the half it came from. oldDirection lets the
                // gate-line switches below tell whether a side wall already flipped the direction
                // in this step.
                int before = y;
                int oldDirection = direction;

                // 下移動
                if ((direction == 3) || (direction == 4) || (direction == 5)) {
                    y = y + speed;
                }

                // 上移動
                if ((direction == 0) || (direction == 1) || (direction == 7)) {
                    y = y - speed;
                }

                // 右移動
                if ((direction == 1) || (direction == 2) || (direction == 3)) {
                    x = x + speed;
                }

                // 左移動
                if ((direction == 5) || (direction == 6) || (direction == 7)) {
                    x = x - speed;
                }

                // 画面左で方向を変更する
                if (x <= 0) {
                    x = 0;
                    // 左側に来ていたら方向を調整
                    switch (oldDirection) {
                        case 5: // dl -> dr
                            direction = 3;
                            break;
                        case 6: // l -> r
                            direction = 2;
                            break;
                        case 7: // ul -> ur
                            direction = 1;
                            break;
                    }
                }

                // 画面右で方向を変更する
                if (x >= exchange_draw_word.screenWidth - width) {
                    x = exchange_draw_word.screenWidth - width;
                    // 右側に来ていたら方向を調整
                    switch (oldDirection) {
                        case 1: // ur -> ul
                            direction = 7;
                            break;
                        case 2: // r -> l
                            direction = 6;
                            break;
                        case 3: // dr -> dl
                            direction = 5;
                            break;
                    }
                }

                // 画面上半分のボール処理
                if (before < ((exchange_draw_word.screenHeight - height + 6) / 2)) {

                    // 画面上側で跳ね返る
                    if (y <= 6) {
                        y = 6;
                        // 方向と速度の再設定（リスポーン）
                        respawn();
                    }

                    // 画面中央（ゲートの高さ）への侵入
                    if (y >= ((exchange_draw_word.screenHeight / 2) - height - margin)) {
                        // ゲートの有無でボールを通すか跳ね返らせる
                        int centerX = x + (width / 2);
                        // Only the horizontal centre is tested, so a ball passes even when its
                        // edges overlap the gate's ends; x 100 with width 80 gives centre 140.
                        if ((exchange_draw_word.gateRect.left <= centerX) && (centerX <= exchange_draw_word.gateRect.right)) {
                            // ゲートの中なので反対側に抜ける
                            y = (exchange_draw_word.screenHeight / 2) + margin + 6;
                            // The ball jumps straight to the top limit of the lower half and keeps
                            // its direction; gateHit is consumed by the drawing loop, which then
                            // runs checkComplete.
                            exchange_draw_word.gateHit = true;
                        } else {
                            // Stop line above the gate: with screenHeight 1000, height 80 and
                            // margin 17 the ball rests at y 403.
                            y = (exchange_draw_word.screenHeight / 2) - height - margin;
                            // 下面で跳ね返る
                            switch (oldDirection) {
                                // oldDirection picks the case and direction shows whether a wall
                                // flipped it this step: down-right normally becomes up-right, but
                                // becomes up-left if the right wall had already turned it into
                                // down-left.
                                case 3:     // dr
                                    if (direction == 3) {
                                        direction = 1;
                                    } else {
                                        direction = 7;
                                    }
                                    break;
                                case 4:     // d -> u
                                    direction = 0;
                                    break;
                                case 5:     // dl
                                    if (direction == 5) {
                                        direction = 7;
                                    } else {
                                        direction = 1;
                                    }
                                    break;
                            }
                        }
                    }
                }

                // 画面下半分のボールを処理
                else {
                    // 上面で跳ね返る（ゲートに触れていたら抜ける）
                    if (y <= (exchange_draw_word.screenHeight / 2) + margin + 6) {
                        // ゲートの有無でボールを通すか跳ね返らせる
                        int centerX = x + (width / 2);
                        // Mirror of the upper-half rule: a centre inside gateRect passes upward,
                        // otherwise the ball bounces down off the gate line.
                        if ((exchange_draw_word.gateRect.left <= centerX) && (centerX <= exchange_draw_word.gateRect.right)) {
                            // ゲートの中なので反対側に抜ける
                            y = (exchange_draw_word.screenHeight / 2) - height - margin;
                            // The ball lands on the upper half's stop line and keeps its upward
                            // direction.
                            exchange_draw_word.gateHit = true;
                        } else {
                            y = (exchange_draw_word.screenHeight / 2) + margin + 6;
                            // 上面で跳ね返る
                            switch (oldDirection) {
                                // Same corner handling as above, with up and down swapped.
                                case 1:     // ur
                                    if (direction == 1) {
                                        direction = 3;
                                    } else {
                                        direction = 5;
                                    }
                                    break;
                                case 0:     // u -> d
                                    direction = 4;
                                    break;
                                case 7:     // ul
                                    if (direction == 7) {
                                        direction = 5;
                                    } else {
                                        direction = 3;
                                    }
                                    break;
                            }
                        }
                    }
                    // 下側で跳ね返る
                    if (y >= exchange_draw_word.screenHeight - height) {
                        // The bottom limit keeps the whole bitmap on screen; reaching it respawns
                        // like the top edge.
                        y = exchange_draw_word.screenHeight - height;
                        // 方向と速度の再設定（リスポーン）
                        respawn();
                    }
                }
                // 矩形を設定
                bounds.set(x, y, (x + width), (y + height));
            }
        }
    }

    /**
     * A y of -1 keeps the current y, which onTouchEvent uses to slide the gate sideways only. The
     * returned Rect is this ball's own bounds object, so gateRect follows later setPosition calls
     * on the gate.
     */
    protected synchronized Rect setPosition(int x, int y) {

        this.x = x;
        if(-1 != y) {
            this.y = y;
        }
        bounds.set(this.x, this.y, (this.x + this.width), (this.y + this.height));
        return bounds;
    }

    /**
     * Text size is 70% of the ball height, e.g. 56 for height 80. textOffsetY subtracts half of
     * ascent plus descent (ascent is negative) to centre glyphs vertically. Without a bitmap the
     * offsets stay 0 until setBitmap sets them.
     */
    public void setLetter(char letter, Typeface typeface) {

        this.letter = letter;

        // 文字のペイントを生成
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        if (null != typeface) {
            textPaint.setTypeface(typeface);
        }
        if (null != bitmap) {
            textPaint.setTextSize(height * 0.7f);
            this.textOffsetX = width / 2;
            this.textOffsetY = (height / 2) - (int) ((textPaint.descent() + textPaint.ascent()) / 2);
        }
    }

    /**
     * bitmap must be non-null because its size is read at once; an existing text paint is rescaled
     * to the new height.
     */
    public void setBitmap(Bitmap bitmap) {

        this.bitmap = bitmap;
        // サイズの設定
        height = bitmap.getHeight();
        width = bitmap.getWidth();

        if (textPaint != null) {
            // 文字のペイントを設定
            textPaint.setTextSize(height * 0.7f);
            this.textOffsetX = width / 2;
            this.textOffsetY = (height / 2) - (int) ((textPaint.descent() + textPaint.ascent()) / 2);
        }
    }

    // ボールを画面上に描画する
    protected synchronized void draw(Canvas canvas, boolean useGateBall, Bitmap gateBall) {

        // Upper-half balls are drawn with the alternate bitmap when useGateBall is true;
        // exchange_draw_word passes its hint flag and yellow ball here.
        Bitmap gba = bitmap;
        if (useGateBall && !fromBottom) {
            gba = gateBall;
        }
        canvas.drawBitmap(gba, x, y, null);

        if(showHint) {
            // ×印を描画
            int x1 = x + (int) (width * 0.2);
            int y1 = y + (int) (height * 0.2);
            int x2 = x + (int) (width * 0.8);
            int y2 = y + (int) (height * 0.8);
            canvas.drawLine(x1, y1, x2, y2, paint);
            x1 = x + (int) (width * 0.8);
            y1 = y + (int) (height * 0.2);
            x2 = x + (int) (width * 0.2);
            y2 = y + (int) (height * 0.8);
            canvas.drawLine(x1, y1, x2, y2, paint);
        }

        // The '=' placeholder skips the text, and it also skips the not-yet-created textPaint.
        if(letter != '=') {

            // 文字を描画
            canvas.drawText(Character.toString(letter), x + textOffsetX, y + textOffsetY, textPaint);
        }
    }

    // 一時停止フラグの設定
    protected void setPaused(boolean paused) {

        this.paused = paused;
    }

    /**
     * ボールが出発側と反対の半分にあるかの判定
     */
    public boolean isUpperHalf() {

        if(y < ((exchange_draw_word.screenHeight - height + 5) / 2)) {
            return !fromBottom ? false: true;
        }
        return !fromBottom ? true: false;
    }

    public char getLetter() {
        return letter;
    }

    /**
     * The position changes only for animated balls, but margin is recomputed for every ball
     * because the screen height may have changed.
     */
    protected void placeRandom() {

        if(animated) {
            // x,y = 画面サイズに合わせて開始位置をランダムに設定
            x = (int) (Math.random() * (exchange_draw_word.screenWidth - width));
            // With screenHeight 1000, y falls between 5 and 664; a bottom ball of height 80 is
            // mirrored to 1000 - 80 - y, giving 256 to 915.
            y = (int) (Math.random() * 0.66 * exchange_draw_word.screenHeight + 5);
            if (fromBottom) y = exchange_draw_word.screenHeight - height - y;
            bounds.set(x, y, (x + width), (y + height));
        }
        margin = exchange_draw_word.screenHeight / 56;
    }

    /**
     * The thread ends after its current sleep and move; exchange_draw_word removes balls that are
     * no longer running.
     */
    protected void stop() {
        running = false;
    }

    protected boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        // アニメーションスレッド
        while (running) {
            try {
                // ボールを移動させる
                move();
                // One step every 250 ms, so a speed of 28 moves the ball 112 pixels per second on
                // each axis it uses.
                Thread.sleep(250);
            } catch (InterruptedException ex) {
                // An interrupt is only printed; the loop goes on while running is true.
                ex.printStackTrace();
            }
        }
    }
}
