/*
 * The loading thread: setLoadStage starts it at progress 0 and shuts it down at 101. Until then
 * it draws the loading screen into the back buffer and asks the engine view for a redraw. The
 * screen takes its colours and sizes from the launch header (loadLevelHeader): colour 4 fills the
 * background, a bar colorPaddingX in from both sides and hudHeight / 3 high sits in the middle,
 * framed in colour 1 (colorBorderWidth wide, when colorEnabled) with corners of colorRadius, filled
 * in colour 2 up to loadProgress percent, with the percentage in colour 3 colorSpacing above it.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.Lanberia.Moorhuhn.CLevel;
import com.Lanberia.Moorhuhn.Moorhuhn;

public class Player extends Thread {

    private volatile boolean done;

    public Player() {
        super("loading");
    }

    public void shutdown() {
        done = true;
        if (Thread.currentThread() != this) {
            try {
                join(1000);
            } catch (InterruptedException e) {
            }
        }
    }

    public void run() {
        while (!done) {
            try {
                drawLoadingScreen();
            } catch (Exception e) {
                // the back buffer may be replaced while loading
            }
            if (Moorhuhn.gameEngine != null) {
                Moorhuhn.gameEngine.postRedraw();
            }
            try {
                Thread.sleep(Math.max(10, GameEngine.frameDelay));
            } catch (InterruptedException e) {
            }
        }
    }

    private void drawLoadingScreen() {
        android.graphics.Bitmap bmp = GameEngine.backBitmap;
        if (bmp == null || bmp.isRecycled()) {
            return;
        }
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int progress = Math.max(0, Math.min(100, CLevel.loadProgress));
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawColor(Color.rgb(CLevel.colorR4, CLevel.colorG4, CLevel.colorB4));
        int barHeight = Math.max(4, CLevel.hudHeight / 3);
        float left = CLevel.colorPaddingX;
        float right = w - CLevel.colorPaddingX;
        float top = (h - barHeight) / 2;
        float radius = CLevel.colorRadius;
        RectF bar = new RectF(left, top, left + (right - left) * progress / 100f, top + barHeight);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(CLevel.colorR2, CLevel.colorG2, CLevel.colorB2));
        canvas.drawRoundRect(bar, radius, radius, paint);
        if (CLevel.colorEnabled) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(CLevel.colorBorderWidth);
            paint.setColor(Color.rgb(CLevel.colorR1, CLevel.colorG1, CLevel.colorB1));
            canvas.drawRoundRect(new RectF(left, top, right, top + barHeight), radius, radius, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(CLevel.colorR3, CLevel.colorG3, CLevel.colorB3));
        paint.setTextSize(barHeight);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(progress + "%", w / 2f, top - CLevel.colorSpacing, paint);
    }
}
