/*
 * Opens the more-games screen (8) from main menu page 6, checks it runs, and checks that the right
 * soft key given to the canvas stops it at once. It then passes until the menu is back and its
 * opening transition is over, and checks a pixel of the redrawn menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 15: the more-games entry opens screen 8 (the stand-in), keys reach it, back returns. */
public class MoreGamesTest {
    static void passUntil(int screen, int layer) {
        // At most 100 passes, so a screen that is never reached fails the assertion instead of
        // looping; only the screen is asserted, not the layer.
        for (int i = 0; i < 100 && (GameScreen.currentScreen != screen || GameScreen.menuScreenPage != layer); i++) {
            BootTest.pass();
        }
        assertEquals(screen, GameScreen.currentScreen);
    }

    @Test
    public void moreGamesIsEnteredAndLeftThroughTheMenu() throws Exception {
        BootTest.boot();
        assertTrue(GameScreen.entryEnabled[6][6]);
        GameScreen.queueScreen(3, 6);
        BootTest.pass();
        // Runs the command of the entry directly, as if it were picked on page 6.
        GameScreen.handleCommand(6, 0, 13, 0);
        passUntil(8, 6);
        assertTrue(GameScreen.moreGamesScreen.running);
        // One more pass before the key, with the screen already running.
        BootTest.pass();
        // the right soft key reaches the stand-in at once (keyPressed -> forwardKeyToMoreGames -> handleKey)
        GameScreen.instance.keyPressed(-7);
        assertFalse(GameScreen.moreGamesScreen.running);
        passUntil(3, 6);
        // the menu is redrawn under the opening transition: no black left at its bottom
        for (int i = 0; i < 20 && !GameScreen.transitionIdle; i++) {
            BootTest.pass();
        }
        assertEquals(0x555555, BootTest.pixel(64, 150));
    }
}
