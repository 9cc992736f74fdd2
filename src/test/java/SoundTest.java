/*
 * Walks the sound setting through the start-up prompt, the main menu, the in-game menu and a
 * second start. The language menu (4) leads to the prompt (5) and then to the main menu (6).
 * There, and in the in-game menu (15), the sound entry shows texts[13] while sound is on and
 * texts[14] while it is off.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: the sound prompt, and the sound entries of the main and in-game menus. */
public class SoundTest {

    @Test
    public void promptAndMenusSwitchSound() throws Exception {
        Phone phone = Phone.start();
        phone.waitMenu(4);
        phone.key(Phone.FIRE);
        phone.waitMenu(5);
        phone.key(Phone.FIRE);
        phone.waitMenu(6);
        assertEquals("ON", phone.game.soundState);
        phone.waitFor(phone.canvas.texts[13], () -> phone.game.menuItems[1]);

        // RIGHT then FIRE switches sound off, and a further FIRE on the same entry switches it
        // back on.
        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        phone.waitFor(phone.canvas.texts[14], () -> phone.game.menuItems[1]);
        assertEquals("OFF", phone.game.soundState);
        phone.key(Phone.FIRE);
        phone.waitFor("ON", () -> phone.game.soundState);

        phone.key(Phone.LEFT);
        phone.newGame();
        phone.key(Phone.SOFT2);
        phone.waitMenu(15);
        phone.waitFor(phone.canvas.texts[13], () -> phone.game.menuItems[2]);
        // Two DOWN presses reach the sound entry, which is item 2 in the in-game menu.
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.waitFor(phone.canvas.texts[14], () -> phone.game.menuItems[2]);
        assertEquals("OFF", phone.game.soundState);

        // The next start asks again; SOFT2 answers off.
        phone.stop();
        // The second start waits at the prompt (menu 5) rather than at the language menu that the
        // first start showed.
        Phone again = Phone.restart();
        again.waitMenu(5);
        again.key(Phone.SOFT2);
        again.waitMenu(6);
        assertEquals("OFF", again.game.soundState);
        again.waitFor(again.canvas.texts[14], () -> again.game.menuItems[1]);
    }
}
