/*
 * HTTP client for a score server at GameSettings.serverURI. On the synchronous path, request with
 * b true calls fetch, which reads the whole reply and passes it through Codec.decode. parseList
 * and loadScoreDetail read "OK"-prefixed lists and settings records from such replies. On the
 * asynchronous path, request with b false builds a private instance whose thread runs run. run
 * reports its stage in BowlingCanvas.downloadsInProgress, then sets statusMessage or GameSettings
 * through parseResponse or setFailureMessage. fetchScoreNames and loadScoreDetail index scoreIds,
 * so a successful fetchList must come first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Each upload runs on its own thread, with its own URL and payload.
 */
public final class ScoreUploader implements Runnable
{
    private String listUrl;
    private String listDetailUrl;
    private String submitUrl;
    private int[] scoreIds;
    private String[] scoreNames;
    private String uploadUrl;
    private byte[] uploadPayload;
    /**
     * Each background upload overwrites this field; threads started earlier keep running.
     */
    private static Thread uploadThread = null;
    public static String statusMessage = "Sorry, you have uploaded no score yet.";
    
    public ScoreUploader() {
        // The URLs are built once, so a later change to serverURI does not reach this instance.
        this.listUrl = GameSettings.serverURI + "?a=b";
        // fetchScoreNames appends the id, so id 7 requests listUrl + "&p=7".
        this.listDetailUrl = this.listUrl + "&p=";
        this.submitUrl = GameSettings.serverURI + "?a=s&s=";
        this.scoreIds = null;
        this.scoreNames = null;
    }
    
    /**
     * b is not used here. The thread starts as the last step, after every field is set.
     */
    private ScoreUploader(final String s, final boolean b, final byte[] array) {
        this.listUrl = GameSettings.serverURI + "?a=b";
        this.listDetailUrl = this.listUrl + "&p=";
        this.submitUrl = GameSettings.serverURI + "?a=s&s=";
        this.scoreIds = null;
        this.scoreNames = null;
        this.uploadUrl = s;
        this.uploadPayload = array;
        (ScoreUploader.uploadThread = new Thread(this)).setPriority(5);
        ScoreUploader.uploadThread.start();
    }
    
    public final String[] fetchList() {
        return this.parseList(this.listUrl);
    }
    
    public final String[] fetchScoreNames(final int idx) {
        // This call also replaces scoreIds and scoreNames with the detail list it reads.
        return this.parseList(this.listDetailUrl + this.scoreIds[idx]);
    }
    
    private String[] parseList(final String url) {
        final byte[] reply = request(url, true, null);
        if (reply == null) {
            return null;
        }
        try {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(reply));
            if (GameSettings.readShortString(dataInputStream).compareTo("OK") != 0) {
                return null;
            }
            // The reply holds a one-byte count, then that many pairs of an id byte and a short
            // string.
            final byte readByte = dataInputStream.readByte();
            this.scoreIds = new int[readByte];
            this.scoreNames = new String[readByte];
            for (int i = 0; i < readByte; ++i) {
                this.scoreIds[i] = dataInputStream.readByte();
                this.scoreNames[i] = GameSettings.readShortString(dataInputStream);
            }
        }
        catch (IOException ex) {}
        // Names are returned; the ids stay in scoreIds at the same indexes for fetchScoreNames and
        // loadScoreDetail.
        return this.scoreNames;
    }
    
    public final String getName(final int index) {
        return this.scoreNames[index];
    }
    
    /**
     * With b false, the download and its results arrive later, through statusMessage and
     * GameSettings.
     */
    public static byte[] send(final String s, final boolean b) {
        return request(s, b, null);
    }
    
    @Override
    public final void run() {
        HttpConnection connection = null;
        InputStream inputStream = null;
        try {
            ScoreUploader.statusMessage = "Please wait, your score is now being uploaded...";
            // downloadsInProgress goes to 1 before connecting, 2 after the headers, 3 before
            // reading, and back to 0 after the read or on an exception.
            BowlingCanvas.downloadsInProgress = 1;
            connection = (HttpConnection)Connector.open(this.uploadUrl);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Confirguration/CLDC-1.1");
            BowlingCanvas.downloadsInProgress = 2;
            if (this.uploadPayload != null) {
                final OutputStream outputStream = connection.openOutputStream();
                outputStream.write(this.uploadPayload);
                outputStream.close();
            }
            BowlingCanvas.downloadsInProgress = 3;
            inputStream = connection.openInputStream();
            int n = 0;
            final byte[] b = new byte[4096];
            // Bytes are read 128 at a time into a fixed 4096 buffer at offset n, until a read
            // returns 0 or -1. Once n passes 3968, the next read throws IndexOutOfBoundsException,
            // which the catch turns into the failure message.
            while (true) {
                final int read = inputStream.read(b, n, 128);
                if (read > 0) {
                    n += read;
                }
                if (read <= 0) {
                    break;
                }
            }
            BowlingCanvas.downloadsInProgress = 0;
            if (n <= 0) {
                setFailureMessage();
                return;
            }
            final String s = new String(b, 0, n);
            // Replies containing either marker string are only logged, and statusMessage keeps the
            // "please wait" text.
            if (s.indexOf("www.inner-active.com") >= 0) {
                GameSettings.log(s);
                return;
            }
            if (s.indexOf("vserv.mobi") >= 0) {
                GameSettings.log(s);
                return;
            }
            // A reply containing "Error" anywhere counts as a failure.
            if (s.indexOf("Error") >= 0) {
                setFailureMessage();
                return;
            }
            parseResponse(b);
        }
        catch (Exception pp) {
            BowlingCanvas.downloadsInProgress = 0;
            pp.printStackTrace();
            setFailureMessage();
        }
        finally {
            // Runs for every outcome, including the early returns above.
            close(inputStream, connection);
        }
    }
    
    /**
     * With b true, sends the request on the calling thread and returns the decoded reply, or null
     * when it fails. Otherwise starts a background upload and returns null.
     */
    public static byte[] request(final String s, final boolean b, final byte[] array) {
        if (b) {
            return fetch(s, array);
        }
        new ScoreUploader(s, b, array);
        return null;
    }
    
    private static byte[] fetch(final String s, final byte[] array) {
        HttpConnection connection = null;
        InputStream inputStream = null;
        try {
            connection = (HttpConnection)Connector.open(s);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Confirguration/CLDC-1.1");
            if (array != null) {
                final OutputStream outputStream = connection.openOutputStream();
                outputStream.write(array);
                outputStream.close();
            }
            inputStream = connection.openInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] b = new byte[128];
            int read;
            // The ByteArrayOutputStream grows as needed, so this path has no size cap.
            while ((read = inputStream.read(b)) > 0) {
                out.write(b, 0, read);
            }
            return Codec.decode(out.toByteArray());
        }
        catch (IOException ex) {
            return null;
        }
        finally {
            close(inputStream, connection);
        }
    }
    
    /**
     * The stream is closed before the connection; errors while closing are ignored.
     */
    private static void close(final InputStream inputStream, final HttpConnection connection) {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
        catch (IOException ex) {}
    }
    
    /**
     * Decoded layout: the int 111, a short device id, then two int-prefixed strings. Any other
     * leading int is ignored without a message; a reply that ends early counts as a failure.
     * statusMessage is updated only after save().
     */
    private static void parseResponse(final byte[] array) {
        final byte[] decompress = Codec.decode(array);
        DataInputStream dataInputStream = null;
        try {
            final ByteArrayInputStream in = new ByteArrayInputStream(decompress);
            dataInputStream = new DataInputStream(in);
            if (dataInputStream.readInt() != 111) {
                return;
            }
            GameSettings.setDeviceId(GameSettings.readShortString(dataInputStream));
            GameSettings.jwsData = GameSettings.readLongString(dataInputStream);
            GameSettings.jadData = GameSettings.readLongString(dataInputStream);
            GameSettings.save();
            ScoreUploader.statusMessage = GameSettings.jwsData;
        }
        catch (IOException ex) {
            setFailureMessage();
        }
        finally {
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            }
            catch (IOException pp) {
                pp.printStackTrace();
            }
            catch (NullPointerException pp2) {
                pp2.printStackTrace();
            }
        }
    }
    
    /**
     * Also reached from parseResponse when the reply ends early.
     */
    private static void setFailureMessage() {
        // theLoading true makes ConfirmScreen show frontAdsErrTxt and the CLOSE button.
        GameSettings.theLoading = true;
        ScoreUploader.statusMessage = "Sorry, uploading of your score was not successful. Maybe the server is down, so wait for a while and try it again.";
    }
    
    public final boolean loadScoreDetail(final int index) {
        // Id 3 requests submitUrl + "3". After "OK", 18 bytes follow in the fixed order read
        // below.
        final byte[] send = request(this.submitUrl + this.scoreIds[index], true, null);
        if (send == null) {
            return false;
        }
        try {
            final ByteArrayInputStream input = new ByteArrayInputStream(send);
            final DataInputStream dataInputStream = new DataInputStream(input);
            if (GameSettings.readShortString(dataInputStream).compareTo("OK") != 0) {
                return false;
            }
            GameSettings.setRecordVersion(dataInputStream.readByte());
            GameSettings.setSessionId(dataInputStream.readByte());
            GameSettings.setLapCount(dataInputStream.readByte());
            // Difficulty is stored inverted: byte 0 gives 2, and byte 2 gives 0.
            GameSettings.setDifficulty(2 - dataInputStream.readByte());
            GameSettings.setRetryCount(dataInputStream.readByte());
            // For these flags, any nonzero byte means true.
            GameSettings.setProMode(dataInputStream.readByte() != 0);
            GameSettings.setSfxEnabled(dataInputStream.readByte() != 0);
            GameSettings.setVibraEnabled(dataInputStream.readByte() != 0);
            GameSettings.gameFinished = (dataInputStream.readByte() != 0);
            GameSettings.setSoundLevel(dataInputStream.readByte());
            GameSettings.setPortRoad(dataInputStream.readByte());
            GameSettings.setSoundMode(dataInputStream.readByte());
            // The stage byte is always read so that later fields stay aligned, but it is applied
            // only when the max level is 1.
            final byte readByte = dataInputStream.readByte();
            if (GameSettings.getMaxLevel() == 1) {
                GameSettings.setStage(readByte);
            }
            GameSettings.setRewardGiven(dataInputStream.readByte() != 0);
            GameSettings.SECRET_LEVEL = (dataInputStream.readByte() != 0);
            GameSettings.setTimesPlayed(dataInputStream.readByte());
            GameSettings.setSide(dataInputStream.readByte());
            GameSettings.hasSeenAds = (dataInputStream.readByte() != 0);
            GameSettings.save();
            // Settings are saved before message 32 is shown.
            ScreenManager.showMessage(32);
            return true;
        }
        catch (IOException ex) {
            return false;
        }
    }
}
