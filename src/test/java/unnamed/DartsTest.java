/*
 * Starts the Darts MIDlet in MicroEmulator's headless host for each test, waits until its canvas
 * is on screen, then drives it with raw key codes posted to the host's event thread. Private
 * canvas fields are read and written by reflection, so a test can put the game straight into a
 * state such as the last dart of a level and check the outcome. freeze must come before throwAt or
 * lastDart, because the running animation would otherwise move the cursor between setting it and
 * firing. The tests check menu movement, scoring, level ends, the saved best result, sound,
 * screens and text layout.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless host and drives the canvas with the host's key codes. */
public class DartsTest {
    /**
     * The host's raw codes for fire, up, down and the left and right soft keys; they are passed
     * straight to keyPressed.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    MIDlet midlet;
    DartsCanvas canvas;

    /**
     * The menu and best-result statics are set back before Headless.main builds a new canvas, so
     * no test sees another test's menu position or sound labels.
     */
    @Before
    public void start() throws Exception {
        // A phone starts each MIDlet in a fresh VM; here the canvas's statics are set back by hand.
        DartsCanvas.menuIndex = 1;
        DartsCanvas.onMenu = true;
        DartsCanvas.menuItems[3] = "SOUND EFFECTS: ON";
        DartsCanvas.menuItems[4] = "SOUNDTRACK: OFF";
        DartsCanvas.bestScore = DartsCanvas.bestLevel = DartsCanvas.bestSkill = 0;
        // The memory record store begins empty in each host, which is why a first start reads back
        // a best score of zero.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "unnamed.Darts"});
        awaitCanvas();
    }

    @After
    public void stop() {
        // Stops the canvas's animation thread so that it does not keep running after the test.
        canvas.stopAnimation();
    }

    /**
     * Darts.startApp shows a loading form before the canvas, so this polls up to 100 times at 50
     * ms (about five seconds); if the canvas never appears, the cast on the loading form throws.
     */
    void awaitCanvas() throws InterruptedException {
        midlet = MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 100 && !(Display.getDisplay(midlet).getCurrent() instanceof DartsCanvas); i++) {
            Thread.sleep(50);
        }
        canvas = (DartsCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /** Starts the suite again in the same host, as a user does after EXIT. */
    void restart() throws Exception {
        // The best-result statics are zeroed first, so values checked after the restart can only
        // have come back from the record store.
        DartsCanvas.bestScore = DartsCanvas.bestLevel = DartsCanvas.bestSkill = 0;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        awaitCanvas();
    }

    /** Each key reaches keyPressed on the host's event thread, as a phone delivers it. */
    void keys(int... codes) throws Exception {
        // Each code is posted with callSerially and awaited for up to five seconds, so keys are
        // handled one after another; anything keyPressed throws is kept in the array and rethrown
        // on the test thread, where it fails the test.
        for (int code : codes) {
            Throwable[] thrown = new Throwable[1];
            CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(midlet).callSerially(() -> {
                try {
                    canvas.keyPressed(code);
                } catch (Throwable t) {
                    thrown[0] = t;
                } finally {
                    done.countDown();
                }
            });
            assertTrue("key " + code + " handled", done.await(5, TimeUnit.SECONDS));
            if (thrown[0] != null) throw new AssertionError(thrown[0]);
        }
    }

    /**
     * Moves the selection one step at a time and then fires. item must lie within menuItems,
     * because menuIndex stops at both ends and the loop would never reach an index outside them.
     */
    void select(int item) throws Exception {
        while (DartsCanvas.menuIndex > item) keys(UP);
        while (DartsCanvas.menuIndex < item) keys(DOWN);
        keys(FIRE);
    }

    /**
     * Reads a private field of the current canvas; primitives come back boxed, so get("level")
     * yields an Integer.
     */
    Object get(String name) throws Exception {
        Field f = DartsCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    /**
     * Writes a private field of the current canvas; a boxed value such as Boolean.TRUE is unboxed
     * into a primitive field.
     */
    void set(String name, Object value) throws Exception {
        Field f = DartsCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(canvas, value);
    }

    /**
     * The game's running total is the sum of every level's entry in levelScores.
     */
    int total() throws Exception {
        int sum = 0;
        for (int s : (int[]) get("levelScores")) sum += s;
        return sum;
    }

    /** Ends the animation thread, so the cursor stays where a test puts it. */
    void freeze() throws Exception {
        // The thread is read before stopAnimation so that it can be joined afterwards; the join
        // ensures that no further frame moves the cursor once freeze returns.
        Thread t = (Thread) get("animThread");
        canvas.stopAnimation();
        if (t != null) t.join();
        set("animThread", new Thread());
    }

    /** The second fire of a dart, with the cursor at (dx, dy) from the board's centre. */
    void throwAt(int dx, int dy) throws Exception {
        set("cursorX", canvas.targetX + dx);
        set("cursorY", canvas.targetY + dy);
        set("throwing", true);
        // With throwing already true, this FIRE is taken as the second press and scores a dart at
        // the cursor.
        keys(FIRE);
    }

    /** Plays the current level to its last dart with the total just before it, which then hits the bull (50). */
    void lastDart(int totalBefore) throws Exception {
        int level = (Integer) get("level");
        int[] scores = (int[]) get("levelScores");
        // total() minus this level's entry is the sum of the other levels, so this level gets
        // whatever makes the running total equal totalBefore. For example, if the other levels
        // hold 301, lastDart(670) sets this level to 369, and the bull then brings the total to
        // 720.
        scores[level] = totalBefore - (total() - scores[level]);
        set("dartIndex", ((int[]) get("dartsPerLevel"))[level - 1] - 1);
        throwAt(0, 0);
    }

    /**
     * Opens the store without creating it and returns record 1, closing the store even when the
     * read fails. The nine bytes hold the score as three bytes of two decimal digits each (123456
     * becomes 12, 34, 56), followed by the level and then the skill, three bytes each.
     */
    byte[] storedScores() throws Exception {
        RecordStore store = RecordStore.openRecordStore("EDHScores", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Paints the canvas into an off-screen image of 176 by 220 pixels; 220 is the height the host
     * reports, as the first test checks.
     */
    Image painted() {
        Image image = Image.createImage(176, 220);
        canvas.paint(image.getGraphics());
        return image;
    }

    static int[] row(Image image, int y) {
        int[] row = new int[176];
        image.getRGB(row, 0, 176, 0, y, 176, 1);
        return row;
    }

    /**
     * On a fresh start the menu is showing with NEW GAME selected, and the store already holds a
     * zeroed nine-byte record.
     */
    @Test
    public void startShowsTheMenuWithScoresFromANewStore() throws Exception {
        assertTrue(midlet instanceof Darts);
        assertTrue(DartsCanvas.onMenu);
        assertEquals("NEW GAME", DartsCanvas.menuItems[DartsCanvas.menuIndex]);
        assertEquals(220, canvas.getHeight());
        assertArrayEquals(new byte[9], storedScores());
        assertEquals(0, DartsCanvas.bestScore);
    }

    /**
     * KEY_NUM8 moves down like DOWN and KEY_NUM2 moves up like UP. From index 1, DOWN and NUM8
     * reach 3; six more DOWNs stop at the last item, 7; UP and NUM2 then give 5.
     */
    @Test
    public void menuSelectionMovesAndStopsAtBothEnds() throws Exception {
        keys(DOWN, Canvas.KEY_NUM8);
        assertEquals(3, DartsCanvas.menuIndex);
        keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(DartsCanvas.menuItems.length - 1, DartsCanvas.menuIndex);
        keys(UP, Canvas.KEY_NUM2);
        assertEquals(5, DartsCanvas.menuIndex);
        keys(UP, UP, UP, UP, UP, UP);
        assertEquals(0, DartsCanvas.menuIndex);
    }

    /**
     * The first FIRE starts level 1 and the second starts a throw. After 100 ms of cursor
     * movement, KEY_NUM5 fires to land the dart, and the dart's score becomes the whole total.
     */
    @Test
    public void newGameThenTwoFiresScoresADart() throws Exception {
        keys(FIRE);
        assertFalse(DartsCanvas.onMenu);
        assertEquals(1, get("level"));
        keys(FIRE);
        assertTrue((Boolean) get("throwing"));
        Thread.sleep(100);
        keys(Canvas.KEY_NUM5);
        assertFalse((Boolean) get("throwing"));
        assertEquals(1, get("dartIndex"));
        assertEquals(((int[]) get("dartScores"))[0], total());
    }

    /**
     * Each call ends a level with a bull worth 50. Level 1 fails at 300 and wins at 301, level 2
     * fails at 720 and wins at 721, and level 3 wins at 1301. RIGHT_SOFT retries after a fail or
     * advances after a win, and after the third level it returns to level 1 with a total of zero.
     */
    @Test
    public void levelEndsWinOrFailOnTheRunningTotal() throws Exception {
        keys(FIRE);
        freeze();
        lastDart(250);
        assertTrue((Boolean) get("failed"));
        keys(RIGHT_SOFT);
        assertEquals(1, get("level"));
        assertEquals(0, total());
        lastDart(251);
        assertTrue((Boolean) get("won"));
        keys(RIGHT_SOFT);
        assertEquals(2, get("level"));
        lastDart(670);
        assertTrue((Boolean) get("failed"));
        keys(LEFT_SOFT);
        assertTrue(DartsCanvas.onMenu);
        select(1);
        keys(Canvas.KEY_NUM9, Canvas.KEY_NUM9, Canvas.KEY_NUM9, Canvas.KEY_NUM9, Canvas.KEY_NUM9);
        lastDart(671);
        assertTrue((Boolean) get("won"));
        keys(RIGHT_SOFT);
        assertEquals(3, get("level"));
        lastDart(1251);
        assertTrue((Boolean) get("won"));
        keys(RIGHT_SOFT);
        assertEquals(1, get("level"));
        assertEquals(0, total());
    }

    /**
     * FIRE on CONTINUE without a game must leave the animation running. After one bull, leaving to
     * the menu and choosing CONTINUE restores one dart thrown and a total of 50.
     */
    @Test
    public void continueReturnsToTheSameGame() throws Exception {
        select(0);
        keys(FIRE);
        Thread.sleep(100);
        assertTrue("animation alive after CONTINUE with no game", ((Thread) get("animThread")).isAlive());
        keys(LEFT_SOFT);
        select(1);
        freeze();
        keys(FIRE);
        throwAt(0, 0);
        keys(LEFT_SOFT);
        assertTrue(DartsCanvas.onMenu);
        select(0);
        assertFalse(DartsCanvas.onMenu);
        assertEquals(1, get("dartIndex"));
        assertEquals(50, total());
    }

    /**
     * A win at 310 stores 0, 3, 10 (the score 310) with level 1 and skill 1. A later fail at 250
     * leaves the best at 310, and after EXIT and a restart the best is read back from the store.
     */
    @Test
    public void bestResultIsSavedMarkedAndReadBack() throws Exception {
        keys(FIRE);
        freeze();
        lastDart(260);
        assertTrue((Boolean) get("newBest"));
        assertArrayEquals(new byte[] {0, 3, 10, 0, 0, 1, 0, 0, 1}, storedScores());
        keys(LEFT_SOFT);
        select(1);
        lastDart(200);
        assertTrue((Boolean) get("failed"));
        assertFalse((Boolean) get("newBest"));
        assertEquals(310, DartsCanvas.bestScore);
        keys(LEFT_SOFT);
        select(7);
        restart();
        assertEquals(310, DartsCanvas.bestScore);
        assertEquals(1, DartsCanvas.bestLevel);
        assertEquals(1, DartsCanvas.bestSkill);
        select(2);
        assertTrue((Boolean) get("highScoresShown"));
    }

    /**
     * Switching the soundtrack on turns sound effects off, and switching effects on does the
     * reverse. On the board, a miss at 57 starts player 5, and a bull leaves player 4 as the only
     * player started.
     */
    @Test
    public void soundSwitchesExcludeEachOther() throws Exception {
        Player[] players = canvas.sound.players;
        select(4);
        assertEquals("SOUNDTRACK: ON", DartsCanvas.menuItems[4]);
        assertEquals("SOUND EFFECTS: OFF", DartsCanvas.menuItems[3]);
        assertEquals(Player.STARTED, players[0].getState());
        canvas.sound.playerUpdate(players[0], PlayerListener.END_OF_MEDIA, null);
        assertEquals("a pass of the loop ends", Player.STARTED, players[0].getState());
        Field loops = players[0].getClass().getDeclaredField("iLoopCount");
        loops.setAccessible(true);
        canvas.sound.playOnce(0);
        assertEquals(1, loops.get(players[0]));
        select(3);
        assertEquals("SOUND EFFECTS: ON", DartsCanvas.menuItems[3]);
        assertEquals("SOUNDTRACK: OFF", DartsCanvas.menuItems[4]);
        assertTrue(players[0].getState() != Player.STARTED);
        select(1);
        freeze();
        throwAt(0, 57);
        assertEquals(Player.STARTED, players[5].getState());
        throwAt(0, 0);
        for (int i = 0; i < players.length; i++) {
            assertEquals("track " + i, i == 4, players[i].getState() == Player.STARTED);
        }
        keys(LEFT_SOFT);
        select(3);
        assertEquals("SOUND EFFECTS: OFF", DartsCanvas.menuItems[3]);
        assertFalse(canvas.soundEffects || canvas.soundtrack);
    }

    /**
     * The help and about screens are each left with RIGHT_SOFT, and the three screens differ in
     * the colour of their top-left pixel.
     */
    @Test
    public void helpAndAboutOpenAndGoBack() throws Exception {
        int menuColour = row(painted(), 0)[0];
        select(5);
        assertTrue((Boolean) get("helpShown"));
        int helpColour = row(painted(), 0)[0];
        keys(RIGHT_SOFT);
        assertTrue(DartsCanvas.onMenu);
        select(6);
        assertTrue((Boolean) get("aboutShown"));
        int aboutColour = row(painted(), 0)[0];
        keys(RIGHT_SOFT);
        assertTrue(DartsCanvas.onMenu);
        assertTrue(menuColour != helpColour && helpColour != aboutColour && aboutColour != menuColour);
    }

    /**
     * Both the EXIT item and RIGHT_SOFT on the menu end the MIDlet, so the host no longer reports
     * it as current.
     */
    @Test
    public void exitAndMenuSoftKeyEndTheMidlet() throws Exception {
        select(7);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        restart();
        keys(RIGHT_SOFT);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    /**
     * Four presses of KEY_NUM9 leave the game on level 1 and the fifth moves it to level 2;
     * KEY_NUM7 sets frameDelay to 20.
     */
    @Test
    public void keypadSkipsLevelsAndSlowsFrames() throws Exception {
        keys(FIRE);
        keys(Canvas.KEY_NUM9, Canvas.KEY_NUM9, Canvas.KEY_NUM9, Canvas.KEY_NUM9);
        assertEquals(1, get("level"));
        keys(Canvas.KEY_NUM9);
        assertEquals(2, get("level"));
        keys(Canvas.KEY_NUM7);
        assertEquals(20, get("frameDelay"));
    }

    /**
     * Darts.startApp resumes the existing canvas rather than building a new one, so the same
     * canvas is still current after the resume.
     */
    @Test
    public void hostPauseAndResumeReachTheCanvas() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue((Boolean) get("paused"));
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertFalse((Boolean) get("paused"));
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
    }

    /**
     * The darts land straight below the centre. Up to 3 scores 50, 4 to 8 scores 25, 9 and 37
     * score 18, 30 to 36 score 54 (three times 18), 51 to 56 score 36 (twice 18), and 57 is off
     * the board.
     */
    @Test
    public void ringsScoreByDistanceFromTheCentre() throws Exception {
        keys(FIRE);
        freeze();
        set("pathIndex", 5);
        int[] offsets = {3, 4, 8, 9, 30, 36, 37, 51, 56, 57};
        int[] expected = {50, 25, 25, 18, 54, 54, 18, 36, 36, 0};
        for (int dy : offsets) {
            throwAt(0, dy);
        }
        int[] scores = (int[]) get("dartScores");
        for (int i = 0; i < offsets.length; i++) {
            assertEquals("offset " + offsets[i], expected[i], scores[i]);
        }
    }

    /**
     * restart zeroes the statics, so the values checked afterwards come back from the bytes that
     * saveScores wrote.
     */
    @Test
    public void scoreBytesRoundTripThroughTheStore() throws Exception {
        DartsCanvas.bestScore = 123456;
        DartsCanvas.bestLevel = 3;
        DartsCanvas.bestSkill = 2;
        canvas.saveScores();
        assertArrayEquals(new byte[] {12, 34, 56, 0, 0, 3, 0, 0, 2}, storedScores());
        keys(LEFT_SOFT);
        restart();
        assertEquals(123456, DartsCanvas.bestScore);
        assertEquals(3, DartsCanvas.bestLevel);
        assertEquals(2, DartsCanvas.bestSkill);
    }

    /**
     * The glyph widths of "1rI :M" are 3, 4, 2, 2, 6 and 6, making 23. The last drawText argument
     * is the MIDP anchor: HCENTER (1) centres "MENU" (21 wide) at 88, giving first ink at 78;
     * RIGHT (8) puts ink from 127 to 150; LEFT (4) starts ink at 20.
     */
    @Test
    public void textIsMeasuredAndAlignedAsDrawn() {
        assertEquals(21, DartsCanvas.measureText("MENU".toCharArray()));
        assertEquals(3 + 4 + 2 + 2 + 6 + 6, DartsCanvas.measureText("1rI :M".toCharArray()));
        Image image = Image.createImage(176, 30);
        Graphics g = image.getGraphics();
        DartsCanvas.drawText("MENU", 88, 0, g, 1, 1);
        DartsCanvas.drawText("1rI :M", 150, 10, g, 1, 8);
        DartsCanvas.drawText("MENU", 20, 20, g, 1, 4);
        assertEquals(78, firstInk(image, 0, true));
        assertEquals(150 - 23, firstInk(image, 10, true));
        assertEquals(150, firstInk(image, 10, false));
        assertEquals(20, firstInk(image, 20, true));
    }

    /** The first (or last) column in row y that a glyph painted. */
    static int firstInk(Image image, int y, boolean fromLeft) {
        int[] row = row(image, y);
        for (int i = 0; i < 176; i++) {
            int x = fromLeft ? i : 175 - i;
            // The background colour is taken from the pixel at the far end of the row, which the
            // glyphs do not reach; a row with no ink returns -1.
            if (row[x] != row[fromLeft ? 175 : 0]) return x;
        }
        return -1;
    }
}
