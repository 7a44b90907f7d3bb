/*
 * The sprite bank: new Renderer(name, keepFonts) loads the bank "name" and draws its sprites for
 * CLevel.render (opcodes 1, 2 and 28) and for the activity's menu icons. Bank layout: the sheet
 * "/<name>.png" and the index "/<name>.idx" (raw resources r<name>png and r<name>idx, or package
 * files), a text file of one entry a line, fields split by blanks, numbers decimal, entries of each
 * kind counted from 0 in file order:
 *   s x y w h ox oy    sprite: the w by h rectangle at (x, y) of the sheet; its point (ox, oy) is
 *                      the one drawn at the command's position
 *   i x y w h          image: CLevel.images slot (opcodes 17, 27, 29, 31), a drawable copy
 *   f size rrggbb      font table (CLevel.fontTables) in the machine's typeface, size pixels high
 *   g first count startChar baseline   font table whose glyphs are sprites first..first+count-1
 * Lines of any other kind are skipped. The sheet is read only when an s, i or g entry needs it.
 * A loaded bank with images puts them into CLevel.images, one with sprites becomes
 * CLevel.defaultDrawer, and one with fonts puts them into CLevel.fontTables, unless keepFonts is
 * set and the tables in place came from a bank of the same name (they keep what opcode 21 set).
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import com.Lanberia.Moorhuhn.CLevel;

public class Renderer {

    /** Layer of the command being drawn, read by render from each command header. */
    public static int layer;
    /** Scroll scale of layers above 0, fixed point with 1024 as 1.0; 1 or less means none. */
    public static int scale;
    /** Set while the loading thread shows its screen. */
    private static boolean loading;
    /** Name of the bank the font tables in CLevel.fontTables came from. */
    private static String fontBank;

    public boolean loaded;
    private final String name;
    private Bitmap[] sprites = new Bitmap[0];
    private int[] originX = new int[0];
    private int[] originY = new int[0];
    private Bitmap[] images = new Bitmap[0];
    private Sprite[] fonts = new Sprite[0];

    public Renderer(String name, boolean keepFonts) {
        this.name = name;
        try {
            load();
            loaded = true;
            install(keepFonts);
        } catch (Exception e) {
            System.err.println("sprite bank " + name + " not loaded: " + e);
        }
    }

    public static void setLoading(boolean on) {
        loading = on;
    }

    private void load() throws Exception {
        ArrayList<int[]> spriteRects = new ArrayList<>();
        ArrayList<int[]> imageRects = new ArrayList<>();
        ArrayList<Object> fontEntries = new ArrayList<>();
        boolean needSheet = false;
        InputStream in = CLevel.openResource("/" + name + ".idx");
        if (in == null) {
            throw new Exception("no index");
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
        for (String line; (line = reader.readLine()) != null; ) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("s") || f[0].equals("i") || f[0].equals("g")) {
                int[] v = new int[f.length - 1];
                for (int i = 0; i < v.length; i++) {
                    v[i] = Integer.parseInt(f[i + 1]);
                }
                needSheet = true;
                if (f[0].equals("s")) {
                    spriteRects.add(v);
                } else if (f[0].equals("i")) {
                    imageRects.add(v);
                } else {
                    fontEntries.add(v);
                }
            } else if (f[0].equals("f")) {
                fontEntries.add(new Sprite(Integer.parseInt(f[1]), 0xFF000000 | Integer.parseInt(f[2], 16)));
            }
        }
        reader.close();
        Bitmap sheet = needSheet ? readSheet() : null;
        sprites = new Bitmap[spriteRects.size()];
        originX = new int[sprites.length];
        originY = new int[sprites.length];
        for (int i = 0; i < sprites.length; i++) {
            int[] r = spriteRects.get(i);
            sprites[i] = Bitmap.createBitmap(sheet, r[0], r[1], r[2], r[3]);
            originX[i] = r[4];
            originY[i] = r[5];
        }
        images = new Bitmap[imageRects.size()];
        for (int i = 0; i < images.length; i++) {
            int[] r = imageRects.get(i);
            images[i] = Bitmap.createBitmap(r[2], r[3], Bitmap.Config.ARGB_8888);
            new Canvas(images[i]).drawBitmap(sheet, -r[0], -r[1], null);
        }
        fonts = new Sprite[fontEntries.size()];
        for (int i = 0; i < fonts.length; i++) {
            Object e = fontEntries.get(i);
            if (e instanceof Sprite) {
                fonts[i] = (Sprite) e;
            } else {
                int[] g = (int[]) e;
                Bitmap[] glyphs = new Bitmap[g[1]];
                System.arraycopy(sprites, g[0], glyphs, 0, g[1]);
                fonts[i] = new Sprite(glyphs, g[2], g[3]);
            }
        }
    }

    /** The sheet; a missing one fails the load. */
    private Bitmap readSheet() throws Exception {
        InputStream in = CLevel.openResource("/" + name + ".png");
        Bitmap sheet = null;
        if (in != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            sheet = CLevel.decodeBitmap(bytes.toByteArray());
        }
        if (sheet == null) {
            throw new Exception("no sheet");
        }
        return sheet;
    }

    private void install(boolean keepFonts) {
        if (images.length > 0) {
            CLevel.images = images;
        }
        if (sprites.length > 0) {
            CLevel.defaultDrawer = this;
        }
        if (fonts.length > 0 && !(keepFonts && CLevel.fontTables != null && name.equals(fontBank))) {
            CLevel.fontTables = fonts;
            fontBank = name;
        }
    }

    /** Makes this bank the current one again, as it was after loading, keeping its font tables. */
    public void restart() {
        if (loaded) {
            install(true);
        }
    }

    /** Drops the bank's bitmaps; the font tables stay in place for the next bank of this name. */
    public void release() {
        if (CLevel.images == images && images.length > 0) {
            CLevel.images = null;
        }
        if (CLevel.defaultDrawer == this) {
            CLevel.defaultDrawer = null;
        }
        sprites = new Bitmap[0];
        images = new Bitmap[0];
        loaded = false;
    }

    /**
     * Sets the clip of the target to the rectangle, kept inside the target; false when no pixel of
     * it is left.
     */
    public static boolean clipTo(Font target, int x, int y, int w, int h) {
        target.setClip(x, y, w, h);
        return !target.isClipEmpty();
    }

    /** Sprite index with its origin at (x, y), mirrored left to right about the origin. */
    public void draw(Font target, int index, int x, int y, boolean mirrored) {
        drawBlend(target, index, x, y, 0, 1000, 1000, 0, 0, mirrored, null);
    }

    public void drawSprite(Font target, int index, int x, int y, boolean mirrored) {
        drawBlend(target, index, x, y, 0, 1000, 1000, 0, 0, mirrored, tint());
    }

    /**
     * Sprite index scaled by scaleX / 1000 and scaleY / 1000 and turned by angle tenths of a
     * degree about the point (pivotX, pivotY) from its origin, that point at (x, y).
     */
    public void drawBlendSprite(Font target, int index, int x, int y, int angle, int scaleX, int scaleY,
            int pivotX, int pivotY, boolean mirrored) {
        drawBlend(target, index, x, y, angle, scaleX, scaleY, pivotX, pivotY, mirrored, tint());
    }

    private void drawBlend(Font target, int index, int x, int y, int angle, int scaleX, int scaleY,
            int pivotX, int pivotY, boolean mirrored, PorterDuffColorFilter tint) {
        if (index < 0 || index >= sprites.length) {
            return;
        }
        Matrix m = new Matrix();
        m.setScale(mirrored ? -1 : 1, 1, originX[index] + 0.5f, 0);
        m.postTranslate(-originX[index] - pivotX, -originY[index] - pivotY);
        m.postScale(scaleX / 1000f, scaleY / 1000f);
        m.postRotate(angle / 10f);
        m.postTranslate(x, y);
        target.draw(sprites[index], m, null, target.alpha, tint);
    }

    /** The colour of opcode 35 laid over the sprites at its alpha; none while that alpha is 0. */
    private static PorterDuffColorFilter tint() {
        if (CLevel.tintAlpha == 0) {
            return null;
        }
        return new PorterDuffColorFilter(Color.argb(CLevel.tintAlpha & 0xFF, CLevel.tintRed & 0xFF,
                CLevel.tintGreen & 0xFF, CLevel.tintBlue & 0xFF), PorterDuff.Mode.SRC_ATOP);
    }
}
