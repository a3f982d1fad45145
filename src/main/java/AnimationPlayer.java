public final class AnimationPlayer {

    public int frame;

    private int ticksRemaining;

    private boolean looping;

    private Actor listener;

    private int anchor;

    private int type;

    private int speed;

    private int width;

    private int height;

    private int playToken;

    private boolean pendingCallback;

    int sequence = -1;

    boolean mirrored;

    private int frameTicks;

    int counter;

    public AnimationPlayer(Actor listener) {
        this.listener = listener;
        frameTicks = -1;
        sequence = -1;
        frame = -1;
        speed = 1000;
        play(0, false);
    }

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
        if (frame >= frameCount) {
            if (looping) {
                frame = counter;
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
            int num = ResourceLoader.getPartCount(sequence, frame);
            for (int i = 0; i < num; i++) {
                int spriteId = ResourceLoader.getPartSprite(sequence, frame,
                                                           i);
                int spriteWidth = GameRenderer.getSpriteWidth(spriteId);
                int spriteHeight = GameRenderer.getSpriteHeight(spriteId);
                int axis_x = 0;
                int axis_y = 0;
                int dx = ResourceLoader.getPartX(sequence, frame, i);
                int dy = ResourceLoader.getPartY(sequence, frame, i);
                switch (anchor) {
                case 2:
                    axis_x = x - dx - spriteWidth;
                    axis_y = y + dy + height / 2;
                    break;
                case 0:
                    axis_x = x + dx;
                    axis_y = y + dy + height / 2;
                    break;
                case 3:
                    axis_x = x - dx - spriteWidth;
                    axis_y = y - dy - spriteHeight - height / 2;
                    break;
                case 6:
                    axis_x = x + dy + height / 2;
                    axis_y = y - dx - spriteWidth;
                    break;
                case 5:
                    axis_x = x - dy - spriteHeight - height / 2;
                    axis_y = y + dx;
                    break;
                }
                if (mirrored)
                    gfx.drawSprite(spriteId, axis_x, axis_y, anchor);
                else
                    gfx.drawAtCamera(spriteId, axis_x, axis_y,
                                          anchor);
            }

        }
    }

    /**
     * Plays a sequence and requests a callback when it finishes; the third flag is not used.
     */
    public final int play(int s, boolean silent, boolean unused) {
        pendingCallback = true;
        return play(s, silent);
    }

    public final int play(int s, boolean silent) {
        if (s < 0 || s >= ResourceLoader.getAnimationCount())
            s = 0;
        if(!looping && s != sequence && ticksRemaining > 0 && listener != null && pendingCallback){
            pendingCallback = false;
            listener.map.completeAction(playToken);
        }
        looping = silent;
        frameTicks = ResourceLoader.getDelay(s) * speed / 1000;
        width = ResourceLoader.getAnimationSize(s, 0);
        height = ResourceLoader.getAnimationSize(s, 1);
        if (s != sequence || ticksRemaining < 0) {
            frame = -1;
            ticksRemaining = frameTicks;
            sequence = s;
            advanceFrame();
        }
        counter = 0;
        sequence = s;
        playToken = Actor.nextToken();
        return playToken;

    }

    public final void stop() {
        ticksRemaining = -1;
    }

    public final void setAnchor(int anchor) {
        type = anchor;
        switch (anchor) {
        case 0:
            this.anchor = 0;
            break;
        case 3:
            this.anchor = 6;
            break;
        case 2:
            this.anchor = 3;
            break;
        case 1:
            this.anchor = 5;
            break;
        case 4:
            this.anchor = 2;
            break;
        }
    }

    public final int getWidth() {
        if (type == 3 || type == 1)
            return height;
        else
            return width;
    }

    public final int getHeight() {
        if (type == 3 || type == 1)
            return width;
        else
            return height;
    }
}
