/*
 * Tests the score upload and score-list reads against a local HttpServer. The server is reached by
 * pointing the JVM's http.proxyHost and http.proxyPort at it, so every plain-HTTP request the game
 * makes goes to this server. gameThenUpload goes from the menu to game over by finishing the level
 * at once, then confirms the upload. until runs frames until a condition holds. pageOpen reads the
 * menu scene's help page flag. The methods run in name order because GameSettings carries the
 * purchase flag and device id from one test to the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The score upload at game over (ScoreScreen FIRE -> BowlingCanvas.startSession), against the stand-in server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UploadTest {

    /**
     * Seconds of game time passed to each emulated frame.
     */
    static final float DT = 0.05f;

    /** Plays a game from the menu to game over, then confirms the upload choice with FIRE. */
    static void gameThenUpload(BowlingCanvas canvas) throws Exception {
        canvas.keyPressed(-5);
        canvas.keyReleased(-5);
        assertTrue(until(() -> GameScene.gameState == GameScene.SCENE_PLAYING));
        // Ends the level at once, so play reaches game over without any bowling.
        Emulator.currentScene().finishLevel();
        canvas.keyPressed(-5);
        canvas.keyReleased(-5);
    }

    /** Runs frames, a few milliseconds apart, until the condition holds (at most about 5 s). */
    static boolean until(final Emulator.Condition c) throws Exception {
        // At most 500 frames, each after a 10 ms sleep, so the real time the game's threads get
        // grows with the frame count.
        return Emulator.frames(500, DT, () -> { Thread.sleep(10); return c.holds(); });
    }

    static HttpServer serve(HttpHandler handler) throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", handler);
        server.start();
        // These properties stay set for the rest of the JVM; each later call to serve overwrites
        // the port, so requests go to the newest server.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        return server;
    }

    static boolean pageOpen() throws Exception {
        return Boolean.TRUE.equals(Emulator.get(Emulator.menuScene(), "helpVisible"));
    }

    @Test
    public void a_secondUploadStoresTheAssignedDeviceIdAndAnnouncement() throws Exception {
        final int[] requests = {0};
        final scoreserver.ScoreServer stand = new scoreserver.ScoreServer();
        // Counts every request, then passes it to the score server.
        serve(ex -> { requests[0]++; stand.handle(ex); });
        BowlingCanvas canvas = Emulator.startFrozen();

        gameThenUpload(canvas);  // the first time only opens the page and records the flag
        assertTrue(pageOpen());
        assertTrue(GameSettings.getPurchased());
        Thread.sleep(300);
        // The first confirmation must make no request at all.
        assertEquals(0, requests[0]);
        canvas.pointerPressed(5, 5);
        canvas.pointerReleased(5, 5);
        assertFalse(pageOpen());

        GameScene.hits = 87;     // the best score this run, as returnToMenu keeps it
        synchronized (stand) {   // holds the stand-in's answer: the request stays in flight
            gameThenUpload(canvas);
            assertTrue(pageOpen());
            // Three downloads are counted as in progress while the answer is held.
            assertTrue(until(() -> BowlingCanvas.downloadsInProgress == 3));
            Emulator.frame(DT);  // draws the downloading icon
        }
        // Waits, after the answer is released, until the status no longer shows the waiting text.
        assertTrue(until(() -> !ScoreUploader.statusMessage.startsWith("Please wait")));
        assertEquals(1, requests[0]);
        assertEquals("1", GameSettings.getDeviceId());
        assertEquals("87", ScoreUploader.statusMessage);
        assertFalse(GameSettings.theLoading);

        // Clears both values in memory, so only the saved record can restore them.
        GameSettings.setDeviceId("");  // both were saved: loading the record brings them back
        GameSettings.jwsData = "";
        GameSettings.load();
        assertEquals("1", GameSettings.getDeviceId());
        assertEquals("87", GameSettings.jwsData);
        canvas.pointerPressed(5, 5);
        canvas.pointerReleased(5, 5);
    }

    @Test
    public void b_failedUploadShowsTheFailureUntilAKey() throws Exception {
        HttpServer server = serve(ex -> reply(ex, "Error"));
        BowlingCanvas canvas = Emulator.startFrozen();
        GameSettings.purchase();
        String deviceId = GameSettings.getDeviceId();
        String[] bodies = {"Error", "", null};  // refused, an empty answer, no server at all
        for (int i = 0; i < bodies.length; i++) {
            final String body = bodies[i];
            server.removeContext("/");
            if (body == null) {
                // Stopping the server makes the connection itself fail. This case comes last
                // because nothing is served after it.
                server.stop(0);
            } else {
                server.createContext("/", ex -> reply(ex, body));
            }
            // Reset first, so until waits for this attempt's failure and not an earlier one.
            GameSettings.theLoading = false;
            gameThenUpload(canvas);
            assertTrue(until(() -> GameSettings.theLoading));
            assertTrue(ScoreUploader.statusMessage, ScoreUploader.statusMessage.startsWith("Sorry, uploading"));
            // A failed upload keeps the device id it had.
            assertEquals(deviceId, GameSettings.getDeviceId());
            assertTrue(pageOpen());
            Emulator.frame(DT);  // the failure text with CLOSE
            canvas.keyPressed(-5);
            canvas.keyReleased(-5);
            assertFalse(pageOpen());
        }
    }

    @Test
    public void c_fireOnTheUploadPageOpensTheStore() throws Exception {
        final StringBuffer asked = new StringBuffer();
        // Collects the text of each message the emulator raises; opening the store shows up here.
        Message.addListener((level, title, text, t) -> asked.append(text));
        serve(new scoreserver.ScoreServer());
        BowlingCanvas canvas = Emulator.startFrozen();
        GameSettings.theLoading = false;
        gameThenUpload(canvas);
        // Waits until the status begins with a digit, meaning the score reply is shown.
        assertTrue(until(() -> Character.isDigit(ScoreUploader.statusMessage.charAt(0))));
        Thread.sleep(40); // the page drops a repeat of the same key within 30 ms
        canvas.keyPressed(-5);
        // Waits up to 100 × 20 ms for the store request.
        for (int i = 0; i < 100 && asked.length() == 0; i++) {
            Thread.sleep(20);
        }
        assertTrue(asked.toString(), asked.toString().endsWith(GameSettings.moregameAds));
    }

    @Test
    public void d_theScoreListAndAScoreDetailAreReadFromTheServer() throws Exception {
        serve(ex -> {
            // Answers queries beginning with a=b with the first body and every other query with
            // the second.
            byte[] b = ex.getRequestURI().getQuery().startsWith("a=b") ? new byte[] {2, 'O', 'K', 1, 7, 3, 'B', 'O', 'B'}
                    : new byte[] {2, 'O', 'K', 1, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 2, 0, 0, 0, 0, 0, 0};
            ex.sendResponseHeaders(200, b.length);
            // The length sent above is that of b; the bytes written are Codec.encode(b).
            ex.getResponseBody().write(Codec.encode(b));
            ex.close();
        });
        Emulator.startFrozen();
        ScoreUploader list = new ScoreUploader();
        assertArrayEquals(new String[] {"BOB"}, list.fetchList());
        assertArrayEquals(new String[] {"BOB"}, list.fetchScoreNames(0));
        assertTrue(list.loadScoreDetail(0));
        assertEquals(1, GameSettings.getSoundLevel());
    }

    static void reply(HttpExchange ex, String body) throws java.io.IOException {
        // ISO-8859-1 gives one byte per character, so the length sent matches the body.
        byte[] b = body.getBytes("ISO-8859-1");
        // With HttpServer, a length of 0 would mean a chunked reply, so an empty body sends -1,
        // which means no body.
        ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
