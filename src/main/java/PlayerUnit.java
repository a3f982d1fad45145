public final class PlayerUnit extends Actor {
    private boolean stateLatched;
    private static int baseSpeed = 68;
    private int cooldownTimer = 0;
    private boolean resetPending = false;
    private int pendingState;
    private AnimationPlayer weaponIcon;
    private AnimationPlayer targetArrow;
    private boolean skipNextEvent;
    private int reloadTimer;
    private static int[] barColors = new int[]{16756086, 16711680, 11730944, 7864320, 16777215, 16771328, 14927872, 13018112};
    static int fireDelay = 50;
    private int stateTimer;
    private int extraVelX;
    private int extraVelY;
    private AnimationPlayer sourceArrow;
    private AnimationPlayer nearestArrow;
    int savedStat;
    int alpha, elevation, stateArg, stateCounter;
    boolean active, loaded;
    private boolean quickFire;
    private boolean silentMode;
    private int spreadBonus;
    static int[] weaponSlots = new int[]{-1, -1, -1};
    private static int initialSpeed = ((PlayerUnit)null).baseSpeed;

    public PlayerUnit(Level var1) {
        super(var1);
        this.movementType = 2;
        this.alpha = 255;
        this.radiusX = 6;
        this.radiusY = 6;
        this.offsetX = -3;
        this.offsetY = -3;
        this.elevation = 0;
        this.setGroup(0);
        this.pendingState = 0;
        this.weaponIcon = new AnimationPlayer((Actor)null);
        this.weaponIcon.mirrored = true;
        this.weaponIcon.play(34, true);
        this.nearestArrow = new AnimationPlayer((Actor)null);
        this.nearestArrow.mirrored = true;
        this.nearestArrow.play(37, true);
        this.sourceArrow = new AnimationPlayer((Actor)null);
        this.sourceArrow.mirrored = true;
        this.sourceArrow.play(36, true);
        this.targetArrow = new AnimationPlayer((Actor)null);
        this.active = true;
        this.reversed = true;
    }

    // Resets perk effects, then applies up to two perks (the second only if it differs from the first).
    private void collideRange(int var1, int var2) {
        this.spreadBonus = 0;
        this.quickFire = false;
        this.silentMode = false;
        baseSpeed = initialSpeed;
        this.animator.stack[9] = 1;
        this.animator.stack[10] = 0;
        if(this.savedStat != 0) {
            this.animator.stack[5] = this.savedStat;
        }

        fireDelay = 50;

        for(int var3 = 0; var3 < 2; ++var3) {
            int var4 = var1;
            if(var3 != 0) {
                if(var1 == var2) {
                    return;
                }

                var4 = var2;
            }

            switch(var4) {
                case 0:
                    this.savedStat = this.animator.stack[5];
                    this.animator.stack[5] += 300;
                    this.animator.stack[4] = this.animator.stack[5];
                    break;
                case 1:
                    this.quickFire = true;
                    break;
                case 2:
                    this.spreadBonus = 40;
                    break;
                case 3:
                    this.animator.stack[9] = 2;
                    break;
                case 4:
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
                    this.animator.stack[10] = 30;
            }
        }

    }

    public final void update(int var1) {
        this.targetArrow.update(var1);
        this.sourceArrow.update(var1);
        this.nearestArrow.update(var1);
        PlayerUnit var13 = this;
        Actor var2 = this.owner;
        Actor[] var11 = var13.map.actors;
        var13.owner = null;
        // Picks the nearest, highest-priority actor within weapon range in the facing sector.
        if(Actor.valueAt(var13.animator.stack, 4, 1) > 0) {
            int var3 = 60000;
            if(var13.animator.stack[var13.animator.stack[3]] != -1) {
                var3 = 1000 * Level.scripts[var13.animator.stack[var13.animator.stack[3]]].stack[4];
            }

            if(var3 > 0) {
                int var12 = 0;

                while(true) {
                    if(var12 >= var13.map.actorCount) {
                        break;
                    }

                    Actor var4;
                    (var4 = var11[var12]).distance = CameraController.estimateDistance(var13.posX, var13.posY, var4.posX, var4.posY);
                    if(var4.distance < var3 && var13.isInSector(var13.direction, var4.posX, var4.posY) && (var13.owner == null || var13.owner.priority < var4.priority || var13.owner.priority == var4.priority && var13.owner.distance > var4.distance)) {
                        var13.owner = var4;
                    }

                    ++var12;
                }
            }

            if(var2 != var13.owner) {
                var13.targetArrow.stop();
                var13.targetArrow.play(35, false);
            }
        }

        if(this.stateTimer > 0) {
            this.stateTimer -= var1;
            if(this.stateTimer <= 0) {
                this.setGroup(this.pendingState);
            }
        }

        if(this.cooldownTimer > 0) {
            this.cooldownTimer -= var1;
            if(this.cooldownTimer <= 0) {
                this.cooldownTimer = 0;
            }
        }

        if(this.reloadTimer > 0) {
            this.reloadTimer -= var1;
        }

        if(!this.moving) {
            this.velocityX = 0;
            this.velocityY = 0;
        }

        int var8 = this.extraVelX;
        int var14 = this.extraVelY;
        this.extraVelX = 0;
        this.extraVelY = 0;
        this.velocityX += var8;
        this.velocityY += var14;
        super.update(var1);
        this.velocityX -= var8;
        this.velocityY -= var14;
    }

    public final void handleKey(int var1) {
        if(this.skipNextEvent) {
            this.skipNextEvent = false;
        } else if(this.cooldownTimer != 0 || this.group == 6) {
            ;
        } else if(!this.locked || var1 == 10 || var1 == 11) {
            switch(var1) {
                case 0:
                case 2:
                case 6:
                    break;
                case 1:
                    this.setDirection(2);
                    this.refreshVelocity();
                    break;
                case 3:
                    this.setDirection(1);
                    this.refreshVelocity();
                    break;
                case 4:
                    if(this.animator.stack[this.animator.stack[3]] != -1) {
                        if(this.group == 0 || this.group == 3 || this.group == 7) {
                            this.stateArg = this.findTarget();
                            this.setGroup(2);
                            return;
                        }

                        this.stopMoving();
                        return;
                    }
                    break;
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
                    PlayerUnit var2 = this;
                    boolean var7 = true;

                    for(int var3 = 0; var3 < 3; ++var3) {
                        var2.animator.stack[3]++;
                        if(var2.animator.stack[3] >= 3) {
                            var2.animator.stack[3] = 0;
                        }

                        if(var2.animator.stack[var2.animator.stack[3]] != -1) {
                            var7 = false;
                            break;
                        }
                    }

                    if(var7) {
                        var2.animator.stack[3] = 0;
                        break;
                    }
                    break;
                case 10:
                    this.map.game.screen.navigate(3);
            }
        }
    }

    public final void load(byte[] var1) {
        this.skipNextEvent = true;
        super.load(var1);
        this.speed = baseSpeed;
        this.group = this.pendingState;
        if(this.pendingState != 0) {
            this.pendingState = 0;
        }

        this.stateCounter = 0;
        this.resetPending = false;
        this.cooldownTimer = 0;
        this.loaded = true;
        this.pathA.play(tileIds[5], true);
        baseSpeed = initialSpeed;
        int var2 = -1;
        int var3;
        int var4;
        if(MenuScreen.started && this.animator != null) {
            MenuScreen.started = false;
            this.collideRange(MenuScreen.option1, MenuScreen.option2);
            boolean var6 = true;

            for(var3 = 0; var3 < 3; ++var3) {
                if(weaponSlots[var3] == MenuScreen.option0) {
                    var2 = var3;
                    var6 = false;
                    break;
                }
            }

            if(var6) {
                var6 = true;

                for(var3 = 0; var3 < 3; ++var3) {
                    if(weaponSlots[var3] == -1) {
                        weaponSlots[var3] = MenuScreen.option0;
                        var2 = var3;
                        var6 = false;
                        break;
                    }
                }

                if(var6) {
                    for(var4 = 0; var4 < 2; ++var4) {
                        weaponSlots[var4] = weaponSlots[var4 + 1];
                    }

                    weaponSlots[2] = MenuScreen.option0;
                    var2 = 2;
                }
            }

            if(MenuScreen.option0 == 0 && this.map.stageIndex != 1 && this.map.stageIndex != 2 && this.map.stageIndex != 3 && this.animator != null) {
                weaponSlots[0] = 0;
                weaponSlots[1] = 1;
                weaponSlots[2] = -1;
                var2 = 1;
            }
        }

        if(this.animator != null) {
            var3 = 0;

            while(true) {
                if(var3 >= 3) {
                    if(var2 != -1) {
                        this.animator.stack[3] = var2;
                    }
                    break;
                }

                this.animator.stack[var3] = weaponSlots[var3];
                ++var3;
            }
        }

    }

    public final void stopMoving() {
        this.moving = false;
        if(this.group == 1) {
            this.setGroup(0);
        }
    }

    public final void refreshVelocity() {
        if(this.group == 6) {
            super.refreshVelocity();
        } else {
            this.moving = true;
            this.pathA.play(tileIds[2], false);
            this.setGroup(1);
            if(this.direction == 3) {
                if(this.velocityX <= 0) {
                    this.velocityX = 1 * this.speed;
                }

                this.velocityY = 0;
            } else if(this.direction == 1) {
                if(this.velocityX >= 0) {
                    this.velocityX = -1 * this.speed;
                }

                this.velocityY = 0;
            } else if(this.direction == 2) {
                if(this.velocityY >= 0) {
                    this.velocityY = -1 * this.speed;
                }

                this.velocityX = 0;
            } else if(this.direction == 0) {
                if(this.velocityY <= 0) {
                    this.velocityY = 1 * this.speed;
                }

                this.velocityX = 0;
            }
        }
    }

    public final void setGroup(int var1) {
        if(var1 != 0) {
            this.stateLatched = false;
        }

        if(this.group != var1) {
            switch(var1) {
                case 0:
                    this.pathA.play(tileIds[5], true);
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
                    int var2;
                    if((var2 = this.animator.stack[this.animator.stack[3]]) == 4) {
                        if(this.pathA.sequence != tileIds[var2 + 6]) {
                            this.pathA.play(tileIds[var2 + 6], true);
                        }

                        this.pathA.counter = 4;
                    } else {
                        this.pathA.counter = 0;
                        this.pathA.play(tileIds[var2 + 6], false);
                    }

                    this.stateTimer = this.stateArg;
                    this.pendingState = 7;
                    break;
                case 3:
                    if((var2 = this.animator.stack[this.animator.stack[3]]) == 4) {
                        this.pathA.play(96, false);
                    }

                    this.stateTimer = 2000;
                    this.pendingState = 0;
                    break;
                case 4:
                    this.stateTimer = 5000;
                    this.pendingState = 5;
                    this.locked = true;
                    this.moving = false;
                    this.velocityX = 0;
                    this.velocityY = 0;
                    break;
                case 5:
                    this.map.game.screen.navigate(10);
                    break;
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

            this.group = var1;
        }
    }

    public final void drawHud(GameRenderer var1) {
        if(this.owner != null && this.animator != null && this.animator.stack[3] != -1 && this.animator.stack[this.animator.stack[3]] != -1) {
            int var4 = this.owner.posX - 12;
            int var5;
            int var6 = (var5 = this.owner.posY - 16) + 1;
            var1.setColor(65280);
            var1.drawRectAtCamera(var4, var5, 23, 2);
            int var2 = Actor.valueAt(this.owner.animator.stack, 4, 1);
            int var3;
            if((var3 = Actor.valueAt(this.owner.animator.stack, 5, 1)) <= 0) {
                var2 = var3 = 1;
            }

            if(var2 < 0 || var2 > var3) {
                var2 = 0;
            }

            var1.drawLineAtCamera(var4, var6, var4 + var2 * 23 / var3, var6);
            this.targetArrow.paint(var1, this.owner.posX, this.owner.posY);
        }
    }

    public final void render2(GameRenderer var1) {
        if(this.map.target != null) {
            this.drawArrow(var1, this.sourceArrow, this.map.target.posX, this.map.target.posY);
        }

        int var4;
        if((var4 = GameManager.getStat(0)) > 0) {
            Level var6 = this.map;
            int var2 = this.posX;
            int var3 = this.posY;
            int var5 = Integer.MAX_VALUE;
            Actor var8 = null;

            for(int var7 = 0; var7 < var6.enemyCount; ++var7) {
                int var9;
                if((var9 = CameraController.estimateDistance(var2, var3, var6.enemies[var7].posX, var6.enemies[var7].posY)) < var5) {
                    var5 = var9;
                    var8 = var6.enemies[var7];
                }
            }

            if(var8 != null) {
                this.drawArrow(var1, this.nearestArrow, var8.posX, var8.posY);
            }
        }

        int var10;
        if(this.animator.stack[3] != -1) {
            AnimationPlayer var11 = this.weaponIcon;
            int var12 = GameRenderer.SCREEN_W / 2 + GameRenderer.SCREEN_W % 2;
            int var13 = GameRenderer.SCREEN_H / 2 + GameRenderer.SCREEN_H % 2;
            var10 = this.animator.stack[this.animator.stack[3]] + 1;
            int var14 = var11.frame;
            int var15 = var11.sequence;
            var11.frame = var10;
            var11.sequence = 34;
            var11.paint(var1, var12, var13);
            var11.sequence = var15;
            var11.frame = var14;
        }

        drawBar(var1, 86, 10, var4, GameManager.getStat(1), 73, false);
        drawBar(var1, 121, 10, this.animator.stack[4], this.animator.stack[5], 105, true);
    }

    // Draws an edge-of-screen arrow pointing toward an off-screen position.
    private void drawArrow(GameRenderer var1, AnimationPlayer var2, int var3, int var4) {
        int var5 = var1.camera.viewX + GameRenderer.SCREEN_W / 2;
        int var6 = var1.camera.viewY + GameRenderer.SCREEN_H / 2;
        int var7;
        if((var7 = CameraController.getDirection(var5, var6, var3, var4)) != -1 && (var3 < var1.camera.viewX || var3 > var1.camera.viewX + this.map.viewWidth || var4 < var1.camera.viewY || var4 > var1.camera.viewY + this.map.viewHeight)) {
            var2.setAnchor(var7);
            var5 = var3 - var5;
            var6 = var4 - var6;
            var3 = 10000000;
            var4 = 10000000;
            if(var6 != 0) {
                var3 = var5 * 1000 / var6;
            }

            if(var5 != 0) {
                var4 = var6 * 1000 / var5;
            }

            int var8 = var3 * 110 / 1000;
            int var9 = var4 * 132 / 1000;
            if(var8 > 110) {
                var8 = 110;
            } else if(var8 < -110) {
                var8 = -110;
            }

            if(var9 > 132) {
                var9 = 132;
            } else if(var9 < -132) {
                var9 = -132;
            }

            switch(var7) {
                case 0:
                    var9 = 132;
                    break;
                case 1:
                    var8 = -110;
                    var9 = -var9;
                    break;
                case 2:
                    var9 = -132;
                    var8 = -var8;
                    break;
                case 3:
                    var8 = 110;
            }

            var2.paint(var1, GameRenderer.SCREEN_W / 2 + var8, GameRenderer.SCREEN_H / 2 + var9 + 18);
        }
    }

    private static void drawBar(GameRenderer var0, int var1, int var2, int var3, int var4, int var5, boolean var6) {
        if(var4 == 0) {
            var4 = 1;
        }

        var5 = var5 * var3 / var4;
        int var9 = var6?1:-1;
        var3 = var6?0:4;
        int var8;
        if(var5 > 0) {
            var8 = (var5 - 1) * var9;
            var0.setColor(barColors[var3 + 1]);
            var0.drawLine(var1, 11, var1 + var8, 11);
            var0.drawLine(var1, 13, var1 + var8, 13);
            var0.setColor(barColors[var3]);
            var0.drawLine(var1, 12, var1 + var8, 12);
            var0.setColor(barColors[var3 + 2]);
            var0.drawLine(var1, 14, var1 + var8, 14);
        }

        if(var5 > 1) {
            var2 = var1 + var9;
            var8 = var5 < var4?(var5 - 2) * var9:(var5 - 3) * var9;
            var0.setColor(barColors[var3 + 1]);
            var0.drawLine(var2, 10, var2 + var8, 10);
            var0.drawLine(var2, 12, var2 + var8, 12);
            var0.setColor(barColors[var3]);
            var0.drawLine(var2, 11, var2 + var8, 11);
            var0.setColor(barColors[var3 + 2]);
            var0.drawLine(var2, 13, var2 + var8, 13);
            var0.drawLine(var2, 15, var2 + var8, 15);
            var0.setColor(barColors[var3 + 3]);
            var0.drawLine(var2, 14, var2 + var8, 14);
        }

    }

    public final void onWallX() {
        int var1;
        if((var1 = this.map.tileAt((this.posX - this.radiusX / 2) / Actor.tileHeight - 1, (this.posY - this.radiusY / 2) / Actor.tileHeight + 1)) != 5 && var1 != 25) {
            this.extraVelY = 1 * baseSpeed / 2;
        }

        if((var1 = this.map.tileAt((this.posX - this.radiusX / 2) / Actor.tileHeight - 1, (this.posY + this.radiusY / 2) / Actor.tileHeight - 1)) != 5 && var1 != 25) {
            this.extraVelY = -1 * baseSpeed / 2;
        }

        if((var1 = this.map.tileAt((this.posX - Actor.tileWidth / 2) / Actor.tileWidth, this.posY / Actor.tileHeight)) != 4 && var1 != 3) {
            if(var1 == 2) {
                this.extraVelY = -1 * baseSpeed / 2;
            }

        } else {
            this.extraVelY = 1 * baseSpeed / 2;
        }
    }

    public final void onWallY() {
        int var1;
        if((var1 = this.map.tileAt((this.posX + this.radiusX / 2) / Actor.tileHeight + 1, (this.posY - this.radiusY / 2) / Actor.tileHeight + 1)) != 5 && var1 != 25) {
            this.extraVelY = 1 * baseSpeed / 2;
        }

        if((var1 = this.map.tileAt((this.posX + this.radiusX / 2) / Actor.tileHeight + 1, (this.posY + this.radiusY / 2) / Actor.tileHeight - 1)) != 5 && var1 != 25) {
            this.extraVelY = -1 * baseSpeed / 2;
        }

        if((var1 = this.map.tileAt((this.posX + Actor.tileWidth / 2) / Actor.tileWidth, this.posY / Actor.tileHeight)) != 3 && var1 != 4) {
            if(var1 == 1) {
                this.extraVelY = -1 * baseSpeed / 2;
            }

        } else {
            this.extraVelY = 1 * baseSpeed / 2;
        }
    }

    public final void onBlockedY() {
        int var1;
        if((var1 = this.map.tileAt((this.posX - this.radiusX / 2) / Actor.tileWidth + 1, (this.posY - this.radiusY / 2) / Actor.tileHeight + 1)) != 5 && var1 != 25) {
            this.extraVelX = 1 * baseSpeed / 2;
        }

        if((var1 = this.map.tileAt((this.posX + this.radiusX / 2) / Actor.tileWidth - 1, (this.posY - this.radiusY / 2) / Actor.tileHeight + 1)) != 5 && var1 != 25) {
            this.extraVelX = -1 * baseSpeed / 2;
        }

        if((var1 = this.map.tileAt(this.posX / Actor.tileWidth, (this.posY + this.radiusY / 2) / Actor.tileHeight)) == 1) {
            this.extraVelX = -1 * baseSpeed / 2;
        } else {
            if(var1 == 2) {
                this.extraVelX = 1 * baseSpeed / 2;
            }

        }
    }

    public final void onBlockedX() {
        int var1;
        if((var1 = this.map.tileAt((this.posX + this.radiusX / 2) / Actor.tileWidth - 1, (this.posY - this.radiusY / 2) / Actor.tileHeight - 1)) != 5 && var1 != 25) {
            this.extraVelX = -1 * baseSpeed / 2;
        }

        if((var1 = this.map.tileAt((this.posX - this.radiusX / 2) / Actor.tileWidth + 1, (this.posY - this.radiusY / 2) / Actor.tileHeight - 1)) != 5 && var1 != 25) {
            this.extraVelX = 1 * baseSpeed / 2;
        }

        if((var1 = this.map.tileAt(this.posX / Actor.tileWidth, (this.posY - this.radiusY / 2) / Actor.tileHeight)) == 3) {
            this.extraVelX = -1 * baseSpeed / 2;
        } else {
            if(var1 == 4) {
                this.extraVelX = 1 * baseSpeed / 2;
            }

        }
    }

    public final void setDirection(int var1) {
        if(var1 != this.direction) {
            this.stateLatched = false;
        }

        super.setDirection(var1);
    }

    public final void render(GameRenderer var1) {
        super.render(var1);
    }

    public final void requestScene(int var1) {
    }

    // Temporarily applies perk modifiers to the current weapon's stats while the base lookup runs.
    public final int findTarget() {
        int var1 = this.animator.stack[this.animator.stack[3]];
        ScriptInterpreter var2;
        (var2 = Level.scripts[var1]).stack[5] = this.quickFire?1:0;
        var2.stack[6] = this.spreadBonus;
        var1 = var2.stack[7];
        if(this.silentMode) {
            var2.stack[7] = 0;
        }

        int var3 = super.findTarget();
        var2.stack[7] = var1;
        return var3;
    }
}
