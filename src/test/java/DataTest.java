/*
 * Reads the built resources through the game's own index and pack readers. bytes takes a String
 * key as a resource name and an Integer key as an id. The first test checks sizes, image
 * dimensions, that listed entries are present and that each MIDI file starts with 'M', as a
 * standard MIDI header does. The second test checks that opening a loose file between two pack
 * reads leaves the pack readable.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Issue 3: the built data read through the game's own index and pack readers. */
public class DataTest {
    static byte[] bytes(Object key) {
        // An Integer key is narrowed to short, so ids must fit a signed 16-bit value; the negative
        // ids in the tables are such values.
        return key instanceof String ? GameScreen.readBytesByName((String) key) : GameScreen.readBytesById(((Integer) key).shortValue());
    }

    @Test
    public void everyEntryAJobReadsIsThereWithItsSize() throws Exception {
        EmulatorSupport.init();
        // The index is loaded before any read below.
        GameScreen.loadResourceIndex();
        // 30 regions x 4 and x 6 bytes; font metrics 3 + 95 glyphs; two languages
        assertEquals(120, bytes("rmap.bin").length);
        assertEquals(180, bytes(Integer.valueOf(14646)).length);
        assertEquals(98, bytes("fnt_standard.rff").length);
        assertEquals(98, bytes("fnt_about.rff").length);
        // Returns the language count and also leaves TextManager's header and id table set.
        assertEquals(2, TextManager.parseHeader(bytes("hdr")));
        // images: soft keys, logo, panel, map, font strip (height), more games
        Object[] images = {20104, 20, 12, -20987, 20, 12, 15515, 20, 12, -23150, 120, 24, -9313, 28, 28,
                9183, 22, 16, -14084, 14, 8, -6728, 8, 12, "fnt_standard.pim", -1, 12, "game1.pim", 32, 32};
        for (int i = 0; i < images.length; i += 3) {
            Image image = Image.createImage(bytes(images[i]), 0, bytes(images[i]).length);
            assertTrue(images[i] + "", images[i + 1].equals(-1) || images[i + 1].equals(image.getWidth()));
            assertEquals(images[i] + "", images[i + 2], image.getHeight());
        }
        Object[] present = {4123, 4003, 13581, "roombg0.bin", "room0.bin", "Script0.bin", "anim0.bin", "anim3.bin",
                "part0.bin", "sprites.bin", "itbin_0.pim", 5309, 17550, 32511, -26215, "moregames", "txt_en_2", "txt_de_24"};
        for (int i = 0; i < present.length; i++) {
            assertTrue(present[i] + "", bytes(present[i]).length > 0);
        }
        String[] sounds = {"theme_menu", "won", "heavyDoorUnlock", "hornLow", "click", "pling"};
        for (int i = 0; i < sounds.length; i++) {
            // Read from the class path directly, not through the pack; only the first byte is
            // checked.
            assertEquals('M', String.class.getResourceAsStream("/" + sounds[i] + ".mid").read());
        }
    }

    /**
     * The timeout makes a read that never returns fail the test rather than block the run.
     */
    @Test(timeout = 10000)
    public void aLooseFileOpenedBetweenTwoSeeksLeavesThePackReadable() throws Exception {
        BootTest.boot();                         // the pack is opened through the canvas
        int a = 0, b = 1;                        // two entries of pack 0, a before b
        // Swapped when needed so that a lies before b in the pack and the read of b below has to
        // seek again.
        if (GameScreen.entryOffsets[a] > GameScreen.entryOffsets[b]) {
            a = 1;
            b = 0;
        }
        // b is read first as the reference, then a, so the pack cursor is somewhere else when the
        // loose file opens.
        byte[] want = GameScreen.readBytes(GameScreen.resourceIds[b]);
        GameScreen.readBytes(GameScreen.resourceIds[a]);
        // findResource gives -1: the name is not in the index, so openResource has to open it as a
        // loose file.
        assertEquals(-1, GameScreen.findResource(GameScreen.crc16("click.mid")));
        assertTrue(GameScreen.openResource("click.mid"));
        // b read again after the loose file must give the same bytes.
        assertArrayEquals(want, GameScreen.readBytes(GameScreen.resourceIds[b]));
    }
}
