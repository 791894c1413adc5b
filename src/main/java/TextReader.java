/*
 * Loads a whole text source into content and then hands it out line by line. The constructor takes
 * comment or data text straight from Resources or opens a bundled resource. For an http URL it
 * starts run on a new thread and spins until loadState changes, then reads. readAll drains the
 * stream into content after first taking a fixed-size header into ScreenRenderer.headerBytes.
 * readLine then walks content from position and sets eof once the end is reached.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
 
public final class TextReader implements Runnable
{
    private InputStream   input;
    private HttpConnection    connection;
    private boolean       	eof = false;
    
    public  boolean 		ready = true;
    
    private int         		position = 0;
	/**
	 * Stays 0 until run finishes; then 1 means opened, -1 means the connection threw and -2 means
	 * a non-OK response.
	 */
	private volatile int 	loadState = 0;
	
    public 	int 			mode = 1;
    private String 			url;
    
    public  String        content = new String();
    
    public TextReader(String filename, boolean isComment, boolean isData) {
		ScreenRenderer.isSoundEnabled = false;        
		if(isComment) {
			content = Resources.fetchComments(filename);
			return;
		}	
		else if(isData) {
			content = Resources.fetchData(filename);
			return;
		}
	
		// ready stays true for the two text paths above and is set false only here, for stream
		// input.
		ready = false;
        if (!filename.toLowerCase().startsWith("http://")) {
            try {		
				input = Resources.openResource(filename);
            } catch (Exception e) { 
			}
        }
        else {
			url = filename;
			new Thread(this).start();
			// If run fails, input stays null; the first read in readAll then throws inside its
			// catch, and content ends up empty.
			try {
				while(loadState == 0) Thread.sleep(1);   
			} catch(InterruptedException ie) {}
        }
		readAll();
    }

    public final boolean isFinished() { return eof;     }
    
    private void readAll() {
		// The read buffer is sized to a quarter of the memory free at this moment.
		byte[] buffer = new byte[(int)(Runtime.getRuntime().freeMemory() / 4)];
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			// The first read fills ScreenRenderer.headerBytes as a header, which is kept out of content.
			input.read(ScreenRenderer.headerBytes, 0, ScreenRenderer.headerBytes.length);
			int hasRead = 0;
			while((hasRead = input.read(buffer)) > 0) {
				os.write(buffer, 0, hasRead);
			}
			input.close();
			os.flush();
		} catch(Exception e) { }
		
		content = new String(os.toByteArray());
		try {  os.close(); } catch(IOException ex) { }
			
		System.gc();
	}
    
    public final String readLine()
    {
        int lineEnd, cr, lf;
       
        cr = content.indexOf('\r', position);
        lf = content.indexOf('\n', position);
        
		lineEnd = (cr != -1) ? cr : content.length();
		// A line ends at the first CR, or at an earlier LF. For a, LF, b the end is the LF at 1.
		// For a, CR, LF, b it is the CR at 1, and the LF after it is skipped below. Both give "a"
		// and then "b".
		lineEnd = ((lf < lineEnd && lf != -1) && (lineEnd==-1 || lineEnd+1 != lf)) 
								? lf : lineEnd;
                 
        String nextLine = (position < lineEnd) 
		? content.substring(position, lineEnd) : new String();
         
      	position = lineEnd + 1;
        if (position >= content.length()) {
            eof = true;
        }
        else if (content.charAt(position) == '\n') {
            position++;
            if (position >= content.length()) {
                eof = true;  
            }
        }
        return nextLine;
    }

    public final void close()
    {
        if(input != null) {
            try { input.close(); } catch(IOException ex){ }
        }
        if(connection != null) {
            try { connection.close(); } catch(IOException ex){ }
        }
        
        input   	= null;
		// content becomes null, so readLine must not be called after close.
		content		= null;
        
        System.gc();
    }
    
    public final void run() {
    	try {
            connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
            int response = connection.getResponseCode();
            if (response != HttpConnection.HTTP_OK) {
                loadState = -2;
            }
            else {
                input = connection.openInputStream();  
				loadState = 1;
            }
			System.gc();
        } catch (Exception e) {
            loadState = -1;
        }
    }
    
}
