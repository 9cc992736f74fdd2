import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: an empty grid clears the level, counts the fill bonus and loads the next level. */
public class LevelClearTest {

    @Test
    public void emptyGridGoesToTheNextLevelWithAFillBonus() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.newGame();
        phone.grid("...11...");
        phone.shoot(1);
        phone.waitState(16);
        phone.waitUntil(() -> phone.game.showingComic, "the level-clear comic");
        phone.waitUntil(() -> phone.canvas.score > 30, "the fill bonus");
        phone.key(Phone.FIRE);
        phone.waitState(0);
        assertEquals(2, phone.game.level);
        phone.waitUntil(() -> !phone.board.active, "the level intro's end");
        assertTrue(phone.holdsLevel(2));
    }
}
