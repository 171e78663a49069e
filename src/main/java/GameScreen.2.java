import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

    public static GameScreen instance;
    public static int frameCounter = 0;
    public static int frameCount = 0;
    public static final short[][] dataTables = {
        ShortTables.table0,
        ShortTables.table1,
        ShortTables.table2,
        ShortTables.table3,
        ShortTables.table4,
        ShortTables.table5,
        ShortTables.table6,
        ShortTables.table7,
        ShortTables.table8,
        ShortTables.table9,
        ShortTables.table10};
    public static Graphics graphics;
    public static boolean paused;
    public static long lastTime;
    public static long currentTime;
    public static String gameCode = "PMEAMM";
    public static boolean soundEnabled = true;
    private static int midiPlayerCount;
    private static int sampledPlayerCount;
    private static int soundSlots;
    private static int playingSlot;
    private static long startTime2;
    private static int[] barHeights;
    private static boolean[] flagsF;
    private static boolean[] columnFlags;
    private static boolean[] cellFlags;
    private static int[] counters;
    private static int[] offsets;
    private static String[] soundNames;
    private static int activePlayers;
    private static Player[] players;
    private static Player[] midiPlayers;
    public static DataInputStream inputStream = null;
    public static int frameCounter2;
    public static boolean loading2 = false;
    public static int selectedIndex = -1;
    public static int selectedIndex2 = -1;
    public static short[] resourceIds;
    public static byte[] byteTableA;
    public static int[] intTableA;
    public static byte[] byteBuffer;
    public static int[] intBuffer;
    public static int frameIndex2;
    private static int crcPoly = 0x1021;
    private static int[] crcTable = new int[256];
    public static int cursorX2;
    public static int currentLayer;
    public static int[][][] tileMap;
    public static int[][][] layerData;
    public static int[][] levelTable;
    public static boolean[][] flags;
    public static byte[][] flagBytes;
    public static int[] counters2;
    public static boolean[] screenVisited;
    public static int score;
    public static int timeLimit = 10000;
    public static final Object[] cachedObjects = new Object[5];
    public static int bannerStep;
    public static int lastSeed = -1;
    public static int charCount;
    public static byte fadeAlpha2;
    public static byte defaultState;
    public static byte defaultLevelType;
    public static int pickupCount;
    public static int heldBits;

    public static final void collectGarbage2() {
        long l = Runtime.getRuntime().freeMemory();
        System.gc();
        // Yields up to ten times after the collection and stops early once free memory is below
        // the reading taken before it.
        for (int i = 0; i < 10; i++) {
            Thread.yield();
            if (Runtime.getRuntime().freeMemory() < l) {
                return;
            }
        }

    }

    public static final void throttleFrame() {
        currentTime = timeMillis();
        // Holds frames to at least 40 ms, about 25 per second. Example: 15 ms elapsed sleeps 25
        // ms.
        if (currentTime - lastTime < 40L) {
            sleep(40L - (currentTime - lastTime));
        }
        lastTime = timeMillis();
    }

    public static final void saveData(byte abyte0[]) {
        saveRecord(abyte0, gameCode);
    }

    public static final void saveRecord(byte abyte0[], String s) {
        RecordStore recordstore = null;
        try {
            // Only record 1 is used. The first save adds it and later saves overwrite it. Errors
            // are dropped silently.
            if ((recordstore = RecordStore.openRecordStore(s, true)) != null) {
                if (recordstore.getNumRecords() == 0) {
                    recordstore.addRecord(abyte0, 0, abyte0.length);
                } else {
                    recordstore.setRecord(1, abyte0, 0, abyte0.length);
                }
                recordstore.closeRecordStore();
            }
        } catch (Exception _ex) {
        }
    }

    public static final byte[] loadSaveData() {
        return loadRecord(gameCode);
    }

    public static final byte[] loadRecord(String s) {
        byte abyte0[] = null;
        RecordStore recordstore = null;
        try {
            // The store is created if absent, so a first run finds it empty, getRecord throws, and
            // null is returned.
            if ((recordstore = RecordStore.openRecordStore(s, true)) != null) {
                abyte0 = recordstore.getRecord(1);
                recordstore.closeRecordStore();
            }
        } catch (Exception _ex) {
        }
        return abyte0;
    }

    public static final void saveState() {
        // 19 bytes: four little-endian ints, then three single bytes. loadState reads them in the
        // same order.
        byte abyte0[] = new byte[19];
        int i = 0;
        abyte0[i++] = (byte) (pickupCount & 0xff);
        abyte0[i++] = (byte) (pickupCount >> 8 & 0xff);
        abyte0[i++] = (byte) (pickupCount >> 16 & 0xff);
        abyte0[i++] = (byte) (pickupCount >> 24 & 0xff);
        abyte0[i++] = (byte) (heldBits & 0xff);
        abyte0[i++] = (byte) (heldBits >> 8 & 0xff);
        abyte0[i++] = (byte) (heldBits >> 16 & 0xff);
        abyte0[i++] = (byte) (heldBits >> 24 & 0xff);
        abyte0[i++] = (byte) (charCount & 0xff);
        abyte0[i++] = (byte) (charCount >> 8 & 0xff);
        abyte0[i++] = (byte) (charCount >> 16 & 0xff);
        abyte0[i++] = (byte) (charCount >> 24 & 0xff);
        abyte0[i++] = (byte) (lastSeed & 0xff);
        abyte0[i++] = (byte) (lastSeed >> 8 & 0xff);
        abyte0[i++] = (byte) (lastSeed >> 16 & 0xff);
        abyte0[i++] = (byte) (lastSeed >> 24 & 0xff);
        abyte0[i++] = fadeAlpha2;
        abyte0[i++] = defaultState;
        abyte0[i++] = defaultLevelType;
        saveData(abyte0);
    }

    public static final boolean loadState() {
        byte abyte0[];
        if ((abyte0 = loadSaveData()) == null) {
            return false;
        }
        int i = 0;
        try {
            // Fields are little-endian. Masking each shifted byte undoes sign extension, e.g.
            // bytes 0x34, 0x12, 0, 0 give 0x1234. A record shorter than 19 bytes returns false,
            // but the fields read before the short end stay overwritten.
            pickupCount = abyte0[i++] & 0xff | abyte0[i++] << 8 & 0xff00 | abyte0[i++] << 16 & 0xff0000 | abyte0[i++] << 24 & 0xff000000;
            heldBits = abyte0[i++] & 0xff | abyte0[i++] << 8 & 0xff00 | abyte0[i++] << 16 & 0xff0000 | abyte0[i++] << 24 & 0xff000000;
            charCount = abyte0[i++] & 0xff | abyte0[i++] << 8 & 0xff00 | abyte0[i++] << 16 & 0xff0000 | abyte0[i++] << 24 & 0xff000000;
            lastSeed = abyte0[i++] & 0xff | abyte0[i++] << 8 & 0xff00 | abyte0[i++] << 16 & 0xff0000 | abyte0[i++] << 24 & 0xff000000;
            fadeAlpha2 = abyte0[i++];
            defaultState = abyte0[i++];
            defaultLevelType = abyte0[i++];
        } catch (Exception _ex) {
            return false;
        }
        return true;
    }

    public static final void allocateSlots(int i) {
        soundSlots = i;
        flagsF = new boolean[i];
        columnFlags = new boolean[i];
        cellFlags = new boolean[i];
        counters = new int[i];
        barHeights = new int[i];
        offsets = new int[i];
        playingSlot = -1;
        players = new Player[i];
        midiPlayers = new Player[i];
        midiPlayerCount = 0;
        sampledPlayerCount = 0;
        soundNames = new String[i];
        for (int j = 0; j < soundSlots; j++) {
            flagsF[j] = false;
            columnFlags[j] = false;
            cellFlags[j] = false;
            // Type 999 marks a slot with no sound, and loop count 1 plays once.
            counters[j] = 5;
            barHeights[j] = 1;
            offsets[j] = 999;
            players[j] = null;
            midiPlayers[j] = null;
        }

    }

    public static final int queueSound(int sound, String sound_name, int sound_type, int i) {
        // Codes: -2 already loaded, -3 slot out of range, -1 null name, -4 name and type recorded
        // without loading.
        if (isLoaded(sound)) {
            return -2;
        }
        if (sound >= soundSlots) {
            return -3;
        }
        if (sound_name == null) {
            return -1;
        }
        if (loading2) {
            tick();
        }
        offsets[sound] = sound_type;
        if (!sound_name.equals(soundNames[sound])) {
            soundNames[sound] = sound_name;
        }
        return -4;
    }

    public static final int loadSound(int sound, String sound_name, int sound_type, int i) {
        if (isLoaded(sound)) {
            return -2;
        }
        if (sound >= soundSlots) {
            return -3;
        }
        if (sound_name == null) {
            return -1;
        }
        if (loading2) {
            tick();
        }
        offsets[sound] = sound_type;
        if (!sound_name.equals(soundNames[sound])) {
            soundNames[sound] = sound_name;
        }
        String s1 = "";
        // Only one player may exist at a time, so a second load only records the name and type and
        // returns -4.
        if (activePlayers >= 1) {
            return -4;
        }
        Player player = null;
        try {
            InputStream inputstream = null;
            // Types: 6 wav, 7 amr, 8 mp3, 2 sp-midi, 1 midi. Any other type leaves player null,
            // ends in the catch and returns -1.
            if (sound_type == 6) {
                inputstream = s1.getClass().getResourceAsStream("/" + sound_name + ".wav");
                players[sound] = Manager.createPlayer(inputstream, "audio/x-wav");
                player = players[sound];
            }
            if (sound_type == 7) {
                inputstream = s1.getClass().getResourceAsStream("/" + sound_name + ".amr");
                players[sound] = Manager.createPlayer(inputstream, "audio/amr");
                player = players[sound];
            }
            if (sound_type == 8) {
                inputstream = s1.getClass().getResourceAsStream("/" + sound_name + ".mp3");
                players[sound] = Manager.createPlayer(inputstream, "audio/mp3");
                player = players[sound];
            }
            if (sound_type == 2) {
                inputstream = s1.getClass().getResourceAsStream("/" + sound_name + ".mid");
                midiPlayers[sound] = Manager.createPlayer(inputstream, "audio/sp-midi");
                player = midiPlayers[sound];
            }
            if (sound_type == 1) {
                inputstream = s1.getClass().getResourceAsStream("/" + sound_name + ".mid");
                midiPlayers[sound] = Manager.createPlayer(inputstream, "audio/midi");
                player = midiPlayers[sound];
            }
            player.realize();
            // Waits in 30 ms steps for the REALIZED state (200).
            for (; player.getState() != 200; sleep(30L)) {
            }
            activePlayers++;
            cellFlags[sound] = true;
            int j = 0;
            if (sound_type == 1 || sound_type == 2) {
                if (midiPlayerCount < 1) {
                    return 0;
                }
                return 0;
            }
            if (sound_type == 6 || sound_type == 7 || sound_type == 8) {
                if (sampledPlayerCount < 1) {
                    return 0;
                }
                return 0;
            } else {
                return -2;
            }
        } catch (Exception _ex) {
            // A failed load resets the slot to type 999 with an empty name.
            if (player != null) {
                player.close();
                players[sound] = null;
                midiPlayers[sound] = null;
                offsets[sound] = 999;
                soundNames[sound] = "";
            }
        }
        return -1;
    }

    public static final void releaseSound(int i) {
        Player player = null;
        if (players[i] != null) {
            player = players[i];
            sampledPlayerCount--;
        }
        if (midiPlayers[i] != null) {
            player = midiPlayers[i];
            midiPlayerCount--;
        }
        if (player != null) {
            player.close();
            // Waits for the CLOSED state (0) before freeing the slot so another sound can load.
            for (; player.getState() != 0; sleep(30L)) {
            }
            midiPlayers[i] = players[i] = null;
            activePlayers--;
        }
    }

    public static final boolean isLoaded(int i) {
        if (players[i] != null) {
            return true;
        }
        return midiPlayers[i] != null;
    }

    public static final boolean isPlaying(int i, int sound_type) {
        if (!soundEnabled) {
            return false;
        }
        boolean flag = false;
        // A pending request counts as playing. For a given type, only 6 checks the sampled player
        // and only 1 the MIDI player. With -1 both are checked and the MIDI state wins.
        if ((sound_type == offsets[i] || sound_type == -1) && flagsF[i]) {
            return true;
        }
        if ((sound_type == 6 || sound_type == -1) && players[i] != null) {
            flag = players[i].getState() == 400;
        }
        if ((sound_type == 1 || sound_type == -1) && midiPlayers[i] != null) {
            flag = midiPlayers[i].getState() == 400;
        }
        return flag;
    }

    public static final boolean tryPlay(int i, int j) {
        if (!soundEnabled) {
            // With sound off, the request reports success so callers go on as if it played.
            return true;
        }
        long l;
        // The 100 ms gap is shared by all slots, not kept per slot.
        if ((l = timeMillis() - startTime2) < 100L) {
            return false;
        }
        startTime2 = timeMillis();
        if (isPlaying(i, -1)) {
            return false;
        }
        int k = 0;
        // A sampled sound (type 6, 7 or 8) is refused while any slot reports playing.
        if (offsets[i] == 6 || offsets[i] == 7 || offsets[i] == 8) {
            for (int i1 = 0; i1 < soundSlots; i1++) {
                if (isPlaying(i1, offsets[i1])) {
                    k++;
                }
            }

            if (k >= 1) {
                return false;
            }
        }
        // Only the request is recorded here; updateSounds starts the player.
        flagsF[i] = true;
        barHeights[i] = j;
        return true;
    }

    public static final void stopAll() {
        if (!soundEnabled) {
            return;
        }
        for (int i = 0; i < soundSlots; i++) {
            // Only marks the slots; updateSounds stops and releases them.
            columnFlags[i] = true;
        }

    }

    private static void stopSound(int i, boolean flag) {
        Player player = null;
        if (midiPlayers[i] != null) {
            player = midiPlayers[i];
        } else {
            player = players[i];
        }
        try {
            if (player != null) {
                try {
                    if (flag) {
                        // With flag set the player is stopped only if STARTED (400). Either way it
                        // is rewound to the start.
                        if (player.getState() == 400) {
                            player.stop();
                            player.setMediaTime(0L);
                        }
                    } else {
                        player.stop();
                        player.setMediaTime(0L);
                    }
                } catch (IllegalStateException _ex) {
                }
            }
        } catch (MediaException _ex) {
        }
    }

    public static final void updateSounds() {
        if (!soundEnabled) {
            return;
        }
        if (flagsF == null) {
            return;
        }
        for (int i = 0; i < soundSlots; i++) {
            if (columnFlags[i]) {
                columnFlags[i] = false;
                stopSound(i, false);
                // A slot whose type is 0 keeps its player after being stopped, while all other
                // types release it.
                if (offsets[i] != 0) {
                    releaseSound(i);
                }
                if (playingSlot == i) {
                    playingSlot = -1;
                }
            }
            // Only one slot plays at a time. A new request stops the current slot, or every other
            // slot, and waits in 5 ms steps until none of them reports playing.
            if (flagsF[i]) {
                if (playingSlot != -1) {
                    if (i != playingSlot) {
                        stopSound(playingSlot, false);
                        flagsF[playingSlot] = false;
                        if (offsets[playingSlot] != 0) {
                            releaseSound(playingSlot);
                        }
                        playingSlot = -1;
                    }
                } else {
                    for (int j = 0; j < soundSlots; j++) {
                        if (j != i) {
                            stopSound(j, false);
                            if (offsets[j] != 0) {
                                releaseSound(j);
                            }
                            flagsF[j] = false;
                        }
                    }

                    boolean flag1 = true;
                    while (flag1) {
                        for (int k3 = 0; k3 < soundSlots; k3++) {
                            if (k3 != i && isPlaying(k3, -1)) {
                                flag1 = true;
                                break;
                            }
                            flag1 = false;
                        }

                        sleep(5L);
                    }
                }
            }
            if (!isLoaded(i)) {
                if (offsets[i] != 0 && flagsF[i]) {
                    boolean flag2 = loading2;
                    // loading2 is cleared so loadSound does not call tick() from inside this
                    // update.
                    loading2 = false;
                    loadSound(i, soundNames[i], offsets[i], 0);
                    loading2 = flag2;
                } else {
                    continue;
                }
            }
            Player player = null;
            if (midiPlayers[i] != null) {
                player = midiPlayers[i];
            } else {
                player = players[i];
            }
            // A slot just loaded by loadSound has cellFlags set, so its start is deferred to the
            // next update pass.
            if (cellFlags[i]) {
                cellFlags[i] = false;
            } else if (flagsF[i]) {
                flagsF[i] = false;
                try {
                    if (player != null && player.getState() != 400) {
                        // The loop count comes from tryPlay's second argument.
                        player.setLoopCount(barHeights[i]);
                        player.start();
                        playingSlot = i;
                    }
                } catch (MediaException _ex) {
                }
            }
        }

    }

    public static final int findResource(short w) {
        for (int i = 0; i < frameIndex2; i++) {
            if (resourceIds[i] == w) {
                return i;
            }
        }

        return -1;
    }

    public static final void loadResourceIndex() {
        // Pack -1 and position 0 make the first seek always open a pack file rather than skip
        // within head.bfc.
        selectedIndex2 = -1;
        selectedIndex = 0;
        buildCrcTable();
        try {
            String s = "/head.bfc";
            inputStream = new DataInputStream(s.getClass().getResourceAsStream(s));
            int i;
            // Index layout: an unsigned 16-bit count, then 10 bytes per entry. These are a 2-byte
            // name hash, one byte kept in byteTableA, a 3-byte big-endian offset, a 1-byte pack
            // number and a 3-byte size. A read error keeps whatever entries were filled.
            resourceIds = new short[i = frameIndex2 = inputStream.readUnsignedShort()];
            byteTableA = new byte[i];
            intTableA = new int[i];
            byteBuffer = new byte[i];
            intBuffer = new int[i];
            for (int j = 0; j < i; j++) {
                resourceIds[j] = (short) inputStream.readUnsignedShort();
                byteTableA[j] = inputStream.readByte();
                intTableA[j] = inputStream.readUnsignedByte() << 16 | inputStream.readUnsignedByte() << 8 | inputStream.readUnsignedByte();
                byteBuffer[j] = (byte) inputStream.readUnsignedByte();
                intBuffer[j] = frameCounter2 = inputStream.readUnsignedByte() << 16 | inputStream.readUnsignedByte() << 8 | inputStream.readUnsignedByte();
            }

        } catch (Exception _ex) {
        }
    }

    public static final void buildCrcTable() {
        for (int i = 0; i < 256; i++) {
            int j = 0;
            int k = i << 8;
            for (int l = 0; l < 8; l++) {
                // MSB-first table for polynomial 0x1021. It must be built before crc16 is used,
                // which loadResourceIndex does.
                j = ((j ^ k) & 0x8000) != 0 ? j << 1 ^ crcPoly : j << 1;
                k <<= 1;
                j &= 0xffff;
            }

            crcTable[i] = j;
        }

    }

    // CRC-16 over each char of the string, high byte first.
    public static final short crc16(String s) {
        int i = 65535;
        for (int j = 0; j < s.length(); j++) {
            char ch;
            byte temp1 = (byte) ((ch = s.charAt(j)) >> 8);
            // The register starts at 0xFFFF and is masked to 16 bits after each step. Two names
            // with the same hash resolve to the same index entry.
            i = (crcTable[0xff & (i >> 8 ^ temp1)] ^ i << 8) & 0xffff;
            byte temp2 = (byte) (ch & 0xff);
            i = (crcTable[0xff & (i >> 8 ^ temp2)] ^ i << 8) & 0xffff;
        }

        return (short) (i & 0xffff);
    }

    public static final byte[] readBytesByName(String s) {
        return readBytes(crc16(s));
    }

    public static final byte[] readBytes(short w) {
        byte[] abyte0;
        if (!seekResource(w)) {
            return null;
        }
        readBytesInto(abyte0 = new byte[frameCounter2], 0, frameCounter2);
        return abyte0;
    }

    public static final byte[] readBytesByKey(String s) {
        return readBytesById(crc16(s));
    }

    public static final byte[] readBytesById(short w) {
        return readBytes(w);
    }

    public static final short[] readShortArrayByName(String s) {
        return readShortArray(crc16(s));
    }

    public static final short[] readShortArray(short w) {
        if (!seekResource(w)) {
            return null;
        }
        short aword0[] = new short[frameCounter2 / 2];
        for (int i = 0; i < aword0.length; i++) {
            aword0[i] = readShort();
        }

        return aword0;
    }

    public static final boolean openResource(String s) {
        short word0 = crc16(s);
        boolean flag = seekResource(word0);
        if (flag) {
            return true;
        }
        try {
            InputStream inputstream = null;
            // When the name's hash is not in the index, a loose file of that exact name on the
            // class path is opened instead, and reading starts at its first byte.
            if ((inputstream = s.getClass().getResourceAsStream("/" + s)) == null) {
                return false;
            }
            inputStream = new DataInputStream(inputstream);
            return true;
        } catch (Exception _ex) {
            return false;
        }
    }

    public static final boolean seekResource(short w) {
        if (loading2) {
            tick();
        }
        int i;
        if ((i = findResource(w)) != -1) {
            // The entry size is left in frameCounter2, which readBytes and readShortArray use as
            // the length to read.
            frameCounter2 = intBuffer[i];
            // The pack stream only moves forward. It is reused when the entry lies in the open
            // pack at or after the current position, and otherwise the pack is reopened and
            // skipped from its start. Example: at 100 in pack 3, an entry at 250 in pack 3 skips
            // 150 bytes, and one at 40 reopens the pack.
            if (selectedIndex2 == byteBuffer[i] && selectedIndex <= intTableA[i]) {
                skipBytes(intTableA[i] - selectedIndex);
            } else {
                try {
                    if (inputStream != null) {
                        closeResource();
                    }
                    inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/" + byteBuffer[i] + ".bfc"));
                    inputStream.skip(intTableA[i]);
                    selectedIndex2 = byteBuffer[i];
                    selectedIndex = intTableA[i];
                } catch (Exception _ex) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public static final void skipBytes(int i) {
        selectedIndex += i;
        try {
            // skip may move fewer bytes than asked, so it is called again for the remainder.
            for (; i > 0; i = (int) (i - inputStream.skip(i))) {
            }
        } catch (Exception _ex) {
        }
    }

    public static final byte[] readBytesInto(byte abyte0[], int i, int j) {
        // The position advances by the full request up front. read can return fewer bytes than
        // asked, so the loop repeats until all j bytes are in.
        selectedIndex += j;
        int k = 0;
        try {
            while (j > 0) {
                k = inputStream.read(abyte0, i, j);
                j -= k;
                i += k;
            }
        } catch (Exception _ex) {
            return null;
        }
        return abyte0;
    }

    public static final short readShort() {
        // Every read helper must advance selectedIndex by the bytes it consumes, or later forward
        // skips land at the wrong offset. On failure -1 is returned, which cannot be told apart
        // from stored data equal to -1.
        selectedIndex += 2;
        try {
            return inputStream.readShort();
        } catch (Exception _ex) {
        }
        return -1;
    }

    public static final int readUByte() {
        selectedIndex++;
        try {
            return inputStream.readUnsignedByte();
        } catch (Exception _ex) {
        }
        return -1;
    }

    public static final byte readByte() {
        selectedIndex++;
        try {
            return inputStream.readByte();
        } catch (Exception _ex) {
        }
        return -1;
    }

    public static final int readInt() {
        selectedIndex += 4;
        try {
            return inputStream.readInt();
        } catch (Exception _ex) {
        }
        return -1;
    }

    public static final void closeResource() {
        try {
            inputStream.close();
            // Clearing the pack number forces the next seek to reopen a file.
            selectedIndex2 = -1;
        } catch (Exception _ex) {
        }
        inputStream = null;
    }

    public static final int mulFixed(int x, int y) {
        // 16.16 fixed point. Example: 1.5 (0x18000) times 2.0 (0x20000) gives 3.0 (0x30000).
        return (int) (((long) x * (long) y) >> 16);
    }

    public static final int divFixed(int x, int y) {
        // Division by zero returns Integer.MAX_VALUE whatever the sign of x.
        if (y == 0) {
            return 0x7fffffff;
        }
        return (int) ((((long) x << 16) / (long) y));
    }

    public static final int vectorLength(int a1, int m1, int a2, int m2) {
        // Each square is shifted back by 16 so the sum stays in 16.16. m2 is only a starting guess
        // for the root, not a component.
        long sumSq = ((long) a1 * (long) a1 >> 16)
                + ((long) m1 * (long) m1 >> 16)
                + ((long) a2 * (long) a2 >> 16);
        return (int) sqrtFixed(sumSq, m2);
    }

    public static final long sqrtFixed(long a, long initial) {
        // A zero guess falls back to the exact digit search, which also keeps the first division
        // from dividing by zero.
        if (initial == 0) {
            return isqrt(a);
        }
        for (int i = 0; i < 5; i++) {
            // Each pass subtracts (x*x - a) / (4x) in 16.16 units and runs exactly five times, so
            // the result depends on how close the starting guess is.
            initial -= ((initial * initial >> 16) - a << 16) / (initial << 2);
        }
        return initial;
    }

    // Integer square root found digit by digit in base 100, scaled by 256.
    public static final long isqrt(long a) {
        long l1 = 0L;
        long l3 = 1L;
        // Finds the largest power of 100 not above a, so that the next loop fixes one decimal
        // digit of the root per pass. A value of zero or below skips both loops and yields 0.
        for (long l2 = a; l2 > 0L; l2 = a / l3) {
            l1 = l3;
            l3 *= 100L;
        }
        long l4 = 0L;
        for (; l1 > 0L; l1 /= 100L) {
            long l5 = a / l1;
            long start;
            for (long l6 = start = 10L * l4; l6 < start + 10L && l6 * l6 <= l5; l6 += 1L) {
                l4 = l6;
            }
        }
        // The shift makes the result 16.16 fixed point, since the root of a value scaled by 65536
        // is scaled by 256. Example: 4.0 is 262144, whose integer root is 512, and 512 << 8 =
        // 131072, which is 2.0.
        return l4 << 8;
    }

    public static final int findFlagIndex(int i) {
        // Returns the index of the i-th set flag, counting from zero, in the current layer, or -1
        // if there are fewer. Example: flags {F,T,F,T} with i=1 give 3.
        int j = flags[currentLayer].length;
        int l = 0;
        for (int i1 = 0; i1 < j; i1++) {
            if (flags[currentLayer][i1]) {
                if (l >= i) {
                    return i1;
                }
                l++;
            }
        }

        return -1;
    }

    public static final int countFlags(int i) {
        // Counts set flags before index i, the inverse of findFlagIndex. With the flags above,
        // countFlags(3) is 1.
        int j = 0;
        for (int k = 0; k < i; k++) {
            if (flags[currentLayer][k]) {
                j++;
            }
        }

        return j;
    }

    public static final void setFlag(int layer, int x, boolean flag) {
        flags[layer][x] = flag;
    }

    public static final int[] getLayerFirst(int i) {
        return layerData[i][0];
    }

    public static final int[] getLayerSecond(int i) {
        return layerData[i][1];
    }
}
