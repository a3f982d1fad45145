public final class ScriptInterpreter {
    private Level scene;
    int[] stack;
    private byte[] code;
    private int scriptId;
    private boolean globalScope;
    private int startScript;
    private int currentScript;
    private int returnScript;
    private int returnPos;
    private int returnMethod;
    private int waitTimer;
    private int waitAnswer;
    Actor target;
    private Actor currentTarget;
    private Actor lastTarget;
    private int pendingId;
    private int stackPointer;
    private int stackBase;
    private int frameBase;
    static byte[] argBuffer;

    static {
        argBuffer = new byte[2];
    }

    public ScriptInterpreter(Actor ac, Level l, int sn) {
        this.pendingId = '\ufde8';
        this.load(ac, l, sn);
    }

    public final void load(Actor ac, Level l, int sn) {
        this.code = GameLoop.resources.scriptData;
        this.scene = l;
        this.target = ac;
        this.currentTarget = ac;
        this.frameBase = 0;
        this.currentScript = GameLoop.unsignedShort(this.code[sn << 1],
                this.code[1 + (sn << 1)]);
        this.startScript = this.currentScript;
        int i = GameLoop.unsignedByte(this.code[this.currentScript]);
        int n = 10;
        if (this.stack == null || this.stack.length < i + n) {
            this.stack = new int[i + n];
        } else {
            for (int j = 0; j < this.stack.length; ++j) {
                this.stack[j] = 0;
            }
        }
        this.stackPointer = i;
        this.stackBase = -1 + this.stack.length;
        this.scriptId = sn;
    }

    public final void tick(int i) {
        if (this.pendingId != '\ufde8') {
            this.currentTarget = this.scene.findActor(this.pendingId);
            this.pendingId = '\ufde8';
        }
        if (this.waitTimer > 0) {
            this.waitTimer -= i;
            if (this.waitTimer <= 0) {
                this.waitTimer = 0;
                this.runScript(this.returnMethod, this.returnPos);
            }
        }
    }

    public final void runScript(int method, int pos) {
        int command = 0;
        try {
            int i;
            int j;
            int k;
            int l;
            int n;
            int value;
            if (pos > 0) {
                this.currentScript = this.returnScript;
            } else {
                this.currentScript = this.startScript;
            }
            k = GameLoop.unsignedByte(
                    this.code[4 + this.currentScript + (method << 2)]);
            l = this.readArg(this.currentScript, method);
            if (pos <= 0) {
                pos = GameLoop.unsignedShort(
                        this.code[6 + this.currentScript + (method << 2)],
                        this.code[7 + this.currentScript + (method << 2)]);
                j = this.stackPointer - l;
                this.pushFrameValue(j);
                this.expandStack(k + l - this.stackFree());
                this.stackPointer += k + l;
                this.pushFrameValue(this.frameBase);
                this.pushFrameValue(0);
                this.pushFrameValue(method);
                this.pushFrameValue(this.currentScript);
                this.frameBase = j;
            }
            while (true) {
                command = GameLoop.unsignedByte(this.code[pos++]);
                i = -1;
                n = 0;
                // Opcodes 30-76 call a built-in directly; 77-123 call it and drop its result
                if (command >= 30 && command <= 76) {
                    i = command - 30;
                    command = 20;
                }
                if (command >= 77 && command <= 123) {
                    i = command - 77;
                    command = 20;
                    n = 1;
                }
                switch (command) {
                    default: {
                        break;
                    }
                    case 29: {
                        this.push(-7);
                        break;
                    }
                    case 123: {
                        this.push(2);
                        break;
                    }
                    case 124: {
                        this.push(-4);
                        break;
                    }
                    case 28: {
                        this.push(255);
                        break;
                    }
                    case 27: {
                        this.push(1);
                        break;
                    }
                    case 26: {
                        this.push(0);
                        break;
                    }
                    case 0: {
                        if (this.currentScript != 0) {
                            k =
                                    GameLoop.unsignedByte(this.code[4 + this.currentScript + (method << 2)]);
                        }
                        i = this.readFrame();
                        method = this.readFrame();
                        pos = this.readFrame();
                        if (i != 0) {
                            this.currentScript = i;
                            l = this.readArg(this.currentScript, method);
                        }
                        if (pos != 0) {
                            if (this.stackPointer >= l + k + this.frameBase) {
                                value = this.pop();
                                this.stackPointer -= l + k;
                                this.push(value);
                            } else {
                                this.stackPointer -= k;
                            }
                            this.frameBase = this.readFrame();
                            k =
                                    GameLoop.unsignedByte(this.code[4 + this.currentScript + (method << 2)]);
                            l = this.readArg(this.currentScript, method);
                            continue;
                        }
                        this.frameBase = this.readFrame();
                        this.stackPointer = this.readFrame();
                        return;
                    }
                    case 19:
                    case 21: {
                        value = 0;
                        if (command == 21) {
                            value = this.currentScript;
                            j = GameLoop.unsignedShort(this.code[2 + value],
                                    this.code[3 + value]);
                            this.currentScript = GameLoop.unsignedShort(
                                    this.code[j << 1], this.code[1 + (j << 1)]);
                        } else {
                            this.currentScript = this.startScript;
                        }
                        i = method;
                        method = GameLoop.unsignedByte(this.code[pos++]);
                        this.pushFrameValue(this.frameBase);
                        this.pushFrameValue(pos);
                        this.pushFrameValue(i);
                        this.pushFrameValue(value);
                        j = GameLoop.unsignedShort(
                                this.code[6 + this.currentScript + (method << 2)],
                                this.code[7 + this.currentScript + (method << 2)]);
                        k =
                                GameLoop.unsignedByte(this.code[4 + this.currentScript + (method << 2)]);
                        l = this.readArg(this.currentScript, method);
                        pos = j;
                        this.frameBase = this.stackPointer - l;
                        this.expandStack(k - this.stackFree());
                        this.stackPointer += k;
                        break;
                    }
                    case 25: {
                        i = this.pop();
                        this.push(i != this.pop() ? 1 : 0);
                        break;
                    }
                    case 24: {
                        i = this.pop();
                        value = this.pop();
                        this.push(i == 1 && value == 1 ? 1 : 0);
                        break;
                    }
                    case 23: {
                        i = this.pop();
                        value = this.pop();
                        this.push(i == 1 || value == 1 ? 1 : 0);
                        break;
                    }
                    case 22: {
                        this.push(this.pop() == 0 ? 1 : 0);
                        break;
                    }
                    case 11: {
                        this.stack[this.code[pos++]] = this.pop();
                        break;
                    }
                    case 16: {
                        this.push(GameLoop.signedShort(this.code[pos++],
                                this.code[pos++]));
                        break;
                    }
                    case 17: {
                        pos = GameLoop.unsignedShort(this.code[pos++],
                                this.code[pos]);
                        break;
                    }
                    case 18: {
                        if ((i = this.pop()) == 0) {
                            pos = GameLoop.unsignedShort(this.code[pos++],
                                    this.code[pos]);
                            break;
                        }
                        pos += 2;
                        break;
                    }
                    case 12: {
                        i = this.pop();
                        this.stack[this.frameBase + this.code[pos++]] = i;
                        break;
                    }
                    case 13: {
                        this.push(this.stack[this.code[pos++]]);
                        break;
                    }
                    case 14: {
                        this.push(this.stack[this.frameBase + this.code[pos++]]);
                        break;
                    }
                    case 1: {
                        this.push(this.pop() + this.pop());
                        break;
                    }
                    case 2: {
                        this.push(-this.pop() + this.pop());
                        break;
                    }
                    case 3: {
                        this.push(this.pop() * this.pop());
                        break;
                    }
                    case 4: {
                        i = this.pop();
                        this.push(this.pop() / i);
                        break;
                    }
                    case 5: {
                        i = this.pop();
                        this.push(this.pop() % i);
                        break;
                    }
                    case 6: {
                        i = this.pop();
                        this.push(this.pop() < i ? 1 : 0);
                        break;
                    }
                    case 7: {
                        i = this.pop();
                        this.push(this.pop() > i ? 1 : 0);
                        break;
                    }
                    case 8: {
                        i = this.pop();
                        this.push(this.pop() >= i ? 1 : 0);
                        break;
                    }
                    case 9: {
                        i = this.pop();
                        this.push(this.pop() <= i ? 1 : 0);
                        break;
                    }
                    case 10: {
                        this.push(this.pop() == this.pop() ? 1 : 0);
                        break;
                    }
                    case 15: {
                        this.pop();
                        break;
                    }
                    case 20: {
                        if (i == -1) {
                            i = this.code[pos++];
                        }
                        switch (i) {
                            default:
                                break;
                            case 0: {
                                this.pop();
                                this.push(0);
                                break;
                            }
                            case 1: {
                                i = this.pop();
                                value = this.pop();
                                this.push(GameLoop.randomRange(value, i));
                                break;
                            }
                            case 2: {
                                int flag = this.pop();
                                i = this.pop();
                                this.push(this.currentTarget.animation.play(i,
                                        flag == 1, true));
                                break;
                            }
                            case 3: {
                                if ((i = this.pop()) > 0) {
                                    this.waitTimer = i;
                                    this.push(0);
                                    this.returnScript = this.startScript;
                                    this.returnPos = pos;
                                    this.returnMethod = method;
                                    return;
                                }
                                this.waitTimer = 0;
                                this.push(0);
                                break;
                            }
                            case 4: {
                                this.waitAnswer = this.pop();
                                this.waitTimer = 0;
                                this.push(0);
                                this.returnPos = pos;
                                this.returnMethod = method;
                                return;
                            }
                            case 5: {
                                i = this.pop();
                                i = i * 20 / 16;
                                value = this.pop();
                                value = value * 20 / 16;
                                this.push(this.currentTarget.walkTo(value, i));
                                break;
                            }
                            case 6: {
                                i = this.pop();
                                this.scene.game.playerScript = (byte) i;
                                this.push(0);
                                break;
                            }
                            case 8: {
                                i = this.pop();
                                int kind = this.pop();
                                int y = this.pop();
                                int x = this.pop();
                                ScriptInterpreter.argBuffer[0] = (byte) (i / 256);
                                ScriptInterpreter.argBuffer[1] =
                                        (byte) (i % 256);
                                Actor ac;
                                if ((ac = this.scene.spawnActor(kind, -1, 0,
                                        x, y, argBuffer, true)) != null) {
                                    this.push(ac.id);
                                    break;
                                }
                                this.push(-1);
                                break;
                            }
                            case 9:
                            case 10: {
                                int py = 0;
                                value = 0;
                                if (i == 10) {
                                    Actor ac;
                                    if ((ac = this.findTarget(this.pop())) != null) {
                                        value = ac.posX;
                                        py = ac.posY;
                                    }
                                } else {
                                    py = this.pop();
                                    py = py * 20 / 16;
                                    value = this.pop();
                                    value = value * 20 / 16;
                                }
                                this.push(this.scene.tileAt(value / 20, py / 20));
                                break;
                            }
                            case 11: {
                                this.scene.game.host.renderer.camera.setShakeMode(this.pop());
                                this.push(0);
                                break;
                            }
                            case 12: {
                                i = this.pop();
                                value = this.pop();
                                this.scene.game.host.renderer.camera.panTo(value, i);
                                this.scene.game.host.renderer.camera.setEnabled(false);
                                this.push(0);
                                break;
                            }
                            case 13:
                            case 14: {
                                Actor ac = this.findTarget(this.pop());
                                this.scene.game.host.renderer.camera.followTarget(ac);
                                this.scene.game.host.renderer.camera.setEnabled(i == 14);
                                this.push(0);
                                break;
                            }
                            case 15: {
                                int eventArg = this.pop();
                                int eventParam = this.pop();
                                int eventId = this.pop();
                                if (this.target != null) {
                                    this.target.scriptActive = false;
                                } else {
                                    this.scene.scriptActive = false;
                                }
                                this.scene.triggerEvent(eventId, eventParam, eventArg);
                                if (this.target != null) {
                                    this.target.scriptActive = true;
                                } else {
                                    this.scene.scriptActive = true;
                                }
                                this.push(0);
                                break;
                            }
                            case 16: {
                                int id = -1;
                                if (this.target != null) {
                                    id = this.target.id;
                                }
                                this.push(id);
                                break;
                            }
                            case 31: {
                                i = this.pop();
                                if (this.currentTarget != null) {
                                    this.currentTarget.upperAnimation.play(i, true);
                                    this.currentTarget.upperAnimation.counter =
                                            i != 0 ? 6 : 0;
                                }
                                this.push(0);
                                break;
                            }
                            case 30: {
                                this.scene.game.stopFader();
                                this.push(0);
                                break;
                            }
                            case 29: {
                                i = this.pop();
                                value = this.pop();
                                this.scene.game.startWipe(value, i == 1);
                                this.push(0);
                                break;
                            }
                            case 28: {
                                i = this.pop();
                                value = this.pop();
                                this.scene.wallLayer.setTile(this.pop(), value, (byte) i);
                                this.push(0);
                                break;
                            }
                            case 26: {
                                i = this.pop();
                                this.scene.target = this.findTarget(i);
                                this.push(0);
                                break;
                            }
                            case 27: {
                                i = this.pop();
                                int y = this.pop();
                                int x = this.pop();
                                if (this.scene.layers.length >= 3) {
                                    this.scene.layers[2]
                                            .setTile(x, y, (byte) i);
                                    this.scene.layers[2].apply();
                                }
                                this.push(0);
                                break;
                            }
                            case 41: {
                                this.push(GameManager.getStat(this.pop()));
                                break;
                            }
                            case 40: {
                                i = this.pop();
                                value = this.pop();
                                GameManager.setStat(value, i);
                                this.push(0);
                                break;
                            }
                            case 39: {
                                this.push(PlayerUnit.fireDelay);
                                break;
                            }
                            case 43: {
                                i = this.pop();
                                MenuScreen.unlockedWeapons[i] = 1;
                                MenuScreen.applyLoadout = true;
                                this.scene.game.player.load((byte[]) null);
                                this.push(0);
                                break;
                            }
                            case 42: {
                                i = this.pop();
                                MenuScreen.unlockedPerks[i] = 1;
                                MenuScreen.applyLoadout = true;
                                this.scene.game.player.load((byte[]) null);
                                this.push(0);
                                break;
                            }
                            case 38: {
                                i = this.pop();
                                this.scene.game.host.setStage(i);
                                this.push(0);
                                break;
                            }
                            case 37: {
                                i = this.pop();
                                value = this.pop();
                                int third = this.pop();
                                this.scene.fillTiles(i, third, value, false);
                                this.push(0);
                                break;
                            }
                            case 36: {
                                i = this.pop();
                                this.scene.game.screen.navigate(i);
                                this.push(0);
                                break;
                            }
                            case 35: {
                                Actor ac = this.findTarget(this.pop());
                                int direction = 0;
                                if (ac != null && this.currentTarget != null) {
                                    direction = CameraController.getDirection(this.currentTarget.posX, this.currentTarget.posY, ac.posX, ac.posY);
                                }
                                this.push(direction);
                                break;
                            }
                            case 34: {
                                this.pop();
                                this.push(0);
                                break;
                            }
                            case 33: {
                                i = this.pop();
                                value = this.pop();
                                this.scene.groundLayer.setTile(this.pop(), value, (byte) i);
                                this.scene.groundLayer.apply();
                                this.push(0);
                                break;
                            }
                            case 32: {
                                i = this.pop();
                                this.scene.game.screen.navigate(12);
                                this.scene.game.screen.dialog.playSequence(i);
                                this.push(0);
                                break;
                            }
                            case 46: {
                                i = this.pop();
                                this.scene.game.screen.navigate(25);
                                this.scene.game.screen.dialog.playSequence(i);
                                this.push(0);
                                break;
                            }
                            case 45: {
                                this.scene.game.saveGame();
                                this.push(0);
                                break;
                            }
                            case 44: {
                                i = this.pop();
                                value = this.pop();
                                GameLoop.playSound(value, i);
                                this.push(0);
                                break;
                            }
                            case 7: {
                                i = this.pop();
                                value = this.pop();
                                if (Level.scripts[value] == null) {
                                    ScriptInterpreter s = new ScriptInterpreter(null,
                                            this.scene, i);
                                    s.runScript(0, 0);
                                    Level.scripts[value] = s;
                                }
                                this.push(0);
                                break;
                            }
                            case 22: {
                                i = this.pop();
                                ScriptInterpreter s = null;
                                if (this.globalScope) {
                                    s = this.scene.script;
                                } else if (this.currentTarget != null) {
                                    s =
                                            this.currentTarget.script;
                                }
                                if (s != null) {
                                    int argCount = s.readStartArg(i);
                                    for (int idx = 0; idx < argCount; ++idx) {
                                        this.pushFrameValue(this.pop());
                                    }
                                    for (int idx = 0; idx < argCount; ++idx) {
                                        s.push(this.readFrame());
                                    }
                                    s.runScript(i, 0);
                                }
                                this.push(0);
                                break;
                            }
                            case 24: {
                                i = this.pop();
                                Actor ac = this.findTarget(i);
                                this.scene.removeActor(ac);
                                this.push(0);
                                break;
                            }
                            case 25: {
                                i = this.pop();
                                value = this.pop();
                                this.push(this.currentTarget.animation.play(this.currentTarget.animationIds[value], i == 1, true));
                                break;
                            }
                            case 21: {
                                i = this.pop();
                                value = this.pop();
                                this.currentTarget.animationIds[value] = i;
                                this.push(0);
                                break;
                            }
                            case 23: {
                                i = this.pop();
                                value = this.pop();
                                Actor ac = this.findTarget(value);
                                this.push(ac != null && ac.id == value && ac.script.scriptId == i ? 1 : 0);
                                break;
                            }
                            case 20: {
                                this.currentTarget.expired = true;
                                this.push(0);
                                break;
                            }
                            case 17: {
                                i = this.pop();
                                value = this.pop();
                                if (this.currentTarget != null || this.globalScope) {
                                    switch (value) {
                                        default: {
                                            if (value < 0) break;
                                            if (this.globalScope) {
                                                this.scene.script.stack[value] = i;
                                                break;
                                            }
                                            this.currentTarget.script.stack[value] =
                                                    i;
                                            break;
                                        }
                                        case -1: {
                                            this.currentTarget.posX = i;
                                            break;
                                        }
                                        case -2: {
                                            this.currentTarget.posY = i;
                                            break;
                                        }
                                        case -4: {
                                            this.currentTarget.setDirection(i);
                                            break;
                                        }
                                        case -5: {
                                            this.currentTarget.setCollidable(i == 1);
                                            break;
                                        }
                                        case -6: {
                                            this.currentTarget.layer = i;
                                            break;
                                        }
                                        case -7: {
                                            this.currentTarget.setState(i);
                                            break;
                                        }
                                        case -8: {
                                            this.currentTarget.visible = i == 1;
                                            break;
                                        }
                                        case -9: {
                                            this.currentTarget.scale = i * 20 / 16;
                                            break;
                                        }
                                        case -10: {
                                            this.currentTarget.reversed = i == 1;
                                            break;
                                        }
                                        case -11: {
                                            int oldDirection = this.currentTarget.direction;
                                            this.currentTarget.setDirection(0);
                                            this.currentTarget.radiusY = i;
                                            this.currentTarget.offsetY = -i / 2;
                                            this.currentTarget.setDirection(oldDirection);
                                            break;
                                        }
                                        case -12: {
                                            int oldDirection = this.currentTarget.direction;
                                            this.currentTarget.setDirection(0);
                                            this.currentTarget.radiusX = i;
                                            this.currentTarget.offsetX = -i / 2;
                                            this.currentTarget.setDirection(oldDirection);
                                            break;
                                        }
                                        case -13: {
                                            Actor ac = this.findTarget(i);
                                            this.currentTarget.target = ac;
                                            break;
                                        }
                                        case -14: {
                                            this.currentTarget.solid = i == 1;
                                            break;
                                        }
                                        case -15: {
                                            this.currentTarget.collisionEnabled = i == 1;
                                            break;
                                        }
                                        case -16: {
                                            this.currentTarget.immovable = i == 1;
                                            break;
                                        }
                                        case -17: {
                                            this.currentTarget.cleared =
                                                    i != 1;
                                            break;
                                        }
                                        case -18: {
                                            this.currentTarget.health = i;
                                            break;
                                        }
                                        case -20: {
                                            this.currentTarget.locked = i == 1;
                                        }
                                    }
                                }
                                this.push(0);
                                break;
                            }
                            case 18: {
                                i = this.pop();
                                value = -1;
                                if (this.currentTarget != null || this.globalScope) {
                                    switch (i) {
                                        default: {
                                            if (i < 0) break;
                                            if (this.globalScope) {
                                                value =
                                                        this.scene.script.stack[i];
                                                break;
                                            }
                                            value = this.currentTarget.script.stack[i];
                                            break;
                                        }
                                        case -1: {
                                            value = this.currentTarget.posX;
                                            break;
                                        }
                                        case -2: {
                                            value = this.currentTarget.posY;
                                            break;
                                        }
                                        case -3: {
                                            value = this.currentTarget.dead ? 1 : 0;
                                            break;
                                        }
                                        case -4: {
                                            value = this.currentTarget.direction;
                                            break;
                                        }
                                        case -5: {
                                            value = this.currentTarget.collidable ? 1 : 0;
                                            break;
                                        }
                                        case -6: {
                                            value = this.currentTarget.layer;
                                            break;
                                        }
                                        case -7: {
                                            value = this.currentTarget.state;
                                            break;
                                        }
                                        case -8: {
                                            value = this.currentTarget.visible ? 1 : 0;
                                            break;
                                        }
                                        case -9: {
                                            value =
                                                    this.currentTarget.scale << 4;
                                            value /= 20;
                                            break;
                                        }
                                        case -10: {
                                            value = this.currentTarget.reversed ? 1 : 0;
                                            break;
                                        }
                                        case -11: {
                                            value = this.currentTarget.radiusY;
                                            break;
                                        }
                                        case -12: {
                                            value = this.currentTarget.radiusX;
                                            break;
                                        }
                                        case -13: {
                                            value = this.currentTarget.target.id;
                                            break;
                                        }
                                        case -14: {
                                            value = this.currentTarget.solid ? 1 : 0;
                                            break;
                                        }
                                        case -15: {
                                            value = this.currentTarget.collisionEnabled ? 1 : 0;
                                            break;
                                        }
                                        case -16: {
                                            value =
                                                    this.currentTarget.immovable ? 1 : 0;
                                            break;
                                        }
                                        case -17: {
                                            value =
                                                    this.currentTarget.cleared ? 0 : 1;
                                            break;
                                        }
                                        case -18: {
                                            value =
                                                    this.currentTarget.health;
                                            break;
                                        }
                                        case -19: {
                                            value =
                                                    this.currentTarget.typeId;
                                        }
                                    }
                                }
                                this.push(value);
                                break;
                            }
                            case 19: {
                                // 32000 selects the level's global script instead of an actor
                                if ((i = this.pop()) == 32000) {
                                    this.globalScope = true;
                                    this.currentTarget = null;
                                } else {
                                    this.currentTarget = this.findTarget(i);
                                    this.globalScope = false;
                                }
                                this.push(0);
                            }
                        }
                    }
                }
                if (n == 0) continue;
                this.pop();
            }
        } catch (Exception e) {
        }
    }

    private int readArg(int scriptOffset, int methodIndex) {
        return Actor.readByteAt(this.code,
                scriptOffset + 4 + (methodIndex << 2) + 1, 0);
    }

    private int readStartArg(int methodIndex) {
        return this.readArg(this.startScript, methodIndex);
    }

    private int pop() {
        int value;
        return value = this.stack[--this.stackPointer];
    }

    final void push(int i) {
        while (this.stackFree() <= 0) {
            this.expandStack(10);
        }
        this.stack[this.stackPointer++] = i;
    }

    private void expandStack(int i) {
        if (i <= 0) {
            return;
        }
        int[] temp = new int[this.stack.length + i];
        for (int j = 0; j < this.stackPointer; ++j) {
            temp[j] = this.stack[j];
        }
        for (int j = -1 + this.stack.length; j > this.stackBase; --j) {
            temp[j + i] = this.stack[j];
        }
        this.stackBase += i;
        this.stack = null;
        this.stack = temp;
    }

    private int stackFree() {
        return this.stackBase - this.stackPointer + 1;
    }

    private int readFrame() {
        return this.stack[++this.stackBase];
    }

    private void pushFrameValue(int value) {
        while (this.stackFree() <= 0) {
            this.expandStack(10);
        }
        this.stack[this.stackBase--] = value;
    }

    public final void notifyAnswer(int n) {
        if (this.waitAnswer == n) {
            this.waitTimer = 1;
            this.waitAnswer = 0;
        }
    }

    private final Actor findTarget(int id) {
        if (this.scene.game.player.id == id) {
            this.lastTarget = this.scene.game.player;
        } else if (this.currentTarget != null && this.currentTarget.id == id) {
            this.lastTarget = this.currentTarget;
        } else if (this.target != null && this.target.id == id) {
            this.lastTarget = this.target;
        } else {
            this.lastTarget = this.scene.findActor(id);
        }
        return this.lastTarget;
    }
}
