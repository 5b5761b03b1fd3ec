import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The whole tile map drawn once into a back buffer, which the canvas shows through the view.
 * Tile numbers below mapTileCount are cut from the background image, the rest from the tileset.
 */
public class MapRenderer extends ScriptBase {
    public static Image backBuffer;
    public static Graphics backGraphics;

    public static void init()
    {
        // One image holds the whole map: 40 x 30 tiles of 16 pixels make 640 x 480.
        backBuffer = Image.createImage(mapWidth * tileWidth, mapHeight * tileHeight);
        backGraphics = backBuffer.getGraphics();
        redraw();
    }

    public static void redraw()
    {
        // Clearing the flag here marks the pending redraw as done.
        forceRedraw = false;
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        for (int i = 0; i < mapWidth * mapHeight; i++) {
            // The mask reads the signed byte as a tile number from 0 to 255.
            int tile = mapData[i] & 0xff;
            Image source = bgImage;
            int columns = mapColumns;
            if (tile >= mapTileCount) {
                source = tileImage;
                columns = tilesetColumns;
                // Example: with mapTileCount 2, tile 3 is tileset tile 1.
                tile -= mapTileCount;
            }
            // A tile past the end of its image, as when the background image is missing, is left
            // black.
            if (source == null || columns <= 0 || tile / columns >= source.getHeight() / tileHeight)
                continue;
            // Tile t sits at column t % columns and row t / columns of its image. With 4 columns,
            // tile 6 is at column 2, row 1.
            backGraphics.drawRegion(source, (tile % columns) * tileWidth, (tile / columns) * tileHeight, tileWidth, tileHeight, Sprite.TRANS_NONE, (i % mapWidth) * tileWidth, (i / mapWidth) * tileHeight, Graphics.TOP | Graphics.LEFT);
        }
    }
}
