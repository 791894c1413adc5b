/*
 * Checks ScreenRenderer, CanvasMenu, TextReader, MediaHelper and the client directly, after
 * Phone.start has run the MIDlet, so the screen sizes, fonts and bars are already set. The last
 * test needs no server answering on the client's address, whereas GuestbookTest starts its own
 * server there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the jobs rest on: line ends, charsets, touch zones, titles, and the client's
 * answers when no server runs.
 */
public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        // a volume set before any music has loaded is let go
        MediaHelper.setVolume(60);
        Phone.start();
    }

    @Test
    public void readLineSplitsOnceAtCrLfAndCrLf() {
        // CR, LF and CRLF each end one line, with a CRLF pair counting once, so "d\r\n\r\ne" gives
        // d, one empty line, then e.
        TextReader reader = new TextReader("/sys/main.mnu", false, false);
        reader.content = "a\rb\nc\r\nd\r\n\r\ne";
        StringBuilder lines = new StringBuilder();
        while (!reader.isFinished()) lines.append('[').append(reader.readLine()).append(']');
        assertEquals("[a][b][c][d][][e]", lines.toString());
    }

    @Test
    public void headerFoldsIntoTheCharsetThatDecodes() {
        String cyrillic = "\u041f\u0440\u0438\u0432\u0435\u0442 \u0401\u0451";
        // encode and decode undo each other for charsets 1 and 2, while charset 0 leaves
        // characters as they are.
        assertEquals(cyrillic, CanvasMenu.decode(CanvasMenu.encode(cyrillic, 1), 1));
        assertEquals("O\u2018zbek \u20ac", CanvasMenu.decode(CanvasMenu.encode("O\u2018zbek \u20ac", 2), 2));
        assertEquals("as is", "\u00c0", CanvasMenu.decode("\u00c0", 0));

        // markReady turns each header into the charset index kept in headerBytes[0]: 0, 1 and 2
        // for the three headers in turn.
        String[] headers = {"ND\n", "NE\n", "NF\n"};
        for (int charset = 0; charset < 3; charset++) {
            ScreenRenderer.headerBytes = headers[charset].getBytes();
            CanvasMenu.markReady(new TextReader("/sys/main.mnu", true, false), false);
            assertEquals(charset, ScreenRenderer.headerBytes[0]);
        }
        ScreenRenderer.headerBytes = new byte[3];
    }

    @Test
    public void shadeIsDrawnWhereItIsAsked() {
        // A new mutable image starts white. The shade is filled from x 10 with a width of 10, so
        // column 5 stays white and column 15 changes.
        Image image = Image.createImage(20, 4);
        MediaHelper.fillShade(image.getGraphics(), 10, 0, 10, 4, 0);
        int[] row = new int[20];
        image.getRGB(row, 0, 20, 0, 0, 20, 1);
        assertEquals("left of x the image is untouched", 0xFFFFFFFF, row[5]);
        assertTrue(row[15] != 0xFFFFFFFF);
    }

    @Test
    public void touchZonesFollowTheBars() {
        int width = ScreenRenderer.screenWidth;
        int height = ScreenRenderer.screenHeight;
        // The corner points fall in the bar zones: top right 3, bottom left 1, bottom right 2. The
        // centre, outside the bars, gives 0.
        assertEquals(3, ScreenRenderer.getTouchZone(width - 5, 5));
        assertEquals(1, ScreenRenderer.getTouchZone(5, height - 5));
        assertEquals(2, ScreenRenderer.getTouchZone(width - 5, height - 5));
        assertEquals(0, ScreenRenderer.getTouchZone(width / 2, height / 2));
    }

    @Test
    public void longTitlesAreCutToTheWidth() {
        String title = "Juda uzun sarlavha, ekranning kengligiga sig'maydigan darajada uzun";
        // The cut title ends in an ellipsis and is narrower than the screen in the title font.
        // Cutting it again may change its length by at most the delta of 1.
        String cut = ScreenRenderer.truncateText(title);
        assertTrue(cut.endsWith("..."));
        assertTrue(ScreenRenderer.titleFont.stringWidth(cut) < ScreenRenderer.screenWidth);
        assertEquals("cutting again adds no second ellipsis", cut.length(),
                ScreenRenderer.truncateText(cut).length(), 1);
        assertEquals("Menyu", ScreenRenderer.truncateText("Menyu"));
    }

    @Test
    public void withoutServerThePostIsRefusedAndPagesAreEmpty() {
        // With no server answering, the post returns its error text, the like is not recorded, and
        // both fetches give an empty string rather than null.
        assertEquals("Server javob bermadi", GuestbookClient.postMessage("guestbook", "Ali", "Salom"));
        assertFalse(GuestbookClient.addRecord("Kun maqolasi"));
        assertEquals("", Resources.fetchComments("guestbook"));
        assertEquals("", Resources.fetchData("article.txt"));
    }
}
