/**
 * Solid actor of type 6 with a one-tile box centred on its position, using actor-colliding
 * movement mode 2 and ignoring tile changes.
 */
public final class PlatformActor extends Actor {
	public static final int TYPE_ID = 6;

	public PlatformActor(Level map) {
		super(map);
		this.radiusX = tileWidth;
		this.radiusY = tileHeight;
                this.offsetY = -tileHeight / 2;
		this.offsetX = -tileWidth / 2;
		this.movementType = 2;
		this.solid = true;
	}

	public final void update(int delta) {
		super.update(delta);
	}

	public final void onTileChanged(int tileId) {
	}
}
