import javax.microedition.midlet.MIDlet;

/**
 *
 * The application entry point
 *
 */
public class GameMidlet
    extends MIDlet
{
    private GameState game = new GameState( this );

    public GameMidlet()
    {
        super();
    }

    public void startApp()
    {
    }

    public void pauseApp()
    {
        if ( game.state == 0 )
        {
            // If it was NOT already paused, force the Canvas' method to be called        
            game.state = 0;
            game.canvas.repaint();
            game.canvas.serviceRepaints();
            // 15 marks a pause set here; destroyApp releases resources only in state 0 or 15.
            game.state = 15;
            game.menuItems[ 0 ] = null;
        }
    }

    public void destroyApp( boolean unconditional )
    {
        game.canvas.soundPlayer.close( game.canvas.kickSound );
        game.canvas.soundPlayer.close( game.canvas.transitionMusic );
        game.canvas.soundPlayer.close( game.canvas.hitSound );
        game.canvas.soundPlayer.close(game.canvas.popSound);

        // Any other state skips releaseResources, while the sounds above are closed in every
        // case.
        if ( game.state == 0 ||
             game.state == 15 )
        {
            game.releaseResources();
        }
    }

}
