import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The 2D layer a game scene draws over the 3D lane while playing. It is sized to the canvas,
 * holds an optional background image drawn at 0,0, and one entry per player.
 */
public class GameView {

    private int width;
    private int height;
    private Image background = null;
    private Vector players = new Vector();
    private byte mode = 0;

    public GameView(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Null means no background.
     */
    public void setBackground(Image img) {
        background = img;
    }

    public void addPlayer(Kart k) {
        players.addElement(k);
    }

    public void setMode(byte m) {
        mode = m;
    }

    public void update(float dt) {
    }

    public void paint(Graphics g) {
        if (background != null) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
}
