/*
 * Holds the seven lamp positions, steps the light round them during play and paints the ring,
 * score, lives, ready countdown and flash in the 128 by 149 area; stepEffect places one lamp per
 * call and only placed lamps are drawn.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The ring of seven lamps round (64,74) and the light that runs round it.
 */
final class Effects {

    private static int[] lampX;
    private static int[] lampY;
    private static int placed;
    static int light;
    // Frames the light stays on a lamp.
    static int delay;
    private static int timer;

    public static void init() {
        lampX = new int[7];
        lampY = new int[7];
    }

    public static void resetEffects() {
        placed = 0;
        light = 0;
        delay = 6;
        timer = 0;
    }

    /**
     * Places lamp i on a 40 px ring; lamp 0 is the top one.
     */
    public static void stepEffect(int i) {
        // The circle has 256 steps, so lamp 1 sits at step 36, about 51 degrees.
        int angle = i * 256 / 7;
        lampX[i] = 64 + (40 * Trig.sinTable[angle] >> 16);
        // Adding 64 steps turns the sine into a cosine, so lamp 1 lands at roughly (94, 49).
        lampY[i] = 74 - (40 * Trig.sinTable[(angle + 64) & 255] >> 16);
        placed = i + 1;
    }

    public static void updateEffects() {
        if (MenuScreen.pageId == 1 && ++timer >= delay) {
            timer = 0;
            light = (light + 1) % 7;
        }
        if (Scene.phase < 0) {
            Scene.phase += Scene.flashStep;
        }
    }

    public static void drawEffects(Graphics g) {
        g.setClip(0, 0, 128, 149);
        g.setColor(0);
        g.fillRect(0, 0, 128, 149);
        for (int i = 0; i < placed; i++) {
            g.setColor(i == light ? 0xffff40 : 0x505020);
            g.fillArc(lampX[i] - 6, lampY[i] - 6, 12, 12, 0, 360);
        }
        g.setColor(0xffffff);
        g.drawString("Score " + MenuScreen.score, 2, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("Lives " + MenuScreen.lives, 126, 2, Graphics.TOP | Graphics.RIGHT);
        if (MenuScreen.pageId == 128) {
            // Rounds up to whole seconds: 36 frames show 3, 24 show 2, 1 shows 1.
            g.drawString("READY " + (MenuScreen.countdown + 11) / 12, 64, 66, Graphics.TOP | Graphics.HCENTER);
        }
        if (Scene.phase < 0) {
            // A square centred on (64,74) with half-side -phase, shrinking as phase climbs to
            // zero.
            g.fillRect(64 + Scene.phase, 74 + Scene.phase, -2 * Scene.phase, -2 * Scene.phase);
        }
    }
}
