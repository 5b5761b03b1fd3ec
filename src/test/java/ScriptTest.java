import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ScriptTest {
    @Before
    public void start() throws Exception
    {
        Host.fresh();
    }

    @Test
    public void aSkippedInstructionSkipsExactlyItsOperands()
    {
        // Each row is an op with its full operands. A skip that reads too few or too many bytes
        // lands off the g5 = 7 that follows, and the check fails.
        int[][] ops = { {0}, {2}, {3, 1}, {4, 70}, {5, 1, 0, 1, 0}, {6, 9, 9}, {10, 0, 0}, {13}, {14},
            {15, 1, 0, 0}, {16, 1, 0, 0}, {17, 1, 0, 0}, {20, 0, 0}, {21}, {22, 1}, {23, 70}, {24, 5, 1},
            {25, 5, 1}, {26, 5, 1}, {27, 5, 1}, {28, 5, 1}, {29, 5, 1}, {30, 5, 1, 0},
            {31, 5}, {31, 29, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {31, 3, 120, 0} };
        for (int[] op : ops) {
            // cmp = 0, then the op under condition 128 (cmp != 0), then g5 = 7
            Object[] bytes = new Object[op.length + 6];
            bytes[0] = 22;
            bytes[1] = 0;
            // The high bit is condition 128; the op's own bytes follow it.
            bytes[2] = 0x80 | op[0];
            for (int i = 1; i < op.length; i++)
                bytes[2 + i] = op[i];
            bytes[op.length + 2] = 24;
            bytes[op.length + 3] = 5;
            bytes[op.length + 4] = 7;
            bytes[op.length + 5] = 2;
            Host.script(bytes);
            ScriptActor.vars[5] = 0;
            Host.frames(1);
            assertEquals("op " + op[0], 7, ScriptActor.vars[5]);
        }
        // condition 64 carries its own operand: cmp 1 against 2 skips, against 1 runs; 192 runs on 0
        Host.script(22, 1, 0x40 | 24, 2, 0, 5, 9, 0x40 | 24, 1, 0, 6, 9, 22, 0, 0xc0 | 24, 7, 9, 2);
        Host.frames(1);
        assertEquals(7, ScriptActor.vars[5]);
        assertEquals(9, ScriptActor.vars[6]);
        assertEquals(9, ScriptActor.vars[7]);
    }

    @Test
    public void nestedCallsReturnThroughTheStack()
    {
        // 0: stack at 200; 4: call A(11); 7: g5 = 1; 10: yield; A: call B(18), g6 += 10, return;
        // B: g6 = 1, return
        Object[] program = { 31, 101, 200, 0, 20, 11, 0, 24, 5, 1, 2, 20, 18, 0, 25, 6, 10, 21, 24, 6, 1, 21 };
        Host.script(program);
        Host.frames(1);
        assertEquals(11, ScriptActor.vars[6]);
        assertEquals(1, ScriptActor.vars[5]);
        // with one return address, B's return takes it and A's return ends the actor
        program[0] = 2;
        ScriptActor.vars[5] = 0;
        Host.script(program);
        ScriptActor.scriptData[0] = 22;
        Host.frames(1);
        assertEquals(0, ScriptActor.vars[5]);
        // An actor that ends leaves its slot empty.
        assertNull(ScriptActor.actors[0]);
    }

    @Test
    public void spawnTakesTheHighestFreeSlotAnd128ReachesItsLocals()
    {
        // spawn X(20) twice, yield; spawn Y(21); its local 0 = 42; X ends at once; Y copies its
        // local 0 to g5
        Host.script(31, 1, 20, 0, 31, 1, 20, 0, 2, 31, 1, 21, 0, 24, 128, 42, 2, 10, 16, 0, 0,
            0x20 | 24, 5, 60, 2, 10, 24, 0);
        Host.frames(1);
        assertNull(ScriptActor.actors[1]);
        assertNull(ScriptActor.actors[2]);
        Host.frames(1);
        assertNull(ScriptActor.actors[1]);
        assertNotNull(ScriptActor.actors[2]);
        assertEquals(42, ScriptActor.vars[5]);
    }

    @Test
    public void theDepthSortOrdersByDelayPlusWorldY()
    {
        // spawn Z(14) with delay 2 s, then with delay 1 s; Z only yields
        Host.script(31, 6, 2, 14, 0, 31, 6, 1, 14, 0, 2, 10, 10, 0, 2, 10, 14, 0);
        Host.frames(1);
        assertEquals(0, ScriptActor.activeList[0]);
        assertEquals(2, ScriptActor.activeList[1]);
        assertEquals(1, ScriptActor.activeList[2]);
    }

    @Test
    public void anActorOutsideTheViewDoesNotRun()
    {
        // W(14) is placed 480 pixels right and counts g5; V(31) is placed in the view and counts g6
        Host.script(31, 1, 14, 0, 31, 1, 31, 0, 2, 10, 8, 0, 0, 0,
            31, 89, 0x80, 7, 0x80, 0, 3, 0, 4, 5, 2, 10, 22, 0, 0, 0, 0,
            31, 89, 0x80, 0, 0x80, 0, 3, 0, 4, 6, 2, 10, 39, 0);
        Host.frames(3);
        // W counts once in three frames while outside the view, and V counts every frame.
        assertEquals(1, ScriptActor.vars[5]);
        assertEquals(3, ScriptActor.vars[6]);
    }

    @Test
    public void quitAndAFailingScriptStopTheGame()
    {
        CGame.running = true;
        Host.script(31, 5, 24, 5, 1);
        Host.frames(1);
        // Quit takes effect at once, so the g5 = 1 after it never runs.
        assertFalse(CGame.running);
        assertEquals(0, ScriptActor.vars[5]);
        CGame.running = true;
        // a random number below 0 divides by zero
        Host.script(31, 23, 5, 0);
        Host.frames(1);
        // A script that throws clears running too.
        assertFalse(CGame.running);
    }
}
