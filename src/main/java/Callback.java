/**
 * A screen that receives the input events of the canvas.
 */
public interface Callback {

    /**
     * Called once per press; ListScreen and PageScreen also route repeats through it.
     */
    void handleKey(int keyCode);

    void handleKeyReleased(int keyCode);

    void handleKeyRepeated(int keyCode);

    void handlePointerPressed(int x, int y);

    void handlePointerReleased(int x, int y);

    void handlePointerDragged(int x, int y);
}
