/*
 * Saves a game from the in-game menu, with a value of its own in each saved field. It then
 * restarts on the same record stores, continues the saved game and checks that every value comes
 * back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: continue restores the saved game, field by field. */
public class ContinueTest {

    @Test
    public void continueRestoresTheSavedGame() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.newGame();
        // SOFT2 in play opens the in-game menu, state 15.
        phone.key(Phone.SOFT2);
        phone.waitMenu(15);
        // Each field a value of its own, so that fields read back in another order show.
        phone.game.level = 5;
        phone.canvas.score = 1234;
        phone.set("moveTimer", 3L);
        phone.game.elapsedSeconds = 77;
        phone.game.bonusCount = 2;
        GameScreen.boardTop = 49;
        phone.board.previous = 6;
        phone.board.current = 7;
        // Row 1 gives cells[1][0] = 8 and an empty cells[1][7], and row 2 gives cells[2][6] = 1,
        // the cells checked after the restart.
        phone.grid("12345678", "8765432.", "......1.");
        // FIRE on the menu's first entry stores the game and goes back to the main menu, state 6.
        phone.key(Phone.FIRE);
        phone.waitMenu(6);

        phone.stop();
        Phone again = Phone.restart();
        // A stored language makes the restart open at state 5; SOFT2 then goes to the main menu.
        again.waitMenu(5);
        again.key(Phone.SOFT2);
        again.waitMenu(6);
        again.key(Phone.FIRE);
        again.waitMenu(7);
        // With a stored game, play opens menu 7, whose first entry is text 4.
        assertEquals(again.canvas.texts[4], again.game.menuItems[0]);
        again.key(Phone.FIRE);
        again.waitState(19);
        again.key(Phone.FIRE);
        again.waitState(0);
        assertEquals(5, again.game.level);
        assertEquals(1234, again.canvas.score);
        assertEquals(3L, again.get("moveTimer"));
        assertEquals(77, again.game.elapsedSeconds);
        assertEquals(49, GameScreen.boardTop);
        assertEquals(6, again.board.previous);
        assertEquals(7, again.board.current);
        assertEquals(8, again.board.cells[1][0]);
        assertEquals(1, again.board.cells[2][6]);
        assertEquals(0, again.board.cells[1][7]);
        assertFalse(again.board.active);
    }
}
