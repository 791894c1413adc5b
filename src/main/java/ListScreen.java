import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of items under a title, with an optional logo above them: the menus, the settings, the
 * sources and the page menu. Select (1) and back (2) reach the MenuListener on a thread of their
 * own, so that the screens it opens can wait for input.
 */
public final class ListScreen implements Callback, Runnable {

    private String title;
    private String[] items;
    private Image image;
    private boolean imageVisible;
    private String label;

    /**
     * Set for the lists opened over a page, which are shaded as the page is.
     */
    private boolean shaded;

    private ScreenHost canvas;
    private Graphics graphics;
    private MenuListener listener;

    private int left;
    private int width;
    private int height;

    private int selectedIndex;

    /**
     * The pixels of the list scrolled off the top.
     */
    private int scroll;

    private boolean shown;

    /**
     * Set while an action runs: input waits for it.
     */
    private boolean busy;
    private int action;

    private int pressedKey;
    private int pointerY;
    private boolean dragged;

    private Image highlight;
    private int highlightAlpha;

    public ListScreen(String title, String[] items, Image image, String label, boolean shaded,
                      ScreenHost canvas, Graphics g) {
        this.title = title;
        this.items = items;
        this.image = image;
        imageVisible = image != null;
        this.label = label;
        this.shaded = shaded;
        this.canvas = canvas;
        graphics = g;
    }

    /**
     * Lays the items out from x, in the given width, on a screen of the given height.
     */
    public void layout(int x, int w, int h) {
        left = x;
        width = w;
        height = h;
        // Reapplying the selection makes the scroll fit the new height.
        setSelectedIndex(selectedIndex);
    }

    public void setSelectedIndex(int index) {
        // Clamps the index to 0..length-1. An empty list gives min -1, which max raises to 0, so
        // index 0 holds even with no items.
        selectedIndex = Math.max(0, Math.min(index, items.length - 1));
        int rowTop = logoHeight() + selectedIndex * rowHeight();
        // the first item brings the logo back into view
        if (selectedIndex == 0) scroll = 0;
        else if (rowTop < scroll) scroll = rowTop;
        // Next, the row's bottom is kept in view. Example: 20-pixel rows, no logo, a 100-pixel
        // view, and index 7 give rowTop 140 and scroll 60.
        if (rowTop + rowHeight() > scroll + viewHeight()) scroll = rowTop + rowHeight() - viewHeight();
    }

    public String getSelectedTitle() {
        // Guards the empty list, where selectedIndex is still 0.
        return items.length == 0 ? "" : items[selectedIndex];
    }

    public String getTitle() {
        return title;
    }

    /**
     * The label of the back key.
     */
    public String getLabel() {
        return label;
    }

    public void setItems(String[] items) {
        this.items = items;
        setSelectedIndex(selectedIndex);
        if (shown) repaint();
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public void setImageVisible(boolean visible) {
        imageVisible = visible;
    }

    public void setGraphics(Graphics g) {
        graphics = g;
    }

    public void setHost(MenuListener listener) {
        this.listener = listener;
    }

    /**
     * Paints the list into a snapshot for the transition.
     */
    public void setBackdrop(Graphics g) {
        paint(g);
    }

    public void show() {
        shown = true;
        canvas.setScreen(this);
        repaint();
    }

    public void hide() {
        shown = false;
    }

    /**
     * Takes the drawing context anew (after a resize) and repaints.
     */
    public void refresh() {
        // The listener hands back fresh graphics before the repaint below uses them.
        if (listener != null) listener.prepareScreen(this);
        setSelectedIndex(selectedIndex);
        if (shown) repaint();
    }

    private int rowHeight() {
        // The 4 pixels of padding include the 2 above the text, since paint draws it at y + 2.
        return ScreenRenderer.bigFontHeight + 4;
    }

    private int logoHeight() {
        return image != null && imageVisible ? image.getHeight() + 4 : 0;
    }

    private int viewHeight() {
        return height - ScreenRenderer.topBarHeight - ScreenRenderer.bottomBarHeight;
    }

    /**
     * The item at a height of the screen, or -1.
     */
    private int itemAt(int y) {
        // Turns a screen height into a distance from the first row's top. Example: top bar 20,
        // scroll 30, logo 44 and y 60 give 26, which is row 1 with 20-pixel rows.
        int offset = y - ScreenRenderer.topBarHeight + scroll - logoHeight();
        // Taps on the bars, on the logo or below the last row give -1.
        if (y < ScreenRenderer.topBarHeight || y >= height - ScreenRenderer.bottomBarHeight
                || offset < 0 || offset / rowHeight() >= items.length) return -1;
        return offset / rowHeight();
    }

    /**
     * Synchronized because the action thread repaints in run while input events repaint from
     * another thread.
     */
    private synchronized void paint(Graphics g) {
        int top = ScreenRenderer.topBarHeight;
        int rowHeight = rowHeight();
        g.setClip(0, 0, ScreenRenderer.screenWidth, ScreenRenderer.screenHeight);
        ScreenRenderer.paintBackground(g);
        // Only lists made with shaded set follow setting 2.
        if (shaded && ScreenRenderer.settings[2] == 1)
            MediaHelper.fillShade(g, 0, top, ScreenRenderer.screenWidth, viewHeight(), 0);

        // The highlight is see-through by the share that setting 3 gives.
        int alpha = ScreenRenderer.settings[3] * 255 / 100;
        // The bar is rebuilt only when its width, the row height or the alpha changes. Example:
        // setting 3 at 50 gives alpha 127.
        if (highlight == null || highlight.getWidth() != width || highlight.getHeight() != rowHeight
                || alpha != highlightAlpha) {
            Image bar = Image.createImage(width, rowHeight);
            Graphics barGraphics = bar.getGraphics();
            barGraphics.setColor(ScreenRenderer.colors[6]);
            barGraphics.fillRect(0, 0, width, rowHeight);
            highlight = MediaHelper.applyAlpha(bar, alpha);
            highlightAlpha = alpha;
        }

        // Clipping to the area between the bars keeps partly visible rows from drawing over them.
        g.setClip(0, top, ScreenRenderer.screenWidth, viewHeight());
        int y = top - scroll;
        if (logoHeight() > 0) {
            g.drawImage(image, ScreenRenderer.screenWidth / 2, y + 2, Graphics.HCENTER | Graphics.TOP);
            y += logoHeight();
        }
        g.setFont(ScreenRenderer.bigFont);
        for (int i = 0; i < items.length; i++, y += rowHeight) {
            if (y + rowHeight <= top || y >= top + viewHeight()) continue;
            if (i == selectedIndex) {
                g.drawImage(highlight, left, y, Graphics.LEFT | Graphics.TOP);
                g.setColor(ScreenRenderer.colors[3]);
            } else {
                g.setColor(ScreenRenderer.colors[2]);
            }
            g.drawString(items[i], left + 4, y + 2, Graphics.LEFT | Graphics.TOP);
        }
        // The full clip is restored so the scroll bar and the bars can draw anywhere.
        g.setClip(0, 0, ScreenRenderer.screenWidth, ScreenRenderer.screenHeight);

        // The logo counts as rows of the list for the scroll bar.
        int logoRows = (logoHeight() + rowHeight - 1) / rowHeight;
        int rowsPerPage = viewHeight() / rowHeight;
        // The scroll bar takes the rightmost 4 pixels.
        ScrollBar.setup(g, ScreenRenderer.screenWidth - 4, top, viewHeight(), items.length + logoRows,
                rowsPerPage);
        ScreenRenderer.paintListScreen(ScreenRenderer.truncateText(title), label, items.length + logoRows,
                rowsPerPage, logoRows, selectedIndex, g);
    }

    private void repaint() {
        paint(graphics);
        canvas.flushGraphics();
    }

    /**
     * Runs select or back on a thread of its own.
     */
    private void fire(int chosen) {
        // busy is set before the thread starts, so input is dropped until run clears it.
        busy = true;
        action = chosen;
        ScreenRenderer.releaseKeys();
        repaint();
        new Thread(this).start();
    }

    public void run() {
        if (listener != null) listener.handleMenuAction(this, action, selectedIndex);
        // busy is cleared only once the listener returns, which may be after other screens were
        // shown and closed.
        busy = false;
        ScreenRenderer.releaseKeys();
        // The action may have opened another screen, and then this one must not draw over it.
        if (shown) repaint();
    }

    public void handleKey(int keyCode) {
        if (!shown || busy) return;
        // Remembered so that handleKeyReleased acts only on a key pressed on this screen.
        pressedKey = keyCode;
        if (keyCode == SoftKeys.leftSoftKey()) {
            ScreenRenderer.pressLeftKey();
        } else if (keyCode == SoftKeys.rightSoftKey()) {
            ScreenRenderer.pressRightKey();
        } else if (items.length > 0) {
            switch (canvas.getGameAction(keyCode)) {
                case Canvas.UP:
                    // UP and DOWN wrap around the ends of the list.
                    setSelectedIndex(selectedIndex == 0 ? items.length - 1 : selectedIndex - 1);
                    break;
                case Canvas.DOWN:
                    setSelectedIndex(selectedIndex == items.length - 1 ? 0 : selectedIndex + 1);
                    break;
                default:
                    break;
            }
        }
        repaint();
    }

    public void handleKeyRepeated(int keyCode) {
        handleKey(keyCode);
    }

    /**
     * Acts on the release of a key pressed here: a key pressed on a form or a text box may be
     * released after the screen is back.
     */
    public void handleKeyReleased(int keyCode) {
        if (!shown || busy || keyCode != pressedKey) return;
        pressedKey = 0;
        if (keyCode == SoftKeys.rightSoftKey()) {
            fire(2);
        } else if ((keyCode == SoftKeys.leftSoftKey() || canvas.getGameAction(keyCode) == Canvas.FIRE)
                && items.length > 0) {
            fire(1);
        }
    }

    public void handlePointerPressed(int x, int y) {
        if (!shown || busy) return;
        pointerY = y;
        dragged = false;
        switch (ScreenRenderer.getTouchZone(x, y)) {
            case 1:
                ScreenRenderer.pressLeftKey();
                break;
            case 2:
                ScreenRenderer.pressRightKey();
                break;
            default:
                // The press only moves the selection; a release on the same item chooses it.
                if (itemAt(y) != -1) selectedIndex = itemAt(y);
                break;
        }
        repaint();
    }

    /**
     * A drag scrolls the list; the release that ends it chooses nothing.
     */
    public void handlePointerDragged(int x, int y) {
        // A move under 4 pixels from the press still counts as a tap.
        if (!shown || busy || (!dragged && Math.abs(y - pointerY) < 4)) return;
        dragged = true;
        ScreenRenderer.releaseKeys();
        // last is negative when the list fits in the view, and the max then keeps scroll at 0.
        // Example: 10 rows of 20, no logo, a 150-pixel view give 50.
        int last = logoHeight() + items.length * rowHeight() - viewHeight();
        scroll = Math.max(0, Math.min(scroll + pointerY - y, last));
        pointerY = y;
        repaint();
    }

    public void handlePointerReleased(int x, int y) {
        if (!shown || busy) return;
        ScreenRenderer.releaseKeys();
        if (!dragged) {
            int zone = ScreenRenderer.getTouchZone(x, y);
            if (zone == 2) {
                fire(2);
                return;
            } else if ((zone == 1 || (zone == 0 && itemAt(y) == selectedIndex)) && items.length > 0) {
                fire(1);
                return;
            }
        }
        repaint();
    }
}
