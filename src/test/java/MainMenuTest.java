/*
 * Checks the main menu's seven entries, the cursor wrapping both ways, and the digit keys used as
 * arrows and select.
 */
import org.junit.Test;

/** Job 4: the main menu's seven entries and its wrapping cursor. */
public class MainMenuTest {

    @Test
    public void sevenEntriesWithAWrappingCursor() throws Exception {
        Phone phone = Phone.toMainMenu();
        String[] texts = phone.canvas.texts;
        phone.waitEntries(texts[0], texts[14], texts[7], texts[8], texts[1], texts[2], texts[3]);
        // LEFT from entry 0 wraps to 6, and RIGHT from 6 wraps back to 0.
        phone.key(Phone.LEFT);
        phone.waitFor(6, () -> (int) phone.game.menuIndex);
        phone.key(Phone.RIGHT);
        phone.waitFor(0, () -> (int) phone.game.menuIndex);
        // Digit 6 steps forward like RIGHT, from 0 to 3; digit 4 steps back, from 3 to 2; digit 5
        // selects like FIRE, so entry 2 opens the language menu.
        phone.key('6');
        phone.key('6');
        phone.key('6');
        phone.waitFor(3, () -> (int) phone.game.menuIndex);
        phone.key(Phone.FIRE);
        phone.waitMenu(12);
        phone.key(Phone.FIRE);
        phone.waitMenu(6);
        phone.key('4');
        phone.waitFor(2, () -> (int) phone.game.menuIndex);
        phone.key('5');
        phone.waitMenu(4);
    }
}
