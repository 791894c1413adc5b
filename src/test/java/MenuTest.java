/*
 * Runs the main menu as a user would through Phone: the first screen with its logo and music, a
 * submenu and the way back, the settings and whether they last across a restart in a second JVM,
 * the layout after resizes, and touch. Each test puts the cursor back at index 0 of the main menu,
 * because Phone.open and the other classes count key presses from there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Start, menus, settings, resize and touch, as a user runs them. Each test ends on the main menu.
 */
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    private static ListScreen menu() {
        return (ListScreen) Phone.screen();
    }

    private static String[] items() {
        return (String[]) Phone.field(menu(), "items");
    }

    @Test
    public void startShowsMainMenuWithLogoAndMusic() {
        assertEquals("Menyu", menu().getTitle());
        // These are the seven items that Phone.open indexes in every test class.
        assertArrayEquals(new String[] {"Dastur haqida", "Yangiliklar", "Mehmonlar kitobi", "Kun maqolasi",
                "Internetdan", "Sozlashlar", "Chiqish"}, items());
        // the [img_r] logo is stretched to the screen width
        assertEquals(ScreenRenderer.screenWidth, ((Image) Phone.field(menu(), "image")).getWidth());
        // Media time that keeps rising over half a second shows that the player is running, not
        // merely loaded.
        long time = MediaHelper.getMediaTime();
        Phone.sleep(500);
        assertTrue("the menu music plays", MediaHelper.getMediaTime() > time);
    }

    @Test
    public void submenuOpensAndBackKeepsTheCursor() {
        Phone.open(1);
        assertEquals("Yangiliklar", menu().getTitle());
        assertEquals("Birinchi xabar", menu().getSelectedTitle());
        assertNotNull("[img] gives the logo", Phone.field(menu(), "image"));
        assertEquals("Ortga", menu().getLabel());

        Phone.key(Phone.RIGHT_SOFT);
        assertEquals("Menyu", menu().getTitle());
        // Backing out puts the cursor back on the item that opened the submenu, index 1, so one UP
        // returns it to 0.
        assertEquals("Yangiliklar", menu().getSelectedTitle());
        Phone.key(Phone.UP);
    }

    @Test
    public void settingsChangeAndStayAfterRestart() throws Exception {
        Phone.open(5);
        assertEquals("Sozlashlar", menu().getTitle());
        assertEquals("Musiqa: Qo'sh", items()[0]);

        // FIRE on row 0 turns the music off, and MediaHelper.getMediaTime then reports -1.
        Phone.key(Phone.FIRE);
        assertEquals("Musiqa: Ajrat", items()[0]);
        assertEquals("the music stops", -1, MediaHelper.getMediaTime());
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals("a volume of 100% wraps to 0%", "Ovoz: 0%", items()[1]);
        // Four DOWNs from row 1 reach row 5, the font row; one more DOWN reaches row 6, which
        // switches transitions.
        for (int i = 0; i < 4; i++) Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals("Shrift: O'rta", items()[5]);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals("O'tishlar: Ajrat", items()[6]);
        assertEquals(false, ScreenRenderer.hasTransitions);

        Phone.key(Phone.RIGHT_SOFT);
        assertEquals("Menyu", menu().getTitle());
        // Restart prints ScreenRenderer.settings from a fresh JVM reading the same record store,
        // which shows the changes were stored and not only held in memory.
        assertTrue(Phone.restart().contains("settings=[1, 0, 1, 80, 1, 2, 0, 1]"));

        // back to how the other tests expect it
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertTrue("the menu music plays again", MediaHelper.getMediaTime() >= 0);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT_SOFT);
    }

    @Test
    public void resizeLaysTheMenuOutAnew() {
        // At the default 240x330 size the bars are 40 px high; at 176x220 they drop to 24, and the
        // logo and background are rebuilt at the new size.
        assertEquals("bars are at least 40 px high on screens over 320 px", 40, ScreenRenderer.topBarHeight);
        Phone.open(5);
        Phone.resize(176, 220);
        assertFalse("the settings are drawn", Phone.blank());
        // The settings as the resize redrew them are kept, to be compared with the settings opened
        // afresh at the same size.
        int[] resized = Phone.shown();
        Phone.key(Phone.RIGHT_SOFT);
        assertFalse("the menu is drawn", Phone.blank());
        assertEquals(176, ScreenRenderer.screenWidth);
        assertEquals(176, ((Image) Phone.field(menu(), "image")).getWidth());
        assertEquals(220, ScreenRenderer.backgroundImage.getHeight());
        assertEquals(24, ScreenRenderer.topBarHeight);
        // between the bars (the clock's), the settings look as when opened at this size: no logo
        Phone.open(5);
        // Offsets are row-major, so a row count times the 176 px width gives a pixel index: top =
        // 24 * 176 = 4224. The compared range runs from under the top bar to above the bottom bar.
        int top = ScreenRenderer.topBarHeight * 176, bottom = (220 - ScreenRenderer.bottomBarHeight) * 176;
        assertArrayEquals(Arrays.copyOfRange(resized, top, bottom), Arrays.copyOfRange(Phone.shown(), top, bottom));
        Phone.key(Phone.RIGHT_SOFT);
        // Back at 240x330 the logo is 240 px wide again, the state the other tests start from.
        Phone.resize(240, 330);
        assertEquals(240, ((Image) Phone.field(menu(), "image")).getWidth());
    }

    @Test
    public void touchOpensAnItemAndGoesBack() {
        // Menu rows begin under the top bar and the logo with its 4 px margin, each row one
        // big-font height plus 4. The tap lands halfway down row 1, which opens the second item.
        int row = ScreenRenderer.bigFontHeight + 4;
        int logo = ((Image) Phone.field(menu(), "image")).getHeight() + 4;
        Phone.tap(50, ScreenRenderer.topBarHeight + logo + row + row / 2);
        assertEquals("Yangiliklar", menu().getTitle());

        // A tap at the bottom right corner falls in touch zone 2, which goes back as the right
        // soft key does.
        Phone.tap(ScreenRenderer.screenWidth - 20, ScreenRenderer.screenHeight - 5);
        assertEquals("Menyu", menu().getTitle());
        assertEquals(1, Phone.field(menu(), "selectedIndex"));
        Phone.key(Phone.UP);
    }
}
