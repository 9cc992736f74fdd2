/*
 * Stores a game, then puts a ball on row 10. It checks that the game passes through state 1 with a
 * darkened grid, reaches game over, state 18, with the stored game deleted, and then name entry,
 * state 13.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: a ball row at the launch line loses the game. */
public class LoseTest {

    @Test
    public void ballsAtTheLaunchLineLoseAndClearTheStoredGame() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.newGame();
        phone.game.saveGame();
        phone.canvas.score = 400;
        phone.grid("1.......");
        // A ball on the top row alone must not lose within 300 ms.
        Thread.sleep(300);
        assertEquals(0, phone.game.state);
        phone.board.cells[10][0] = 2;
        phone.waitState(1);
        phone.waitUntil(() -> phone.board.cells[0][0] == 9, "the darkened grid");
        phone.waitState(18);
        assertNull(Phone.record("RBGame"));
        phone.waitState(13);
    }
}
