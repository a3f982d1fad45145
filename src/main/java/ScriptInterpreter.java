/**
 * Runs compiled game scripts as a stack-based bytecode machine, one instance per actor or per
 * level. load picks a script's header from the shared script data and sizes one int array that
 * holds globals, locals and operands growing up from the bottom, and call frames growing down from
 * the top. runScript decodes one opcode per loop step until a return empties the outermost frame
 * or a built-in suspends the run; tick later resumes a suspended run once its wait timer expires,
 * and notifyAnswer arms that timer when the awaited token arrives. Built-ins act on the selected
 * actor, the level, the camera and game-wide state, and can start or call into other interpreter
 * instances.
 */
public final class ScriptInterpreter {
    private Level level;
    /**
     * Globals occupy slots 0 up to the script's global count; operands and locals sit above them
     * up to stackPointer, and frame records sit above stackBase at the top end.
     */
    int[] stack;
    /**
     * Begins with a table of two-byte script offsets indexed by script id; at each offset, byte 0
     * is the global count, bytes 2-3 hold another script id used by opcode 21, and from byte 4
     * there are four-byte method entries of locals, argument count and a two-byte code position.
     */
    private byte[] code;
    private int scriptId;
    /**
     * Set by built-in 19 with the id 32000, so that property reads, writes and calls go to the
     * level's script instead of an actor.
     */
    private boolean globalScope;
    /**
     * Offset of this instance's own script; calls through opcode 19, waits and fresh runs always
     * start from it.
     */
    private int startScript;
    private int currentScript;
    /**
     * With returnPos and returnMethod, records where a suspended run continues; tick passes the
     * method and position back to runScript.
     */
    private int returnScript;
    private int returnPos;
    private int returnMethod;
    /**
     * Counts down by tick's elapsed time while a wait is in progress; zero means no wait is
     * pending.
     */
    private int waitTimer;
    /**
     * Token that notifyAnswer must match before a suspended run is resumed.
     */
    private int waitAnswer;
    Actor actor;
    /**
     * Target of actor-directed built-ins; null when nothing is selected or the global scope is
     * chosen.
     */
    private Actor selected;
    private Actor lastFound;
    /**
     * 65000 marks that no selection is pending; any other value is resolved to an actor on the
     * next tick.
     */
    private int pendingId;
    private int stackPointer;
    /**
     * Index just below the newest frame value; stackFree is the gap between it and stackPointer.
     */
    private int stackBase;
    /**
     * Index of the first argument of the running method, so local slot n is stack[frameBase + n].
     */
    private int frameBase;
    /**
     * Shared by all instances, so its two bytes are only meaningful during the spawn call that
     * fills them.
     */
    static byte[] argBuffer;

    static {
        argBuffer = new byte[2];
    }

    /**
     * Starts with no pending selection and prepares the stack for the given script; nothing runs
     * until runScript is called.
     */
    public ScriptInterpreter(Actor actor, Level level, int id) {
        this.pendingId = 65000;
        this.load(actor, level, id);
    }

    /**
     * Can be called again to reuse this instance for another script: an existing stack large
     * enough is zeroed rather than reallocated.
     */
    public final void load(Actor actor, Level level, int id) {
        this.code = GameLoop.resources.scriptData;
        this.level = level;
        this.actor = actor;
        this.selected = actor;
        this.frameBase = 0;
        // The script offset comes from the two bytes at index id*2, so id 3 reads bytes 6 and 7.
        this.currentScript = GameLoop.unsignedShort(this.code[id << 1],
                this.code[1 + (id << 1)]);
        this.startScript = this.currentScript;
        int globals = GameLoop.unsignedByte(this.code[this.currentScript]);
        // Ten spare slots beyond the globals; push and pushFrameValue grow the array in steps of
        // ten when the gap closes.
        int room = 10;
        if (this.stack == null || this.stack.length < globals + room) {
            this.stack = new int[globals + room];
        } else {
            for (int j = 0; j < this.stack.length; ++j) {
                this.stack[j] = 0;
            }
        }
        // Example: with 3 globals the stack has 13 slots, stackPointer starts at 3 and stackBase
        // at 12, leaving 10 free.
        this.stackPointer = globals;
        this.stackBase = -1 + this.stack.length;
        this.scriptId = id;
    }

    /**
     * Applies a pending selection first, then advances a wait; for example a wait of 50 with ticks
     * of 30 leaves 20, then -10, which is clamped to 0 and resumes the run.
     */
    public final void tick(int dt) {
        if (this.pendingId != 65000) {
            this.selected = this.level.findActor(this.pendingId);
            this.pendingId = 65000;
        }
        if (this.waitTimer > 0) {
            this.waitTimer -= dt;
            if (this.waitTimer <= 0) {
                this.waitTimer = 0;
                this.runScript(this.returnMethod, this.returnPos);
            }
        }
    }

    /**
     * A pos of zero or less starts method from its table entry and builds a new outermost frame; a
     * positive pos resumes a suspended run at that code position inside returnScript, reusing the
     * frame already on the stack.
     */
    public final void runScript(int method, int pos) {
        int command = 0;
        try {
            int i;
            int j;
            int locals;
            int args;
            int drop;
            int value;
            if (pos > 0) {
                this.currentScript = this.returnScript;
            } else {
                this.currentScript = this.startScript;
            }
            // Method entries are four bytes from offset 4, so method 2 reads its locals count at
            // script offset 12 and its argument count at 13.
            locals = GameLoop.unsignedByte(
                    this.code[4 + this.currentScript + (method << 2)]);
            args = this.readArgCount(this.currentScript, method);
            if (pos <= 0) {
                pos = GameLoop.unsignedShort(
                        this.code[6 + this.currentScript + (method << 2)],
                        this.code[7 + this.currentScript + (method << 2)]);
                // Arguments are expected already on the operand stack, so the frame starts args
                // slots below the pointer; this saved pointer is restored when the outermost
                // return runs.
                j = this.stackPointer - args;
                this.pushFrameValue(j);
                this.expandStack(locals + args - this.stackFree());
                this.stackPointer += locals + args;
                // Frame record for an outermost run: saved pointer, previous frameBase, position
                // 0, method and script offset; a zero position is what makes opcode 0 end the run
                // instead of returning to a caller.
                this.pushFrameValue(this.frameBase);
                this.pushFrameValue(0);
                this.pushFrameValue(method);
                this.pushFrameValue(this.currentScript);
                this.frameBase = j;
            }
            while (true) {
                // Each step reads one unsigned opcode byte, then its inline operand bytes,
                // advancing pos past them.
                command = GameLoop.unsignedByte(this.code[pos++]);
                i = -1;
                // drop is set only for the 77-123 range and makes the loop pop the built-in's
                // result after it runs.
                drop = 0;
                // Opcodes 30-76 call a built-in directly; 77-123 call it and drop its result
                if (command >= 30 && command <= 76) {
                    i = command - 30;
                    command = 20;
                }
                if (command >= 77 && command <= 123) {
                    i = command - 77;
                    command = 20;
                    drop = 1;
                }
                switch (command) {
                    default: {
                        break;
                    }
                    // Opcodes 26 to 29 push fixed constants, used by scripts as selector values
                    // such as the -7 property for built-ins 17 and 18.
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
                    // Return: the frame record is read back in the reverse of the order it was
                    // pushed, giving the script offset, the caller's method and the resume
                    // position.
                    case 0: {
                        if (this.currentScript != 0) {
                            locals =
                                    GameLoop.unsignedByte(this.code[4 + this.currentScript + (method << 2)]);
                        }
                        i = this.readFrame();
                        method = this.readFrame();
                        pos = this.readFrame();
                        if (i != 0) {
                            this.currentScript = i;
                            args = this.readArgCount(this.currentScript, method);
                        }
                        // A nonzero position means a nested call from opcode 19 or 21: if a result
                        // sits above the frame's slots it is popped, the slots dropped and the
                        // result pushed again, otherwise only the locals are dropped before
                        // continuing in the caller.
                        if (pos != 0) {
                            if (this.stackPointer >= args + locals + this.frameBase) {
                                value = this.pop();
                                this.stackPointer -= args + locals;
                                this.push(value);
                            } else {
                                this.stackPointer -= locals;
                            }
                            this.frameBase = this.readFrame();
                            locals =
                                    GameLoop.unsignedByte(this.code[4 + this.currentScript + (method << 2)]);
                            args = this.readArgCount(this.currentScript, method);
                            continue;
                        }
                        // Outermost frame: restore the previous frameBase and the saved stack
                        // pointer, which discards every local and operand of this run.
                        this.frameBase = this.readFrame();
                        this.stackPointer = this.readFrame();
                        return;
                    }
                    // Call: 19 calls a method of this instance's start script, while 21 calls into
                    // the script whose id is stored at bytes 2-3 of the current script's header;
                    // the method index is the next code byte.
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
                        // The call record holds frameBase, the resume position, the caller's
                        // method and a script offset, which opcode 0 reads back in reverse order.
                        this.pushFrameValue(this.frameBase);
                        this.pushFrameValue(pos);
                        this.pushFrameValue(i);
                        this.pushFrameValue(value);
                        j = GameLoop.unsignedShort(
                                this.code[6 + this.currentScript + (method << 2)],
                                this.code[7 + this.currentScript + (method << 2)]);
                        locals =
                                GameLoop.unsignedByte(this.code[4 + this.currentScript + (method << 2)]);
                        args = this.readArgCount(this.currentScript, method);
                        pos = j;
                        // The callee's arguments are the top args operands, so they become its
                        // first local slots without being copied.
                        this.frameBase = this.stackPointer - args;
                        this.expandStack(locals - this.stackFree());
                        this.stackPointer += locals;
                        break;
                    }
                    // Opcodes 22 to 25 are logical not, or, and, and not-equal; or and and treat
                    // only the exact value 1 as true.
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
                    // The slot index is the raw signed code byte, so only indexes 0 to 127 address
                    // a global.
                    case 11: {
                        this.stack[this.code[pos++]] = this.pop();
                        break;
                    }
                    case 16: {
                        // Both operands are evaluated left to right, so this reads the bytes at
                        // pos and pos+1 and leaves pos after them.
                        this.push(GameLoop.signedShort(this.code[pos++],
                                this.code[pos++]));
                        break;
                    }
                    case 17: {
                        // The first argument reads code[pos] and then increments pos, so the
                        // second argument reads the following byte; the result replaces pos as an
                        // absolute jump target.
                        pos = GameLoop.unsignedShort(this.code[pos++],
                                this.code[pos]);
                        break;
                    }
                    // Jumps when the popped value is zero; otherwise skips the two-byte target.
                    case 18: {
                        if ((i = this.pop()) == 0) {
                            pos = GameLoop.unsignedShort(this.code[pos++],
                                    this.code[pos]);
                            break;
                        }
                        pos += 2;
                        break;
                    }
                    // Opcodes 12 and 14 address the current frame: the signed code byte is added
                    // to frameBase.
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
                    // For subtraction, division, remainder and the comparisons, the value pushed
                    // first is the left operand; for example pushing 7 then 3 and running opcode 2
                    // gives 4.
                    case 2: {
                        this.push(-this.pop() + this.pop());
                        break;
                    }
                    case 3: {
                        this.push(this.pop() * this.pop());
                        break;
                    }
                    // A zero divisor raises ArithmeticException, which the catch below turns into
                    // the end of this run.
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
                    // Built-in call: the number comes from the opcode range or from the next
                    // signed code byte, and every built-in leaves exactly one result on the stack.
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
                            // The bound pushed first is passed first to randomRange.
                            case 1: {
                                i = this.pop();
                                value = this.pop();
                                this.push(GameLoop.randomRange(value, i));
                                break;
                            }
                            case 2: {
                                int flag = this.pop();
                                i = this.pop();
                                this.push(this.selected.animation.play(i,
                                        flag == 1, true));
                                break;
                            }
                            // Suspends only for a positive duration: the result is pushed first,
                            // the resume point saved and the method left with its frame still on
                            // the frame stack, so tick can continue at pos later; zero or less
                            // continues at once.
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
                            // Suspends until notifyAnswer receives the popped token, which sets
                            // waitTimer to 1 so the next tick resumes at the saved position.
                            case 4: {
                                this.waitAnswer = this.pop();
                                this.waitTimer = 0;
                                this.push(0);
                                this.returnPos = pos;
                                this.returnMethod = method;
                                return;
                            }
                            // Script coordinates are scaled by 20/16 with truncation, so 32
                            // becomes 40 and 10 becomes 12.
                            case 5: {
                                i = this.pop();
                                i = i * 20 / 16;
                                value = this.pop();
                                value = value * 20 / 16;
                                this.push(this.selected.walkTo(value, i));
                                break;
                            }
                            case 6: {
                                i = this.pop();
                                this.level.game.playerScript = (byte) i;
                                this.push(0);
                                break;
                            }
                            // The popped argument is split into two bytes for spawnActor, for
                            // example 300 becomes 1 and 44; the new actor's id is pushed, or -1
                            // when spawnActor returns null.
                            case 8: {
                                i = this.pop();
                                int kind = this.pop();
                                int y = this.pop();
                                int x = this.pop();
                                ScriptInterpreter.argBuffer[0] = (byte) (i / 256);
                                ScriptInterpreter.argBuffer[1] =
                                        (byte) (i % 256);
                                Actor ac;
                                if ((ac = this.level.spawnActor(kind, -1, 0,
                                        x, y, argBuffer, true)) != null) {
                                    this.push(ac.id);
                                    break;
                                }
                                this.push(-1);
                                break;
                            }
                            // 9 takes script coordinates and scales them by 20/16, 10 takes an
                            // actor's position, falling back to 0,0 when no actor matches; either
                            // way dividing by 20 gives the tile, so script x 32 becomes 40 and
                            // then tile 2.
                            case 9:
                            case 10: {
                                int py = 0;
                                value = 0;
                                if (i == 10) {
                                    Actor ac;
                                    if ((ac = this.findActor(this.pop())) != null) {
                                        value = ac.posX;
                                        py = ac.posY;
                                    }
                                } else {
                                    py = this.pop();
                                    py = py * 20 / 16;
                                    value = this.pop();
                                    value = value * 20 / 16;
                                }
                                this.push(this.level.tileAt(value / 20, py / 20));
                                break;
                            }
                            case 11: {
                                this.level.game.host.renderer.camera.setShakeMode(this.pop());
                                this.push(0);
                                break;
                            }
                            // Pans the camera to the popped point and then disables it.
                            case 12: {
                                i = this.pop();
                                value = this.pop();
                                this.level.game.host.renderer.camera.panTo(value, i);
                                this.level.game.host.renderer.camera.setEnabled(false);
                                this.push(0);
                                break;
                            }
                            // Makes the camera follow the found actor, left enabled only for
                            // built-in 14.
                            case 13:
                            case 14: {
                                Actor ac = this.findActor(this.pop());
                                this.level.game.host.renderer.camera.followTarget(ac);
                                this.level.game.host.renderer.camera.setEnabled(i == 14);
                                this.push(0);
                                break;
                            }
                            // While triggerEvent runs, the owning actor, or the level for a level
                            // script, has scriptActive false; it is set back to true afterwards.
                            case 15: {
                                int eventArg = this.pop();
                                int eventParam = this.pop();
                                int eventId = this.pop();
                                if (this.actor != null) {
                                    this.actor.scriptActive = false;
                                } else {
                                    this.level.scriptActive = false;
                                }
                                this.level.triggerEvent(eventId, eventParam, eventArg);
                                if (this.actor != null) {
                                    this.actor.scriptActive = true;
                                } else {
                                    this.level.scriptActive = true;
                                }
                                this.push(0);
                                break;
                            }
                            // Pushes the owning actor's id, or -1 for a level script.
                            case 16: {
                                int id = -1;
                                if (this.actor != null) {
                                    id = this.actor.id;
                                }
                                this.push(id);
                                break;
                            }
                            // Plays the popped animation on the upper animation and sets loopFrame
                            // to 6 for any nonzero animation, 0 otherwise.
                            case 31: {
                                i = this.pop();
                                if (this.selected != null) {
                                    this.selected.upperAnimation.play(i, true);
                                    this.selected.upperAnimation.loopFrame =
                                            i != 0 ? 6 : 0;
                                }
                                this.push(0);
                                break;
                            }
                            case 30: {
                                this.level.game.stopWipe();
                                this.push(0);
                                break;
                            }
                            case 29: {
                                i = this.pop();
                                value = this.pop();
                                this.level.game.startWipe(value, i == 1);
                                this.push(0);
                                break;
                            }
                            // Arguments are popped in reverse: i is the tile byte, value the
                            // second coordinate, and the first-pushed value is popped inline as
                            // the first coordinate.
                            case 28: {
                                i = this.pop();
                                value = this.pop();
                                this.level.wallLayer.setTile(this.pop(), value, (byte) i);
                                this.push(0);
                                break;
                            }
                            case 26: {
                                i = this.pop();
                                this.level.target = this.findActor(i);
                                this.push(0);
                                break;
                            }
                            // Only levels with at least three layers are changed; the result is 0
                            // either way.
                            case 27: {
                                i = this.pop();
                                int y = this.pop();
                                int x = this.pop();
                                if (this.level.layers.length >= 3) {
                                    this.level.layers[2]
                                            .setTile(x, y, (byte) i);
                                    this.level.layers[2].apply();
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
                            // Unlocking a weapon or perk sets applyLoadout and reloads the player
                            // so the change takes effect at once.
                            case 43: {
                                i = this.pop();
                                MenuScreen.unlockedWeapons[i] = 1;
                                MenuScreen.applyLoadout = true;
                                this.level.game.player.load(null);
                                this.push(0);
                                break;
                            }
                            case 42: {
                                i = this.pop();
                                MenuScreen.unlockedPerks[i] = 1;
                                MenuScreen.applyLoadout = true;
                                this.level.game.player.load(null);
                                this.push(0);
                                break;
                            }
                            case 38: {
                                i = this.pop();
                                this.level.game.host.setStage(i);
                                this.push(0);
                                break;
                            }
                            // The value pushed first is passed as fillTiles' second argument.
                            case 37: {
                                i = this.pop();
                                value = this.pop();
                                int third = this.pop();
                                this.level.fillTiles(i, third, value, false);
                                this.push(0);
                                break;
                            }
                            case 36: {
                                i = this.pop();
                                this.level.game.menu.navigate(i);
                                this.push(0);
                                break;
                            }
                            // Pushes the direction from the selected actor to the found one, or 0
                            // when either is missing.
                            case 35: {
                                Actor ac = this.findActor(this.pop());
                                int direction = 0;
                                if (ac != null && this.selected != null) {
                                    direction = CameraController.getDirection(this.selected.posX, this.selected.posY, ac.posX, ac.posY);
                                }
                                this.push(direction);
                                break;
                            }
                            case 34: {
                                this.pop();
                                this.push(0);
                                break;
                            }
                            // Same argument order as built-in 28, but on the ground layer, which
                            // is applied afterwards.
                            case 33: {
                                i = this.pop();
                                value = this.pop();
                                this.level.groundLayer.setTile(this.pop(), value, (byte) i);
                                this.level.groundLayer.apply();
                                this.push(0);
                                break;
                            }
                            case 32: {
                                i = this.pop();
                                this.level.game.menu.navigate(12);
                                this.level.game.menu.dialog.playSequence(i);
                                this.push(0);
                                break;
                            }
                            case 46: {
                                i = this.pop();
                                this.level.game.menu.navigate(25);
                                this.level.game.menu.dialog.playSequence(i);
                                this.push(0);
                                break;
                            }
                            case 45: {
                                this.level.game.saveGame();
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
                            // Creates a level script in slot value from script id i only if that
                            // slot is empty, runs its method 0 at once, and stores it afterwards.
                            case 7: {
                                i = this.pop();
                                value = this.pop();
                                if (Level.scripts[value] == null) {
                                    ScriptInterpreter s = new ScriptInterpreter(null,
                                            this.level, i);
                                    s.runScript(0, 0);
                                    Level.scripts[value] = s;
                                }
                                this.push(0);
                                break;
                            }
                            // Calls method i on the level's script in global scope, or on the
                            // selected actor's script; its argument count comes from that script's
                            // start script.
                            case 22: {
                                i = this.pop();
                                ScriptInterpreter s = null;
                                if (this.globalScope) {
                                    s = this.level.script;
                                } else if (this.selected != null) {
                                    s =
                                            this.selected.script;
                                }
                                if (s != null) {
                                    int argCount = s.readStartArgCount(i);
                                    // Popping the arguments onto this frame stack reverses them
                                    // and reading them back reverses again, so pushed a then b
                                    // arrive at the target as a then b.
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
                                Actor ac = this.findActor(i);
                                this.level.removeActor(ac);
                                this.push(0);
                                break;
                            }
                            // Plays the animation id stored at index value of the selected actor's
                            // table, looping when the flag is 1.
                            case 25: {
                                i = this.pop();
                                value = this.pop();
                                this.push(this.selected.animation.play(this.selected.animationIds[value], i == 1, true));
                                break;
                            }
                            case 21: {
                                i = this.pop();
                                value = this.pop();
                                this.selected.animationIds[value] = i;
                                this.push(0);
                                break;
                            }
                            // Pushes 1 only when an actor with that id exists and its script was
                            // loaded from script id i.
                            case 23: {
                                i = this.pop();
                                value = this.pop();
                                Actor ac = this.findActor(value);
                                this.push(ac != null && ac.id == value && ac.script.scriptId == i ? 1 : 0);
                                break;
                            }
                            case 20: {
                                this.selected.expired = true;
                                this.push(0);
                                break;
                            }
                            // The selector value picks the field: zero or more writes that slot of
                            // the target script's stack, and negative values set actor properties;
                            // -3 and -19 are read-only and fall through unchanged.
                            case 17: {
                                i = this.pop();
                                value = this.pop();
                                if (this.selected != null || this.globalScope) {
                                    switch (value) {
                                        default: {
                                            if (value < 0) break;
                                            if (this.globalScope) {
                                                this.level.script.stack[value] = i;
                                                break;
                                            }
                                            this.selected.script.stack[value] =
                                                    i;
                                            break;
                                        }
                                        case -1: {
                                            this.selected.posX = i;
                                            break;
                                        }
                                        case -2: {
                                            this.selected.posY = i;
                                            break;
                                        }
                                        case -4: {
                                            this.selected.setDirection(i);
                                            break;
                                        }
                                        case -5: {
                                            this.selected.setCollidable(i == 1);
                                            break;
                                        }
                                        case -6: {
                                            this.selected.layer = i;
                                            break;
                                        }
                                        case -7: {
                                            this.selected.setState(i);
                                            break;
                                        }
                                        case -8: {
                                            this.selected.visible = i == 1;
                                            break;
                                        }
                                        case -9: {
                                            // Scale is stored scaled by 20/16, so 16 becomes 20;
                                            // built-in 18 reverses this.
                                            this.selected.scale = i * 20 / 16;
                                            break;
                                        }
                                        case -10: {
                                            this.selected.reversed = i == 1;
                                            break;
                                        }
                                        // The size is changed while the direction is 0, then the
                                        // previous direction is set again through setDirection.
                                        case -11: {
                                            int oldDirection = this.selected.direction;
                                            this.selected.setDirection(0);
                                            this.selected.radiusY = i;
                                            this.selected.offsetY = -i / 2;
                                            this.selected.setDirection(oldDirection);
                                            break;
                                        }
                                        case -12: {
                                            int oldDirection = this.selected.direction;
                                            this.selected.setDirection(0);
                                            this.selected.radiusX = i;
                                            this.selected.offsetX = -i / 2;
                                            this.selected.setDirection(oldDirection);
                                            break;
                                        }
                                        case -13: {
                                            Actor ac = this.findActor(i);
                                            this.selected.target = ac;
                                            break;
                                        }
                                        case -14: {
                                            this.selected.solid = i == 1;
                                            break;
                                        }
                                        case -15: {
                                            this.selected.collisionEnabled = i == 1;
                                            break;
                                        }
                                        case -16: {
                                            this.selected.immovable = i == 1;
                                            break;
                                        }
                                        // Stored inverted: writing 1 clears the flag and any other
                                        // value sets it.
                                        case -17: {
                                            this.selected.cleared =
                                                    i != 1;
                                            break;
                                        }
                                        case -18: {
                                            this.selected.health = i;
                                            break;
                                        }
                                        case -20: {
                                            this.selected.locked = i == 1;
                                        }
                                    }
                                }
                                this.push(0);
                                break;
                            }
                            // Reads a field with the same selectors as built-in 17; the result
                            // stays -1 when nothing is selected outside global scope or a negative
                            // selector is not listed.
                            case 18: {
                                i = this.pop();
                                value = -1;
                                if (this.selected != null || this.globalScope) {
                                    switch (i) {
                                        default: {
                                            if (i < 0) break;
                                            if (this.globalScope) {
                                                value =
                                                        this.level.script.stack[i];
                                                break;
                                            }
                                            value = this.selected.script.stack[i];
                                            break;
                                        }
                                        case -1: {
                                            value = this.selected.posX;
                                            break;
                                        }
                                        case -2: {
                                            value = this.selected.posY;
                                            break;
                                        }
                                        case -3: {
                                            value = this.selected.dead ? 1 : 0;
                                            break;
                                        }
                                        case -4: {
                                            value = this.selected.direction;
                                            break;
                                        }
                                        case -5: {
                                            value = this.selected.collidable ? 1 : 0;
                                            break;
                                        }
                                        case -6: {
                                            value = this.selected.layer;
                                            break;
                                        }
                                        case -7: {
                                            value = this.selected.state;
                                            break;
                                        }
                                        case -8: {
                                            value = this.selected.visible ? 1 : 0;
                                            break;
                                        }
                                        // Reverses the 20/16 scaling, so a stored scale of 40
                                        // reads back as 640/20 = 32.
                                        case -9: {
                                            value =
                                                    this.selected.scale << 4;
                                            value /= 20;
                                            break;
                                        }
                                        case -10: {
                                            value = this.selected.reversed ? 1 : 0;
                                            break;
                                        }
                                        case -11: {
                                            value = this.selected.radiusY;
                                            break;
                                        }
                                        case -12: {
                                            value = this.selected.radiusX;
                                            break;
                                        }
                                        case -13: {
                                            value = this.selected.target.id;
                                            break;
                                        }
                                        case -14: {
                                            value = this.selected.solid ? 1 : 0;
                                            break;
                                        }
                                        case -15: {
                                            value = this.selected.collisionEnabled ? 1 : 0;
                                            break;
                                        }
                                        case -16: {
                                            value =
                                                    this.selected.immovable ? 1 : 0;
                                            break;
                                        }
                                        case -17: {
                                            value =
                                                    this.selected.cleared ? 0 : 1;
                                            break;
                                        }
                                        case -18: {
                                            value =
                                                    this.selected.health;
                                            break;
                                        }
                                        case -19: {
                                            value =
                                                    this.selected.typeId;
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
                                    this.selected = null;
                                } else {
                                    this.selected = this.findActor(i);
                                    this.globalScope = false;
                                }
                                this.push(0);
                            }
                        }
                    }
                }
                // Opcodes 77 to 123 discard the built-in's result here.
                if (drop == 0) continue;
                this.pop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the second byte of the method's four-byte entry, so method 1 of a script at offset 100
     * reads byte 109.
     */
    private int readArgCount(int scriptOffset, int methodIndex) {
        return Actor.readByteAt(this.code,
                scriptOffset + 4 + (methodIndex << 2) + 1, 0);
    }

    /**
     * Argument counts for calls from other instances are always taken from this instance's start
     * script.
     */
    private int readStartArgCount(int methodIndex) {
        return this.readArgCount(this.startScript, methodIndex);
    }

    private int pop() {
        return this.stack[--this.stackPointer];
    }

    /**
     * Grows the array before writing when the two ends meet, so a push never overwrites a frame
     * value.
     */
    final void push(int value) {
        while (this.stackFree() <= 0) {
            this.expandStack(10);
        }
        this.stack[this.stackPointer++] = value;
    }

    /**
     * Copies the operand part to the same indexes and the frame part to the new top end, shifting
     * stackBase by amount; zero or negative amounts leave the array as it is.
     */
    private void expandStack(int amount) {
        if (amount <= 0) {
            return;
        }
        int[] temp = new int[this.stack.length + amount];
        for (int j = 0; j < this.stackPointer; ++j) {
            temp[j] = this.stack[j];
        }
        for (int j = -1 + this.stack.length; j > this.stackBase; --j) {
            temp[j + amount] = this.stack[j];
        }
        this.stackBase += amount;
        this.stack = null;
        this.stack = temp;
    }

    /**
     * Example: stackBase 12 and stackPointer 3 give 10 free slots; 0 means the next push must grow
     * the array.
     */
    private int stackFree() {
        return this.stackBase - this.stackPointer + 1;
    }

    /**
     * Frame values are read in the reverse of their push order, moving stackBase back toward the
     * top end.
     */
    private int readFrame() {
        return this.stack[++this.stackBase];
    }

    private void pushFrameValue(int value) {
        while (this.stackFree() <= 0) {
            this.expandStack(10);
        }
        this.stack[this.stackBase--] = value;
    }

    /**
     * Any other token is ignored, and a matched token is cleared so it triggers the resume only
     * once.
     */
    public final void notifyAnswer(int token) {
        if (this.waitAnswer == token) {
            this.waitTimer = 1;
            this.waitAnswer = 0;
        }
    }

    /**
     * The player, the selected actor and the owning actor are checked before asking the level; the
     * match or null is also kept in lastFound.
     */
    private final Actor findActor(int id) {
        if (this.level.game.player.id == id) {
            this.lastFound = this.level.game.player;
        } else if (this.selected != null && this.selected.id == id) {
            this.lastFound = this.selected;
        } else if (this.actor != null && this.actor.id == id) {
            this.lastFound = this.actor;
        } else {
            this.lastFound = this.level.findActor(id);
        }
        return this.lastFound;
    }
}
