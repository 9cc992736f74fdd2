/*
 * From a first start, chooses French in the language menu, state 4, and checks that its texts load
 * and the choice is stored. It checks that SOFT2 in the language menu keeps the language and that
 * a restart reads it back. It then chooses languages in turn to check that each set of texts
 * loads.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: the language menu, its stored choice, and the choice read back on the next start. */
public class LanguageTest {

    @Test
    public void choiceLoadsTextsIsStoredAndReadBackOnTheNextStart() throws Exception {
        Phone phone = Phone.start();
        phone.waitMenu(4);
        phone.key(Phone.DOWN);
        // Two DOWNs from the first entry land on French.
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.waitMenu(5);
        assertEquals("FRENCH", phone.game.language);
        assertEquals("Jouer", phone.canvas.texts[0]);
        // The $SRL$ marker in text 24 is replaced with LQSMS6001 as the texts load.
        assertTrue(phone.canvas.texts[24].contains("LQSMS6001"));
        assertFalse(phone.canvas.texts[24].contains("$SRL$"));
        assertEquals("FRENCH##", Phone.record("RBIdiom"));

        // From the main menu, SOFT2 leaves the language as it is.
        phone.key(Phone.SOFT2);
        phone.waitMenu(6);
        // Two RIGHTs reach main-menu entry 2, the language menu, which is the entry menuIndex 2
        // sets in the loop below.
        phone.key(Phone.RIGHT);
        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        phone.waitMenu(4);
        phone.key(Phone.SOFT2);
        phone.waitMenu(6);
        assertEquals("FRENCH", phone.game.language);

        phone.stop();
        Phone again = Phone.restart();
        // With a language stored, the restart skips the language menu and opens at state 5.
        again.waitMenu(5);
        assertEquals("FRENCH", again.game.language);
        assertEquals("Jouer", again.canvas.texts[0]);

        // Each of the four texts loads.
        again.key(Phone.SOFT2);
        again.waitMenu(6);
        String[][] languages = { { "SPANISH", "Jugar" }, { "FRENCH", "Jouer" }, { "GERMAN", "Spielen" },
                { "ENGLISH", "Play" } };
        // Each round opens the language menu, presses DOWN once and then FIRE. The table gives the
        // language and the first menu text expected after each round.
        for (int i = 0; i < languages.length; i++) {
            again.game.menuIndex = 2;
            again.key(Phone.FIRE);
            again.waitMenu(4);
            again.key(Phone.DOWN);
            again.key(Phone.FIRE);
            again.waitMenu(6);
            assertEquals(languages[i][0], again.game.language);
            assertEquals(languages[i][1], again.game.menuItems[0]);
            // Every language has 49 texts.
            assertEquals(49, again.canvas.texts.length);
        }
    }
}
