import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas. Keys are kept per game action for the scripts: switches[a] is 1 while held,
 * triggers[a] is set by a press and timers[a] holds the frame of the last release.
 */
public class GameState extends Canvas {
    public static byte screenState;
    public static int frameCount;
    /**
     * Indexed by getGameAction. MIDP game actions are below 16, and a key with no action lands in
     * slot 0.
     */
    public static byte[] switches = new byte[16];
    public static byte[] triggers = new byte[16];
    public static int[] timers = new int[16];
    public static int lastKey;
    public static int menuChoice;

    public GameState()
    {
        setFullScreenMode(true);
        ScriptBase.screenWidth = getWidth();
        ScriptBase.screenHeight = getHeight();
    }

    public static void setScreen(byte state)
    {
        screenState = state;
    }

    public static void refresh()
    {
        CGame.canvas.repaint();
        // serviceRepaints waits for paint to finish, so the next frame never changes state during
        // a paint.
        CGame.canvas.serviceRepaints();
    }

    /**
     * While a new page has drawn nothing yet, a progress bar; otherwise the map through the view
     * and the sprites of the last frame.
     */
    protected void paint(Graphics g)
    {
        // The whole screen is cleared first, so the margins around the view stay black.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (!ScriptBase.ready)
            return;
        if (screenState == 2 && !ScriptBase.hasDrawn) {
            g.setColor(0xffffff);
            g.drawRect(10, getHeight() / 2 - 4, getWidth() - 21, 8);
            // Example: on a 176-pixel screen at progress 50 the bar fills (176 - 24) * 50 / 100 =
            // 76 of 152 pixels.
            g.fillRect(12, getHeight() / 2 - 2, (getWidth() - 24) * ScriptBase.progress / 100, 5);
            return;
        }
        if (MapRenderer.backBuffer != null) {
            g.setClip(ScriptBase.marginLeft, ScriptBase.marginTop, ScriptBase.viewWidth, ScriptBase.viewHeight);
            // The map is shifted so its pixel viewX, viewY lands on the view's top left corner.
            // The clip keeps it out of the margins.
            g.drawImage(MapRenderer.backBuffer, ScriptBase.marginLeft - ScriptBase.viewX, ScriptBase.marginTop - ScriptBase.viewY, Graphics.TOP | Graphics.LEFT);
        }
        ScriptActor.drawLayers(g);
    }

    protected void keyPressed(int keyCode)
    {
        lastKey = keyCode;
        // Only keys -6 and -7 change menuChoice; other keys leave the last choice.
        if (keyCode == -6)
            menuChoice = 1;
        else if (keyCode == -7)
            menuChoice = 2;
        int action = getGameAction(keyCode);
        switches[action] = 1;
        // A trigger stays set after release until something clears it, while the switch follows
        // the key.
        triggers[action] = 1;
    }

    protected void keyReleased(int keyCode)
    {
        int action = getGameAction(keyCode);
        switches[action] = 0;
        timers[action] = frameCount;
    }
}
