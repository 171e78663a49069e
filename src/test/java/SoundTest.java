/*
 * Exercises GameScreen's sound rules through the Player objects MicroEmulator creates, reading the
 * private midiPlayers array by reflection to see each slot's state. Requests go through tryPlay,
 * and each updateSounds call moves them one step: the first realizes the player, the next starts
 * it. Each test boots the game through BootTest and turns sound on, so slot states can carry over
 * from the boot.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** Job 16: the sound engine's rules on MicroEmulator's MIDI players (audio to NullMixerProvider). */
public class SoundTest {
    /**
     * NONE marks an empty slot and is kept apart from the Player state constants.
     */
    static final int NONE = -1, REALIZED = Player.REALIZED, STARTED = Player.STARTED;

    @Before
    public void start() throws Exception {
        BootTest.boot();
        GameScreen.soundEnabled = true;
    }

    static int state(int slot) throws Exception {
        Field f = GameScreen.class.getDeclaredField("midiPlayers");
        f.setAccessible(true);
        Player p = ((Player[]) f.get(null))[slot];
        return p == null ? NONE : p.getState();
    }

    // tryPlay refuses a request within 100 ms of the last one
    static boolean play(int slot, int loops) throws Exception {
        // Waiting 110 ms clears the 100 ms gap, so any refusal comes from the rule under test, not
        // from timing.
        Thread.sleep(110);
        return GameScreen.tryPlay(slot, loops);
    }

    @Test
    public void aSlotOutOfRangeIsRefused() {
        // Slot 6 is past the highest slot used here, 5; both entry points answer -3.
        assertEquals(-3, GameScreen.queueSound(6, "click", 1, 0));
        assertEquals(-3, GameScreen.loadSound(6, "click", 1, 0));
    }

    @Test
    public void aRequestIsLoadedByOneUpdateAndStartedByTheNext() throws Exception {
        assertTrue(play(5, 1));
        assertFalse(GameScreen.isLoaded(5));
        // A request counts as playing before its player is loaded.
        assertTrue(GameScreen.isPlaying(5, -1));
        GameScreen.updateSounds();
        assertEquals(REALIZED, state(5));
        GameScreen.updateSounds();
        assertEquals(STARTED, state(5));
        // MicroEmulator closes the player at its end; the next request loads it again
        for (int i = 0; i < 100 && state(5) != Player.CLOSED; i++) {
            Thread.sleep(30);
        }
        play(5, 1);
        GameScreen.updateSounds();
        GameScreen.updateSounds();
        assertEquals(STARTED, state(5));
    }

    @Test
    public void onlyOnePlayerAtATime() throws Exception {
        // boot loaded "won" (slot 2); a request for another slot lets it go
        assertEquals(REALIZED, state(2));
        play(5, 1);
        GameScreen.updateSounds();
        GameScreen.updateSounds();
        // Starting slot 5 leaves slot 2 with no player.
        assertEquals(NONE, state(2));
        play(3, 1);
        GameScreen.updateSounds();
        // One update is enough to drop the old player and realize the new one.
        assertEquals(NONE, state(5));
        assertEquals(REALIZED, state(3));
    }

    @Test
    public void soundOffStopsAllAndPlaysNothing() throws Exception {
        play(0, -1);
        GameScreen.updateSounds();
        GameScreen.updateSounds();
        assertEquals(STARTED, state(0));
        GameScreen.handleCommand(7, 2, 0, 1);
        assertFalse(GameScreen.soundEnabled);
        assertEquals(NONE, state(0));
        // tryPlay still accepts the request, but with sound off the update neither loads a player
        // nor keeps the request playing.
        assertTrue(play(1, 1));
        GameScreen.updateSounds();
        assertFalse(GameScreen.isPlaying(1, -1));
        assertEquals(NONE, state(1));
    }

    @Test
    public void theMenuStartsItsMusicAndKeepsItPlaying() throws Exception {
        BootTest.pass();
        GameScreen.queueScreen(3, 4);
        // Thirty passes give the menu time to load and start slot 0.
        for (int i = 0; i < 30; i++) {
            BootTest.pass();
        }
        assertEquals(STARTED, state(0));
        // the main menu (page 6) stops it
        GameScreen.queueScreen(3, 6);
        BootTest.pass();
        assertEquals(NONE, state(0));
    }
}
