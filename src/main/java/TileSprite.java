/*
 * Decodes one animated tile from a byte block and draws it as a 16-by-16 square made of four
 * 8-by-8 quarters. The block holds a header byte, a 20-byte slot table per frame and an encoded
 * image used as a strip of 8-pixel-wide cells. drawTile picks the frame from the tick, uses the
 * flag bits to choose one table slot per quarter, and shows the cell that slot names through an
 * 8-by-8 clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSprite {
	public byte[] frames;
	public byte[] cornerIndex = new byte[4];
	public byte frameCount;
	public int frameIndex;
	public boolean fastAnimation;
	public Image tileImage;
	public boolean flagBit0;
	public boolean flagBit1;
	public boolean flagBit2;
	public boolean flagBit3;
	public boolean flagBit4;
	public boolean flagBit5;
	public boolean flagBit6;
	public boolean flagBit7;

	public TileSprite(byte[] data, int offset, int length, int tileId) {
		// The low four bits give 1 to 16 frames; bit 4 selects the faster animation.
		this.frameCount = (byte)((data[offset] & 15) + 1);
		this.fastAnimation = (data[offset] & 16) >= 16;
		this.frames = new byte[20 * this.frameCount];
		System.arraycopy(data, offset + 2, this.frames, 0, 20 * this.frameCount);
		// patch the embedded image data with an alternative palette block when one is configured
		if (PixelCipher.currentChapter > -1 && tileId != -1 && PixelCipher.mapTileData[PixelCipher.currentChapter][tileId] > 0) {
			// The patch overwrites bytes of the caller's data array in place, 41 bytes into the
			// image data, before the image is created.
			byte[] patch = PixelCipher.readResource(new StringBuffer().append("/d/").append(tileId).append(".tij").append(PixelCipher.mapTileData[PixelCipher.currentChapter][tileId]).toString());
			System.arraycopy(patch, 0, data, 20 * this.frameCount + offset + 2 + 41, patch.length);
		}

		// Image data follows the header byte, the unread byte at offset + 1 and the frame tables:
		// with two frames it begins at offset + 42 and runs length - 42 bytes.
		this.tileImage = Image.createImage(data, 20 * this.frameCount + offset + 2, length - (20 * this.frameCount + 2));
	}

	public final void drawTile(Graphics g, int x, int y, byte flags, int tick) {
		if (!this.fastAnimation) {
			// Tiles advance one frame per 4 ticks, fast ones per 2.
			tick >>= 2;
		} else {
			tick >>= 1;
		}

		this.flagBit0 = (flags & 1) > 0;
		this.flagBit1 = (flags & 2) > 0;
		this.flagBit2 = (flags & 4) > 0;
		this.flagBit3 = (flags & 8) > 0;
		this.flagBit4 = (flags & 16) > 0;
		this.flagBit5 = (flags & 32) > 0;
		this.flagBit6 = (flags & 64) > 0;
		this.flagBit7 = (flags & 128) > 0;
		// Each quarter q takes slot q + 4*a + 8*b from two flag bits a and b, or q + 16 when both
		// are clear and a third bit is set: top-left uses bits 1, 0 and 4, top-right 2, 0, 5,
		// bottom-left 1, 3, 6, bottom-right 2, 3, 7. Flags 3 give slots 12, 9, 6 and 3.
		if (this.flagBit1 && this.flagBit0) {
			this.cornerIndex[0] = 12;
		} else if (this.flagBit1 && !this.flagBit0) {
			this.cornerIndex[0] = 4;
		} else if (!this.flagBit1 && this.flagBit0) {
			this.cornerIndex[0] = 8;
		} else if (!this.flagBit1 && !this.flagBit0 && this.flagBit4) {
			this.cornerIndex[0] = 16;
		} else {
			this.cornerIndex[0] = 0;
		}

		if (this.flagBit2 && this.flagBit0) {
			this.cornerIndex[1] = 13;
		} else if (this.flagBit2 && !this.flagBit0) {
			this.cornerIndex[1] = 5;
		} else if (!this.flagBit2 && this.flagBit0) {
			this.cornerIndex[1] = 9;
		} else if (!this.flagBit2 && !this.flagBit0 && this.flagBit5) {
			this.cornerIndex[1] = 17;
		} else {
			this.cornerIndex[1] = 1;
		}

		if (this.flagBit1 && this.flagBit3) {
			this.cornerIndex[2] = 14;
		} else if (this.flagBit1 && !this.flagBit3) {
			this.cornerIndex[2] = 6;
		} else if (!this.flagBit1 && this.flagBit3) {
			this.cornerIndex[2] = 10;
		} else if (!this.flagBit1 && !this.flagBit3 && this.flagBit6) {
			this.cornerIndex[2] = 18;
		} else {
			this.cornerIndex[2] = 2;
		}

		if (this.flagBit2 && this.flagBit3) {
			this.cornerIndex[3] = 15;
		} else if (this.flagBit2 && !this.flagBit3) {
			this.cornerIndex[3] = 7;
		} else if (!this.flagBit2 && this.flagBit3) {
			this.cornerIndex[3] = 11;
		} else if (!this.flagBit2 && !this.flagBit3 && this.flagBit7) {
			this.cornerIndex[3] = 19;
		} else {
			this.cornerIndex[3] = 3;
		}

		this.frameIndex = this.frameCount > 0 ? tick % this.frameCount : 0;
		g.setClip(x, y, 8, 8);
		// The slot's byte times 8 shifts the image left so that cell lands in the clip; value 3
		// draws the image 24 pixels left of x. Anchor 20 is TOP | LEFT, and both rows use the
		// image's top 8 pixels.
		g.drawImage(this.tileImage, x - (this.frames[this.frameIndex * 20 + this.cornerIndex[0]] << 3), y, 20);
		g.setClip(x + 8, y, 8, 8);
		g.drawImage(this.tileImage, x + 8 - (this.frames[this.frameIndex * 20 + this.cornerIndex[1]] << 3), y, 20);
		g.setClip(x, y + 8, 8, 8);
		g.drawImage(this.tileImage, x - (this.frames[this.frameIndex * 20 + this.cornerIndex[2]] << 3), y + 8, 20);
		g.setClip(x + 8, y + 8, 8, 8);
		g.drawImage(this.tileImage, x + 8 - (this.frames[this.frameIndex * 20 + this.cornerIndex[3]] << 3), y + 8, 20);
	}
}
