/*
 * A Codec-based sprite of a given size that updates normally but paints nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class SpacerSprite extends Codec {
    public SpacerSprite(int width, int height)
    {
        super(width, height);
    }

    public final void update()
    {
        super.update();
    }

    protected final void paint(Graphics graphics)
    {
    }
}
