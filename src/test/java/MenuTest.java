/*
 * Drives the menu screen (3) by key presses and direct calls: the first-run language choice and
 * its saving, cursor moves over enabled entries, effect ints, the options page, soft-key polling
 * and drawing, missing texts and the exit entry. Every test starts from a fresh boot plus one
 * pass, so the menu has been entered. page queues one page (layer) of the menu and passes twice to
 * reach it.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Jobs 2, 3, 4 and 18 through the menu screen (3), and the rules it rests on. */
public class MenuTest {
    // up, down, left, right, fire, left soft, right soft
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7;

    @Before
    public void menu() throws Exception {
        BootTest.boot();
        BootTest.pass();
    }

    static void page(int layer) {
        GameScreen.queueScreen(3, layer);
        // Two passes: one for the queued change, one more update before the page is checked.
        BootTest.pass();
        BootTest.pass();
        assertEquals(layer, GameScreen.menuScreenPage);
    }

    @Test
    public void theFirstRunAsksTheLanguageOnceAndSavesIt() throws Exception {
        // No record store and no saved language make the boot below behave as a first run, so page
        // 0, the language choice, shows.
        RecordStore.deleteRecordStore("PMEAMM");
        GameScreen.savedLanguage = -1;
        menu();
        assertEquals(0, GameScreen.menuScreenPage);
        // DOWN moves to the second language and FIRE picks it; one more pass leaves page 0 for
        // page 3.
        BootTest.press(DOWN);
        BootTest.press(FIRE);
        BootTest.pass();
        assertEquals(3, GameScreen.menuScreenPage);
        // Text 0 now comes in language 1.
        assertEquals("T26 Ton an?", GameScreen.getText(0, null).toString());
        // A second boot with no saved language in memory must read the choice back from the record
        // store: language 1 again, and page 0 is not shown a second time.
        GameScreen.savedLanguage = -1;
        menu();
        assertEquals(3, GameScreen.menuScreenPage);
        assertEquals(1, TextManager.getLanguage());
        // The command is checked only by its result: text 0 must now come in the other language.
        GameScreen.handleCommand(1, 0, 12, 0);
        assertEquals("T26 sound on?", GameScreen.getText(0, null).toString());
    }

    @Test
    public void upDownMoveOverEnabledEntriesOnly() {
        page(6);
        // resume, map and continue (0-2) are off without a game; help (4) is switched off here
        GameScreen.setEntryEnabled(6, 4, false);
        // Entries 0 to 2 are off, so the cursor lands on the first enabled entry, 3.
        GameScreen.setCursor(0);
        assertEquals(3, GameScreen.selectedEntry);
        // Nothing enabled above 3, and UP does not wrap to the bottom.
        BootTest.press(UP);
        assertEquals(3, GameScreen.selectedEntry);
        // DOWN skips the disabled entry 4.
        BootTest.press(DOWN);
        assertEquals(5, GameScreen.selectedEntry);
        GameScreen.selectedEntry = 8;
        // UP then gives 7 only if DOWN left the cursor on 8, so DOWN does not move past the last
        // entry.
        BootTest.press(DOWN);
        BootTest.press(UP);
        assertEquals(7, GameScreen.selectedEntry);
        // FIRE on entry 7 opens page 7, and BACK on page 7 returns to page 6.
        BootTest.press(FIRE);
        BootTest.pass();
        assertEquals(7, GameScreen.menuScreenPage);
        BootTest.press(BACK);
        BootTest.pass();
        assertEquals(6, GameScreen.menuScreenPage);
        // page 6 has no right label; the one of page 7 is not drawn over it
        assertEquals(0x555555, BootTest.pixel(122, 155));
    }

    @Test
    public void effectIntsAreDecodedAndRunInOrder() {
        // 0x0200FF: type 2, target 0 (sound), value 255 read as -1 = on if off; 1 = off if on; 0 toggles
        GameScreen.soundEnabled = false;
        // Trace: sound off; 0x0200FF turns it on; 0x010700 makes 7 the result; 0x0200FF again
        // leaves it on, as it only switches on when off.
        assertEquals(7, GameScreen.applyEffects(6, new int[]{0x0200FF, 0x010700, 0x0200FF}));
        assertTrue(GameScreen.soundEnabled);
        // Value 1 switches off only when on: the first turns sound off, the second changes
        // nothing.
        GameScreen.applyEffects(7, new int[]{0x020001, 0x020001});
        assertFalse(GameScreen.soundEnabled);
        // layer 255 ends the list
        assertEquals(255, GameScreen.applyEffects(7, new int[]{0x020000, 0x01FF00, 0x020000}));
        assertTrue(GameScreen.soundEnabled);
    }

    @Test
    public void optionsChangeValuesWithLeftRightAndSaveTheToggle() {
        page(7);
        // DOWN moves from entry 0 (the language) to the sound row, where RIGHT and LEFT change the
        // value.
        BootTest.press(DOWN);
        GameScreen.soundEnabled = true;
        BootTest.press(RIGHT);
        assertFalse(GameScreen.soundEnabled);
        BootTest.press(LEFT);
        assertTrue(GameScreen.soundEnabled);
        BootTest.press(DOWN);
        boolean toggle = GameScreen.secondOptionOn;
        // An empty record is written first, so the 19 bytes read after OK must come from the save
        // that the toggle made.
        GameScreen.saveRecord(new byte[0], "PMEAMM");
        BootTest.press(OK);
        assertEquals(!toggle, GameScreen.secondOptionOn);
        assertEquals(19, GameScreen.loadSaveData().length);
        // language again: layer 1, the cursor on the current language
        GameScreen.selectedEntry = 0;
        BootTest.press(FIRE);
        BootTest.pass();
        assertEquals(1, GameScreen.menuScreenPage);
        assertEquals(TextManager.getLanguage(), GameScreen.selectedEntry);
    }

    @Test
    public void softKeysPickTheirLabelAndItIsDrawnOnce() {
        // keysPrevious 0 makes every bit in keysHeld a new press. With both bits 0x800 and 0x1000
        // set the result is 1; 0x1000 alone gives 0.
        GameScreen.keysPrevious = 0;
        GameScreen.keysHeld = 0x1800;
        assertEquals(1, GameScreen.pollSoftKeys(1, 0));
        GameScreen.keysHeld = 0x1000;
        assertEquals(0, GameScreen.pollSoftKeysOrFire(1, 0, true));
        // fire is the left soft key only for pollSoftKeysOrFire with z set and a label >= 0
        GameScreen.keysHeld = 1;
        assertEquals(-1, GameScreen.pollSoftKeys(1, 0));
        assertEquals(-1, GameScreen.pollSoftKeysOrFire(1, 0, false));
        assertEquals(-1, GameScreen.pollSoftKeysOrFire(-1, 0, true));
        assertEquals(1, GameScreen.pollSoftKeysOrFire(1, 0, true));
        // Round 0 must draw the labels over the fill, round 1 must not draw them again, so the
        // fill colour shows at both corners.
        for (int round = 0; round < 2; round++) {
            // A colour the labels do not use, so any label pixel differs from it.
            GameScreen.setColor(0x123456);
            GameScreen.fillRect(0, 0, 128, 160);
            GameScreen.drawPendingImages();
            assertEquals(round == 1, BootTest.pixel(5, 155) == 0x123456);
            assertEquals(round == 1, BootTest.pixel(122, 155) == 0x123456);
        }
    }

    @Test
    public void aMissingTextIsTheEmptyTextAndDrawsNothing() {
        // Id 22's group is not loaded, so the text is empty, not null.
        assertEquals(0, TextManager.getText(22, null).length());
        // an entry whose text key the id table lacks, and one past the page
        page(7);
        GameScreen.entryTextIds[7][1] = 65599;
        // GameScreen.getText, unlike TextManager.getText, gives null for entry 9.
        assertNull(GameScreen.getText(9, null));
        // A whole pass draws page 7 with the unknown text key and must not throw.
        BootTest.pass();
        // Restored because the table is static and later tests in this JVM read it.
        GameScreen.entryTextIds[7][1] = 65545;
    }

    @Test
    public void theExitEntryEndsTheLoopAndTheMidlet() throws Exception {
        // Sounds are stopped before the real loop runs.
        BootTest.stopSounds();
        // The game's own loop runs on its own thread, not through BootTest.pass.
        Thread loop = new Thread(GameScreen.instance);
        GameScreen.currentScreen = -2;
        loop.start();
        // Polls at most 250 times 20 ms, about 5 s, until the menu is current with no change
        // pending.
        for (int i = 0; i < 250 && (GameScreen.currentScreen != 3 || GameScreen.screenChangePending); i++) {
            Thread.sleep(20);
        }
        GameScreen.queueScreen(3, 6);
        for (int i = 0; i < 250 && GameScreen.menuScreenPage != 6; i++) {
            Thread.sleep(20);
        }
        // Entry 8 is the exit entry; FIRE is sent through the canvas from the test thread.
        GameScreen.selectedEntry = 8;
        GameScreen.instance.keyPressed(FIRE);
        loop.join(5000);
        // The loop thread must end by itself within the join's 5 s and leave currentScreen at -1.
        assertEquals(-1, GameScreen.currentScreen);
        assertFalse(loop.isAlive());
        // MIDP offers no public query for this, so the MIDlet's private destroyed field is read by
        // reflection.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertEquals(Boolean.TRUE, destroyed.get(GameScreen.midlet));
    }
}
