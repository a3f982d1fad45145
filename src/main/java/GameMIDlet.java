/*
 * Starts the game once, when the platform first calls startApp: it reads the application
 * properties into static settings on GameManager and GameLoop, then creates the GameLoop and runs
 * it on its own thread; pauseApp pauses the game screen before notifying the platform.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    private GameLoop game;

    static String version;

    public void startApp() {
        // startApp is called again after each resume, so the null check keeps exactly one GameLoop
        // and one game thread.
        if (game == null) {
            if ((version = getAppProperty("MIDlet-Version")) == null) {
                version = "1.0n";
            }

            String s;
            if ((s = getAppProperty("UNITYGAMECATALOGURL")) != null) {
                GameManager.catalogUrl = s.trim();
            }

            if (GameManager.catalogUrl != null) {
                GameManager.hasCatalog = true;
            }

            GameManager.blood = false;
            if ("1".equals(getAppProperty("blood"))) {
                GameManager.blood = true;
            }

            try {
                // The stored language is the property value plus one, so "2" gives 3; a value that
                // does not parse as an int falls back to 0.
                if (getAppProperty("default-lang") != null) {
                    GameLoop.language = Integer.parseInt(
                            getAppProperty("default-lang")) + 1;
                }
            } catch (Exception e) {
                GameLoop.language = 0;
            }

            game = new GameLoop(this);
            (new Thread(game)).start();
        }
    }

    public void pauseApp() {
        GameScreen.pause();
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
    }
}
