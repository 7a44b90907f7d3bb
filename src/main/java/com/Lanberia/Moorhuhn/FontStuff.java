/*
 * Keeps up to 100 anti-aliased white Paint objects in a static table, and the table index serves
 * as the font handle. createFont fills the first free slot and returns its index, and
 * releaseSystemFont empties a slot for reuse. The measuring and drawing methods take that index
 * and return 0 for an empty or out-of-range slot. getTextPixels draws text into a transparent
 * bitmap and copies its pixels into the caller's array.
 */
package com.Lanberia.Moorhuhn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

class FontStuff {
    private static Paint mFonts[];


    public static int createFont(int requestedSize, boolean bold, boolean italic) {

        if (mFonts == null) {
            mFonts = new Paint[100];
        }

        for (int i = 0; i < 100; i++) {
            if (mFonts[i] == null) {
                mFonts[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
                mFonts[i].setARGB(255, 255, 255, 255);
                mFonts[i].setTypeface(Typeface.defaultFromStyle((bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0)));

                float upper    = -1.0f;
                float guess    = requestedSize;
                float lower    = 0.0f;
                float last     = Float.NaN;

                // Search for a text size whose rounded line spacing matches the requested size;
                // when no size gives it, the search ends where the guess stops moving
                while (true) {
                    mFonts[i].setTextSize(guess);
                    float size = (float)Math.ceil(mFonts[i].getFontSpacing());

                    // guess equal to last ends the loop once the float midpoint stops moving, so
                    // the returned font's spacing may not equal the request.
                    if (size == requestedSize || guess == last) {
                        return i;
                    }
                    last = guess;

                    // Bisection example for a request of 20: if size at 20 is too large, upper
                    // becomes 20 and guess 10; if 10 is then too small, lower becomes 10 and guess
                    // 15.
                    if (size > requestedSize) {
                        upper = guess;
                        guess = (upper - lower) / 2.0f + lower;
                    } else {
                        // upper of -1 means no too-large size has been seen yet, so guess doubles
                        // (20, 40, 80) until one overshoots.
                        if (upper == -1) {
                            lower = guess;
                            guess = guess * 2.0f;
                        } else {
                            lower = guess;
                            guess = (upper - guess) / 2.0f + guess;
                        }
                    }
                }
            }
        }
        // Reached only when all 100 slots hold a font.
        return -1;
    }


    public static void releaseSystemFont(int index) {
        if (mFonts != null && index >= 0 && index < 100) {
            mFonts[index] = null;
        }
    }


    public static int getTextWidth(int index, String text) {
        if (mFonts == null || index < 0 || index >= 100 || mFonts[index] == null) {
            return 0;
        }

        return (int)Math.ceil(mFonts[index].measureText(text));
    }


    public static int getTextPixels(int index, String text, int pixels[], int width, int height) {
        if (mFonts == null || index < 0 || index >= 100 || mFonts[index] == null) {
            return 0;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        bitmap.eraseColor(0);
        // The baseline sits at height minus the rounded-up descent, so descenders end at the
        // bitmap's bottom edge; x starts at 0.
        canvas.drawText(text, 0, (float)(height - Math.ceil(mFonts[index].getFontMetrics().bottom)), mFonts[index]);

        try {
            // pixels must hold at least width*height ints; a smaller array makes getPixels throw,
            // which yields -1.
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        } catch (Exception e) {
            bitmap.recycle();
            return -1;
        }

        bitmap.recycle();
        return width;
    }
}
