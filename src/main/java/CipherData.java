import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The first screen, shown while the program sets itself up from /sys/sys.dat and the record
 * store. It is the cipher of /sys/sys.dat: the key, the shift digits and the two blocks that
 * loadSettings has decrypted.
 */
public final class CipherData extends EncryptedResource implements Callback {

    public byte[] keys;
    public byte[] shifts;
    public byte[] firstBlock;
    public byte[] secondBlock;

    private GameCanvas canvas;
    private Graphics graphics;

    public CipherData(GameCanvas canvas, Graphics g) {
        // The field inherited from EncryptedResource points at this object itself, so the cipher
        // is its own data.
        cipher = this;
        this.canvas = canvas;
        graphics = g;
    }

    /**
     * Sets up the screen, the fonts, the configuration, the settings, the bars and the
     * background, shows the first screen and starts the menu music.
     */
    public void prepare() {
        ScreenRenderer.screenWidth = canvas.getWidth();
        ScreenRenderer.screenHeight = canvas.getHeight();
        ScreenRenderer.waitUntilReady();

        ScreenRenderer.baseFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        ScreenRenderer.titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        ScreenRenderer.textHeight = ScreenRenderer.baseFont.getHeight();
        // The header of the menu and page files: three bytes that fold into the charset.
        ScreenRenderer.headerBytes = new byte[3];

        // /sys/sys.dat: the shift digits, then the two blocks, each after its length.
        try {
            DataInputStream input = new DataInputStream(
                    Resources.openResource(new String(ScreenRenderer.dataFilePathBytes)));
            // readUTF reads a two-byte length, then modified UTF-8; getBytes encodes the digits
            // again in the platform's default encoding.
            shifts = input.readUTF().getBytes();
            // Each block length is an unsigned 16-bit value, from 0 to 65535 bytes; readFully
            // throws EOFException when the file ends before the block does.
            firstBlock = new byte[input.readUnsignedShort()];
            input.readFully(firstBlock);
            secondBlock = new byte[input.readUnsignedShort()];
            input.readFully(secondBlock);
            input.close();
        } catch (IOException e) {
            // Any read failure stops the set-up, because nothing below has a default to fall back
            // on.
            throw new RuntimeException(e.toString());
        }
        keys = ScreenRenderer.encodedKeyBytes;

        // Rows used here: 0 the music, 2 the page shade, 3 the highlight share, 4 the last color,
        // 5 the font size, 6 the transitions.
        ScreenRenderer.settings = new int[8];
        // The key, the shifts and both blocks must all be set before this call, which is handed
        // this object.
        ScreenRenderer.loadSettings(this);
        // The store keeps rows 1 to 7: the music is on at every start.
        ScreenRenderer.settings[0] = 1;

        // First block: the menu music, the server property's name, the address prefix, the
        // colors; second block: the labels of the settings rows.
        String[] values = lines(firstBlock);
        ScreenRenderer.menuMusic = values[0];
        ScreenRenderer.serverUrl = values[1];
        ScreenRenderer.hostPrefix = values[2];
        int[] colors = new int[18];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Integer.parseInt(values[3 + i], 16);
        }
        ScreenRenderer.settingLabels = lines(secondBlock);

        // This is always true here, since row 0 was forced to 1 just above.
        ScreenRenderer.isMusicOn = ScreenRenderer.settings[0] == 1;
        ScreenRenderer.hasTransitions = ScreenRenderer.settings[6] == 1;
        colors[17] = ScreenRenderer.settings[4];
        ScreenRenderer.colors = colors;
        // Setting 5: 3 is large, 2 is medium, and any other value is small.
        ScreenRenderer.bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                ScreenRenderer.settings[5] == 3 ? Font.SIZE_LARGE
                : ScreenRenderer.settings[5] == 2 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        ScreenRenderer.bigFontHeight = ScreenRenderer.bigFont.getHeight();

        // The background and soft-key images are loaded before repaint, which draws both.
        ScreenRenderer.loadBackground(false);
        ScreenRenderer.loadSoftKeyImages();
        repaint();

        if (ScreenRenderer.isMusicOn) {
            MediaHelper.loadMedia("/snd/" + ScreenRenderer.menuMusic);
            MediaHelper.play();
        }
    }

    /**
     * The lines of a decrypted block.
     */
    private static String[] lines(byte[] block) {
        // Splits on '\n' only, so a '\r' before it stays in the line. Empty lines between breaks
        // are kept, a trailing break adds no empty last line, and an empty block gives an empty
        // array.
        Vector lines = new Vector();
        String text = new String(block);
        int start = 0;
        for (int end; (end = text.indexOf('\n', start)) != -1; start = end + 1) {
            lines.addElement(text.substring(start, end));
        }
        if (start < text.length()) lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private void repaint() {
        graphics.setClip(0, 0, ScreenRenderer.screenWidth, ScreenRenderer.screenHeight);
        ScreenRenderer.paintBackground(graphics);
        ScreenRenderer.paintSoftKeys(graphics);
        graphics.setFont(ScreenRenderer.baseFont);
        graphics.setColor(ScreenRenderer.colors[1]);
        // The text's top is half a line above the middle. Example: height 320 and text height 16
        // put the top at 152.
        graphics.drawString("Yuklanmoqda...", ScreenRenderer.screenWidth / 2,
                ScreenRenderer.screenHeight / 2 - ScreenRenderer.textHeight / 2,
                Graphics.HCENTER | Graphics.TOP);
        canvas.flushGraphics();
    }

    /* The first screen takes no input. */

    public void handleKey(int keyCode) {
    }

    public void handleKeyReleased(int keyCode) {
    }

    public void handleKeyRepeated(int keyCode) {
    }

    public void handlePointerPressed(int x, int y) {
    }

    public void handlePointerReleased(int x, int y) {
    }

    public void handlePointerDragged(int x, int y) {
    }
}
