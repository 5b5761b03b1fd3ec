/*
 * Checks how key events on the canvas reach the scripts: op 16 calls once per press, op 15 calls
 * each frame a key is held, op 17 calls once after a release, and two ops read the last key code
 * and the menu choice.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class KeyTest {
    @Before
    public void start() throws Exception
    {
        Host.fresh();
    }

    /** Runs op, key, INC(8) in a loop; INC counts g5. */
    private static void keyScript(int op, int key)
    {
        // Runs op with its key and call address 8, yields (2), and jumps back to 0 (10, 0, 0); at
        // 8, INC g5 (4, 5) and return (21).
        Host.script(op, key, 8, 0, 2, 10, 0, 0, 4, 5, 21);
    }

    @Test
    public void aPressRunsOp16sCallOnce()
    {
        keyScript(16, 8);
        Host.frames(1);
        CGame.canvas.keyPressed(-5);
        // A count of 1 after three frames shows one press makes only one call.
        Host.frames(3);
        assertEquals(1, ScriptActor.vars[5]);
    }

    @Test
    public void op15SeesAHeldKeyOnly()
    {
        keyScript(15, 5);
        CGame.canvas.keyPressed(-4);
        Host.frames(2);
        CGame.canvas.keyReleased(-4);
        Host.frames(2);
        // Two frames held give 2, and the frames after the release add nothing.
        assertEquals(2, ScriptActor.vars[5]);
    }

    @Test
    public void op17CallsOnceAfterARelease()
    {
        keyScript(17, 2);
        CGame.canvas.keyPressed(-3);
        Host.frames(2);
        assertEquals(0, ScriptActor.vars[5]);
        CGame.canvas.keyReleased(-3);
        Host.frames(2);
        assertEquals(1, ScriptActor.vars[5]);
    }

    @Test
    public void theLastKeyAndTheMenuChoiceReachTheScript()
    {
        // g5 = last key; cmp = menu choice; g6 = cmp
        Host.script(31, 91, 5, 31, 192, 31, 17, 6, 2, 10, 0, 0);
        CGame.canvas.keyPressed(49);
        // Both presses happen before the frame runs, so the last key is -7, which sets menu choice
        // 2.
        CGame.canvas.keyPressed(-7);
        Host.frames(1);
        assertEquals(-7, ScriptActor.vars[5]);
        assertEquals(2, ScriptActor.vars[6]);
        CGame.canvas.keyPressed(-6);
        Host.frames(1);
        assertEquals(1, ScriptActor.vars[6]);
        CGame.canvas.keyPressed(49);
        Host.frames(1);
        assertEquals(49, ScriptActor.vars[5]);
    }
}
