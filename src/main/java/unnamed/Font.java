/*
 * The drawing target of the engine (CLevel.render, the tile and text drawing): a clip rectangle, a
 * pen colour, a global alpha and the primitives the callers use, drawn on an android Canvas.
 * BitmapCanvas is the target over a Bitmap.
 * Sizes follow the callers: fillRect and fillEllipse cover w by h pixels, drawLine includes both
 * end points and drawEllipse traces the oval whose pixels run from x to x + w (w + 1 wide).
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class Font {

    protected final Canvas canvas;
    protected final int width;
    protected final int height;
    private final Rect clip = new Rect();
    private final Paint pen = new Paint();
    private final Paint image = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int red, green, blue;
    int alpha = 0xFF;

    protected Font(Canvas canvas, int width, int height) {
        this.canvas = canvas;
        this.width = width;
        this.height = height;
        clip.set(0, 0, width, height);
    }

    /** Replaces the clip rectangle; only the part inside the target is kept. */
    public void setClip(int x, int y, int w, int h) {
        clip.set(x, y, x + w, y + h);
        if (!clip.intersect(0, 0, width, height)) {
            clip.setEmpty();
        }
    }

    boolean isClipEmpty() {
        return clip.isEmpty();
    }

    public void setColor(int r, int g, int b) {
        red = r & 0xFF;
        green = g & 0xFF;
        blue = b & 0xFF;
    }

    /** Alpha (0..255) of everything drawn after this, images drawn with blend set included. */
    public void setAlpha(int a) {
        alpha = Math.max(0, Math.min(255, a));
    }

    private Paint pen(Paint.Style style, float strokeWidth) {
        pen.setColor(Color.argb(alpha, red, green, blue));
        pen.setAntiAlias(false);
        pen.setStyle(style);
        pen.setStrokeWidth(strokeWidth);
        return pen;
    }

    /** Starts a drawing inside the clip; false when nothing can show. Pair with end(). */
    private boolean begin() {
        if (clip.isEmpty()) {
            return false;
        }
        canvas.save();
        canvas.clipRect(clip);
        return true;
    }

    private void end() {
        canvas.restore();
    }

    public void fillRect(int x, int y, int w, int h) {
        if (w > 0 && h > 0 && begin()) {
            canvas.drawRect(x, y, x + w, y + h, pen(Paint.Style.FILL, 0));
            end();
        }
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        if (begin()) {
            // the pixels of the line, both ends included, stepped along the longer axis
            int dx = x2 - x1, dy = y2 - y1, n = Math.max(Math.abs(dx), Math.abs(dy));
            float[] points = new float[2 * n + 2];
            for (int i = 0; i <= n; i++) {
                points[2 * i] = x1 + (n == 0 ? 0 : Math.round((float) dx * i / n)) + 0.5f;
                points[2 * i + 1] = y1 + (n == 0 ? 0 : Math.round((float) dy * i / n)) + 0.5f;
            }
            canvas.drawPoints(points, pen(Paint.Style.STROKE, 0));
            end();
        }
    }

    /** A line thickness pixels wide; a thickness below 2 draws the plain line. */
    public void drawThickLine(int x1, int y1, int x2, int y2, int thickness) {
        if (thickness < 2) {
            drawLine(x1, y1, x2, y2);
        } else if (begin()) {
            canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, pen(Paint.Style.STROKE, thickness));
            end();
        }
    }

    public void fillEllipse(int x, int y, int w, int h) {
        if (w > 0 && h > 0 && begin()) {
            canvas.drawOval(new RectF(x, y, x + w, y + h), pen(Paint.Style.FILL, 0));
            end();
        }
    }

    public void drawEllipse(int x, int y, int w, int h) {
        if (w >= 0 && h >= 0 && begin()) {
            canvas.drawOval(new RectF(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f), pen(Paint.Style.STROKE, 0));
            end();
        }
    }

    /**
     * Draws the bitmap with its box at (x, y). transform 1 mirrors it left to right inside the box,
     * 2 top to bottom, 3 both; other values draw nothing. With blend set the global alpha applies,
     * without it the bitmap is drawn at its own alpha.
     */
    public void drawBitmap(Bitmap bitmap, int x, int y, int transform, boolean blend) {
        if (bitmap == null || transform < 0 || transform > 3) {
            return;
        }
        Matrix m = new Matrix();
        m.setScale((transform & 1) != 0 ? -1 : 1, (transform & 2) != 0 ? -1 : 1,
                bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        m.postTranslate(x, y);
        draw(bitmap, m, null, blend ? alpha : 0xFF, null);
    }

    /**
     * Draws the part srcW by srcH at (srcX, srcY) of the bitmap, scaled by scaleX / 1000 and
     * scaleY / 1000 (a negative scale mirrors), turned by angle tenths of a degree clockwise about
     * the pivot (pivotX, pivotY), measured from the part's top-left corner, which lands on (x, y).
     * transform mirrors the part first as in drawBitmap. The global alpha applies.
     */
    public void drawTransformed(Bitmap bitmap, int x, int y, int srcX, int srcY, int srcW, int srcH, int angle,
            int scaleX, int scaleY, int pivotX, int pivotY, int transform) {
        if (bitmap == null || srcW <= 0 || srcH <= 0) {
            return;
        }
        Matrix m = new Matrix();
        m.setScale((transform & 1) != 0 ? -1 : 1, (transform & 2) != 0 ? -1 : 1, srcX + srcW / 2f, srcY + srcH / 2f);
        m.postTranslate(-srcX - pivotX, -srcY - pivotY);
        m.postScale(scaleX / 1000f, scaleY / 1000f);
        m.postRotate(angle / 10f);
        m.postTranslate(x, y);
        draw(bitmap, m, new Rect(srcX, srcY, srcX + srcW, srcY + srcH), alpha, null);
    }

    /**
     * Draws a bitmap, or only its part src when src is set, through a matrix inside the clip at the
     * given alpha and colour filter.
     */
    void draw(Bitmap bitmap, Matrix m, Rect src, int a, android.graphics.ColorFilter filter) {
        if (bitmap.isRecycled() || !begin()) {
            return;
        }
        canvas.concat(m);
        if (src != null) {
            canvas.clipRect(src);
        }
        image.setAlpha(a);
        image.setColorFilter(filter);
        canvas.drawBitmap(bitmap, 0, 0, image);
        end();
    }
}
