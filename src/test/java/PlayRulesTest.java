/*
 * Checks scoring, falling balls and the grid drop against one game that is started once for the
 * whole class, with each test laying out its own board through phone.grid and then firing shots.
 * Because the phone and its game are shared across tests, the per-test setup puts shots per drop,
 * the move timer and the board top back to fixed values first.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules play rests on: pops, falls, grid drops, the launch line. */
public class PlayRulesTest {

    static Phone phone;

    @BeforeClass
    public static void play() throws Exception {
        phone = Phone.toMainMenu();
        phone.newGame();
    }

    @Before
    public void normalDifficultyAndGridTop() throws Exception {
        // Ten shots per drop is the normal setting, so only the drop test reaches a drop; that
        // test lowers it to 3 itself.
        phone.canvas.shotsPerDrop = 10;
        phone.set("moveTimer", 0L);
        // 33 is the baseline board top that the drop test compares against.
        GameScreen.boardTop = 33;
    }

    @Test
    public void groupOfThreePopsTenABallAndFewerStay() throws Exception {
        // Shot straight up, the ball stops below and right of the ball in column 3.
        phone.grid("3..1....");
        long score = phone.canvas.score;
        phone.shoot(1);
        // The shot ball and the 1 in column 3 make only two of a colour, so nothing pops and the
        // score is unchanged.
        assertEquals(score, phone.canvas.score);
        assertEquals(1, phone.board.cells[1][3]);

        phone.grid("3..11...");
        phone.shoot(1);
        // Three connected 1s pop at ten each for 30, leaving only the 3 in column 0.
        assertEquals(score + 30, phone.canvas.score);
        assertEquals(1, phone.board.countNonEmpty());
    }

    @Test
    public void unsupportedBallsFallForTwentyTimesTwoToTheCountLessOne() throws Exception {
        phone.grid("3..11...", "..2.....", ".22.....");
        long score = phone.canvas.score;
        phone.shoot(1);
        // Three 2s hang below the popped 1s, so they fall for 20 × 2^(3−1) = 80 on top of the 30
        // for the pop.
        assertEquals(score + 30 + 80, phone.canvas.score);
        assertEquals(1, phone.board.countNonEmpty());
    }

    @Test
    public void gridDropsEightPixelsAfterTheDifficultysShotsFlashingBefore() throws Exception {
        phone.canvas.shotsPerDrop = 3;
        phone.grid("12345678");
        phone.shoot(1);
        phone.shoot(2);
        // After two of three shots the board has not dropped yet, but the bonus count is already
        // running as the warning flash.
        assertEquals(33, GameScreen.boardTop);
        assertTrue(phone.game.bonusCount > 0);
        phone.shoot(1);
        // The third shot lowers the board by 8 pixels, from 33 to 41, and clears the bonus count.
        assertEquals(41, GameScreen.boardTop);
        assertEquals(0, phone.game.bonusCount);
    }
}
