import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class MapTest {
    @Before
    public void start() throws Exception
    {
        Host.fresh();
    }

    @Test
    public void aCameraJumpCentresTheTileAndStaysOnTheMap()
    {
        // The view is 176 x 220, half 88 x 110. Cells 0,0 and 39,29 clamp the view to the map's
        // corners: 0,0 and 640 - 176, 480 - 220.
        Host.script(31, 65, 20, 15, 2, 31, 65, 0, 0, 2, 31, 65, 39, 29, 2);
        Host.frames(1);
        assertEquals(20 * 16 - 88, ScriptBase.viewX);
        assertEquals(15 * 16 - 110, ScriptBase.viewY);
        Host.frames(1);
        assertEquals(0, ScriptBase.viewX);
        assertEquals(0, ScriptBase.viewY);
        Host.frames(1);
        assertEquals(40 * 16 - 176, ScriptBase.viewX);
        assertEquals(30 * 16 - 220, ScriptBase.viewY);
    }

    @Test
    public void outsideMode1TheCameraScrollsInSteps()
    {
        // camera mode 0, step 2; jump to 0,0; stand at 320,240 and follow in a loop
        Host.script(31, 13, 0, 31, 53, 2, 31, 65, 0, 0, 31, 89, 0, 5, 0xc0, 3, 2, 31, 82, 2, 10, 16, 0);
        Host.frames(2);
        // After two frames the camera is on its way, short of the target.
        assertTrue(ScriptBase.viewX > 0 && ScriptBase.viewX < 320 - 88);
        Host.frames(50);
        // Fifty frames reach it: 320 - 88 and 240 - 110.
        assertEquals(320 - 88, ScriptBase.viewX);
        assertEquals(240 - 110, ScriptBase.viewY);
    }

    @Test
    public void theMapsSizeAndTilesShow()
    {
        Host.script(31, 93, 5, 6, 31, 65, 0, 0, 31, 31, 0, 2);
        Host.frames(1);
        // The map is 40 x 30 cells.
        assertEquals(40, ScriptActor.vars[5]);
        assertEquals(30, ScriptActor.vars[6]);
        Image screen = Host.paint();
        // border cells hold 0, from the background; cells 1,1 and 4,1 hold 2 and 3, the tileset's
        // first two tiles
        assertEquals(0x808080, Host.pixel(screen, 8, 8));
        assertEquals(0x2e8b57, Host.pixel(screen, 24, 24));
        assertEquals(0x22643c, Host.pixel(screen, 72, 24));
    }

    @Test
    public void marginsMoveTheViewOnScreen()
    {
        // a page without a tileset, then margins of 1 tile left and half a tile top for page 1
        Host.script(31, 3, "*", 31, 2, 2);
        Host.frames(1);
        // This script runs after page 2, so the margins set here apply when page 1 loads.
        Host.script(31, 181, 64, 32, 0, 0, 31, 4, "tiles", 31, 3, "back", 31, 2, 1);
        Host.frames(3);
        assertEquals(16, ScriptBase.marginLeft);
        assertEquals(176 - 16, ScriptBase.viewWidth);
        Image screen = Host.paint();
        // x 8 lies in the 16-pixel left margin and y 4 in the 8-pixel top margin, and both are
        // black.
        assertEquals(0, Host.pixel(screen, 8, 100));
        assertEquals(0x808080, Host.pixel(screen, 20, 100));
        assertEquals(0, Host.pixel(screen, 20, 4));
        assertEquals(0x808080, Host.pixel(screen, 20, 9));
    }

    @Test
    public void aMissingBackgroundLeavesItsTileNumbersToTheTileset()
    {
        // page 2, then page 1 with a background that is not there
        CGame.running = true;
        Host.script(31, 3, "*", 31, 2, 2);
        Host.frames(1);
        Host.script(31, 4, "tiles", 31, 3, "none", 31, 2, 1);
        Host.frames(3);
        assertTrue(CGame.running);
        // the border's tile 0 is now the tileset's first tile
        assertEquals(0x2e8b57, Host.pixel(Host.paint(), 8, 100));
    }
}
