/*
 * Holds the shared static state of a scrolling tile level and its text, and the routines that read
 * it. getTileIndex turns map coordinates into tile indices, optionally remapping rows or columns
 * through byte tables, and drawTile2 uses them to repaint only cells whose cached tile changed.
 * Text flows from wrapTextLines into numbered slots through setTextSlot, and setLineMetrics
 * measures a slot's width, height and marker bits under the same control characters. The
 * write*Command methods pack drawing commands into fixed-width bit fields, and the reset and
 * release methods return the shared fields to their start values.
 */
package com.Lanberia.Moorhuhn;

import android.graphics.Bitmap;
import java.io.InputStream;
import unnamed.Font;
import unnamed.GameData;
import unnamed.MenuTable;
import unnamed.Renderer;
import unnamed.Sprite;

public abstract class CLevel {
  public static byte[] mapData;
  public static int indentWidth;
  public static int indentHeight;
  static String textCache;
  public static int pendingStage;
  public static int drawMode;
  public static int textBlockCount;
  public static int textBlockOffset;
  public static int textMode;
  public static byte[] tileAlphaData;
  public static short[] tileDataShort;
  public static boolean tilesAreBytes;
  public static int viewWidth;
  public static int mapCols;
  public static int mapStride;
  public static int tileWidth;
  public static int tileHeight;
  public static int rowStride;
  private static int lastOp;
  public static int scrollX;
  private static int lastTileY;
  public static byte[] altTileData;
  public static short[] altTileShorts;
  public static boolean altTilesAreBytes;
  public static boolean hasFlagTiles;
  public static Sprite[] fontTables;
  private static int frameCounter;
  public static boolean inTransition;
  public static int[] frameTimes;
  public static int cursorX;
  public static int cursorY;
  public static int currentFrameTime;
  public static int activeCount;
  protected static Font drawer;
  /**
   * Per-cell cache of the last tile word drawn, indexed by cellX + cellY * rowStride; drawTile2
   * skips a cell whose new tile matches it.
   */
  public static short[] tileCacheA;
  /**
   * Companion cache for each cell's flag-layer tile, compared together with tileCacheA only while
   * drawEnabled and hasFlagTiles are both set.
   */
  public static short[] altTileIndexMap;
  /**
   * Flat list of pairs, layer id then data offset, which getTileIndex reads in textMode 2 to give
   * a layer its own column table.
   */
  public static int[] textOffsets;
  public static int dirtyX;
  public static int dirtyY;
  public static int dirtyWidth;
  public static boolean textReady;
  public static String textHolder;
  public static int textSlotCount;
  /**
   * Start offset of each slot in textBuffer; the entry after a slot marks where its region ends,
   * so the last entry is only a bound.
   */
  public static int[] textOffsets2;
  public static char[] textBuffer;
  /**
   * Measured slot widths; -1 is what setTextSlot and clearSlotWidths store after the text changes.
   */
  public static short[] entryWidths;
  public static byte fontIndex;
  public static byte charShift;
  private static int cachedTileY;
  private static short[] clipTable;
  private static byte[] entryFlags;
  private static short fadeA;
  private static short fadeB;
  private static short fadeC;
  private static short clipX;
  private static short scaleB;
  private static short clipY;
  private static int loadedCount;
  private static byte rotateA;
  private static short rotateB;
  private static short rotateC;
  public static boolean hasSprites = false;
  public static int levelState = 0;
  public static Bitmap[] levelBitmaps = null;
  public static boolean[] imagesLoaded = null;
  public static boolean[] imagesPending = null;
  public static short colorR = 255;
  public static short colorG = 255;
  public static short colorB = 255;
  public static boolean drawEnabled = true;
  private static boolean busy = false;
  private static boolean dirty = false;
  protected static Bitmap backBuffer = null;
  public static byte lastSlot = -1;
  private static char[] charBuffer = null;
  public static int maxSlots = 5000;
  /**
   * The local* tables serve negative slot numbers while inTransition is set, indexed by the slot's
   * absolute value, so indices 1 to 499 are reachable.
   */
  public static char[][] localStrings = new char[500][];
  public static short[] localWidths = new short[500];
  public static short[] localHeights = new short[500];
  public static byte[] localFlags = new byte[500];

  /**
   * Recycles the back buffer before dropping it, then clears the tile caches and the dirty
   * rectangle; with tileCacheA null, drawTile2 paints nothing without a target until the cache is
   * allocated again.
   */
  public static void resetState() {
    lastOp = 0;
    lastTileY = 0;
    frameCounter = 0;
    cachedTileY = 0;
    if (backBuffer != null) {
      backBuffer.recycle();
      backBuffer = null;
    }

    backBuffer = null;
    drawer = null;
    tileCacheA = null;
    altTileIndexMap = null;
    textOffsets = null;
    dirtyX = 0;
    dirtyY = 0;
    dirtyWidth = 0;
  }

  /**
   * The menu loop runs over MenuTable.texts.length, so MenuTable.textWidths must be at least that
   * long, and entryWidths at least textSlotCount.
   */
  public static void clearSlotWidths() {
    int i = 0;
    for (int slot = 0; slot < textSlotCount; ++slot) {
      entryWidths[slot] = -1;
    }

    if (MenuTable.texts != null) {
      for (; i < MenuTable.texts.length; ++i) {
        MenuTable.textWidths[i] = -1;
      }
    }

  }

  /**
   * textSlotCount 0 makes clearSlotWidths skip the slot loop until slots are set up again.
   */
  public static void resetTextState() {
    textReady = false;
    textHolder = null;
    textSlotCount = 0;
    textOffsets2 = null;
    textBuffer = null;
    entryWidths = null;
    clipTable = null;
    entryFlags = null;
    fontIndex = 0;
    charShift = 0;
    lastSlot = -1;
  }

  /**
   * Must run before resetCursor, which writes frameTimes[0]; onAllocate is called only after the
   * array exists.
   */
  public static void allocateLines() {
    frameTimes = new int[maxSlots];
    onAllocate();
  }

  public static void onAllocate() {
  }

  public static void onRelease() {
  }

  /**
   * Throws a NullPointerException if allocateLines has not run or releaseBuffers has since cleared
   * frameTimes.
   */
  public static void resetCursor() {
    frameTimes[0] = 0;
    currentFrameTime = 0;
    cursorX = 0;
    cursorY = 0;
    scaleB = 100;
    fadeC = 100;
    fadeA = 100;
    clipY = 0;
    clipX = 0;
    fadeB = 0;
    loadedCount = -10;
    rotateA = -1;
    rotateB = -1;
    rotateC = 0;
  }

  /**
   * Undoes allocateLines and resetCursor: frameTimes is dropped and every field resetCursor set to
   * 100 or -1 goes to 0 instead.
   */
  public static void releaseBuffers() {
    frameTimes = null;
    cursorX = 0;
    cursorY = 0;
    currentFrameTime = 0;
    fadeA = 0;
    fadeB = 0;
    fadeC = 0;
    clipX = 0;
    scaleB = 0;
    clipY = 0;
    loadedCount = 0;
    rotateA = 0;
    rotateB = 0;
    rotateC = 0;
    activeCount = 0;
  }

  // Characters above '~' are looked up in the extended character table.
  public static char mapExtendedChar(char ch) {
    if (ch > '~') {
      if (charBuffer == null) {
        initCharTable();
      }

      // charBuffer has 129 entries, covering codes 127 to 255; ch 200 reads index 73, and a
      // character above 255 indexes past the table.
      ch = charBuffer[ch - 127];
    }

    return ch;
  }

  /**
   * Converts a map x into a view x. With Renderer.scale above 1 the scroll is scaled around
   * center, the scroll that puts the map's middle at the view's middle. Example: mapCols 20,
   * tileWidth 16 and viewWidth 240 give center 160 - 120 = 40; with scrollX 100 and scale 2048,
   * (60 * 2048) >> 10 = 120, so x 200 maps to 200 - 160 = 40 instead of 100.
   */
  private static int toLocalX(int x) {
    int localX;
    if (Renderer.scale > 1) {
      int width = viewWidth;
      int center = (mapCols * tileWidth >> 1) - (width >> 1);
      // the scale is fixed point with 1024 as 1.0
      localX = x - (center + ((scrollX - center) * Renderer.scale >> 10));
    } else {
      localX = x - scrollX;
    }

    return localX;
  }

  /**
   * Returns mapStride * row + column, where row or column may first be replaced by an unsigned
   * byte from a table at textBlockOffset; hasSprites chooses between MenuTable.readDataByte and
   * GameData.packData. With textBlockCount 0 no table is used, and layer -1 never matches a
   * per-layer table.
   */
  public static int getTileIndex(int x, int y, int layer) {
    // Mode 0 replaces the row with byte y of the table.
    if (textMode == 0) {
      if (textBlockCount > 0) {
        if (hasSprites) {
          y = MenuTable.readDataByte(textBlockOffset, y) & 255;
        } else {
          y = GameData.packData[textBlockOffset + y] & 255;
        }
      }
    } else if (textMode == 2) {
      // Mode 2 replaces the column, first trying a per-layer table from textOffsets and returning
      // at once when the layer matches.
      if (textBlockCount > 0) {
        int[] remap = textOffsets;
        if (layer != -1 && remap != null) {
          // pairs of layer id and data offset
          for (int k = 0; k < remap.length; k += 2) {
            if (layer == remap[k]) {
              int column;
              if (hasSprites) {
                // k now points at the offset half of the pair; the method returns right after, so
                // the loop stride is unaffected.
                k++;
                column = MenuTable.readDataByte(remap[k], x) & 255;
              } else {
                byte[] data = GameData.packData;
                k++;
                column = data[remap[k] + x] & 255;
              }
              return column + mapStride * y;
            }
          }
        }
        x = hasSprites ? MenuTable.readDataByte(textBlockOffset, x) & 255 : GameData.packData[textBlockOffset + x] & 255;
      }
    } else if (textMode == 1 && textBlockCount > 0) {
      if (hasSprites) {
        x -= MenuTable.readDataByte(textBlockOffset, y << 1);
        y = MenuTable.readDataByte(textBlockOffset, (y << 1) + 1) & 255;
      } else {
        int offset = textBlockOffset + (y << 1);
        x -= GameData.packData[offset];
        y = GameData.packData[offset + 1] & 255;
      }

      // Wraps the column once in each direction; with mapStride 40, x 5 and a shift of 10, x
      // becomes -5 and then 35.
      if (x < 0) {
        x += mapStride;
      }

      if (x > mapStride) {
        x -= mapStride;
      }
    }

    return mapStride * y + x;
  }

  // Breaks a text into lines of at most maxWidth. Control characters: '|' line break,
  // '~' optional break point that gets a hyphen, '\u00a4' skips the next character,
  // '\u00aa' selects the font given by the next digit, '\u00ac' sets the character shift.
  public static int wrapTextLines(int flags, int slot, int textId, int maxWidth) {
    int lineCount = 0;
    // The appended '|' is the last character, so the final line is always flushed when next
    // reaches length.
    String text = expandPlaceholders(getString(textId) + "|");
    String joined = "";
    int lineWidth = 0;
    int usedHeight = 0;
    int pos = 0;
    int breakPos = -1;
    int hyphenPos = -1;
    int length = text.length();
    int lineStart = 0;
    Sprite font = fontTables[fontIndex];
    charShift = 0;
    // savedShift keeps charShift as it was at the start of the current line, for measuring the
    // indent.
    byte savedShift = charShift;
    // pos is briefly reused: the switch leaves the last '~' position (hyphenPos) in it, except for
    // '~' itself where it stays the current index, so the check below adds a hyphen's width only
    // while the newest break candidate is that '~'.
    while (pos < length) {
      char ch = text.charAt(pos);
      int next;
      switch (0xffff & ch) {
        case 32:
          // A space records a break candidate, then falls through to add its width like any
          // printing character.
          breakPos = pos;
        default:
          lineWidth = font.charWidth(ch) + lineWidth;
          next = pos;
          pos = hyphenPos;
          break;
        case 124:
          if ((flags & 2) != 0) {
            breakPos = -1;
            next = pos;
            pos = hyphenPos;
            // 9999 forces the overflow branch, and breakPos -1 makes it cut right at the '|'.
            lineWidth = 9999;
            break;
          }
          lineWidth = font.charWidth(32) + lineWidth;
          next = pos;
          breakPos = pos;
          pos = hyphenPos;
          break;
        case 126:
          breakPos = pos;
          next = pos;
          break;
        case 164:
          pos++;
          next = pos;
          pos = hyphenPos;
          break;
        case 170:
          {
            next = pos + 1;
            int fontId = text.charAt(next) - 48;
            if (fontId >= 0 && fontId < fontTables.length) {
              font = fontTables[fontId];
              pos = hyphenPos;
              break;
            }
            pos = hyphenPos;
            break;
          }
        case 172:
          pos++;
          // Subtracting 52, the code of '4', makes '4' mean shift 0, '5' 1 and '3' -1.
          charShift = (byte) (text.charAt(pos) - 52);
          next = pos;
          pos = hyphenPos;
          break;
      }
      next++;
      int width;
      if (pos != -1 && pos == breakPos) {
        width = font.charWidth(45) + lineWidth;
      } else {
        width = lineWidth;
      }
      // While the lines already emitted total less than indentHeight, each line is measured with
      // indentWidth added.
      if (usedHeight < indentHeight) {
        width += indentWidth;
      }
      int nextBreak;
      // Still fits and text remains: keep the same lineStart and carry the break candidate over.
      if (width <= maxWidth && next < length) {
        hyphenPos = pos;
        nextBreak = breakPos;
        breakPos = lineStart;
      } else {
        // Overflow with a candidate cuts at the last space, '|' or '~'; otherwise the line is cut
        // where the scan stands, dropping a trailing '|'.
        if (width > maxWidth && breakPos != -1) {
          next = breakPos;
        } else {
          if (text.charAt(next - 1) == '|') {
            next--;
          }
          breakPos = next;
        }
        String indent = "";
        if (usedHeight < indentHeight) {
          byte currentShift = charShift;
          charShift = savedShift;
          int indentSize = 0;
          // The check on indentSize ends the loop if a space measures zero or less.
          while (indentSize < indentWidth) {
            indent = indent + " ";
            indentSize += font.charWidth(32);
            if (indentSize <= 0) {
              break;
            }
          }
          charShift = currentShift;
          savedShift = currentShift;
        }
        String line = indent + text.substring(lineStart, next);
        // With flags 0 or 1 a '|' inside the line becomes a space, so only the appended '|' ends
        // it.
        if (flags < 2) {
          line = line.replace('|', ' ');
        }
        StringBuffer buffer = new StringBuffer(line);
        for (int k = 0; k < buffer.length(); k++) {
          if (buffer.charAt(k) == '~') {
            buffer.deleteCharAt(k);
            k--;
          }
        }
        // A cut at the remembered '~' gets a hyphen after the '~' characters are removed.
        if (breakPos == pos) {
          buffer.append('-');
        }
        buffer.append('|');
        if ((flags & 1) != 0) {
          joined = joined + buffer.toString();
        } else {
          setTextSlot(slot, buffer.toString());
          slot++;
        }
        // A break on a space or '|' skips that character, so the next line does not start with it.
        char last = text.charAt(breakPos);
        if (last == ' ' || last == '|') {
          breakPos++;
        }
        nextBreak = -1;
        lineWidth = 0;
        lineCount++;
        // Adding the current font's line height is what ends the indent once it passes
        // indentHeight.
        usedHeight = font.lineHeight() + usedHeight;
        hyphenPos = -1;
        next = breakPos;
      }
      pos = next;
      lineStart = breakPos;
      breakPos = nextBreak;
    }

    if ((flags & 1) != 0) {
      // The joined text loses its final '|'; setTextSlot adds one again.
      setTextSlot(slot, joined.endsWith("|") ? joined.substring(0, joined.length() - 1) : joined);
    }

    indentWidth = 0;
    indentHeight = 0;
    return lineCount;
  }

  public static int readShort(InputStream stream) {
    // Narrows to a signed 16-bit value, so 65535 becomes -1 and 32768 becomes -32768.
    return (short) readInt2(stream);
  }

  public static int readTextAt(String name, int index) {
    // The cache is cleared before the request and finishLoading runs after it, and the request's
    // result is returned.
    clearLevelCache(true);
    int result = requestData(name, index);
    finishLoading();
    return result;
  }

  /**
   * Entry i stands for code i + 127: listed codes get another character code, often as i plus a
   * shared offset for a run of codes, and every other code maps to itself.
   */
  private static void initCharTable() {
    charBuffer = new char[129];

    for (int i = 0; i < 129; ++i) {
      char ch;
      switch (i + 127) {
        case 127:
          ch = 8364;
          break;
        case 128:
        case 129:
        case 130:
        case 131:
          ch = (char) (i + 260);
          break;
        case 132:
        case 133:
        case 134:
          ch = (char) (i + 264);
          break;
        case 135:
        case 136:
        case 137:
        case 138:
        case 139:
        case 140:
          ch = (char) (i + 271);
          break;
        case 141:
        case 142:
          ch = (char) (i + 273);
          break;
        case 143:
          ch = 305;
          break;
        case 144:
        case 145:
        case 146:
        case 147:
          ch = (char) (i + 305);
          break;
        case 148:
        case 149:
          ch = (char) (i + 307);
          break;
        case 150:
        case 151:
          ch = (char) (i + 318);
          break;
        case 152:
        case 153:
        case 154:
        case 155:
          ch = (char) (i + 320);
          break;
        case 156:
        case 157:
          ch = (char) (i + 322);
          break;
        case 158:
        case 159:
          ch = (char) (i + 338);
          break;
        case 162:
        case 163:
          ch = (char) (i + 318);
          break;
        case 165:
          ch = 356;
          break;
        case 167:
          ch = 377;
          break;
        case 171:
          ch = 380;
          break;
        case 174:
          ch = 379;
          break;
        case 175:
          ch = 378;
          break;
        case 178:
        case 179:
          ch = (char) (i + 316);
          break;
        case 181:
        case 182:
          ch = (char) (i + 328);
          break;
        case 184:
          ch = 376;
          break;
        case 189:
          ch = 164;
          break;
        case 190:
          ch = 163;
          break;
        case 208:
          ch = 338;
          break;
        case 240:
          ch = 339;
          break;
        default:
          ch = (char) (i + 127);
          break;
      }

      charBuffer[i] = ch;
    }

  }

  // Measures a text slot; flags starts as the font index and gets marker bits added.
  private static void setLineMetrics(int slot, int flags) {
    // Nothing is measured without fonts; an out-of-range font index falls back to 0, which then
    // stays in the low bits of the stored flags.
    if (fontTables != null) {
      if (flags < 0 || flags >= fontTables.length) {
        flags = 0;
      }

      Sprite font = fontTables[flags];
      int lines = 1;
      int width = 0;
      int lineHeight = font.lineHeight();
      int length = getTextLength(slot);
      charShift = 0;
      int maxWidth = 0;
      int index = 0;
      while (index < length) {
        // A negative slot reads localStrings while inTransition is set, else MenuTable.texts, at
        // index -slot; other slots read textBuffer from textOffsets2[slot].
        int ch = (slot < 0 ? inTransition ? localStrings[-slot][index] : MenuTable.texts[-slot][index] : textBuffer[textOffsets2[slot] + index]) & 0xffff;
        int newWidth;
        switch (ch) {
          case 94:
            // '^' reserves the width of three '0' glyphs and sets bit 64.
            newWidth = font.charWidth(48) * 3 + width;
            flags |= 64;
            break;
          case 124:
            // A break keeps the widest line so far in maxWidth and restarts at 0; for "ab|cde"
            // with 5-wide glyphs, maxWidth becomes 10 and the final width 15.
            lines++;
            if (maxWidth >= width) {
              width = maxWidth;
            }
            newWidth = 0;
            maxWidth = width;
            break;
          case 164:
            index++;
            // A marker followed directly by '|' is ignored and the '|' is consumed with it, so no
            // line is counted there.
            if ((slot < 0 ? inTransition ? localStrings[-slot][index] : MenuTable.texts[-slot][index] : textBuffer[textOffsets2[slot] + index]) == '|') {
              newWidth = width;
              break;
            }
            lineHeight = (slot < 0 ? inTransition ? localStrings[-slot][index] : MenuTable.texts[-slot][index] : textBuffer[textOffsets2[slot] + index]) + font.lineHeight() - 52;
            newWidth = width;
            flags |= 32;
            break;
          case 170:
            {
              index++;
              if ((slot < 0 ? inTransition ? localStrings[-slot][index] : MenuTable.texts[-slot][index] : textBuffer[textOffsets2[slot] + index]) == '|') {
                newWidth = width;
                break;
              }
              int fontId;
              if (slot < 0) {
                if (inTransition) {
                  fontId = localStrings[-slot][index];
                } else {
                  fontId = MenuTable.texts[-slot][index];
                }
              } else {
                fontId = textBuffer[textOffsets2[slot] + index];
              }
              fontId -= 48;
              if (fontId >= 0 && fontId < fontTables.length) {
                font = fontTables[fontId];
              } else {
                font = fontTables[0];
              }
              // A font switch also resets the line height to the new font's.
              lineHeight = font.lineHeight();
              flags |= 32;
              newWidth = width;
              break;
            }
          case 172:
            {
              index++;
              if ((slot < 0 ? inTransition ? localStrings[-slot][index] : MenuTable.texts[-slot][index] : textBuffer[textOffsets2[slot] + index]) == '|') {
                newWidth = width;
                break;
              }
              int shift;
              if (slot < 0) {
                if (inTransition) {
                  shift = localStrings[-slot][index];
                } else {
                  shift = MenuTable.texts[-slot][index];
                }
              } else {
                shift = textBuffer[textOffsets2[slot] + index];
              }
              shift -= 52;
              charShift = (byte) shift;
              newWidth = width;
              flags |= 32;
              break;
            }
          default:
            newWidth = width + font.charWidth(ch);
            break;
        }
        index++;
        width = newWidth;
      }

      // The widest line minus the font's spacing 0 becomes the width, 15 minus that spacing in the
      // example above.
      int totalWidth = (maxWidth < width ? (int) (short) width : maxWidth) - font.getSpacing(0);
      if (slot < 0) {
        if (inTransition) {
          localWidths[-slot] = (short) totalWidth;
        } else {
          MenuTable.textWidths[-slot] = (short) totalWidth;
        }
      } else {
        entryWidths[slot] = (short) totalWidth;
      }

      if (slot < 0) {
        if (inTransition) {
          // Height is the last line height in effect times the line count, so a height change
          // anywhere applies to every line.
          localHeights[-slot] = (short) (lineHeight * lines);
        } else {
          MenuTable.textHeights[-slot] = (short) (lineHeight * lines);
        }
      } else {
        clipTable[slot] = (short) (lineHeight * lines);
      }

      if (lines == 1) {
        // Bit 128 marks single-line text; once cast to byte it makes the stored flag negative.
        flags |= 128;
      }

      if (slot < 0) {
        if (inTransition) {
          localFlags[-slot] = (byte) flags;
        } else {
          MenuTable.textFlags[-slot] = (byte) flags;
        }
      } else {
        entryFlags[slot] = (byte) flags;
      }

    }
  }

  /**
   * Writes command 30 only when x and y fit a signed 20-bit field, -2^19 to 2^19 - 1, and
   * otherwise writes nothing. Fields: id 15 bits, x and y 20, width, height and size 11 each, then
   * colorR, colorG and colorB in 8 bits each, 118 bits in all.
   */
  public static void writeRectCommand(int id, int x, int y, int width, int height, int size) {
    if (x >= -524288 && x <= 524287 && y >= -524288 && y <= 524287) {
      writeBits(30, 6);
      writeBits(id, 15);
      writeBits(x, 20);
      writeBits(y, 20);
      writeBits(width, 11);
      writeBits(height, 11);
      writeBits(size, 11);
      writeBits(colorR, 8);
      writeBits(colorG, 8);
      writeBits(colorB, 8);
    }
  }

  /**
   * type is the 6-bit opcode; only types 8 and 9 carry the three colour fields, so the command is
   * 126 bits, or 150 with colour.
   */
  public static void writeSpriteCommand(int id, int type, int x, int y, int width, int height, int value, int extra) {
    if (x >= -524288 && x <= 524287 && y >= -524288 && y <= 524287) {
      writeBits(type, 6);
      writeBits(id, 15);
      writeBits(x, 20);
      writeBits(y, 20);
      writeBits(width, 11);
      writeBits(height, 11);
      writeBits(value, 31);
      writeBits(extra, 12);
      if (type == 8 || type == 9) {
        writeBits(colorR, 8);
        writeBits(colorG, 8);
        writeBits(colorB, 8);
      }

    }
  }

  public static void writeClockCommand(int id, int radius, int x, int y, int angle, int dx, int dy, int start, int end) {
    // dx and dy must lie within -1000 to 1000 before going into 12-bit fields.
    if (x >= -524288 && x <= 524287 && y >= -524288 && y <= 524287 && dx >= -1000 && dx <= 1000 && dy >= -1000
        && dy <= 1000) {
      // Java's % keeps the sign, so -450 % 3600 is -450 and the next line adds 3600 to give 3150,
      // which fits the 12-bit field.
      int wrapped = angle % 3600;
      int normalized = wrapped < 0 ? wrapped + 3600 : wrapped;
      writeBits(27, 6);
      writeBits(id, 15);
      writeBits(x, 20);
      writeBits(y, 20);
      writeBits(radius, 10);
      writeBits(normalized, 12);
      writeBits(dx, 12);
      writeBits(dy, 12);
      writeBits(start, 20);
      writeBits(end, 20);
    }
  }

  /**
   * Draws one cell only when drawMode is 0. With a target, the image is drawn straight at the cell
   * arguments with layer -1, skipping image 0; without one, the cell is repainted only if
   * tileCacheA exists and the cached words differ, flag layer 1 first and main layer 0 over it. A
   * negative cellY uses cache row 0.
   */
  private static void drawTile2(int mapX, int mapY, int cellX, int cellY, int layer, Font target) {
    int altTile = -1;
    if (drawMode == 0) {
      int tileIndex = getTileIndex(mapX, mapY, layer);
      int cacheIndex = cellX + (cellY < 0 ? 0 : cellY) * rowStride;
      if (tileIndex >= 0 && cacheIndex >= 0) {
        int tile;
        int flip;
        int image;
        // the top bits hold the flip, the rest the image number
        if (tilesAreBytes) {
          if (tileIndex >= tileAlphaData.length) {
            return;
          }

          tile = tileAlphaData[tileIndex] & 255;
          flip = tile >>> 6;
          image = tile & 63;
        } else {
          if (tileIndex >= tileDataShort.length) {
            return;
          }

          tile = tileDataShort[tileIndex] & '\uffff';
          flip = tile >>> 14;
          image = tile & 16383;
        }

        if (target != null) {
          if (image != 0) {
            drawTile(cellX, cellY, image, flip, -1, target);
          }
        } else {
          int altFlip;
          int altImage;
          if (drawEnabled && hasFlagTiles) {
            if (altTilesAreBytes) {
              // A missing or too-short flag layer aborts the whole cell, so the main layer is not
              // drawn either.
              if (altTileData == null || tileIndex < 0 || tileIndex >= altTileData.length) {
                return;
              }

              altTile = altTileData[tileIndex] & 255;
              altFlip = altTile >>> 6;
              altImage = altTile & 63;
            } else {
              if (altTileShorts == null || tileIndex < 0 || tileIndex >= altTileShorts.length) {
                return;
              }

              altTile = altTileShorts[tileIndex] & '\uffff';
              altFlip = altTile >>> 14;
              altImage = altTile & 16383;
            }
          } else {
            altImage = -1;
            altFlip = -1;
          }

          if (tileCacheA != null) {
            if (drawEnabled && hasFlagTiles) {
              // Caches are updated before drawing, so a cell is not drawn again until its tile
              // word or flag tile changes.
              if (tileCacheA[cacheIndex] == tile && altTileIndexMap[cacheIndex] == altTile) {
                return;
              }

              altTileIndexMap[cacheIndex] = (short) altTile;
            } else if (tileCacheA[cacheIndex] == tile) {
              return;
            }

            tileCacheA[cacheIndex] = (short) tile;
            // Cache indices are cells but drawing uses pixels: cell (3, 2) with 16 by 16 tiles
            // lands at (48, 32).
            int pixelX = cellX * tileWidth;
            int pixelY = cellY * tileHeight;
            if (drawEnabled && hasFlagTiles) {
              // The flag layer is drawn even for image 0, while an empty main image is skipped and
              // leaves the flag layer visible.
              drawTile(pixelX, pixelY, altImage, altFlip, 1, target);
              if (image != 0) {
                drawTile(pixelX, pixelY, image, flip, 0, target);
              }
            } else {
              drawTile(pixelX, pixelY, image, flip, 0, target);
            }
          }
        }
      }
    }

  }

  /**
   * A negative slot goes to MenuTable.setText at -slot with one trailing '|' ensured, so an empty
   * text becomes "|"; other slots are written in place into their fixed region of textBuffer.
   */
  public static void setTextSlot(int slot, String text) {
    if (slot < 0) {
      int length = text.length();
      if (length != 0) {
        length--;
        if (text.charAt(length) == '|') {
          MenuTable.setText(-slot, text);
          return;
        }
      }

      MenuTable.setText(-slot, text + "|");
    } else {
      int offset = textOffsets2[slot];
      // The last textOffsets2 entry only marks an end, so the highest valid slot is
      // textOffsets2.length - 2; any other slot is reported.
      if (slot + 1 < textOffsets2.length && slot >= 0) {
        int capacity = getStringLength(slot);
        // Longer text is cut to capacity - 1 characters to leave room for the '|'; with capacity
        // 10, a 12-character text keeps its first 9. Capacity 1 or less leaves the old text
        // untouched.
        if (capacity < text.length()) {
          if (capacity <= 1) {
            return;
          }

          capacity--;
          text = text.substring(0, capacity);
        }

        int length = text.length();
        int i = 0;
        while (i < text.length()) {
          textBuffer[offset] = text.charAt(i);
          i++;
          offset++;
        }

        if (length == 0 || text.charAt(length - 1) != '|') {
          textBuffer[offset] = '|';
          offset++;
        }

        // A '\0' ends a shorter text inside its region; a text that fills the region exactly needs
        // none.
        if (offset != textOffsets2[slot + 1]) {
          textBuffer[offset] = '\0';
        }

        // -1 clears the stored width, the same value clearSlotWidths stores.
        entryWidths[slot] = -1;
      } else {
        reportError("String number is invalid.\n" + slot);
      }
    }

  }
}
