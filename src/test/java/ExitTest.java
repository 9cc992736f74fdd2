/*
 * Checks that the main menu's exit entry ends the loop and lets the emulator drop the MIDlet.
 * After a restart, it checks that pauseApp in play opens the in-game menu and that destroyApp ends
 * the loop.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 14: the exit entry, and the host's pause and destroy events. */
public class ExitTest {

    @Test
    public void exitEntryPauseAndDestroy() throws Exception {
        Phone phone = Phone.toMainMenu();
        // LEFT wraps from the first entry to the last one, which is exit.
        phone.key(Phone.LEFT);
        phone.key(Phone.FIRE);
        phone.waitUntil(() -> !phone.game.running, "the loop's end");
        phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet, "the game destroyed");

        Phone again = Phone.restart();
        again.waitMenu(5);
        again.key(Phone.SOFT2);
        again.waitMenu(6);
        again.newGame();
        again.midlet.pauseApp();
        // Checked with no wait, so pauseApp must change the state on the caller's thread.
        assertEquals(15, again.game.state);
        again.waitMenu(15);
        again.midlet.destroyApp(true);
        assertFalse(again.game.running);
        again.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != again.midlet, "the game destroyed");
    }
}
