/*
 * Opens the help (menu 9) and about (menu 10) viewers from the main menu, scrolls each to its ends
 * and goes back to menu 6. Scrolling stops at the text length minus six. A helper draws onto a
 * black image and finds the top row of the text, which checks that a page drawn with the menu font
 * starts on the same row as a single line.
 */
import static org.junit.Assert.*;

import java.util.function.Consumer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
        // More than six lines are needed, otherwise there is nothing to scroll.
        assertTrue(game.helpLength > 6);
        // The last scroll position is helpLength − 6, so six lines stay filled at the end.
        phone.hold(Phone.DOWN, () -> game.helpScroll == game.helpLength - 6, "the end of help");
        assertEquals(game.helpLength - 6, game.helpScroll);
        phone.hold(Phone.UP, () -> game.helpScroll == 0, "the top of help");
        assertEquals(0, game.helpScroll);
        // A page anchored at its top starts where one line anchored there does.
        BitmapFont font = phone.canvas.menuFont;
        // Both texts are anchored at y 20, so the first non-black row must match.
        assertEquals(topOfText(g -> font.drawString(g, "Help".toCharArray(), 0, 20, 20)),
                topOfText(g -> font.drawPage(g, "Help".toCharArray(), 0, 20, 100, 100, 20, 0, 6)));
        phone.key(Phone.FIRE);
        phone.waitMenu(6);

        game.menuIndex = 5;
        phone.key(Phone.FIRE);
        phone.waitMenu(10);
        // Holding key '8' scrolls down in the same way that DOWN does.
        phone.hold('8', () -> game.aboutScroll == game.aboutLength - 6, "the end of about");
        assertEquals(game.aboutLength - 6, game.aboutScroll);
        phone.key(Phone.SOFT2);
        phone.waitMenu(6);
    }

    /** The first row that a drawing on a black image changes. */
    private static int topOfText(Consumer<Graphics> drawing) {
        Image image = Image.createImage(132, 176);
        Graphics g = image.getGraphics();
        // A black fill means any pixel that the drawing lights up counts as a change.
        g.setColor(0);
        g.fillRect(0, 0, 132, 176);
        drawing.accept(g);
        int[] row = new int[132];
        for (int y = 0; y < 176; y++) {
            image.getRGB(row, 0, 132, 0, y, 132, 1);
            for (int x = 0; x < 132; x++) {
                // The mask drops the alpha byte so that only the colour is tested.
                if ((row[x] & 0xFFFFFF) != 0) {
                    return y;
                }
            }
        }
        // -1 means the drawing left every row black.
        return -1;
    }
}
