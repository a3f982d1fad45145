/*
 * Runs the game: the constructor builds the sound manager, resource loader, renderer and game
 * manager and shows the canvas, then run() loops every 20 ms, feeding keys to the GameManager,
 * stepping it and the camera by elapsed time, and rendering. Static fields hold shared settings
 * such as language, pause, sound and volume, so other classes read them without an instance. Sound
 * goes through one static SoundManager made in the constructor; playSound and isEffectBusy do
 * nothing while it is still null.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;

public final class GameLoop implements Runnable {

   static int language = 0;
   static boolean paused = false;
   public GameMIDlet midlet;
   GameRenderer renderer;
   static GameManager game;
   static ResourceLoader resources;
   private boolean stopped;
   private static final Random random = new Random(System.currentTimeMillis());
   /**
    * Starts at key 12, the code that run() always forwards, so the first real key is never taken
    * for a repeat.
    */
   private int lastKey = 12;
   /**
    * One flag per key code 0 to 12; a set flag stops a held key from being handled again on later
    * frames.
    */
   private boolean[] noRepeat;
   static boolean soundOn = false;
   private boolean vibrateOn = true;
   /**
    * Set by resetKeys and cleared by the next key that differs from the last one, so no key
    * repeats until a new key is pressed.
    */
   private boolean waitForNewKey;
   private static SoundManager effects;
   /**
    * Countdown in milliseconds; when run() takes it from above zero to zero or below, sound 0 is
    * played once.
    */
   private static int musicDelay;
   static int volume = 100;


   public GameLoop(GameMIDlet midletInit) {
      this.midlet = midletInit;
      effects = new SoundManager();
      this.noRepeat = new boolean[13];
      resources = new ResourceLoader(this);
      resources.loadGameData();
      this.renderer = new GameRenderer(this);
      // Localized set 1 is loaded before the GameManager is built, and the chosen language is
      // loaded after it only when it is not 0.
      resources.loadLocalized(1);
      game = new GameManager(this);
      if(language != 0) {
         resources.loadLocalized(language);
      }

      Display.getDisplay(this.midlet).setCurrent(this.renderer.getCanvas());
   }

   /**
    * The SoundManager thread is started here, so effects play only once the loop has begun.
    */
   public final void run() {
      (new Thread(effects)).start();
      this.stopped = false;
      long time = System.currentTimeMillis();
      long lastTime = System.currentTimeMillis();

      while(!this.stopped) {
         try {
            // Elapsed milliseconds since the previous pass; when it is 0, nothing is updated or
            // drawn on that pass.
            long dt = (int)((time = System.currentTimeMillis()) - lastTime);
            lastTime = time;
            if(dt > 0) {
               if(!paused) {
                  int key = this.renderer.takeKey();
                  // A new key, or key 12, is always handled. The same key again is handled only if
                  // its noRepeat flag is clear and no resetKeys wait is pending.
                  if(key != this.lastKey || key == 12) {
                     this.waitForNewKey = false;
                     this.lastKey = key;
                     game.handleKey(key);
                  } else if(!this.noRepeat[key] && !this.waitForNewKey) {
                     this.lastKey = key;
                     game.handleKey(key);
                  }
                  
                  int dt2=(int)dt;
                  // Caps a step at 200 ms, so after a 1000 ms stall the game and camera advance by
                  // 200.
                  if(dt2 > 200) {
                     dt2 = 200;
                  }

                  game.update(dt2);
                  this.renderer.updateCamera(dt2);
                  
                  if(musicDelay > 0 && (musicDelay -= dt2) <= 0) {
                     playSound(0, 100);
                  }
               }

               // Drawing goes on while paused, so the screen keeps refreshing without game
               // updates.
               this.renderer.render();
            }

            Thread.sleep(20L);
         } catch(Exception ignored) {
            
         }
      }
   }

   
   public final void setNoRepeat(int key, boolean noRepeat) {
      this.noRepeat[key] = noRepeat;
   }

   public final void quit() {
      stopEffects();
      // The loop sees this flag at its next check and ends after at most one more pass.
      this.stopped = true;
      
      System.gc();
      this.midlet.destroyApp(false);
      this.midlet.notifyDestroyed();
   }

   public static void stopEffects() {
	   
      for (int i = 0; i < effects.sounds.length; i++) {
         Effect effect;
         if((effect = effects.sounds[i]) != null) {
	    	  
            effect.stop();
         }
      }

   }

   public static final int unsignedByte(byte byteToInt) {
      return byteToInt & 255;
   }

   public static final int unsignedShort(byte firstByte, byte secondByte) {
      return (firstByte & 255) << 8 | secondByte & 255;
   }

   public static final int randomBelow(int bound) {
      return randomRange(0, bound);
   }

   public static final int randomRange(int min, int bound) {
      // Gives a value from min up to bound minus 1, or 0 when both are equal; for (2, 5),
      // nextInt() % 3 lies in -2..2, its absolute value in 0..2, and the result in 2..4.
      return bound - min == 0?0:min + Math.abs(random.nextInt() % (bound - min));
   }

   public static void onPause() {
      if(GameManager.getScreen() == 0) {
         game.menu.navigate(3);
      }

      stopEffects();
      
   }
   
   // Silences effects while certain menu states are shown and posts sound 0 again after a short delay.
   public static void onResume() {
      
	   if(soundOn && GameManager.getScreen() == 1 && (MenuScreen.state == 2 || MenuScreen.state == 21 || MenuScreen.state == 9 || MenuScreen.state == 11 || 
			   MenuScreen.state == 20 || MenuScreen.state == 26 || MenuScreen.state == 27 || MenuScreen.state == 23 || MenuScreen.state == 1 || MenuScreen.state == 3) 
			   && !isEffectBusy(0)) {
		   
         stopEffects();
         musicDelay = 500;
      }

      
   }

   static void setSound(boolean on) {
      // Effects are stopped only when sound goes from on to off.
      if( soundOn && !on) {
         stopEffects();
      }

      soundOn = on;
   }

   static void resetTiming() {
      musicDelay = 0;
   }

   final void setStage(int i) {
      // The stage is queued before the switch to screen 3.
      game.queueStage(i);
      game.setScreen(3);
   }

   static boolean isSoundOn() {
      return soundOn;
   }

   final void setVibrate(boolean on) {
      this.vibrateOn = on;
   }

   final boolean isVibrate() {
      return this.vibrateOn;
   }

   public static void playSound(int id, int delay) {
      if(effects != null) {
         effects.playSound(id, delay);
      }

   }

   public final void vibrate(int duration) {
      if(!this.vibrateOn) {
         return;
      }
      Display.getDisplay(this.midlet).vibrate(duration);
      
   }

   public static int signedShort(byte firstByte, byte secondByte) {
      int value = unsignedShort(firstByte, secondByte);
      if(value >= 32768) {
         // Values of 32768 and above become negative by their distance from 32768; bytes 0x80 and
         // 0x05 give 32773 and then -5.
         value = -(value - 32768);
      }

      return value;
   }

   public final void resetKeys() {
      // Sets the flags for every key code from 0 to 11 and waits for a new key, so a key still
      // held is not handled again.
      this.noRepeat[4] = true;
      this.noRepeat[1] = true;
      this.noRepeat[0] = true;
      this.noRepeat[2] = true;
      this.noRepeat[8] = true;
      this.noRepeat[3] = true;
      this.noRepeat[5] = true;
      this.noRepeat[6] = true;
      this.noRepeat[7] = true;
      this.noRepeat[9] = true;
      this.noRepeat[11] = true;
      this.noRepeat[10] = true;
      this.waitForNewKey = true;
   }

   public static boolean isEffectBusy(int something) {
      return effects != null?effects.isSoundActive(0):false;
   }
}
