import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The guestbook, likes, the server's pages and HTTP, against the server's stand-in. Each test
 * ends on the main menu.
 */
public class GuestbookTest {

    private static GuestbookServer server;

    @BeforeClass
    public static void start() throws Exception {
        // The stubs/site folder supplies the files answered for GET /page?path= and for any other
        // GET path.
        server = new GuestbookServer(8765, new File("stubs/site"));
        Phone.start();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static PageScreen page() {
        return (PageScreen) Phone.screen();
    }

    private static String text() {
        StringBuilder text = new StringBuilder();
        // Each row is a String line or an Image, and a newline after every row lets an assertion
        // match a span such as a name line followed by its text line.
        for (Object row : (Vector) Phone.field(page(), "rows")) text.append(row).append('\n');
        return text.toString();
    }

    private static Form openForm() {
        // The left soft key on a comments page brings up the comment Form in place of the canvas,
        // so the wait is on the display and not on screen().
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor(() -> NDGE.display.getCurrent() instanceof Form);
        return (Form) NDGE.display.getCurrent();
    }

    private static void command(String name, Displayable screen) {
        // Fires a command kept in a private field of the canvas, then waits until the canvas is
        // current again or no longer shown; the second case covers a form that stays up after a
        // refusal.
        Phone.canvas.commandAction((Command) Phone.field(Phone.canvas, name), screen);
        Phone.waitFor(() -> NDGE.display.getCurrent() == Phone.canvas || !Phone.canvas.isShown());
        Phone.settle();
    }

    private static Vector commands(Displayable screen) throws Exception {
        // Displayable keeps its command list behind a non-public getCommands, so reflection is
        // used to count the commands left on a form.
        Method method = Displayable.class.getDeclaredMethod("getCommands");
        method.setAccessible(true);
        return (Vector) method.invoke(screen);
    }

    private static void backToMainMenu() {
        // The right soft key backs out until the list titled "Menyu" is current, then UP moves its
        // cursor to index 0.
        while (!(Phone.screen() instanceof ListScreen && "Menyu".equals(((ListScreen) Phone.screen()).getTitle())))
            Phone.key(Phone.RIGHT_SOFT);
        while ((Integer) Phone.field(Phone.screen(), "selectedIndex") != 0) Phone.key(Phone.UP);
    }

    @Test
    public void commentsArePostedFromTheFormAndRefusedWithTheServersMessage() throws Exception {
        // The post goes straight through the client before the page is opened; null means the
        // server accepted it, so the page already holds a comment when shown.
        assertNull(GuestbookClient.postMessage("guestbook", "Ali", "Salom"));
        // Main menu item 2 opens the guestbook's comments page.
        Phone.open(2);
        assertTrue("a comments page shows what was posted before", text().contains("Ali:\nSalom\n"));

        Form form = openForm();
        // The name field starts with the default name.
        assertEquals("Mehmon", ((TextField) form.get(0)).getString());
        ((TextField) form.get(0)).setString("Vali");
        // With the text field empty, the post is refused on the form itself: no message item is
        // added, so it still has only its two fields.
        command("primaryCommand", form);
        assertTrue("an empty comment is refused in place", NDGE.display.getCurrent() == form);
        assertEquals(2, form.size());

        ((TextField) form.get(1)).setString("Zo\u2018r dastur");
        command("primaryCommand", form);
        // the soft key that posted it is released on the page, which stays
        Phone.canvas.keyReleased(Phone.RIGHT_SOFT);
        Phone.settle();
        assertTrue(text().contains("Vali:\nZo\u2018r dastur\n"));
        // The accepted name is kept in ScreenRenderer.userName, which fills the name field of the
        // next form.
        assertEquals("Vali", ScreenRenderer.userName);

        form = openForm();
        assertEquals("the name is kept", "Vali", ((TextField) form.get(0)).getString());
        ((TextField) form.get(1)).setString("Zo\u2018r dastur");
        command("primaryCommand", form);
        // The same name and text a second time get the server's duplicate answer, shown as a third
        // form item with a newline appended.
        assertEquals("Bu sharh allaqachon qo\u2018shilgan\n", ((StringItem) form.get(2)).getText());
        assertEquals("only going back is left", 1, commands(form).size());
        // Going back leaves the form, and the canvas shows the comments page again.
        command("backCommand", form);
        assertTrue(Phone.screen() instanceof PageScreen);
        backToMainMenu();
    }

    @Test
    public void likeReachesTheServerAndIsNotOfferedAgainAfterRestart() throws Exception {
        // Main menu item 1 opens the news submenu, and its item 3 is the page whose likes the
        // server counts under "Yoqqan maqola".
        Phone.open(1);
        Phone.open(3);
        assertTrue((Boolean) Phone.field(page(), "likeable"));
        // The left soft key opens the page menu, and FIRE on its first entry sends the like.
        Phone.key(Phone.LEFT_SOFT);
        assertArrayEquals(new String[] {"Menga ma'qul", "Manbaa"}, (String[]) Phone.field(Phone.screen(), "items"));
        Phone.key(Phone.FIRE);

        // The count is exactly 1 only if no earlier test in this class liked that title, since the
        // server keeps counts until it stops.
        assertEquals(1, server.likes("Yoqqan maqola"));
        assertFalse((Boolean) Phone.field(page(), "likeable"));
        // The liked path is stored, so a second JVM on the same record store reaches the same page
        // with DOWN, FIRE (news), DOWN three times, FIRE, and prints likeable=false.
        assertTrue(ScreenRenderer.loadLikes().contains("/txt/liked.txt"));
        assertTrue(Phone.restart(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE)
                .contains("screen=PageScreen likeable=false"));
        backToMainMenu();
    }

    @Test
    public void serverPageOpens() {
        // Main menu item 3 opens a page the server serves; its first row is the title.
        Phone.open(3);
        assertEquals("Kun maqolasi", page().getTitle());
        assertTrue(text().startsWith("Kun maqolasi\nBu sahifani server beradi."));
        assertTrue("its [like] is offered", (Boolean) Phone.field(page(), "likeable"));
        backToMainMenu();
    }

    @Test
    public void menuPageAndImageOpenOverHttp() {
        // Item 4 opens a menu read over HTTP whose 80 px logo is not stretched to the screen
        // width. FIRE opens its first page, and that page's second row is an image.
        Phone.open(4);
        ListScreen menu = (ListScreen) Phone.screen();
        assertEquals("Internetdan", menu.getTitle());
        assertEquals(80, ((Image) Phone.field(menu, "image")).getWidth());
        Phone.key(Phone.FIRE);
        assertTrue(text().startsWith("Bu sahifa internetdan o\u2018qildi.\n"));
        assertTrue(((Vector) Phone.field(page(), "rows")).get(1) instanceof Image);
        backToMainMenu();
    }
}
