/*
 * Checks pages through Phone: text wrapped to the page width with images, scrolling by key and by
 * drag, a page's own music handing back to the menu music, the auto-forward prompt, the source
 * list and its text box, and redraws after resizes. Pages are reached from the main menu or
 * through the news submenu at item 1. Every test climbs back to index 0 of the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pages: wrapped text with images, scrolling, music, auto-forward and sources. Each test ends on
 * the main menu.
 */
public class PageTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    private static PageScreen page() {
        return (PageScreen) Phone.screen();
    }

    private static int offset() {
        // The page's scroll position in pixels, counted from the top of its rows.
        return (Integer) Phone.field(page(), "offset");
    }

    /**
     * Opens an item of the news submenu.
     */
    private static void openNews(int index) {
        Phone.open(1);
        Phone.open(index);
    }

    private static void backToMainMenu() {
        while (!(Phone.screen() instanceof ListScreen && "Menyu".equals(((ListScreen) Phone.screen()).getTitle())))
            Phone.key(Phone.RIGHT_SOFT);
        while ((Integer) Phone.field(Phone.screen(), "selectedIndex") != 0) Phone.key(Phone.UP);
    }

    @Test
    public void pageShowsWrappedTextAndImageAndScrolls() {
        Phone.open(0);
        assertEquals("Dastur haqida", page().getTitle());
        Vector rows = (Vector) Phone.field(page(), "rows");
        int width = (Integer) Phone.field(page(), "width");
        boolean image = false;
        // Joining the rows with spaces rebuilds the text as it was before wrapping, so the prefix
        // check spans the line breaks.
        StringBuilder text = new StringBuilder();
        for (Object row : rows) {
            if (row instanceof Image) image = true;
            else assertTrue(row + " fits", ScreenRenderer.bigFont.stringWidth((String) row) <= width - 12);
            text.append(row).append(' ');
        }
        assertTrue(image);
        // the UTF-8 of the page is decoded, and the wrapped lines break at spaces
        assertTrue(text.toString().startsWith("Bu dastur menyular va sahifalarni o\u2018z ichidan yoki internetdan"));

        // One DOWN scrolls by one big-font line. The drag moves the pointer up by 30 px, from 150
        // to 120, so the offset becomes the font height plus 30.
        Phone.key(Phone.DOWN);
        assertEquals(ScreenRenderer.bigFont.getHeight(), offset());
        Phone.drag(50, 150, 120);
        assertEquals(ScreenRenderer.bigFont.getHeight() + 30, offset());
        backToMainMenu();
    }

    @Test
    public void pageMusicPlaysAndMenuMusicComesBack() {
        // The wait lets the menu music run on, so a page music that restarts from zero reads lower
        // than menuTime.
        Phone.sleep(1200);
        long menuTime = MediaHelper.getMediaTime();
        openNews(1);
        assertTrue("the page's music starts from its beginning", MediaHelper.getMediaTime() < menuTime);
        // When the page opens, the canvas keeps the menu music's position in musicPosition; it is
        // at least the time read just before.
        long saved = (Long) Phone.field(Phone.canvas, "musicPosition");
        assertTrue(saved >= menuTime);

        Phone.key(Phone.RIGHT_SOFT);
        // Leaving the page resumes the menu music from the saved position and resets musicPosition
        // to -1.
        assertEquals(-1L, Phone.field(Phone.canvas, "musicPosition"));
        assertTrue("the menu music goes on where it was", MediaHelper.getMediaTime() >= saved);
        backToMainMenu();
    }

    @Test
    public void autoForwardIsAskedAndMovesThePage() {
        Phone.open(0);
        // FIRE on a page asks whether to turn auto-forward on, and the left soft key agrees; the
        // offset then grows with no key pressed.
        Phone.key(Phone.FIRE);
        assertEquals("Avtoo'tishni qo'shaymi?", Phone.field(Phone.screen(), "title"));
        Phone.key(Phone.LEFT_SOFT);
        assertTrue(page().isAutoForward());
        Phone.waitFor(() -> offset() > 0);

        // The same FIRE now offers to turn auto-forward off. After the left soft key, 1.5 s with
        // an unchanged offset shows that the movement has stopped.
        Phone.key(Phone.FIRE);
        assertEquals("Avtoo'tishni o'chirish", Phone.field(Phone.screen(), "title"));
        Phone.key(Phone.LEFT_SOFT);
        assertFalse(page().isAutoForward());
        int stopped = offset();
        Phone.sleep(1500);
        assertEquals(stopped, offset());
        backToMainMenu();
    }

    @Test
    public void sourcesOpenInTheTextBoxAndComeBack() {
        openNews(2);
        // Item 2 of the news submenu has sources, and the left soft key lists their titles.
        assertTrue(page().hasSource());
        Phone.key(Phone.LEFT_SOFT);
        ListScreen sources = (ListScreen) Phone.screen();
        assertEquals("Manbaa", sources.getTitle());
        assertArrayEquals(new String[] {"Birinchi manba", "Ikkinchi manba"}, (String[]) Phone.field(sources, "items"));

        // Choosing the second source shows its address in a TextBox, pointing at port 8765 on
        // localhost.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        TextBox box = (TextBox) NDGE.display.getCurrent();
        assertEquals("http://localhost:8765/article.txt", box.getString());
        // The back command returns to the canvas with the source list, not the page, as the
        // current screen.
        Phone.canvas.commandAction((Command) Phone.field(Phone.canvas, "backCommand"), box);
        Phone.waitFor(() -> NDGE.display.getCurrent() == Phone.canvas);
        assertEquals(sources, Phone.screen());

        Phone.key(Phone.RIGHT_SOFT);
        assertEquals("Manbali maqola", page().getTitle());
        backToMainMenu();
    }

    @Test
    public void resizeRedrawsPagesAndListsAndKeepsTheCursors() {
        // A resize builds a new PageScreen laid out at the new width.
        openNews(3);
        PageScreen before = page();
        Phone.resize(176, 220);
        assertFalse("the page is drawn", Phone.blank());
        assertTrue(page() != before);
        assertEquals(176, Phone.field(page(), "width"));
        Phone.resize(260, 340);
        assertFalse(Phone.blank());
        assertEquals(260, Phone.field(page(), "width"));
        // After a return to 240x330, both the submenu and the main menu still have their cursors
        // where they were before the resizes.
        Phone.resize(240, 330);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals("Yoqqan maqola", ((ListScreen) Phone.screen()).getSelectedTitle());
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals("Yangiliklar", ((ListScreen) Phone.screen()).getSelectedTitle());

        // without transitions (settings' last row), which would paint over a page drawn elsewhere
        ScreenRenderer.hasTransitions = false;
        openNews(2);
        // The source list lies over the page, so the resize must draw the list and also lay the
        // page out again underneath it.
        Phone.key(Phone.LEFT_SOFT);
        Phone.resize(176, 220);
        assertFalse("the list over the page is drawn", Phone.blank());
        int[] list = Phone.shown();
        // Going back shows the page at the new width, and its pixels differ from the list's.
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(176, Phone.field(page(), "width"));
        assertFalse("the page is drawn again", Arrays.equals(list, Phone.shown()));
        // Transitions and the default size are restored for the tests that follow.
        ScreenRenderer.hasTransitions = true;
        Phone.resize(240, 330);
        backToMainMenu();
    }
}
