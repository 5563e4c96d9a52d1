/*
 * Parses a sprite blob into a frame table and a strip of equal-width image cells, optionally
 * recolours the strip's embedded palette, then draws single cells from that strip inside a clip.
 * The header holds cell width and height at bytes 2 and 3 and the frame count at byte 6. From byte
 * 7 comes a table of frameCount+1 offsets, then the cell-index list, then the encoded image. A
 * frame is the run of cell indexes between two consecutive offsets, and the animation tick picks
 * one of them by modulo. drawFrame and drawStep restore a full-screen clip when they finish.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
	public String name;
	public int width;
	public int height;
	public byte frameCount;
	/**
	 * Entries f and f+1 bound frame f's cells in frameData, and the final entry is the total
	 * length of the cell list.
	 */
	public byte[] frameOffsets;
	public byte[] frameData;
	public Image image = null;
	/**
	 * The number of cells across the image strip, for example 6 for a 96-pixel strip of 16-pixel
	 * cells.
	 */
	public int frameSteps;
	public DirectGraphics directGraphics;
	/**
	 * Holds the cell byte chosen by the last drawFrame call, before the mirror bit is removed.
	 */
	public int lastCell;

	public AnimatedSprite(byte[] data, String name) {
		this.name = name;
		this.width = data[2] & 255;
		this.height = data[3] & 255;
		this.frameCount = data[6];
		this.frameOffsets = new byte[this.frameCount + 1];
		System.arraycopy(data, 7, this.frameOffsets, 0, this.frameCount + 1);
		// This byte is also the last offset entry, so frameData is sized and filled from the same
		// length.
		byte dataLength = data[7 + this.frameCount];
		this.frameData = new byte[this.frameOffsets[this.frameCount]];
		System.arraycopy(data, 8 + this.frameCount, this.frameData, 0, dataLength);
		// A trailing letter in the name selects a palette row used to recolour the image
		char suffix;
		if ((suffix = name.charAt(name.length() - 1)) >= 65) {
			if (suffix >= 65 && suffix <= 90) {
				// Row 0 of the table holds the source colours, so 'A' selects row 1 and 'C'
				// selects row 3.
				int row = suffix - 65 + 1;
				// The palette chunk begins 37 bytes into the image data and is handed back to
				// PixelCipher at the same position before the image is decoded.
				byte[] palette = PixelCipher.extractChunk(data, 8 + this.frameCount + dataLength + 37);
				recolor(row, palette, ImagePalette.upperPalette);
				PixelCipher.appendChecksum(palette, data, palette.length, 8 + this.frameCount + dataLength + 37);
			} else if (suffix >= 97 && suffix <= 122) {
				int row = suffix - 97 + 1;
				byte[] palette = PixelCipher.extractChunk(data, 8 + this.frameCount + dataLength + 37);
				recolor(row, palette, ImagePalette.lowerPalette);
				PixelCipher.appendChecksum(palette, data, palette.length, 8 + this.frameCount + dataLength + 37);
			}
		}

		// The image is decoded from everything after the cell list, including any recoloured
		// palette.
		this.image = Image.createImage(data, 8 + this.frameCount + dataLength,
				data.length - (8 + this.frameCount + dataLength));
		this.frameSteps = this.image.getWidth() / this.width;
	}

	// Replaces every colour found in the table's first row with the matching colour of the given row
	private static void recolor(int index, byte[] palette, int[][] table) {
		// Colour entries start at byte 4 of the chunk and are three bytes each (red, green, blue).
		int offset = 4;

		while (offset < palette.length) {
			int red = palette[offset] & 255;
			int green = palette[offset + 1] & 255;
			int blue = palette[offset + 2] & 255;
			// For example, the bytes 0x12, 0x34 and 0x56 give 0x123456.
			int color = (red << 16 | green << 8 | blue) & 16777215;
			int column = 0;

			for (; column < table[0].length; ++column) {
				if (color == table[0][column]) {
					// A matching colour is left unchanged when the table has no row with this
					// index.
					if (table.length > index) {
						palette[offset] = (byte) ((table[index][column] & 16711680) >> 16);
						palette[offset + 1] = (byte) ((table[index][column] & '\uff00') >> 8);
						palette[offset + 2] = (byte) (table[index][column] & '\u00ff');
					}
					break;
				}
			}

			offset += 3;
		}

	}

	public final void drawFrame(Graphics graphics, int x, int y, int frame, int animTick) {
		try {
			graphics.setClip(x + 8 - this.width / 2, y - this.height, this.width, this.height);
			// Frames past the table are aliases: 10 draws frame 4, 11 draws frame 6, and any other
			// value draws nothing.
			if (frame >= this.frameCount) {
				if (frame == 10) {
					this.drawFrame(graphics, x, y, 4, animTick);
				} else if (frame == 11) {
					this.drawFrame(graphics, x, y, 6, animTick);
				}
				return;
			} else if (this.frameOffsets[frame + 1] - this.frameOffsets[frame] == 0) {
				return;
			} else {
				// For example, offsets 3 and 7 give four cells, and tick 9 picks frameData[3 + 9 %
				// 4] = frameData[4].
				animTick = this.frameData[this.frameOffsets[frame] + animTick
						% (this.frameOffsets[frame + 1] - this.frameOffsets[frame])] & 255;
				this.lastCell = animTick;
				// Cell value 255 marks a blank step.
				if ((animTick & 255) < 255) {
					// Cells from 128 on are drawn mirrored
					if (animTick >= 128) {
						animTick -= 128;
						x += 8 - this.width / 2;
						this.directGraphics = DirectUtils.getDirectGraphics(graphics);
						graphics.setClip(x, y - this.height, this.width, this.height);
						// With the strip flipped, cell n starts at imageWidth - width*(n+1). With
						// width 16, a 64-pixel image and cell 1, the image goes at x-32 and the
						// cell lands at x.
						this.directGraphics.drawImage(this.image,
								x - (this.image.getWidth() - this.width * (animTick + 1)), y - this.height, 20, 8192);
					} else {
						// The whole strip is shifted left by width*cell so that only the chosen
						// cell falls inside the clip.
						x += 8 - this.width / 2 - this.width * animTick;
						graphics.drawImage(this.image, x, y - this.height, 20);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		}
	}

	public final void drawClipped(Graphics graphics, int x, int y, int frame, int animTick, int clipLeft,
			int clipWidth) {
		int visibleWidth = this.width;
		int clipX = x;
		// Trims the cell against the window from clipLeft to clipLeft+clipWidth. For example, x=5,
		// clipLeft=10 and width 16 leave 11 visible pixels starting at 10.
		if (x <= clipLeft) {
			if ((visibleWidth = x + this.width - clipLeft) < 0) {
				visibleWidth = 0;
			}

			clipX = clipLeft;
		}

		if (x > clipLeft + clipWidth - this.width) {
			visibleWidth = clipLeft + clipWidth - x;
		}

		graphics.setClip(clipX, y - this.height, visibleWidth, 24);
		// Frames outside the table fall back to the first cell in the list.
		byte cell = this.frameData[0];
		if (frame < this.frameCount) {
			if (this.frameOffsets[frame + 1] - this.frameOffsets[frame] == 0) {
				return;
			}

			cell = this.frameData[this.frameOffsets[frame] + animTick
					% (this.frameOffsets[frame + 1] - this.frameOffsets[frame])];
		}

		if ((cell & 255) < 255) {
			// Anchor 36 is bottom-left, so the strip's bottom edge sits at y.
			graphics.drawImage(this.image, x + -this.width * cell, y, 36);
		}

	}

	public final void drawFrameFor(Graphics graphics, SpriteCache owner, int x, int y, int animTick) {
		// The owner records this sprite's size the first time it is drawn, and its facing value
		// selects the frame.
		if (owner.cachedWidth == 0) {
			owner.cachedWidth = this.width;
			owner.cachedHeight = this.height;
		}

		this.drawFrame(graphics, x, y, owner.facing, animTick);
	}

	public final void drawStep(Graphics graphics, int x, int y, int frame, boolean ownFrames) {
		graphics.setClip(x, y - this.height / 2, this.width, this.height);
		// Step frames come in pairs per cell. Frames beyond the strip go to a fallback, and so do
		// frames from 24 for sprites named "53" or "54" unless ownFrames is set.
		if (frame >= this.frameSteps * 2 || (("53".equals(this.name) || "54".equals(this.name)) && frame >= 24
				&& !ownFrames)) {
			if (!"53".equals(this.name) && !"54".equals(this.name) && this.name.indexOf("53") != 0
					&& this.name.indexOf("54") != 0) {
				// Other names draw step 0 of sprite "14" and log the failing name and index.
				SpriteCache.loadEntry("14").drawStep(graphics, x, y, 0, false);
				MainCanvas.debugLog.addElement("<msg>ch name " + this.name + " index " + frame);
			} else {
				// Frames past 24 of these sprites live in a companion sprite prefixed with "a"
				AnimatedSprite extra;
				// The companion is used only if it loaded and has enough steps for frame-24.
				if ((extra = SpriteCache.loadEntry("a" + this.name)) != null && extra.frameSteps * 2 > frame - 24) {
					extra.drawStep(graphics, x, y, frame - 24, false);
				}
			}
		} else if (frame % 2 == 1) {
			// Odd steps are the mirrored versions of the even ones
			DirectGraphics mirrored = DirectUtils.getDirectGraphics(graphics);
			graphics.setClip(x, y - this.height / 2, this.width, this.height);
			// For example, frame 3 shows cell 1 flipped, vertically centred on y by anchor 6.
			mirrored.drawImage(this.image, x - this.image.getWidth() + this.width + this.width * ((frame - 1) / 2), y,
					6, 8192);
		} else {
			graphics.drawImage(this.image, x - this.width * (frame / 2), y, 6);
		}

		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}
}
