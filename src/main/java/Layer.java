/*
 * Records draw requests into one flat buffer of shorts and replays them in `render`. Each entry
 * starts with a word that is either a non-negative frame index (frame, x, y) or a negative marker
 * followed by an opcode: 1 for rectangles, 4 for `TextTable` strings, 6 for `TextTable` numbers. A
 * frame word with bit 15 set and bit 14 clear, or bit 15 of a text or number vAlign, makes that
 * entry screen-relative through the static `TileMetrics.absolutePos` flag. Entries stay in the
 * buffer until `reset` rewinds `commandCount`, so calls made before `reset` append after earlier
 * entries.
 */
import javax.microedition.lcdui.Graphics;

public class Layer
{
    /**
     * Capacity is 500 words: images take 3, text 7, numbers 10 and rectangles 7 or 10. The add
     * methods print a warning once more than 490 words are in use, but write regardless.
     */
    private short[] commands = new short[ 500 ];
    /**
     * Words in use, which is also the next write position; `render` reads only words below it.
     */
    public int commandCount;

    public Layer()
    {
        reset();
    }

    /**
     * `displayObject` must be non-negative, or have bit 15 set with bit 14 clear, for `render` to
     * draw it as a frame. For example, `(short)(0x8000 | 12)` draws frame 12 in screen
     * coordinates.
     */
    public void addImage( short displayObject, short dstX, short dstY )
    {
        commands[commandCount + 0] = displayObject;
        commands[commandCount + 1] = dstX;
        commands[commandCount + 2] = dstY;
        commandCount += 3;
        if( commandCount > 490 )
        {
            System.out.println( "WARNING: spriteBuffer[] reaches maximum array size! iBufSize: " + commandCount + " elements of " + 500 + " in use." );
        }
    }

    /**
     * Text is chosen only when `high` is -32768 and `format` is negative. Any other pair is stored
     * as a number, so a number whose high word is -32768 needs a non-negative `format`.
     */
    public void addText( short x, short y, short hAlign, short vAlign, short index, short high, short format )
    {
        // Text command. The text index is stored negated so the leading word is negative, and
        // drawString negates it back. index must be 1–16384, otherwise the word reads as a
        // frame. Bit 15 of vAlign marks screen-relative text.
        if( high == -32768 && format < 0 )
        {
            commands[commandCount + 0] = (short) -index;
            commands[commandCount + 1] = 4;
            commands[commandCount + 2] = x;
            commands[commandCount + 3] = y;
            commands[commandCount + 4] = hAlign;
            commands[commandCount + 5] = vAlign;
            // `render` passes this word to `drawString` as its style argument.
            commands[commandCount + 6] = 0;
            commandCount += 7;
            if( commandCount > 490 )
            {
                System.out.println( "WARNING: spriteBuffer[] reaches maximum array size! iBufSize: " + commandCount + " elements of " + 500 + " in use." );
            }
        }
        else
        {
            // Number command. The 32-bit value has index as low word and high as high word. The
            // low nibble of format is the digit count; the rest is the padding mode (1 = zeros).
            commands[commandCount + 0] = -1;
            commands[commandCount + 1] = 6;
            commands[commandCount + 2] = x;
            commands[commandCount + 3] = y;
            commands[commandCount + 4] = hAlign;
            commands[commandCount + 5] = vAlign;
            // Example: `format` 0x15 gives five digits padded with zeros.
            commands[commandCount + 6] = format;
            // `render` passes this word to `drawNumber` as its `glyphQty` argument.
            commands[commandCount + 7] = 0;
            // Example: 70000 is 0x11170, so `index` holds 4464 (0x1170) and `high` holds 1;
            // `render` rebuilds (4464 & 0xffff) + (1 << 16).
            commands[commandCount + 8] = index;
            commands[commandCount + 9] = high;
            commandCount += 10;
            if( commandCount > 490 )
            {
                System.out.println( "WARNING: spriteBuffer[] reaches maximum array size! iBufSize: " + commandCount + " elements of " + 500 + " in use." );
            }
        }
    }

    /**
     * Type 0 is filled and any other type is outlined. Types 0 and 1 also copy the current
     * `ScriptBase` fill colour now, not at render time; other types draw in whatever colour the
     * `Graphics` already has.
     */
    public void addRect( short type, short x, short y, short w, short h )
    {
        commands[commandCount + 0] = -1;
        commands[commandCount + 1] = 1;
        commands[commandCount + 2] = type;
        commands[commandCount + 3] = x;
        commands[commandCount + 4] = y;
        commands[commandCount + 5] = w;
        commands[commandCount + 6] = h;
        commandCount += 7;
        if( type == 0 || type == 1 )
        {
            commands[commandCount + 0] = ScriptBase.fillRed;
            commands[commandCount + 1] = ScriptBase.fillGreen;
            commands[commandCount + 2] = ScriptBase.fillBlue;
            commandCount += 3;
        }
    }

    /**
     * Advances through the buffer by each entry's size and leaves the words intact, so the same
     * list can be rendered again.
     */
    public void render( Graphics g, TileMetrics sheet )
    {
        int command = 0;
        while( command < commandCount )
        {
            int word = commands[command];
            // `absolutePos` is static and is read by `drawFrame`, so it is cleared for every entry
            // and set only by an entry that asks for it.
            TileMetrics.absolutePos = false;
            // Markers sign-extend: -1 and text words from -1 to -16384 keep bit 14 set and fail
            // this test. Frame words 0x8000 to 0xbfff pass it.
            if( ( word & 0xc000 ) == 0x8000 ) // screen-relative
            {
                word &= 0x7fff;
                TileMetrics.absolutePos = true;
            }
            if( word > -1 )
            {
                sheet.drawFrame( g, word, commands[command + 1], commands[command + 2] );
                command += 3;
            }
            else
            {
                // Steps past the marker, so `command` now points at the opcode and operands start
                // at `command + 1`.
                command++;
                switch( commands[command] )
                {
                    case 1:
                        short rectType = commands[command + 1];
                        short rectX = commands[command + 2];
                        short rectY = commands[command + 3];
                        short w = commands[command + 4];
                        short h = commands[command + 5];
                        // `drawFrame` leaves the clip at the last frame's rectangle, so it is
                        // widened to the whole screen. Rectangle coordinates get no margin offset
                        // and ignore `absolutePos`.
                        g.setClip( 0, 0, ScriptBase.screenWidth, ScriptBase.screenHeight );
                        // Only types 0 and 1 carry the colour triple that addRect appends.
                        if( rectType == 0 || rectType == 1 )
                        {
                            g.setColor( commands[command + 6], commands[command + 7], commands[command + 8] );
                            command += 3;
                        }
                        if( rectType == 0 ) g.fillRect( rectX, rectY, w, h );
                        else g.drawRect( rectX, rectY, w, h );
                        // Skips the opcode and its five words; the colour triple is skipped above.
                        command += 6;
                        break;
                    case 4: // DRAW_TEXT
                        // The short is sign-extended, so bit 15 shows here. Example: 0x8001
                        // becomes vAlign 1 with `absolutePos` set.
                        int vAlign = commands[command + 4];
                        if( ( vAlign & 0x8000 ) != 0 )
                        {
                            TileMetrics.absolutePos = true;
                            vAlign &= 0x7fff;
                        }
                        // `word` is still the negated text index; -999999 tells `drawString` there
                        // is no number to substitute.
                        TextTable.drawString( g, (byte) commands[command + 5], commands[command + 1], commands[command + 2], commands[command + 3], vAlign, word, -999999 );
                        // Together with the marker this skips the 7 words of a text entry.
                        command += 6;
                        break;
                    case 6: // DRAW_NUMBER
                        vAlign = commands[command + 4];
                        if( ( vAlign & 0x8000 ) != 0 )
                        {
                            TileMetrics.absolutePos = true;
                            vAlign &= 0x7fff;
                        }
                        // low word + ( high word << 16 )
                        int number = ( commands[command + 7] & 0xffff ) + ( commands[command + 8] << 16 );
                        TextTable.drawNumber( g, (byte) commands[command + 6], commands[command + 1], commands[command + 2], commands[command + 3], vAlign, number, commands[command + 5] & 0xf, commands[command + 5] >> 4 );
                        // Together with the marker this skips the 10 words `addText` wrote for a
                        // number.
                        command += 9;
                        break;
                }
            }
        }
    }

    public void reset()
    {
        // Only rewinds the count; old words stay in the array until later add calls overwrite
        // them.
        commandCount = 0;
    }
}
