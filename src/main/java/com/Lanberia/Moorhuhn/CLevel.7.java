/*
 * Shared static state and helpers for drawing a tiled level and its background, encoding draw
 * commands, reading and writing binary and text streams, and resolving text keys. drawMap chooses
 * one of three background paths: a single full blit, per-row shifting through drawScrollRows, or a
 * two-by-two cell tiling that leaves out the clip rectangle. drawTile uses the same cut-out for
 * single tiles taken from one of two sheets. The command senders pack fields into a bit stream
 * through writeBits, each led by a 6-bit opcode, and drop commands whose coordinates fall outside
 * the signed 20-bit range. translate, putOverride and expandPlaceholders share the
 * names/overrideValues tables, while reportError records a failure and clears the running flag.
 */
package com.Lanberia.Moorhuhn;
import android.graphics.Bitmap;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.Downloader;
import unnamed.Font;
import unnamed.GameEngine;

public abstract class CLevel {
   /**
    * When nonzero, drawMap ignores scrolling and clipping and blits backBuffer once at the origin.
    */
   public static int drawMode;
   /**
    * Value 2 centers the background in the view, and bit 4 together with dirtyX > 0 selects
    * per-row drawing in drawScrollRows.
    */
   public static int scrollMode;
   public static int screenWidth;
   public static int screenHeight;
   public static int viewWidth;
   public static int viewHeight;
   public static int mapCols;
   public static int tileWidth;
   public static int tileHeight;
   public static int clipWidth;
   public static int clipHeight;
   public static int stripHeight;
   public static int cellWidth;
   public static int cellHeight;
   public static int sheetAColumns;
   public static int sheetBColumns;
   /**
    * When currentSheet is set, tile indexes at or above this value come from sheetBitmap after
    * this offset is subtracted.
    */
   public static int secondSheetOffset;
   public static short offsetX;
   public static short offsetY;
   public static short rightMargin;
   public static short bottomMargin;
   /**
    * Rectangle left out of background and tile drawing. In drawTile and drawScrollRows, equal
    * clipLeft and clipRight mean there is no cut-out.
    */
   public static short clipLeft;
   public static short clipTop;
   public static short clipRight;
   public static short clipBottom;
   private static int lastOp;
   static String[] keys;
   public static int scrollX;
   public static int scrollOffset;
   public static Bitmap currentSheet;
   public static Bitmap sheetBitmap;
   /**
    * First map row drawn by drawScrollRows, and its remainder modulo stripHeight sets the starting
    * strip phase.
    */
   private static int lastTileY;
   /**
    * Filled by countLevelMatches with indexes into keys for every matching entry.
    */
   static int[] sortedIndex;
   static int keyCount;
   static int entryCount;
   static int entryLimit;
   private static int frameCounter;
   protected static Font drawer;
   public static int dirtyX;
   public static int dirtyY;
   /**
    * Entry i occupies textBuffer from textOffsets2[i] up to textOffsets2[i + 1].
    */
   public static int[] textOffsets2;
   public static char[] textBuffer;
   public static short[] entryWidths;
   /**
    * Last low/high pair sent for each setStatePair slot, kept so that an unchanged pair is not
    * sent again.
    */
   private static short fadeA;
   private static short fadeB;
   private static short fadeC;
   private static short clipX;
   private static short scaleB;
   private static short clipY;
   private static int loadedCount;
   protected static String userAgent = "Mozilla/5.0 (Linux; U; Android 1.6; de-de; T-Mobile G1 Build/DRC92) AppleWebKit/528.5+ (KHTML, like Gecko) Version/3.1.2 Mobile Safari/525.20.1";
   /**
    * -1 means no stage is set, and any other value is appended to the error text by reportError.
    */
   public static int loadingStage = -1;
   /**
    * The current color, appended to every sprite command as three 8-bit fields.
    */
   public static short colorR = 255;
   public static short colorG = 255;
   public static short colorB = 255;
   /**
    * Up to 50 override keys, filled front to back, with the first null ending the used part, and
    * paired by index with overrideValues.
    */
   public static String[] names = new String[50];
   public static String[] overrideValues = new String[50];
   /**
    * When set, reportError prefixes the error text with OutOfMemoryError.
    */
   public static boolean loadFailed = false;
   private static boolean flagB = false;
   private static boolean flagC = false;
   /** Background bitmap that is tiled behind the level. */
   protected static Bitmap backBuffer = null;

   /** Draws the background bitmap into the given graphics, leaving out the current clip rectangle. */
   protected static void drawMap(Font gfx) {
      if(drawMode != 0) {
         gfx.setClip(0, 0, clipWidth, clipHeight);
         gfx.drawBitmap(backBuffer, 0, 0, 0, false);
      } else if((scrollMode & 4) != 0 && dirtyX > 0) {
         drawScrollRows(gfx);
      } else {
         int startX;
         int startY;
         // Mode 2 centers the background, so with viewWidth 240 and clipWidth 200, startX is 20.
         // Otherwise Java's negative remainder gives an offset in (-cellWidth, 0]: with scrollX
         // 130 and cellWidth 100, startX is -30, and cells at -30 and 70 span the view.
         if(scrollMode != 2) {
            startX = -scrollX % cellWidth;
            startY = -scrollOffset % cellHeight;
         } else {
            startX = viewWidth - clipWidth >> 1;
            startY = viewHeight - clipHeight >> 1;
         }

         short left = offsetX;
         short top = offsetY;
         short right = (short)(viewWidth + left);
         short bottom = (short)(viewHeight + top);
         // Drawing happens only when the clip rectangle leaves part of the view uncovered. If it
         // covers the whole view, nothing is drawn.
         if(clipLeft > left || clipTop > top || clipBottom < bottom || clipRight < right) {
            // The inner rectangle is the clip rectangle clamped to the view, so the strips
            // computed below never reach outside it.
            short innerLeft = clipLeft;
            short innerRight = clipRight;
            short innerTop = clipTop;
            short innerBottom = clipBottom;
            if(innerLeft < left) {
               innerLeft = left;
            }

            if(innerTop < top) {
               innerTop = top;
            }

            if(innerRight > right) {
               innerRight = right;
            }

            if(innerBottom > bottom) {
               innerBottom = bottom;
            }

            // Cell edges along each axis, giving a two-by-two grid of cells starting at the
            // scrolled offset.
            int tileX0 = startX + left;
            int tileY0 = startY + top;
            short tileX1 = (short)(cellWidth + tileX0);
            short tileY1 = (short)(cellHeight + tileY0);
            short tileX2 = (short)(cellWidth + tileX1);
            short tileY2 = (short)(cellHeight + tileY1);

            // four background cells cover the view; each is drawn around the inner clip rectangle
            for(int quadrant = 4; quadrant != 0; quadrant--) {
               short drawX;
               short drawY;
               short endX;
               short endY;
               // Quadrant 4 is top-left, 3 is top-right, 2 is bottom-left and 1 is bottom-right.
               switch(quadrant) {
               case 1:
                  endY = tileY2;
                  drawY = tileY1;
                  endX = tileX2;
                  drawX = tileX1;
                  break;
               case 2:
                  drawX = (short)tileX0;
                  endY = tileY2;
                  drawY = tileY1;
                  endX = tileX1;
                  break;
               case 3:
                  drawY = (short)tileY0;
                  endY = tileY1;
                  endX = tileX2;
                  drawX = tileX1;
                  break;
               default:
                  drawX = (short)tileX0;
                  drawY = (short)tileY0;
                  endY = tileY1;
                  endX = tileX1;
                  break;
               }

               // Clamp the cell to the view. drawX and drawY stay unclamped, because the bitmap
               // must still be placed at the true cell origin while the clip does the cropping.
               short fromX;
               if(drawX < left) {
                  fromX = left;
               } else {
                  fromX = drawX;
               }

               short fromY;
               if(drawY < top) {
                  fromY = top;
               } else {
                  fromY = drawY;
               }

               if(endX > right) {
                  endX = right;
               }

               if(endY > bottom) {
                  endY = bottom;
               }

               // A cell that overlaps the inner rectangle is drawn as up to four strips: above it,
               // left of it, right of it and below it. Each strip redraws the whole cell under a
               // narrower clip, and empty strips are skipped.
               if(endX > innerLeft && fromX < innerRight && fromY < innerBottom && endY > innerTop) {
                  if(endX - fromX > 0 && innerTop - fromY > 0) {
                     gfx.setClip(fromX, fromY, endX - fromX, innerTop - fromY);
                     gfx.drawBitmap(backBuffer, drawX, drawY, 0, false);
                  }

                  if(innerLeft - fromX > 0 && endY - innerTop > 0) {
                     gfx.setClip(fromX, innerTop, innerLeft - fromX, endY - innerTop);
                     gfx.drawBitmap(backBuffer, drawX, drawY, 0, false);
                  }

                  if(endX - innerRight > 0 && endY - innerTop > 0) {
                     gfx.setClip(innerRight, innerTop, endX - innerRight, endY - innerTop);
                     gfx.drawBitmap(backBuffer, drawX, drawY, 0, false);
                  }

                  if(innerRight - innerLeft > 0 && endY - innerBottom > 0) {
                     gfx.setClip(innerLeft, innerBottom, innerRight - innerLeft, endY - innerBottom);
                     gfx.drawBitmap(backBuffer, drawX, drawY, 0, false);
                  }
               } else {
                  // A cell that does not overlap the inner rectangle is drawn with one clip from
                  // the view's top-left corner to the cell's clamped end.
                  gfx.setClip(left, top, endX - left, endY - top);
                  gfx.drawBitmap(backBuffer, drawX, drawY, 0, false);
               }
            }
         }
      }
   }

   /**
    * Draws one tile at view-relative x,y, and a null gfx falls back to drawer. The source position
    * comes from the tile index and the sheet's column count: tile 13 on a 10-column sheet with
    * 16-pixel tiles gives srcX 48 and srcY 16.
    */
   private static void drawTile(Font gfx, int x, int y, int tile, int flags) {
      Bitmap sheet = currentSheet;
      if(sheet == null) {
         sheet = sheetBitmap;
      } else if(tile >= secondSheetOffset) {
         tile -= secondSheetOffset;
         sheet = sheetBitmap;
      }

      Font target;
      if(gfx == null) {
         target = drawer;
      } else {
         target = gfx;
      }

      int srcX;
      int srcY;
      if(sheet == sheetBitmap) {
         srcX = tile % sheetAColumns * tileWidth;
         srcY = tile / sheetAColumns * tileHeight;
      } else {
         srcX = tile % sheetBColumns * tileWidth;
         srcY = tile / sheetBColumns * tileHeight;
      }

      int drawX = offsetX + x;
      int drawY = offsetY + y;
      int width = tileWidth;
      int height = tileHeight;
      int left;
      // Crop the part left of offsetX. A tile at drawX 5 with offsetX 10 loses 5 pixels of width
      // and starts at 10.
      if(drawX <= offsetX) {
         width -= offsetX - drawX;
         left = offsetX;
      } else {
         left = drawX;
      }

      int top;
      if(drawY <= offsetY) {
         height -= offsetY - drawY;
         top = offsetY;
      } else {
         top = drawY;
      }

      // Crop against the right and bottom screen margins, which may leave zero or negative size
      // when the tile lies fully outside.
      if(left + width > screenWidth - rightMargin) {
         width = screenWidth - rightMargin - left;
      }

      if(top + height > screenHeight - bottomMargin) {
         height = screenHeight - bottomMargin - top;
      }

      if(width > 0 && height > 0) {
         if(clipLeft != clipRight || clipTop != clipTop) {
            int right = left + width;
            int bottom = top + height;
            int innerLeft = clipLeft;
            int innerRight = clipRight;
            int innerTop = clipTop;
            int innerBottom = clipBottom;
            // A tile that overlaps the inner rectangle is drawn in four clipped passes around it
            // and the method returns early. Otherwise the single full clip below is used.
            if(innerLeft < right && innerTop < bottom && innerRight > left && innerBottom > top) {
               if(innerLeft < left) {
                  innerLeft = left;
               }

               if(innerTop < top) {
                  innerTop = top;
               }

               if(innerRight > right) {
                  innerRight = right;
               }

               if(innerBottom > bottom) {
                  innerBottom = bottom;
               }

               // draw the tile in the four parts around the inner clip rectangle
               target.setClip(left, top, width, innerTop - top);
               // drawTileImage gets the unclipped drawX and drawY, so the current clip alone
               // decides which pixels appear.
               drawTileImage(target, sheet, drawX, drawY, srcX, srcY, flags);
               target.setClip(left, innerTop, innerLeft - left, bottom - innerTop);
               drawTileImage(target, sheet, drawX, drawY, srcX, srcY, flags);
               target.setClip(innerRight, innerTop, right - innerRight, bottom - innerTop);
               drawTileImage(target, sheet, drawX, drawY, srcX, srcY, flags);
               target.setClip(innerLeft, innerBottom, innerRight - innerLeft, bottom - innerBottom);
               drawTileImage(target, sheet, drawX, drawY, srcX, srcY, flags);
               return;
            }
         }

         target.setClip(left, top, width, height);
         drawTileImage(target, sheet, drawX, drawY, srcX, srcY, flags);
      }
   }

   /** Writes a 32-bit value in little-endian byte order. */
   public static boolean writeInt32(OutputStream os, int value) {
      // Writes the low byte first; OutputStream.write keeps only the low 8 bits of each shifted
      // value, so 0x01020304 is written as 04 03 02 01.
      try {
         os.write(value & 255);
         os.write(value >> 8);
         os.write(value >> 16);
         os.write(value >> 24);
         return true;
      } catch (IOException e) {
         // A write failure is reported through reportError, which also clears the running flag,
         // and the method returns false.
         reportError("writeInt4 failed");
         return false;
      }
   }

   /**
    * An existing key returns true without replacing its value. A new key goes into the first null
    * slot, and false is returned only when all 50 slots are taken by other keys.
    */
   public static boolean putOverride(String key, String value) {
      boolean result = false;

      int idx = 0;
      while(true) {
         // Reaching the end without meeting a null slot marks the table as full.
         if(idx >= names.length) {
            idx = -1;
            break;
         }

         if(names[idx] == null) {
            break;
         }

         if(names[idx].equals(key)) {
            return true;
         }

         idx++;
      }

      if(idx != -1) {
         names[idx] = key;
         overrideValues[idx] = value;
         result = true;
      }

      return result;
   }

   public static int readInt32LE(InputStream is) {
      try {
         // The first byte read is the lowest. Unlike readInt32Big, an IOException returns 0
         // without reporting an error.
         return is.read() | is.read() << 8 | is.read() << 16 | is.read() << 24;
      } catch (IOException e) {
         return 0;
      }
   }

   /**
    * Scans the first entryCount keys, lowercased, for the query. Lowercasing only the key means
    * uppercase letters in the query never match. All matches go into sortedIndex and keyCount, and
    * the returned entryLimit counts only matches whose key differs from the key just before it.
    */
   public static int countLevelMatches(String query) {
      keyCount = 0;
      entryLimit = 0;

      try {
         for(int i = 0; i < entryCount; ++i) {
            int idx = -1;
            boolean matched = false;

            String key = keys[i].toLowerCase();
            int indexPos;
            // a match has to start at the beginning of a word
            while((indexPos = key.indexOf(query, 1 + idx)) >= 0) {
               if(indexPos == 0 || key.charAt(indexPos - 1) == ' ') {
                  matched = true;
                  break;
               }

               idx = indexPos;
            }

            if(matched && sortedIndex.length >= keyCount) {
               sortedIndex[keyCount++] = i;
               if(i == 0 || keys[i].compareTo(keys[i - 1]) != 0) {
                  ++entryLimit;
               }
            }
         }
      } catch (Exception e) {
      }

      return entryLimit;
   }

   /**
    * Returns 0 on success, 1 when the download fails or yields something other than a byte array,
    * and 2 when installFromBytes rejects the data.
    */
   public static int requestData(String url, int mode) {
      Downloader conn = Downloader.getInstance();
      conn.reset();
      conn.setUserAgent(userAgent);
      downloadLevel(conn, url, (byte[])null, 3, 30000);
      if(conn.hasError()) {
         return 1;
      } else {
         Object dataObj = conn.getResult();
         conn.release();
         if(!(dataObj instanceof byte[])) {
            return 1;
         } else {
            boolean success = installFromBytes(mode, (byte[])dataObj, conn.getLength(), false);
            return success?0:2;
         }
      }
   }

   public static void deleteChars(int index, int pos, int count) {
      int end = textOffsets2[index + 1];
      int start = textOffsets2[index];
      // The new length drops count - pos characters: an entry of length 10 with pos 2 and count 5
      // becomes 7 long.
      int newLength = getTextLength(index) - (count - pos);
      System.arraycopy(textBuffer, start + pos, textBuffer, start + count, (end - (start + count)) * 1);
      // A NUL right after the shortened text marks where it ends, and the width is set to -1 after
      // the edit.
      textBuffer[start + newLength] = '\0';
      entryWidths[index] = -1;
   }

   /**
    * Packs a 77-bit command: opcode 1, a 15-bit id, signed 20-bit x and y, and a 16-bit param.
    * Coordinates outside -524288..524287 cannot fit in 20 bits, so the command is dropped
    * silently.
    */
   public static void sendTileCommand(int id, int param, int x, int y) {
      if(x >= -524288 && x <= 524287 && y >= -524288 && y <= 524287) {
         writeBits(1, 6);
         writeBits(id, 15);
         writeBits(x, 20);
         writeBits(y, 20);
         writeBits(param, 16);
      }
   }

   /**
    * The mode field takes the place of the opcode. It is followed by size, a 31-bit frame, a
    * 12-bit z order and the current colorR/G/B, 150 bits in all.
    */
   public static void sendSpriteCommand(int id, int mode, int x, int y, int w, int h, int frame, int zOrder) {
      if(x >= -524288 && x <= 524287 && y >= -524288 && y <= 524287) {
         writeBits(mode, 6);
         writeBits(id, 15);
         writeBits(x, 20);
         writeBits(y, 20);
         writeBits(w, 11);
         writeBits(h, 11);
         writeBits(frame, 31);
         writeBits(zOrder, 12);
         writeBits(colorR, 8);
         writeBits(colorG, 8);
         writeBits(colorB, 8);
      }
   }

   public static void sendNamedCommand(int id, String value) {
      // Goes through setTextSlot rather than the bit stream, after the text passes through
      // convertCyrillic.
      setTextSlot(id, convertCyrillic(value));
   }

   /** Draws the background row by row, each row shifted horizontally by its own factor. */
   private static void drawScrollRows(Font gfx) {
      int viewH = viewHeight;
      int viewW = viewWidth;
      int row = lastTileY;
      int lastRow = row + stripHeight;
      int stripH = stripHeight;
      int stripPhase = lastTileY % stripHeight;
      readShortAt(row);
      int rowOff = scrollOffset % tileHeight;
      // centerShift is the scroll position at which the map is centered: 20 columns of 16 pixels
      // with a 240-pixel view give 160 - 120 = 40. scrollDelta is the distance from there.
      int centerShift = (mapCols * tileWidth >> 1) - (viewW >> 1);
      int scrollDelta = scrollX - centerShift;
      int baseY = -scrollOffset % cellHeight;
      // Top of the first row in view coordinates. Rows above the view clamp rowTop to 0 below.
      int rowBottom = tileHeight * row - scrollOffset;
      // The cut-out path is used only when a clip rectangle exists. Otherwise all bounds are
      // zeroed and left unused.
      boolean clipped = clipLeft != clipRight || clipTop != clipTop;
      short left;
      short top;
      int right;
      int bottom;
      short innerLeft;
      short innerTop;
      int innerRight;
      int innerBottom;
      if(clipped) {
         left = offsetX;
         top = offsetY;
         right = left + viewW;
         bottom = top + viewH;
         innerLeft = clipLeft;
         innerRight = clipRight;
         innerTop = clipTop;
         short bottomClip = clipBottom;
         if(innerLeft < left) {
            innerLeft = left;
         }

         if(innerTop < top) {
            innerTop = top;
         }

         if(innerRight > right) {
            innerRight = right;
         }

         if(bottomClip > bottom) {
            innerBottom = bottom;
         } else {
            innerBottom = bottomClip;
         }
      } else {
         innerBottom = 0;
         innerTop = 0;
         innerRight = 0;
         innerLeft = 0;
         bottom = 0;
         right = 0;
         top = 0;
         left = 0;
      }

      int stripEndY = 0;

      for(; row <= lastRow; row++) {
         stripPhase++;
         // After stripHeight rows of the current strip, the background is drawn one cellHeight
         // lower for the remaining rows.
         if(stripPhase == stripHeight + 1) {
            stripEndY = cellHeight;
         }

         // readShortAt gives a per-row factor in 1/1024 steps. A factor of 512 with scrollDelta
         // 100 gives 50 + 40 = 90, and the row shifts by -90 modulo cellWidth. A factor of 1024
         // follows the scroll fully, while 0 holds the row at the centered position.
         int shiftX = -((readShortAt(row) * scrollDelta >> 10) + centerShift) % cellWidth;
         int rowTop;
         if(rowBottom < 0) {
            rowTop = 0;
         } else {
            rowTop = rowBottom;
         }

         rowBottom = tileHeight * 1 + rowBottom;
         if(rowBottom > viewH) {
            rowBottom = viewH;
         }

         // Same four-strip cut-out as drawMap, but only two cells side by side are needed per row
         // band.
         if(clipped) {
            int tileY = baseY + top + stripEndY;
            int tileBottom = tileY + cellHeight;
            int tileX0 = shiftX + left;
            int tileX1 = tileX0 + cellWidth;
            int tileX2 = tileX1 + cellWidth;

            for(int pass = 2; pass != 0; pass--) {
               int drawX;
               int endX;
               int endY;
               if(pass == 2) {
                  endY = tileBottom;
                  endX = tileX1;
                  drawX = tileX0;
               } else {
                  endY = tileBottom;
                  endX = tileX2;
                  drawX = tileX1;
               }

               int fromX;
               if(drawX < left) {
                  fromX = left;
               } else {
                  fromX = drawX;
               }

               int fromY;
               if(tileY < top) {
                  fromY = top;
               } else {
                  fromY = tileY;
               }

               if(fromY < rowTop) {
                  fromY = rowTop;
               }

               if(endX > right) {
                  endX = right;
               }

               if(endY > bottom) {
                  endY = bottom;
               }

               if(endY > rowBottom) {
                  endY = rowTop + rowBottom;
               }

               if(innerLeft < endX && innerTop < endY) {
                  if(endX - fromX > 0 && innerTop - fromY > 0) {
                     gfx.setClip(fromX, fromY, endX - fromX, innerTop - fromY);
                     gfx.drawBitmap(backBuffer, drawX, tileY, 0, false);
                  }

                  if(innerLeft - fromX > 0 && endY - innerTop > 0) {
                     gfx.setClip(fromX, innerTop, innerLeft - fromX, endY - innerTop);
                     gfx.drawBitmap(backBuffer, drawX, tileY, 0, false);
                  }

                  if(endX - innerRight > 0 && endY - innerTop > 0) {
                     gfx.setClip(innerRight, innerTop, endX - innerRight, endY - innerTop);
                     gfx.drawBitmap(backBuffer, drawX, tileY, 0, false);
                  }

                  if(innerRight - innerLeft > 0 && endY - innerBottom > 0) {
                     gfx.setClip(innerLeft, innerBottom, innerRight - innerLeft, endY - innerBottom);
                     gfx.drawBitmap(backBuffer, drawX, tileY, 0, false);
                  }
               } else {
                  gfx.setClip(left, top, endX - left, endY - top);
                  gfx.drawBitmap(backBuffer, drawX, tileY, 0, false);
               }
            }
         } else {
            // Without a cut-out, the row band is clipped and two adjacent cells fill its width.
            gfx.setClip(offsetX, rowTop, viewW, rowBottom - rowTop);
            gfx.drawBitmap(backBuffer, offsetX + shiftX, offsetY + baseY + stripEndY, 0, false);
            Bitmap background = backBuffer;
            int rowX = offsetX + shiftX;
            gfx.drawBitmap(background, cellWidth + rowX, offsetY + baseY + stripEndY, 0, false);
         }

         // Rows stop once the band reaches the bottom of the view, even if lastRow has not been
         // reached.
         if(rowBottom >= viewH) {
            break;
         }
      }

      // With dirtyY set, layer 0 is drawn over the finished background.
      if(dirtyY > 0) {
         drawLayer(gfx, 0);
      }

   }

   public static int readInt32Big(InputStream is) {
      try {
         // The first byte read is the highest: bytes 00 00 01 2C give 300. On IOException an error
         // is reported and 0 is returned.
         return is.read() << 24 | is.read() << 16 | is.read() << 8 | is.read();
      } catch (IOException e) {
         reportError("readInt4Big failed");
         return 0;
      }
   }

   public static String translate(String key) {
      String name;
      // TEXT_GAME_VERSION is looked up under the MIDlet-Version property name.
      if(key.compareTo("TEXT_GAME_VERSION") == 0) {
         name = "MIDlet-Version";
      } else {
         name = key;
      }

      // A non-empty system property takes precedence over overrides. If neither is found, the name
      // itself is returned, so a missing text shows its key.
      String property = Moorhuhn.instance.getSystemProperty(name);
      if(property != null && property.length() > 0) {
         return property;
      } else {
         for(int i = 0; i < names.length && names[i] != null; ++i) {
            if(name.compareTo(names[i]) == 0) {
               return overrideValues[i];
            }
         }

         return name;
      }
   }

   public static void setStatePair(int low, int high, int slot) {
      switch(slot) {
      case 0:
         // An unchanged pair returns before anything is written. Slot values outside 0..2 skip the
         // cache and are always sent.
         if(low == fadeA && high == fadeB) {
            return;
         }

         fadeA = (short)low;
         fadeB = (short)high;
         break;
      case 1:
         if(low == fadeC && high == clipX) {
            return;
         }

         fadeC = (short)low;
         clipX = (short)high;
         break;
      case 2:
         if(low == scaleB && high == clipY) {
            return;
         }

         scaleB = (short)low;
         clipY = (short)high;
      }

      // Opcode 19 followed by low, high and slot as 16-bit fields.
      writeBits(19, 6);
      writeBits(low, 16);
      writeBits(high, 16);
      writeBits(slot, 16);
   }

   public static void sendPositionCommand(int id, int mode, int x, int y) {
      if(x >= -524288 && x <= 524287 && y >= -524288 && y <= 524287) {
         // Opcode 17 with a 15-bit id, 20-bit x and y and a 10-bit mode, with the same coordinate
         // range check as the other commands.
         writeBits(17, 6);
         writeBits(id, 15);
         writeBits(x, 20);
         writeBits(y, 20);
         writeBits(mode, 10);
      }
   }

   /**
    * Reads bytes up to a line feed or the end of the stream, dropping carriage returns so CRLF
    * lines work. Each byte becomes one char, so multibyte encodings are not decoded. At the end of
    * the stream, whatever was read is returned, and an empty string when nothing was.
    */
   public static String readLine(InputStream is) {
      try {
         StringBuffer buffer = new StringBuffer();

         while(true) {
            int c = is.read();
            if(c == 10 || c == -1) {
               return buffer.toString();
            }

            if(c != 13) {
               buffer.append((char)c);
            }
         }
      } catch (IOException e) {
         return null;
      }
   }

   /** Replaces every "$(key)" in the text with the translated value of key. */
   public static String expandPlaceholders(String text) {
      String result = "";
      int pos = 0;

      // "Score $(PTS)!" becomes "Score " + translate("PTS") + "!". An unclosed "$(" ends the scan
      // and the rest is copied as it stands. Translated values are not scanned again.
      while(true) {
         int startIdx = text.indexOf("$(", pos);
         if(startIdx == -1) {
            break;
         }

         int endIdx = text.indexOf(")", startIdx + 2);
         if(endIdx == -1) {
            break;
         }

         String key = text.substring(startIdx + 2, endIdx);
         result = result + text.substring(pos, startIdx) + translate(key);
         pos = endIdx + 1;
      }

      // pos stays 0 only when no placeholder was replaced, and then the original string is
      // returned.
      if(pos == 0) {
         return text;
      }

      return result + text.substring(pos);
   }

   public static void sendColorCommand(int alpha, int r, int g, int b) {
      // Opcode 35 followed by alpha, red, green and blue as 8-bit fields, 38 bits in all.
      writeBits(35, 6);
      writeBits(alpha, 8);
      writeBits(r, 8);
      writeBits(g, 8);
      writeBits(b, 8);
   }

   public static void reportError(String msg) {
      System.err.println("StopApp " + msg);
      // Only the first message is kept. Each later call still appends the loading-stage note, and
      // the OutOfMemoryError prefix is added at most once.
      if(GameEngine.errorMessage.length() == 0) {
         GameEngine.errorMessage = msg;
      }

      if(loadingStage != -1) {
         GameEngine.errorMessage = GameEngine.errorMessage + "\nloading stage: " + loadingStage;
      }

      if(loadFailed && GameEngine.errorMessage.indexOf("OutOfMemoryError") == -1) {
         GameEngine.errorMessage = "OutOfMemoryError\n" + GameEngine.errorMessage;
      }

      // Clearing the running flag is what ends the app after any reported error.
      Moorhuhn.running = false;
   }

}
