import java.io.InputStream;

/**
 * Opens resources from the application jar.
 */
public final class ResourceLoader {
    /**
     * Returns null when the resource is missing.
     */
    public static InputStream open(String path) {
        return ResourceLoader.class.getResourceAsStream(path);
    }
}
