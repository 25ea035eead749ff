import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the data files: an int is 4 bytes big-endian, a string is a 2-byte big-endian length
 * followed by modified UTF-8 (DataOutputStream.writeInt/writeUTF). At the end of the stream they
 * give 0 and "".
 */
public final class StreamUtil {
    public static int readInt(InputStream in) {
        try {
            return new DataInputStream(in).readInt();
        } catch (IOException e) {
            return 0;
        }
    }

    public static String readString(InputStream in) {
        try {
            return new DataInputStream(in).readUTF();
        } catch (IOException e) {
            return "";
        }
    }
}
