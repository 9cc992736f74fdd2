/*
 * Tests Board by setting its public arrays and fields directly, calling one method and checking
 * the counters, flags or balls it leaves. The touching helper works out from pixel geometry which
 * cells are neighbours, and every cell pair is checked against markConnected and floodFill. The
 * other tests check that only colours on the board are dealt, and how advance deals a ball after
 * two of one colour.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The board's hexagonal neighbours and the balls it deals. */
public class BoardTest {

    /** Two cells touch when their centres lie one ball apart: rows are 8 px, balls 10 px. */
    private static boolean touching(int row, int col, int row2, int col2) {
        // Odd rows sit half a ball (5 px) to the right. For 0,0 and 1,0: dx = 5 and dy = 8, so 25
        // + 64 = 89 is within 100 and the cells touch.
        int dx = (col2 * 10 + (row2 % 2) * 5) - (col * 10 + (row % 2) * 5);
        int dy = (row2 - row) * 8;
        // Squared distance against the squared ball width, so no root is needed. Same-row
        // neighbours give exactly 100 and count; 0,0 and 2,0 give 256 and do not.
        return dx * dx + dy * dy <= 100;
    }

    @Test
    public void markConnectedAndFloodFillReachExactlyTheTouchingCells() {
        // Every pair of cells in rows 0 to 9, even rows of 8 and odd rows of 7, edges included.
        Board board = new Board();
        for (int row = 0; row < 10; row++) {
            // Odd rows hold 7 cells, so the loops cover 5 × 8 + 5 × 7 = 75 cells and 75 × 74 =
            // 5550 ordered pairs.
            for (int col = 0; col < 8 - row % 2; col++) {
                for (int row2 = 0; row2 < 10; row2++) {
                    for (int col2 = 0; col2 < 8 - row2 % 2; col2++) {
                        if (row == row2 && col == col2) {
                            continue;
                        }
                        String pair = row + "," + col + " - " + row2 + "," + col2;
                        boolean expected = touching(row, col, row2, col2);
                        // Each pair starts on an empty board, so cells set for an earlier pair
                        // cannot join the region.
                        Board.clearCells(board.cells);
                        board.cells[row][col] = 3;
                        board.cells[row2][col2] = 3;
                        board.resetVisited();
                        board.visited[row][col] = true;
                        board.markConnected(row, col, 3);
                        // regionSize counts the seed as well, so a lone seed gives 1 and a
                        // touching partner 2.
                        assertEquals(pair, expected ? 2 : 1, board.regionSize);

                        // The partner now has another colour, yet the fill from the seed must
                        // still flag it exactly when the two cells touch.
                        board.cells[row2][col2] = 5;
                        Board.clearFlags(board.flagged);
                        Board.clearFlags(board.flooded);
                        board.floodFill(row, col, true);
                        assertEquals(pair, expected, board.flagged[row2][col2]);
                    }
                }
            }
        }
    }

    @Test
    public void markConnectedFollowsOnlyTheSeedsColour() {
        Board board = new Board();
        // Row 0 reads 1, 1, 2, 1: cell 0,3 has the seed's colour but is cut off by the 2. The
        // region is two cells and 0,3 is never visited.
        board.cells[0][0] = 1;
        board.cells[0][1] = 1;
        board.cells[0][2] = 2;
        board.cells[0][3] = 1;
        board.resetVisited();
        board.visited[0][0] = true;
        board.markConnected(0, 0, 1);
        assertEquals(2, board.regionSize);
        assertFalse(board.visited[0][3]);
    }

    @Test
    public void dealsOnlyColoursOnTheBoard() {
        Board board = new Board();
        board.cells[0][0] = 2;
        board.cells[9][7] = 5;
        boolean[] dealt = new boolean[9];
        // 300 draws with only colours 2 and 5 on the board; any other colour dealt would set its
        // slot.
        for (int i = 0; i < 300; i++) {
            dealt[board.pickRandomValue()] = true;
        }
        assertArrayEquals(new boolean[] { false, false, true, false, false, true, false, false, false }, dealt);
        assertEquals(2, board.distinctCount);
    }

    @Test
    public void withTwoColoursAThirdBallInARowOfOneColourIsRedrawn() {
        Board board = new Board();
        board.cells[0][0] = 1;
        board.cells[0][1] = 4;
        for (int i = 0; i < 100; i++) {
            // previous and current both start as 1. Each advance moves them to beforePrevious and
            // previous and draws a new current, which can only be 4 here.
            board.previous = 1;
            board.current = 1;
            board.advance();
            assertEquals(1, board.beforePrevious);
            assertEquals(1, board.previous);
            assertEquals(4, board.current);
        }
        // With three colours the same ball may come a third time.
        board.cells[0][2] = 6;
        boolean repeated = false;
        for (int i = 0; i < 300 && !repeated; i++) {
            board.previous = 1;
            board.current = 1;
            board.advance();
            repeated = board.current == 1;
        }
        assertTrue(repeated);
    }
}
