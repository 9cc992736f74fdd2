import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Job 1: the two splashes, then the language menu on a first start. */
public class StartTest {

    @Test
    public void splashesThenLanguageMenuOnFirstStart() throws Exception {
        Phone phone = Phone.start();
        assertEquals(2, phone.game.state);
        phone.waitState(3);
        phone.waitMenu(4);
        phone.waitFor(Arrays.asList("English", "Espanol", "Francais", "Deutsch"),
                () -> Arrays.asList(Arrays.copyOf(phone.game.menuItems, 4)));
        assertTrue(phone.game.assetsLoaded);
    }
}
