/*
 * Sets up the display and canvas once on startApp, checks whether the device can vibrate, then
 * starts a thread that loads the scripts and runs and paints one frame every 50 ms until running
 * turns false.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Its thread loads the game, then runs a frame and paints it every 50 ms until a
 * script clears running, and then ends the MIDlet.
 */
public class CGame extends MIDlet implements Runnable {
    public static Display display;
    public static GameState canvas;
    public static boolean running;
    public static boolean soundEnabled = true;
    public static SoundPlayer soundPlayer;
    public static boolean vibrationEnabled = true;
    public static boolean vibrationSupported;

    protected void startApp()
    {
        // A second startApp while the game runs returns here, so no second thread starts.
        if (running)
            return;
        display = Display.getDisplay(this);
        canvas = new GameState();
        display.setCurrent(canvas);
        // vibrate(0) starts no vibration; its result only tells whether the device can vibrate.
        vibrationSupported = display.vibrate(0);
        running = true;
        new Thread(this).start();
    }

    public void run()
    {
        ScriptActor.loadGame("allscripts1");
        while (running) {
            long start = System.currentTimeMillis();
            ScriptActor.runFrame();
            GameState.refresh();
            // A frame that took 30 ms sleeps 20 ms; one that took 60 ms still sleeps 1 ms.
            long rest = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(Math.max(rest, 1));
            } catch (InterruptedException exception) {
            }
        }
        destroyApp(true);
        notifyDestroyed();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        running = false;
        if (soundPlayer != null)
            soundPlayer.stop();
    }
}
