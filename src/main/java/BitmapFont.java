import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  Bitmap font handling.
 */
public final class BitmapFont
{
    /**
     *  Line heights and spaces.
     */
    public int lineHeight; // char height
    private int charSpacing;// space between characters
    public int lineGap; // space between lines
    private int spaceWidth; // ASCII 32
    
    /** Rectangle count */
    private int glyphCount; // number of rectangles in the font

    /** Character count */
    private int charCount; // number of characters in the font

    /** Rectangle coordinates and offsets: xMin, yMin, width, height, xOrigin, yOrigin */
    private short[  ][  ] glyphRects;

    /** Array of characters from the font file */
    private char[] glyphChars;
    
    /** Correspondence between the alphabet and the rectangles defined above */
    private byte[][]  glyphIndex; // font's glyph look up table
    
    /** Font image */
    private Image fontImage;

    
    
    /**
     * Constructor. Reads the font information from a byte array with the font settings.
     * 
     * @param fontRects byte[] with the font to be loaded.
     */
    public BitmapFont( byte[] fontRects )
    {
        // Big-endian layout: one ignored byte, then the glyph count and six bytes per rectangle
        // (x, y, w and h unsigned, x and y origin signed). Next come the line height, a signed
        // char spacing, the line gap, the space width and the character count. Each character then
        // has a two-byte char, its rectangle count and its rectangle indices. All remaining bytes
        // are the font image.
        try
        {
            ByteArrayInputStream input = new ByteArrayInputStream( fontRects );
            DataInputStream dis = new DataInputStream( input );

            dis.readByte(); // header byte, ignored

            // Read in the # of Rectangles in this Font
            glyphCount = dis.readUnsignedByte();

            // Read in the Rectangles
            glyphRects = new short[  glyphCount ][ 6 ];
            for ( int i = 0; i < glyphCount; i++ )
            {
                glyphRects[ i ][ 0 ] = ( short ) dis.readUnsignedByte();    //x
                glyphRects[ i ][ 1 ] = ( short ) dis.readUnsignedByte();    //y
                glyphRects[ i ][ 2 ] = ( short ) dis.readUnsignedByte();    //w
                glyphRects[ i ][ 3 ] = ( short ) dis.readUnsignedByte();    //h
                glyphRects[ i ][ 4 ] = ( short ) dis.readByte();            //x origin  - signed
                glyphRects[ i ][ 5 ] = ( short ) dis.readByte();            //y origin
            }

            // Read in the Line Height and Character Spacing
            lineHeight = dis.readUnsignedByte();
            // Spacing is signed, so a negative value draws characters closer together.
            charSpacing = dis.readByte();
            lineGap = dis.readUnsignedByte();
            spaceWidth = dis.readUnsignedByte();

            // Read in the # of Glyphs
            charCount = dis.readUnsignedByte();

            // Read in the alphabet
            glyphChars = new char[  charCount ];
            glyphIndex = new byte[  charCount ][  ];
            for ( int i = 0; i < charCount; i++ )
            {
                // Characters must be stored in ascending order, because searchGlyph does a binary
                // search over this array.
                glyphChars[ i ] = dis.readChar();
                int nRectsInGlyph = dis.readUnsignedByte();    
                glyphIndex[ i ] = new byte[  nRectsInGlyph ]; 
                for ( int j = 0; j < nRectsInGlyph; j++ )
                {    
                    glyphIndex[ i ][ j ] = (byte) dis.readUnsignedByte();
                }    
            }    

            // Read in the image
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[ 128 ];
            int bytesRead = 0;

            // Everything after the tables is copied into one array so Image.createImage can decode
            // it.
            while ( (bytesRead = dis.read(buf)) != -1 )
            {
                baos.write(buf, 0, bytesRead);
            }
            byte[] img = baos.toByteArray();

            fontImage = Image.createImage(img, 0, img.length);

            baos.close();
            input.close();
            dis.close();
        }

        catch (Exception e) {}
    }

    

    /**
     * Wraps the input text string and calculates the coordinates of every line.
     * 
     * @param text The text to wrap.
     * @param width Maximum allowed width.
     * 
     * @return short[][] Matrix where every vector contains the information of a line:
     * [ begin char index, end char index, width in pixels ]
     */
    public final short[][] wrapLines( char[] text, int width )
    {
        int lastSpace;
        int start = 0;
        int x = 0;
        int lastChar = 0;
        int lineWidth = 0;
        // slate is true while no visible character of the next line has been seen. An entry
        // emitted then stays {0, 0, 0}, and the painters skip it because its width is 0.
        boolean slate = true; 
        short[][] lines;
        Vector linesVector = new Vector();

        lastSpace = 0;
        // This value matches none of the 'C', 'S' or 'N' markers, so a leading character does not
        // set lastSpace.
        char prevChar = 48; // nothing read yet
        for ( int i = 0; i < text.length; i++ )
        {
            // Shall I wrap?
            switch ( text[ i ] )
            {
                case '\n':
                    prevChar = 'N';   // New line
                    lastChar = i - 1;
                    lineWidth = x - charSpacing;
                    break;
                case ' ':
                    // Only the first space after a word records a break: lastChar ends at the word
                    // and lineWidth is its width without trailing spacing. Further spaces still
                    // advance x but do not move the break.
                    if ( prevChar == 'C' )
                    {
                        lastChar = i - 1;
                        lineWidth = x - charSpacing;
                    }
                    x += spaceWidth + charSpacing;
                    prevChar = 'S'; // Last was space
                    break;
                default:
                    if ( slate )
                    {
                        start = i;
                        slate = false;
                    }
                    // lastSpace marks the first character of a word, where the next line starts if
                    // this word overflows.
                    if ( prevChar == 'S' || prevChar == 'N' )
                        lastSpace = i;
                    x +=  charWidth( text[ i ] )  + charSpacing;
                    prevChar = 'C';
            } // end switch
            
            // The last character always closes a line, so the tail is emitted even without a
            // newline.
            if ( i == text.length - 1 )
            {
                prevChar = 'N';
                lastChar = i;
                lineWidth = x - charSpacing;
            }

            // Example with 5-pixel characters, spacing 1 and space width 3: "ab cd" fits in width
            // 100 and gives one entry {0, 4, 27}.
            if ( x >= width || prevChar == 'N' )
            {
                short[]line = new short[ 3 ];
                if ( !slate )
                {
                    line[ 0 ] = ( short ) start;
                    line[ 1 ] = ( short ) lastChar;
                    line[ 2 ] = ( short ) lineWidth;
                }
                linesVector.addElement( line );
                // A word begun after the break carries over, and the next line starts at
                // lastSpace. Otherwise the next line waits for the next visible character.
                if ( lastSpace > lastChar )
                {
                    start = lastSpace;
                    x -= ( start - lastChar ) * spaceWidth - 2;
                } 
                else
                    slate = true;
                x -= lineWidth + charSpacing;
            }
        }

        // Empty text yields a zero-length array.
        lines = new short[ linesVector.size() ][  ];

        // Copy linear
        Enumeration se = linesVector.elements();
        for ( int i = 0; i < lines.length; i++ )
            lines[ i ] = ( short[  ] ) se.nextElement();
        return lines;
    }



    /**
     * Calculates the width in pixels for a character.
     */
    private int charWidth( char ch )
    {
        short[] rect;

        // Width comes from the glyph's first rectangle only, while paintChar advances by the
        // widest rectangle.
        rect = findGlyph( ch, 0 );

        if ( rect == null )
        {
            if ( ch == ' ' )
            {
                return spaceWidth;
            }
            System.out.println( "Character " + ch + " not found" );
            // Unknown characters other than space count as 0 pixels and are logged.
            return 0;
        }
        return rect[ 2 ];
    }

    

    /**
     * Returns the i-th rectangle of a character's glyph, or null if the character is unknown
     */
    private short[] findGlyph( char ch, int i )
    {
        // i must be below the character's rectangle count.
        int j = searchGlyph( ch, 0, glyphChars.length - 1 );
        if ( j == -1 )
            return null;
        return glyphRects[ glyphIndex[ j ][ i ] & 0xFF ];
    }



    /**
     * Binary search of glyph
     */
    private int searchGlyph( char ch, int lo, int hi )
    {
        // An empty range means the character is not in the font. With at most 255 characters,
        // recursion stays about 8 levels deep.
        if ( hi < lo )
            return -1;
        int probe = ( lo + hi ) / 2;
        if ( glyphChars[ probe ] == ch )
            return probe;
        if ( ch < glyphChars[ probe ] )
            return searchGlyph( ch, lo, probe - 1 );
        return searchGlyph( ch, probe + 1, hi );
    }



    /**
     * Draws a character and returns its width
     */
    private int paintChar( Graphics g, char ch, int x, int y )
    {
        int glyph;
        byte[] rectIndices;
        int rectWidth;
        int width = 0;

        // Space is answered before the lookup, so the font needs no glyph for it.
        if ( ch == ' ' )
        {
            return spaceWidth;
        }

        glyph = searchGlyph( ch, 0, glyphChars.length - 1 );

        // If no index is found, then the character doesn't exist, so nothing is drawn.
        if ( glyph == - 1 )
            return 0;

        // Draw all of the "glyph lines" that make up this character
        rectIndices= glyphIndex[ glyph ];

        // The first rectangle is required. The returned width is the widest of the character's
        // rectangles.
        width = paintGlyph(g, glyphRects[ rectIndices[0] & 0xFF ], x, y); 
        for (int i = 1; i < rectIndices.length; ++i)
        {
            rectWidth = paintGlyph(g, glyphRects[rectIndices[i] & 0xFF], x, y);
            width = Math.max(rectWidth, width);
        }

        // Return the width of the character
        return width;
    }



    /**
     * Measures the width of a text string.
     * 
     * @param text String whose width you want to calculate
     * @return Line width, in pixels
     */
    public final int stringWidth( char [] text )
    {
        int width = 0;
        // n characters measure their widths plus n-1 spacings, with none after the last. Example:
        // three 5-pixel characters with spacing 1 measure 17.
        if ( text.length < 1 )
            return 0;
        width += charWidth( text[ 0 ] );
        for ( int i = 1; i < text.length; i++ )
        {
            width += charWidth( text[ i ] );
            width += charSpacing;
        }
        return width;
    }

    

    /**
     * Draws a font "glyph"
     * 
     * @param g Graphics context
     * @param gl        one of the glyph struct 
     * @param x 
     * @param y 
     * @return width of the current glyph
     */
    private int paintGlyph( Graphics g, short[] gl, int x, int y )
    {
        // Origins are subtracted, so a positive origin moves the rectangle left or up from the pen
        // position.
        x = x - ( gl[ 4 ] );
        y = y - ( gl[ 5 ] );
        // The clip exposes only this rectangle of the whole font image. It stays set on return, so
        // callers that draw afterwards must restore their own clip.
        g.setClip( x, y, gl[ 2 ], gl[ 3 ] );
        g.drawImage( fontImage, x - gl[ 0 ], y - gl[ 1 ], Graphics.LEFT | Graphics.TOP );
        return gl[ 2 ];
    }

    

    /**
     * Draws a text string. 
     * 
     * @param g Graphics context
     * @param textTP        text to output
     * @param x 
     * @param y 
     * @param anchor    anchor point how your x, y is used, uses Graphics anchors.
     * 
     * @return Width of the string in pixels
     */
    public final int drawString( Graphics g, char[] textTP, int x, int y, int anchor )
    {
        // y is moved to the glyphs' reference line: TOP moves it down one line height, BOTTOM
        // raises it by the line gap.
        int h = this.lineHeight;
    
        // Adjust y to the glyphs' reference line.
        if ( ( anchor & Graphics.TOP ) != 0 )
            y += h;
        else if ( ( anchor & Graphics.BOTTOM ) != 0 )
            y -= this.lineGap;
        else if ( ( anchor & Graphics.VCENTER ) != 0 )
            y += h / 2;
    
        // RIGHT and HCENTER measure first and return that width. Otherwise the painted advances
        // are summed, which includes one trailing spacing. Three 5-pixel characters with spacing 1
        // return 17 right-aligned and 18 left-aligned.
        int tw = 0;
        if ( ( anchor & Graphics.RIGHT ) != 0 )
        {
            tw = stringWidth( textTP );
            x -= tw;
        } else if ( ( anchor & Graphics.HCENTER ) != 0 )
        {
            tw = stringWidth( textTP );
            x -= tw / 2;
        }
        
        // Output characters
        if ( tw == 0 )
            for ( int i = 0; i < textTP.length; i++ )
                tw += paintChar( g, textTP[ i ], x + tw, y ) + charSpacing;
        else 
            for ( int i = 0; i < textTP.length; i++ )
                x += paintChar( g, textTP[ i ], x, y ) + charSpacing;

        return tw;
    }

    

    /**
     * Draws the lines of a text string according to the specified anchor and line width.
     * 
     * @param g Graphics context
     * @param textTP Text
     * @param x 
     * @param y 
     * @param width 
     * @param height 
     * @param anchor    anchor point how your x, y is used, uses Graphics anchors.
     * 
     * @return Matrix representing the line settings.
     */
    public final short[][] drawLines( Graphics g, char[] textTP, int x, int y, int width, int height, int anchor )
    {
        short[][] lines = wrapLines( textTP, width );
        return paintLines( g, textTP, x, y, width, height, anchor, lines );
    }

    

    /**
     * Draws the lines of a text string according to the specified anchor and line width.
     * 
     * @param g Graphics context
     * @param textTP Text
     * @param x 
     * @param y 
     * @param width 
     * @param height 
     * @param anchor    anchor point how your x, y is used, uses Graphics anchors.
     * 
     * @return Matrix representing the line settings.
     */
    private short[][] paintLines( Graphics g, char[] textTP, int x, int y, int width, int height, int anchor, short[][] lines )
    {
        // check clip to hide invisible characters
        int maxLines = height / this.lineHeight - 1;
        // One line of the height is held back, so height 60 with line height 12 allows 4 lines, or
        // fewer if the text is shorter.
        if ( lines.length < maxLines )
            maxLines = lines.length;
        // reserve +1 empty lines to make sure that it will still look good

        int linesHeight = maxLines;
        // A single line takes only its height; n lines take n times height plus gap. Example: 3
        // lines of height 12 with gap 2 take 42.
        if ( linesHeight == 1 )
            linesHeight = this.lineHeight;
        else
            linesHeight *= ( this.lineHeight + this.lineGap );
        
        int dlines;
        if ( ( anchor & Graphics.BOTTOM ) != 0 )
            dlines = y - linesHeight; // top of reference line
        else if ( ( anchor & Graphics.VCENTER ) != 0 )
            dlines = y + this.lineHeight + ( ( height - linesHeight ) >> 1 ); // top of reference line
        else
            dlines = y + this.lineHeight; // top of reference line

        // x becomes the right edge or centre of the box, and paintLine then subtracts each line's
        // own width.
        if ( ( anchor & Graphics.RIGHT ) != 0 )
            x += width;
        else if ( ( anchor & Graphics.HCENTER ) != 0 )
            x += width / 2;

        // Zero-width entries, such as empty lines, are not drawn but still take their vertical
        // space.
        for ( int count = 0; count < maxLines; count++ )
        {
            // Draw the line
            if ( lines[ count ][ 2 ] != 0 )
                paintLine( g, textTP, x, dlines, anchor, lines[ count ] );
            dlines += ( this.lineGap + this.lineHeight );
        }

        return lines;
    }

    

    /**
     * Draws the lines of a text string according to the specified anchor and line width.
     * 
     * @param g Graphics context
     * @param textTP Text
     * @param x - x location on screen
     * @param y - y location on screen
     * @param width 
     * @param height 
     * @param anchor    anchor point how your x, y is used, uses Graphics anchors.
     * @param startLine start line 
     * @param lineCount number of lines to draw
     * 
     * @return Matrix representing the line settings.
     */
    public final short[][] drawPage( Graphics g, char[] textTP, int x, int y, int width, int height, int anchor, int startLine, int lineCount )
    {
        short[][] lines = wrapLines( textTP, width );
        // lineCount caps the lines used for vertical placement. When the text has fewer lines than
        // lineCount, all of them are counted, even past the height limit.
        int maxLines = height / this.lineHeight - 1;

        // check the number of lines required
        if ( lines.length < lineCount )
            maxLines = lines.length;
        else if ( lineCount < maxLines )
            maxLines = lineCount;
        
        int linesHeight = maxLines;
        if ( linesHeight == 1 )
            linesHeight = this.lineHeight;
        else
            linesHeight *= ( this.lineHeight + this.lineGap );

        int dlines;
        if ( ( anchor & Graphics.BOTTOM ) != 0 )
            dlines = y - linesHeight; // top of reference line
        else if ( ( anchor & Graphics.VCENTER ) != 0 )
            dlines = y + ( ( height - linesHeight ) >> 1 ); // top of reference line
        else
            dlines = y;

        // paintPage adds one line height to the y it receives.
        paintPage( g, textTP, lines, x, dlines, width, anchor, startLine, lineCount );

        return lines;
    }

    

    /**
     * Draws at most lineCount lines, starting at startLine, honouring the
     * horizontal anchors.
     */
    private void paintPage( Graphics g, char[] textTP, short[][] lines, int x, int y, int width, int anchor, int startLine, int lineCount )
    {
        // check clip to hide invisible characters
        int endLine = startLine + lineCount;
        // Only the end is clamped, so startLine must already lie within the wrapped lines.
        if ( endLine > lines.length )
            endLine = lines.length;

        int dlines = y + this.lineHeight; // top of reference line

        if ( ( anchor & Graphics.RIGHT ) != 0 )
            x += width;
        else if ( ( anchor & Graphics.HCENTER ) != 0 )
            x += width / 2;

        // The first drawn line sits at the top whatever startLine is, so pages replace each other
        // in place.
        for ( int count = startLine; count < endLine; count++ )
        {
            // Draw the line
            if ( lines[ count ][ 2 ] != 0 )
                paintLine( g, textTP, x, dlines, anchor, lines[ count ] );
            dlines += ( this.lineGap + this.lineHeight );
        }
    }

    

    /**
     * Draws a line of a string.
     * 
     * @param g - Graphics context
     * @param textTP - the text to output
     * @param x - x location on screen
     * @param y - y location on screen
     * @param anchor 
     * @param lines - line info: begin char index, end char index, width in pixels
     */
    private void paintLine( Graphics g, char[] textTP, int x, int y, int anchor, short[] lines )
    {
        if ( ( anchor & Graphics.RIGHT ) != 0 )
            x -= lines[ 2 ];
        else if ( ( anchor & Graphics.HCENTER ) != 0 )
            x -= lines[ 2 ] / 2;
        // lines[1] is an inclusive end index, hence the + 1.
        for ( int ch = lines[ 0 ]; ch < lines[ 1 ] + 1; ch++ )
        {
            x += paintChar( g, textTP[ ch ], x, y ) + charSpacing;
        }
    }
}
