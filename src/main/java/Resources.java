import java.io.InputStream;

/**
 * The program's data: resources of the MIDlet's jar, and the texts that the guestbook server
 * serves.
 */
public final class Resources {

    /**
     * Opens a resource of the MIDlet's jar, or gives null.
     */
    public static InputStream openResource(String path) {
        // The path is resolved against this class; in the default package, a path with or without
        // a leading slash starts at the jar root.
        return Resources.class.getResourceAsStream(path);
    }

    /**
     * The comments of a path, as page text.
     */
    public static String fetchComments(String path) {
        return GuestbookClient.fetch("comments?path=", path);
    }

    /**
     * A page that the server serves.
     */
    public static String fetchData(String path) {
        return GuestbookClient.fetch("page?path=", path);
    }
}
