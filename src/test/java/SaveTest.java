import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class SaveTest {
    @Before
    public void start() throws Exception
    {
        Host.fresh();
    }

    @Test
    public void aLoadRestoresWhatWasSaved()
    {
        // Op 30 takes a 16-bit little-endian value. 44, 1 is 300, and the low and high bytes of
        // -1234 give -1234.
        Host.script(30, 5, -1234 & 0xff, -1234 >> 8, 31, 41, 5, 0, // slot 0 = -1234
            30, 5, 44, 1, 31, 41, 5, 1,                           // slot 1 = 300
            31, 54, 5, 1, 31, 38,                                 // save with the name "AB"
            30, 5, 0, 0, 31, 41, 5, 0, 31, 41, 5, 1,              // clear both slots
            31, 57, (int) 'Q', 5, 0,                                  // name "QB"
            31, 39, 31, 40, 6, 0, 31, 40, 7, 1, 2);               // load, g6 and g7 from the slots
        Host.frames(1);
        assertEquals(-1234, ScriptActor.vars[6]);
        assertEquals(300, ScriptActor.vars[7]);
        // The save stores the names too, so the load undoes the later "QB".
        assertEquals("AB", TextTable.getString(3));
    }

    @Test
    public void aSaveThatFailsKeepsTheLastSave()
    {
        // save slot 0 = 5, then ask for 100 names from entry 3 where the table holds 6
        Host.script(30, 5, 5, 0, 31, 41, 5, 0, 31, 54, 5, 1, 31, 38, 31, 54, 5, 100, 2);
        Host.frames(1);
        // A save asking past the table returns false, and the earlier record stays.
        assertFalse(ScriptActor.saveRecords());
        // one name again; clear slot 0, load, g6 from slot 0
        Host.script(31, 54, 5, 1, 30, 5, 0, 0, 31, 41, 5, 0, 31, 39, 31, 40, 6, 0, 2);
        Host.frames(1);
        assertEquals(5, ScriptActor.vars[6]);
    }

    @Test
    public void aLoadWithNoStoreChangesNothingAndTheGameGoesOn() throws Exception
    {
        try {
            // No store may exist yet. Deleting an absent one throws, and that is ignored.
            RecordStore.deleteRecordStore("Elocom");
        } catch (Exception exception) {
        }
        assertFalse(ScriptActor.loadRecords());
        // a load, then a page without tileset, block 2, which draws its title
        Host.script(31, 39, 31, 3, "*", 31, 2, 2);
        Host.frames(2);
        // A failed load leaves the names as they were, and the next page still draws.
        assertEquals("AB", TextTable.getString(3));
        assertEquals(0xffffff, Host.pixel(Host.paint(), 65, 21));
    }
}
