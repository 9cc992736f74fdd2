import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the two splashes, then the language menu on a first start. */
public class StartTest {

    @Test
    public void splashesThenLanguageMenuOnFirstStart() throws Exception {
        Phone phone = Phone.start();
        assertEquals(2, phone.game.state);
        phone.waitState(3);
        phone.waitMenu(4);
        phone.waitEntries("English", "Espanol", "Francais", "Deutsch");
        assertTrue(phone.game.assetsLoaded);
    }
}
