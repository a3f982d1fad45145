/*
 * Plays one sound after a countdown: each update call first subtracts elapsed time from the delay,
 * then loads and starts a player if sound is on, and later ends the effect once the player is no
 * longer started.
 */
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One queued sound: waits its start delay, then plays SoundManager.loadSound(id) while sound is on.
 */
public final class Effect {
    int id;
    boolean active;
    boolean finished;
    private SoundManager manager;
    private int delay;
    private Player player;

    public Effect(SoundManager manager, int id, int time) {
        this.manager = manager;
        this.id = id;
        this.delay = time;
        this.active = true;
        // Counts this effect in the shared SoundManager.activeSounds tally when it is constructed.
        ++SoundManager.activeSounds;
    }

    /**
     * Delay 100 with dt 40 reaches -20 on the third call; loading happens on the fourth call, not
     * the one crossing zero.
     */
    public final void update(int dt) {
        if (this.delay > 0) {
            this.delay -= dt;
        } else if (this.player == null) {
            if (GameLoop.isSoundOn()) {
                this.player = this.manager.loadSound(this.id);
            }
            // With sound off or a failed load there is no player, so the effect finishes instead
            // of retrying.
            if (this.player == null) {
                this.stop();
                return;
            }
            try {
                VolumeControl volume = (VolumeControl)this.player.getControl("VolumeControl");
                if (volume != null) {
                    volume.setLevel(GameLoop.volume);
                }
                this.player.start();
            } catch (Exception e) {
                this.stop();
            }
        } else if (this.player.getState() != Player.STARTED) {
            this.stop();
        }
    }

    public final void stop() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
        this.active = false;
        this.finished = true;
    }
}
