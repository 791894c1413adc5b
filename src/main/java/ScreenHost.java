/**
 * The canvas that shows the screens: what they call back on it.
 */
public interface ScreenHost {

    /**
     * Executes a page action: 1 back, 2 auto-forward, 3 sources, 4 comment form, 5 page menu.
     */
    void handlePageAction(PageScreen page, int action);

    /**
     * Sets the screen to receive the input events.
     */
    void setScreen(Callback screen);

    /**
     * Copies the drawing to the display.
     */
    void flushGraphics();

    /**
     * Maps a key code to its game action (UP, DOWN, FIRE...).
     */
    int getGameAction(int keyCode);
}
