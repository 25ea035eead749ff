/*
 * A selectable text item that draws an icon beside its text. With iconAlign 0 the icon sits to the
 * left; with any other value the text is moved to a fixed left edge and the icon to its right.
 * Icon placement changes for GameSettings.getActiveSide() values 0, 1 and 3, where sides 1 and 3
 * swap the x and y coordinates. getContentWidth reserves room for the icon when fitting the text,
 * and isInside tests only the item's vertical band.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconTextItem extends TextItem
{
    private Image icon;
    private int iconPadding;
    private byte iconAlign;
    
    public IconTextItem(final Widget component, final int x, final int y, final int width, final Font2 font2) {
        // The x and y arguments are not passed on; the item starts at 0, 0.
        super(component, 0, 0, width, font2);
        this.icon = null;
        this.iconPadding = 0;
        this.iconAlign = 0;
        this.setSelectable(true);
    }
    
    public final void setIcon(final Image icon, final int padding, final byte iconAlign) {
        this.icon = icon;
        // The padding argument is not used; the gap between icon and text is set to 15.
        this.iconPadding = 15;
        this.iconAlign = iconAlign;
    }
    
    @Override
    public final int getContentWidth() {
        if (this.icon == null) {
            return super.fitWidth(this.parent.getWidth());
        }
        // With a parent width of 240 and a 20 px icon, the text is fitted to 240 - 35 = 205, and
        // 35 is added back.
        return super.fitWidth(this.parent.getWidth() - (this.iconPadding + this.icon.getWidth())) + this.iconPadding + this.icon.getWidth();
    }
    
    @Override
    protected final void paintBackground(final Graphics graphics, final int x, final int y) {
    }
    
    @Override
    public final void paint(final Graphics graphics, final int x, final int y, final int w) {
        // paint reads the icon's size without a null check, so setIcon must be called first.
        // Active sides other than 0, 1 and 3 draw the text but no icon.
        if (this.iconAlign == 0) {
            super.paint(graphics, x + this.icon.getWidth() + this.iconPadding, y, w - (this.icon.getWidth() + this.iconPadding));
            if (GameSettings.getActiveSide() == 0) {
                // The icon is centred in the item height, then raised 3 px.
                graphics.drawImage(this.icon, x + this.getPadding(), y + this.getTop() + (this.getItemHeight() - this.icon.getHeight()) / 2 - 3, Graphics.TOP | Graphics.LEFT);
            }
            else if (GameSettings.getActiveSide() == 1) {
                graphics.drawImage(this.icon, Device.width - (y + this.getTop() + (this.getItemHeight() - this.icon.getHeight()) / 2 - 1), x + this.getPadding(), Graphics.TOP | Graphics.RIGHT);
            }
            else if (GameSettings.getActiveSide() == 3) {
                graphics.drawImage(this.icon, y + this.getTop() + (this.getItemHeight() - this.icon.getHeight()) / 2 - 1, graphics.getClipHeight() - (x + this.getPadding()), Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        else {
            // The left edge is reset on every paint; on a 240-wide screen it becomes 20. The icon
            // is then placed 175 px right of the padding.
            this.setLeft(Device.width / 2 - 100);
            super.paint(graphics, x, y, w - (this.icon.getWidth() + this.iconPadding) - 5);
            if (GameSettings.getActiveSide() == 0) {
                graphics.drawImage(this.icon, x + this.getPadding() + 170 + 5, y + this.getTop() + (this.getItemHeight() - this.icon.getHeight()) / 2 - 3, Graphics.TOP | Graphics.LEFT);
            }
            else if (GameSettings.getActiveSide() == 1) {
                graphics.drawImage(this.icon, Device.width - (y + this.getTop() + (this.getItemHeight() - this.icon.getHeight()) / 2 - 1), x + this.getPadding() + this.getContentWidth() - this.icon.getWidth(), Graphics.TOP | Graphics.RIGHT);
            }
            else if (GameSettings.getActiveSide() == 3) {
                graphics.drawImage(this.icon, y + this.getTop() + (this.getItemHeight() - this.icon.getHeight()) / 2 - 1, graphics.getClipHeight() - (x + this.getPadding() + this.getContentWidth() - this.icon.getWidth()), Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }
    
    @Override
    public final boolean isInside(final int x, final int y) {
        // x is ignored, so a touch anywhere across the row counts as inside.
        return y >= this.getTop() && y < this.getTop() + this.getItemHeight();
    }
}
