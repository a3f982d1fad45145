/*
 * Draws each frame onto a fixed 240x320 logical screen that is centered on the real canvas, and
 * wraps the MIDP Graphics of a GameScreen. render clears the canvas and then either shows a pause
 * message or hands the renderer to the game, which calls back into the text, sprite and shape
 * methods here. Methods named AtCamera map world coordinates to screen coordinates through
 * camX/camY, which updateCamera copies from the CameraController, plus a per-instance offset.
 * Fonts and images load lazily on first use and are then cached.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameRenderer {
	/**
	 * Logical screen size, set by the constructor and used for clipping, centering and fillScreen.
	 */
	static int SCREEN_W;
	static int SCREEN_H;
	/**
	 * Camera view origin, copied from the camera by updateCamera and read by every AtCamera
	 * method, so those methods use the position from the last update.
	 */
	private static int camX;
	private static int camY;
	/**
	 * Added after the camera is subtracted, which shifts all camera-relative drawing by a fixed
	 * amount.
	 */
	int offsetX;
	int offsetY;
	private Graphics graphics;
	private GameLoop gameLoop;
	CameraController camera;
	private BitmapFont[] fonts = new BitmapFont[4];
	GameScreen screen;
	/**
	 * One buffer shared by every formatNumber call; 20 bytes holds any int's digits.
	 */
	private static byte[] digits = new byte[20];
	/**
	 * Image cache indexed like ResourceLoader's image table and filled by getImage.
	 */
	private static final Image[] images = new Image[200];

	public GameRenderer(GameLoop gameLoop) {
		this.gameLoop = gameLoop;
		SCREEN_W = 240;
		SCREEN_H = 320;
		this.screen = new GameScreen();
		this.camera = new CameraController();
		this.graphics = this.screen.getCanvasGraphics();
		this.screen.setFullScreenMode(true);
	}

	/**
	 * Must run before camera-relative drawing in a frame, because the AtCamera methods read the
	 * static copies it refreshes; it also resets the clip to the logical screen.
	 */
	public final void updateCamera(int dt) {
		this.camera.update(dt);
		camX = this.camera.viewX;
		camY = this.camera.viewY;
		this.setClip(0, 0, SCREEN_W, SCREEN_H);
	}

	public final void setOffset(int offsetX, int offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public final void render() {
		this.graphics.setClip(0, 0, this.screen.getWidth(), this.screen.getHeight());
		this.graphics.setColor(0);
		this.graphics.fillRect(0, 0, this.screen.getWidth(), this.screen.getHeight());
		// Centers the logical screen: a 480x640 canvas gives a translation of (120, 160).
		this.graphics.translate((this.screen.getWidth() - SCREEN_W) / 2, (this.screen.getHeight() - SCREEN_H) / 2);
		if (GameLoop.paused) {
			// Paused: a plain background with one centered message
			this.graphics.translate(-this.graphics.getTranslateX(), -this.graphics.getTranslateY());
			this.graphics.setClip(0, 0, 800, 800);
			this.graphics.setColor(16228905);
			byte[] message = GameLoop.resources.getUiString(92);
			BitmapFont font = this.getFont(1);
			this.graphics.fillRect(0, 0, 800, 800);
			this.drawCenteredString(font.fontId, message, SCREEN_W / 2, SCREEN_H / 2);
			this.screen.flushGraphics();
		} else {
			GameLoop.game.render(this);
			this.screen.flush();
			// MIDP translate adds to the current translation, so it is reset to zero here or the
			// next frame's centering would stack on this one.
			this.graphics.translate(-this.graphics.getTranslateX(), -this.graphics.getTranslateY());
		}
	}

	public final int takeKey() {
		return this.screen.takeKey();
	}

	/**
	 * Byte values 1 and 5 draw nothing, though drawGlyphs still advances past them by their glyph
	 * width; anchor 20 is TOP|LEFT.
	 */
	public final void drawChar(int fontId, byte ch, int x, int y) {
		BitmapFont font = this.getFont(fontId);
		int glyph = font.charIndex[GameLoop.unsignedByte(ch)];
		if (ch != 1 && ch != 5) {
			this.graphics
					.drawRegion(
							font.atlas,
							font.glyphX[glyph],
							font.glyphY[glyph],
							font.widthOf(glyph),
							font.heightOf(glyph),
							0,
							x + font.glyphOffsetX[glyph],
							y + font.glyphOffsetY[glyph],
							20);
		}

	}

	public final void drawString(int fontId, byte[] text, int x, int y) {
		this.drawGlyphs(fontId, text, 0, text.length, x, y);
	}

	public final void drawGlyphs(int fontId, byte[] text, int offset, int length, int x, int y) {
		BitmapFont font = this.getFont(fontId);

		for (int index = 0; index < length; ++index) {
			this.drawChar(fontId, text[offset + index], x, y);
			int glyph = font.charIndex[GameLoop.unsignedByte(text[offset + index])];
			// Advance = glyph width + glyph x offset + font spacing; a 6-pixel glyph with offset 1
			// and spacing 1 moves the pen 8 pixels.
			x += font.widthOf(glyph) + font.glyphOffsetX[glyph] + font.spacing;
		}

	}

	/**
	 * The digits are measured and then drawn so the number's midpoint sits at x.
	 */
	public final void drawCenteredNumber(int fontId, int value, int x, int y) {
		int length = countDigits(value);
		byte[] text = formatNumber(value, length);
		this.drawGlyphs(fontId, text, 0, length, x - this.getFont(fontId).measureBytes(text, 0, length) / 2, y);
	}

	public final void drawCenteredString(int fontId, byte[] text, int x, int y) {
		BitmapFont font = this.getFont(fontId);
		this.drawString(fontId, text, x - font.measure(text) / 2, y);
	}

	/**
	 * Fills the shared digits buffer from the right and returns it, so the result is overwritten
	 * by the next call. Example: value 305, length 3 writes '3','0','5' (48 is ASCII '0'). Only
	 * the first length bytes are meaningful.
	 */
	public static byte[] formatNumber(int value, int length) {
		for (int index = length - 1; index >= 0; --index) {
			digits[index] = (byte)(value % 10 + 48);
			value /= 10;
		}

		return digits;
	}

	/**
	 * Returns 1 for zero and for any negative value, so zero prints as a single '0'.
	 */
	public static int countDigits(int value) {
		int count;
		for (count = 0; value > 0; ++count) {
			value /= 10;
		}

		if (count == 0) {
			count = 1;
		}

		return count;
	}

	/**
	 * Sprite table columns: 0 image index, 1-2 source x/y, 3-4 width/height. Indexes outside the
	 * table draw nothing.
	 */
	public final void drawSprite(int sprite, int x, int y, int transform) {
		if (sprite < ResourceLoader.getSpriteCount() && sprite >= 0) {
			int imageIndex = ResourceLoader.getSpriteValue(sprite, 0);
			// A fixed set of image indexes is drawn only when GameManager.blood is set.
			if (GameManager.blood || imageIndex != 4 && imageIndex != 41 && imageIndex != 43 && imageIndex != 58 && imageIndex != 85 && imageIndex != 95 && imageIndex != 127) {
				Image image = this.getImage(imageIndex);
				this.graphics
						.drawRegion(
								image, ResourceLoader.getSpriteValue(sprite, 1), ResourceLoader.getSpriteValue(sprite, 2), ResourceLoader.getSpriteValue(sprite, 3), ResourceLoader.getSpriteValue(sprite, 4), transform, x, y, 20);
			}
		}
	}

	/**
	 * World to screen: x = 300 with camX = 200 and offsetX = 10 draws at 110.
	 */
	public final void drawAtCamera(int sprite, int x, int y, int transform) {
		this.drawSprite(sprite, x - camX + this.offsetX, y - camY + this.offsetY, transform);
	}

	public final void drawLineAtCamera(int x1, int y1, int x2, int y2) {
		this.graphics.drawLine(x1 - camX + this.offsetX, y1 - camY + this.offsetY, x2 - camX + this.offsetX, y2 - camY + this.offsetY);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		this.graphics.drawLine(x1, y1, x2, y2);
	}

	public final void drawRectAtCamera(int x, int y, int width, int height) {
		this.graphics.drawRect(x - camX + this.offsetX, y - camY + this.offsetY, width, height);
	}

	public final void setColor(int color) {
		this.graphics.setColor(color);
	}

	public final Canvas getCanvas() {
		return this.screen;
	}

	public final Graphics getGraphics() {
		return this.graphics;
	}

	/**
	 * Created on first request; the array limits ids to 0-3.
	 */
	public final BitmapFont getFont(int fontId) {
		if (this.fonts[fontId] == null) {
			this.fonts[fontId] = new BitmapFont(fontId);
		}

		return this.fonts[fontId];
	}

	public final void fillRect(int x, int y, int width, int height, int color) {
		this.graphics.setColor(color);
		this.graphics.fillRect(x, y, width, height);
	}

	public final void fillScreen(int color) {
		this.fillRect(0, 0, SCREEN_W, SCREEN_H, color);
	}

	public final void fillCameraRect(int x, int y, int width, int height, int color) {
		this.graphics.setColor(color);
		this.graphics.fillRect(x - camX + this.offsetX, y - camY + this.offsetY, width, height);
	}

	/**
	 * Loads every image into the cache up front, after garbage collection, so later draws do not
	 * load files.
	 */
	public final void preloadImages() {
		System.gc();
		System.gc();
		System.gc();
		System.gc();
		int count = ResourceLoader.getImageCount();

		for (int index = 0; index < count; ++index) {
			this.getImage(index);
		}

	}

	/**
	 * Column 0 of the image table is 0 for an image loaded from a file; otherwise it is the
	 * transform applied to a copy of the image whose index is in column 1, which is itself
	 * resolved through this cache.
	 */
	private Image getImage(int index) {
		if (images[index] == null) {
			if (ResourceLoader.getImageValue(index, 0) == 0) {
				images[index] = ResourceLoader.loadImage(2, index);
			} else {
				// Derived image: a transformed copy of another entry
				Image source = this.getImage(ResourceLoader.getImageValue(index, 1));
				images[index] = Image.createImage(source, 0, 0, source.getWidth(), source.getHeight(), ResourceLoader.getImageValue(index, 0));
			}
		}

		return images[index];
	}

	/**
	 * Returns 0 for an index at or past the end of the sprite table.
	 */
	public static int getSpriteWidth(int sprite) {
		return sprite < ResourceLoader.getSpriteCount() ? ResourceLoader.getSpriteValue(sprite, 3) : 0;
	}

	public static int getSpriteHeight(int sprite) {
		return sprite < ResourceLoader.getSpriteCount() ? ResourceLoader.getSpriteValue(sprite, 4) : 0;
	}

	public final void setClip(int x, int y, int width, int height) {
		this.graphics.setClip(x, y, width, height);
	}
}
