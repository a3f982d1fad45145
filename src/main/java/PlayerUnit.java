/**
 * Player-controlled actor that turns key codes into movement, firing and weapon switching, runs a
 * timed state machine, picks a target, and draws the HUD and edge arrows. handleKey and the timers
 * in update drive every change of state through setState, which arms stateTimer and pendingState
 * so that states follow one another on a timer. load copies the static weaponSlots into
 * script.stack[0..2] (weapon ids, -1 for empty) and, once per menu loadout, applies perks and the
 * chosen weapon; stack[3] holds the selected slot index, and stack[4]/stack[5] hold the current
 * and maximum health shown in the right bar. baseSpeed, fireDelay and weaponSlots are static, so
 * their values outlive any one instance and carry across loads.
 */
public final class PlayerUnit extends Actor {
    private boolean stateLatched;
    /**
     * Shared movement speed: copied into speed on load and on entering state 1, raised by half by
     * perk 4, and halved by the onBlocked handlers to get their sideways nudge (68 gives 34).
     */
    private static int baseSpeed = 68;
    /**
     * While this is nonzero handleKey drops every key; update counts it down and pins it at
     * exactly 0 so the != 0 test releases input.
     */
    private int cooldownTimer = 0;
    private boolean resetPending = false;
    /**
     * State that setState switches to when stateTimer runs out in update.
     */
    private int pendingState;
    private AnimationPlayer weaponIcon;
    private AnimationPlayer targetArrow;
    /**
     * Set by load so that the first key after loading is swallowed.
     */
    private boolean skipNextKey;
    private int reloadTimer;
    /**
     * Two groups of four shades: drawBar uses entries 0–3 for a rightward bar and 4–7 for a
     * leftward one, one offset per pixel row.
     */
    private static int[] barColors = new int[]{16756086, 16711680, 11730944, 7864320, 16777215, 16771328, 14927872, 13018112};
    /**
     * Static, reset to 50 by setPerks and doubled to 100 by perk 6.
     */
    static int fireDelay = 50;
    private int stateTimer;
    /**
     * One-frame sideways nudges written by the onBlocked handlers; update adds them around
     * super.update and then clears them.
     */
    private int extraVelX;
    private int extraVelY;
    private AnimationPlayer mapTargetArrow;
    private AnimationPlayer nearestArrow;
    /**
     * Maximum health before perk 0 added its bonus, so the next setPerks call can restore stack[5]
     * instead of stacking the bonus.
     */
    int baseHealth;
    int alpha, elevation, stateArg, stateCounter;
    boolean active, loaded;
    private boolean quickFire;
    private boolean silentMode;
    private int spreadBonus;
    /**
     * Static three-slot weapon inventory, -1 meaning empty; it persists across loads and is copied
     * into script.stack[0..2] by load.
     */
    static int[] weaponSlots = new int[]{-1, -1, -1};
    /**
     * Speed that setPerks and load restore baseSpeed to, which undoes the perk 4 boost before
     * perks are applied again.
     */
    private static int initialSpeed = baseSpeed;

    /**
     * Sets a 6×6 collision box centred by the -3 offsets and creates the looping weapon icon and
     * edge arrows; targetArrow gets no sequence until update sees the target change.
     */
    public PlayerUnit(Level level) {
        super(level);
        this.movementType = 2;
        this.alpha = 255;
        this.radiusX = 6;
        this.radiusY = 6;
        this.offsetX = -3;
        this.offsetY = -3;
        this.elevation = 0;
        this.setState(0);
        this.pendingState = 0;
        this.weaponIcon = new AnimationPlayer(null);
        this.weaponIcon.mirrored = true;
        this.weaponIcon.play(34, true);
        this.nearestArrow = new AnimationPlayer(null);
        this.nearestArrow.mirrored = true;
        this.nearestArrow.play(37, true);
        this.mapTargetArrow = new AnimationPlayer(null);
        this.mapTargetArrow.mirrored = true;
        this.mapTargetArrow.play(36, true);
        this.targetArrow = new AnimationPlayer(null);
        this.active = true;
        this.reversed = true;
    }

    // Resets perk effects, then applies up to two perks (the second only if it differs from the first).
    private void setPerks(int perk1, int perk2) {
        // Every modifier is cleared first, so a repeated call replaces the earlier perks instead
        // of adding to them.
        this.spreadBonus = 0;
        this.quickFire = false;
        this.silentMode = false;
        baseSpeed = initialSpeed;
        this.script.stack[9] = 1;
        this.script.stack[10] = 0;
        // A baseHealth of 0 means no perk 0 bonus has been recorded, so stack[5] is left as
        // loaded.
        if(this.baseHealth != 0) {
            this.script.stack[5] = this.baseHealth;
        }

        fireDelay = 50;

        for(int i = 0; i < 2; ++i) {
            int perk = perk1;
            if(i != 0) {
                // Picking the same perk twice applies it only once.
                if(perk1 == perk2) {
                    return;
                }

                perk = perk2;
            }

            switch(perk) {
                case 0:
                    // For example a maximum of 500 is recorded as baseHealth 500, raised to 800,
                    // and current health is refilled to 800.
                    this.baseHealth = this.script.stack[5];
                    this.script.stack[5] += 300;
                    this.script.stack[4] = this.script.stack[5];
                    break;
                case 1:
                    this.quickFire = true;
                    break;
                case 2:
                    this.spreadBonus = 40;
                    break;
                case 3:
                    this.script.stack[9] = 2;
                    break;
                case 4:
                    // Integer scaling: 68 becomes 68 * 3 / 2 = 102.
                    initialSpeed = baseSpeed;
                    baseSpeed = baseSpeed * 3 / 2;
                    break;
                case 5:
                    this.silentMode = true;
                    break;
                case 6:
                    fireDelay = 100;
                    break;
                case 7:
                    this.script.stack[10] = 30;
            }
        }

    }

    public final void update(int dt) {
        this.targetArrow.update(dt);
        this.mapTargetArrow.update(dt);
        this.nearestArrow.update(dt);
        // Saved so that targetArrow restarts only when the chosen target changes, not on every
        // frame.
        Actor previousTarget = this.target;
        Actor[] actors = this.map.actors;
        this.target = null;
        // Picks the nearest, highest-priority actor within weapon range in the facing sector.
        if(Actor.valueAt(this.script.stack, 4, 1) > 0) {
            // With no weapon in the selected slot the range is 60000; otherwise it is 1000 times
            // the weapon script's stack[4], so 40 gives 40000. A range of 0 or less skips the
            // search and leaves target null.
            int range = 60000;
            if(this.script.stack[this.script.stack[3]] != -1) {
                range = 1000 * Level.scripts[this.script.stack[this.script.stack[3]]].stack[4];
            }

            if(range > 0) {
                int i = 0;

                while(true) {
                    if(i >= this.map.actorCount) {
                        break;
                    }

                    Actor actor;
                    (actor = actors[i]).distance = CameraController.estimateDistance(this.posX, this.posY, actor.posX, actor.posY);
                    // Higher priority wins whatever the distance; among equal priorities the
                    // closer actor wins. distance is cached on every actor scanned, not only on
                    // the winner.
                    if(actor.distance < range && this.isInSector(this.direction, actor.posX, actor.posY) && (this.target == null || this.target.priority < actor.priority || this.target.priority == actor.priority && this.target.distance > actor.distance)) {
                        this.target = actor;
                    }

                    ++i;
                }
            }

            // Only checked while this unit's health is above zero; when health is zero the target
            // is simply cleared.
            if(previousTarget != this.target) {
                this.targetArrow.stop();
                this.targetArrow.play(35, false);
            }
        }

        // An expiring timer moves to pendingState, and setState may arm a new timer, which gives
        // the firing chain 2 → 7 (200) → 3 (2000) → 0. From idle, state 0 targets itself, which
        // setState ignores, so the timer stays at or below 0 and the chain stops.
        if(this.stateTimer > 0) {
            this.stateTimer -= dt;
            if(this.stateTimer <= 0) {
                this.setState(this.pendingState);
            }
        }

        if(this.cooldownTimer > 0) {
            this.cooldownTimer -= dt;
            if(this.cooldownTimer <= 0) {
                this.cooldownTimer = 0;
            }
        }

        if(this.reloadTimer > 0) {
            this.reloadTimer -= dt;
        }

        // A stopped unit loses all velocity each frame, including any left over from
        // refreshVelocity.
        if(!this.moving) {
            this.velocityX = 0;
            this.velocityY = 0;
        }

        // The fields are cleared before super.update so that any nudge set from then on applies to
        // the next frame. The nudge is added for this one step and then subtracted, so the base
        // velocity set by refreshVelocity is kept.
        int extraX = this.extraVelX;
        int extraY = this.extraVelY;
        this.extraVelX = 0;
        this.extraVelY = 0;
        this.velocityX += extraX;
        this.velocityY += extraY;
        super.update(dt);
        this.velocityX -= extraX;
        this.velocityY -= extraY;
    }

    /**
     * The gates run in order: a swallowed first key, then a running cooldown or state 6 ignoring
     * everything, then a lock that lets only keys 10 and 11 through.
     */
    public final void handleKey(int key) {
        if(this.skipNextKey) {
            this.skipNextKey = false;
        } else if(this.cooldownTimer != 0 || this.state == 6) {
            ;
        } else if(!this.locked || key == 10 || key == 11) {
            switch(key) {
                case 0:
                case 2:
                case 6:
                    break;
                // Keys 1, 3, 5 and 7 map to directions 2, 1, 3 and 0, which refreshVelocity turns
                // into −y, −x, +x and +y motion.
                case 1:
                    this.setDirection(2);
                    this.refreshVelocity();
                    break;
                case 3:
                    this.setDirection(1);
                    this.refreshVelocity();
                    break;
                // Firing needs a weapon in the selected slot and state 0, 3 or 7; fire's return
                // becomes stateArg, which setState uses as the length of state 2. In any other
                // state the key just stops movement, and with an empty slot it does nothing.
                case 4:
                    if(this.script.stack[this.script.stack[3]] != -1) {
                        if(this.state == 0 || this.state == 3 || this.state == 7) {
                            this.stateArg = this.fire();
                            this.setState(2);
                            return;
                        }

                        this.stopMoving();
                        return;
                    }
                    break;
                // Any other key, including 8 and key 11 once it passes the lock, stops movement.
                default:
                    this.stopMoving();
                    break;
                case 5:
                    this.setDirection(3);
                    this.refreshVelocity();
                    break;
                case 7:
                    this.setDirection(0);
                    this.refreshVelocity();
                    break;
                case 9:
                    // Cycles to the next occupied weapon slot, falling back to slot 0.
                    boolean noWeapon = true;

                    // Advances with wraparound at most three times. With slots [2, -1, 5] and
                    // index 0 it skips the empty slot 1 and stops at 2; if all three are empty it
                    // comes back round and then lands on 0.
                    for(int i = 0; i < 3; ++i) {
                        this.script.stack[3]++;
                        if(this.script.stack[3] >= 3) {
                            this.script.stack[3] = 0;
                        }

                        if(this.script.stack[this.script.stack[3]] != -1) {
                            noWeapon = false;
                            break;
                        }
                    }

                    if(noWeapon) {
                        this.script.stack[3] = 0;
                        break;
                    }
                    break;
                case 10:
                    this.map.game.menu.navigate(3);
            }
        }
    }

    /**
     * The state is restored directly from pendingState, without setState, so no animation or timer
     * is armed for it. The menu loadout is applied only while MenuScreen.applyLoadout is set and
     * is consumed on first use.
     */
    public final void load(byte[] scriptData) {
        this.skipNextKey = true;
        super.load(scriptData);
        // speed takes baseSpeed as it stands before the reset below; a speed changed by setPerks
        // reaches speed only when state 1 is next entered.
        this.speed = baseSpeed;
        this.state = this.pendingState;
        if(this.pendingState != 0) {
            this.pendingState = 0;
        }

        this.stateCounter = 0;
        this.resetPending = false;
        this.cooldownTimer = 0;
        this.loaded = true;
        this.animation.play(animationIds[5], true);
        baseSpeed = initialSpeed;
        int slot = -1;
        int i;
        int j;
        if(MenuScreen.applyLoadout && this.script != null) {
            MenuScreen.applyLoadout = false;
            this.setPerks(MenuScreen.perk1, MenuScreen.perk2);
            boolean notFound = true;

            // The chosen weapon reuses its existing slot, else the first empty one; if all slots
            // are full, slot 0 is dropped and the rest shift left, so [3, 5, 6] with weapon 7
            // becomes [5, 6, 7] with slot 2 selected.
            for(i = 0; i < 3; ++i) {
                if(weaponSlots[i] == MenuScreen.weapon) {
                    slot = i;
                    notFound = false;
                    break;
                }
            }

            if(notFound) {
                notFound = true;

                for(i = 0; i < 3; ++i) {
                    if(weaponSlots[i] == -1) {
                        weaponSlots[i] = MenuScreen.weapon;
                        slot = i;
                        notFound = false;
                        break;
                    }
                }

                if(notFound) {
                    for(j = 0; j < 2; ++j) {
                        weaponSlots[j] = weaponSlots[j + 1];
                    }

                    weaponSlots[2] = MenuScreen.weapon;
                    slot = 2;
                }
            }

            // Weapon 0 on any stage other than 1–3 overrides the placement above: slots become [0,
            // 1, -1] and slot 1 is selected.
            if(MenuScreen.weapon == 0 && this.map.stageIndex != 1 && this.map.stageIndex != 2 && this.map.stageIndex != 3 && this.script != null) {
                weaponSlots[0] = 0;
                weaponSlots[1] = 1;
                weaponSlots[2] = -1;
                slot = 1;
            }
        }

        // stack[3] is overwritten only when a loadout chose a slot; otherwise it keeps the value
        // the script had after super.load.
        if(this.script != null) {
            i = 0;

            while(true) {
                if(i >= 3) {
                    if(slot != -1) {
                        this.script.stack[3] = slot;
                    }
                    break;
                }

                this.script.stack[i] = weaponSlots[i];
                ++i;
            }
        }

    }

    /**
     * Leaving state 1 for 0 with moving already false lets setState(0) zero velocityY and start
     * its 5000 idle timer.
     */
    public final void stopMoving() {
        this.moving = false;
        if(this.state == 1) {
            this.setState(0);
        }
    }

    /**
     * State 6 defers to Actor's version. Otherwise an axis velocity is replaced only when it is
     * zero or points the wrong way, so a unit already moving right at 40 keeps 40, while one at
     * -40 turning right gets speed; the other axis is zeroed.
     */
    public final void refreshVelocity() {
        if(this.state == 6) {
            super.refreshVelocity();
        } else {
            this.moving = true;
            this.animation.play(animationIds[2], false);
            this.setState(1);
            if(this.direction == 3) {
                if(this.velocityX <= 0) {
                    this.velocityX = this.speed;
                }

                this.velocityY = 0;
            } else if(this.direction == 1) {
                if(this.velocityX >= 0) {
                    this.velocityX = -this.speed;
                }

                this.velocityY = 0;
            } else if(this.direction == 2) {
                if(this.velocityY >= 0) {
                    this.velocityY = -this.speed;
                }

                this.velocityX = 0;
            } else if(this.direction == 0) {
                if(this.velocityY <= 0) {
                    this.velocityY = this.speed;
                }

                this.velocityX = 0;
            }
        }
    }

    public final void setState(int newState) {
        if(newState != 0) {
            this.stateLatched = false;
        }

        // Only a real change is processed, so re-entering the current state neither restarts its
        // timer nor replays its animation.
        if(this.state != newState) {
            switch(newState) {
                case 0:
                    this.animation.play(animationIds[5], true);
                    // While moving, the idle animation plays but the method returns before state
                    // is assigned, so the unit stays in its current state.
                    if(this.moving) {
                        return;
                    }

                    this.velocityY = 0;
                    this.pendingState = 0;
                    this.stateTimer = 5000;
                    break;
                case 1:
                    this.speed = baseSpeed;
                    this.pendingState = 1;
                    this.stateTimer = 5000;
                    break;
                case 2:
                    int weapon;
                    // Weapon 4 loops its firing animation from frame 4 and restarts it only if
                    // another sequence is showing; every other weapon plays once. The sequence
                    // comes from animationIds[weapon + 6].
                    if((weapon = this.script.stack[this.script.stack[3]]) == 4) {
                        if(this.animation.sequence != animationIds[weapon + 6]) {
                            this.animation.play(animationIds[weapon + 6], true);
                        }

                        this.animation.loopFrame = 4;
                    } else {
                        this.animation.loopFrame = 0;
                        this.animation.play(animationIds[weapon + 6], false);
                    }

                    this.stateTimer = this.stateArg;
                    this.pendingState = 7;
                    break;
                case 3:
                    if((weapon = this.script.stack[this.script.stack[3]]) == 4) {
                        this.animation.play(96, false);
                    }

                    this.stateTimer = 2000;
                    this.pendingState = 0;
                    break;
                // Freezes and locks the unit; after 5000 the timer moves it to state 5, which
                // opens menu screen 10.
                case 4:
                    this.stateTimer = 5000;
                    this.pendingState = 5;
                    this.locked = true;
                    this.moving = false;
                    this.velocityX = 0;
                    this.velocityY = 0;
                    break;
                case 5:
                    this.map.game.menu.navigate(10);
                    break;
                // stateTimer 0 arms no timed exit, and handleKey ignores all keys in state 6, so
                // leaving it depends on a setState call from elsewhere.
                case 6:
                    this.stopMoving();
                    this.velocityX = this.extraVelX = 0;
                    this.velocityY = this.extraVelY = 0;
                    this.stateTimer = 0;
                    break;
                case 7:
                    this.stateTimer = 200;
                    this.pendingState = 3;
            }

            this.state = newState;
        }
    }

    /**
     * The bar is drawn only when a target exists and a weapon is selected.
     */
    public final void drawHud(GameRenderer g) {
        if(this.target != null && this.script != null && this.script.stack[3] != -1 && this.script.stack[this.script.stack[3]] != -1) {
            int x = this.target.posX - 12;
            int y;
            // A 23-pixel frame is drawn 12 left of and 16 above the target; the fill line runs
            // along its inner row.
            int barY = (y = this.target.posY - 16) + 1;
            g.setColor(65280);
            g.drawRectAtCamera(x, y, 23, 2);
            int health = Actor.valueAt(this.target.script.stack, 4, 1);
            int maxHealth;
            // A maximum of zero or less is treated as 1 of 1, so the bar shows full instead of
            // dividing by zero.
            if((maxHealth = Actor.valueAt(this.target.script.stack, 5, 1)) <= 0) {
                health = maxHealth = 1;
            }

            if(health < 0 || health > maxHealth) {
                health = 0;
            }

            // Fill is health × 23 / max, so 50 of 200 draws 5 pixels; health outside 0..max shows
            // empty.
            g.drawLineAtCamera(x, barY, x + health * 23 / maxHealth, barY);
            this.targetArrow.paint(g, this.target.posX, this.target.posY);
        }
    }

    public final void renderOverlay(GameRenderer g) {
        if(this.map.target != null) {
            this.drawArrow(g, this.mapTargetArrow, this.map.target.posX, this.map.target.posY);
        }

        int targetsLeft;
        // The nearest-enemy arrow appears only while stat 0 is positive; the same stat feeds the
        // left bar.
        if((targetsLeft = GameManager.getStat(0)) > 0) {
            Level level = this.map;
            int x = this.posX;
            int y = this.posY;
            int nearestDistance = Integer.MAX_VALUE;
            Actor nearest = null;

            for(int i = 0; i < level.enemyCount; ++i) {
                int dist;
                if((dist = CameraController.estimateDistance(x, y, level.enemies[i].posX, level.enemies[i].posY)) < nearestDistance) {
                    nearestDistance = dist;
                    nearest = level.enemies[i];
                }
            }

            if(nearest != null) {
                this.drawArrow(g, this.nearestArrow, nearest.posX, nearest.posY);
            }
        }

        int frame;
        if(this.script.stack[3] != -1) {
            AnimationPlayer icon = this.weaponIcon;
            // Adding the remainder rounds the centre up on odd screen sizes, so a width of 175
            // gives 88.
            int centerX = GameRenderer.SCREEN_W / 2 + GameRenderer.SCREEN_W % 2;
            int centerY = GameRenderer.SCREEN_H / 2 + GameRenderer.SCREEN_H % 2;
            frame = this.script.stack[this.script.stack[3]] + 1;
            // Frame and sequence are borrowed to draw the icon for the selected weapon (id + 1)
            // and then restored, so the player's own looping playback is not disturbed.
            int savedFrame = icon.frame;
            int savedSequence = icon.sequence;
            icon.frame = frame;
            icon.sequence = 34;
            icon.paint(g, centerX, centerY);
            icon.sequence = savedSequence;
            icon.frame = savedFrame;
        }

        // The left bar shows stat 0 over stat 1 across 73 pixels growing leftward from x 86; the
        // right bar shows current over maximum health across 105 pixels growing rightward from
        // 121.
        drawBar(g, 86, 10, targetsLeft, GameManager.getStat(1), 73, false);
        drawBar(g, 121, 10, this.script.stack[4], this.script.stack[5], 105, true);
    }

    // Draws an edge-of-screen arrow pointing toward an off-screen position.
    private void drawArrow(GameRenderer g, AnimationPlayer arrow, int x, int y) {
        // The arrow is drawn only when the point lies outside the view rectangle and getDirection
        // gives a direction.
        int dx = g.camera.viewX + GameRenderer.SCREEN_W / 2;
        int dy = g.camera.viewY + GameRenderer.SCREEN_H / 2;
        int dir;
        if((dir = CameraController.getDirection(dx, dy, x, y)) != -1 && (x < g.camera.viewX || x > g.camera.viewX + this.map.viewWidth || y < g.camera.viewY || y > g.camera.viewY + this.map.viewHeight)) {
            arrow.setOrientation(dir);
            dx = x - dx;
            dy = y - dy;
            // 10000000 stands in when the divisor is zero, so that ratio is always clamped to the
            // edge below.
            x = 10000000;
            y = 10000000;
            if(dy != 0) {
                x = dx * 1000 / dy;
            }

            if(dx != 0) {
                y = dy * 1000 / dx;
            }

            // The ratios are in thousandths and are scaled to the 110 × 132 half-extent box and
            // then clamped. For dx 200 and dy 50: x = 4000 and y = 250, so arrowX is clamped to
            // 110 and arrowY is 33.
            int arrowX = x * 110 / 1000;
            int arrowY = y * 132 / 1000;
            if(arrowX > 110) {
                arrowX = 110;
            } else if(arrowX < -110) {
                arrowX = -110;
            }

            if(arrowY > 132) {
                arrowY = 132;
            } else if(arrowY < -132) {
                arrowY = -132;
            }

            // The axis facing the direction is pinned to its edge. When dx or dy is negative,
            // dividing by it flips the other ratio's sign, so negating it puts the arrow back on
            // the correct side.
            switch(dir) {
                case 0:
                    arrowY = 132;
                    break;
                case 1:
                    arrowX = -110;
                    arrowY = -arrowY;
                    break;
                case 2:
                    arrowY = -132;
                    arrowX = -arrowX;
                    break;
                case 3:
                    arrowX = 110;
            }

            arrow.paint(g, GameRenderer.SCREEN_W / 2 + arrowX, GameRenderer.SCREEN_H / 2 + arrowY + 18);
        }
    }

    /**
     * length is scaled by value/max, with a max of 0 treated as 1; for example 30 of 60 over 105
     * gives 52.
     */
    private static void drawBar(GameRenderer g, int x, int x2, int value, int max, int length, boolean rightward) {
        if(max == 0) {
            max = 1;
        }

        length = length * value / max;
        // step sets the growth direction, and value is reused as the palette base, 0 for rightward
        // and 4 for leftward.
        int step = rightward?1:-1;
        value = rightward?0:4;
        int span;
        // The outer strip covers rows 11–14 from x; bars longer than 1 add an inner strip on rows
        // 10–15 that starts one pixel further along, with four shades across its rows.
        if(length > 0) {
            span = (length - 1) * step;
            g.setColor(barColors[value + 1]);
            g.drawLine(x, 11, x + span, 11);
            g.drawLine(x, 13, x + span, 13);
            g.setColor(barColors[value]);
            g.drawLine(x, 12, x + span, 12);
            g.setColor(barColors[value + 2]);
            g.drawLine(x, 14, x + span, 14);
        }

        if(length > 1) {
            x2 = x + step;
            // The inner strip is one pixel shorter while the scaled length is below max, and two
            // shorter otherwise.
            span = length < max?(length - 2) * step:(length - 3) * step;
            g.setColor(barColors[value + 1]);
            g.drawLine(x2, 10, x2 + span, 10);
            g.drawLine(x2, 12, x2 + span, 12);
            g.setColor(barColors[value]);
            g.drawLine(x2, 11, x2 + span, 11);
            g.setColor(barColors[value + 2]);
            g.drawLine(x2, 13, x2 + span, 13);
            g.drawLine(x2, 15, x2 + span, 15);
            g.setColor(barColors[value + 3]);
            g.drawLine(x2, 14, x2 + span, 14);
        }

    }

    /**
     * Probes the tiles just beyond the blocked edge and nudges along y at half baseSpeed. A probe
     * that is not code 5 or 25 sets a nudge, and the centre-tile codes 2, 3 and 4 decide the final
     * sign, because later assignments override earlier ones.
     */
    public final void onBlockedLeft() {
        int code;
        if((code = this.map.tileAt((this.posX - this.radiusX / 2) / Actor.tileHeight - 1, (this.posY - this.radiusY / 2) / Actor.tileHeight + 1)) != 5 && code != 25) {
            this.extraVelY = baseSpeed / 2;
        }

        if((code = this.map.tileAt((this.posX - this.radiusX / 2) / Actor.tileHeight - 1, (this.posY + this.radiusY / 2) / Actor.tileHeight - 1)) != 5 && code != 25) {
            this.extraVelY = -baseSpeed / 2;
        }

        if((code = this.map.tileAt((this.posX - Actor.tileWidth / 2) / Actor.tileWidth, this.posY / Actor.tileHeight)) != 4 && code != 3) {
            if(code == 2) {
                this.extraVelY = -baseSpeed / 2;
            }

        } else {
            this.extraVelY = baseSpeed / 2;
        }
    }

    /**
     * Mirror of onBlockedLeft for the right edge, with the centre-tile roles of codes 1 and 2
     * swapped.
     */
    public final void onBlockedRight() {
        int code;
        if((code = this.map.tileAt((this.posX + this.radiusX / 2) / Actor.tileHeight + 1, (this.posY - this.radiusY / 2) / Actor.tileHeight + 1)) != 5 && code != 25) {
            this.extraVelY = baseSpeed / 2;
        }

        if((code = this.map.tileAt((this.posX + this.radiusX / 2) / Actor.tileHeight + 1, (this.posY + this.radiusY / 2) / Actor.tileHeight - 1)) != 5 && code != 25) {
            this.extraVelY = -baseSpeed / 2;
        }

        if((code = this.map.tileAt((this.posX + Actor.tileWidth / 2) / Actor.tileWidth, this.posY / Actor.tileHeight)) != 3 && code != 4) {
            if(code == 1) {
                this.extraVelY = -baseSpeed / 2;
            }

        } else {
            this.extraVelY = baseSpeed / 2;
        }
    }

    /**
     * Nudges along x at half baseSpeed. The corner probes at the top edge set the nudge first, and
     * a centre tile of code 1 or 2 under the bottom edge overrides it.
     */
    public final void onBlockedDown() {
        int code;
        if((code = this.map.tileAt((this.posX - this.radiusX / 2) / Actor.tileWidth + 1, (this.posY - this.radiusY / 2) / Actor.tileHeight + 1)) != 5 && code != 25) {
            this.extraVelX = baseSpeed / 2;
        }

        if((code = this.map.tileAt((this.posX + this.radiusX / 2) / Actor.tileWidth - 1, (this.posY - this.radiusY / 2) / Actor.tileHeight + 1)) != 5 && code != 25) {
            this.extraVelX = -baseSpeed / 2;
        }

        if((code = this.map.tileAt(this.posX / Actor.tileWidth, (this.posY + this.radiusY / 2) / Actor.tileHeight)) == 1) {
            this.extraVelX = -baseSpeed / 2;
        } else {
            if(code == 2) {
                this.extraVelX = baseSpeed / 2;
            }

        }
    }

    /**
     * Like onBlockedDown, but for the top edge, where centre codes 3 and 4 decide the sign.
     */
    public final void onBlockedUp() {
        int code;
        if((code = this.map.tileAt((this.posX + this.radiusX / 2) / Actor.tileWidth - 1, (this.posY - this.radiusY / 2) / Actor.tileHeight - 1)) != 5 && code != 25) {
            this.extraVelX = -baseSpeed / 2;
        }

        if((code = this.map.tileAt((this.posX - this.radiusX / 2) / Actor.tileWidth + 1, (this.posY - this.radiusY / 2) / Actor.tileHeight - 1)) != 5 && code != 25) {
            this.extraVelX = baseSpeed / 2;
        }

        if((code = this.map.tileAt(this.posX / Actor.tileWidth, (this.posY - this.radiusY / 2) / Actor.tileHeight)) == 3) {
            this.extraVelX = -baseSpeed / 2;
        } else {
            if(code == 4) {
                this.extraVelX = baseSpeed / 2;
            }

        }
    }

    /**
     * A change of facing clears stateLatched before Actor applies the direction.
     */
    public final void setDirection(int dir) {
        if(dir != this.direction) {
            this.stateLatched = false;
        }

        super.setDirection(dir);
    }

    public final void render(GameRenderer g) {
        super.render(g);
    }

    public final void onAnimationEnd(int token) {
    }

    // Temporarily applies perk modifiers to the current weapon's stats while the shot is fired.
    public final int fire() {
        // Writes quick fire and spread into the weapon script, and these stay there after the
        // shot. Only stack[7] is zeroed for silent mode and restored afterwards. The returned
        // reload time becomes the length of state 2.
        int value = this.script.stack[this.script.stack[3]];
        ScriptInterpreter weaponScript;
        (weaponScript = Level.scripts[value]).stack[5] = this.quickFire?1:0;
        weaponScript.stack[6] = this.spreadBonus;
        value = weaponScript.stack[7];
        if(this.silentMode) {
            weaponScript.stack[7] = 0;
        }

        int reloadTime = super.fire();
        weaponScript.stack[7] = value;
        return reloadTime;
    }
}
