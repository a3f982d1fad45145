/**
 * Simulates one level actor: each update advances its animations and countdown timer, moves it by
 * fixed-point velocity with per-pixel tests against the level's block map and nearby actors,
 * steers it toward a walk target, and then ticks its script. Position is kept in pixels, with a
 * per-axis remainder in 1/1024 pixel. Contacts and hits reach the attached ScriptInterpreter as
 * numbered script entries, and finished walks and animations reach the level through
 * completeAction. load must run before update, because it sets the block map and the shared tile
 * size.
 */
public class Actor {
	boolean expired;
	boolean locked;
	boolean frozen;
	boolean collidable = true;
	boolean immovable = false;
	boolean visible = true;
	boolean collisionEnabled = false;
	boolean cleared = false;  boolean rotatable = true, moving;
	boolean reversed;
	Level map;
	int direction;
	/**
	 * Shared by all actors; load sets both sizes to 20, so code that reads them before any load
	 * sees the default 0.
	 */
	static int tileWidth;
	static int tileHeight;
	int timer;
	int movementType;
	int velocityX;
	int velocityY;
	/**
	 * Sub-pixel remainder of horizontal movement in 1/1024 pixel, carried from frame to frame by
	 * update.
	 */
	private int subX;
	private int subY;
	int posX;
	int posY;
	int id;
	int radiusX;
	int radiusY;
	int offsetX;
	int offsetY;
	int drawX;
	int drawY;
	int spare;
	int state;
	/**
	 * Actors this one currently touches, filled by collideRange and pruned by removeDeadChildren;
	 * removal swaps in the last entry, so order is not kept.
	 */
	private Actor[] children;
	private int childCount;
	int tileIndex = -1;
	int cellIndex;
	AnimationPlayer animation;
        /**
         * Pixel mask per tile code, indexed [code][row][column], taken from the level in load.
         */
        private boolean[][][] blocked;
        int frameIndex = 0;
	AnimationPlayer upperAnimation;
	ScriptInterpreter script;
	boolean dead;
	boolean solid;
	int[] animationIds;
	/**
	 * Target of the current walkTo; walkId 0 means no walk is active.
	 */
	private int walkX;
	private int walkY;
	private int walkId;
	int speed;
	private int walkTimer;
	/**
	 * Map size in pixels, cached by setMap and used to clamp movement.
	 */
	private int mapWidth;
	private int mapHeight;
	int pad;
	boolean notifyEnabled = true;
    /**
     * Shared by every actor, so walk tokens are unique across actors.
     */
    private static int walkCounter = 0;
	Actor target;
	int typeId;
	int gridX, gridY, speedX, speedY, flags0, flags1, health, layer, scale, distance, priority;
	boolean scriptActive = true;

	public Actor(Level level) {
		// setMap runs first because it caches the map size that movement uses; the upper animation
		// has no owner and starts on animation 0.
		setMap(level);
                animationIds = new int[23];
		animation = new AnimationPlayer(this);
                upperAnimation = new AnimationPlayer(null);
                upperAnimation.play(0, false);
                // Fixed capacity of ten contacts; collideRange stops recording beyond it.
                children = new Actor[10];
	}

	/**
	 * Maps a type id to a subclass or a preconfigured base actor, and any unknown id gets a plain
	 * Actor; typeId is stamped after the switch, so every branch records its id. Type 3 is hidden,
	 * solid and already moving, in movement mode 2.
	 */
	public static Actor create(int actorType, Level actorMap) {
		Actor result;
		switch (actorType) {
		default:
			result = new Actor(actorMap);
			break;
		case 0:
			result = new PlayerUnit(actorMap);
			break;
		case 5:
			result = new CreatureAi(actorMap);
			break;
		case 7:
			result = new SpecialActor(actorMap);
			break;
		case PlatformActor.TYPE_ID:
			result = new PlatformActor(actorMap);
			break;
		case 3:
			result = new Actor(actorMap);
			result.collisionEnabled = false;
			result.reversed = false;
			result.movementType = 2;
			result.visible = false;
			result.immovable = false;
			result.solid = true;
			result.moving = true;
			break;
		case 4:
			result = new Actor(actorMap);
			result.solid = true;
			break;
		}
		result.typeId = actorType;
		return result;
	}

	/**
	 * Advances one frame of dt time units: animations, timer, movement, walk target, then the
	 * script, so the script sees the final position.
	 */
	public void update(int dt)
	{
		int firstNear, column, edgeCell, cell, lastOffsetX, lastOffsetY, i, j, k, cellY, endNear, stepsY, stepsX, extentX, extentY, step, spanCells, firstOffset;
		boolean hit;
		animation.update(dt);
		upperAnimation.update(dt);
		// A positive timer counts down once and sets expired at zero or below; other actors then
		// drop this one in removeDeadChildren.
		if (timer > 0) {
			timer -= dt;
			if (timer <= 0) {
                            expired = true;
			}
		}
		// Positions from before movement let the walk logic detect that a target was crossed.
		int prevX = posX;
               	int prevY = posY;
               	if (moving)
		{
			// Velocity is in 1/1024 pixel per time unit; for example, velocityX 512 with dt 4
			// gives 2048, which is two whole pixels.
			int moveX = velocityX * dt;
			int moveY = velocityY * dt;
                        
			boolean centred = false;
                        
			// Modes 1 and 2 test tile blocking pixel by pixel; only mode 2 also tests other
			// actors, and in mode 1 hit stays false.
			if ((movementType == 2) || (movementType == 1))
			{
                                extentX = radiusX + offsetX;
				extentY = radiusY + offsetY;
                                // Whole pixels to move this frame; integer division truncates
                                // toward zero, so the remainder keeps the sign of the total.
                                stepsX = ((subX + moveX) / 1024);
                                stepsY = ((subY + moveY) / 1024);
				hit = false;
				// horizontal pass: move pixel by pixel and test the leading edge against the block map
				step = moveX < 0 ? -1 : 1;
				// Tile rows the box spans beyond the first; for example, a top of 15 and a bottom
				// of 45 with 20-pixel tiles gives 0 + 2 = 2, so three rows are tested.
				spanCells = (-(posY - radiusY - offsetY) / tileHeight)
						+ ((posY + radiusY + offsetY) / tileHeight);
				// Pixel offsets inside the first and last rows limit which mask rows are tested;
				// negative offsets are clamped to 0.
				firstOffset = (posY - radiusY - offsetY) % tileHeight;
				lastOffsetY = (posY + radiusY + offsetY) % tileHeight;
				if (firstOffset < 0) {
					firstOffset = 0;
				}
				if (lastOffsetY < 0) {
					lastOffsetY = 0;
				}
				cellY = (posY - radiusY - offsetY) / tileHeight;
				firstNear = -1;
				endNear = 0;
				// Records the first and the one-past-last index of actors within 30 pixels
				// vertically, so collideRange scans only that slice; actors between the two ends
				// are scanned even when they are not near.
				if (movementType == 2)
				{
					// narrow the actor range to those near this actor vertically
					Actor[] list = map.actors;
					for (i = 0; i < map.actorCount; i++) {
						Actor act;
						if ((act = list[i]) != this)
						{
                                                        boolean yOverlap = (act.posY + act.offsetY + act.radiusY >= posY + offsetY - 30) && (act.posY + act.offsetY <= posY + offsetY + radiusY + 30);
                                                         if (yOverlap) {
                                                            if (firstNear == -1) {
                                                                firstNear = i;
                                                            }
                                                            endNear = i + 1;
                                                        }
                                                }
					}
				}
                               // With no nearby actor the range is [0, 0), and collideRange checks
                               // nothing.
                               if (firstNear == -1) {
                                        firstNear = 0;
                                }
				// Moves one pixel at a time; any stop undoes the last step and ends the pass,
				// leaving the actor on the last free pixel.
				for (i = 0; i < Math.abs(stepsX); i++)
				{
					posX += step;
					if (movementType == 2) {
						hit = collideRange(firstNear, endNear);
					}
					boolean stop = hit;
					if ((posX < radiusX + offsetX)
                                            || (posX > mapWidth - radiusX
							- offsetX)) {
						stop = true;
					}
					// Tile column and in-tile column of the leading edge, extentX ahead in the
					// direction of travel.
					edgeCell = (posX + (extentX * step))
							/ tileWidth;
					cell = (posX + (extentX * step))
							% tileWidth;
					if (cell < 0) {
						cell = 0;
					}
					// centred records crossing a tile's middle column; the tile-change callback
					// below needs it.
					if (posX % tileWidth == tileWidth / 2) {
						centred = true;
					}
					for (j = 0; j < spanCells + 1; j++)
					{
						int from = 0;
						int to = tileHeight;
						int code = map.tileAt(edgeCell,
								cellY + j);
						if (j == 0) {
							from = firstOffset;
						}
						if (j == spanCells) {
							to = lastOffsetY;
						}
						for (k = from; k < to; k++)
						{
							// Tile code -1 counts as empty; otherwise any set mask pixel in the
							// spanned rows blocks the move.
							if ((code != -1)
                                                            && blocked[code][k][cell])
							{
								stop = true;
								break;
							}
						}
						if (stop)
						{
							break;
						}
					}
					if (stop)
					{
						posX -= step;
						// Side callbacks fire only for tile or map-edge stops, not actor hits; the
						// side comes from the sign of stepsX.
						if (stepsX < 0)
						{
							if (!hit) {
								onBlockedLeft();
							}
							break;
						}
						if (!hit) {
							onBlockedRight();
						}
						break;
					}
				}
				// vertical pass
				step = moveY < 0 ? -1 : 1;
				// Same scheme on Y, using the box columns after the horizontal move.
				spanCells = (-(posX - radiusX - offsetX)
						/ tileWidth + ((posX + radiusX + offsetX) / tileWidth));
				firstOffset = (posX - radiusX - offsetX)
						% tileWidth;
				lastOffsetX = (posX + radiusX + offsetX)
						% tileWidth;
				if (firstOffset < 0) {
					firstOffset = 0;
				}
				if (lastOffsetX < 0) {
					lastOffsetX = 0;
				}
				cell = (posX - radiusX - offsetX)
						/ tileWidth;
				i = Math.abs(stepsY);
				for (k = 0; k < i; k++)
				{
					posY += step;
					if (movementType == 2) {
						hit = collideRange(firstNear, endNear);
					}
					boolean stop = hit;
					if ((posY < offsetY + radiusY)
                                            || (posY > mapHeight
							- offsetY - radiusY))
					{
						stop = true;
					}
					edgeCell = (posY + step * extentY)
							/ tileHeight;
					cellY = (posY + step * extentY)
							% tileHeight;
					if (posY % tileHeight == tileHeight / 2) {
						centred = true;
					}
					for (j = 0; j < spanCells + 1; j++)
					{
						int from = 0;
						int to = tileWidth;
						int code = map.tileAt(cell
								+ j, edgeCell);
						if (j == 0) {
							from = firstOffset;
						}
						if (j == spanCells) {
							to = lastOffsetX;
						}
						for (column = from; column < to; column++)
						{
							// A negative in-tile row also blocks the step.
							if ((cellY < 0)
                                                            || ((code != -1) && (blocked[code][cellY][column])))
							{
								stop = true;
								break;
							}
						}
						if (stop) {
							break;
						}
					}
					if (stop)
					{
						posY -= step;
						if (stepsY < 0)
						{
							if (!hit) {
								onBlockedUp();
							}
							break;
						}
						if (!hit) {
							onBlockedDown();
						}
						break;
					}
				}
				// An actor that moved no whole pixel still checks contacts in its range.
				if ((stepsX == 0) && (stepsY == 0)) {
					collideRange(firstNear, endNear);
				}
				// Releases contacts that stopped overlapping or expired after this frame's
				// movement.
				removeDeadChildren();
				cell = map.tileAt(
						posX / tileWidth, posY
								/ tileHeight);
				// The callback needs both a different tile under the position and a tile-middle
				// crossing this frame.
				if ((cell != tileIndex) && (centred))
				{
					onTileChanged(cell);
					tileIndex = cell;
				}
                                
				// Keeps the fractional part even after a blocked move; for example, subX 900 plus
				// moveX 300 gives one pixel and a remainder of 176.
				subX = ((subX + moveX) % 1024);
				subY = ((subY + moveY) % 1024);
                                
			}
			else if (movementType == 0)
			{
				// Mode 0 moves freely, with no block or bounds tests, and checks the tile before
				// moving, without the centred condition.
				stepsX = ((subX + moveX) / 1024);
				stepsY = ((subY + moveY) / 1024);
				if ((cell = (map.tileAt(posX
						/ tileWidth, posY / tileHeight))) != tileIndex)
				{
					onTileChanged(cell);
					tileIndex = cell;
				}
				posX += stepsX;
				posY += stepsY;
				subX = ((subX + moveX) % 1024);
				subY = ((subY + moveY) % 1024);
			}
		}
		else {
                        removeDeadChildren();
                }
		if (walkId != 0)
		{
			if ((walkX != posX) || (walkY != posY))
			{
				// A sign change between the previous and current offsets means the target was
				// crossed this frame.
				int lastDeltaX = prevX - walkX;
				int lastDeltaY = prevY - walkY;
				int deltaX = posX - walkX;
				int deltaY = posY - walkY;
				boolean canCheckSign = true;
				// snap to the target when an axis overshoots it
				if (((lastDeltaX < 0) && (deltaX > 0))
						|| ((lastDeltaX > 0) && (deltaX < 0)))
				{
					posX = walkX;
					velocityX = 0;
					deltaX = 0;
				}
				if (((lastDeltaY < 0) && (deltaY > 0))
						|| ((lastDeltaY > 0) && (deltaY < 0)))
				{
					posY = walkY;
					velocityY = 0;
					deltaY = 0;
				}
				// Re-aims when the 1000-unit refresh runs out (walkTimer 0 re-aims at once) or
				// when at most one axis still differs.
				walkTimer -= dt;
				if (walkTimer <= 0) {
					walkTimer = 1000;
				} else if ((deltaX != 0) && (deltaY != 0)) {
					canCheckSign = false;
				}
				if ((canCheckSign) && ((deltaX != 0) || (deltaY != 0)))
				{
					// getDirection supplies the new facing, and refreshVelocity turns it into
					// velocity from speed.
					setDirection(CameraController.getDirection(posX, posY, walkX, walkY));
					refreshVelocity();
				}
			}
			if ((walkX == posX) && (walkY == posY))
			{
				// Arrival reports the walk token to the level, then clears the walk and stops
				// movement.
				map.completeAction(walkId);
				walkId = 0;
				velocityX = 0;
				velocityY = 0;
				walkTimer = 0;
				stopMoving();
			}
		}
		if (script != null) {
			script.tick(dt);
		}
	}

	/**
	 * Drops contacts that no longer overlap or that expired, and notifies both sides with entry 2;
	 * the index is not advanced after a removal, so the swapped-in entry is checked too.
	 */
	private final void removeDeadChildren(){
		if (childCount > 0) {
			int i = 0;
			while (i < childCount)
			{
				if ((!overlaps(children[i])) || (children[i].expired))
				{
					notifyRemoved(children[i]);
                                        children[i].notifyRemoved(this);
					children[i] = children[--childCount];
				}
				else {    i++; }
			}
		}
	}

	/**
	 * Tests map.actors in [minIdx, maxIdx) against this actor. It returns true only when an
	 * overlap involves an immovable actor, which stops the move. An overlap between movable actors
	 * instead records a contact once, matched by id, and notifies both sides with entry 1.
	 */
	private final boolean collideRange(int minIdx, int maxIdx)
	{
		boolean result = false;
		if (collisionEnabled)
		{
			Actor[] list = map.actors;
			for (int i = minIdx; i < maxIdx; i++) {
				if ((collidable) && (!locked) && (list[i].collidable) && (!list[i].locked) && (list[i] != this) && (list[i].overlaps(this)))
				{
					if ((immovable) || (list[i].immovable))
					{
						// Both actors receive the hit, through script entry 3.
						onHit(list[i]);
                                                list[i].onHit(this);
						result = true;
					}
					else
					{
						// remember actors we are touching so leaving them can be reported later
						boolean known = false;
						for (int j = 0; j < childCount; j++) {
							if (children[j].id == list[i].id)
							{
								known = true;
								break;
							}
						}
						if (!known)
						{
                                                        notifyAdded(list[i]);
							list[i].notifyAdded(this);
							Actor other = list[i];
							// A contact beyond the ten slots is notified but not recorded, so
							// later frames notify it again.
							if ((other != null) && (childCount < children.length)) {
							  children[(childCount++)] = other;
                                                        }
						}
					}
				}
			}
		}
		return result;
	}

	public void onTileChanged(int tileId)
	{
	}

	/**
	 * Draws the main animation at the position plus the draw offset, and the upper animation one
	 * tile higher.
	 */
	public void render(GameRenderer gr) {
		if (visible)
		{
			animation.paint(gr, posX + drawX, posY + drawY);
                       upperAnimation.paint(gr, posX + drawX, posY + drawY - tileHeight);
		}
	}

	public void stopMoving() {
		moving = false;
	}

	/**
	 * The parity of a direction picks its axis, so turning between odd and even swaps the box
	 * radii and offsets; for example, radiusX 10 and radiusY 20 facing 0 become 20 and 10 facing
	 * 1. Nothing changes when rotatable is false.
	 */
	public void setDirection(int dir)
	{
		if (rotatable)
		{
			animation.setOrientation(dir);
			int tmpRadiusX = radiusX;
			int tmpRadiusY = radiusY;
			int tmpOffsetX = offsetX;
			int tmpOffsetY = offsetY;
			if (dir % 2 != direction % 2)
			{
				radiusX = tmpRadiusY;
				radiusY = tmpRadiusX;
				offsetX = tmpOffsetY;
				offsetY = tmpOffsetX;
			}
			direction = dir;
		}
	}

	/**
	 * Prepares the actor for its level: it takes the block map, sets the shared tile size, and
	 * clears velocity and contacts without notifying them. It reads a script id from the first two
	 * bytes, and with fewer bytes no script starts. Moving actors then record their starting tile
	 * and get a tile callback.
	 */
	public void load(byte[] scriptData)
	{
		int scriptId = -1;
		blocked = map.blockMap;
		tileWidth = tileHeight = 20;
		velocityX = (velocityY = 0);
		childCount = 0;

		if ((scriptData != null) && (1 < scriptData.length)) {
			scriptId = GameLoop.unsignedShort(scriptData[0], scriptData[1]);
		}
		if (scriptId != -1)
		{
			// The script is created or reloaded, and entry 0 runs at once either way.
			if (script == null)
			{
				script = new ScriptInterpreter(this, map, scriptId);
				script.runScript(0, 0);
			}
			else
			{
				script.load(this, map, scriptId);
				script.runScript(0, 0);
			}
		}
                
		if ((movementType != 0) && (map.tileMap != null))
		{
			tileIndex = map.tileAt(posX / tileWidth, posY / tileHeight);
			onTileChanged(tileIndex);
		}
	}

	/**
	 * Pushes the other actor's id, then runs script entry 3.
	 */
	public void onHit(Actor other)
	{
		if (script != null)
		{
			script.push(other.id);
			script.runScript(3, 0);
		}
	}

	/**
	 * Entry 1 runs for a new contact, with the other actor's id pushed first.
	 */
	private void notifyAdded(Actor other)
	{
		if (script != null)
		{
			script.push(other.id);
			script.runScript(1, 0);
		}
	}

	/**
	 * Entry 2 runs when a contact ends.
	 */
	private void notifyRemoved(Actor other)
	{
		if (script != null)
		{
			script.push(other.id);
			script.runScript(2, 0);
		}
	}

	/**
	 * Runs entry 5 with nothing pushed.
	 */
	public final void notifyDone()
	{
		if (script != null) {
			script.runScript(5, 0);
		}
	}

	public void onBlockedUp() {
	}

	public void onBlockedDown() {
	}

	public void onBlockedLeft() {
	}

	public void onBlockedRight() {
	}

	/**
	 * Reports the animation token to the level, the same path walk completion uses.
	 */
	public void onAnimationEnd(int token)
	{
		map.completeAction(token);
	}

	public void setState(int state)
	{
		this.state = state;
	}

	/**
	 * Inclusive test in which each box spans pos+offset to pos+offset+radius on both axes, so
	 * boxes that only share an edge count as overlapping.
	 */
	private boolean overlaps(Actor other)
	{
		return (posX + offsetX <= other.posX + other.offsetX + other.radiusX)
				&& (other.posX + other.offsetX <= posX + offsetX + radiusX)
				&& (posY + offsetY <= other.posY + other.offsetY + other.radiusY)
				&& (other.posY + other.offsetY <= posY + offsetY + radiusY);
	}

	public final void setMap(Level level) {
		map = level;
		mapWidth = level.getMapWidth();
		mapHeight = level.getMapHeight();
	}

	/**
	 * Null arrays and out-of-range indexes return fallback instead of throwing.
	 */
	public static int readByteAt(byte[] arr, int idx, int fallback)
	{
		return (arr != null) && (idx >= 0) && (idx < arr.length) ? GameLoop
				.unsignedByte(arr[idx]) : fallback;
	}

	/**
	 * Same bounds rule for int arrays.
	 */
	public static int valueAt(int[] arr, int idx, int fallback)
	{
		return (arr != null) && (idx >= 0) && (idx < arr.length) ? arr[idx]
				: fallback;
	}

	public final void setCollidable(boolean collidable)
	{
		this.collidable = collidable;
	}

	/**
	 * Direction 3 gives +X, 1 gives -X, 0 gives +Y and 2 gives -Y, and any other value zeroes both
	 * axes; for example, speed 256 facing 1 gives (-256, 0). Also sets moving.
	 */
	public void refreshVelocity()
	{
		moving = true;
		int vx = speed;
		int vy = speed;
		if (direction == 1) {
			vx = -vx;
		} else if (direction != 3) {
			vx = 0;
		}
		if (direction == 2) {
			vy = -vy;
		} else if (direction != 0) {
			vy = 0;
		}
		velocityX = vx;
		velocityY = vy;
	}

	/**
	 * Passes the stack entry at the index held in stack[3] as the weapon argument, so it needs a
	 * script.
	 */
	public int fire()
	{
		return GameManager.fireWeapon(
				script.stack[script.stack[3]], this, target, posX, posY);
	}

	public final void lock() {
		locked = true;
	}

	/**
	 * Only hands the point to script entry 4, X pushed before Y, and only when notifyEnabled is
	 * set and a script exists.
	 */
	public final void walkToward(int targetX, int targetY)
	{
		if ((notifyEnabled) && (script != null))
		{
			script.push(targetX);
			script.push(targetY);
			script.runScript(4, 0);
		}
	}

	/**
	 * Classifies a point by its offset (x, y) from the actor: 0 when y > |x|, 1 when x < -|y|, 2
	 * when y < -|x|, 3 when x > |y|. For example, an offset of (5, 1) gives sector 3. Points on a
	 * diagonal and unknown sectors give false.
	 */
	public final boolean isInSector(int sector, int x, int y)
	{
		boolean result = false;
		x -= posX;
		y -= posY;
		switch (sector) {
		case 1:
			if ((y > x) && (y < -x)) {
				result = true;
			}
			break;
		case 2:
			if ((y < x) && (y < -x)) {
				result = true;
			}
			break;
		case 0:
			if ((y > x) && (y > -x)) {
				result = true;
			}
			break;
		case 3:
			if ((y < x) && (y > -x)) {
				result = true;
			}
			break;
		}
		return result;
	}

	/**
	 * Pre-increment makes the first token 1, which leaves 0 to mean no walk.
	 */
	public static int nextToken() {
		return ++walkCounter;
	}

	/**
	 * Starts a walk and returns the token that update passes to completeAction on arrival. A
	 * coordinate of -1 keeps the current value on that axis, and the direction changes only when
	 * getDirection returns something other than -1.
	 */
	public final int walkTo(int dstX, int dstY) {
		walkX = dstX;
		walkY = dstY;
		if (dstX == -1) {
			walkX = posX;
		}
		if (dstY == -1) {
			walkY = posY;
		}
		walkId = nextToken();
		int dir = CameraController.getDirection(posX, posY, walkX, walkY);
		if (dir != -1) {
			setDirection(dir);
		}
		moving = true;
		refreshVelocity();
		return walkId;
	}
}
