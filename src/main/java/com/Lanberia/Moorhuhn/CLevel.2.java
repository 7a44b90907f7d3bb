/*
 * Holds shared static state and helpers for drawing a tiled, scrolling level and for loading its
 * resources. Bitmaps are loaded from cached PNG bytes. A PNG can take another file's palette, and
 * a bitmap can be converted to a 16-bit config. renderLevel drives drawing through drawMap,
 * drawLayer and drawTile. Each map row has a factor from readShortAt that makes the row scroll at
 * its own parallax speed. Draw commands are packed into a bit stream through writeBits, each
 * starting with a 6-bit opcode. Everything is static, so the tile size, map size, sheets and
 * scroll fields must be set before any drawing call.
 */
package com.Lanberia.Moorhuhn;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import java.io.IOException;
import java.io.InputStream;

import unnamed.Font;
import unnamed.GameEngine;
import unnamed.Md5;
import unnamed.MenuTable;

public abstract class CLevel {
    /**
     * With tilesDirty, makes refreshTiles repaint even when the scroll position is unchanged;
     * refreshTiles clears only tilesDirty, not this flag.
     */
    public static boolean forceRedraw;
    public static boolean tilesDirty;
    public static int gameMode;
    public static byte[] tileBytes;
    public static short[] tileDataShort;
    public static boolean tilesAreBytes;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewWidth;
    public static int viewHeight;
    public static int levelState;
    public static int mapCols;
    public static int mapRows;
    public static int tileWidth;
    public static int tileHeight;
    public static int rowStride;
    public static int stripHeight;
    public static int sheetAColumns;
    public static int sheetBColumns;
    public static int secondSheetOffset;
    public static short offsetX;
    public static short offsetY;
    public static short rightMargin;
    public static short bottomMargin;
    private static int lastOp;
    public static int scrollX;
    public static int scrollOffset;
    /**
     * The scroll position the tile cache was last built for; refreshTiles compares it against
     * scrollX and scrollOffset to skip redundant rebuilds.
     */
    public static int cachedViewX;
    public static int cachedViewY;
    public static Bitmap currentSheet;
    public static Bitmap sheetBitmap;
    private static int lastTileY;
    public static Bitmap lightSheet;
    public static int lightSheetCols;
    private static int frameCounter;
    public static int cycleIndex;
    public static int activeCount;
    public static String message;
    protected static Font drawer;
    public static int dirtyX;
    public static int dirtyY;
    public static int dirtyWidth;
    public static int[] textOffsets2;
    public static char[] textBuffer;
    public static short[] entryWidths;
    public static byte fontIndex;
    private static int shownTileY;
    private static short mapCharOffset_x;
    private static short mapCharOffset_y;
    public static boolean hasSprites = false;
    public static boolean paused = false;
    public static boolean fadeActive = false;
    public static boolean inputPending = false;
    public static boolean resetPending = false;
    public static Bitmap[] images = null;
    public static boolean ready = true;
    public static short colorR = 255;
    public static short colorG = 255;
    public static short colorB = 255;
    public static boolean DB = false;
    public static boolean USE_PACKED_PNG = true;
    public static boolean drawEnabled = true;
    public static boolean waiting = false;
    public static boolean loadFailed = false;
    private static boolean pendingFlag = false;
    private static boolean blockedFlag = false;
    private static char[] charBuffer = null;
    /**
     * Slots for sprite copies made by encodeSpriteOp; slot 0 is never filled there, so a copy is
     * always referenced by a nonzero negative index.
     */
    public static char[][] localTexts = new char[500][];
    public static short[] localWidths = new short[500];
    public static short[] localHeights = new short[500];
    public static byte[] localFlags = new byte[500];

    public static Bitmap loadBitmap(String name, String pal_name, boolean force16bit) {
        Bitmap ret;
        byte[] imgBytes = null;
        try {
            if (!USE_PACKED_PNG) {
                pal_name = null;
            }
            // Passing whether a palette is wanted lets loadCachedBytes serve the right byte form;
            // a null result ends loading without any retry.
            imgBytes = loadCachedBytes(name, pal_name != null);
            if (imgBytes == null) return null;
            if (USE_PACKED_PNG && pal_name != null) {
                InputStream in = openResource(pal_name);
                // The palette file is walked chunk by chunk (4-byte big-endian length, 4-byte
                // type, data, 4-byte CRC) until its PLTE chunk is found.
                in.skip(8); // skip signature
                byte[] tmpBytes = new byte[4];
                while (true) {
                    int chunkLen = readInt32Big(in);
                    readByteArray(in, tmpBytes, 0, 4);
                    if (tmpBytes[0] == 'P' && tmpBytes[1] == 'L' && tmpBytes[2] == 'T' && tmpBytes[3] == 'E') {
                        // The CRC is read along with the palette data so that both can be copied
                        // over the image's own PLTE chunk in one step.
                        byte[] crcPaletteData = new byte[chunkLen + 4]; // crc
                        readByteArray(in, crcPaletteData, 0, crcPaletteData.length);
                        in.close();

                        int idx = 8; // after PNG signature
                        while (true) {
                            // The image's chunks are scanned the same way; after the length is
                            // read, idx points at the type field.
                            int len = (imgBytes[idx++] & 0xff) << 24 | (imgBytes[idx++] & 0xff) << 16 | (imgBytes[idx++] & 0xff) << 8 | (imgBytes[idx++] & 0xff);
                            if (imgBytes[idx] == 'P' && imgBytes[idx + 1] == 'L' && imgBytes[idx + 2] == 'T' && imgBytes[idx + 3] == 'E') {
                                idx += 4;
                                // The palette is only swapped when both PLTE chunks have the same
                                // length, so the image's chunk layout never shifts; on a mismatch
                                // the load returns null.
                                if (len != crcPaletteData.length - 4) {
                                    return null;
                                }

                                // now replace palette data of image with that of palette data
                                System.arraycopy(crcPaletteData, 0, imgBytes, idx, crcPaletteData.length);
                                break;
                            }
                            // Skips 4 type bytes, len data bytes and 4 CRC bytes to land on the
                            // next chunk's length field.
                            idx += len + 8; // chunk type, data and crc
                        }
                        break;
                    }
                    // Each palette-file chunk not yet matched is skipped as its data plus the
                    // 4-byte CRC, since its type was already read.
                    chunkLen += 4; // always assume crc length 4
                    in.skip(chunkLen);
                }
            }
            if (force16bit) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPurgeable = true;
                ret = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, opt);
                if (ret != null) {
                    // JPEG files have no alpha, so they go to RGB_565, and everything else goes to
                    // ARGB_4444 to keep transparency at 16 bits per pixel.
                    boolean b = name.indexOf(".jpeg") != -1 || name.indexOf(".jpg") != -1;
                    Bitmap.Config conf1 = Bitmap.Config.ARGB_4444;
                    Bitmap.Config conf2 = Bitmap.Config.RGB_565;
                    Bitmap.Config bitmapConfig = b == false ? conf1 : conf2;
                    Bitmap altBmp = null;
                    try {
                        altBmp = Bitmap.createBitmap(ret.getWidth(), ret.getHeight(), bitmapConfig);
                        Canvas canvas = new Canvas(altBmp);
                        canvas.drawBitmap(ret, 0, 0, null);
                    } catch (Throwable th) {
                        altBmp = null;
                    }
                    // The decoded full-depth bitmap is released once it has been copied, so only
                    // the 16-bit copy stays in memory.
                    if (ret != null) {
                        ret.recycle();
                        ret = null;
                    }
                    if (altBmp != null) ret = altBmp;
                }
            } else {
                ret = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
            }
            // A failed decode is turned into an OutOfMemoryError so that it takes the same
            // purgeable-option retry as a real memory failure.
            if (ret == null) throw new OutOfMemoryError();
        } catch (OutOfMemoryError th) {
            // handle oom error
            try { // try again now with purgable option
                System.err.println("outofmem, try to load purgable now");
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPurgeable = true;
                ret = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, opt);
                System.err.println("loading success");
            } catch (Throwable th2) {
                System.err.println("loading failed");
                // Only an out-of-memory failure that also fails on retry sets loadFailed; other
                // failures just report and return null.
                loadFailed = true;
                reportError("Could not load " + name);
                ret = null;
            }
        } catch (Throwable th) {
            try { // now try again with purgable option
                System.err.println("loading ex, try to load purgable now");
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPurgeable = true;
                ret = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, opt);
                System.err.println("loading success");
            } catch (Throwable th2) {
                reportError("Could not load " + name);
                ret = null;
            }
        }
        return ret;
    }

    /**
     * Decodes once and retries with the purgeable option only after OutOfMemoryError; any other
     * failure returns null.
     */
    public static Bitmap decodeBitmap(byte[] bytes) {
        Bitmap ret;
        try {
            ret = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (OutOfMemoryError ex) {
            try { // try again now with purgable option
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPurgeable = true;
                ret = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
            } catch (Throwable th2) {
                ret = null;
            }
        } catch (Throwable ex) {
            ret = null;
        }
        return ret;
    }

    /**
     * The string has a length prefix of 1, 2 or 4 bytes; any other LenBytes leaves the length at 0
     * and yields an empty string.
     */
    public static String readPascalString(InputStream in, int LenBytes, int CharBytes) {
        int strLen = 0;
        String ret;
        try {
            switch (LenBytes) {
                case 1:
                    strLen = in.read();
                    break;
                case 2:
                    strLen = readInt2(in);
                    break;
                case 4:
                    strLen = readInt32LE(in);
                    break;
            }
            if (strLen > 0) {
                StringBuffer data = new StringBuffer();
                data.setLength(strLen);
                for (int i = 0; i < strLen; i++) {
                    char c;
                    c = (char) in.read();
                    // Two-byte characters are read low byte first, so bytes 0x41, 0x00 give 'A'.
                    if (CharBytes >= 2) c |= in.read() << 8;
                    if (c == -1) {
                        data.setCharAt(i, '\0');
                        break;
                    }
                    data.setCharAt(i, c);
                }
                return data.toString();
            } else {
                ret = "";
            }
        } catch (IOException e) {
            reportError("readPascalString failed");
            ret = null;
        }
        return ret;
    }

    /**
     * Follows the HMAC construction with MD5: the key is XORed into 64-byte pads of 0x36 (inner)
     * and 0x5c (outer), inner = MD5(innerPad + id), result = MD5(outerPad + inner), as hex.
     */
    public static String computeHmac(String password, String id) {
        byte[] password_utf8;
        try {
            password_utf8 = password.getBytes("UTF-8");
            id.getBytes("UTF-8");
        } catch (Exception ex) {
            // Returned in place of a digest when the strings cannot be encoded as UTF-8.
            return "Invalid Signature";
        }
        byte[] outer = new byte[64];
        byte[] inner = new byte[64];
        for (int i = 0; i < 64; i++) {
            outer[i] = 0x5c;
            inner[i] = 0x36;
        }
        for (int i = 0; i < password_utf8.length; i++) {
            inner[i] ^= password_utf8[i];
            outer[i] ^= password_utf8[i];
        }
        Md5 md5 = new Md5();
        Md5 md5_2 = new Md5();
        md5.reset();
        md5.update(inner);
        md5.update(id);
        md5.finish();
        md5_2.reset();
        md5_2.update(outer);
        md5_2.update(md5.digest);
        md5_2.finish();
        return md5_2.toHexString();
    }

    /**
     * Replaces every non-overlapping match, working from the left on the remaining tail; for
     * example "a-b-c" with "-" and "+" gives "a+b+c".
     */
    public static String replaceAll(String mainstring, String matchstring, String substitutionstring) {
        StringBuffer sb = new StringBuffer(mainstring.length());
        try {
            int idx;
            int ml = matchstring.length();
            while ((idx = mainstring.indexOf(matchstring, 0)) != -1) {
                sb.append(mainstring.substring(0, idx));
                sb.append(substitutionstring);
                mainstring = mainstring.substring(idx + ml);
            }
            sb.append(mainstring);
        } catch (Exception ex) {
            System.err.println("repl ex " + ex.getMessage());
        }
        return sb.toString();
    }

    private static void refreshTiles() {
        final int Tx = rowStride;
        final int Ty = stripHeight;
        final int sw = viewWidth;
        // Nothing is rebuilt unless a dirty flag is set or the scroll position moved since the
        // last rebuild.
        if (!tilesDirty && !forceRedraw && scrollX == cachedViewX && scrollOffset == cachedViewY) {
            return;
        }
        cachedViewX = scrollX;
        cachedViewY = scrollOffset;
        tilesDirty = false;
        lastOp = cachedViewX / tileWidth;
        lastTileY = scrollOffset / tileHeight;
        // Only one strip of rows is refreshed, clamped to the map's last row.
        int ymax = lastTileY + Ty;
        if (ymax > mapRows) ymax = mapRows;
        // y1 and px are positions in a cache that wraps every stripHeight rows and every rowStride
        // columns, so moving one tile only reuses the slots that wrap around.
        int y1 = lastTileY % Ty;
        int mw = mapCols * tileWidth;
        int deltaX = mw >> 1;
        // x3 is the scroll value at which the map is centred in the view; for example mapCols 40,
        // tileWidth 16 and viewWidth 240 give 320 - 120 = 200.
        int x3 = deltaX - (sw >> 1);
        int rx = scrollX - x3;
        for (int cnt = lastTileY; cnt < ymax; cnt++) {
            int z = readShortAt(cnt);
            // The row's factor z scales the distance from the centre in 1/1024 units; scrollX 300
            // gives rx 100, and z 512 gives 50 + 200 = 250, which is column 15.
            int mx = (((rx * z) >> 10) + x3) / tileWidth;
            int xs = mx + Tx;
            if (xs > mapCols) xs = mapCols;
            int px = mx % Tx;
            for (; mx < xs; mx++) {
                drawTile2(mx, cnt, px, y1, z, null);
                if (++px == Tx) {
                    px = 0;
                }
            }
            y1++;
            if (y1 == Ty) {
                y1 = 0;
            }
        }
        frameCounter = lastOp;
        shownTileY = lastTileY;
    }

    /**
     * Edits line y of textBuffer, whose characters run from textOffsets2[y] up to textOffsets2[y +
     * 1]; y2 is the character position and a c of 0 means delete.
     */
    public static void setTileChar(int y, int y2, char c) {
        if (y2 < 0) return;
        int off1 = textOffsets2[y];
        int off2 = textOffsets2[y + 1];
        int pos = getTextLength(y);
        // Writing at or past the current end pads the gap with spaces, then appends c and a '|'
        // marker, plus a 0 terminator if the slot has room.
        if (pos <= y2) {
            if (c == 0) return;
            for (; pos < y2; pos++) {
                textBuffer[off1 + pos] = ' ';
            }
            textBuffer[off1 + pos++] = (char) c;
            textBuffer[off1 + pos++] = (char) '|';
            if (off1 + pos < off2) {
                textBuffer[off1 + pos++] = (char) 0;
            }
        } else {
            if (c != 0) {
                textBuffer[off1 + y2] = (char) c;
            } else {
                y2 += off1;
                off2--;
                while (y2 < off2) {
                    textBuffer[y2] = textBuffer[y2 + 1];
                    y2++;
                }
                textBuffer[y2] = (char) 0;
            }
        }
        // Set after every edit that changes the buffer; the early returns leave it untouched.
        entryWidths[y] = -1;
    }

    // Each command starts with a 6-bit opcode followed by its bit-packed fields.
    public static void encodeOpA(int id, int x, int y, int z, int where) {
        // Opcode 21 has fixed field widths: 6+16+24+24+4+8 = 82 bits per command.
        writeBits(21, 6);
        writeBits(id, 16);
        writeBits(x, 24);
        writeBits(y, 24);
        writeBits(z, 4);
        writeBits(where, 8);
    }

    public static void encodeOpB(int id, int type, int x, int y, int lw, int lh) {
        // Coordinates must fit a signed 20-bit range, -524288..524287; out-of-range commands are
        // dropped entirely, with nothing written.
        if (x < -512 * 1024) return;
        if (x > 512 * 1024 - 1) return;
        if (y < -512 * 1024) return;
        if (y > 512 * 1024 - 1) return;

        writeBits(type, 6);
        writeBits(id, 15);
        writeBits(x, 20);
        writeBits(y, 20);
        writeBits(lw, 11);
        writeBits(lh, 11);
        // Only these types carry an extra 24 bits of colour taken from colorR, colorG and colorB.
        if (type == 6 || type == 7 || type == 15 || type == 25 || type == 26) {
            writeBits(colorR, 8);//red
            writeBits(colorG, 8);//green
            writeBits(colorB, 8);//blue
        }
    }

    public static void encodeSpriteOp(int id, int type, int x, int y, int flags, int pal, int sprID, int stack) {
        if (x < -512 * 1024) return;
        if (x > 512 * 1024 - 1) return;
        if (y < -512 * 1024) return;
        if (y > 512 * 1024 - 1) return;

        int sprite_idx = sprID;
        // A negative sprID copies MenuTable entry -sprID into the local tables; for example sprID
        // -3 with cycleIndex 0 fills slot 1, writes -1 and leaves cycleIndex at 2.
        if (sprID < 0 && hasSprites) {
            // copy sprite
            if (cycleIndex <= 0) cycleIndex = 1;
            // Once the local tables are nearly full, the whole command is dropped rather than
            // written with an uncopied sprite.
            if (cycleIndex + 1 >= localTexts.length) return;
            localWidths[cycleIndex] = MenuTable.widths[-sprID];
            localHeights[cycleIndex] = MenuTable.heights[-sprID];
            localFlags[cycleIndex] = MenuTable.flags[-sprID];
            int length = MenuTable.texts[-sprID].length;
            localTexts[cycleIndex] = new char[length];
            System.arraycopy(MenuTable.texts[-sprID], 0, localTexts[cycleIndex], 0, length);
            sprite_idx = -cycleIndex;
            cycleIndex++;
        }

        writeBits(type, 6);
        writeBits(id, 15);
        writeBits(x, 20);
        writeBits(y, 20);
        writeBits(flags, 2);
        writeBits(pal, 3);
        writeBits(fontIndex, 5);
        writeBits(sprite_idx, 16);
        // The 32-bit stack value is written as two 16-bit halves, low half first.
        writeBits(stack, 16);
        writeBits(stack >> 16, 16);
    }

    public static void encodeTimedOp(int id, int type, int x, int y, int angle, int vx, int vy, int layer, int delay) {
        if (x < -512 * 1024) return;
        if (x > 512 * 1024 - 1) return;
        if (y < -512 * 1024) return;
        if (y > 512 * 1024 - 1) return;
        if (vx < -1000 || vx > 1000) return;
        if (vy < -1000 || vy > 1000) return;

        // Angles are brought into 0..3599 so they fit the 12-bit field; for example -450 becomes
        // 3150.
        angle %= 3600;
        if (angle < 0) angle += 3600;
        writeBits(28, 6);
        writeBits(id, 15);
        writeBits(x, 20);
        writeBits(y, 20);
        writeBits(type, 16);
        writeBits(angle, 12);
        writeBits(vx, 12);
        writeBits(vy, 12);
        writeBits(layer, 20);
        writeBits(delay, 20);
    }

    public static void encodeLongOp(int id, int type, int x, int y, int siz_x, int siz_y, int lw, int lh, int angle, int vx, int vy, int layer, int delay) {
        if (x < -512 * 1024) return;
        if (x > 512 * 1024 - 1) return;
        if (y < -512 * 1024) return;
        if (y > 512 * 1024 - 1) return;
        if (vx < -1000 || vx > 1000) return;
        if (vy < -1000 || vy > 1000) return;
        if (siz_x < -512 * 1024) return;
        if (siz_x > 512 * 1024 - 1) return;
        if (siz_y < -512 * 1024) return;
        if (siz_y > 512 * 1024 - 1) return;
        // Sizes must be at least 1, so zero or negative sizes drop the command.
        if (lw < 1 || lh < 1) return;
        if (lw > 512 * 1024 - 1) return;
        if (lh > 512 * 1024 - 1) return;

        angle %= 3600;
        if (angle < 0) angle += 3600;
        writeBits(31, 6);
        writeBits(id, 15);
        writeBits(x, 20);
        writeBits(y, 20);
        writeBits(type, 10);
        writeBits(siz_x, 12);
        writeBits(siz_y, 12);
        writeBits(lw, 12);
        writeBits(lh, 12);
        writeBits(angle, 12);
        writeBits(vx, 12);
        writeBits(vy, 12);
        writeBits(layer, 20);
        writeBits(delay, 20);
    }

    public static void drawTile(int x, int y, int index, int flip_button_id, int layer, Font dr) {
        // Blending is requested only for layers 0 and -1.
        final boolean blend_mode = layer == 0 || layer == -1;
        Bitmap bmp = currentSheet;
        int tx = 0;
        int ty = 0;
        if (dr == null) dr = drawer;
        // The light sheet is used only when drawing is enabled and the layer is 1; otherwise
        // indices at or past secondSheetOffset are taken from sheetBitmap and lower ones from
        // currentSheet.
        if (!drawEnabled || layer != 1) {
            if (currentSheet == null) bmp = sheetBitmap;
            if (index >= secondSheetOffset) {
                index -= secondSheetOffset;
                bmp = sheetBitmap;
                // The tile's pixel origin in the sheet comes from row-major order; for example
                // index 10 with 4 columns and 16-pixel tiles gives (32, 32).
                tx = (index % sheetAColumns) * tileWidth;
                ty = (index / sheetAColumns) * tileHeight;
            } else {
                tx = (index % sheetBColumns) * tileWidth;
                ty = (index / sheetBColumns) * tileHeight;
            }
        } else {
            bmp = lightSheet;
            tx = (index % lightSheetCols) * tileWidth;
            ty = (index / lightSheetCols) * tileHeight;
        }
        if (bmp != null) {
            int lw = tileWidth;
            int lh = tileHeight;
            if (layer == -1) {
                // clip to the visible area without moving the tile itself
                int clipX = x;
                int clipY = y;
                if (x <= offsetX) {
                    lw -= offsetX - x;
                    clipX = offsetX;
                }
                if (y <= offsetY) {
                    lh -= offsetY - y;
                    clipY = offsetY;
                }
                dr.setClip(clipX, clipY, clipX + lw > screenWidth - (rightMargin) ? screenWidth - rightMargin - clipX : lw, clipY + lh > screenHeight - (bottomMargin) ? screenHeight - bottomMargin - clipY : lh);
            } else {
                // The whole sheet is drawn shifted so that the chosen tile lands at x, y, and this
                // one-tile clip hides the rest.
                dr.setClip(x, y, tileWidth, tileHeight);
            }
            int sw = bmp.getWidth();
            int sh = bmp.getHeight();
            switch (flip_button_id) {
                case 0:
                    dr.drawImage(bmp, x - tx, y - ty, 0, blend_mode);
                    break;
                case 1:
                    // With a mirrored sheet, the tile's column counts from the right edge; for
                    // example sw 256, tx 32 and tile width 16 put it at 208. Flip values other
                    // than 0..3 draw nothing.
                    dr.drawImage(bmp, x - (sw - tx - tileWidth), y - ty, 1, blend_mode);
                    break;
                case 2:
                    dr.drawImage(bmp, x - tx, y - (sh - ty - tileHeight), 2, blend_mode);
                    break;
                case 3:
                    dr.drawImage(bmp, x - (sw - tx - tileWidth), y - (sh - ty - tileHeight), 3, blend_mode);
                    break;
            }
        }
    }

    /**
     * Runs engine frames while message is shown: a max_wait of 0 runs one frame, and a positive
     * value runs frames every 100 ms until that many milliseconds pass. A negative value never
     * meets the exit test.
     */
    public static void pauseFor(int max_wait, String text) {
        long start = System.currentTimeMillis();
        message = text;
        waiting = true;
        boolean b = true;
        while (b) {
            try {
                // Exceptions from a frame are swallowed so that the wait loop keeps running.
                Moorhuhn.gameEngine.processFrame();
            } catch (Exception ex) {
            }
            try {
                if (max_wait == 0) {
                    Thread.yield();
                    Thread.sleep(20);
                    b = false;
                } else {
                    Thread.yield();
                    Thread.sleep(100);
                    if (max_wait > 0 && (System.currentTimeMillis() - start) > max_wait) {
                        b = false;
                    }
                }
            } catch (InterruptedException ex) {
            }
        }
        waiting = false;
        // Skip and cancel requests made during the wait are cleared so they do not carry over into
        // later input.
        GameEngine.skipRequested = false;
        GameEngine.cancelRequested = false;
    }

    public static void renderLevel(Font dr) {
        if (paused) return;
        // The map is drawn only while no fade is active and ready is false.
        if (!fadeActive && !ready) {
            drawMap(dr);
        }
        // Bit 4 of gameMode, together with nonzero dirtyX and dirtyWidth, selects layered drawing:
        // when DB is set, renderAll runs with activeCount 1 before layer 1 is drawn and with
        // activeCount 2 after it.
        if ((gameMode & 4) != 0 && dirtyX > 0 && dirtyWidth > 0) {
            if (DB) {
                activeCount = 1;
                renderAll(dr, false);
            }
            if (!fadeActive) {
                drawLayer(dr, 1);
            }
            if (DB) {
                activeCount = 2;
                renderAll(dr, true);
            }
        } else {
            activeCount = 0;
            renderAll(dr, false);
        }
    }

    private static void drawLayer(Font dr, int layer) {
        int sh = viewHeight;
        int sw = viewWidth;
        int y1 = lastTileY;
        int y2 = y1 + stripHeight;
        int mod_y = scrollOffset % tileHeight;
        int off1;
        // The list of entries comes from dirtyY for layer 0 and from dirtyWidth for any other
        // layer.
        if (layer == 0) {
            off1 = dirtyY;
        } else {
            off1 = dirtyWidth;
        }
        int mw = mapCols * tileWidth;
        int deltaX = mw >> 1;
        int x1 = deltaX - (sw >> 1);
        int x2 = scrollX - x1;
        int z2 = tileHeight * y1 - scrollOffset;
        for (int index = 0; ; index += 2) {
            // Entries are read as pairs: the first value picks the map row used for the parallax
            // factor and the tile lookup, and the second must fall inside the visible strip and
            // sets the screen row. A first value of 0 or less ends the list.
            int y = readByteAt(off1, index);
            int x = readByteAt(off1, index + 1);
            if (y <= 0) {
                break; // no more elements
            }
            if (x < y1 || x >= y2) {
                continue; /* outside of view */
            }
            if (y >= mapRows) {
                continue;
            }
            int z = readShortAt(y);
            // Uses the same parallax mapping as refreshTiles to find the row's leftmost map pixel.
            int px = (x2 * z) >> 10;
            px += x1;
            int cx = px / tileWidth;
            int dx = cx * tileWidth - px;
            int mx, px2;
            int py = z2 + (x - y1) * tileHeight;
            px = dx;
            px2 = cx;
            // Integer division rounds toward zero, so a negative position needs one tile stepped
            // back; for example px -5 with 16-pixel tiles gives column -1 at screen x -11.
            if (px > 0) {
                px2--;
                px -= tileWidth;
            }
            // Negative columns are wrapped into range, so rows repeat horizontally.
            for (; px2 < 0; px2 += mapCols) ;
            mx = px2 % mapCols;
            for (; px < sw; px += tileWidth) {
                if (mx >= mapCols) {
                    mx = 0;
                }
                int tile = getTileIndex(mx, y, readShortAt(y));
                if (tile < 0) {
                    ++mx;
                    continue;
                }
                int tileColl, tileNum;
                if (tilesAreBytes) {
                    // A byte tile packs 2 high bits passed as tileColl and a 6-bit tile number; a
                    // short tile uses 2 and 14 bits the same way. Tile number 0 is skipped.
                    tileColl = (int) (tileBytes[tile] & 0xff) >> 6;
                    tileNum = (int) (tileBytes[tile] & 0xff) & 63;
                } else {
                    tileColl = ((int) tileDataShort[tile] & 0xffff) >> 14;
                    tileNum = (int) tileDataShort[tile] & 0x3fff;
                }
                if (tileNum > 0) {
                    drawLayerTile(dr, px, py, tileNum, tileColl);
                }
                ++mx;
            }
        }
    }

}
