import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GameMidlet in MicroEmulator, headless, inside the test's JVM, with record
 * stores in a folder of their own, and plays keys the way the phone delivers them.
 */
public final class Phone {

    // The phone's key codes (MicroEmulator's default device)
    public static final int SOFT1 = -6, SOFT2 = -7, FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2;

    public GameMidlet midlet;
    public GameState game;
    public GameScreen canvas;
    public Board board;

    /** Starts the game with empty record stores. */
    public static Phone start() throws Exception {
        File home = File.createTempFile("phone", "");
        home.delete();
        home.mkdirs();
        // MicroEmulator keeps its file record stores under user.home
        System.setProperty("user.home", home.getPath());
        return restart();
    }

    /** Starts the game again, keeping the record stores. */
    public static Phone restart() throws Exception {
        Headless.main(new String[] { "--rms", "file", "--resizableDevice", "132", "176",
                "--appclassloader", "system", "GameMidlet" });
        Phone phone = new Phone();
        phone.midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        Field field = GameMidlet.class.getDeclaredField("game");
        field.setAccessible(true);
        phone.game = (GameState) field.get(phone.midlet);
        phone.canvas = phone.game.canvas;
        phone.board = phone.canvas.board;
        return phone;
    }

    /** Ends this game's loop, as the exit entry does, and waits until the phone has let it go. */
    public void stop() throws Exception {
        game.running = false;
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet, "the game destroyed");
    }

    /** From a first start: English, sound off, main menu. */
    public static Phone toMainMenu() throws Exception {
        Phone phone = start();
        phone.waitMenu(4);
        phone.key(FIRE);
        phone.waitMenu(5);
        phone.key(SOFT2);
        phone.waitMenu(6);
        return phone;
    }

    /** From the main menu: play, normal difficulty, the new-game dialog, play at level 1. */
    public void newGame() throws Exception {
        key(FIRE);
        waitMenu(21);
        key(FIRE);
        waitState(11);
        playFromDialog();
    }

    /** From the new-game dialog: steps through it and waits for play to begin. */
    public void playFromDialog() throws Exception {
        while (game.state == 11) {
            key(FIRE);
        }
        waitState(0);
        waitUntil(() -> !board.active && game.phase == 6 && board.enabled, "play");
    }

    /** Sets the grid from rows of 8 characters, top row first: '.' is empty, a digit a colour. */
    public void grid(String... rows) {
        for (int row = 0; row <= 10; row++) {
            for (int col = 0; col < 8; col++) {
                board.cells[row][col] = (byte) (row < rows.length && rows[row].charAt(col) != '.'
                        ? rows[row].charAt(col) - '0' : 0);
            }
        }
    }

    /** Whether the grid holds a level's file, cell by cell. */
    public boolean holdsLevel(int level) throws Exception {
        InputStream in = Phone.class.getResourceAsStream("/nivel" + level + ".txt");
        for (int row = 0; row <= 10; row++) {
            for (int col = 0; col < 8; col++) {
                if (in.read() != board.cells[row][col]) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Shoots the ball of the given colour straight up and waits until it has landed. */
    public void shoot(int colour) throws Exception {
        canvas.angle = 90;
        board.previous = (byte) colour;
        key(FIRE);
        waitUntil(() -> game.phase != 6 || game.state != 0, "the shot");
        waitUntil(() -> game.state != 20 && game.state != 0 || game.state == 0 && game.phase == 6
                && board.enabled && !board.popPending && !board.ballLanded && !board.falling, "the landing");
    }

    /** Presses and releases a key. */
    public void key(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Holds a key down until a condition holds, and a little longer, then lets it go. */
    public void hold(int keyCode, BooleanSupplier until, String what) throws Exception {
        canvas.keyPressed(keyCode);
        waitUntil(until, what);
        Thread.sleep(300);
        canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }

    public void keys(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            key(digits.charAt(i));
        }
    }

    /** Waits for the game to reach a state, failing after the time-out. */
    public void waitState(int state) throws Exception {
        waitUntil(() -> game.state == state, "state " + state);
    }

    /** Waits for a state whose menu entries are filled. */
    public void waitMenu(int state) throws Exception {
        waitUntil(() -> game.state == state && game.menuItems[0] != null, "menu of state " + state);
    }

    public void waitUntil(BooleanSupplier condition, String what) throws Exception {
        if (!poll(condition::getAsBoolean)) {
            throw new AssertionError("no " + what + ", state " + game.state);
        }
    }

    /** Waits for a value that the game writes (a record, a menu, a field) to equal the expected one. */
    public void waitFor(Object expected, Callable<Object> actual) throws Exception {
        poll(() -> Objects.equals(expected, actual.call()));
        assertEquals(expected, actual.call());
    }

    /** Waits for the menu's first entries to be the given texts. */
    public void waitEntries(String... entries) throws Exception {
        waitFor(Arrays.asList(entries), () -> Arrays.asList(Arrays.copyOf(game.menuItems, entries.length)));
    }

    /** Whether a condition holds within the time-out. */
    private static boolean poll(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** The text of a record store, or null when it holds none. */
    public static String record(String name) throws Exception {
        DataInputStream in = MiscUtil.readRecordStore(name);
        return in == null ? null : in.readUTF();
    }

    /** Reads or writes a private field of the game. */
    public Object get(String name) throws Exception {
        return field(name).get(game);
    }

    public void set(String name, Object value) throws Exception {
        field(name).set(game, value);
    }

    private static Field field(String name) throws Exception {
        Field field = GameState.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
