import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameTest {
    @Test
    public void startsInTheHostAndShowsPageOne() throws Exception
    {
        Host.launch();
        assertTrue(Host.gameRunning());
        assertEquals("PAGE ONE", TextTable.getString(1));
        assertEquals("ARROWS MOVE|FIRE QUITS", TextTable.getString(2));
        // With the loop stopped, this runFrame is the only one before the paint.
        Host.halt();
        ScriptActor.runFrame();
        Image screen = Host.paint();
        // the title, centred at x 88 and 46 pixels wide, starts at 65; glyphs are 5 wide
        assertEquals(0xffffff, Host.pixel(screen, 65, 7));
        assertEquals(0xffffff, Host.pixel(screen, 69, 13));
        assertNotEquals(0xffffff, Host.pixel(screen, 70, 7));
        // the screen sprite at 4,4 and the player at the map's cell 5,5
        assertEquals(0xe600e6, Host.pixel(screen, 10, 10));
        // Cell 5,5 of 16-pixel tiles spans 80..95, with the view at 0,0.
        assertEquals(0xffdc00, Host.pixel(screen, 88, 88));
    }

    @Test
    public void fireEndsTheMIDlet() throws Exception
    {
        Host.launch();
        CGame.canvas.keyPressed(-5);
        // The game thread ends the MIDlet on its own, so the test waits up to 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (Host.gameRunning() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertFalse(Host.gameRunning());
        assertFalse(CGame.running);
    }
}
