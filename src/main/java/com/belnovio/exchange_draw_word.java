/*
 * A SurfaceView game in which letter balls fly in the upper and lower halves and the player drags
 * a gate along the middle line so balls can cross. start makes one lower-half ball per letter of
 * the given text, plus three to eight upper-half balls drawn from a candidate character set. Each
 * WordBall moves on its own thread using the static screen size, gate rectangle and speed fields
 * declared here. The run loop repaints background, gate and balls every 150 ms, and after a gate
 * pass calls checkComplete. checkComplete notifies the BroadcastListener once every running ball
 * is in its opposite half. surfaceChanged supplies the sizes, scaled bitmaps, gate and background
 * that drawing needs; release stops the balls and recycles the bitmaps.
 */
package com.belnovio;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.words.koreans.R;

import java.util.ArrayList;

public class exchange_draw_word extends SurfaceView
        implements SurfaceHolder.Callback,Runnable {

    /**
     * These statics are shared by all instances and read directly by WordBall threads;
     * surfaceChanged sets the size and setSpeedLevel sets the speeds.
     */
    static int screenWidth;
    static int screenHeight;
    static int baseSpeed = 8;
    static int speedRange = 24;
    static Rect gateRect = new Rect();
    /**
     * Set by a WordBall thread on a gate pass and cleared by run before it calls checkComplete.
     */
    static boolean gateHit = false;
    private ArrayList<WordBall> balls;
    private SurfaceHolder holder;
    private Resources resources;
    private Bitmap blueBall = null;
    private Bitmap yellowBall = null;
    private Bitmap gateBall = null;
    private boolean running = true;
    /**
     * A non-animated WordBall, used only for drawing the gate and for the bounds that become
     * gateRect.
     */
    private WordBall gate = null;
    private Bitmap background = null;
    private boolean showHint = false;
    private String letters = null;
    private String charSet = null;
    private Typeface typeface = null;

    // 判定開始時と終了時のブロードキャストイベント
    public interface BroadcastListener {
        void onStart();
        void onEnd();
    }
    private BroadcastListener listener = null;

    public exchange_draw_word(Context context) {

        super(context);
        init(context);
    }
    public exchange_draw_word(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public exchange_draw_word(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

        getHolder().addCallback(this);

        holder = getHolder();
        resources = getResources();

        charSet = context.getString(R.string.test_korea_chars);

        balls = new ArrayList<>();
        balls.clear();

        typeface = KoreanMemoUtils.loadTypeface(context);

        // 画面サイズが分かっていればボールを画面サイズに合わせてリサイズ
        int ballSize;
        // The statics survive between views, so once a surface has reported its size a new view
        // builds its bitmaps and gate here; otherwise surfaceChanged does it. For 1080 + 1920 the
        // ball size is 187.
        if (0 != screenHeight) {
            ballSize = (screenHeight + screenWidth) / 16;
            blueBall = BitmapFactory.decodeResource(resources, R.drawable.blueball);
            blueBall = Bitmap.createScaledBitmap(blueBall, ballSize, ballSize, false);
            yellowBall = BitmapFactory.decodeResource(resources, R.drawable.yellowball);
            yellowBall = Bitmap.createScaledBitmap(yellowBall, ballSize, ballSize, false);

            // ゲートの幅は解析球の幅+2
            // 高さは画面縦の1/28+1
            gateBall = BitmapFactory.decodeResource(resources, R.drawable.gateball);
            // The gate is 2 pixels wider than a ball and screenHeight / 28 + 1 tall, e.g. 69 for a
            // height of 1920.
            gateBall = Bitmap.createScaledBitmap(gateBall, blueBall.getWidth() + 2, (screenHeight / 28) + 1, false);
            gate = new WordBall(gateBall, false, false);
            // Centred on screen; gateRect is the gate's own bounds object.
            gateRect = gate.setPosition((screenWidth - gateBall.getWidth()) / 2, (screenHeight - gateBall.getHeight()) / 2);
        }
    }

    /**
     * ランダムに解析ボールを1個生成
     */
    private void spawnBall() {

        // Rotates the candidates at a random point, e.g. "abcde" with pos 2 becomes "cdeab", then
        // adds the first character not already on any ball. If all are used, nothing is added.
        String letters = this.letters;
        int pos = (int)(Math.random()*letters.length());
        if((pos > 0) && (pos < letters.length())) {
            String temp = letters.substring(pos);
            letters = temp + letters.substring(0, pos);
        }

        for (int i = 0; i < letters.length(); i++) {
            boolean unique = true;
            for (WordBall ball : balls) {
                if(ball.getLetter() == letters.charAt(i)) {
                    unique = false;
                    break;
                }
            }
            if(unique) {
                // Upper-half balls are inserted at index 0 like the text balls.
                WordBall word = new WordBall(blueBall, false, true);
                word.setLetter(letters.charAt(i), typeface);
                balls.add(0, word);
                break;
            }
        }
    }

    /**
     * Ends the draw loop, stops every ball thread, and recycles and nulls all bitmaps; exceptions
     * while stopping balls are ignored.
     */
    public void release() {

        running = false;

        try {
            for (WordBall ball : balls) {
                if ((null != ball) && ball.isRunning()) {
                    ball.stop();
                }
            }
            balls.clear();
        } catch(Exception e) {
        }

        if((null != background) && !background.isRecycled()) {
            background.recycle();
        }
        background = null;
        if((null != blueBall) && !blueBall.isRecycled()) {
            blueBall.recycle();
        }
        blueBall = null;
        if((null != yellowBall) && !yellowBall.isRecycled()) {
            yellowBall.recycle();
        }
        yellowBall = null;
        if((null != gateBall) && !gateBall.isRecycled()) {
            gateBall.recycle();
        }
        gateBall = null;
    }

    /**
     * Every character except space and comma becomes a lower-half ball. Any ASCII letter switches
     * the candidates to a fixed Latin set instead of the resource string.
     */
    public void start(String text) {

        int i;
        boolean alphabet = false;

        for (i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // スペースとカンマは解析しない
            if ((ch != ' ') && (ch != ',')) {
                WordBall word = new WordBall(blueBall, true, true);
                word.setLetter(ch, typeface);
                balls.add(0, word);

                if (('A' <= ch && ch <= 'Z') || ('a' <= ch && ch <= 'z')) {
                    alphabet = true;
                }
            }
        }

        // 追加する文字の候補
        // アルファベットの場合は aeioucrsnwh を使う
        letters = charSet;
        if(alphabet) {
            letters = "aeioucrsnwh";
        }

        // 生成数は最小=3、最大=8
        int count= (2 * i) / 3;
        if(count < 3) {
            count = 3;
        } else if (count > 8) {
            count = 8;
        }

        for (i = 0; i < count; i++) {
            spawnBall();
        }
    }

    /*
     * gives user feedback as to the outcome
     */
    public void checkComplete() {

        // onStart fires on every check. The method returns early while any running ball is still
        // in its starting half; only with a listener are the balls then frozen and onEnd called,
        // on the thread executing run.
        if(null != listener) {
            listener.onStart();
        }
        for (WordBall ball : balls) {

            // 処理中のボールがまだ反対側に抜けていなければ続行
            if(ball.isRunning()) {
                if(!ball.isUpperHalf()) {
                    return;
                }
            }
        }

        if(null != listener) {
            // 全ボールを停止して終了を通知
            freezeBalls();
            listener.onEnd();
        }
    }

    /**
     * Paused balls stay in the list and keep their threads, so they are still drawn, frozen in
     * place.
     */
    public void freezeBalls() {

        for (WordBall ball : balls) {
            if (ball.isRunning()) {
                ball.setPaused(true);
            }
        }
    }

    /* ゲートをタッチ位置へ移動する */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(null != gate) {
            if(null != gateBall) {

                int x;
                // Down and move both centre the gate on the touch x, clamped to 0 through
                // screenWidth minus gate width; a touch at 50 with a gate 189 wide gives -44,
                // clamped to 0. The event is always consumed.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // 中央をタッチたポイントに合わせる
                    x = (int) event.getX() - (gateBall.getWidth() / 2);
                    if (x < 0) x = 0;
                    if (x >= screenWidth - gateBall.getWidth()) {
                        x = screenWidth - gateBall.getWidth();
                    }
                } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
                    x = (int) event.getX() - (gateBall.getWidth() / 2);
                    if (x < 0) x = 0;
                    if (x >= screenWidth - gateBall.getWidth()) {
                        x = screenWidth - gateBall.getWidth();
                    }
                } else {
                    return true;
                }
                // -1 keeps the gate on the middle line and moves it horizontally only.
                gateRect = gate.setPosition(x, -1);
            }
        }
        return true;
    }

    /**
     * Runs the animation thread
     */
    @Override
    public void run() {

        Canvas canvas;
        // 実行の前に holder が有効になるのを待つ（＝画面の生成完了）
        while (running) {
            // Spins without sleeping until the surface is valid.
            if (!holder.getSurface().isValid()) {
                continue;
            }

            // An empty list ends the loop, but this pass still draws one last frame.
            if (balls.isEmpty()) {
                running = false; // this stops the loop
            }

            canvas = null;
            try {
                // A gate pass seen by any ball thread triggers one completion check here.
                if (gateHit) {
                    gateHit = false;
                    checkComplete();
                }

                // Sets the frame interval of about 150 ms.
                Thread.sleep(150);
                canvas = holder.lockCanvas();

                // 背景を描画
                canvas.drawBitmap(background, 0, 0, null);
                // ゲートを描画
                gate.draw(canvas, false, null);
                // ボールを描画
                for (WordBall ball : balls) {
                    if (ball.isRunning()) {
                        // With hints on, upper-half balls are drawn with the yellow bitmap.
                        ball.draw(canvas, showHint, yellowBall);
                    }
                }

                // 処理中でないボールを除去
                for (int i = balls.size() - 1; i >= 0; i--) {
                    // Walking backwards keeps the remaining indices valid as removals shift later
                    // elements.
                    if (!balls.get(i).isRunning()) {
                        balls.remove(i);
                    }
                }
            } catch (Exception e) {
                // Any exception during a frame is printed and the loop tries again on the next
                // pass.
                e.printStackTrace();
            } finally {
                // The canvas is posted only if lockCanvas returned one.
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    public void setBroadcaseListener(BroadcastListener listener) {
        this.listener = listener;
    }

    public void setShowHint(boolean showHint) {
        this.showHint = showHint;
    }

    // レベルに応じて速度を設定する
    public void setSpeedLevel(int level) {

        // Level 4 uses base 15 and range 40, level 7 uses 5 and 25, and any other level uses 10
        // and 32. The values are static, so moving balls pick them up at their next respawn.
        switch (level) {
            case 4:
                baseSpeed = 15;
                speedRange = 40;
                break;
            case 7:
                baseSpeed = 5;
                speedRange = 25;
                break;
            default:
                baseSpeed = 10;
                speedRange = 32;
                break;
        }
    }

    /** Called immediately after the surface is first created */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /** Called immediately before a surface is being destroyed */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        // 画面サイズが変わったらボールとゲートを作り直す
        if((screenWidth != width) || (screenHeight != height)) {

            screenWidth = width;
            screenHeight = height;
            // A 1080x1920 surface gives balls 187 pixels wide.
            int size = (screenWidth + screenHeight) / 16;
            blueBall = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.blueball), size, size, false);
            yellowBall = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.yellowball), size, size, false);

            for (WordBall ball : balls) {
                if (ball.isRunning()) {
                    // Running balls take the new bitmap, which also rescales their letters, and
                    // get a new random position for the new size.
                    ball.setBitmap(blueBall);
                    ball.placeRandom();
                }
            }

            // ゲートの幅は解析球の幅+2
            // 高さは画面縦の1/28+1
            gateBall = BitmapFactory.decodeResource(resources, R.drawable.gateball);
            gateBall = Bitmap.createScaledBitmap(gateBall, blueBall.getWidth() + 2, (screenHeight / 28) + 1, false);
            // An existing gate keeps its object, so gateRect stays the same Rect and is
            // repositioned below.
            if(null != gate) {
                gate.setBitmap(gateBall);
            } else {
                gate = new WordBall(gateBall, false, false);
            }
            gateRect = gate.setPosition((screenWidth - gateBall.getWidth()) / 2, (screenHeight - gateBall.getHeight()) / 2);
        }

        // 背景をリサイズ
        if((null != background) && !background.isRecycled()) {
            background.recycle();
        }
        Bitmap original = BitmapFactory.decodeResource(getResources(), R.drawable.pagespace_bg);
        if(null != original) {

            // createScaledBitmap may return the source itself when the size already matches, so
            // original is recycled only if a new bitmap was made.
            background = Bitmap.createScaledBitmap(original, screenWidth, screenHeight, false);
            if((background != original) && !original.isRecycled()) {
                original.recycle();
            }
        }
    }
}
