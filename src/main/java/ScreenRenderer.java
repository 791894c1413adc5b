/*
 * Holds the shared screen state (fonts, dimensions, orientation flags, colors, soft-key images) in
 * static fields, and paints the common chrome of each screen from it. Settings and liked entries
 * persist in two RMS stores, "NDGE_Settings" and "NDGE_Like". Each store is rewritten whole by
 * deleting and recreating it, so record IDs always run from 1 in insertion order. An orientation
 * change swaps the stored width and height, then reloads the background and soft-key images; the
 * soft-key image heights become the bar heights that touch-zone lookup and label placement read.
 * The colors and settings arrays are indexed directly but are not allocated here, so they must be
 * filled before any painting or loading runs.
 */
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Every member is static, so all callers share one copy of this state.
 */
public final class ScreenRenderer {

    public static Font baseFont;
    public static Font bigFont;
    public static Font titleFont;
    public static int screenWidth;
    public static int screenHeight;
    public static int textHeight;
    public static int bigFontHeight;
    public static int offsetValue;
    public static boolean isLandscape;
    public static boolean isMusicOn;
    public static boolean hasTransitions;
    /**
     * yuqori softka joyining bo'yi
     */
    public static int topBarHeight;
    /**
     * pastki softka joyining bo'yi
     */
    public static int bottomBarHeight;

    public static byte[] headerBytes;

    /**
     * key bytes
     */
    public static byte[] encodedKeyBytes = {'K', 'E', 'Y', '_', 'H', 'E', 'R', 'E'};

    /**
     * /sys/sys.dat, bytes
     */
    public static byte[] dataFilePathBytes = {'/', 's', 'y', 's', '/', 's',
        'y', 's', '.', 'd', 'a', 't'};
    /**
     * Indexed by position: 0 fills the background, 1 is centered message text, 4 is label text, 5
     * is a pressed label, 10 and 11 are clock text and its shadow, 13 above zero sets a background
     * brightness level, and 17 nonzero enables drawing the background image.
     */
    public static int[] colors;
    /**
     * Replaced on every clock paint, so it always reflects the current time.
     */
    private static Calendar calendar;
    public static Image backgroundImage;
    private static Image softUpImage;
    private static Image softDownImage;
    public static Image offscreenImage;
    public static String menuMusic;
    public static String userName;
    public static String serverUrl;
    public static String hostPrefix;
    public static Graphics offscreenGraphics;
    public static String[] settingLabels;
    /**
     * Indices 1 to 7 map one-to-one onto RMS record IDs 1 to 7; index 0 is never persisted, and
     * index 4 equal to 1 enables loading the background image.
     */
    public static int[] settings;
    public static byte[] versionBytes = {'3', '.', '5'};
    public static byte modeFlag;
    public static String statusText;
    public static boolean isSoundEnabled;
    /**
     * Tracks which background variant is loaded; toggleRotation and swapOrientation flip it.
     */
    public static boolean isRotated;
    /**
     * Read only by paintLabels, which shifts a pressed label 2 px right and down.
     */
    private static boolean isRightPressed;
    private static boolean isLeftPressed;

    /**
     * Load settings, and user info from the record store.
     */
    public static void loadSettings(CipherData cipherData) {
        // Any exception other than a missing store, such as a failed decrypt or a short store,
        // drops to the outer catch; settings read before the failure keep their new values and the
        // rest keep their old ones.
        RecordStore recordStore = null;
        try {
            try {
                MediaHelper.decryptData(cipherData);
                // Opening without create makes a missing store throw RecordStoreNotFoundException,
                // which selects the defaults below.
                recordStore = RecordStore.openRecordStore("NDGE_Settings", false);

                // load preferences
                settings[1] = Integer.parseInt(new String(recordStore.getRecord(1)));
                // Record IDs 1 to 8 match the order in which saveSettings adds records to a
                // freshly created store.
                settings[2] = Integer.parseInt(new String(recordStore.getRecord(2)));
                settings[3] = Integer.parseInt(new String(recordStore.getRecord(3)));
                settings[4] = Integer.parseInt(new String(recordStore.getRecord(4)));
                settings[5] = Integer.parseInt(new String(recordStore.getRecord(5)));
                settings[6] = Integer.parseInt(new String(recordStore.getRecord(6)));
                settings[7] = Integer.parseInt(new String(recordStore.getRecord(7)));

                // load user info
                userName = CanvasMenu.decode(new String(recordStore.getRecord(8)), 1);

            } catch (RecordStoreNotFoundException rsnfe) {
                // use default preferences if there isn't any
                settings[1] = 100;
                settings[2] = 1;
                settings[3] = 80;
                settings[4] = 1;
                settings[5] = 1;
                settings[6] = 1;
                settings[7] = 1;
                // Defaults are kept in memory only; they reach the store only when saveSettings
                // runs.
                userName = "Mehmon";
            }
            // Null when the store did not exist, so only an opened store is closed here.
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
            // ignore all errors, but close a store that a failed write left short of records
            closeStore(recordStore);
        }
    }

    /**
     * Save settings, and user info to the record store.
     */
    public static void saveSettings() {
        // Deleting first matters because addRecord appends; without it a second save would add
        // records 9 to 16, and loadSettings would keep reading the stale records 1 to 8.
        try {
            // delete old data first
            RecordStore.deleteRecordStore("NDGE_Settings");
        } catch (RecordStoreException ignored) {
        }

        RecordStore recordStore = null;
        try {
            // create a new one
            recordStore = RecordStore.openRecordStore(
                    "NDGE_Settings", true);

            // convert data into records
            byte[] data0 = Integer.toString(settings[1]).getBytes();
            byte[] data1 = Integer.toString(settings[2]).getBytes();
            byte[] data2 = Integer.toString(settings[3]).getBytes();
            byte[] data3 = Integer.toString(settings[4]).getBytes();
            byte[] data4 = Integer.toString(settings[5]).getBytes();
            byte[] data5 = Integer.toString(settings[6]).getBytes();
            byte[] data6 = Integer.toString(settings[7]).getBytes();
            // Encoded with mode 1 to match the decode in loadSettings; the two modes must stay
            // equal for the name to round-trip.
            byte[] data7 = CanvasMenu.encode(userName, 1).getBytes();

            // save records
            recordStore.addRecord(data0, 0, data0.length);
            recordStore.addRecord(data1, 0, data1.length);
            recordStore.addRecord(data2, 0, data2.length);
            recordStore.addRecord(data3, 0, data3.length);
            recordStore.addRecord(data4, 0, data4.length);
            recordStore.addRecord(data5, 0, data5.length);
            recordStore.addRecord(data6, 0, data6.length);
            recordStore.addRecord(data7, 0, data7.length);

            // Closed only on success; the catch below closes it on failure.
            recordStore.closeRecordStore();

        } catch (Exception e) {
            // ignore all errors, but close a store that a failed write left open
            closeStore(recordStore);
        }
    }

    /**
     * Load liked entries from the record store.
     */
    public static Vector loadLikes() {
        // Returns null when the store has never been created, an empty vector when it exists with
        // no records, and a partial vector if a read fails part way.
        RecordStore recordStore = null;
        Vector likes = new Vector();
        try {
            try {
                recordStore = RecordStore.openRecordStore("NDGE_Like", false);

                // Reading IDs 1 to getNumRecords assumes contiguous IDs, which addLike ensures by
                // recreating the store on every write.
                for (int i = 1; i <= recordStore.getNumRecords(); i++) {
                    likes.addElement(CanvasMenu.decode(new String(recordStore.getRecord(i)), 1));
                }
            } catch (RecordStoreNotFoundException rsne) {
                // Null separates "never saved" from an empty list; addLike treats the two alike.
                likes = null;
            }
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
            // ignore all errors
        }

        return likes;
    }

    /**
     * Add an entry to the liked list in the RMS.
     */
    public static void addLike(String id) {
        // Rewrites the whole list with no duplicate check, so adding the same id twice stores it
        // twice; two stored likes plus one new one give a store with records 1 to 3.
        Vector likes = loadLikes();
        // create vector if it doesn't exist yet
        if (likes == null) likes = new Vector();
        likes.addElement(id);
        // convert vector to string array
        String[] likeArray = new String[likes.size()];
        likes.copyInto(likeArray);

        try {
            // Deleting resets record IDs to 1, which the loop in loadLikes depends on.
            RecordStore.deleteRecordStore("NDGE_Like");
        } catch (RecordStoreException ignored) {
        }

        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("NDGE_Like",
                    true);

            for (int i = 0; i < likeArray.length; i++) {
                byte[] data = CanvasMenu.encode(likeArray[i], 1).getBytes();
                recordStore.addRecord(data, 0, data.length);
            }

            recordStore.closeRecordStore();

        } catch (Exception e) {
            // ignore all errors, but close a store that a failed write left open
            closeStore(recordStore);
        }
    }

    /**
     * Closes a store that a failed read or write left open.
     */
    private static void closeStore(RecordStore recordStore) {
        // The store is null when opening it failed, so there is nothing to close.
        try {
            if (recordStore != null) recordStore.closeRecordStore();
        } catch (RecordStoreException ignored) {
        }
    }

    /**
     * Truncate text if it's longer than the canvas width.
     */
    public static String truncateText(String text) {
        // In landscape the back label sits at the top right, so its width plus 20 px is taken from
        // the space the title may use.
        int width = screenWidth;

        // reserve space for the back label in landscape mode
        if (isLandscape) {
            width -= (titleFont.stringWidth("Ortga") + 20);
        }

        if (titleFont.stringWidth(text) >= width) {
            // A trailing ellipsis is removed first so repeated calls on the same text do not stack
            // a second one.
            if (text.endsWith("...")) {
                text = text.substring(0, text.length() - 3);
            }
            // Finds the first prefix length i whose width reaches the limit minus 10, then keeps
            // i-1 characters plus "..."; for a 240 px portrait screen, the first prefix at least
            // 230 px wide decides the cut.
            for (int i = 0; i < text.length(); i++) {
                if (titleFont.stringWidth(text.substring(0, i)) >= width - 10) {
                    text = text.substring(0, i - 1) + "...";
                    break;
                }
            }
        }

        return text;
    }

    /**
     * Get touch zone identifer by coordinates.
     */
    public static int getTouchZone(int pointerX, int pointerY) {
        // Returns 0 for no zone, 1 for the left-label area, 2 for the right-label area and 3 for
        // the title area, matching where paintLabels draws each label in the current orientation;
        // all bounds are strict, so a point exactly on y 0, the screen edge or the midline gives
        // 0.
        int touchZone = 0;

        if (pointerY > 0 && pointerY < topBarHeight) {
            // top bar
            if (isLandscape) {
                if (pointerX > screenWidth / 2)
                    touchZone = 2; // right half
                else touchZone = 3; // left half
            } else
                touchZone = 3; // portrait's whole top bar

        } else if (pointerY > screenHeight - bottomBarHeight
                && pointerY < screenHeight) {
            // bottom bar
            if (pointerX > 0 && pointerX < screenWidth / 2) {
                // left half
                if (!isLandscape) touchZone = 1;
            } else if (pointerX > screenWidth / 2 && pointerX < screenWidth) {
                // right half
                if (isLandscape) touchZone = 1;
                else touchZone = 2;
            }
        }

        return touchZone;
    }

    /**
     * Busy-wait while the screen width is still zero; returns only once colors is null.
     */
    public static void waitUntilReady() {
        while (true) {
            if (screenWidth == 0) {
                screenHeight = 0;
                continue;
            }
            if (colors == null) {
                return;
            }
        }
    }

    /**
     * Paint the background image.
     */
    public static void paintBackground(Graphics graphics) {
        // The fill covers any area the centered image leaves bare.
        graphics.setColor(colors[0]);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        if (colors[17] != 0)
            graphics.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER
                    | Graphics.HCENTER);
    }

    /**
     * Load the background image for the current screen mode.
     */
    public static void loadBackground(boolean rotate) {
        // The flag is stored even when settings[4] disables the image, so toggleRotation keeps
        // alternating correctly.
        isRotated = rotate;

        if (settings[4] == 1) {
            backgroundImage = rotate ? MediaHelper.loadImage("/img/background_rotate.png")
                    : MediaHelper.loadImage("/img/background.png");

            // Brightness is adjusted before scaling, on the image at its original size.
            if (colors[13] > 0)
                backgroundImage = MediaHelper.adjustBrightness(backgroundImage,
                        colors[13]);
            // Scaled to exactly the current screen size whenever either side differs.
            if (backgroundImage.getWidth() != screenWidth
                    || backgroundImage.getHeight() != screenHeight)
                backgroundImage = MediaHelper.scaleImage(backgroundImage,
                        screenWidth, screenHeight, false);
        }
    }

    /**
     * Load softkey images for the current screen mode.
     */
    public static void loadSoftKeyImages() {
        // Must run after screenWidth and screenHeight hold the current orientation, because both
        // images are stretched to the screen width.
        softUpImage = MediaHelper.loadImage("/img/soft_up.png");
        if (softUpImage.getWidth() != screenWidth)
            softUpImage = MediaHelper.scaleImage(softUpImage, screenWidth,
                    softUpImage.getHeight(), false);
        // On screens taller than 320 px each bar is at least 40 px tall; a 30 px image on a 360 px
        // screen becomes 40 px.
        if (screenHeight > 320 && softUpImage.getHeight() < 40)
            softUpImage = MediaHelper.scaleImage(softUpImage,
                    softUpImage.getWidth(), 40, false);

        softDownImage = MediaHelper.loadImage("/img/soft_down.png");
        if (softDownImage.getWidth() != screenWidth)
            softDownImage = MediaHelper.scaleImage(softDownImage, screenWidth,
                    softDownImage.getHeight(), false);
        if (screenHeight > 320 && softDownImage.getHeight() < 40)
            softDownImage = MediaHelper.scaleImage(softDownImage,
                    softDownImage.getWidth(), 40, false);

        // hang if the property value doesn't start with the expected prefix
        if (!GuestbookClient.getAppProperty(serverUrl).startsWith(hostPrefix)) {
            while (hostPrefix != null) {
                bottomBarHeight = (topBarHeight = bottomBarHeight + 1) - 1;
            }
        }
        // The bar heights come from the final image heights, so touch zones and label positions
        // follow any scaling above.
        topBarHeight = softUpImage.getHeight();
        bottomBarHeight = softDownImage.getHeight();
    }

    /**
     * Toggle background image's rotation.
     */
    public static void toggleRotation() {
        // Reloads the other background variant without changing orientation or dimensions.
        loadBackground(!isRotated);
    }

    /**
     * Switch between portrait and landscape modes.
     */
    public static void swapOrientation() {
        // Both flags flip together, keeping the loaded background variant tied to the orientation.
        isLandscape = !isLandscape;
        isRotated = !isRotated;

        // swap screen dims
        int temp = screenWidth;
        // Dimensions are swapped before any reload so images scale to the new size; a 240x320
        // screen becomes 320x240.
        screenWidth = screenHeight;
        screenHeight = temp;

        // load resources for this orientation
        loadBackground(isLandscape);
        loadSoftKeyImages();

        // create the offscreen image for double buffering in landscape mode
        if (isLandscape) {
            // Created at the already swapped size; portrait drops the buffer so its memory can be
            // reclaimed.
            offscreenImage = Image.createImage(screenWidth, screenHeight);
            offscreenGraphics = offscreenImage.getGraphics();
        } else {
            offscreenImage = null;
            offscreenGraphics = null;
        }

        // Requests a collection after the previous images and buffer lose their references.
        System.gc();
    }

    /**
     * Paint the softkey bars.
     */
    public static void paintSoftKeys(Graphics graphics) {
        // The lower bar is bottom-anchored, so it stays flush with the screen bottom whatever its
        // height.
        graphics.drawImage(softUpImage, 0, 0, Graphics.LEFT | Graphics.TOP);

        graphics.drawImage(softDownImage, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
    }

    public static void pressRightKey() {
        isRightPressed = true;
    }

    public static void pressLeftKey() {
        isLeftPressed = true;
    }

    public static void releaseKeys() {
        isRightPressed = false;
        isLeftPressed = false;
    }

    /**
     * Paint the softkey labels.
     */
    public static void paintLabels(String titleText, String leftText,
                                   String rightText, Graphics graphics) {
        // Each label is centered vertically in its bar as bar/2 - fontHeight/2; a 30 px bar and a
        // 14 px font give y 8.
        int softkeyTextHeight = titleFont.getHeight();

        // paint title
        graphics.setFont(titleFont);
        graphics.setColor(colors[4]);
        graphics.drawString(titleText, isLandscape ? 10 : screenWidth / 2, topBarHeight / 2
                - softkeyTextHeight / 2, isLandscape ? Graphics.LEFT | Graphics.TOP
                : Graphics.HCENTER | Graphics.TOP);

        // paint left title
        int x = isLandscape ? screenWidth - 10 : 10;
        // Portrait puts the left label at the bottom left; landscape moves it to the bottom right,
        // right-anchored, matching touch zone 1.
        int y = screenHeight
                - (bottomBarHeight / 2 + softkeyTextHeight / 2);
        // When not pressed, the left label reuses colors[4], which is still set from the title.
        if (isLeftPressed) {
            graphics.setColor(colors[5]);
            x += 2;
            y += 2;
        }
        graphics.drawString(leftText, x, y,
                isLandscape ? Graphics.RIGHT | Graphics.TOP : Graphics.LEFT | Graphics.TOP);

        // paint right title
        x = screenWidth - 10;
        // In landscape the right label moves to the top bar's right end, matching touch zone 2.
        y = isLandscape ? topBarHeight / 2 - softkeyTextHeight / 2 : screenHeight
                - (bottomBarHeight / 2 + softkeyTextHeight / 2);
        if (isRightPressed) {
            graphics.setColor(colors[5]);
            x += 2;
            y += 2;
        } else graphics.setColor(colors[4]);
        graphics.drawString(rightText, x, y, Graphics.RIGHT | Graphics.TOP);

        // Restores the base font, which paintClock relies on because it never sets a font itself.
        graphics.setFont(baseFont);
    }

    /**
     * Paint the clock.
     */
    public static void paintClock(Graphics graphics) {
        // Hours and minutes are zero-padded, so 9:05 shows as "09:05" rather than "9:5".
        calendar = Calendar.getInstance();
        String hours = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
        String minutes = Integer.toString(calendar.get(Calendar.MINUTE));

        // make formatted time string
        if (hours.length() == 1)
            hours = "0" + hours;
        if (minutes.length() == 1)
            minutes = "0" + minutes;
        String timeString = hours + ":" + minutes;

        int x = screenWidth / 2;
        // Centered in the bottom bar using the base font height, which paintLabels leaves selected
        // when callers paint labels first.
        int y = screenHeight - (bottomBarHeight / 2 + textHeight / 2);
        graphics.setColor(colors[11]);
        // The shadow is drawn first, 2 px right and down, so the main text lands on top of it.
        graphics.drawString(timeString, x + 2, y + 2, Graphics.HCENTER
                | Graphics.TOP);
        graphics.setColor(colors[10]);
        graphics.drawString(timeString, x, y, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Paint a screen with a single-line text at the center.
     */
    public static void paintCenteredMessage(String message, Graphics graphics) {
        // Bars go down first, then the message, then the labels, so the text stays visible above
        // the bar images.
        paintSoftKeys(graphics);

        graphics.setFont(baseFont);
        graphics.setColor(colors[1]);
        graphics.drawString(message, screenWidth / 2, screenHeight / 2 - textHeight
                / 2, Graphics.HCENTER | Graphics.TOP);

        // The title is empty, and the two fixed labels fill the left and right soft-key slots.
        paintLabels("", "Ha", "Yo'q", graphics);
    }

    /**
     * Paint a list screen.
     */
    public static void paintListScreen(String title, String backLabel, int totalItems,
                                       int itemsPerPage, int logoRows, int selectedIndex, Graphics graphics) {
        // The scroll target is selectedIndex plus logoRows, not the plain index.
        int y = selectedIndex + logoRows;
        // The scroll bar moves only when the items do not all fit on one page.
        if (totalItems > itemsPerPage) ScrollBar.scrollTo(y);
        // Bars, labels and clock are painted in this order so each draws over the one before.
        paintSoftKeys(graphics);

        paintLabels(title, "", backLabel, graphics);

        paintClock(graphics);
    }

    /**
     * Paint a page screen.
     */
    public static void paintPageScreen(String title, int contentHeight, int offset,
                                       int viewHeight, boolean hasSources, boolean hasComments, boolean isLikeable, Graphics graphics) {

        // The scroll bar is updated only when the content does not fit in the view.
        if (contentHeight > viewHeight)
            ScrollBar.scrollTo(offset);
        // The left label is chosen by priority: likeable gives "Menyu", otherwise sources give
        // "Manbaa", otherwise comments give "Qo'shish", otherwise it stays empty; sources and
        // comments with likeable false give "Manbaa".
        paintSoftKeys(graphics);
        paintLabels(title, isLikeable ? "Menyu" : hasSources ? "Manbaa"
                : hasComments ? "Qo'shish" : "", "Ortga", graphics);
        paintClock(graphics);
    }
}
