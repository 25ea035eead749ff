/**
 * A list of items laid out top to bottom, spacing pixels apart, in a view that starts scrollY
 * below the menu's top (and a margin in from its left when asked for). Subclasses draw the items
 * and move the selection; the base runs the open/close animation hook on every update.
 */
public class MenuBase extends Widget {
    private static final int MARGIN = 10;

    protected Widget[] items;
    protected int itemCount = 0;
    protected int selectedIndex = 0;
    protected int spacing;
    protected float scrollOffset = 0.0f;
    protected int maxScroll = 0;
    protected int pointerY = -1;
    protected boolean pointerActive = false;
    protected boolean animating = false;
    protected float animProgress = 0.0f;
    protected float animSpeed = 2.0f;
    private int viewX;
    private int scrollY = 0;

    public MenuBase(Widget parent, int x, int y, int w, int h, int itemSpacing, boolean addHorizontalMargin) {
        super(parent, x, y, w, h);
        spacing = itemSpacing;
        viewX = addHorizontalMargin ? MARGIN : 0;
    }

    /** The value animProgress climbs to while animating. */
    public float getAnimTarget() {
        return 1.0f;
    }

    /** Top inset of the view. */
    public void setScrollY(int scrollY) {
        this.scrollY = scrollY;
    }

    public int getViewX() {
        return viewX;
    }

    public int getViewY() {
        return scrollY;
    }

    public void setViewWidth(int w) {
        width = w;
    }

    public int getOffset() {
        return (int) scrollOffset;
    }

    public void update(float dt) {
        updateAnimation(dt);
    }

    public void updateAnimation(float dt) {
    }

    public void onEnter() {
    }

    protected void onResume() {
    }
}
