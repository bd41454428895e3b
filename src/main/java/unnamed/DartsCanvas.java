/*
 * Runs a single-screen darts game on a MIDP canvas. Screens are the menu, three levels, an
 * end-of-level screen and help, about and high-score pages, all drawn from bitmap images and a
 * sprite-sheet font. A background thread (run) moves a cursor around a fixed ring of points on the
 * board. The first fire press stops the ring and starts a swing toward the board centre; the
 * second lands the dart at the cursor and scores it by squared distance from the centre.
 * keyPressed sets the screen flags (onMenu, helpShown, won, failed and the rest) that paint reads
 * to choose what to draw. Best score, level and skill live in static fields and are stored as one
 * nine-byte record, loaded in the constructor and rewritten whenever a total beats the stored
 * best.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class DartsCanvas
extends Canvas
implements Runnable {
    /**
     * Shared by loadScores, deleteScores and saveScores; each of them opens the store and closes
     * it again before returning.
     */
    public static RecordStore recordStore = null;
    /**
     * Advanced once per paint of the end screen and wrapped after 9999. "BEST RESULT!" shows while
     * blinkCounter % 5 is above 1, which is three frames out of five. throwDart resets it to 0.
     */
    public static int blinkCounter = 0;
    /**
     * Counts 0..3 in run; the ring only advances and the screen only repaints on 0, so once every
     * four loop passes. throwDart sets it to 10 so the next pass wraps it straight to 0 and
     * redraws at once.
     */
    public static int animTick = 0;
    /**
     * Highlighted menu row, kept within 0..menuItems.length-1 by the up/down handling; it starts
     * on NEW GAME.
     */
    public static int menuIndex = 1;
    private boolean levelStarted;
    /**
     * Set by key 7 and cleared by the next key press.
     */
    private boolean slowFlag;
    /**
     * Set when the last dart of a level is thrown and cleared again by finishLevel.
     */
    private boolean levelDone = false;
    private boolean failed;
    private boolean newBest;
    private boolean won;
    private boolean helpShown = false;
    private boolean aboutShown = false;
    private boolean highScoresShown = false;
    /**
     * The index of each entry is the case number handled in keyPressed; entries 3 and 4 are
     * rewritten when the sound options are toggled.
     */
    public static String[] menuItems = new String[]{"CONTINUE", "NEW GAME", "HIGH SCORES", "SOUND EFFECTS: ON", "SOUNDTRACK: OFF", "HELP", "ABOUT", "EXIT"};
    /**
     * Menu row i is drawn at y = menuTop + menuSpacing * i, so EXIT (row 7) sits at 33 + 147 =
     * 180.
     */
    public int menuTop = 33;
    public int menuSpacing = 21;
    public int textLeft = 5;
    /**
     * Left edge and first row of the text blocks on the high-score and end screens; later rows
     * step down by getLineHeight() + 2.
     */
    public int textTop = 30;
    private final int boardSize = 146;
    private final int boardMidY = 112;
    private final int ringOuter = 102;
    private final int ringMiddle = 72;
    private final int ringInner = 60;
    private final int ringBull = 16;
    private final int ringCenter = 8;
    /**
     * Board centre in board coordinates; the constructor adds offsetX/offsetY, giving screen point
     * (88, 92).
     */
    public int targetX = 73;
    public int targetY = 73;
    /**
     * Indexed by level - 1. The largest count, 20, matches the lengths of dartScores, labelX and
     * labelY.
     */
    private int[] dartsPerLevel = new int[]{12, 16, 20};
    /**
     * Indexed by level (1..3). Slot 0 is only ever zeroed, yet every total sums all four slots, so
     * scores carry over from level to level within a game.
     */
    private int[] levelScores = new int[]{0, 0, 0, 0};
    /**
     * Indexed by level - 1 and compared with the running total of all levels so far, not with the
     * current level alone.
     */
    private int[] levelThresholds = new int[]{300, 720, 1300};
    /**
     * Score of each dart thrown in the current level, in throw order; startLevel clears it.
     */
    private int[] dartScores = new int[20];
    private static int screenWidth;
    private static int screenHeight;
    private int cursorX;
    private int cursorY;
    /**
     * Where the last dart landed. It starts at (0, 0), which puts the dart sprite's clip almost
     * entirely off screen.
     */
    private int hitX;
    private int hitY;
    private int level;
    /**
     * Current point in pathX/pathY/pathScores; advanced by pathStep and wrapped to 0 at the end of
     * the arrays.
     */
    private int pathIndex;
    private int pathStep;
    /**
     * Swing position from 0 (on the ring point) to swingRange (on the board centre); run bounces
     * it between the two.
     */
    private int swing;
    private int swingRange;
    /**
     * Counts presses of key 9; the fifth press skips to the next level.
     */
    private int keyCount;
    /**
     * Number of darts thrown in this level and the slot for the next score.
     */
    private int dartIndex;
    private Darts midlet;
    /**
     * Loop condition of run; clearing it lets the thread finish after its current pass.
     */
    private boolean running;
    private boolean paused;
    private boolean restartPending;
    /**
     * When set, run skips one pass of cursor movement and repainting, then clears it.
     */
    private boolean skipFrame;
    private boolean resumePending;
    /**
     * True during the swing phase, between the first and second fire press of a throw.
     */
    private boolean throwing;
    private boolean swingUp;
    public static boolean onMenu = true;
    public boolean soundEffects;
    public boolean soundtrack;
    /**
     * This class plays slot indices 0 to 5: 0 soundtrack, 1 fail, 2 fanfare, 3 ok hit, 4 good hit,
     * 5 miss.
     */
    public SoundPlayer sound = new SoundPlayer(6);
    /**
     * Free heap, in bytes, below which System.gc() is requested before animation work.
     */
    private final long lowMemoryThreshold = 30000L;
    /**
     * Milliseconds run sleeps per pass. startLevel resets it to 10; key 7 adds 10 each time.
     */
    private int frameDelay;
    private Thread animThread = null;
    /**
     * Added once to the target and every ring point in the constructor, turning board coordinates
     * into screen coordinates.
     */
    private int offsetX = 15;
    private int offsetY = 19;
    /**
     * Sixty ring points around the board centre (73, 73) in board coordinates. Point 0, (73, 0),
     * lies straight above the centre; after the offsets it becomes (88, 19).
     */
    private int[] pathX = new int[]{73, 80, 88, 95, 102, 110, 116, 122, 127, 131, 135, 139, 141, 143, 144, 144, 144, 143, 142, 139, 136, 132, 128, 122, 115, 109, 101, 95, 88, 81, 74, 66, 58, 51, 44, 36, 30, 24, 18, 14, 10, 6, 3, 1, 0, 0, 0, 1, 3, 6, 10, 14, 18, 23, 29, 35, 43, 49, 57, 65};
    private int[] pathY = new int[]{0, 0, 1, 3, 6, 10, 14, 19, 25, 30, 36, 43, 49, 56, 65, 72, 79, 88, 95, 101, 109, 115, 120, 126, 131, 135, 139, 141, 143, 144, 145, 145, 144, 142, 139, 135, 131, 126, 120, 115, 109, 102, 96, 88, 80, 73, 66, 58, 51, 43, 35, 29, 24, 19, 14, 10, 6, 4, 2, 1};
    /**
     * Sector value of each ring point. A dart landing in a single, double or treble band scores
     * this value times 1, 2 or 3, using the point the swing started from.
     */
    private int[] pathScores = new int[]{20, 20, 1, 1, 1, 18, 18, 18, 4, 4, 4, 13, 13, 13, 6, 6, 6, 10, 10, 10, 15, 15, 15, 2, 2, 2, 17, 17, 17, 3, 3, 3, 19, 19, 19, 7, 7, 7, 16, 16, 16, 8, 8, 8, 11, 11, 11, 14, 14, 14, 9, 9, 9, 12, 12, 12, 5, 5, 5, 20};
    /**
     * Screen anchor of each dart's score label: two rows of ten, at y 181 and y 207.
     */
    private int[] labelX = new int[]{12, 29, 46, 63, 79, 96, 113, 130, 147, 164, 12, 29, 46, 63, 79, 96, 113, 130, 147, 164};
    private int[] labelY = new int[]{181, 181, 181, 181, 181, 181, 181, 181, 181, 181, 207, 207, 207, 207, 207, 207, 207, 207, 207, 207};
    private String skillName;
    /**
     * These images are loaded once in the constructor and stay null if loading fails partway.
     */
    public static Image boardImage;
    public static Image spritesImage;
    public static Image helpImage;
    public static Image aboutImage;
    public static Image menuImage;
    /**
     * Persisted bests: bestSkill is 0..3 and names AVERAGE, GOOD, VERY GOOD or EXCELLENT in paint.
     */
    public static int bestSkill;
    public static int bestScore;
    public static int bestLevel;

    /**
     * Loads the five images, advancing the gauge by one after each. An IOException silently skips
     * the images not yet loaded. Then it reads the stored bests and shifts the board geometry into
     * screen coordinates. The shift is applied in place to instance arrays, so each canvas shifts
     * its own copies exactly once.
     */
    public DartsCanvas(Darts midlet, Gauge gauge) {
        this.midlet = midlet;
        try {
            boardImage = Image.createImage("/board.png");
            gauge.setValue(gauge.getValue() + 1);
            helpImage = Image.createImage("/help.png");
            gauge.setValue(gauge.getValue() + 1);
            aboutImage = Image.createImage("/about.png");
            gauge.setValue(gauge.getValue() + 1);
            menuImage = Image.createImage("/menu.png");
            gauge.setValue(gauge.getValue() + 1);
            spritesImage = Image.createImage("/chars.png");
            gauge.setValue(gauge.getValue() + 1);
        }
        catch (IOException e) {
        }
        this.levelScores[0] = 0;
        this.levelScores[1] = 0;
        this.levelScores[2] = 0;
        this.levelScores[3] = 0;
        this.level = 1;
        this.loadScores();
        this.soundEffects = true;
        this.soundtrack = false;
        // Layout and clipping use this fixed 176 x 220 size throughout.
        DartsCanvas.screenWidth = 176;
        DartsCanvas.screenHeight = 220;
        this.targetX+=offsetX;
        this.targetY+=offsetY;
        // pathY has the same 60 entries as pathX, so one loop shifts both. Example: pathY[0] goes
        // from 0 to 19.
        for(int i=0; i<pathX.length; i++){
            this.pathX[i]+=offsetX;
            this.pathY[i]+=offsetY;
        }
    }

    /**
     * Resets the per-level state and restarts the animation. A level above 3 wraps to 1. Level 1
     * also clears all earlier level totals, so a new game starts at 0. Levels 2 and 3 keep them,
     * which is why levelThresholds are cumulative.
     */
    public void startLevel(int level) {
        System.out.println("inside init()");
        this.levelStarted = false;
        this.level = level;
        if (this.level > 3) {
            this.level = 1;
        }
        if (this.level == 1) {
            this.levelScores[0] = 0;
            this.levelScores[1] = 0;
            this.levelScores[2] = 0;
            this.levelScores[3] = 0;
        }
        this.dartIndex = 0;
        // Clears only the current level's slot, so replaying a level does not add to a partial
        // score from an earlier attempt.
        this.levelScores[this.level] = 0;
        this.frameDelay = 10;
        this.throwing = false;
        this.failed = false;
        this.won = false;
        this.newBest = false;
        this.cursorX = this.pathX[0];
        this.cursorY = this.pathY[0];
        this.hitX = 0;
        this.hitY = 0;
        // Higher levels step further along the ring per advance (1, 2, 3 points) and swing in
        // fewer steps (36, 24, 16), so the cursor moves faster.
        switch (this.level) {
            case 1: {
                this.pathStep = 1;
                this.swingRange = 36;
                this.skillName = "AVERAGE";
                break;
            }
            case 2: {
                this.pathStep = 2;
                this.swingRange = 24;
                this.skillName = "GOOD";
                break;
            }
            case 3: {
                this.pathStep = 3;
                this.swingRange = 16;
                this.skillName = "VERY GOOD";
            }
        }
        for (int i = 0; i < 20; ++i) {
            this.dartScores[i] = 0;
        }
        this.startAnimation();
    }

    /**
     * Chooses one screen per frame from the state flags, in priority order: menu, high scores,
     * help, about, end of level, and otherwise the board.
     */
    public void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (DartsCanvas.onMenu || this.won || this.failed || this.helpShown || this.aboutShown || this.highScoresShown) {
            g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (DartsCanvas.onMenu) {
            g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            for (int i = 0; i < menuItems.length; ++i) {
                // The selected row uses font block 0 and every other row block 1.
                if (i == DartsCanvas.menuIndex) {
                    DartsCanvas.drawText(menuItems[i], DartsCanvas.screenWidth / 2, this.menuTop + this.menuSpacing * i, g, 0, Graphics.HCENTER);
                    continue;
                }
                DartsCanvas.drawText(menuItems[i], DartsCanvas.screenWidth / 2, this.menuTop + this.menuSpacing * i, g, 1, Graphics.HCENTER);
            }
        } else {
            if (this.highScoresShown) {
                DartsCanvas.drawText("BEST RESULT", DartsCanvas.screenWidth / 2, 1, g, 1, Graphics.HCENTER);
                DartsCanvas.drawText("BACK", DartsCanvas.screenWidth - 2, DartsCanvas.screenHeight - DartsCanvas.getLineHeight() - 1, g, 1, Graphics.RIGHT);
                // bestSkill values 0..3 map to the four skill names; anything else also shows
                // AVERAGE.
                String skill = DartsCanvas.bestSkill == 1 ? "GOOD" : (DartsCanvas.bestSkill == 2 ? "VERY GOOD" : (DartsCanvas.bestSkill == 3 ? "EXCELLENT" : "AVERAGE"));
                DartsCanvas.drawText("SCORE: " + bestScore, this.textLeft, this.textTop, g, 0, Graphics.LEFT);
                DartsCanvas.drawText("LEVEL: " + bestLevel, this.textLeft, this.textTop + DartsCanvas.getLineHeight() + 2, g, 0, Graphics.LEFT);
                DartsCanvas.drawText("SKILL: " + skill, this.textLeft, this.textTop + 2 * (DartsCanvas.getLineHeight() + 2), g, 0, Graphics.LEFT);
            } else if (this.helpShown) {
                g.drawImage(helpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else if (this.aboutShown) {
                g.drawImage(aboutImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else if (this.won || this.failed) {
                ++blinkCounter;
                if (blinkCounter > 9999) {
                    blinkCounter = 0;
                }
                if (this.won) {
                    if (this.level < 3) {
                        DartsCanvas.drawText("LEVEL COMPLETE!", DartsCanvas.screenWidth / 2, 1, g, 1, Graphics.HCENTER);
                    } else {
                        DartsCanvas.drawText("YOU WON!", DartsCanvas.screenWidth / 2, 1, g, 1, Graphics.HCENTER);
                    }
                    DartsCanvas.drawText("MENU", 2, DartsCanvas.screenHeight - DartsCanvas.getLineHeight() - 1, g, 1, Graphics.LEFT);
                    if (this.level < 3) {
                        DartsCanvas.drawText("NEXT", DartsCanvas.screenWidth - 2, DartsCanvas.screenHeight - DartsCanvas.getLineHeight() - 1, g, 1, Graphics.RIGHT);
                    } else {
                        DartsCanvas.drawText("PLAY AGAIN", DartsCanvas.screenWidth - 2, DartsCanvas.screenHeight - DartsCanvas.getLineHeight() - 1, g, 1, Graphics.RIGHT);
                        // Finishing level 3 upgrades the shown skill; this assignment runs on
                        // every paint of that screen.
                        this.skillName = "EXCELLENT";
                    }
                } else {
                    DartsCanvas.drawText("GAME OVER!", DartsCanvas.screenWidth / 2, 1, g, 1, Graphics.HCENTER);
                    DartsCanvas.drawText("MENU", 2, DartsCanvas.screenHeight - DartsCanvas.getLineHeight() - 1, g, 1, Graphics.LEFT);
                    DartsCanvas.drawText("PLAY AGAIN", DartsCanvas.screenWidth - 2, DartsCanvas.screenHeight - DartsCanvas.getLineHeight() - 1, g, 1, Graphics.RIGHT);
                }
                DartsCanvas.drawText("SKILL: " + this.skillName, this.textLeft, this.textTop, g, 0, Graphics.LEFT);
                DartsCanvas.drawText("SCORE: " + (this.levelScores[0] + this.levelScores[1] + this.levelScores[2] + this.levelScores[3]), this.textLeft, this.textTop + DartsCanvas.getLineHeight() + 2, g, 0, Graphics.LEFT);
                DartsCanvas.drawText("LEVEL: " + this.level, this.textLeft, this.textTop + (DartsCanvas.getLineHeight() + 2) * 2, g, 0, Graphics.LEFT);
                // Sums each level's integer average per dart and divides by the current level.
                // Example at level 2: 360/12 + 480/16 + 0 = 60, and 60 / 2 = 30.
                DartsCanvas.drawText("AVERAGE: " + ((this.levelScores[1] / this.dartsPerLevel[0] + this.levelScores[2] / this.dartsPerLevel[1] + this.levelScores[3] / this.dartsPerLevel[2]) / this.level), this.textLeft, this.textTop + (DartsCanvas.getLineHeight() + 2) * 3, g, 0, Graphics.LEFT);
                if (this.newBest) {
                    if (blinkCounter % 5 > 1) {
                        DartsCanvas.drawText("BEST RESULT!", DartsCanvas.screenWidth / 2, DartsCanvas.screenHeight / 2 - DartsCanvas.getLineHeight() / 2, g, 0, Graphics.HCENTER);
                    }
                }
                // Shows the strip of the sprite sheet from y 128 to 207 at the same screen
                // position, below the text.
                g.setClip(0, 128, DartsCanvas.screenWidth, 80);
                g.drawImage(spritesImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // The 8 x 8 cursor sprite sits at sheet (104, 120) and is drawn centred on the
                // cursor.
                g.setClip(this.cursorX - 4, this.cursorY - 4, 8, 8);
                g.drawImage(spritesImage, this.cursorX - 4 - 104, this.cursorY - 4 - 120, Graphics.TOP | Graphics.LEFT);
                // The dart sprite sits at sheet (90, 120); its clip ends at hitY, so the dart is
                // drawn just above the hit point.
                g.setClip(this.hitX - 4, this.hitY - 8, 8, 8);
                g.drawImage(spritesImage, this.hitX - 4 - 90, this.hitY - 8 - 120, Graphics.TOP | Graphics.LEFT);
                DartsCanvas.drawText("SCORE: " + (this.levelScores[0] + this.levelScores[1] + this.levelScores[2] + this.levelScores[3]), 5, 5, g, 1, Graphics.LEFT);
                DartsCanvas.drawText("LEVEL: " + this.level, DartsCanvas.screenWidth - 5, 5, g, 1, Graphics.RIGHT);
                // Thrown darts show their score. Untaken darts of this level show nothing. Slots
                // beyond the level's count get the 9 x 7 sprite from sheet (75, 120). Example:
                // level 1 has 12 darts, so slots 12 to 19 show the sprite.
                for (int i = 0; i < 20; ++i) {
                    if (i < this.dartIndex) {
                        DartsCanvas.drawText("" + this.dartScores[i], this.labelX[i], this.labelY[i], g, 0, Graphics.HCENTER);
                        continue;
                    }
                    if (i < this.dartsPerLevel[this.level - 1]) continue;
                    g.setClip(this.labelX[i] - 3, this.labelY[i], 9, 7);
                    g.drawImage(spritesImage, this.labelX[i] - 3 - 75, this.labelY[i] - 120, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Routes a key press by screen. Sub-pages only react to key code -7. The menu moves, selects
     * or exits. End screens take -6/-7. The board takes fire, key 9, key 7 and -6/-7.
     */
    public void keyPressed(int keyCode) {
        if (this.slowFlag) {
            this.slowFlag = false;
        }
        // A key press restarts the soundtrack if player 0 is not STARTED.
        if (this.soundtrack && this.sound.players[0].getState() != Player.STARTED) {
            this.startSoundtrack();
        }
        // On help, about and high scores, every key except -7 is ignored.
        if (this.helpShown || this.aboutShown || this.highScoresShown) {
            if (keyCode == -7) {
                this.highScoresShown = false;
                this.aboutShown = false;
                this.helpShown = false;
                DartsCanvas.onMenu = true;
            }
        } else {
            if (DartsCanvas.onMenu) {
                // On the menu, key codes -6 and -7 stop the animation and exit; every other key
                // navigates.
                if (keyCode != -6 && keyCode != -7) {
                    if ((this.getGameAction(keyCode) == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) && DartsCanvas.menuIndex < menuItems.length - 1) {
                        ++DartsCanvas.menuIndex;
                    }
                    if ((this.getGameAction(keyCode) == Canvas.UP || keyCode == Canvas.KEY_NUM2) && DartsCanvas.menuIndex > 0) {
                        --DartsCanvas.menuIndex;
                    }
                    if (this.getGameAction(keyCode) == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                        switch (DartsCanvas.menuIndex) {
                            // swingRange is still 0 only if no level has been started yet, so
                            // CONTINUE on a fresh launch starts level 1.
                            case 0: {
                                if (this.swingRange == 0) {
                                    this.startLevel(1);
                                }
                                DartsCanvas.onMenu = false;
                                this.startAnimation();
                                break;
                            }
                            case 1: {
                                this.startLevel(1);
                                DartsCanvas.onMenu = false;
                                this.startAnimation();
                                break;
                            }
                            case 2: {
                                this.playFanfare();
                                this.highScoresShown = true;
                                DartsCanvas.onMenu = false;
                                this.repaint();
                                this.serviceRepaints();
                                break;
                            }
                            // Sound effects and soundtrack are never both on. Turning effects on
                            // switches the soundtrack off and stops playback; turning effects off
                            // leaves the soundtrack off.
                            case 3: {
                                this.soundEffects = !this.soundEffects;
                                if (this.soundEffects) {
                                    this.soundtrack = false;
                                    DartsCanvas.menuItems[3] = "SOUND EFFECTS: ON";
                                    DartsCanvas.menuItems[4] = "SOUNDTRACK: OFF";
                                    this.sound.stopAll();
                                    break;
                                }
                                DartsCanvas.menuItems[3] = "SOUND EFFECTS: OFF";
                                break;
                            }
                            // Turning the soundtrack on switches effects off and starts slot 0;
                            // turning it off stops all playback.
                            case 4: {
                                this.soundtrack = !this.soundtrack;
                                if (this.soundtrack) {
                                    this.soundEffects = false;
                                    DartsCanvas.menuItems[4] = "SOUNDTRACK: ON";
                                    DartsCanvas.menuItems[3] = "SOUND EFFECTS: OFF";
                                    this.startSoundtrack();
                                    break;
                                }
                                DartsCanvas.menuItems[4] = "SOUNDTRACK: OFF";
                                this.sound.stopAll();
                                break;
                            }
                            case 5: {
                                this.playFanfare();
                                this.helpShown = true;
                                DartsCanvas.onMenu = false;
                                this.repaint();
                                this.serviceRepaints();
                                break;
                            }
                            case 6: {
                                this.playFanfare();
                                DartsCanvas.onMenu = false;
                                this.aboutShown = true;
                                this.repaint();
                                this.serviceRepaints();
                                break;
                            }
                            case 7: {
                                this.stopAnimation();
                                this.midlet.exitApp();
                            }
                        }
                    }
                    // Every menu key, even one that changes nothing, forces a redraw so the
                    // highlight and labels stay current.
                    this.repaint();
                    this.serviceRepaints();
                    return;
                }
                this.stopAnimation();
                this.midlet.exitApp();
                return;
            }
            // From here the canvas is on the board or an end screen.
            try {
                if (keyCode == -6 || keyCode == -7) {
                    if (this.won && keyCode == -7) {
                        // After the final level, ++level gives 4, which startLevel wraps to 1; the
                        // "PLAY AGAIN" shown on that screen leads here.
                        this.startLevel(++this.level);
                        this.won = false;
                        this.repaint();
                        this.serviceRepaints();
                        return;
                    }
                    if (keyCode == -7 && this.failed) {
                        this.startLevel(1);
                        this.failed = false;
                        this.won = false;
                        this.repaint();
                        this.serviceRepaints();
                        return;
                    }
                    // Any other soft-key press returns to the menu. After a failed game it first
                    // starts a fresh level 1, so CONTINUE does not reopen the finished game. A new
                    // best total is saved on the way out.
                    if (this.failed) {
                        this.startLevel(1);
                    }
                    this.failed = false;
                    this.pauseAnimation();
                    DartsCanvas.onMenu = true;
                    this.saveIfBest();
                    return;
                }
                if (this.failed || this.won) {
                    return;
                }
                // Restarts the thread if stopAnimation had cleared it.
                if (animThread == null) {
                    startAnimation();
                }
                if (this.getGameAction(keyCode) == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                    this.throwDart();
                }
                if (keyCode == Canvas.KEY_NUM9) {
                    // Example: the fifth press of 9 resets keyCount and starts level + 1, with
                    // level 4 wrapping to 1.
                    ++this.keyCount;
                    if (this.keyCount > 4) {
                        this.keyCount = 0;
                        this.startLevel(++this.level);
                        this.repaint();
                        this.serviceRepaints();
                    }
                }
                if (keyCode == Canvas.KEY_NUM7) {
                    // The added delay stays in force until the next startLevel; slowFlag is
                    // cleared by the next key of any kind.
                    this.frameDelay += 10;
                    this.slowFlag = true;
                }
                return;
            }
            catch (IllegalArgumentException e) {
                return;
            }
        }
    }

    /**
     * Each fire press toggles the throw. The first press starts the swing from the current ring
     * point. The second lands the dart at the cursor and scores it from d², the squared distance
     * to the target. The bands are tested in order: under 16 gives 50, up to 64 gives 25,
     * 900..1296 gives treble, 2601..3136 gives double, anything else under 2601 gives single, and
     * the rest scores 0. Example: 10 right and 31 down gives 100 + 961 = 1061, a treble, which is
     * 60 on a 20 ring point.
     */
    private void throwDart() {
        if (this.throwing) {
            this.hitX = this.cursorX;
            this.hitY = this.cursorY;
            System.out.println("x=" + this.hitX + ",  y=" + this.hitY);
            if ((this.hitX - this.targetX) * (this.hitX - this.targetX) + (this.hitY - this.targetY) * (this.hitY - this.targetY) < 16) {
                this.dartScores[this.dartIndex] = 50;
            } else if ((this.hitX - this.targetX) * (this.hitX - this.targetX) + (this.hitY - this.targetY) * (this.hitY - this.targetY) <= 64) {
                this.dartScores[this.dartIndex] = 25;
            } else if ((this.hitX - this.targetX) * (this.hitX - this.targetX) + (this.hitY - this.targetY) * (this.hitY - this.targetY) >= 900 && (this.hitX - this.targetX) * (this.hitX - this.targetX) + (this.hitY - this.targetY) * (this.hitY - this.targetY) <= 1296) {
                this.dartScores[this.dartIndex] = this.pathScores[this.pathIndex] * 3;
            } else if ((this.hitX - this.targetX) * (this.hitX - this.targetX) + (this.hitY - this.targetY) * (this.hitY - this.targetY) >= 2601 && (this.hitX - this.targetX) * (this.hitX - this.targetX) + (this.hitY - this.targetY) * (this.hitY - this.targetY) <= 3136) {
                this.dartScores[this.dartIndex] = this.pathScores[this.pathIndex] * 2;
            } else if ((this.hitX - this.targetX) * (this.hitX - this.targetX) + (this.hitY - this.targetY) * (this.hitY - this.targetY) < 2601) {
                this.dartScores[this.dartIndex] = this.pathScores[this.pathIndex];
            } else {
                this.dartScores[this.dartIndex] = 0;
            }
            // The guard keeps a dart past the level's count from playing a sound, and the check
            // below sets levelDone once the last dart is in.
            if (this.dartIndex < this.dartsPerLevel[this.level - 1]) {
                if (this.dartScores[this.dartIndex] == 0) {
                    this.playMissSound();
                } else if (this.dartScores[this.dartIndex] > 40) {
                    this.playGoodSound();
                } else {
                    this.playOkSound();
                }
            }
            // Adds the dart to the current level's slot only; the displayed totals sum every slot.
            this.levelScores[this.level] = this.levelScores[this.level] + this.dartScores[this.dartIndex];
            ++this.dartIndex;
            if (this.dartIndex >= this.dartsPerLevel[this.level - 1]) {
                this.levelDone = true;
            } else if (this.dartScores[this.dartIndex - 1] == 0) {
                this.playMissSound();
            } else if (this.dartScores[this.dartIndex - 1] > 40) {
                this.playGoodSound();
            } else {
                this.playOkSound();
            }
        }
        // Runs on every fire press but acts only once dartIndex has reached the level's dart
        // count.
        this.finishLevel();
        blinkCounter = 0;
        this.throwing = !this.throwing;
        // 10 is above 3, so the next run pass wraps animTick to 0 and redraws immediately.
        animTick = 10;
        // The next swing starts back on the ring point.
        this.swing = 0;
    }

    /**
     * isNewHighScore also raises bestScore, so this only needs to set the level and skill before
     * saving. Skill is level - 1 because the level was not completed.
     */
    private void saveIfBest() {
        if (this.isNewHighScore()) {
            bestLevel = this.level;
            bestSkill = this.level - 1;
            this.saveScores();
        }
    }

    /**
     * A level passes only when the running total of all levels is above that level's threshold; an
     * equal total fails. Example at level 1: 300 fails and 301 passes. The won and failed checks
     * make each sound play once per result. A new best records skill level on a pass and level - 1
     * on a failure.
     */
    private void finishLevel() {
        if (this.dartIndex >= this.dartsPerLevel[this.level - 1]) {
            this.throwing = false;
            if (this.levelScores[0] + this.levelScores[1] + this.levelScores[2] + this.levelScores[3] <= this.levelThresholds[this.level - 1]) {
                if (!this.failed) {
                    this.playFailSound();
                }
                this.failed = true;
                if (this.isNewHighScore()) {
                    this.newBest = true;
                    bestLevel = this.level;
                    bestSkill = this.level - 1;
                    this.saveScores();
                }
                this.levelDone = false;
            } else {
                if (!this.won) {
                    this.playFanfare();
                }
                this.won = true;
                if (this.isNewHighScore()) {
                    this.newBest = true;
                    bestLevel = this.level;
                    bestSkill = this.level;
                    this.saveScores();
                }
                this.levelDone = false;
            }
        }
    }

    /**
     * Each pass advances animTick, may request a collection, moves the cursor (swing every pass,
     * ring step only on tick 0), repaints on tick 0 and then sleeps frameDelay. The loop exits
     * once running is cleared.
     */
    public void run() {
        while (this.running) {
            ++animTick;
            if (animTick > 3) {
                animTick = 0;
            }
            if (Runtime.getRuntime().freeMemory() < this.lowMemoryThreshold) {
                System.gc();
            }
            if (this.skipFrame) {
                this.skipFrame = false;
            } else if (this.running) {
                if (this.throwing) {
                    // The swing bounces: at swingRange it turns back, and below 1 it turns forward
                    // again.
                    if (this.swing >= this.swingRange) {
                        this.swingUp = false;
                    } else if (this.swing < 1) {
                        this.swingUp = true;
                    }
                    if (this.swingUp) {
                        ++this.swing;
                    } else {
                        --this.swing;
                    }
                    // Moves the cursor swing/swingRange of the way from the ring point toward the
                    // target using integer division. Example (level 1, ring point (88, 19), target
                    // (88, 92), swing 18): y = 19 + 18*73/36 = 19 + 36 = 55.
                    this.cursorX = this.pathX[this.pathIndex] - this.swing * (this.pathX[this.pathIndex] - this.targetX) / this.swingRange;
                    this.cursorY = this.pathY[this.pathIndex] + this.swing * (this.targetY - this.pathY[this.pathIndex]) / this.swingRange;
                } else if (animTick == 0) {
                    // Each pathStep (1, 2 or 3) divides 60, so the index lands exactly on 60 and
                    // wraps back to point 0.
                    this.pathIndex += this.pathStep;
                    if (this.pathIndex >= this.pathX.length) {
                        this.pathIndex = 0;
                    }
                    this.cursorX = this.pathX[this.pathIndex];
                    this.cursorY = this.pathY[this.pathIndex];
                }
                if (this.running && animTick == 0) {
                    this.repaint();
                    this.serviceRepaints();
                }
            }
            try {
                if (this.running) {
                    Thread.sleep(this.frameDelay);
                }
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A thread is created only when animThread is null; stopAnimation clears it, so the next start
     * creates a new thread while the old one leaves its loop.
     */
    public void startAnimation() {
        System.out.println("in startAnimation");
        if (Runtime.getRuntime().freeMemory() < this.lowMemoryThreshold) {
            System.gc();
        }
        this.running = true;
        this.paused = false;
        this.skipFrame = false;
        if (this.animThread == null) {
            this.animThread = new Thread(this);
            this.animThread.start();
        }
        this.resumeAnimation();
    }

    /**
     * Skips one board update in run; the thread itself keeps running.
     */
    public void pauseAnimation() {
        System.out.println("in pauseAnimation()");
        this.paused = true;
        this.skipFrame = true;
    }

    /**
     * Clears skipFrame so run moves the cursor on its next pass.
     */
    public void resumeAnimation() {
        System.out.println("in resumeAnimation()");
        if (Runtime.getRuntime().freeMemory() < this.lowMemoryThreshold) {
            System.gc();
        }
        this.paused = false;
        this.skipFrame = false;
        synchronized (this) {
            this.notifyAll();
        }
        if (this.restartPending) {
            this.restartPending = false;
            this.level = 1;
            this.startLevel(this.level);
        } else if (this.resumePending) {
            this.resumePending = false;
        }
    }

    /**
     * Clearing running ends the loop after its current pass. Nulling the field lets startAnimation
     * create a fresh thread later.
     */
    public void stopAnimation() {
        System.out.println("in stopAnimation()");
        this.running = false;
        this.skipFrame = true;
        this.animThread = null;
        if (Runtime.getRuntime().freeMemory() < this.lowMemoryThreshold) {
            System.gc();
        }
    }

    /**
     * Updates bestScore as a side effect, so a second call with the same total returns false.
     */
    private boolean isNewHighScore() {
        if (this.levelScores[0] + this.levelScores[1] + this.levelScores[2] + this.levelScores[3] > bestScore) {
            bestScore = this.levelScores[0] + this.levelScores[1] + this.levelScores[2] + this.levelScores[3];
            return true;
        }
        return false;
    }

    /**
     * Writes each value as three base-100 digits: value / 10000, (value % 10000) / 100 and value %
     * 100, one byte each. Example: bestScore 1345 becomes 0, 13, 45; loadScores rebuilds it as
     * 0*10000 + 13*100 + 45.
     */
    public static byte[] encodeScores() {
        byte[] b = new byte[9];
        b[0] = (byte)(bestScore / 10000);
        b[1] = (byte)(bestScore % 10000 / 100);
        b[2] = (byte)(bestScore % 100);
        b[3] = (byte)(bestLevel / 10000);
        b[4] = (byte)(bestLevel % 10000 / 100);
        b[5] = (byte)(bestLevel % 100);
        b[6] = (byte)(bestSkill / 10000);
        b[7] = (byte)(bestSkill % 10000 / 100);
        b[8] = (byte)(bestSkill % 100);
        return b;
    }

    /**
     * Opens the store, creating it if needed, and decodes record 1. On a new, empty store
     * getRecord throws, so the catch deletes the store and writes the current bests (zero at
     * start-up), which creates record 1 for the next launch.
     */
    private void loadScores() {
        System.out.println("loading...");
        recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("EDHScores", true);
            byte[] metaBytes = recordStore.getRecord(1);
            bestScore = metaBytes[0] * 10000 + metaBytes[1] * 100 + metaBytes[2];
            bestLevel = metaBytes[3] * 10000 + metaBytes[4] * 100 + metaBytes[5];
            bestSkill = metaBytes[6] * 10000 + metaBytes[7] * 100 + metaBytes[8];
        }
        catch (RecordStoreException rsExc) {
            this.deleteScores();
            rsExc.printStackTrace();
            this.saveScores();
        }
        finally {
            try {
                // After the catch path, saveScores has already closed the store and set the field
                // to null; the NullPointerException catch covers that and a failed open.
                recordStore.closeRecordStore();
            }
            catch (RecordStoreException rsExc) {
            }
            catch (NullPointerException nExc) {
            }
        }
    }

    /**
     * The store is closed first because deleteRecordStore fails on a store that is still open.
     */
    private void deleteScores() {
        System.out.println("deleting DB....");
        try {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception e) {
            }
            RecordStore.deleteRecordStore("EDHScores");
        }
        catch (RecordStoreException rsExc) {
            rsExc.printStackTrace();
        }
    }

    /**
     * Encodes the static bests and overwrites record 1 if the store holds any record; otherwise it
     * adds the first record, which becomes record 1. Any exception abandons the save without a
     * message.
     */
    public void saveScores() {
        System.out.println("saving...");
        recordStore = null;
        System.out.println("1");
        byte[] b = DartsCanvas.encodeScores();
        System.out.println("2");
        try {
            recordStore = RecordStore.openRecordStore("EDHScores", true);
            if (recordStore.getNumRecords() > 0) {
                System.out.println("3");
                recordStore.setRecord(1, b, 0, b.length);
                System.out.println("4");
            } else {
                recordStore.addRecord(b, 0, b.length);
            }
        }
        catch (Exception e) {
            return;
        }
        finally {
            try {
                recordStore.closeRecordStore();
            }
            catch (Exception e) {
            }
            recordStore = null;
        }
    }

    /**
     * Each effect plays only with effects on and the soundtrack off; this one uses slot 4 for
     * darts over 40.
     */
    public void playGoodSound() {
        if (this.soundEffects && !this.soundtrack) {
            this.sound.playOnce(4);
        }
    }

    /**
     * Slot 5, for darts that score 0.
     */
    public void playMissSound() {
        if (this.soundEffects && !this.soundtrack) {
            this.sound.playOnce(5);
        }
    }

    /**
     * Slot 3, for darts scoring 1 to 40.
     */
    public void playOkSound() {
        if (this.soundEffects && !this.soundtrack) {
            this.sound.playOnce(3);
        }
    }

    /**
     * Slot 2, for a level win and for opening the sub-pages.
     */
    public void playFanfare() {
        if (this.soundEffects && !this.soundtrack) {
            this.sound.playOnce(2);
        }
    }

    /**
     * Slot 1, for a failed level.
     */
    private void playFailSound() {
        if (this.soundEffects && !this.soundtrack) {
            this.sound.playOnce(1);
        }
    }

    /**
     * Plays slot 0 only while the soundtrack option is on; the key handler calls this again when
     * the player is no longer started.
     */
    public void startSoundtrack() {
        if (this.soundtrack) {
            this.sound.play(0, 50);
        }
    }

    /**
     * Redraws as soon as the canvas becomes visible, so the current screen is shown before the
     * thread's next repaint.
     */
    public void showNotify() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Every row of text is 8 pixels high; callers stack rows at this height plus 2.
     */
    public static int getLineHeight() {
        return 8;
    }

    /**
     * Sums per-character advance widths, using the same rules drawText steps by. Codes below '!'
     * take 2. Digits and letters other than M, T, V, W, m, v, w, x take 5, except r (4), 1 and j
     * (3), and I, i and l (2). Everything else, including the punctuation between '!' and '@' and
     * those wider letters, takes 6.
     */
    public static int measureText(char[] characters) {
        int length = 0;
        for (int i = 0; i < characters.length; ++i) {
            if (characters[i] < '!') {
                length += 2;
                continue;
            }
            if (characters[i] >= '0' && (characters[i] <= '9' || characters[i] >= 'A') && characters[i] != 'M' && characters[i] != 'T' && characters[i] != 'V' && characters[i] != 'W' && characters[i] != 'm' && characters[i] != 'v' && characters[i] != 'w' && characters[i] != 'x') {
                if (characters[i] == 'r') {
                    length += 4;
                    continue;
                }
                if (characters[i] == '1' || characters[i] == 'j') {
                    length += 3;
                    continue;
                }
                if (characters[i] == 'I' || characters[i] == 'i' || characters[i] == 'l') {
                    length += 2;
                    continue;
                }
                length += 5;
                continue;
            }
            length += 6;
        }
        return length;
    }

    /**
     * Draws each glyph and then steps x by its width. The clip is reset to the full screen at the
     * end because drawChar leaves it narrowed to the last glyph.
     */
    public static void drawText(String text, int x, int y, Graphics g, int textColor, int alignment) {
        char[] characters = text.toCharArray();
        // Graphics.LEFT draws from x as given, RIGHT ends the text at x, and HCENTER centers it on
        // x. Example: "MENU" measures 6+5+5+5 = 21, so center at 88 starts at 78.
        if (alignment != Graphics.LEFT) {
            int length = DartsCanvas.measureText(characters);
            if (alignment == Graphics.RIGHT) {
                x -= length;
            } else if (alignment == Graphics.HCENTER) {
                x -= length / 2;
            }
        }
        for (int i = 0; i < characters.length; ++i) {
            DartsCanvas.drawChar(characters[i], x, y, g, textColor);
            if (characters[i] < '!') {
                x += 2;
                continue;
            }
            if (characters[i] >= '0' && (characters[i] <= '9' || characters[i] >= 'A') && characters[i] != 'M' && characters[i] != 'T' && characters[i] != 'V' && characters[i] != 'W' && characters[i] != 'm' && characters[i] != 'v' && characters[i] != 'w' && characters[i] != 'x') {
                if (characters[i] == 'r') {
                    x += 4;
                    continue;
                }
                if (characters[i] == '1' || characters[i] == 'j' || characters[i] == ' ') {
                    x += 3;
                    continue;
                }
                if (characters[i] == 'I' || characters[i] == 'i' || characters[i] == 'l') {
                    x += 2;
                    continue;
                }
                x += 5;
                continue;
            }
            x += 6;
        }
        g.setClip(0, 0, DartsCanvas.screenWidth, DartsCanvas.screenHeight);
    }

    /**
     * Glyphs sit in a sheet grid 17 wide with 7 x 10 cells, starting at character code 31.
     * textColor 0 uses the block at the sheet top, 1 the block 60 pixels lower and any other value
     * 110 lower. Example: 'A' is 65 - 31 = 34, which is column 0, row 2, so the cell at (0, 20)
     * for textColor 0.
     */
    private static void drawChar(char character, int x, int y, Graphics g, int textColor) {
        g.setClip(x, y, 7, 10);
        if (textColor == 0) {
            g.drawImage(spritesImage, x - (character - 31) % 17 * 7, y - (character - 31) / 17 * 10, Graphics.TOP | Graphics.LEFT);
        } else if (textColor == 1) {
            g.drawImage(spritesImage, x - (character - 31) % 17 * 7, y - (character - 31) / 17 * 10 - 60, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(spritesImage, x - (character - 31) % 17 * 7, y - (character - 31) / 17 * 10 - 110, Graphics.TOP | Graphics.LEFT);
        }
    }
}
