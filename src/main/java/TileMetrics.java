/*
 * Loads a sprite sheet, meaning frame records from a .bin resource plus the PNG images the frames
 * are cut from, and draws single frames by clipping a whole image to the frame's rectangle. `load`
 * parses one of several header layouts, which may also set `TextTable`'s first glyph and slot
 * count and `ScriptActor.sheetFormat`. The constructor then sizes `frameImages` and `loadImages`
 * fills it. Each record is `frameStride` bytes: unsigned source x and y, 7-bit width and height,
 * and 7-bit signed offsets whose top bits, with a seventh byte when present, select the image.
 * `drawFrame` reads the static `absolutePos` flag to choose view or screen bounds.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMetrics
{
    /**
     * Resource paths of the images; index i matches `frameImages[i]` and the image index packed
     * into each frame.
     */
    private String[] imageNames;
    private byte[] frameData;
    private Image[] frameImages;
    private int frameCount;
    /**
     * 6 bytes when there are at most four images, since two flag bits address them; 7 otherwise,
     * the extra byte adding higher index bits.
     */
    private int frameStride;

    /**
     * Returns early if the resource is missing or the layout byte is not 0 to 3, leaving
     * `imageNames` null. Other read errors are swallowed, and the stream is closed in `finally`.
     */
    private void load( String fileName, boolean extendedCharSet )
    {
        InputStream is = null;
        try
        {
            if( ( is = getClass().getResourceAsStream( "/" + fileName + ".bin" ) ) == null ) return;
            // frames
            frameCount = is.read() & 255;
            if( frameCount != 0 )
            {
                // Plain layout: frame count high byte, then the image count, with images named
                // objset0.png onward and no font data.
                frameCount |= is.read() << 8;
                imageNames = new String[ (byte) is.read()];
                int k = 0;
                while( k < imageNames.length )
                {
                    imageNames[ k ] = "objset" + k + ".png";
                    k++;
                }
            }
            else
            {
                // Layouts 0 and 1 repeat the plain header, then a font count and two bytes per
                // font; the slot count is fixed at 192.
                ScriptActor.sheetFormat = (short) ( is.read() & 255 );
                if( ScriptActor.sheetFormat == 0 || ScriptActor.sheetFormat == 1 )
                {
                    frameCount = is.read() & 255;
                    frameCount |= is.read() << 8;
                    imageNames = new String[ (byte) is.read()];
                    int k = 0;
                    while( k < imageNames.length )
                    {
                        imageNames[ k ] = "objset" + k + ".png";
                        k++;
                    }
                    TextTable.fontCount = (byte) is.read();
                    TextTable.charCount = 192;
                    int fonts = TextTable.fontCount;
                    if( fonts != 0 )
                    {
                        // Only the first font's two-byte entry is kept as firstChar; the rest are
                        // read just to move the stream past them.
                        TextTable.firstChar = -1;
                        // With `extendedCharSet` the earlier `averageOffset` is kept; otherwise it
                        // is cleared.
                        if( !extendedCharSet )
                        {
                            TextTable.averageOffset = 0;
                        }
                        int font = 0;
                        while( font < fonts )
                        {
                            short glyphStart = (short) is.read();
                            glyphStart = (short) ( glyphStart & 255 | is.read() << 8 );
                            if( TextTable.firstChar == -1 )
                            {
                                TextTable.firstChar = glyphStart;
                            }
                            font++;
                        }
                    }
                }
                else
                {
                    if( ScriptActor.sheetFormat != 2 && ScriptActor.sheetFormat != 3 ) return;
                    frameCount = is.read() & 255;
                    frameCount |= is.read() << 8;
                    // Layouts 2 and 3 store each name as a length byte followed by that many
                    // bytes; layout 3 adds two bytes per name, which are skipped.
                    imageNames = new String[ is.read()];
                    int k = 0;
                    while( k < imageNames.length )
                    {
                        int nameLength = is.read();
                        StringBuffer name = new StringBuffer( nameLength );
                        int j = 0;
                        while( j < nameLength )
                        {
                            name.append( (char) is.read() );
                            j++;
                        }
                        imageNames[ k ] = "/" + name.toString();
                        if( ScriptActor.sheetFormat == 3 )
                        {
                            is.read();
                            is.read(); // ignore
                        }
                        k++;
                    }
                    int fonts = (byte) is.read();
                    // Bit 7 of the font byte selects the 224-slot character set, and the low seven
                    // bits are the font count.
                    if( ( fonts & 0x80 ) != 0 )
                    {
                        TextTable.charCount = 224;
                        fonts &= 0x7f;
                    }
                    else
                    {
                        TextTable.charCount = 192;
                    }
                    TextTable.fontCount = (byte) fonts;
                    if( fonts != 0 )
                    {
                        TextTable.firstChar = -1;
                        if( !extendedCharSet )
                        {
                            TextTable.averageOffset = 0;
                        }
                        int font = 0;
                        while( font < fonts )
                        {
                            short glyphStart = (short) is.read();
                            glyphStart = (short) ( glyphStart & 255 | is.read() << 8 );
                            if( TextTable.firstChar == -1 )
                            {
                                TextTable.firstChar = glyphStart;
                            }
                            font++;
                        }
                    }
                }
            }
            if( imageNames.length <= 4 )
            {
                frameStride = 6;
            }
            else
            {
                frameStride = 7;
            }
            // Reads all frame records with one call.
            frameData = new byte[ frameCount * frameStride ];
            is.read( frameData );
        }
        catch( Exception ignore ) { }
        finally
        {
            try
            {
                if( is != null ) is.close();
            }
            catch( Exception ignore ) { }
        }
    }

    /**
     * `load` must leave `imageNames` set, because `frameImages` is sized from it.
     */
    public TileMetrics( String fileName, boolean extendedCharSet )
    {
        load( fileName, extendedCharSet );
        frameImages = new Image[ imageNames.length ];
        loadImages();
    }

    /**
     * Loads only images still null, so a later call retries just the ones whose creation failed; a
     * failure leaves its slot null. Like `TextTable.loadStrings`, it claims `ScriptBase.loading`
     * only if the flag is clear.
     */
    public void loadImages()
    {
        boolean reportProgress = false;
        boolean ownsLoading = false;
        if( !ScriptBase.loading )
        {
            ScriptBase.loading = true;
            ownsLoading = true;
            if( reportProgress ) ScriptActor.setProgress( 0 ); // started loading images
        }
        int i = 0;
        while( i < imageNames.length )
        {
            String s;
            // Generated names lack the leading '/' that an absolute resource path for
            // `Image.createImage` needs; names from layouts 2 and 3 already have it.
            if( imageNames[ i ].charAt( 0 ) != '/' )
            {
                s = "/" + imageNames[ i ];
            }
            else
            {
                s = imageNames[ i ];
            }
            int k;
            if( ownsLoading )
            {
                k = i * 100 / imageNames.length;
            }
            else
            {
                k = 5 + 35 * i / imageNames.length;
            }
            if( reportProgress ) ScriptActor.setProgress( k ); // loading images
            try
            {
                if( frameImages[ i ] == null ) frameImages[ i ] = Image.createImage( s );
            }
            catch( Exception ignore ) { }
            i++;
        }
        if( ownsLoading )
        {
            ScriptBase.loading = false;
            ScriptBase.ready = false;
        }
    }

    public byte getOffsetX( int framebase )
    {
        // Shifting left, then right as a byte, sign-extends the low 7 bits and drops the image
        // flag; the result is negated. Example: 0x7e holds -2, so this returns 2, the amount
        // `drawFrame` adds to x.
        return (byte) -( (byte) ( frameData[ framebase * frameStride + 4 ] << 1 ) >> 1 );
    }

    public byte getOffsetY( int framebase )
    {
        return (byte) -( (byte) ( frameData[ framebase * frameStride + 5 ] << 1 ) >> 1 );
    }

    /**
     * Bit 7 is an image-index flag, so width and height range from 0 to 127.
     */
    public byte getWidth( int framebase )
    {
        return (byte) ( frameData[ framebase * frameStride + 2 ] & 0x7f );
    }

    public byte getHeight( int framebase )
    {
        return (byte) ( frameData[ framebase * frameStride + 3 ] & 0x7f );
    }

    public static boolean absolutePos = false;

    /**
     * The whole image is drawn, shifted by the frame's source position, and the clip exposes only
     * the frame's width by height, trimmed to the view or screen. Zero-width frames draw nothing.
     */
    public void drawFrame( Graphics g, int framebase, int dstX, int dstY )
    {
        int maxW;
        int maxH;
        if( !absolutePos )
        {
            maxW = ScriptBase.viewWidth;
            maxH = ScriptBase.viewHeight;
        }
        else
        {
            maxW = ScriptBase.screenWidth;
            maxH = ScriptBase.screenHeight;
        }
        int base = framebase * frameStride;
        short packedX = frameData[ base + 2 ]; // flagW | fw
        short packedY = frameData[ base + 3 ]; // flagH | fh
        short width = (short) ( packedX & 0x7f );
        short height = (short) ( packedY & 0x7f );
        if( width <= 0 ) return;
        int clipWidth = width;
        int clipHeight = height;
        packedX = frameData[ base + 4 ]; // flagX | offX
        packedY = frameData[ base + 5 ]; // flagY | offY
        // Bit 7 of the x-offset byte is image bit 0 and bit 7 of the y-offset byte is bit 1; only
        // the y flag set selects image 2.
        short imageIndex = (short) ( packedX >>> 7 & 1 | packedY >>> 6 & 2 );
        if( frameStride == 7 )
        {
            // The seventh byte supplies bit 2 upward: value 1 with both flags clear gives image 4.
            imageIndex |= (short) ( frameData[ base + 6 ] << 2 );
        }
        int overX = 0;
        int overY = 0;
        int drawX = dstX - ( (byte) ( packedX << 1 ) >> 1 );
        int drawY = dstY - ( (byte) ( packedY << 1 ) >> 1 );
        int clipX = drawX;
        int clipY = drawY;
        // At the left or top edge the clip shrinks instead of the image moving: `drawX` -3 with
        // width 10 leaves a 7-pixel clip at x 0.
        if( drawX < 0 )
        {
            overX = drawX;
            clipWidth += overX;
            clipX = 0;
        }
        if( drawY < 0 )
        {
            overY = drawY;
            clipHeight += overY;
            clipY = 0;
        }
        if( clipY + clipHeight > maxH ) clipHeight = maxH - clipY;
        if( clipX + clipWidth > maxW ) clipWidth = maxW - clipX;
        // Margins are added after trimming, so the clip stays inside the view's area on screen.
        if( !absolutePos )
        {
            drawX += ScriptBase.marginLeft;
            drawY += ScriptBase.marginTop;
            clipX += ScriptBase.marginLeft;
            clipY += ScriptBase.marginTop;
        }
        g.setClip( clipX, clipY, clipWidth, clipHeight );
        // Source position inside the image, 0 to 255; subtracting it lines the frame's pixels up
        // with the clip rectangle.
        int anchorX = frameData[ base + 0 ];
        if( anchorX < 0 ) anchorX &= 0xff; // read as unsigned byte
        int anchorY = frameData[ base + 1 ];
        if( anchorY < 0 ) anchorY &= 0xff;
        g.drawImage( frameImages[ imageIndex ], drawX - anchorX, drawY - anchorY, 0 );
    }
}
