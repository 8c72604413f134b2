/*
 * Loads sprite data from a little-endian stream and draws composed frames from one image, which is
 * loaded by id on first draw. offsets holds six bytes per image part: 16-bit x and y, then width
 * and height. frames lists seven bytes per placed part: part index, x and y offsets, and transform
 * flags. Each anchors entry lists four bytes per animation step, the first two being a frame
 * index. drawEntry picks a step from a countdown that setEntry resets, and drawFrame clips and
 * blits each part, mirroring or rotating it through Nokia DirectGraphics when needed.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	byte imageId;
	Image image;
	byte[] offsets;
	byte[][] frames, anchors;

	public SpriteSheet(final byte image_id) {
		this.imageId = image_id;
	}

	public final void load(final InputStream in) {
		// The first three bytes are read and discarded.
		readValue(in, 3);
		final int partCount = readValue(in, 2);
		this.offsets = new byte[partCount * 6];
		readBytes(in, this.offsets, 0, partCount * 6);
		this.frames = new byte[readValue(in, 2)][];
		for (int i = 0; i < this.frames.length; ++i) {
			final int framePartCount = readValue(in, 1);
			readBytes(in, this.frames[i] = new byte[framePartCount * 7], 0, framePartCount * 7);
		}
		this.anchors = new byte[readValue(in, 1)][];
		for (int j = 0; j < this.anchors.length; ++j) {
			// Two 16-bit values per entry are read and discarded before the step count.
			readValue(in, 2);
			readValue(in, 2);
			final int stepCount = readValue(in, 1);
			readBytes(in, this.anchors[j] = new byte[stepCount * 4], 0, stepCount * 4);
		}
	}

	final void drawFrame(int x, int y, final boolean unflippedX, final boolean flipY, final int frame, final Graphics graphics) {
		if (this.image == null)
			this.image = GameCanvas.loadImage(this.imageId);
		final byte[] parts = new byte[this.frames[frame].length];
		System.arraycopy(this.frames[frame], 0, parts, 0, this.frames[frame].length);
		final int width = this.image.getWidth();
		final int height = this.image.getHeight();
		for (int i = 0; i < parts.length; i += 7) {
			final int piece = (parts[i] & 0xFF) + (parts[i + 1] << 8);
			final int offset = piece * 6;
			int transform = parts[i + 6];
			int srcX = this.combineBytes(this.offsets[offset], this.offsets[offset + 1]);
			int srcY = this.combineBytes(this.offsets[offset + 2], this.offsets[offset + 3]);
			int srcW = this.offsets[offset + 4];
			// Width and height are unsigned bytes in the range 0 to 255.
			if (srcW < 0)
				srcW += 256;
			int srcH = this.offsets[offset + 5];
			if (srcH < 0)
				srcH += 256;
			// The source rectangle is trimmed to the image edge, and parts that become empty are
			// skipped.
			if (srcX + srcW > width)
				srcW = width - srcX;
			if (srcY + srcH > height)
				srcH = height - srcY;
			if (srcW > 0 && srcH > 0) {
				final int originX = x;
				final int originY = y;
				int dx = this.combineBytes(parts[i + 2], parts[i + 3]);
				int dy = this.combineBytes(parts[i + 4], parts[i + 5]);
				// A mirrored part's offset is pushed past its own size and pulled back below. For
				// example, with x 50, dx 10 and srcW 8, an unflipped part covers 60 to 68, while
				// with unflippedX false it covers 32 to 40, the mirror around x, and its own
				// mirror bit is toggled.
				if ((transform & 0x1) != 0x0)
					dx += srcW;
				if ((transform & 0x2) != 0x0)
					dy += srcH;
				int drawX;
				int drawY;
				if (!unflippedX) {
					drawX = originX - dx;
					transform ^= 0x1;
				} else
					drawX = originX + dx;
				if (flipY) {
					drawY = originY - dy;
					transform ^= 0x2;
				} else
					drawY = originY + dy;
				final int clipH;
				final int clipW;
				// With the rotate bit set, the clip swaps width and height.
				if ((transform & 0x4) != 0x0) {
					if ((transform & 0x1) == 0x0)
						drawX -= srcH;
					if ((transform & 0x2) != 0x0)
						drawY -= srcW;
					clipW = srcH;
					clipH = srcW;
				} else {
					if ((transform & 0x1) != 0x0)
						drawX -= srcW;
					if ((transform & 0x2) != 0x0)
						drawY -= srcH;
					clipW = srcW;
					clipH = srcH;
				}
				// Maps the source rectangle into the transformed image so that drawX - srcX places
				// the wanted region at the clip. For example, mirroring a part at srcX 0 with
				// width 16 in a 64-wide image puts it at 48. Values outside 1 to 4 are drawn
				// untransformed.
				switch (transform) {
					case 1: {
						srcX = width - srcX - srcW;
						break;
					}
					case 2: {
						srcY = height - srcY - srcH;
						break;
					}
					case 3: {
						srcX = width - srcX - srcW;
						srcY = height - srcY - srcH;
						break;
					}
					case 4: {
						final int oldY = srcY;
						srcY = srcX;
						srcX = height - oldY - srcH;
						break;
					}
					default: {
						transform = 0;
						break;
					}
				}
				// If the part starts above the top, the clip begins at 0 and is shortened by the
				// overhang; for example, drawY -5 with clipH 20 gives height 15.
				if (drawY < 0) {
					graphics.setClip(drawX, 0, clipW, clipH + drawY);
					graphics.clipRect(drawX, 0, clipW, clipH + drawY);
				} else if (drawY > 208) {
					graphics.setClip(drawX, drawY, clipW, 208 - clipH);
					graphics.clipRect(drawX, drawY, clipW, 208 - clipH);
				} else {
					graphics.setClip(drawX, drawY, clipW, clipH);
					graphics.clipRect(drawX, drawY, clipW, clipH);
				}
				// Anchor 20 is Graphics.TOP | LEFT. The whole image is placed so the part lands on
				// the clip, and the clip limits drawing to that part.
				drawImageRotated(graphics, this.image, drawX - srcX, drawY - srcY, 20, transform);
			}
		}
	}

	public static final void drawImageRotated(final Graphics graphics, final Image image, final int x, final int y, final int anchor, final int transform) {
		int manipulation = 0;
		// Maps to DirectGraphics FLIP_HORIZONTAL (8192), FLIP_VERTICAL (16384), or a rotation in
		// degrees.
		switch (transform) {
			case 1: {
				manipulation = 8192;
				break;
			}
			case 2: {
				manipulation = 16384;
				break;
			}
			case 3: {
				manipulation = 180;
				break;
			}
			case 4: {
				manipulation = 90;
				break;
			}
			default: {
				manipulation = 0;
				break;
			}
		}
		if (manipulation == 0) {
			graphics.drawImage(image, x, y, anchor);
		} else {
			final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
			directGraphics.drawImage(image, x, y, anchor, manipulation);
		}
	}

	static final int readBytes(final InputStream inputStream, final byte[] buffer, final int offset, final int length) {
		try {
			for (int i = 0; i < length; ++i)
				buffer[offset + i] = (byte) inputStream.read();
			return length;
		} catch (Exception ex) {
			return -1;
		}
	}

	public static final int readValue(final InputStream inputStream, final int byteCount) {
		try {
			// Little-endian: for example, bytes 0x34 then 0x12 with byteCount 2 give 0x1234.
			int value = inputStream.read();
			if (byteCount > 1)
				value += inputStream.read() << 8;
			if (byteCount > 2)
				value += inputStream.read() << 16;
			if (byteCount > 3)
				value += inputStream.read() << 24;
			return value;
		} catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		}
	}

	public final void drawEntry(final int x, final int y, final boolean unflippedX, final boolean flipY, final int entry, final int remaining, final Graphics graphics) {
		// Steps count from the first one: with 5 steps, remaining 5 gives step 0 and remaining 1
		// gives step 4.
		final int step = this.anchors[entry].length / 4 - remaining;
		// Frames are drawn only for x between -1 and 177, and the clip is always reset to the full
		// 176 by 208 area afterwards.
		if (x < 178 && x > -2)
			this.drawFrame(x, y, unflippedX, flipY, this.combineBytes(this.anchors[entry][step * 4], this.anchors[entry][step * 4 + 1]), graphics);
		graphics.setClip(0, 0, 176, 208);
	}

	// Restarts the step counter when the entry changes or its steps have run out.
	public final void setEntry(final byte[] state, final int index, final byte entry) {
		// state[index] holds the entry and state[index + 1] holds its remaining step count.
		if (state[index] != entry) {
			state[index] = entry;
			state[index + 1] = (byte) (this.anchors[entry].length / 4);
		} else if (state[index + 1] == 0) {
			state[index] = entry;
			state[index + 1] = (byte) (this.anchors[entry].length / 4);
		}
	}

	/**
	 * Decodes a little-endian signed 16-bit value. For example, low -1 and high 1 give 256 - 1 +
	 * 256 = 511, and low -2 and high -1 give 65534, which is folded down to -2.
	 */
	public final int combineBytes(final byte low, final byte high) {
		int value = high;
		if (high < 0)
			value += 256;
		int result = (value << 8) + low;
		if (low < 0)
			result += 256;
		if (result > 32767)
			result -= 65536;
		return result;
	}
}
