import static org.junit.Assert.*;

import org.junit.Test;

/** Job 13: clearing level 28 ends the game and unlocks the hard difficulty. */
public class GameEndTest {

    /** From play: stores the game, then clears level 28 with one shot and waits for the end. */
    private static void clearLastLevel(Phone phone) throws Exception {
        phone.game.saveGame();
        phone.game.level = 28;
        phone.grid("...11...");
        phone.shoot(1);
        phone.waitState(17);
    }

    @Test
    public void lastLevelClearedEndsTheGameAndUnlocksHard() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.newGame();
        clearLastLevel(phone);
        phone.waitUntil(() -> phone.game.showingNotice, "the closing comic");
        phone.waitFor("ENGLISH#DIFICULT#", () -> Phone.record("RBIdiom"));
        phone.waitUntil(() -> phone.canvas.score > 30, "the fill bonus");
        // The closing text clears the stored game as it is drawn.
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        phone.waitFor(null, () -> Phone.record("RBGame"));
        while (phone.game.state == 17) {
            phone.key(Phone.FIRE);
        }
        phone.waitState(13);
        phone.key(Phone.FIRE);
        phone.waitMenu(12);
        phone.key(Phone.FIRE);
        phone.waitMenu(6);

        phone.key(Phone.FIRE);
        phone.waitMenu(21);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.waitState(11);
        assertEquals(6, phone.canvas.shotsPerDrop);

        // Back waits for the fill bonus, then leaves with the menu art and no stored game.
        phone.playFromDialog();
        clearLastLevel(phone);
        phone.key(Phone.SOFT2);
        phone.waitUntil(() -> phone.game.showingNotice, "the closing comic after back");
        phone.waitUntil(() -> phone.canvas.score > 30, "the fill bonus");
        phone.key(Phone.SOFT2);
        phone.waitUntil(() -> phone.game.state != 17, "leaving the end");
        phone.waitFor(true, () -> phone.game.assetsLoaded);
        phone.waitFor(null, () -> Phone.record("RBGame"));
    }
}
