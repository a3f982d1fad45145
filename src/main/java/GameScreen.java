/*
 * Full-screen canvas that translates device key codes into logical keys 0 to 12, where 12 means no
 * key, and pauses the game when hidden. keyPressed stores the latest key, and takeKey returns it,
 * clearing it only once a release has been seen. Pressing 5 while paused resumes the game.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {
	private int lastKey = 12;
	private static boolean released = false;
	public boolean fullScreen = false;

	public GameScreen() {
		super(false);
		setFullScreenMode(true);
		sizeChanged(getWidth(), getHeight());
	}

	final Graphics getCanvasGraphics() {
		return getGraphics();
	}

	final void flush() {
		flushGraphics();
	}

	protected final void sizeChanged(int width, int height) {
	}

	/**
	 * Letter codes are checked before game actions, so a letter that is also an action keeps its
	 * letter meaning; unmapped codes set released, so the next takeKey clears them.
	 */
	protected final void keyPressed(int keyCode) {
		if (keyCode == KEY_NUM5 && GameLoop.paused) {
			GameLoop.paused = false;
			showNotify();
			return;
		}
		int key;
		released = false;
		// letter keys first, then game actions, then the numeric keypad
		switch (keyCode) {
		case 32:
			key = 9;
			break;
		case 98:
		case 118:
			key = 7;
			break;
		case 99:
		case 120:
			key = 6;
			break;
		case 100:
		case 102:
			key = 3;
			break;
		case 101:
		case 114:
			key = 0;
			break;
		case 103:
		case 104:
			key = 4;
			break;
		case 105:
		case 117:
			key = 2;
			break;
		case 106:
		case 107:
			key = 5;
			break;
		case 109:
		case 110:
			key = 8;
			break;
		case 116:
		case 121:
			key = 1;
			break;
		default:
			switch (getGameAction(keyCode)) {
			case UP:
				key = 1;
				break;
			case LEFT:
				key = 3;
				break;
			case RIGHT:
				key = 5;
				break;
			case DOWN:
				key = 7;
				break;
			case FIRE:
				key = 4;
				break;
			default:
				switch (keyCode) {
				case -11:
					key = 10;
					break;
				case -7:
					key = 10;
					break;
				case -6:
					key = 11;
					break;
				case KEY_NUM1:
					key = 0;
					break;
				case KEY_NUM2:
					key = 1;
					break;
				case KEY_NUM3:
					key = 2;
					break;
				case KEY_NUM4:
					key = 3;
					break;
				case KEY_NUM6:
					key = 5;
					break;
				case KEY_NUM7:
					key = 6;
					break;
				case KEY_NUM8:
					key = 7;
					break;
				case KEY_NUM9:
					key = 8;
					break;
				default:
					switch (keyCode) {
					case KEY_POUND:
						key = 10;
						break;
					case KEY_STAR:
						key = 11;
						break;
					case KEY_NUM0:
						key = 9;
						break;
					case KEY_NUM5:
						key = 4;
						break;
					default:
						released = true;
						key = 12;
						break;
					}
					break;
				}
				break;
			}
			break;
		}

		this.lastKey = key;
	}

	protected final void keyReleased(int keyCode) {
		released = true;
	}

	/**
	 * The key stays latched until a release, so polling every frame repeats a held key.
	 */
	public final int takeKey() {
		int key = this.lastKey;
		if ( released) {
			this.lastKey = 12;
		}

		return key;
	}

	protected final void hideNotify() {
		pause();
	}

	/**
	 * Static so it can be called from outside the canvas; it also marks the key released, and
	 * onPause runs only on the first call.
	 */
	public static void pause() {
		if (!GameLoop.paused) {
			GameLoop.paused = true;
			released = true;
			GameLoop.onPause();
		}
	}

	/**
	 * Resumes only when not paused; after a pause, pressing 5 in keyPressed clears the flag and
	 * calls this.
	 */
	protected final void showNotify() {
		if (!GameLoop.paused) {
			GameLoop.onResume();
		}
	}
}
