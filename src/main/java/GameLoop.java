import java.util.Random;

import javax.microedition.lcdui.Display;

public final class GameLoop implements Runnable {

   static int language = 0;
   static boolean paused = false;
   private static boolean unusedFlag = false;
   public GameMIDlet midlet;
   GameRenderer screen;
   static GameManager gameData;
   static ResourceLoader stateMachine;
   private boolean stopped;
   private static final Random random = new Random(System.currentTimeMillis());
   private int lastKey = 12;
   private boolean[] keyHeld;
   static boolean soundOn = false;
   private boolean vibrateOn = true;
   private boolean keyChanged;
   private static SoundManager effects;
   private static int delayTimer;
   static int volume = 100;


   public GameLoop(GameMIDlet midletInit) {
      this.midlet = midletInit;
      effects = new SoundManager();
      this.keyHeld = new boolean[13];
      stateMachine = new ResourceLoader(this);
      stateMachine.loadGameData();
      this.screen = new GameRenderer(this);
      stateMachine.loadLocalized(1);
      gameData = new GameManager(this);
      if(language != 0) {
         stateMachine.loadLocalized(language);
      }

      Display.getDisplay(this.midlet).setCurrent(this.screen.getCanvas());
   }

   public final void run() {
      (new Thread(effects)).start();
      this.stopped = false;
      long time = System.currentTimeMillis();
      long lastTime = System.currentTimeMillis();
      time = System.currentTimeMillis();

      while(!this.stopped) {
         try {
            long dt = (int)((time = System.currentTimeMillis()) - lastTime);
            lastTime = time;
            if(dt > 0) {
               if(!paused) {
                  int heldState = this.screen.getState();
                  if(heldState != this.lastKey || heldState == 12) {
                     this.keyChanged = false;
                     this.lastKey = heldState;
                     gameData.handleKey(heldState);
                  } else if(!this.keyHeld[heldState] && !this.keyChanged) {
                     this.lastKey = heldState;
                     gameData.handleKey(heldState);
                  }
                  
                  int dt2=(int)dt;
                  if(dt2 > 200) {
                     dt2 = 200;
                  }

                  gameData.update(dt2);
                  this.screen.updateCamera(dt2);
                  
                  if(delayTimer > 0 && (delayTimer -= dt2) <= 0) {
                     postEvent(0, 100);
                  }
               }

               this.screen.render();
            }

            Thread.sleep(20L);
         } catch(Exception ignored) {
            
         }
      }
   }

   
   public final void setKeyHeld(int buttonIdx, boolean isHeld) {
      this.keyHeld[buttonIdx] = isHeld;
   }

   public final void quit() {
      stopEffects();
      this.stopped = true;
      
      GameMIDlet midlet = this.midlet;
      System.gc();
      midlet.destroyApp(false);
      midlet.notifyDestroyed();
   }

   public static void stopEffects() {
	   
      SoundManager engineSound = effects;
      
      for (int i = 0; i < engineSound.sounds.length; i++) {
         Effect effect;
         if((effect = engineSound.sounds[i]) != null) {
	    	  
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
      return bound - min == 0?0:min + Math.abs(random.nextInt() % (bound - min));
   }

   public static void checkEnd() {
      if(GameManager.getScreenId() == 0) {
         gameData.screen.navigate(3);
      }

      stopEffects();
      
   }
   
   // Silences effects while certain menu states are shown and posts sound 0 again after a short delay.
   public static void checkPause() {
      
	   if(soundOn && GameManager.getScreen() == 1 && (MenuScreen.state == 2 || MenuScreen.state == 21 || MenuScreen.state == 9 || MenuScreen.state == 11 || 
			   MenuScreen.state == 20 || MenuScreen.state == 26 || MenuScreen.state == 27 || MenuScreen.state == 23 || MenuScreen.state == 1 || MenuScreen.state == 3) 
			   && !isEffectBusy(0)) {
		   
         stopEffects();
         delayTimer = 500;
      }

      
   }

   static void setSound(boolean on) {
      if( soundOn && !on) {
         stopEffects();
      }

      soundOn = on;
   }

   static void resetTiming() {
      delayTimer = 0;
   }

   final void setStage(int i) {
      gameData.resetQueue(i);
      gameData.setScreen(3);
   }

   static boolean isSoundOn() {
      return soundOn;
   }

   final void setVibrate(boolean valToSet) {
      this.vibrateOn = valToSet;
   }

   final boolean isVibrate() {
      return this.vibrateOn;
   }

   public static void postEvent(int id, int flag) {
      if(effects != null) {
         effects.playSound(id, flag);
      }

   }

   public final void vibrate2(int duration) {
      if(!this.vibrateOn) {
         return;
      }
      Display.getDisplay(this.midlet).vibrate(duration);
      
   }

   public static int signedShort(byte firstByte, byte secondByte) {
      int value = unsignedShort(firstByte, secondByte);
      if(value >= 32768) {
         value = -(value - 32768);
      }

      return value;
   }

   public final void resetKeys() {
      this.keyHeld[4] = true;
      this.keyHeld[1] = true;
      this.keyHeld[0] = true;
      this.keyHeld[2] = true;
      this.keyHeld[8] = true;
      this.keyHeld[3] = true;
      this.keyHeld[5] = true;
      this.keyHeld[6] = true;
      this.keyHeld[7] = true;
      this.keyHeld[9] = true;
      this.keyHeld[11] = true;
      this.keyHeld[10] = true;
      this.keyChanged = true;
   }

   public static boolean isEffectBusy(int something) {
      return effects != null?effects.isSoundActive(0):false;
   }
}
