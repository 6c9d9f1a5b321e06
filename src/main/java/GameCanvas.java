/*
 * Runs a MIDP game on a canvas whose own thread executes one frame per loop pass. Each pass is
 * driven by a state value (1 loads data, 2 runs, 3 is paused, 4 exits): it updates the current
 * screen's logic, repaints, then sleeps. The constructor loads sounds and the lookup tables in
 * Trig, initialises the helper classes, then selects screen 0 and state 1. The static fields are
 * shared by the loop thread, the key and visibility callbacks and paint, which draws according to
 * the same state and screen. Screens 0, 3 and 5 step a counter through a fixed-length phase and
 * then move to a follow-up screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Implements Runnable so that start() can run this same instance as the body of the loop thread.
 */
final class GameCanvas extends BaseCanvas implements Runnable {

    public static ProjectMain midlet;
    /**
     * The loop keeps running only while this field refers to the current thread; stop() and the
     * loop's exception handler set it to null.
     */
    private static Thread thread;
    /**
     * Set by setState(1); until then paint draws nothing at all.
     */
    private static boolean initialized;
    private static int state;
    public static int screen;
    private static Image logoImage;
    private static int logoIndex;
    private static int logoTime;
    /**
     * Step within a phase screen: it starts at -2, step 0 prepares the scene, steps 0 to
     * phaseLength-1 draw, and the phase ends at phaseLength+2.
     */
    private static int stepCounter;
    private static int phaseLength;
    /**
     * Screen that setScreen enters once the phase counter reaches its end.
     */
    private static int screenAfterPhase;
    private static int phaseMode;
    /**
     * -1 means no item is selected; it is reset to -1 whenever a phase ends.
     */
    public static int selectedItem = -1;
    /**
     * Cleared before each phase step; if it is nonzero afterwards, the counter is moved back by
     * one so that the same step runs again on the next frame.
     */
    public static int actionFlag;
    private static long lastFpsTime;
    private static int frameCount;
    /**
     * Number of frames counted in the last full second, shown when showFps is set.
     */
    private static int fps;
    public static boolean showFps;
    /**
     * Time at which the previous frame's sleep ended; the gap from it measures how long the
     * current frame's work took.
     */
    private static long lastFrameTime;
    /**
     * Volatile so that a paint running on another thread sees the flag set by an earlier paint.
     */
    private static volatile boolean painting;
    private static final int LOGO_DELAY = 3000;
    public static boolean introDone = false;
    public static boolean resetFlag;
    public static Player[] players;
    private static String[] soundFiles;
    public static boolean showDebug = false;

    /**
     * The order of steps matters: Resources must be initialised before the tables are read, and
     * Trig's tables are set before the helper classes are initialised. The final setState(1) makes
     * the loop's first frame load data and switch to state 2.
     */
    public GameCanvas(ProjectMain m) {
        midlet = m;
        players = new Player[2];
        soundFiles = new String[2];
        soundFiles[0] = "snd0.mid";
        soundFiles[1] = "snd3.mid";
        loadSounds();
        System.out.println(players[0] + "  " + players[1]);
        SoundManager.init(m);
        Resources.init(m);
        int sinVal = 0;
        int[] sinTable = new int[256];
        // If this resource is missing, the loop is skipped and the sine table stays all zeros.
        byte[] compSin = Resources.readResource("/sintab.bin");
        // Builds a 256-entry 16.16 sine table from a stored quarter wave: rising, peak, mirrored back, then negated
        if (compSin != null) {
            int idx = 0;
            for (int part = 0; part < 2; part++) {
                // Each entry takes two bytes. At q=63 offs reaches 128; at q=64 the peak is
                // written and offs steps back to 126, so q=65 reads the same bytes as q=63, and
                // q=127 reads offs 2, the same as q=1.
                int offsStep = 2;
                int offs = 0;
                sinVal = 0;
                for (int q = 0; q < 128; q++) {
                    if (q == 64) {
                        sinVal = 65536;
                        offsStep = -offsStep;
                    } else {
                        // Little-endian unsigned 16-bit value: the low byte is at offs and the
                        // high byte at offs+1, giving 0 to 65535 below the 65536 peak.
                        sinVal = compSin[offs] & 255 | (compSin[offs + 1] & 255) << 8;
                    }
                    if (part == 1) {
                        sinVal = -sinVal;
                    }
                    sinTable[idx] = sinVal;
                    idx++;
                    offs += offsStep;
                }
            }
        }
        Trig.sinTable = sinTable;
        byte[] compAtan = Resources.readResource("/atan.bin");
        // 520 bytes are eight rows of 64 entries plus eight tail bytes at indices 512 to 519.
        byte[] atanTable = new byte[520];
        // File layout as used here: bytes 0 to 15 hold eight base/step pairs, bytes 16 to 23 hold
        // the 64-bit mask, and bytes 24 to 31 are copied unchanged to the tail.
        System.arraycopy(compAtan, 24, atanTable, 512, 8);
        int destIdx = 0;
        // Eight rows of 64 entries: each row starts at its base value and adds its step wherever the shared bit mask is set
        for (int k = 0; k < 16; k += 2) {
            byte base = compAtan[k];
            byte step = compAtan[k + 1];
            // Accumulated as an int and stored as a byte, so a sum past 127 wraps when it is
            // stored.
            int cur = base;
            int ci = 16;
            int bi = 7;
            for (int j = 0; j < 64; j++) {
                atanTable[j + destIdx] = (byte) cur;
                // Mask bits are read most significant first, starting at bit 7 of byte 16, and the
                // value is stored before the bit is tested. Bit j therefore affects entry j+1:
                // with base 10, step 3 and bits 1,0,1 the entries are 10, 13, 13, 16.
                if ((compAtan[ci] & (1 << bi)) != 0) {
                    cur += step;
                }
                bi--;
                if (bi < 0) {
                    bi = 7;
                    ci++;
                }
            }
            destIdx += 64;
        }
        Trig.atanTable = atanTable;
        // Working storage shared through Trig: a four-by-two matrix and a two-element scratch
        // array.
        Trig.matrix = new int[4][2];
        Trig.scratch = new int[2];
        MenuScreen.init();
        Setup.init();
        Startup.init();
        Prefs.init(m);
        Scene.init(this);
        Effects.init();
        // The screen is chosen before the state, so the first frame in state 2 already has phase
        // values set.
        setScreen(0);
        setState(1);
    }

    /**
     * Synchronized with stop(), so a check here and a clear there cannot interleave.
     */
    public final synchronized void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * The loop tests this field each pass, so it ends after the current frame, even when start()
     * has already started the next one.
     */
    public final synchronized void stop() {
        thread = null;
    }

    public final void keyRepeated(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
        SoundManager.setKey(keyCode, false);
    }

    /**
     * The press is recorded for the loop to latch, and MenuScreen also handles it at once on the
     * event thread.
     */
    public final void keyPressed(int keyCode) {
        SoundManager.setKey(keyCode, true);
        MenuScreen.handleKey(keyCode);
    }

    /**
     * Reason code 0 marks a pause caused by the canvas being hidden; showNotify resumes with the
     * same code.
     */
    public final void hideNotify() {
        pause(0);
    }

    public final void showNotify() {
        resume(0);
    }

    /**
     * The reason is a code handed to SoundManager: 0 from hideNotify, 2 from a stalled frame, 3
     * from paint when the canvas is hidden. Only state 2 can pause.
     */
    public static void pause(int reason) {
        if (state == 2 && SoundManager.resetAndStop(reason)) {
            setState(3);
        }
    }

    /**
     * Only state 3 can resume, and only if SoundManager agrees. Keys are cleared so that a key
     * held during the pause does not act on the first running frame.
     */
    public static void resume(int reason) {
        if (state == 3 && SoundManager.resetState(reason)) {
            SoundManager.keyState = 0;
            SoundManager.keys = 0;
            setState(2);
        }
    }

    /**
     * Each pass latches keys, runs the logic for the state and screen, paints synchronously,
     * pauses if the frame stalled, updates fps, and sleeps.
     */
    public final void run() {
        try {
            while (thread == Thread.currentThread()) {
                SoundManager.latchKeys();
                if (state == 1) {
                    // Sounds are loaded here as well as in the constructor, and the store data is
                    // read, before the loop switches to running.
                    loadSounds();
                    initMoreGames();
                    setState(2);
                }
                if (state == 2) {
                    // The result is passed on to Scene.update or MenuScreen.update as their
                    // noAction argument.
                    boolean noAction = SoundManager.consumePending();
                    SoundManager.latchKeys();
                    switch (screen) {
                        case 0:
                        case 3:
                        case 5: {
                            int heldKeys = SoundManager.keyState;
                            // The counter is incremented before use: from -2 the first frame
                            // reaches -1 and does nothing, and the next reaches 0.
                            stepCounter++;
                            actionFlag = 0;
                            // Step 0 prepares the scene. A thrown exception or a nonzero
                            // actionFlag sets the counter to -1, so the next frame tries step 0
                            // again.
                            if (stepCounter == 0) {
                                try {
                                    switch (screen) {
                                        case 0:
                                        case 3:
                                        case 5:
                                            Scene.prepareScene();
                                            Effects.resetEffects();
                                            break;
                                        default:
                                            break;
                                    }

                                    if (actionFlag != 0) {
                                        stepCounter = -1;
                                    }
                                } catch (Exception ex) {
                                    stepCounter = -1;
                                }
                            }
                            if (!isPhaseDone()) {
                                // With phaseLength 16, steps 0 to 15 draw; steps 16 and 17 do
                                // nothing, and step 18 makes isPhaseDone true.
                                if (stepCounter >= 0 && stepCounter < phaseLength) {
                                    switch (screen) {
                                        case 0:
                                        case 3:
                                            Scene.drawStep(phaseMode, stepCounter, selectedItem, 0);
                                            break;
                                        case 5:
                                            // Screen 5 splits its 16 steps: 0 to 5 draw the scene,
                                            // 6 to 12 run effect steps 0 to 6, and 13 to 15 run
                                            // menu item steps 0 to 2.
                                            if (stepCounter < 6) {
                                                Scene.drawStep(phaseMode, stepCounter, selectedItem, 0);
                                                if (stepCounter == 5) {
                                                    Scene.setMode(4);
                                                    introDone = true;
                                                }
                                            } else if (stepCounter < 6 + 7) {
                                                Effects.stepEffect(stepCounter - 6);
                                            } else if (stepCounter < 6 + 7 + 3) {
                                                MenuScreen.stepItem(stepCounter - (6 + 7));
                                            }
                                            Thread.yield();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else {
                                // Screen 5 holds its last frame until a key in mask 0x50 is held;
                                // the other phase screens move on to screenAfterPhase at once.
                                if (screen != 5 || (heldKeys & 0x50) != 0) {
                                    if (screen == 5) {
                                        Scene.flash(8, 8);
                                    }
                                    selectedItem = -1;
                                    setScreen(screenAfterPhase);
                                }
                            }
                            // Undoing the increment holds the counter on the same step while
                            // actionFlag is set; at step 0 the reset to -1 has already done this.
                            if (actionFlag != 0 && stepCounter > 0) {
                                stepCounter--;
                            }
                            break;
                        }
                        // Falls through to the update used by screens 1 and 4 after setting the
                        // overlay.
                        case 7:
                            Scene.overlay = 1;
                        case 1:
                        case 4:
                            Scene.update(SoundManager.keyState, noAction);
                            // Cleared after each update so that a key is acted on only once.
                            SoundManager.keyState = 0;
                            break;
                        case 2: {
                            int nextScreen = -1;
                            int elapsed = (int) System.currentTimeMillis() - logoTime;
                            // Entering screen 2 sets logoIndex to -1, so the first frame prepares
                            // the scene and moves on to logo 0 without waiting.
                            if (logoIndex < 0) {
                                Scene.prepareScene();
                            }
                            if (elapsed > LOGO_DELAY || logoIndex < 0) {
                                logoIndex++;
                                logoImage = null;
                                // Logos 0, 1 and 2 are each shown for more than LOGO_DELAY ms;
                                // index 3 leaves for screen 3 with no image.
                                if (logoIndex >= 3) {
                                    nextScreen = 3;
                                } else {
                                    logoImage = Resources.loadImage("/logo" + logoIndex + ".png");
                                }
                                logoTime = (int) System.currentTimeMillis();
                            }
                            if (nextScreen >= 0) {
                                setScreen(3);
                            }
                            break;
                        }
                        case 6:
                            // pageRequested is set by setState(3) when a pause happens on screen
                            // 6, so the next running frame switches to screen 7.
                            if (MenuScreen.pageRequested) {
                                MenuScreen.pageRequested = false;
                                setScreen(7);
                            } else {
                                MenuScreen.update(noAction);
                            }

                            Effects.updateEffects();
                            break;
                        default:
                            break;
                    }

                    SoundManager.publishKeys();
                }

                // State 4 asks the MIDlet to exit and ends this loop after the current frame.
                if (state == 4) {
                    midlet.exitApp();
                    stop();
                }

                SoundManager.publishKeys();
                // serviceRepaints blocks until paint has run, so the elapsed time below includes
                // drawing.
                repaint();
                serviceRepaints();
                long elapsedTime;
                // A frame that took more than 2500 ms counts as a stall and pauses with reason 2.
                if ((elapsedTime = System.currentTimeMillis() - lastFrameTime) > 2500L) {
                    pause(2);
                }

                // Once at least a second has passed, the frames counted so far become the shown
                // rate.
                if (System.currentTimeMillis() - lastFpsTime >= 1000L) {
                    fps = frameCount;
                    frameCount = 0;
                    lastFpsTime = System.currentTimeMillis();
                }

                frameCount++;
                long sleepTime;
                // Screen 6 aims at an 84 ms frame, so with 10 ms of work it sleeps 74 ms. With 30
                // ms of work the 54 ms result is raised to 70, as is the value 1 used on other
                // screens.
                if (screen == 6) {
                    sleepTime = 84L - elapsedTime;
                } else {
                    sleepTime = 1L;
                }

                if (sleepTime < 70L) {
                    sleepTime = 70L;
                }

                try {
                    if (sleepTime > 0L) {
                        Thread.sleep(sleepTime);
                    }
                } catch (Exception ex) {
                }

                lastFrameTime = System.currentTimeMillis();
            }

        } catch (Exception ex) {
            // Clears the field so that the next start() runs a new loop.
            synchronized (this) {
                if (thread == Thread.currentThread()) {
                    thread = null;
                }
            }
        }
    }

    /**
     * Visibility is checked on each paint: a hidden canvas pauses with reason 3, and a visible one
     * in state 3 resumes.
     */
    public final void paint(Graphics gfx) {
        try {
            if (initialized) {
                if (!isShown()) {
                    pause(3);
                } else if (state == 3) {
                    resume(3);
                }

                // A paint that begins while the flag is still set is skipped entirely.
                if (!painting) {
                    painting = true;
                    switch (state) {
                        case 2:
                            switch (screen) {
                                case 0:
                                case 3:
                                    Scene.drawPhase(gfx, stepCounter, phaseLength);
                                    break;
                                case 1:
                                case 4:
                                    Scene.drawScene(gfx);
                                    break;
                                case 2:
                                    // Logos are drawn on a white 128x149 area, centred at (64,
                                    // 74).
                                    gfx.setGrayScale(255);
                                    gfx.fillRect(0, 0, 128, 149);
                                    if (logoImage != null) {
                                        gfx.setClip(0, 0, 128, 149);
                                        int logoY = 74;
                                        if (logoIndex == 1 && Scene.logoMode != 1) {
                                            // Logo 1, when Scene.logoMode is not 1, is moved down
                                            // and clipped. For a 100-pixel-high image, logoY = 74
                                            // + 20/2 = 84 and the clip runs from y 34 for 79 rows,
                                            // so the bottom 21 rows are cut and the visible part
                                            // stays centred near 74.
                                            logoY = 74 + logoImage.getHeight() * 205 / 1000 / 2;
                                            gfx.setClip(0, logoY - logoImage.getHeight() / 2, 128, logoImage.getHeight() * 795 / 1000);
                                        }
                                        gfx.drawImage(logoImage, 64, logoY, Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                    break;
                                case 5:
                                    Scene.drawPhase(gfx, stepCounter, phaseLength);
                                    // Once step 5 of screen 5 has set introDone, the scene is
                                    // drawn over the phase image.
                                    if (introDone) {
                                        Scene.overlay = 1;
                                        Scene.drawScene(gfx);
                                    }
                                    break;
                                case 6:
                                    try {
                                        Effects.drawEffects(gfx);
                                    } catch (Exception ex) {
                                    }
                                    break;
                                case 7:
                                    if (Scene.overlay > 0) {
                                        try {
                                            Effects.drawEffects(gfx);
                                        } catch (Exception ex) {
                                        }
                                    }
                                    Scene.drawScene(gfx);
                                    break;
                                default:
                                    break;
                            }

                            // The counter is drawn last, in white on a 48x16 black box at the top
                            // left, so it sits above the screen's drawing.
                            if (showFps) {
                                gfx.setClip(0, 0, 128, 149);
                                gfx.setColor(0, 0, 0);
                                gfx.fillRect(0, 0, 48, 16);
                                gfx.setColor(255, 255, 255);
                                gfx.drawString(fps + " fps", 0, 0, Graphics.TOP | Graphics.LEFT);
                            }
                            break;
                        // Any state other than 2 paints the whole 128x149 area black.
                        default:
                            gfx.setColor(0);
                            gfx.setClip(0, 0, 128, 149);
                            gfx.fillRect(0, 0, 128, 149);
                    }

                    if (showDebug) {
                        Scene.drawText(gfx, 5, 50);
                    }

                    painting = false;
                }
            }
        } catch (Exception ex) {
            // A drawing call that throws must not leave every later paint skipped.
            painting = false;
        }
    }

    /**
     * Keys are cleared on every state change. Entering state 2 sets Scene.overlay to 5.
     */
    public static void setState(int newState) {
        SoundManager.keyState = 0;
        state = newState;
        switch (newState) {
            case 1:
                initialized = true;
                break;
            case 2:
                Scene.overlay = 5;
        }

        // Pausing on screen 6: if page 128 is not open, a page change is requested for the loop to
        // act on. Otherwise page 128 is reopened, unless Scene.phase is -56, 2 or 7.
        if (newState == 3 && screen == 6) {
            if (MenuScreen.pageId != 128) {
                Scene.offsets[1] = 0;
                MenuScreen.pageRequested = true;
            } else if (Scene.phase != -56 && Scene.phase != 2 && Scene.phase != 7) {
                MenuScreen.openPage(128, -1, -1, -1);
            }
        }
    }

    /**
     * Both key fields are cleared, so a press made before the switch does not act on the new
     * screen.
     */
    public static void setScreen(int newScreen) {
        SoundManager.keyState = 0;
        SoundManager.keys = 0;
        screen = newScreen;
        switch (newScreen) {
            case 0:
                // -2 gives one idle frame before preparation at step 0. screenAfterPhase is the
                // screen entered when the phase ends: 0 goes to 1, 3 to 4, 5 to 6.
                stepCounter = -2;
                phaseMode = 2;
                phaseLength = 16;
                screenAfterPhase = 1;
                break;
            case 2:
                logoIndex = -1;
                logoImage = null;
                break;
            case 3:
                Scene.reset();
                stepCounter = -2;
                phaseMode = 1;
                phaseLength = 16;
                screenAfterPhase = 4;
                SoundManager.stopPlayback();
                break;
            case 4:
                // Screen 4 enters menu page 0 only when no sound is playing, then finishes the
                // scene.
                Scene.pendingKey = -1;
                if (!SoundManager.isPlaying()) {
                    MenuScreen.enterPage(0);
                }
                Scene.finishScene();
                break;
            case 5:
                Scene.reset();
                stepCounter = -2;
                phaseMode = 3;
                actionFlag = 0;
                phaseLength = 16;
                screenAfterPhase = 6;
                introDone = false;
                resetFlag = false;
                SoundManager.stopPlayback();
                return;
            case 7:
                // Screen 7 uses scene mode 3 for menu sub-page 3 and mode 0 for any other.
                if (MenuScreen.subPage == 3) {
                    Scene.setMode(3);
                } else {
                    Scene.setMode(0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the nine names snd0 to snd8 and passes them to SoundManager.
     */
    private static void loadSounds() {
        String[] names = new String[9];
        for (int i = 0; i < 9; i++) {
            names[i] = "snd" + i;
        }
        SoundManager.loadSounds(names, 9);
    }

    /**
     * True from step phaseLength+2 on; with phaseLength 16, that is step 18.
     */
    public static boolean isPhaseDone() {
        return stepCounter >= phaseLength + 2;
    }

    /**
     * Reads the MIDlet properties for the store links. MG_Impl selects the mode
     * case-insensitively: "static", "wap" or "wapstatic", with any other value or a missing
     * property meaning off. storeMode ends as -1 for off or when no product is listed, 1 for wap,
     * and 0 for static or wapstatic. Static mode also discards every URI.
     */
    public static void initMoreGames() {
        Scene.productIndex = new int[3];
        Scene.storeUris = new String[3][2];
        String modeStr;
        String implStr = midlet.getAppProperty("MG_Impl");
        if (implStr == null) {
            modeStr = "off";
        } else {
            modeStr = implStr.toLowerCase();
            if (!modeStr.equals("static") && !modeStr.equals("wap") && !modeStr.equals("wapstatic")) {
                modeStr = "off";
            }
        }

        if (modeStr.equals("off")) {
            Scene.storeMode = -1;
        } else {
            String products;
            if ((products = midlet.getAppProperty("MG_PRODUCTS")) != null && !products.trim().equals("")) {
                String list = products.trim();
                int pCount = 0;
                int position = 0;
                String prodName = null;
                // Comma-separated product list; each known product may carry its own buy and catalog URIs
                while (position >= 0) {
                    int commaIndex;
                    // Names are lower-cased but not trimmed, so "alpha, beta" gives " beta", which
                    // matches only a productNames entry that has the same leading space. A comma
                    // at index 0 fails the > 0 test, so the whole list is taken as one name and
                    // parsing goes on after that comma.
                    if ((commaIndex = list.indexOf(',', position)) > 0) {
                        prodName = list.substring(position, commaIndex).toLowerCase();
                    } else {
                        prodName = list.substring(position).toLowerCase();
                    }

                    if (commaIndex == -1) {
                        position = -1;
                    } else {
                        position = commaIndex + 1;
                    }

                    // Each name is compared with the three known names; each match stores its
                    // index in the next productIndex slot and reads that product's buy and catalog
                    // URIs. A blank or missing URI is stored as null.
                    for (int k = 0; k < 3; k++) {
                        if (prodName.equals(Scene.productNames[k])) {
                            Scene.productIndex[pCount] = k;
                            String buyUrlProp = "MG_BUYURI_" + prodName.toUpperCase();
                            String buyUri;
                            if ((buyUri = midlet.getAppProperty(buyUrlProp)) != null && !buyUri.trim().equals("")) {
                                Scene.storeUris[k][0] = buyUri.trim();
                            } else {
                                Scene.storeUris[k][0] = null;
                            }

                            String catUrlProp = "MG_CATURI_" + prodName.toUpperCase();
                            String catUri;
                            if ((catUri = midlet.getAppProperty(catUrlProp)) != null && !catUri.trim().equals("")) {
                                Scene.storeUris[k][1] = catUri.trim();
                            } else {
                                Scene.storeUris[k][1] = null;
                            }

                            pCount++;
                        }
                    }

                    // The slots not filled so far are reset to -1 after each name, so unused
                    // entries end as -1.
                    for (int k = pCount; k < 3; k++) {
                        Scene.productIndex[k] = -1;
                    }
                }

                // The number of matched names, stored as a byte; a name repeated in the list is
                // counted again.
                Scene.productCount = (byte) pCount;
                if (pCount == 0) {
                    Scene.storeMode = -1;
                } else if (modeStr.equals("wap")) {
                    Scene.storeMode = 1;
                } else {
                    if (modeStr.equals("static")) {
                        for (int k = 0; k < 3; k++) {
                            Scene.storeUris[k][0] = null;
                            Scene.storeUris[k][1] = null;
                        }
                    }

                    Scene.storeMode = 0;
                }

            } else {
                Scene.storeMode = -1;
            }
        }
    }
}
