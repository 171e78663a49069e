import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: the 19-byte record "PMEAMM" (saveState/loadState). */
public class SaveTest {
    @Test
    public void aSaveIsRestoredByTheNextLoad() {
        EmulatorSupport.init();
        GameScreen.pickupCount = 0x12345678;
        GameScreen.heldBits = -2;
        GameScreen.charCount = 0;
        GameScreen.setLatched(21, true);
        GameScreen.savedIndex = 1;
        GameScreen.defaultLevelType = 16;
        GameScreen.defaultState = 5;
        GameScreen.savedLevelType = -1;
        GameScreen.saveState();
        assertEquals(19, GameScreen.loadRecord("PMEAMM").length);
        GameScreen.pickupCount = GameScreen.heldBits = GameScreen.charCount = GameScreen.savedIndex = 0;
        GameScreen.defaultLevelType = GameScreen.defaultState = GameScreen.savedLevelType = 0;
        assertTrue(GameScreen.loadState());
        assertEquals(0x12345678, GameScreen.pickupCount);
        assertEquals(-2, GameScreen.heldBits);
        assertTrue(GameScreen.isLatched(21));
        assertFalse(GameScreen.isLatched(20));
        assertEquals(1, GameScreen.savedIndex);
        assertEquals(16, GameScreen.defaultLevelType);
        assertEquals(5, GameScreen.defaultState);
        assertEquals(-1, GameScreen.savedLevelType);
    }

    @Test
    public void aShortRecordIsRefused() {
        EmulatorSupport.init();
        GameScreen.saveRecord(new byte[18], "PMEAMM");
        assertFalse(GameScreen.loadState());
    }
}
