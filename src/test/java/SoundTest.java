import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class SoundTest {
    @Before
    public void start() throws Exception
    {
        Host.fresh();
    }

    @Test
    public void soundPlaysUntilTurnedOff() throws Exception
    {
        // play 0; sound off; play 0. The host's player always reports state 0, so a start shows as
        // media time: the null device takes the whole second of silence at once.
        Host.script(31, 0, 0, 2, 31, 45, 0, 2, 31, 0, 0, 2);
        Host.frames(1);
        Player player = CGame.soundPlayer.player;
        long end = System.currentTimeMillis() + 2000;
        while (player.getMediaTime() <= 0 && System.currentTimeMillis() < end)
            Thread.sleep(5);
        // Media time is in microseconds, so 1000000 is the one second of silence.
        assertEquals(1000000, player.getMediaTime());
        Host.frames(1);
        assertFalse(CGame.soundEnabled);
        // Turning sound off stops and drops the player.
        assertNull(CGame.soundPlayer.player);
        Host.frames(1);
        // A play while sound is off opens no player.
        assertNull(CGame.soundPlayer.player);
    }

    @Test
    public void op48AnswersWhatTheDisplaySays()
    {
        Host.script(31, 48, 31, 17, 5, 2);
        Host.frames(1);
        // Op 48 gives the same answer as the zero-length vibration probe.
        assertEquals(CGame.display.vibrate(0) ? 1 : 0, ScriptActor.vars[5]);
    }
}
