/*
 * Draws the level's tile map and its text. drawTiles walks the tiles that overlap both the camera
 * view and a clip rectangle. drawFormattedText renders text entries that may hold inline control
 * codes, and drawNumber renders padded integers. All state is static and shared: the camera
 * (scrollX, scrollOffset, offsetX, offsetY), the map and tile sizes, the font array, and three
 * sets of parallel text tables picked by the sign of the text index and by inTransition. Both text
 * methods set charShift to zero on entry, and drawFormattedText changes it while it draws.
 */
package com.Lanberia.Moorhuhn;

import unnamed.MenuTable;
import unnamed.Sprite;
import unnamed.Font;

public abstract class CLevel {

    /**
     * Map size in tiles; drawTiles caps its last column and row at these, so tiles outside the map
     * are never requested.
     */
    public static int mapCols;
    public static int mapRows;
    /**
     * Tile size in pixels, used both to find the first visible tile and to step between tiles.
     */
    public static int tileWidth;
    public static int tileHeight;
    /**
     * Size of the visible area in pixels; drawTiles divides it by the tile size to decide how many
     * columns and rows to visit.
     */
    public static int cellWidth;
    public static int cellHeight;
    /**
     * Screen offset added to both the clip rectangle and tile positions, so tiles and clip move
     * together.
     */
    public static short offsetX;
    public static short offsetY;
    public static short clipShift;
    /**
     * Camera position in map pixels, horizontal and vertical.
     */
    public static int scrollX;
    public static int scrollOffset;
    /**
     * Fonts indexed by format id; a negative, too large or null id falls back to entry 0 in
     * drawFormattedText.
     */
    public static Sprite[] fontTables;
    /**
     * When true, negative text indices read the local* arrays; otherwise they read MenuTable's
     * arrays.
     */
    public static boolean inTransition;
    /**
     * Start of each non-negative text entry inside textBuffer.
     */
    public static int[] textOffsets2;
    public static char[] textBuffer;
    /**
     * Measured width of each level text entry; -1 means not yet measured and forces setLineMetrics
     * before drawing.
     */
    public static short[] entryWidths;
    public static byte charShift;
    /**
     * Block height of each level text entry, used for vertical centring and bottom alignment.
     */
    private static short[] clipTable;
    /**
     * Per-entry flags: the low five bits hold the format id the metrics were taken with, and bits
     * 0x80, 0x40 and 0x20 choose the fast or full drawing path.
     */
    private static byte[] entryFlags;
    private static short clipY;
    private static int loadedCount;
    private static boolean flagB = false;
    private static boolean flagC = false;
    /**
     * Local text tables with 500 slots each, addressed by -textIndex, so indices -1 to -499 are
     * usable and slot 0 is never reached through a negative index.
     */
    public static char[][] localTexts = new char[500][];
    public static short[] localWidths = new short[500];
    public static short[] localHeights = new short[500];
    public static byte[] localFlags = new byte[500];

    /**
     * Visits columns in the outer loop and rows in the inner one, and hands each tile that
     * overlaps the clip rectangle to drawTile with its screen position and -1 as the fifth
     * argument.
     */
    public static void drawTiles(Font graphics, int dstMinX, int dstMaxX, int dstMinY, int dstMaxY) {
        // The clip rectangle is moved by the same offset as the tiles, so the test below compares
        // both in screen space.
        int clipMinX = dstMinX + offsetX;
        int clipMaxX = dstMaxX + offsetX;
        int clipMinY = dstMinY + offsetY;
        int clipMaxY = dstMaxY + offsetY;

        int tileWidth = CLevel.tileWidth;
        int tileHeight = CLevel.tileHeight;
        // Camera position with the offset removed; each tile ends up drawn at tx * tileWidth -
        // cameraLeft.
        int cameraLeft = scrollX - offsetX;
        int cameraTop = scrollOffset - offsetY;
        // Example: tileWidth 16 and cameraLeft 40 give tileDrawX0 -8, worldOriginX 32 and
        // firstTileX 2, so tile 2 is drawn at 32 - 8 - 32 = -8, half off screen. With cameraLeft
        // -5 the remainder is -5, so tileDrawX0 is 5 and tile 0 starts 5 pixels in.
        int tileDrawX0 = -(cameraLeft % tileWidth);
        int tileDrawY0 = -(cameraTop % tileHeight);
        int worldOriginX = cameraLeft / tileWidth * tileWidth;
        int worldOriginY = cameraTop / tileHeight * tileHeight;
        int firstTileX = cameraLeft / tileWidth;
        // Integer division truncates toward zero, so a camera left of or above the map gives 0 or
        // a negative index; clamping keeps the first tile inside the map.
        if (firstTileX < 0) {
            firstTileX = 0;
        }

        int firstTileY = cameraTop / tileHeight;
        if (firstTileY < 0) {
            firstTileY = 0;
        }

        // The two extra tiles cover the partial tiles at both edges; for example a cellWidth of
        // 176 with 16-pixel tiles visits 13 columns, fewer if mapCols is reached first.
        int lastTileXRaw = firstTileX + cellWidth / tileWidth + 2;
        int lastTileX = lastTileXRaw > mapCols ? mapCols : lastTileXRaw;
        int lastTileYRaw = firstTileY + cellHeight / tileHeight + 2;
        int lastTileY = lastTileYRaw > mapRows ? mapRows : lastTileYRaw;

        for (int tx = firstTileX; tx < lastTileX; tx++) {
            int drawX = tx * tileWidth + tileDrawX0 - worldOriginX;

            for (int ty = firstTileY; ty < lastTileY; ty++) {
                int drawY = ty * tileHeight + tileDrawY0 - worldOriginY;

                // Strict comparisons skip tiles that only touch the clip edge.
                if (drawX + tileWidth > clipMinX && drawX < clipMaxX &&
                        drawY < clipMaxY && drawY + tileHeight > clipMinY) {
                    drawTile(tx, ty, drawX, drawY, -1, graphics);
                }
            }
        }
    }

    /**
     * Draws a text entry. Negative indices address the menu or local tables, others the level text buffer.
     * Control characters: '^' inserts the substitution value, '|' breaks the line, '\u00a4' sets the line
     * height, '\u00aa' switches the font and '\u00ac' sets the character shift.
     */
    public static void drawFormattedText(Font iDosDrawTarget, int formatId, int alignX, int alignY, int hAlign,
            int vAlign, int textIndex, int substitutionCode) {
        // An unusable format id falls back to font 0 rather than failing.
        if (formatId < 0 || formatId >= CLevel.fontTables.length || CLevel.fontTables[formatId] == null) {
            formatId = 0;
        }

        // Every call starts unshifted, whatever an earlier text left in charShift.
        CLevel.charShift = 0;

        int lineHeight = CLevel.fontTables[formatId].getHeight();

        // getTextLength returns 0 for an empty entry, which gives 1 here and ends the call before
        // anything is measured or drawn.
        int totalLength = getTextLength(textIndex) + 1;
        if (totalLength == 1) {
            return;
        }

        // measure again when the entry has no metrics yet or was measured with another font
        if ((textIndex < 0 ? (inTransition ? localWidths[-textIndex] : MenuTable.widths[-textIndex])
                : entryWidths[textIndex]) == -1
                || ((textIndex < 0 ? (inTransition ? localFlags[-textIndex] : MenuTable.flags[-textIndex])
                        : entryFlags[textIndex]) & 0x1f) != formatId) {
            // After this call the flags are read fresh, because the fast-path test below depends
            // on them.
            setLineMetrics(textIndex, formatId);
        }

        byte formatFlags;
        if (textIndex < 0) {
            if (inTransition) {
                formatFlags = localFlags[-textIndex];
            } else {
                formatFlags = MenuTable.flags[-textIndex];
            }
        } else {
            formatFlags = entryFlags[textIndex];
        }

        // The fast path needs bit 0x80 set, bit 0x20 clear, and either bit 0x40 clear or no
        // substitution value supplied (-999999).
        if ((formatFlags & 0x80) != 0 && ((formatFlags & 0x40) == 0 || substitutionCode == -999999)
                && (formatFlags & 0x20) == 0) {
            // plain single-line text
            int length = getTextLength(textIndex);
            if (length > 0) {
                int start;
                if ((textIndex < 0 ? (inTransition ? localTexts[-textIndex][0] : MenuTable.texts[-textIndex][0])
                        : textBuffer[textOffsets2[textIndex] + 0]) == '\u00aa') {
                    if (textIndex < 0) {
                        if (inTransition) {
                            formatId = localTexts[-textIndex][1];
                        } else {
                            formatId = MenuTable.texts[-textIndex][1];
                        }
                    } else {
                        formatId = textBuffer[textOffsets2[textIndex] + 1];
                    }
                    formatId -= 48;
                    if (formatId < 0 || formatId >= CLevel.fontTables.length || CLevel.fontTables[formatId] == null) {
                        formatId = 0;
                    }
                    start = 2;
                    length -= 2;
                    lineHeight = CLevel.fontTables[formatId].getHeight();
                } else {
                    start = 0;
                }

                Sprite fontTable = CLevel.fontTables[formatId];
                // hAlign 1 centres on alignX using half the stored width, 2 right-aligns, and any
                // other value draws from alignX.
                int drawX = hAlign == 1
                        ? alignX - ((textIndex < 0 ? (inTransition ? localWidths[-textIndex] : MenuTable.widths[-textIndex])
                                : entryWidths[textIndex]) >> 1)
                        : hAlign == 2
                                ? alignX - (textIndex < 0 ? (inTransition ? localWidths[-textIndex] : MenuTable.widths[-textIndex])
                                        : entryWidths[textIndex])
                                : alignX;
                // Example: lineHeight 12, yOffset 2 and alignY 100 give drawY 104; with vAlign 1
                // and a stored block height of 24 it becomes 92. vAlign 4 subtracts the font
                // baseline instead.
                int drawY = (lineHeight >> 1) + alignY - fontTable.yOffset;
                if (vAlign == 1) {
                    drawY -= (textIndex < 0 ? (inTransition ? localHeights[-textIndex] : MenuTable.heights[-textIndex])
                            : clipTable[textIndex]) >> 1;
                } else if (vAlign == 2) {
                    drawY -= textIndex < 0 ? (inTransition ? localHeights[-textIndex] : MenuTable.heights[-textIndex])
                            : clipTable[textIndex];
                } else if (vAlign == 4) {
                    drawY -= fontTable.getBaseline();
                }

                fontTable.drawChars(iDosDrawTarget,
                        textIndex < 0 ? (inTransition ? localTexts[-textIndex] : MenuTable.texts[-textIndex]) : textBuffer,
                        textIndex < 0 ? start : textOffsets2[textIndex] + start, length, drawX, drawY, false);
            }
        } else {
            Sprite fontTable = CLevel.fontTables[formatId];
            // Without a substitution value a '^' stays a literal caret; with one, the value's
            // decimal digits are used, so 250 becomes the three characters "250".
            String substitution = "^";
            if (substitutionCode != -999999) {
                substitution = Integer.toString(substitutionCode);
            }

            char[] substitutionChars = new char[substitution.length()];
            for (int i = substitution.length() - 1; i >= 0; i--) {
                substitutionChars[i] = substitution.charAt(i);
            }

            int lineStart = 0;
            int currentOffset = 0;
            // The whole block is shifted up here, once, using the stored block height; later lines
            // move down from this point.
            if (vAlign == 1) {
                alignY -= (textIndex < 0 ? (inTransition ? localHeights[-textIndex] : MenuTable.heights[-textIndex])
                        : clipTable[textIndex]) >> 1;
            } else if (vAlign == 2) {
                alignY -= textIndex < 0 ? (inTransition ? localHeights[-textIndex] : MenuTable.heights[-textIndex])
                        : clipTable[textIndex];
            } else if (vAlign == 4) {
                alignY -= fontTable.getBaseline();
            }

            // bottomTrim is 0 until the first line's top has been placed, either by a line-height
            // code or by the first drawn line.
            int bottomTrim = 0;
            boolean usedOffset = false;
            // Holds the shift at the start of the current line, so the drawing pass can replay the
            // line's shift codes from that same state.
            byte shiftBackup = CLevel.charShift;
            Sprite currentFont = fontTable;
            int advanceY = lineHeight;

            // first pass measures each line, the second draws it
            for (int ci = 0; ci < totalLength; ci++) {
                // ci runs up to totalLength - 1, which equals the text length, so the last step
                // reads one position past the final character; the entry's array or buffer must
                // hold that position.
                int character = 0xffff & (textIndex < 0
                        ? (inTransition ? localTexts[-textIndex][ci] : MenuTable.texts[-textIndex][ci])
                        : textBuffer[textOffsets2[textIndex] + ci]);

                switch (character) {
                    // A '^' adds the width of the substitution text in the current font, and
                    // usedOffset sends the line to the slower run-by-run drawing.
                    case 94 -> {
                        currentOffset += currentFont.stringWidth(substitutionChars, 0, -1);
                        usedOffset = true;
                    }
                    case 124 -> {
                    }
                    // A control character followed directly by '|' skips both characters, so that
                    // '|' ends no line. Otherwise the next character sets the line advance: its
                    // code plus the font height minus 52, so code 56 with a height of 10 gives 14.
                    case 164 -> {
                        if ((textIndex < 0 ? (inTransition ? localTexts[-textIndex][ci + 1] : MenuTable.texts[-textIndex][ci + 1])
                                : textBuffer[textOffsets2[textIndex] + ci + 1]) == '|') {
                            ci++;
                        } else {
                            // The first height code before any drawn line moves the block down by
                            // half the new advance, matching the half-height offset the first line
                            // gets below.
                            int fontHeight = currentFont.getHeight();
                            advanceY = (textIndex < 0 ? (inTransition ? localTexts[-textIndex][ci + 1] : MenuTable.texts[-textIndex][ci + 1])
                                    : textBuffer[textOffsets2[textIndex] + ci + 1]) + fontHeight - 52;
                            if (bottomTrim == 0) {
                                alignY += advanceY >> 1;
                            }
                            ci++;
                            usedOffset = true;
                            bottomTrim = 1;
                        }
                    }
                    // Font switch while measuring: the next character minus 48 picks the font, and
                    // the line advance becomes that font's height.
                    case 170 -> {
                        if ((textIndex < 0 ? (inTransition ? localTexts[-textIndex][ci + 1] : MenuTable.texts[-textIndex][ci + 1])
                                : textBuffer[textOffsets2[textIndex] + ci + 1]) == '|') {
                            ci++;
                        } else {
                            Sprite[] fonts = CLevel.fontTables;
                            int fontIndex;
                            if (textIndex < 0) {
                                if (inTransition) {
                                    fontIndex = localTexts[-textIndex][ci + 1];
                                } else {
                                    fontIndex = MenuTable.texts[-textIndex][ci + 1];
                                }
                            } else {
                                fontIndex = textBuffer[textOffsets2[textIndex] + ci + 1];
                            }
                            fontIndex -= 48;
                            currentFont = fonts[fontIndex];
                            advanceY = currentFont.getHeight();
                            ci++;
                            usedOffset = true;
                        }
                    }
                    // Shift code: the next character minus 52 becomes charShift, so code 55 gives
                    // 3; the value is in effect only for measuring here and is replayed during
                    // drawing.
                    case 172 -> {
                        if ((textIndex < 0 ? (inTransition ? localTexts[-textIndex][ci + 1] : MenuTable.texts[-textIndex][ci + 1])
                                : textBuffer[textOffsets2[textIndex] + ci + 1]) == '|') {
                            ci++;
                        } else {
                            int shift;
                            if (textIndex < 0) {
                                if (inTransition) {
                                    shift = localTexts[-textIndex][ci + 1];
                                } else {
                                    shift = MenuTable.texts[-textIndex][ci + 1];
                                }
                            } else {
                                shift = textBuffer[textOffsets2[textIndex] + ci + 1];
                            }
                            shift -= 52;
                            CLevel.charShift = (byte) shift;
                            ci++;
                            usedOffset = true;
                        }
                    }
                    default -> currentOffset = currentFont.charWidth(character) + currentOffset;
                }

                // A line ends at each '|' and at the final step; a line with no measured width is
                // not drawn but still moves alignY down.
                if (ci == totalLength - 1 || character == 124) {
                    if (currentOffset > 0) {
                        // The width is reduced by one pixel before aligning, for example a
                        // 40-pixel line centred on x 100 starts at 100 - 19 = 81.
                        currentOffset--;
                        int drawX;
                        if (hAlign == 1) {
                            drawX = alignX - (currentOffset >> 1);
                        } else if (hAlign == 2) {
                            drawX = alignX - currentOffset;
                        } else {
                            drawX = alignX;
                        }

                        // Only the first drawn line gets the half-advance offset and the font's
                        // yOffset; later lines are placed purely by the advance added after each
                        // line.
                        if (bottomTrim == 0) {
                            alignY = (advanceY >> 1) + alignY - currentFont.yOffset;
                            bottomTrim = 1;
                        }

                        // A line with no '^' or control codes is drawn in one call, from lineStart
                        // up to but not including position ci.
                        if (!usedOffset) {
                            currentFont.drawChars(iDosDrawTarget,
                                    textIndex < 0
                                            ? (inTransition ? localTexts[-textIndex] : MenuTable.texts[-textIndex])
                                            : textBuffer,
                                    textIndex < 0 ? lineStart : textOffsets2[textIndex] + lineStart,
                                    ci - lineStart, drawX, alignY, false);
                        } else {
                            // Drawing goes in runs: pending plain characters are drawn whenever a
                            // code is reached, and the x that drawChars returns becomes the start
                            // of the next run.
                            CLevel.charShift = shiftBackup;
                            int startItem = lineStart;
                            for (; lineStart < ci; lineStart++) {
                                switch ((textIndex < 0
                                        ? (inTransition ? localTexts[-textIndex][lineStart]
                                                : MenuTable.texts[-textIndex][lineStart])
                                        : textBuffer[textOffsets2[textIndex] + lineStart]) & 0xffff) {
                                    case 94 -> {
                                        // The run before a '^' is drawn even when it is empty,
                                        // then the substitution is drawn at the x where that run
                                        // ended.
                                        int textEnd = fontTable.drawChars(iDosDrawTarget,
                                                textIndex < 0
                                                        ? (inTransition ? localTexts[-textIndex]
                                                                : MenuTable.texts[-textIndex])
                                                        : textBuffer,
                                                textIndex < 0 ? startItem : textOffsets2[textIndex] + startItem,
                                                lineStart - startItem, drawX, alignY, false);
                                        drawX = fontTable.drawChars(iDosDrawTarget,
                                                substitutionChars, 0, substitutionChars.length, textEnd, alignY, false);
                                        startItem = lineStart + 1;
                                    }
                                    case 164 -> {
                                        // Pending text is drawn before the code takes effect, so
                                        // the new height, font or shift applies only to what
                                        // follows.
                                        if (lineStart - startItem > 0) {
                                            drawX = fontTable.drawChars(iDosDrawTarget, textIndex < 0 ? (inTransition ? localTexts[-textIndex] : MenuTable.texts[-textIndex]) : textBuffer, textIndex < 0 ? startItem : textOffsets2[textIndex] + startItem, lineStart - startItem, drawX, alignY, false);
                                        }
                                        if ((textIndex < 0 ? (inTransition ? localTexts[-textIndex][lineStart + 1] : MenuTable.texts[-textIndex][lineStart + 1])
                                                : textBuffer[textOffsets2[textIndex] + lineStart + 1]) == '|') {
                                            lineStart++;
                                            startItem = lineStart + 1;
                                        } else {
                                            // The drawing pass writes the new advance to
                                            // lineHeight and the new font to fontTable; they are
                                            // copied to advanceY and currentFont once the line is
                                            // finished.
                                            int fontHeight = fontTable.getHeight();
                                            lineHeight = (textIndex < 0 ? (inTransition ? localTexts[-textIndex][lineStart + 1] : MenuTable.texts[-textIndex][lineStart + 1])
                                                    : textBuffer[textOffsets2[textIndex] + lineStart + 1]) + fontHeight - 52;
                                            lineStart++;
                                            startItem = lineStart + 1;
                                        }
                                    }
                                    case 170 -> {
                                        if (lineStart - startItem > 0) {
                                            drawX = fontTable.drawChars(iDosDrawTarget, textIndex < 0 ? (inTransition ? localTexts[-textIndex] : MenuTable.texts[-textIndex]) : textBuffer, textIndex < 0 ? startItem : textOffsets2[textIndex] + startItem, lineStart - startItem, drawX, alignY, false);
                                        }
                                        if ((textIndex < 0 ? (inTransition ? localTexts[-textIndex][lineStart + 1] : MenuTable.texts[-textIndex][lineStart + 1])
                                                : textBuffer[textOffsets2[textIndex] + lineStart + 1]) == '|') {
                                            lineStart++;
                                            startItem = lineStart + 1;
                                        } else {
                                            int fontIndex;
                                            if (textIndex < 0) {
                                                if (inTransition) {
                                                    fontIndex = localTexts[-textIndex][lineStart + 1];
                                                } else {
                                                    fontIndex = MenuTable.texts[-textIndex][lineStart + 1];
                                                }
                                            } else {
                                                fontIndex = textBuffer[textOffsets2[textIndex] + lineStart + 1];
                                            }
                                            fontIndex -= 48;
                                            // In this pass an out-of-range font index falls back
                                            // to font 0.
                                            if (fontIndex >= 0 && fontIndex < CLevel.fontTables.length) {
                                                fontTable = CLevel.fontTables[fontIndex];
                                            } else {
                                                fontTable = CLevel.fontTables[0];
                                            }
                                            lineHeight = fontTable.getHeight();
                                            lineStart++;
                                            startItem = lineStart + 1;
                                        }
                                    }
                                    case 172 -> {
                                        if (lineStart - startItem > 0) {
                                            drawX = fontTable.drawChars(iDosDrawTarget, textIndex < 0 ? (inTransition ? localTexts[-textIndex] : MenuTable.texts[-textIndex]) : textBuffer, textIndex < 0 ? startItem : textOffsets2[textIndex] + startItem, lineStart - startItem, drawX, alignY, false);
                                        }
                                        if ((textIndex < 0 ? (inTransition ? localTexts[-textIndex][lineStart + 1] : MenuTable.texts[-textIndex][lineStart + 1])
                                                : textBuffer[textOffsets2[textIndex] + lineStart + 1]) == '|') {
                                            lineStart++;
                                            startItem = lineStart + 1;
                                        } else {
                                            int shift;
                                            if (textIndex < 0) {
                                                if (inTransition) {
                                                    shift = localTexts[-textIndex][lineStart + 1];
                                                } else {
                                                    shift = MenuTable.texts[-textIndex][lineStart + 1];
                                                }
                                            } else {
                                                shift = textBuffer[textOffsets2[textIndex] + lineStart + 1];
                                            }
                                            shift -= 52;
                                            CLevel.charShift = (byte) shift;
                                            lineStart++;
                                            startItem = lineStart + 1;
                                        }
                                    }
                                    default -> {
                                    }
                                }
                            }

                            // Draws whatever plain text is left after the last code on the line.
                            if (lineStart - startItem > 0) {
                                fontTable.drawChars(iDosDrawTarget,
                                        textIndex < 0
                                                ? (inTransition ? localTexts[-textIndex]
                                                        : MenuTable.texts[-textIndex])
                                                : textBuffer,
                                        textIndex < 0 ? startItem : textOffsets2[textIndex] + startItem,
                                        lineStart - startItem, drawX, alignY, false);
                            }

                            // The next line's measurement starts with the shift, font and advance
                            // that this line ended with.
                            shiftBackup = CLevel.charShift;
                            currentFont = fontTable;
                            advanceY = lineHeight;
                        }
                    }

                    // Each line moves down by the advance in force when it ended, and the next
                    // line starts just after the '|' that ended this one.
                    alignY += advanceY;
                    lineStart = ci + 1;
                    currentOffset = 0;
                    usedOffset = false;
                }
            }
        }
    }

    /**
     * Every character is given the width of '0' for alignment; pads are zeros when padWithZeroes
     * is 1 and spaces otherwise, and a minus sign counts as one of the digits.
     */
    public static void drawNumber(Font iDosDrawTarget, int fontIndex, int alignX, int alignY, int hAlign,
            int vAlign, int numberValue, int targetDigits, int padWithZeroes) {
        Sprite fontTable = fontTables[fontIndex];
        charShift = 0;
        // Character code 48 is '0'; its width is used for every position when working out the
        // total width.
        int glyphWidth = fontTable.charWidth(48);

        String numberString = Integer.toString(numberValue);
        int actualDigits = numberString.length();
        // A number wider than targetDigits gets no padding and is never cut.
        int leadingPads = targetDigits - actualDigits;
        if (leadingPads < 0) {
            leadingPads = 0;
        }

        char[] paddedChars = new char[actualDigits + leadingPads];
        for (int i = 0; i < leadingPads; i++) {
            paddedChars[i] = padWithZeroes == 1 ? '0' : ' ';
        }

        for (int i = 0; i < actualDigits; i++) {
            paddedChars[leadingPads + i] = numberString.charAt(i);
        }

        int totalWidth;
        // Example: 42 with targetDigits 5 and zero padding becomes "00042"; with a glyph width of
        // 8 the total is 5 * 8 - 1 = 39, so hAlign 1 starts 19 pixels left of alignX.
        if (actualDigits < targetDigits) {
            totalWidth = targetDigits * glyphWidth - 1;
        } else {
            totalWidth = actualDigits * glyphWidth - 1;
        }

        int drawX = alignX;
        if (hAlign == 1) {
            drawX -= totalWidth >> 1;
        } else if (hAlign == 2) {
            drawX -= totalWidth;
        }

        int lineHeight = fontTable.getHeight();
        // Vertical placement uses a single line height, unlike drawFormattedText, which uses the
        // entry's stored block height.
        int drawY = alignY + (lineHeight >> 1) - fontTable.yOffset;
        if (vAlign == 1) {
            drawY -= lineHeight >> 1;
        } else if (vAlign == 2) {
            drawY -= lineHeight;
        } else if (vAlign == 4) {
            drawY -= fontTable.getBaseline();
        }

        // This is the only drawChars call in this class that passes true as the last argument; the
        // text paths pass false.
        fontTable.drawChars(iDosDrawTarget, paddedChars, 0, actualDigits + leadingPads, drawX, drawY, true);
    }

}
