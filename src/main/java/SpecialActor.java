/**
 * An Actor built for a given Level, adding no behaviour of its own.
 */
public final class SpecialActor extends Actor {

	public SpecialActor(Level map) {
		super(map);
	}
}
