/*
 * Interprets the game's bytecode scripts, with each ScriptActor acting as one script thread that
 * has its own program counter, position, bounding box and local variables. All actors share one
 * script byte array, a global variable array and the static decoding state. loadGame sets up the
 * first actor and the draw buffers. Each runFrame then steps every listed actor that is not
 * culled, until its script yields or ends, depth-sorts the active list and swaps the draw buffers.
 * Scripts queue images, text and rectangles into layers[otherLayer], and drawLayers later renders
 * them. enterPage swaps in another script slot and reloads only the resources whose hashes differ
 * from lastIds, while saveRecords and loadRecords move saveBuf and a range of text entries to and
 * from a record store.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Instance fields hold one script thread's state. Static fields are shared by every actor and by
 * the decoding of the instruction now running.
 */
public class ScriptActor extends ScriptBase {
    /**
     * Holds the low five bits of the instruction byte, or the extended op number after opcode 31,
     * so skipOperands sees the op that runScript decoded.
     */
    private static short curOp;
    /**
     * After masking, keeps only the two condition bits, which give 0, 64, 128 or 192.
     */
    private static short opcode;
    /**
     * Set from bit 0x20 of the instruction byte. When it is set, every readByte and readShort
     * operand of that instruction is a variable reference instead of a literal.
     */
    private static boolean useVarArg;

    /**
     * Holds the program, its data tables and any return-stack slots, so ext ops 16 and 196 and
     * callScript can write into it.
     */
    public static byte[] scriptData;

    /**
     * Counts the actor slots handed out so far. spawn reuses null slots below it and otherwise
     * grows it up to 99.
     */
    public static int actorCount;
    /**
     * Indexed by actor id. Slot 0 is the root actor that starts at pc 0, and null marks a free
     * slot.
     */
    public static ScriptActor[] actors;

    /**
     * Counts the entries in use in activeList.
     */
    public static int activeCount;
    /**
     * Holds actor ids in run and draw order. runFrame skips -9999 and null entries and reorders
     * the list by depth.
     */
    public static short[] activeList;
    /**
     * Sets the pass limit for this frame's depth sort. runFrame zeroes it before scripts run, and
     * ext ops 6 and 79 raise it.
     */
    public static short sortPasses;
    /**
     * Supplies per-frame offsets and sizes to setFrame, and is handed to Layer.render.
     */
    public static TileMetrics tileMetrics;
    /**
     * Pixel size of one script cell for this actor. It follows the tile size, or the screen grid
     * chosen by ext op 19, and every coordinate conversion divides or multiplies by it.
     */
    public short cellW;
    public short cellH;
    /**
     * Three draw buffers rotated by index. runFrame fills otherLayer, and drawLayers renders
     * whichever buffer was filled last.
     */
    public static Layer[] layers;
    public static int currentLayer;
    public static int otherLayer;
    public static int nextLayer;
    /**
     * The first two bytes of the script file, read on every loadScriptData.
     */
    public static byte scriptMajor;
    public static byte scriptMinor;
    /**
     * Set by ext op 229. Clearing TextTable.loaded at the same time makes the next enterPage
     * rebuild the font sheet.
     */
    public static String textSource;
    /**
     * Tileset image name without extension, set by ext op 4 and cleared at the end of each
     * enterPage.
     */
    public static String imageName;
    /**
     * Background image name, where "*" means no background. enterPage hashes it without a null
     * check, so a script must set it before the first page change.
     */
    public static String bgName;
    /**
     * Passed to TileMetrics. A change in its hash rebuilds the metrics and the font sheet.
     */
    public static String cacheKey;
    public static String mapName;
    private static String resolvedName;
    /**
     * Holds the ids of what is loaded now: [0] script slot, [1] image-name hash, [2] background
     * hash, [3] cacheKey hash, [4] resolved-name hash.
     */
    public static int[] lastIds;
    /**
     * Reused for several hashes in turn during enterPage, and finally for the slot number.
     */
    public static int keyHash;
    private static int bgHash;
    private static int nameHash;
    public static TextTable textTable;
    /**
     * Global script variables. Variable numbers 120-127 address vars[48..55], the same entries
     * that numbers 48-55 reach. Nothing shown reallocates this array, so its values carry across
     * pages.
     */
    public static int[] vars;
    /**
     * Holds 50 little-endian 16-bit slots read by ext op 40 and written by ext op 41. saveRecords
     * and loadRecords persist it as the first 100 bytes of record 1.
     */
    public static byte[] saveBuf;
    public static Random rng;
    /**
     * Set when a script jumps the camera. runFrame then redraws the map once, after all scripts
     * have run.
     */
    private static boolean needsRefresh;
    /**
     * First text-entry index saved and loaded, set by ext op 54 together with saveCount.
     */
    private static int saveBase;
    private static int saveCount;
    public static short sheetFormat;
    /**
     * When true, runFrame frees the slot instead of running the script.
     */
    public boolean dead;
    public short pc;
    /**
     * A value of -1 means no caller. Zero or more is a single saved return pc. Below -1, the low
     * 15 bits point into scriptData, where return addresses are pushed two bytes at a time.
     */
    private short returnPc;
    /**
     * Op 13 stores pc here and op 14 jumps back to it, which gives scripts a simple loop point.
     */
    private short markedPc;
    /**
     * The flag tested by the conditional prefix bits. Compares set it to 0 or 1, and several
     * arithmetic ops leave their result in it.
     */
    private int cmpResult;
    private byte visible;
    /**
     * Zero means world coordinates drawn relative to the view. Other values mean screen
     * coordinates shifted by offX and offY.
     */
    private byte mode;
    /**
     * A value of -1 keeps runFrame from culling the actor. A positive value widens the culling
     * margin by that many tiles.
     */
    public byte layer;
    private short jumpTarget;
    /**
     * A value of -1 means no frame is shown yet. It also forces the next setFrame to recompute the
     * box, and keeps runFrame from culling the actor.
     */
    private short frame;
    /**
     * Pixel position, always the integer part of fixedX and fixedY shifted right by 7. spawn sets
     * worldX to -1 to mark an actor that has not been placed.
     */
    public short worldX;
    public short worldY;
    /**
     * Added to worldY to give the depth-sort key. Ops that set it scale by 1000, so delay 2000
     * sorts that actor after every ordinary one.
     */
    public short delay;
    /**
     * The bounding box in world pixels, set by setFrame and shifted by moveBy. Both view culling
     * and clipToView test it.
     */
    public short left;
    public short right;
    public short top;
    public short bottom;
    private short screenX;
    private short screenY;
    /**
     * Position in pixels with 7 fractional bits, so 12800 is pixel 100.
     */
    public int fixedX;
    public int fixedY;
    private short cellX;
    private short cellY;
    /**
     * Eighteen signed 16-bit slots, reached as variables 60-77 by this actor and as 128-145 by its
     * spawner.
     */
    private short[] localVars;
    /**
     * The last actor this one spawned. Variables 128 and up resolve against it, and -1 means there
     * is none.
     */
    private short spawnedIndex;
    private short spawnFrame;
    /**
     * The actor's own index at construction. ext op 2 passes it to enterPage.
     */
    public short spawnPage;
    /**
     * Origin of the screen grid for nonzero modes. placeAt subtracts it and clipToView adds it
     * back.
     */
    private short offX;
    private short offY;
    /**
     * Operand byte counts for base opcodes 0-30. skipOperands uses them to step over an
     * instruction whose condition failed.
     */
    public static final byte argSizes[] = {
        0, 1, 0, 1, 1, 4, 2, 4, 1, 3,
        2, 2, 2, 0, 0, 3, 3, 3, 2, 5,
        2, 0, 1, 1, 2, 2, 2, 2, 2, 2,
        3
    };
    /**
     * The same for each extended op after opcode 31, by its number. -1 marks an op whose operand
     * is a zero-terminated name. Ops past the end read nothing.
     */
    public static final byte extArgSizes[] = {
        1, 2, 1, -1, -1, 0, 3, 0, -1, 0,
        0, 1, 1, 1, 0, 4, 4, 1, 1, 1,
        3, 0, 5, 2, 0, 0, 0, 0, 3, 10,
        0, 1, 0, 0, -1, 0, 0, 0, 0, 0,
        2, 2, 2, 2, 0, 1, 1, 3, 0, 0,
        0, 0, 2, 1, 2, 0, 3, 3, 0, 0,
        0, 0, 0, 0, 0, 2, 0, 0, 0, 4,
        0, 0, 2, 2, 2, 0, 0, 0, -1, 1,
        0, 0, 0, 0, 0, 0, 1, 2, 2, 4,
        0, 1, 1, 2, 0, 0, 0, 0, 0, 0,
        0, 2, 2, 0, 3, 2, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 2, 2, 0,
        0, 0, 0, 1, 2, 4, 0, 0, 0, 0,
        0, 0, 1, 0, 0, 0, 0, 2, 0, 0,
        0, 4, 0, 0, 0, 0, 1, 0, 1, 0,
        0, 0, 0, 2, 0, 0, 4, 0, 0, 2,
        2, 2, 2, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 2, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, -1,
        0
    };

    static {
        // vars and saveBuf are allocated once here, and neither loadGame nor enterPage clears
        // them.
        keyHash = 0;
        bgHash = 0;
        nameHash = 0;
        vars = new int[56];
        saveBuf = new byte[100];
        rng = new Random();
        saveBase = 0;
        saveCount = 0;
    }

    public static boolean loadGame(String name)
    {
        // loadScriptData reaches the resource through actors[index].getClass(), so one actor has
        // to exist before the first load.
        actors = new ScriptActor[1];
        actors[0] = new ScriptActor((short) 0, (short) 0);
        // Loads slot 0. lastIds[0] is still -1 afterwards, so the first enterPage reloads script
        // data even for slot 0.
        loadScriptData(0, 0);
        viewX = 0;
        viewY = 0;
        // Replaces the one-slot array with the full 100-slot actor and active arrays, with root
        // actor 0 at pc 0.
        resetState();
        textTable = new TextTable();
        lastIds = new int[5];
        // -1 marks every resource as not yet loaded, which makes the first enterPage compare its
        // hashes against -1.
        for (int i = 0; i < 5; i++)
            lastIds[i] = -1;
        layers = new Layer[3];
        for (int i = 0; i < 3; i++)
            layers[i] = new Layer();
        currentLayer = 0;
        otherLayer = 1;
        nextLayer = 2;
        // runFrame resets layers[otherLayer], so the layer buffers must exist before this first
        // frame. The method returns true whatever loadScriptData reported.
        runFrame();
        ScriptBase.ready = true;
        return true;
    }

    /**
     * Reads one slot's script into scriptData. The file holds two version bytes, then a table of
     * 3-byte little-endian offsets, one per slot, counted from the start of that table. At each
     * offset sit a 2-byte little-endian length, one ignored byte and the script bytes. It returns
     * false when the resource is missing or a read throws.
     */
    public static boolean loadScriptData(int offset, int index)
    {
        // Asks for collection before the new buffer is allocated, while the old scriptData may
        // already be unreachable.
        System.gc();
        System.gc();
        System.gc();
        InputStream resourceAsStream;
        if ((resourceAsStream = actors[index].getClass().getResourceAsStream("/allscripts1.bin")) == null) {
            return false;
        }
        try {
            scriptMajor = (byte) resourceAsStream.read();
            scriptMinor = (byte) resourceAsStream.read();
            // Moves to this slot's 3-byte entry in the offset table.
            resourceAsStream.skip(offset * 3);
            // The stream now stands 3 + offset*3 bytes past the table start, so that amount is
            // subtracted. For slot 1 with a stored offset of 64, it skips 58 bytes and lands at
            // file position 66, which is 2 + 64.
            int skipBytes = (resourceAsStream.read() & 0xFF) + ((resourceAsStream.read() & 0xFF) << 8) + ((resourceAsStream.read() & 0xFF) << 16) - 3 - offset * 3;
            resourceAsStream.skip(skipBytes);
            byte low = (byte) resourceAsStream.read();
            int length = ((byte) resourceAsStream.read() << 8) + (low & 0xFF);
            // Skips the byte that follows the length.
            resourceAsStream.skip(1L);
            scriptData = new byte[length];
            for (int i = 0; i < length; i++)
                scriptData[i] = (byte) resourceAsStream.read();

            resourceAsStream.close();
            resourceAsStream = null;
        } catch (IOException exception) {
            return false;
        }
        System.gc();
        System.gc();
        System.gc();
        return true;
    }

    /**
     * Leaves exactly one actor, a fresh root at pc 0, as both the only slot handed out and the
     * only active entry.
     */
    public static void resetState()
    {
        activeList = new short[100];
        activeCount = 1;
        actorCount = 1;
        actors = new ScriptActor[100];
        actors[0] = new ScriptActor((short) 0, (short) 0);
        activeList[0] = 0;
    }

    /**
     * Does nothing unless ext op 230 turned showProgress on. Otherwise it stores the percentage,
     * forces a synchronous repaint and sleeps 10 ms, so the bar updates while loading blocks the
     * thread.
     */
    public static void setProgress(int percent)
    {
        if (!showProgress)
            return;
        progress = (byte) percent;
        CGame.canvas.repaint();
        CGame.canvas.serviceRepaints();
        try {
            Thread.sleep(10L);
        } catch (InterruptedException interruptedexception) {
        }
    }

    /**
     * Switches the game to another script slot. It drops all actors, rebuilds tile metrics if the
     * cacheKey hash changed, and reloads the images if the image, background or resolved-name hash
     * changed. It also recomputes margins and view size, reloads script data if the slot differs
     * from lastIds[0], and ends with a single root actor.
     */
    public void enterPage(int slot, int pageNumber)
    {
        noTileset = false;
        loading = true;
        setProgress(0);
        GameState.screenState = 2;
        // Old actors are dropped before any loading so their memory can be reclaimed. runScript
        // returns false right after ext op 2 calls this, because the calling actor is no longer in
        // the array.
        actorCount = 0;
        actors = new ScriptActor[1];
        actors[0] = new ScriptActor((short) 0, (short) 0);
        activeList = null;
        // Releasing the back buffer before the images load keeps both from being held at once.
        MapRenderer.backBuffer = null;
        MapRenderer.backGraphics = null;
        System.gc();
        System.gc();
        setProgress(5);
        if (cacheKey != null) {
            keyHash = cacheKey.hashCode();
            // Metrics are rebuilt only for a new key. Inside this branch the second TileMetrics
            // argument always evaluates to false.
            if (keyHash != lastIds[3]) {
                tileMetrics = null;
                System.gc();
                tileMetrics = new TileMetrics(cacheKey, keyHash == lastIds[3]);
                setProgress(40);
                // Rebuilds the font sheet against the new metrics, but only when the text table
                // has fonts.
                if (TextTable.fontCount > 0 && keyHash != lastIds[3])
                    textTable.initSheet(tileMetrics);
                lastIds[3] = keyHash;
            } else if (!TextTable.loaded)
                textTable.initSheet(tileMetrics);
        }
        // Skipping from 80 to 85 just advances the bar. No work happens between the two calls.
        setProgress(80);
        setProgress(85);
        // The value "*" in mapName means no override, so the map name falls back to
        // imageName.
        if (mapName != null && !mapName.equals("*"))
            resolvedName = mapName;
        else
            resolvedName = imageName;
        // With no image name the hash is 0, so a page that sets no new image compares 0 against
        // lastIds[1].
        if (imageName != null)
            keyHash = imageName.hashCode();
        else
            keyHash = 0;
        bgHash = bgName.hashCode();
        if (resolvedName != null)
            nameHash = resolvedName.hashCode();
        else
            nameHash = 0;
        // A change in any one of the three hashes reloads both images and recomputes the view.
        // lastIds[2] is updated inside the background branches below.
        if (keyHash != lastIds[1] || bgHash != lastIds[2] || nameHash != lastIds[4]) {
            tileImage = null;
            bgImage = null;
            System.gc();
            if (imageName != null) {
                try {
                    // Image names become resource paths with a leading slash and a .png suffix. A
                    // failed load is swallowed and leaves tileImage null.
                    tileImage = Image.createImage("/" + imageName + ".png");
                } catch (Exception exception) {
                }
            } else {
                noTileset = true;
            }
            setProgress(90);
            // Margins are zeroed on every reload and recomputed only when ext op 181 has set
            // marginsChanged since.
            marginBottom = 0;
            marginLeft = 0;
            marginRight = 0;
            marginTop = 0;
            if (marginsChanged) {
                cellW = (short) tileWidth;
                cellH = (short) tileHeight;
                // Margin values are in 64ths of a cell. With cellW 16, a value of 64 gives 64*16*2
                // = 2048 in fixed point, and 2048 >> 7 = 16 pixels.
                marginLeft = (short) (toPixelX(marginCellsLeft) >> 7);
                marginTop = (short) (toPixelY(marginCellsTop) >> 7);
                marginRight = (short) (toPixelX(marginCellsRight) >> 7);
                marginBottom = (short) (toPixelY(marginCellsBottom) >> 7);
                marginsChanged = false;
            }
            // The view is the screen minus the margins. The half sizes, in pixels and in fixed
            // point, let ext ops 65 and 82 centre the view on the camera.
            viewWidth = screenWidth - marginLeft - marginRight;
            viewHeight = screenHeight - marginTop - marginBottom;
            halfViewWidth = viewWidth >> 1;
            halfViewHeight = viewHeight >> 1;
            halfViewFixedX = halfViewWidth << 7;
            halfViewFixedY = halfViewHeight << 7;
            lastIds[1] = keyHash;
            lastIds[4] = nameHash;
            if (!noTileset) {
                if (loadTileset(resolvedName, 0, 0)) {
                    setupMap();
                    // Columns of tiles in the tileset image, computed only when loadTileset
                    // succeeds. A 128-pixel-wide image with 16-pixel tiles gives 8.
                    tilesetColumns = tileImage == null ? 0 : tileImage.getWidth() / tileWidth;
                }
            } else {
                // Without a tileset, a 16×16 tile and a 100×100 map stand in, so cell-based
                // positioning still works.
                tileWidth = 16;
                tileHeight = 16;
                mapWidth = 100;
                mapHeight = 100;
                setupMap();
            }
            // Both branches record the background hash, so the same background is not reloaded
            // next time.
            if (bgName.equals("*")) {
                mapColumns = 0;
                mapTileCount = 0;
                lastIds[2] = bgHash;
            } else {
                // A background image that cannot be loaded gives no background tiles, as "*" does.
                try {
                    bgImage = Image.createImage("/" + bgName + ".png");
                    // With a 64×32 background and 16-pixel tiles, this gives 4 columns and 4*32/16
                    // = 8 tiles.
                    mapColumns = bgImage.getWidth() / tileWidth;
                    mapTileCount = mapColumns * bgImage.getHeight() / tileHeight;
                } catch (Exception exception1) {
                    mapColumns = 0;
                    mapTileCount = 0;
                }
                lastIds[2] = bgHash;
            }
            // An image only one pixel wide is treated as no tileset image at all.
            if (tileImage != null && tileImage.getWidth() == 1)
                tileImage = null;
        }
        setProgress(95);
        // keyHash now holds the slot number. lastIds[0] holds the slot whose script is loaded, so
        // entering the same slot again skips the read.
        keyHash = slot;
        if (keyHash != lastIds[0]) {
            // On a failed read this returns with loading still true and the old actors already
            // dropped.
            if (!loadScriptData(keyHash, 0))
                return;
            lastIds[0] = keyHash;
        }
        if (!noTileset) {
            MapRenderer.init();
        } else {
            mapData = null;
            MapRenderer.backBuffer = null;
        }
        setProgress(97);
        resetState();
        // With layer -1, runFrame never culls the root actor.
        actors[0].layer = -1;
        // Nothing is drawn until a script sets the camera through ext op 65 or 82, because
        // clipToView refuses while cameraSet is false.
        cameraSet = false;
        hasDrawn = false;
        setProgress(100);
        // Clearing imageName means the next page keeps the tileset only if its script sets the
        // name again.
        imageName = null;
        loading = false;
        showProgress = false;
    }

    /**
     * Cell size is copied from the tile size when the actor is created. An actor made before the
     * tileset loads keeps the old values until ext op 19 resets them.
     */
    public ScriptActor(short startPc, short actorIndex)
    {
        localVars = new short[18];
        pc = startPc;
        cellW = (short) tileWidth;
        cellH = (short) tileHeight;
        // spawnedIndex -1 means there is no child yet, and returnPc -1 means there is no caller.
        spawnedIndex = -1;
        returnPc = -1;
        spawnPage = actorIndex;
    }

    /**
     * Advances one game frame. It runs each listed, live and unculled actor's script until that
     * script yields or ends, and frees the slots of finished or dead actors. It then sorts the
     * active list by depth within the allowed passes, redraws the map if the camera jumped, and
     * promotes the filled draw buffer to currentLayer.
     */
    public static void runFrame()
    {
        short idA = 0;
        short idB = 0;
        // Only the buffer being filled is cleared. The one drawLayers renders is left alone.
        layers[otherLayer].reset();
        sortPasses = 0;
        needsRefresh = false;
        GameState.frameCount++;
        for (int i = 0; i < activeCount; i++) {
            short actorId = activeList[i];
            // Entries holding -9999 are skipped as removed.
            if (actorId == -9999)
                continue;
            if (actors[actorId] == null)
                continue;
            // Freeing a dead actor's slot here lets spawn reuse it.
            if (actors[actorId].dead) {
                actors[actorId] = null;
                continue;
            }
            byte val = actors[actorId].layer;
            // Only actors with a layer, a placed position and a frame are culled. Layer -1, worldX
            // -1 and frame -1 actors always run.
            if (val != -1 && actors[actorId].worldX != -1 && actors[actorId].frame != -1) {
                int padX = 0;
                int padY = 0;
                // Higher layers get wider margins. Layer 2 with 16-pixel tiles keeps an actor
                // running up to 32 pixels outside the view on each side.
                if (actors[actorId].layer > 0) {
                    padX = val * tileWidth;
                    padY = val * tileHeight;
                }
                if (actors[actorId].right < viewX - padX || actors[actorId].left > viewX + viewWidth + padX || actors[actorId].top > viewY + viewHeight + padY || actors[actorId].bottom < viewY - padY) {
                    continue;
                }
            }
            // runScript returns true when the actor has finished, or when an exception stopped the
            // game, and false when the actor yielded until the next frame.
            if (actors[actorId].runScript(actorId)) {
                actors[actorId] = null;
            }
        }

        // Scripts raise sortPasses to ask for depth sorting. Above 99 the pass limit becomes
        // effectively unlimited, so the sort always completes.
        if (sortPasses > 99)
            sortPasses = 9999;
        // bubble sort of the active list by depth, at most sortPasses passes
        int done = 0;
        // Each pass compares neighbouring live actors by delay + worldY and swaps them when the
        // first key is larger, so lower actors end up later in draw order. For example, an actor
        // at worldY 50 ahead of one at worldY 40 is swapped. A pass with no swap leaves done at 1
        // and ends the sort early.
        for (int pass = 0; pass < sortPasses && done == 0; pass++) {
            done = 1;
            // Only entries below activeCount take part in the sort.
            int last = activeCount - 1;
            for (int k = 0; k < last; k++) {
                int lo = k;
                int skip;
                do {
                    skip = 0;
                    // Null actor slots are stepped over. k advances along with lo so the outer
                    // loop does not compare the same slot again.
                    if (lo > last)
                        break;
                    idA = activeList[lo];
                    if (actors[idA] == null) {
                        skip = 1;
                        lo++;
                        k++;
                    }
                } while (skip != 0);

                if (lo > last) {
                    break;
                }
                // The comparison partner is the next live entry after lo, found the same way.
                int hi = lo + 1;
                do {
                    skip = 0;
                    if (hi > last)
                        break;
                    idB = activeList[hi];
                    if (actors[idB] == null) {
                        skip = 1;
                        hi++;
                        k++;
                    }
                } while (skip != 0);

                if (hi > last) {
                    break;
                }
                if (actors[idA].delay + actors[idA].worldY > actors[idB].delay + actors[idB].worldY) {
                    activeList[lo] = idB;
                    activeList[hi] = idA;
                    done = 0;
                }
            }

        }

        // Redrawing after all scripts have run means several camera jumps in one frame cost a
        // single redraw.
        if (!noTileset && needsRefresh)
            MapRenderer.redraw();
        // This swaps the buffer that was just filled into currentLayer, ready for drawLayers.
        int swap = currentLayer;
        currentLayer = otherLayer;
        otherLayer = swap;
    }

    /**
     * Reads a zero-terminated name from the script at pc, turning each byte into a char, and
     * leaves pc just past the terminator. Lowercasing makes names usable as resource paths however
     * the script spells them.
     */
    public String readName()
    {
        StringBuffer buffer = new StringBuffer();
        while (scriptData[pc] != 0)
            buffer.append((char) scriptData[pc++]);
        pc++;
        return buffer.toString().toLowerCase();
    }

    /**
     * Moves pc past the operands of an instruction whose condition failed, including the
     * extended op number after opcode 31.
     */
    private void skipOperands()
    {
        if (curOp != 31) {
            pc += argSizes[curOp];
            return;
        }
        int ext = scriptData[pc++] & 0xff;
        if (ext >= extArgSizes.length)
            return;
        if (extArgSizes[ext] < 0)
            readName();
        else
            pc += extArgSizes[ext];
    }

    private int readByte()
    {
        // Operands are signed bytes, so literals run from -128 to 127.
        byte v = scriptData[pc++];
        // With the variable flag, the byte names a variable and its current value is returned
        // instead.
        if (useVarArg)
            return resolveVar(v);
        return v;
    }

    private int readShort()
    {
        // Little-endian, with a signed high byte. Bytes 0x34, 0x12 give 0x1234, and 0xFF, 0xFF
        // give -1.
        int v = (scriptData[pc + 1] << 8) + (scriptData[pc] & 0xff);
        pc += 2;
        if (useVarArg)
            return resolveVar(v);
        return v;
    }

    /**
     * Decodes the same way as readShort but never resolves a variable, so jump targets stay
     * literal.
     */
    private short readAddress()
    {
        int v = (scriptData[pc + 1] << 8) + (scriptData[pc] & 0xff);
        pc += 2;
        return (short) v;
    }

    // 0-59 and 120-127 are globals, 60-119 own locals, 128+ locals of the last spawned actor
    private int resolveVar(int raw)
    {
        // The reference is treated as unsigned, so a signed byte of -128 becomes 128, which is
        // local 0 of the spawned actor.
        int idx = raw & 0xff;
        if (idx < 60)
            return vars[idx];
        if (idx < 120)
            return localVars[idx - 60];
        if (idx < 128)
            return vars[(idx - 120) + 48];
        // With no spawned actor, a freed one, or an index past its 18 locals, the read throws, and
        // the value is taken as 0.
        try {
            return actors[spawnedIndex].localVars[idx - 128];
        } catch (Exception exception) {
            return 0;
        }
    }

    private void storeVar(int raw, int value)
    {
        // The same mapping as resolveVar. Locals are 16-bit, so storing 70000 keeps 70000 - 65536
        // = 4464.
        int idx = raw & 0xff;
        if (idx < 60) {
            vars[idx] = value;
            return;
        }
        if (idx < 120) {
            localVars[idx - 60] = (short) value;
            return;
        }
        if (idx < 128) {
            vars[(idx - 120) + 48] = value;
            return;
        }
        // A write to a spawned actor that does not exist is dropped without error.
        try {
            actors[spawnedIndex].localVars[idx - 128] = (short) value;
        } catch (Exception exception) {
        }
    }

    /**
     * Converts a distance in 64ths of a cell to fixed-point pixels. With cellW 16, 32 becomes
     * 32*16*2 = 1024, which is 8 pixels, half a cell.
     */
    public int toPixelX(int v)
    {
        return (v * cellW) << 1;
    }

    public int toPixelY(int v)
    {
        return (v * cellH) << 1;
    }

    /**
     * The inverse of toPixelY. Fixed-point 2048, which is 16 pixels, with cellH 16 gives 1024/16 =
     * 64, one whole cell.
     */
    public int toCellY(int v)
    {
        return (v >> 1) / cellH;
    }

    public int toCellX(int v)
    {
        return (v >> 1) / cellW;
    }

    /**
     * Recomputes the box only when the frame changes. Code that moves the actor resets frame to -1
     * or shifts the box itself, as moveBy does.
     */
    private void setFrame(short frameIndex)
    {
        if (frame == frameIndex)
            return;
        frame = frameIndex;
        // The box is the position plus this frame's offset and size taken from tileMetrics, so
        // tileMetrics must be set before any frame is shown.
        left = (short) (worldX + tileMetrics.getOffsetX(frame));
        top = (short) (worldY + tileMetrics.getOffsetY(frame));
        right = (short) (left + tileMetrics.getWidth(frame));
        bottom = (short) (top + tileMetrics.getHeight(frame));
    }

    /**
     * Sets screenX and screenY and reports whether the actor should be drawn. Nothing is drawn
     * before the camera has been set.
     */
    private boolean clipToView()
    {
        visible = 0;
        if (!cameraSet)
            return false;
        if (mode == 0) {
            screenX = (short) (worldX - viewX);
            screenY = (short) (worldY - viewY);
            // World-mode actors are shown when their box overlaps the view rectangle, edges
            // included.
            if (left <= viewX + viewWidth && top <= viewY + viewHeight && right >= viewX && bottom >= viewY) {
                visible = 1;
                return true;
            } else {
                return false;
            }
        } else {
            // Screen-mode actors are always shown, at their position plus the grid origin.
            screenX = (short) (worldX + offX);
            screenY = (short) (worldY + offY);
            visible = 1;
            return true;
        }
    }

    private void submitDraw()
    {
        if (!clipToView())
            return;
        short code = frame;
        // Bit 15 of the frame code marks a draw in screen coordinates for Layer.
        if (mode != 0)
            code |= 0x8000;
        layers[otherLayer].addImage(code, screenX, screenY);
        hasDrawn = true;
    }

    /**
     * With format -9999, index is a text entry and its measured size builds a box around the
     * anchor for clipping. Other formats, used for numbers, keep the box as a single point at the
     * actor.
     */
    private void placeText(int anchorX, int anchorY, int index, int high, int format)
    {
        left = right = worldX;
        top = bottom = worldY;
        if (format == -9999) {
            short w = TextTable.stringWidths[index];
            switch (anchorX) {
                case 0:
                    right += w;

                case 1:
                    left -= w >> 1;
                    right += w >> 1;
                    break;

                // Anchor 2 places the whole width left of the actor, and anchor 1 centres it.
                case 2:
                    left -= w;
                    break;
            }
            short h = TextTable.stringHeights[index];
            switch (anchorY) {
                case 0:
                    bottom += h;
                    top -= h >> 1;
                    bottom += h >> 1;
                    break;

                case 1:
                    top -= h >> 1;
                    bottom += h >> 1;
                    break;

                case 2:
                    top -= h;
                    break;
            }
        }
        if (!clipToView())
            return;
        // Bit 15 of the vertical anchor carries the screen-mode mark to Layer.
        if (mode != 0)
            anchorY |= 0x8000;
        layers[otherLayer].addText(screenX, screenY, (short) anchorX, (short) anchorY, (short) index, (short) high, (short) format);
        hasDrawn = true;
    }

    /**
     * Builds the rectangle's box from its anchors. For worldX 100 with width 20 and hAnchor 1,
     * left is 90 and right is 110.
     */
    private void drawRegion(short flags, short w, short h, short hAnchor, short vAnchor)
    {
        short savedX = worldX;
        short savedY = worldY;
        left = right = worldX;
        top = bottom = worldY;
        if (hAnchor == 1)
            left -= w >> 1;
        else
        if (hAnchor == 2)
            left -= w;
        right = (short) (left + w);
        if (vAnchor == 1)
            top -= h >> 1;
        else
        if (vAnchor == 2)
            top -= h;
        bottom = (short) (top + h);
        // clipToView works from worldX and worldY, so the top-left corner is put there briefly.
        // screenX and screenY then become the rectangle's corner, and the real position is
        // restored afterwards.
        worldX = left;
        worldY = top;
        boolean shown = clipToView();
        worldX = savedX;
        worldY = savedY;
        if (!shown)
            return;
        layers[otherLayer].addRect(flags, screenX, screenY, w, h);
        hasDrawn = true;
    }

    /**
     * runFrame leaves the newly filled buffer in currentLayer. This swaps it into nextLayer and
     * renders it. For example, with current 1 and next 2, it renders 1 and leaves current 2. While
     * each runFrame is followed by one drawLayers, the buffer rendered is never the one the next
     * runFrame fills.
     */
    public static void drawLayers(Graphics graphics)
    {
        int tmp = nextLayer;
        nextLayer = currentLayer;
        currentLayer = tmp;
        layers[nextLayer].render(graphics, tileMetrics);
    }

    /**
     * Moves by a distance in 64ths of a cell and shifts the box by the same whole-pixel change.
     * For example, at fixedX 12800 with dx 32 and cellW 16, fixedX becomes 13824, worldX goes from
     * 100 to 108, and the box moves 8 pixels right.
     */
    public void moveBy(int dx, int dy)
    {
        if (dx != 0)
            fixedX += toPixelX(dx);
        if (dy != 0)
            fixedY += toPixelY(dy);
        short old = worldX;
        // The shift is the change in the integer part. Sub-pixel steps that don't cross a pixel
        // leave the box where it is.
        worldX = (short) (fixedX >> 7);
        short dxWorld = (short) (old - worldX);
        left -= dxWorld;
        right -= dxWorld;
        short oldY = worldY;
        worldY = (short) (fixedY >> 7);
        short dyWorld = (short) (oldY - worldY);
        top -= dyWorld;
        bottom -= dyWorld;
    }

    /**
     * Opens the store without creating it and returns false if it is missing. If record 1 exists,
     * its first 100 bytes go to saveBuf. Then saveCount blocks of 20 bytes each go to text entries
     * from saveBase: up to 19 character bytes, with the length in the last byte.
     */
    public static boolean loadRecords()
    {
        loading = true;
        setProgress(0);
        setProgress(5);
        setProgress(10);
        setProgress(15);
        RecordStore store;
        int records;
        try {
            store = RecordStore.openRecordStore("Elocom", false);
            records = store.getNumRecords();
        } catch (Exception exception) {
            return false;
        }
        if (records != 0) {
            try {
                // The buffer is sized from the current saveCount. A stored record longer than it
                // makes getRecord throw, the error is swallowed, and saveBuf keeps its old
                // contents.
                byte buffer[] = new byte[100 + saveCount * 20];
                store.getRecord(1, buffer, 0);
                for (int i = 0; i < 100; i++) {
                    saveBuf[i] = buffer[i];
                    try {
                        // Progress updates at i = 0, 21, 42, 63 and 84, giving 15, 18, 21, 24 and
                        // 27.
                        if (i % 21 == 0)
                            setProgress(15 + (15 * i) / 100);
                    } catch (Exception exception) {
                    }
                }

                for (int i = 0; i < saveCount; i++) {
                    // The length sits in the last byte of block i, at 100 + i*20 + 19.
                    byte len = buffer[100 + i * 20 + 20 - 1];
                    StringBuffer buffer1 = new StringBuffer();
                    buffer1.setLength(len);
                    for (int j = 0; j < len; j++)
                        buffer1.setCharAt(j, (char) buffer[100 + i * 20 + j]);

                    TextTable.setString(saveBase + i, buffer1.toString());
                    try {
                        // Updates roughly five times across the strings. With saveCount 10 the
                        // divisor is 3, so every third string updates.
                        if (i % (saveCount / 5 + 1) == 0)
                            setProgress(50);
                    } catch (Exception exception1) {
                    }
                }

                setProgress(80);
            } catch (Exception exception2) {
            }
        }
        try {
            if (store != null)
                store.closeRecordStore();
        } catch (Exception exception) {
            return false;
        }
        setProgress(85);
        setProgress(90);
        setProgress(95);
        loading = false;
        showProgress = false;
        return true;
    }

    /**
     * Writes saveBuf and the text entries from saveBase into record 1, using the same layout
     * loadRecords reads. It returns true only when the write completed. The store is closed in
     * every case.
     */
    public static boolean saveRecords()
    {
        RecordStore store = null;
        loading = true;
        setProgress(0);
        setProgress(5);
        setProgress(10);
        setProgress(15);
        boolean saved = false;
        try {
            // The store is kept and record 1 written over, so a write that fails leaves the
            // last save as it was.
            store = RecordStore.openRecordStore("Elocom", true);
            int records = store.getNumRecords();
            // Record size is 100 + saveCount*20 bytes, so 5 strings give 200.
            byte buffer[] = new byte[100 + saveCount * 20];
            for (int i = 0; i < 100; i++) {
                buffer[i] = saveBuf[i];
                try {
                    if (i % 21 == 0)
                        setProgress(15 + (15 * i) / 100);
                } catch (Exception exception) {
                }
            }

            for (int i = 0; i < saveCount; i++) {
                int len = TextTable.getStringLength(saveBase + i);
                // Strings are cut to 19 bytes, since the twentieth byte of each block holds the
                // length. A 25-byte entry is saved as 19.
                if (len >= 20)
                    len = 19;
                for (int j = 0; j < len; j++)
                    buffer[100 + i * 20 + j] = TextTable.stringData[TextTable.stringOffsets[saveBase + i] + j];

                buffer[100 + i * 20 + 20 - 1] = (byte) len;
                try {
                    if (i % (saveCount / 5 + 1) == 0)
                        setProgress(50);
                } catch (Exception exception1) {
                }
            }

            // A new store has no record yet, so the first save adds one, and later saves overwrite
            // record 1.
            if (records > 0)
                store.setRecord(1, buffer, 0, buffer.length);
            else
                store.addRecord(buffer, 0, buffer.length);
            setProgress(80);
            saved = true;
        } catch (Exception exception3) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception exception4) {
                }
            }
        }
        setProgress(85);
        setProgress(90);
        setProgress(95);
        loading = false;
        showProgress = false;
        return saved;
    }

    /**
     * Vibrates for a fixed 1000 ms when the device supports it and ext op 46 has left vibration
     * enabled.
     */
    public void vibrate(int first, int second)
    {
        if (!CGame.vibrationSupported)
            return;
        if (!CGame.vibrationEnabled)
            return;
        CGame.display.vibrate(1000);
    }

    private void resetPosition()
    {
        // Clearing the frame makes the next draw recompute the box from the new position.
        frame = -1;
        // Places the actor at the centre of its cell. cellX 3 with cellW 16 gives 56.
        worldX = (short) (cellX * cellW + (cellW >> 1));
        fixedX = worldX << 7;
    }

    /**
     * Jumps to jumpTarget and keeps where to come back.
     */
    public void callScript()
    {
        if (returnPc < -1) {
            // Stack mode pushes pc little-endian at the slot and moves the pointer up by two. With
            // returnPc 0x8100, the address is stored at 0x100 and 0x101, and returnPc becomes
            // 0x8102.
            int slot = returnPc & 0x7fff;
            returnPc += 2;
            scriptData[slot++] = (byte) pc;
            scriptData[slot++] = (byte) (pc >> 8);
            pc = jumpTarget;
            return;
        } else {
            // Without a stack, only one return address is held, so a nested call replaces it.
            returnPc = pc;
            pc = jumpTarget;
            return;
        }
    }

    /**
     * The new actor goes into the highest free slot below actorCount, or else a new slot, up to 99
     * actors. When full, nothing is spawned and spawnedIndex is left at -1. spawnedIndex then names
     * the spawned actor for variables 128 and up.
     */
    public void spawn(int startPc, short delay)
    {
        spawnedIndex = -1;
        for (int idx = 0; idx < actorCount; idx++)
            if (actors[idx] == null)
                spawnedIndex = (short) idx;

        // When no slot is free, a new one is taken at index actorCount.
        if (spawnedIndex == -1) {
            if (actorCount >= 99)
                return;
            spawnedIndex = (short) actorCount;
            // The id is also written at its own index in activeList. activate then returns early
            // whenever that index lies below activeCount.
            activeList[spawnedIndex] = spawnedIndex;
            actorCount++;
        }
        actors[spawnedIndex] = new ScriptActor((short) startPc, spawnedIndex);
        // worldX -1 keeps runFrame from culling the new actor until its script places it.
        actors[spawnedIndex].worldX = -1;
        // The parent's own index is copied to the child.
        actors[spawnedIndex].spawnFrame = spawnPage;
        actors[spawnedIndex].delay = delay;
        activate(spawnedIndex);
    }

    /**
     * Adds an actor id to activeList once only. It fills the first entry whose actor slot is null,
     * stepping over negative markers, and otherwise appends.
     */
    public void activate(int id)
    {
        for (int i = 0; i < activeCount; i++)
            if (activeList[i] == id)
                return;

        for (int i = 0; i < activeCount; i++) {
            short s = activeList[i];
            if (s >= 0 && actors[s] == null) {
                activeList[i] = (short) id;
                return;
            }
        }

        activeList[activeCount++] = (short) id;
    }

    /**
     * Positions the actor at a point given relative to an anchor. Bits 0-1 of flags choose left,
     * centre or right (values 2 and 3 both mean right), and bits 2-3 choose top, middle or bottom.
     * World mode measures against the view size and adds the view origin. Other modes measure
     * against the whole screen.
     */
    private void placeAt(int px, int py, int flags)
    {
        switch (flags & 3) {
            case 1:
                if (mode == 0)
                    px += viewWidth >> 1;
                else
                    px += screenWidth >> 1;
                break;

            case 2:
            case 3:
                if (mode == 0)
                    px += viewWidth;
                else
                    px += screenWidth;
                break;
        }
        switch (flags & 12) {
            case 4:
                if (mode == 0)
                    py += viewHeight >> 1;
                else
                    py += screenHeight >> 1;
                break;

            case 8:
            case 12:
                if (mode == 0)
                    py += viewHeight;
                else
                    py += screenHeight;
                break;
        }
        if (mode == 0) {
            px += viewX;
            py += viewY;
        }
        // offX and offY are subtracted so that clipToView, which adds them back, draws at the
        // requested screen point. In mode 1 with px 10, flags 1 and a 176-pixel screen, the point
        // is 98.
        int wx = px - offX;
        int wy = py - offY;
        worldX = (short) wx;
        worldY = (short) wy;
        fixedX = worldX << 7;
        fixedY = worldY << 7;
        // Cell indices are updated only for positive cell sizes, which avoids a division by zero.
        if (cellW > 0 && cellH > 0) {
            cellX = (short) (worldX / cellW);
            cellY = (short) (worldY / cellH);
        }
    }

    /**
     * Executes this actor's instructions from pc. It returns false when the script yields until
     * the next frame, and true when the actor has finished. Any exception, such as a bad index or
     * a division by zero, stops the game and also returns true.
     */
    public boolean runScript(int id)
    {
        try {
            // Cell sizes are cached for ops 5 and 89 and refreshed after ext op 19 changes the
            // grid.
            short cw = cellW;
            short ch = cellH;
            do {
                // Bits 0-4 hold the op, bit 5 marks variable operands, and bits 6-7 hold the
                // condition. Byte 0xA3 decodes as op 3 with variable operands, run only when
                // cmpResult is nonzero.
                opcode = (short) scriptData[pc++];
                curOp = (short) (opcode & 0x1f);
                useVarArg = (opcode & 0x20) != 0;
                opcode &= 0xc0;
                // the two top bits make the instruction conditional; skipped instructions only advance pc
                if (opcode != 0) {
                    // Prefix 128 runs the instruction only when cmpResult is nonzero, 192 only
                    // when it is zero, and 64 compares cmpResult with a 16-bit operand.
                    if (opcode == 128) {
                        if (cmpResult == 0) {
                            skipOperands();
                            continue;
                        }
                    } else if (opcode == 192) {
                        if (cmpResult != 0) {
                            skipOperands();
                            continue;
                        }
                    } else if (opcode == 64) {
                        short operand = readAddress();
                        // Bit 14 inverts the test, and bit 15 makes the low bits a variable
                        // reference.
                        int flagBit = operand & 0x4000;
                        short val;
                        // Otherwise the low 14 bits are a signed literal, sign-extended by the
                        // shifts, so 0x3FFF is -1. Operand 0x4005 runs the instruction only when
                        // cmpResult is not 5.
                        if ((operand & 0x8000) != 0)
                            val = (short) resolveVar(operand & 0x3fff);
                        else
                            val = (short) (((short) (operand << 2)) >> 2);
                        if ((flagBit == 0 && cmpResult != val) || (flagBit != 0 && cmpResult == val)) {
                            skipOperands();
                            continue;
                        }
                    }
                }
                switch (curOp) {
                    // Op 0 ends the actor, and runFrame frees its slot.
                    case 0:
                        System.gc();
                        System.gc();
                        return true;

                    // Op 2 yields. pc already points past it, so the next frame resumes at the
                    // following instruction.
                    case 2:
                        return false;

                    case 3:
                        setFrame((short) readByte());
                        submitDraw();
                        break;

                    // The variable byte is read directly, so it is always a reference, whatever
                    // the variable-operand flag says. The incremented value is also left in
                    // cmpResult for a following conditional.
                    case 4: {
                        byte varRef = scriptData[pc++];
                        cmpResult = resolveVar(varRef) + 1;
                        storeVar(varRef, cmpResult);
                        break;
                    }

                    // Op 5 places the actor at the centre of a whole cell. cellY 2 with ch 16
                    // gives worldY 40, and resetPosition does the same for x.
                    case 5:
                        cellX = (short) readShort();
                        cellY = (short) readShort();
                        worldY = (short) (cellY * ch + (ch >> 1));
                        fixedY = worldY << 7;
                        resetPosition();
                        break;

                    // Op 6 moves by offsets in 64ths of a cell.
                    case 6:
                        moveBy(readByte(), readByte());
                        break;

                    case 10:
                        jumpTarget = readAddress();
                        pc = jumpTarget;
                        break;

                    case 13:
                        markedPc = pc;
                        break;

                    case 14:
                        pc = markedPc;
                        break;

                    // Op 15 calls when a switch is on. A negative operand tests for off instead,
                    // so -3 calls when switches[3] is 0.
                    case 15: {
                        int v = readByte();
                        jumpTarget = readAddress();
                        int expect = 1;
                        if (v < 0) {
                            expect = 0;
                            v = -v;
                        }
                        if (GameState.switches[v] == expect)
                            callScript();
                        break;
                    }

                    // Op 16 with a positive index calls when a trigger is set and clears it, so
                    // the trigger fires once. A negative index calls while the trigger is unset
                    // and clears nothing.
                    case 16: {
                        int v2 = readByte();
                        jumpTarget = readAddress();
                        if (v2 < 0) {
                            if (GameState.triggers[-v2] == 0)
                                callScript();
                        } else
                        if (GameState.triggers[v2] != 0) {
                            callScript();
                            GameState.triggers[v2] = 0;
                        }
                        break;
                    }

                    // Op 17 with a negative index calls while the timer is unset or still later
                    // than the current frame count. A positive index calls once when the timer is
                    // set, then clears it.
                    case 17: {
                        int v3 = readByte();
                        jumpTarget = readAddress();
                        if (v3 < 0) {
                            if (GameState.timers[-v3] == 0 || GameState.timers[-v3] > GameState.frameCount)
                                callScript();
                        } else
                        if (GameState.timers[v3] != 0) {
                            callScript();
                            GameState.timers[v3] = 0;
                        }
                        break;
                    }

                    case 20:
                        jumpTarget = readAddress();
                        callScript();
                        break;

                    // Op 21 returns. With no caller the actor ends. In stack mode the pointer
                    // drops by two and the saved address is read back. Otherwise the single saved
                    // pc is used and cleared.
                    case 21:
                        if (returnPc == -1)
                            return true;
                        if (returnPc < 0) {
                            returnPc -= 2;
                            int slot = returnPc & 0x7fff;
                            pc = (short) ((scriptData[slot] & 0xff) | (scriptData[slot + 1] << 8));
                        } else {
                            pc = returnPc;
                            returnPc = -1;
                        }
                        break;

                    // Op 22 loads a value into cmpResult for the following conditional prefixes.
                    case 22:
                        cmpResult = readByte();
                        break;

                    case 23: {
                        byte varRef = scriptData[pc++];
                        cmpResult = resolveVar(varRef) - 1;
                        storeVar(varRef, cmpResult);
                        break;
                    }

                    case 24:
                        storeVar(scriptData[pc++], readByte());
                        break;

                    case 25: {
                        byte varRef2 = scriptData[pc++];
                        cmpResult = resolveVar(varRef2) + readByte();
                        storeVar(varRef2, cmpResult);
                        break;
                    }

                    case 26: {
                        byte varRef3 = scriptData[pc++];
                        cmpResult = resolveVar(varRef3) - readByte();
                        storeVar(varRef3, cmpResult);
                        break;
                    }

                    // Ops 27, 28 and 29 compare a variable with an operand and set cmpResult to 1
                    // or 0.
                    case 27:
                        if (resolveVar(scriptData[pc++]) < readByte())
                            cmpResult = 1;
                        else
                            cmpResult = 0;
                        break;

                    case 28:
                        if (resolveVar(scriptData[pc++]) > readByte())
                            cmpResult = 1;
                        else
                            cmpResult = 0;
                        break;

                    case 29:
                        if (resolveVar(scriptData[pc++]) == readByte())
                            cmpResult = 1;
                        else
                            cmpResult = 0;
                        break;

                    case 30:
                        storeVar(scriptData[pc++], readShort());
                        break;

                    case 31:
                        // Extended op numbers are read as unsigned, from 0 to 255.
                        curOp = (short) (scriptData[pc++] & 0xff);
                        switch (curOp) {
                            case 0: {
                                int idx = readByte();
                                if (!CGame.soundEnabled)
                                    break;
                                // The sound player is created on first use, and only while sound
                                // is enabled.
                                if (CGame.soundPlayer == null)
                                    CGame.soundPlayer = new SoundPlayer();
                                CGame.soundPlayer.play(idx);
                                break;
                            }

                            case 1:
                                spawn(readShort(), (short) 0);
                                break;

                            case 2:
                                // The actor array is replaced during the page change, so this
                                // actor yields and is never resumed.
                                enterPage(readByte(), spawnPage);
                                return false;

                            case 3:
                                // New names take effect at the next enterPage, and forceRedraw
                                // makes the camera code repaint.
                                bgName = readName();
                                forceRedraw = true;
                                break;

                            case 4:
                                imageName = readName();
                                forceRedraw = true;
                                break;

                            case 5:
                                CGame.running = false;
                                return true;

                            case 6: {
                                // Delay is given in whole units of 1000, so operand 2 gives 2000.
                                // Setting sortPasses to 1000 makes runFrame sort fully this frame.
                                int time = readByte() * 1000;
                                spawn(readShort(), (short) time);
                                sortPasses = 1000;
                                break;
                            }

                            case 8:
                                cacheKey = readName();
                                break;

                            case 11:
                                // Stores the position in 64ths of a cell, so the centre of cell 1
                                // with 16-pixel cells reads 96.
                                storeVar(scriptData[pc++], toCellX(fixedX));
                                break;

                            case 12:
                                storeVar(scriptData[pc++], toCellY(fixedY));
                                break;

                            case 13:
                                cameraMode = scriptData[pc++];
                                break;

                            // ext op 15 reads one signed byte from a script table at address plus
                            // offset. ext op 16 writes the low byte of a variable there.
                            case 15: {
                                byte r = scriptData[pc++];
                                short addr3 = readAddress();
                                int off4 = readByte();
                                storeVar(r, scriptData[addr3 + off4]);
                                break;
                            }

                            case 16: {
                                byte w = scriptData[pc++];
                                short addr4 = readAddress();
                                int off8 = readByte();
                                scriptData[addr4 + off8] = (byte) resolveVar(w);
                                break;
                            }

                            case 17:
                                storeVar(scriptData[pc++], cmpResult);
                                break;

                            case 18:
                                layer = scriptData[pc++];
                                break;

                            case 19:
                                // Any mode other than 0 takes the actor off culling with layer -1.
                                mode = (byte) readByte();
                                if (mode != 0)
                                    layer = -1;
                                switch (mode) {
                                    case 0:
                                        cellW = (short) tileWidth;
                                        cellH = (short) tileHeight;
                                        offX = 0;
                                        offY = 0;
                                        break;

                                    // Modes 1, 2 and 3 split the screen into 8, 16 or 15 cells
                                    // each way and centre the leftover. A 180-pixel width in mode
                                    // 1 gives cellW 22 and offX 2.
                                    case 1:
                                        cellW = (short) (screenWidth >> 3);
                                        cellH = (short) (screenHeight >> 3);
                                        offX = (short) ((screenWidth - (cellW << 3)) >> 1);
                                        offY = (short) ((screenHeight - (cellH << 3)) >> 1);
                                        break;

                                    case 2:
                                        cellW = (short) (screenWidth >> 4);
                                        cellH = (short) (screenHeight >> 4);
                                        offX = (short) ((screenWidth - (cellW << 4)) >> 1);
                                        offY = (short) ((screenHeight - (cellH << 4)) >> 1);
                                        break;

                                    case 3:
                                        cellW = (short) (screenWidth / 15);
                                        cellH = (short) (screenHeight / 15);
                                        offX = (short) ((screenWidth - cellW * 15) >> 1);
                                        offY = (short) ((screenHeight - cellH * 15) >> 1);
                                        break;

                                    // Modes 4, 5 and 6 use tile-sized cells whose origin is
                                    // centred horizontally, and set at half a tile above the top,
                                    // the middle, or half a tile above the bottom.
                                    case 4:
                                        cellW = (short) tileWidth;
                                        cellH = (short) tileHeight;
                                        offX = (short) ((screenWidth - tileWidth) >> 1);
                                        offY = (short) (-tileHeight >> 1);
                                        break;

                                    case 5:
                                        cellW = (short) tileWidth;
                                        cellH = (short) tileHeight;
                                        offX = (short) ((screenWidth - tileWidth) >> 1);
                                        offY = (short) ((screenHeight - tileHeight) >> 1);
                                        break;

                                    case 6:
                                        cellW = (short) tileWidth;
                                        cellH = (short) tileHeight;
                                        offX = (short) ((screenWidth - tileWidth) >> 1);
                                        offY = (short) (screenHeight - (tileHeight >> 1));
                                        break;
                                }
                                cw = cellW;
                                ch = cellH;
                                break;

                            case 20: {
                                // Script text-entry numbers are 2 above the table index. The same
                                // offset applies wherever an entry number is read.
                                int text = readByte() - 2;
                                int hAnchor = readByte();
                                int vAnchor = readByte();
                                placeText(hAnchor, vAnchor, text, -32768, -9999);
                                break;
                            }

                            case 22: {
                                int number = readByte();
                                int high = number >> 16;
                                // The two operands are packed into the low and high nibbles, so 3
                                // and 1 give 0x13.
                                int format = readByte() | (readByte() << 4);
                                int hAnchor = readByte();
                                int vAnchor = readByte();
                                placeText(hAnchor, vAnchor, number, high, format);
                                break;
                            }

                            case 23:
                                // Gives a non-negative value below the operand. An operand of 0
                                // throws, which stops the game through the handler.
                                storeVar(scriptData[pc++], (rng.nextInt() & 0x7fffffff) % readByte());
                                break;

                            case 28:
                                // Colour operands are masked to 0-255, so a literal -1 becomes
                                // 255.
                                fillRed = (short) (readByte() & 0xff);
                                fillGreen = (short) (readByte() & 0xff);
                                fillBlue = (short) (readByte() & 0xff);
                                break;

                            case 29:
                                // Width and height arrive in 64ths of a cell and are converted to
                                // pixels. The two anchor operands are read last.
                                drawRegion((short) readShort(), (short) (toPixelX(readShort()) >> 7), (short) (toPixelY(readShort()) >> 7), (short) readShort(), (short) readShort());
                                break;

                            case 31:
                                GameState.setScreen((byte) readByte());
                                break;

                            case 34:
                                System.err.println(readName());
                                break;

                            case 35:
                                GameState.refresh();
                                break;

                            case 38:
                                saveRecords();
                                break;

                            case 39:
                                loadRecords();
                                break;

                            case 40: {
                                byte varRef2 = scriptData[pc++];
                                int off2 = readByte() * 2;
                                // ext op 40 reads 16-bit slot n of saveBuf from bytes 2n and 2n+1.
                                // The high byte is signed.
                                storeVar(varRef2, (saveBuf[off2 + 0] & 0xff) + (saveBuf[off2 + 1] << 8));
                                break;
                            }

                            case 41: {
                                int val2 = resolveVar(scriptData[pc++]);
                                int off3 = readByte() * 2;
                                saveBuf[off3++] = (byte) val2;
                                saveBuf[off3] = (byte) (val2 >> 8);
                                break;
                            }

                            case 42: {
                                byte var7 = scriptData[pc++];
                                storeVar(var7, resolveVar(var7) * readByte());
                                break;
                            }

                            // Division by zero is skipped and the variable is left unchanged. Java
                            // truncates toward zero, so -7 divided by 2 gives -3.
                            case 43: {
                                byte var8 = scriptData[pc++];
                                int div = readByte();
                                if (div == 0)
                                    break;
                                storeVar(var8, resolveVar(var8) / div);
                                break;
                            }

                            case 45:
                                // Turning sound off also stops any playing sound.
                                if (readByte() == 0) {
                                    if (CGame.soundPlayer != null)
                                        CGame.soundPlayer.stop();
                                    CGame.soundEnabled = false;
                                } else {
                                    CGame.soundEnabled = true;
                                }
                                break;

                            case 46:
                                if (readByte() == 0)
                                    CGame.vibrationEnabled = false;
                                else
                                    CGame.vibrationEnabled = true;
                                break;

                            case 47:
                                vibrate(readByte(), readShort());
                                break;

                            case 48:
                                cmpResult = 0;
                                if (CGame.vibrationSupported)
                                    cmpResult = 1;
                                break;

                            case 52: {
                                byte varX = scriptData[pc++];
                                byte varY = scriptData[pc++];
                                // Stores the camera-to-target distance in whole tiles, rounded up.
                                // A gap of 25 pixels with 16-pixel tiles gives (25+15)/16 = 2.
                                storeVar(varX, (Math.abs(cameraX - targetX >> 7) + tileWidth - 1) / tileWidth);
                                storeVar(varY, (Math.abs(cameraY - targetY >> 7) + tileHeight - 1) / tileHeight);
                                break;
                            }

                            case 53:
                                scrollStep = readByte();
                                break;

                            case 54:
                                // Sets the range of text entries saveRecords and loadRecords
                                // carry, using the usual entry offset of 2.
                                saveBase = readByte() - 2;
                                saveCount = readByte();
                                break;

                            case 56: {
                                byte d = scriptData[pc++];
                                int str_num = readByte() - 2;
                                int len = readByte();
                                // Stores the character code at a position, or 0 when the position
                                // is negative or past the end.
                                if (TextTable.getStringLength(str_num) <= len || len < 0) {
                                    storeVar(d, 0);
                                    break;
                                }
                                storeVar(d, TextTable.stringData[TextTable.stringOffsets[str_num] + len] & 0xff);
                                break;
                            }

                            // ext op 57 edits one character. Past the end, a nonzero value pads
                            // with spaces up to the index, then writes the character, a '|' and a
                            // terminator if there is room; a zero value does nothing. Inside the
                            // string, a nonzero value replaces the character, and zero deletes it
                            // by shifting the rest of the entry left. For example, "AB" with index
                            // 4 and 'C' becomes "AB  C|".
                            case 57: {
                                byte value2 = (byte) readByte();
                                int id2 = readByte() - 2;
                                int index2 = readByte();
                                if (index2 < 0)
                                    break;
                                short sOffset = TextTable.stringOffsets[id2];
                                short eOffset = TextTable.stringOffsets[id2 + 1];
                                int len2 = TextTable.getStringLength(id2);
                                if (len2 <= index2) {
                                    if (value2 == 0)
                                        break;
                                    for (; len2 < index2; len2++)
                                        TextTable.stringData[sOffset + len2] = 32;

                                    TextTable.stringData[sOffset + len2++] = value2;
                                    TextTable.stringData[sOffset + len2++] = 124;
                                    if (sOffset + len2 < eOffset)
                                        TextTable.stringData[sOffset + len2] = 0;
                                } else
                                if (value2 != 0) {
                                    TextTable.stringData[sOffset + index2] = value2;
                                } else {
                                    int tmpIdx;
                                    for (tmpIdx = sOffset + index2; tmpIdx < eOffset - 1; tmpIdx++)
                                        TextTable.stringData[tmpIdx] = TextTable.stringData[tmpIdx + 1];

                                    TextTable.stringData[tmpIdx] = 0;
                                }
                                TextTable.measureString(id2);
                                break;
                            }

                            case 65: {
                                int tx = readByte();
                                int ty = readByte();
                                // The camera jumps to the corner of tile (tx, ty), and the view is
                                // centred on it at once. Tile 10 with 16-pixel tiles and
                                // halfViewWidth 88 gives viewX 72.
                                targetX = (tx * tileWidth) << 7;
                                targetY = (ty * tileHeight) << 7;
                                updateCamera();
                                cameraX = targetX;
                                cameraY = targetY;
                                cameraSpeedX = 0;
                                cameraSpeedY = 0;
                                viewX = cameraX - halfViewFixedX >> 7;
                                viewY = cameraY - halfViewFixedY >> 7;
                                cameraSet = true;
                                needsRefresh = true;
                                break;
                            }

                            case 69: {
                                byte varRef5 = scriptData[pc++];
                                short addr = readAddress();
                                // The element index is doubled because table entries are 16 bits,
                                // little-endian.
                                int off5 = readByte() << 1;
                                storeVar(varRef5, (scriptData[addr + off5] & 0xff) + (scriptData[addr + off5 + 1] << 8));
                                break;
                            }

                            case 72: {
                                byte var14 = scriptData[pc++];
                                // The AND and OR results are also left in cmpResult.
                                cmpResult = resolveVar(var14) & readByte();
                                storeVar(var14, cmpResult);
                                break;
                            }

                            case 73: {
                                byte var13 = scriptData[pc++];
                                cmpResult = resolveVar(var13) | readByte();
                                storeVar(var13, cmpResult);
                                break;
                            }

                            case 74: {
                                byte var17 = scriptData[pc++];
                                storeVar(var17, resolveVar(var17) << readByte());
                                break;
                            }

                            case 78:
                                mapName = readName();
                                break;

                            case 79:
                                // Added as unsigned, and it accumulates within the frame, since
                                // runFrame resets it only before scripts run.
                                sortPasses += readByte() & 0xff;
                                break;

                            case 82:
                                // Targets this actor's position. In camera mode 1, a move within
                                // the scroll limits with no forced redraw just updates the camera.
                                // A larger jump also recentres the view and requests a map redraw.
                                // Other camera modes leave the camera to updateCamera.
                                targetX = worldX << 7;
                                targetY = worldY << 7;
                                updateCamera();
                                if (cameraMode == 1) {
                                    if (Math.abs(cameraX - targetX) <= (scrollLimitX << 7) && Math.abs(cameraY - targetY) <= (scrollLimitY << 7) && !forceRedraw) {
                                        cameraX = targetX;
                                        cameraY = targetY;
                                    } else {
                                        cameraX = targetX;
                                        cameraY = targetY;
                                        viewX = cameraX - halfViewFixedX >> 7;
                                        viewY = cameraY - halfViewFixedY >> 7;
                                        needsRefresh = true;
                                        forceRedraw = true;
                                    }
                                }
                                cameraSet = true;
                                break;

                            case 86: {
                                int str = readByte() - 2;
                                // Empties the entry by writing '|' and then a terminator if there
                                // is room, and sets its width to 0.
                                int pos = TextTable.stringOffsets[str];
                                TextTable.stringData[pos] = 124;
                                pos++;
                                if (pos < TextTable.stringOffsets[str + 1])
                                    TextTable.stringData[pos] = 0;
                                TextTable.stringWidths[str] = 0;
                                break;
                            }

                            case 87: {
                                int dst = readByte() - 2;
                                int src = readByte() - 2;
                                short srcEnd = TextTable.stringOffsets[src + 1];
                                int out = TextTable.stringOffsets[dst];
                                // Copies up to the source terminator or the end of the source's
                                // space, then copies the measured size instead of measuring again.
                                for (int in = TextTable.stringOffsets[src]; in < srcEnd && TextTable.stringData[in] != 0; in++) {
                                    TextTable.stringData[out] = TextTable.stringData[in];
                                    out++;
                                }
                                if (out < TextTable.stringOffsets[dst + 1])
                                    TextTable.stringData[out] = 0;
                                TextTable.stringWidths[dst] = TextTable.stringWidths[src];
                                TextTable.stringHeights[dst] = TextTable.stringHeights[src];
                                break;
                            }

                            case 88: {
                                byte varRef6 = scriptData[pc++];
                                int str2 = readByte() - 2;
                                // Gives the entry's width in 64ths of a cell. A 32-pixel width
                                // with cellW 16 gives 128.
                                storeVar(varRef6, toCellX(TextTable.stringWidths[str2] << 7));
                                break;
                            }

                            case 89:
                                // Places the actor at a position given in 64ths of a cell. The
                                // frame is cleared so the box is recomputed at the next draw.
                                frame = -1;
                                fixedX = toPixelX(readShort());
                                fixedY = toPixelY(readShort());
                                worldX = (short) (fixedX >> 7);
                                worldY = (short) (fixedY >> 7);
                                cellX = (short) (worldX / cw);
                                cellY = (short) (worldY / ch);
                                break;

                            case 91:
                                cmpResult = GameState.lastKey;
                                storeVar(scriptData[pc++], cmpResult);
                                break;

                            case 92:
                                // The same scaling as ext op 6, so the actor sorts after ordinary
                                // ones.
                                delay = (short) (readByte() * 1000);
                                break;

                            case 93: {
                                byte var4 = scriptData[pc++];
                                byte var5 = scriptData[pc++];
                                storeVar(var4, mapWidth);
                                storeVar(var5, mapHeight);
                                break;
                            }

                            case 101:
                                // Turns on stack-mode calls, with the stack starting at the given
                                // script address. Setting bit 15 makes returnPc negative.
                                returnPc = (short) (readShort() | 0x8000);
                                break;

                            case 102: {
                                byte var6 = scriptData[pc++];
                                byte var7 = scriptData[pc++];
                                storeVar(var6, screenWidth);
                                storeVar(var7, screenHeight);
                                break;
                            }

                            case 104:
                                placeAt(readByte(), readByte(), readByte() & 0xff);
                                break;

                            case 105: {
                                byte var9 = scriptData[pc++];
                                int div2 = readByte();
                                if (div2 == 0)
                                    break;
                                storeVar(var9, resolveVar(var9) % div2);
                                break;
                            }

                            // Each of these ops steps over one operand byte and does nothing else.
                            case 130:
                                pc++;
                                break;

                            case 157: {
                                // Writes the decimal form of a value into an entry and measures it
                                // again.
                                int str3 = readByte() - 2;
                                TextTable.setString(str3, Integer.toString(readByte()));
                                TextTable.measureString(str3);
                                break;
                            }

                            case 158: {
                                int dst2 = readByte() - 2;
                                int src2 = readByte() - 2;
                                StringBuffer buffer = new StringBuffer(TextTable.getString(dst2));
                                buffer.append(TextTable.getString(src2));
                                TextTable.setString(dst2, buffer.toString());
                                // The appended width is added instead of measuring the joined
                                // string again.
                                TextTable.stringWidths[dst2] += TextTable.stringWidths[src2];
                                break;
                            }

                            case 163:
                                readByte();
                                break;

                            case 164:
                                TextTable.measureString(readShort() - 2);
                                break;

                            // Flag bit 0 joins all lines into the target entry, separated by '|',
                            // with the widest line as its width. Otherwise each line goes into its
                            // own entry, starting at the target. Flag bit 1 makes each '|' in the
                            // source force a line break; otherwise '|' counts as a breakable
                            // space. Flag values below 2 turn '|' into spaces in the output.
                            case 165: {
                                // word-wraps a text entry into lines no wider than the given number of cells
                                byte flags = (byte) readByte();
                                int target = readByte() - 2;
                                int source = readByte() - 2;
                                // The width limit is given in cells, so 5 cells of 16 pixels allow
                                // 80 pixels.
                                short maxWidth = (short) (readByte() * cellW);
                                // The added '|' gives the last word a break point, so the final
                                // line is flushed.
                                String text = TextTable.getString(source) + '|';
                                String line = "";
                                String joined = "";
                                short lineWidth = 0;
                                short pos = 0;
                                short breakPos = -1;
                                short textLength = (short) text.length();
                                short widest = 0;
                                short lineStart = 0;
                                // Counts the lines produced, which scripts can then read through
                                // cmpResult.
                                cmpResult = 0;
                                while (pos < textLength) {
                                    switch (text.charAt(pos)) {
                                        case ' ':
                                            // A space records a possible break point, then falls
                                            // through to add its width like any other character.
                                            breakPos = pos;
                                        default: {
                                            TextTable.mapChar((short) text.charAt(pos));
                                            lineWidth += TextTable.charAdvance;
                                            break;
                                        }
                                        case '|': {
                                            if ((flags & 2) != 0) {
                                                breakPos = -1;
                                                lineWidth = 9999;
                                                break;
                                            }
                                            breakPos = pos;
                                            TextTable.mapChar((short) 32);
                                            lineWidth += TextTable.charAdvance;
                                            break;
                                        }
                                        // These markers also skip the character that follows them,
                                        // adding no width. The last one also switches the font.
                                        case '\u00a4':
                                            pos++;
                                            break;
                                        case '\u00aa':
                                            pos++;
                                            break;
                                        case '\u00ac':
                                            pos++;
                                            TextTable.switchFont();
                                            break;
                                    }
                                    pos++;
                                    // A line is emitted only once the width passes the limit or
                                    // the text runs out.
                                    if (lineWidth <= maxWidth && pos < textLength)
                                        continue;
                                    short lineEnd = breakPos;
                                    // With no break point, the line is cut at the current
                                    // position, dropping a trailing '|'.
                                    if (breakPos == -1) {
                                        lineEnd = pos;
                                        if (text.charAt(pos - 1) == '|')
                                            lineEnd--;
                                        breakPos = lineEnd;
                                    }
                                    String lineText;
                                    if (flags < 2) {
                                        lineText = "";
                                        for (int k = lineStart; k < lineEnd; k++) {
                                            char letter = text.charAt(k);
                                            if (letter == '|')
                                                letter = ' ';
                                            lineText = lineText + letter;
                                        }
                                    } else {
                                        lineText = text.substring(lineStart, lineEnd);
                                    }
                                    if ((flags & 1) != 0) {
                                        if (widest < lineWidth)
                                            widest = lineWidth;
                                        TextTable.stringWidths[target] = widest;
                                        joined = joined + lineText + '|';
                                    } else {
                                        TextTable.stringWidths[target] = lineWidth;
                                        TextTable.setString(target, lineText);
                                        target++;
                                    }
                                    // Scanning restarts just after the break, so characters that
                                    // overflowed past a space are measured again on the next line.
                                    pos = lineStart = (short) (breakPos + 1);
                                    breakPos = -1;
                                    lineWidth = 0;
                                    cmpResult++;
                                }
                                // The last separator is dropped so the joined entry doesn't end
                                // with an empty line.
                                if (joined.endsWith("|"))
                                    joined = joined.substring(0, joined.length() - 1);
                                if ((flags & 1) != 0)
                                    TextTable.setString(target, joined);
                                break;
                            }

                            case 172:
                                pc++;
                                break;

                            case 177: {
                                byte var16 = scriptData[pc++];
                                // Arithmetic shift, so negative values stay negative.
                                storeVar(var16, resolveVar(var16) >> readByte());
                                break;
                            }

                            case 181:
                                // Margins are in 64ths of a cell and take effect at the next
                                // enterPage that reloads images.
                                marginCellsLeft = (short) readByte();
                                marginCellsTop = (short) readByte();
                                marginCellsRight = (short) readByte();
                                marginCellsBottom = (short) readByte();
                                marginsChanged = true;
                                break;

                            case 186:
                                pc++;
                                break;

                            case 188:
                                pc++;
                                break;

                            case 192:
                                cmpResult = GameState.menuChoice;
                                break;

                            case 193: {
                                byte var15 = scriptData[pc++];
                                cmpResult = resolveVar(var15) ^ readByte();
                                storeVar(var15, cmpResult);
                                break;
                            }

                            case 196: {
                                byte var6 = scriptData[pc++];
                                short addr2 = readAddress();
                                int off6 = readByte() << 1;
                                int val6 = resolveVar(var6);
                                scriptData[addr2 + off6] = (byte) (val6 & 0xff);
                                scriptData[addr2 + off6 + 1] = (byte) (val6 >> 8);
                                break;
                            }

                            case 199:
                                // Converts pixels to 64ths of a cell. 16 pixels with cellW 16
                                // gives 64, and ext ops 201 and 202 convert back.
                                storeVar(scriptData[pc++], (readByte() << 6) / cellW);
                                break;

                            case 200:
                                storeVar(scriptData[pc++], (readByte() << 6) / cellH);
                                break;

                            case 201:
                                storeVar(scriptData[pc++], (readByte() * cellW) >> 6);
                                break;

                            case 202:
                                storeVar(scriptData[pc++], (readByte() * cellH) >> 6);
                                break;

                            case 215:
                                storeVar(scriptData[pc++], TextTable.getStringLength(readByte() - 2));
                                break;

                            case 229: {
                                textSource = readName();
                                // enterPage's branch for an unchanged cacheKey then rebuilds the
                                // font sheet.
                                TextTable.loaded = false;
                                break;
                            }

                            case 230:
                                // Stays on until the next enterPage, saveRecords or loadRecords
                                // finishes.
                                showProgress = true;
                                break;

                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }
            } while (true);
        }
        catch (Exception exception) {
            // Any exception while interpreting stops the whole game, not just this actor.
            CGame.running = false;
            return true;
        }
    }

}
