import javax.microedition.lcdui.Graphics;

/**
 * The scroll bar at the right edge of a list or a page. setup gives its place and range;
 * scrollTo draws it with the thumb at a position from 0 to total - visible.
 */
public final class ScrollBar {

    private static Graphics graphics;
    private static int left;
    private static int top;
    private static int height;
    private static int total;
    private static int visible;

    public static void setup(Graphics g, int x, int y, int barHeight, int totalSize, int visibleSize) {
        graphics = g;
        left = x;
        top = y;
        height = barHeight;
        total = totalSize;
        visible = visibleSize;
    }

    public static void scrollTo(int position) {
        int last = total - visible;
        // Nothing is drawn before setup or when everything fits; last > 0 also keeps the division
        // below from being by zero.
        if (graphics == null || last <= 0) return;
        // At least 6 px so a long range keeps a visible thumb; height 200, visible 50, total 400
        // gives 25 px.
        int thumb = Math.max(6, height * visible / total);
        // The position is clamped to 0..last first; thumb 25, last 350, position 175 puts the
        // thumb 87 px below top.
        int y = top + (height - thumb) * Math.min(Math.max(position, 0), last) / last;
        graphics.setColor(ScreenRenderer.colors[7]);
        graphics.fillRect(left, top, 3, height);
        graphics.setColor(ScreenRenderer.colors[8]);
        graphics.fillRect(left, y, 3, thumb);
    }
}
