import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: the main menu's seven entries and its wrapping cursor. */
public class MainMenuTest {

    @Test
    public void sevenEntriesWithAWrappingCursor() throws Exception {
        Phone phone = Phone.toMainMenu();
        String[] texts = phone.canvas.texts;
        assertArrayEquals(new String[] { texts[0], texts[14], texts[7], texts[8], texts[1], texts[2], texts[3] },
                java.util.Arrays.copyOf(phone.game.menuItems, 7));
        phone.key(Phone.LEFT);
        assertEquals(6, phone.game.menuIndex);
        phone.key(Phone.RIGHT);
        assertEquals(0, phone.game.menuIndex);
        phone.key('6');
        phone.key('6');
        phone.key('6');
        assertEquals(3, phone.game.menuIndex);
        phone.key(Phone.FIRE);
        phone.waitMenu(12);
        phone.key(Phone.FIRE);
        phone.waitMenu(6);
        phone.key('4');
        assertEquals(2, phone.game.menuIndex);
        phone.key('5');
        phone.waitMenu(4);
    }
}
