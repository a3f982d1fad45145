/**
 * The world of one map: its layers, actors, collision codes and script. MapLoader fills it.
 */
public final class Level {
	/**
	 * The manager whose player updateIdle stops and whose player render skips in the actor pass
	 * and then asks for its HUD; the tests build a Level with null here and never call those two
	 * methods.
	 */
	GameManager game;
	/**
	 * Live actors sit in slots 0 to actorCount-1, in the order render and update walk them; room
	 * grows the array and remove closes gaps, so that range is never sparse.
	 */
	Actor[] actors = new Actor[10];
	int actorCount;
	Layer[] layers;
	Layer groundLayer;
	Layer wallLayer;
	Layer tileMap;
	Actor[] tiles;
	Actor[] spawns;
	Actor[] items;
	/**
	 * Starts empty, so the first type 5 spawn makes room allocate 0 * 2 + 10 = 10 slots.
	 */
	Actor[] enemies = new Actor[0];
	Actor[] bullets;
	int enemyCount;
	// per collision code: [row][column] of a 20x20 cell, true where it blocks
	boolean[][][] blockMap = new boolean[256][20][20];
	int time;
	int viewWidth = GameRenderer.SCREEN_W;
	int viewHeight = GameRenderer.SCREEN_H;
	int stageIndex;
	ScriptInterpreter script;
	static ScriptInterpreter[] scripts = new ScriptInterpreter[10];
	Actor target;
	boolean scriptActive = true;
	private boolean loading;
	private int mapWidth;
	private int mapHeight;
	private boolean restoring;
	private int restoreX;
	private int restoreY;
	private int restoreDirection;
	/**
	 * spawnActor hands this out when asked for id -1 and adds one each time, so generated ids run
	 * 256, 257 and so on, above any 0 to 255 value.
	 */
	private int nextId = 256;

	public Level(GameManager game) {
		this.game = game;
		// All 256 collision codes get a shape, chosen by code % 20: code 25 gives 5, a full block,
		// while remainders 0 and 6 to 19 leave the cell all false.
		for (int code = 0; code < this.blockMap.length; ++code) {
			for (int row = 0; row < 20; ++row) {
				for (int col = 0; col < 20; ++col) {
					switch (code % 20) {
					case 1:
						// Lower-right triangle with its diagonal: [19][19] gives 38 >= 19, so it
						// blocks; [18][0] gives 18, so it does not.
						this.blockMap[code][row][col] = row + col >= 19;
						break;
					case 2:
						// Lower-left triangle: [19][0] blocks, [0][19] does not.
						this.blockMap[code][row][col] = row >= col;
						break;
					case 3:
						// Upper-right triangle, the mirror of case 2.
						this.blockMap[code][row][col] = col >= row;
						break;
					case 4:
						// Upper-left triangle with its diagonal: [0][0] blocks, [19][1] gives 20 >
						// 19, so it does not.
						this.blockMap[code][row][col] = row + col <= 19;
						break;
					case 5:
						this.blockMap[code][row][col] = true;
					}
				}
			}
		}
	}

	static void setMapWidth(Level level, int width) {
		level.mapWidth = width;
	}

	static void setMapHeight(Level level, int height) {
		level.mapHeight = height;
	}

	static boolean isRestoring(Level level) {
		return level.restoring;
	}

	static int restoreX(Level level) {
		return level.restoreX;
	}

	static int restoreY(Level level) {
		return level.restoreY;
	}

	static int restoreDirection(Level level) {
		return level.restoreDirection;
	}

	static void clearRestore(Level level, boolean restoring) {
		level.restoring = restoring;
	}

	public final int getMapWidth() {
		return this.mapWidth;
	}

	public final int getMapHeight() {
		return this.mapHeight;
	}

	// Loads /map<stage>.bin in the background; GameManager's loading screen waits for it.
	public final void loadStage(int stage, boolean loading) {
		// While this is true update returns at once, so nothing ticks against a half-built map;
		// finishLoading clears it.
		this.loading = loading;
		this.stageIndex = stage;
		this.time = 0;
		this.target = null;
		this.enemyCount = 0;
		ResourceLoader.bytesRead = 0;
		// MapLoader runs on its own thread and gets this level for both arguments; the caller
		// returns at once, before any layer exists.
		new Thread(new MapLoader(this, this)).start();
	}

	public final void placePlayer(PlayerUnit player, int x, int y, byte[] data) {
		player.setMap(this);
		player.posX = x;
		player.posY = y;
		// Id 0 makes findActor(0) find the player.
		player.id = 0;
		this.add(player);
		// With null the player keeps its fresh state; otherwise load restores it from the bytes.
		if (data != null) {
			player.load(data);
		}
	}

	public final void finishLoading() {
		// tileAt reads tileMap, so it returns -1 for every cell until this line runs.
		this.tileMap = this.wallLayer;
		// Each layer's sprite array is resolved once here; Layer.render reads it on every frame.
		for (int i = 0; i < this.layers.length; ++i) {
			this.layers[i].apply();
		}
		this.loading = false;
		// The map script's method 0 runs only after loading is cleared, so what it starts is
		// ticked by update.
		this.script.runScript(0, 0);
	}

	public final Actor spawnActor(int type, int id, int variant, int x, int y, byte[] data, boolean load) {
		Actor actor = Actor.create(type, this);
		// For example, two spawns with id -1 on a new level get 256, then 257; a given id is kept
		// even if another actor has it, and findActor returns the first match.
		actor.id = id < 0 ? this.nextId++ : id;
		actor.posX = x;
		actor.posY = y;
		this.add(actor);
		// Only type 5 actors are also counted in enemies; removeActor keeps both lists in step.
		if (type == 5) {
			this.enemies = room(this.enemies, this.enemyCount);
			this.enemies[this.enemyCount++] = actor;
		}
		if (load) {
			actor.load(data);
		}
		return actor;
	}

	private void add(Actor actor) {
		this.actors = room(this.actors, this.actorCount);
		this.actors[this.actorCount++] = actor;
	}

	// The list itself, or a copy twice as long when its count fills it.
	private static Actor[] room(Actor[] list, int count) {
		if (count < list.length) {
			return list;
		}
		// A full list of 10 grows to 30; the elements are shared, not copied.
		Actor[] grown = new Actor[count * 2 + 10];
		System.arraycopy(list, 0, grown, 0, count);
		return grown;
	}

	public final Actor findActor(int id) {
		for (int i = 0; i < this.actorCount; ++i) {
			if (this.actors[i].id == id) {
				return this.actors[i];
			}
		}
		return null;
	}

	public final void removeActor(Actor actor) {
		// An actor missing from a list leaves that list's count unchanged, so calling this for a
		// non-enemy is harmless to enemies.
		this.actorCount = remove(this.actors, this.actorCount, actor);
		this.enemyCount = remove(this.enemies, this.enemyCount, actor);
	}

	private static int remove(Actor[] list, int count, Actor actor) {
		for (int i = 0; i < count; ++i) {
			if (list[i] == actor) {
				// Shifting the tail left keeps the order, so drawing order survives a removal;
				// only the first match is removed.
				System.arraycopy(list, i + 1, list, i, count - i - 1);
				list[--count] = null;
				break;
			}
		}
		return count;
	}

	// Wakes every script waiting on the token (opcode 4).
	public final void completeAction(int token) {
		// The map script may be null here, unlike in triggerEvent, which calls it whenever
		// scriptActive is true.
		if (this.script != null) {
			this.script.notifyAnswer(token);
		}
		for (int i = 0; i < this.actorCount; ++i) {
			if (this.actors[i].script != null) {
				this.actors[i].script.notifyAnswer(token);
			}
		}
	}

	// Runs the method on the map's script and every actor's script but the caller's (opcode 15).
	public final void triggerEvent(int method, int a, int b) {
		if (this.scriptActive) {
			// a goes on first, then b, before the method runs; each actor script gets its own
			// pushes below.
			this.script.push(a);
			this.script.push(b);
			this.script.runScript(method, 0);
		}
		for (int i = 0; i < this.actorCount; ++i) {
			Actor actor = this.actors[i];
			if (actor.scriptActive && actor.script != null) {
				actor.script.push(a);
				actor.script.push(b);
				actor.script.runScript(method, 0);
			}
		}
	}

	// Flood-fills the cells equal to the one at x,y with code, in the collision layer or the ground layer.
	public final void fillTiles(int code, int x, int y, boolean ground) {
		Layer layer = ground ? this.groundLayer : this.wallLayer;
		int old = layer.get(x, y);
		if (old == code) {
			return;
		}
		// A cell is changed to code before it is queued, so each cell is queued at most once and
		// width*height slots always suffice.
		int[] todo = new int[layer.width * layer.height];
		int count = 0;
		layer.setTile(x, y, (byte)code);
		todo[count++] = y * layer.width + x;
		while (count > 0) {
			int cell = todo[--count];
			for (int d = 0; d < 4; ++d) {
				// d 0 to 3 step right, left, down, up; cell 7 in a 5-wide layer is x 2, y 1, so d
				// 0 checks 3,1.
				int cx = cell % layer.width + (d == 0 ? 1 : d == 1 ? -1 : 0);
				int cy = cell / layer.width + (d == 2 ? 1 : d == 3 ? -1 : 0);
				if (cx >= 0 && cy >= 0 && cx < layer.width && cy < layer.height && layer.get(cx, cy) == old) {
					layer.setTile(cx, cy, (byte)code);
					todo[count++] = cy * layer.width + cx;
				}
			}
		}
		// The changed cells get their sprites resolved again.
		layer.apply();
	}

	public final int tileAt(int cx, int cy) {
		// Off-map cells and a level whose tileMap is not set yet both read as -1.
		if (this.tileMap == null || cx < 0 || cy < 0 || cx >= this.tileMap.width || cy >= this.tileMap.height) {
			return -1;
		}
		return this.tileMap.get(cx, cy);
	}

	// The game screen is shown: its music starts.
	public final void enter() {
		GameLoop.playSound(1, 0);
	}

	public final void update(int dt) {
		if (this.loading) {
			return;
		}
		// Layer animations divide this running total to pick frames.
		this.time += dt;
		this.script.tick(dt);
		for (int i = 0; i < this.actorCount; ++i) {
			this.actors[i].update(dt);
		}
		// Walking backwards means a removal, which shifts later entries left, never skips one
		// still to be checked.
		for (int i = this.actorCount - 1; i >= 0; --i) {
			if (i < this.actorCount && this.actors[i].expired) {
				this.removeActor(this.actors[i]);
			}
		}
	}

	// While a blocking wipe runs the level stands still: the player stops.
	public final void updateIdle() {
		this.game.player.stopMoving();
	}

	public final void render(GameRenderer g) {
		for (int i = 0; i < this.layers.length; ++i) {
			// Tile layers draw in list order; the type 1 layer draws no tiles, and its place in
			// the list is where the other actors are drawn, under any later layer.
			if (this.layers[i].type != 1) {
				this.layers[i].render(g);
				continue;
			}
			for (int j = 0; j < this.actorCount; ++j) {
				if (this.actors[j] != this.game.player) {
					this.actors[j].render(g);
				}
			}
		}
		this.game.player.drawHud(g);
	}
}
