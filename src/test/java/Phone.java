import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet headless as the emulator does, with the record store in files under a home
 * of its own, and presses its keys and taps its screen as the emulator's event thread does.
 */
final class Phone {

    /**
     * The emulator's default device key codes; SoftKeys gives the same -6 and -7.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final String JAD = "src/main/jad/NDGE.jad";

    static BrowserCanvas canvas;

    /**
     * Starts the MIDlet and waits for the main menu.
     */
    static void start() throws Exception {
        // One home per JVM, in a new folder under target; a restarted JVM gets the same one
        // through phone.home.
        if (System.getProperty("phone.home") == null) {
            System.setProperty("phone.home", Files.createTempDirectory(new File("target").toPath(), "phone").toString());
        }
        // The file record store lives under user.home, so pointing it here keeps saved settings
        // and likes to this run.
        System.setProperty("user.home", System.getProperty("phone.home"));
        // With the system class loader the MIDlet shares the test's classes, so the tests read its
        // static fields; 240x330 is the start size.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "--resizableDevice", "240", "330", "NDGE", "--propertiesjad", JAD});
        waitFor(() -> NDGE.display != null && NDGE.display.getCurrent() instanceof BrowserCanvas);
        canvas = (BrowserCanvas) NDGE.display.getCurrent();
        // The canvas is current before it has a screen, so that is waited for separately.
        waitFor(() -> screen() instanceof ListScreen);
    }

    /**
     * Runs the MIDlet anew in a JVM of its own on the same record store, presses the keys there,
     * and gives what Restart prints.
     */
    static String restart(int... keys) throws Exception {
        // 7 fixed arguments, then one per key code.
        String[] command = new String[7 + keys.length];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        // The child prints in ISO-8859-1 and its output is read back in the same charset, so every
        // byte comes back as one char.
        command[1] = "-Dfile.encoding=ISO-8859-1";
        command[2] = "-Djava.awt.headless=true";
        command[3] = "-Dphone.home=" + System.getProperty("phone.home");
        command[4] = "-cp";
        command[5] = System.getProperty("java.class.path");
        command[6] = "Restart";
        for (int i = 0; i < keys.length; i++) command[7 + i] = Integer.toString(keys[i]);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Read to the end before waitFor, and with stderr merged into the one stream, so the child
        // never blocks on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), "ISO-8859-1");
        process.waitFor();
        return output;
    }

    /**
     * Resizes the display as the emulator window's Resize does: the new size, a new display
     * image, the size change, then a repaint of the whole display.
     */
    static void resize(int width, int height) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        display.setDisplayRectangle(new Rectangle(0, 0, width, height));
        Object component = ((EmulatorContext) field(display, "context")).getDisplayComponent();
        try {
            // The component's displayImage is private, so it is cleared by reflection.
            Field image = component.getClass().getDeclaredField("displayImage");
            image.setAccessible(true);
            image.set(component, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        display.repaint(0, 0, display.getFullWidth(), display.getFullHeight());
        settle();
    }

    /**
     * The pixels that the emulator's display shows.
     */
    static int[] shown() {
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        // Row-major: pixel (x, y) is at y * width + x.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /**
     * Whether the emulator's display shows one colour only.
     */
    static boolean blank() {
        // One colour throughout means nothing was drawn.
        return Arrays.stream(shown()).distinct().count() == 1;
    }

    /**
     * The screen that receives the input.
     */
    static Object screen() {
        return field(canvas, "currentScreen");
    }

    /**
     * Presses and releases a key, then waits until the screens are idle again.
     */
    static void key(int keyCode) {
        // Called on the test thread, not on the emulator's event thread.
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        settle();
    }

    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
        settle();
    }

    static void drag(int x, int fromY, int toY) {
        canvas.pointerPressed(x, fromY);
        // One pixel per event, the start row excluded: from 150 to 120 sends 149 down to 120, 30
        // drags.
        for (int y = fromY; y != toY; ) canvas.pointerDragged(x, y += fromY < toY ? 1 : -1);
        canvas.pointerReleased(x, toY);
        settle();
    }

    /**
     * Waits until a screen takes input and no action of it runs.
     */
    static void settle() {
        waitFor(() -> {
            Object screen = screen();
            // A screen without a busy field gives null, which counts as idle.
            return screen != null && !Boolean.TRUE.equals(field(screen, "busy"));
        });
        sleep(100);
    }

    static void waitFor(BooleanSupplier condition) {
        // Gives up after 10 s, polling every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Object field(Object owner, String name) {
        // Walks up the superclasses, so fields declared in a parent are found too; null when no
        // class declares the name.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /**
     * Opens the main menu's item at an index.
     */
    static void open(int index) {
        // At most 20 steps down; if the index is never reached, the message names the cursor, the
        // menu and its shown field.
        for (int i = 0; i < 20 && (Integer) field(screen(), "selectedIndex") != index; i++) key(DOWN);
        if ((Integer) field(screen(), "selectedIndex") != index)
            throw new AssertionError("cursor stuck on " + field(screen(), "selectedIndex") + " of " + ((ListScreen) screen()).getTitle() + " shown=" + field(screen(), "shown"));
        key(FIRE);
    }
}
