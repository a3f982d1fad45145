/**
 * One tile grid of a map. Visual layers draw cell value v as the frames.bin sprite tileSet + tileList[v]
 * (or, when tileTable[v] is not empty, its frames in turn, tileDelays[v] * 10 ms each); the type 1 layer
 * holds the collision and route codes that Level.tileAt reads.
 */
public final class Layer {
	/**
	 * Bit flags are only stored here; nothing in this class reads them.
	 */
	int flags;
	int type;
	/**
	 * Indexed by cell value. It must be set and cover every animated value before render runs.
	 */
	int[] tileDelays;
	int width;
	int height;
	private Level level;
	private int tileSet;
	private byte[] cells;
	private int[] sprites;
	private int[] tileList = new int[0];
	private int[][] tileTable = new int[0][];

	public Layer(Level level, int width, int height, int tileSet) {
		this.level = level;
		this.width = width;
		this.height = height;
		this.tileSet = tileSet;
		// Cells hold one byte each, so a cell value is 0..255 once read unsigned.
		this.cells = new byte[width * height];
		this.sprites = new int[width * height];
	}

	public final void setTileTable(int[][] table) {
		this.tileTable = table;
	}

	public final void setTileList(int[] list) {
		this.tileList = list;
	}

	public final void setTile(int x, int y, byte value) {
		this.cells[y * this.width + x] = value;
	}

	public final int get(int x, int y) {
		return GameLoop.unsignedByte(this.cells[y * this.width + x]);
	}

	// Resolves every cell to the sprite it shows (-1 for none).
	public final void apply() {
		for (int i = 0; i < this.cells.length; ++i) {
			int value = GameLoop.unsignedByte(this.cells[i]);
			// Values outside tileList draw nothing. This must run again after setTile or
			// setTileList, or the sprite cache is stale.
			this.sprites[i] = value < this.tileList.length ? this.tileSet + this.tileList[value] : -1;
		}
	}

	public final void render(GameRenderer g) {
		for (int i = 0; i < this.cells.length; ++i) {
			int value = GameLoop.unsignedByte(this.cells[i]);
			int sprite = this.sprites[i];
			// A value with an empty frame list keeps the still sprite that apply chose.
			if (value < this.tileTable.length && this.tileTable[value].length > 0) {
				int[] frames = this.tileTable[value];
				// Frame = time / (delay * 10) % frame count. With delay 5 and 3 frames, time 230
				// gives 230 / 50 = 4, and 4 % 3 = frame 1. The max keeps a delay of 0 from
				// dividing by zero.
				sprite = this.tileSet + frames[this.level.time / (Math.max(1, this.tileDelays[value]) * 10) % frames.length];
			}
			// Cell i sits at column i % width and row i / width, scaled by the tile size.
			g.drawAtCamera(sprite, i % this.width * Actor.tileWidth, i / this.width * Actor.tileHeight, 0);
		}
	}
}
