/*
 * Static game state and helpers shared across the app: loading a contact list into sorted
 * key/value arrays, loading a text resource into one character buffer with an offset table,
 * measuring and truncating strings, scrolling the camera, and packing tagged bit fields into an
 * int buffer. Contact rows go into pendingKeys and pendingValues, are sorted by
 * sortPendingEntries, and are then read back as groups of equal keys through sortedIndex. Text
 * entries are addressed by index: non-negative indices read textBuffer through textOffsets2, while
 * negative indices read MenuTable or, while inTransition is set, the local tables. writeBits and
 * readBits share the cursor fields, so a stream must be read back in the same order and widths it
 * was written.
 */
package com.Lanberia.Moorhuhn;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Contacts;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import unnamed.RecordStore;
import unnamed.Renderer;
import unnamed.SoundBank;
import unnamed.GameEngine;
import unnamed.MenuTable;
import unnamed.Sprite;
import unnamed.BitmapCanvas;
import unnamed.Font;
import unnamed.GameData;

/**
 * Every member is static, so the fields act as global state shared by these methods and by the
 * other classes that touch them directly.
 */
public abstract class CLevel {
   public static boolean levelReady2;
   public static boolean forceRedraw;
   public static int pendingStage;
   public static int drawMode;
   public static Renderer levelSound;
   public static boolean tilesDirty;
   public static int scrollMode;
   public static boolean levelLoaded;
   public static boolean pendingMusicFlag;
   public static boolean levelReady;
   public static boolean isPaused;
   public static int levelState;
   public static int clipWidth;
   public static int clipHeight;
   public static short clipShift;
   /**
    * Keys of the loaded list; they are read in sorted order through sortedIndex, so entries with
    * equal keys sit next to each other.
    */
   static String[] keys;
   static String[] sortedValues;
   public static int scrollX;
   public static int scrollOffset;
   public static int smoothX;
   public static int smoothY;
   public static int targetX;
   public static int targetY;
   public static int centerXFixed;
   public static int centerYFixed;
   private static int lastTileY;
   static int[] sortedIndex;
   /**
    * Number of keys that the group searches walk; it bounds every loop over sortedIndex.
    */
   static int keyCount;
   static int entryCount;
   static int entryLimit;
   public static boolean flagEE;
   public static boolean flagEF;
   public static Sprite[] fontTables;
   private static int frameCounter;
   public static boolean inTransition;
   /**
    * Word buffer for the bit stream: cursorX is the word index, cursorY the bit offset inside the
    * current word, and currentFrameTime holds the word being filled or read.
    */
   public static int[] frameTimes;
   public static int cursorX;
   public static int cursorY;
   public static int currentFrameTime;
   public static short[] tileCacheA;
   public static short[] altTileIndexMap;
   public static boolean textReady;
   public static String textHolder;
   public static int cachedTileCount;
   /**
    * cachedTileCount + 1 offsets into textBuffer; entry i spans from textOffsets2[i] up to
    * textOffsets2[i + 1], so the last offset is the total length.
    */
   public static int[] textOffsets2;
   public static char[] textBuffer;
   /**
    * Cached pixel width per text entry; -1 marks a width that must be measured again before use.
    */
   public static short[] entryWidths;
   public static byte fontIndex;
   public static byte charShift;
   private static short[] clipTable;
   private static byte[] entryFlags;
   private static char[] charBuffer = null;
   /**
    * fadeA to clipY hold the last values written by setThresholds, so an unchanged pair writes
    * nothing.
    */
   private static short fadeA;
   private static short fadeB;
   private static short fadeC;
   private static short clipX;
   private static short scaleB;
   private static short clipY;
   private static int loadedCount;
   /**
    * Last tile index written by writeIndex; a repeated index is not written again.
    */
   private static byte rotateA;
   private static short rotateB;
   private static short rotateC;
   public static String projectName = "";
   public static int levelId = 0;
   public static int currentIndex = -1;
   public static int lastLevelIndex = -1;
   public static boolean saveFlagB = false;
   public static int saveValue = -1;
   public static boolean flagAF = false;
   public static long elapsedTicks = 0L;
   static int tileCounter = 0;
   static int savedAuxValue = -1;
   public static Bitmap[] images = null;
   public static boolean skipSave = false;
   public static boolean ready = true;
   public static boolean followCamera = false;
   /**
    * Parallel vectors: element i of pendingKeys belongs to element i of pendingValues until
    * sortPendingEntries consumes them.
    */
   static Vector pendingKeys = new Vector();
   static Vector pendingValues = new Vector();
   public static int baseRow = 0;
   public static boolean flagEY = false;
   private static boolean flagB = false;
   private static boolean flagC = false;
   protected static Bitmap backBuffer = null;
   /**
    * Text slots for negative indices used while inTransition is true; slot n serves index -n, so
    * 499 is the highest index usable.
    */
   public static char[][] localTexts = new char[500][];
   public static short[] localWidths = new short[500];
   public static short[] localHeights = new short[500];
   public static byte[] localFlags = new byte[500];

   /**
    * Runs one query, gathers name and data pairs, sorts them and returns entryLimit. The busy
    * flags are raised before the query and lowered after sorting, so other code sees a load in
    * progress for the whole time. Load progress goes through setLoadStage from 0 to 100.
    */
   public static int loadContacts(int project, int type) {
      Cursor pim = null;
      keyCount = 0;
      entryCount = 0;
      entryLimit = 0;
      String[] columns = new String[]{"_id", "name", "number"};
      String[] methodColumns = new String[]{"person", "name", "data"};
      flagEF = true;
      flagEE = false;
      flagAF = true;
      skipSave = true;
      applyPendingLevel();
      GameData.loading = true;
      setLoadStage(0);

      try {
         int count = 0;
         Uri methodUri = Contacts.ContactMethods.CONTENT_URI;
         if (type == 115) {
            pim = Moorhuhn.instance.managedQuery(Contacts.People.CONTENT_URI, columns, (String)null, (String[])null, "name");
         } else {
            pim = Moorhuhn.instance.managedQuery(methodUri, methodColumns, (String)null, (String[])null, "person ASC");
         }

         // An empty result adds nothing, but sorting and the flag reset below still run.
         if(pim.moveToFirst()) {
            do {
               ++count;
               // Progress is reported on every tenth row, but row 100 is excluded, so stage 100 is
               // only set after sorting.
               if(count%10 == 0 && count != 0 && count != 100) {
                  setLoadStage(count);
               }

               String name;
               String data;
               if(type == 115) {
                  // type 115 reads the phone numbers of each person
                  long contactId = pim.getLong(pim.getColumnIndex("_id"));
                  Uri nameCursor = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, contactId);
                  Uri phoneCursor = Uri.withAppendedPath(nameCursor, "phones");
                  // A second query is run for each person, over that person's phones path with the
                  // same columns; rows with a null name or number are skipped.
                  Cursor phones = Moorhuhn.instance.managedQuery(phoneCursor, columns, (String)null, (String[])null, "name ASC");
                  if(phones.moveToFirst()) {
                     do {
                        name = phones.getString(1);
                        data = phones.getString(2);
                        if(name != null && data != null) {
                           pendingKeys.addElement(name);
                           pendingValues.addElement(data);
                        }
                     } while(phones.moveToNext());
                  }
               } else {
                  name = pim.getString(1);
                  data = pim.getString(2);
                  if(name != null && data != null) {
                     pendingKeys.addElement(name);
                     pendingValues.addElement(data);
                  }
               }
            } while(pim.moveToNext());
         }
      } catch (Exception e) {
      } finally {
         // Only the outer cursor is closed here.
         if(pim != null) {
            pim.close();
         }

      }

      // The result returned is entryLimit as it stands after sortPendingEntries and onAllocate
      // have run, since it was zeroed at the start.
      sortPendingEntries();
      setLoadStage(100);
      levelSound = null;
      levelReady = false;
      levelLoaded = false;
      skipSave = false;
      isPaused = false;
      flagAF = false;
      GameEngine.setLoading(false);
      flagEE = false;
      flagEF = false;
      onAllocate();
      return entryLimit;
   }

   public static void savePimList(int project) {
      // Clears the stored list for this project and drops the sorted arrays; keyCount is not
      // changed here.
      SoundBank.clear("pimlist" + project, true);
      keys = null;
      sortedValues = null;
      sortedIndex = null;
   }

   public static void openUrl(String url) {
      if(Moorhuhn.assetCache != null) {
         Moorhuhn.assetCache.release();
         Moorhuhn.assetCache = null;
      }

      // -1 means no pending value; any other value sets Moorhuhn.active, with 0 giving false, and
      // the pending value is then cleared.
      if(GameEngine.pendingActive != -1) {
         Moorhuhn.active = GameEngine.pendingActive != 0;
      }

      GameEngine.pendingActive = -1;
      System.currentTimeMillis();
      Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
      intent.setFlags(268435456);
      GameEngine.activity.startActivity(intent);
   }

   /**
    * Returns the sorted position where the index-th group of equal keys starts, or -1 when there
    * are not that many groups. For sorted keys A, A, B, C, index 0 gives 0, index 1 gives 2, index
    * 2 gives 3 and index 3 gives -1.
    */
   public static int findGroupStart(int index) {
      int counter = 0;

      for(int i = 0; i < keyCount; ++i) {
         // The group counter rises each time a key differs from the one before it in sorted order.
         if(i != 0 && keys[sortedIndex[i]].compareTo(keys[sortedIndex[i - 1]]) != 0) {
            ++counter;
         }

         if(counter == index) {
            return i;
         }
      }

      return -1;
   }

   public static boolean vibrate(int project, int duration) {
      // Durations are raised to at least 100 ms; nothing vibrates unless content is ready and the
      // app is visible, and the return value reports whether a vibration was started.
      if(duration < 100) {
         duration = 100;
      }

      if(!Moorhuhn.contentReady) {
         return false;
      } else if(!Moorhuhn.visible) {
         return false;
      } else {
         Vibrator vibra = (Vibrator)Moorhuhn.instance.getSystemService("vibrator");
         vibra.vibrate((long)duration);
         return true;
      }
   }

   /**
    * Reloads only when the path differs from the one last loaded, so repeated calls with the same
    * path cost nothing. An empty or null path falls back to text.txt, and any extension is
    * replaced by .txt, so level.dat reads level.txt and intro reads intro.txt.
    */
   public static boolean loadText(String path) {
      if(path == null || path.length() == 0) {
         path = "text.txt";
      }

      if(textHolder == null) {
         textHolder = "";
      }

      if(path.compareTo(textHolder) != 0) {
         textReady = false;
         entryWidths = null;
         clipTable = null;
         textBuffer = null;
         textOffsets2 = null;
         fontIndex = 0;
         textHolder = path;
         boolean partialLoad = false;
         // A load started here owns the skipSave flag and the progress range 0 to 50; inside a
         // load already in progress it reports 40 to 59 instead.
         if(!skipSave) {
            partialLoad = true;
            skipSave = true;
            setLoadStage(0);
         }

         int lastDot = textHolder.lastIndexOf(46);
         String fn;
         if(lastDot != -1) {
            fn = textHolder.substring(0, lastDot) + ".txt";
         } else {
            fn = textHolder + ".txt";
         }

         InputStream stream = openResource("/" + fn);

         try {
            // Layout: a 32-bit total length, a 32-bit entry count, then count + 1 offsets, then
            // the characters.
            int length = readInt32LE(stream);
            cachedTileCount = readInt32LE(stream);
            textOffsets2 = new int[cachedTileCount + 1];
            entryWidths = new short[cachedTileCount];
            clipTable = new short[cachedTileCount];
            entryFlags = new byte[cachedTileCount];
            int total = 0;
            int stride;
            int i;
            int d;
            // offsets are stored as 32-bit values only when the text is too long for 16 bits
            if(length > '\uffff') {
               for(stride = 0; stride <= cachedTileCount; ++stride) {
                  d = readInt32LE(stream);
                  textOffsets2[stride] = d;
               }
            } else {
               for(stride = 0; stride <= cachedTileCount; ++stride) {
                  i = readInt2(stream);
                  textOffsets2[stride] = i;
               }
            }

            total = textOffsets2[cachedTileCount];
            // Two spare characters follow the text, so a read just past the last entry stays
            // inside the array.
            textBuffer = new char[total + 2];
            // About five progress updates per load: with total 1000 the stride is 201, so a
            // partial load reports 0, 10, 20, 30 and 40.
            stride = total / 5 + 1;

            for(i = 0; i < total; ++i) {
               char c;
               // flagEY selects two-byte characters; otherwise each byte is widened through
               // mapExtendedChar.
               if(flagEY) {
                  c = (char)readInt2(stream);
               } else {
                  c = (char)stream.read();
                  c = mapExtendedChar(c);
               }

               textBuffer[i] = c;
               if(i % stride == 0) {
                  if(partialLoad) {
                     setLoadStage(i * 50 / total);
                  } else {
                     setLoadStage(i * 20 / total + 40);
                  }
               }
            }

            stream.close();
         } catch (Exception e) {
            // After a failure the error is reported, but the arrays keep what was read and
            // textReady is still set below.
            reportError("Failed creating text " + fn);
         }

         charShift = 0;
         int stride = cachedTileCount / 5 + 1;
         // Cached widths are cleared because they were measured for the old text.
         clearSlotWidths();
         if(partialLoad) {
            skipSave = false;
            levelLoaded = false;
            levelReady = false;
            pendingMusicFlag = false;
         }

         textReady = true;
      }

      return true;
   }

   /**
    * Size of the index-th group of equal keys, or -1 if there is no such group. With sorted keys
    * A, A, B, countGroup(0) is 2, countGroup(1) is 1 and countGroup(2) is -1.
    */
   public static int countGroup(int index) {
      int group = findGroupStart(index);
      if(group == -1) {
         return -1;
      } else {
         int counter = 0;

         // The run starts at the group's first key and stops at the first key that differs from
         // the one before it, or at keyCount.
         for(int i = group; i < keyCount && (i == group || keys[sortedIndex[i]].compareTo(keys[sortedIndex[i - 1]]) == 0); ++i) {
            ++counter;
         }

         return counter == 0?-1:counter;
      }
   }

   /**
    * Characters below 256 are copied unchanged. Wider ones are mapped to the Cyrillic range and
    * then looked up in charReplacementTable, whose matching entry in charSequenceTable supplies
    * the output bytes. A wide character matched by neither is dropped.
    */
   public static String convertCyrillic(String s) {
      int l = s.length();
      StringBuffer buf = new StringBuffer(l);

      for(int c = 0; c < l; ++c) {
         char b = s.charAt(c);
         if(b >= 256) {
            // Cyrillic letters map onto the single-byte range starting at 0xC0
            if(b >= 1040 && b < 1104) {
               // 1040 maps to 192 and 1103 to 255.
               buf.append((char) (b - 1040 + 192 & 0xff));
            }

            // The table is searched even after a Cyrillic mapping, so a character present in both
            // gets both outputs.
            for(int entry = 0; entry < charReplacementTable.length; ++entry) {
               if(b == charReplacementTable[entry]) {
                  for(int i = 0; i < charSequenceTable[entry].length; ++i) {
                     buf.append((char)charSequenceTable[entry][i]);
                  }
                  break;
               }
            }
         } else {
            buf.append(b);
         }
      }

      return buf.toString();
   }

   /**
    * Stores the target in fixed point (x = 10 gives 1280) and clamps it. Only scroll modes 1 and 5
    * move the view here, and those modes jump straight to the target rather than easing toward it.
    */
   public static void updateScroll(int x, int y) {
      // positions are kept in fixed point with 7 fractional bits
      targetX = x << 7;
      // The shift applies to baseRow + y, so the target row is offset by baseRow.
      targetY = baseRow + y << 7;
      clampTarget();
      if(scrollMode == 1 || scrollMode == 5) {
         // A move larger than one clip width or height, or a pending tile refresh, forces a full
         // repositioning instead of an incremental scroll.
         if(Math.abs(smoothX - targetX) > clipWidth << 7 || Math.abs(smoothY - targetY) > clipHeight << 7 || tilesDirty) {
            levelReady2 = true;
         }

         if(levelReady2) {
            // The view origin is the target minus the fixed-point center, converted back to whole
            // pixels.
            scrollX = targetX - centerXFixed >> 7;
            scrollOffset = targetY - centerYFixed >> 7;
            forceRedraw = true;
            tilesDirty = true;
            levelReady2 = false;
         }

         smoothX = targetX;
         smoothY = targetY;
      }

      followCamera = true;
   }

   /**
    * Width assumes every digit is as wide as '0'. For n = 305 the three digits give 3 times the
    * width of '0' less one spacing. An invalid font index falls back to font 0.
    */
   public static int measureNumber(int n, int fontIndex) {
      if(fontIndex < 0 || fontIndex >= fontTables.length || fontTables[fontIndex] == null) {
         fontIndex = 0;
      }

      Sprite font = fontTables[fontIndex];
      charShift = 0;
      int num = n;
      int numlen;
      for(numlen = 1; num > 9; ++numlen) {
         num /= 10;
      }

      int w = numlen * font.charWidth('0') - font.charSpacing(0);
      int h = font.getHeight();
      if(n < 0) {
         w += font.charWidth('-');
      }

      // height in the upper 16 bits, width in the lower 16 bits
      return h << 16 | w & '\uffff';
   }

   /**
    * Returns line number index, counted from 0, of the ini resource, or an empty string when the
    * resource is missing, the line does not exist, or reading fails.
    */
   public static String readIniLine(int index) {
      try {
         InputStream io = Moorhuhn.instance.openResourceStream("/ini");
         if(io != null) {
            int i = 0;

            while(true) {
               String s;
               if((s = readLine(io)) == null) {
                  io.close();
                  break;
               }

               if(i == index) {
                  io.close();
                  return s;
               }

               ++i;
            }
         }
      } catch (Exception e) {
      }

      return "";
   }

   /**
    * Reverses the byte mapping: each character of 128 or more is matched by its low byte against
    * the first byte of each entry in charSequenceTable and replaced by the matching entry of
    * charReplacementTable. Characters that find no match keep only their low byte. The output has
    * the same length as the input.
    */
   public static String toAscii(String s) {
      char[] inp = s.toCharArray();
      char[] result = new char[inp.length];

      for(int i = 0; i < inp.length; ++i) {
         if(inp[i] >= 128) {
            boolean found = false;

            for(int c = 0; c < charSequenceTable.length; ++c) {
               if((byte)inp[i] == (byte)charSequenceTable[c][0]) {
                  found = true;
                  result[i] = (char)charReplacementTable[c];
                  if(charSequenceTable[c].length > 1) {
                     ++c;
                  }
                  break;
               }
            }

            if(!found) {
               result[i] = (char)(inp[i] & 255);
            }
         } else {
            result[i] = inp[i];
         }
      }

      return new String(result);
   }

   /**
    * Returns 0 when entry index fits within limit pixels in the current font, and also when a '|'
    * is reached before the limit. Otherwise it stores the characters before the overflowing one as
    * the entry's text through setTextSlot and returns 1.
    */
   public static int fitsWidth(int index, int limit) {
      if(getAdvance(index) <= limit) {
         return 0;
      } else {
         String str = getString(index);
         int strLen = str.length();
         int charIndex = 0;
         int advance = 0;
         Sprite curFont = fontTables[fontIndex];
         charShift = 0;

         while(charIndex < strLen) {
            char c = str.charAt(charIndex);
            switch(65535 & c) {
            // A '|' ends the line, so nothing after it is measured.
            case 124:
               return 0;
            // Code 164 adds no width and only its own position is skipped.
            case 164:
               ++charIndex;
               break;
            case 170:
               // font switch, followed by the font digit
               ++charIndex;
               // This local fontIndex shadows the static field, so the switch only affects the
               // measurement here.
               int fontIndex = str.charAt(charIndex) - 48;
               if(fontIndex >= 0 && fontIndex < fontTables.length) {
                  curFont = fontTables[fontIndex];
               }
               break;
            case 172:
               ++charIndex;
               // The character after the marker minus '4' gives the shift, so '4' gives 0 and '5'
               // gives 1.
               charShift = (byte)(str.charAt(charIndex) - 52);
               break;
            default:
               advance += curFont.charWidth(c);
               if(advance > limit) {
                  setTextSlot(index, str.substring(0, charIndex));
                  return 1;
               }

               ++charIndex;
            }
         }

         return 0;
      }
   }

   /**
    * Writes a single registry record: savedAuxValue, a byte that is 1 only when lastLevelIndex is
    * 999, the low byte of state, then a byte for saveFlagB. Record 1 is overwritten when any
    * record exists, otherwise one is added. Failures are ignored.
    */
   public static void saveRegistry(int state) {
      try {
         RecordStore rs = RecordStore.open(SoundBank.getRecordPrefix(levelId) + "reg", true);
         int num = rs.getRecordCount();
         ByteArrayOutputStream bo = new ByteArrayOutputStream();
         writeInt32(bo, savedAuxValue);
         if(lastLevelIndex == 999) {
            bo.write(1);
         } else {
            bo.write(0);
         }

         bo.write(state);
         if(saveFlagB) {
            bo.write(1);
         } else {
            bo.write(0);
         }

         byte[] b = bo.toByteArray();
         if(num > 0) {
            rs.setRecord(1, b, 0, b.length);
         } else {
            rs.addRecord(b, 0, b.length);
         }

         rs.close();
      } catch (Exception e) {
      }

   }

   // Appends the low bits of value to the packed int buffer, growing it when full.
   public static void writeBits(int value, int bits) {
      // The low bits of value are ORed in at cursorY. If cursorY is 28 and value 22 is written in
      // 5 bits, the low four bits fill bits 28 to 31, the word is stored, cursorY becomes 1, and
      // 22 >>> 4 = 1 carries the fifth bit into the new word. Callers here pass at most 16 bits.
      int mask = (1 << bits) - 1;
      value &= mask;
      currentFrameTime |= value << cursorY;
      cursorY += bits;
      if(cursorY > 31) {
         // The buffer doubles in size when the word index reaches its end, so earlier words are
         // kept.
         if(cursorX >= frameTimes.length) {
            int[] newArray = new int[2 * frameTimes.length];
            System.arraycopy(frameTimes, 0, newArray, 0, frameTimes.length);
            frameTimes = newArray;
         }

         frameTimes[cursorX] = currentFrameTime;
         ++cursorX;
         cursorY -= 32;
         currentFrameTime = value >>> bits - cursorY;
      }

   }

   /**
    * Reloads everything for project id: the project name comes first, then sound, level cache,
    * this class, game data, sprites and menus are cleared before GameData reloads. The pending
    * active value is applied as in openUrl. The method always returns true.
    */
   public static boolean switchProject(int id) {
      System.err.println("switchProject " + id);
      levelId = id;
      projectName = SoundBank.getProjectName(levelId);
      SoundBank.reset();
      clearLevelCache(false);
      reset();
      GameData.reset();
      Sprite.clearAll();
      MenuTable.reset();
      GameData.reload();
      if(Moorhuhn.assetCache != null) {
         Moorhuhn.assetCache.release();
         Moorhuhn.assetCache = null;
      }

      if(GameEngine.pendingActive != -1) {
         Moorhuhn.active = GameEngine.pendingActive != 0;
      }

      GameEngine.pendingActive = -1;
      return true;
   }

   public static void setState(int mode) {
      drawMode = mode;
      int i;
      // Mode 0 marks the tiles for redraw, and when ready is false it also sets every cache slot
      // to -1 and redraws at once. altTileIndexMap is optional and must be at least as long as
      // tileCacheA.
      if(mode == 0) {
         tilesDirty = true;
         if(!ready) {
            for(i = 0; i < tileCacheA.length; ++i) {
               tileCacheA[i] = -1;
               if(altTileIndexMap != null) {
                  altTileIndexMap[i] = -1;
               }
            }

            redrawTiles();
         }
      } else {
         // Any other mode copies the current screen into backBuffer, clipped to the screen size.
         int width = GameEngine.screen.getWidth();
         int height = GameEngine.screen.getHeight();
         Font g = new BitmapCanvas(backBuffer);
         g.setClip(0, 0, width, height);
         g.drawImage(GameEngine.screen, 0, 0, 0, false);
      }

   }

   public static void setThresholds(int g1, int g2) {
      // The check uses the g2 that was passed in, so a g2 other than 100 - g1 makes the call write
      // again even when nothing stored changes.
      if(g1 != fadeA || g2 != fadeB || g1 != fadeC || g2 != clipX || g1 != scaleB || g2 != clipY) {
         // g1 is clamped to 0..100; g1 = 130 gives the pair 100, 0.
         if(g1 > 100) {
            g1 = 100;
         }

         if(g1 < 0) {
            g1 = 0;
         }

         // the second value is always the remainder to 100
         g2 = 100 - g1;

         // Tag 18 in 6 bits, then the two values in 16 bits each.
         writeBits(18, 6);
         writeBits(g1, 16);
         writeBits(g2, 16);
         fadeA = (short)g1;
         fadeB = (short)g2;
         fadeC = (short)g1;
         clipX = (short)g2;
         scaleB = (short)g1;
         clipY = (short)g2;
      }

   }

   /**
    * Negative indices give the slot's array length minus one. For a text entry the count starts at
    * -1 and stops at a 0 character or at the next entry's offset, so "abcd" followed by 0 returns
    * 3; a count that would be negative gives 0, and any exception, such as an unloaded buffer,
    * also gives 0.
    */
   public static int getTextLength(int index) {
      try {
         int addr;
         if(index < 0) {
            if(inTransition) {
               return localTexts[-index].length - 1;
            } else {
               return MenuTable.texts[-index].length - 1;
            }
         } else {
            int start = textOffsets2[index + 1];
            addr = textOffsets2[index];

            int len;
            for(len = -1; addr < start && textBuffer[addr] != 0; ++len) {
               ++addr;
            }

            return len > 0?len:0;
         }
      } catch (Exception e) {
         return 0;
      }
   }

   public static int getStringLength(int index) {
      // The entry's span minus one, with no bounds checks.
      return textOffsets2[index + 1] - textOffsets2[index] - 1;
   }

   /**
    * The cached width is measured again through setLineMetrics when it is -1 or when the low five
    * bits of the entry's flags name a font other than the current fontIndex. Negative indices use
    * the local tables while inTransition is set, otherwise MenuTable.
    */
   public static int getAdvance(int index) {
      boolean checkWidth = false;
      if((index < 0?(inTransition?localWidths[-index]:MenuTable.widths[-index]):entryWidths[index]) == -1) {
         checkWidth = true;
      }

      if(((index < 0?(inTransition?localFlags[-index]:MenuTable.flags[-index]):entryFlags[index]) & 31) != fontIndex) {
         checkWidth = true;
      }

      if(checkWidth) {
         setLineMetrics(index, fontIndex);
      }

      return index < 0?(inTransition?localWidths[-index]:MenuTable.widths[-index]):entryWidths[index];
   }

   public static int getAdvanceY(int index) {
      boolean checkHeight = false;
      if((index < 0?(inTransition?localWidths[-index]:MenuTable.widths[-index]):entryWidths[index]) == -1) {
         checkHeight = true;
      }

      if(((index < 0?(inTransition?localFlags[-index]:MenuTable.flags[-index]):entryFlags[index]) & 31) != fontIndex) {
         checkHeight = true;
      }

      if(checkHeight) {
         setLineMetrics(index, fontIndex);
      }

      // The remeasure check above tests widths, not heights, and the height of a text entry is
      // read from clipTable.
      return index < 0?(inTransition?localHeights[-index]:MenuTable.heights[-index]):clipTable[index];
   }

   public static String getString(int index) {
      if(index < 0) {
         // Negative indices always read MenuTable, even while inTransition is set.
         return MenuTable.getText(-index);
      } else {
         // The length comes from getTextLength, so the copy follows the same cutoff rule.
         int len = getTextLength(index);
         int start = textOffsets2[index];
         char[] b = new char[len];

         for(int i = 0; i < len; ++i) {
            b[i] = textBuffer[start + i];
         }

         return new String(b, 0, len);
      }
   }

   // Reads the next bits from the packed int buffer, moving to the next int when needed.
   public static int readBits(int bits) {
      // Mirror of writeBits. Reading 5 bits at cursorY 28 takes the top four bits, loads the next
      // word, and ORs its lowest bit in at position 4. currentFrameTime must already hold
      // frameTimes[cursorX] when reading starts.
      int val = currentFrameTime >>> cursorY & (1 << bits) - 1;
      cursorY += bits;
      if(cursorY > 31) {
         ++cursorX;
         cursorY -= 32;
         currentFrameTime = frameTimes[cursorX];
         // When a read ends exactly on a word boundary, cursorY becomes 0, the mask is 0 and
         // nothing is added.
         val |= (currentFrameTime & (1 << cursorY) - 1) << bits - cursorY;
      }

      return val;
   }

   public static void writeSize(int size) {
      // Tag 29 then a 10-bit size; only the low 10 bits of size are written.
      writeBits(29, 6);
      writeBits(size, 10);
   }

   public static void writeFlag(int flag) {
      // Tag 24 then a single bit, the low bit of flag.
      writeBits(24, 6);
      writeBits(flag, 1);
   }

   public static void writeIndex(int tileIndex) {
      // The index is stored plus one in 8 bits, so -1 is written as 0 and indices up to 254 fit.
      if(tileIndex != rotateA) {
         writeBits(20, 6);
         writeBits(tileIndex + 1, 8);
         rotateA = (byte)tileIndex;
      }

   }
}
