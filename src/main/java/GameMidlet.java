import javax.microedition.lcdui.Canvas;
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
        if ( game.pauseLevel == 0 )
        {
            // If it was NOT already paused, force the Canvas' method to be called        
            game.pauseLevel = 0;
            ((Canvas) game.state).repaint();
            ((Canvas) game.state).serviceRepaints();
            // 15 marks a pause set here; destroyApp releases resources only at level 0 or 15.
            game.pauseLevel = 15;
            game.screens[ 0 ] = null;
        }
    }

    public void destroyApp( boolean unconditional )
    {
        game.state.soundPlayer.close2( game.state.kickSound );
        game.state.soundPlayer.close2( game.state.transitionMusic );
        game.state.soundPlayer.close2( game.state.hitSound );
        game.state.soundPlayer.close2(game.state.popSound);

        // Any other pause level skips releaseResources, while the sounds above are closed in every
        // case.
        if ( game.pauseLevel == 0 ||
             game.pauseLevel == 15 )
        {
            game.releaseResources();
        }
    }

}
