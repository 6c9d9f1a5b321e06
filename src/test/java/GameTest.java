/*
 * Drives the running game through the headless emulator and checks it from outside: the start-up
 * tables, the key-to-bit map, the JAD-driven more-games list, each menu page, a round of play and
 * recovery from failures. One emulator, started once before all tests, serves every test, so most
 * tests first put the game on a known screen with goTo or pause it with hideNotify, and those that
 * change JAD properties or held keys undo that in a finally block.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameTest extends Emulator {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void startBuildsTheTablesFromTheShippedFiles() throws Exception {
        // The 256-step circle holds 16.16 values: sin[64] is 1.0 as 65536, and the second half
        // mirrors the first with the sign flipped, so sin[138] is -sin[10].
        int[] sin = (int[]) get("Trig", "sinTable");
        assertEquals(0, sin[0]);
        assertEquals(65536, sin[64]);
        assertEquals(sin[63], sin[65]);
        assertEquals(-sin[10], sin[138]);
        assertEquals(-65536, sin[192]);
        byte[] atan = (byte[]) get("Trig", "atanTable");
        for (int j = 0; j < 64; j++) {
            // Row 0 holds the arctan of j/64 in 256ths of a turn, 128 being half a turn; row 1
            // holds its complement to 64 and row 7 its negative.
            int angle = (int) Math.round(Math.atan(j / 64.0) * 128 / Math.PI);
            assertEquals(angle, atan[j]);
            assertEquals(64 - angle, atan[64 + j]);
            assertEquals(-angle, atan[448 + j]);
        }
        // Octant start angles: entry 513 is 32, an eighth of a turn, and entry 516 is -128, half a
        // turn.
        assertEquals(32, atan[513]);
        assertEquals(-128, atan[516]);
    }

    @Test
    public void keyCodesMapToBitsAndAReleaseClearsOnlyItsOwn() throws Exception {
        call("canvas", "hideNotify");
        Thread.sleep(250);
        // Pairs of key code and expected bit: the arrow codes and the digits 2, 4, 5, 6 and 8
        // share bits, 0 has its own, and 9 sets none.
        int[][] bits = {{-1, 4}, {-6, 8}, {-2, 1}, {-5, 2}, {-20, 16}, {-21, 32}, {-22, 64}, {'0', 128}, {'2', 4}, {'4', 1}, {'5', 16}, {'6', 2}, {'8', 8}, {'9', 0}};
        try {
            for (int[] key : bits) {
                call("canvas", "keyPressed", key[0]);
                assertEquals(key[1], get("SoundManager", "keys"));
                call("canvas", "keyReleased", key[0]);
            }
            // Holding up and fire, then releasing up, must leave fire's bit 16 set.
            call("canvas", "keyPressed", -1);
            call("canvas", "keyPressed", -20);
            call("canvas", "keyReleased", -1);
            assertEquals(16, get("SoundManager", "keys"));
        } finally {
            call("canvas", "keyReleased", -20);
            call("canvas", "showNotify");
        }
    }

    @Test
    public void moreGamesSettingsFollowTheJad() throws Exception {
        call("canvas", "hideNotify");
        Thread.sleep(250);
        try {
            properties.put("MG_Impl", "WAP");
            properties.put("MG_PRODUCTS", "game3, game2,GAME1");
            call("GameCanvas", "initMoreGames");
            // The listed order gives productIndex 2 then 0, so the upper-case GAME1 still matches
            // product 0, and the unused slot stays -1.
            assertEquals(1, get("Scene", "storeMode"));
            assertEquals((byte) 2, get("Scene", "productCount"));
            assertArrayEquals(new int[]{2, 0, -1}, (int[]) get("Scene", "productIndex"));
            String[][] uris = (String[][]) get("Scene", "storeUris");
            assertArrayEquals(new String[]{"http://localhost:8080/buy/game1", "http://localhost:8080/catalog/game1"}, uris[0]);
            // Product 2 has only its second URI, so choosing it falls back to that one.
            assertArrayEquals(new String[]{null, "http://localhost:8080/catalog/game3"}, uris[2]);

            properties.put("MG_Impl", "static");
            call("GameCanvas", "initMoreGames");
            assertEquals(0, get("Scene", "storeMode"));
            assertNull(((String[][]) get("Scene", "storeUris"))[0][0]);

            // With no known product, or no MG_Impl, the store is off and the main menu drops More
            // games.
            properties.put("MG_PRODUCTS", "othergame");
            call("GameCanvas", "initMoreGames");
            assertEquals(-1, get("Scene", "storeMode"));

            properties.put("MG_PRODUCTS", "game1");
            properties.put("MG_Impl", null);
            call("GameCanvas", "initMoreGames");
            assertEquals(-1, get("Scene", "storeMode"));
            set("Scene", "page", 2);
            assertArrayEquals(new String[]{"Play", "Sound on", "Vibration on", "Exit"}, (String[]) call("Scene", "items"));
        } finally {
            // Re-reads the shipped JAD so later tests see the default more-games setup.
            properties.clear();
            call("GameCanvas", "initMoreGames");
            call("canvas", "showNotify");
        }
    }

    @Test
    public void soundPromptSetsTheSoundAndMovesOnToTheLogos() throws Exception {
        // Screen 0 leads to the sound prompt on screen 1; choosing No moves on to screen 2.
        goTo(0);
        awaitEquals(1, "GameCanvas", "screen");
        press(DOWN);
        press(FIRE);
        awaitEquals(2, "GameCanvas", "screen");
        assertFalse((Boolean) call("SoundManager", "isSoundOn"));

        goTo(0);
        awaitEquals(1, "GameCanvas", "screen");
        // With sound off, the prompt opens with its cursor on No.
        assertEquals(1, ((int[]) get("Scene", "offsets"))[1]);
        press(UP);
        press(FIRE);
        awaitEquals(2, "GameCanvas", "screen");
        assertTrue((Boolean) call("SoundManager", "isSoundOn"));
    }

    @Test
    public void mainMenuItemsDoTheirJobs() throws Exception {
        goTo(4);
        awaitEquals(4, "GameCanvas", "screen");
        // The main menu cursor is set straight in the game's array, which setMode never resets.
        int[] offsets = (int[]) get("Scene", "offsets");
        offsets[0] = 0;
        press(DOWN);
        Thread.sleep(300);
        assertEquals(1, offsets[0]);
        // Fire on Sound and then on Vibration toggles each twice, leaving both as they were; Play
        // leads to screen 5.
        press(FIRE);
        await(() -> !(Boolean) call("SoundManager", "isSoundOn"));
        press(FIRE);
        await(() -> (Boolean) call("SoundManager", "isSoundOn"));
        press(DOWN);
        press(FIRE);
        await(() -> !(Boolean) call("SoundManager", "isVibrationOn"));
        press(FIRE);
        await(() -> (Boolean) call("SoundManager", "isVibrationOn"));
        offsets[0] = 0;
        press(FIRE);
        awaitEquals(5, "GameCanvas", "screen");
    }

    @Test
    public void moreGamesHandsTheProductUriToThePhoneAndGoesBack() throws Exception {
        goTo(4);
        awaitEquals(4, "GameCanvas", "screen");
        ((int[]) get("Scene", "offsets"))[0] = 3;
        press(FIRE);
        awaitEquals(5, "Scene", "page");
        assertArrayEquals(new String[]{"game1", "game3"}, (String[]) call("Scene", "items"));
        requests.clear();
        press(FIRE);
        press(DOWN);
        press(FIRE);
        // The first product's first URI is sent; the second product has only its fallback, and the
        // emulator proxy records both requests.
        await(() -> requests.size() == 2);
        assertEquals(Arrays.asList("http://localhost:8080/buy/game1", "http://localhost:8080/catalog/game3"), requests);
        press(SOFT_RIGHT);
        awaitEquals(2, "Scene", "page");
    }

    @Test
    public void pausePageContinuesTheGameOrGoesToTheMainMenu() throws Exception {
        startPlay();
        // The right soft key during play opens the pause page on screen 7.
        press(SOFT_RIGHT);
        awaitEquals(7, "GameCanvas", "screen");
        assertEquals(0, get("Scene", "page"));
        press(FIRE);
        awaitEquals(6, "GameCanvas", "screen");
        assertEquals(1, get("MenuScreen", "pageId"));
        press(SOFT_RIGHT);
        awaitEquals(7, "GameCanvas", "screen");
        // Two downs reach Main menu, which leads to screen 4.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        awaitEquals(4, "GameCanvas", "screen");
    }

    @Test
    public void hitsScoreMissesCostLivesAndTheLastEndsTheGame() throws Exception {
        startPlay();
        set("Effects", "delay", 100000);
        set("Effects", "light", 0);
        press(FIRE);
        awaitEquals(1, "MenuScreen", "score");
        set("Effects", "light", 3);
        press(FIRE);
        awaitEquals(2, "MenuScreen", "lives");
        press(FIRE);
        press(FIRE);
        awaitEquals(7, "GameCanvas", "screen");
        Thread.sleep(300);
        assertEquals(3, get("MenuScreen", "subPage"));
        assertEquals(3, get("Scene", "page"));
        assertEquals(1, get("MenuScreen", "score"));
        // Play again on the game over page leads back to screen 5.
        press(FIRE);
        awaitEquals(5, "GameCanvas", "screen");
    }

    @Test
    public void loadPlacesTheLampsAndTheCountdownEndsInPlayWithTheGameMusic() throws Exception {
        goTo(5);
        await(() -> (Boolean) call("GameCanvas", "isPhaseDone"));
        int[] x = (int[]) get("Effects", "lampX");
        int[] y = (int[]) get("Effects", "lampY");
        for (int i = 0; i < 7; i++) {
            // The lamps must lie on a 40 px circle within 1.5 px, lamp 0 at the top.
            assertEquals(64 + 40 * Math.sin(2 * Math.PI * i / 7), x[i], 1.5);
            assertEquals(74 - 40 * Math.cos(2 * Math.PI * i / 7), y[i], 1.5);
        }
        press(FIRE);
        awaitEquals(128, "MenuScreen", "pageId");
        await(() -> (Integer) get("MenuScreen", "countdown") < 20);
        // A pause during the countdown starts it again rather than opening the pause page.
        call("canvas", "hideNotify");
        Thread.sleep(250);
        assertTrue((Integer) get("MenuScreen", "countdown") > 30);
        call("canvas", "showNotify");
        awaitEquals(1, "MenuScreen", "pageId");
        assertEquals(6, get("GameCanvas", "screen"));
        // Entering play starts sound 3, the game's music.
        await(() -> (Boolean) call("SoundManager", "isPlaying"));
        assertEquals(3, get("SoundManager", "currentSound"));
    }

    @Test
    public void aPaintOrFrameThatFailsDoesNotStopTheGame() throws Exception {
        // A paused canvas paints black, so a paint after the failed one shows on a white image.
        call("canvas", "hideNotify");
        call("canvas", "paint", (Object) null);
        Image image = Image.createImage(128, 149);
        int[] pixel = new int[1];
        await(() -> {
            call("canvas", "paint", image.getGraphics());
            image.getRGB(pixel, 0, 1, 64, 74, 1, 1);
            // Keeps painting until the centre pixel of a new, white image turns black.
            return (pixel[0] & 0xffffff) == 0;
        });
        call("canvas", "showNotify");
        // Unplaced lamps make the load fail in the loop; the MIDlet's next start runs it again.
        set("Effects", "lampX", null);
        goTo(5);
        Thread.sleep(1500);
        // Restores the lamp arrays so that the restart can run the load again.
        call("Effects", "init");
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
        await(() -> (Boolean) call("GameCanvas", "isPhaseDone"));
    }
}
