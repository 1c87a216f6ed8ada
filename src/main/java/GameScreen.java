/*
 * Runs a single-canvas phone game laid out for a 176x220 display. A Timer task fires every 83 ms:
 * it advances the shared counters, runs the play simulation while screenId is 90, and then
 * repaints. paint composes the current screen in a static off-screen image and copies it out, with
 * a curtain overlay while transitionPhase is below 36. switchScreen changes screens by closing the
 * curtains, and once they meet, the timer starts an AssetLoader for the pending screen; setScreen
 * prepares each screen, using loadLevel for a run. Key events go to menu, page, scroll or play
 * handlers chosen by screenId, and these mostly set the static fields that the timer and paint
 * read.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screens by id: 90 is play, 11 shows the splash and title, 12 the menu carousel, 72 the mission
 * list, 60 the story pages, 41 help, 42 a scrolling text, 50 scores, 20 the exit screen, 70 the
 * invite text and 32 the loading dots. Most state is static and shared by the timer thread, which
 * runs the simulation, and the event thread, which delivers keys and paint calls. No method here
 * is synchronized, so a change to one field's meaning must be followed through the timer task, the
 * key handlers and the draw methods together.
 */
public final class GameScreen extends Canvas {
    /**
     * Owner that supplies the Display for vibrate and setCurrent, the splash progress bar, the
     * application properties, and the destroy calls used when screen 20 times out.
     */
    public MainMidlet midlet;
    /**
     * Saved records. It is created in setScreen(11) and read for scores, the score table and
     * unlockedLevels. It is written back through save when a score run is lost or a mission
     * unlocks.
     */
    public Progress progress;
    /**
     * Holds the repeating task scheduled in the constructor. Its run method is the only place that
     * counts tick and animTick upward and steps the game state.
     */
    public Timer timer;
    /**
     * Created by createSound when screen 11 is prepared. Every call on it sits inside a try/catch,
     * so if creation fails, each sound call ends in a caught exception instead of stopping the
     * game.
     */
    public static SoundPlayer sound;
    /**
     * Loaded once when the class initialises, with one entry per line of the resource. Entries 0
     * and 1 are the two sound labels swapped by toggleSound, and entries 2 and 3 are the two
     * vibrate labels swapped in the pause menu.
     */
    public static String[] texts = readLines("/allText.txt");
    /**
     * Highlighted pause-menu row. Up and down wrap it within pauseMenu, and it is drawn in the
     * medium font between two swinging arrows.
     */
    public byte pauseSel;
    /**
     * 0 while playing and 1 while the pause popup or briefing is fully open. It also picks the
     * left icon row (menuActive * 2) in drawPowerMeter and routes keys to menu handling in
     * handleGameKey.
     */
    public byte menuActive;
    /**
     * Current main-menu entry, from 0 to mainMenu.length - 1. drawMenuCarousel changes it in the
     * middle of a slide and wraps it at both ends.
     */
    public byte menuIndex;
    /**
     * Selected mission, 0 to 8, on screen 72. loadLevel derives speed, clock and targets from it,
     * and level 0 is the scripted tutorial run.
     */
    public byte level;

    //===================================================================================

    public static int tick;
    /**
     * Frame counter that keeps running while paused and on every screen, wrapping to 0 at 9999.
     * Only visual effects (oscillate, blinking, bobbing) read it, so pausing freezes play but not
     * these effects.
     */
    public static int animTick;
    /**
     * Tick at which a run starts. The four-step countdown fills the 24 ticks before it, and
     * regular obstacles spawn only after it. loadLevel sets 50, or 1000 for level 0, so the
     * tutorial script owns that run.
     */
    public static int stageTime;
    /**
     * 0 for mission play, 1 for the score run chosen from main-menu item 1. Mode 1 saves the score
     * when the run is lost and ends on screen 50.
     */
    public static int gameMode;
    /**
     * Loading progress shown on the closed curtains. switchScreen sets 0 for screens 90 and 12,
     * and the timer keeps those curtains shut until it reads 6, which loadLevel and setScreen(12)
     * set.
     */
    public static int loadStep;
    /**
     * Left edge of the visible window into the 312-pixel-wide scenery strip. It steps by 1 per
     * tick from 0 to 312 and then back to 0.
     */
    public static int bgScroll;
    /**
     * Peak of the current hop above the ground line at y 182, set to 39, 65 or 91 by jump timing;
     * bottle hops always rise 65 regardless. It decides which items count as eaten and which
     * indicator addScore shows. A value of 91 left from the previous jump is what lets the combo
     * grow.
     */
    public static int jumpHeight;
    /**
     * 0 when no rolling-pin strike is running. Once set to 1, it counts up every tick, and its
     * value picks the pin frame, the hit moment (3 during play, 8 after a loss) and the end of the
     * strike (past 16).
     */
    public static int pinTimer;
    /**
     * Wind-up progress for obstacle kind 1. It counts up each tick until it passes windupMax, and
     * the jump key is judged by how close it is to windupMax.
     */
    public static int windupStep;
    /**
     * Counts ticks while the meter frame flashes. After 19 ticks the flash is re-checked and the
     * count restarts.
     */
    public static int bounceTimer;
    /**
     * Length of a wind-up in ticks. It is 20 at the start of a run and drops by one per speed-up,
     * down to 6.
     */
    public static int windupMax;
    /**
     * Index into ratFrames. Frames 0-3 are the walk, 4 rising, 5 falling, 6-8 the run-off, and 9
     * the return.
     */
    public static int spriteFrame;
    /**
     * Horizontal centre of the player sprite, drawn with HCENTER|BOTTOM. 88 is the resting column
     * that the idle branch steers back to.
     */
    public static int playerX;
    /**
     * Bottom of the player sprite. 182 is ground level, and smaller values are higher on screen.
     */
    public static int playerY;
    /**
     * Idle ticks required before the next spawn. It starts at 3 and loses one per speed-up, down
     * to 0.
     */
    public static int spawnDelay;
    /**
     * Idle ticks counted since the player last became free. It resets on landing, after a run-off
     * and at each spawn.
     */
    public static int spawnTimer;
    /**
     * Distance the jelly has travelled in from the right edge. The jelly is drawn with its right
     * side at 176 - jellyX, starts at -jellyWidth and grows by scrollSpeed each tick.
     */
    public static int jellyX;
    /**
     * Same scheme for the bottle row: bottle i is drawn at x 176 - bottleX + i * bottleSpacing, so
     * bottleX measures how far the row has entered.
     */
    public static int bottleX;
    /**
     * Position of the highest of the three items riding with the jelly. Like the other two, it is
     * placed behind jellyX by an amount that grows with scrollSpeed.
     */
    public static int itemX1;
    public static int itemX2;
    public static int itemX3;
    /**
     * 0 when no floating indicator shows. Setting it to 2 starts one; it then rises by 2 per tick
     * and resets at 44, and the word is lifted by that many pixels.
     */
    public static int popupTimer;
    /**
     * Pixels per tick that obstacles move. loadLevel sets 4 + level / 2 for missions 2 to 8 and 5
     * otherwise, and each speed-up adds one while it is at most 22.
     */
    public static int scrollSpeed;
    /**
     * Ticks counted after levelEnded is set. At 36 the game leaves for the next screen.
     */
    public static int fadeCounter;
    /**
     * Danger level. Jelly and wind-up mistakes add 10 to 20, while bottle landings and top lanes 3
     * and 4 take some away. At 80 or more the border flashes, and at 100 the run ends.
     */
    public static int meter;
    /**
     * Chef sprite x. It walks to 80 during the countdown, then tracks 40 + meter / 14 * 5, so a
     * higher meter brings the chef closer to the player at 88.
     */
    public static int chefX;
    /**
     * Running score. addScore caps only the displayed digits at 99999; this field itself keeps
     * counting.
     */
    public static int score;
    /**
     * Number of open rows on the mission list: row i can be started when i < unlockedLevels.
     */
    public static int unlockedLevels;
    /**
     * Alternates between 3 and 0 during a strike, jolting the floor lines and shadow by 3 pixels.
     */
    public static int shakeOffset;
    /**
     * Size step of the pause and briefing popups. The opening animation raises it one per frame to
     * 7, and the closing animation lowers it to 1; hideNotify sets it to 8.
     */
    public static int fadeStep = 0;
    /**
     * First text line shown on screen 42, kept between 0 and pageText.length - 11.
     */
    public static int pageScroll;
    /**
     * Row of the jelly sprite sheet, 21 pixels per row. Row 0 is idle, rows 1-3 cycle during a
     * run-off, and rows 2 and 4 alternate while the player is airborne.
     */
    public static int jellyFrame;
    /**
     * Current obstacle: -1 none, 0 a jelly carrying three items, 1 a wind-up that ends in a
     * strike, 2 a row of five bottles.
     */
    public static int attackKind = -1;
    /**
     * Consecutive top-height (91) hops, capped at 100. It feeds the bonus combo * (2 + combo / 5)
     * and is shown under indicator 0. It returns to 0 on any lower hop and after a run-off.
     */
    public static int combo = 0;
    /**
     * Carousel slide state: 0 at rest. A key starts it at +22 or -22, and each frame moves it 58
     * further until its size passes 374.
     */
    public static int slideOffset;
    /**
     * Obstacle widths taken from the sprite images. The help-screen setup in setScreen is the only
     * place in this class that assigns them.
     */
    public static int jellyWidth;
    public static int bottleWidth;
    /**
     * Vertical pixels per tick for rising and falling. loadLevel sets scrollSpeed + 8 (13 at speed
     * 5), and each speed-up adds one while it is at most 39.
     */
    public static int gravity = 13;
    /**
     * Bottles cleared in the current row. Each landing while it is at most 5 scores twice the new
     * count, and a hit resets it.
     */
    public static int bottleChain;
    /**
     * Gap between the five bottles: 80 + (scrollSpeed - 5) * 13 at the start (93 at speed 6), plus
     * 13 more per speed-up, so the gap widens along with the scroll speed.
     */
    public static int bottleSpacing;
    /**
     * Completed hops and run-offs. jumpCount % 11 picks the next obstacle: 10 gives bottles, 4 a
     * wind-up, 7 a jelly with a random top lane, and anything else a plain jelly. It wraps at
     * 9999.
     */
    public static int jumpCount;
    /**
     * Help page from 0 to 7, shown on screen as "n/8".
     */
    public static int helpPage = 0;
    /**
     * Tutorial tip number, raised at fixed ticks. Tutorial spawns use tutorialStep % 3 as the
     * obstacle kind, and a value of 4 or more stops them.
     */
    public static int tutorialStep;
    /**
     * Seconds on the mission clock. The timer lowers it every 12 ticks, which is about one second
     * at 83 ms per tick (12 x 83 = 996 ms).
     */
    public static int timeLeft;
    /**
     * Highest combo reached on jelly jumps (raised only when combo passes it), plus one for every
     * top-height wind-up jump. Missions compare it with eatTarget.
     */
    public static int eatCount;
    /**
     * Row of largeWordImg to float beside the player: 0, 1 or 3 for hop heights 91, 65 or 39, 2
     * for a miss or hit, and -1 for none.
     */
    public static int indicatorIcon;
    /**
     * Combo goal for odd missions from 3 upward: level / 2 * 5, so 5, 10 and 15 for levels 3, 5
     * and 7. It is 0 for even missions.
     */
    public static int eatTarget;
    /**
     * Score goal for missions 2 to 8: 200 + (level - 1) * 100, for example 600 for level 5.
     */
    public static int scoreTarget;
    /**
     * Image sizes cached after loading, used by drawRegion calls that mirror or rotate whole
     * images.
     */
    public static int transitionW;
    public static int transitionH;
    public static int arrowW;
    public static int arrowH;
    public static int tableW;
    public static int tableH;
    public static int bannerW;
    public static int bannerH;
    public static int topPanelW;
    public static int topPanelH;
    public static int floorH;
    /**
     * Pages left in the current text. It starts at pageText.length, and splitPageLines shows page
     * length - pageCount, so counting down walks forward through the pages.
     */
    public static int pageCount;
    public static int avatarW;
    public static int avatarH;

    //===================================================================================

    public static Graphics bufferGraphics;
    /**
     * Drawing target for the 312x128 scenery strip, which drawBackground paints at the start of
     * each run and drawGameWorld scrolls.
     */
    public static Graphics bgGraphics;
    /**
     * Bitmap fonts laid out ten glyphs per row, with 8x11 cells for the small font and 12x10 cells
     * for the medium one.
     */
    public static Image smallFontImg;
    public static Image mediumFontImg;
    /**
     * Scenery strip, drawn twice when needed so the scroll wraps without a gap.
     */
    public static Image bgImg;
    /**
     * Back buffer sized to the 176x220 layout. All drawing goes here, and paint copies it to the
     * screen once per frame.
     */
    public static Image bufferImg;
    public static Image bannerImg;
    public static Image splashImg;
    public static Image titleImg;
    public static Image chefImg;
    public static Image chefAttackImg;
    public static Image pinImg;
    public static Image jellyImg;
    public static Image bottleImg;
    /**
     * Backing slot drawn behind each score digit in the HUD.
     */
    public static Image digitSlotImg;
    /**
     * Vertical strip of digit glyphs 12 pixels apart. It is clipped to one cell to show a digit
     * and slid within the clip to animate a change.
     */
    public static Image digitsImg;
    /**
     * Rows of 29-pixel-high words, picked by drawLargeWord.
     */
    public static Image largeWordImg;
    public static Image diamondImg;
    public static Image loadingBarImg;
    /**
     * Rows of 18-pixel-high soft-key icons. The meter markers are also drawn from this sheet at
     * fixed offsets.
     */
    public static Image iconsImg;
    public static Image splatImg;
    public static Image bigSplatImg;
    public static Image topPanelImg;
    /**
     * One corner piece. drawRegion with mirror and rotate transforms turns it into all four
     * corners of frames, popups and curtains.
     */
    public static Image transitionImg;
    public static Image tableImg;
    public static Image bgLayer3Img;
    public static Image bgLayer1Img;
    public static Image bgLayer2Img;
    public static Image helpIconImg;
    public static Image helpAnimImg;
    public static Image scoresIconImg;
    public static Image scoresAnimImg;
    public static Image soundIconImg;
    public static Image noteImg;
    public static Image speakerImg;
    public static Image aboutIconImg;
    public static Image exitIconImg;
    public static Image exitAnimImg;
    public static Image inviteIconImg;
    public static Image inviteWordImg;
    public static Image shadowImg;
    public static Image floorImg;
    public static Image itemImg;
    public static Image helpImg;
    public static Image story1Img;
    public static Image story2Img;
    public static Image avatarImg;
    public static Image arrowImg;
    /**
     * Player animation frames indexed by spriteFrame. The menu carousel also uses frames 0 to 3.
     */
    public static Image[] ratFrames;

    //===================================================================================

    public static boolean levelEnded;
    /**
     * Set when a mission ends because its target was met or its clock ran out; missionWon tells
     * which. It stops the clock and the strike penalty, and it chooses the end track.
     */
    public static boolean stageCleared;
    /**
     * True from the jump key until the hop lands.
     */
    public static boolean airBorne;
    /**
     * True during the run-off: after a miss, hit or full meter, the player runs right to x 132,
     * then comes back to x 88.
     */
    public static boolean dashing;
    /**
     * Set when a run-off finishes. The bottle branch treats it as a request to clear the bottle
     * row on its next tick.
     */
    public static boolean resetFlag;
    /**
     * True while an obstacle is in play. The spawn logic runs only while this, airBorne, dashing
     * and attackSkipped are all false.
     */
    public static boolean attackActive;
    public static boolean returning;
    /**
     * Second half of a hop, set once playerY rises past the peak.
     */
    public static boolean descending;
    /**
     * paint redraws the HUD and meter strips only while these flags are set or during the
     * countdown, because the back buffer keeps the previous pixels. drawHud and drawPowerMeter
     * clear them.
     */
    public static boolean hudDirty;
    public static boolean meterDirty;
    /**
     * Makes paint jolt the whole frame by 2 pixels. It is set when the strike lands after a loss
     * and cleared when the level ends.
     */
    public static boolean shaking;
    /**
     * When set, obstacles that would count against the player trigger an automatic jump instead.
     * loadLevel clears it.
     */
    public static boolean cheatMode;
    /**
     * Whether vibration is used. It is toggled from the pause menu.
     */
    public static boolean vibrateOn;
    /**
     * Set by a jelly jump made too early. Those items are then not collected, and no new obstacle
     * spawns until the jelly leaves the screen.
     */
    public static boolean attackSkipped;
    /**
     * Set on screen 11 when the microedition.profiles property contains "2.0". It adds the vibrate
     * row to the pause menu.
     */
    public static boolean vibrateSupported;
    /**
     * Raised every 200 ticks of play and consumed by the spawn branch, which raises speed, gravity
     * and spacing and shortens the waits.
     */
    public static boolean speedUp;
    /**
     * Set when the player touches a bottle. It stops chain scoring and changes the message to
     * texts[16] until the row clears.
     */
    public static boolean playerHit;
    /**
     * While set, the timer stops advancing tick, freezing the run under a tip panel until any key
     * clears it.
     */
    public static boolean showTutorial;
    /**
     * Marks a run started from mission row 0. It turns penalties into automatic jumps, and the
     * timer follows its tick script while it is set.
     */
    public static boolean tutorialActive;
    /**
     * Briefing popup on the mission list. The first fire opens it, and the second starts the run.
     */
    public static boolean menuOpen;
    /**
     * Set when a mission target is met, or when the tutorial or level 1 is survived. It is read
     * for the end message and the unlock step in setScreen(72).
     */
    public static boolean missionWon;
    /**
     * Allows the jump marker above the player. It is cleared once a bottle row has passed.
     */
    public static boolean showTarget;
    /**
     * Makes the meter frame flash red. It is set with each meter penalty and cleared at a bounce
     * check once the meter is below 80 or the run has ended.
     */
    public static boolean showPopup;
    /**
     * Allows playTrack(0) to start the menu music once. playTrack clears it, so later calls leave
     * the current music alone.
     */
    public static boolean restartMusic;
    /**
     * Digit currently drawn for each place, with index 0 the units. It catches up with scoreDigits
     * after a 12-tick roll.
     */
    public byte[] shownDigits;
    /**
     * Target digit for each place, written by addScore.
     */
    public byte[] scoreDigits;
    /**
     * Roll progress for each place, from 0 to 12.
     */
    public byte[] digitAnim;
    /**
     * Lane of each of the three items, which picks the itemImg row and so the item picture. The
     * first two lanes stay 0 and 1; the third is 2, or 3 or 4 on the jelly that comes when
     * jumpCount % 11 is 7.
     */
    public static int[] laneOrder;
    /**
     * Points for each item, 2 + lane * 2: lanes 0, 1 and 2 give 2, 4 and 6, and lanes 3 and 4 give
     * 8 and 10. These match the values printed on help pages 4 and 5.
     */
    public static int[] pointValues;
    /**
     * Text for the current page screen. Story pages hold '|'-separated lines; other screens use
     * one line per entry.
     */
    public String[] pageText;
    /**
     * Built in setScreen(12). Index 3 is the sound label, which toggleSound replaces together with
     * pauseMenu[2].
     */
    public String[] mainMenu;
    public String[] pauseMenu;
    /**
     * The four lines of the current story page, from splitPageLines.
     */
    public String[] wrappedLines;
    /**
     * Stops the simulation in the timer and hides the play sprites behind the popup. It is set by
     * the left soft key or by hideNotify.
     */
    public boolean paused;
    /**
     * Direction of the popup animation: true grows the popup, false shrinks it.
     */
    public boolean popupOpening;
    /**
     * Gate checked by keyPressed. It is cleared during curtains, popup animations and carousel
     * slides, so a key cannot start a second change in the middle of one.
     */
    public boolean inputEnabled = true;
    /**
     * Whether the jump key is accepted. It is set when an obstacle spawns and cleared by a jump, a
     * hit or a miss.
     */
    public boolean canJump;
    public static String email;
    public static String soundItem = GameScreen.texts[0];
    public static String vibrateItem = GameScreen.texts[2];
    /**
     * Start and end colours for fillBands, written as two r|g|b| triples.
     */
    public static String panelColors = "134|140|40|223|226|158|";
    /**
     * Scratch table, overwritten on every charWidth call.
     */
    public static String fontTable = "";

    //Canvas Variables
    public int screenId;
    /**
     * Source for the random top-item lane.
     */
    public Random rng = new Random();
    /**
     * Curtain step from 0 to 36. The curtains close over steps 0-18, stay shut at 18 while
     * loading, and open over 19-35; 36 means no transition is running.
     */
    public int transitionPhase = 36;
    /**
     * Half-width of the loading bar in 11-pixel units. It grows to 5 while loading starts and
     * shrinks back once loadStep is 6.
     */
    public int holdCounter = 0;
    /**
     * 1 for screens 90 and 12, which show the loading bar and wait for loadStep; 0 for the rest.
     */
    public int transitionKind;
    public int pendingScreen = 0;
    public Overlay overlay;
    /**
     * Score rows for screen 50, normally progress.table.
     */
    public String[][] scoreTable;
    /**
     * When set, screen 50 shows message and the contact property instead of its scores, and screen
     * 70 adds the contact below its message. The first key on screen 50 clears it.
     */
    public boolean requestFailed = false;
    public String message = "";
    /**
     * True while the curtains are moving. It is cleared at step 18 and set again when the new
     * screen may open them.
     */
    public boolean transitioning;
    /**
     * Symbols in the order of font cells 35 to 49, used by charIndex.
     */
    public String symbolChars = "0:-()./&'@!,?*#";

    /**
     * Builds the back buffer on first use, advances the splash bar, starts the 83 ms timer and
     * makes the canvas full screen.
     */
    public GameScreen(MainMidlet midlet) {
        this.midlet = midlet;

        if (bufferGraphics == null) {
            // The buffer is static, so a second GameScreen reuses the first one's buffer and
            // graphics.
            bufferImg = Image.createImage(176, 220);
            bufferGraphics = bufferImg.getGraphics();
        }

        // Splash progress advances once here and several more times in setScreen(11).
        midlet.splash.advanceProgress();

        if (timer == null) {
            timer = new Timer();
            // First run happens at once, then every 83 ms (about 12 per second). Everything in run
            // executes on the timer thread.
            timer.schedule(new TimerTask() {
                private final GameScreen screen;

                {
                    // Keeps the enclosing canvas for use in the task body.
                    screen = GameScreen.this;
                }

                public final void run() {
                    if (++animTick >= 9999) {
                        animTick = 0;
                    }

                    // Curtain transition between screens
                    if (screen.transitionPhase < 36) {
                        // While closing, the step rises to 18, where the screen is hidden and the
                        // loader for the pending screen starts. With transitioning then false, the
                        // step stays at 18 until something sets transitioning again: setScreen
                        // does this for most screens, and the hold below does it for kind 1.
                        if (screen.transitioning) {
                            screen.transitionPhase++;
                            if (screen.transitionPhase == 18) {
                                screen.transitioning = false;
                                new AssetLoader(screen, screen.pendingScreen).start();
                            }
                        } else if (screen.transitionKind == 1) {
                            // Kind 1 hold: the bar grows one unit per tick to 5 while loadStep is
                            // 0. Once loadStep reads 6, the bar shrinks one unit per tick, so 5
                            // ticks out and 5 ticks back, before the curtains reopen. Any other
                            // loadStep value leaves the bar as it is.
                            if (loadStep == 0 && screen.holdCounter < 5) {
                                screen.holdCounter++;
                            } else if (loadStep == 6) {
                                screen.holdCounter--;
                                if (screen.holdCounter <= 0) {
                                    screen.transitioning = true;
                                    screen.holdCounter = 0;
                                }
                            }
                        }

                        // Opening past the last step ends the transition and lets keys through
                        // again.
                        if (screen.transitionPhase >= 36) {
                            screen.transitionPhase = 36;
                            screen.inputEnabled = true;
                        }
                    }

                    // The game and timeout logic is skipped while a tutorial tip shows, while
                    // paused, and on screen 30. Curtains and repaint still run.
                    if (!showTutorial && !screen.paused && screen.screenId != 30) {
                        //Reset tick
                        if (++tick == 9999) {
                            // Jumping to stageTime + 1 rather than 0 keeps the countdown from
                            // replaying. Tick values of 10010 and above mark the end phase; they
                            // pass 9999 without ever being equal to it, so they never wrap.
                            tick = stageTime + 1;
                        }

                        // Requests a garbage collection every 100 ticks, roughly every 8 seconds.
                        if (tick % 100 == 0) {
                            System.gc();
                        }

                        // Play screen: the whole simulation below runs once per tick.
                        if (screen.screenId == 90) {
                            // Until levelEnded is set the run updates; afterwards only the 36-tick
                            // fade runs.
                            if (!levelEnded) {
                                if (showPopup) {
                                    // On every 19th tick of a flash, the flash stops if the meter
                                    // has dropped below 80 or the run has entered its end phase.
                                    if (bounceTimer > 18) {
                                        if (meter < 80 || tick > 10010) {
                                            showPopup = false;
                                            meterDirty = true;
                                        }
                                        bounceTimer = 0;
                                    } else {
                                        bounceTimer++;
                                    }
                                }

                                // Mission countdown
                                if (timeLeft > 0 && tick >= stageTime && tick % 12 == 0 && !stageCleared) {
                                    // Counting only after stageTime, only on every 12th tick and
                                    // only before the stage ends gives one unit per second of
                                    // play.
                                    timeLeft--;
                                    // In missions, a clock at 0 ends the stage. Level 1 counts
                                    // this as a win; other missions show the failure text because
                                    // missionWon stays false.
                                    if (gameMode == 0 && timeLeft == 0) {
                                        // 10010 is the end-phase marker. From here the end
                                        // sequence runs until tick reaches 10046.
                                        tick = 10010;
                                        stageCleared = true;
                                        if (screen.level == 1) {
                                            missionWon = true;
                                        }
                                    }
                                    hudDirty = true;
                                }

                                // Rolling score digits
                                for (int i = 0; i < 5; i++) {
                                    // A place whose digit changed rolls for 12 ticks; then the
                                    // else branch copies the new digit in and clears the roll. A
                                    // place with no change and no roll does nothing.
                                    if (screen.scoreDigits[i] != screen.shownDigits[i] && screen.digitAnim[i] < 12) {
                                        screen.digitAnim[i]++;
                                        hudDirty = true;
                                    } else if (screen.digitAnim[i] > 0) {
                                        screen.digitAnim[i] = 0;
                                        screen.shownDigits[i] = screen.scoreDigits[i];
                                        hudDirty = true;
                                    }
                                }

                                // The tutorial follows a tick script: tips at 42, 88, 132 and 258,
                                // and a win at 300. stageTime 1000 keeps the regular spawns out of
                                // this run.
                                if (tutorialActive) {
                                    if (tick == 300) {
                                        tick = 10010;
                                        stageCleared = true;
                                        tutorialActive = false;
                                        missionWon = true;
                                    } else if (tick == 42 || tick == 88 || tick == 132 || tick == 258) {
                                        tutorialStep++;
                                        // showTutorial stops tick until a key clears it, so the
                                        // next tip cannot fire while this one shows.
                                        showTutorial = true;
                                    }
                                }

                                // Strike branch. It runs instead of the obstacle branches until
                                // the strike finishes.
                                if (pinTimer > 0 && !stageCleared) {
                                    pinTimer++;

                                    // After a loss, the pin lands at step 8 together with the
                                    // shake, track 5 and a 2-second vibration.
                                    if (tick >= 10010) {
                                        if (pinTimer == 8) {
                                            shaking = true;
                                            playTrack(5);
                                            if (vibrateOn) {
                                                screen.midlet.display.vibrate(2000);
                                            }
                                        }
                                    } else {
                                        // During play the pin hits at step 3. A grounded player is
                                        // penalised with meter +20 and a run-off, except in cheat
                                        // or tutorial runs, where the player is thrown into a
                                        // top-height hop instead.
                                        if (pinTimer == 3) {
                                            if (vibrateOn) {
                                                screen.midlet.display.vibrate(1000);
                                            }
                                            // A player who is airborne at step 3 escapes the hit.
                                            if (!airBorne) {
                                                if (!cheatMode && !tutorialActive) {
                                                    meter += 20;
                                                    showPopup = true;
                                                    meterDirty = true;
                                                    dashing = true;
                                                    popupTimer = 2;
                                                    indicatorIcon = 2;
                                                } else {
                                                    jumpHeight = 91;
                                                    airBorne = true;
                                                }
                                                screen.canJump = false;
                                            }
                                        }

                                        // From step 3 on, the floor jolts on even ticks.
                                        if (pinTimer >= 3 && tick % 2 == 0) {
                                            shakeOffset = 3;
                                        } else {
                                            shakeOffset = 0; //Reset screen shake
                                        }

                                        // The strike lasts 17 ticks. Clearing attackKind and
                                        // attackActive lets the spawn branch pick the next
                                        // obstacle.
                                        if (pinTimer > 16) {
                                            windupStep = 0;
                                            pinTimer = 0;
                                            meterDirty = true;
                                            attackActive = false;
                                            shakeOffset = 0;
                                            attackKind = -1;
                                        }
                                    }
                                } else if (attackActive) {
                                    // Jelly branch. The jelly moves in, and once it passes 88 -
                                    // jellyWidth / 4 while the player still has the jump and is on
                                    // the ground, the missed jump is penalised.
                                    if (attackKind == 0) {
                                        jellyX += scrollSpeed;

                                        // canJump still true here means no jump was made for this
                                        // jelly. Every outcome of this test clears it, so the
                                        // penalty applies only once.
                                        if (jellyX > 88 - jellyWidth / 4 && screen.canJump && !airBorne && tick < 10010) {
                                            // Tutorial runs before tip 4, and cheat runs, get an
                                            // automatic top-height hop instead of the penalty.
                                            if (!cheatMode && (!tutorialActive || tutorialStep >= 4)) {
                                                if (screen.canJump) {
                                                    meter += 20;
                                                    showPopup = true;
                                                    meterDirty = true;
                                                }
                                                jumpHeight = 0;
                                                dashing = true;
                                                popupTimer = 2;
                                                indicatorIcon = 2;
                                            } else {
                                                jumpHeight = 91;
                                                airBorne = true;
                                            }
                                            screen.canJump = false;
                                        }

                                        // The off-screen limit shrinks as speed rises: 176 + 26 =
                                        // 202 at speed 5, and 182 at speed 10.
                                        if (jellyX > 176 + (26 - (scrollSpeed - 5) * 4)) {
                                            //Clear for next jelly
                                            attackActive = false;
                                            attackSkipped = false;
                                            attackKind = -1;
                                            jellyX = -jellyWidth;
                                        }
                                        // Items trail the jelly and bunch closer as speed rises.
                                        // At speed 5 they sit 26, 13 and 0 pixels behind jellyX;
                                        // at speed 8 they sit 38, 22 and 6 pixels behind.
                                        itemX1 = jellyX - 26 - (scrollSpeed - 5) * 4;
                                        itemX2 = jellyX - 13 - (scrollSpeed - 5) * 3;
                                        itemX3 = jellyX - (scrollSpeed - 5) * 2;
                                    } else if (attackKind == 1) {
                                        // Wind-up: once windupStep exceeds windupMax, the strike
                                        // starts with pinTimer 1. A jump during the wind-up also
                                        // starts it.
                                        if (windupStep > windupMax) {
                                            pinTimer = 1;
                                        } else {
                                            windupStep++;
                                        }
                                    } else if (attackKind == 2) {
                                        // Bottle branch. The row moves in until bottleX passes 176
                                        // + 5 * bottleSpacing, which means all five bottles are
                                        // gone, or until resetFlag asks for a clear.
                                        bottleX += scrollSpeed;

                                        if (bottleX <= 176 + 5 * bottleSpacing && !resetFlag) {
                                            if (!playerHit && !airBorne) {
                                                //Detect collision to see if player is hit
                                                for (int i = 0; i < 5; i++) {
                                                    // Overlap test between the player's 18-pixel box
                                                    // (playerX - 9 to playerX + 9) and bottle i, which
                                                    // spans from its left edge to left edge +
                                                    // bottleWidth.
                                                    if (176 - bottleX + i * bottleSpacing < playerX - 9 + 18
                                                            && playerX - 9 < 176 - bottleX + i * bottleSpacing + bottleWidth) {
                                                        if (!cheatMode && !tutorialActive) {
                                                            // Contacts during the end phase are ignored.
                                                            if (tick < 10010) {
                                                                bottleChain = 0;
                                                                playerHit = true;
                                                                dashing = true;
                                                                screen.canJump = false;
                                                                break;
                                                            }
                                                        } else {
                                                            // Cheat and tutorial runs hop over the bottle
                                                            // automatically at the bottle height of 65.
                                                            airBorne = true;
                                                            jumpHeight = 65;
                                                            screen.canJump = false;
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            // Reset everything
                                            bottleChain = 0;
                                            // Row done: the bottle state is reset so the spawn
                                            // branch can choose again.
                                            playerHit = false;
                                            attackActive = false;
                                            attackSkipped = false;
                                            resetFlag = false;
                                            attackKind = -1;
                                            bottleX = -bottleWidth;
                                            showTarget = false;
                                        }
                                    }
                                } else if (!airBorne && !dashing && !attackSkipped) {
                                    //Chef strategy
                                    if (speedUp) {
                                        // Caps: speed stops growing at 23, gravity at 40,
                                        // spawnDelay at 0 and windupMax at 6.
                                        if (scrollSpeed <= 22) {
                                            scrollSpeed++;
                                            bottleSpacing += 13;
                                        }
                                        if (gravity <= 39) {
                                            gravity++;
                                        }
                                        if (spawnDelay > 0) {
                                            spawnDelay--;
                                        }
                                        if (windupMax > 6) {
                                            windupMax--;
                                        }
                                        speedUp = false;
                                    }

                                    // Spawns wait until spawnTimer exceeds spawnDelay. The check
                                    // tick <= 9999 keeps spawns out of the end phase.
                                    if (spawnTimer > spawnDelay && tick <= 9999) {
                                        if (tick > stageTime) {
                                            attackActive = true;
                                            screen.canJump = true;
                                            // The obstacle kind follows jumpCount % 11: 10 gives
                                            // bottles, 4 a wind-up, and anything else a jelly.
                                            if (jumpCount % 11 == 10) {
                                                attackKind = 2;
                                            } else if (jumpCount % 11 == 4) {
                                                attackKind = 1;
                                            } else {
                                                if (jumpCount % 11 == 7) {
                                                    // The jelly at remainder 7 carries a top item from
                                                    // lane 3 or 4 at random, worth 8 or 10 points
                                                    // instead of 6.
                                                    laneOrder[2] = 3 + Math.abs(screen.rng.nextInt() % 2);
                                                } else {
                                                    laneOrder[2] = 2;
                                                }
                                                for (int i = 0; i < 3; i++) {
                                                    // Point values are recomputed from the lanes at each
                                                    // jelly spawn: 2 + lane * 2.
                                                    pointValues[i] = 2 + laneOrder[i] * 2;
                                                }
                                                attackKind = 0;
                                            }
                                        } else if (tutorialActive && tick > 24) {
                                            // Tutorial spawns start after tick 24, before the
                                            // normal start time, with the kind taken from the tip
                                            // number.
                                            attackActive = true;
                                            screen.canJump = true;
                                            if (tutorialStep >= 4) {
                                                attackKind = -1;
                                            } else {
                                                attackKind = tutorialStep % 3;
                                            }
                                        }
                                        // Counting restarts at each spawn, so the next spawn needs
                                        // spawnDelay + 1 idle ticks after the player is free
                                        // again.
                                        spawnTimer = 0;
                                    } else {
                                        spawnTimer++;
                                    }
                                }

                                // Every 200 ticks of play (about 17 seconds), a speed-up is
                                // requested; it is applied at the next idle spawn check.
                                if (tick > stageTime && tick % 200 == 0) {
                                    speedUp = true; //increase frequency of obstacles
                                }

                                // Run-off branch. A meter of 100 or more here ends the run;
                                // otherwise the player runs off and comes back.
                                if (dashing) {
                                    //Run off screen animation for player
                                    if (meter >= 100 && !stageCleared) {
                                        // Score runs store the score now, before the end sequence
                                        // starts.
                                        if (gameMode == 1) {
                                            screen.progress.pointsToSubmit = score;
                                            screen.progress.save(score, unlockedLevels, screen.scoreTable);
                                        }
                                        // pinTimer 1 combined with tick 10010 drives the end-phase
                                        // strike.
                                        tick = 10010;
                                        dashing = false;
                                        pinTimer = 1;
                                    }

                                    if (!returning) {
                                        // While running right at 4 pixels per tick, the player
                                        // bobs between y 182 and 179 every two ticks.
                                        if (tick % 4 < 2) {
                                            playerY = 182;
                                        } else {
                                            playerY = 179;
                                        }
                                        playerX += 4;

                                        if (playerX <= 98) {
                                            spriteFrame = 8;
                                        } else {
                                            spriteFrame = tick % 2 + 6;
                                        }
                                        // At x 132 the player turns back.
                                        if (playerX >= 132) {
                                            returning = true;
                                        }
                                    } else if (returning) {
                                        //Player appears from the left of screen
                                        spriteFrame = 9;
                                        // The player returns at scrollSpeed pixels per tick and
                                        // stops at the resting column 88.
                                        playerX -= scrollSpeed;
                                        playerY = 182;
                                        if (playerX <= 88) {
                                            playerX = 88;
                                            returning = false;
                                            dashing = false;
                                            // A completed run-off counts towards jumpCount, so the
                                            // obstacle pattern still advances.
                                            if (++jumpCount >= 9999) {
                                                jumpCount = 0;
                                            }
                                            spawnTimer = 0;
                                            // Asks the bottle branch to clear any row that is
                                            // still in play.
                                            resetFlag = true;
                                            // A run-off always breaks the combo.
                                            combo = 0;
                                        }
                                    }

                                    //Jelly frame animation
                                    if (tick % 2 == 0) {
                                        // During a run-off the jelly cycles through rows 1, 2 and
                                        // 3, one step every two ticks.
                                        if (jellyFrame == 1) {
                                            jellyFrame = 2;
                                        } else if (jellyFrame == 2) {
                                            jellyFrame = 3;
                                        } else {
                                            jellyFrame = 1;
                                        }
                                    }
                                } else if (airBorne) {
                                    // The player drifts forward 1 pixel per tick during hops,
                                    // except over bottles.
                                    if (attackKind != 2) {
                                        playerX++;
                                    }

                                    // The chef backs off one pixel every other tick during a hop,
                                    // down to x 30.
                                    if (tick % 2 == 0 && chefX > 30) {
                                        chefX--;
                                    }

                                    if (!descending) {
                                        playerY -= gravity; //rise upwards
                                        // Peak test: bottle hops always rise to 65, and others
                                        // rise to jumpHeight. For example, gravity 13 and height
                                        // 91 reach y 91 after 7 ticks (182 - 7 * 13 = 91).
                                        if (playerY <= 182 - (attackKind == 2 ? 65 : jumpHeight)) {
                                            descending = true;
                                        }
                                        spriteFrame = 4;
                                    } else if (descending) {
                                        playerY += gravity;
                                        // Landing snaps the player to the ground, counts the hop
                                        // and resets spawnTimer.
                                        if (playerY > 182) {
                                            //Hop lands
                                            if (++jumpCount >= 9999) {
                                                jumpCount = 0;
                                            }
                                            playerY = 182;
                                            descending = false;
                                            airBorne = false;
                                            spawnTimer = 0;

                                            // Each bottle cleared without a hit lowers the meter
                                            // by 4 and scores twice the chain, so the third
                                            // landing adds 6 points. Up to six landings are
                                            // rewarded, because the test uses the count before it
                                            // is raised.
                                            if (attackKind == 2 && bottleChain <= 5 && !playerHit) {
                                                screen.canJump = true;
                                                bottleChain++;
                                                reduceMeter(4);
                                                screen.addScore(bottleChain * 2);
                                            }
                                        }
                                        spriteFrame = 5;
                                    }

                                    // While airborne, the jelly alternates rows 2 and 4 every two
                                    // ticks, unless the jump came too early.
                                    if (!attackSkipped && tick % 2 == 0) {
                                        if (jellyFrame == 2) {
                                            jellyFrame = 4;
                                        } else {
                                            jellyFrame = 2;
                                        }
                                    }
                                } else {
                                    // Idle branch: the jelly is drawn in row 0, and the player
                                    // eases back to x 88 at 3 pixels per tick.
                                    jellyFrame = 0;

                                    if (tick < 10010) {
                                        if (playerX > 91) {
                                            playerX -= 3;
                                        } else if (playerX < 85) {
                                            playerX += 3;
                                        } else {
                                            playerX = 88;
                                        }
                                    }

                                    //Move up and down with the jelly
                                    if (jellyX >= 88 - jellyWidth && jellyX <= 88 && !airBorne && !dashing) {
                                        // Riding the jelly: the player rises by two thirds of the
                                        // distance into the jelly, then falls past its middle. For
                                        // example, with a 60-pixel jelly at jellyX 58, y is 182 -
                                        // (58 - 28) / 3 * 2 = 162.
                                        if (jellyX <= 88 - jellyWidth / 2) {
                                            playerY = 182 - (jellyX - (88 - jellyWidth)) / 3 * 2;
                                        } else {
                                            playerY = 182 - (jellyWidth - (jellyX - (88 - jellyWidth))) / 3 * 2;
                                        }
                                    } else if (playerY > 185) {
                                        playerY -= 3;
                                    } else if (playerY < 179) {
                                        playerY += 3;
                                    } else {
                                        playerY = 182;
                                    }
                                    // Walk cycle uses frames 0 to 3.
                                    spriteFrame = tick % 4;
                                }

                                // In the end phase the player walks off to x 196.
                                if (tick > 10010 && playerX < 196) {
                                    playerX += 4;
                                }

                                // A popup started at 2 climbs to 44 in 21 ticks, then clears
                                // indicatorIcon.
                                if (popupTimer > 0 && popupTimer < 44) {
                                    popupTimer += 2;
                                } else {
                                    popupTimer = 0;
                                    indicatorIcon = -1;
                                }

                                //Chef follows the meter
                                if (tick % 2 == 0 && !airBorne && !dashing) {
                                    // Before the start, the chef walks in to 80. Afterwards it
                                    // moves one pixel every other tick toward 40 + meter / 14 * 5:
                                    // meter 70 gives 65, and meter 100 gives 75.
                                    if (tick < stageTime && chefX < 80) {
                                        chefX++;
                                    } else if (chefX > 40 + meter / 14 * 5) {
                                        chefX--;
                                    } else if (chefX < 40 + meter / 14 * 5) {
                                        chefX++;
                                    }
                                }

                                //Determine if level is lost or won
                                if (tick >= 10046) {
                                    // 36 ticks after 10010, the end track plays (2 when the stage
                                    // ended by target or clock, 3 otherwise), and levelEnded
                                    // freezes the run.
                                    if (stageCleared) {
                                        playTrack(2);
                                    } else {
                                        playTrack(3);
                                    }
                                    levelEnded = true;
                                    shaking = false;
                                    fadeCounter = 0;
                                }
                            } else if (fadeCounter < 36) {
                                // The end message stays for 36 ticks before the screen changes.
                                fadeCounter++;
                            } else {
                                screen.inputEnabled = true;
                                // After winning level 8, missions go to the story screen;
                                // otherwise they go to the mission list. Score runs go to the
                                // score screen.
                                if (gameMode == 0) {
                                    if (missionWon && screen.level == 8) {
                                        screen.switchScreen(60);
                                    } else {
                                        screen.switchScreen(72);
                                    }
                                } else {
                                    screen.switchScreen(50);
                                }
                                // Set so the menu music restarts on the next screen.
                                restartMusic = true;
                                fadeCounter = 0;
                            }

                            // Scenery keeps scrolling through the end phase and the fade.
                            if (bgScroll < 312) {
                                bgScroll++;
                            } else {
                                bgScroll = 0;
                            }
                        } else if (screen.screenId == 20 && tick > 40) {
                            // Screen 20 quits the application 40 ticks after setScreen reset tick.
                            stopAllSounds();
                            screen.midlet.destroyApp(false);
                            screen.midlet.notifyDestroyed();
                        }
                    }
                    // Repaints on every tick, even when paused, so menus and curtains keep
                    // animating.
                    screen.repaint();
                    // serviceRepaints waits for the pending paint, so a frame finishes before the
                    // task returns and the next tick updates state.
                    screen.serviceRepaints();
                }
            }, 0L, 83L);
        }

        overlay = new Overlay(midlet);
        // Full-screen mode hands the whole display area to this canvas.
        setFullScreenMode(true);
    }

    /**
     * This is the main rendering method.
     */
    public final void paint(Graphics graphics) {
        // Each frame is composed in the back buffer and copied out at the end.
        bufferGraphics.setClip(0, 0, 176, 220);
        // While the curtains are closing or shut (steps 0-18), the scene is not redrawn, and the
        // buffer keeps the old frame under the curtains.
        if (transitionPhase > 18) {
            // Screens 90, 31 and 11 supply their own backgrounds.
            if (screenId != 90 && screenId != 31 && screenId != 11) {
                drawMenuBackground();
            }

            if (screenId == 90) {
                drawGameWorld();
                // The HUD and meter strips are repainted only when dirty. drawGameWorld clips to
                // rows 28-196, so those strips stay in the buffer from earlier frames.
                if (tick < stageTime || hudDirty) {
                    drawHud();
                }
                if (tick < stageTime || meterDirty || showPopup) {
                    drawPowerMeter();
                }
            } else if (screenId != 11 && screenId != 12) {
                // Page content appears only once 18 ticks have passed since setScreen reset tick.
                if (tick > 17) {
                    if (screenId == 72) {
                        drawLevelSelect();
                    } else if (screenId == 41) {
                        drawHelpScreen();
                    } else if (screenId == 60) {
                        drawStoryScreen();
                    } else if (screenId == 42) {
                        drawTextScroll();
                    } else if (screenId == 50) {
                        drawHighScoreScreen();
                    } else if (screenId == 20) {
                        drawExitScreen();
                    } else if (screenId == 70) {
                        drawInviteScreen();
                    } else if (screenId == 32) {
                        drawLoadingText();
                    }
                }
            } else {
                drawMenuCarousel();
            }
        }

        // Curtains are drawn on top of whatever screen is shown.
        if (transitionPhase < 36) {
            bufferGraphics.setClip(0, 0, 176, 220);
            drawCurtains(bufferGraphics, transitionKind);
        }

        bufferGraphics.setClip(0, 0, 176, 220);
        bufferGraphics.setColor(0, 0, 0);
        // One-pixel black border around the screen.
        bufferGraphics.drawRect(0, 0, 175, 219);

        // The shake cycles through four 2-pixel offsets, one per tick.
        if (screenId == 90 && shaking) {
            if (tick % 4 == 0) {
                graphics.drawImage(bufferImg, -2, -2, 0); //Top left
                return;
            }
            if (tick % 4 == 1) {
                graphics.drawImage(bufferImg, 2, 2, 0); //Bottom right
                return;
            }
            if (tick % 4 == 2) {
                graphics.drawImage(bufferImg, -2, 2, 0); //Bottom left
                return;
            }
            graphics.drawImage(bufferImg, 2, -2, 0); //Top right
            return;
        }
        graphics.drawImage(bufferImg, 0, 0, 0);
    }

    /**
     * Runs when the canvas becomes visible again. Outside play it restarts the menu music; during
     * play nothing resumes until a key closes the pause menu.
     */
    public final void showNotify() {
        repaint();
        if (screenId != 90) {
            restartMusic = true;
            playTrack(0);
        }
    }

    /** Pauses the game. */
    public final void hideNotify() {
        // Sound always stops. A running game is paused with the popup already at full size
        // (fadeStep 8) and the menu active, so the next key acts on the pause menu.
        stopAllSounds();
        if (screenId == 90 && tick < 10010) {
            paused = true;
            popupOpening = true;
            menuActive = 1;
            fadeStep = 8;
            meterDirty = true;
        }
        repaint();
    }

    /**
     * Keys are dropped while inputEnabled is false. Otherwise they go to the handler for the
     * current screen, and play accepts keys only before the end phase.
     */
    public final void keyPressed(int keyCode) {
        if (inputEnabled) {
            if (screenId == 90 && tick < 10010) {
                handleGameKey(keyCode);
                return;
            }
            if (screenId == 11 || screenId == 12) {
                handleMenuKey(keyCode);
                return;
            }
            if (screenId == 50) {
                //first key press to exit
                if (requestFailed) {
                    // On screen 50, the first key dismisses a failed request and restores the
                    // table.
                    requestFailed = false;
                    scoreTable = progress.table;
                    return;
                }
                // The right soft key returns to the main menu. The left soft key opens screen 43,
                // which switchScreen loads without curtains, showing the loading dots.
                if (isRightSoftKey(keyCode)) {
                    switchScreen(12);
                    return;
                }
                if (isLeftSoftKey(keyCode)) {
                    switchScreen(43);
                    return;
                }
            } else {
                if (screenId == 42 || screenId == 41 || screenId == 60 || screenId == 72) {
                    handlePageKey(keyCode);
                    return;
                }
                // Any key leaves the invite screen.
                if (screenId == 70) {
                    switchScreen(12);
                }
            }
        }
    }

    public final void keyRepeated(int keyCode) {
        // Held up or down keys change pageScroll, which only screen 42 draws.
        if (screenId == 42 || screenId == 41 || screenId == 60) {
            handleScrollKey(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        //Only when you're in game
        if (screenId == 90) {
            handleKeyRelease(keyCode);
        }
    }

    /**
     * Reads a text resource one byte at a time, so each byte becomes one char with no multi-byte
     * decoding. Carriage returns are dropped, lines end at newlines, and a backslash followed by
     * 'u' and four hex digits becomes a single char.
     */
    private static String[] readLines(String fileName) {
        // fileName.getClass() is String.class, so the absolute path is resolved from the classpath
        // root.
        InputStream ips = fileName.getClass().getResourceAsStream(fileName);
        // Starts at 1 because the last line may lack a newline. A trailing newline leaves the
        // final entry null: "a", newline, "b" gives {"a", "b"}, while "a", newline gives {"a",
        // null}.
        int lineCount = 1;
        StringBuffer stringbuffer = new StringBuffer();
        try {
            // A missing resource gives an array with one null entry.
            if (ips != null) {
                int i;

                while ((i = ips.read()) != -1) {
                    if (i != '\r') { //omits the \r within the text file
                        stringbuffer.append((char) i);
                    }

                    // Lines are counted on the raw text, before escapes are decoded.
                    if (i == '\n') {
                        lineCount++;
                    }
                }

                ips.close();
            }
        } catch (IOException e) {
            System.out.println("Error " + e);
        }

        String[] finalStr = new String[lineCount];
        int i;
        int j;

        // lineCount is reused here as the length of the buffered text.
        lineCount = stringbuffer.length();
        StringBuffer itemStr = new StringBuffer();

        j = 0;

        for (i = 0; i < lineCount; i++) {
            // A newline closes the current line.
            if (stringbuffer.charAt(i) == '\n') {
                finalStr[j++] = itemStr.toString();
                itemStr = new StringBuffer();
            } else if (i == lineCount - 1) {
                // When no newline follows the last char, that char closes the final line.
                itemStr.append(stringbuffer.charAt(i));
                finalStr[j++] = itemStr.toString();
                itemStr = new StringBuffer();
            } else if (stringbuffer.charAt(i) == '\\' && stringbuffer.charAt(i + 1) == 'u') {
                // \\uXXXX escape in the text file
                StringBuffer sb = new StringBuffer();
                char itemChar;

                // The four chars after the escape prefix are parsed as hex. i += 5 skips the
                // prefix letter and those four chars, and the loop adds one more.
                sb.append(new char[]{stringbuffer.charAt(i + 2), stringbuffer.charAt(i + 3), stringbuffer.charAt(i + 4), stringbuffer.charAt(i + 5)});
                itemChar = (char) Integer.parseInt(sb.toString(), 16);
                i += 5;
                itemStr.append(itemChar);
            } else {
                itemStr.append(stringbuffer.charAt(i));
            }
        }

        return finalStr;
    }

    /**
     * Resets every per-run field and sets difficulty from gameMode and level. It has to finish
     * before the first play tick, because the timer reads these fields directly. For example,
     * level 5 gives speed 6, 99 seconds, eatTarget 10 and scoreTarget 600; level 4 gives speed 6,
     * eatTarget 0 and scoreTarget 500.
     */
    private void loadLevel() {
        missionWon = false;
        menuOpen = false;
        stopAllSounds();

        cheatMode = false;

        // Repaints the scenery strip for the run.
        drawBackground();

        //Level Configuration
        if (gameMode == 0) {
            stageTime = 50;

            if (level <= 1) {
                scrollSpeed = 5;

                // Level 0 sets no clock. Its end comes from the tutorial script.
                if (level == 0) {
                    stageTime = 1000;
                } else {
                    timeLeft = 60;
                }
            } else {
                // Missions 2 and 3 run at speed 5, missions 4 and 5 at 6, 6 and 7 at 7, and
                // mission 8 at 8.
                scrollSpeed = 4 + level / 2;
                timeLeft = 99;
            }

            if (level >= 2) {
                // Odd missions add a combo goal; even missions need only the score.
                if (level % 2 == 1) {
                    eatTarget = level / 2 * 5;
                } else {
                    eatTarget = 0;
                }
                scoreTarget = 200 + (level - 1) * 100;
            }
        } else {
            scrollSpeed = 5;
            stageTime = 50;
        }

        //initialise components
        scoreDigits = new byte[]{0, 0, 0, 0, 0};
        // Fresh digit arrays are created for each run, and they must exist before addScore writes
        // scoreDigits.
        shownDigits = new byte[]{0, 0, 0, 0, 0};
        digitAnim = new byte[]{0, 0, 0, 0, 0};
        score = 0;
        // Writes the zero score into scoreDigits. popupTimer and indicatorIcon, which addScore
        // also sets, are reset again below.
        addScore(score);
        menuActive = 0;
        paused = false;
        popupOpening = false;
        pinTimer = 0;
        airBorne = dashing = attackActive = false;
        attackKind = -1;
        jumpCount = 0;
        levelEnded = stageCleared = false;
        showTarget = true;
        // Both obstacles start just off the right edge.
        jellyX = -jellyWidth;
        bottleX = -bottleWidth;

        laneOrder = new int[]{0, 1, 2};
        pointValues = new int[3];
        for (int i = 0; i < 3; i++) {
            pointValues[i] = 2 + laneOrder[i] * 2;
        }

        // Items start at their speed-5 offsets; the jelly branch recomputes them every tick
        // anyway.
        itemX1 = jellyX - 26;
        itemX2 = jellyX - 13;
        itemX3 = jellyX;

        popupTimer = 0;
        indicatorIcon = -1;

        meter = 0;
        fadeStep = 0;
        spawnDelay = 3;
        windupMax = 20;
        windupStep = 0;
        spawnTimer = 0;
        // 80 at speed 5, 93 at speed 6.
        bottleSpacing = 80 + (scrollSpeed - 5) * 13;
        // The player starts at x 0, and the idle branch walks it 3 pixels per tick to 88.
        playerX = 0;
        playerY = 182;
        chefX = 40;

        hudDirty = true;
        meterDirty = true;
        // Marks loading as done, so the timer can open the kind-1 curtains.
        loadStep = 6;
        tick = 0;
        jumpHeight = 0;
        combo = 0;
        resetFlag = false;
        attackSkipped = false;
        speedUp = false;
        playerHit = false;
        showTutorial = false;
        showPopup = false;
        bounceTimer = 0;
        tutorialStep = 0;

        // 13 at speed 5.
        gravity = scrollSpeed + 8;

        bottleChain = 0;
        eatCount = 0;
        // Starts the run's music, track 1.
        playTrack(1);
        System.gc();
    }

    /**
     * Picks page pageText.length - pageNum and splits it at '|' into up to four lines; page 5 of 5
     * gives index 0. Text after the last '|' is dropped, so each page ends with one.
     */
    private String[] splitPageLines(int pageNum) {
        String text = pageText[pageText.length - pageNum];
        StringBuffer stringbuffer = new StringBuffer("");
        int lineCount = 0;
        int i = 0;
        String[] lines = {"", "", "", ""};
        for (i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '|') {
                lines[lineCount] = stringbuffer.toString();
                stringbuffer = new StringBuffer("");
                lineCount++;
            } else {
                stringbuffer = stringbuffer.append(text.charAt(i));
            }
        }

        return lines;
    }

    /**
     * Adds points, writes the decimal digits of the capped score into scoreDigits for the rolling
     * HUD, starts a height indicator, and checks the mission targets.
     */
    public final void addScore(int pointsEarned) {
        int digit = 0;
        int power = 10;
        int capped = 0;

        score += pointsEarned;

        if (score > 99999) {
            capped = 99999;
        } else {
            capped = score;
        }

        // Example 345: the units digit is 5. Power 100 then gives (345 % 100) / 10 = 4, and power
        // 1000 gives 3. The loop stops once power exceeds the value, leaving higher places as they
        // were.
        scoreDigits[0] = (byte) (capped % 10);

        while (capped >= power) {
            digit++;
            power = power * 10;
            scoreDigits[digit] = (byte) ((capped % power) / (power / 10));
        }

        hudDirty = true;

        // Bottle points do not show the height indicator.
        if (attackKind != 2) {
            if (jumpHeight == 39) {
                indicatorIcon = 3;
            } else if (jumpHeight == 65) {
                indicatorIcon = 1;
            } else if (jumpHeight == 91) {
                indicatorIcon = 0;
            }

            popupTimer = 2;
        }

        if (gameMode == 0 && level >= 2) {
            // Missions 2 to 8 are won as soon as both targets hold. For even missions eatTarget is
            // 0, so the score alone decides.
            if (eatCount >= eatTarget && score >= scoreTarget) {
                //Mission level 2-8 win
                pinTimer = 0;
                // Clearing pinTimer drops any strike in progress.
                stageCleared = true;
                missionWon = true;

                tick = 10010;
            }
        }
    }

    /**
     * Fills pageText for the text screens: mission briefs by level on 72, entries from texts on
     * 42, the current help page on 41, and story pages on 60. Screen 60 uses the intro or win text
     * in missions and a separate text in score runs.
     */
    private void loadScreenText(int screenId) {
        if (screenId == 72) {
            switch (level) {
                case 0:
                    pageText = new String[]{"tutorial", "This tutorial will", "show you briefly", "how to play", "the game."};
                    break;
                case 1:
                    pageText = new String[]{"Mission 1", "Survive for", " 60 seconds!"};
                    break;
                case 2:
                    pageText = new String[]{"Mission 2", "Eat and destroy!", "Get 300 points!"};
                    break;
                case 3:
                    pageText = new String[]{"Mission 3", "Eat and destroy!", "Get 400 points", "and achieve 5", "perfect combos!"};
                    break;
                case 4:
                    pageText = new String[]{"Mission 4", "Eat and destroy!", "Get 500 points!"};
                    break;
                case 5:
                    pageText = new String[]{"Mission 5", "Eat and destroy!", "Get 600 points", "and achieve 10", "perfect combos!"};
                    break;
                case 6:
                    pageText = new String[]{"Mission 6", "Eat and destroy!", "Get 700 points!"};
                    break;
                case 7:
                    pageText = new String[]{"Mission 7", "Eat and destroy!", "Get 800 points", "and achieve 15", "perfect combos!"};
                    break;
                case 8:
                    pageText = new String[]{"Mission 8", "Eat and destroy!", "Get 900 points!"};
                    break;
                default:
                    break;
            }
        } else if (screenId == 42) {
            // The two empty entries leave space above the three lines.
            pageText = new String[]{"", "", texts[37], texts[39], texts[40]};
        } else if (screenId == 41) {
            if (helpPage == 0) {
                pageText = new String[]{"INSTRUCTION", " ", "Grab as much food", "as you can and", "avoid perishing in", "the hands of the", "evil Italian Chef!"};
            } else if (helpPage == 1) {
                pageText = new String[]{"Controls", "", "Key Configuration:", "", "Keypad 5 - Jump"};
            } else if (helpPage == 2) {
                pageText = new String[]{"Jelly", "Jump on jellies", "to grab food!"};
            } else if (helpPage == 3) {
                pageText = new String[]{"Bottle", "Jump over these", "to avoid a deadly", "collision!"};
            } else if (helpPage == 4) {
                pageText = new String[]{"cake 1", "cake 2", "cake 3"};
            } else if (helpPage == 5) {
                pageText = new String[]{"Cheese", "Cherry"};
            } else if (helpPage == 6) {
                pageText = new String[]{"Indicator 1", "Indicator 2", "Be prepared", "Press '5'", "to jump", "to jump"};
            } else {
                pageText = new String[]{"Time Bar", "This tells you the", "current distance", "between the you", "and the evil chef."};
            }
        } else if (screenId == 60) {
            if (gameMode == 0) {
                if (missionWon) {
                    // Story entries use '|' to mark line ends for splitPageLines.
                    pageText = new String[]{"Mission succeeded.|The R.A.T.S have|colonized and|officially taken over|", "Cafe Ratoulette!|"};
                } else {
                    pageText = new String[]{"After years of|watching many good|rats die while|trying to make an|",
                            "honest living in|Cafe Ratoulette,|the R.A.T.S have|decided to take|",
                            "matters into their|own hands. Under|the command of|General Ratmandoo,|",
                            "the Rodent Assault|Tactical Squad will|infiltrate the cafe|to search, eat and|",
                            "DESTROY!|"};
                }
            } else {
                pageText = new String[]{"Test your assault|skills in Cafe|Ratoulette by|grabbing all the|", "food you can while|avoiding death by|a rolling pin!|"};
            }
        }
    }

    /**
     * Lowers the meter by m, never below 0.
     */
    public static void reduceMeter(int m) {
        if ((meter - m) <= 0) {
            meter = 0;
        } else {
            meter = meter - m;
        }
    }

    /**
     * Triangle wave over animTick with period range * 2. For range 5 it steps 0,1,2,3,4,5,4,3,2,1
     * and repeats. Every caller passes 2 or more, so the modulus is never zero.
     */
    private static int oscillate(int range) {
        int result;

        if (animTick % (range * 2) < range) {
            result = animTick % (range * 2);
        } else {
            result = (range * 2) - animTick % (range * 2);
        }

        return result;
    }

    /**
     * Sleeps for ms milliseconds; an interruption or other exception just ends the sleep early.
     */
    public static void sleepMillis(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    /**
     * This class treats key code -7 as the right soft key and -6 as the left.
     */
    private static boolean isRightSoftKey(int keyCode) {
        if (keyCode == -7) {
            return true;
        }
        return false;
    }

    private static boolean isLeftSoftKey(int keyCode) {
        if (keyCode == -6) {
            return true;
        }
        return false;
    }

    /**
     * Screens 11, 70 and 43 switch at once with no curtains. Every other target starts the curtain
     * sequence, and its loader starts when the curtains meet.
     */
    public final void switchScreen(int targetScreen) {
        if (targetScreen != 11 && targetScreen != 70 && targetScreen != 43) {
            // Input stays off until the curtains fully open.
            transitioning = true;
            inputEnabled = false;

            // Play and the main menu use the loading-bar hold, which waits for loadStep; setScreen
            // makes it 6 for these two screens.
            if (targetScreen != 90 && targetScreen != 12) {
                transitionKind = 0;
            } else {
                transitionKind = 1;
                loadStep = 0;
            }

            holdCounter = 0;
            transitionPhase = 0;
            pendingScreen = targetScreen;
            return;
        }

        // 43 and 70 show the loading-dots screen 32 while their loader works.
        if (targetScreen != 43 && targetScreen != 70) {
            screenId = targetScreen;
        } else {
            screenId = 32;
        }
        new AssetLoader(this, targetScreen).start();
    }

    /**
     * Flips the sound flag and updates the label in soundItem, mainMenu and pauseMenu. Turning
     * sound on restarts the track for the current screen: 1 in play, 0 elsewhere.
     */
    private void toggleSound() {
        try {
            //Check the current sound state...
            if (sound.enabled) {
                //...if on, turn off...
                mainMenu[3] = pauseMenu[2] = soundItem = texts[1];
                stopAllSounds();
                sound.enabled = false;
            } else {
                //...if off, turn on.
                mainMenu[3] = pauseMenu[2] = soundItem = texts[0];
                sound.enabled = true;
                if (screenId == 90) {
                    stopAllSounds();
                    playTrack(1);
                } else {
                    restartMusic = true;
                    playTrack(0);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops channels 0 to 11. Any exception, including one from a null player, is swallowed.
     */
    public static void stopAllSounds() {
        try {
            for (int i = 0; i < 12; i++) {
                sound.stop(i);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Track 0 is the menu music and starts only while restartMusic is set, so repeated calls keep
     * it going. Any other track first stops channels 1-11, leaving channel 0 alone, then plays
     * track 1 with count -1 and the others with count 1.
     */
    public static void playTrack(int track) {
        try {
            if (track == 0) {
                if (restartMusic) {
                    sound.play(0, -1);
                }

                restartMusic = false;
            } else {
                try {
                    for (int i = 1; i < 12; i++) {
                        sound.stop(i);
                    }
                } catch (Exception e) {
                }

                if (track == 1) {
                    sound.play(1, -1);
                } else {
                    sound.play(track, 1);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * A failed creation leaves sound null. The try/catch around each use absorbs that.
     */
    private static final void createSound() {
        try {
            sound = new SoundPlayer();
        } catch (Exception e) {
        }
    }

    /**
     * Prepares the requested screen: loads the run state for 90, does first-time setup on 11,
     * builds the menus on 12, and loads images and text for the page screens. It then sets
     * screenId and forces a paint.
     */
    public final void setScreen(int screenId) {
        paused = false;
        if (screenId == 90) {
            loadLevel();
        } else if (screenId == 11) {
            // On profiles containing 2.0, vibration starts switched on.
            if (System.getProperty("microedition.profiles").indexOf("2.0", 0) >= 0) {
                vibrateOn = true;
                vibrateSupported = true;
            }
            createSound();
            midlet.splash.advanceProgress();
            // The contact address comes from the application property "email" and is shown when a
            // request fails.
            email = midlet.getAppProperty("email");
            try {
                progress = new Progress();
            } catch (Exception e) {
            }
            // Loads the saved table, score and unlocked count, then writes them straight back
            // through save.
            scoreTable = progress.table;
            score = progress.scores[1];
            unlockedLevels = progress.unlockedLevels;
            progress.save(score, unlockedLevels, scoreTable);
            midlet.splash.advanceProgress();
            try {
                if (mediumFontImg == null) {
                    mediumFontImg = Image.createImage("/MediumChars.i");
                }
                midlet.splash.advanceProgress();
                if (smallFontImg == null) {
                    smallFontImg = Image.createImage("/SmallChars.i");
                }
                midlet.splash.advanceProgress();
                if (iconsImg == null) {
                    iconsImg = Image.createImage("/Icons.i");
                }
                if (diamondImg == null) {
                    diamondImg = Image.createImage("/Diamond.i");
                }
                midlet.splash.advanceProgress();
                if (topPanelImg == null) {
                    topPanelImg = Image.createImage("/TopPanel.i");
                }
                if (transitionImg == null) {
                    transitionImg = Image.createImage("/Transition.i");
                }
                midlet.splash.advanceProgress();
                if (arrowImg == null) {
                    arrowImg = Image.createImage("/LRUD.i");
                }
                if (loadingBarImg == null) {
                    loadingBarImg = Image.createImage("/loadingBar.i");
                }
                midlet.splash.advanceProgress();
                // Sizes are cached for the drawRegion calls.
                topPanelW = topPanelImg.getWidth();
                topPanelH = topPanelImg.getHeight();
                transitionW = transitionImg.getWidth();
                transitionH = transitionImg.getHeight();
                arrowW = arrowImg.getWidth();
                arrowH = arrowImg.getHeight();
                iconsImg.getWidth();
                iconsImg.getHeight();
                midlet.splash.advanceProgress();
                if (titleImg == null) {
                    titleImg = Image.createImage("/Title.i");
                }
            } catch (Exception e) {
                System.out.println("Image not found\n" + e);
            }
            midlet.splash.advanceProgress();
            restartMusic = true;
            playTrack(0);
            if (vibrateOn) {
                vibrateItem = texts[2];
            }
            tick = 0;
            // Hands the display from the splash to this canvas and drops the splash references so
            // they can be collected.
            midlet.display.setCurrent(midlet.gameScreen);
            midlet.splash.logo = null;
            midlet.splash = null;
        } else if (screenId == 12) {
            // Rebuilt on every visit, picking up the current soundItem and vibrateItem labels.
            mainMenu = new String[]{texts[8], texts[9], texts[10], soundItem, texts[11], texts[12], texts[13], texts[6]};
            if (vibrateSupported) {
                // With vibration the pause menu has five rows, with sound at 2 and vibrate at 3.
                // Without it there are four rows, so the last row is index 3 or 4.
                pauseMenu = new String[]{texts[4], texts[5], soundItem, vibrateItem, texts[6]};
            } else {
                pauseMenu = new String[]{texts[4], texts[5], soundItem, texts[6]};
            }
            playTrack(0);
            tick = 0;
            // The main menu has no loading work left, so the curtain hold ends right away.
            loadStep = 6;
            requestFailed = false;
        } else if (screenId != 42 && screenId != 41 && screenId != 60 && screenId != 50 && screenId != 72) {
            // The exit screen loads the title image again if releaseImages dropped it, and
            // restarts tick for the 40-tick timeout.
            if (screenId == 20) {
                try {
                    if (titleImg == null) {
                        titleImg = Image.createImage("/Title.i");
                    }
                } catch (Exception e) {
                    System.out.println("Image not found\n" + e);
                }
                tick = 0;
            }
        } else {
            // Page screens start on help page 0 with the menu music.
            helpPage = 0;
            playTrack(0);
            if (screenId == 72) {
                try {
                    if (avatarImg == null) {
                        avatarImg = Image.createImage("/Avatar.i");
                    }
                } catch (Exception e) {
                    System.out.println("Image not found\n" + e);
                }
                fadeStep = 0;
                tutorialActive = false;
                // Unlock the next mission
                if (missionWon && level == unlockedLevels - 1 && level < 8) {
                    // Winning the newest open mission opens the next one and moves the cursor to
                    // it. For example, winning level 2 with unlockedLevels 3 gives level 3 and
                    // unlockedLevels 4, saved with a zero score.
                    level++;
                    unlockedLevels++;
                    progress.save(0, unlockedLevels, scoreTable);
                }
                // Cleared so that coming back to this screen does not unlock twice.
                missionWon = false;
            } else if (screenId != 50) {
                try {
                    if (screenId == 60) {
                        if (story1Img == null) {
                            story1Img = Image.createImage("/Story1.i");
                        }
                        if (story2Img == null) {
                            story2Img = Image.createImage("/Story2.i");
                        }
                        if (avatarImg == null) {
                            avatarImg = Image.createImage("/Avatar.i");
                        }
                        // The avatar sheet holds two frames stacked vertically.
                        avatarW = avatarImg.getWidth();
                        avatarH = avatarImg.getHeight() / 2;
                    } else if (screenId == 41) {
                        if (helpImg == null) {
                            helpImg = Image.createImage("/LargeWord_Help.i");
                        }
                        if (itemImg == null) {
                            itemImg = Image.createImage("/Item.i");
                        }
                        if (jellyImg == null) {
                            jellyImg = Image.createImage("/Jelly.i");
                        }
                        if (bottleImg == null) {
                            bottleImg = Image.createImage("/Bottle.i");
                        }
                        jellyWidth = jellyImg.getWidth();
                        bottleWidth = bottleImg.getWidth();
                    }
                } catch (Exception e) {
                    System.out.println("Image not found\n" + e);
                }
                loadScreenText(screenId);
                pageCount = pageText.length;
                // Starts on the first page: with pageCount equal to the length, splitPageLines
                // picks index 0.
                wrappedLines = splitPageLines(pageCount);
                tick = 0;
            }
            pauseSel = 0;
            pageScroll = 0;
        }

        try {
            if ((screenId == 42 || screenId == 70 || screenId == 50) && largeWordImg == null) {
                largeWordImg = Image.createImage("/LargeWord.i");
            }
        } catch (Exception e) {
            System.out.println("Image not found\n" + e);
        }

        // Lets the curtains reopen for screens without a loading-bar hold. Screens 90 and 12
        // reopen through loadStep instead.
        if (screenId != 90 && screenId != 12) {
            transitioning = true;
        }
        // screenId is set last, so the timer and paint keep handling the old screen until setup is
        // done.
        this.screenId = screenId;
        repaint();
        serviceRepaints();
        System.gc();
    }

    /**
     * Drops per-screen images so they can be collected. Fonts, icons, frame pieces, the splash,
     * chef, title-free pieces such as the loading bar, and the back buffer are kept.
     */
    public static void releaseImages() {
        bgImg = null;
        largeWordImg = null;
        pinImg = null;
        bigSplatImg = null;
        splatImg = null;
        story1Img = null;
        titleImg = null;
        bgLayer3Img = null;
        soundIconImg = null;
        scoresIconImg = null;
        exitIconImg = null;
        exitAnimImg = null;
        chefAttackImg = null;
        bannerImg = null;
        helpIconImg = null;
        itemImg = null;
        inviteIconImg = null;
        avatarImg = null;
        tableImg = null;
        bgLayer1Img = null;
        helpImg = null;
        scoresAnimImg = null;
        aboutIconImg = null;
        bottleImg = null;
        ratFrames = null;
        story2Img = null;
        speakerImg = null;
        digitsImg = null;
        jellyImg = null;
        helpAnimImg = null;
        inviteWordImg = null;
        noteImg = null;
        floorImg = null;
        bgLayer2Img = null;
        shadowImg = null;
        digitSlotImg = null;

        System.gc();
    }

    /**
     * Draws two curtains whose edges meet at mid-screen. Steps 0-10 move the top edge from -20 to
     * 90 and steps 26-35 take it from 90 back to -9. Between them a bar grows to 20 pixels at
     * steps 17-19 and shrinks again. The lower curtain mirrors the upper one at 219 - top.
     */
    private void drawCurtains(Graphics graphics, int kind) {
        int barHeight = 0;
        int top;
        if (transitionPhase <= 10) {
            top = 11 * transitionPhase - 20;
        } else if (transitionPhase >= 26) {
            top = 110 + 11 * (26 - transitionPhase) - 20;
        } else {
            top = 90;
            if (transitionPhase < 17) {
                // For example, step 14 gives 20 - 6 = 14 pixels.
                barHeight = 20 - 2 * (17 - transitionPhase);
            } else if (transitionPhase > 19) {
                barHeight = 20 - 2 * (transitionPhase - 19);
            } else {
                barHeight = 20;
            }
        }
        int bottom;
        // At step 18 the bars span 90-110 and 109-129, closing the middle.
        int barBottom = (bottom = 220 - top - 1) - barHeight;
        graphics.setColor(55, 33, 1);
        graphics.fillRect(0, top, 176, barHeight);
        graphics.fillRect(0, barBottom, 176, barHeight);
        if (kind == 1 && transitionPhase == 18) {
            // Loading bar in the middle of the closed curtains
            int half = 11 * holdCounter;
            // Kind-1 loading bar, with half = 11 * holdCounter, up to 55. Before loadStep 5, a
            // white bar shows one 20-pixel segment per loading step. After that, all five segments
            // show through a clip as wide as the bar.
            if (loadStep < 5) {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(88 - half, 105, half * 2, 10);
                for (int i = 0; i < (loadStep > 5 ? 5 : loadStep); i++) {
                    graphics.drawImage(loadingBarImg, 38 + i * 20, 105, 20);
                }
            } else {
                graphics.setClip(88 - half, 105, half * 2, 10);
                for (int i = 0; i < 5; i++) {
                    graphics.drawImage(loadingBarImg, 38 + i * 20, 105, 20);
                }
                graphics.setClip(0, 0, 176, 220);
            }
            graphics.drawImage(transitionImg, 88 - half, top + barHeight - 16, 20);
            // Transforms 2, 1 and 3 are the Sprite values for mirror, mirror-rotate-180 and
            // rotate-180, which give the other three corners from one image.
            graphics.drawRegion(transitionImg, 0, 0, transitionW, transitionH, 2, 88 + half, top + barHeight - 16, 24);
            graphics.drawRegion(transitionImg, 0, 0, transitionW, transitionH, 1, 88 - half, top + barHeight + 16, 36);
            graphics.drawRegion(transitionImg, 0, 0, transitionW, transitionH, 3, 88 + half, top + barHeight + 16, 40);
            graphics.setClip(65 - half, 0, 23, 220);
            graphics.drawImage(diamondImg, 88 - half, top + barHeight - 16, 17);
            graphics.setClip(88 + half, 0, 23, 220);
            graphics.drawImage(diamondImg, 88 + half, barBottom - 16 + 1, 17);
            graphics.setClip(0, 0, 176, 220);
        } else {
            graphics.setClip(0, top, 176, barHeight);
            graphics.drawImage(diamondImg, 88, top + barHeight - 16, 17);
            graphics.setClip(0, barBottom, 176, barHeight);
            graphics.drawImage(diamondImg, 88, barBottom - 16 + 1, 17);
            graphics.setClip(0, 0, 176, 220);
        }
        // Gradients fill the curtains; the lower one uses the same colours in reverse order.
        fillBands(graphics, 0, 0, 176, top, 10, 1, "225|134|56|106|64|4|");
        fillBands(graphics, 0, bottom, 176, top, 10, 1, "106|64|4|225|134|56|");
        // Four coloured lines give each curtain edge a bevel.
        graphics.setColor(252, 218, 4);
        graphics.fillRect(0, top, 176, 1);
        graphics.fillRect(0, bottom, 176, 1);
        graphics.setColor(244, 246, 244);
        graphics.fillRect(0, top + 1, 176, 1);
        graphics.fillRect(0, bottom - 1, 176, 1);
        graphics.setColor(252, 186, 20);
        graphics.fillRect(0, top + 2, 176, 1);
        graphics.fillRect(0, bottom - 2, 176, 1);
        graphics.setColor(148, 90, 4);
        graphics.fillRect(0, top + 3, 176, 1);
        graphics.fillRect(0, bottom - 3, 176, 1);
        graphics.drawImage(transitionImg, 0, top, 20);
        graphics.drawRegion(transitionImg, 0, 0, transitionW, transitionH, 2, 176, top, 24);
        graphics.drawRegion(transitionImg, 0, 0, transitionW, transitionH, 1, 0, bottom, 36);
        graphics.drawRegion(transitionImg, 0, 0, transitionW, transitionH, 3, 176, bottom, 40);
    }

    /**
     * Paints the 312x128 scenery once per run through bgGraphics. It draws wall bands, bevel lines
     * and a middle band, then the layer images cropped by clip windows, then three pairs of tables
     * along the bottom edge.
     */
    private static void drawBackground() {
        bgGraphics.setColor(83, 50, 3);
        bgGraphics.fillRect(0, 0, 312, 13);
        bgGraphics.fillRect(0, 93, 312, 35);
        bgGraphics.setColor(114, 69, 5);
        bgGraphics.fillRect(0, 13, 312, 80);
        bgGraphics.setColor(204, 186, 88);
        bgGraphics.fillRect(0, 13, 312, 1);
        bgGraphics.fillRect(0, 93, 312, 1);
        bgGraphics.setColor(158, 94, 4);
        bgGraphics.fillRect(0, 14, 312, 1);
        bgGraphics.fillRect(0, 94, 312, 1);
        bgGraphics.setColor(118, 70, 4);
        bgGraphics.fillRect(0, 15, 312, 1);
        bgGraphics.fillRect(0, 95, 312, 1);
        bgGraphics.setColor(44, 26, 1);
        bgGraphics.fillRect(0, 16, 312, 1);
        bgGraphics.fillRect(0, 96, 312, 1);
        bgGraphics.setColor(86, 38, 10);
        bgGraphics.fillRect(0, 50, 312, 28);
        bgGraphics.setColor(104, 50, 18);
        bgGraphics.fillRect(0, 52, 312, 24);
        bgGraphics.setClip(0, 0, 312, 40);
        bgGraphics.drawImage(bgLayer1Img, 312, 0, 17);
        bgGraphics.drawImage(bgLayer1Img, 0, 0, 17);
        bgGraphics.drawImage(bgLayer1Img, tableW * 3, -40, 17);
        bgGraphics.setClip(0, 9, 312, 12);
        bgGraphics.drawImage(bgLayer2Img, tableW * 2, 9, 17);
        bgGraphics.setClip(0, 9, 312, 19);
        bgGraphics.drawImage(bgLayer2Img, tableW * 4, -3, 17);
        bgGraphics.setClip(0, 19, 312, 68);
        bgGraphics.drawImage(bgLayer3Img, tableW, 19, 17);
        bgGraphics.drawImage(bgLayer3Img, tableW * 5, -49, 17);
        bgGraphics.setClip(0, 40, 312, 68);
        bgGraphics.drawImage(bgLayer3Img, tableW * 3, -96, 17);
        bgGraphics.setClip(0, 0, 312, 128);
        for (int i = 0; i < 3; i++) {
            // Each table is drawn twice, as is and mirrored, meeting at x tableW + 2 * tableW * i.
            bgGraphics.drawImage(tableImg, tableW + tableW * 2 * i, 128, 40);
            bgGraphics.drawRegion(tableImg, 0, 0, tableW, tableH, 2, tableW + tableW * 2 * i, 128, 36);
        }
        bgGraphics.setClip(0, 0, 312, 128);
    }

    /**
     * Draws the play area, rows 28-196: scenery, chef, floor, obstacles, items, strike, player,
     * indicators and overlays, or the pause popup while paused.
     */
    private void drawGameWorld() {
        bufferGraphics.setClip(0, 28, 176, 169);
        bufferGraphics.setColor(255, 255, 255);
        bufferGraphics.fillRect(0, 28, 176, 169);
        // The 312-pixel strip leaves a gap once bgScroll passes 136 (312 - 176), so a second copy
        // fills it in at x 312 - bgScroll.
        if (bgScroll > 136) {
            bufferGraphics.drawImage(bgImg, 176 - (bgScroll - 136), 28, 20);
        }
        bufferGraphics.drawImage(bgImg, -bgScroll, 28, 20);
        int bob = 0;
        if (!paused) {
            // bob puts sprites 2 pixels lower for 3 of every 6 ticks.
            if (animTick % 6 < 3) {
                bob = 2;
            }
            // The chef uses the attack image during steps 1-5 of a strike in play, and during the
            // end phase unless the stage was cleared.
            if (tick < 10010 && (pinTimer == 0 || pinTimer >= 6) || stageCleared) {
                bufferGraphics.drawImage(chefImg, chefX, 156 + bob, 40);
            } else {
                bufferGraphics.drawImage(chefAttackImg, chefX, 156 + bob, 40);
            }
        }
        bufferGraphics.setColor(142, 86, 6);
        bufferGraphics.fillRect(0, 156, 176, 41);
        bufferGraphics.setColor(119, 73, 3);
        bufferGraphics.fillRect(0, 188 - shakeOffset, 176, 2);
        bufferGraphics.setColor(206, 146, 61);
        bufferGraphics.fillRect(0, 190 - shakeOffset, 176, 2);
        for (int i = 0; i < 9; i++) {
            bufferGraphics.drawImage(floorImg, i * 21, 156 - shakeOffset, 20);
        }
        if (!paused) {
            if (airBorne) {
                // The shadow is clipped to a 9-pixel band on the floor.
                bufferGraphics.setClip(0, 173 - shakeOffset, 176, 9);
                bufferGraphics.drawImage(shadowImg, playerX, 182 - shakeOffset, 33);
            }
            if (attackActive && tick < 10010) {
                if (attackKind == 0) {
                    bufferGraphics.setClip(0, 162, 176, 21);
                    // Jelly rows are 21 pixels tall.
                    bufferGraphics.drawImage(jellyImg, 176 - jellyX, 162 - 21 * jellyFrame, 24);
                    int lift;
                    if (animTick % 10 < 5) {
                        // lift runs 40 to 44, then 45 down to 41, so the items bob.
                        lift = 40 + animTick % 10;
                    } else {
                        lift = 50 - animTick % 10;
                    }
                    // Eaten items show their points instead
                    if (!dashing && !attackSkipped && jumpHeight >= 91 && itemX1 >= 73) {
                        // Once the hop is high enough and an item has reached its spot, its point
                        // value replaces the sprite. The top item needs height 91 and itemX1 >=
                        // 73, the middle one 65 and 78, the bottom one 39 and 83.
                        if (itemX1 >= 73) {
                            drawText(bufferGraphics, "&" + pointValues[2], 176 - itemX1, 86 - lift + 5, 2, 1);
                        }
                    } else {
                        bufferGraphics.setClip(0, 86 - lift, 176, 28);
                        // The row offset 28 * lane selects the item picture.
                        bufferGraphics.drawImage(itemImg, 176 - itemX1, 86 - 28 * laneOrder[2] - lift, 17);
                    }
                    if (!dashing && !attackSkipped && jumpHeight >= 65 && itemX2 >= 78) {
                        if (itemX2 >= 78) {
                            drawText(bufferGraphics, "&" + pointValues[1], 176 - itemX2, 117 - lift + 5, 2, 1);
                        }
                    } else {
                        bufferGraphics.setClip(0, 117 - lift, 176, 28);
                        bufferGraphics.drawImage(itemImg, 176 - itemX2, 117 - 28 * laneOrder[1] - lift, 17);
                    }
                    if (!dashing && !attackSkipped && jumpHeight >= 39 && itemX3 >= 83) {
                        if (itemX3 >= 83) {
                            drawText(bufferGraphics, "&" + pointValues[0], 176 - itemX3, 148 - lift + 5, 2, 1);
                        }
                    } else {
                        bufferGraphics.setClip(0, 148 - lift, 176, 28);
                        bufferGraphics.drawImage(itemImg, 176 - itemX3, 148 - 28 * laneOrder[0] - lift, 17);
                    }
                } else if (attackKind == 2) {
                    // During a run-off the bottles blink every two ticks.
                    if (dashing && tick % 4 < 2 || !dashing) {
                        bufferGraphics.setClip(0, 152, 176, 40);
                        for (int i = 0; i < 5; i++) {
                            bufferGraphics.drawImage(bottleImg, 176 - bottleX + i * bottleSpacing, 152 - (tick % 6 < 3 ? 0 : 40), 20);
                        }
                    }
                    if (!stageCleared) {
                        if (!playerHit) {
                            // Shows the chain count once a bottle has been cleared, and texts[15]
                            // blinking from five on.
                            drawText(bufferGraphics, bottleChain > 0 ? texts[14] + " &" + bottleChain : texts[14], 88, 84, 2, 1);
                            if (tick % 6 < 3 && bottleChain >= 5) {
                                drawText(bufferGraphics, texts[15], 88, 96, 2, 1);
                            }
                        } else {
                            drawText(bufferGraphics, texts[16], 88, 84, 2, 1);
                        }
                    }
                }
            }
            // Chef's rolling pin
            if (pinTimer > 0 && !stageCleared) {
                // End-phase strike: three pin positions for steps 1-3, 4-7 and 8 on, with a small
                // splat at steps 5-6 and a big one from step 7.
                if (tick >= 10010) {
                    if (pinTimer < 4) {
                        bufferGraphics.setClip(0, 156 + bob - 96 + 36, 176, 85);
                        bufferGraphics.drawImage(pinImg, chefX - 20, 156 + bob - 96 - 170 + 36, 20);
                    } else if (pinTimer < 8) {
                        bufferGraphics.setClip(0, 156 + bob - 96 + 43, 176, 85);
                        bufferGraphics.drawImage(pinImg, chefX - 38, 156 + bob - 96 - 255 + 43, 20);
                    } else {
                        bufferGraphics.setClip(0, 156 + bob - 96 + 72, 176, 85);
                        bufferGraphics.drawImage(pinImg, chefX - 75, 156 + bob - 96 - 340 + 72, 20);
                    }
                    bufferGraphics.setClip(0, 28, 176, 169);
                    if (pinTimer > 6) {
                        bufferGraphics.drawImage(bigSplatImg, 88, 112, 3);
                    } else if (pinTimer > 4) {
                        bufferGraphics.drawImage(splatImg, 88, 110, 3);
                    }
                } else if (pinTimer < 3) {
                    // During play the pin is raised for steps 1-2 and comes down for steps 3-5.
                    // From step 6 on it is not drawn.
                    bufferGraphics.setClip(0, 156 + bob - 96 + 16, 176, 85);
                    bufferGraphics.drawImage(pinImg, chefX - 19, 156 + bob - 96 + 16, 20);
                } else if (pinTimer < 6) {
                    bufferGraphics.setClip(0, 156 + bob - 96 + 71, 176, 85);
                    bufferGraphics.drawImage(pinImg, chefX - 30, 156 + bob - 96 + 71 - 85, 20);
                }
            }
            // After a loss, the player disappears once the strike passes step 4.
            if (tick < 10010 || tick >= 10010 && pinTimer <= 4) {
                bufferGraphics.setClip(0, 28, 176, 169);
                bufferGraphics.drawImage(ratFrames[spriteFrame], playerX, playerY, 33);
                if (windupStep > 0 && tick < 10010) {
                    // Wind-up gauge: a 28-pixel bar that fills with windupStep. For example, step
                    // 10 of 20 shows 14 pixels.
                    fillFrame(bufferGraphics, 68, 152, 5, 30, "108|66|4|55|33|1|255|128|0|&");
                    if (windupStep < windupMax) {
                        fillFrame(bufferGraphics, 69, 181 - windupStep * 28 / windupMax, 3, windupStep * 28 / windupMax, "248|0|0|250|80|0|&");
                        // Blinks the item hint above the player with period windupMax / 3, visible
                        // for the first half of each period. windupMax never goes below 6, so both
                        // divisors stay at least 1.
                        if (canJump && animTick % (windupMax / 3) < windupMax / 6) {
                            bufferGraphics.setClip(0, playerY - 50, 176, 28);
                            bufferGraphics.drawImage(itemImg, playerX + 15, playerY - 50 - 140, 17);
                        }
                    } else {
                        fillFrame(bufferGraphics, 69, 153, 3, 28, "248|0|0|250|80|0|&");
                    }
                }
                // The jump marker shows while a jump is possible and the obstacle is near: a jelly
                // within 30 pixels of its scoring point, a bottle row past 58 with fewer than five
                // cleared, or any wind-up.
                if (canJump && tick < 10010 && showTarget && (attackKind == 0 && jellyX >= 88 - jellyWidth / 2 - 30 || attackKind == 2 && bottleX > 58 && bottleChain < 5 || attackKind == 1)) {
                    bufferGraphics.setClip(0, 100, 176, 28);
                    bufferGraphics.drawImage(itemImg, 88, 100 - 28 * (animTick % 6 < 3 ? 6 : 7), 17);
                }
            }
            if (meter < 100 && popupTimer > 0 && !stageCleared && indicatorIcon >= 0) {
                // The indicator word floats up from y 108 as popupTimer climbs.
                drawLargeWord(indicatorIcon, 132, 110 - popupTimer, 1, 16);
                if (indicatorIcon == 0 && combo > 0) {
                    drawText(bufferGraphics, texts[17] + combo, 132, 110 - popupTimer + 30, 2, 1);
                }
            }
            // Start countdown
            if (tick <= stageTime) {
                if (tick > stageTime - 6) {
                    // Countdown in the last 24 ticks before stageTime. For 18 ticks, row 8 shows
                    // through a fixed 26-pixel window at x 75, with the image moved 26 pixels
                    // every 6 ticks so a different slice shows. Row 9 fills the final 6 ticks.
                    drawLargeWord(9, 88, 110, 1, 2);
                } else if (tick > stageTime - 12) {
                    drawLargeWord(8, 114, 110, 1, 2);
                } else if (tick > stageTime - 18) {
                    drawLargeWord(8, 88, 110, 1, 2);
                } else if (tick > stageTime - 24) {
                    drawLargeWord(8, 62, 110, 1, 2);
                }
            }
            // Danger border
            if (tick < 10010 && tick % 6 < 3 && (meter >= 80 || gameMode == 0 && timeLeft < 5 && level > 1)) {
                // The red border blinks every 3 ticks while the meter is at 80 or more, or in
                // missions above 1 with under 5 seconds left.
                bufferGraphics.setClip(0, 28, 176, 169);
                bufferGraphics.setColor(255, 0, 0);
                bufferGraphics.fillRect(0, 28, 176, 3);
                bufferGraphics.fillRect(0, 28, 3, 169);
                bufferGraphics.fillRect(173, 28, 3, 169);
                bufferGraphics.fillRect(0, 194, 176, 3);
            }
            // Odd missions show a progress bar: combo progress on levels 3, 5 and 7, elapsed time
            // on level 1. For example, eatCount 4 of 10 fills 23 of 58 pixels, and 30 seconds left
            // of 60 fills 29.
            if (gameMode == 0 && level != 0 && level % 2 == 1 && level != 2 && tick >= stageTime) {
                int fill = 58;
                String label;
                if (level > 2) {
                    label = texts[17];
                    if (eatCount < eatTarget) {
                        fill = eatCount * 58 / eatTarget;
                    }
                } else {
                    label = texts[18];
                    if (timeLeft > 0) {
                        fill = (60 - timeLeft) * 58 / 60;
                    }
                }
                drawText(bufferGraphics, label, 5, 30, 1, 0);
                int barX = 5 + textWidth(label, 1);
                fillFrame(bufferGraphics, barX, 32, 60, 5, "108|66|4|55|33|1|&");
                fillFrame(bufferGraphics, barX + 1, 33, fill, 3, "248|0|0|250|80|0|&");
            }
        } else {
            // Pause popup opening / closing
            if (popupOpening && fadeStep < 8) {
                // The pause popup grows one step per frame to 7, and then the menu appears.
                // Closing shrinks it to 1 and unpauses. Input is off while it moves.
                inputEnabled = false;
                fadeStep++;
                if (fadeStep >= 7) {
                    fadeStep = 7;
                    menuActive = 1;
                    meterDirty = true;
                    inputEnabled = true;
                }
            } else if (!popupOpening && fadeStep > 1) {
                inputEnabled = false;
                fadeStep--;
                if (fadeStep <= 1) {
                    fadeStep = 1;
                    paused = false;
                    meterDirty = true;
                    inputEnabled = true;
                }
            }
            // At step 7 the popup is 112 by 132 pixels, centred on 88, 112.
            int halfW = fadeStep * 8;
            int halfH = fadeStep * 8 + 10;
            bufferGraphics.setClip(0, 28, 176, 169);
            fillFrame(bufferGraphics, 88 - halfW, 112 - halfH, halfW * 2, halfH * 2, "252|218|44|244|246|244|252|186|20|108|66|4|&");
            fillBands(bufferGraphics, 88 - halfW + 4, 112 - halfH + 4, halfW * 2 - 8, halfH * 2 - 8, 10, 1, panelColors);
            bufferGraphics.drawImage(transitionImg, 88 - halfW, 112 - halfH, 20);
            bufferGraphics.drawRegion(transitionImg, 0, 0, transitionW, transitionH, 2, 88 + halfW, 112 - halfH, 24);
            bufferGraphics.drawRegion(transitionImg, 0, 0, transitionW, transitionH, 1, 88 - halfW, 112 + halfH, 36);
            bufferGraphics.drawRegion(transitionImg, 0, 0, transitionW, transitionH, 3, 88 + halfW, 112 + halfH, 40);
        }
        // After a loss, the end words are drawn. After a mission ends, the win or fail lines
        // appear, with the second line blinking.
        if (levelEnded && !stageCleared) {
            drawLargeWord(4, 88, 112, 8, 2);
            drawLargeWord(5, 88, 112, 4, 2);
        } else if (gameMode == 0 && tick >= 10010 && stageCleared) {
            if (missionWon) {
                if (level == 0) {
                    drawText(bufferGraphics, texts[19], 88, 76, 2, 1);
                } else {
                    drawText(bufferGraphics, texts[20] + level, 88, 76, 2, 1);
                }
                if (animTick % 10 < 5) {
                    drawText(bufferGraphics, texts[21], 88, 92, 2, 1);
                }
            } else {
                drawText(bufferGraphics, texts[22], 88, 76, 2, 1);
                if (animTick % 10 < 5) {
                    drawText(bufferGraphics, texts[23], 88, 92, 2, 1);
                }
            }
        }
        // Tip panel over the top of the play area, with the continue prompt blinking below.
        if (showTutorial) {
            fillFrame(bufferGraphics, 0, 28, 176, 73, "252|218|44|244|246|244|252|186|20|108|66|4|&");
            fillBands(bufferGraphics, 4, 32, 168, 65, 10, 1, panelColors);
            String[] lines;
            if (tutorialStep == 1) {
                lines = new String[]{"Press 5 to jump", "on jellies!"};
            } else if (tutorialStep == 2) {
                lines = new String[]{"Don't let the evil", "chef hit you! Press 5", "to avoid being hit."};
            } else if (tutorialStep == 3) {
                lines = new String[]{"Don't trip over the", "bottles! Press 5 to", "jump over them."};
            } else {
                lines = new String[]{"Don't miss the jump", "or it will hurt!"};
            }
            for (int i = 0; i < lines.length; i++) {
                drawText(bufferGraphics, lines[i], 88, 36 + 12 * i, 1, 1);
            }
            if (animTick % 10 < 5) {
                drawText(bufferGraphics, texts[24], 88, 77, 1, 1);
            }
        }
        if (menuActive == 1) {
            // Rows are 20 pixels apart and centred on y 112; with five rows the first is at 67.
            int top = 112 - pauseMenu.length * 20 / 2 + 5;
            for (int i = 0; i < pauseMenu.length; i++) {
                if (i != pauseSel) {
                    drawText(bufferGraphics, pauseMenu[i], 88, top + i * 20, 1, 1);
                }
            }
            // The selected row is drawn in the medium font, one pixel higher, with arrows swinging
            // just outside its text width.
            drawText(bufferGraphics, pauseMenu[pauseSel], 88, top - 1 + pauseSel * 20, 2, 1);
            bufferGraphics.drawImage(arrowImg, 88 - textWidth(pauseMenu[pauseSel], 2) / 2 - 3 - oscillate(5), top + 4 + pauseSel * 20, 10);
            bufferGraphics.drawRegion(arrowImg, 0, 0, arrowW, arrowH, 2, 88 + textWidth(pauseMenu[pauseSel], 2) / 2 + 3 + oscillate(5), top + 4 + pauseSel * 20, 6);
        }
        if (cheatMode) {
            drawText(bufferGraphics, "Cheat!", 0, 28, 1, 0);
        }
    }

    /**
     * Redraws the 28-pixel top strip: frame, gradient and heading, the clock and score bar in
     * missions, and the five score digits.
     */
    private void drawHud() {
        bufferGraphics.setClip(0, 0, 176, 28);
        fillFrame(bufferGraphics, 0, 0, 176, 28, "252|218|4|244|246|244|252|186|20|108|66|4|&");
        fillBands(bufferGraphics, 4, 4, 168, 20, 10, 0, "106|64|4|225|134|56|");
        bufferGraphics.drawImage(topPanelImg, 0, 0, 20);
        bufferGraphics.drawRegion(topPanelImg, 0, 0, topPanelW, topPanelH, 2, 176, 0, 24);
        int digitY = 14;
        drawLargeWord(7, 111, 13, 8, 2);
        if (gameMode == 0 && level > 0) {
            bufferGraphics.setClip(0, 0, 176, 28);
            bufferGraphics.drawImage(itemImg, 20, -224, 20);
            // Mission clock, shown for every mission except row 0.
            drawText(bufferGraphics, "" + timeLeft, 33, 10, 2, 1);
            // Missions 2-8 add a score bar and raise the digits to y 11 to fit it. For example,
            // score 150 of 300 fills 29 of 58 pixels.
            if (level > 1) {
                digitY = 11;
                fillFrame(bufferGraphics, 97, 19, 60, 5, "108|66|4|55|33|1|&");
                if (score < scoreTarget) {
                    fillFrame(bufferGraphics, 98, 20, score * 58 / scoreTarget, 3, "248|0|0|250|80|0|&");
                } else {
                    fillFrame(bufferGraphics, 98, 20, 58, 3, "248|0|0|250|80|0|&");
                }
            }
        }
        // Score digits roll from the shown value to the new one
        for (int i = 0; i < 5; i++) {
            bufferGraphics.setClip(0, 0, 176, 28);
            // Digit slots run from the right: place 0 at x 151, and each higher place 12 pixels
            // further left.
            bufferGraphics.drawImage(digitSlotImg, 151 - i * 12, digitY, 3);
            if (digitAnim[i] <= 0) {
                bufferGraphics.setClip(0, digitY - 6, 176, 12);
                bufferGraphics.drawImage(digitsImg, 151 - i * 12, digitY - 6 - shownDigits[i] * 12, 17);
            } else {
                // Rolling: the old digit slides up in a clip that shrinks by digitAnim, while the
                // new digit rises into a clip that grows. At digitAnim 4 the old digit keeps 8
                // pixels and the new one shows 4.
                bufferGraphics.setClip(0, digitY - 6, 176, 12 - digitAnim[i]);
                bufferGraphics.drawImage(digitsImg, 151 - i * 12, digitY - 6 - shownDigits[i] * 12 - digitAnim[i], 17);
                bufferGraphics.setClip(0, digitY - 6 + (13 - digitAnim[i]), 176, digitAnim[i]);
                bufferGraphics.drawImage(digitsImg, 151 - i * 12, digitY - 6 + 13 - scoreDigits[i] * 12 - digitAnim[i], 17);
            }
        }
        // Stays clean until the next score or clock change.
        hudDirty = false;
    }

    /**
     * Redraws the bottom strip, rows 197-219: the soft-key icons and, outside the pause menu, the
     * meter frame, bar and markers.
     */
    private void drawPowerMeter() {
        bufferGraphics.setClip(0, 197, 176, 23);
        bufferGraphics.setColor(84, 51, 3);
        bufferGraphics.fillRect(0, 197, 176, 23);
        bufferGraphics.drawRegion(transitionImg, 0, 0, transitionW, transitionH, 1, -1, 221, 36);
        bufferGraphics.drawRegion(transitionImg, 0, 0, transitionW, transitionH, 3, 177, 221, 40);
        // Uses icon row 0 as the left icon, or row 2 while the pause menu is open.
        drawIcon(menuActive * 2, 4, 0);
        if (menuActive == 1) {
            drawIcon(3, 8, 0);
        } else {
            if (showPopup && tick % 4 < 2) {
                // The frame flashes red while showPopup is set.
                fillFrame(bufferGraphics, 45, 204, 100, 9, "255|0|0|255|128|128|108|66|4|55|33|1|&");
            } else {
                fillFrame(bufferGraphics, 45, 204, 100, 9, "252|218|4|252|186|20|108|66|4|55|33|1|&");
            }
            // Green below 33, orange below 66, red from 66 up.
            if (meter < 33) {
                bufferGraphics.setColor(19, 158, 65);
            } else if (meter < 66) {
                bufferGraphics.setColor(255, 153, 0);
            } else {
                bufferGraphics.setColor(255, 0, 0);
            }
            // The bar shows the room left, 100 - meter pixels; meter 30 leaves 70.
            bufferGraphics.fillRect(45, 207, 100 - meter, 3);
            bufferGraphics.setClip(0, 197, 176, 23);
            bufferGraphics.drawImage(iconsImg, 45, 125, 17);
            // The moving marker sits at 145 - meter and stops at 45 once the meter reaches 100.
            bufferGraphics.drawImage(iconsImg, 145 - (meter >= 100 ? 100 : meter), 107, 17);
        }
        bufferGraphics.setClip(0, 0, 176, 220);
        meterDirty = false;
    }

    /**
     * Fills the whole buffer for non-play screens. The main menu (12) gets banner, floor and a
     * lower frame; the story (60) gets black with pictures and a talking avatar; everything else
     * gets a 20-band gradient with corners.
     */
    private void drawMenuBackground() {
        fillFrame(bufferGraphics, 0, 0, 176, 220, "252|218|4|244|246|244|252|186|20|108|66|4|&");
        if (screenId == 12) {
            bufferGraphics.setColor(142, 86, 6);
            bufferGraphics.fillRect(4, 4, 168, 212);
            bufferGraphics.drawImage(bannerImg, 88, 73, 24);
            bufferGraphics.drawRegion(bannerImg, 0, 0, bannerW, bannerH, 2, 88, 73, 20);
            for (int i = 0; i < 8; i++) {
                bufferGraphics.drawImage(floorImg, 4 + i * 21, 73 + bannerH, 20);
            }
            fillFrame(bufferGraphics, 0, 73 + bannerH + floorH, 176, 220 - (73 + bannerH + floorH), "252|218|4|244|246|244|252|186|20|108|66|4|93|56|3|&");
            return;
        }
        if (screenId == 60) {
            bufferGraphics.setColor(0, 0, 0);
            bufferGraphics.fillRect(0, 0, 176, 220);
            bufferGraphics.drawImage(story1Img, 88, 20, 17);
            bufferGraphics.setClip(0, 74 - avatarH, 176, avatarH);
            // The avatar alternates frames every 4 ticks, and the second story picture nudges 2
            // pixels in time with it.
            bufferGraphics.drawImage(avatarImg, 10, 74 - avatarH - (tick % 8 < 4 ? 0 : avatarH), 20);
            bufferGraphics.drawImage(story2Img, 151, 74 + (tick % 8 >= 4 ? 0 : 2), 40);
            return;
        }
        fillBands(bufferGraphics, 4, 4, 168, 212, 20, 0, panelColors);
        bufferGraphics.drawImage(transitionImg, 0, 0, 20);
        bufferGraphics.drawRegion(transitionImg, 0, 0, transitionW, transitionH, 2, 176, 0, 24);
        bufferGraphics.drawRegion(transitionImg, 0, 0, transitionW, transitionH, 1, 0, 220, 36);
        bufferGraphics.drawRegion(transitionImg, 0, 0, transitionW, transitionH, 3, 176, 220, 40);
    }

    /**
     * Draws screen 11 (splash, dropping title, blinking prompt) or the main-menu carousel: the
     * selected item's box, its label, its animated icon and the side arrows.
     */
    private void drawMenuCarousel() {
        bufferGraphics.setClip(0, 0, 176, 220);
        if (screenId == 11) {
            bufferGraphics.drawImage(splashImg, 88, 0, 17);
            // The title falls in over ticks 0-4: tick 0 gives y -44, tick 4 gives 11, and from
            // tick 5 on it rests at 3.
            bufferGraphics.drawImage(titleImg, 88, 3 - (tick < 5 ? 60 - 68 / (5 - tick) : 0), 17);
            if (tick % 10 < 5) {
                drawText(bufferGraphics, texts[24], 88, 193, 2, 1);
                return;
            }
        } else {
            bufferGraphics.drawImage(titleImg, 88, 3, 17);
            int x = 88;
            int boxY;
            int iconY = (boxY = 73 + bannerH + floorH) - 7;
            // Slide the menu item out and the next one in
            if (slideOffset < 0) {
                // A slide moves 58 pixels per frame starting from 22: 80, 138, then 196, where the
                // index changes, then 254, 312 and 370, and it resets after 428. The index changes
                // only because 22 + 3 * 58 hits 196 exactly.
                slideOffset -= 58;
                if (slideOffset == -196) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = (byte) (mainMenu.length - 1);
                    }
                } else if (slideOffset < -374) {
                    slideOffset = 0;
                    inputEnabled = true;
                }
                if (slideOffset < -176) {
                    // Past 176 the icon wraps around: x = 88 + offset - 352 brings it in from the
                    // other side, reaching 106 at 370 before the reset puts it at 88.
                    x = 88 + slideOffset + 352;
                } else {
                    x = 88 + slideOffset;
                }
            } else if (slideOffset > 0) {
                slideOffset += 58;
                if (slideOffset == 196) {
                    menuIndex++;
                    if (menuIndex > mainMenu.length - 1) {
                        menuIndex = 0;
                    }
                } else if (slideOffset > 374) {
                    slideOffset = 0;
                    inputEnabled = true;
                }
                if (slideOffset > 176) {
                    x = 88 + slideOffset - 352;
                } else {
                    x = 88 + slideOffset;
                }
            }
            bufferGraphics.setClip(0, boxY + 3, 176, 28);
            fillFrame(bufferGraphics, 30, boxY, 116, 28, "252|218|4|244|246|244|252|186|20|108|66|4|&");
            fillBands(bufferGraphics, 34, boxY + 4, 108, 20, 5 + oscillate(5), 1, panelColors);
            bufferGraphics.drawImage(transitionImg, 146, boxY, 20);
            bufferGraphics.drawRegion(transitionImg, 0, 0, transitionW, transitionH, 2, 30, boxY, 24);
            bufferGraphics.drawImage(topPanelImg, 27, boxY, 20);
            bufferGraphics.drawRegion(topPanelImg, 0, 0, topPanelW, topPanelH, 2, 149, boxY, 24);
            // The label shows only while the carousel is at rest.
            if (slideOffset == 0) {
                drawText(bufferGraphics, mainMenu[menuIndex], 88, boxY + 9, 2, 1);
            }
            bufferGraphics.setClip(0, 0, 176, 220);
            if (menuIndex == 0) {
                int bob = 0;
                if (tick % 4 < 2) {
                    bob = 2;
                }
                bufferGraphics.setClip(0, boxY - floorH - 96, 176, 96);
                bufferGraphics.drawImage(chefImg, x, boxY - floorH + bob, 40);
                bufferGraphics.setClip(0, 0, 176, 220);
                bufferGraphics.drawImage(ratFrames[tick % 8 / 2], x, iconY, 33);
            } else if (menuIndex == 1) {
                int shift = 0;
                int phase;
                // Two rats trade places over a 50-tick cycle: still for 10 ticks, shifting 2 per
                // tick up to 18, holding at 20 for 10 ticks, then easing back from 20 to 1.
                if ((phase = tick % 50) >= 10 && phase < 20) {
                    shift = (phase - 10) * 2;
                } else if (phase >= 20 && phase < 30) {
                    shift = 20;
                } else if (phase >= 30 && phase < 50) {
                    shift = 50 - phase;
                }
                bufferGraphics.drawImage(ratFrames[tick % 8 / 2], x - 10 + shift, iconY - 8, 33);
                bufferGraphics.drawImage(ratFrames[tick % 8 / 2], x + 10 - shift, iconY, 33);
            } else if (menuIndex == 2) {
                bufferGraphics.drawImage(scoresIconImg, x, iconY, 33);
                bufferGraphics.setClip(0, iconY - 58 - 26, 176, 26);
                bufferGraphics.drawImage(scoresAnimImg, x, iconY - 58 - 26 - tick % 16 / 8 * 26, 17);
            } else if (menuIndex == 3) {
                bufferGraphics.drawImage(soundIconImg, x, iconY, 33);
                bufferGraphics.setClip(0, iconY - 26, 176, 23);
                // The icon reflects the sound state; while sound is on, notes drift up and to the
                // left.
                if (sound.enabled) {
                    bufferGraphics.drawImage(speakerImg, x - 13, iconY - 26 - 23, 17);
                    int noteY = iconY - 45 - tick % 16 * 3;
                    int noteX = x + 5 - tick % 16 * 2;
                    if (tick % 16 < 10) {
                        bufferGraphics.setClip(0, noteY, 176, 19);
                        bufferGraphics.drawImage(noteImg, noteX, noteY, 17);
                    }
                    if (tick % 16 >= 8) {
                        bufferGraphics.setClip(0, noteY + 24, 176, 19);
                        bufferGraphics.drawImage(noteImg, noteX + 16, noteY + 24 - 19, 17);
                    }
                } else {
                    bufferGraphics.drawImage(speakerImg, x - 29, iconY - 26, 17);
                }
            } else if (menuIndex == 4) {
                bufferGraphics.drawImage(helpIconImg, x, iconY - 15 + tick % 4 / 2, 33);
                // Help animation frames go 0, 15, 30, then 15.
                int frameY = tick % 8 / 2 * 15;
                if (tick % 8 / 2 > 2) {
                    frameY = 15;
                }
                bufferGraphics.setClip(0, iconY - 15, 176, 15);
                bufferGraphics.drawImage(helpAnimImg, x - 47, iconY - 15 - frameY, 20);
                bufferGraphics.drawImage(helpAnimImg, x - 1, iconY - 15 - frameY, 20);
            } else if (menuIndex == 5) {
                // Three stacked icons, with the middle one hopping during ticks 6-19 of every 20.
                for (int j = 0; j < 3; j++) {
                    int lift = 0;
                    if (j == 1) {
                        if (tick % 20 > 5 && tick % 20 < 10) {
                            lift = tick % 20 - 5;
                        } else if (tick % 20 >= 10 && tick % 20 < 15) {
                            lift = 5;
                        } else if (tick % 20 >= 15 && tick % 20 < 20) {
                            lift = 20 - tick % 20;
                        }
                    }
                    bufferGraphics.drawImage(aboutIconImg, x - j * 2 + lift, iconY - 6 + j * 2 - lift * 4, 33);
                }
            } else if (menuIndex == 6) {
                bufferGraphics.drawImage(inviteIconImg, x, iconY, 33);
            } else {
                bufferGraphics.drawImage(exitIconImg, x, iconY, 33);
                bufferGraphics.setClip(0, iconY - 50, 176, 50);
                bufferGraphics.drawImage(exitAnimImg, x, iconY - 50 - tick % 8 / 4 * 50, 20);
            }
            bufferGraphics.setClip(0, 0, 176, 220);
            // Side arrows swing by oscillate(5).
            bufferGraphics.drawImage(arrowImg, 173 - oscillate(5), iconY - 10, 40);
            bufferGraphics.drawRegion(arrowImg, 0, 0, arrowW, arrowH, 2, 3 + oscillate(5), iconY - 10, 36);
            bufferGraphics.drawImage(transitionImg, 0, 0, 20);
            bufferGraphics.drawRegion(transitionImg, 0, 0, transitionW, transitionH, 2, 176, 0, 24);
            bufferGraphics.drawRegion(transitionImg, 0, 0, transitionW, transitionH, 1, 0, 220, 36);
            bufferGraphics.drawRegion(transitionImg, 0, 0, transitionW, transitionH, 3, 176, 220, 40);
        }
    }

    /**
     * Shows the two stored scores under their labels, or message and the contact property when a
     * request failed.
     */
    private void drawHighScoreScreen() {
        // Large words 11 and 12 are drawn 3 pixels apart as a heading.
        drawLargeWord(11, 88, 23, 8, 2);
        drawLargeWord(12, 88, 20, 4, 2);
        if (requestFailed) {
            drawWrapped(message, 18, 73);
            drawWrapped(email, 18, 120);
            return;
        }
        drawText(bufferGraphics, texts[25], 88, 73, 2, 1);
        drawText(bufferGraphics, "" + progress.scores[0], 88, 91, 2, 1);
        drawText(bufferGraphics, texts[27], 88, 146, 2, 1);
        drawText(bufferGraphics, "" + progress.scores[1], 88, 164, 2, 1);
        drawIcon(6, 4, oscillate(3));
        drawIcon(1, 8, oscillate(3));
    }

    /**
     * Lists nine rows 15 pixels apart. Rows at or past unlockedLevels show texts[30] and cannot be
     * started, and the selected row uses the medium font.
     */
    private void drawLevelSelect() {
        drawText(bufferGraphics, texts[29], 88, 20, 2, 1);
        for (int i = 0; i < 9; i++) {
            String label;
            if (i == 0) {
                label = texts[19];
            } else if (i < unlockedLevels) {
                label = texts[20] + i;
            } else {
                label = texts[30];
            }
            if (level == i) {
                drawText(bufferGraphics, label, 88, 49 + 15 * i, 2, 1);
            } else {
                drawText(bufferGraphics, label, 88, 50 + 15 * i, 1, 1);
            }
        }
        if (!menuOpen) {
            bufferGraphics.drawImage(arrowImg, 53 - oscillate(5), 54 + 15 * level, 10);
            bufferGraphics.drawRegion(arrowImg, 0, 0, arrowW, arrowH, 2, 123 + oscillate(5), 54 + 15 * level, 6);
            // The start icon appears only on a playable row.
            if (level < unlockedLevels) {
                drawIcon(6, 4, oscillate(3));
            }
            drawIcon(1, 8, oscillate(3));
            return;
        }
        // Mission briefing popup
        if (popupOpening && fadeStep < 8) {
            // The briefing popup opens and closes like the pause popup, but closing clears
            // menuOpen.
            inputEnabled = false;
            fadeStep++;
            if (fadeStep >= 7) {
                fadeStep = 7;
                menuActive = 1;
                meterDirty = true;
                inputEnabled = true;
            }
        } else if (!popupOpening && fadeStep > 1) {
            inputEnabled = false;
            fadeStep--;
            if (fadeStep <= 1) {
                fadeStep = 1;
                menuOpen = false;
                inputEnabled = true;
            }
        }
        // 11 pixels per step horizontally, so 154 pixels wide at step 7.
        int halfW = fadeStep * 11;
        int halfH = fadeStep * 8 + 10;
        bufferGraphics.setClip(0, 28, 176, 169);
        fillFrame(bufferGraphics, 88 - halfW, 110 - halfH, halfW * 2, halfH * 2, "252|218|44|244|246|244|252|186|20|108|66|4|&");
        fillBands(bufferGraphics, 88 - halfW + 4, 110 - halfH + 4, halfW * 2 - 8, halfH * 2 - 8, 10, 1, "106|64|4|225|134|56|");
        bufferGraphics.drawImage(transitionImg, 88 - halfW, 110 - halfH, 20);
        bufferGraphics.drawRegion(transitionImg, 0, 0, transitionW, transitionH, 2, 88 + halfW, 110 - halfH, 24);
        bufferGraphics.drawRegion(transitionImg, 0, 0, transitionW, transitionH, 1, 88 - halfW, 110 + halfH, 36);
        bufferGraphics.drawRegion(transitionImg, 0, 0, transitionW, transitionH, 3, 88 + halfW, 110 + halfH, 40);
        // Content appears only when the popup is fully open: the avatar in its frame, the title
        // beside it, and the remaining lines centred below.
        if (fadeStep == 7) {
            int left = 88 - halfW + 10;
            int top = 110 - halfH + 10;
            fillFrame(bufferGraphics, left + 7, top + 2, avatarW - 6, avatarH - 1, "0|0|0|187|187|187|&");
            bufferGraphics.setClip(left, top, 176, avatarH);
            bufferGraphics.drawImage(avatarImg, left, top - (tick % 8 < 4 ? 0 : avatarH), 20);
            drawText(bufferGraphics, pageText[0], left + avatarW + 8, top + avatarH / 2, 2, 0);
            for (int i = 1; i < pageText.length; i++) {
                drawText(bufferGraphics, pageText[i], 88, top + avatarH + 12 * i, 1, 1);
            }
        }
        drawIcon(2, 4, 0);
        drawIcon(3, 8, 0);
    }

    /**
     * Shows help page helpPage with a page counter and arrows. Pages 0 and 1 are plain text, 2 and
     * 3 animate a jelly and a bottle, 4 and 5 list items with points, 6 shows the blinking jump
     * marker from itemImg rows 6 and 7, and 7 shows the meter.
     */
    private void drawHelpScreen() {
        bufferGraphics.drawImage(helpImg, 88, 20, 3);
        drawText(bufferGraphics, (helpPage + 1) + "/" + 8, 88, 183, 1, 1);
        if (helpPage < 7) {
            bufferGraphics.drawImage(arrowImg, 156 - oscillate(5), 194, 40);
        }
        if (helpPage > 0) {
            bufferGraphics.drawRegion(arrowImg, 0, 0, arrowW, arrowH, 2, 20 + oscillate(5), 194, 36);
        }
        if (helpPage >= 2) {
            if (helpPage == 6) {
                drawText(bufferGraphics, texts[31], 88, 44, 2, 1);
                bufferGraphics.setClip(0, 68, 176, 28);
                if (tick % 6 < 3) {
                    bufferGraphics.drawImage(itemImg, 14, -72, 20);
                }
                bufferGraphics.setClip(0, 118, 176, 28);
                bufferGraphics.drawImage(itemImg, 14, 118 - 28 * (6 + (tick % 6 < 3 ? 0 : 1)), 20);
                // Page 6 text comes in pairs: the first of each pair beside the upper picture, the
                // second 50 pixels lower beside the lower one.
                for (int i = 0; i < pageText.length - 1; i += 2) {
                    drawText(bufferGraphics, pageText[i], 44, 68 + 12 * (i / 2), 1, 0);
                    drawText(bufferGraphics, pageText[i + 1], 44, 68 + 12 * (i / 2) + 50, 1, 0);
                }
            } else if (helpPage == 7) {
                drawText(bufferGraphics, texts[31], 88, 44, 2, 1);
                fillFrame(bufferGraphics, 45, 73, 100, 9, "252|218|4|252|186|20|108|66|4|55|33|1|&");
                bufferGraphics.setColor(19, 158, 65);
                // The demo meter sweeps with oscillate(50), from full to empty and back every 100
                // ticks of animTick.
                bufferGraphics.fillRect(45, 76, 100 - oscillate(50), 3);
                bufferGraphics.setClip(0, 65, 176, 18);
                bufferGraphics.drawImage(iconsImg, 45, -7, 17);
                bufferGraphics.drawImage(iconsImg, 145 - oscillate(50), -25, 17);
                for (int i = 0; i < pageText.length; i++) {
                    drawText(bufferGraphics, pageText[i], 88, 87 + 12 * i, 1, 1);
                }
            } else {
                drawText(bufferGraphics, texts[32], 88, 44, 2, 1);
                if (helpPage != 2 && helpPage != 3) {
                    if (helpPage == 4) {
                        for (int i = 0; i < 3; i++) {
                            bufferGraphics.setClip(0, 64 + i * 35, 176, 28);
                            bufferGraphics.drawImage(itemImg, 14, 64 + i * 35 - 28 * i, 20);
                            drawText(bufferGraphics, pageText[i], 44, 64 + i * 35, 1, 0);
                            // Points 2, 4 and 6 match pointValues for lanes 0-2.
                            drawText(bufferGraphics, texts[33] + (2 + 2 * i) + texts[52], 44, 76 + i * 35, 1, 0);
                        }
                    } else if (helpPage == 5) {
                        for (int i = 0; i < 2; i++) {
                            bufferGraphics.setClip(0, 68 + i * 50, 176, 28);
                            bufferGraphics.drawImage(itemImg, 14, 68 + i * 50 - 28 * (i + 3), 20);
                            drawText(bufferGraphics, pageText[i], 44, 68 + i * 50, 1, 0);
                            // Points 8 and 10 match lanes 3 and 4. The extra line prints 5 and 10
                            // with texts[34].
                            drawText(bufferGraphics, texts[33] + (2 + 2 * (i + 3)) + texts[52], 44, 80 + i * 50, 1, 0);
                            drawText(bufferGraphics, texts[33] + (5 + i * 5) + texts[34], 44, 92 + i * 50, 1, 0);
                        }
                    }
                } else {
                    if (helpPage == 2) {
                        int frame = 0;
                        if (tick % 16 > 8) {
                            // The jelly rests for 9 of every 16 ticks, then wobbles through rows 1
                            // to 3.
                            frame = 1 + oscillate(2);
                        }
                        bufferGraphics.setClip(0, 75, 176, 21);
                        bufferGraphics.drawImage(jellyImg, 88, 75 - frame * 21, 17);
                    } else {
                        bufferGraphics.setClip(0, 63, 176, 40);
                        // The bottle slides left 7 pixels per tick over a 12-tick loop.
                        bufferGraphics.drawImage(bottleImg, 132 - tick % 12 * 7, 63 - 40 * (tick % 4 < 2 ? 0 : 1), 17);
                    }
                    for (int i = 0; i < pageText.length; i++) {
                        drawText(bufferGraphics, pageText[i], 88, 92 + 12 * (i + 1), 1, 1);
                    }
                }
            }
        } else {
            for (int i = 0; i < pageText.length; i++) {
                if (i == 0) {
                    drawText(bufferGraphics, pageText[0], 88, 44, 2, 1);
                } else {
                    drawText(bufferGraphics, pageText[i], 88, 46 + 12 * i, 1, 1);
                }
            }
        }
        drawIcon(1, 8, oscillate(3));
    }

    /**
     * Four lines of the current page under the picture, 12 pixels apart, with a blinking prompt.
     */
    private void drawStoryScreen() {
        for (int i = 0; i < wrappedLines.length; i++) {
            drawText(bufferGraphics, wrappedLines[i], 88, 110 + 12 * i, 1, 1);
        }
        drawIcon(6, 4, oscillate(3));
        if (tick % 6 < 3) {
            drawText(bufferGraphics, texts[44], 88, 190, 1, 1);
        }
    }

    private void drawTextScroll() {
        drawLargeWord(6, 88, 20, 1, 2);
        int line = pageScroll;
        for (int row = 0; row < 11 && line < pageText.length; row++, line++) {
            drawText(bufferGraphics, pageText[line], 88, 48 + 12 * row, 1, 1);
        }
        // Scroll bar
        if (pageText.length > 11) {
            bufferGraphics.setColor(252, 186, 20);
            bufferGraphics.fillRect(163, 48, 2, 130);
            bufferGraphics.drawRegion(arrowImg, 0, 0, arrowW, arrowH, 6, 164, 50 + pageScroll * 110 / (pageText.length - 11) - oscillate(5), 17);
        }
        drawIcon(1, 8, oscillate(3));
    }

    /**
     * Shows message wrapped at 18 chars, plus the contact property when the request failed.
     */
    private void drawInviteScreen() {
        drawLargeWord(10, 88, 20, 1, 2);
        drawWrapped(message, 18, 73);
        if (requestFailed) {
            drawWrapped(email, 18, 120);
        }
    }

    /**
     * Animated dots: texts[35] minus its last three chars, plus one more char every 3 ticks (0 to
     * 3 over 12 ticks). The text is left-aligned at the start position of the full string, so it
     * does not shift as it grows.
     */
    private void drawLoadingText() {
        String dots = texts[35];
        drawText(bufferGraphics, texts[36], 88, 100, 2, 1);
        drawText(bufferGraphics, dots.substring(0, dots.length() - 3 + tick % 12 / 3), 88 - textWidth(dots, 1) / 2, 115, 1, 0);
    }

    /**
     * Title with three lines from texts below it, shown until the timer quits 40 ticks after
     * setup.
     */
    private void drawExitScreen() {
        bufferGraphics.drawImage(titleImg, 88, 50, 17);
        drawText(bufferGraphics, texts[38], 88, 140, 2, 1);
        drawText(bufferGraphics, texts[39], 88, 157, 2, 1);
        drawText(bufferGraphics, texts[40], 88, 170, 2, 1);
    }

    /** Draws nested rectangles, one per "r|g|b|" triple, up to the '&' terminator. */
    private static void fillFrame(Graphics graphics, int x, int y, int width, int height, String cols) {
        // Each colour fills a rectangle one pixel smaller on every side than the one before, so
        // two colours make a 1-pixel border around a filled centre. The colour is set on the
        // graphics argument while the fill goes to bufferGraphics; every caller in this class
        // passes bufferGraphics. The clip is left at the frame rectangle.
        graphics.setClip(x, y, width, height);
        String num = "";
        short[] rgb = new short[3];
        short count = 0;
        short inset = 0;
        for (int i = 0; cols.charAt(i) != '&'; i++) {
            if (cols.charAt(i) == '|') {
                // Digits collect as text until a '|' ends each number.
                rgb[count++] = Short.parseShort(num);
                if (count == 3) {
                    graphics.setColor(rgb[0], rgb[1], rgb[2]);
                    bufferGraphics.fillRect(x + inset, y + inset, width - inset * 2, height - inset * 2);
                    count = 0;
                    inset++;
                }
                num = "";
            } else {
                num = num + cols.charAt(i);
            }
        }
    }

    /** Fills a gradient from the first "r|g|b|" colour to the second in the given number of bands. */
    private void fillBands(Graphics g, int x, int y, int width, int height, int bands, int type, String cols) {
        // Reads six numbers, a start colour and an end colour. The step per band is (end - start)
        // / bands, truncated toward zero, so the last band may stop short: 225 to 106 over 10
        // bands steps by -11 and ends at 126.
        String num = "";
        int[] start = new int[6];
        int[] step = new int[3];
        int field = 0;
        int offset = 0;
        int pos = 0;
        while (field != 6) {
            if (cols.charAt(pos) == '|') {
                if (field >= 3) {
                    step[field - 3] = (Short.parseShort(num) - start[field - 3]) / bands;
                } else {
                    start[field] = Short.parseShort(num);
                }
                num = "";
                field++;
            } else {
                num = num + cols.charAt(pos);
            }
            pos++;
        }
        int bandHeight;
        // Type 0 draws bands that shrink from top and bottom toward the middle. Type 1 stacks
        // bands from the top, rounding their height up so they cover the whole area.
        if (type == 0) {
            bandHeight = height / bands + height / bands / bands;
        } else {
            bandHeight = height / bands + (height % bands > 0 ? 1 : 0);
        }
        g.setClip(x, y, width, height);
        for (int i = 0; i < bands; i++) {
            g.setColor(start[0] + i * step[0], start[1] + i * step[1], start[2] + i * step[2]);
            if (type == 0) {
                // A band whose height turns negative draws nothing. With height 212 and 20 bands
                // (bandHeight 10), only the first 11 appear.
                bufferGraphics.fillRect(x, y + offset, width, height - offset * 2);
            } else {
                bufferGraphics.fillRect(x, y + offset, width, bandHeight);
            }
            offset += bandHeight;
        }
        // The clip is reset to the full screen.
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Shows one 29-pixel row of largeWordImg. Mode 2 centres it on y, mode 32 puts its bottom at
     * y, and other modes put its top at y. The anchor always gets TOP (0x10).
     */
    private static void drawLargeWord(int row, int x, int y, int anchor, int mode) {
        int clipX = 0;
        int top = y;
        int clipW = 176;
        if (mode == 32) {
            top = y - 29;
        } else if (mode == 2) {
            top = y - 14;
        }
        // Row 8 is seen through a fixed 26-pixel window starting at x 75.
        if (row == 8) {
            clipX = 75;
            clipW = 26;
        }
        bufferGraphics.setClip(clipX, top, clipW, 29);
        bufferGraphics.drawImage(largeWordImg, x, top - row * 29, anchor | 0x10);
        bufferGraphics.setClip(0, 0, 176, 220);
    }

    /**
     * Shows one 18-pixel icon row in the bottom strip at y 198. Side 4 draws it on the left at x
     * 15, nudged left by offset; other sides draw it right-aligned at 158, nudged right. Row 7
     * moves vertically instead.
     */
    private static void drawIcon(int row, int side, int offset) {
        if (row == 7) {
            bufferGraphics.setClip(0, 198 - offset, 176, 18);
            bufferGraphics.drawImage(iconsImg, 15, 198 - row * 18 - offset, 20);
        } else {
            bufferGraphics.setClip(0, 198, 176, 18);
            if (side == 4) {
                bufferGraphics.drawImage(iconsImg, 15 - offset, 198 - row * 18, 20);
            } else {
                bufferGraphics.drawImage(iconsImg, 158 + offset, 198 - row * 18, 24);
            }
        }
        bufferGraphics.setClip(0, 0, 176, 220);
    }

    /** Draws text broken into lines at spaces, or after '@' when there is no space. */
    private void drawWrapped(String s, int width, int y) {
        // Breaks the text into lines of about width chars. It cuts at the last space up to start +
        // width, dropping the space; failing that, after the last '@', keeping it; failing that,
        // at exactly width chars. Lines are centred on x 87, 15 pixels apart. For example, with
        // width 18 and a space at 12, the first line is chars 0-11 and the next starts at 13.
        // Exceptions, such as from a null string, are swallowed.
        try {
            int length = s.length();
            int lineY = 0;
            int start = 0;
            while (start < length) {
                if (start + width < length) {
                    int cut;
                    if ((cut = s.lastIndexOf(' ', start + width)) < start) {
                        cut = s.lastIndexOf('@', start + width);
                        if (cut < start) {
                            cut = start + width - 1;
                        }
                        drawText(bufferGraphics, s.substring(start, cut + 1), 87, y + lineY, 1, 1);
                    } else {
                        drawText(bufferGraphics, s.substring(start, cut), 87, y + lineY, 1, 1);
                    }
                    start = cut + 1;
                    lineY += 15;
                    continue;
                }
                drawText(bufferGraphics, s.substring(start), 87, y + lineY, 1, 1);
                start = length;
            }
        } catch (Exception e) {
        }
    }

    private void handleMenuKey(int keyCode) {
        int action = 0;
        // Soft-key codes skip getGameAction and leave action at 0.
        if (keyCode != -6 && keyCode != -7) {
            action = getGameAction(keyCode);
        }
        // Any key on the title screen goes to the main menu.
        if (screenId == 11) {
            switchScreen(12);
            return;
        }
        // Fire, 5 or the left soft key activates the item. Right, 6, down or 8 slide to the next
        // item, and left, 4, up or 2 slide to the previous one. Keys stay off until the slide
        // ends.
        if (action != FIRE && keyCode != KEY_NUM5 && !isLeftSoftKey(keyCode)) {
            if (action != LEFT && keyCode != KEY_NUM4 && action != UP && keyCode != KEY_NUM2) {
                if (action == RIGHT || keyCode == KEY_NUM6 || action == DOWN || keyCode == KEY_NUM8) {
                    inputEnabled = false;
                    // Resetting tick also restarts the icon animations.
                    tick = 0;
                    slideOffset = 22;
                }
                return;
            }
            inputEnabled = false;
            tick = 0;
            slideOffset = -22;
            return;
        }
        // Items 0 and 1 both open the story, in mission mode and score mode respectively.
        if (menuIndex == 0) {
            gameMode = 0;
            switchScreen(60);
            menuIndex = 0;
            return;
        }
        if (menuIndex == 1) {
            gameMode = 1;
            switchScreen(60);
            return;
        }
        if (menuIndex == 2) {
            switchScreen(50);
            return;
        }
        if (menuIndex == 3) {
            toggleSound();
            return;
        }
        if (menuIndex == 4) {
            switchScreen(41);
            return;
        }
        if (menuIndex == 5) {
            switchScreen(42);
            return;
        }
        if (menuIndex == 6) {
            // The invite item hands the display to a separate form, without curtains.
            midlet.display.setCurrent(midlet.inviteForm);
            return;
        }
        switchScreen(20);
    }

    private void handlePageKey(int keyCode) {
        int action = 0;
        if (keyCode != -6 && keyCode != -7) {
            action = getGameAction(keyCode);
        }
        // The right soft key closes an open briefing, or returns to the main menu; on the story
        // screen it does nothing.
        if (isRightSoftKey(keyCode)) {
            if (menuOpen) {
                popupOpening = false;
                return;
            }
            if (screenId != 60) {
                switchScreen(12);
                return;
            }
        } else if (action != FIRE && keyCode != KEY_NUM5 && !isLeftSoftKey(keyCode)) {
            // Up and down move the cursor between 0 and 8, even onto locked rows; the start check
            // below blocks those rows.
            if (screenId == 72) {
                if (action != UP && keyCode != KEY_NUM2) {
                    if ((action == DOWN || keyCode == KEY_NUM8) && !menuOpen && level < 8) {
                        level++;
                        return;
                    }
                } else if (!menuOpen && level > 0) {
                    level--;
                    return;
                }
            } else if (screenId == 41) {
                // Left and right page through help pages 0 to 7, reloading pageText each time.
                if (action != LEFT && keyCode != KEY_NUM4) {
                    if ((action == RIGHT || keyCode == KEY_NUM6) && helpPage < 7) {
                        helpPage++;
                        loadScreenText(screenId);
                    }
                } else if (helpPage > 0) {
                    helpPage--;
                    loadScreenText(screenId);
                    return;
                }
            }
        } else {
            // In this branch the key is fire, 5 or the left soft key. Only the left soft key turns
            // the page while pages remain. Fire, 5, or reaching the last page leaves the story,
            // for play in score mode or for the mission list in missions.
            if (screenId == 60) {
                pageCount--;
                if (pageCount != 0 && action != FIRE && keyCode != KEY_NUM5) {
                    wrappedLines = splitPageLines(pageCount);
                    return;
                }
                if (gameMode == 1) {
                    switchScreen(90);
                    return;
                }
                switchScreen(72);
                return;
            }
            // The first fire opens the briefing and the second starts the run, flagging the
            // tutorial when level 0 is selected.
            if (screenId == 72 && level < unlockedLevels) {
                if (!menuOpen) {
                    loadScreenText(72);
                    menuOpen = true;
                    popupOpening = true;
                    return;
                }
                if (level == 0) {
                    tutorialActive = true;
                }
                switchScreen(90);
                return;
            }
        }
    }

    /**
     * Play keys: any key dismisses a tip, the left soft key opens the pause popup and the right
     * soft key closes it. While the menu is open, keys navigate it; otherwise fire or 5 jumps when
     * allowed.
     */
    private void handleGameKey(int keyCode) {
        if (showTutorial) {
            showTutorial = false;
        } else if (menuActive == 0 && isLeftSoftKey(keyCode)) {
            // Open pause menu
            fadeStep = 0;
            // Opening from fadeStep 0 runs the growing animation in drawGameWorld.
            popupOpening = true;
            pauseSel = 0;
            meterDirty = true;
            paused = true;
            playTrack(5);
        } else if (isRightSoftKey(keyCode)) {
            if (menuActive > 0) {
                popupOpening = false;
                pauseSel = 0;
                menuActive = 0;
                meterDirty = true;
                playTrack(1);
            }
        } else if (menuActive > 0) {
            int action = 0;
            if (keyCode != -6 && keyCode != -7) {
                action = getGameAction(keyCode);
            }
            if (action != UP && keyCode != KEY_NUM2) {
                if (action != DOWN && keyCode != KEY_NUM8) {
                    // Fire, 5 or the left soft key picks a row: 0 switches to screen 90, 1 leaves
                    // for the mission list or the main menu, 2 toggles sound, 3 toggles vibrate
                    // when supported, and the last row goes to screen 20.
                    if (action == FIRE || keyCode == KEY_NUM5 || isLeftSoftKey(keyCode)) {
                        if (pauseSel == 0) {
                            switchScreen(90);
                        } else if (pauseSel == 1) {
                            if (gameMode == 0) {
                                switchScreen(72);
                            } else {
                                switchScreen(12);
                            }
                            restartMusic = true;
                        } else if (pauseSel == 2) {
                            toggleSound();
                        } else if (vibrateSupported && pauseSel == 3) {
                            try {
                                if (vibrateOn) {
                                    vibrateOn = false;
                                    vibrateItem = texts[3];
                                    pauseMenu[3] = texts[3];
                                } else {
                                    vibrateOn = true;
                                    vibrateItem = texts[2];
                                    pauseMenu[3] = texts[2];
                                    // A short buzz confirms that vibration is on.
                                    midlet.display.vibrate(1000);
                                }
                            } catch (Exception e) {
                            }
                        } else {
                            switchScreen(20);
                        }
                        playTrack(5);
                    }
                } else {
                    pauseSel++;
                    if (pauseSel > pauseMenu.length - 1) {
                        pauseSel = 0;
                    }
                    playTrack(4);
                }
            } else {
                pauseSel--;
                if (pauseSel < 0) {
                    pauseSel = (byte) (pauseMenu.length - 1);
                }
                playTrack(4);
            }
        } else if (!levelEnded && menuActive == 0 && tick >= stageTime && canJump) {
            int action = 0;
            if (keyCode != -6 && keyCode != -7) {
                action = getGameAction(keyCode);
            }
            // Only fire or 5 jumps; left and right never do.
            if (action != LEFT && keyCode != KEY_NUM4 && action != RIGHT && keyCode != KEY_NUM6 && (action == FIRE || keyCode == KEY_NUM5)) {
                if (attackKind == 0) {
                    // The later the jump, the more items are grabbed
                    if (jellyX >= 88 - jellyWidth / 2 - 10) {
                        // Timing windows are measured from the jelly's scoring point, 88 -
                        // jellyWidth / 2. Within 10 pixels: all three items and height 91. Within
                        // 20: two items, height 65 and meter +10. Within 30: one item, height 39
                        // and meter +15. Earlier than that is a miss, with meter +20 and no items.
                        int bonus = 0;
                        // The combo grows only when the previous hop was also 91; the first
                        // perfect jump just sets 91 with no bonus. For example, combo 5 gives a
                        // bonus of 15, and combo 10 gives 40.
                        if (jumpHeight == 91) {
                            if (combo < 100) {
                                combo++;
                            }
                            // eatCount follows the best combo reached.
                            if (eatCount < combo) {
                                eatCount++;
                            }
                            bonus = combo * (2 + combo / 5);
                        } else {
                            jumpHeight = 91;
                        }
                        // Top lanes 3 and 4 lower the meter by 5 and 10; lane 2 leaves it
                        // unchanged.
                        reduceMeter((laneOrder[2] - 2) * 5);
                        addScore(pointValues[0] + pointValues[1] + pointValues[2] + bonus);
                    } else if (jellyX >= 88 - jellyWidth / 2 - 20) {
                        meter += 10;
                        showPopup = true;
                        jumpHeight = 65;
                        addScore(pointValues[0] + pointValues[1]);
                    } else if (jellyX >= 88 - jellyWidth / 2 - 30) {
                        meter += 15;
                        showPopup = true;
                        jumpHeight = 39;
                        addScore(pointValues[0]);
                    } else {
                        meter += 20;
                        showPopup = true;
                        jumpHeight = 39;
                        attackSkipped = true;
                        popupTimer = 2;
                        indicatorIcon = 2;
                    }
                } else if (attackKind == 1) {
                    // Wind-up windows: within one step of windupMax is perfect, within three steps
                    // is medium, and anything earlier is low. Every jump here also starts the
                    // strike, which a player still airborne at step 3 escapes.
                    if (windupStep >= windupMax - 1) {
                        int bonus = 0;
                        if (jumpHeight == 91) {
                            if (combo < 100) {
                                combo++;
                            }
                            bonus = combo * (2 + combo / 5);
                            eatCount++;
                        } else {
                            jumpHeight = 91;
                        }
                        addScore(pointValues[0] + pointValues[1] + pointValues[2] + bonus);
                    } else if (windupStep >= windupMax - 3) {
                        meter += 10;
                        showPopup = true;
                        jumpHeight = 65;
                        addScore(pointValues[0] + pointValues[1]);
                    } else {
                        meter += 15;
                        showPopup = true;
                        jumpHeight = 39;
                        addScore(pointValues[0]);
                    }
                    pinTimer = 1;
                }
                // Any lower hop breaks the combo.
                if (jumpHeight < 91) {
                    combo = 0;
                }
                // A meter of 100 turns the jump into a run-off, and the run-off ends the run.
                if (meter >= 100) {
                    dashing = true;
                } else {
                    airBorne = true;
                }
                meterDirty = true;
                // Only one jump is allowed per obstacle.
                canJump = false;
            }
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Up and down keep pageScroll between 0 and length - 11. Down does nothing when there are 11
     * lines or fewer.
     */
    private void handleScrollKey(int keyCode) {
        int action = 0;
        if (keyCode != -6 && keyCode != -7) {
            action = getGameAction(keyCode);
        }
        if (action != UP && keyCode != KEY_NUM2) {
            if ((action == DOWN || keyCode == KEY_NUM8) && pageText.length > 11 && ++pageScroll > pageText.length - 11) {
                pageScroll = pageText.length - 11;
            }
        } else if (--pageScroll < 0) {
            pageScroll = 0;
            return;
        }
    }

    private void handleKeyRelease(int keyCode) {
        if (keyCode != -6 && keyCode != -7) {
            getGameAction(keyCode);
        }
    }

    /**
     * Sum of charWidth over every char of s.
     */
    private int textWidth(String s, int font) {
        int width = 0;
        int length = s.length();
        for (int i = 0; i < length; i++) {
            width += charWidth(s.charAt(i), font);
        }
        return width;
    }

    /** Draws text from a bitmap font; align 0 = left, 1 = centre, 2 = right. */
    private void drawText(Graphics graphics, String s, int x, int y, int font, int align) {
        // The width is measured first by stepping x through the char widths; then the start moves
        // left by half the width for centre or the full width for right alignment. Each glyph is
        // shown by clipping to its cell and offsetting the font sheet so that cell lands there,
        // with index / 10 as the row and index % 10 as the column. For example, '2' is index 27,
        // so the small font is drawn at drawX - 56, y - 22.
        if (align == 2) {
            // Right alignment shifts the text one pixel further left.
            x--;
        }
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int startX = x;
        int length = s.length();
        for (int i = 0; i < length; i++) {
            x += charWidth(s.charAt(i), font);
        }
        int drawX;
        if (align == 0) {
            drawX = startX;
        } else if (align == 1) {
            drawX = startX - (x - startX) / 2;
        } else {
            drawX = startX - (x - startX);
        }
        for (int i = 0; i < length; i++) {
            int index = charIndex(s.charAt(i));
            int advance = charWidth(s.charAt(i), font);
            if (font == 1) {
                graphics.setClip(drawX, y, 8, 11);
            } else if (font == 2) {
                graphics.setClip(drawX, y, 12, 10);
            } else {
                graphics.setClip(drawX, y, 10, 11);
            }
            int row = index / 10;
            if (font == 1) {
                graphics.drawImage(smallFontImg, drawX - (index - 10 * row) * 8, y - 11 * row, 20);
            } else if (font == 2) {
                graphics.drawImage(mediumFontImg, drawX - (index - 10 * row) * 12, y - 10 * row, 20);
            }
            drawX += advance;
        }
        // The clip is restored to the caller's clip size, measured from the origin.
        graphics.setClip(0, 0, clipWidth, clipHeight);
    }

    /** Looks up a character's width; "$n" in the table sets the width of the characters after it. */
    private static int charWidth(char c, int font) {
        // The table is scanned left to right. A '$' and the char after it set the width for the
        // chars that follow: a digit gives 1-9, a letter gives 10 and up ('c' gives 12). The first
        // match returns. A char that is not listed gets the last marker's width: 8 for fonts 1 and
        // 2, 6 for font 3, and 0 for any other font. For example, in font 1, 'I' is 6, 'F' is 7
        // and 'a' is 8.
        fontTable = "";
        if (font == 1) {
            fontTable = "$7FfJjTtRrZz?$6IiLl1-/$5[]$4 .:'!,$8";
        } else if (font == 2) {
            fontTable = "$cWw$bXx$aMmQqYy4/$9NnOoTtVv8230&@#$7 EeFfJj?-$6Ll1$5[],'$4Ii:.!$8";
        } else if (font == 3) {
            fontTable = "$aWw@$9AaGgHhMmNnOoQq#$8BbCcDdKkPpRrUuYy0&$7EeFfLlVvXx469*$5Jj1',$4Ii:.!$6";
        }
        int width = 0;
        int length = fontTable.length();
        for (int i = 0; i < length; i++) {
            if (fontTable.charAt(i) == '$') {
                i++;
                if (fontTable.charAt(i) >= '1' && fontTable.charAt(i) <= '9') {
                    width = fontTable.charAt(i) - '1' + 1;
                } else {
                    width = fontTable.charAt(i) - 'a' + 10;
                }
            } else if (c == fontTable.charAt(i)) {
                return width;
            }
        }
        return width;
    }

    /** Position of a character in the font image. */
    private int charIndex(char c) {
        // Letters map to 0-25 in either case and '1'-'9' to 26-34. Symbols map to 35 plus their
        // position in symbolChars, so '0' is 35 and '.' is 40. '"' shares cell 43 with the
        // apostrophe, and any other char gives 50.
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        }
        if (c >= 'a' && c <= 'z') {
            return c - 'a';
        }
        if (c >= '1' && c <= '9') {
            return c - '1' + 26;
        }
        int i;
        for (i = 35; i < 50 && c != symbolChars.charAt(i - 35); i++) {
            if (c == '"') {
                i = 43;
                break;
            }
        }
        return i;
    }
}
