/**
 * Plays a dialog sequence, a row of sequences holding dialog ids, page by page through one
 * TextLayout. playSequence shows the first dialog, and each nextSequence call turns a page or,
 * once the pages are used up, moves to the next dialog after a 200 ms blank pause. After the last
 * page, finish returns to the screen that was showing when the dialog started.
 */
public final class DialogPlayer {

    public DialogPlayer(GameManager game) {
        this.game = game;
        this.layout = new TextLayout();
    }

    public final void render(GameRenderer g) {
        if (this.pauseTimer > 0) {
            return;
        }
        this.layout.render(g);
    }

    public final void update(int dt) {
        if (this.pauseTimer > 0) {
            this.pauseTimer -= dt;
            return;
        }
        this.layout.update(dt);
    }

    public final void pushLayout() {
        this.layout.pushState();
    }

    public final void popLayout() {
        this.layout.popState();
    }

    public final void nextSequence() {
        if (this.layout.canPush()) {
            this.layout.pushState();
            return;
        }
        ++this.step;
        if (this.step < this.sequence.length) {
            // While pauseTimer is positive, render draws nothing and update only counts it down.
            this.pauseTimer = 200;
            this.startLayout(GameLoop.resources.getDialog(this.sequence[this.step]));
            return;
        }
        this.finish();
    }

    public final void finish() {
        this.game.setScreen(this.resumeScreen);
    }

    public final boolean isDone() {
        // True only on the last dialog's last page, when the next nextSequence call would finish.
        if (this.step == this.sequence.length - 1 && !this.layout.canPush()) {
            return true;
        }
        return false;
    }

    public final void playSequence(int index) {
        this.sequence = DialogPlayer.sequences[index];
        this.step = 0;
        this.startLayout(GameLoop.resources.getDialog(this.sequence[this.step]));
    }

    private void startLayout(byte[] src) {
        this.layout.setFont(this.game.host.renderer.getFont(1));
        int nx = MenuScreen.layout[MenuScreen.state][0];
        int ny = MenuScreen.layout[MenuScreen.state][1];
        this.layout.setOrigin(nx, ny);
        int width = MenuScreen.layout[MenuScreen.state][2];
        int height = MenuScreen.layout[MenuScreen.state][3];
        this.layout.setArea(width, height);
        this.layout.setText(src);
        this.layout.reset();
        int screen;
        // Screen 1 is not recorded, so a dialog started from it resumes whatever screen an earlier
        // startLayout stored.
        if ((screen = GameManager.getScreen()) == 1) {
            return;
        }
        this.resumeScreen = screen;
    }

    static int[][] sequences;
    private int[] sequence;
    private int step;
    private int resumeScreen;
    private GameManager game;
    private TextLayout layout;
    private int pauseTimer;
}
