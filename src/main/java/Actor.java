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
	static int tileWidth;
	static int tileHeight;
	int timer;
	int movementType;
	int velocityX;
	int velocityY;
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
	int group;
	private Actor[] children;
	private int childCount;
	int tileIndex = -1;
	int cellIndex;
	AnimationPlayer pathA;
        private boolean[][][] blocked;
        int frameIndex = 0;
	AnimationPlayer pathB;
	ScriptInterpreter animator;
	boolean dead;
	boolean solid;
	int[] tileIds;
	private int walkX;
	private int walkY;
	private int walkId;
	int speed;
	private int walkTimer;
	private int mapWidth;
	private int mapHeight;
	int pad;
	boolean notifyEnabled = true;
    private static int walkCounter = 0;
	Actor owner;
	int typeId;
	int gridX, gridY, speedX, speedY, flags0, flags1, health, layer, scale, distance, priority;
	boolean scriptActive = true;

	public Actor(Level level) {
		setMap(level);
                tileIds = new int[23];
		pathA = new AnimationPlayer(this);
                pathB = new AnimationPlayer(null);
                pathB.play(0, false);
                children = new Actor[10];
	}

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

	public void update(int dt)
	{
		int x, y, cellWidth, cellHeight, lastCellX, lastCellY, i, j, x3, cellY, type1Y, horizibtomPixel, sign, minAdjX, maxAdjX, vliVar11, horizTopPixel, tileVal1T2;
		boolean hit;
		pathA.update(dt);
		pathB.update(dt);
		if (timer > 0) {
			timer -= dt;
			if (timer <= 0) {
                            expired = true;
			}
		}
		int prevX = posX;
               	int prevY = posY;
               	if (moving)
		{
			int moveX = velocityX * dt;
			int moveY = velocityY * dt;
			Actor entity = this;
                        
			boolean flg = false;
                        
			if ((entity.movementType == 2) || (entity.movementType == 1))
			{
                                minAdjX = entity.radiusX + entity.offsetX;
				maxAdjX = entity.radiusY + entity.offsetY;
                                sign = ((entity.subX + moveX) / 1024);
                                horizibtomPixel = ((entity.subY + moveY) / 1024);
				hit = false;
				// horizontal pass: move pixel by pixel and test the leading edge against the block map
				vliVar11 = moveX < 0 ? -1 : 1;
				horizTopPixel = (-(entity.posY - entity.radiusY - entity.offsetY) / tileHeight)
						+ ((entity.posY + entity.radiusY + entity.offsetY) / tileHeight);
				tileVal1T2 = (entity.posY - entity.radiusY - entity.offsetY) % tileHeight;
				lastCellY = (entity.posY + entity.radiusY + entity.offsetY) % tileHeight;
				if (tileVal1T2 < 0) {
					tileVal1T2 = 0;
				}
				if (lastCellY < 0) {
					lastCellY = 0;
				}
				cellY = (entity.posY - entity.radiusY - entity.offsetY) / tileHeight;
				x = -1;
				type1Y = 0;
				if (entity.movementType == 2)
				{
					// narrow the actor range to those near this actor vertically
					Actor[] list = entity.map.actors;
					for (i = 0; i < entity.map.actorCount; i++) {
						Actor act;
						if ((act = list[i]) != entity)
						{
                                                        boolean yOverlap = (act.posY + act.offsetY + act.radiusY >= entity.posY + entity.offsetY - 30) && (act.posY + act.offsetY <= entity.posY + entity.offsetY + entity.radiusY + 30);
                                                         if (yOverlap) {
                                                            if (x == -1) {
                                                                x = i;
                                                            }
                                                            type1Y = i + 1;
                                                        }
                                                }
					}
				}
                               if (x == -1) {
                                        x = 0;
                                }
				for (i = 0; i < Math.abs(sign); i++)
				{
					entity.posX += vliVar11;
					if (entity.movementType == 2) {
						hit = entity.collideRange(x, type1Y);
					}
					boolean bHitBehave = hit;
					if ((entity.posX < entity.radiusX + entity.offsetX)
                                            || (entity.posX > entity.mapWidth - entity.radiusX
							- entity.offsetX)) {
						bHitBehave = true;
					}
					cellWidth = (entity.posX + (minAdjX * vliVar11))
							/ tileWidth;
					cellHeight = (entity.posX + (minAdjX * vliVar11))
							% tileWidth;
					if (cellHeight < 0) {
						cellHeight = 0;
					}
					if (entity.posX % tileWidth == tileWidth / 2) {
						flg = true;
					}
					for (j = 0; j < horizTopPixel + 1; j++)
					{
						int k3 = 0;
						int y3 = tileHeight;
						int tileIndex = entity.map.tileAt(cellWidth,
								cellY + j);
						if (j == 0) {
							k3 = tileVal1T2;
						}
						if (j == horizTopPixel) {
							y3 = lastCellY;
						}
						for (x3 = k3; x3 < y3; x3++)
						{
							if ((tileIndex != -1)
                                                            && entity.blocked[tileIndex][x3][cellHeight])
							{
								bHitBehave = true;
								break;
							}
						}
						if (bHitBehave)
						{
							break;
						}
					}
					if (bHitBehave)
					{
						entity.posX -= vliVar11;
						if (sign < 0)
						{
							if (!hit) {
								entity.onWallX();
							}
							break;
						}
						if (!hit) {
							entity.onWallY();
						}
						break;
					}
				}
				// vertical pass
				vliVar11 = moveY < 0 ? -1 : 1;
				horizTopPixel = (-(entity.posX - entity.radiusX - entity.offsetX)
						/ tileWidth + ((entity.posX + entity.radiusX + entity.offsetX) / tileWidth));
				tileVal1T2 = (entity.posX - entity.radiusX - entity.offsetX)
						% tileWidth;
				lastCellX = (entity.posX + entity.radiusX + entity.offsetX)
						% tileWidth;
				if (tileVal1T2 < 0) {
					tileVal1T2 = 0;
				}
				if (lastCellX < 0) {
					lastCellX = 0;
				}
				cellHeight = (entity.posX - entity.radiusX - entity.offsetX)
						/ tileWidth;
				i = Math.abs(horizibtomPixel);
				for (x3 = 0; x3 < i; x3++)
				{
					entity.posY += vliVar11;
					if (entity.movementType == 2) {
						hit = entity.collideRange(x, type1Y);
					}
					boolean bWhatever1 = hit;
					if ((entity.posY < entity.offsetY + entity.radiusY)
                                            || (entity.posY > entity.mapHeight
							- entity.offsetY - entity.radiusY))
					{
						bWhatever1 = true;
					}
					cellWidth = (entity.posY + vliVar11 * maxAdjX)
							/ tileHeight;
					cellY = (entity.posY + vliVar11 * maxAdjX)
							% tileHeight;
					if (entity.posY % tileHeight == tileHeight / 2) {
						flg = true;
					}
					for (j = 0; j < horizTopPixel + 1; j++)
					{
						int x2 = 0;
						int y2 = tileWidth;
						int tileVal2Ver = entity.map.tileAt(cellHeight
								+ j, cellWidth);
						if (j == 0) {
							x2 = tileVal1T2;
						}
						if (j == horizTopPixel) {
							y2 = lastCellX;
						}
						for (y = x2; y < y2; y++)
						{
							if ((cellY < 0)
                                                            || ((tileVal2Ver != -1) && (entity.blocked[tileVal2Ver][cellY][y])))
							{
								bWhatever1 = true;
								break;
							}
						}
						if (bWhatever1) {
							break;
						}
					}
					if (bWhatever1)
					{
						entity.posY -= vliVar11;
						if (horizibtomPixel < 0)
						{
							if (!hit) {
								entity.onBlockedX();
							}
							break;
						}
						if (!hit) {
							entity.onBlockedY();
						}
						break;
					}
				}
				if ((sign == 0) && (horizibtomPixel == 0)) {
					entity.collideRange(x, type1Y);
				}
				entity.removeDeadChildren();
				cellHeight = entity.map.tileAt(
						entity.posX / tileWidth, entity.posY
								/ tileHeight);
				if ((cellHeight != entity.tileIndex) && (flg))
				{
					entity.onTileChanged(cellHeight);
					entity.tileIndex = cellHeight;
				}
                                
				entity.subX = ((entity.subX + moveX) % 1024);
				entity.subY = ((entity.subY + moveY) % 1024);
                                
			}
			else if (entity.movementType == 0)
			{
				sign = ((entity.subX + moveX) / 1024);
				horizibtomPixel = ((entity.subY + moveY) / 1024);
				if ((cellHeight = (entity.map.tileAt(entity.posX
						/ tileWidth, entity.posY / tileHeight))) != entity.tileIndex)
				{
					entity.onTileChanged(cellHeight);
					entity.tileIndex = cellHeight;
				}
				entity.posX += sign;
				entity.posY += horizibtomPixel;
				entity.subX = ((entity.subX + moveX) % 1024);
				entity.subY = ((entity.subY + moveY) % 1024);
			}
		}
		else {
                        removeDeadChildren();
                }
		if (walkId != 0)
		{
			if ((walkX != posX) || (walkY != posY))
			{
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
				walkTimer -= dt;
				if (walkTimer <= 0) {
					walkTimer = 1000;
				} else if ((deltaX != 0) && (deltaY != 0)) {
					canCheckSign = false;
				}
				if ((canCheckSign) && ((deltaX != 0) || (deltaY != 0)))
				{
					setDirection(CameraController.getDirection(posX, posY, walkX, walkY));
					refreshVelocity();
				}
			}
			if ((walkX == posX) && (walkY == posY))
			{
				map.completeAction(walkId);
				walkId = 0;
				velocityX = 0;
				velocityY = 0;
				walkTimer = 0;
				stopMoving();
			}
		}
		if (animator != null) {
			animator.tick(dt);
		}
	}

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

	private final boolean collideRange(int minIdx, int maxIdx)
	{
		boolean result = false;
		if (collisionEnabled)
		{
			Actor[] tmpList = map.actors;
			for (int i = minIdx; i < maxIdx; i++) {
				if ((collidable) && (!locked) && (tmpList[i].collidable) && (!tmpList[i].locked) && (tmpList[i] != this) && (tmpList[i].overlaps(this)))
				{
					if ((immovable) || (tmpList[i].immovable))
					{
						onHit(tmpList[i]);
                                                tmpList[i].onHit(this);
						result = true;
					}
					else
					{
						// remember actors we are touching so leaving them can be reported later
						boolean tempBool = false;
						for (int j = 0; j < childCount; j++) {
							if (children[j].id == tmpList[i].id)
							{
								tempBool = true;
								break;
							}
						}
						if (!tempBool)
						{
                                                        notifyAdded(tmpList[i]);
							tmpList[i].notifyAdded(this);
							Actor tmp = tmpList[i];
							if ((tmp != null) && (childCount < children.length)) {
							  children[(childCount++)] = tmp;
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

	public void render(GameRenderer gr) {
		if (visible)
		{
			pathA.paint(gr, posX + drawX, posY + drawY);
                       pathB.paint(gr, posX + drawX, posY + drawY - tileHeight);
		}
	}

	public void stopMoving() {
		moving = false;
	}

	public void setDirection(int dir)
	{
		if (rotatable)
		{
			pathA.setAnchor(dir);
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
			if (animator == null)
			{
				animator = new ScriptInterpreter(this, map, scriptId);
				animator.runScript(0, 0);
			}
			else
			{
				animator.load(this, map, scriptId);
				animator.runScript(0, 0);
			}
		}
                
		if ((movementType != 0) && (map.tileMap != null))
		{
			tileIndex = map.tileAt(posX / tileWidth, posY / tileHeight);
			onTileChanged(tileIndex);
		}
	}

	public void onHit(Actor other)
	{
		if (animator != null)
		{
			animator.push(other.id);
			animator.runScript(3, 0);
		}
	}

	private void notifyAdded(Actor other)
	{
		if (animator != null)
		{
			animator.push(other.id);
			animator.runScript(1, 0);
		}
	}

	private void notifyRemoved(Actor other)
	{
		if (animator != null)
		{
			animator.push(other.id);
			animator.runScript(2, 0);
		}
	}

	public final void notifyDone()
	{
		if (animator != null) {
			animator.runScript(5, 0);
		}
	}

	public void onBlockedX() {
	}

	public void onBlockedY() {
	}

	public void onWallX() {
	}

	public void onWallY() {
	}

	public void requestScene(int scene)
	{
		map.completeAction(scene);
	}

	public void setGroup(int group)
	{
		this.group = group;
	}

	private boolean overlaps(Actor other)
	{
		return (posX + offsetX <= other.posX + other.offsetX + other.radiusX)
				&& (other.posX + other.offsetX <= posX + offsetX + radiusX)
				&& (posY + offsetY <= other.posY + other.offsetY + other.radiusY)
				&& (other.posY + other.offsetY <= posY + offsetY + radiusY) ? true
				: false;
	}

	public final void setMap(Level level) {
		map = level;
		mapWidth = level.getMapWidth();
		mapHeight = level.getMapHeight();
	}

	public static int readByteAt(byte[] arr, int idx, int fallback)
	{
		return (arr != null) && (idx >= 0) && (idx < arr.length) ? GameLoop
				.unsignedByte(arr[idx]) : fallback;
	}

	public static int valueAt(int[] arr, int idx, int fallback)
	{
		return (arr != null) && (idx >= 0) && (idx < arr.length) ? arr[idx]
				: fallback;
	}

	public final void setCollidable(boolean collidable)
	{
		this.collidable = collidable;
	}

	public void refreshVelocity()
	{
		moving = true;
		int v1 = speed;
		int v2 = speed;
		if (direction == 1) {
			v1 = -v1;
		} else if (direction != 3) {
			v1 = 0;
		}
		if (direction == 2) {
			v2 = -v2;
		} else if (direction != 0) {
			v2 = 0;
		}
		velocityX = v1;
		velocityY = v2;
	}

	public int findTarget()
	{
		return GameManager.computeRoute(
				animator.stack[animator.stack[3]], this, owner, posX, posY);
	}

	public final void lock() {
		locked = true;
	}

	public final void walkToward(int targetX, int targetY)
	{
		if ((notifyEnabled) && (animator != null))
		{
			animator.push(targetX);
			animator.push(targetY);
			animator.runScript(4, 0);
		}
	}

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

	public static int nextWalkId() {
		return ++walkCounter;
	}

	public final int walkTo(int dstX, int dstY) {
		walkX = dstX;
		walkY = dstY;
		if (dstX == -1) {
			walkX = posX;
		}
		if (dstY == -1) {
			walkY = posY;
		}
		walkId = nextWalkId();
		int dir = CameraController.getDirection(posX, posY, walkX, walkY);
		if (dir != -1) {
			setDirection(dir);
		}
		moving = true;
		refreshVelocity();
		return walkId;
	}
}
