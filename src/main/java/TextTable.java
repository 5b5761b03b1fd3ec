/*
 * Holds the string table and a bitmap font taken from a `TileMetrics` sheet, and draws strings and
 * numbers glyph by glyph. `initSheet` must run first. It derives per-character advances from frame
 * metrics and sets `lineHeight`. Then `loadStrings` reads the string resource and `measureString`
 * caches each string's width and height. Strings are bytes between consecutive `stringOffsets`;
 * '|' separates lines and, as `setString` writes it, ends a string, and '^' marks where
 * `drawString` inserts a number. Each byte maps to a glyph frame through `mapChar`, with a second
 * outline frame `charCount` frames further on. All state is static, including the loop counters
 * `charIndex` and `innerIndex` shared by `drawString` and `drawNumber`.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class TextTable
{
    /**
     * Resource name `initSheet` uses instead of text.txt when non-empty.
     */
    public static String textFileName = "";
    /**
     * Two bytes longer than the data, so `drawString`'s look one byte past the last string stays
     * in bounds.
     */
    public static byte[] stringData;
    /**
     * `stringCount + 1` entries: string i spans from `stringOffsets[i]` up to `stringOffsets[i +
     * 1]`, and the last entry is the data length.
     */
    public static short[] stringOffsets;
    /**
     * Filled by `measureString`: widest line plus one, in pixels.
     */
    public static short[] stringWidths;
    /**
     * Filled by `measureString`: `lineHeight` times the number of lines.
     */
    public static short[] stringHeights;
    private static int stringCount;
    /**
     * Advance per glyph slot, indexed by the slot `mapChar` computes.
     */
    private static byte[] charAdvances;
    public static byte fontCount;
    /**
     * Frame index of glyph slot 0, taken from the sheet's first font entry; slot t is frame
     * `firstChar + t`.
     */
    public static short firstChar;
    /**
     * Mean left offset of the glyphs, subtracted from each line's start x.
     */
    public static byte averageOffset;
    /**
     * Number of glyph slots, 192 or 224; each glyph's outline frame lies this many frames after
     * it.
     */
    public static short charCount = 192;
    /**
     * Advance of the character last passed to `mapChar`, set as a side effect.
     */
    public static byte charAdvance;
    public static TileMetrics sheet;
    private static int charIndex;
    private static int innerIndex;

    /**
     * Codes below 32 share slot 0, the space. Printable codes use code - 32, and with a 192-slot
     * font codes 160 to 255 drop to slots 96 to 191. Example: 'A' (65) gives slot 33, frame
     * `firstChar + 33`.
     */
    public static short mapChar( short textChar )
    {
        textChar = (short) ( textChar & 0xff );
        short t = (short) ( textChar - 32 );
        if( textChar < 32 )
        {
            t = 0;
        }
        if( textChar >= 160 && charCount == 192 )
        {
            t = (short) ( textChar - 64 );
        }
        charAdvance = charAdvances[ t ];
        return (short) ( firstChar + t );
    }

    /**
     * Line spacing in pixels, set by `computeLineHeight`.
     */
    public static short lineHeight;

    /**
     * 1.25 times the height of 'A': a 12-pixel 'A' gives 120 >> 3 = 15.
     */
    public static void computeLineHeight()
    {
        lineHeight = (short) ( sheet.getHeight( mapChar( (short) 65 ) ) * 10 >> 3 );
    }

    /**
     * Copies the bytes as Latin-1 chars, leaving out the final byte that `getStringLength`
     * excludes.
     */
    public static String getString( int tblEntryIdx )
    {
        int length = getStringLength( tblEntryIdx );
        short wordRangeStart = stringOffsets[ tblEntryIdx ];
        char[] wordValues = new char[ length ];
        for( int k = 0; k < length; k++ )
        {
            wordValues[ k ] = (char) ( stringData[ wordRangeStart + k ] & 0xff );
        }
        return new String( wordValues, 0, length );
    }

    /**
     * Counts bytes up to the next offset or the first zero byte, then drops one for the closing
     * '|'. Example: a slot holding exactly "HI|" loops three times and returns 2. An empty slot
     * gives -1.
     */
    public static int getStringLength( int tblEntryIdx )
    {
        short j = stringOffsets[ tblEntryIdx + 1 ];
        int i = stringOffsets[ tblEntryIdx ];
        int k = -1;
        while( i < j && stringData[ i ] != 0 )
        {
            i++;
            k++;
        }
        return k;
    }

    /**
     * Writes the low byte of each char, then '|', then a zero byte if room is left so readers stop
     * there. The value plus '|' must fit in the slot. Cached width and height are not recomputed,
     * so `drawString` still lays the string out by the old measurements.
     */
    public static void setString( int textIdx, String value )
    {
        int textWriteIdx = stringOffsets[ textIdx ];
        int i = 0;
        while( i < value.length() )
        {
            stringData[ textWriteIdx++ ] = (byte) value.charAt( i );
            i++;
        }
        stringData[ textWriteIdx++ ] = 124; // 0x7c, '|'
        if( textWriteIdx != stringOffsets[ textIdx + 1 ] )
        {
            stringData[ textWriteIdx ] = 0;
        }
    }

    /**
     * `TileMetrics.load` must have set `firstChar` and `charCount` first. Slot 0 is skipped by the
     * loop and filled afterwards.
     */
    public void initSheet( TileMetrics objset )
    {
        sheet = objset;
        charAdvances = new byte[ charCount ];
        int offsetSum = 0;
        int offsetCount = 0;
        for( int m = 1; m < charCount; m++ )
        {
            int spriteIdx = m + firstChar;
            byte offset = TextTable.sheet.getOffsetX( spriteIdx );
            byte outlineOffset = TextTable.sheet.getOffsetX( spriteIdx + charCount );
            int right = TextTable.sheet.getOffsetX( spriteIdx ) + TextTable.sheet.getWidth( spriteIdx );
            int outlineRight = TextTable.sheet.getOffsetX( spriteIdx + charCount ) + TextTable.sheet.getWidth( spriteIdx + charCount );
            // `outlineOffset` differs from `outlineRight` only when the outline frame has nonzero
            // width. The advance then spans both frames. Example: glyph offset 1 and width 6
            // (right 7), outline offset 0 and width 8 (right 8), give 8 - 0 - 1 = 7.
            if( outlineOffset != outlineRight )
            {
                int minOffset = Math.min( offset, outlineOffset );
                charAdvances[ m ] = (byte) ( Math.max( right, outlineRight ) - minOffset - 1 );
                offsetSum += minOffset;
                offsetCount++;
            }
            else
            {
                // Without an outline the advance is the glyph width minus one, and zero offsets
                // stay out of the average.
                charAdvances[ m ] = (byte) ( right - offset - 1 );
                if( offset != 0 )
                {
                    offsetCount++;
                    offsetSum += offset;
                }
            }
        }

        // The space advance is two thirds of 'A' (slot 33) minus one: an advance of 9 gives 5.
        charAdvances[ 0 ] = (byte) ( charAdvances[ 33 ] * 2 / 3 - 1 );
        if( offsetCount != 0 )
        {
            // averageOffset gets the mean of the nonzero left offsets and is subtracted from each
            // line's start x. If there are none, it keeps its previous value.
            averageOffset = (byte) ( offsetSum / offsetCount );
        }
        // Must come before loadStrings, since measureString multiplies by lineHeight.
        computeLineHeight();
        String fileName = "text.txt";
        if( textFileName.length() != 0 )
        {
            fileName = textFileName;
        }
        // ScriptActor.textSource, when set, overrides both textFileName and "text.txt".
        if( ScriptActor.textSource == null )
        {
            loadStrings( fileName );
        }
        else
        {
            loadStrings( ScriptActor.textSource );
        }
        loaded = true;
    }

    /**
     * The caller that finds `ScriptBase.loading` clear owns it: it reports progress from 0 to 100
     * and clears the flag at the end. Otherwise progress is fitted into 40 to 80 of an outer load.
     */
    private void loadStrings( String fileName )
    {
        boolean ownsLoading = false;
        if( !ScriptBase.loading )
        {
            ScriptBase.loading = true;
            ownsLoading = true;
            ScriptActor.setProgress( 0 ); // started loading font
        }
        InputStream is = getClass().getResourceAsStream( "/" + fileName );
        System.gc();
        System.err.println( "is is open. Heap:" + Runtime.getRuntime().freeMemory() );
        try
        {
            // Little-endian 16-bit count; the high byte goes through a byte cast, so it is read as
            // signed. Offsets below use the same format.
            stringCount = is.read() & 0xff;
            stringCount += (byte) is.read() << 8;
            stringOffsets = new short[ stringCount + 1 ];
            stringWidths = null;
            stringWidths = new short[ stringCount ];
            stringHeights = null;
            stringHeights = new short[ stringCount ];
            int index = 0;
            while( index <= stringCount )
            {
                int offset = is.read() & 0xff;
                offset += (byte) is.read() << 8;
                stringOffsets[ index ] = (short) offset;
                index++;
            }

            // The final offset is the total data length.
            int dataLength = stringOffsets[ stringCount ];
            stringData = new byte[ dataLength + 2 ];
            index = 0;
            while( index < dataLength )
            {
                byte value = (byte) is.read();
                stringData[ index ] = value;
                // A space before '?', '!' or ':' becomes byte 1. `mapChar` still draws it with the
                // space glyph and advance, but it no longer equals 32.
                if( index > 0 && ( value == 63 || value == 33 || value == 58 ) && stringData[ index - 1 ] == 32 )
                {
                    stringData[ index - 1 ] = 1;
                }
                if( index % 1024 == 0 )
                {
                    int percent;
                    if( ownsLoading )
                    {
                        percent = 50 * index / dataLength;
                    }
                    else
                    {
                        percent = 40 + 20 * index / dataLength;
                    }
                    ScriptActor.setProgress( percent ); // loading font
                }
                index++;
            }
            is.close();
            is = null;
        }
        catch( Exception ignore ) { }
        // Runs even if reading failed above, since the catch swallows any exception, including one
        // from a missing resource.
        for( int index = 0; index < stringCount; index++ )
        {
            measureString( index );
            if( index % 32 == 0 )
            {
                int percent;
                if( ownsLoading )
                {
                    percent = 50 + 50 * index / stringCount;
                }
                else
                {
                    percent = 60 + 20 * index / stringCount;
                }
                ScriptActor.setProgress( percent ); // generating font
            }
        }
        if( ownsLoading )
        {
            ScriptBase.loading = false;
            ScriptBase.ready = false;
        }
    }

    public static boolean loaded = false;

    /**
     * Word wrap calls this at the font marker. TileMetrics.load keeps only the first font's start,
     * so the one font stays selected and measuring goes on with it.
     */
    public static void switchFont()
    {
    }

    /**
     * Drops every CR and stops at LF, which is not returned. At end of stream it returns the text
     * read so far, or null if there is none; a null stream also gives null. Each byte becomes one
     * char, with no multi-byte decoding.
     */
    public static String readLine( InputStream reader ) throws Exception
    {
        StringBuffer stringWriter = new StringBuffer();
        int readCount = 0;
        if( reader != null )
        {
            do
            {
                int c;
                do
                {
                    if( ( c = reader.read() ) < 0 )
                    {
                        return stringWriter.length() == 0 ? null : stringWriter.toString();
                    }
                } while( c == 13 );
                if( c == 10 )
                {
                    return stringWriter.toString();
                }
                stringWriter.append( (char) c );
            } while( true );
        }
        else
        {
            return null;
        }
    }

    /**
     * Draws string `-textIdx`. `textAlign` 1 centres and 2 right-aligns on x; `textAlignVertical`
     * does the same on y using the cached height. Single-line strings without a number take the
     * shorter path at the end, which uses the cached width. The rest are laid out line by line.
     */
    public static void drawString( Graphics g, int style, int textXOffset, int textYOffset, int textAlign, int textAlignVertical, int textIdx, int textWithNumberVariable )
    {
        // Glyphs and advances of one line; a line may hold at most 256 glyphs, substituted digits
        // included.
        short glyphs[] = new short[ 256 ];
        byte advances[] = new byte[ 256 ];
        int h = 0;
        int itemWidth = 0;
        boolean lineBreak = false;
        int textIndex = -textIdx; // the text index is passed negated
        int textY = textYOffset + ( lineHeight >> 1 );
        switch( textAlignVertical )
        {
            default:
                break;
            case 2: // 0x2
                textY -= stringHeights[ textIndex ];
                break;
            case 1: // 0x1
                textY -= stringHeights[ textIndex ] >> 1;
                break;
        }
        // Byte length of the whole slot, including the terminator and any trailing zero bytes.
        int length = stringOffsets[ textIndex + 1 ] - stringOffsets[ textIndex ]; // text word length
        if( stringHeights[ textIndex ] != lineHeight || textWithNumberVariable != -999999 ) // multi-line or with a number
        {
            String text = "";
            if( textWithNumberVariable != -999999 ) // string ^ has to be replaced by a variable
            {
                text = Integer.toString( textWithNumberVariable );
            }
            int lineY = -9999;
            charIndex = 0;
            while( charIndex < length )
            {
                int textChar = stringData[ stringOffsets[ textIndex ] + charIndex ] & 0xff;

                if( textChar == 124 ) // 0x7c '|'
                {
                    lineBreak = true;
                    // A '|' followed by a zero byte ends the string; setting `length` to
                    // `charIndex` stops the loop after this pass.
                    if( stringData[ stringOffsets[ textIndex ] + charIndex + 1 ] == 0 ) // last character
                    {
                        length = charIndex;
                    }
                }
                else if( textChar == 94 && textWithNumberVariable != -999999 ) // 0x5e '^' // replace text with number
                {
                    // The number's digits replace the '^'. Without a number, '^' falls to the else
                    // branch and is drawn as an ordinary glyph.
                    for( innerIndex = 0; innerIndex < text.length(); innerIndex++ )
                    {
                        glyphs[ h ] = mapChar( (short) text.charAt( innerIndex ) );
                        advances[ h ] = charAdvance;
                        itemWidth += charAdvance;
                        h++;
                    }
                }
                else // replace text with sprite chars
                {
                    glyphs[ h ] = mapChar( (short) textChar );
                    advances[ h ] = charAdvance;
                    itemWidth += charAdvance;
                    h++;
                }
                if( charIndex == length - 1 ) // last character
                {
                    lineBreak = true;
                }
                if( lineBreak )
                {
                    // An empty line, such as the one between "||", returns without drawing any
                    // later line.
                    if( h <= 0 ) return;
                    // Drops the one-pixel gap after the last glyph before aligning.
                    itemWidth--;
                    int lineX = textXOffset - averageOffset;
                    switch( textAlign )
                    {
                        default:
                            break;
                        case 2: // 0x2
                            lineX -= itemWidth;
                            break;
                        case 1: // 0x1
                            lineX -= itemWidth >> 1;
                            break;
                    }
                    // The start y is computed once, for the first line; later lines add
                    // `lineHeight`. Example: `lineHeight` 15, height 45 and `textAlignVertical` 1
                    // turn y 100 into 100 + 7 - 22 = 85.
                    if( lineY == -9999 )
                    {
                        lineY = textYOffset + ( lineHeight >> 1 );
                        switch( textAlignVertical )
                        {
                            default:
                                break;
                            case 2: // 0x2
                                lineY -= stringHeights[ textIndex ];
                                break;
                            case 1: // 0x1
                                lineY -= stringHeights[ textIndex ] >> 1;
                                break;
                        }
                    }
                    for( innerIndex = 0; innerIndex < h; innerIndex++ )
                    {
                        short textRow = glyphs[ innerIndex ];
                        sheet.drawFrame( g, textRow, lineX, lineY );
                        if( sheet.getWidth( textRow ) != 0 ) // second frame for every text char in the array
                        {
                            sheet.drawFrame( g, textRow + charCount, lineX, lineY );
                        }
                        lineX += advances[ innerIndex ];
                    }

                    h = 0;
                    lineY += lineHeight;
                    itemWidth = 0;
                    lineBreak = false;
                }
                charIndex++;
            }
            return;
        }
        int textX = -9999;
        // Drops the final byte, the closing '|'; the loop also stops at any earlier '|'.
        length--;
        innerIndex = 0;
        while( innerIndex < length )
        {
            int textChar = stringData[ stringOffsets[ textIndex ] + innerIndex ] & 0xff;
            if( textChar == 124 ) // 0x7c '|'
            {
                break;
            }
            // Position is set only at the first glyph, from the cached `stringWidths` and
            // `stringHeights`.
            if( textX == -9999 )
            {
                textX = textXOffset - averageOffset;
                switch( textAlign )
                {
                    default:
                        break;
                    case 2: // 0x2
                        textX -= stringWidths[ textIndex ];
                        break;
                    case 1: // 0x1
                        textX -= stringWidths[ textIndex ] >> 1;
                        break;
                }
                textY = textYOffset + ( lineHeight >> 1 );
                switch( textAlignVertical )
                {
                    default:
                        break;
                    case 2: // 0x2
                        textY -= stringHeights[ textIndex ];
                        break;
                    case 1: // 0x1
                        textY -= stringHeights[ textIndex ] >> 1;
                        break;
                }
            }
            short glyph = mapChar( (short) textChar );
            sheet.drawFrame( g, glyph, textX, textY );
            if( sheet.getWidth( glyph ) != 0 ) // second frame for every single char of the string
            {
                sheet.drawFrame( g, glyph + charCount, textX, textY );
            }
            // `charAdvance` was set for this glyph by the `mapChar` call above.
            textX += charAdvance;
            innerIndex++;
        }
    }

    /**
     * Pads leftNum on the left to numQty chars, with zeros when padMode is 1 and spaces
     * otherwise. Each char sits in a fixed cell as wide as '0'.
     */
    public static void drawNumber( Graphics g, byte glyphQty, int x, int y, int textAlign, int textAlignVertical, int leftNum, int numQty, int padMode )
    {
        // Slot 16 is '0' (48 - 32); its advance is the width of every character cell.
        byte digitWidth = charAdvances[ 16 ]; // digit width
        int x2 = x;
        int y2;
        StringBuffer stringWriter = new StringBuffer( Integer.toString( leftNum ) );
        // Negative when the number already has more chars than `numQty`, so nothing is padded.
        // Example: 42 with `numQty` 4 and `padMode` 1 becomes "0042".
        int padCount = numQty - stringWriter.length();
        charIndex = 0;
        while( charIndex < padCount )
        {
            if( padMode == 1 ) // zero padding
            {
                stringWriter.insert( 0, "0" );
            }
            else // space padding
            {
                stringWriter.insert( 0, " " );
            }
            charIndex++;
        }

        int length = stringWriter.length();
        // Width comes from `numQty`, not the padded length, so a longer number runs past the
        // aligned box. With `digitWidth` 7 and `numQty` 4 it is 27, and centring moves x left by
        // 13.
        int itemWidth = numQty * digitWidth - 1;
        int glyph = mapChar( (short) 48 ); // char 48 is '0' in the textarray
        // Starts from the x offset of '0' rather than averageOffset.
        x2 -= sheet.getOffsetX( glyph );
        switch( textAlign )
        {
            default:
                break;
            case 2: // 0x2
                x2 -= itemWidth;
                break;
            case 1: // 0x1
                x2 -= itemWidth >> 1;
                break;
        }
        y2 = y + ( lineHeight >> 1 );
        // Vertical placement assumes a single line of `lineHeight`.
        switch( textAlignVertical )
        {
            default:
                break;
            case 2: // 0x2
                y2 -= lineHeight;
                break;
            case 1: // 0x1
                y2 -= lineHeight >> 1;
                break;
        }
        charIndex = 0;
        while( charIndex < length )
        {
            glyph = mapChar( (short) stringWriter.charAt( charIndex ) );
            int centerOffset = 0;
            // Narrower chars such as '-' or a space are centred in the cell: `digitWidth` 7 and
            // advance 3 give an offset of 2.
            if( charAdvance < digitWidth )
            {
                centerOffset = digitWidth - charAdvance >> 1;
            }
            sheet.drawFrame( g, glyph, x2 + centerOffset, y2 );
            if( sheet.getWidth( glyph ) != 0 ) // second frame for every single char
            {
                sheet.drawFrame( g, glyph + charCount, x2 + centerOffset, y2 );
            }
            x2 += digitWidth;
            charIndex++;
        }
    }

    /**
     * Caches the width and height `drawString` aligns by. '^' reserves three digit widths, '|'
     * closes a line and a zero byte ends the scan. Example: "HI|" with advances 5 and 3 gives
     * width 9 (8 plus one) and one line.
     */
    public static void measureString( int textIdx )
    {
        int lineCount = 0;
        int lineWidth = 0;
        stringWidths[ textIdx ] = 0;
        int length = TextTable.stringOffsets[ textIdx + 1 ] - TextTable.stringOffsets[ textIdx ];
        int j = 0;
        for( int i = 0; i < length; i++ )
        {
            char ch = (char) ( TextTable.stringData[ TextTable.stringOffsets[ textIdx ] + i ] & 0xff );
            short glyph = mapChar( (short) ch );
            if( ch == 0 )
            {
                break;
            }
            switch( ch )
            {
                default:
                    lineWidth += charAdvance;
                    break;
                case 94: // 0x5e
                    lineWidth += charAdvances[ 16 ] * 3;
                    break;
                case 124: // 0x7c
                    lineCount++;
                    if( stringWidths[ textIdx ] < lineWidth )
                    {
                        stringWidths[ textIdx ] = (short) lineWidth;
                    }
                    lineWidth = 0;
                    break;
            }
        }

        if( stringWidths[ textIdx ] < lineWidth )
        {
            stringWidths[ textIdx ] = (short) lineWidth;
        }
        stringWidths[ textIdx ]++;
        // A string without '|' still counts as one line. Since the usual terminator closes the
        // last line, "A|B|" counts two.
        if( lineCount == 0 )
        {
            lineCount = 1;
        }
        // `drawString` compares this with `lineHeight` to choose its single-line path.
        stringHeights[ textIdx ] = (short) ( lineHeight * lineCount );
    }
}
