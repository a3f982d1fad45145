import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs the MIDlet headless in MicroEmulator, in this JVM, and presses its keys. */
final class Phone {
    /**
     * Negative codes are the arrow, fire and soft keys as DisplayAccess.keyPressed takes them;
     * digit keys are passed as their characters, as in press('0').
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    /** Starts the game with the JAD's own lines plus the given ones ("default-lang: 1"). */
    static void start(String... jadLines) throws Exception {
        File jad = File.createTempFile("program", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        // The fixed lines come first; the caller's lines, such as "default-lang: 1", are appended
        // after them.
        out.write("MIDlet-1: Program, , GameMIDlet\nMIDlet-Name: Program\nMIDlet-Vendor: Program\nMIDlet-Version: 1.0.0\n");
        for (String line : jadLines) {
            out.write(line + "\n");
        }
        out.close();
        // With the system class loader, the MIDlet's classes are the same ones this test reads
        // statics from (GameLoop.game, MenuScreen.state).
        Headless.main(new String[] {"--usesystemclassloader", "-d", "org/microemu/device/large/device.xml",
                "GameMIDlet", "--propertiesjad", jad.getPath()});
        // Returns only once the game loop exists, so callers can read GameLoop.game right away.
        waitFor("the game loop", () -> GameLoop.game != null);
    }

    /** Starts with English preset, answers the sound question with no, and leaves the splash for the main menu. */
    static void startToMainMenu(String... jadLines) throws Exception {
        // The preset language goes first, so the language menu (state 24) is skipped and the sound
        // question comes next.
        String[] lines = new String[jadLines.length + 1];
        lines[0] = "default-lang: 0";
        System.arraycopy(jadLines, 0, lines, 1, jadLines.length);
        start(lines);
        soundQuestionToMainMenu();
    }

    static void soundQuestionToMainMenu() {
        waitFor("the sound question", () -> MenuScreen.state == 5);
        // The right soft key answers "no", so sound stays off.
        press(RIGHT_SOFT);
        waitFor("the splash", () -> MenuScreen.state == 4);
        press(FIRE);
        // With a saved game the main menu is state 20, not 1, so this waits for screen 1 with the
        // splash left behind.
        waitFor("the main menu", () -> GameManager.getScreen() == 1 && MenuScreen.state != 4);
    }

    /** From the main menu: New game, then the first mode, until the map plays. */
    static void newGame() {
        press(FIRE);
        waitFor("the mode menu", () -> MenuScreen.state == 6);
        press(FIRE);
        waitFor("map 0 in play", () -> GameManager.getScreen() == 0);
    }

    static Level level() {
        return GameLoop.game.level;
    }

    static PlayerUnit player() {
        return GameLoop.game.player;
    }

    /** From the main menu: a new game, its briefing skipped, until the intro has handed the player over. */
    static void toPlay() {
        newGame();
        waitFor("the briefing", () -> MenuScreen.state == 12 && GameManager.getScreen() == 1);
        press(RIGHT_SOFT);
        waitFor("the end of the intro", () -> GameManager.getScreen() == 0 && !player().locked);
    }

    /** Puts the player 30 px beside the creature on a free cell, facing it, and fires once. */
    static void shootAt(Actor creature) {
        // Each side is {dx, dy, direction facing the creature}: left of it faces 3, right of it 1,
        // above it 0 (down), below it 2.
        int[][] sides = {{-30, 0, 3}, {30, 0, 1}, {0, -30, 0}, {0, 30, 2}};
        for (int[] side : sides) {
            int x = creature.posX + side[0];
            int y = creature.posY + side[1];
            // Positions are pixels and cells are 20 px. Codes 1 to 5 and negative codes are
            // skipped; 0 and codes above 5, taken mod 20, count as free. If no side is free, the
            // player stays put and fires anyway.
            int code = level().tileAt(x / 20, y / 20);
            if (code >= 0 && (code % 20 == 0 || code % 20 > 5)) {
                player().posX = x;
                player().posY = y;
                player().setDirection(side[2]);
                break;
            }
        }
        // Gives the game a tick with the new position and direction before the shot.
        sleep(100);
        press(FIRE);
    }

    /** Shoots every creature still to be hunted until none is left. */
    static void huntAll() {
        // Stops on no enemies, on no targets left (stat 0), or after 60 s, whichever comes first.
        long end = System.currentTimeMillis() + 60000;
        while (level().enemyCount > 0 && GameManager.getStat(0) > 0 && System.currentTimeMillis() < end) {
            Actor creature = level().enemies[0];
            // Skips locked (dying) creatures; if all are locked, the last one scanned is shot.
            for (int i = 0; i < level().enemyCount && creature.locked; i++) {
                creature = level().enemies[i];
            }
            shootAt(creature);
            // Longer than weapon 0's reload (600 ms in GenContent), so each press fires.
            sleep(1100);
        }
    }

    /** Starts the MIDlet again in the same emulator, with the same record stores (as a new VM would: not paused). */
    static void restart() {
        GameLoop.game.host.quit();
        sleep(200);
        // Cleared first, so the wait below sees the new game loop and not the one just quit.
        GameLoop.game = null;
        // Reset as a fresh VM would have it.
        GameLoop.paused = false;
        ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("the game loop", () -> GameLoop.game != null);
    }

    /**
     * Both waits give the game loop time to see the press and the release as separate events.
     */
    static void press(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        sleep(120);
        display.keyReleased(keyCode);
        sleep(120);
    }

    static void hold(int keyCode, int ms) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        sleep(ms);
        display.keyReleased(keyCode);
        sleep(60);
    }

    /**
     * Polls every 20 ms and fails the test after 20 s, naming what it waited for.
     */
    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** A private field the test reads because nothing else shows it. */
    static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the owner's own class, not at its superclasses.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
