/**
 * Plays frame sequences described by ResourceLoader, advancing one frame each time a per-frame
 * countdown, fed by update, runs out, and drawing each frame's sprite parts in paint. A sequence
 * either wraps to loopFrame or stops on its last frame; when it stops with a callback pending,
 * listener.onAnimationEnd receives the token that play returned. Starting another sequence while a
 * non-looping one is still running with a pending callback completes the old token through
 * listener.map. setOrientation picks the transform code that paint uses to place and rotate parts,
 * and getWidth/getHeight swap dimensions to match.
 */
public final class AnimationPlayer {

    /**
     * A value of -1 means nothing is drawn, because paint only runs for frame >= 0.
     */
    public int frame;

    /**
     * A positive value means the sequence is running; -1 marks it stopped or finished, and update
     * ignores any value that is not positive.
     */
    private int ticksRemaining;

    private boolean looping;

    private Actor listener;

    private int transform;

    private int orientation;

    /**
     * Per-mille scale on each frame delay, so 1000 leaves delays unchanged.
     */
    private int speed;

    private int width;

    private int height;

    private int playToken;

    private boolean pendingCallback;

    /**
     * Starts at -1 so the first play call counts as a new sequence and resets frame.
     */
    int sequence = -1;

    boolean mirrored;

    private int frameTicks;

    int loopFrame;

    public AnimationPlayer(Actor listener) {
        this.listener = listener;
        frameTicks = -1;
        sequence = -1;
        frame = -1;
        speed = 1000;
        play(0, false);
    }

    /**
     * Only one frame advances per call: leftover time past zero is dropped when the countdown
     * reloads.
     */
    public final void update(int delta) {
        if (ticksRemaining > 0) {
            ticksRemaining = ticksRemaining - delta;
            if (ticksRemaining <= 0) {
                ticksRemaining = frameTicks;
                advanceFrame();
            }
        }
    }

    private void advanceFrame() {
        frame = frame + 1;
        int frameCount = ResourceLoader.getFrameCount(sequence);
        // A looping sequence wraps to loopFrame, while a one-shot clamps to its last frame, stops,
        // and fires the callback once.
        if (frame >= frameCount) {
            if (looping) {
                frame = loopFrame;
            } else {
                ticksRemaining = -1;
                frame = frameCount - 1;
                if (listener != null && pendingCallback) {
                    listener.onAnimationEnd(playToken);
                    pendingCallback = false;
                    return;
                }
            }
        }
    }

    public final void paint(GameRenderer gfx, int x, int y) {
        if (frame >= 0) {
            int parts = ResourceLoader.getPartCount(sequence, frame);
            for (int i = 0; i < parts; i++) {
                int spriteId = ResourceLoader.getPartSprite(sequence, frame,
                                                           i);
                int spriteWidth = GameRenderer.getSpriteWidth(spriteId);
                int spriteHeight = GameRenderer.getSpriteHeight(spriteId);
                int drawX = 0;
                int drawY = 0;
                int dx = ResourceLoader.getPartX(sequence, frame, i);
                int dy = ResourceLoader.getPartY(sequence, frame, i);
                // Transforms 5 and 6 swap the part offsets between axes. Example for transform 0
                // with x=10, dx=3: drawX=13. Transform codes outside these five leave both
                // coordinates at 0.
                switch (transform) {
                case 2:
                    drawX = x - dx - spriteWidth;
                    drawY = y + dy + height / 2;
                    break;
                case 0:
                    drawX = x + dx;
                    drawY = y + dy + height / 2;
                    break;
                case 3:
                    drawX = x - dx - spriteWidth;
                    drawY = y - dy - spriteHeight - height / 2;
                    break;
                case 6:
                    drawX = x + dy + height / 2;
                    drawY = y - dx - spriteWidth;
                    break;
                case 5:
                    drawX = x - dy - spriteHeight - height / 2;
                    drawY = y + dx;
                    break;
                }
                if (mirrored)
                    gfx.drawSprite(spriteId, drawX, drawY, transform);
                else
                    gfx.drawAtCamera(spriteId, drawX, drawY,
                                          transform);
            }

        }
    }

    /**
     * Plays a sequence and requests a callback when it finishes; the third flag is not used.
     */
    public final int play(int id, boolean loop, boolean unused) {
        pendingCallback = true;
        return play(id, loop);
    }

    public final int play(int id, boolean loop) {
        if (id < 0 || id >= ResourceLoader.getAnimationCount())
            id = 0;
        // The unfinished token is completed before the new one is issued, so its waiter is not
        // left blocked.
        if(!looping && id != sequence && ticksRemaining > 0 && listener != null && pendingCallback){
            pendingCallback = false;
            listener.map.completeAction(playToken);
        }
        looping = loop;
        // Integer math: a delay of 120 at speed 500 gives 120*500/1000=60 ticks.
        frameTicks = ResourceLoader.getDelay(id) * speed / 1000;
        width = ResourceLoader.getAnimationSize(id, 0);
        height = ResourceLoader.getAnimationSize(id, 1);
        // Replaying the running sequence keeps its frame and countdown. Only a new id, or a
        // stopped sequence, restarts at frame 0.
        if (id != sequence || ticksRemaining < 0) {
            frame = -1;
            ticksRemaining = frameTicks;
            sequence = id;
            advanceFrame();
        }
        loopFrame = 0;
        sequence = id;
        // A fresh token is issued on every call, even when the sequence did not restart.
        playToken = Actor.nextToken();
        return playToken;

    }

    public final void stop() {
        ticksRemaining = -1;
    }

    /**
     * Direction values outside 0..4 still set orientation but keep the previous transform.
     */
    public final void setOrientation(int dir) {
        orientation = dir;
        switch (dir) {
        case 0:
            this.transform = 0;
            break;
        case 3:
            this.transform = 6;
            break;
        case 2:
            this.transform = 3;
            break;
        case 1:
            this.transform = 5;
            break;
        case 4:
            this.transform = 2;
            break;
        }
    }

    public final int getWidth() {
        // Orientations 1 and 3 map to transforms 5 and 6, whose axes are swapped in paint.
        if (orientation == 3 || orientation == 1)
            return height;
        else
            return width;
    }

    public final int getHeight() {
        if (orientation == 3 || orientation == 1)
            return width;
        else
            return height;
    }
}
