import javax.microedition.lcdui.Graphics;

/**
 * The base UI element: a rectangle at (x, y) inside its parent, which draws it at the parent's
 * origin. As an item of a menu, y is its top and it can be selected, focused and touched.
 */
public class Widget {
    protected Widget parent;
    protected int x, y, width, height;
    private boolean focusable = false, focused = false;
    private boolean selectable = false;
    protected boolean selected = false;

    public Widget(Widget parent, int x, int y, int w, int h) {
        this.parent = parent;
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The vertical scroll offset of a container; a plain element does not scroll. */
    public int getOffset() {
        return 0;
    }

    public void setTop(int top) {
        y = top;
    }

    public int getTop() {
        return y;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public boolean hasFocus() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focusable && focused;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** dir tells which way the selection moved: 5 forward, 6 back. */
    public void setSelected(boolean selected, byte dir) {
        setSelected(selected);
    }

    public void layout() {
    }

    public void update(float dt) {
    }

    /** Draws the element with its parent's origin at (x, y). */
    public void paint(Graphics g, int x, int y) {
    }

    public boolean isInside(int x, int y) {
        return x >= this.x && x < this.x + width && y >= this.y && y < this.y + height;
    }

    /** Touch hit test in the parent's coordinates. */
    public boolean hitTest(int x, int y) {
        return isInside(x, y);
    }

    public void setPointer(int x, int y) {
    }

    public boolean pointerPressed(int x, int y) {
        return false;
    }

    /** A tap released at (x, y); true when it lands on this element. */
    public boolean handlePointer(int x, int y) {
        return hitTest(x, y);
    }
}
