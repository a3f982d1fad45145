/**
 * Runs timed screen transitions drawn over the level view with rectangles of colour 0. start()
 * picks a phase and sets its timer, update() counts the timer down and calls end() when it runs
 * out, and render() draws from the time left. Phase 2 shrinks a grid of blocks over 800 ms, phase
 * 3 slides bars in at the top and bottom and later out again, phase 1 only runs an 800 ms timer,
 * and phase 4 turns camera shake on until end() turns it off.
 */
public final class WipeEffect {

   int phase;
   boolean finished;
   boolean active = false;
   boolean blocking;
   private GameManager game;
   private int stage;
   private int timeLeft;
   
   public WipeEffect(GameManager game) {
      this.game = game;
      this.finished = false;
   }

   public final void end() {
      if(this.phase == 4) {
         
         this.game.host.renderer.camera.setShakeMode(0);
         this.active = false;
      }

      // In phase 3, a first end() starts the 500 ms stage that slides the bars out; only the
      // second end() clears active.
      if(this.phase == 3 && this.stage == 1) {
         this.timeLeft = 500;
         this.stage = -1;
      } else {
         this.active = false;
      }

   }

   public final void start(int phase) {
      this.active = true;
      this.phase = phase;
      this.stage = 1;
      switch(this.phase) {
      case 3:
         this.timeLeft = 500;
         return;
      case 1:
      case 2:
         this.timeLeft = 800;
         return;
      case 4:
         this.game.host.renderer.camera.setShakeMode(1);
         // Phase 4 is left inactive, so update() and render() skip it and the shake lasts until
         // end() is called.
         this.active = false;
      default:
         return;
      }
   }

   public final void render(GameRenderer screen) {
      if(this.active && this.timeLeft >= 0) {
         switch(this.phase) {
         case 2:
            // Blocks are a third of the view wide, shifted by half a block on even rows. With
            // viewWidth 240, a block is 83 wide, and at 400 ms left it is 41 wide and indented 21.
            int blockWidth = this.game.level.viewWidth / 3 + 3;
            int blockHeight = this.game.level.viewHeight / 5 + 5;
            int sizeX = blockWidth * this.timeLeft / 800;
            int sizeY = blockHeight;
            int column;
            int row;

            for(int columnIdx = 0; columnIdx < 4; columnIdx++) {
               for(row = 0; row < 5; row++) {
                  column = 0;
                  if(row % 2 == 0) {
                     column = -blockWidth / 2;
                  }

                  screen.fillRect(columnIdx * blockWidth + (blockWidth - sizeX) / 2 + column, row * blockHeight, sizeX, sizeY, 0);
               }
            }

            return;
         case 3:
            // With stage 1 the offset goes from 20 down to 0 as time runs out, so the bars grow to
            // 20 pixels. With stage -1 it goes from 0 up to 20, so they shrink away.
            int offset = this.stage * 20 * this.timeLeft / 500;
            if(this.stage < 0) {
               offset += 20;
            }

            screen.fillRect(0, 0, this.game.level.viewWidth, 20 - offset, 0);
            screen.fillRect(0, this.game.level.viewHeight - 20 + offset, this.game.level.viewWidth, 20 - offset, 0);
            return;
         default:
            return;
         }
      }
   }

   public final void update(int delta) {
      if(this.active && this.timeLeft > 0) {
         this.timeLeft -= delta;
         if(this.timeLeft <= 0) {
            // When phase 3 runs out in stage 1, end() is not called, so the bars stay fully drawn
            // until end() is called from outside.
            if(this.phase != 3 || this.stage == -1) {
               this.end();
            }

            this.timeLeft = 0;
         }
      }

   }
}
