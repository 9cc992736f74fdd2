/*
 * Resets the high-score store to the five rows of TABLE before each test, with one phone at the
 * main menu shared by all tests. endGame forces the game-over screen with a score and presses
 * FIRE. The tests then check the name entry, where the new row lands and what the table shows.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 9: name entry stores the row in score order; the table shows it. */
public class HighscoreTest {

    /**
     * Rows are name#score#level#, highest score first.
     */
    static final String TABLE = "AAA#1000#5#BBB#500#4#CCC#300#3#DDD#200#2#EEE#100#1#";

    static Phone phone;

    @BeforeClass
    public static void mainMenu() throws Exception {
        phone = Phone.toMainMenu();
    }

    @Before
    public void storeTable() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // One UTF string, the form that Phone.record reads back.
        new DataOutputStream(bytes).writeUTF(TABLE);
        MiscUtil.writeRecordStore("RBHighscores", bytes);
    }

    @Test
    public void nameEntryStoresTheRowInOrderAndTheMenuShowsTheTable() throws Exception {
        endGame(400);
        phone.waitState(13);
        phone.key(Phone.UP);
        phone.key(Phone.RIGHT);
        phone.key(Phone.DOWN);
        phone.key(Phone.LEFT);
        phone.key(Phone.LEFT);
        phone.key('8');
        phone.key('8');
        // The arrow keys and two presses of 8 are expected to spell 9BC.
        phone.waitFor("9BC", () -> new String(phone.game.nameLetters));
        phone.key(Phone.FIRE);
        phone.waitMenu(12);
        // 400 falls between 500 and 300, so 9BC goes third and EEE's 100 drops off, keeping five
        // rows.
        assertEquals("AAA#1000#5#BBB#500#4#9BC#400#1#CCC#300#3#DDD#200#2#", Phone.record("RBHighscores"));
        phone.waitFor("9BC  400  1", () -> phone.game.menuItems[2]);
        phone.key(Phone.FIRE);
        phone.waitMenu(6);
        // Entry 3 of the main menu opens the table again.
        phone.game.menuIndex = 3;
        phone.key(Phone.FIRE);
        phone.waitMenu(12);
        phone.waitFor("DDD  200  2", () -> phone.game.menuItems[4]);
        assertEquals("AAA  1000  5", phone.game.menuItems[0]);
        assertEquals("9BC  400  1", phone.game.menuItems[2]);
        phone.key(Phone.FIRE);
        phone.waitMenu(6);
    }

    @Test
    public void rowsGoInScoreOrder() throws Exception {
        // Letters set directly, so FIRE at the name entry stores ZZZ with no editing.
        phone.game.nameLetters = new char[] { 'Z', 'Z', 'Z' };
        // 5000 beats every row and goes first, and EEE drops off.
        assertEquals("ZZZ#5000#1#AAA#1000#5#BBB#500#4#CCC#300#3#DDD#200#2#", enter(5000));
        storeTable();
        // 150 beats only EEE's 100 and takes the last place.
        assertEquals("AAA#1000#5#BBB#500#4#CCC#300#3#DDD#200#2#ZZZ#150#1#", enter(150));
        storeTable();
        // 100 only ties the lowest row, so no name entry comes: the game goes straight to menu 6
        // and the table stays as stored.
        endGame(100);
        phone.waitMenu(6);
        assertEquals(TABLE, Phone.record("RBHighscores"));
    }

    /** Ends a game with a score, as the game-over screen does on FIRE. */
    private static void endGame(long score) throws Exception {
        // Cleared so that waitMenu, which needs menuItems[0] to be set, waits for the next
        // screen's entries and not the old ones.
        phone.game.menuItems[0] = null;
        phone.canvas.score = score;
        // State 18 is the game-over screen.
        phone.game.state = 18;
        phone.key(Phone.FIRE);
    }

    /** Enters a name for a score and returns the stored table. */
    private static String enter(long score) throws Exception {
        endGame(score);
        phone.waitState(13);
        phone.key(Phone.FIRE);
        phone.waitMenu(12);
        phone.key(Phone.FIRE);
        phone.waitMenu(6);
        return Phone.record("RBHighscores");
    }
}
