/*
 * Reads one stage from a /map<stageIndex>.bin resource and builds its script, camera, layers and
 * actors. The constructor opens the stream and reads the byte total into
 * ResourceLoader.bytesToRead; each byte read afterwards increments ResourceLoader.bytesRead, so
 * the two counters track loading progress. run, usable as a thread body, parses a header and then
 * each layer in file order, so every read depends on the ones before it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class MapLoader implements Runnable {
	private Level level;
	private DataInputStream input;
	/**
	 * A three-byte value from the header that run copies into every layer's flags.
	 */
	private int layerFlags;
	private final Level owner;

	/**
	 * The constructor already reads the first two bytes, so run must be called after it on the
	 * same stream.
	 */
	public MapLoader(Level owner, Level level) {
		this.owner = owner;
		this.level = level;
		this.input = null;
		System.gc();
		InputStream stream = this.getClass().getResourceAsStream(new StringBuffer().append("/map").append(owner.stageIndex).append(".bin").toString());
		this.input = new DataInputStream(stream);

		try {
			ResourceLoader.bytesToRead = this.readShort();
		} catch (IOException e) {
		}
	}

	/**
	 * Reads two bytes in order and combines them with GameLoop.unsignedShort; both count toward
	 * bytesRead.
	 */
	private int readShort() throws IOException {
		return GameLoop.unsignedShort(this.readByte(), this.readByte());
	}

	private byte readByte() throws IOException {
		ResourceLoader.bytesRead++;
		return this.input.readByte();
	}

	/**
	 * Header: script id, map width and height, two skipped bytes, layer count, actor capacity,
	 * start tile x and y, direction, one skipped byte, then the three flag bytes. The layers
	 * follow.
	 */
	public final void run() {
		try {
			int scriptId = this.readShort();
			this.level.script = null;
			this.level.script = new ScriptInterpreter(null, this.level, scriptId);
			this.owner.actors = new Actor[10];
			this.owner.actorCount = 0;
			Level.setMapWidth(this.owner, this.readShort());
			Level.setMapHeight(this.owner, this.readShort());
			GameLoop.unsignedByte(this.readByte());
			GameLoop.unsignedByte(this.readByte());
			int layerCount = GameLoop.unsignedByte(this.readByte());
			int actorCapacity = GameLoop.unsignedByte(this.readByte());
			// Tile to pixel centre with 20-pixel tiles: tile 3 gives 3 * 20 + 10 = 70.
			int startX = GameLoop.unsignedByte(this.readByte()) * 20 + 10;
			int startY = GameLoop.unsignedByte(this.readByte()) * 20 + 10;
			int direction = GameLoop.unsignedByte(this.readByte());
			PlayerUnit player = this.owner.game.player;
			// A saved position overrides the map's start position
			if (Level.isRestoring(this.owner)) {
				startX = Level.restoreX(this.owner);
				startY = Level.restoreY(this.owner);
				direction = Level.restoreDirection(this.owner);
				Level.clearRestore(this.owner, false);
			}

			// The camera follows the player from the start position before any layer is read.
			CameraController camera = this.owner.game.host.renderer.camera;
			camera.setMap(this.level);
			player.posX = startX;
			player.posY = startY;
			camera.followTarget(player);
			camera.setEnabled(true);
			GameLoop.unsignedByte(this.readByte());
			int high = GameLoop.unsignedByte(this.readByte());
			int middle = GameLoop.unsignedByte(this.readByte());
			// Three bytes, high byte first: 0x01, 0x02, 0x03 give 0x010203.
			this.layerFlags = high << 16 | middle << 8 | GameLoop.unsignedByte(this.readByte());
			this.owner.layers = new Layer[layerCount];
			// Every actor table gets 30 slots beyond the capacity in the header.
			this.owner.tiles = new Actor[actorCapacity + 30];
			this.owner.spawns = new Actor[actorCapacity + 30];
			this.owner.items = new Actor[actorCapacity + 30];
			this.owner.enemies = new Actor[actorCapacity + 30];
			this.owner.bullets = new Actor[actorCapacity + 30];

			for (int layerIndex = 0; layerIndex < layerCount; ++layerIndex) {
				int flags = this.layerFlags;
				int type = GameLoop.unsignedByte(this.readByte());
				int tileSet = GameLoop.unsignedByte(this.readByte());
				int width = this.readShort();
				int height = this.readShort();
				Layer layer = new Layer(this.level, width, height, tileSet);
				layer.flags = flags;
				layer.type = type;
				int count = GameLoop.unsignedByte(this.readByte());
				int i;
				int j;
				// Every layer except type 1 carries tile tables: a list of values, then a delay
				// and a length for each entry, then that many bytes for each table.
				if (type != 1) {
					int[] tileList = new int[count];

					for (i = 0; i < count; ++i) {
						tileList[i] = GameLoop.unsignedByte(this.readByte());
					}

					layer.tileDelays = new int[count];
					int[][] tileTable = new int[count][];

					for (i = 0; i < count; ++i) {
						layer.tileDelays[i] = GameLoop.unsignedByte(this.readByte());
						tileTable[i] = new int[GameLoop.unsignedByte(this.readByte())];
					}

					for (i = 0; i < count; ++i) {
						for (j = 0; j < tileTable[i].length; ++j) {
							tileTable[i][j] = GameLoop.unsignedByte(this.readByte());
						}
					}

					layer.setTileTable(tileTable);
					layer.setTileList(tileList);
				}

				// Tile bytes come row by row, width bytes per row.
				for (i = 0; i < height; ++i) {
					for (j = 0; j < width; ++j) {
						layer.setTile(j, i, this.readByte());
					}
				}

				if (type == 0) {
					this.owner.groundLayer = layer;
				}

				if (type == 1) {
					// Each entry is 16 fixed bytes followed by dataLength bytes of actor data;
					// speeds and flags stay signed.
					int entries = GameLoop.unsignedByte(this.readByte());

					for (i = 0; i < entries; ++i) {
						int actorId = GameLoop.unsignedByte(this.readByte());
						int x = this.readShort();
						int y = this.readShort();
						int facing = GameLoop.unsignedByte(this.readByte());
						int actorType = GameLoop.unsignedByte(this.readByte());
						int gridX = GameLoop.unsignedByte(this.readByte());
						int gridY = GameLoop.unsignedByte(this.readByte());
						byte speedX = this.readByte();
						byte speedY = this.readByte();
						byte flags0 = this.readByte();
						byte flags1 = this.readByte();
						byte options = this.readByte();
						int variant = GameLoop.unsignedByte(this.readByte());
						int dataLength = GameLoop.unsignedByte(this.readByte());
						byte[] data = new byte[dataLength];

						for (int k = 0; k < dataLength; ++k) {
							data[k] = this.readByte();
						}

						Actor actor;
						// When spawnActor returns null the entry's bytes are already consumed, so
						// the next entry still starts at the right place.
						if ((actor = this.owner.spawnActor(actorType, actorId, variant, x, y, data, false)) != null) {
							actor.setDirection(facing);
							actor.gridX = gridX;
							actor.gridY = gridY;
							actor.speedX = speedX;
							actor.speedY = speedY;
							actor.flags0 = flags0;
							actor.flags1 = flags1;
							// One bit per property; bit 0x20 set means not solid
							actor.collidable = (options & 1) != 0;
							actor.visible = (options & 2) != 0;
							actor.collisionEnabled = (options & 4) != 0;
							actor.immovable = (options & 8) != 0;
							actor.frozen = (options & 16) != 0;
							actor.solid = (options & 32) == 0;
							actor.load(data);
						}
					}

					this.owner.wallLayer = layer;
				}

				this.level.layers[layerIndex] = layer;
			}

			// The player is placed and the level finished only after every layer exists; the
			// direction is set after finishing.
			this.owner.placePlayer(player, startX, startY, null);
			this.owner.finishLoading();
			player.setDirection(direction);
			this.input.close();
			this.input = null;
			System.gc();
		} catch (Exception e) {
		}

		// Runs on success and after any exception, setting the total equal to the bytes read so
		// progress shows as complete.
		ResourceLoader.bytesToRead = ResourceLoader.bytesRead;
	}
}
