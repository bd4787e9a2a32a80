/*
 * Runs the whole game on one full-screen canvas: paint dispatches on screenState to one draw
 * method per screen, and each reads the key fields latched by keyPressed and keyReleased, drives
 * its Canvas2 menu and moves on with setState or startTransition. setState restarts the frame
 * timers and prepares the screen it switches to. startTransition instead shows the progress screen
 * and starts a worker thread whose run method does the slow loading named by nextState, then sets
 * stageReady for the painting side to poll. The same worker runs initGame behind the intro, so
 * fields such as loadProgress, stageReady, currentPlayer and the menus are shared between it and
 * paint. Races and menu animations advance in fixed 33 ms steps measured against the screen's
 * elapsed time, and profiles, language, local ranking and sound live in one record store record
 * written by saveState and read back by loadSaveData.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so this same object is the loading worker: each new Thread(this) enters
 * run(), which picks its job from nextState and screenState at the moment it starts.
 */
public final class GameCanvas extends Canvas implements Runnable, LookupTables, Constants {
    /**
     * Screen id that paint switches on. It starts at 1, the boot step of the first paint, and only
     * setState and showMessage change it, so a screen's setup in setState always runs before its
     * first draw.
     */
    private static int screenState = 1;
    /**
     * Raw key code of the last press or release, written on the event thread by keyPressed and
     * keyReleased and read by the draw methods during paint.
     */
    public static int keyCode;
    /**
     * Game action for keyCode from mapKeyCode; the draw methods test the MIDP values LEFT (2),
     * RIGHT (5) and FIRE (8).
     */
    public static int keyAction;
    /**
     * Set by keyPressed; paint clears it after the frame in which it was seen, so each press is
     * acted on in one frame only.
     */
    public static boolean keyDown;
    /**
     * Set by keyReleased; at the end of that frame paint calls resetKeys and clears every key
     * field.
     */
    public static boolean keyUp;
    /**
     * Set by paint when it consumes a press, and cleared by resetKeys.
     */
    public static boolean stateChanged;
    /**
     * False only while name entry is open (setState(17) clears it), so '#' does not quit and '0'
     * does not toggle sound while a name is typed.
     */
    public static boolean exitAllowed = true;
    /**
     * One-slot timer arrays; only index 0 is used. frameTimes holds the time of the last setState,
     * so elapsedTimes[0] is the time spent on the current screen, frameDeltas[0] the gap between
     * the last two paints and frameCounts[0] the paints since the switch.
     */
    private static long frameTimes[] = new long[1];
    private static long lastFrameTimes[] = new long[1];
    private static long prevFrameTimes[] = new long[1];
    private static int frameCounts[] = new int[1];
    private static int elapsedTimes[] = new int[1];
    private static int frameDeltas[] = new int[1];
    /**
     * Screen time in ms that the fixed 33 ms steps have already simulated; the stepping loops run
     * while it lags elapsedTimes[0], and each screen that steps resets it to 0 on entry.
     */
    private static int timeOffset;
    public static Graphics3D renderer;
    public static Camera camera;
    public static Effect3D effect;
    /**
     * Draws the stage shadows in the race, using projectionScale for its projection.
     */
    public static Rasterizer rasterizer;
    /**
     * Perspective scale shared by the rasterizer and the star field; the race rescales it from the
     * camera every frame.
     */
    public static ProjectionScale projectionScale;
    /**
     * Language chosen on the language menu, the variant of the resource pack. Saved as a byte; -1
     * means none has been chosen yet, which sends the intro to the language menu.
     */
    private int languageIndex = -1;
    /**
     * Step counter the worker thread raises as it loads; the progress bars draw loadProgress /
     * progressMax.
     */
    public static int loadProgress = 0;
    /**
     * loadProgress value when the intro switched to its bar, so the bar spans only the steps still
     * left; -1 until then.
     */
    private static int barStart = -1;
    /**
     * Set by the worker when the job for nextState is finished; the intro and progress screens
     * poll it before switching, and startTransition clears it for every job except 27.
     */
    private static boolean stageReady = false;
    /**
     * Number of load steps expected for the current job; the bar's denominator.
     */
    private static int progressMax;
    /**
     * Job or screen to reach after loading. 27 (rebuild after a race) and 31 (language change) are
     * handled only by run and drawProgressScreen and never reach setState.
     */
    private static int nextState;
    /**
     * The three profile slots, read from the save or created empty when the first profile is made.
     */
    private PlayerState playerStates[];
    /**
     * Active profile; race setup, the mode menus, rankings and saving all read it.
     */
    private static PlayerState currentPlayer;
    /**
     * Index of the active slot, saved as a byte and used to pick currentPlayer on load.
     */
    private int slotIndex = 0;
    /**
     * Set when the result menu asks to post the best cup time; loadRankings posts it, and
     * drawRankingMenu returns to the result menu and clears it.
     */
    private boolean pendingSave = false;
    /**
     * The three kart bodies, rebuilt by loadFigures; the carousel, the colour menu and the race
     * all use them.
     */
    public static Figure figures[] = new Figure[3];
    /**
     * Per-figure int tables read by loadFigures from the resource before each figure's model.
     */
    public static int frameTables[][] = new int[3][];
    /**
     * Swatch colours of the colour menu, one cell per entry; the cell at textureIndex is drawn
     * highlighted, and the length sets the cell size in createCellImage.
     */
    private static final int paletteColors[] = {
        0, 0xffffff, 0x808080, 0xf4d431, 0x490000, 0x970b0d, 0x1d45
    };
    /**
     * The three figure names, loaded per language by loadTextsAndFonts and shown in menu labels
     * and under the carousel.
     */
    private static String figureNames[];
    /**
     * Swatch cell side and left edge in pixels, computed once by createCellImage.
     */
    private static int cellSize;
    private static int cellOffsetX;
    /**
     * Figure names rendered to images for the carousel; created by prepareFigureCarousel and
     * dropped when the carousel or colour menu closes.
     */
    private Image figureImages[];
    /**
     * Colour index of the selected figure; the saved copies below restore figure and colour when
     * the carousel is left with a back key.
     */
    private static int textureIndex = 0;
    private static int savedTextureIndex = 0;
    /**
     * Figure currently picked or shown; during a race it holds the profile's figure for the
     * current mode.
     */
    public static int selectedFigure;
    private static int savedFigure;
    /**
     * Carousel turn in degrees; currentAngle eases toward targetAngle each step, and both are
     * unwrapped so the turn takes the short way.
     */
    private float targetAngle;
    private float currentAngle;
    /**
     * Per-figure placement on the turntable (0, 120 and 240 degrees), spin angle and scale,
     * stepped by the carousel and colour screens.
     */
    private float baseAngles[] = new float[3];
    private float spinAngles[] = new float[3];
    private float figureScales[] = new float[3];
    /**
     * View transform of the carousel, built in prepareFigureCarousel; worldTransform receives view
     * times model before each figure is drawn through figureLayout.
     */
    private Transform3D2 baseTransform = new Transform3D2();
    private Transform3D2 worldTransform = new Transform3D2();
    private FigureLayout figureLayout = new FigureLayout();
    /**
     * A flat square, 216 units per side, centred on the origin in the XZ plane. It is drawn over
     * locked figures in cupMode.
     */
    private static final int primitiveVertices[] = {
        -108, 0, -108, -108, 0, 108, 108, 0, 108, 108, 0, -108
    };
    /**
     * Every corner normal points along +Y with length 4096, the library's fixed-point one.
     */
    private static final int primitiveNormals[] = {
        0, 4096, 0, 0, 4096, 0, 0, 4096, 0, 0, 4096, 0
    };
    /**
     * Texture coordinates, one u,v pair per corner, covering a 64 by 64 texel square.
     */
    private static final int primitiveIndices[] = {
        0, 0, 0, 64, 64, 64, 64, 0
    };
    private static final int primitiveColors[] = {
        0, 0, 0, 0
    };
    /**
     * Texture of the quad that covers locked figures; loaded from resource 50 only in cupMode and
     * dropped when the carousel or colour menu closes.
     */
    private Texture primitiveTexture;
    /**
     * The six track names, indexed by the profile's trackIndex and the cup's current track.
     */
    private static String trackNames[];
    private static String message;
    /**
     * Set by every setState and when the canvas is shown again; screens that draw once (results,
     * progress, intro) clear it after a full draw and then only update parts of the screen.
     */
    private static boolean needsRedraw = true;
    /**
     * True while the race pause menu is shown; set by a back key or by hideNotify.
     */
    private static boolean paused = false;
    /**
     * Selects the cup fields of the profile (cupFigure, cupTextures, cup track and laps) over the
     * single-race ones; set by the play menu.
     */
    private static boolean cupMode = false;
    /**
     * Whether the player finished first in the last cupMode race, set by setState(28).
     */
    private static boolean raceWon;
    /**
     * Screen time at which the countdown ends and the race clock starts. It is set to elapsed +
     * 3000 on the tenth race frame and pushed back by any time the step loop skips, so the race
     * clock never jumps.
     */
    private static int stageTimer = 3000;
    private Track track;
    /**
     * Index of the help page shown by drawHelpPages.
     */
    private static int menuIndex = 0;
    /**
     * Red text image shown while the player is stuck, made when a race loads.
     */
    private Image bannerImage;
    /**
     * Win or lose picture of the cupMode results, loaded on the first confirmation.
     */
    private Image resultImage;
    public static MidiPlayer midiPlayer;
    /**
     * The most recently started worker thread.
     */
    private static Thread gameThread;
    /**
     * Transparent 1-pixel-wide column as tall as a swatch cell, used as the colour menu's row
     * item.
     */
    public static Image cellImage;
    private Canvas2 languageMenu;
    private Canvas2 mainMenu;
    private Canvas2 slotMenu;
    private Canvas2 nameMenu;
    private Canvas2 continueMenu;
    private Canvas2 yesNoMenu;
    private Canvas2 playMenu;
    private Canvas2 optionMenu;
    /**
     * The three help pages shown in order by drawHelpPages.
     */
    private Canvas2 menus[] = new Canvas2[3];
    private Canvas2 slotInfoMenu;
    private Canvas2 resultMenu;
    private Canvas2 statusMenu;
    private Canvas2 slotActionMenu;
    private Canvas2 recordsMenu;
    private Canvas2 soundMenu;
    private Canvas2 selectMenu;
    private Canvas2 spinMenu;
    private Canvas2 colourMenu;
    private Canvas2 pauseMenu;
    private Canvas2 confirmMenu;
    private Canvas2 raceResultsMenu;
    /**
     * One page each of local and online ranking; rankingPage indexes both, and paging past page 0
     * returns to the records menu.
     */
    private Canvas2 rankMenus[] = new Canvas2[1];
    private Canvas2 rankingMenus[] = new Canvas2[1];
    /**
     * Width of the arrow image, kept from createCellImage to place the right arrow in the colour
     * menu.
     */
    private static int arrowWidth;
    /**
     * Local top-14 table of {name, Integer time} pairs, ascending by time; a time of -1 marks an
     * empty row. loadSaveData and clearRank always leave exactly 14 rows.
     */
    private Vector rankEntries = new Vector();
    /**
     * Flat list filled by Session.fetchRaceStats, four elements per record.
     */
    private Vector rankingRecords = new Vector();
    private boolean rankingLoaded;
    private int rankingPage;
    /**
     * Becomes true the first time the main menu is set up; until then saveState writes nothing and
     * the '0' sound toggle is ignored.
     */
    public boolean saveEnabled = false;

    /**
     * Only initialises the resource store and full-screen mode; all loading starts at the first
     * paint (state 1).
     */
    public GameCanvas() {
        ResourceStore.initialize();
        setFullScreenMode(true);
    }

    /**
     * Used for exceptions from paint and run; it jumps to state 3 without setState, so timers and
     * menus stay as they were.
     */
    private static void showMessage(String _message) {
        message = _message;
        screenState = 3;
    }

    /**
     * Restarts timer _index at the current time with zero counts; a negative index resets every
     * timer, which with one slot is the same as index 0.
     */
    private static void resetTimers(int _index) {
        long _time = System.currentTimeMillis();
        if (_index < 0) {
            int _count = 1;
            while (_count-- > 0) {
                prevFrameTimes[0] = lastFrameTimes[0] = frameTimes[0] = _time;
                frameCounts[0] = frameDeltas[0] = elapsedTimes[0] = 0;
            }
            return;
        }
        prevFrameTimes[_index] = lastFrameTimes[_index] = frameTimes[_index] = _time;
        frameCounts[_index] = frameDeltas[_index] = elapsedTimes[_index] = 0;
    }

    /**
     * Called once per paint. Example: after a switch at 1000 ms, paints at 1040 and 1075 give
     * frameCounts 2, elapsedTimes 75 and frameDeltas 35.
     */
    private static void updateTimers() {
        long _now = System.currentTimeMillis();
        int _count = 1;
        while (_count-- > 0) {
            frameCounts[0]++;
            prevFrameTimes[0] = lastFrameTimes[0];
            lastFrameTimes[0] = _now;
            elapsedTimes[0] = (int) (lastFrameTimes[0] - frameTimes[0]);
            frameDeltas[0] = (int) (lastFrameTimes[0] - prevFrameTimes[0]);
        }
    }

    /**
     * The '0' key toggles sound globally. The toggle is ignored before the main menu (saveEnabled)
     * and while a name is being typed (exitAllowed is false there).
     */
    public final void paint(Graphics _g) {
        // busy brackets the whole paint; a repaint that RefreshTask left pending is issued at the
        // end and its flag cleared.
        RefreshTask.busy = true;

        if (keyCode == KEY_NUM0 && keyDown && saveEnabled && exitAllowed) {
            midiPlayer.soundOn = !midiPlayer.soundOn;
            if (midiPlayer.soundOn) {
                midiPlayer.resume();
            } else {
                midiPlayer.stop();
            }
            // soundMenu is null until buildMenus has run, so the label is refreshed only once it
            // exists.
            if (soundMenu != null) {
                soundMenu.setItem(0, 1, new StringBuffer().append(ResourceStore.getString(98)).append(": ").append(ResourceStore.getString(midiPlayer.soundOn ? 99 : 100)).toString());
            }
        }

        // Timers advance before dispatch so the draw method sees this frame's times; after a
        // setState the next paint is frame 1, which several screens test for.
        updateTimers();
        try {
            switch (screenState) {
            // First paint: creates the music player, points the store at pack 0, variant 0, draws
            // the splash from resource 3 and moves to the intro, whose setState starts the worker
            // that runs initGame.
            case 1:
                midiPlayer = new MidiPlayer();
                ResourceStore.setDefault(0, 0);
                midiPlayer.warmUp();
                _g.drawImage((Image) ResourceStore.loadObject(3, 2), 0, 0, Graphics.TOP | Graphics.LEFT);
                setState(2);
                break;

            case 2:
                drawIntro(_g);
                break;

            case 3:
                // Full white screen with the message at the top left; no screen follows it from
                // paint.
                _g.setColor(-1);
                _g.fillRect(0, 0, 176, 220);
                _g.setColor(0);
                _g.drawString(message, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;

            case 4:
                drawGameLoop(_g);
                break;

            case 5:
                drawMainMenu(_g);
                break;

            case 7:
                drawRaceResults(_g);
                break;

            case 8:
                drawRotatingFigures(_g);
                break;

            case 9:
                drawColourSelect(_g);
                break;

            case 10:
                drawTrackWheel(_g);
                break;

            case 11:
                drawHelpPages(_g);
                break;

            case 12:
                drawSlotInfoMenu(_g);
                break;

            case 13:
                drawSlotMenu(_g);
                break;

            case 14:
                drawExitMenu(_g);
                break;

            case 15:
                drawPlayMenu(_g);
                break;

            case 16:
                drawStatusMenu(_g);
                break;

            case 17:
                drawNameEntry(_g);
                break;

            case 18:
                drawSlotActionMenu(_g);
                break;

            case 19:
                drawRecordsMenu(_g);
                break;

            case 20:
                drawRankMenu(_g);
                break;

            case 21:
                drawRankingMenu(_g);
                break;

            case 22:
                drawSoundMenu(_g);
                break;

            case 24:
                drawLanguageMenu(_g);
                break;

            case 25:
                drawContinueMenu(_g);
                break;

            case 26:
                drawProgressScreen(_g);
                break;

            case 28:
                drawCupResults(_g);
                break;

            case 29:
                drawResultMenu(_g);
                break;

            case 30:
                drawClearRankMenu(_g);
                break;

            case 32:
                drawOptionMenu(_g);
                break;

            default:
                break;
            }

            // A release clears all key fields; a press still held is dropped after this frame by
            // clearing keyDown, so each draw method acts on a press once.
            if (keyUp) {
                resetKeys();
            } else if (keyDown) {
                keyDown = false;
                stateChanged = true;
            }

        } catch (Exception _e) {
            // Any exception from a screen replaces the display with its text.
            showMessage(_e.toString());
        }

        RefreshTask.busy = false;
        // A repaint asked for during this paint is issued now that painting is over.
        if (RefreshTask.pendingRepaint) {
            App.canvas.repaint(0, 0, 176, 220);
            RefreshTask.pendingRepaint = false;
        }
    }

    /**
     * Results screen after a race in the first mode (state 7). raceResultsMenu holds the finish list
     * built in setState(7).
     */
    private void drawRaceResults(Graphics _g) {
        // The list is drawn once per switch; later frames only watch the keys.
        if (needsRedraw) {
            _g.setColor(0x5a738c);
            _g.fillRect(0, 0, 176, 220);
            raceResultsMenu.drawFull(_g);
            needsRedraw = false;
        }

        // On the first frame the worker is started with nextState 27, set by setState(7), so the
        // menus are rebuilt while the player reads the results.
        if (frameCounts[0] == 1) {
            gameThread = new Thread(this);
            gameThread.start();
            gameThread.setPriority(1);
        }

        // Goes on only when a back key or FIRE (action 8, which key -6 also gives) is pressed.
        if ((keyCode != -7 && keyCode != -8 && keyCode != -11 || !keyDown) && (keyAction != 8 || !keyDown)) {
            return;
        }
        bannerImage = null;
        pauseMenu = null;
        raceResultsMenu = null;
        // If the rebuild is done, go straight to the single-race menu; otherwise the progress
        // screen waits for stageReady, and startTransition(27) rescales its bar to the steps not
        // yet counted.
        if (stageReady) {
            setState(12);
            return;
        }
        startTransition(27);
    }

    /**
     * Shown once the cup is finished. With Session.available and an unposted best, entry 1 posts
     * it via the online ranking, 2 restarts the cup and 3 goes home; otherwise 1 restarts and 2
     * goes home. Entry 0 is the summary group and a back key also goes home.
     */
    private void drawResultMenu(Graphics _g) {
        SceneRenderer.render(_g, renderer, frameDeltas[0]);
        resultMenu.draw(_g, frameDeltas[0]);
        int _sel = resultMenu.selection;
        boolean _hasSave = Session.available && !currentPlayer.scoreSubmitted;
        if (_sel != (_hasSave ? 3 : 2) && (keyCode != -7 && keyCode != -8 && keyCode != -11 || !keyDown)) {
            if (_sel == 1 && _hasSave) {
                pendingSave = true;
                startTransition(21);
                return;
            }
            if (_sel == (_hasSave ? 2 : 1)) {
                // Restarting clears the cup progress, and the cup status menu is then rebuilt
                // through the loader.
                currentPlayer.resetProgress();
                startTransition(16);
                return;
            }
            return;
        }
        // pendingSelect is set to 1 only when the exit entry itself was chosen, not on a back key.
        if (_sel == (_hasSave ? 3 : 2)) {
            resultMenu.pendingSelect = 1;
        }
        setState(5);
    }

    /**
     * Results screen after a cupMode race (state 28), which takes two confirmations. The first,
     * while pauseMenu still exists, swaps in the win or lose picture and text and plays a
     * jingle; the second leaves.
     */
    private void drawCupResults(Graphics _g) throws Exception {
        if (needsRedraw) {
            _g.setColor(0x5a738c);
            _g.fillRect(0, 0, 176, 220);
            confirmMenu.drawFull(_g);
            // The picture exists only after the first confirmation; it is centred, since its right
            // edge sits at (176 + width) / 2, and its bottom is at y 215.
            if (pauseMenu == null) {
                _g.drawImage(resultImage, (176 + resultImage.getWidth()) / 2, 215, Graphics.BOTTOM | Graphics.RIGHT);
            }
            needsRedraw = false;
        }

        // As in drawRaceResults, the first frame starts the worker that rebuilds the menus for
        // nextState 27.
        if (frameCounts[0] == 1) {
            gameThread = new Thread(this);
            gameThread.start();
            gameThread.setPriority(1);
        }

        if ((keyCode != -7 && keyCode != -8 && keyCode != -11 || !keyDown) && (keyAction != 8 || !keyDown)) {
            return;
        }
        // pauseMenu is left over from the race and is cleared here, so it marks whether the
        // first confirmation has happened.
        if (pauseMenu != null) {
            // Frees loaded resources, then loads picture 8 for a win or 9 for a loss and replaces
            // the finish list with the matching text.
            ResourceStore.unloadAll();
            resultImage = (Image) ResourceStore.loadObject(raceWon ? 8 : 9, 0);
            bannerImage = null;
            pauseMenu = null;
            confirmMenu = new Canvas2(ResourceStore.getString(raceWon ? 147 : 148));
            Object _items[] = {
                Canvas2.item(1, 1, " ")
            };
            confirmMenu.addItem(4, _items);
            confirmMenu.reset();
            needsRedraw = true;
            // Jingle 1 for a win, 2 for a loss, played once.
            midiPlayer.play(raceWon ? 1 : 2, false);
            return;
        }
        resultImage = null;
        pauseMenu = null;
        confirmMenu = null;
        // Second confirmation: back to the cup status, which setState(16) sends on to the result
        // menu when the cup is now finished, or via the progress screen if the rebuild is still
        // running.
        if (stageReady) {
            setState(16);
            return;
        }
        startTransition(27);
    }

    /**
     * Cup status menu for cupMode. Entry 0 starts the race, 1 opens the figure carousel on the
     * cup figure, and 4 or a back key returns.
     */
    private void drawStatusMenu(Graphics _g) throws IOException {
        SceneRenderer.render(_g, renderer, frameDeltas[0]);
        statusMenu.draw(_g, frameDeltas[0]);
        int _sel = statusMenu.selection;
        // Without a back key only the chosen entry counts; entries 2 and 3, the track and lap
        // rows, do nothing here.
        if (keyCode != -7 && keyCode != -8 && keyCode != -11 || !keyDown) {
            if (_sel >= 0) {
                if (_sel == 4) {
                    setState(15);
                    return;
                }
                if (_sel == 0) {
                    startTransition(4);
                    return;
                }
                if (_sel == 1) {
                    // Key fields are cleared so nothing of this press carries into the loading and
                    // carousel screens.
                    resetKeys();
                    selectedFigure = currentPlayer.cupFigure;
                    // The carousel opens on the cup figure in its cup colour; setState(16) copies
                    // the pick back if the colour menu confirms it.
                    textureIndex = currentPlayer.cupTextures[currentPlayer.cupFigure];
                    startTransition(8);
                    return;
                }
            }
            return;
        }
        setState(15);
    }

    /**
     * Single-race menu (state 12): entry 0 starts the race, 1 opens the figure carousel, 2 the
     * track wheel, 3 steps the lap count and 4 or a back key returns to the play menu.
     */
    private void drawSlotInfoMenu(Graphics _g) {
        SceneRenderer.render(_g, renderer, frameDeltas[0]);
        slotInfoMenu.draw(_g, frameDeltas[0]);
        int _sel = slotInfoMenu.selection;
        if (keyCode != -7 && keyCode != -8 && keyCode != -11 || !keyDown) {
            if (_sel >= 0) {
                if (_sel == 4) {
                    setState(15);
                    return;
                }
                if (_sel == 3) {
                    // lap count cycles through 1..5
                    if (++currentPlayer.count > 5) {
                        currentPlayer.count = 1;
                    }
                    // The lap label is rebuilt in place and the menu reset, with no reload; the
                    // count is read again when the race is set up.
                    slotInfoMenu.setItem(3, 1, new StringBuffer().append(ResourceStore.getString(80)).append(": ").append(currentPlayer.count).toString());
                    slotInfoMenu.reset();
                    return;
                }
                if (_sel == 0) {
                    startTransition(4);
                    return;
                }
                if (_sel == 2) {
                    resetKeys();
                    startTransition(10);
                    return;
                }
                if (_sel == 1) {
                    resetKeys();
                    selectedFigure = currentPlayer.figure;
                    // Opens on the profile's single-race figure and colour; setState(12) writes
                    // the pick back after the colour menu confirms.
                    textureIndex = currentPlayer.textures[currentPlayer.figure];
                    startTransition(8);
                    return;
                }
            }
            return;
        }
        setState(15);
    }

    /**
     * Picks the mode. Entry 0 clears cupMode and opens the single-race menu; entry 1 sets it
     * and opens the cup status menu. The flag decides which profile fields later screens read and
     * write.
     */
    private void drawPlayMenu(Graphics _g) {
        SceneRenderer.render(_g, renderer, frameDeltas[0]);
        playMenu.draw(_g, frameDeltas[0]);
        int _sel;
        if ((_sel = playMenu.selection) == 0) {
            cupMode = false;
            setState(12);
            return;
        }
        if (_sel == 1) {
            cupMode = true;
            setState(16);
            return;
        }
        // Entry 2 or a back key returns to the main menu.
        if (_sel != 2 && (keyCode != -7 && keyCode != -8 && keyCode != -11 || !keyDown)) {
            return;
        }
        if (playMenu.cursor == 2) {
            playMenu.pendingSelect = 0;
        }
        setState(5);
    }

    /**
     * Lists the three slots then a back entry at 3. An empty slot opens name entry for the slot
     * under the cursor; a named one opens its action menu titled with that name.
     */
    private void drawSlotMenu(Graphics _g) {
        SceneRenderer.render(_g, renderer, frameDeltas[0]);
        slotMenu.draw(_g, frameDeltas[0]);
        int _sel;
        if ((_sel = slotMenu.selection) != 3 && (keyCode != -7 && keyCode != -8 && keyCode != -11 || !keyDown)) {
            if (_sel >= 0 && _sel < 3) {
                String _name;
                if ((_name = playerStates[_sel].name).length() == 0) {
                    // slotIndex stays unchanged here; drawNameEntry takes the slot from
                    // slotMenu.cursor when the name is confirmed.
                    currentPlayer = playerStates[slotMenu.cursor];
                    setState(17);
                    // Set after setState(17); unlike the first profile, which run opens with back
                    // disabled, a name started from here can be abandoned.
                    nameMenu.backEnabled = true;
                    return;
                }
                slotActionMenu.setTitle(buildSlotLabel(_name));
                setState(18);
                return;
            }
            return;
        }
        setState(5);
    }

    /**
     * Builds "label: name" and, if wider than 142 pixels in the menu font, drops characters from
     * the end until it fits with room for "...", then appends the dots. Example: with a 9-pixel
     * ellipsis the text is cut to at most 133 pixels before the dots go on.
     */
    private static String buildSlotLabel(String _name) {
        String _label = new StringBuffer().append(ResourceStore.getString(82)).append(": ").append(_name).toString();
        int _width;
        if ((_width = Canvas2.font.stringWidth(_label)) > 142) {
            String _ellipsis = "...";
            int _max = 142 - Canvas2.font.stringWidth(_ellipsis);
            for (; Canvas2.font.stringWidth(_label) > _max; _label = _label.substring(0, _label.length() - 1)) ;
            _label = new StringBuffer().append(_label).append(_ellipsis).toString();
        }
        return _label;
    }

    /**
     * Actions for a named slot: 0 makes it the active profile, 1 renames it, 2 or a back key
     * returns to the slot list.
     */
    private void drawSlotActionMenu(Graphics _g) {
        SceneRenderer.render(_g, renderer, frameDeltas[0]);
        slotActionMenu.draw(_g, frameDeltas[0]);
        int _sel;
        if ((_sel = slotActionMenu.selection) != 2 && (keyCode != -7 && keyCode != -8 && keyCode != -11 || !keyDown)) {
            if (_sel == 0) {
                // Picking the slot already active goes straight to the main menu; another slot is
                // loaded on the progress screen, where run calls loadSlotState for state 5.
                if (slotIndex == slotMenu.cursor) {
                    setState(5);
                    return;
                }
                slotIndex = slotMenu.cursor;
                currentPlayer = playerStates[slotIndex];
                startTransition(5);
                return;
            }
            if (_sel == 1) {
                currentPlayer = playerStates[slotMenu.cursor];
                setState(17);
                // Renaming uses the same name entry as a new slot, which replaces the profile with
                // a fresh one on confirm.
                nameMenu.backEnabled = true;
            }
            return;
        }
        setState(13);
    }

    /**
     * Records menu (state 19). Entry 0 shows the local ranking, then comes the online ranking only
     * when Session.available, then clear ranking. The back entry's index moves with the online entry.
     */
    private void drawRecordsMenu(Graphics _g) {
        SceneRenderer.render(_g, renderer, frameDeltas[0]);
        recordsMenu.draw(_g, frameDeltas[0]);
        int _sel;
        if ((_sel = recordsMenu.selection) != (Session.available ? 3 : 2) && (keyCode != -7 && keyCode != -8 && keyCode != -11 || !keyDown)) {
            if (_sel == 0) {
                setState(20);
                return;
            }
            if (_sel == 1 && Session.available) {
                // The online ranking needs network calls, so it is loaded on the worker via state
                // 21.
                startTransition(21);
                return;
            }
            if (_sel == (Session.available ? 2 : 1)) {
                // State 30 is the clear-ranking prompt.
                setState(30);
            }
            return;
        }
        if (recordsMenu.cursor == (Session.available ? 3 : 2)) {
            recordsMenu.pendingSelect = 0;
        }
        setState(5);
    }

    /**
     * Online ranking (state 21). FIRE moves to the next page and, with one page, leaves at once; a
     * back key leaves. It returns to the result menu when opened to post the best time, else to
     * the records menu.
     */
    private void drawRankingMenu(Graphics _g) {
        SceneRenderer.render(_g, renderer, frameDeltas[0]);
        rankingMenus[rankingPage].draw(_g, frameDeltas[0]);
        if (keyCode != -7 && keyCode != -8 && keyCode != -11 || !keyDown) {
            if (keyAction != 8 || !keyDown) {
                return;
            }
            if (pendingSave) {
                setState(29);
            } else if (++rankingPage == 1) {
                setState(19);
            }
        } else {
            if (pendingSave) {
                setState(29);
            } else {
                setState(19);
            }
        }
        // Cleared once a key has been acted on, so a later visit from the records menu posts
        // nothing.
        pendingSave = false;
    }

    /**
     * Yes/no prompt reusing yesNoMenu; entry 0 wipes the local table and shows the empty ranking.
     */
    private void drawClearRankMenu(Graphics _g) {
        SceneRenderer.render(_g, renderer, frameDeltas[0]);
        yesNoMenu.draw(_g, frameDeltas[0]);
        if (keyCode != -7 && keyCode != -8 && keyCode != -11 || !keyDown) {
            int _sel;
            if ((_sel = yesNoMenu.selection) == 0) {
                // clearRank leaves 14 empty rows, so the rebuilt page shows the single no-records
                // line.
                clearRank();
                buildRankMenu();
                setState(20);
                return;
            }
            if (_sel == 1) {
                setState(19);
                return;
            }
            return;
        }
        setState(19);
    }

    /**
     * Local ranking (state 20); FIRE advances rankingPage and reaching page 1, past the only page,
     * returns to records, as does a back key.
     */
    private void drawRankMenu(Graphics _g) {
        SceneRenderer.render(_g, renderer, frameDeltas[0]);
        rankMenus[rankingPage].draw(_g, frameDeltas[0]);
        if (keyCode != -7 && keyCode != -8 && keyCode != -11 || !keyDown) {
            if (keyAction == 8 && keyDown && ++rankingPage == 1) {
                setState(19);
                return;
            }
            return;
        }
        setState(19);
    }

    /**
     * Entry 0 toggles sound in place, 1 opens the language menu, and 2 or a back key
     * returns.
     */
    private void drawSoundMenu(Graphics _g) {
        SceneRenderer.render(_g, renderer, frameDeltas[0]);
        soundMenu.draw(_g, frameDeltas[0]);
        int _sel;
        if ((_sel = soundMenu.selection) == 0) {
            // Same toggle as the '0' key in paint, here with the menu reset so the entry can be
            // chosen again.
            midiPlayer.soundOn = !midiPlayer.soundOn;
            if (midiPlayer.soundOn) {
                midiPlayer.resume();
            } else {
                midiPlayer.stop();
            }
            soundMenu.setItem(0, 1, new StringBuffer().append(ResourceStore.getString(98)).append(": ").append(ResourceStore.getString(midiPlayer.soundOn ? 99 : 100)).toString());
            soundMenu.reset();
            return;
        }
        if (_sel == 1) {
            // The language menu, with a language already chosen, reloads the pack in the new
            // language through state 31.
            setState(24);
        } else {
            if (_sel != 2 && (keyCode != -7 && keyCode != -8 && keyCode != -11 || !keyDown)) {
                return;
            }
            if (soundMenu.cursor == 2) {
                soundMenu.pendingSelect = 0;
            }
            setState(5);
        }
    }

    /**
     * Three help pages. Any pressed key except '0', which toggles sound, turns the page, and after
     * the third the options menu returns; a back key leaves at once.
     */
    private void drawHelpPages(Graphics _g) {
        SceneRenderer.render(_g, renderer, frameDeltas[0]);
        menus[menuIndex].draw(_g, frameDeltas[0]);
        if (keyCode != -7 && keyCode != -8 && keyCode != -11 || !keyDown) {
            if (keyDown && keyCode != KEY_NUM0 && ++menuIndex == 3) {
                setState(32);
                return;
            }
            return;
        }
        setState(32);
    }

    /**
     * The URL entry exists only when App.configValid, so without it index 1 is the back entry.
     */
    private void drawOptionMenu(Graphics _g) {
        SceneRenderer.render(_g, renderer, frameDeltas[0]);
        optionMenu.draw(_g, frameDeltas[0]);
        int _sel;
        if ((_sel = optionMenu.selection) == 0) {
            setState(11);
            return;
        }
        // Entry 1 is the URL entry only when App.configValid; then it flags exitToUrl and quits.
        if (_sel == 1 && App.configValid) {
            App.exitToUrl = true;
            App.exit();
            return;
        }
        // Leaves for the main menu on entry 2, a back key, or entry 1 when there is no URL entry
        // and 1 is the back entry.
        if (_sel != 2 && (keyCode != -7 && keyCode != -8 && keyCode != -11 || !keyDown) && (_sel != 1 || App.configValid)) {
            return;
        }
        if (optionMenu.cursor == 2) {
            optionMenu.pendingSelect = 0;
        }
        setState(5);
    }

    /**
     * Exit prompt reusing yesNoMenu. setState(14) opens it on entry 1, which returns to the main
     * menu; entry 0 quits.
     */
    private void drawExitMenu(Graphics _g) {
        SceneRenderer.render(_g, renderer, frameDeltas[0]);
        yesNoMenu.draw(_g, frameDeltas[0]);
        if (keyCode != -7 && keyCode != -8 && keyCode != -11 || !keyDown) {
            int _sel;
            if ((_sel = yesNoMenu.selection) == 0) {
                App.exit();
                return;
            }
            if (_sel == 1) {
                setState(5);
                return;
            }
            return;
        }
        setState(5);
    }

    /**
     * Progress screen (state 26) shown while the worker runs the job for nextState. The first
     * frame draws the whole screen; later frames repaint only the 13-pixel strip at y 19 with the
     * bar at loadProgress / progressMax, so 3 of 6 steps show it half full.
     */
    private void drawProgressScreen(Graphics _g) {
        if (needsRedraw) {
            _g.setColor(0x5a738c);
            _g.fillRect(0, 0, 176, 220);
            Canvas2.drawProgress(_g, (float) loadProgress / progressMax, true);
            needsRedraw = false;
        } else {
            _g.setColor(0x5a738c);
            _g.fillRect(0, 19, 176, 13);
            Canvas2.updateProgress(_g, (float) loadProgress / progressMax);
        }
        if (stageReady) {
            // 27 means the menus were rebuilt after a race, so music restarts and the mode's own
            // menu returns. 31 means a new language was opened.
            if (nextState == 27) {
                midiPlayer.play(0, true);
                midiPlayer.pendingTrack = 0;
                setState(cupMode ? 16 : 12);
            } else if (nextState == 31) {
                setState(5);
            } else {
                // Any other job ends on the screen of the same number, whose setState prepares it.
                setState(nextState);
            }
        }
    }

    /**
     * Continue prompt (state 25) built by buildMenus: a group of five text lines at 0, then
     * entries 1 and 2. Entry 1 stores the language menu's selection as languageIndex and quits;
     * entry 2 or a back key returns to the language menu.
     */
    private void drawContinueMenu(Graphics _g) {
        SceneRenderer.render(_g, renderer, frameDeltas[0]);
        continueMenu.draw(_g, frameDeltas[0]);
        int _sel;
        if ((_sel = continueMenu.selection) == 1) {
            languageIndex = languageMenu.selection;
            App.exit();
            return;
        }
        if (_sel != 2 && (keyCode != -7 && keyCode != -8 && keyCode != -11 || !keyDown)) {
            return;
        }
        setState(24);
    }

    /**
     * Name entry (state 17). A back key (-7 or -11) works only with backEnabled; it returns to the
     * slot list for an unnamed profile or to the slot's action menu for a named one, and allows
     * exiting again.
     */
    private void drawNameEntry(Graphics _g) {
        SceneRenderer.render(_g, renderer, frameDeltas[0]);
        nameMenu.draw(_g, frameDeltas[0]);
        int _sel = nameMenu.selection;
        if (nameMenu.backEnabled && (keyCode == -7 || keyCode == -11) && keyDown) {
            setState(currentPlayer.name.length() == 0 ? 13 : 18);
            exitAllowed = true;
            return;
        }
        // Confirming makes the slot under the slot-list cursor active, replaces it with a fresh
        // profile of the typed name, refreshes each label that shows the name and loads the
        // profile on the progress screen on the way to the main menu.
        if (_sel == 0) {
            slotIndex = slotMenu.cursor;
            currentPlayer.name = nameMenu.getText(0);
            playerStates[slotIndex] = new PlayerState(currentPlayer.name);
            currentPlayer = playerStates[slotIndex];
            mainMenu.setItem(1, 1, buildSlotLabel(currentPlayer.name));
            slotMenu.setTitle(buildSlotLabel(currentPlayer.name));
            slotMenu.setItem(slotIndex, 1, currentPlayer.name);
            currentPlayer.resetProgress();
            startTransition(5);
            exitAllowed = true;
        }
    }

    /**
     * The first pick of a language (none chosen yet) creates the three profiles via state 17; later
     * picks reopen the pack in that language via state 31. Back works only once one is chosen.
     */
    private void drawLanguageMenu(Graphics _g) {
        SceneRenderer.render(_g, renderer, frameDeltas[0]);
        languageMenu.draw(_g, frameDeltas[0]);
        int _sel;
        // Entries 0 to 5 are the six languages; the index becomes languageIndex, which selects the
        // resource variant.
        if ((_sel = languageMenu.selection) >= 0 && _sel < 6) {
            if (languageIndex < 0) {
                languageIndex = _sel;
                startTransition(17);
            } else {
                languageIndex = languageMenu.selection;
                startTransition(31);
            }
            return;
        }
        // A back key is ignored until a language exists, so the first launch cannot skip the
        // choice.
        if (keyCode != -7 && keyCode != -8 && keyCode != -11 || !keyDown || languageIndex < 0) {
            return;
        }
        setState(22);
    }

    /**
     * Intro (state 2). For the first 7 s it shows picture 3; after that, once Canvas2 resources
     * are loaded, it shows pictures 4 and 5 with a bar over the load steps left. It leaves after
     * 10 s once initGame has set stageReady.
     */
    private void drawIntro(Graphics _g) {
        if (elapsedTimes[0] >= 7000 && Canvas2.resourcesLoaded) {
            // First bar frame: marks slot 3 with flags 3 and notes the start. Example: 4 of 12
            // steps done at that moment makes the bar run over the remaining 8.
            if (barStart < 0) {
                ResourceStore.markSlotFlags(3, 3);
                needsRedraw = true;
                barStart = loadProgress;
            }
            if (needsRedraw) {
                _g.drawImage(ResourceStore.getImage(4), 0, 0, Graphics.TOP | Graphics.LEFT);
                _g.drawImage(ResourceStore.getImage(5), 0, 220 - ResourceStore.getImage(5).getHeight(), Graphics.TOP | Graphics.LEFT);
                Canvas2.drawProgress(_g, (float) (loadProgress - barStart) / (progressMax - barStart), false);
                needsRedraw = false;
            } else {
                // Later frames redraw only the bar strip, 13 pixels high at y 19, with picture 4
                // under it.
                _g.setClip(0, 19, 176, 13);
                _g.drawImage(ResourceStore.getImage(4), 0, 0, Graphics.TOP | Graphics.LEFT);
                Canvas2.updateProgress(_g, (float) (loadProgress - barStart) / (progressMax - barStart));
            }
        } else if (needsRedraw) {
            _g.drawImage(ResourceStore.getImage(3), 0, 0, Graphics.TOP | Graphics.LEFT);
            needsRedraw = false;
        }
        if (stageReady && elapsedTimes[0] > 10000) {
            // Slots 4 and 5 get the same flags as slot 3 when the intro ends.
            ResourceStore.markSlotFlags(4, 3);
            ResourceStore.markSlotFlags(5, 3);
            // With no language chosen, as when there is no save data, the first screen is the
            // language menu.
            setState(languageIndex < 0 ? 24 : 5);
        }
    }

    /**
     * Clears every latched key field, so the next screen starts with no pending press or release.
     */
    public static void resetKeys() {
        keyCode = 0;
        keyAction = 0;
        stateChanged = false;
        keyUp = false;
        keyDown = false;
    }

    /**
     * Main menu (state 5): entries 0 to 4 open play, slots, records, sound and options; entry 5 or
     * a back key opens the exit prompt.
     */
    private void drawMainMenu(Graphics _g) {
        SceneRenderer.render(_g, renderer, frameDeltas[0]);
        mainMenu.draw(_g, frameDeltas[0]);
        int _sel = mainMenu.selection;
        if (_sel == 0) {
            setState(15);
        } else if (_sel == 1) {
            setState(13);
        } else if (_sel == 2) {
            setState(19);
        } else if (_sel == 3) {
            setState(22);
        } else if (_sel == 4) {
            setState(32);
        } else {
            if (_sel != 5 && (keyCode != -7 && keyCode != -8 && keyCode != -11 || !keyDown)) {
                return;
            }
            setState(14);
        }
    }

    /**
     * Worker-side setup for the track wheel (state 10): shows the profile's track name, counts one
     * step and starts Showcase on that track.
     */
    private void prepareTrackWheel() throws Exception {
        Object _items[] = {
            Canvas2.item(0, 1, trackNames[currentPlayer.trackIndex])
        };
        selectMenu.setItem(0, 3, _items);
        selectMenu.reset();
        loadProgress++;
        Showcase.selected = currentPlayer.trackIndex;
        timeOffset = 0;
        Showcase.start();
    }

    private void drawTrackWheel(Graphics _g) {
        // LEFT and RIGHT step round the six tracks and aim the wheel at 60 degrees per track.
        // Example: index 0 and LEFT give (0 - 1 + 6) % 6 = 5 and a target of 300.
        switch (keyAction) {
        case 2:
            if (keyDown) {
                currentPlayer.trackIndex = (currentPlayer.trackIndex - 1 + 6) % 6;
                Showcase.targetAngle = currentPlayer.trackIndex * 360.0F / 6.0F;
                Object _items[] = {
                    Canvas2.item(0, 1, trackNames[currentPlayer.trackIndex])
                };
                selectMenu.setItem(0, 3, _items);
            }
            break;

        case 5:
            if (keyDown) {
                currentPlayer.trackIndex = (currentPlayer.trackIndex + 1) % 6;
                Showcase.targetAngle = currentPlayer.trackIndex * 360.0F / 6.0F;
                Object _items[] = {
                    Canvas2.item(0, 1, trackNames[currentPlayer.trackIndex])
                };
                selectMenu.setItem(0, 3, _items);
            }
            break;

        case 8:
            // FIRE keeps the new track and writes it into the single-race menu label.
            if (keyDown) {
                Showcase.stop();
                timeOffset = 0;
                slotInfoMenu.setItem(2, 1, new StringBuffer().append(ResourceStore.getString(72)).append(": ").append(trackNames[currentPlayer.trackIndex]).toString());
                setState(12);
                return;
            }
            break;

        default:
            break;
        }
        // Frame time for the menu's slide, taken before the steps advance timeOffset.
        int remainingMs = elapsedTimes[0] - timeOffset;
        // fixed 33 ms steps, catching up at most 200 ms
        if (elapsedTimes[0] - timeOffset > 200) {
            timeOffset = elapsedTimes[0] - 200;
        }
        while (elapsedTimes[0] - timeOffset > 0) {
            // Unwraps the current angle so the ease goes the short way: target 300 from 0 is a gap
            // of 300, so current becomes 360 and eases down to 300.
            if (Showcase.targetAngle - Showcase.currentAngle < -180F) {
                Showcase.currentAngle -= 360F;
            }
            if (Showcase.targetAngle - Showcase.currentAngle > 180F) {
                Showcase.currentAngle += 360F;
            }
            // Each step closes 4 x 0.033 = 13.2 % of the remaining gap.
            Showcase.currentAngle += (Showcase.targetAngle - Showcase.currentAngle) * 4F * 0.033F;
            for (int _i = 0; _i < 6; _i++) {
                if (_i == currentPlayer.trackIndex) {
                    // The chosen track spins 2.97 degrees a step, about 90 degrees a second, and
                    // grows to 0.9; the others finish their current turn, stop at 0 and shrink to
                    // 0.6.
                    Showcase.spinAngles[_i] += 2.97F;
                    if (Showcase.spinAngles[_i] > 360F) {
                        Showcase.spinAngles[_i] -= 360F;
                    }
                    Showcase.scales[_i] = Showcase.scales[_i] < 0.9F ? Showcase.scales[_i] + 0.32999998F : 0.9F;
                } else {
                    if (Showcase.spinAngles[_i] > 0F) {
                        Showcase.spinAngles[_i] += 2.97F;
                        if (Showcase.spinAngles[_i] > 360F) {
                            Showcase.spinAngles[_i] = 0F;
                        }
                    }
                    Showcase.scales[_i] = Showcase.scales[_i] > 0.6F ? Showcase.scales[_i] - 0.32999998F : 0.6F;
                }
            }
            timeOffset = (int) (timeOffset + 33.0F);
        }
        _g.setColor(0x5a738c);
        _g.fillRect(0, 0, 176, 220);
        // Only the part left of selectMenu.slideX is drawn; startTransition(10) starts it at 0.
        _g.setClip(0, 0, selectMenu.slideX, 220);
        Showcase.draw(_g);
        selectMenu.draw(_g, remainingMs);
        int _slotY = (Canvas2.font.rowHeight - ResourceStore.getImage(Constants.IMG_ARROW_RIGHT).getHeight()) / 2 + Canvas2.contentHeight;
        // The arrows blink, shown in the second half of each second.
        if (elapsedTimes[0] % 1000 > 500) {
            _g.drawImage(ResourceStore.getImage(Constants.IMG_ARROW_LEFT), 4, _slotY, Graphics.TOP | Graphics.LEFT);
            _g.drawImage(ResourceStore.getImage(Constants.IMG_ARROW_RIGHT), 172 - ResourceStore.getImage(Constants.IMG_ARROW_RIGHT).getWidth(), _slotY, Graphics.TOP | Graphics.LEFT);
        }
        if (keyCode != -7 && keyCode != -8 && keyCode != -11 || !keyDown) {
            return;
        }
        Showcase.stop();
        timeOffset = 0;
        // A back key restores the track from Showcase.selected, which prepareTrackWheel set to the
        // index when the wheel opened.
        currentPlayer.trackIndex = Showcase.selected;
        resetKeys();
        setState(12);
    }

    /**
     * Figure carousel (state 8): three karts on a turntable 120 degrees apart. LEFT and RIGHT turn
     * it, FIRE opens the colour menu for the front figure, and a back key restores the figure and
     * colour saved when it opened.
     */
    private void drawRotatingFigures(Graphics _g) throws Exception {
        int remainingMs = elapsedTimes[0] - timeOffset;
        if (elapsedTimes[0] - timeOffset > 200) {
            timeOffset = elapsedTimes[0] - 200;
        }
        while (elapsedTimes[0] - timeOffset > 0) {
            if (targetAngle - currentAngle < -180F) {
                currentAngle -= 360F;
            }
            if (targetAngle - currentAngle > 180F) {
                currentAngle += 360F;
            }
            currentAngle += (targetAngle - currentAngle) * 4F * 0.033F;
            for (int _i = 0; _i < 3; _i++) {
                if (_i == selectedFigure) {
                    spinAngles[_i] += 2.97F;
                    if (spinAngles[_i] > 360F) {
                        spinAngles[_i] -= 360F;
                    }
                    // The selected figure grows 0.033 a step to 1.5, about half a second; the
                    // others shrink back to 1.
                    figureScales[_i] = figureScales[_i] < 1.5F ? figureScales[_i] + 0.033F : 1.5F;
                } else {
                    if (spinAngles[_i] > 0F) {
                        spinAngles[_i] += 2.97F;
                        if (spinAngles[_i] > 360F) {
                            spinAngles[_i] = 0F;
                        }
                    }
                    figureScales[_i] = figureScales[_i] > 1F ? figureScales[_i] - 0.033F : 1F;
                }
            }
            timeOffset = (int) (timeOffset + 33.0F);
        }
        _g.setColor(0x5a738c);
        _g.fillRect(0, 0, spinMenu.slideX, 220);
        try {
            // Without a bound renderer nothing is drawn and keys wait until the next frame.
            renderer.bind(_g);
        } catch (Exception _e) {
            return;
        }
        Transform3D2 _t1 = new Transform3D2();
        Transform3D2 _t2 = new Transform3D2();
        // the selected figure is drawn last so it appears in front
        int _order[] = new int[3];
        _order[2] = selectedFigure;
        int _j = 0;
        for (int _i = 0; _i < 3; _i++) {
            if (_i != selectedFigure) {
                _order[_j++] = _i;
            }
        }
        for (int _i = 0; _i < 3; _i++) {
            int _fig = _order[_i];
            _t1.setIdentity();
            _t1.scale(figureScales[_fig]);
            // Angles use 1024 units per 90 degrees, 4096 per turn; the 2048 adds a half turn to
            // the spin.
            _t1.rotateZ((int) (2048.0F + spinAngles[_fig] * 1024.0F / 90.0F));
            _t1.translate(0, (int) (Kart.WHEEL_RADIUS * 2.5F), 0);
            _t1.rotateZ((int) ((baseAngles[_fig] + currentAngle) * 1024.0F / 90.0F));
            // Combines scale, spin, an offset of 2.5 wheel radii and the turntable angle in _t1;
            // worldTransform, which figureLayout uses, becomes this times the view.
            worldTransform.mul(baseTransform, _t1);
            renderer.renderFigure(figures[_fig], 88, 110, figureLayout, effect);
            // The four wheels share one figure: wheels 1 and 3 get a half turn, each moves to its
            // per-figure offset and is then carried by the body transform.
            for (int _wheel = 0; _wheel < 4; _wheel++) {
                _t2.setIdentity();
                if (_wheel == 3 || _wheel == 1) {
                    _t2.rotateZ(2048);
                }
                _t2.translate(PlayerKart.wheelOffsets[_fig][_wheel][0], PlayerKart.wheelOffsets[_fig][_wheel][1], 0);
                _t2.mul(_t1, _t2);
                worldTransform.mul(baseTransform, _t2);
                renderer.renderFigure(PlayerKart.kartFigure, 88, 110, figureLayout, effect);
            }
            // In cupMode, figures from getFigureCount() up are covered by the textured quad. Its
            // scale, (figureScales - 1) * 2, runs from 0 at rest to 1 at the 1.5 cap, so it shows
            // only on the selected figure.
            if (cupMode && _fig >= currentPlayer.getFigureCount()) {
                // The karts are flushed first; the quad's matrix starts from the view with its
                // translation column zeroed, then is scaled, turned and raised 24 units.
                renderer.flush();
                _t1.setIdentity();
                _t1.set(baseTransform);
                _t1.m23 = 0;
                _t1.m13 = 0;
                _t1.m03 = 0;
                _t1.scale((figureScales[_fig] - 1.0F) * 2.0F);
                _t1.rotateZ(2202);
                _t1.translate(0, (int) (Kart.WHEEL_RADIUS * 2.5F), 24);
                _t1.rotateZ((int) ((baseAngles[_fig] + currentAngle) * 1024.0F / 90.0F));
                worldTransform.mul(baseTransform, _t1);
                renderer.renderPrimitives(primitiveTexture, 88, 110, figureLayout, effect, 67121712, 1, primitiveVertices, primitiveNormals, primitiveIndices, primitiveColors);
            }
        }
        renderer.flush();
        renderer.release(_g);
        // Fills the strip right of spinMenu.slideX with the background colour still set on the
        // Graphics.
        _g.fillRect(spinMenu.slideX, 0, 176 - spinMenu.slideX, 220);
        _g.setClip(0, 0, spinMenu.slideX, 220);
        spinMenu.draw(_g, remainingMs);
        int _figY = Canvas2.contentHeight;
        _g.setClip(0, 0, spinMenu.slideX, 220);
        _g.drawImage(figureImages[selectedFigure], (176 - figureImages[selectedFigure].getWidth()) / 2, _figY, Graphics.TOP | Graphics.LEFT);
        int _slotY = (Canvas2.font.rowHeight - ResourceStore.getImage(Constants.IMG_ARROW_RIGHT).getHeight()) / 2 + Canvas2.contentHeight;
        if (elapsedTimes[0] % 1000 > 500) {
            _g.drawImage(ResourceStore.getImage(Constants.IMG_ARROW_LEFT), 4, _slotY, Graphics.TOP | Graphics.LEFT);
            _g.drawImage(ResourceStore.getImage(Constants.IMG_ARROW_RIGHT), 172 - ResourceStore.getImage(Constants.IMG_ARROW_RIGHT).getWidth(), _slotY, Graphics.TOP | Graphics.LEFT);
        }
        // On the first frame the selected figure gets its saved colour again.
        if (frameCounts[0] == 1) {
            figures[selectedFigure].setTexture(TextureLoader.getTextures(selectedFigure, (cupMode ? currentPlayer.cupTextures : currentPlayer.textures)[selectedFigure]));
        }
        if (keyCode != -7 && keyCode != -8 && keyCode != -11 || !keyDown) {
            switch (keyAction) {
            case 2:
                if (keyDown) {
                    selectedFigure = (selectedFigure - 1 + 3) % 3;
                    // The target is -120 degrees per index: figure 1 gives -120, figure 2 gives
                    // -240.
                    targetAngle = -selectedFigure * 360.0F / 3.0F;
                    return;
                }
                break;

            case 5:
                if (keyDown) {
                    selectedFigure = (selectedFigure + 1) % 3;
                    targetAngle = -selectedFigure * 360.0F / 3.0F;
                    return;
                }
                break;

            case 8:
                if (keyDown) {
                    // Locked figures in cupMode cannot be picked.
                    if (cupMode && selectedFigure >= currentPlayer.getFigureCount()) {
                        return;
                    }
                    timeOffset = 0;
                    textureIndex = (cupMode ? currentPlayer.cupTextures : currentPlayer.textures)[selectedFigure];
                    // The other figures stop spinning, so only the chosen one turns on the colour
                    // screen.
                    for (int _i = 3; _i-- > 0;) {
                        if (_i != selectedFigure) {
                            spinAngles[_i] = 0F;
                        }
                    }
                    setState(9);
                    return;
                }
                break;

            default:
                break;
            }
            return;
        }
        // Back restores the figure and colour saved in prepareFigureCarousel and re-textures that
        // figure, then frees the name images and the quad texture.
        figureImages = null;
        selectedFigure = savedFigure;
        textureIndex = savedTextureIndex;
        primitiveTexture = null;
        figures[selectedFigure].setTexture(TextureLoader.getTextures(selectedFigure, textureIndex));
        ResourceStore.markSlotFlagsRange(589877, 3);
        ResourceStore.unloadAll();
        resetKeys();
        figureImages = null;
        setState(cupMode ? 16 : 12);
    }

    /**
     * Colour menu (state 9): only the chosen kart is drawn, spinning at full size. LEFT and RIGHT
     * cycle textureIndex over TextureLoader.colorCount and re-texture it at once; FIRE keeps the
     * choice and a back key returns to the carousel.
     */
    private void drawColourSelect(Graphics _g) throws Exception {
        int remainingMs = elapsedTimes[0] - timeOffset;
        if (elapsedTimes[0] - timeOffset > 200) {
            timeOffset = elapsedTimes[0] - 200;
        }
        while (elapsedTimes[0] - timeOffset > 0) {
            if (targetAngle - currentAngle < -180F) {
                currentAngle -= 360F;
            }
            if (targetAngle - currentAngle > 180F) {
                currentAngle += 360F;
            }
            currentAngle += (targetAngle - currentAngle) * 4F * 0.033F;
            spinAngles[selectedFigure] += 2.97F;
            if (spinAngles[selectedFigure] > 360F) {
                spinAngles[selectedFigure] -= 360F;
            }
            figureScales[selectedFigure] = figureScales[selectedFigure] < 1.5F ? figureScales[selectedFigure] + 0.033F : 1.5F;
            timeOffset = (int) (timeOffset + 33.0F);
        }
        _g.setColor(0x5a738c);
        _g.fillRect(0, 0, 176, 220);
        try {
            renderer.bind(_g);
        } catch (Exception _e) {
            return;
        }
        Transform3D2 _t1 = new Transform3D2();
        Transform3D2 _t2 = new Transform3D2();
        _t1.setIdentity();
        _t1.scale(figureScales[selectedFigure]);
        _t1.rotateZ((int) (2048.0F + spinAngles[selectedFigure] * 1024.0F / 90.0F));
        _t1.translate(0, (int) (Kart.WHEEL_RADIUS * 2.5F), 0);
        _t1.rotateZ((int) ((baseAngles[selectedFigure] + currentAngle) * 1024.0F / 90.0F));
        worldTransform.mul(baseTransform, _t1);
        renderer.renderFigure(figures[selectedFigure], 88, 110, figureLayout, effect);
        for (int _i = 0; _i < 4; _i++) {
            _t2.setIdentity();
            if (_i == 3 || _i == 1) {
                _t2.rotateZ(2048);
            }
            _t2.translate(PlayerKart.wheelOffsets[selectedFigure][_i][0], PlayerKart.wheelOffsets[selectedFigure][_i][1], 0);
            _t2.mul(_t1, _t2);
            worldTransform.mul(baseTransform, _t2);
            renderer.renderFigure(PlayerKart.kartFigure, 88, 110, figureLayout, effect);
        }
        renderer.flush();
        renderer.release(_g);
        colourMenu.draw(_g, remainingMs);
        _g.setClip(0, 0, colourMenu.slideX, 220);
        int _cellY = Canvas2.contentHeight;
        // Swatches are drawn right to left; the current one fills its cell with a white and a
        // black frame, the others are half-size squares a quarter cell in, so a 21-pixel cell gets
        // a 10-pixel square 5 pixels in.
        for (int _i = paletteColors.length; _i-- > 0;) {
            _g.setColor(paletteColors[_i]);
            if (_i == textureIndex) {
                _g.fillRect(cellOffsetX + cellSize * _i, _cellY, cellSize, cellSize);
                _g.setColor(0xffffff);
                _g.drawRect(cellOffsetX + cellSize * _i, _cellY, cellSize, cellSize);
                _g.setColor(0);
                _g.drawRect(cellOffsetX + cellSize * _i - 1, _cellY - 1, cellSize + 2, cellSize + 2);
                continue;
            }
            _g.fillRect(cellOffsetX + cellSize * _i + cellSize / 4, _cellY + cellSize / 4 + 1, cellSize / 2, cellSize / 2);
        }
        // The arrows are centred on the swatch row.
        int _slotY = _cellY + (cellSize - ResourceStore.getImage(Constants.IMG_ARROW_RIGHT).getHeight()) / 2;
        if (elapsedTimes[0] % 1000 > 500) {
            _g.drawImage(ResourceStore.getImage(Constants.IMG_ARROW_LEFT), 4, _slotY, Graphics.TOP | Graphics.LEFT);
            // The right arrow sits 4 pixels from the edge.
            _g.drawImage(ResourceStore.getImage(Constants.IMG_ARROW_RIGHT), 176 - arrowWidth - 4, _slotY, Graphics.TOP | Graphics.LEFT);
        }
        if (keyCode != -7 && keyCode != -8 && keyCode != -11 || !keyDown) {
            switch (keyAction) {
            case 2:
                if (keyDown) {
                    if (--textureIndex < 0) {
                        textureIndex = TextureLoader.colorCount - 1;
                    }
                    figures[selectedFigure].setTexture(TextureLoader.getTextures(selectedFigure, textureIndex));
                    return;
                }
                break;

            case 5:
                if (keyDown) {
                    if (++textureIndex == TextureLoader.colorCount) {
                        textureIndex = 0;
                    }
                    figures[selectedFigure].setTexture(TextureLoader.getTextures(selectedFigure, textureIndex));
                    return;
                }
                break;

            case 8:
                if (keyDown) {
                    figureImages = null;
                    primitiveTexture = null;
                    if (cupMode) {
                        // FIRE updates the figure label of the current mode's menu; setState then
                        // copies selectedFigure and textureIndex into the profile because it still
                        // sees screenState 9.
                        statusMenu.setItem(1, 1, new StringBuffer().append(ResourceStore.getString(69)).append(": ").append(figureNames[selectedFigure]).toString());
                    } else {
                        slotInfoMenu.setItem(1, 1, new StringBuffer().append(ResourceStore.getString(69)).append(": ").append(figureNames[selectedFigure]).toString());
                    }
                    ResourceStore.markSlotFlagsRange(589877, 3);
                    ResourceStore.unloadAll();
                    setState(cupMode ? 16 : 12);
                    return;
                }
                break;

            default:
                break;
            }
            return;
        }
        // Back goes straight to state 8 without a reload, since the carousel's images and textures
        // are still loaded; only FIRE and the carousel's own back free them.
        timeOffset = 0;
        textureIndex = 1;
        resetKeys();
        setState(8);
    }

    /**
     * Worker-side setup for state 8: saves figure and colour for a back key, textures all three
     * karts in the mode's colours at scale 1 and 120 degrees apart, builds the view, turns the
     * carousel so the selected figure is in front and renders the names.
     */
    private void prepareFigureCarousel() throws Exception {
        timeOffset = 0;
        savedFigure = selectedFigure;
        savedTextureIndex = textureIndex;
        targetAngle = 0F;
        currentAngle = 0F;
        if (cupMode) {
            // The quad texture is read before unloadAll frees the store's loaded data.
            primitiveTexture = new Texture(ResourceStore.getBytes(50, 0), true);
        }
        ResourceStore.unloadAll();
        for (int _i = 0; _i < 3; _i++) {
            Texture _textures[] = TextureLoader.getTextures(_i, (cupMode ? currentPlayer.cupTextures : currentPlayer.textures)[_i]);
            figures[_i].setTexture(_textures);
            baseAngles[_i] = 360F * _i / 3F;
            figureScales[_i] = 1F;
            spinAngles[_i] = 0F;
            loadProgress++;
        }
        // View: move -50 on Z, tilt -1300 about X, half turn about Z, then 550 on Z.
        baseTransform.setIdentity();
        baseTransform.translate(0, 0, -50);
        baseTransform.rotateX(-1300);
        baseTransform.rotateZ(2048);
        baseTransform.translate(0, 0, 550);
        figureLayout.setAffineTrans(worldTransform);
        // Near 1, far 0x7fff and a view angle of 920 units; the race's projection scale uses the
        // same 920.
        figureLayout.setPerspective(1, 0x7fff, 920);
        // Negative angles bring the selected figure to the front: figure 2 gives -240.
        currentAngle = targetAngle = -selectedFigure * 360F / 3F;
        figureImages = new Image[3];
        for (int _i = figureImages.length; _i-- > 0;) {
            loadProgress++;
            figureImages[_i] = Canvas2.font.renderText(figureNames[_i], true)[1];
        }
    }

    /**
     * Laps of the current race: the cup's count in cupMode, else the single-race setting of 1 to
     * 5.
     */
    public static int getTotalLaps() {
        if (cupMode) {
            return currentPlayer.getLapCount();
        }
        return currentPlayer.count;
    }

    /**
     * Race (state 4). The simulation and camera advance in fixed 33 ms steps, and drawing uses the
     * time since the last frame for animation.
     */
    private void drawGameLoop(Graphics _g) throws Exception {
        // After the first ten frames a back key toggles pause, only while the player has not
        // finished (finishTime below 0).
        if (frameCounts[0] > 10 && (keyCode == -7 || keyCode == -8 || keyCode == -11) && keyDown && BattleManager.player.finishTime < 0) {
            paused = !paused;
            pauseMenu.reset();
            pauseMenu.cursor = 0;
            return;
        }
        if (paused) {
            _g.setColor(0x5a738c);
            _g.fillRect(0, 0, 176, 220);
            pauseMenu.drawFull(_g);
            int _sel;
            // Entry 0 resumes; entry 1 quits the race, frees it and rebuilds the menus on the
            // worker, with nextState 27 set first.
            if ((_sel = pauseMenu.selection) != 0) {
                if (_sel != 1) {
                    return;
                }
                loadProgress = 0;
                nextState = 27;
                stageReady = false;
                releaseGame();
                // startTransition keeps stageReady and starts no thread for 27, so the worker is
                // started here first.
                gameThread = new Thread(this);
                gameThread.start();
                gameThread.setPriority(1);
                startTransition(27);
            }
            paused = false;
            return;
        }
        int _raceTime;
        if (BattleManager.player.finishTime > 0) {
            // Ends 3 s after the finish on the race clock. Example: stageTimer 5000 and finishTime
            // 60000 leave once elapsed passes 68000.
            if (BattleManager.player.finishTime + stageTimer < elapsedTimes[0] - 3000) {
                BattleManager.endRace();
                loadProgress = 0;
                releaseGame();
                // Fonts and names come back for the results screen; the race freed Canvas2's
                // graphics.
                loadTextsAndFonts();
                // The mode decides which results screen follows: 28 for cupMode, 7 otherwise.
                setState(cupMode ? 28 : 7);
                return;
            }
            _raceTime = BattleManager.player.finishTime;
        } else {
            // Before the finish the race time is elapsed minus stageTimer, negative during the
            // countdown.
            _raceTime = elapsedTimes[0] - stageTimer;
        }
        RaceHud.setTimeLeft(_raceTime);
        // When more than 200 ms behind, the excess is skipped and stageTimer moved by the same
        // amount. Example: elapsed 1000 and timeOffset 500 skip 300 ms, adding 300 to stageTimer.
        if (elapsedTimes[0] - timeOffset > 200) {
            stageTimer += elapsedTimes[0] - 200 - timeOffset;
            timeOffset = elapsedTimes[0] - 200;
        }
        int _dt = frameDeltas[0];
        while (timeOffset < elapsedTimes[0]) {
            BattleManager.update();
            camera.update();
            timeOffset = (int) (timeOffset + 33.0F);
        }
        // The draw list is built only once the countdown has ended.
        if (elapsedTimes[0] > stageTimer) {
            BattleManager.buildDrawList();
        }
        camera.apply();
        // Scales the projection by the camera's current view angle relative to 920.
        projectionScale.set(camera.perspective * 90.0F / 920.0F, 1.25F);
        BattleManager.animate(_dt);
        track.update(camera.targetX, camera.targetY, camera.sinYaw, camera.cosYaw);
        RaceHud.setCountdown(stageTimer - elapsedTimes[0]);
        _g.setClip(0, 0, 176, 220);
        track.drawBackground(camera.yaw * 90.0F / 1024.0F, _g);
        try {
            renderer.bind(_g);
        } catch (Exception _e) {
            return;
        }
        projectionScale.set(camera.viewTransform);
        rasterizer.clear();
        // Draws the visible stages next to the current one, then the current stage; animated
        // stages take their frame from elapsed time, and shadows go to the rasterizer.
        if (track.currentStage != null) {
            for (int _i = track.currentStage.neighbors.size(); _i-- > 0;) {
                Stage _stage = (Stage) track.currentStage.neighbors.elementAt(_i);
                if (!_stage.visible || _stage == track.currentStage) {
                    continue;
                }
                if (_stage.action != null) {
                    _stage.figure.setPosture(_stage.action, 0, elapsedTimes[0] * (_stage.action.getNumFrames(0) / 10000) % _stage.action.getNumFrames(0));
                }
                renderer.renderFigure(_stage.figure, 88, 110, camera.buildLayout(_stage.transform), effect);
                if (_stage.shadow != null) {
                    rasterizer.render(_stage.shadow, _stage.meshTransform);
                }
            }
            if (track.currentStage.action != null) {
                track.currentStage.figure.setPosture(track.currentStage.action, 0, elapsedTimes[0] * (track.currentStage.action.getNumFrames(0) / 10000) % track.currentStage.action.getNumFrames(0));
            }
            renderer.renderFigure(track.currentStage.figure, 88, 110, camera.buildLayout(track.currentStage.transform), effect);
            if (track.currentStage.shadow != null) {
                rasterizer.render(track.currentStage.shadow, track.currentStage.meshTransform);
            }
        }
        // Shadows are painted before the stage figures are flushed, and the karts are drawn after
        // both.
        rasterizer.paint(_g);
        renderer.flush();
        BattleManager.player.renderEffects(renderer);
        for (int _i = BattleManager.aiRacers.length; _i-- > 0;) {
            RacerAi _racer = BattleManager.aiRacers[_i];
            _racer.render(renderer);
        }
        // The player kart is drawn after every AI racer.
        BattleManager.player.render(renderer);
        renderer.flush();
        renderer.release(_g);
        if (StarField.enabled) {
            StarField.draw(_g, _dt, projectionScale);
        }
        RaceHud.draw(_g, _dt);
        // The stuck banner blinks in the second half of each second.
        if (BattleManager.player.isStuck() && elapsedTimes[0] % 1000 > 500) {
            _g.drawImage(bannerImage, (176 - bannerImage.getWidth()) / 2, 73, Graphics.TOP | Graphics.LEFT);
        }
        // the first frames are blanked while the scene settles
        if (frameCounts[0] <= 10) {
            _g.setColor(0);
            _g.fillRect(0, 0, 176, 220);
            // On the tenth frame the countdown is set to end 3 s later.
            if (frameCounts[0] == 10) {
                stageTimer = elapsedTimes[0] + 3000;
            }
        }
    }

    /**
     * Switches screen after restarting the timers and flagging a full redraw; each case prepares
     * its screen. screenState is assigned last, so a case can test the screen being left, as cases
     * 12 and 16 do for 9.
     */
    private void setState(int _state) {
        resetTimers(0);
        needsRedraw = true;

        switch (_state) {
        case 2:
            // The intro's worker finds screenState is not 26 and runs initGame.
            gameThread = new Thread(this);
            gameThread.start();
            gameThread.setPriority(1);
            break;

        case 4:
            camera.reset();
            timeOffset = 0;
            break;

        case 5:
            mainMenu.reset();
            timeOffset = 0;
            saveEnabled = true;
            // The first main-menu visit enables saving; track 0 loops, and pendingTrack 0 lets
            // hide and show stop and restart it.
            midiPlayer.play(0, true);
            midiPlayer.pendingTrack = 0;
            break;

        case 7:
            if (BattleManager.rankedKarts.size() > 0) {
                // One name and time row per kart with a spacer between. Example: 3 karts give 5
                // items, rows at 0, 2 and 4 and spacers at 1 and 3.
                Object _items[] = new Object[BattleManager.rankedKarts.size() * 2 - 1];
                for (int _i = BattleManager.rankedKarts.size(); _i-- > 0;) {
                    Kart _kart = (Kart) BattleManager.rankedKarts.elementAt(_i);
                    _items[_i * 2] = Canvas2.item(3, 0, new String[] {
                        new StringBuffer().append(_kart.name).append(":").toString(), formatTime(_kart.finishTime)
                    });
                    if (_i * 2 + 1 < _items.length - 1) {
                        _items[_i * 2 + 1] = Canvas2.item(0, 0, " ");
                    }
                }
                raceResultsMenu.addItem(3, _items);
            }
            // Sets up the menu rebuild that drawRaceResults starts on its first frame.
            nextState = 27;
            stageReady = false;
            loadProgress = 0;
            break;

        case 8:
            spinMenu.reset();
            spinMenu.cursor = -1;
            break;

        case 11:
            timeOffset = 0;
            menus[0].reset();
            menuIndex = 0;
            break;

        case 12:
            midiPlayer.play(0, true);
            midiPlayer.pendingTrack = 0;
            slotInfoMenu.reset();
            timeOffset = 0;
            // Coming from the colour menu, the confirmed figure and colour go into the single-race
            // profile fields.
            if (screenState == 9) {
                currentPlayer.figure = selectedFigure;
                currentPlayer.textures[selectedFigure] = textureIndex;
            }
            slotInfoMenu.cursor = 0;
            break;

        case 13:
            currentPlayer = playerStates[slotIndex];
            timeOffset = 0;
            slotMenu.reset();
            slotMenu.cursor = slotIndex;
            break;

        case 14:
            yesNoMenu.reset();
            yesNoMenu.cursor = 1;
            timeOffset = 0;
            break;

        case 15:
            timeOffset = 0;
            playMenu.reset();
            break;

        case 16:
            midiPlayer.play(0, true);
            midiPlayer.pendingTrack = 0;
            timeOffset = 0;
            // A finished cup shows the result menu instead; this return skips the assignment
            // below, which the nested call has made.
            if (currentPlayer.isFinished()) {
                setState(29);
                return;
            }
            statusMenu.reset();
            // Coming from the colour menu, the pick goes into the cup fields.
            if (screenState == 9) {
                currentPlayer.cupFigure = selectedFigure;
                currentPlayer.cupTextures[selectedFigure] = textureIndex;
            }
            statusMenu.cursor = 0;
            break;

        case 17:
            nameMenu.reset();
            timeOffset = 0;
            nameMenu.setItem(0, 2, ResourceStore.getString(159));
            nameMenu.setEditing(true);
            // Blocks '#' and the '0' toggle while typing; drawNameEntry allows them again.
            exitAllowed = false;
            break;

        case 18:
            slotActionMenu.reset();
            slotActionMenu.cursor = 0;
            timeOffset = 0;
            break;

        case 19:
            recordsMenu.reset();
            timeOffset = 0;
            break;

        case 20:
            rankMenus[0].reset();
            timeOffset = 0;
            rankingPage = 0;
            break;

        case 21:
            rankingMenus[0].reset();
            timeOffset = 0;
            rankingPage = 0;
            break;

        case 22:
            soundMenu.reset();
            timeOffset = 0;
            break;

        case 24:
            languageMenu.reset();
            timeOffset = 0;
            break;

        case 25:
            continueMenu.reset();
            continueMenu.cursor = 2;
            timeOffset = 0;
            break;

        case 28:
            raceWon = false;
            if (BattleManager.rankedKarts.size() > 0) {
                // Same finish list as state 7, filled into confirmMenu.
                Object _items[] = new Object[BattleManager.rankedKarts.size() * 2 - 1];
                for (int _i = BattleManager.rankedKarts.size(); _i-- > 0;) {
                    Kart _kart = (Kart) BattleManager.rankedKarts.elementAt(_i);
                    _items[_i * 2] = Canvas2.item(3, 0, new String[] {
                        new StringBuffer().append(_kart.name).append(":").toString(), formatTime(_kart.finishTime)
                    });
                    if (_i * 2 + 1 < _items.length - 1) {
                        _items[_i * 2 + 1] = Canvas2.item(0, 0, " ");
                    }
                    // the player won this race
                    if (_i == 0 && _kart == BattleManager.player) {
                        raceWon = true;
                        // A win moves the cup one tier on and adds the finish time to the cup
                        // total. If that finishes the cup, a total below limit becomes the new
                        // best, marked unposted, and the total joins the local ranking; the
                        // profile is saved after each win.
                        currentPlayer.tier++;
                        currentPlayer.score += _kart.finishTime;
                        if (currentPlayer.isFinished()) {
                            if (currentPlayer.score < currentPlayer.limit) {
                                currentPlayer.limit = currentPlayer.score;
                                currentPlayer.scoreSubmitted = false;
                            }
                            addRankEntry();
                        }
                        saveState();
                    }
                }
                confirmMenu.addItem(4, _items);
            }
            nextState = 27;
            stageReady = false;
            loadProgress = 0;
            break;

        case 29:
            resultMenu.reset();
            // Entry 1 is the first choice after the summary group.
            resultMenu.cursor = 1;
            break;

        case 30:
            yesNoMenu.reset();
            // The cursor starts on entry 1, the choice that keeps the table.
            yesNoMenu.cursor = 1;
            break;

        case 32:
            timeOffset = 0;
            optionMenu.reset();
            break;

        default:
            break;
        }

        screenState = _state;
    }

    /**
     * Inserts the cup total after each filled row with an equal or lower time and before the first
     * empty (-1) row or worse time, cuts the table back to 14 and rebuilds the page. Example: with
     * 50000, 62000 and then empties, 60000 goes in at index 1.
     */
    private void addRankEntry() {
        int _index = 0;
        do {
            Object _existing[] = (Object[]) rankEntries.elementAt(_index);
            int _existingScore = ((Integer) _existing[1]).intValue();
            if (_existingScore >= 0 && _existingScore <= currentPlayer.score) {
                _index++;
            } else {
                break;
            }
            if (_index >= rankEntries.size()) {
                break;
            }
        } while (true);
        Object _newEntry[] = new Object[] {
            currentPlayer.name, new Integer(currentPlayer.score)
        };
        rankEntries.insertElementAt(_newEntry, _index);
        if (rankEntries.size() > 14) {
            rankEntries.removeElementAt(rankEntries.size() - 1);
        }
        buildRankMenu();
    }

    /**
     * For each kart reads a signed byte count and that many ints into frameTables from resource
     * 393260 + 2i, then builds the Figure from the next id. The store is unloaded before and
     * after.
     */
    private static void loadFigures() throws Exception {
        ResourceStore.unloadAll();
        for (int _i = 0; _i < 3; _i++) {
            figures[_i] = null;
            DataInputStream _in = new DataInputStream(new ByteArrayInputStream(ResourceStore.getBytes(393260 + _i * 2, 0)));
            frameTables[_i] = new int[_in.readByte()];
            for (int _j = 0; _j < frameTables[_i].length; _j++) {
                frameTables[_i][_j] = _in.readInt();
            }
            _in.close();
            figures[_i] = new Figure(ResourceStore.getBytes(393260 + _i * 2 + 1, 0));
        }
        ResourceStore.unloadAll();
    }

    /**
     * Fits paletteColors cells between the arrows and centres them. Example: a 10-pixel arrow
     * gives cells of (176 - 28) / 7 = 21 and an offset of 14 + (148 - 147) / 2 = 14. cellImage is
     * a transparent column 1 pixel wide and that tall, used to reserve the row in the colour menu.
     */
    private static void createCellImage() {
        arrowWidth = ResourceStore.getImage(Constants.IMG_ARROW_RIGHT).getWidth();
        cellSize = (176 - (4 + arrowWidth) * 2) / paletteColors.length;
        cellOffsetX = 4 + arrowWidth;
        cellOffsetX += (176 - cellOffsetX * 2 - cellSize * paletteColors.length) / 2;
        int _pixels[] = new int[cellSize];
        for (int _i = cellSize; --_i >= 0;) {
            _pixels[_i] = 0;
        }
        cellImage = Image.createRGBImage(_pixels, 1, cellSize, true);
    }

    /**
     * First load, run on the worker behind the intro. It reads the save, picks the resource
     * variant from the language, and sets up projection, arrows, renderer, light, camera, network
     * config, particles, race manager, HUD, figures and the starting kart texture, counting intro
     * steps; stageReady comes last.
     */
    private void initGame() throws Exception {
        loadSaveData();
        int _pack;
        int _variant;
        // Without a save the default variant is used and the bar expects 12 steps; with one, the
        // saved language's variant and 30 steps.
        if (languageIndex < 0) {
            progressMax = 12;
            _pack = 0;
            _variant = 0;
        } else {
            progressMax = 30;
            _pack = 0;
            _variant = 0 + languageIndex;
        }
        ResourceStore.setDefault(_pack, _variant);
        ResourceStore.setSlotFlagsRange(6357057, 2);
        projectionScale = new ProjectionScale();
        projectionScale.set(90F, 1.25F);
        rasterizer = new Rasterizer();
        rasterizer.projection = projectionScale;
        ResourceStore.loadObject(4, 2);
        ResourceStore.loadObject(5, 2);
        loadProgress++;
        Canvas2.initStatics();
        loadProgress++;
        Canvas2.loadGraphics();
        // Resource 25 is one arrow: the original becomes the left arrow, and its pixels mirrored
        // in place make the right one.
        Image _img = (Image) ResourceStore.loadObject(25, 0);
        int _w = _img.getWidth();
        int _h = _img.getHeight();
        int _pix[] = new int[_w * _h];
        _img.getRGB(_pix, 0, _w, 0, 0, _w, _h);
        Image _original = Image.createRGBImage(_pix, _w, _h, true);
        // mirror each row horizontally
        for (int _y = _h; _y-- > 0;) {
            int _row = _y * _w;
            for (int _x = _w / 2; _x-- > 0;) {
                int _mx = _w - 1 - _x;
                int _tmp = _pix[_row + _x];
                _pix[_row + _x] = _pix[_row + _mx];
                _pix[_row + _mx] = _tmp;
            }
        }
        Image _mirrored = Image.createRGBImage(_pix, _w, _h, true);
        ResourceStore.setObject(Constants.IMG_ARROW_RIGHT, _mirrored);
        ResourceStore.setObject(Constants.IMG_ARROW_LEFT, _original);
        loadProgress++;
        renderer = new Graphics3D();
        effect = new Effect3D(null, 0, true, null);
        Vector3D _dir = new Vector3D(-3511, 731, 878);
        Light _dirLight = new Light(_dir, 2048, 4096);
        effect.setLight(_dirLight);
        camera = new Camera(0, 1100, 216);
        camera.kart = BattleManager.player;
        loadProgress++;
        Session.loadConfig();
        SparkParticle.init();
        ResourceStore.setSlotFlagsRange(786458, 2);
        loadProgress++;
        BattleManager.init();
        loadProgress++;
        ResourceStore.unloadAll();
        RaceHud.init();
        TextureLoader.applyTextures(0);
        loadProgress++;
        loadFigures();
        loadProgress++;
        // Textures for the saved figure and colour are fetched before the store is unloaded, then
        // set on both the showcase figure and the player's kart.
        Texture _tex[] = TextureLoader.getTextures(selectedFigure, textureIndex);
        ResourceStore.markSlotFlagsRange(589877, 3);
        ResourceStore.unloadAll();
        loadProgress++;
        figures[selectedFigure].setTexture(_tex);
        BattleManager.player.setTextures(selectedFigure, _tex);
        SceneRenderer.init();
        createCellImage();
        StarField.init();
        loadProgress++;
        // Without a save, only the language menu and an empty local ranking are prepared; otherwise
        // the full menus are built.
        if (languageIndex < 0) {
            loadTextsAndFonts();
            buildLanguageMenu();
            languageMenu.backEnabled = false;
            clearRank();
        } else {
            loadTextsAndFonts();
            buildMenus();
            mainMenu.setItem(1, 1, buildSlotLabel(currentPlayer.name));
            slotMenu.setTitle(buildSlotLabel(currentPlayer.name));
        }
        stageReady = true;
    }

    /**
     * Refills the local table with 14 empty rows, a blank name and time -1, which addRankEntry and
     * buildRankMenu treat as empty.
     */
    private void clearRank() {
        rankEntries.removeAllElements();
        for (int _i = 0; _i < 14; _i++) {
            rankEntries.addElement(new Object[] {
                " ", new Integer(-1)
            });
        }
    }

    /**
     * Builds the one local page: a no-records line when the first row is empty, else 14 rows of
     * place, name and time, blank where empty. Example: row 0 at 61230 ms shows "1", ". name " and
     * "01:01:23".
     */
    private void buildRankMenu() {
        for (int _i = 0; _i < 1; _i++) {
            rankMenus[_i] = new Canvas2(ResourceStore.getString(89));
            Object _rows[];
            if (((Integer) ((Object[]) rankEntries.elementAt(0))[1]).intValue() < 0) {
                _rows = new Object[1];
                _rows[0] = Canvas2.item(1, 1, ResourceStore.getString(90));
            } else {
                _rows = new Object[14];
                for (int _j = 14; _j-- > 0;) {
                    int _idx = _i * 14 + _j;
                    Object _entry[] = (Object[]) rankEntries.elementAt(_idx);
                    String _name = new StringBuffer().append(". ").append((String) _entry[0]).append(" ").toString();
                    int _score = ((Integer) _entry[1]).intValue();
                    if (_score >= 0) {
                        String _time = formatTime(_score);
                        _rows[_j] = Canvas2.item(5, 0, new String[] {
                            new StringBuffer().append("").append(_idx + 1).toString(), _name, _time
                        });
                    } else {
                        _rows[_j] = Canvas2.item(1, 0, " ");
                    }
                }
            }
            rankMenus[_i].addItem(4, _rows);
        }
    }

    /**
     * Worker-side reload of the active profile for states 5 and 16 and after a good online
     * session: re-textures the kart for the current mode and rebuilds the cup menu and the name,
     * figure, track and lap labels.
     */
    private void loadSlotState() throws Exception {
        int _textures[];
        if (cupMode) {
            selectedFigure = currentPlayer.cupFigure;
            _textures = currentPlayer.cupTextures;
        } else {
            selectedFigure = currentPlayer.figure;
            _textures = currentPlayer.textures;
        }
        textureIndex = _textures[selectedFigure];
        ResourceStore.unloadAll();
        Texture _tex[] = TextureLoader.getTextures(selectedFigure, textureIndex);
        ResourceStore.markSlotFlagsRange(589877, 3);
        ResourceStore.unloadAll();
        figures[selectedFigure].setTexture(_tex);
        BattleManager.player.setTextures(selectedFigure, _tex);
        SceneRenderer.init();
        loadProgress++;
        mainMenu.setItem(1, 1, buildSlotLabel(currentPlayer.name));
        // A finished cup gets the result menu and a running one the status menu; setState(16)
        // picks between them by the same test.
        if (currentPlayer.isFinished()) {
            statusMenu = null;
            resultMenu = new Canvas2(ResourceStore.getString(149));
            Object _items[] = {
                Canvas2.item(1, 1, ResourceStore.getString(150)), Canvas2.item(1, 1, ResourceStore.getString(81)), Canvas2.item(1, 1, " "), Canvas2.item(5, 0, new String[] {
                    "", new StringBuffer().append(ResourceStore.getString(152)).append(": ").toString(), formatTime(currentPlayer.limit)
                }), Canvas2.item(5, 0, new String[] {
                    "", new StringBuffer().append(ResourceStore.getString(151)).append(": ").toString(), formatTime(currentPlayer.score)
                })
            };
            resultMenu.addItem(3, _items);
            // The post entry exists only while a session is possible and the best is unposted,
            // which shifts the later entry indices in drawResultMenu.
            if (Session.available && !currentPlayer.scoreSubmitted) {
                resultMenu.addItem(1, ResourceStore.getString(153));
            }
            resultMenu.addItem(1, ResourceStore.getString(154));
            resultMenu.addItem(1, ResourceStore.getString(65));
        } else {
            resultMenu = null;
            statusMenu = new Canvas2(ResourceStore.getString(81));
            statusMenu.addItem(1, ResourceStore.getString(68));
            statusMenu.addItem(1, new StringBuffer().append(ResourceStore.getString(69)).append(": ").append(figureNames[currentPlayer.cupFigure]).toString());
            statusMenu.addItem(0, new StringBuffer().append(ResourceStore.getString(72)).append(": ").append(trackNames[currentPlayer.getCupTrack()]).toString());
            statusMenu.addItem(0, new StringBuffer().append(ResourceStore.getString(80)).append(": ").append(currentPlayer.getLapCount()).toString());
            statusMenu.addItem(1, ResourceStore.getString(86));
            statusMenu.cursor = 0;
        }
        loadProgress++;
        mainMenu.setItem(1, 1, buildSlotLabel(currentPlayer.name));
        slotMenu.setTitle(buildSlotLabel(currentPlayer.name));
        slotMenu.setItem(slotIndex, 1, currentPlayer.name);
        loadProgress++;
        slotInfoMenu.setItem(1, 1, new StringBuffer().append(ResourceStore.getString(69)).append(": ").append(figureNames[currentPlayer.figure]).toString());
        slotInfoMenu.setItem(2, 1, new StringBuffer().append(ResourceStore.getString(72)).append(": ").append(trackNames[currentPlayer.trackIndex]).toString());
        slotInfoMenu.setItem(3, 1, new StringBuffer().append(ResourceStore.getString(80)).append(": ").append(currentPlayer.count).toString());
    }

    /**
     * Builds each menu from the current language and the active profile; it runs at first load
     * with a save, after the first profile, after a language change and after a race.
     */
    private void buildMenus() {
        continueMenu = new Canvas2(ResourceStore.getString(139));
        Object _items[] = {
            Canvas2.item(1, 0, ResourceStore.getString(109)), Canvas2.item(1, 0, ResourceStore.getString(110)), Canvas2.item(1, 0, ResourceStore.getString(111)), Canvas2.item(1, 0, ResourceStore.getString(112)), Canvas2.item(1, 0, ResourceStore.getString(113))
        };
        continueMenu.addItem(3, _items);
        continueMenu.addItem(1, ResourceStore.getString(140));
        continueMenu.addItem(1, ResourceStore.getString(141));
        continueMenu.cursor = 2;
        yesNoMenu = new Canvas2(ResourceStore.getString(139));
        yesNoMenu.addItem(1, ResourceStore.getString(140));
        yesNoMenu.addItem(1, ResourceStore.getString(141));
        yesNoMenu.cursor = 1;
        mainMenu = new Canvas2(ResourceStore.getString(65));
        mainMenu.addItem(1, ResourceStore.getString(66));
        mainMenu.addItem(1, buildSlotLabel(currentPlayer.name));
        mainMenu.addItem(1, ResourceStore.getString(87));
        mainMenu.addItem(1, ResourceStore.getString(97));
        mainMenu.addItem(1, ResourceStore.getString(158));
        mainMenu.addItem(1, ResourceStore.getString(138));
        mainMenu.cursor = 0;
        playMenu = new Canvas2(ResourceStore.getString(66));
        playMenu.addItem(1, ResourceStore.getString(67));
        playMenu.addItem(1, ResourceStore.getString(81));
        playMenu.addItem(1, ResourceStore.getString(86));
        optionMenu = new Canvas2(ResourceStore.getString(158));
        optionMenu.addItem(1, ResourceStore.getString(114));
        if (App.configValid) {
            optionMenu.addItem(1, ResourceStore.getString(157));
        }
        optionMenu.addItem(1, ResourceStore.getString(86));
        // Help pages carry their number and the total via setPage.
        menus[0] = new Canvas2(ResourceStore.getString(115));
        Object _items2[] = {
            Canvas2.item(1, 0, ResourceStore.getString(116)), Canvas2.item(1, 0, ResourceStore.getString(117)), Canvas2.item(1, 0, ResourceStore.getString(118)), Canvas2.item(1, 0, ResourceStore.getString(119)), Canvas2.item(1, 0, ResourceStore.getString(120)), Canvas2.item(2, 1, ResourceStore.getImage(29)), Canvas2.item(1, 0, ResourceStore.getString(121)), Canvas2.item(1, 0, ResourceStore.getString(122)), Canvas2.item(1, 0, ResourceStore.getString(123)), Canvas2.item(1, 0, ResourceStore.getString(124))
        };
        menus[0].addItem(4, _items2);
        menus[0].setPage(1, 3);
        menus[1] = new Canvas2(ResourceStore.getString(125));
        Object _items3[] = {
            Canvas2.item(1, 0, ResourceStore.getString(126)), Canvas2.item(1, 0, ResourceStore.getString(127)), Canvas2.item(1, 0, ResourceStore.getString(128)), Canvas2.item(1, 0, ResourceStore.getString(129)), Canvas2.item(1, 0, ResourceStore.getString(130)), Canvas2.item(1, 0, ResourceStore.getString(131)), Canvas2.item(1, 0, ResourceStore.getString(132)), Canvas2.item(1, 0, ResourceStore.getString(133)), Canvas2.item(2, 1, ResourceStore.getImage(34))
        };
        menus[1].addItem(4, _items3);
        menus[1].setPage(2, 3);
        menus[2] = new Canvas2(ResourceStore.getString(134));
        Object _items4[] = {
            Canvas2.item(1, 0, ResourceStore.getString(135)), Canvas2.item(1, 0, ResourceStore.getString(136)), Canvas2.item(1, 0, ResourceStore.getString(137))
        };
        menus[2].addItem(4, _items4);
        menus[2].setPage(3, 3);
        slotInfoMenu = new Canvas2(ResourceStore.getString(67));
        slotInfoMenu.addItem(1, ResourceStore.getString(68));
        slotInfoMenu.addItem(1, new StringBuffer().append(ResourceStore.getString(69)).append(": ").append(figureNames[currentPlayer.figure]).toString());
        slotInfoMenu.addItem(1, new StringBuffer().append(ResourceStore.getString(72)).append(": ").append(trackNames[currentPlayer.trackIndex]).toString());
        slotInfoMenu.addItem(1, new StringBuffer().append(ResourceStore.getString(80)).append(": ").append(currentPlayer.count).toString());
        slotInfoMenu.addItem(1, ResourceStore.getString(86));
        if (currentPlayer.isFinished()) {
            resultMenu = new Canvas2(ResourceStore.getString(149));
            Object _items5[] = {
                Canvas2.item(1, 1, ResourceStore.getString(150)), Canvas2.item(1, 1, ResourceStore.getString(81)), Canvas2.item(1, 1, " "), Canvas2.item(5, 0, new String[] {
                    "", new StringBuffer().append(ResourceStore.getString(152)).append(": ").toString(), formatTime(currentPlayer.limit)
                }), Canvas2.item(5, 0, new String[] {
                    "", new StringBuffer().append(ResourceStore.getString(151)).append(": ").toString(), formatTime(currentPlayer.score)
                })
            };
            resultMenu.addItem(3, _items5);
            if (Session.available && !currentPlayer.scoreSubmitted) {
                resultMenu.addItem(1, ResourceStore.getString(153));
            }
            resultMenu.addItem(1, ResourceStore.getString(154));
            resultMenu.addItem(1, ResourceStore.getString(65));
        } else {
            statusMenu = new Canvas2(ResourceStore.getString(81));
            statusMenu.addItem(1, ResourceStore.getString(68));
            statusMenu.addItem(1, new StringBuffer().append(ResourceStore.getString(69)).append(": ").append(figureNames[currentPlayer.cupFigure]).toString());
            statusMenu.addItem(0, new StringBuffer().append(ResourceStore.getString(72)).append(": ").append(trackNames[currentPlayer.getCupTrack()]).toString());
            statusMenu.addItem(0, new StringBuffer().append(ResourceStore.getString(80)).append(": ").append(currentPlayer.getLapCount()).toString());
            statusMenu.addItem(1, ResourceStore.getString(86));
            statusMenu.cursor = 0;
        }
        String _label = buildSlotLabel(currentPlayer.name);
        slotMenu = new Canvas2(_label);
        // One entry per slot, empty slots under a placeholder label, then the back entry at index
        // 3.
        for (int _i = 0; _i < playerStates.length; _i++) {
            if (playerStates[_i].name.length() == 0) {
                slotMenu.addItem(1, ResourceStore.getString(83));
            } else {
                slotMenu.addItem(1, playerStates[_i].name);
            }
        }
        slotMenu.addItem(1, ResourceStore.getString(86));
        slotMenu.cursor = 0;
        slotActionMenu = new Canvas2("");
        slotActionMenu.addItem(1, ResourceStore.getString(84));
        slotActionMenu.addItem(1, ResourceStore.getString(85));
        slotActionMenu.addItem(1, ResourceStore.getString(86));
        slotActionMenu.cursor = 0;
        recordsMenu = new Canvas2(ResourceStore.getString(87));
        recordsMenu.addItem(1, ResourceStore.getString(88));
        // The online entry is added only when Session.available, so the clear and back entries
        // move down by one with it.
        if (Session.available) {
            recordsMenu.addItem(1, ResourceStore.getString(91));
        }
        recordsMenu.addItem(1, ResourceStore.getString(156));
        recordsMenu.addItem(1, ResourceStore.getString(86));
        soundMenu = new Canvas2(ResourceStore.getString(97));
        soundMenu.addItem(1, new StringBuffer().append(ResourceStore.getString(98)).append(": ").append(ResourceStore.getString(midiPlayer.soundOn ? 99 : 100)).toString());
        // The language label reads string 103 + languageIndex, the same list as the language menu.
        soundMenu.addItem(1, new StringBuffer().append(ResourceStore.getString(101)).append(": ").append(ResourceStore.getString(103 + languageIndex)).toString());
        soundMenu.addItem(1, ResourceStore.getString(86));
        buildLanguageMenu();
        languageMenu.backEnabled = true;
        buildRankMenu();
        selectMenu = new Canvas2(ResourceStore.getString(73));
        Object _items6[] = {
            Canvas2.item(0, 1, trackNames[currentPlayer.trackIndex])
        };
        selectMenu.addItem(3, _items6);
        spinMenu = new Canvas2(ResourceStore.getString(70));
        Object _items7[] = {
            Canvas2.item(0, 1, " ")
        };
        spinMenu.addItem(3, _items7);
        colourMenu = new Canvas2(ResourceStore.getString(71));
        Object _items8[] = {
            Canvas2.item(2, 1, cellImage)
        };
        colourMenu.addItem(3, _items8);
        nameMenu = new Canvas2(ResourceStore.getString(83));
        nameMenu.addItem(2, "");
        nameMenu.cursor = 0;
        nameMenu.backEnabled = true;
    }

    /**
     * Formats ms as mm:ss:cc, two digits each, and caps anything from an hour up at 59:59:99.
     * Example: 61230 gives 1 minute, 1 second and 23 hundredths, "01:01:23".
     */
    private static String formatTime(int _ms) {
        int _minutes = _ms / 60000;
        int _remainMs = _ms - _minutes * 60 * 1000;
        int _seconds = _remainMs / 1000;
        _remainMs -= _seconds * 1000;
        int _centiseconds = _remainMs / 10;
        if (_minutes > 59) {
            return "59:59:99";
        }
        return new StringBuffer().append(_minutes / 10).append("").append(_minutes % 10).append(":").append(_seconds / 10).append(_seconds % 10).append(":").append(_centiseconds / 10).append(_centiseconds % 10).toString();
    }

    /**
     * Lists the six languages; when one is already chosen, the title names it.
     */
    private void buildLanguageMenu() {
        String _title = ResourceStore.getString(102);
        if (languageIndex >= 0) {
            _title = new StringBuffer().append(ResourceStore.getString(101)).append(": ").append(ResourceStore.getString(103 + languageIndex)).toString();
        }
        languageMenu = new Canvas2(_title);
        for (int _i = 0; _i < 6; _i++) {
            // The chosen language is added with type 0 and the rest with type 1.
            languageMenu.addItem(languageIndex == _i ? 0 : 1, ResourceStore.getString(103 + _i));
        }
        languageMenu.pendingSelect = languageIndex == 0 ? 1 : 0;
    }

    private static void releaseResourcesStatic() {
        Canvas2.releaseGraphics();
    }

    /**
     * Loads two bitmap fonts from resources 63 and 64, hands them to Canvas2 and the HUD, and
     * reads the six track and three figure names for the current language; counts one step.
     */
    private static void loadTextsAndFonts() throws Exception {
        ResourceStore.unloadAll();
        BitmapFont _font = BitmapFont.load(14, ResourceStore.getBytes(63, 0), 3, true);
        Canvas2.setFonts(_font, BitmapFont.load(8, ResourceStore.getBytes(64, 0), -1, false), ResourceStore.getString(142));
        RaceHud.loadGlyphs(_font);
        trackNames = new String[] {
            ResourceStore.getString(74), ResourceStore.getString(75), ResourceStore.getString(76), ResourceStore.getString(77), ResourceStore.getString(78), ResourceStore.getString(79)
        };
        figureNames = new String[] {
            ResourceStore.getString(160), ResourceStore.getString(161), ResourceStore.getString(162)
        };
        loadProgress++;
    }

    /**
     * -6 maps to FIRE (8); other codes go through getGameAction, and an exception for an unknown
     * code leaves 0.
     */
    private int mapKeyCode(int _code) {
        int _key = 0;
        try {
            if (_code == -6) {
                _key = 8;
            } else {
                _key = getGameAction(_code);
            }
        } catch (Exception _e) {
        }
        return _key;
    }

    public final void keyPressed(int _keyCode) {
        // The key is still recorded after the quit request.
        if (_keyCode == KEY_POUND && exitAllowed) {
            App.exit();
        }
        keyCode = _keyCode;
        keyAction = mapKeyCode(_keyCode);
        keyDown = true;
    }

    /**
     * A release records the key again and sets keyUp; paint clears all key state after that frame.
     */
    public final void keyReleased(int _keyCode) {
        keyCode = _keyCode;
        keyAction = mapKeyCode(_keyCode);
        keyUp = true;
    }

    /**
     * Shows the progress screen while the worker loads for _state, with progressMax set to that
     * job's step count. For 27 the worker is already running, so stageReady is kept, no thread
     * starts and the bar is rescaled to the steps left.
     */
    private void startTransition(int _state) {
        nextState = _state;
        if (_state != 27) {
            stageReady = false;
            loadProgress = 0;
        }
        progressMax = 1;
        if (_state == 10) {
            progressMax = 6;
            selectMenu.slideX = 0;
        } else if (_state == 8) {
            progressMax = 7;
            spinMenu.slideX = 0;
        } else if (_state == 17) {
            progressMax = 19;
        } else if (_state == 5 || _state == 16) {
            progressMax = 6;
        } else if (_state == 4) {
            // A race expects the track's own load steps plus 11.
            progressMax = Track.loadSteps(currentPlayer.trackIndex) + 11;
        } else if (_state == 27) {
            progressMax = 20 - loadProgress;
            loadProgress = 0;
        } else if (_state == 31) {
            progressMax = 20;
        }
        setState(26);
        if (_state != 27) {
            gameThread = new Thread(this);
            gameThread.start();
            gameThread.setPriority(1);
        }
    }

    /**
     * Worker job for the online ranking. It registers when the profile has no token, else logs in
     * and registers again on 401, which clears scoreSubmitted. With pendingSave and a working
     * session it posts the cup best (limit) and saves. It fills the page and returns false only
     * when the session failed.
     */
    private boolean loadRankings() throws IOException {
        boolean _ok = false;
        if (currentPlayer.sessionToken == null) {
            currentPlayer.sessionToken = Session.register(currentPlayer.name);
            _ok = currentPlayer.sessionToken != null;
        } else {
            int _status = Session.login(currentPlayer.sessionToken);
            // Any status other than 401 or 200 leaves the session failed.
            if (_status == 401) {
                currentPlayer.sessionToken = Session.register(currentPlayer.name);
                _ok = currentPlayer.sessionToken != null;
                if (_ok) {
                    currentPlayer.scoreSubmitted = false;
                }
                saveState();
            } else if (_status == 200) {
                _ok = true;
            }
        }
        if (pendingSave && _ok) {
            Session.postBestRaceStats(currentPlayer.limit);
            currentPlayer.scoreSubmitted = true;
            saveState();
        }
        for (int _i = 0; _i < 1; _i++) {
            rankingMenus[_i] = new Canvas2(ResourceStore.getString(92));
            rankingRecords.removeAllElements();
            loadProgress++;
            Object _rows[];
            // On failure the page holds four explanatory lines.
            if (!_ok) {
                _rows = new Object[4];
                _rows[0] = Canvas2.item(1, 1, ResourceStore.getString(93));
                _rows[1] = Canvas2.item(1, 1, ResourceStore.getString(94));
                _rows[2] = Canvas2.item(1, 1, ResourceStore.getString(95));
                _rows[3] = Canvas2.item(1, 1, ResourceStore.getString(96));
                rankingMenus[_i].addItem(4, _rows);
                return false;
            }
            Session.fetchRaceStats(rankingRecords, 14);
            if (rankingRecords.size() == 0) {
                _rows = new Object[1];
                _rows[0] = Canvas2.item(1, 1, ResourceStore.getString(90));
                rankingMenus[_i].addItem(4, _rows);
            } else {
                // each record is four elements: rank, name, time, flag
                int _displayCount = rankingRecords.size() / 4 > 14 ? 12 : 14;
                _rows = new Object[14];
                for (int _j = 0; _j < _displayCount; _j++) {
                    if (_j < rankingRecords.size() / 4) {
                        int _rank = ((Integer) rankingRecords.elementAt(_j * 4 + 0)).intValue();
                        String _name = new StringBuffer().append(". ").append((String) rankingRecords.elementAt(_j * 4 + 1)).toString();
                        int _time = ((Integer) rankingRecords.elementAt(_j * 4 + 2)).intValue();
                        int _flag = ((Integer) rankingRecords.elementAt(_j * 4 + 3)).intValue();
                        // Flagged records use item type 4, like the last row, and the others type
                        // 5; the shown place is rank + 1.
                        if (_flag != 0) {
                            _rows[_j] = Canvas2.item(4, 0, new String[] {
                                new StringBuffer().append("").append(_rank + 1).toString(), _name, formatTime(_time)
                            });
                        } else {
                            _rows[_j] = Canvas2.item(5, 0, new String[] {
                                new StringBuffer().append("").append(_rank + 1).toString(), _name, formatTime(_time)
                            });
                        }
                    } else {
                        _rows[_j] = Canvas2.item(1, 0, " ");
                    }
                }
                if (rankingRecords.size() / 4 > 14) {
                    _rows[_displayCount] = Canvas2.item(1, 0, "--------------------------------");
                    int _lastIdx = rankingRecords.size() / 4 - 1;
                    int _rank = ((Integer) rankingRecords.elementAt(_lastIdx * 4 + 0)).intValue();
                    String _name = new StringBuffer().append(". ").append((String) rankingRecords.elementAt(_lastIdx * 4 + 1)).toString();
                    int _time = ((Integer) rankingRecords.elementAt(_lastIdx * 4 + 2)).intValue();
                    _rows[_displayCount + 1] = Canvas2.item(4, 0, new String[] {
                        new StringBuffer().append("").append(_rank + 1).toString(), _name, formatTime(_time)
                    });
                }
                rankingMenus[_i].addItem(4, _rows);
            }
        }

        return true;
    }

    /**
     * Drops every menu before a race loads; buildMenus makes them again in run's job 27.
     */
    private void releaseMenus() {
        continueMenu = null;
        yesNoMenu = null;
        mainMenu = null;
        playMenu = null;
        for (int _i = 0; _i < 3; _i++) {
            menus[_i] = null;
        }
        slotInfoMenu = null;
        statusMenu = null;
        resultMenu = null;
        slotMenu = null;
        slotActionMenu = null;
        recordsMenu = null;
        soundMenu = null;
        languageMenu = null;
        for (int _i = 0; _i < 1; _i++) {
            rankMenus[0] = null;
            rankingMenus[0] = null;
        }
        selectMenu = null;
        spinMenu = null;
        colourMenu = null;
    }

    /**
     * Frees the 3D renderer, the track and the race manager; job 27 in run creates a new
     * Graphics3D.
     */
    private void releaseGame() {
        renderer.dispose();
        renderer = null;
        if (track != null) {
            track.release();
        }
        track = null;
        BattleManager.release();
    }

    /**
     * Worker body, chosen by nextState and screenState after a 100 ms sleep. Every job ends by
     * setting stageReady, which the intro or progress screen polls, and any exception is shown as
     * a message.
     */
    public final void run() {
        try {
            Thread.sleep(100L);
            // Job 27, after a race: fonts if missing, a new renderer, all menus and the player
            // kart's textures.
            if (nextState == 27) {
                if (Canvas2.font == null) {
                    loadTextsAndFonts();
                }
                System.gc();
                Thread.yield();
                renderer = new Graphics3D();
                buildMenus();
                ResourceStore.unloadAll();
                Texture _textures[] = TextureLoader.getTextures(selectedFigure, textureIndex);
                ResourceStore.markSlotFlagsRange(589877, 3);
                ResourceStore.unloadAll();
                figures[selectedFigure].setTexture(_textures);
                BattleManager.player.setTextures(selectedFigure, _textures);
                SceneRenderer.init();
                stageReady = true;
                return;
            }
            // Job 31, new language: reopens the pack in that variant, then fonts, names and menus.
            if (nextState == 31) {
                ResourceStore.setDefault(0, 0 + languageIndex);
                ResourceStore.setSlotFlagsRange(6357057, 2);
                ResourceStore.unloadAll();
                loadTextsAndFonts();
                buildMenus();
                stageReady = true;
                return;
            }
            if (screenState == 26) {
                // States 5 and 16 only reload the active slot in the else branch below.
                if (nextState != 5 && nextState != 16) {
                    if (nextState == 17) {
                        // First profile: three empty slots, the chosen language's pack and the
                        // menus, with back disabled on name entry so a name must be given.
                        playerStates = new PlayerState[3];
                        currentPlayer = playerStates[0] = new PlayerState("");
                        playerStates[1] = new PlayerState("");
                        playerStates[2] = new PlayerState("");
                        ResourceStore.setDefault(0, 0 + languageIndex);
                        ResourceStore.setSlotFlagsRange(6357057, 2);
                        ResourceStore.unloadAll();
                        loadTextsAndFonts();
                        buildMenus();
                        nameMenu.backEnabled = false;
                    } else if (nextState == 21) {
                        rankingLoaded = loadRankings();
                        if (rankingLoaded) {
                            // After a good session the slot is reloaded, so the result menu loses
                            // its post entry once the best is posted.
                            loadSlotState();
                        }
                    } else if (nextState == 8) {
                        ResourceStore.unloadAll();
                        prepareFigureCarousel();
                    } else if (nextState == 10) {
                        prepareTrackWheel();
                    } else if (nextState == 4) {
                        // pendingTrack -1 keeps hide and show from restarting the menu music
                        // during the race.
                        midiPlayer.pendingTrack = -1;
                        midiPlayer.stop();
                        releaseMenus();
                        System.gc();
                        // Pause menu with resume at 0 and quit at 1; the banner is the red stuck
                        // warning.
                        pauseMenu = new Canvas2(ResourceStore.getString(144));
                        pauseMenu.addItem(1, ResourceStore.getString(145));
                        pauseMenu.addItem(1, ResourceStore.getString(146));
                        bannerImage = Canvas2.font.renderTextColor(ResourceStore.getString(155), 0xff0000);
                        timeOffset = 0;
                        loadProgress++;
                        int _trackIdx;
                        int _textureSet[];
                        // The mode picks the AI level, track, lap count, figure and colour. It
                        // also picks which results menu is filled: confirmMenu for state 28,
                        // raceResultsMenu for state 7.
                        if (cupMode) {
                            RacerAi.difficulty = currentPlayer.getDifficulty();
                            confirmMenu = new Canvas2(ResourceStore.getString(143));
                            releaseResourcesStatic();
                            _trackIdx = currentPlayer.getCupTrack();
                            RaceHud.setLapCount(currentPlayer.getLapCount());
                            RaceHud.setLap(1);
                            selectedFigure = currentPlayer.cupFigure;
                            _textureSet = currentPlayer.cupTextures;
                        } else {
                            // Single races always use AI level 2.
                            RacerAi.difficulty = 2;
                            raceResultsMenu = new Canvas2(ResourceStore.getString(143));
                            releaseResourcesStatic();
                            _trackIdx = currentPlayer.trackIndex;
                            RaceHud.setLapCount(currentPlayer.count);
                            RaceHud.setLap(1);
                            selectedFigure = currentPlayer.figure;
                            _textureSet = currentPlayer.textures;
                        }
                        // The figure and colour of the current mode are loaded before the race
                        // manager is set up with that colour.
                        textureIndex = _textureSet[selectedFigure];
                        loadFigures();
                        System.gc();
                        Thread.yield();
                        BattleManager.setupRace(textureIndex);
                        Texture _tex[] = TextureLoader.getTextures(selectedFigure, textureIndex);
                        BattleManager.player.setTextures(selectedFigure, _tex);
                        ResourceStore.markSlotFlagsRange(589877, 3);
                        ResourceStore.unloadAll();
                        System.gc();
                        Thread.yield();
                        // The track loads after the store is freed, then the karts are placed on
                        // the grid.
                        track = Track.load(_trackIdx);
                        BattleManager.placeUnitsOnGrid();
                        BattleManager.player.name = currentPlayer.name;
                        loadProgress++;
                    }
                } else {
                    loadSlotState();
                }
                stageReady = true;
                return;
            }
            initGame();
        } catch (Exception _e) {
            showMessage(_e.toString());
        }
    }

    /**
     * Race clock in ms since the countdown ended; negative before.
     */
    public static int getElapsedStageTime() {
        return elapsedTimes[0] - stageTimer;
    }

    /**
     * Reads record 1, which saveState must write in the same order: language byte, slot byte, three
     * profiles, figure byte, colour byte, 14 x (UTF name, int score), sound flag. Any failure,
     * including the missing record on first launch, counts as no save.
     */
    private void loadSaveData() {
        RecordStore _rs = null;
        try {
            _rs = RecordStore.openRecordStore("parameters", true);
            DataInputStream _in = new DataInputStream(new ByteArrayInputStream(_rs.getRecord(1)));
            // -1 is written as a byte and reads back as -1, so no language survives a save.
            languageIndex = _in.readByte();
            slotIndex = _in.readByte();
            playerStates = new PlayerState[3];
            for (int _i = 0; _i < playerStates.length; _i++) {
                playerStates[_i] = new PlayerState(_in);
            }
            // The saved slot byte picks the active profile from the three just read.
            currentPlayer = playerStates[slotIndex];
            selectedFigure = _in.readByte();
            textureIndex = _in.readByte();
            rankEntries.removeAllElements();
            for (int _i = 14; _i-- > 0;) {
                rankEntries.addElement(new Object[] {
                    _in.readUTF(), new Integer(_in.readInt())
                });
            }
            // midiPlayer exists here because the first paint creates it before the intro starts
            // initGame.
            midiPlayer.soundOn = _in.readBoolean();
            _in.close();
        } catch (Exception _e) {
            // Falls back to no language and slot 0; the language menu then leads to state 17,
            // which creates new profiles.
            languageIndex = -1;
            slotIndex = 0;
        } finally {
            try {
                // Close errors are ignored, including a store that never opened.
                _rs.closeRecordStore();
            } catch (Exception _e) {
            }
        }
    }

    /**
     * Writes the layout loadSaveData reads into record 1; it does nothing before the first
     * main-menu visit, and any error is dropped.
     */
    public final void saveState() {
        if (!saveEnabled) {
            return;
        }
        try {
            RecordStore _rs = RecordStore.openRecordStore("parameters", true);
            ByteArrayOutputStream _bos = new ByteArrayOutputStream();
            DataOutputStream _out = new DataOutputStream(_bos);
            _out.writeByte(languageIndex);
            _out.writeByte(slotIndex);
            for (int _i = 0; _i < playerStates.length; _i++) {
                playerStates[_i].write(_out);
            }
            _out.writeByte(selectedFigure);
            _out.writeByte(textureIndex);
            for (int _i = 0; _i < 14; _i++) {
                Object _entry[] = (Object[]) rankEntries.elementAt(_i);
                _out.writeUTF((String) _entry[0]);
                _out.writeInt(((Integer) _entry[1]).intValue());
            }
            _out.writeBoolean(midiPlayer.soundOn);
            byte _data[] = _bos.toByteArray();
            // An empty store gets the record added, and in a new store the first added record has
            // id 1.
            if (_rs.getNumRecords() == 0) {
                _rs.addRecord(_data, 0, _data.length);
            } else {
                _rs.setRecord(1, _data, 0, _data.length);
            }
            _bos.close();
            _out.close();
            _rs.closeRecordStore();
        } catch (Exception _e) {
        }
    }

    /**
     * Hidden mid-race after the first ten frames, the race pauses. The menu loop (pendingTrack 0)
     * stops, and a full redraw is flagged for the return.
     */
    public final void hideNotify() {
        super.hideNotify();
        if (screenState == 4 && frameCounts[0] > 10) {
            paused = true;
            pauseMenu.reset();
            pauseMenu.cursor = 0;
        }

        if (midiPlayer != null && midiPlayer.pendingTrack == 0) {
            midiPlayer.stop();
        }

        needsRedraw = true;
    }

    public final void showNotify() {
        // Restarts the menu loop only if it was the track playing when hidden.
        if (midiPlayer != null && midiPlayer.pendingTrack == 0) {
            midiPlayer.play(0, true);
        }

        super.showNotify();
        needsRedraw = true;
    }
}
