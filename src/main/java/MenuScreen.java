/*
 * Runs the game's front-end menus as a state machine keyed by the static state number. Per-state
 * tables (items, actions, modes, layout, spritePositions, extraLabels, bgColor) describe what each
 * state shows and does. navigate and pushState save the previous state and selection on a fixed
 * stack, reload the state's sprites and run enterState; popState restores them. The host calls
 * keyPressed for input, update each tick with elapsed milliseconds, and paint to draw. Input and
 * timers funnel through activate into handleAction. State 13 edits a weapon and two perks, held in
 * optionIndex and checked against the unlock tables before they are applied.
 */
import javax.microedition.lcdui.Image;

public final class MenuScreen {
   /**
    * Extra vertical pixels between rows of a vertical list; pushState sets it to 6 on every push.
    */
   private int cursorPad;
   private static boolean returnToMenu = false;
   /**
    * Number of pooled sprites the current state uses, a quarter of its spritePositions row.
    */
   private int spriteCount;
   /**
    * Millisecond countdown shared by the state 0 image sequence and the automatic advance out of
    * state 4.
    */
   private int timeLeft;
   private Image background;
   private GameManager game;
   DialogPlayer dialog;
   static int state;
   static int[][] extraLabels;
   static int[][] modes;
   static int[][] items;
   static int[][] actions;
   static int[][] layout;
   static int[] bgColor;
   /**
    * Per state, four ints per sprite: animation id, x, y, and a flag that is passed to play as
    * true when it equals 1; a null row means the state has no sprites.
    */
   static int[][] spritePositions;
   private int selected;
   private int stackDepth;
   /**
    * Saved states and their selections, written in parallel by pushState and read back by
    * popState; both arrays hold 30 entries.
    */
   private int[] stateStack;
   private int[] selectedStack;
   private boolean busy;
   private BitmapFont font;
   private int imageX;
   private int imageY;
   private boolean blink = false;
   private int blinkTimer;
   private AnimationPlayer[] sprites;
   private AnimationPlayer cursor;
   private TextLayout panel;
   /**
    * Set by enterState for state 4 so that the first update after entering does nothing.
    */
   private boolean skipFrame;
   /**
    * While positive, updatePanel shows string 82 instead of the option text; update counts it down
    * and rebuilds the panel once it reaches zero.
    */
   private int delay;
   /**
    * Index of the background image loaded in state 0, so loadImage runs only when the computed
    * index changes.
    */
   private int shownLogo;
   static int weapon;
   static int perk1 = -1;
   static int perk2 = -1;
   /**
    * Current choice for slot 0 (weapon) and slots 1 and 2 (perks), each wrapped within
    * optionCount; the perk slots start at different values and the option methods keep them
    * different.
    */
   private static int[] optionIndex = new int[]{0, 0, 1};
   private static int[] optionCount = new int[]{5, 8, 8};
   /**
    * perkNames and perkTexts are parallel tables indexed by perk choice, eight entries each to
    * match optionCount[1] and [2].
    */
   private static int[] perkNames = new int[]{23, 29, 21, 25, 31, 33, 27, 35};
   private static int[] perkTexts = new int[]{24, 30, 22, 26, 32, 34, 28, 36};
   private static int[] weaponTexts = new int[]{37, 38, 39, 40, 41};
   /**
    * A value of 1 marks an unlocked perk or weapon, indexed by optionIndex values; any other value
    * counts as locked.
    */
   static int[] unlockedPerks = new int[]{1, 1, 0, 0, 0, 0, 0, 0};
   static int[] unlockedWeapons = new int[]{1, 0, 0, 0, 0};
   /**
    * Set by action -18 just before the player is loaded with the accepted loadout.
    */
   static boolean applyLoadout;

   /**
    * Builds a pool of 20 sprite players, reused by loadSprites for every state, plus one cursor
    * player; all of them are mirrored.
    */
   public MenuScreen(GameManager manager) {
      this.game = manager;
      this.selected = 0;
      this.stateStack = new int[30];
      this.selectedStack = new int[30];
      this.timeLeft = 10000;
      this.sprites = new AnimationPlayer[20];
      this.cursor = new AnimationPlayer(null);
      this.cursor.mirrored = true;

      for(int index = 0; index < this.sprites.length; ++index) {
         this.sprites[index] = new AnimationPlayer(null);
         this.sprites[index].mirrored = true;
      }

      this.panel = new TextLayout();
      this.dialog = new DialogPlayer(manager);
   }

   public final void update(int elapsed) {
      // Any positive delay runs out here, and the panel is rebuilt so the temporary string 82 is
      // replaced by the real option text.
      if (this.delay > 0) {
         this.delay -= elapsed;
         if (this.delay <= 0) {
            this.updatePanel();
         }
      }

      this.cursor.update(elapsed);

      for(int index = 0; index < this.spriteCount; ++index) {
         this.sprites[index].update(elapsed);
      }

      // States 12 and 25 hand the tick to the dialog player; every other state runs the timers
      // below.
      if (state != 12 && state != 25) {
         if (state == 0) {
            this.timeLeft -= elapsed;
            // Steps through background images 0 to 3 as timeLeft falls: at 10000 the value is
            // 4-4-1=-1, clamped to 0; at 7400 it is 4-2-1=1; at 2400 it is 4-0-1=3.
            int logo = 4 - this.timeLeft / 2500 - 1;
            if (logo < 0) {
               logo = 0;
            }

            if (logo >= 4) {
               logo = 3;
            }

            if (this.shownLogo != logo) {
               this.setBackground(ResourceLoader.loadImage(0, logo));
               this.shownLogo = logo;
            }

            // When the countdown ends, language 0 leads to state 24 and any other language to
            // state 5.
            if (this.timeLeft <= 0) {
               if (GameLoop.language == 0) {
                  navigate(24);
               } else {
                  navigate(5);
               }
            }
         } else if (state == 4) {
            if (this.skipFrame) {
               this.skipFrame = false;
               return;
            }

            // After 10000 ms without input the state activates by itself, just as a key press
            // would.
            this.timeLeft -= elapsed;
            if (this.timeLeft <= 0) {
               activate();
            }

            // blink flips every 800 ms.
            this.blinkTimer -= elapsed;
            if (this.blinkTimer <= 0) {
               this.blink = !this.blink;
               this.blinkTimer = 800;
            }
         } else if (returnToMenu) {
            navigate(5);
            returnToMenu = false;
         }
      } else {
         this.dialog.update(elapsed);
      }

   }

   /**
    * Negative codes are commands and codes above -1 are states to push; codes without a case,
    * including -1, do nothing.
    */
   private void handleAction(int action) {
      switch(action) {
      case -2:
         this.popState();
         return;
      case -42:
         try {
            // Opens the catalog URL through the MIDlet and quits; any Throwable from either call
            // is caught and ignored, so the menu simply stays.
            this.game.host.midlet.platformRequest(GameManager.catalogUrl);
            this.game.host.quit();
         } catch (Throwable e) {
         }

         return;
      case -41:
         // Cycles the language, reloads the localized resources, reruns enterState so the current
         // state's text is rebuilt, and stores the choice.
         ++GameLoop.language;
         if (GameLoop.language > items[24].length) {
            GameLoop.language = 1;
         }

         GameLoop.resources.loadLocalized(GameLoop.language);
         this.enterState();
         this.game.saveConfig();
         return;
      case -40:
         // Codes -40 to -35 pick languages 6 to 1 directly and set returnToMenu, so the following
         // update navigates to state 5.
         GameLoop.resources.loadLocalized(6);
         GameLoop.language = 6;
         returnToMenu = true;
         this.game.saveConfig();
         return;
      case -39:
         GameLoop.resources.loadLocalized(5);
         GameLoop.language = 5;
         returnToMenu = true;
         this.game.saveConfig();
         return;
      case -38:
         GameLoop.resources.loadLocalized(4);
         GameLoop.language = 4;
         returnToMenu = true;
         this.game.saveConfig();
         return;
      case -37:
         GameLoop.resources.loadLocalized(3);
         GameLoop.language = 3;
         returnToMenu = true;
         this.game.saveConfig();
         return;
      case -36:
         GameLoop.resources.loadLocalized(2);
         GameLoop.language = 2;
         returnToMenu = true;
         this.game.saveConfig();
         return;
      case -35:
         GameLoop.resources.loadLocalized(1);
         GameLoop.language = 1;
         returnToMenu = true;
         this.game.saveConfig();
         return;
      case -33:
         // Codes -19, -32 and -33 all set game mode 2 and start a new game with argument 1, 2 or
         // 3, then empty the stack and switch to screen 3.
         GameManager.gameMode = 2;
         this.game.startNewGame(3);
         this.resetStack();
         this.game.setScreen(3);
         return;
      case -32:
         GameManager.gameMode = 2;
         this.game.startNewGame(2);
         this.resetStack();
         this.game.setScreen(3);
         return;
      case -31:
         // Codes -29 to -31 select slot 0, 1 or 2; delay=1 makes the panel show string 82 until
         // the next update clears it.
         this.selected = 2;
         this.delay = 1;
         this.updatePanel();
         return;
      case -30:
         this.selected = 1;
         this.delay = 1;
         this.updatePanel();
         return;
      case -29:
         this.selected = 0;
         this.delay = 1;
         this.updatePanel();
         return;
      case -28:
         this.activate();
         return;
      case -27:
         // Codes -22 to -27 select a slot and step its option: even codes step forward, odd codes
         // step back, so -22 and -23 act on slot 0 and -26 and -27 on slot 2.
         this.selected = 2;
         this.delay = 1;
         this.updatePanel();
         this.previousOption();
         return;
      case -26:
         this.selected = 2;
         this.delay = 1;
         this.updatePanel();
         this.nextOption();
         return;
      case -25:
         this.selected = 1;
         this.delay = 1;
         this.updatePanel();
         this.previousOption();
         return;
      case -24:
         this.selected = 1;
         this.delay = 1;
         this.updatePanel();
         this.nextOption();
         return;
      case -23:
         this.selected = 0;
         this.delay = 1;
         this.updatePanel();
         this.previousOption();
         return;
      case -22:
         this.selected = 0;
         this.delay = 1;
         this.updatePanel();
         this.nextOption();
         return;
      case -21:
      case -20:
      case -4:
         // -20, -4 and -21 set game mode 0, 1 and 2 before progress is reset and screen 3 is
         // shown.
         switch(action) {
         case -21:
            GameManager.gameMode = 2;
            break;
         case -20:
            GameManager.gameMode = 0;
            break;
         case -4:
            GameManager.gameMode = 1;
         }

         this.game.resetProgress();
         this.resetStack();
         this.game.setScreen(3);
         return;
      case -19:
         GameManager.gameMode = 2;
         this.game.startNewGame(1);
         this.resetStack();
         this.game.setScreen(3);
         return;
      case -18:
         // The loadout is accepted only when the weapon and both perks are unlocked; the action in
         // slot 3 of the current state then runs. Otherwise delay=1000 keeps message 82 on the
         // panel for about a second.
         if (unlockedPerks[perk1] == 1 && unlockedPerks[perk2] == 1 && unlockedWeapons[weapon] == 1) {
            this.updatePanel();
            applyLoadout = true;
            this.game.player.load(null);
            this.handleAction(actions[state][3]);
            return;
         }

         this.delay = 1000;
         this.updatePanel();
         return;
      case -17:
         // Switches to screen 3 and renders one frame, then returns to screen 1, the state 1 chain
         // and image preloading.
         this.game.setScreen(3);
         this.game.host.renderer.render();
         this.game.setScreen(1);
         this.navigate(1);
         this.game.host.renderer.preloadImages();
         return;
      case -16:
         // Toggles vibration with a 100 ms buzz when it comes on; enterState then rebuilds the
         // label ids when the current state is 9.
         this.game.host.setVibrate(!this.game.host.isVibrate());
         if (this.game.host.isVibrate()) {
            this.game.host.vibrate(100);
         }

         this.enterState();
         this.game.saveConfig();
         return;
      case -15:
         GameLoop.setSound(!GameLoop.isSoundOn());
         if (GameLoop.isSoundOn()) {
            GameLoop.playSound(0, 0);
         }

         this.enterState();
         this.game.saveConfig();
         return;
      case -11:
         // -11 and -10 switch sound on or off and both continue to state 4; the sound is played
         // only when it ended up on.
         GameLoop.setSound(true);
         if (GameLoop.isSoundOn()) {
            GameLoop.playSound(0, 0);
         }

         this.navigate(4);
         return;
      case -10:
         GameLoop.setSound(false);
         this.navigate(4);
         return;
      case -8:
         // For stage indexes 1 to 3 state 21 is shown instead of loading a saved game.
         if (this.game.level.stageIndex > 0 && this.game.level.stageIndex < 4) {
            this.navigate(21);
            return;
         }

         this.game.loadGame();
         return;
      case -7:
         // The stack is emptied and screen 0 is set before the game is saved.
         this.resetStack();
         this.game.saveGame();
         return;
      case -5:
         this.resetStack();
         return;
      case -3:
         this.game.host.quit();
         return;
      default:
         if (action > -1) {
            this.pushState(action);
         }

      }
   }

   private final void previousOption() {
      // Click sound 6 plays only when effect channel 0 is idle.
      if (!GameLoop.isEffectBusy(0)) {
         GameLoop.playSound(6, 0);
      }

      // The two perk choices may never be equal
      do {
         // Example: with perks at 2 and 3 and slot 2 selected, stepping back from 3 lands on 2,
         // equal to slot 1, so the loop goes on to 1. Slot 0 steps once, since the perks already
         // differ.
         optionIndex[this.selected]--;
         if (optionIndex[this.selected] < 0) {
            optionIndex[this.selected] = optionCount[this.selected] - 1;
         }
      } while(optionIndex[1] == optionIndex[2]);

      this.updatePanel();
   }

   private final void nextOption() {
      // Same rules as previousOption, stepping forward and wrapping to 0 past the last choice.
      if (!GameLoop.isEffectBusy(0)) {
         GameLoop.playSound(6, 0);
      }

      // The two perk choices may never be equal
      do {
         optionIndex[this.selected]++;
         if (optionIndex[this.selected] >= optionCount[this.selected]) {
            optionIndex[this.selected] = 0;
         }
      } while(optionIndex[1] == optionIndex[2]);

      this.updatePanel();
   }

   private void activate() {
      // States 2 and 11 page through the panel text and leave the state once it has no more pages;
      // states 12 and 25 advance the dialog; every other state runs the action of the selected
      // item.
      switch(state) {
      case 2:
      case 11:
         if (this.panel.canPush()) {
            this.selectNext();
            return;
         }

         this.popState();
         return;
      case 12:
      case 25:
         this.dialog.nextSequence();
         return;
      default:
         this.handleAction(actions[state][this.selected]);
      }
   }

   private void selectNext() {
      // Does nothing when modes[state][0] is 0.
      if (modes[state][0] != 0) {
         switch(state) {
         case 2:
         case 11:
            if (this.panel.canPush()) {
               this.panel.pushState();
            }
            break;
         case 12:
         case 25:
            this.dialog.pushLayout();
            // Once the dialog is done, enterState runs again to refresh the current state.
            if (this.dialog.isDone()) {
               this.enterState();
            }
            break;
         default:
            ++this.selected;
            if (!GameLoop.isEffectBusy(0)) {
               GameLoop.playSound(6, 0);
            }

            // Menu selection wraps from the last item back to 0.
            if (this.selected >= items[state].length) {
               this.selected = 0;
            }
         }

         this.updatePanel();
      }
   }

   private void selectPrevious() {
      if (modes[state][0] != 0) {
         switch(state) {
         case 2:
         case 11:
            if (this.panel.canPop()) {
               this.panel.popState();
            }
            break;
         case 12:
         case 25:
            this.dialog.popLayout();
            if (this.dialog.isDone()) {
               this.enterState();
            }
            break;
         default:
            --this.selected;
            if (!GameLoop.isEffectBusy(0)) {
               GameLoop.playSound(6, 0);
            }

            // Wraps from the first item to the last.
            if (this.selected < 0) {
               this.selected = items[state].length - 1;
            }
         }

         this.updatePanel();
      }
   }

   private void back() {
      // Horizontal bars (mode 0) always act on item 0 here, whatever was selected.
      if (modes[state][0] == 0) {
         this.selected = 0;
      }

      this.activate();
   }

   private void updatePanel() {
      // Only state 13 has an option panel; every other state returns without change.
      if (state == 13) {
         // Copies the picks into the static fields that action -18 and paint check.
         weapon = optionIndex[0];
         perk1 = optionIndex[1];
         perk2 = optionIndex[2];
         int textId;
         if (this.selected == 0) {
            textId = weaponTexts[optionIndex[this.selected]];
         } else {
            textId = perkTexts[optionIndex[this.selected]];
         }

         // A locked pick in the selected slot replaces its description with string 42.
         if (this.selected == 0 && unlockedWeapons[optionIndex[0]] != 1 || this.selected == 1 && unlockedPerks[optionIndex[1]] != 1 || this.selected == 2 && unlockedPerks[optionIndex[2]] != 1) {
            textId = 42;
         }

         // A pending delay takes priority over both of the other texts.
         if (this.delay > 0) {
            textId = 82;
         }

         byte[] text = GameLoop.resources.getUiString(textId);
         this.cursor.play(15, true);
         this.panel.setFont(this.game.host.renderer.getFont(1));
         this.panel.setOrigin(layout[state][8], layout[state][9]);
         this.panel.setArea(layout[state][10], layout[state][11]);
         this.panel.setText(text);
         this.panel.reset();
      }

   }

   // Handles a key code for the current menu state
   public final void keyPressed(int key) {
      // In state 4 any key except 12 activates at once and ends handling; in state 13 any key
      // except 12 sets delay=1 and then goes on to the key switch.
      switch(state) {
      case 4:
         if (key != 12) {
            this.activate();
            return;
         }
         break;
      case 13:
         if (key != 12) {
            this.delay = 1;
         }
         break;
      default:
         break;
      }

      switch(key) {
      case 1:
         this.selectPrevious();
         return;
      case 3:
         // Keys 3 and 5 step through the option in state 13 and refresh the panel afterwards.
         if (modes[state][0] == 0) {
            this.selectPrevious();
         }

         switch(state) {
         case 13:
            this.previousOption();
            break;
         default:
            break;
         }

         this.updatePanel();
         return;
      case 4:
         // In mode 0, key 4 activates item 0; in other modes it activates the current selection.
         if (modes[state][0] == 0) {
            this.back();
            return;
         }

         this.activate();
         return;
      case 5:
         if (modes[state][0] == 0) {
            this.selectNext();
         }

         switch(state) {
         case 13:
            this.nextOption();
            break;
         default:
            break;
         }

         this.updatePanel();
         return;
      case 7:
         this.selectNext();
         return;
      case 10:
         // In mode 0, key 10 activates item 1; otherwise the state picks the reaction: back one
         // level, empty the stack, finish the dialog or go to state 1.
         if (modes[state][0] == 0) {
            this.selected = 1;
            this.activate();
            return;
         }

         switch(state) {
         case 2:
         case 9:
         case 11:
         case 23:
            this.handleAction(-2);
            return;
         case 3:
            this.resetStack();
            return;
         case 12:
         case 25:
            this.dialog.finish();
            return;
         case 21:
            this.navigate(1);
            return;
         default:
            return;
         }
      case 11:
         this.back();
         return;
      default:
         break;
      }
   }

   private void resetStack() {
      // Empties the stack and shows screen 0; the state number itself is left as it is.
      this.stackDepth = 0;
      this.game.setScreen(0);
   }

   public final void paint(GameRenderer renderer) {
      // Order: background color, image, sprites, state-specific text, extra labels, then the item
      // list for the state's mode.
      renderer.fillScreen(bgColor[state]);
      if (this.background != null) {
         // Anchor 20 is Graphics.TOP|LEFT, so imageX and imageY are the image's top-left corner.
         renderer.getGraphics().drawImage(this.background, this.imageX, this.imageY, 20);
      }

      for(int sprite = 0; sprite < this.spriteCount; ++sprite) {
         switch(state) {
         case 2:
         case 11:
            // States 2 and 11 hide sprite 2 while more pages remain and sprite 1 after the last
            // page.
            if (!this.panel.canPush() ? sprite != 1 : sprite != 2) {
               break;
            }
            continue;
         case 9:
            // State 9 hides sprite 3 when item 2 is selected, and sprite 2 otherwise.
            if (this.selected == 2 ? sprite == 3 : sprite == 2) {
               continue;
            }
            break;
         case 12:
         case 25:
            // States 12 and 25 hide sprite 1 once the dialog is done, and sprite 2 before that.
            if (this.dialog.isDone() ? sprite == 1 : sprite == 2) {
               continue;
            }
            break;
         case 13:
            // State 13 draws sprites 0 to 3, except sprite 3 unless the whole loadout is unlocked,
            // plus sprite 4+weapon for an unlocked weapon or sprite 9 for a locked one.
            if (sprite != 3 || unlockedPerks[perk1] == 1 && unlockedPerks[perk2] == 1 && unlockedWeapons[weapon] == 1) {
               boolean modeSprite = unlockedWeapons[optionIndex[0]] == 1 && optionIndex[0] + 4 == sprite;
               if (unlockedWeapons[optionIndex[0]] != 1 && sprite == 9 || modeSprite || sprite <= 3) {
                  break;
               }
            }
            continue;
         default:
            break;
         }

         // The table position is offset by half the sprite size, rounded up: a 7-pixel-wide sprite
         // moves 3+1=4 pixels.
         this.sprites[sprite].paint(renderer, spritePositions[state][(sprite << 2) + 1] + this.sprites[sprite].getWidth() / 2 + this.sprites[sprite].getWidth() % 2, spritePositions[state][(sprite << 2) + 2] + this.sprites[sprite].getHeight() / 2 + this.sprites[sprite].getHeight() % 2);
      }

      switch(state) {
      case 2:
      case 11:
         this.panel.render(renderer);
         break;
      case 10:
         {
            BitmapFont fontRef = renderer.getFont(1);

            for(int line = 0; line < 2; ++line) {
               byte[] text = GameLoop.resources.getUiString(line + 51);
               // Strings 51 and 52 are centered on screen and shifted by the x,y pairs at layout
               // offsets 0 and 4.
               renderer.drawString(fontRef.fontId, text, layout[state][0 + (line << 2)] + GameRenderer.SCREEN_W / 2 - fontRef.measure(text) / 2, layout[state][1 + (line << 2)]);
            }

            drawCounters(renderer);
            if (this.game.level.stageIndex > 0 && this.game.level.stageIndex <= 3) {
               BitmapFont timeFont = renderer.getFont(1);
               byte[] label = GameLoop.resources.getUiString(75);
               renderer.drawString(timeFont.fontId, label, layout[state][8] + GameRenderer.SCREEN_W / 2 - timeFont.measure(label) / 2, layout[state][9]);
               byte[] timeText = GameLoop.resources.getUiString(76);
               // Example: 83450 ms gives hundredths 45, seconds 23 and minutes 1, written as
               // digits into bytes 0-1, 3-4 and 6-7 of template 76; its other bytes stay as
               // loaded.
               int time = this.game.level.time;
               int hundredths = time / 10 % 100;
               int totalSeconds = time / 1000;
               int seconds = totalSeconds % 60;
               int totalMinutes = totalSeconds / 60;
               int minutes = totalMinutes % 60;
               byte[] digits = GameRenderer.formatNumber(hundredths, 2);
               timeText[6] = digits[0];
               timeText[7] = digits[1];
               digits = GameRenderer.formatNumber(seconds, 2);
               timeText[3] = digits[0];
               timeText[4] = digits[1];
               digits = GameRenderer.formatNumber(minutes, 2);
               timeText[0] = digits[0];
               timeText[1] = digits[1];
               renderer.drawString(timeFont.fontId, timeText, layout[state][10] + GameRenderer.SCREEN_W / 2 - timeFont.measure(timeText) / 2, layout[state][11]);
            }
            break;
         }
      case 12:
      case 25:
         this.dialog.render(renderer);
         break;
      case 14:
         {
            BitmapFont fontRef2 = renderer.getFont(1);

            for(int line = 0; line < 3; ++line) {
               byte[] text = GameLoop.resources.getUiString(line + 51);
               renderer.drawString(fontRef2.fontId, text, layout[state][0 + (line << 2)] + GameRenderer.SCREEN_W / 2 - fontRef2.measure(text) / 2, layout[state][1 + (line << 2)]);
            }

            drawCounters(renderer);
            // Stat 6 holds a string id, which is drawn centered.
            byte[] rankText = GameLoop.resources.getUiString(GameManager.getStat(6));
            renderer.drawCenteredString(fontRef2.fontId, rankText, GameRenderer.SCREEN_W / 2 + layout[state][10], layout[state][11]);
            break;
         }
      case 15:
      case 19:
         {
            int labelX = layout[state][0];
            int rightMargin = layout[state][1];

            // Stats 0 to 4 are right-aligned against rightMargin, each with label string 43 to 47
            // at labelX on the same row.
            for(int stat = 0; stat < 5; ++stat) {
               int rowY = layout[state][stat + 2];
               int digitCount = GameRenderer.countDigits(GameManager.getStat(stat));
               byte[] number = GameRenderer.formatNumber(GameManager.getStat(stat), digitCount);
               renderer.drawGlyphs(1, number, 0, digitCount, GameRenderer.SCREEN_W - rightMargin - renderer.getFont(1).measureBytes(number, 0, digitCount), rowY);
               renderer.drawString(1, GameLoop.resources.getUiString(stat + 43), labelX, rowY);
            }
            break;
         }
      default:
         break;
      }

      if (extraLabels[state] != null) {
         // Each state's extraLabels row holds triples of string id, x offset from the centered
         // position, and y.
         for(int label = 0; label < extraLabels[state].length / 3; ++label) {
            byte[] text = GameLoop.resources.getUiString(extraLabels[state][0 + label * 3]);
            int fontIndex = 0;
            switch(state) {
            case 5:
            case 6:
            case 7:
               fontIndex = 0;
            }

            // The first label uses font 0 and any later labels use font 1.
            if (label > 0) {
               fontIndex = 1;
            }

            renderer.drawString(fontIndex, text, (GameRenderer.SCREEN_W - renderer.getFont(fontIndex).measure(text)) / 2 + extraLabels[state][1 + label * 3], extraLabels[state][2 + label * 3]);
         }
      }

      this.font = renderer.getFont(0);
      switch(modes[state][0]) {
      case 0:
         if (items[state] != null) {
            // Mode 0 lays item strings out in one row from layout x, each followed by the layout
            // gap; no cursor is drawn.
            int x = layout[state][0];

            for(int item = 0; item < items[state].length; ++item) {
               int y = layout[state][1];
               byte[] text = GameLoop.resources.getUiString(items[state][item]);
               int width = this.font.measure(text);
               renderer.drawString(this.font.fontId, text, x, y);
               x += width + layout[state][2];
            }
         }
         break;
      case 1:
         if (items[state] != null) {
            for(int item = 0; item < items[state].length; ++item) {
               // Row pitch is the line height plus cursorPad: with a 12-pixel font, item 2 sits 36
               // pixels below the layout y.
               int y = (this.font.lineHeight + this.cursorPad) * item + layout[state][1];
               byte[] text;
               if (state == 9 && item == items[state].length - 1) {
                  // The last item of state 9 uses a string id offset by the current language.
                  text = GameLoop.resources.getUiString(items[state][item] + GameLoop.language);
               } else {
                  text = GameLoop.resources.getUiString(items[state][item]);
               }

               int width = this.font.measure(text);
               int centerX = GameRenderer.SCREEN_W / 2 + layout[state][0];
               renderer.drawString(this.font.fontId, text, centerX - width / 2, y);
               if (this.selected == item && modes[state][0] != 2) {
                  // The cursor is drawn on both sides of the selected item, half its width beyond
                  // the text.
                  this.cursor.paint(renderer, centerX - width / 2 - this.cursor.getWidth() / 2, y);
                  this.cursor.paint(renderer, centerX + width / 2 + this.cursor.getWidth() / 2, y);
               }
            }
            return;
         }
         break;
      case 2:
         if (state == 13) {
            this.font = renderer.getFont(1);

            // Mode 2 draws the three loadout rows: names for the perk rows only, string 20 for a
            // locked perk, and the panel below them.
            for(int option = 0; option < items[state].length; ++option) {
               int y = layout[state][3 + (option << 1)];
               byte[] text = GameLoop.resources.getUiString(perkNames[optionIndex[option]]);
               if (unlockedPerks[optionIndex[option]] != 1) {
                  text = GameLoop.resources.getUiString(20);
               }

               // The cursor pair spreads by layout[0] on the weapon row and by layout[1] on the
               // perk rows.
               int cursorSpread = layout[state][0];
               if (option != 0) {
                  cursorSpread = layout[state][1];
               }

               int centerX = GameRenderer.SCREEN_W / 2 + layout[state][2 + (option << 1)];
               if (option != 0) {
                  int width = this.font.measure(text);
                  renderer.drawString(this.font.fontId, text, layout[state][10 + (option << 1)] + GameRenderer.SCREEN_W / 2 - width / 2, layout[state][11 + (option << 1)]);
               }

               if (this.selected == option) {
                  // Orientation 0 draws the left cursor and orientation 4 the right one.
                  this.cursor.setOrientation(0);
                  this.cursor.paint(renderer, centerX - (cursorSpread + this.cursor.getWidth()) / 2, y);
                  this.cursor.setOrientation(4);
                  this.cursor.paint(renderer, centerX + (cursorSpread + this.cursor.getWidth()) / 2, y);
               }
            }

            this.panel.render(renderer);
            return;
         }
         break;
      default:
         break;
      }

   }

   private void drawCounters(GameRenderer renderer) {
      int score = GameManager.getStat(5);
      // The best score for each stage is kept in stat slot stageIndex+7, so stage 2 uses slot 9; a
      // higher score replaces it and is saved at once.
      int bestSlot = this.game.level.stageIndex + 7;
      int best = GameManager.getStat(bestSlot);
      if (score > best) {
         GameManager.setStat(bestSlot, score);
         best = score;
         this.game.saveConfig();
      }

      renderer.drawCenteredNumber(1, score, GameRenderer.SCREEN_W / 2 + layout[state][2], layout[state][3]);
      renderer.drawCenteredNumber(1, best, GameRenderer.SCREEN_W / 2 + layout[state][6], layout[state][7]);
   }

   public final void navigate(int target) {
      // Starts a fresh stack, so after the push only the previous state is saved at depth 0.
      this.busy = false;
      // Effects stop and sound 0 plays when going to states 1 or 3 from any state other than 4.
      if ((target == 3 || target == 1) && state != 4) {
         GameLoop.stopEffects();
         GameLoop.playSound(0, 0);
      }

      this.game.setScreen(1);
      this.stackDepth = 0;
      this.pushState(target);
   }

   private void pushState(int target) {
      // The loop runs at most once: state 1 becomes 27 when a catalog exists and no save does.
      while(target == 1 && GameManager.hasCatalog && !GameManager.hasSave) {
         target = 27;
      }

      // With a save, state 1 is replaced by 26 or 20 depending on the catalog; hasSave is false
      // during that push and set true again after it.
      if (target == 1 && GameManager.hasSave) {
         GameManager.hasSave = false;
         if (GameManager.hasCatalog) {
            this.pushState(26);
         } else {
            this.pushState(20);
         }

         GameManager.hasSave = true;
      } else {
         // These states clear the stage index to -1.
         if (target == 1 || target == 20 || target == 26 || target == 27) {
            this.game.level.stageIndex = -1;
         }

         this.setBackground(null);
         this.cursorPad = 6;
         this.font = this.game.host.renderer.getFont(0);
         // The previous selection and state are stored at the same depth before the new state
         // takes over with selection 0.
         this.selectedStack[this.stackDepth] = this.selected;
         this.selected = 0;
         this.stateStack[this.stackDepth] = state;
         ++this.stackDepth;
         state = target;
         this.loadSprites();
         this.enterState();
      }
   }

   private void loadSprites() {
      this.spriteCount = 0;
      if (spritePositions[state] != null) {
         // Restarts each pooled sprite with the animation and flag from the state's table.
         this.spriteCount = spritePositions[state].length / 4;

         for(int index = 0; index < this.spriteCount; ++index) {
            this.sprites[index].stop();
            this.sprites[index].play(spritePositions[state][index << 2], spritePositions[state][(index << 2) + 3] == 1);
         }

      }
   }

   private void enterState() {
      // Restarts the cursor with animation 7 (not looping), then sets up the state and always
      // finishes with updatePanel.
      this.cursor.play(7, false);
      switch (state) {
         case 0:
            setBackground(ResourceLoader.loadImage(0, 0));
            break;
         case 2:
            byte[] messageText = GameLoop.resources.getUiString(1);
            panel.setFont(game.host.renderer.getFont(1));
            panel.setOrigin(layout[state][0], layout[state][1]);
            panel.setArea(layout[state][2], layout[state][3]);
            panel.setText(messageText);
            panel.reset();
            break;
         case 4:
            // Resets the auto-advance countdown and shows image 3 at the top of the screen.
            timeLeft = 10000;
            skipFrame = true;
            setBackground(ResourceLoader.loadImage(3, 0));
            imageY = 0;
            break;
         case 9:
            // Writes the sound and vibration label ids into the shared items table, so state 9
            // always shows the current settings.
            items[state][0] = GameLoop.isSoundOn() ? 15 : 16;
            items[state][1] = game.host.isVibrate() ? 17 : 18;
            break;
         case 11:
            byte[] loadingText = GameLoop.resources.getUiString(2);
            panel.setFont(game.host.renderer.getFont(1));
            panel.setOrigin(layout[state][0], layout[state][1]);
            panel.setArea(layout[state][2], layout[state][3]);
            panel.setText(loadingText);
            panel.reset();
            break;
         case 13:
            cursor.play(15, true);
            break;
         default:
            break;
      }
      updatePanel();
   }


   private void popState() {
      // Restores the saved selection and state and reloads their sprites; enterState and
      // setBackground are not run here.
      --this.stackDepth;
      this.selected = this.selectedStack[this.stackDepth];
      state = this.stateStack[this.stackDepth];
      this.loadSprites();
   }

   private void setBackground(Image image) {
      // A null image just clears the background; any other image is centered, so one 40 pixels
      // narrower than the screen gets x=20.
      this.background = null;
      if (image == null) {
         return;
      }

      this.background = image;
      this.imageX = (GameRenderer.SCREEN_W - image.getWidth()) / 2;
      this.imageY = (GameRenderer.SCREEN_H - image.getHeight()) / 2;
   }
}
