/*
 * Owns the level, player, menu and screen wipe and routes each frame's update, render and keys to
 * them by a static screen id; screen 3 loads a queued stage and then switches to play on screen 0.
 * Progress (stage, weapon slots, mode) and settings (stats 7–19, unlocked perks and weapons,
 * sound, vibration, volume) go to two record stores through one shared 60-byte buffer and are read
 * back in the same byte order. fireWeapon hands a shot to a weapon script through its stack slots.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameManager {
    /**
     * Shared by saveGame and saveConfig; both write all 60 bytes, so bytes past either layout hold
     * whatever was last left there.
     */
    private static byte[] saveBuffer = new byte[60];
    GameLoop host;
    Level level;
    PlayerUnit player;
    public MenuScreen menu;
    private static int currentScreen;
    private WipeEffect wipe;
    private boolean loaded;
    private boolean skipNextDraw;
    private int pendingStage;
    byte playerScript;
    /**
     * Slots 0–5 are zeroed by queueStage for each stage; slots 7–19 persist in the config store.
     */
    private static int[] stats = new int[20];
    static boolean hasSave;
    static int gameMode;
    static boolean blood = true;
    static String catalogUrl = null;
    static boolean hasCatalog = false;

    public GameManager(GameLoop host) {
        this.host = host;
        try {
            RecordStore store;
            // Any failure, such as the store not existing yet, leaves hasSave false.
            hasSave = (store = RecordStore.openRecordStore("game", false)).getSize() > 0;
            store.closeRecordStore();
        }
        catch (Exception exception) {
        }
        this.loadConfig();
        this.level = new Level(this);
        this.menu = new MenuScreen(this);
        this.menu.navigate(0);
        this.wipe = new WipeEffect(this);
    }

    /**
     * Writes the target position (or -1, -1 without a target) and the distance divided by 1000
     * into stack slots 0–2 of the weapon's script, runs it for the shooter, and returns stack slot
     * 3, which CreatureAi uses as its reload delay.
     */
    public static int fireWeapon(int weapon, Actor shooter, Actor target, int fromX, int fromY) {
        int x = -1;
        int y = -1;
        if (target != null) {
            x = target.posX;
            y = target.posY;
        }
        ScriptInterpreter script;
        (script = Level.scripts[weapon]).actor = shooter;
        script.stack[0] = x;
        script.stack[1] = y;
        script.stack[2] = CameraController.estimateDistance(x, y, fromX, fromY) / 1000;
        script.tick(shooter.typeId);
        script.tick(-4);
        script.runScript(4, 0);
        return script.stack[3];
    }

    public final void update(int dt) {
        if (this.wipe.active) {
            this.wipe.update(dt);
            // A blocking wipe freezes the screen: only the level's idle update runs.
            if (this.wipe.blocking) {
                this.level.updateIdle();
                return;
            }
        }
        switch (currentScreen) {
            case 0: {
                this.level.update(dt);
                return;
            }
            case 1: {
                this.menu.update(dt);
                return;
            }
            case 3: {
                // The stage load is started once; later frames only wait until ResourceLoader
                // reports every byte read.
                if (this.pendingStage != -1) {
                    this.level.loadStage(this.pendingStage, true);
                    this.pendingStage = -1;
                }
                if (ResourceLoader.bytesRead != ResourceLoader.bytesToRead) break;
                this.setScreen(0);
                byte[] args;
                (args = ScriptInterpreter.argBuffer)[0] = (byte)(this.playerScript / 256);
                args[1] = (byte)(this.playerScript % 256);
                this.player.load(args);
                this.player.baseHealth = this.player.script.stack[5];
                this.player.animation.stop();
                this.player.setState(0);
                // Suppresses exactly one render call; render clears the flag.
                this.skipNextDraw = true;
            }
        }
    }

    public final void resetProgress() {
        MenuScreen.perk1 = -1;
        MenuScreen.perk2 = -1;
        this.startNewGame(0);
    }

    public final void startNewGame(int stage) {
        // Clears every weapon slot to -1 and replaces the player, then hands the stage to the
        // loading screen (3), whose update performs the load.
        for (int i = 0; i < PlayerUnit.weaponSlots.length; ++i) {
            PlayerUnit.weaponSlots[i] = -1;
        }
        this.player = null;
        this.player = new PlayerUnit(this.level);
        this.level.stageIndex = -1;
        this.queueStage(stage);
        this.setScreen(3);
    }

    public final void handleKey(int keyCode) {
        // Keys are dropped during a blocking wipe; only screens 0 and 1 take keys.
        if (this.wipe.active && this.wipe.blocking) {
            return;
        }
        switch (currentScreen) {
            case 0: {
                this.player.handleKey(keyCode);
                return;
            }
            case 1: {
                this.menu.keyPressed(keyCode);
                return;
            }
        }
    }

    public final void render(GameRenderer g) {
        if (this.skipNextDraw) {
            this.skipNextDraw = false;
            return;
        }
        switch (currentScreen) {
            case 0: {
                g.fillScreen(0);
                g.setClip(0, 0, this.level.viewWidth, this.level.viewHeight);
                this.level.render(g);
                // The player and its overlay are hidden while an active wipe is in phase 3; the
                // overlay is drawn with the clip widened back to the full screen.
                if (this.wipe == null || this.wipe.phase != 3 || !this.wipe.active) {
                    this.player.render(g);
                    g.setClip(0, 0, GameRenderer.SCREEN_W, GameRenderer.SCREEN_H);
                    this.player.renderOverlay(g);
                }
                this.wipe.render(g);
                g.setClip(0, 0, GameRenderer.SCREEN_W, GameRenderer.SCREEN_H);
                return;
            }
            case 1: {
                this.menu.paint(g);
                return;
            }
            case 3:
            case 4: {
                g.fillScreen(16228905);
                BitmapFont font = this.host.renderer.getFont(0);
                byte[] text = GameLoop.resources.getUiString(6);
                g.drawString(font.fontId, text, (GameRenderer.SCREEN_W - font.measure(text)) / 2, GameRenderer.SCREEN_H / 2 - font.lineHeight / 2);
            }
        }
    }

    public final void setScreen(int id) {
        this.host.resetKeys();
        switch (id) {
            // Entering play resets timing, turns off no-repeat for keys 1, 3, 4, 5 and 7, enters
            // the level and passes gameMode to the level script in stack slot 3.
            case 0: {
                GameLoop.resetTiming();
                this.host.setNoRepeat(1, false);
                this.host.setNoRepeat(3, false);
                this.host.setNoRepeat(5, false);
                this.host.setNoRepeat(7, false);
                this.host.setNoRepeat(4, false);
                this.level.enter();
                if (this.level.script != null) {
                    this.level.script.stack[3] = gameMode;
                }
            }
        }
        currentScreen = id;
    }

    public static int getScreen() {
        return currentScreen;
    }

    public final void startWipe(int type, boolean blocking) {
        // Any running wipe is ended before the new one starts.
        this.wipe.end();
        this.wipe.start(type);
        this.wipe.blocking = blocking;
    }

    public final void stopWipe() {
        this.wipe.end();
    }

    public final void queueStage(int stage) {
        for (int i = 0; i <= 5; ++i) {
            GameManager.stats[i] = 0;
        }
        this.pendingStage = stage;
    }

    public final void saveGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("game", true);
            // Stages 1–3 are not saved, so an earlier save stays in place.
            if (this.level.stageIndex > 0 && this.level.stageIndex < 4) {
                store.closeRecordStore();
                return;
            }
            // Layout: byte 0 is the stage, then one byte per weapon slot, then gameMode; loadGame
            // reads the same order.
            int i = 0;
            saveBuffer[i++] = (byte)this.level.stageIndex;
            for (int j = 0; j < PlayerUnit.weaponSlots.length; ++j) {
                saveBuffer[i++] = (byte)PlayerUnit.weaponSlots[j];
            }
            saveBuffer[i] = (byte)gameMode;
            // A new store gets a record added first, so setRecord(1) has a record to overwrite.
            if (store.getNumRecords() <= 0) {
                store.addRecord(saveBuffer, 0, saveBuffer.length);
            }
            store.setRecord(1, saveBuffer, 0, saveBuffer.length);
            hasSave = true;
            store.closeRecordStore();
        }
        catch (Exception exception) {
        }
    }

    public final void saveConfig() {
        try {
            RecordStore store = RecordStore.openRecordStore("config", true);
            int offset = 0;
            // Each of stats 7–19 takes 3 little-endian bytes, e.g. 70000 becomes 112, 17, 1 (112 +
            // 17·256 + 1·65536); higher bits are dropped.
            for (int i = 0; i < 13; ++i) {
                int total = GameManager.stats[i + 7];
                for (int j = 0; j < 3; ++j) {
                    saveBuffer[offset++] = (byte)(total % 256);
                    total /= 256;
                }
            }
            for (int i = 0; i < MenuScreen.unlockedPerks.length; ++i) {
                saveBuffer[offset++] = (byte)MenuScreen.unlockedPerks[i];
            }
            for (int i = 0; i < MenuScreen.unlockedWeapons.length; ++i) {
                saveBuffer[offset++] = (byte)MenuScreen.unlockedWeapons[i];
            }
            saveBuffer[offset++] = GameLoop.isSoundOn() ? (byte)1 : 0;
            saveBuffer[offset++] = this.host.isVibrate() ? (byte)1 : 0;
            saveBuffer[offset] = (byte)GameLoop.volume;
            int size = saveBuffer.length;
            if (store.getNumRecords() <= 0) {
                store.addRecord(saveBuffer, 0, size);
            }
            store.setRecord(1, saveBuffer, 0, size);
            store.closeRecordStore();
        }
        catch (Exception exception) {
            this.loaded = false;
        }
    }

    private void loadConfig() {
        try {
            RecordStore store;
            try {
                store = RecordStore.openRecordStore("config", false);
            }
            catch (Exception exception) {
                // Without a config store the values already in memory stay.
                return;
            }
            if (store == null) {
                return;
            }
            byte[] record = store.getRecord(1);
            int index = 0;
            for (int i = 0; i < 13; ++i) {
                int multiplier = 1;
                int entry = 0;
                for (int j = 0; j < 3; ++j) {
                    // Rebuilds each 3-byte stat from unsigned bytes, the inverse of saveConfig.
                    entry += GameLoop.unsignedByte(record[index++]) * multiplier;
                    multiplier <<= 8;
                }
                GameManager.stats[i + 7] = entry;
            }
            for (int i = 0; i < MenuScreen.unlockedPerks.length; ++i) {
                MenuScreen.unlockedPerks[i] = record[index++];
            }
            for (int i = 0; i < MenuScreen.unlockedWeapons.length; ++i) {
                MenuScreen.unlockedWeapons[i] = record[index++];
            }
            GameLoop.setSound(record[index++] == 1);
            GameLoop.setSound(false);
            this.host.setVibrate(record[index++] == 1);
            GameLoop.volume = record[index];
            store.closeRecordStore();
        }
        catch (Throwable throwable) {
        }
    }

    public final void loadGame() {
        this.loaded = true;
        GameManager.stats[5] = 0;
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("game", false)) == null) {
                this.resetProgress();
            }
            byte[] record = store.getRecord(1);
            int i = 0;
            // startNewGame clears the weapon slots, so they are restored from the record only
            // after it.
            this.startNewGame(record[i++]);
            for (int j = 0; j < PlayerUnit.weaponSlots.length; ++j) {
                PlayerUnit.weaponSlots[j] = record[i++];
            }
            // When two slots hold the same weapon, the later one is cleared to -1; e.g. {3, 5, 3}
            // becomes {3, 5, -1}.
            for (int j = 0; j < PlayerUnit.weaponSlots.length; ++j) {
                for (int k = 0; k < PlayerUnit.weaponSlots.length; ++k) {
                    if (j == k || PlayerUnit.weaponSlots[j] != PlayerUnit.weaponSlots[k]) continue;
                    PlayerUnit.weaponSlots[Math.max(j, k)] = -1;
                }
            }
            gameMode = record[i];
            store.closeRecordStore();
        }
        catch (RecordStoreNotFoundException e) {
            this.resetProgress();
            this.loaded = false;
        }
        catch (RecordStoreFullException e) {
            this.loaded = false;
        }
        catch (RecordStoreException e) {
            this.loaded = false;
        }
    }

    /**
     * No bounds check; valid indexes are 0–19.
     */
    public static int getStat(int index) {
        return stats[index];
    }

    public static void setStat(int index, int value) {
        stats[index] = value;
    }
}
