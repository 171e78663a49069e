/*
 * Shared harness for the game tests. boot builds a fresh GameScreen that draws into an off-screen
 * 128 x 160 image; pass runs one step of the game loop by hand, press drives a key through the
 * canvas callbacks, and pixel reads back what was drawn. The game's state lives in static fields
 * of GameScreen, so it carries over between tests run in one JVM, which is why boot stops earlier
 * sounds first.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BootTest {
    static Image screen;

    /** Starts the game as PMMIDlet.startApp and GameScreen.run do, up to the first queued screen. */
    static void boot() throws Exception {
        EmulatorSupport.init();
        // A non-null instance means an earlier boot in this JVM, whose players are still held.
        if (GameScreen.instance != null) {
            stopSounds();
        }
        GameScreen.midlet = new PMMIDlet();
        new GameScreen();
        // pixel reads this image, so coordinates in the tests are inside 128 x 160.
        screen = Image.createImage(128, 160);
        GameScreen.graphics = screen.getGraphics();
        GameScreen.setTarget(null);
        GameScreen.startGame();
    }

    /** Lets the players go, so a new start in this JVM may load one (the engine allows one);
     *  stopAll keeps a pending request, so two updates start it first. */
    static void stopSounds() {
        GameScreen.soundEnabled = true;
        GameScreen.updateSounds();
        GameScreen.updateSounds();
        GameScreen.stopAll();
        GameScreen.updateSounds();
    }

    /** One pass of gameLoop (not paused): a queued screen is left and entered, else updated. */
    static void pass() {
        if (GameScreen.screenChangePending) {
            // The old screen gets code 2 while currentScreen still names it; only then does
            // currentScreen switch and the new screen get code 0.
            GameScreen.dispatchScreen(GameScreen.currentScreen, 2);
            GameScreen.previousScreen = GameScreen.currentScreen;
            GameScreen.screenChangePending = false;
            GameScreen.currentScreen = GameScreen.queuedScreen;
            GameScreen.dispatchScreen(GameScreen.currentScreen, 0);
            // Keys are cleared only after the new screen's enter step has run.
            GameScreen.clearKeys();
        } else {
            GameScreen.dispatchScreen(GameScreen.currentScreen, 1);
        }
    }

    /** A key pressed for one pass and released in the next, through the canvas callbacks; one
     *  more pass lets the release reach keysHeld. */
    static void press(int key) {
        GameScreen.instance.keyPressed(key);
        pass();
        GameScreen.instance.keyReleased(key);
        pass();
        pass();
    }

    static int pixel(int x, int y) {
        int[] px = new int[1];
        screen.getRGB(px, 0, 1, x, y, 1, 1);
        // The mask drops alpha, so tests compare plain 0xRRGGBB values.
        return px[0] & 0xffffff;
    }

    @Test
    public void bootLoadsIndexMenuAndQueuesMenu() throws Exception {
        boot();
        assertTrue(GameScreen.entryCount > 0);
        assertEquals(10, GameScreen.entryTextIds.length);
        // After boot the menu (3) is only queued; the next pass enters it, which is what
        // MenuTest's setup adds.
        assertEquals(3, GameScreen.queuedScreen);
        assertTrue(GameScreen.screenChangePending);
    }
}
