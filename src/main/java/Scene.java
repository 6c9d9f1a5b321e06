/*
 * Draws and drives the menu pages and the loading screens in a 128 by 149 area. Loading paints
 * coloured bands one step at a time into an off-screen background image, which drawPhase shows
 * under a progress bar. On a menu page, update moves a cursor kept in offsets and passes fire to
 * choose, which switches the canvas's screen or state, changes and saves settings, or hands a
 * store link to the phone. phase and flashStep drive the flash that Effects draws.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu pages and the loading screens. Pages: 0 pause, 1 sound prompt, 2 main menu, 3 game
 * over, 4 intro, 5 more games; -1 none.
 */
final class Scene {

    /**
     * Frames left of an overlay; each drawScene call takes one off, stopping at zero.
     */
    public static int overlay;
    public static int phase;
    static int flashStep;
    // offsets[0] is the main menu's cursor, offsets[1] that of every other page.
    public static int[] offsets = new int[2];
    /**
     * Last key code from MenuScreen.handleKey; update reads it once and sets it back to -1.
     */
    public static int pendingKey = -1;
    public static int logoMode;
    public static String[] productNames;
    public static int[] productIndex;
    public static String[][] storeUris;
    public static byte productCount;
    /**
     * Below zero the main menu has no More games item, and choose shifts its later items to match.
     */
    public static int storeMode = -1;
    /**
     * drawScene indexes TITLES with it, so it must be 0 to 5 whenever a page is drawn.
     */
    private static int page = -1;
    private static Image background;
    private static final String[] TITLES = new String[]{"Paused", "Sound?", "Main menu", "Game over", "Press 5", "More games"};
    // Colour of the loading bands, by load mode: 1 menu, 2 start, 3 game.
    private static final int[] LOAD_COLORS = new int[]{0, 0x206020, 0x203080, 0x802020};

    public static void init(GameCanvas canvas) {
        background = Image.createImage(128, 149);
    }

    public static void reset() {
        page = -1;
        phase = 0;
    }

    public static void finishScene() {
        page = 2;
    }

    /**
     * Opens page m with its cursor on the first item; a key still held from the last page
     * does not act on it.
     */
    public static void setMode(int m) {
        page = m;
        // Only offsets[1] resets, so going back to the main menu keeps its cursor where it was.
        offsets[1] = 0;
        SoundManager.latchedKeys = 0;
    }

    public static void prepareScene() {
        Graphics g = background.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 149);
    }

    /**
     * Paints band step (of 16) of the background; the last band of the start load opens the
     * sound prompt with the cursor on the current setting.
     */
    public static void drawStep(int mode, int step, int selected, int unused) {
        Graphics g = background.getGraphics();
        g.setColor(LOAD_COLORS[mode]);
        // Bands are 10 px high at steps of 149/16: step 1 starts at y 9 and step 15 at y 139, so
        // the sixteen bands overlap slightly and reach the bottom edge.
        g.fillRect(0, step * 149 / 16, 128, 10);
        if (mode == 2 && step == 15) {
            setMode(1);
            offsets[1] = SoundManager.isSoundOn() ? 0 : 1;
        }
    }

    public static void drawPhase(Graphics g, int step, int length) {
        g.setClip(0, 0, 128, 149);
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawRect(3, 139, 121, 5);
        if (step > 0) {
            // The bar scales step against length and is capped at the full 120 px, so step 4 of 16
            // fills 30 px; length must be above zero.
            g.fillRect(4, 140, 120 * Math.min(step, length) / length, 4);
        }
    }

    public static void flash(int frames, int step) {
        // phase starts at -frames*step and rises by step each frame, reaching zero after frames
        // frames; flash(3, 4) starts at -12.
        phase = -frames * step;
        flashStep = step;
    }

    private static String onOff(String name, boolean on) {
        return name + (on ? " on" : " off");
    }

    /**
     * Labels are built afresh on each call, so the sound and vibration items always show the live
     * setting; page 4 and any unknown page get an empty list.
     */
    private static String[] items() {
        String sound = onOff("Sound", SoundManager.isSoundOn());
        switch (page) {
            case 0:
                return new String[]{"Continue", sound, "Main menu"};
            case 1:
                return new String[]{"Yes", "No"};
            case 2:
                String vibration = onOff("Vibration", SoundManager.isVibrationOn());
                if (storeMode >= 0) {
                    return new String[]{"Play", sound, vibration, "More games", "Exit"};
                }
                return new String[]{"Play", sound, vibration, "Exit"};
            case 3:
                return new String[]{"Play again", "Main menu"};
            case 5:
                String[] names = new String[productCount];
                for (int i = 0; i < productCount; i++) {
                    names[i] = productNames[productIndex[i]];
                }
                return names;
            default:
                return new String[0];
        }
    }

    public static void update(int keys, boolean noAction) {
        if (noAction) {
            return;
        }
        if (pendingKey == '*') {
            GameCanvas.showFps = !GameCanvas.showFps;
        } else if (pendingKey == '#') {
            GameCanvas.showDebug = !GameCanvas.showDebug;
        }
        pendingKey = -1;
        // The main menu has its own cursor; every other page shares offsets[1].
        int c = page == 2 ? 0 : 1;
        if ((keys & 4) != 0 && offsets[c] > 0) {
            offsets[c]--;
        }
        // Capped at the last item; on a page with no items the bound is -1, so the cursor stays at
        // 0.
        if ((keys & 8) != 0 && offsets[c] < items().length - 1) {
            offsets[c]++;
        }
        // Bits 16 and 32 both choose the item under the cursor; bit 64, the right soft key, only
        // leaves the more-games page.
        if ((keys & 48) != 0) {
            choose(offsets[c]);
        } else if ((keys & 64) != 0 && page == 5) {
            finishScene();
        }
        // The press has been acted on; the next one latches afresh.
        if (keys != 0) {
            SoundManager.latchedKeys = 0;
        }
    }

    private static void choose(int item) {
        switch (page) {
            case 0:
                if (item == 0) {
                    GameCanvas.setScreen(6);
                } else if (item == 1) {
                    toggleSound();
                } else {
                    GameCanvas.setScreen(3);
                }
                break;
            case 1:
                SoundManager.setSoundOn(item == 0);
                Prefs.save();
                GameCanvas.setScreen(2);
                break;
            case 2:
                // Without the store the items after Vibration move up by one.
                if (item >= 3 && storeMode < 0) {
                    // Exit is shown at index 3 when there is no store and becomes 4 here.
                    item++;
                }
                if (item == 0) {
                    GameCanvas.setScreen(5);
                } else if (item == 1) {
                    toggleSound();
                } else if (item == 2) {
                    SoundManager.setVibrationOn(!SoundManager.isVibrationOn());
                    Prefs.save();
                } else if (item == 3) {
                    setMode(5);
                } else {
                    // State 4 ends the game; the exit test waits for the game thread to stop after
                    // it.
                    GameCanvas.setState(4);
                }
                break;
            case 3:
                GameCanvas.setScreen(item == 0 ? 5 : 3);
                break;
            case 5:
                // The first URI is preferred and the second used when it is null; a failed request
                // is ignored and the page stays open.
                String[] uris = storeUris[productIndex[item]];
                String uri = uris[0] != null ? uris[0] : uris[1];
                if (uri != null) {
                    try {
                        GameCanvas.midlet.platformRequest(uri);
                    } catch (Exception ex) {
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void toggleSound() {
        SoundManager.setSoundOn(!SoundManager.isSoundOn());
        Prefs.save();
    }

    public static void drawScene(Graphics g) {
        g.setClip(0, 0, 128, 149);
        // Only these pages paint the background image; the others draw their title and items over
        // what the graphics already hold.
        if (page == 1 || page == 2 || page == 5) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0xffffff);
        g.drawString(TITLES[page], 64, 16, Graphics.TOP | Graphics.HCENTER);
        if (page == 3) {
            g.drawString("Score " + MenuScreen.score, 64, 34, Graphics.TOP | Graphics.HCENTER);
        }
        String[] items = items();
        int cursor = offsets[page == 2 ? 0 : 1];
        for (int i = 0; i < items.length; i++) {
            g.setColor(i == cursor ? 0xffff00 : 0xffffff);
            g.drawString((i == cursor ? "> " : "") + items[i], 64, 54 + i * 16, Graphics.TOP | Graphics.HCENTER);
        }
        if (overlay > 0) {
            overlay--;
        }
    }

    /**
     * A debug readout of the canvas's screen number and the free heap, in red at (x, y) and 14 px
     * below.
     */
    public static void drawText(Graphics g, int x, int y) {
        g.setClip(0, 0, 128, 149);
        g.setColor(0xff0000);
        g.drawString("screen " + GameCanvas.screen, x, y, Graphics.TOP | Graphics.LEFT);
        g.drawString("free " + Runtime.getRuntime().freeMemory(), x, y + 14, Graphics.TOP | Graphics.LEFT);
    }
}
