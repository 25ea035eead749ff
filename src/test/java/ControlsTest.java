/*
 * Tests multi-tap text entry on T9TextField and item selection on MenuScreen, with each case
 * calling Emulator.start() first. The helpers stand in for the game's frame loop: every 20 ms tick
 * calls keyPressed with either the held key or NONE, which is how the field sees time pass.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ControlsTest {
    /**
     * NONE is the "no key this tick" value the loop sends; CLEAR is the key code these cases use
     * to delete.
     */
    private static final int NONE = Integer.MAX_VALUE, CLEAR = -8;

    /** The caller's frame loop: the key held this frame, else Integer.MAX_VALUE, once per 20 ms tick. */
    private static void hold(T9TextField f, int key, long ms) throws Exception {
        // The loop runs on wall-clock time, so the tick count varies: 60 ms gives about three
        // ticks.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            f.keyPressed(key);
        }
    }

    /**
     * A tap is one press followed by about 60 ms of idle ticks, which is short enough that a
     * second tap of the same key still steps through its letters.
     */
    private static void tap(T9TextField f, int key) throws Exception {
        f.keyPressed(key);
        hold(f, NONE, 60);
    }

    @Test
    public void multiTapTypesDeletesAndClears() throws Exception {
        Emulator.start();
        T9TextField f = new T9TextField(new Widget(null, 0, 0, 240, 320), 0, 0, 200, 30);
        // After 200 ms the letter is still pending and not yet in the text; after 600 ms more it
        // is committed as "A".
        tap(f, '2');
        hold(f, NONE, 200);
        assertEquals("", T9TextField.getText());
        hold(f, NONE, 600);
        assertEquals("A", T9TextField.getText());
        tap(f, '2');
        tap(f, '2');
        tap(f, '3');
        assertEquals("AB", T9TextField.getText());
        // '#' commits the pending D at once, without waiting.
        tap(f, '#');
        assertEquals("ABD", T9TextField.getText());
        tap(f, '5');
        tap(f, CLEAR);
        tap(f, CLEAR);
        assertEquals("AB", T9TextField.getText());

        T9TextField.enableKeypad();
        // Keypad layout the taps rely on: a left border of width/15 and three columns of width
        // step. The first row sits at y = 11 and each row is 34 high, so x = border + 1 is the
        // left column and 2 * step + border + 1 is the right one.
        int border = Device.screenWidth / 15, step = (Device.screenWidth - border) / 3;
        f.pointerPressed(border + 1, 11);
        f.pointerPressed(2 * step + border + 1, 11);
        hold(f, NONE, 800);
        assertEquals("AB1D", T9TextField.getText());
        f.pointerPressed(2 * step + border + 1, 11 + 3 * 34);
        assertEquals("AB1", T9TextField.getText());

        // With focus, key -2 commits the pending G and leaves the field unfocused.
        f.setFocused(true);
        tap(f, '4');
        f.keyPressed(-2);
        assertEquals("AB1G", T9TextField.getText());
        assertFalse(f.hasFocus());

        hold(f, CLEAR, 1100);
        assertEquals("", T9TextField.getText());
    }

    @Test
    public void shorterTextSetOverTheCursorTakesTheNextKeyAtItsEnd() throws Exception {
        Emulator.start();
        T9TextField f = new T9TextField(new Widget(null, 0, 0, 240, 320), 0, 0, 200, 30);
        // The cursor is left past the end of the shorter text; the next key must still go at its
        // end, and 'x' comes out upper case.
        f.setText("ABC");
        f.setText("A");
        f.keyPressed('x');
        assertEquals("AX", T9TextField.getText());
    }

    @Test
    public void menuSelectionWrapsAndTapSelectsItemsTwoAndUp() throws Exception {
        Emulator.start();
        // Items 0 and 3 are not selectable, so moving back from 1 wraps to 4, moving forward wraps
        // to 1, and going 1, 2, then past 3 lands on 4.
        MenuScreen m = new MenuScreen(null, 0, 0, 240, 320, 5, false);
        m.items = new Widget[5];
        m.items[0] = new Widget(m, 0, 0, 240, 20);
        for (int i = 1; i < 5; i++) {
            IconTextItem item = new IconTextItem(m, 0, 0, 240, Device.font);
            item.setIcon(Image.createImage(8, 8), 0, (byte) 0);
            m.items[i] = item;
        }
        m.items[3].setSelectable(false);
        m.itemCount = 5;
        m.selectedIndex = 1;
        m.selectPrevious();
        assertEquals(4, m.selectedIndex);
        m.selectNext();
        assertEquals(1, m.selectedIndex);
        m.selectNext();
        m.selectNext();
        assertEquals(4, m.selectedIndex);

        Graphics g = Image.createImage(240, 320).getGraphics();
        // Drawing the menu assigns the item tops that the hit tests below add to getViewY().
        m.drawMenu(g, 0, 0);
        assertTrue(m.items[1].getTop() > 0);
        assertTrue(m.items[2].getTop() >= m.items[1].getTop() + m.items[1].getHeight());
        // A tap on item 1 answers false and keeps the selection at 4.
        assertFalse(m.hitItem(50, m.getViewY() + m.items[1].getTop() + 1));
        assertEquals(4, m.selectedIndex);
        assertTrue(m.hitItem(50, m.getViewY() + m.items[2].getTop() + 1));
        assertEquals(2, m.selectedIndex);
        m.handlePointer(50, m.getViewY() + m.items[4].getTop() + 1);
        assertEquals(4, m.selectedIndex);
        assertFalse(m.items[2].selected);
    }
}
