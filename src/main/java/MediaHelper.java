/*
 * Static helpers for one shared audio player and for pixel-level image work. loadMedia picks a
 * MIME type from the file extension, opens the source over HTTP or from bundled resources, and
 * prefetches a looping Player. play, stop, setMediaTime and release then act on that single
 * player, its stream and its connection, swallowing errors. Image helpers copy pixels out with
 * getRGB, rewrite each ARGB value and build a new image. The snapshot must be made through
 * createSnapshot before slideTransition draws it. decryptData rewrites an EncryptedResource's two
 * blocks in place.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MediaHelper {
	
	private static Player player;
	private static VolumeControl volumeControl;
	
	/**
	 * Shared by audio and image loads: -1 means the resource was missing or an image failed, -2
	 * means the audio load threw, and 1 means an image loaded. A successful audio load leaves the
	 * previous value.
	 */
	private static int loadStatus;
	private static Image snapshot;
	private static Graphics snapshotGraphics;
	private static HttpConnection connection;
		
	private static InputStream stream;
	
	    
	private static int seed = 239; 
	
	public static void loadMedia(String path) {
		try{
			String type = "";
			// An unknown extension leaves type empty, so the player is asked for plain "audio/".
			if(path.toLowerCase().trim().endsWith(".mid")) type = "midi"; else
			if(path.toLowerCase().trim().endsWith(".wav")) type = "x-wav"; else
			if(path.toLowerCase().trim().endsWith(".amr")) type = "amr"; else
			if(path.toLowerCase().trim().endsWith(".mp3")) type = "mpeg";
			
			if(path.startsWith("http://")) {
				connection = (HttpConnection)Connector.open(path, Connector.READ_WRITE, true);
				int response = connection.getResponseCode();
				if(response != HttpConnection.HTTP_OK) throw new Exception();
				stream = connection.openInputStream();
				System.gc();
			}
			else {
				stream = Resources.openResource(path);
			}
			if(stream == null) {
				loadStatus = -1;
				return;
			}
			player = Manager.createPlayer(stream, "audio/" + type);
			player.realize();
			player.prefetch();
			// A loop count of -1 makes the player repeat until it is stopped.
			player.setLoopCount(-1);
				
			volumeControl = (VolumeControl)player.getControl("VolumeControl");
			if(volumeControl != null) volumeControl.setLevel(ScreenRenderer.settings[1]);
		}
		catch(Exception e) {
			loadStatus = -2;
		}
	}
	
	public static void setVolume(int vol) {
		// Levels outside 0..100 are ignored rather than clamped; so is any level while no player
		// offers a VolumeControl.
		if(volumeControl != null && vol >= 0 && vol <= 100) {
			volumeControl.setLevel(vol);
		}
	}
	
	public static int getLoadStatus() { return loadStatus; }
	
	public static void play() { try{ player.start(); } catch(Exception e){} }
	public static void stop() { try{ player.stop(); } catch(Exception e){} }
	
	public static void release() { 
	    try{ 
            // The player is closed before the stream and connection it reads from.
            if(player != null) player.close();
            player = null;
			if(stream != null) {
				stream.close();
				stream = null;
			}
            if(connection != null) {
                connection.close();
                connection = null;
            }
	    } catch(Exception e){} 
	}
	
	public static void setMediaTime(long time) { 
		try{ if(time >= 0) player.setMediaTime(time); } catch(Exception e){}
	}
	
	public static long getMediaTime() {
		long time = -1;
		try {
			time = player.getMediaTime();
		} catch(Exception e){}
		return time;
	}
	
	/**
	 *	Image manipulation
	 */
	 
    public static Image scaleImage(Image src, int dstWidth, int dstHeight, boolean keepProportion) {
        int width = src.getWidth(), height = src.getHeight();

        // Width is recomputed from the source ratio only when the target is wider than tall: a
        // 100x100 source aimed at 80x40 becomes 40x40.
        if (keepProportion && (dstHeight < dstWidth)) dstWidth = width * dstHeight / height;

        int[] inPixels = new int[width * height];
        src.getRGB(inPixels, 0, width, 0, 0, width, height);
        
		int[] outPixels = new int[dstWidth * dstHeight];
        
        double scaleWidth = (double) width / dstWidth;
        double scaleHeight = (double) height / dstHeight;
        
		for (int y = 0; y < dstHeight; y++) {
            for (int x = 0; x < dstWidth; x++) {
                // Nearest-neighbour sampling: with a source 100 wide scaled to 40, scaleWidth is
                // 2.5, so x = 3 reads source column 7.
                int pos = (int) (Math.floor(y * scaleHeight) * width + Math.floor(x * scaleWidth));
                outPixels[y * dstWidth + x] = inPixels[pos];
            }
        }
        
        return Image.createRGBImage(outPixels, dstWidth, dstHeight, true);
    }
	
	public static Image adjustBrightness(Image image, int amount) {
		int[] buffer = new int[image.getWidth() * image.getHeight()];
		image.getRGB(buffer, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for(int i=0; i<buffer.length; i++) {
			// Alpha is kept. amount is subtracted from each colour channel and the result is
			// clamped, so a positive amount darkens and a negative one brightens; a channel of 10
			// minus 30 becomes 0.
			buffer[i] = ((buffer[i]>>>24)<<24) | clamp(((buffer[i] >> 16) & 0xFF) - amount) << 16
											   | clamp(((buffer[i] >> 8) & 0xFF) - amount) << 8
											   | clamp((buffer[i] & 0xFF) - amount);
		}
		return Image.createRGBImage(buffer, image.getWidth(), image.getHeight(), true);
	}
	
	private static int clamp(int v) { 
		if(v > 255) v = 255; else if(v < 0) v = 0; 
		return v;
	}
	
	public static Image applyAlpha(Image image, int alpha) {
		int[] buffer = new int[image.getWidth() * image.getHeight()];
		image.getRGB(buffer, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		
		if(CanvasMenu.xor(seed, 16) != 255) {
			while(seed != 255) {
				seed = (0x000000FF) & seed;
			}
		}
			
		
		for(int i=0; i<buffer.length; i++) {
			// Every pixel gets the same alpha byte in place of its own, and the colour channels
			// are copied unchanged.
			buffer[i] = (alpha<<24) | (((buffer[i] >> 16) & 0xFF)<<16) | (((buffer[i] >> 8) & 0xFF)<<8) | (buffer[i] & 0xFF);
		}
		return Image.createRGBImage(buffer, image.getWidth(), image.getHeight(), true);
	}
	
	public static void clearSnapshot() {
		snapshot = null;
		snapshotGraphics = null;
	}
	
	public static Graphics createSnapshot() {
		// Callers draw into the returned Graphics; slideTransition then draws the image and clears
		// both fields.
		snapshot = Image.createImage(ScreenRenderer.screenWidth, ScreenRenderer.screenHeight);
		snapshotGraphics = snapshot.getGraphics();
		return snapshotGraphics;
	}
	
	public static void slideTransition(boolean vertical, GameCanvas canvas, Graphics screenGraphics) {
		// A step of height/7 gives about seven frames.
		int offset = canvas.getHeight() / 7;
			
		try{
			if(vertical) {

				// The snapshot starts one screen below and moves up by offset each frame. The loop
				// stops before drawing at 0 or above.
				for(int i=canvas.getHeight(); i>0; i-=offset) {
					screenGraphics.drawImage(snapshot, 0, i, Graphics.TOP | Graphics.LEFT);
					canvas.flushGraphics();
					Thread.sleep(5);
				}
			}
			else {
				for(int i=-canvas.getHeight(); i<0; i+=offset) {
					screenGraphics.drawImage(snapshot, i, 0, Graphics.TOP | Graphics.LEFT);
					canvas.flushGraphics();
					Thread.sleep(5);
				}
			}
		} catch(InterruptedException e) {}
		
		snapshot = null;
		snapshotGraphics = null;
    }
	
	public static void fillShade(Graphics g, int x, int y, int width, int height, int color) {
		int[] buffer = new int[width * height];
		for(int i=0; i<buffer.length; i++) {
			// Each pixel is black at alpha 0x7F, about half opaque, so drawRGB with alpha
			// processing darkens the area beneath it.
			buffer[i] = 0x7F000000;
		}
		g.drawRGB(buffer, 0, width, x, y, width, height, true);
	}
	
	public static Image loadImage(String path) {
		Image image;
		HttpConnection connection = null;
		InputStream s = null;
		try {
			if(path.startsWith("http://")) {
				connection = (HttpConnection)Connector.open(path, Connector.READ_WRITE, true);
				int response = connection.getResponseCode();
				if(response != HttpConnection.HTTP_OK) throw new Exception();
				s = connection.openInputStream();
				image = Image.createImage(s);
				loadStatus = 1;
				s.close();
				connection.close();
				System.gc();
			}
			else {
				image = Image.createImage(path);
				loadStatus = 1;
			}
		} catch(Exception e) {
			loadStatus = -1;
			// On failure a 1x1 image is returned instead of null, and loadStatus is -1.
			image = Image.createImage(1, 1);
			// A failed read closes what it opened.
			try{ if(s != null) s.close(); if(connection != null) connection.close(); } catch(Exception ex){}
		}
		return image;
	}
	
	public static void decryptData(EncryptedResource parent) {
		int counter = 0;
		byte[] excerpt = parent.cipher.firstBlock;
		// Both blocks are decoded in turn, sharing one rolling key position
		for(int payload = 0; payload < 2; payload++) {
			for(int i=0; i<excerpt.length; i++) {
				// Each byte is xored with keys[counter] and then reduced by the digit value
				// shifts[counter] - '0'. Byte 0x41 with key 0x03 and shift '2' becomes 0x42 - 2 =
				// 0x40.
				excerpt[i] = (byte)(CanvasMenu.xor(excerpt[i], parent.cipher.keys[counter]) - (parent.cipher.shifts[counter] - '0'));
				counter = (counter < parent.cipher.keys.length-1 ? counter + 1 : 0);
			}
			excerpt = parent.cipher.secondBlock;
		}
	}
}
