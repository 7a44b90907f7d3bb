/*
 * The engine view and its frame thread. The view shows backBitmap, or reportError's message once
 * one is set. The thread first starts the game in the order the code sets out (launch header,
 * command stream, back buffer, bundled packages, level 0, with the loading screen up meanwhile)
 * and then runs one frame every frameDelay ms, not before resumeTime, until shuttingDown or stopped
 * is set or the activity's running flag is cleared. Pause stops the thread and resume starts it
 * again; the start-up runs only once per view.
 */
package unnamed;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

import com.Lanberia.Moorhuhn.CLevel;
import com.Lanberia.Moorhuhn.Moorhuhn;

public class GameEngine extends View implements Runnable {

    public static Bitmap backBitmap;
    public static BitmapCanvas backCanvas;
    /** The picture last drawn by a frame: the back buffer. */
    public static Bitmap screen;
    public static Resources resources;
    public static Activity activity;
    /** Set by CLevel.reportError; a non-empty message is shown instead of the game. */
    public static String errorMessage = "";
    public static int frameDelay = 33;
    /** Frames run since the last loadLevel. */
    public static int tickCounter;
    /** 0 paused, 1 starting, 2 running. */
    public static int gameState;
    /** No frame runs before this time (ms). */
    public static long resumeTime;
    /** -1 for none; applied to Moorhuhn.active by openUrl and switchProject. */
    public static int pendingActive = -1;
    public static boolean useBackBuffer = true;
    public static boolean skipRequested;
    public static boolean cancelRequested;
    /** Makes the next frame clear the back buffer before it draws. */
    public static boolean redrawAll;
    public static volatile boolean shuttingDown;
    public static volatile boolean stopped;

    private Thread thread;
    private volatile boolean pauseRequested;
    private boolean started;
    private final Paint paint = new Paint();

    public GameEngine(Activity context) {
        super(context);
        activity = context;
        resources = context.getResources();
        errorMessage = "";
        shuttingDown = false;
        stopped = false;
        tickCounter = 0;
        // the engine draws at the activity's screen size
        CLevel.screenWidth = Moorhuhn.screenWidth;
        CLevel.screenHeight = Moorhuhn.screenHeight;
        setFocusable(true);
    }

    public void setState(int state) {
        gameState = state;
    }

    public void restoreState(Bundle bundle) {
        setState(bundle.getInt("state", 0));
    }

    /** Starts the frame thread, unless it runs already or the engine was stopped for good. */
    public synchronized void resumeEngine() {
        if (shuttingDown || stopped || (thread != null && thread.isAlive())) {
            return;
        }
        pauseRequested = false;
        thread = new Thread(this, "engine");
        thread.start();
    }

    /** Stops the frame thread and waits until it has ended. */
    public void pauseEngine() {
        Thread t;
        synchronized (this) {
            pauseRequested = true;
            t = thread;
        }
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
            }
        }
    }

    public void onConfigChanged() {
        Moorhuhn.updateScreenSize();
        CLevel.screenWidth = Moorhuhn.screenWidth;
        CLevel.screenHeight = Moorhuhn.screenHeight;
        redrawAll = true;
        postInvalidate();
    }

    private boolean keepRunning() {
        return !shuttingDown && !stopped && Moorhuhn.running && !pauseRequested && thread == Thread.currentThread();
    }

    public void run() {
        if (!started) {
            started = true;
            CLevel.loadLevelHeader("/cemask.bin");
            CLevel.allocateStream();
            CLevel.resetCursor();
            CLevel.prepareRenderBuffer(true);
            CLevel.autoInstall();
            // the loading screen stays up while level 0 loads
            CLevel.beginLoading();
            CLevel.loadLevel(0, 0);
        }
        while (keepRunning()) {
            long now = System.currentTimeMillis();
            long wait = resumeTime - now;
            if (wait <= 0) {
                processFrame();
                wait = frameDelay - (System.currentTimeMillis() - now);
            }
            try {
                Thread.sleep(Math.max(1, Math.min(wait, frameDelay)));
            } catch (InterruptedException e) {
            }
        }
        // an error ends the game: the loop does not start again, and the message shows
        if (!Moorhuhn.running) {
            stopped = true;
            // a load that ended early leaves the loading screen up: take it down
            CLevel.finishLoading();
        }
        postInvalidate();
    }

    /** One frame on the caller's thread: the script step, the level and the command stream. */
    public void processFrame() {
        if (redrawAll && backCanvas != null) {
            redrawAll = false;
            backCanvas.setClip(0, 0, backBitmap.getWidth(), backBitmap.getHeight());
            backCanvas.setColor(0, 0, 0);
            backCanvas.fillRect(0, 0, backBitmap.getWidth(), backBitmap.getHeight());
        }
        CLevel.resetCursor();
        CLevel.updateFrame();
        if (backCanvas != null) {
            CLevel.renderLevel(backCanvas);
        }
        screen = backBitmap;
        tickCounter++;
        postInvalidate();
    }

    public void postRedraw() {
        postInvalidate();
    }

    public void invalidateBuffer() {
        redrawAll = true;
        postInvalidate();
    }

    public static void refresh(boolean full) {
        if (full) {
            redrawAll = true;
        }
        if (Moorhuhn.gameEngine != null) {
            Moorhuhn.gameEngine.postInvalidate();
        }
    }

    public static void setLoading(boolean loading) {
        GameData.loading = loading;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (errorMessage.length() > 0) {
            canvas.drawColor(Color.BLACK);
            paint.setColor(Color.WHITE);
            paint.setTextSize(16);
            String[] lines = errorMessage.split("\n");
            for (int i = 0; i < lines.length; i++) {
                canvas.drawText(lines[i], 10, 30 + i * 20, paint);
            }
        } else if (backBitmap != null && !backBitmap.isRecycled()) {
            canvas.drawBitmap(backBitmap, 0, 0, null);
            // pauseFor's text shows while its wait lasts
            if (CLevel.waiting && CLevel.message != null) {
                paint.setColor(Color.WHITE);
                paint.setTextSize(16);
                canvas.drawText(CLevel.message, 10, 30, paint);
            }
        }
    }
}
