import javax.microedition.lcdui.Canvas;

/**
 * Each subclass is in full-screen mode from its constructor on.
 */
abstract class BaseCanvas extends Canvas {

    BaseCanvas() {
        // The game draws its own soft-key labels, so it takes the whole screen.
        setFullScreenMode(true);
    }
}
