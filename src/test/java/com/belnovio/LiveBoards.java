package com.belnovio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Test support for the game boards: a SurfaceView shadow whose surface is valid and draws into a
 * bitmap (Robolectric's has no surface, so render loops never run), and a look at the boards'
 * pieces, which a player sees on the screen.
 */
public class LiveBoards {

    /** Use with @Config(shadows = LiveBoards.LiveSurface.class). */
    @Implements(SurfaceView.class)
    public static class LiveSurface extends ShadowSurfaceView {
        private final Holder holder = new Holder();

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** The surface is valid from its first size until it is dropped, as on a device. */
    public static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        private final Surface surface = new Surface(new SurfaceTexture(false));
        private final Surface none = new Surface(new SurfaceTexture(false));
        private final Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        private volatile boolean valid;

        { none.release(); }
        @Override public Surface getSurface() { return valid ? surface : none; }
        @Override public Canvas lockCanvas() { return new Canvas(screen); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
    }

    /** The surface gets its size, as the device reports it once the screen is laid out. */
    public static void sizeSurface(SurfaceView view, int width, int height) {
        ((Holder) view.getHolder()).valid = true;
        ((Holder) view.getHolder()).emitSurfaceChanged(0, width, height);
    }

    /** The surface goes away, as when the screen is left. */
    public static void dropSurface(SurfaceView view) {
        ((Holder) view.getHolder()).valid = false;
    }

    /** The window manager shows the activity's window (Robolectric leaves it hidden, so
     *  chronometers don't tick). */
    public static void showWindow(Activity activity) {
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(),
                "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        ShadowLooper.idleMainLooper();
    }

    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** Taps the middle of the first live tile that shows letter; false when none shows it. */
    public static boolean tapLetter(run_draw_word board, char letter) {
        for (BouncingLetter tile : tiles(board)) {
            if (tile.isAlive() && tile.getLetter() == letter) {
                tap(board, tile.bounds.exactCenterX(), tile.bounds.exactCenterY());
                return true;
            }
        }
        return false;
    }

    /** Taps a live tile that is neither next in the word nor a monster. */
    public static void tapWrongLetter(run_draw_word board, String word) {
        for (BouncingLetter tile : tiles(board)) {
            if (tile.isAlive() && tile.getLetter() != '=' && word.indexOf(tile.getLetter()) < 0) {
                tap(board, tile.bounds.exactCenterX(), tile.bounds.exactCenterY());
                return;
            }
        }
        throw new AssertionError("no decoy on the board");
    }

    /**
     * Slides the gate to x as a finger does, then lets every ball pass the gate to the half it
     * has to reach (the balls' random flight, which the finger waits for, is what this skips).
     */
    public static void crossAllBalls(exchange_draw_word board, float x) throws InterruptedException {
        tap(board, x, exchange_draw_word.screenHeight / 2f);
        board.freezeBalls();
        // a ball thread in the middle of a step would still write its old flight over the move
        // below; the balls step every 250 ms
        Thread.sleep(300);
        List<WordBall> balls = new ArrayList<>(field(board, "balls", List.class));
        int h = exchange_draw_word.screenHeight;
        for (WordBall ball : balls) {
            Rect r = ball.bounds;
            // the halves split where isUpperHalf splits them, not at h / 2: a ball that starts
            // with its top just above the middle is still in the lower half
            if (!ball.isUpperHalf())
                ball.setPosition(r.left, r.top < (h - r.height() + 5) / 2 ? h - r.height() - 6 : 6);
        }
        exchange_draw_word.gateHit = true;
    }

    /** The tiles on the board now (a copy: the render loop drops dead tiles meanwhile). */
    public static List<BouncingLetter> tiles(run_draw_word board) {
        return new ArrayList<>(field(board, "letters", List.class));
    }

    public static Rect gate() {
        return exchange_draw_word.gateRect;
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name, Class<T> type) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
