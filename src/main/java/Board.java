/*
 * Holds the state of a ball grid of 11 by 8 cells, picks the colour of the next ball from the
 * colours already on it, and walks connected cells with two recursive fills. The grid's neighbours
 * depend on whether the first index is even or odd, so each cell has up to six neighbours.
 * markConnected gathers cells of one colour into visited and regionSize, and needs resetVisited to
 * run first. floodFill spreads over every non-empty cell into flagged and flooded, and needs
 * flooded cleared with clearFlags first. The many public flags are plain state that callers read
 * and write; no method here reads them.
 */
import java.util.Random;

/**
 * 
 * Game board class
 * 
 */
public final class Board
{
    /**
     * The ball position starts equal to the origin values below.
     */
    public int ballX = 61;
    public int ballY = 125;
    public int originX = 61;
    public int originY = 125;

    /**
     * Indexed as cells[x][y], with x from 0 to 10 and y from 0 to 7. A colour is stored as 1 to 8,
     * because pickRandomValue returns newOne + 1.
     */
    public byte[][] cells; // ball colours, 0 = empty

    /**
     * Set by markConnected for each matching cell it reaches, and cleared by resetVisited.
     */
    public boolean[][] visited; // flag array for flood fillings
    public byte[][] fallingBalls;
    /**
     * resetVisited starts it at 1, and markConnected adds one for each newly visited cell.
     */
    public int regionSize; // flag cell count for flood fillings
    /**
     * Marks cells floodFill has already entered, so the recursion stops; it is never cleared here.
     */
    public boolean[][] flooded; // flag array for flood fillings
    /**
     * Receives the value passed to floodFill for each non-empty cell reached.
     */
    public boolean[][] flagged; // flag array for flood fillings
    private Random random = new Random();

    /**
     * The last three values from advance, newest first; advance shifts them one step on each call.
     */
    public byte current;
    public byte previous; 
    public byte beforePrevious;
    public int heading;
    /**
     * Number of different colours found by the latest pickRandomValue scan.
     */
    public byte distinctCount;

    public boolean started = false;
    public boolean turningLeft = false;
    public boolean turningRight = false;
    public boolean centring = false;
    public boolean ballLanded = false;
    public boolean enabled = true;
    public boolean active = true;
    public boolean visible = true;
    public boolean showCountdown = false;
    public boolean blinking = false;
    public boolean popPending = false;
    public boolean falling = false;
    public boolean exploded = false;
    public boolean scored = false;

    public Board()
    {
        // Seeding from the clock gives a different ball sequence on each run.
        random.setSeed( System.currentTimeMillis() );

        started = false;
        turningLeft = false;
        turningRight = false;
        centring = false;
        ballLanded = false;
        enabled = true;
        active = true;
        visible = true;
        showCountdown = false;
        blinking = false;
        popPending = false;
        falling = false;
        exploded = false;
        scored = false;
        // All five grids share the 11 by 8 shape, which the loops below rely on.
        cells = new byte[ 11 ][ 8 ];
        fallingBalls = new byte[ 11 ][ 8 ];
        visited = new boolean[ 11 ][ 8 ];
        flooded = new boolean[ 11 ][ 8 ];
        flagged = new boolean[ 11 ][ 8 ];
        distinctCount = 0;
    }



    /**
     * Gets the next ball to insert
     */
    public final void advance()
    {
        // The history is shifted before drawing, so the repeat check compares the new ball with
        // the two before it.
        beforePrevious = previous;
        previous = current;
        current = pickRandomValue();
        // With exactly two colours on the board, three equal balls in a row are redrawn. For
        // example, if previous and beforePrevious are both 3 and 3 is drawn again, it is redrawn
        // until the other colour comes up. With one colour the loop is skipped, since the only
        // colour could never change.
        if ( distinctCount == 2 )
            while ( previous == current && previous == beforePrevious )
                current = pickRandomValue();
    }


    /**
     * Picks a random value
     * @return The value, from 1 to 8
     */
    public final byte pickRandomValue()
    {
        // scan the board to make sure the new value is one that already exists
        byte newOne;
        // presence[c - 1] is true when colour c is on the board.
        boolean[] presence = new boolean[ 8 ];
        distinctCount = 0;

        // Only x from 0 to 9 is scanned, so a ball at x = 10 does not make its colour available.
        for ( int i = 0; i < 10; i++ )
            for ( int j = 0; j < 8; j++ )
                if ( cells[ i ][ j ] != 0 )
                    presence[ cells[ i ][ j ] - 1 ] = true;

        for ( int i = 0; i < 8; i++ )
            if ( presence[ i ] )
                distinctCount++;

        // The loop ends only once it draws a colour present on the board, so at least one ball
        // must be in the scanned rows for it to return.
        do
        {
            // Math.abs then % 8 gives 0 to 7. For example, nextInt() = -13 gives abs 13, and 13 %
            // 8 = 5, which is kept if colour 6 is present.
            newOne = ( byte ) ( java.lang.Math.abs( random.nextInt() ) % 8 );
        } 
        while ( !presence[ newOne ] );

        return ( byte ) ( newOne + 1 );
    }



    /**
     * Find the first ball in the board
     */
    public final byte firstNonEmpty()
    {
        int x , y;

        for ( x = 0; x < 10; x++ )
        {
            for ( y = 0; y < 8; y++ )
            {
                if ( cells[ x ][ y ] != 0 )
                {
                    return cells[ x ][ y ];
                }
            }
        }
        // Returns colour 2 when no ball is found in x from 0 to 9.
        return 2;
    }



    /**
     * Find the first ball in the board, skipping x = 0
     */
    public final byte firstNonEmptyFromRow1()
    {
        int x , y;

        // Starts at x = 1, so balls at x = 0 are ignored; it also returns 2 when nothing is found.
        for ( x = 1; x < 10; x++ )
        {
            for ( y = 0; y < 8; y++ )
            {
                if ( cells[ x ][ y ] != 0 )
                    return cells[ x ][ y ];
            }
        }
        return 2;
    }



    /**
     * Initialise the visited array
     */
    public final void resetVisited()
    {
        // init vars
        regionSize = 1;
        // Clears all 11 rows. regionSize starts at 1 so that the seed cell passed to markConnected
        // is counted, because markConnected only counts the neighbours it reaches.
        for ( int i = 0; i <= 10; i++ )
            for ( int j = 0; j < 8; j++ )
                visited[ i ][ j ] = false;
    }



    /**
     * Counts balls over all 11 values of x, including x = 10, which pickRandomValue does not scan.
     */
    public final int countNonEmpty()
    {
        int count = 0;
        for ( int x = 0; x <= 10; x++ )
            for ( int y = 0; y < 8; y++ )
                if ( cells[ x ][ y ] != 0 )
                    ++count;
        return count;
    }


    /**
     * Recursively flood fill clearing any balls of matching colour
     */
    public final int markConnected( int x , int y , int col )
    {

        // An even x uses the cells (x-1,y-1), (x,y-1) and (x+1,y-1) above it, and (x-1,y), (x,y+1)
        // and (x+1,y) below it. An odd x uses the shifted set (x-1,y), (x,y-1), (x+1,y),
        // (x-1,y+1), (x,y+1) and (x+1,y+1).
        if ( ( x / 2 ) * 2 == x )
        { 
            // x is even so visiting will be different
            if ( y > 0 )
            { 
                // Check Top - it is not top row
                if ( x - 1 >= 0 )
                { 
                    // check top left
                    if ( cells[ x - 1 ][ y - 1 ] == col && !visited[ x - 1 ][ y - 1 ] )
                    {
                        // Each cell is marked before the recursion starts from it, so a cell
                        // reached again along another path is skipped. This keeps regionSize from
                        // counting a cell twice.
                        visited[ x - 1 ][ y - 1 ] = true;
                        regionSize++;
                        markConnected( x - 1 , y - 1 , col );
                    }
                }
                if ( cells[ x ][ y - 1 ] == col && !visited[ x ][ y - 1 ] )
                {
                    visited[ x ][ y - 1 ] = true;
                    regionSize++;
                    markConnected( x , y - 1 , col );
                }
                // Neighbours are looked for only up to x = 9, so the fill never enters x = 10.
                if ( x + 1 < 10 )
                { 
                    // check top right
                    if ( cells[ x + 1 ][ y - 1 ] == col && !visited[ x + 1 ][ y - 1 ] )
                    {
                        visited[ x + 1 ][ y - 1 ] = true;
                        regionSize++;
                        markConnected( x + 1 , y - 1 , col );
                    }
                }
            }
            if ( y < 7 )
            { 
                // Check Bottom - it is not bottom row
                if ( x - 1 >= 0 )
                {
                    // check bottom left
                    if ( cells[ x - 1 ][ y ] == col && !visited[ x - 1 ][ y ] )
                    {
                        visited[ x - 1 ][ y ] = true;
                        regionSize++;
                        markConnected( x - 1 , y , col );
                    }
                }
                if ( cells[ x ][ y + 1 ] == col && !visited[ x ][ y + 1 ] )
                {
                    visited[ x ][ y + 1 ] = true;
                    regionSize++;
                    markConnected( x , y + 1 , col );
                }
                if ( x + 1 < 10 )
                { 
                    // check bottom right
                    if ( cells[ x + 1 ][ y ] == col && !visited[ x + 1 ][ y ] )
                    {
                        visited[ x + 1 ][ y ] = true;
                        regionSize++;
                        markConnected( x + 1 , y , col );
                    }
                }
            }
        } 
        else
        { // x is Odd so visiting will be different
            // In odd columns the side neighbours share row y and the lower ones sit at y + 1, the
            // opposite of the even case.
            if ( x - 1 >= 0 )
            { // check top left
                if ( cells[ x - 1 ][ y ] == col && !visited[ x - 1 ][ y ] )
                {
                    visited[ x - 1 ][ y ] = true;
                    regionSize++;
                    markConnected( x - 1 , y , col );
                }
            }
            if ( y - 1 >= 0 )
            { 
                // check top
                if ( cells[ x ][ y - 1 ] == col && !visited[ x ][ y - 1 ] )
                {
                    visited[ x ][ y - 1 ] = true;
                    regionSize++;
                    markConnected( x , y - 1 , col );
                }
            }
            if ( x + 1 < 10 )
            { 
                // check top right
                if ( cells[ x + 1 ][ y ] == col && !visited[ x + 1 ][ y ] )
                {
                    visited[ x + 1 ][ y ] = true;
                    regionSize++;
                    markConnected( x + 1 , y , col );
                }
            }
            if ( x - 1 >= 0 && y < 7 )
            { 
                // check bottom left
                if ( cells[ x - 1 ][ y + 1 ] == col && !visited[ x - 1 ][ y + 1 ] )
                {
                    visited[ x - 1 ][ y + 1 ] = true;
                    regionSize++;
                    markConnected( x - 1 , y + 1 , col );
                }
            }
            if ( y + 1 < 7 )
            { 
                // check bottom
                if ( cells[ x ][ y + 1 ] == col && !visited[ x ][ y + 1 ] )
                {
                    visited[ x ][ y + 1 ] = true;
                    regionSize++;
                    markConnected( x , y + 1 , col );
                }
            }
            if ( x + 1 < 10 && y < 7 )
            { 
                // check bottom right
                if ( cells[ x + 1 ][ y + 1 ] == col && !visited[ x + 1 ][ y + 1 ] )
                {
                    visited[ x + 1 ][ y + 1 ] = true;
                    regionSize++;
                    markConnected( x + 1 , y + 1 , col );
                }
            }
        }
        // The result is always 0; callers read visited and regionSize instead.
        return 0;
    }



    /**
     * Recursively flood fills the flagged array over all non-empty connected cells
     */
    public final void floodFill( final int x , final int y , final boolean value )
    {

        // Uses the same parity neighbour layout as markConnected, but follows any non-empty cell
        // whatever its colour. The seed cell itself is left as it is unless a neighbour leads back
        // to it.
        if ( ( x / 2 ) * 2 == x )
        { 
            // x is even so visiting will be different
            if ( y > 0 )
            { 
                // Check Top - it is not top row
                if ( x - 1 >= 0 )
                { 
                    // check top left
                    if ( cells[ x - 1 ][ y - 1 ] != 0 && !flooded[ x - 1 ][ y - 1 ] )
                    {
                        // flagged is written before the recursion. flooded is set at the same
                        // step, so each cell is entered at most once per clearing of flooded.
                        flagged[ x - 1 ][ y - 1 ] = value;
                        flooded[ x - 1 ][ y - 1 ] = true;
                        floodFill( x - 1 , y - 1 , value );
                    }
                }
                if ( cells[ x ][ y - 1 ] != 0 && !flooded[ x ][ y - 1 ] )
                {
                    flagged[ x ][ y - 1 ] = value;
                    flooded[ x ][ y - 1 ] = true;
                    floodFill( x , y - 1 , value );
                }
                if ( x + 1 < 10 )
                { 
                    // check top right
                    if ( cells[ x + 1 ][ y - 1 ] != 0 && !flooded[ x + 1 ][ y - 1 ] )
                    {
                        flagged[ x + 1 ][ y - 1 ] = value;
                        flooded[ x + 1 ][ y - 1 ] = true;
                        floodFill( x + 1 , y - 1 , value );
                    }
                }
            }
            if ( y < 7 )
            { 
                // Check Bottom - it is not bottom row
                if ( x - 1 >= 0 )
                {
                    // check bottom left
                    if ( cells[ x - 1 ][ y ] != 0 && !flooded[ x - 1 ][ y ] )
                    {
                        flagged[ x - 1 ][ y ] = value;
                        flooded[ x - 1 ][ y ] = true;
                        floodFill( x - 1 , y , value );
                    }
                }
                if ( cells[ x ][ y + 1 ] != 0 && !flooded[ x ][ y + 1 ] )
                {
                    flagged[ x ][ y + 1 ] = value;
                    flooded[ x ][ y + 1 ] = true;
                    floodFill( x , y + 1 , value );
                }
                if ( x + 1 < 10 )
                { 
                    // check bottom right
                    if ( cells[ x + 1 ][ y ] != 0 && !flooded[ x + 1 ][ y ] )
                    {
                        flagged[ x + 1 ][ y ] = value;
                        flooded[ x + 1 ][ y ] = true;
                        floodFill( x + 1 , y , value );
                    }
                }
            }
        } 
        else
        { 
            // x is Odd so visiting will be different
            if ( x - 1 >= 0 )
            { // check top left
                if ( cells[ x - 1 ][ y ] != 0 && !flooded[ x - 1 ][ y ] )
                {
                    flagged[ x - 1 ][ y ] = value;
                    flooded[ x - 1 ][ y ] = true;
                    floodFill( x - 1 , y , value );
                }
            }
            if ( y - 1 >= 0 )
            { 
                // check top
                if ( cells[ x ][ y - 1 ] != 0 && !flooded[ x ][ y - 1 ] )
                {
                    flagged[ x ][ y - 1 ] = value;
                    flooded[ x ][ y - 1 ] = true;
                    floodFill( x , y - 1 , value );
                }
            }
            if ( x + 1 < 10 )
            { 
                // check top right
                if ( cells[ x + 1 ][ y ] != 0 && !flooded[ x + 1 ][ y ] )
                {
                    flagged[ x + 1 ][ y ] = value;
                    flooded[ x + 1 ][ y ] = true;
                    floodFill( x + 1 , y , value );
                }
            }
            if ( x - 1 >= 0 && y < 7 )
            { 
                // check bottom left
                if ( cells[ x - 1 ][ y + 1 ] != 0 && !flooded[ x - 1 ][ y + 1 ] )
                {
                    flagged[ x - 1 ][ y + 1 ] = value;
                    flooded[ x - 1 ][ y + 1 ] = true;
                    floodFill( x - 1 , y + 1 , value );
                }
            }
            if ( y + 1 < 7 )
            { 
                // check bottom
                if ( cells[ x ][ y + 1 ] != 0 && !flooded[ x ][ y + 1 ] )
                {
                    flagged[ x ][ y + 1 ] = value;
                    flooded[ x ][ y + 1 ] = true;
                    floodFill( x , y + 1 , value );
                }
            }
            if ( x + 1 < 10 && y < 7 )
            { 
                // check bottom right
                if ( cells[ x + 1 ][ y + 1 ] != 0 && !flooded[ x + 1 ][ y + 1 ] )
                {
                    flagged[ x + 1 ][ y + 1 ] = value;
                    flooded[ x + 1 ][ y + 1 ] = true;
                    floodFill( x + 1 , y + 1 , value );
                }
            }
        }
    }



    // Utility functions

    public static void clearFlags( final boolean[][] array )
    {
        // Clears an 11 by 8 grid such as visited, flooded or flagged; the array must have at least
        // those dimensions.
        for ( int i = 0; i <= 10; i++ )
            for ( int j = 0; j < 8; j++ )
                array[i][j] = false;
    }



    /**
     * Sets every cell of an 11 by 8 grid, such as cells or fallingBalls, to 0, which means empty.
     */
    public static void clearCells( final byte[][] array )
    {
        for ( int i = 0; i <= 10; i++ )
            for ( int j = 0; j < 8; j++ )
                array[i][j] = 0;
    }
}
