import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The engine's shared state: screen, view and margins, the tile map, the camera, the fill colour
 * and the loading flags. Positions in the camera fields are 25.7 fixed point; the rest are pixels.
 */
public class ScriptBase {
    public static int screenWidth;
    public static int screenHeight;
    public static int viewWidth;
    public static int viewHeight;
    public static int halfViewWidth;
    public static int halfViewHeight;
    public static int halfViewFixedX;
    public static int halfViewFixedY;
    public static int viewX;
    public static int viewY;
    public static short marginLeft;
    public static short marginTop;
    public static short marginRight;
    public static short marginBottom;
    public static short marginCellsLeft;
    public static short marginCellsTop;
    public static short marginCellsRight;
    public static short marginCellsBottom;
    public static boolean marginsChanged;
    public static int tileWidth;
    public static int tileHeight;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] mapData;
    public static int mapColumns;
    public static int mapTileCount;
    public static int tilesetColumns;
    public static Image tileImage;
    public static Image bgImage;
    public static boolean noTileset;
    public static int scrollLimitX;
    public static int scrollLimitY;
    public static int cameraMode;
    public static int cameraX;
    public static int cameraY;
    public static int targetX;
    public static int targetY;
    public static int cameraSpeedX;
    public static int cameraSpeedY;
    public static int scrollStep;
    public static boolean cameraSet;
    public static boolean forceRedraw;
    public static boolean hasDrawn;
    public static short fillRed;
    public static short fillGreen;
    public static short fillBlue;
    public static boolean loading;
    public static boolean ready;
    public static boolean showProgress;
    public static byte progress;

    /**
     * Reads "/<name>.map": tile width and height (one byte each), map width and height (16-bit
     * little-endian), then one unsigned tile number per cell, row by row. The map kept starts at
     * cell firstColumn, firstRow. A missing map returns false and leaves the old one.
     */
    public static boolean loadTileset(String name, int firstColumn, int firstRow)
    {
        // The name is looked up from the root of the resources.
        InputStream is = ScriptBase.class.getResourceAsStream("/" + name + ".map");
        if (is == null)
            return false;
        try {
            tileWidth = is.read();
            tileHeight = is.read();
            // Low byte first: bytes 40, 0 read as 40.
            int fullWidth = is.read() + (is.read() << 8);
            int fullHeight = is.read() + (is.read() << 8);
            // Cells before firstColumn and firstRow are still read and dropped, so the stream
            // stays in step. A start past the map's end makes a negative array size, which returns
            // false after the tile and map sizes have already changed.
            mapWidth = fullWidth - firstColumn;
            mapHeight = fullHeight - firstRow;
            mapData = new byte[mapWidth * mapHeight];
            for (int row = 0; row < fullHeight; row++)
                for (int column = 0; column < fullWidth; column++) {
                    int tile = is.read();
                    if (row >= firstRow && column >= firstColumn)
                        mapData[(row - firstRow) * mapWidth + column - firstColumn] = (byte) tile;
                }
            is.close();
        } catch (Exception exception) {
            return false;
        }
        return true;
    }

    /**
     * The view origin may scroll from 0 to scrollLimitX/Y pixels, so the view stays on the map. A
     * map smaller than the view does not scroll.
     */
    public static void setupMap()
    {
        // Example: a 40-tile map of 16 pixels in a 176-pixel view may scroll 640 - 176 = 464
        // pixels.
        scrollLimitX = Math.max(0, mapWidth * tileWidth - viewWidth);
        scrollLimitY = Math.max(0, mapHeight * tileHeight - viewHeight);
    }

    /**
     * The target is the view centre, kept where the view stays inside the map. Camera mode 1 leaves
     * the camera to the caller; other modes move it toward the target, gaining scrollStep pixels
     * of speed each frame and never passing the target. A scrollStep of 0 moves it there at once.
     */
    public static void updateCamera()
    {
        // In fixed point one pixel is 128. With a half view of 88 pixels and a limit of 464,
        // targetX stays between 11264 and 70656.
        targetX = Math.min(Math.max(targetX, halfViewFixedX), halfViewFixedX + (scrollLimitX << 7));
        targetY = Math.min(Math.max(targetY, halfViewFixedY), halfViewFixedY + (scrollLimitY << 7));
        if (cameraMode != 1) {
            cameraSpeedX = approach(targetX - cameraX, cameraSpeedX);
            cameraSpeedY = approach(targetY - cameraY, cameraSpeedY);
            cameraX += cameraSpeedX;
            cameraY += cameraSpeedY;
        }
        // The subtraction runs before the shift. The shift turns fixed point into pixels and
        // rounds toward minus infinity.
        viewX = cameraX - halfViewFixedX >> 7;
        viewY = cameraY - halfViewFixedY >> 7;
    }

    private static int approach(int distance, int speed)
    {
        // Speed grows by scrollStep pixels each frame. With a step of 2 the camera moves 2, 4, 6
        // pixels in turn until the cap.
        speed = Math.abs(speed) + (scrollStep << 7);
        if (scrollStep <= 0 || speed > Math.abs(distance))
            speed = Math.abs(distance);
        // Only the distance sets the direction. A target that moves behind the camera keeps the
        // speed's size, not its sign.
        return distance < 0 ? -speed : speed;
    }
}
