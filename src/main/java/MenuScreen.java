/**
 * The in-game pages and the rules on screen 6: a light runs round a ring of seven lamps, and fire
 * scores when it is on the top lamp. Pages: 0 title, 128 get ready, 1 play.
 */
final class MenuScreen {

    public static int pageId;
    public static int subPage;
    public static boolean pageRequested;
    public static int score;
    public static int lives;
    static int countdown;
    /**
     * Keys from the previous acted-on frame, so fire counts only on the frame it goes down.
     */
    private static int lastKeys;
    // About 3 s of 84 ms frames.
    static final int COUNTDOWN_FRAMES = 36;

    public static void init() {
        pageId = 0;
    }

    public static void handleKey(int keyCode) {
        Scene.pendingKey = keyCode;
    }

    /**
     * Shows page p with its music: the title's on page 0, the game's on any other.
     */
    public static void enterPage(int p) {
        pageId = p;
        // Sound 0 is the title music and sound 3 the game's.
        SoundManager.playSound(p == 0 ? 0 : 3);
    }

    /**
     * A countdown of -1 means the full one; a score or sub of -1 keeps its value.
     */
    public static void openPage(int page, int count, int newScore, int sub) {
        pageId = page;
        countdown = count < 0 ? COUNTDOWN_FRAMES : count;
        if (newScore >= 0) {
            score = newScore;
        }
        if (sub >= 0) {
            subPage = sub;
        }
    }

    /**
     * One call per load step. The third step (i = 2) leaves 3 lives and opens the get-ready page
     * with the full countdown, score 0 and sub page 0.
     */
    public static void stepItem(int i) {
        lives = i + 1;
        if (i == 2) {
            openPage(128, -1, 0, 0);
        }
    }

    /**
     * On a skipped frame lastKeys keeps its old value too.
     */
    public static void update(boolean noAction) {
        if (noAction) {
            return;
        }
        int keys = SoundManager.keyState;
        if (pageId == 128) {
            if (--countdown <= 0) {
                enterPage(1);
            }
        } else if (pageId == 1) {
            // The right soft key (bit 64) asks for the pause page and wins over fire in the same
            // frame.
            if ((keys & 64) != 0) {
                pageRequested = true;
            } else if ((keys & 16) != 0 && (lastKeys & 16) == 0) {
                if (Effects.light == 0) {
                    score++;
                    SoundManager.playSound(1);
                    // Each hit speeds the light by one frame, down to a floor of 2 frames per
                    // lamp.
                    if (Effects.delay > 2) {
                        Effects.delay--;
                    }
                } else {
                    lives--;
                    SoundManager.playSound(2);
                    SoundManager.vibrate(200);
                    // Sub page 3 is the game-over page that the requested page shows.
                    if (lives <= 0) {
                        subPage = 3;
                        pageRequested = true;
                    }
                }
            }
        }
        lastKeys = keys;
    }
}
