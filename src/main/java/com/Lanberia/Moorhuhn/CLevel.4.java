/*
 * Interprets a bit-packed stream of drawing commands onto a Font canvas, and looks up strings in a
 * key-sorted table. render reads one 6-bit opcode at a time until it reads opcode 0. For each
 * command it reads every operand in a fixed order before deciding whether to draw, so a skipped
 * command still leaves the stream aligned for the next opcode. Drawing state is kept in static
 * fields that callers also see: screen size, offsets, the scissor and region rectangles, the
 * activeCount layer filter and the image bank. findMatch and copyRange walk the parallel keys and
 * sortedValues arrays in sortedIndex order, starting at findGroupStart, and store results through
 * setTextSlot.
 */
package com.Lanberia.Moorhuhn;
import android.graphics.Bitmap;

import unnamed.Renderer;
import unnamed.Sprite;
import unnamed.BitmapCanvas;
import unnamed.Font;

public abstract class CLevel
{

	 /**
	  * Set by opcode 34 from a 3-bit field, so it holds 0..7 when read unsigned.
	  */
	 public static int levelModeBits;
	 /**
	  * Opcode 35 sets the four tint channels in this order, each from an 8-bit field.
	  */
	 public static int tintRed;
	 public static int tintGreen;
	 public static int tintBlue;
	 public static int tintAlpha;

	// engine fields
	public static Sprite[]		fontTables;		    // character tables set from levels
	public static Renderer		defaultDrawer;
	/**
	 * Bitmap bank addressed by opcodes 17, 27, 29 and 31 through a 10-bit index, so at most 1024
	 * entries are reachable. Opcodes 17, 27 and 31 check the array length first, but opcode 29
	 * indexes it directly.
	 */
	public static Bitmap[]      images					= null;
	/**
	 * When true, render sets inTransition for the duration of the pass, and coordinates on layers
	 * above 0 are converted with toLocalX and scrollOffset.
	 */
	public static boolean       hasSprites				= false;
	/**
	 * render reads only entry 0, into currentFrameTime, at the start of each pass, so the array
	 * must not be empty.
	 */
	public static int frameTimes[];
	private static int lastOp;
	/**
	 * Permutation into keys and sortedValues. The lookups assume that following it visits equal
	 * keys next to each other.
	 */
	static int[] sortedIndex;
	static String sortedValues[];
	static String keys[];                    // map keys
	/**
	 * Upper bound of the findMatch scan. copyRange is bounded by entryLimit instead.
	 */
	static int keyCount;
	/**
	 * copyRange returns false without searching while this is 0 or less.
	 */
	static int entryCount;
	static int entryLimit;
	public static int cursorX;
	public static int cursorY;
	
	/**
	 * Layer filter for most draw opcodes: 1 skips every layer except 0, 2 skips layer 0, and any
	 * other value draws all layers.
	 */
	public static int activeCount;
	public static int cycleIndex;
	
	private static int frameCounter;
	
	public static int currentFrameTime;

	// canvas-related
	public static int screenWidth;
	public static int screenHeight;
	public static int viewWidth;
	public static int viewHeight;
	public static int tileWidth;
	public static int tileHeight;
	/**
	 * Subtracted from y for layers above 0 when hasSprites is set.
	 */
	public static int scrollOffset;
	/**
	 * Added to x and y of layer-0 commands in the common header, except for opcodes 1 to 5 and 14.
	 */
	public static short offsetX;
	public static short offsetY;                        // coordinate offsets
	/**
	 * Scissor rectangle written by opcode 12 and read by opcode 17. When all four values are 0, it
	 * counts as disabled.
	 */
	public static short clipLeft;
	public static short clipTop;
	public static short clipRight;
	public static short clipBottom;

	// region-related
	public static int regionLeft;
	public static int regionTop;
	public static int regionRight;
	public static int regionBottom;
	/**
	 * Single save slot for the region, used by opcode 24. A second save overwrites the first.
	 */
	public static int savedRegionLeft;
	public static int savedRegionTop;
	public static int savedRegionRight;
	public static int savedRegionBottom;

	/**
	 * baseCanvas holds the canvas passed to render, so that opcode 29 can switch back to it after
	 * drawing into an overlay bitmap.
	 */
	static Font baseCanvas;
	static Font overlayCanvas;
	
	private static short clipX;
	private static short scaleB;
	private static short clipTable[];
	public static boolean flipped				= false;
	public static int lastTileY_unused_guard;
	/**
	 * Any nonzero value makes opcode 17 ignore the scissor rectangle and draw whole images.
	 */
	public static byte clipMode					= 0;
	public static boolean inTransition;
	private static int lastTileY;
	
	private static boolean flagB				= false;
	private static boolean flagC				= false;

	/**
	 * The level rendering loop. Executes a series of rendering commands until
	 * an end-of-level marker [6-bits = 0] is found.
	 */
	public static void render(Font canvas, Renderer drawingObject)
	{
		// Saves the screen and view sizes on entry. Opcode 29 overwrites them while an overlay
		// bitmap is the target and restores them from these copies.
		int v = screenWidth, w = screenHeight, x = viewWidth, y = viewHeight, opcode = 0, var = 0, var2 = 0, var3 = 0, var4 = 0;
		 Font currentCanvas = canvas;

		baseCanvas = canvas;
		overlayCanvas = null;

		if (hasSprites)
			inTransition = true;

		// Per-pass state is reset here, before the loop reads its first opcode.
		cycleIndex = 0;
		writeBits(0, 32);
		writeBits(0, 32);
		cursorX = 0;
		cursorY = 0;
		currentFrameTime = frameTimes[0];
		// Alpha starts fully opaque on every pass. Only opcodes 18 and 19 change it later.
		canvas.setAlpha(0xFF);          // 100% alpha level

		while (true)
		{
			opcode = readBits(6);

			if (opcode == 0)
			{
				break;
			}

			// common header of the drawing primitives
			if (opcode <= 17 || opcode == 25 || opcode == 26 || opcode == 30)
			{
				Renderer.layer = readBits(15);

				var = readSignedBits(20, true);    // x coord
				var2 = readSignedBits(20, true);    // y coord
				if (hasSprites && Renderer.layer > 0)      // normalize coords
				{
					var = toLocalX(var);
					var2 -= scrollOffset;
				}
				// Opcodes 1 to 5 and 14 keep raw layer-0 coordinates. Every other header opcode on
				// layer 0 is shifted by offsetX/offsetY.
				if (opcode != 1 && opcode != 2 && opcode != 3 && opcode != 4 && opcode != 5 && opcode != 14 && Renderer.layer == 0)
				{
					var += offsetX;
					var2 += offsetY;
				}
			}

			switch (opcode)
			{
				case 29:      // SCENARIO LAYER
					var3 = readSignedBits(10, true);
					// An index of -1 returns drawing to the base canvas with the sizes saved on
					// entry. Any other index wraps that bitmap in a new BitmapCanvas. Its width
					// and height then become the screen size, so the clipTo(0, 0, screenWidth,
					// screenHeight) checks clip to the bitmap.
					if (var3 == -1)
					{
						overlayCanvas = null;

						currentCanvas = baseCanvas;
						screenWidth = v;
						screenHeight = w;
						viewWidth = x;
						viewHeight = y;
					} else
					{
						var = images[var3].getWidth();
						var2 = images[var3].getHeight();
						overlayCanvas = null;
						overlayCanvas = new BitmapCanvas(images[var3]);

						currentCanvas = overlayCanvas;
						screenWidth = var;
						screenHeight = var2;
						viewWidth = var;
						viewHeight = var2;
					}
					break;
				case 23:
					selectMode(readBits(4));
					break;
				case 35:      // TINT VALUE

						tintRed = readSignedBits(8, false);
						tintGreen = readSignedBits(8, false);
						tintBlue = readSignedBits(8, false);
						tintAlpha = readSignedBits(8, false);

					break;
				case 34:      // LEVEL MODE FLAGS
					levelModeBits = readSignedBits(3, false);

					break;
				case 33:
					flipped = (readSignedBits(1, false) != 0);
					break;

				case 31:      // bitmap region
					Renderer.layer = readBits(15);

					var = readSignedBits(20, true);    // x coord
					var2 = readSignedBits(20, true);    // y coord
					if (hasSprites && Renderer.layer > 0)
					{
						var = toLocalX(var);
						var2 -= scrollOffset;
					}

					var3 = readSignedBits(10, false);      // bitmap index
					var4 = readSignedBits(12, true);   // x-offset
					int offy = readSignedBits(12, true);   // y-offset
					int srcWidth = readSignedBits(12, false);
					int srcHeight = readSignedBits(12, false);
					int rot = readSignedBits(12, false);
					int bm = readSignedBits(12, true);
					int bm2 = readSignedBits(12, true);

					// The operands are read in this exact order, up to cy, and passed straight to
					// drawTransformed in the same order.
					int cx = readSignedBits(20, true);
					int cy = readSignedBits(20, true);

					// The index and length check keeps an out-of-range index from throwing. The
					// operands have already been consumed, so the stream stays aligned.
					if (images != null && var3 < images.length)
					{
						Bitmap bitmap = images[var3];
						bitmap.getWidth();
						bitmap.getHeight();
						if (Renderer.clipTo(currentCanvas, 0, 0, screenWidth, screenHeight))
							currentCanvas.drawTransformed(bitmap, var, var2, var4, offy, srcWidth, srcHeight, rot, bm, bm2, cx, cy, 0);
					}
					break;


				// Same header layout as the common header, but with a 16-bit sprite index. Unlike
				// opcodes 1 and 2, this command is not filtered by activeCount.
				case 28:        // Blend Sprite
					Renderer.layer = readBits(15);

					var = readSignedBits(20, true);    // x coord
					var2 = readSignedBits(20, true);    // y coord
					if (hasSprites && Renderer.layer > 0)
					{
						var = toLocalX(var);
						var2 -= scrollOffset;
					}

				var3 = readBits(16);    // sprite index
				var4 = readBits(12);

					int offx = readSignedBits(12, true);
					offy = readSignedBits(12, true);
					cx = readSignedBits(20, true);
					cy = readSignedBits(20, true);

					if (Renderer.clipTo(currentCanvas, 0, 0, screenWidth, screenHeight))
						drawingObject.drawBlendSprite(currentCanvas, var3, var, var2, var4, offx, offy, cx, cy, false);
					break;
				case 27:        // bitmap
					Renderer.layer = readBits(15);

					var = readSignedBits(20, true);    // x coord
					var2 = readSignedBits(20, true);    // y coord
					if (hasSprites && Renderer.layer > 0)
					{
						var = toLocalX(var);
						var2 -= scrollOffset;
					}

				var3 = readBits(10);    // bitmap index
				var4 = readBits(12);

					offx = readSignedBits(12, true);
					offy = readSignedBits(12, true);
					cx = readSignedBits(20, true);
					cy = readSignedBits(20, true);

					// This command checks for a null slot as well, then draws the whole bitmap
					// from (0, 0) to its full size. The 12-bit value is passed where opcode 31
					// passes rot.
					if (images != null && var3 < images.length && images[var3] != null)
					{
						int bitmapWidth = images[var3].getWidth();
						int bitmapHeight = images[var3].getHeight();

						if (Renderer.clipTo(currentCanvas, 0, 0, screenWidth, screenHeight))
							currentCanvas.drawTransformed(images[var3], var, var2, 0, 0, bitmapWidth, bitmapHeight, var4, offx, offy, cx, cy, 0);
					}
					break;
				case 1:         // sprite
				case 2:         // mirrored sprite
					var3 = readBits(16);                   // sprite index
					// The sprite index is read before the layer test, so a filtered sprite still
					// consumes its 16 bits.
					if ((activeCount == 1 && Renderer.layer != 0) || (activeCount == 2 && Renderer.layer == 0))
						break;
					drawingObject.drawSprite(currentCanvas, var3, var, var2, (opcode == 2));
					break;
				case 19:
				case 18:
					var = readBits(16);
					var2 = readBits(16);
					// Shifting left and then arithmetically right by 16 sign-extends the low 16
					// bits. For example, 0xFFFF becomes -1 and 0x0064 stays 100.
					int posX = (var << 16) >> 16;
					int posY = (var2 << 16) >> 16;
					switch (opcode)
					{
						case 18:
							// Both values are treated as percentages that should add up to 100.
							// For example, x=60, y=40 needs no change and gives alpha 60*255/100 =
							// 153. For x=70, y=20, x is rebuilt as 100-20 = 80, which gives alpha
							// 204.
							if ((posX + posY) != 100)
							{
								if (posX >= posY && posX < 100)
								{
									if (posY > 100)
										posY = 100;

									posX = 100 - posY;
								} else
								{
									if (posX > 100)
										posX = 100;

									var = 100 - posX;
								}
							}

							currentCanvas.setAlpha((posX * 255) / 100);
							break;
						case 19:
							// Opcode 19 reads one extra 16-bit signed field before taking the same
							// alpha path as opcode 18.
							int bAdjustment = (readBits(16) << 16) >> 16;
							if ((posX + posY) != 100)
							{
								if (posX >= posY && posX < 100)
								{
									if (posY > 100)
										posY = 100;

									posX = 100 - posY;
								} else
								{
									if (posX > 100)
										posX = 100;

									var = 100 - posX;
								}
							}
							currentCanvas.setAlpha((posX * 255) / 100);
							break;
					}

					break;
				case 5: // number
					int alignX = readBits(2);    // x-align
					int alignY = readBits(3);    // y-align
					int noQuaters = readBits(5);    // positions
					// The 16-bit control word is sign-extended below. Its low 4 bits and its
					// remaining bits (var4 >> 4) go to drawNumber as separate arguments.
					var4 = readBits(16);
                    // digit to print is 32-bits
				var3 = readSignedBits(16, false); // least significant part
				// The 32-bit value comes as two 16-bit fields, low half first. For example, low
				// 0x0001 and high 0x0002 give 0x00020001.
				var3 |= (readSignedBits(16, false) << 16);            // most significant part
					if ((0x8000 & var4) != 0)
						var4 |= 0xffff0000;     // sign-bits
					if ((activeCount == 1 && Renderer.layer != 0) || (activeCount == 2 && Renderer.layer == 0))
						break;              // layer not drawn

					drawNumber(currentCanvas, noQuaters, var, var2, alignX, alignY, var3, var4 & 0xf, var4 >> 4);
					break;

				case 30:        // line with an extra value
					var3 = readBits(11);   // dest x coord
					var4 = readBits(11);   // dest y coord
					int var5 = readBits(11);

					// The 11-bit fields are signed deltas: (v << 21) >> 21 maps 0x7FF to -1 and
					// 0x400 to -1024. The end point of the line is the start plus the delta.
					int posXLine = (var3 << 21) >> 21;
					int posYLine = (var4 << 21) >> 21;
					int posZLine = (var5 << 21) >> 21;
					int red, green, blue;

					red = readBits(8);        // red
					green = readBits(8);        // green
					blue = readBits(8);        // blue

					if ((activeCount == 1 && Renderer.layer != 0) || (activeCount == 2 && Renderer.layer == 0))
						break;           // layer not drawn

					if (!Renderer.clipTo(currentCanvas, 0, 0, screenWidth, screenHeight))    // culled update
						break;					        // must be viewable

					currentCanvas.setColor(red, green, blue);          // set line color

					// The third sign-extended field is passed as the last argument to
					// drawThickLine.
					currentCanvas.drawThickLine(var, var2, var + posXLine, var2 + posYLine, posZLine);

					break;

				case 4:
				case 3:
					alignX = readBits(2);    // x-align
					alignY = readBits(3);    // y-align
					int fuelSpritePos = readBits(5);    // positions
					var3 = readBits(16);
					var4 = readSignedBits(16, false);
					int odd = readSignedBits(16, false);
					odd = (odd << 16);
					// Builds a 32-bit value with the second field as the high half. Only opcode 4
					// uses it; opcode 3 passes the constant -999999 in that argument instead.
					odd |= var4;

					if ((0x8000 & var3) != 0)
						var3 |= 0xffff0000;  // sign-bits

					if ((activeCount == 1 && Renderer.layer != 0) || (activeCount == 2 && Renderer.layer == 0))
						break;              // layer not drawn

					if (opcode == 3)
						drawFormattedText(currentCanvas, fuelSpritePos, var, var2, alignX, alignY, var3, -999999);
					else
						drawFormattedText(currentCanvas, fuelSpritePos, var, var2, alignX, alignY, var3, odd);


					break;

				case 6: // outlined-box
				var3 = readBits(11); // width
				var4 = readBits(11); // height

					red = readBits(8);    // red
					green = readBits(8);    // green
					blue = readBits(8);    // blue

					if ((activeCount == 1 && Renderer.layer != 0) || (activeCount == 2 && Renderer.layer == 0))
						break;              // layer not drawn

					currentCanvas.setColor(red, green, blue);  // change pen-color

					if (Renderer.clipTo(currentCanvas, 0, 0, screenWidth, screenHeight))
					{
						// Width and height are reduced by one so the outline covers exactly w by h
						// pixels. For example, w=10 draws from x to x+9.
						var3--;
						var4--;
						currentCanvas.drawLine(var, var2, var + var3, var2);           // draw top-line
						currentCanvas.drawLine(var + var3, var2, var + var3, var2 + var4);   // draw right line
						currentCanvas.drawLine(var + var3, var2 + var4, var, var2 + var4);   // draw bottom line
						currentCanvas.drawLine(var, var2 + var4, var, var2);           // draw left line
					}
					break;

				case 7: // filledbox
				var3 = readBits(11); // width
				var4 = readBits(11); // height

					red = readBits(8);    // red
					green = readBits(8);    // green
					blue = readBits(8);    // blue

					if ((activeCount == 1 && Renderer.layer != 0) || (activeCount == 2 && Renderer.layer == 0))
						break;              // layer not drawn

					currentCanvas.setColor(red, green, blue);  // change pen-color

					if (Renderer.clipTo(currentCanvas, 0, 0, screenWidth, screenHeight))
						currentCanvas.fillRect(var, var2, var3, var4); // draw quad

					break;

				case 26: // ellipse around a center point
				case 25: // ellipse around a center point
				var3 = readBits(11); // width
				var4 = readBits(11); // height

					red = readBits(8);    // red
					green = readBits(8);    // green
					blue = readBits(8);    // blue

					if ((activeCount == 1 && Renderer.layer != 0) || (activeCount == 2 && Renderer.layer == 0))
						break;              // layer not drawn

					currentCanvas.setColor(red, green, blue);  // change pen-color

				if (opcode == 25)
				{
					if (Renderer.clipTo(currentCanvas, 0, 0, screenWidth, screenHeight))
						currentCanvas.fillEllipse(var - var3 / 2, var2 - var4 / 2, var3, var4);

					break;
				}
				if (opcode == 26 && Renderer.clipTo(currentCanvas, 0, 0, screenWidth, screenHeight))
					currentCanvas.drawEllipse(var - var3 / 2, var2 - var4 / 2, var3, var4);
					break;

				case 8:
				case 9:
				var3 = readBits(11); // width
				var4 = readBits(11); // height
					// The 31-bit and 12-bit fields are read only to keep the stream aligned.
					int radius = readBits(31) << 1 >> 1; // 31 bits
					readBits(12);
					red = readBits(8);    // red
					green = readBits(8);    // green
					blue = readBits(8);    // blue

					if ((activeCount == 1 && Renderer.layer != 0) || (activeCount == 2 && Renderer.layer == 0))
						break;              // layer not drawn

					currentCanvas.setColor(red, green, blue);  // change pen-color
					// Opcode 9 fills an oval and then traces its outline one pixel larger on each
					// axis. Opcode 8 only fills, at the original size, because the decrement is
					// undone by the +1.
					if (opcode == 9)
					{
						if (Renderer.clipTo(currentCanvas, 0, 0, screenWidth, screenHeight))
						{
							currentCanvas.fillOval(var, var2, var3, var4);
							var3++;
							var4++;
							currentCanvas.drawEllipse(var, var2, var3, var4);
						}
					} else
					{
						if (Renderer.clipTo(currentCanvas, 0, 0, screenWidth, screenHeight))
						{
							var3--;
							var4--;
							currentCanvas.fillEllipse(var, var2, var3 + 1, var4 + 1);
						}
					}
					break;

				case 11: // size only, nothing drawn
				case 10:
					// Only the size operands are consumed, so the stream stays aligned. Nothing is
					// drawn.
					var3 = readBits(11);
					var4 = readBits(11);
					break;

				case 13: // define region rectangle
					var3 = readBits(11);
					var4 = readBits(11);
					if ((activeCount == 1 && Renderer.layer != 0) || (activeCount == 2 && Renderer.layer == 0))
						break;              // layer not drawn

					// A zero width or height clears the region to all zeros. Opcode 16 then treats
					// it as empty and sets it outright.
					if (var3 == 0 || var4 == 0)
					{
						regionRight = regionBottom = regionLeft = regionTop = 0;
					} else
					{
						regionLeft = var;
						regionTop = var2;
						regionRight = var + var3;
						regionBottom = var2 + var4;
					}

					break;

				case 12: // enable scissoring
					var3 = readBits(11);
					var4 = readBits(11);
					if ((activeCount == 1 && Renderer.layer != 0) || (activeCount == 2 && Renderer.layer == 0))
						break;              // layer not drawn

					// The right and bottom edges are exclusive, one past x+w and y+h. All edges
					// are then clamped to the screen. For example, x=-5, w=20 gives left 0 and
					// right 16.
					clipLeft = (short)( var);
					clipRight = (short)( var + var3 + 1);
					clipTop = (short)( var2);
					clipBottom = (short)( var2 + var4 + 1);

					if (clipLeft < 0)
						clipLeft = 0;
					if (clipTop < 0)
						clipTop = 0;
					if (clipRight > screenWidth)
						clipRight = (short)( screenWidth);
					if (clipBottom > screenHeight)
						clipBottom = (short)( screenHeight);

					break;
				case 14:
					var3 = readBits(11);
					var4 = readBits(11);
					if ((activeCount == 1 && Renderer.layer != 0) || (activeCount == 2 && Renderer.layer == 0))
						break;              // layer not drawn

					drawTiles(currentCanvas, var, var3, var2, var4);

					break;
				case 15: // line
					var3 = readBits(11);   // dest x coord
					var4 = readBits(11);   // dest y coord

					posXLine = (var3 << 21) >> 21;
					posYLine = (var4 << 21) >> 21;

					red = readBits(8);        // red
					green = readBits(8);        // green
					blue = readBits(8);        // blue

					if ((activeCount == 1 && Renderer.layer != 0) || (activeCount == 2 && Renderer.layer == 0))
						break;           // layer not drawn

					if (!Renderer.clipTo(currentCanvas, 0, 0, screenWidth, screenHeight))    // culled update
						break;					        // must be viewable

					currentCanvas.setColor(red, green, blue);          // set line color

					currentCanvas.drawLine(var, var2, var + posXLine, var2 + posYLine);
					break;

				case 16: // intersect region
					var3 = readBits(11);
					var4 = readBits(11);

					// An empty region is replaced by the new rectangle. Otherwise the two are
					// intersected: the larger left and top, and the smaller right and bottom, are
					// kept.
					if (regionLeft == regionRight && regionTop == regionBottom)
					{
						regionLeft = var;
						regionTop = var2;
						regionRight = var + var3;
						regionBottom = var2 + var4;
					} else
					{
						var3 += var;
						var4 += var2;

						if (var > regionLeft)
							regionLeft = var;
						if (var2 > regionTop)
							regionTop = var2;
						if (var3 < regionRight)
							regionRight = var3;
						if (var4 < regionBottom)
							regionBottom = var4;
					}
					break;

				case 17: // image from bank
					var3 = readBits(10);   // bitmap index

					// The layer filter and the bank-length check come after the index is read, so
					// skipping here keeps the stream aligned.
					if ((activeCount == 1 && Renderer.layer != 0) || (activeCount == 2 && Renderer.layer == 0) ||
					    images == null || var3 >= images.length)
						break;              // layer not drawn
					
					int imageWidth = 0;
					int imageHeight = 0;
					try
					{
						// If reading the size throws, for example because the slot is null, the
						// width and height stay 0.
						imageWidth = images[var3].getWidth();
						imageHeight = images[var3].getHeight();
					} catch (Exception e)
					{
					}

					short clipMinX = clipLeft;
					short clipMaxX = clipRight;
					short clipMinY = clipTop;
					short clipMaxY = clipBottom;
					int right = var + imageWidth;
					int bottom = var2 + imageHeight;

					if (clipMode != 0)
					{
						clipMaxY = 0;
						clipMinY = 0;
						clipMaxX = 0;
						clipMinX = 0;
					}
					boolean clipDisabled = (clipMinX == 0 && clipMaxX == 0 && clipMinY == 0 && clipMaxY == 0);

					// draw only the parts outside the scissor rectangle
					if (!clipDisabled && right > clipMinX && var < clipMaxX && var2 < clipMaxY && bottom > clipMinY)
					{
						// top
						if (bottom > clipMinY && var2 < clipMinY)
							if (Renderer.clipTo(currentCanvas, var, var2, right - var, clipMinY - var2))
								try
								{
									currentCanvas.drawBitmap(images[var3], var, var2, 0, true);
								} catch (Exception e)
								{
								}
						// bottom
						if (var2 < clipMaxY && bottom > clipMaxY)
							if (Renderer.clipTo(currentCanvas, var, clipMaxY, right - var, bottom - clipMaxY))
								try
								{
									currentCanvas.drawBitmap(images[var3], var, var2, 0, true);
								} catch (Exception e)
								{
								}
						// left
						if (right > clipMinX && var < clipMinX)
							if (Renderer.clipTo(currentCanvas, var, var2, clipMinX - var, bottom - var2))
								try
								{
									currentCanvas.drawBitmap(images[var3], var, var2, 0, true);
								} catch (Exception e)
								{
								}
						// right
						if (var < clipMaxX && right > clipMaxX)
							if (Renderer.clipTo(currentCanvas, clipMaxX, var2, right - clipMaxX, bottom - var2))
								try
								{
									currentCanvas.drawBitmap(images[var3], var, var2, 0, true);
								} catch (Exception e)
								{
								}
						break;
					}
					// Reached when the scissor is disabled or the image lies fully outside it, so
					// the whole image is drawn.
					if (Renderer.clipTo(currentCanvas, var, var2, imageWidth, imageHeight))
					{
						try
						{
							currentCanvas.drawBitmap(images[var3], var, var2, 0, true);
						} catch (Exception e)
						{
						}
					}
					break;
				case 21:      // character table entry
					var3 = readBits(16);      // table index
					int startChar0 = readBits(24);     // 24-bits
					int charCount = readBits(24);      // 24-bits
					int marginX = readBits(4);      // 4-bits
					int charSpace = readSignedBits(8, false);   // 8-bits

					// A null table entry or an out-of-range index throws. The exception is
					// ignored, so the operands read above are discarded.
					try
					{
						fontTables[var3].startChar = startChar0;
						fontTables[var3].marginX = marginX;
						fontTables[var3].charCount = charCount;
						fontTables[var3].charSpace = charSpace;

					} catch (Exception e)
					{
					}
					break;
				case 20:      // skipped 8-bit value
					readBits(8);
					break;
				case 24:      // save or restore region
					// A 1 bit saves the current region and a 0 bit restores the saved one.
					var3 = readBits(1);
					if (var3 == 1)
					{
						savedRegionLeft = regionLeft;
						savedRegionTop = regionTop;
						savedRegionRight = regionRight;
						savedRegionBottom = regionBottom;
					} else
					{
						regionLeft = savedRegionLeft;
						regionTop = savedRegionTop;
						regionRight = savedRegionRight;
						regionBottom = savedRegionBottom;
					}
					break;
				default:
			}                       // [end-switch-opcode]
		}                           // [end-while-opcode]

		// Drops any overlay left active by opcode 29 and restores the saved screen size, so the
		// next pass starts on the base canvas.
		overlayCanvas = null;

		screenWidth = v;
		screenHeight = w;

		if (hasSprites)
			inTransition = false;
	}


	/**
	 * Renders with the default drawer.
	 */
	public static void renderAll(Font g, boolean executeHandlers)
	{
		render(g, defaultDrawer);
	}

	/**
	 * Alignment 0 draws the bitmap with its origin at (x, y). For mirrored axes, the origin is
	 * measured from the opposite edge, less one tile size. For example, width 40, originX 10 and
	 * tileWidth 16 place the left edge at x-14. The alignment value is also passed to drawBitmap
	 * as its fourth argument.
	 */
	private static void drawAligned(Font target, Bitmap bitmap, int x, int y, int originX, int originY, int alignment)
	{
		switch (alignment)
		{
			case 0: // unmirrored
				target.drawBitmap(bitmap, x - originX, y - originY, 0, true);
				break;
			case 1: // mirrored horizontally
				target.drawBitmap(bitmap, x - (bitmap.getWidth() - originX - tileWidth), y - originY, 1, true);
				break;
			case 2: // mirrored vertically
				target.drawBitmap(bitmap, x - originX, y - (bitmap.getHeight() - originY - tileHeight), 2, true);
				break;
			case 3: // mirrored both ways
				target.drawBitmap(bitmap, x - (bitmap.getWidth() - originX - tileWidth), y - (bitmap.getHeight() - originY - tileHeight), 3, true);
				break;
		}
	}

	/*
	 * Searches for a value by key and occurance index. Once found, the value is
	 * copied to a cache entry.
	 * @param key key to search for.
	 * @param occurrence offset from the first match of the specified key.
	 * @param index cache-entry index used to store the value.
	 * @return boolean false if no match was found
	 */
	public static boolean findMatch(int key, int occurrence, int index)
	{
		boolean foundKey = false;
		// The scan starts at the first position of the key's group in sortedIndex order. -1 means
		// the key is absent, and false is returned.
		int keySearchPos = findGroupStart(key);

		if (keySearchPos != -1)
		{
			int match = 0;

			for (int j = keySearchPos; j < keyCount; j++)
			{
				// Occurrence 0 takes the first value of the group at once. From the second
				// position on, each step compares the key with the previous one and stops when it
				// changes, so the scan never runs past keyCount.
				if (match == occurrence)
				{
					setTextSlot(index, sortedValues[sortedIndex[j]]);
					foundKey = true;
					break;
				}

					/* stop once the key differs from the previous one */
				if (!(j == keySearchPos)
						&& (keys[sortedIndex[j]].compareTo(keys[sortedIndex[j - 1]]) != 0))
				{
					break;
				}
				match++;
			}
		}

		return foundKey;
	}

	/**
	 * Searches for a value by key and count. Once found, the values and keys
	 * are copied to cache entries.
	 *
	 * @param key      key to search for in map.
	 * @param maxResultCount    maximal results to find.
	 * @param keyIdx   index of the entry to store key to.
	 * @param index index of the entry to store value to.
	 * @return boolean true if key was found.
	 */
	public static boolean copyRange(int key, int maxResultCount, int keyIdx, int index)
	{
		boolean retVal = false;

		if ((entryCount > 0) && (key >= 0))
		{
			// Copies up to maxResultCount distinct keys from the group start onward, and their
			// values when index is not -1. Each entry whose key repeats the previous one extends
			// the window by one instead of being copied. For example, keys A, A, B with
			// maxResultCount 2 copy A and B.
			int keySearchPos = findGroupStart(key);

			if (keySearchPos != -1)
			{
				for (int j = keySearchPos; j < (keySearchPos + maxResultCount) && j < entryLimit; j++)
				{
					if (!(j == keySearchPos)
							&& keys[sortedIndex[j]].compareTo(keys[sortedIndex[j - 1]]) == 0)
					{
						maxResultCount++;
					} else
					{
						setTextSlot(keyIdx++, keys[sortedIndex[j]]);
						if (index != -1)
							setTextSlot(index++, sortedValues[sortedIndex[j]]);
					}
				}
				// True whenever the group start was found, even if nothing is copied, for example
				// when maxResultCount is 0.
				retVal = true;
			}
		}

		return retVal;
	}

}                                           // [end-class]
