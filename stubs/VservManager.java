import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the VServ ad SDK's manager: it shows no ad and uses no network.
 */
public class VservManager {
    public VservManager(MIDlet midlet, Hashtable config) {
    }

    /**
     * The SDK shows an exit ad here; the stand-in returns at once.
     */
    public void showAtEnd() {
    }
}
