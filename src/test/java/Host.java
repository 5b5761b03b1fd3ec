import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts CGame in MicroEmulator's headless host inside this JVM, so the game's
 * statics are the test's, and runs script bytes as actor 0 through ScriptActor.runFrame.
 */
public class Host {
    /**
     * The host starts once per JVM. Later tests reuse it and only reload the game.
     */
    private static boolean launched;

    /** Starts the game as the host does and waits until page 1 has drawn. */
    static void launch() throws Exception
    {
        // Any running loop is stopped first, so two game threads never share the statics.
        halt();
        ScriptActor.textSource = null;
        GameState.frameCount = 0;
        Headless.main(new String[] { "--usesystemclassloader", "--quiet", "CGame" });
        launched = true;
        long end = System.currentTimeMillis() + 10000;
        // Waits past the first few frames, so page 1 is loaded and painted; ten seconds at most.
        while (!(ScriptBase.ready && ScriptBase.hasDrawn && GameState.frameCount > 3))
            pause(end);
    }

    static boolean gameRunning()
    {
        // After notifyDestroyed the host's current MIDlet is no longer a CGame.
        return MIDletBridge.getCurrentMIDlet() instanceof CGame;
    }

    static void halt() throws Exception
    {
        CGame.running = false;
        long end = System.currentTimeMillis() + 10000;
        while (gameRunning())
            pause(end);
    }

    /** The game loaded from the start with its loop stopped, so the test runs the frames. */
    static void fresh() throws Exception
    {
        if (!launched)
            launch();
        halt();
        ScriptActor.textSource = null;
        // Settings and key state a test may have changed are reset before the game reloads.
        CGame.soundEnabled = true;
        CGame.vibrationEnabled = true;
        Arrays.fill(ScriptActor.vars, 0);
        Arrays.fill(GameState.switches, (byte) 0);
        Arrays.fill(GameState.triggers, (byte) 0);
        Arrays.fill(GameState.timers, 0);
        ScriptActor.loadGame("allscripts1");
    }

    /** Runs these bytes from pc 0 as actor 0, in the page that is loaded, as enterPage starts it. */
    static void script(Object... parts)
    {
        // Scripts hold at most 512 bytes. A string is stored with a 0 after it. A number keeps
        // only its low byte, so -20 is stored as 0xec.
        byte[] data = new byte[512];
        int at = 0;
        for (Object part : parts) {
            if (part instanceof String) {
                for (char c : ((String) part).toCharArray())
                    data[at++] = (byte) c;
                data[at++] = 0;
            } else {
                data[at++] = (byte) (int) (Integer) part;
            }
        }
        ScriptActor.scriptData = data;
        ScriptActor.resetState();
        ScriptActor.actors[0].layer = -1;
    }

    static void frames(int count)
    {
        for (int i = 0; i < count; i++)
            ScriptActor.runFrame();
    }

    static Image paint()
    {
        // An offscreen image of the screen's size lets the test read painted pixels.
        Image image = Image.createImage(ScriptBase.screenWidth, ScriptBase.screenHeight);
        CGame.canvas.paint(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off so pixels compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    private static void pause(long end) throws Exception
    {
        // A wait that runs past its end fails the test.
        if (System.currentTimeMillis() > end)
            throw new AssertionError("the game did not get there in time");
        Thread.sleep(20);
    }
}
