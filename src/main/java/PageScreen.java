import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A page of wrapped text with its images, scrolled by the keys or a drag. Its actions reach the
 * ScreenHost on a thread of their own: back (1), auto-forward (2), sources (3), the comment
 * form (4) and the page menu (5).
 */
public final class PageScreen implements Callback, Runnable {

    private String title;
    private String[] links;
    private String[] labels;
    private Image[] images;

    /**
     * Set on a guestbook page, where comments can be added.
     */
    private boolean comments;

    /**
     * Set while the page can be liked.
     */
    private boolean likeable;

    private ScreenHost host;
    private Graphics graphics;

    private int left;
    private int top;
    private int width;
    private int height;

    private String text;

    /**
     * The wrapped lines (String) and the images (Image) of the text.
     */
    private Vector rows = new Vector();
    private int contentHeight;

    /**
     * The pixels of the text scrolled off the top.
     */
    private int offset;

    private boolean shown;
    private boolean busy;
    private int action;
    private boolean pendingMenu;
    private boolean autoForward;
    private Thread forwarder;

    private int pressedKey;
    private int pointerY;
    private boolean dragged;

    public PageScreen(String title, String[] links, String[] labels, Image[] images,
                      boolean comments, boolean likeable, ScreenHost host, Graphics g) {
        this.title = title;
        this.links = links;
        this.labels = labels;
        this.images = images;
        this.comments = comments;
        this.likeable = likeable;
        this.host = host;
        graphics = g;
    }

    /**
     * Lays the text out in the given area.
     */
    public void layout(int x, int y, int w, int h) {
        left = x;
        top = y;
        width = w;
        height = h;
        wrap();
    }

    /**
     * Sets the text: lines joined by '\r', a line [IMGn] standing for image n.
     */
    public void setText(String text) {
        this.text = text;
        // New text always starts at the top.
        offset = 0;
        wrap();
    }

    /**
     * Synchronized with paint so the forwarder thread never paints a half-built row list.
     */
    private synchronized void wrap() {
        rows.removeAllElements();
        contentHeight = 0;
        if (text == null) return;
        Font font = ScreenRenderer.bigFont;
        // 12 pixels are held back, with text drawn from left + 4 and the scroll bar at the right
        // edge.
        int textWidth = width - 12;
        int start = 0;
        while (start < text.length()) {
            // A trailing '\r' adds no row, but an empty line inside the text still makes one empty
            // row.
            int end = text.indexOf('\r', start);
            if (end == -1) end = text.length();
            String line = text.substring(start, end);
            start = end + 1;

            if (line.startsWith("[IMG") && line.endsWith("]")) {
                // n is a decimal index into images. A non-number or an index out of range throws
                // here.
                Image image = images[Integer.parseInt(line.substring(4, line.length() - 1))];
                rows.addElement(image);
                // The image is drawn at y + 2 within its 4 extra pixels.
                contentHeight += image.getHeight() + 4;
                continue;
            }
            // Break at the last space that fits, or inside a word longer than the width.
            do {
                int cut = line.length();
                // cut > 1 keeps at least one char per row, so a char wider than the width still
                // moves on.
                while (cut > 1 && font.stringWidth(line.substring(0, cut)) > textWidth) {
                    int space = line.lastIndexOf(' ', cut - 1);
                    // A space at index 0 is not a break, so the cut falls back one char. Example:
                    // "hello world" too wide is cut at 5, giving "hello" and then "world".
                    cut = space > 0 ? space : cut - 1;
                }
                rows.addElement(line.substring(0, cut));
                contentHeight += font.getHeight();
                // trim drops the space at the break, which never starts the next row.
                line = line.substring(cut).trim();
            } while (line.length() > 0);
        }
        // Re-clamps the offset to the new content height.
        scrollBy(0);
    }

    private void scrollBy(int pixels) {
        // contentHeight - height is negative on a short page, and the max then keeps offset at 0.
        offset = Math.max(0, Math.min(offset + pixels, contentHeight - height));
    }

    public String getTitle() {
        return title;
    }

    public String getLinkUrl(int position) {
        return links[position];
    }

    public String[] getLinkLabels() {
        return labels;
    }

    public boolean hasSource() {
        return links.length > 0;
    }

    /**
     * Whether the sources were opened from the page menu.
     */
    public boolean hasPendingMenu() {
        return pendingMenu;
    }

    public void setLiked(boolean likeable) {
        this.likeable = likeable;
    }

    public boolean isAutoForward() {
        return autoForward;
    }

    public void setAutoForward(boolean on) {
        autoForward = on;
        // The forwarder starts only while the page is shown; otherwise show starts it.
        startForward();
    }

    public void setGraphics(Graphics g) {
        graphics = g;
    }

    public void setHost(ScreenHost host) {
        this.host = host;
    }

    /**
     * Paints the page into a snapshot for the transition.
     */
    public void setBackdrop(Graphics g) {
        paint(g);
    }

    public void show() {
        shown = true;
        host.setScreen(this);
        repaint();
        startForward();
    }

    public void hide() {
        shown = false;
    }

    /**
     * forwarder is read and cleared under this same lock, so at most one forwarder runs.
     */
    private synchronized void startForward() {
        if (forwarder == null && autoForward && shown) {
            forwarder = new Thread(new Runnable() {
                public void run() {
                    forward();
                }
            });
            forwarder.start();
        }
    }

    /**
     * Moves the page on by a line each second while auto-forward is on and the page is shown.
     */
    private void forward() {
        for (;;) {
            try {
                // The sleep comes first, so the first step is a second after auto-forward starts.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            synchronized (this) {
                // Checked under the startForward lock, so a start between the check and the clear
                // cannot be lost.
                if (!autoForward || !shown) {
                    forwarder = null;
                    return;
                }
            }
            // While an action runs the page holds still, but the thread keeps going.
            if (!busy) {
                // At the end scrollBy clamps, so the page stays put and auto-forward stays on.
                scrollBy(ScreenRenderer.bigFont.getHeight());
                repaint();
            }
        }
    }

    private synchronized void paint(Graphics g) {
        g.setClip(0, 0, ScreenRenderer.screenWidth, ScreenRenderer.screenHeight);
        ScreenRenderer.paintBackground(g);
        // Pages follow setting 2 always; lists only when made shaded.
        if (ScreenRenderer.settings[2] == 1)
            MediaHelper.fillShade(g, 0, top, ScreenRenderer.screenWidth, height, 0);

        g.setClip(left, top, width, height);
        g.setFont(ScreenRenderer.bigFont);
        g.setColor(ScreenRenderer.colors[9]);
        int y = top - offset;
        for (int i = 0; i < rows.size(); i++) {
            Object row = rows.elementAt(i);
            int rowHeight = row instanceof Image ? ((Image) row).getHeight() + 4
                    : ScreenRenderer.bigFont.getHeight();
            if (y + rowHeight > top && y < top + height) {
                if (row instanceof Image)
                    g.drawImage((Image) row, left + width / 2, y + 2, Graphics.HCENTER | Graphics.TOP);
                else
                    g.drawString((String) row, left + 4, y, Graphics.LEFT | Graphics.TOP);
            }
            y += rowHeight;
        }
        g.setClip(0, 0, ScreenRenderer.screenWidth, ScreenRenderer.screenHeight);

        // Sizes here are in pixels, not rows as in ListScreen.
        ScrollBar.setup(g, ScreenRenderer.screenWidth - 4, top, height, contentHeight, height);
        ScreenRenderer.paintPageScreen(ScreenRenderer.truncateText(title), contentHeight, offset, height,
                hasSource(), comments, likeable, g);
    }

    private void repaint() {
        paint(graphics);
        host.flushGraphics();
    }

    /**
     * Runs a page action on a thread of its own.
     */
    private void fire(int chosen) {
        busy = true;
        action = chosen;
        ScreenRenderer.releaseKeys();
        repaint();
        new Thread(this).start();
    }

    public void run() {
        host.handlePageAction(this, action);
        busy = false;
        ScreenRenderer.releaseKeys();
        if (shown) repaint();
    }

    /**
     * The left key opens what the page offers: its menu, its sources or the comment form.
     */
    private void fireLeft() {
        // pendingMenu is set whether or not the menu is chosen, before fire runs the action.
        pendingMenu = likeable;
        if (likeable) fire(5);
        else if (hasSource()) fire(3);
        else if (comments) fire(4);
        else {
            // With nothing to open, only the pressed look of the key is cleared.
            ScreenRenderer.releaseKeys();
            repaint();
        }
    }

    public void handleKey(int keyCode) {
        if (!shown || busy) return;
        pressedKey = keyCode;
        if (keyCode == SoftKeys.leftSoftKey()) {
            ScreenRenderer.pressLeftKey();
        } else if (keyCode == SoftKeys.rightSoftKey()) {
            ScreenRenderer.pressRightKey();
        } else {
            int line = ScreenRenderer.bigFont.getHeight();
            switch (host.getGameAction(keyCode)) {
                case Canvas.UP:
                    scrollBy(-line);
                    break;
                case Canvas.DOWN:
                    scrollBy(line);
                    break;
                case Canvas.LEFT:
                    // LEFT and RIGHT move by a view less one line, so one line stays in sight.
                    // Example: a 200-pixel view and 20-pixel lines move 180.
                    scrollBy(line - height);
                    break;
                case Canvas.RIGHT:
                    scrollBy(height - line);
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
        if (keyCode == SoftKeys.rightSoftKey()) fire(1);
        else if (keyCode == SoftKeys.leftSoftKey()) fireLeft();
        else if (host.getGameAction(keyCode) == Canvas.FIRE) fire(2);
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
                // A press on the text repaints nothing; only the release acts.
                return;
        }
        repaint();
    }

    /**
     * A drag scrolls the text; the release that ends it chooses nothing.
     */
    public void handlePointerDragged(int x, int y) {
        if (!shown || busy || (!dragged && Math.abs(y - pointerY) < 4)) return;
        dragged = true;
        ScreenRenderer.releaseKeys();
        scrollBy(pointerY - y);
        pointerY = y;
        repaint();
    }

    /**
     * A tap on the soft-key zones acts as the soft keys; a tap on the text as the fire key.
     */
    public void handlePointerReleased(int x, int y) {
        if (!shown || busy) return;
        ScreenRenderer.releaseKeys();
        if (!dragged) {
            switch (ScreenRenderer.getTouchZone(x, y)) {
                case 1:
                    fireLeft();
                    return;
                case 2:
                    fire(1);
                    return;
                case 0:
                    // A tap on the text area acts as the fire key, starting auto-forward (2); its
                    // edges are excluded.
                    if (y > top && y < top + height) {
                        fire(2);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
        repaint();
    }
}
