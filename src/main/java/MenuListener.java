/**
 * Receives what is chosen on a list screen.
 */
public interface MenuListener {

    /**
     * An item was chosen: action 1 selects the item at position, action 2 goes back.
     */
    void handleMenuAction(ListScreen menu, int action, int position);

    /**
     * Refreshes the drawing context of a list.
     */
    void prepareScreen(ListScreen menu);
}
