import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    private GameLoop game;

    static String version;

    public void startApp() {
        if (game == null) {
            if ((version = getAppProperty("MIDlet-Version")) == null) {
                version = "1.0n";
            }

            String s;
            if ((s = getAppProperty("UNITYGAMECATALOGURL")) != null) {
                GameManager.lastError = s.trim();
            }

            if (GameManager.lastError != null) {
                GameManager.debugMode = true;
            }

            GameManager.firstRun = false;
            if ("1".equals(getAppProperty("blood"))) {
                GameManager.firstRun = true;
            }

            try {
                if (getAppProperty("default-lang") != null) {
                    int i = GameLoop.pendingLevel = Integer.parseInt(
                            getAppProperty("default-lang"));
                    GameLoop.pendingLevel = i + 1;
                }
            } catch (Exception e) {
                GameLoop.pendingLevel = 0;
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
