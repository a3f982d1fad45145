/*
 * Runs hand-built bytecode through ScriptInterpreter to pin down the rules the generated scripts
 * rely on. These cover operand order, sign-magnitude pushes, jumps that always pop, calls with
 * arguments and locals, timed and token waits, animation tokens, platform touches, cross-script
 * calls, and set/get/select on actors, the map and the player. Bytecode writes the script table
 * header and method bodies, install puts the bytes where the interpreter reads them, and run or
 * actor start an interpreter as a map or as an actor. Each test gets a fresh Level, and the phone
 * and player are started once for the class.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The bytecode rules the scripts of tools/GenData.java rest on, run on hand-written bytecode. */
public class ScriptInterpreterTest {
    /**
     * Opcode numbers are positions in GenContent's OPS table (ret is 0, "+" is 1 and so on), and
     * PUSH takes a 2-byte operand.
     */
    static final int RET = 0, ADD = 1, SUB = 2, MUL = 3, DIV = 4, MOD = 5, LT = 6, GT = 7, GE = 8, LE = 9, EQ = 10,
            SET_G = 11, SET_L = 12, GET_G = 13, GET_L = 14, POP = 15, PUSH = 16, JMP = 17, JZ = 18, CALL = 19,
            NOT = 22, OR = 23, AND = 24, NE = 25;
    // built-in i: opcode 30+i keeps its result, 77+i drops it
    static final int ANIM = 32, WAIT = 33, WAIT_TOKEN = 34, SELF = 46, SET = 94, GET = 48, SELECT = 96, CALLM = 99;

    /** script.bin code of script 0: its offset (2); globals, 0, parent (0); {locals, argc, position} per method. */
    static final class Bytecode {
        /**
         * size is the write position; install copies only the first size bytes.
         */
        final byte[] code = new byte[1024];
        int size;

        /**
         * The header is 6 bytes, so method m's position sits at 8 + 4m; method 1's, for example,
         * is at 12. Arguments come as (locals, argc) pairs.
         */
        Bytecode(int globals, int... localsArgc) {
            op(0, 2, globals, 0, 0, 0);
            for (int i = 0; i < localsArgc.length; i += 2) op(localsArgc[i], localsArgc[i + 1], 0, 0);
        }
        /**
         * This points method m at the current end, so the ops that follow are its body.
         */
        Bytecode method(int m) { return put(8 + 4 * m, size); }
        Bytecode op(int... bytes) { for (int b : bytes) code[size++] = (byte) b; return this; }
        /**
         * A negative value is written as magnitude with the top bit set: -300 gives 0x812C, so the
         * bytes are 0x81 and then 0x2C (300 cut to a byte).
         */
        Bytecode push(int v) { return op(PUSH, (v < 0 ? 0x8000 | -v : v) >> 8, Math.abs(v)); }
        /**
         * The target is written as 0 and its index is returned, so land or put can patch it once
         * the destination is known.
         */
        int jump(int op) { op(op, 0, 0); return size - 2; }
        Bytecode land(int at) { return put(at, size); }
        Bytecode put(int at, int v) { code[at] = (byte) (v >> 8); code[at + 1] = (byte) v; return this; }
        /**
         * The property goes first and the value second, then the SET built-in, whose result is
         * dropped.
         */
        Bytecode set(int property, int v) { return push(property).push(v).op(SET); }
        /**
         * GET keeps its result, which SET_G then stores in the given global.
         */
        Bytecode get(int property, int global) { return push(property).op(GET, SET_G, global); }
    }

    Level level;

    @BeforeClass
    public static void startThePhone() throws Exception {
        Phone.start(); // select and CreatureAi need a GameManager with a player
        GameLoop.game.player = new PlayerUnit(GameLoop.game.level);
    }

    @Before
    public void newLevel() { level = new Level(GameLoop.game); }

    /**
     * The interpreter reads its code from resources.scriptData, so installing replaces every
     * script at once.
     */
    static void install(Bytecode b) { GameLoop.resources.scriptData = Arrays.copyOf(b.code, b.size); }

    static String globals(ScriptInterpreter s, int from, int to) {
        return Arrays.toString(Arrays.copyOfRange(s.stack, from, to));
    }

    /** Runs method 0 of script 0, as a map's script. */
    ScriptInterpreter run(Bytecode b) {
        install(b);
        // A null actor makes this interpreter the map's script.
        ScriptInterpreter s = new ScriptInterpreter(null, level, 0);
        s.runScript(0, 0);
        return s;
    }

    Actor actor(int type, int id) {
        Actor a = level.spawnActor(type, id, 0, 0, 0, null, false);
        // The actor gets its own interpreter on script 0, so engine calls such as onHit run the
        // installed methods.
        a.script = new ScriptInterpreter(a, level, 0);
        return a;
    }

    @Test
    public void operandsPushedFirstAreOnTheLeftAndPushIsSignMagnitude() {
        // Each case is {left, right, op, expected}; the left operand is pushed first, so 7 2 SUB
        // gives 5.
        int[][] cases = {{7, 2, ADD, 9}, {7, 2, SUB, 5}, {7, 2, MUL, 14}, {7, 2, DIV, 3}, {7, 2, MOD, 1},
                {2, 7, LT, 1}, {7, 2, LT, 0}, {7, 7, LT, 0}, {7, 2, GT, 1}, {2, 7, GT, 0}, {2, 7, LE, 1},
                {7, 7, LE, 1}, {7, 2, LE, 0}, {7, 2, GE, 1}, {7, 7, GE, 1}, {2, 7, GE, 0}, {7, 7, EQ, 1},
                {7, 2, EQ, 0}, {7, 2, NE, 1}, {7, 7, NE, 0}, {1, 1, AND, 1}, {1, 0, AND, 0}, {0, 1, OR, 1},
                {0, 0, OR, 0}};
        int n = cases.length;
        // There are n + 4 globals: one per case, plus two for raw pushes and two for NOT.
        Bytecode b = new Bytecode(n + 4, 0, 0).method(0);
        for (int i = 0; i < n; i++) b.push(cases[i][0]).push(cases[i][1]).op(cases[i][2], SET_G, i);
        // These are raw PUSH bytes 0x012C and 0x812C, decoded as 300 and -300.
        b.op(PUSH, 1, 0x2C, SET_G, n, PUSH, 0x81, 0x2C, SET_G, n + 1);
        ScriptInterpreter s = run(b.push(0).op(NOT, SET_G, n + 2).push(5).op(NOT, SET_G, n + 3, RET));
        for (int i = 0; i < n; i++) assertEquals(Arrays.toString(cases[i]), cases[i][3], s.stack[i]);
        assertEquals("0x012C, 0x812C, not 0, not 5", "[300, -300, 1, 0]", globals(s, n, n + 4));
    }

    @Test
    public void jmpSkipsJzJumpsOnZeroAndPopsEitherWayALoopCounts() {
        Bytecode b = new Bytecode(8, 0, 0).method(0);
        // The JMP skips g0 = 1, so g0 stays 0.
        int at = b.jump(JMP);
        // JZ on 0 jumps over g1 = 1; JZ on 5 then falls through and sets g2.
        at = b.push(1).op(SET_G, 0).land(at).push(0).jump(JZ);
        at = b.push(1).op(SET_G, 1).land(at).push(5).jump(JZ);
        b.push(1).op(SET_G, 2).land(at);
        b.push(40).push(0).land(b.jump(JZ)).push(2).op(ADD, SET_G, 3); // 40 + 2 if jz took its 0 off
        // The same with a nonzero condition: the 5 is popped and 40 + 2 still lands in g4.
        b.push(40).push(5).land(b.jump(JZ)).push(2).op(ADD, SET_G, 4);
        // g5 = 5; while (g5 > 0) { g6 += g5; g7 += 1; g5 -= 1; }
        int top = b.push(5).op(SET_G, 5).size, exit = b.op(GET_G, 5).push(0).op(GT).jump(JZ);
        b.op(GET_G, 6, GET_G, 5, ADD, SET_G, 6, GET_G, 7).push(1).op(ADD, SET_G, 7, GET_G, 5).push(1).op(SUB, SET_G, 5);
        // The backward JMP is patched to top through put, since land only targets the current end.
        ScriptInterpreter s = run(b.put(b.jump(JMP), top).land(exit).op(RET));
        assertEquals("[0, 0, 1, 42, 42, 0, 15, 5]", globals(s, 0, 8));
    }

    @Test
    public void theEngineCallsAMethodOnArgumentsPushedFirstAndTakesThemOff() {
        // The pairs give method 1 two arguments and one extra local (l2), and method 3 one
        // argument.
        Bytecode b = new Bytecode(2, 0, 0, 1, 2, 0, 0, 0, 1).method(0).op(RET).method(2).op(RET);
        // method 1 (a, b): l2 = a - b; g0 = l2; leaves a 9 behind.  method 3 (hit by l0): g1 = l0
        b.method(1).op(GET_L, 0, GET_L, 1, SUB, SET_L, 2, GET_L, 2, SET_G, 0).push(9).op(RET);
        install(b.method(3).op(GET_L, 0, SET_G, 1, RET));
        Actor actor = actor(2, 300);
        ScriptInterpreter s = actor.script;
        // The last pass computes 109 - 3 = 106. The length bound checks that the two arguments and
        // the 9 left behind are removed after every call.
        for (int i = 0; i < 100; i++) {
            s.push(10 + i);
            s.push(3);
            s.runScript(1, 0);
        }
        assertEquals("109 - 3", 106, s.stack[0]);
        assertTrue("the stack is back after each call", s.stack.length < 50);
        // onHit runs method 3 with the other actor's id, 301, as l0.
        actor.onHit(actor(2, 301));
        assertEquals("Actor.onHit passes the other's id", 301, s.stack[1]);
    }

    @Test
    public void anOwnMethodCallReturnsAValueAndKeepsTheCallersStackAndLocals() {
        // method 0: l0 = 50; g0 = 100 - m1(7); g1 = 100 - m1(7); g2 = l0.  method 1 (x): l1 = 2x; return l1 + 1
        Bytecode b = new Bytecode(3, 1, 0, 1, 1).method(0).push(50).op(SET_L, 0).push(100).push(7)
                .op(CALL, 1, SUB, SET_G, 0).push(100).push(7).op(CALL, 1, SUB, SET_G, 1, GET_L, 0, SET_G, 2, RET);
        ScriptInterpreter s = run(b.method(1).op(GET_L, 0).push(2).op(MUL, SET_L, 1, GET_L, 1).push(1).op(ADD, RET));
        // m1(7) = 2 * 7 + 1 = 15, so g0 = g1 = 85; a hundred runs check that the caller's operands
        // and l0 = 50 survive.
        for (int i = 0; i < 100; i++) s.runScript(0, 0);
        assertEquals("[85, 85, 50]", globals(s, 0, 3));
        assertTrue("the stack is back after each call", s.stack.length < 50);
    }

    @Test
    public void aNestedCallReturnsToItsCallersMethod() {
        // method 0: g0 = 100 - m1(7).  m1(x): l1 = m2(); return x + l1.  m2: return 3
        Bytecode b = new Bytecode(1, 0, 0, 1, 1, 0, 0).method(0).push(100).push(7).op(CALL, 1, SUB, SET_G, 0, RET);
        b.method(1).op(CALL, 2, SET_L, 1, GET_L, 0, GET_L, 1, ADD, RET);
        ScriptInterpreter s = run(b.method(2).push(3).op(RET));
        assertEquals(90, s.stack[0]);
    }

    @Test
    public void aTimedWaitResumesOnlyOnceTicksHaveRunDownItsTime() {
        // the map's clock: while (g0 < 500) { wait 100; g0++ }
        Bytecode b = new Bytecode(1, 0, 0).method(0);
        int top = b.size, exit = b.op(GET_G, 0).push(500).op(LT).jump(JZ);
        b.push(100).op(WAIT, POP, GET_G, 0).push(1).op(ADD, SET_G, 0);
        ScriptInterpreter s = run(b.put(b.jump(JMP), top).land(exit).op(RET));
        // 60 + 39 = 99 ms, which is short of the 100 ms wait.
        s.tick(60);
        s.tick(39);
        assertEquals("after 99 ms", 0, s.stack[0]);
        s.tick(1);
        assertEquals(1, s.stack[0]);
        // Each 100 ms tick completes one wait, so 100 more give 101.
        for (int i = 0; i < 100; i++) s.tick(100);
        assertEquals(101, s.stack[0]);
        assertTrue("resuming keeps the stack", s.stack.length < 50);
    }

    @Test
    public void aTokenWaitResumesOnTheTickAfterCompleteActionOfItsToken() {
        // wait 10; g0 = 1; waitTok 77; g0 = 2 (timed wait first, as the content does: waitTok sets no returnScript)
        ScriptInterpreter s = level.script = run(new Bytecode(1, 0, 0).method(0).push(10).op(WAIT, POP)
                .push(1).op(SET_G, 0).push(77).op(WAIT_TOKEN, POP).push(2).op(SET_G, 0, RET));
        // The 10 ms tick ends the timed wait, g0 becomes 1 and the script suspends on token 77;
        // the 5000 ms tick shows time alone does not wake it.
        s.tick(10);
        s.tick(5000);
        level.completeAction(76);
        s.tick(1);
        assertEquals("neither time nor another token wakes it", 1, s.stack[0]);
        // Completing token 77 only marks it; the script resumes on the next tick.
        level.completeAction(77);
        assertEquals("not before the next tick", 1, s.stack[0]);
        s.tick(1);
        assertEquals(2, s.stack[0]);
    }

    @Test
    public void anAnimationOfSequence0PlayedToItsEndWakesTheScriptWaitingOnItsToken() {
        // select 300; g0 = anim(0, once); wait 10; waitTok g0; g1 = 1
        install(new Bytecode(2, 0, 0).method(0).push(300).op(SELECT).push(0).push(0).op(ANIM, SET_G, 0)
                .push(10).op(WAIT, POP, GET_G, 0, WAIT_TOKEN, POP).push(1).op(SET_G, 1, RET));
        // Id 300 is the actor the script selects before starting animation 0 once.
        Actor actor = actor(2, 300);
        ScriptInterpreter s = level.script = new ScriptInterpreter(null, level, 0);
        s.runScript(0, 0);
        s.tick(10);
        // A 1000 ms update plays the animation to its end, which completes the token held in g0.
        actor.animation.update(1000);
        s.tick(1);
        assertEquals(1, s.stack[1]);
    }

    @Test
    public void aMovingPlatformTouchesWhatLiesOnItsUpperHalfAndNotBelowIt() {
        // method 1 (the other's id): g0 = it
        install(new Bytecode(1, 0, 0, 0, 1).method(0).op(RET).method(1).op(GET_L, 0, SET_G, 0, RET));
        // Tiles are set to 20 px before the platform and actors are placed.
        Actor.tileWidth = Actor.tileHeight = 20;
        Actor platform = level.spawnActor(6, 302, 0, 100, 100, null, false);
        Actor above = actor(4, 300), below = actor(4, 301);
        above.posX = below.posX = 100;
        // Against the platform centred at y 100, y 93 lies in its upper half and y 115 below it.
        above.posY = 93;
        below.posY = 115;
        platform.collisionEnabled = platform.moving = true;
        platform.velocityX = 60;
        // Moving the platform calls method 1 of each actor it touches with the platform's id, 302;
        // the actor below keeps 0.
        platform.update(20);
        assertEquals("302 0", above.script.stack[0] + " " + below.script.stack[0]);
    }

    @Test
    public void aCallOnTheSelectedScriptKeepsTheCallersOperandsAndAnErrorEndsOnlyTheScript() {
        // method 0: 7, select the map, callm 1 (its result dropped), g0 = the 7.  method 1: g1 = 1
        // method 2: select the map, g0 = x of the map: there is no actor to read it from
        install(new Bytecode(2, 0, 0, 0, 0, 0, 0).method(0).push(7).push(32000).op(SELECT).push(1)
                .op(CALLM, SET_G, 0, RET).method(1).push(1).op(SET_G, 1, RET).method(2).push(32000).op(SELECT)
                .get(-1, 0).op(RET));
        ScriptInterpreter s = level.script = new ScriptInterpreter(null, level, 0);
        // Method 0 leaves g0 = 7, so CALLM did not consume the 7 pushed before the selected
        // script's id.
        s.runScript(0, 0);
        assertEquals("[7, 1]", globals(s, 0, 2));
        // Method 2 reads x with no actor selected; the error ends this run, and g0 keeps its 7.
        s.runScript(2, 0);
        assertEquals(7, s.stack[0]);
    }

    @Test
    public void setGetAndSelectReachActorsTheirGlobalsTheMapsGlobalsAndThePlayer() {
        // method 1 (id): select id, set/get x y dir visible state g11; select the map (32000): g10; 0 and self: x
        install(new Bytecode(12, 0, 0, 0, 1).method(0).op(RET).method(1).op(GET_L, 0, SELECT)
                .set(-1, 40).set(-2, 60).set(-4, 3).set(-8, 0).set(-7, 10).set(11, 77).get(-1, 0).get(-2, 1)
                .get(-4, 2).get(-8, 3).get(-7, 4).get(11, 5).push(32000).op(SELECT).set(10, 9).get(10, 6)
                .push(0).op(SELECT).get(-1, 7).op(SELF, SELECT).get(-1, 8).op(RET));
        // A map script is needed so that selecting 32000 reaches the map's globals.
        level.script = new ScriptInterpreter(null, level, 0);
        Actor runner = actor(2, 300), creature = actor(5, 301);
        runner.posX = 45;
        GameLoop.game.player.posX = 123;
        // 301, the creature's id, is method 1's argument.
        runner.script.push(301);
        runner.script.runScript(1, 0);
        // Negative properties are actor fields (-1 x, -2 y, -4 direction, -8 visible, -7 state);
        // non-negative ones are globals of the selected script.
        assertEquals("x y direction visible state", "40 60 3 false 10", creature.posX + " " + creature.posY
                + " " + creature.direction + " " + creature.visible + " " + creature.state);
        // Setting state 10 goes through setState, which locks the creature.
        assertTrue("setState ran: CreatureAi's 10 (dying) locks", creature.locked);
        assertEquals("its g11, the map's g10", "77 9", creature.script.stack[11] + " " + level.script.stack[10]);
        // g0 to g5 read back what was set, g6 is the map's g10, g7 comes from select 0 (the
        // player) and g8 from SELF; g9 to g11 stay 0.
        assertEquals("read back, the player's x, own x; own g10 g11 untouched",
                "[40, 60, 3, 0, 10, 77, 9, 123, 45, 0, 0, 0]", globals(runner.script, 0, 12));
    }
}
