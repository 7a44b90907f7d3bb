/*
 * The drawing target (Font) over an android Bitmap; the bitmap must be mutable. The android
 * Canvas of each bitmap is made once and kept until clearCache, which CLevel.loadLevel calls
 * before the previous level's bitmaps go.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import java.util.IdentityHashMap;

public class BitmapCanvas extends Font {

    private static final IdentityHashMap<Bitmap, Canvas> canvases = new IdentityHashMap<>();

    public BitmapCanvas(Bitmap bitmap) {
        super(canvasOf(bitmap), bitmap.getWidth(), bitmap.getHeight());
    }

    private static synchronized Canvas canvasOf(Bitmap bitmap) {
        Canvas canvas = canvases.get(bitmap);
        if (canvas == null) {
            canvas = new Canvas(bitmap);
            canvases.put(bitmap, canvas);
        }
        return canvas;
    }

    public static synchronized void clearCache() {
        canvases.clear();
    }
}
