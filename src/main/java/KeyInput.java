import java.util.Vector;

/**
 *  Key queue between the canvas' event thread and the game thread.
 */
public final class KeyInput
{
    /**
     *  Phone key codes in the order of the game keys they become: left soft key 0, right soft key
     *  1, select 2, left 3, right 4, up 5, down 6. Digits keep their own codes.
     */
    private static final int[] KEY_CODES = { -6, -7, -5, -3, -4, -1, -2 };

    /** True while keys are queued */
    public volatile boolean hasNext = false;

    /** 0 if the key nextKey returned was pressed, 1 if it was released */
    public int keyAction = 0;

    /** The keys pressed last, oldest first */
    public char[] keyHistory = new char[ 17 ];

    /** Queued events, each a key in the low 16 bits and its action above them */
    private Vector queue = new Vector();



    public final synchronized void press( int keyCode )
    {
        char key = toKey( keyCode );
        // The history shifts left one key and takes the new one at its end.
        System.arraycopy( keyHistory, 1, keyHistory, 0, keyHistory.length - 1 );
        keyHistory[ keyHistory.length - 1 ] = key;
        queue.addElement( new Integer( key ) );
        hasNext = true;
    }



    public final synchronized void release( int keyCode )
    {
        queue.addElement( new Integer( toKey( keyCode ) | 0x10000 ) );
        hasNext = true;
    }



    /**
     * Takes the oldest queued key and sets keyAction to its action
     */
    public final synchronized char nextKey()
    {
        int event = ( ( Integer ) queue.elementAt( 0 ) ).intValue();
        queue.removeElementAt( 0 );
        hasNext = !queue.isEmpty();
        keyAction = event >> 16;
        return ( char ) ( event & 0xFFFF );
    }



    /**
     * Empties the queue and the history; keyAction keeps its value
     */
    public final synchronized void clearKeys()
    {
        queue.removeAllElements();
        hasNext = false;
        for ( int i = 0; i < keyHistory.length; i++ )
            keyHistory[ i ] = 0;
    }



    private static char toKey( int keyCode )
    {
        for ( int i = 0; i < KEY_CODES.length; i++ )
            if ( KEY_CODES[ i ] == keyCode )
                return ( char ) i;
        return ( char ) keyCode;
    }
}
