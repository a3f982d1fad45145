/**
 * Positions a viewport over the current Level in one of two modes: while enabled it follows an
 * actor, and otherwise it moves linearly from a start point to a target over a computed duration.
 * update drives both modes, and every position passes through setViewPosition, which adds the
 * shake offsets and clamps the view to the map. panTo returns a token that update hands to
 * level.completeAction once the pan ends. setMap must run before update, centerOn or panTo, since
 * they all read level.
 */
public final class CameraController {

    /**
     * Returns the dominant axis direction between two points (0..3), or -1 if they coincide.
     */
    public static int getDirection(int x1, int y1, int x2, int y2) {
        // The axis with the larger difference wins, and ties go to the vertical axis. Example:
        // from (0,0) to (5,2), j=-5 and k=-2, 25>4 and j<0, so the result is 3.
        int i = -1;
        int j = x1 - x2;
        int k = y1 - y2;
        if (j * j > k * k) {
            if (j < 0)
                i = 3;
            else if (j > 0)
                i = 1;
        } else if (k < 0)
            i = 0;
        else if (k > 0) {
            i = 2;
        }
        return i;
    }

    int viewX;

    int viewY;

    private int mapWidth;

    private int mapHeight;

    private int targetX;

    private int targetY;

    private int panDuration;

    private int startX;

    private int startY;

    /**
     * true means follow mode and false means pan mode.
     */
    private boolean enabled = true;

    private Actor target;

    private int elapsed;

    private int panSpeed = 120;

    private int panToken;

    private Level level;

    private int shakeOffsetX;

    private int shakeOffsetY;

    private int shakeMode;

    private int shakeTimer = 30;

    public CameraController() {
    }

    public final void update(int delta) {

        if (shakeMode == 1 && shakeTimer > 0) {
            shakeTimer -= delta;
            if (shakeTimer <= 0) {
                shakeTimer = 30;
                // New offsets are drawn every 30 units of delta while shake mode is 1, and they
                // stay applied after the mode changes.
                shakeOffsetX = 2 - GameLoop.randomBelow(5);
                shakeOffsetY = 2 - GameLoop.randomBelow(5);
            }
        }
        // Follow mode returns early, so no pan progresses while a target is followed.
        if (target != null && enabled) {
            centerOn(target.posX, target.posY);
            return;
        }
        if (!enabled) {
            elapsed = elapsed + delta;
            if (elapsed < panDuration) {
                // Linear interpolation: with start 0, target 100, duration 50 and elapsed 25, the
                // result is 50. When panDuration is 0, a non-negative delta goes to the else
                // branch, so the division is skipped.
                setViewPosition(startX + (targetX - startX) * elapsed / panDuration, startY
                                + (targetY - startY) * elapsed / panDuration);

            } else {
                // The token is completed once, then cleared.
                if (panToken > 0) {
                    level.completeAction(panToken);
                    panToken = -1;
                }
                setViewPosition(targetX, targetY);
            }
        }
    }

    private void setViewPosition(int orgViewX, int orgViewY) {
        // The upper bound is applied last, so on a map narrower than the view the result is
        // negative.
        viewX = Math.min(mapWidth - level.viewWidth, Math.max(0,
                                                        orgViewX + shakeOffsetX));
        viewY = Math.min(mapHeight - level.viewHeight, Math.max(0,
                                                         orgViewY + shakeOffsetY));
    }

    /**
     * Converts a center point into a top-left corner and stores the clamped result as the pan
     * target.
     */
    public final void centerOn(int orgViewX, int orgViewY) {
        setViewPosition(orgViewX - level.viewWidth / 2, orgViewY
                        - level.viewHeight / 2);
        targetX = viewX;
        targetY = viewY;
    }

    public final void followTarget(Actor target) {
        this.target = target;
        centerOn(target.posX, target.posY);
    }

    /**
     * Clears any follow target and resets the view to the origin.
     */
    public final void setMap(Level level) {
        this.level = level;
        mapWidth = level.getMapWidth();
        mapHeight = level.getMapHeight();
        viewX = 0;
        viewY = 0;
        target = null;
    }

    public final int panTo(int orgViewX, int orgViewY) {
        int mapHalfW = level.viewWidth / 2;
        int mapHalfH = level.viewHeight / 2;
        int mapMaxX = level.getMapWidth();
        int mapMaxY = level.getMapHeight();
        // Clamps the requested center so the whole view stays inside the map.
        if (orgViewX < mapHalfW)
            orgViewX = mapHalfW;
        if (orgViewX > mapMaxX - mapHalfW)
            orgViewX = mapMaxX - mapHalfW;
        if (orgViewY < mapHalfH)
            orgViewY = mapHalfH;
        if (orgViewY > mapMaxY - mapHalfH)
            orgViewY = mapMaxY - mapHalfH;
        int distance = estimateDistance(viewX, viewY, orgViewX - mapHalfW, orgViewY
                                 - mapHalfH);
        // Distance is scaled by 1000, so a straight 600-pixel pan at speed 120 lasts 600000/120 =
        // 5000 units of delta.
        int duration = distance / panSpeed;
        startX = viewX;
        startY = viewY;
        
        targetX = orgViewX - mapHalfW;
        targetY = orgViewY - mapHalfH;
        panDuration = duration;
        enabled = false;
        elapsed = 0;
        panToken = Actor.nextToken();
        return panToken;
    }

    /**
     * Approximate distance between two points, scaled by 1000.
     */
    public static int estimateDistance(int x1, int y1, int x2, int y2) {
        // Octagonal approximation: after the swap, dx is the shorter side and dy the longer one.
        int odx = Math.abs(x1 - x2);
        int ody = Math.abs(y1 - y2);
        int dx = odx;
        int dy = ody;
        if (dx > dy) {
            dx = ody;
            dy = odx;
        }
        int result;
        if (dx == 0) {
            result = dy * 1000;
        } else if (dy == 0)
            result = dx * 1000;
        else {
            int factor = 0;
            // Example (3,4): ratio is 750, so factor is 418, and the result is 4*(1000+313) =
            // 5252, against an exact 5000.
            int ratio = dx * 1000 / dy;
            if (ratio < 250) {
                factor = 0;
            } else if (ratio > 650)
                factor = 418;
            else
                factor = 300;
            result = dy * (1000 + factor * ratio / 1000);
        }
        return result;
    }

    /**
     * Must be nonzero, since panTo divides by it.
     */
    public final void setPanSpeed(int pixelsPerFrame) {
        panSpeed = pixelsPerFrame;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setShakeMode(int mode) {
        shakeMode = mode;
        // Entering mode 1 restarts the countdown, so the first jitter comes after 30 units of
        // delta.
        if (mode == 1)
            shakeTimer = 30;
    }
}
