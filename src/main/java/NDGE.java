import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the browser canvas and starts it.
 */
public final class NDGE extends MIDlet implements Runnable {

    public static NDGE midlet;
    public static Display display;

    private BrowserCanvas canvas;

    protected void startApp() {
        // Resuming after a pause keeps the screen that was shown.
        if (canvas != null) return;
        // midlet must be set before the thread starts, because getAppProperty goes through it.
        midlet = this;
        display = Display.getDisplay(this);
        canvas = new BrowserCanvas();
        display.setCurrent(canvas);
        // The set-up and the menus run off the emulator's thread.
        new Thread(this).start();
    }

    public void run() {
        canvas.start();
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Playback is stopped and released before notifyDestroyed ends the MIDlet.
        MediaHelper.stop();
        MediaHelper.release();
        notifyDestroyed();
    }
}
