/*
 * From play, opens the in-game menu with SOFT2 and takes each way out. One entry resumes play,
 * another shows help and returns, a digit code skips to level 2, and key 2 with FIRE stores the
 * game and leaves for the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: the in-game menu: resume, help, the level-skip keys, save and quit. */
public class InGameMenuTest {

    @Test
    public void resumeHelpSkipAndSaveAndQuit() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.newGame();
        String[] texts = phone.canvas.texts;
        phone.key(Phone.SOFT2);
        phone.waitMenu(15);
        phone.waitEntries(texts[22], texts[23], texts[14], texts[1]);
        // DOWN moves to the second entry, which resumes play.
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.waitState(0);

        phone.key(Phone.SOFT2);
        phone.waitMenu(15);
        // Two UPs wrap from the first entry to the third, which opens help, state 9.
        phone.key(Phone.UP);
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        phone.waitMenu(9);
        phone.key(Phone.FIRE);
        phone.waitState(0);

        phone.key(Phone.SOFT2);
        phone.waitMenu(15);
        phone.game.submenuIndex = 1;
        // With submenuIndex at 1, this digit sequence leaves the menu and starts level 2.
        phone.keys("11337799779911335");
        phone.waitState(0);
        assertEquals(2, phone.game.level);
        phone.waitUntil(() -> !phone.board.active, "the level intro's end");

        phone.key(Phone.SOFT2);
        phone.waitMenu(15);
        phone.key('2');
        phone.key(Phone.FIRE);
        phone.waitState(19);
        phone.waitMenu(6);
        // The stored game's text begins with 2#0#.
        assertTrue(Phone.record("RBGame").startsWith("2#0#"));
    }
}
