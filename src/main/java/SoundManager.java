/*
 * Plays short sound effects on a worker thread. playSound appends an effect to a fixed ten-entry
 * array, and run, which is meant to be started on its own thread, ticks every effect about every
 * 20 ms and removes finished ones. loadSound builds a prefetched AMR Player from the resource
 * /snd/<id>.amr and returns null if anything fails. The queued count is static, while the array
 * belongs to each instance.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager implements Runnable {
    static int activeSounds;
    Effect[] sounds = new Effect[10];
    private static int queuedSounds;

    public final Player loadSound(int id) {
        try {
            InputStream stream = getClass().getResourceAsStream((new StringBuffer()).append("/snd/").append(id).append(".amr").toString());
            Player player;
            (player = Manager.createPlayer(stream, "audio/amr")).prefetch();
            player.realize();
            return player;
        } catch(Throwable e) {
            return null;
        }
    }

    public final void playSound(int id, int delay) {
        // When all ten entries are in use, the request is dropped.
        if(queuedSounds < this.sounds.length) {
            Effect effect = new Effect(this, id, delay);
            this.sounds[queuedSounds++] = effect;
        }

    }

    public final void run() {
        long lastTime = System.currentTimeMillis();

        while(true) {
            long time = System.currentTimeMillis();
            int dt;
            // A stall is capped at a 200 ms step, so effects do not jump far ahead.
            if((dt = (int)(time - lastTime)) > 200) {
                dt = 200;
            }

            lastTime = time;
            if(dt > 0) {
                for(int i = 0; i < queuedSounds; ++i) {
                    if(this.sounds[i] != null) {
                        if(this.sounds[i].finished) {
                            this.sounds[i].stop();
                            this.sounds[i] = null;
                            --activeSounds;
                            // Swap-removal: the last entry moves into slot i and the loop goes on
                            // to i + 1, so the moved effect is skipped until the next tick.
                            this.sounds[i] = this.sounds[queuedSounds - 1];
                            --queuedSounds;
                        } else {
                            this.sounds[i].update(dt);
                        }
                    }
                }
            }

            try {
                Thread.sleep(20L);
            } catch(InterruptedException e) {
                ;
            }
        }
    }

    /**
     * Only effects whose active flag is set count as playing.
     */
    public final boolean isSoundActive(int id) {
        for(int i = 0; i < queuedSounds; ++i) {
            if(this.sounds[i].active && this.sounds[i].id == id) {
                return true;
            }
        }

        return false;
    }
}
