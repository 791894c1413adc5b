/*
 * Shows a full-screen two-choice prompt, a title over either the shared backdrop or a plain fill,
 * and turns soft-key or touch input into a result of 1 for the left choice or 2 for the right.
 * Presses and pointer-downs only highlight a key through ScreenRenderer. Releases set result,
 * clear the highlight, repaint into the stored Graphics and flush the GameCanvas. waitForResult
 * polls result until it leaves 0, so the constructor's reset to 0 matters. The class also carries
 * static charset helpers and a bitwise xor used by the other helpers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class CanvasMenu implements Callback {
	
	/**
	 * Volatile because the input callbacks write it while waitForResult reads it on another
	 * thread; 0 means no choice yet.
	 */
	private volatile int result;
	private String title;
	private boolean hasBackdrop;
	
	private GameCanvas canvas;
	private Graphics graphics;
	
	private boolean dragged;
		
	public CanvasMenu() {}
	
	public CanvasMenu(String title, boolean hasBackdrop, GameCanvas canvas, Graphics g) {
		this.hasBackdrop = hasBackdrop;
		this.title = title;
		result = 0;
		dragged = false;
		this.canvas = canvas;
		graphics = g;
	}
	
	public int getResult() {
		return result;
	}
	
	/**
	 * Blocks the caller in 20 ms steps; an interrupt ends the wait early, possibly with result
	 * still 0.
	 */
	public void waitForResult() {
		try {
			while(result == 0) Thread.sleep(20);
		} catch(InterruptedException e) {}
	}
	
	public void paint(Graphics g) {
		g.setClip(0, 0, ScreenRenderer.screenWidth, ScreenRenderer.screenHeight);
		g.setFont(ScreenRenderer.baseFont);
		if(hasBackdrop) {
			ScreenRenderer.paintBackground(g);
		} else {
			g.setColor(ScreenRenderer.colors[0]);
			g.fillRect(0, 0, ScreenRenderer.screenWidth, ScreenRenderer.screenHeight);
		}
		ScreenRenderer.paintCenteredMessage(title, g);
	}
	
	public void repaint() {
		paint(graphics);
	}
	
	public void setBackdrop(Graphics g) {
		paint(g);
	}
	
	public void handleKey(int keyCode) {
		if(keyCode == SoftKeys.leftSoftKey()) ScreenRenderer.pressLeftKey();
		else if(keyCode == SoftKeys.rightSoftKey()) ScreenRenderer.pressRightKey();
		
		repaint();
		canvas.flushGraphics();		
	}
	
	public void handleKeyAction(int keyCode) {
		// Only the left and right soft keys choose. Any other key still clears the highlight and
		// repaints, leaving result as it was.
		if(keyCode == SoftKeys.leftSoftKey()) result = 1;
		else if(keyCode == SoftKeys.rightSoftKey()) result = 2;
		
		ScreenRenderer.releaseKeys();
		
		repaint();
		canvas.flushGraphics();
	}
	
	public void handleKeyReleased(int keyCode) {
		handleKeyAction(keyCode);
	}
	
	public void handleKeyRepeated(int keyCode) {}
	
	public void handlePointerPressed(int x, int y) {
		if(!dragged) {
			// In landscape the touch point is rotated before zoning: x becomes y and y becomes
			// screenHeight minus x. So a tap at (10, 50) on a screen 240 high is tested as (50,
			// 230). Zone 1 highlights the left key, zone 2 the right, and other zones only
			// repaint.
			switch(ScreenRenderer.getTouchZone(ScreenRenderer.isLandscape ? y : x, ScreenRenderer.isLandscape ? ScreenRenderer.screenHeight-x : y)) {
				case 1:
					ScreenRenderer.pressLeftKey();
					break;	
				case 2:
					ScreenRenderer.pressRightKey();
					break;
				default:
					break;
			}
			repaint();
			canvas.flushGraphics();	
		}
	}
	
	/**
	 * A drag sets dragged, so the release that ends a drag picks no zone; it is cleared afterwards
	 * for the next tap.
	 */
	public void handlePointerReleased(int x, int y) {
		if(!dragged) {
			switch(ScreenRenderer.getTouchZone(ScreenRenderer.isLandscape ? y : x, ScreenRenderer.isLandscape ? ScreenRenderer.screenHeight-x : y)) {
				case 1:
					result = 1;
					break;	
				case 2:
					result = 2;
					break;
				default:
					break;
			}
		}
		ScreenRenderer.releaseKeys();
		repaint();
		canvas.flushGraphics();	
		dragged = false;
	}
	
	public void handlePointerDragged(int x, int y) {
		dragged = true;
		ScreenRenderer.releaseKeys();
	}
	
	/**
	 *	Unicode
	 */
	
	public static int xor(int lhs, int rhs) { 
		// -(n+1) equals ~n in two's complement, so this is (lhs|rhs) & (~lhs|~rhs), which is plain
		// exclusive or: for 5 and 3 it gives 7 & ~1 = 6.
		return ((lhs | rhs) & (( -(lhs+1)) | (-(rhs+1)))); 
	}
	
	/**
	 * Charset 2 gives UTF-8 with one char per byte, charset 1 gives a single-byte mapping, and any
	 * other value gives an empty string.
	 */
	public static String encode(String source, int charset) {
		String result = new String();
		switch(charset) {
			case 2: {
				result = encodeUtf8(source);
			} break;
			
			case 1: {
				byte[] data = new byte[source.length()];
				char c; for(int i=0; i<source.length(); i++) {
					// A char below 128 is kept and the six listed chars get fixed bytes. Any other
					// char becomes c+176 truncated to a byte, so U+0410 (1040) gives 1216 and then
					// the byte 192.
					data[i] = 	((c=source.charAt(i)) < 128) 				? (byte)c :
								(c == '\u0401') 							? (byte)168 : 
								(c == '\u0404') 							? (byte)170 : 
								(c == '\u0407') 							? (byte)175 : 
								(c == '\u0451') 							? (byte)184 : 
								(c == '\u0454') 							? (byte)186 : 
								(c == '\u0457') 							? (byte)191 : 
								(byte)(c + 176);
				}
				result = new String(data);
				System.gc();
				// Just hints the GC will run soon
			} break;
			
			default:
			break;
		}
		return result;
	}
	
	public static String decode(String source, int charset) {
		switch(charset) {
			case 1: {
				StringBuffer buffer = new StringBuffer();
				int bufferPos = 0; char c;
				while(bufferPos < source.length()) {
					switch((c = source.charAt(bufferPos++)) & 0xFF) {
						case 250: buffer.append('ъ'); break;
						case 185: buffer.append('№'); break;
						case 133: buffer.append('…'); break;
						case 149: buffer.append('•'); break;
						case 150: buffer.append('–'); break;
						case 151: buffer.append('—'); break;
						case 153: buffer.append('™'); break;
						case 168: buffer.append('Ё'); break;
						case 184: buffer.append('ё'); break;
						// Bytes from 192 up gain 848, which undoes the +176 in encode: 192 becomes
						// 1040. Lower values not listed pass through as the same code.
						default: buffer.append(((c & 0xFF) >= 192) ? (char)((c & 0xFF) + 848) : (char)(c & 0xFF));
					}
				}
				source = buffer.toString();
			} break;
			case 2: {
				source = decodeUtf8(source);
			} break;
			default: break;
		}
		return source;
	}
	
	/**
	 * Reads each char as one byte. A lead byte whose continuations are malformed is dropped, as
	 * are lone continuation bytes and four-byte leads. A sequence cut off by the end of input
	 * throws, and the catch drops it.
	 */
	private static String decodeUtf8(String in) {
		StringBuffer outText = new StringBuffer();
		for(int i=0; i<in.length(); i++) {
			try {
				if((in.charAt(i) & 0x80) == 0) {
					outText.append(in.charAt(i));
				}
				else if((in.charAt(i) & 0xE0) == 0xC0) {
					if((in.charAt(i+1) & 0xC0) == 0x80) {
						outText.append((char)(((in.charAt(i) & 0x1F) << 6) | (in.charAt(i+1) & 0x3F)));
						i++;
					}
				}
				else if((in.charAt(i) & 0xF0) == 0xE0) {
					if(((in.charAt(i+1) & 0xC0) == 0x80) && ((in.charAt(i+2) & 0xC0) == 0x80)) {
						outText.append((char)(((in.charAt(i) & 0x0F) << 12) | ((in.charAt(i+1) & 0x3F) << 6) | (in.charAt(i+2) & 0x3F)));
						i += 2;
					}
				}
			} catch(IndexOutOfBoundsException e) {}
		}
		return outText.toString();
	}
	
	private static String encodeUtf8(String in) {
		StringBuffer outText = new StringBuffer();
		for(int i=0; i<in.length(); i++) {
			char c = in.charAt(i);
			// A NUL char takes the two-byte form 0xC0 0x80 rather than a single zero byte; é (233)
			// becomes 0xC3 0xA9.
			if(c != 0 && c < 128) {
				outText.append(c);
			}
			else if(c == 0 || (c >= 128 && c < 2048)) {
				outText.append((char)((c >> 6) & 0x1F | 0xC0));
				outText.append((char)(c & 0x3F | 0x80));
			}
			else {
				// Chars from 2048 up take three bytes, so each half of a surrogate pair becomes
				// its own three-byte group.
				outText.append((char)((c >> 12) & 0x0F | 0xE0));
				outText.append((char)((c >> 6) & 0x3F | 0x80));
				outText.append((char)(c & 0x3F | 0x80));
			}
		}
		return outText.toString();    
	}
	 
	/**
	 * Marks the reader ready. For unencrypted input, headerBytes[0] is replaced in place by its
	 * xor with the other two header bytes.
	 */
	public static void markReady(TextReader reader, boolean isEncrypted) {
		reader.ready = true;
		if(!isEncrypted) { 
			ScreenRenderer.headerBytes[0] = (byte)xor(ScreenRenderer.headerBytes[0], xor(ScreenRenderer.headerBytes[1], ScreenRenderer.headerBytes[2]));
		}
	}
}
