import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class DrawTest {
    private static final int WHITE = 0xffffff;

    @Before
    public void start() throws Exception
    {
        Host.fresh();
    }

    @Test
    public void aWorldSpriteSitsInTheViewAndAScreenSpriteDoesNot()
    {
        // the view starts at 8,16 on screen and is 120 x 150; the world is seen from 0,0
        ScriptBase.marginLeft = 8;
        ScriptBase.marginTop = 16;
        ScriptBase.viewWidth = 120;
        ScriptBase.viewHeight = 150;
        ScriptBase.cameraSet = true;
        // spawn S(14); actor 0 draws the player frame at world 116,40 (frame 0 is 16 x 16, centred)
        // S: screen mode, 20 from the right at 156,4, frame 1 (12 x 12)
        Host.script(31, 1, 14, 0, 31, 89, 0xd0, 1, 0xa0, 0, 3, 0, 2, 0,
            31, 19, 1, 31, 104, -20, 4, 2, 3, 1, 2);
        Host.frames(1);
        Image screen = Host.paint();
        // The 16 x 16 frame centred on world 116,40 covers 108..123 by 32..47. Shifted by the
        // margins 8,16, it is cut at view x 119.
        assertEquals(0xffdc00, Host.pixel(screen, 8 + 108, 16 + 32));
        assertEquals(0xffdc00, Host.pixel(screen, 8 + 119, 16 + 47));
        assertNotEquals(0xffdc00, Host.pixel(screen, 8 + 120, 16 + 40));
        // A screen sprite ignores view and margins. 20 from the right of a 176-pixel screen is
        // 156, and at 12 pixels wide it ends at 167.
        assertEquals(0xe600e6, Host.pixel(screen, 156, 4));
        assertEquals(0xe600e6, Host.pixel(screen, 167, 15));
    }

    @Test
    public void textIsAlignedAndTakesALinePerBar()
    {
        // screen mode; "AB" (13 wide) at 88 left, centred and right on rows 40, 60, 80;
        // "ARROWS MOVE|FIRE QUITS|" at 10,100
        Host.script(31, 19, 1, 31, 65, 0, 0,
            31, 104, 88, 40, 0, 31, 20, 5, 0, 0,
            31, 104, 88, 60, 0, 31, 20, 5, 1, 0,
            31, 104, 88, 80, 0, 31, 20, 5, 2, 0,
            31, 104, 10, 100, 0, 31, 20, 4, 0, 0, 2);
        Host.frames(1);
        Image screen = Host.paint();
        // "AB" is 13 wide, so left, centred and right alignment at 88 start it at 88, 82 and 75.
        int[] starts = { 88, 82, 75 };
        for (int row = 0; row < 3; row++) {
            int x = starts[row];
            int y = 40 + row * 20 + 1;
            // Each glyph is 5 pixels wide, with a blank column before the next glyph 6 pixels on.
            assertNotEquals(WHITE, Host.pixel(screen, x - 1, y));
            assertEquals(WHITE, Host.pixel(screen, x, y));
            assertEquals(WHITE, Host.pixel(screen, x + 4, y + 6));
            assertNotEquals(WHITE, Host.pixel(screen, x + 5, y));
            assertEquals(WHITE, Host.pixel(screen, x + 6, y));
        }
        // Two bars give two lines of 10 pixels, so the second line starts at row 110.
        assertEquals(20, TextTable.stringHeights[2]);
        assertEquals(WHITE, Host.pixel(screen, 10, 101));
        assertNotEquals(WHITE, Host.pixel(screen, 10, 109));
        assertEquals(WHITE, Host.pixel(screen, 10, 111));
    }

    @Test
    public void numbersArePaddedWithZerosOrSpaces()
    {
        // 7 in 3 cells at 20,100 with zeros, at 20,120 with spaces
        Host.script(31, 19, 1, 31, 65, 0, 0,
            31, 104, 20, 100, 0, 31, 22, 7, 3, 1, 0, 0,
            31, 104, 20, 120, 0, 31, 22, 7, 3, 0, 0, 0, 2);
        Host.frames(1);
        Image screen = Host.paint();
        for (int cell = 0; cell < 3; cell++) {
            assertEquals(WHITE, Host.pixel(screen, 20 + cell * 6, 101));
            // Zeros light the first column of every cell. With spaces, only the last cell, the 7,
            // is lit there.
            assertEquals(cell == 2, Host.pixel(screen, 20 + cell * 6, 121) == WHITE);
        }
    }

    @Test
    public void rectanglesTakeTheFillColour()
    {
        // colour 200,100,50; a box of type 2, which takes no colour, at 70,100, then a filled
        // 22 x 13 box at 10,100 and an outlined one at 40,100
        Host.script(31, 19, 1, 31, 65, 0, 0, 31, 28, 200, 100, 50,
            31, 104, 70, 100, 0, 31, 29, 2, 0, 64, 0, 32, 0, 0, 0, 0, 0,
            31, 104, 10, 100, 0, 31, 29, 0, 0, 64, 0, 32, 0, 0, 0, 0, 0,
            31, 104, 40, 100, 0, 31, 29, 1, 0, 64, 0, 32, 0, 0, 0, 0, 0, 2);
        Host.frames(1);
        Image screen = Host.paint();
        // 200, 100, 50 is 0xc86432. The filled box is coloured inside; the outlined one only on
        // its edge.
        assertEquals(0xc86432, Host.pixel(screen, 15, 105));
        assertEquals(0xc86432, Host.pixel(screen, 40, 100));
        assertNotEquals(0xc86432, Host.pixel(screen, 45, 105));
    }

    @Test
    public void aRegionOutOfViewLeavesTheActorWhereItWas()
    {
        // stand at 400,112 and draw a 16 x 16 region ending there, out of the view at 0,0; then
        // centre the view on 400,112 and draw the player frame there
        Host.script(31, 65, 0, 0, 31, 89, 0x40, 6, 0xc0, 1,
            31, 29, 0, 0, 64, 0, 64, 0, 2, 0, 2, 0, 31, 65, 25, 7, 3, 0, 2);
        Host.frames(1);
        Image screen = Host.paint();
        // Centring the view on 400,112 puts its origin at 312,2, so the 16 x 16 frame centred
        // there starts on screen at 80,102.
        assertEquals(0xffdc00, Host.pixel(screen, 80, 102));
        assertNotEquals(0xffdc00, Host.pixel(screen, 70, 90));
    }
}
