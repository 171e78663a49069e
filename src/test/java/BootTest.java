import static org.junit.Assert.*;
import org.junit.Test;
public class BootTest {
    @Test
    public void bootLoadsIndexMenuAndQueuesMenu() throws Exception {
        EmulatorSupport.init();
        GameScreen.midlet = new PMMIDlet();
        new GameScreen();
        javax.microedition.lcdui.Image target = javax.microedition.lcdui.Image.createImage(128, 160);
        GameScreen.graphics = target.getGraphics();
        GameScreen.setTarget(null);
        GameScreen.startGame();
        assertTrue(GameScreen.frameIndex2 > 0);
        assertEquals(3, GameScreen.lives);
        assertTrue(GameScreen.sentTrackVolume);
    }
}
