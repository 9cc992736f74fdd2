/*
 * Starts a new game with no stored game, then saves one and starts a new game over it. Each time
 * it checks that play begins at level 1 with score 0 and level 1's grid.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: a new game, first with no stored game, then over a stored one. */
public class NewGameTest {

    @Test
    public void newGameStartsLevelOneOverTheStoredGameAfterAWarning() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.key(Phone.FIRE);
        phone.waitMenu(21);
        // DOWN leaves difficultyIndex at 0 on a first start; once the hard level is unlocked, the
        // same DOWN picks it.
        phone.key(Phone.DOWN);
        assertEquals(0, phone.game.difficultyIndex);
        phone.key(Phone.FIRE);
        phone.waitState(11);
        assertTrue(phone.game.showingNotice);
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        // Three FIREs step through the dialog until its last step, and one more FIRE starts play.
        phone.waitUntil(() -> phone.game.exitPending, "the dialog's last step");
        phone.key(Phone.FIRE);
        phone.waitState(0);
        phone.waitUntil(() -> !phone.board.active, "the level intro's end");
        assertLevelOne(phone);
        // Normal difficulty drops the grid every 10 shots; the hard difficulty uses 6.
        assertEquals(10, phone.canvas.shotsPerDrop);
        assertFalse(phone.game.assetsLoaded);

        // A stored game: play offers continue or new, and a new game warns first.
        phone.canvas.score = 500;
        phone.key(Phone.SOFT2);
        phone.waitMenu(15);
        phone.key(Phone.FIRE);
        phone.waitMenu(6);
        assertNotNull(Phone.record("RBGame"));
        phone.key(Phone.FIRE);
        phone.waitMenu(7);
        // RIGHT picks the second entry of menu 7, a new game. After the difficulty comes the
        // warning, state 14, before the dialog.
        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        phone.waitMenu(21);
        phone.key(Phone.FIRE);
        phone.waitState(14);
        phone.key(Phone.FIRE);
        phone.waitState(11);
        // Here SOFT2 and one FIRE take the dialog into play.
        phone.key(Phone.SOFT2);
        phone.key(Phone.FIRE);
        phone.waitState(0);
        phone.waitUntil(() -> !phone.board.active, "the level intro's end");
        assertLevelOne(phone);
    }

    private static void assertLevelOne(Phone phone) throws Exception {
        // Checks level 1, score 0 and a grid that matches nivel1.txt cell by cell.
        assertEquals(1, phone.game.level);
        assertEquals(0, phone.canvas.score);
        assertTrue(phone.holdsLevel(1));
    }
}
