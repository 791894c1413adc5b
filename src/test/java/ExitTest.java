import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit asks first: "Yo'q" returns to the menu, "Ha" ends the MIDlet.
 */
public class ExitTest {

    @Test
    public void exitAsksThenEnds() throws Exception {
        Phone.start();
        // back at the root menu asks too
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.screen() instanceof CanvasMenu);
        assertEquals("Dasturdan chiqasizmi?", Phone.field(Phone.screen(), "title"));
        // The right soft key answers "Yo'q" and leaves the MIDlet on the main menu.
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals("Menyu", ((ListScreen) Phone.screen()).getTitle());

        // Item 6 is "Chiqish", which asks the same question.
        Phone.open(6);
        assertTrue(Phone.screen() instanceof CanvasMenu);
        // Pressed without Phone.key, whose settle waits for an idle screen; the MIDlet's end is
        // waited for instead.
        Phone.canvas.keyPressed(Phone.LEFT_SOFT);
        Phone.canvas.keyReleased(Phone.LEFT_SOFT);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != NDGE.midlet);
        assertNotSame(NDGE.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
