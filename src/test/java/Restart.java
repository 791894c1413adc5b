import java.util.Arrays;

/**
 * A restart of the program in a JVM of its own: starts it on the record store of the test that
 * runs it, presses the given keys, and prints the settings and the screen it ends on.
 */
public final class Restart {

    public static void main(String[] args) throws Exception {
        Phone.start();
        // The arguments are key codes, such as -1 for UP.
        for (int i = 0; i < args.length; i++) Phone.key(Integer.parseInt(args[i]));
        Object screen = Phone.screen();
        System.out.println("settings=" + Arrays.toString(ScreenRenderer.settings));
        // likeable prints as null when the last screen has no such field.
        System.out.println("screen=" + screen.getClass().getName() + " likeable=" + Phone.field(screen, "likeable"));
        // The parent reads the output to its end, which comes only when this JVM exits.
        System.exit(0);
    }
}
