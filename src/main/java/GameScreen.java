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

	protected final void keyPressed(int keyCode) {
		if (keyCode == 53 && GameLoop.paused && GameLoop.paused) {
			GameLoop.paused = false;
			showNotify();
			return;
		}
		int key;
		GameScreen screen = this;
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
			switch (screen.getGameAction(keyCode)) {
			case 1:
				key = 1;
				break;
			case 2:
				key = 3;
				break;
			case 5:
				key = 5;
				break;
			case 6:
				key = 7;
				break;
			case 8:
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
				case 49:
					key = 0;
					break;
				case 50:
					key = 1;
					break;
				case 51:
					key = 2;
					break;
				case 52:
					key = 3;
					break;
				case 54:
					key = 5;
					break;
				case 55:
					key = 6;
					break;
				case 56:
					key = 7;
					break;
				case 57:
					key = 8;
					break;
				default:
					switch (keyCode) {
					case 35:
						key = 10;
						break;
					case 42:
						key = 11;
						break;
					case 48:
						key = 9;
						break;
					case 53:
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

	public static void pause() {
		if (!GameLoop.paused) {
			GameLoop.paused = true;
			released = true;
			GameLoop.onPause();
		}
	}

	protected final void showNotify() {
		if (!GameLoop.paused) {
			GameLoop.onResume();
		}
	}
}
