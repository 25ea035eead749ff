import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Game-over records, the statistics page, and the record store across a restart. */
public class ResultsTest {

    /** The saved best score, its 21 rolls and the four totals: the last 26 ints of record 1 of store "DR". */
    static int[] stored() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("DR", false);
        byte[] r = Codec.decode(rs.getRecord(1));
        rs.closeRecordStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(r, r.length - 104, 104));
        int[] v = new int[26];
        for (int i = 0; i < 26; i++) {
            v[i] = in.readInt();
        }
        return v;
    }

    /** The lines the statistics page draws, and the images it draws. */
    static class Capture extends Graphics {
        StringBuffer text = new StringBuffer();
        int images;

        public void drawString(String s, int x, int y, int anchor) {
            assertTrue(s, Font2.stringWidth(s) <= Device.screenWidth - 10);
            text.append(text.length() > 0 ? " " : "").append(s);
        }

        public void drawImage(Image img, int x, int y, int anchor) {
            images++;
        }

        public void setColor(int rgb) {
        }

        public void setFont(javax.microedition.lcdui.Font f) {
        }
    }

    static String statsPage() throws Exception {
        Capture g = new Capture();
        Emulator.menuScene().paint(g);
        assertTrue(g.text.length() == 0 || g.images == 1);
        return g.text.toString();
    }

    static final int[] GAME = {10, -10, 7, 3, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 10, 10};

    @Test
    public void aFinishedGameIsKeptShownAndReadBackAfterARestart() throws Exception {
        BowlingCanvas canvas = Emulator.startFrozen();
        // The first start found no store: it wrote the defaults.
        assertArrayEquals(new int[26], stored());
        GameSettings.bestScore = 50;
        GameSettings.gamesPlayed = 2;
        GameSettings.totalScore = 100;
        GameSettings.strikeCount = 1;
        GameSettings.spareCount = 3;

        canvas.keyPressed(-5);
        assertTrue(Emulator.frames(400, 0.05f, new Emulator.Condition() {
            public boolean holds() {
                return GameScene.gameState == GameScene.SCENE_PLAYING;
            }
        }));
        GameScene scene = Emulator.currentScene();
        Emulator.set(Emulator.get(scene, "stage"), "rolls", GAME.clone());
        scene.finishLevel();
        // 20 + 19 + 9 + 30 = 78 beats 50; four strikes (frames 1 and 10), one spare (frame 2).
        int[] saved = stored();
        assertEquals(78, saved[0]);
        assertEquals(78, GameSettings.bestScore);
        for (int i = 0; i < 21; i++) {
            assertEquals(GAME[i], saved[1 + i]);
        }
        assertArrayEquals(new int[] {3, 178, 5, 4}, new int[] {saved[22], saved[23], saved[24], saved[25]});

        // A lower game still counts, and keeps the best and its rolls.
        Emulator.set(Emulator.get(scene, "stage"), "rolls", new int[] {
            1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -10});
        scene.finishLevel();
        saved = stored();
        assertEquals(78, saved[0]);
        assertEquals(10, saved[1]);
        assertArrayEquals(new int[] {4, 179, 5, 4}, new int[] {saved[22], saved[23], saved[24], saved[25]});

        // At game over a key (press and release) goes back to the menu.
        canvas.keyPressed('0');
        canvas.keyReleased('0');
        assertSame(Emulator.menuScene(), Emulator.activeScene());

        // A fresh start: the values come from the store, not from memory.
        GameSettings.bestScore = 0;
        GameSettings.gamesPlayed = GameSettings.totalScore = GameSettings.strikeCount = GameSettings.spareCount = 0;
        DR.m_pCanvas = null;
        Emulator.call(DR.self, "startApp");
        canvas = Emulator.startFrozen();
        assertEquals(78, GameSettings.bestScore);

        // The left soft key opens the statistics page; a key it does not accept leaves it open.
        assertEquals("", statsPage());
        canvas.keyPressed(-6);
        canvas.keyPressed('1');
        assertEquals("YOUR BEST SCORE IS 78. YOU PLAYED 4 GAMES AND SCORED 179 POINTS, WHICH MEANS YOUR AVERAGE"
                + " SCORE IS 45. YOU GOT 5 STRIKES AND 4 SPARES.", statsPage());
        canvas.keyPressed(-5);
        assertEquals("", statsPage());
        assertSame(Emulator.menuScene(), Emulator.activeScene());

        // A tap in the bottom-left third opens it; one in the top third does not close it, one below does.
        int w = Device.screenWidth, h = Device.screenHeight;
        canvas.pointerReleased(5, h - 5);
        canvas.pointerReleased(w / 2, 5);
        assertTrue(statsPage().startsWith("YOUR BEST SCORE IS 78."));
        canvas.pointerReleased(w / 2, h / 2);
        assertEquals("", statsPage());
    }
}
