import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TextTest {
    @Before
    public void start() throws Exception
    {
        Host.fresh();
    }

    @After
    public void backToTextTxt()
    {
        ScriptActor.textSource = null;
    }

    @Test
    public void aNewTextFileLoadsAtThePageChange()
    {
        // name text2.txt and yield; then a page without tileset, block 2, which draws its title
        Host.script(31, 229, "text2.txt", 2, 31, 3, "*", 31, 2, 2);
        // After one frame the old file is still in the table; the new one loads at the page
        // change.
        Host.frames(1);
        assertEquals("PAGE ONE", TextTable.getString(1));
        Host.frames(2);
        assertEquals("PAGE TWO", TextTable.getString(1));
        // "PAGE TWO" (46 wide) centred at 88,20
        assertEquals(0xffffff, Host.pixel(Host.paint(), 65, 21));
    }

    @Test
    public void wrappedLinesFitTheirCellsAndBreakAtSpaces()
    {
        // wrap script text 6 into 7, joined, 4 cells (64 pixels) a line; letters take 6, spaces 3
        Host.script(31, 165, 1, 7, 6, 4, 31, 17, 5, 2);
        Host.frames(1);
        // "THE QUICK" is 8×6 + 3 = 51 pixels; adding " BROWN" would make 84, past the 64 limit.
        assertEquals("THE QUICK|BROWN FOX|JUMPS OVER|THE LAZY|DOG", TextTable.getString(5));
        assertEquals(5, ScriptActor.vars[5]);
    }

    @Test
    public void writingCharactersPadsAndDeletes()
    {
        // 'Z' at index 4 of "AB"; then 0 at index 0
        Host.script(31, 57, (int) 'Z', 5, 4, 2, 31, 57, 0, 5, 0, 2);
        Host.frames(1);
        // Index 4 is past the end of "AB", so indexes 2 and 3 are filled with spaces.
        assertEquals("AB  Z", TextTable.getString(3));
        int end = TextTable.stringOffsets[3] + 5;
        assertEquals('|', TextTable.stringData[end]);
        assertEquals(0, TextTable.stringData[end + 1]);
        // Writing 0 at index 0 removes that character instead of storing a zero.
        Host.frames(1);
        assertEquals("B  Z", TextTable.getString(3));
    }
}
