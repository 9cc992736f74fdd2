/*
 * Checks MiscUtil's sine and cosine against the library's in every quadrant. It also checks that
 * replace swaps each occurrence of a marker and that splitLines handles both line endings and the
 * in-line break byte.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Sine and cosine by whole degrees, text replacement and line splitting. */
public class MiscUtilTest {

    @Test
    public void sineAndCosineInEveryQuadrant() {
        int[] degrees = { 0, 30, 90, 120, 180, 210, 270, 300, 360, 390, -30, -120, -210, -300 };
        for (int i = 0; i < degrees.length; i++) {
            double radians = Math.toRadians(degrees[i]);
            // Results are scaled by 10000 and may be off by 1: sin 30 is 5000. Values past 360 and
            // below 0 are included.
            assertEquals("sin " + degrees[i], Math.round(Math.sin(radians) * 10000), MiscUtil.sin(degrees[i]), 1);
            assertEquals("cos " + degrees[i], Math.round(Math.cos(radians) * 10000), MiscUtil.cos(degrees[i]), 1);
        }
    }

    @Test
    public void replaceReplacesEveryOccurrence() {
        assertEquals("Serial X1, X1.", MiscUtil.replace("Serial $SRL$, $SRL$.", "$SRL$", "X1"));
        assertEquals("X1 at the start", MiscUtil.replace("$SRL$ at the start", "$SRL$", "X1"));
        assertEquals("none", MiscUtil.replace("none", "$SRL$", "X1"));
    }

    @Test
    public void splitLinesTakesLfAndCrLfEmptyLinesAndBreaksAtTheMarker() {
        // Byte 0xAC starts a new line inside the same string, while CR LF and LF each end a
        // string.
        byte[] data = "one\r\ntwo\nthree\u00ACfour".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        assertArrayEquals(new String[] { "one", "two", "three\nfour" }, MiscUtil.splitLines(data));
        // Two LFs in a row give an empty string, and a final LF gives an empty last one.
        assertArrayEquals(new String[] { "one", "", "two", "" }, MiscUtil.splitLines("one\n\ntwo\n".getBytes()));
    }
}
