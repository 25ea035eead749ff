package scoreserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's score and licence server, for runs on this machine (desktop Java, not
 * part of the MIDlet). Start the emulator JVM with -Dhttp.proxyHost=localhost
 * -Dhttp.proxyPort=<port>: the game's fixed URLs then arrive here as proxy requests.
 * <ul>
 * <li>.../m.php (score upload): answers the 111 reply, keeping the device id it was sent or
 * assigning one when that is empty. It keeps each device's best score (the highest of the two
 * scores ever uploaded from it) and announces that number, in decimal digits; the share text is
 * empty.</li>
 * <li>...?a=a (unlock) and ...?a=ca (clear server data): refused with the body "Error".</li>
 * <li>.../o.php5 (SMS payment registration): unpaid, "OK" with no SMS number.</li>
 * <li>...?a=b... (lists) and ...?a=s... (score details): "OK" and an empty list.</li>
 * <li>anything else: 404.</li>
 * </ul>
 * Bodies are coded both ways with the game's own Codec (found on the class path). Everything
 * received is logged to stdout.
 * Usage: java scoreserver.ScoreServer [port], default port 8089.
 */
public class ScoreServer implements HttpHandler {

    private int nextDeviceId = 0;
    private final Map<String, Integer> best = new HashMap<String, Integer>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new ScoreServer());
        server.start();
        System.out.println("score server stand-in on port " + port);
    }

    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath() == null ? "" : uri.getPath();
            String query = uri.getQuery() == null ? "" : uri.getQuery();
            byte[] body = readAll(ex.getRequestBody());
            System.out.println(ex.getRequestMethod() + " " + uri + " (Host " + ex.getRequestHeaders().getFirst("Host")
                    + ", " + body.length + " bytes)");
            if (path.endsWith("/m.php")) {
                upload(ex, body);
            } else if (query.equals("a=a") || query.equals("a=ca")) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(codec("decode", body)));
                int marker = in.readUnsignedByte();
                String s = in.readUTF();
                int seed = in.readInt();
                System.out.println("  " + (query.equals("a=a") ? "unlock" : "clear") + " request: marker " + marker
                        + ", name \"" + s + "\", seed " + seed + " -> refused");
                reply(ex, 200, "Error".getBytes("ISO-8859-1"));
            } else if (path.endsWith("/o.php5")) {
                System.out.println("  SMS payment registration -> unpaid");
                byte[] text = "SMS payment not available".getBytes("ISO-8859-1");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.write(new byte[] { 2, 'O', 'K' });
                out.writeInt(text.length);
                out.write(text);
                out.write(new byte[3]);
                reply(ex, 200, codec("encode", bytes.toByteArray()));
            } else if (query.startsWith("a=b") || query.startsWith("a=s")) {
                System.out.println("  list request -> empty list");
                reply(ex, 200, codec("encode", new byte[] { 2, 'O', 'K', 0 }));
            } else {
                System.out.println("  unknown request -> 404");
                reply(ex, 404, new byte[0]);
            }
        } catch (Exception e) {
            System.out.println("  bad request: " + e);
            reply(ex, 400, new byte[0]);
        }
    }

    /**
     * Request: byte 111, int random, UTF device id, UTF session, int hits, int elapsed.
     * Reply: int 111, the device id (1-byte length), then two int-length strings: the announcement
     * (the device's best score so far, in digits) and the share text (empty).
     */
    private void upload(HttpExchange ex, byte[] body) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(codec("decode", body)));
        int marker = in.readUnsignedByte();
        int random = in.readInt();
        String deviceId = in.readUTF();
        String session = in.readUTF();
        int hits = in.readInt();
        int elapsed = in.readInt();
        System.out.println("  upload: marker " + marker + ", random " + random + ", device \"" + deviceId
                + "\", session \"" + session + "\", hits " + hits + ", elapsed " + elapsed);
        if (deviceId.length() == 0) {
            deviceId = String.valueOf(++nextDeviceId);
            System.out.println("  assigned device id " + deviceId);
        }
        Integer held = best.get(deviceId);
        int top = Math.max(held == null ? Integer.MIN_VALUE : held.intValue(), Math.max(hits, elapsed));
        best.put(deviceId, Integer.valueOf(top));
        byte[] announcement = String.valueOf(top).getBytes("UTF-8");
        System.out.println("  announced best score " + top);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        byte[] id = deviceId.getBytes("UTF-8");
        out.writeInt(111);
        out.writeByte(id.length);
        out.write(id);
        out.writeInt(announcement.length);
        out.write(announcement);
        out.writeInt(0);
        reply(ex, 200, codec("encode", bytes.toByteArray()));
    }

    /** Calls Codec.encode or Codec.decode of the game (default package, so by reflection). */
    private static byte[] codec(String name, byte[] data) throws Exception {
        Method m = Class.forName("Codec").getDeclaredMethod(name, new Class[] { byte[].class });
        m.setAccessible(true);
        return (byte[]) m.invoke(null, new Object[] { data });
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
