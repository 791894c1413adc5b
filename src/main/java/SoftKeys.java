/**
 * The soft-key codes of the handset (the emulator's default device).
 */
public final class SoftKeys {

    /**
     * Fixed values; the tests press the same -6 and -7 as the soft keys.
     */
    public static int leftSoftKey() {
        return -6;
    }

    public static int rightSoftKey() {
        return -7;
    }
}
