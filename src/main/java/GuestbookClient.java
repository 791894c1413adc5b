import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The client of the guestbook server: comments, likes and the server's pages. The server's
 * address is the MIDlet's property named by ScreenRenderer.serverUrl.
 */
public final class GuestbookClient {

    /**
     * A property of the MIDlet (its JAD or manifest).
     */
    public static String getAppProperty(String name) {
        return NDGE.midlet.getAppProperty(name);
    }

    /**
     * Prepares a reader of the program's own files. They are plain after their header, so
     * nothing is decoded here.
     */
    public static void encrypt(TextReader reader) {
    }

    /**
     * Posts a comment on a path: null when posted, else the server's message.
     */
    public static String postMessage(String path, String name, String text) {
        // The path goes in the query, and the name and text go in a form body, so this is a POST.
        String reply = send("comments?path=" + escape(path),
                "name=" + escape(name) + "&text=" + escape(text));
        if (reply == null) return "Server javob bermadi";
        // The server answers an empty text when it took the comment.
        return reply.length() == 0 ? null : reply;
    }

    /**
     * Sends a like of a page title: true when the server took it.
     */
    public static boolean addRecord(String title) {
        // An empty form still makes this a POST. Any OK answer counts, whatever its text.
        return send("like?title=" + escape(title), "") != null;
    }

    /**
     * Reads a text of the server, or an empty one when it can't be had.
     */
    static String fetch(String query, String path) {
        String text = send(query + escape(path), null);
        // A failed request and an empty page both give "", which callers cannot tell apart.
        return text == null ? "" : text;
    }

    /**
     * Sends a request, a POST when form is given; returns the answer's bytes one per char, or
     * null when the server did not answer OK.
     */
    private static String send(String query, String form) {
        HttpConnection connection = null;
        InputStream input = null;
        try {
            // The property named by serverUrl is the base, and the query is appended to it. The
            // third argument asks for timeout exceptions.
            connection = (HttpConnection) Connector.open(getAppProperty(ScreenRenderer.serverUrl)
                    + query, Connector.READ_WRITE, true);
            if (form != null) {
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream output = connection.openOutputStream();
                output.write(form.getBytes());
                output.close();
            }
            // Any code other than 200, even another 2xx, gives null.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) return null;
            input = connection.openInputStream();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int hasRead;
            while ((hasRead = input.read(buffer)) > 0) {
                os.write(buffer, 0, hasRead);
            }
            return new String(os.toByteArray());
        } catch (Exception e) {
            return null;
        } finally {
            // Close errors are dropped so they cannot replace the result already being returned.
            try {
                if (input != null) input.close();
                if (connection != null) connection.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Percent-encodes the UTF-8 bytes of a text for a URL.
     */
    private static String escape(String text) {
        String bytes = CanvasMenu.encode(text, 2);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length(); i++) {
            char c = bytes.charAt(i);
            // Letters, digits, '-', '_' and '.' pass unchanged; everything else, space included,
            // is percent-encoded.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.') {
                out.append(c);
            } else {
                // Each char is taken as one byte and split into two hex digits. Example: 0x20
                // gives %20 and 0xC3 gives %C3.
                out.append('%').append("0123456789ABCDEF".charAt(c >> 4 & 0xF))
                        .append("0123456789ABCDEF".charAt(c & 0xF));
            }
        }
        return out.toString();
    }
}
