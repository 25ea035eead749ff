/*
 * Lays out and draws a vertically centred menu: a shared logo on top, then the items from index 1
 * downward, and moves the keyboard and pointer selection among them. The logo is a static image
 * loaded by the first instance that is built and reused by later ones. drawMenu recomputes every
 * position on each call, so item heights may change between frames. Hit tests and pointer handling
 * only look at items from index 2.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends MenuBase {
    private static Image logoImage = null;

    public MenuScreen(Widget parent, int x, int y, int width, int height,
            int itemSpacing, boolean addHorizontalMargin) {
        super(parent, x, y, width, height, itemSpacing, addHorizontalMargin);
        setScrollY(0);
        maxScroll = 2000;
        InputStream in = null;
        try {
            // The early return still runs the finally block; in is null at that point, so nothing
            // is closed.
            if (logoImage != null)
                return;
            
            // Screens narrower than 300 load lg.png and others load lga.png. An IOException leaves
            // the logo null, and drawMenu then lays out with a logo height of 0.
            if (Device.screenWidth < 300) {
                logoImage = Image.createImage(in = ResourceLoader.open("/images/lg.png"));
            } else
                logoImage =
                Image.createImage(in = ResourceLoader.open("/images/lga.png"));
        } catch (IOException e) {
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
            }
        }
    }

    public void drawMenu(Graphics graphics, int x, int y) {
        int viewY = y + (int) scrollOffset;
        int marginX = 0;
        // Clip width beyond 240 is divided by three for the left margin, so a clip of 360 gives
        // 40.
        if (graphics.getClipWidth() > 240) {
            marginX = (graphics.getClipWidth() - 240) / 3;
        }
        int logoHeight = logoImage != null ? logoImage.getHeight() : 0;
        // The block height is the logo, a gap of one thirtieth of the clip height, and each item
        // plus spacing. vhi then centres this block vertically and goes negative when the block is
        // taller than the clip.
        int totalHeight = logoHeight + (graphics.getClipHeight() / 30);
        for (int i = 1; i < itemCount; i++) {
            totalHeight += items[i].getHeight() + spacing;
        }
        int vhi = (graphics.getClipHeight() - totalHeight) / 2;
        if (logoImage != null) {
            // On wide screens the logo is drawn 10 pixels further left than centre.
            if (Device.screenWidth >= 300)
                graphics.drawImage(logoImage, ((graphics.getClipWidth() - logoImage.getWidth()) / 2) + marginX - 10, vhi, Graphics.TOP | Graphics.LEFT);
            else
            graphics.drawImage(logoImage, ((graphics.getClipWidth() - logoImage.getWidth()) / 2) + marginX, vhi, Graphics.TOP | Graphics.LEFT);
        }
        vhi += logoHeight + (graphics.getClipHeight() / 30);
        graphics.getClipWidth();
        graphics.getClipHeight();
        setScrollY(Device.font.getHeight() + 7 + 15);
        graphics.getClipHeight();
        setViewWidth(graphics.getClipWidth());
        graphics.setColor(0x333333);
        
        // Tops are assigned in order before layout and paint, so each item lays out at its final
        // position for this frame.
        for (int i = 1; i < itemCount; i++) { 
            items[i].setTop(vhi);
            vhi += items[i].getHeight() + spacing; 
            items[i].layout(); 
            items[i].paint(graphics, x + getViewX() + marginX, viewY + getViewY());
        }
    }

    public final void update(float elapsedTime) {
        super.update(elapsedTime);
        for (int i = 1; i < itemCount; i++) {
            items[i].update(elapsedTime);
        }
    }

    protected final void selectPrevious() {
        for(int i = 0; i < itemCount; ++i) {
            // Adding itemCount keeps the modulo non-negative: with 5 items and selection 0 the
            // first candidate is 4. If no item is selectable, the selection stays where it was.
            int sel = (itemCount + selectedIndex - 1 - i) % itemCount;
            if(items[sel].isSelectable()) {
                selectedIndex = sel;
                items[selectedIndex].setSelected(true, (byte)6);
                return;
            }
        }
    }

    protected final void selectNext() {
        for(int i = 0; i < itemCount; ++i) {
            // The same scan runs forward with wraparound: with 5 items and selection 4 the first
            // candidate is 0.
            int sel = (selectedIndex + 1 + i) % itemCount;
            if(items[sel].isSelectable()) {
                selectedIndex = sel;
                items[selectedIndex].setSelected(true, (byte)5);
                return;
            }
        }
    }

    public final boolean isScrollable() {
        return false;
    }

    public final void onShow() {}

    public final void onHide() {}

    public boolean hitItem(int x, int y) {
        boolean valueChanged = false;
        for (int i = 2; i < itemCount; i++) {
            // Only the first item hit is taken, and y is converted into view coordinates before
            // testing.
            if (!valueChanged && items[i] != null) {
                valueChanged = items[i].hitTest(x, y - getViewY());
                if (valueChanged) {
                    items[selectedIndex].setSelected(false);
                    selectedIndex = i;
                    items[selectedIndex].setSelected(true, (byte) 5);
                }
            }
        }

        return valueChanged;
    }

    public void setPointer(int pointerX, int pointerY) {
        // The coordinates are shifted by fixed offsets and the pointer state is cleared before
        // being passed to the items from index 2.
        pointerX += 125;
        pointerY += 90;
        this.pointerY = -1;
        pointerActive = false;
        
        for (int i = 2; i < itemCount; i++) {
            if (items[i] != null) {
                items[i].setPointer(pointerX, pointerY);
            }
        }
    }

    public boolean handlePointer(int x, int y) {
        for (int i = 2; i < itemCount; i++) {
            if (items[i] != null) {
                // Every item that reports a hit takes the selection, so the last one wins; the
                // method returns false either way.
                if (items[i].handlePointer(x - getViewX(), y - getViewY())) {
                    items[selectedIndex].setSelected(false);
                    selectedIndex = i;
                    items[selectedIndex].setSelected(true,
                            (byte) 5);
                }

            }
        }

        return false;
    }
}
