import static org.junit.Assert.*;

import org.junit.Test;

/** Job 12: the help and about viewers scroll within their texts and return. */
public class ViewerTest {

    @Test
    public void helpAndAboutScrollWithinBoundsAndReturn() throws Exception {
        Phone phone = Phone.toMainMenu();
        GameState game = phone.game;
        game.menuIndex = 4;
        phone.key(Phone.FIRE);
        phone.waitMenu(9);
        assertTrue(game.helpLength > 6);
        phone.hold(Phone.DOWN, () -> game.helpScroll == game.helpLength - 6, "the end of help");
        assertEquals(game.helpLength - 6, game.helpScroll);
        phone.hold(Phone.UP, () -> game.helpScroll == 0, "the top of help");
        assertEquals(0, game.helpScroll);
        phone.key(Phone.FIRE);
        phone.waitMenu(6);

        game.menuIndex = 5;
        phone.key(Phone.FIRE);
        phone.waitMenu(10);
        phone.hold('8', () -> game.aboutScroll == game.aboutLength - 6, "the end of about");
        assertEquals(game.aboutLength - 6, game.aboutScroll);
        phone.key(Phone.SOFT2);
        phone.waitMenu(6);
    }
}
