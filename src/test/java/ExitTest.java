/*
 * Turns sound and vibration off from the main menu, picks Exit and waits for the game thread to
 * end, then starts the MIDlet again and checks that both settings come back off from the saved
 * preferences.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest extends Emulator {

    @Test
    public void exitEndsTheGameAndTheSettingsSurviveARestart() throws Exception {
        start();
        goTo(4);
        awaitEquals(4, "GameCanvas", "screen");
        int[] offsets = (int[]) get("Scene", "offsets");
        offsets[0] = 1;
        press(FIRE);
        press(DOWN);
        press(FIRE);
        offsets[0] = 4;
        call("canvas", "keyPressed", FIRE);
        await(() -> get("GameCanvas", "thread") == null);

        common.initMIDlet(true);
        attach();
        assertFalse((Boolean) call("SoundManager", "isSoundOn"));
        assertFalse((Boolean) call("SoundManager", "isVibrationOn"));
    }
}
