/*
 * Loads a bitmap font resource that maps byte character codes to glyph rectangles in an atlas
 * image, and measures text in pixels. The constructor reads a length-prefixed image, a glyph table
 * and a UTF-8 charset string. encode turns a String into glyph codes by each character's position
 * in the charset. measure and measureBytes sum glyph widths, x offsets and spacing over those
 * codes.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

final class BitmapFont {
	int fontId;
	int lineHeight;
	private int glyphCount;
	private int[] glyphWidth;
	private int[] glyphHeight;
	int[] charIndex;
	private int[] glyphCodes;
	private int maxWidth;
	private int minWidth;
	protected int[] glyphX;
	protected int[] glyphY;
	protected int[] glyphOffsetX;
	protected int[] glyphOffsetY;
	protected Image atlas;
	int spacing = 1;
	private String charset;

	BitmapFont(int id) {
		this.fontId = id;

		try {
			// Starts at the int maximum so that the first glyph sets the minimum.
			this.minWidth = 2147483647;
			// Resource layout: 2-byte image length, image bytes, glyph count, line height, seven
			// bytes per glyph, width of the extra glyph, then a charset with a 2-byte length.
			DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream("/font" + id + ".fnt"));
			byte[] imgBytes = new byte[GameLoop.unsignedShort(is.readByte(), is.readByte())];

			for (int i = 0; i < imgBytes.length; ++i) {
				imgBytes[i] = is.readByte();
			}

			this.atlas = ResourceLoader.createImage(imgBytes);
			this.glyphCount = GameLoop.unsignedByte(is.readByte());
			// Maps every byte code to a glyph index, with -1 meaning not yet assigned.
			this.charIndex = new int[256];

			for (int i = 0; i < this.charIndex.length; ++i) {
				this.charIndex[i] = -1;
			}

			this.glyphWidth = new int[this.glyphCount + 1];
			this.glyphHeight = new int[this.glyphCount + 1 + 1];
			this.glyphCodes = new int[this.glyphCount + 1];
			this.glyphX = new int[this.glyphCount + 1];
			this.glyphY = new int[this.glyphCount + 1];
			this.glyphOffsetX = new int[this.glyphCount + 1];
			this.glyphOffsetY = new int[this.glyphCount + 1];
			this.lineHeight = GameLoop.unsignedByte(is.readByte());

			for (int i = 0; i < this.glyphCount; ++i) {
				this.glyphCodes[i] = GameLoop.unsignedByte(is.readByte());
				this.charIndex[this.glyphCodes[i]] = i;
				this.glyphX[i] = GameLoop.unsignedByte(is.readByte());
				this.glyphY[i] = GameLoop.unsignedByte(is.readByte());
				this.glyphWidth[i] = GameLoop.unsignedByte(is.readByte());
				this.glyphHeight[i] = GameLoop.unsignedByte(is.readByte());
				this.glyphOffsetX[i] = is.readByte();
				this.glyphOffsetY[i] = is.readByte();
				if (this.maxWidth < this.glyphWidth[i]) {
					this.maxWidth = this.glyphWidth[i];
				}

				if (this.minWidth > this.glyphWidth[i]) {
					this.minWidth = this.glyphWidth[i];
				}
			}

			// extra glyph used for code 1 (unknown characters)
			this.glyphCodes[this.glyphCount] = 1;
			this.charIndex[this.glyphCodes[this.glyphCount]] = this.glyphCount;
			this.glyphWidth[this.glyphCount] = GameLoop.unsignedByte(is.readByte());
			byte[] charsetBytes = new byte[GameLoop.unsignedShort(is.readByte(), is.readByte())];
			is.read(charsetBytes);
			this.charset = new String(charsetBytes, "UTF-8");
			// Codes that are still unmapped fall back to the charset position of "?", or to 0 when
			// the charset has none.
			int questionIndex = this.charset.indexOf("?");
			if (questionIndex == -1) {
				questionIndex = 0;
			}

			for (int i = 0; i < this.charIndex.length; ++i) {
				if (this.charIndex[i] == -1) {
					this.charIndex[i] = questionIndex;
				}
			}
			is.close();
		} catch (Exception e) {
		}

	}

	public final int offsetXOf(byte b) {
		return this.glyphOffsetX[this.charIndex[GameLoop.unsignedByte(b)]];
	}

	public final int widthOf(int glyphIndex) {
		return this.glyphWidth[glyphIndex];
	}

	/**
	 * Adds width, x offset and spacing for count bytes starting at offset; for example, widths 5
	 * and 6 with offset 0 and spacing 1 give 13. Null gives 0.
	 */
	public final int measureBytes(byte[] b, int offset, int count) {
		if (b == null) {
			return 0;
		} else {
			int total = 0;

			for (int i = 0; i < count; ++i) {
				int glyphIdx = this.charIndex[GameLoop.unsignedByte(b[offset + i])];
				total += this.widthOf(glyphIdx) + this.offsetXOf(b[offset + i]) + this.spacing;
			}

			return total;
		}
	}

	public final int measure(byte[] text) {
		return text != null ? this.measureBytes(text, 0, text.length) : 0;
	}

	/**
	 * Null text encodes to a single code 1; characters missing from the charset become 1, except
	 * newline, which becomes 5.
	 */
	public final byte[] encode(String text) {
		if (text == null) {
			byte[] b = new byte[1];
			b[0] = 1;
			return b;
		} else {
			byte[] b = new byte[text.length()];

			for (int i = 0; i < b.length; ++i) {
				char code = text.charAt(i);
				int refIndex = this.charset.indexOf(code);
				if (refIndex == -1) {
					b[i] = 1;
					if (code == 10) {
						b[i] = 5;
					}
				} else {
					b[i] = (byte) this.glyphCodes[refIndex];
				}
			}

			return b;
		}
	}

	public final int heightOf(int glyphIndex) {
		return this.glyphHeight[glyphIndex];
	}
}
