import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager implements Runnable {
    static int activeSounds;
    Effect[] sounds = new Effect[10];
    private static int queuedSounds;

    public final Player loadSound(int var1) {
        try {
            InputStream var2 = super.getClass().getResourceAsStream((new StringBuffer()).append("/snd/").append(var1).append(".amr").toString());
            Player var4;
            (var4 = Manager.createPlayer(var2, "audio/amr")).prefetch();
            var4.realize();
            return var4;
        } catch(Throwable var3) {
            return null;
        }
    }

    public final void playSound(int var1, int var2) {
        int var3 = var2;
        int var4 = var1;
        SoundManager var5 = this;
        if(queuedSounds < var5.sounds.length) {
            Effect var6 = new Effect(var5, var4, var3);
            var5.sounds[queuedSounds++] = var6;
        }

    }

    public final void run() {
        long var1 = System.currentTimeMillis();

        while(true) {
            long var3 = System.currentTimeMillis();
            int var5;
            if((var5 = (int)(var3 - var1)) > 200) {
                var5 = 200;
            }

            var1 = var3;
            if(var5 > 0) {
                for(int var6 = 0; var6 < queuedSounds; ++var6) {
                    if(this.sounds[var6] != null) {
                        if(this.sounds[var6].finished) {
                            this.sounds[var6].stop();
                            this.sounds[var6] = null;
                            --activeSounds;
                            this.sounds[var6] = this.sounds[queuedSounds - 1];
                            --queuedSounds;
                        } else {
                            this.sounds[var6].update(var5);
                        }
                    }
                }
            }

            try {
                Thread.sleep(20L);
            } catch(InterruptedException var7) {
                ;
            }
        }
    }

    public final boolean isSoundActive(int var1) {
        for(int var2 = 0; var2 < queuedSounds; ++var2) {
            if(this.sounds[var2].active && this.sounds[var2].id == var1) {
                return true;
            }
        }

        return false;
    }
}
