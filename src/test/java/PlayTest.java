/*
 * Drives one fresh game through aiming with the held, stepped and centring keys, one shot, and
 * then a wait with no input. The single shot checks where the ball lands, that the ball read from
 * board.current before the shot is board.previous after it, and that the move timer reads 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: aiming, shooting, the preview of the next ball and the automatic shot. */
public class PlayTest {

    @Test
    public void aimShootAndTheAutomaticShot() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.newGame();
        phone.hold(Phone.LEFT, () -> phone.canvas.angle <= 78, "the aim turning left");
        int angle = phone.canvas.angle;
        // With no key down the angle must stay where it was during this pause.
        Thread.sleep(200);
        assertEquals(angle, phone.canvas.angle);
        phone.key('3');
        // Key '3' raises the angle by 3, and key '1' brings it back down by the same amount.
        phone.waitFor(angle + 3, () -> phone.canvas.angle);
        phone.key('1');
        phone.waitFor(angle, () -> phone.canvas.angle);
        phone.hold(Phone.UP, () -> phone.canvas.angle == 90, "the aim centred");
        assertEquals(90, phone.canvas.angle);

        phone.grid("12345678");
        byte next = phone.board.current;
        phone.shoot(1);
        assertEquals(1, phone.board.cells[1][3]);
        assertEquals(next, phone.board.previous);
        assertEquals(1L, phone.get("moveTimer"));

        long start = System.currentTimeMillis();
        phone.waitUntil(() -> phone.game.phase != 6, "the automatic shot");
        // Phase 6 must last longer than 7000 ms before the game leaves it on its own.
        assertTrue(System.currentTimeMillis() - start > 7000);
    }
}
