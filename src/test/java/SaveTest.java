/*
 * Checks that saveState writes GameScreen's progress fields as a 19-byte record named PMEAMM and
 * that loadState puts every field back. It also checks that loadState returns false when the
 * record is shorter than 19 bytes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: the 19-byte record "PMEAMM" (saveState/loadState). */
public class SaveTest {
    @Test
    public void aSaveIsRestoredByTheNextLoad() {
        EmulatorSupport.init();
        GameScreen.completedRoomBits = 0x12345678;
        // The negative values here and in resumeRoom show that sign survives the round trip.
        GameScreen.unlockedRoomBits = -2;
        GameScreen.storyLatches = 0;
        GameScreen.setLatched(21, true);
        GameScreen.savedLanguage = 1;
        GameScreen.previousRoom = 16;
        GameScreen.defaultState = 5;
        GameScreen.resumeRoom = -1;
        GameScreen.saveState();
        assertEquals(19, GameScreen.loadRecord("PMEAMM").length);
        // Every field is zeroed first, so each later assertion can only pass if loadState restored
        // that field.
        GameScreen.completedRoomBits = GameScreen.unlockedRoomBits = GameScreen.storyLatches = GameScreen.savedLanguage = 0;
        GameScreen.previousRoom = GameScreen.defaultState = GameScreen.resumeRoom = 0;
        assertTrue(GameScreen.loadState());
        assertEquals(0x12345678, GameScreen.completedRoomBits);
        assertEquals(-2, GameScreen.unlockedRoomBits);
        assertTrue(GameScreen.isLatched(21));
        assertFalse(GameScreen.isLatched(20));
        assertEquals(1, GameScreen.savedLanguage);
        assertEquals(16, GameScreen.previousRoom);
        assertEquals(5, GameScreen.defaultState);
        assertEquals(-1, GameScreen.resumeRoom);
    }

    @Test
    public void aShortRecordIsRefused() {
        EmulatorSupport.init();
        // 18 bytes is one short of the record length.
        GameScreen.saveRecord(new byte[18], "PMEAMM");
        assertFalse(GameScreen.loadState());
    }
}
