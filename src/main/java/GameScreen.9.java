import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static GameScreen instance;
    public static PMMIDlet midlet = null;
    public static int score = 0;
    public static int lives = 0;
    public static Graphics graphics;
    public static String gameCode = "PMEAMM";
    public static boolean soundEnabled = true;
    private static boolean[] columnFlags;
    private static boolean[] cellFlags;
    public static boolean loading2 = false;
    public static int selectedIndex2 = -1;
    public static int menuIndex;
    public static int score2;
    public static int lives2;
    public static int frameCounter;
    public static int bonusIndex;
    public static int currentScreen = -2;
    public static int nextScreen;
    public static boolean dirty;
    public static int frameBudget = 10000;
    public static int camX;
    public static int camY;
    public static int cursorX;
    public static int cursorY;
    public static int accel;
    public static short[] offsetDataX;
    public static int bounce;
    public static short shortOffset;
    public static boolean paused;
    public static long startTime;
    public static int lastAction = -1;
    public static int drag;
    public static boolean saveLoaded = false;
    public static boolean redrawNeeded;
    public static LoaderScreen currentScene = null;
    public static short[] offsetDataY;
    public static int fadeTimer;
    public static int comboTimer;
    public static int fadeActive;
    public static int cameraX;
    public static int cameraY;
    public static int camZ;
    public static int bgOffset;
    public static int powerUpTimer;
    public static int comboMultiplier;
    public static int animTick;
    public static int scaleFixed = 65536;
    public static int activeSprite;
    public static short[][] currentKeyframes;
    public static int bannerStep;
    public static int backupKeyCount;
    public static int cameraIndex;
    public static int bonusMax;
    public static int selectedLevel;
    public static int healthPoints;
    public static int chestCount;
    public static int bossSpawned;
    public static int cursorX2;
    public static int cursorY2;
    public static int clipY2;
    public static int clipRight;
    public static int clipBottom;
    public static int clipX = 0;
    public static int clipY = 0;
    public static int mapDepth = 0;
    public static int clipW = 262144;
    public static int cameraScale = 65536;
    public static int maxScale = 65536;
    public static int entityCount;
    public static int[] entityX;
    public static int[] entityY;
    public static int[] entityZ;
    public static byte[] entityItem;
    public static int lastEvent = -1;
    public static int screenWidth = 128;
    public static int screenHeight = 160;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int scrollX;
    public static int scrollY;
    public static boolean hasFocus = false;
    public static int dialogX;
    public static int panelWidth;
    public static int panelHeight;
    public static Object[] cachedResources;
    public static int itemCount;
    public static byte[] itemState;
    public static byte[] previousState;
    public static int[] itemX;
    public static int[] itemY;
    public static int[] entityLayer;
    public static int[] itemAttachment;
    public static int[] itemSpeedX;
    public static int[] itemSpeedY;
    public static int[] itemScreenX;
    public static int[] itemScreenY;
    public static short[] stateSprite;
    public static byte[] stateFlags;
    public static short[] stateOffsetX;
    public static short[] stateOffsetY;
    public static short[] stateWidth;
    public static short[] stateHeight;
    public static byte[] itemPadding;
    public static int spriteOffsetX;
    public static int spriteOffsetY;
    public static int selectedUnit;
    public static int[] drawOrder;
    public static int[] entityAlpha;
    public static int[] sortKeys;
    public static int cursorCount;
    public static short[] stateTileY;
    public static boolean unitsReused;
    public static short[] stateTimer;
    public static short[] lastProgress;
    public static short[] lastSegment;
    public static byte[] stateFrame;
    public static short[][] trackX;
    public static short[][] trackY;
    public static short[][] trackZ;
    public static short[][] trackTimes;
    public static byte[] animTarget;
    public static byte[] animTrack;
    public static int[] animTime;
    public static byte[] animKey;
    public static short[] unitTypes;
    public static boolean loadingDone;
    public static boolean exitRequested;
    public static long lastFrameTime2;
    public static Sprite fontMain = null;
    public static short[] loadingLayout;
    public static Sprite defaultImage;
    public static int frameIndex;
    public static boolean loading = false;
    public static byte[] itemShiftX;
    public static byte[] itemShiftY;

    // Picks the nearest item (lowest depth) under the pointer, skipping the one picked last time.
    public static final int findNearestIndex() {
        int best = -1;
        // This starts above any expected depth, so the first hit always wins; a lower entityLayer
        // counts as nearer.
        int bestZ = 65536000;
        int i = itemCount;
        // Each item owns four consecutive state slots, so off is the first slot of item i and ip
        // selects its current state; every path must lower off by 4.
        int off = (itemCount - 1) << 2;
        while (--i >= 0) {
            int ip = off + itemState[i];
            byte flags;
            if (((flags = stateFlags[ip]) & 12) == 0) {
                off -= 4;
            } else if (activeSprite == i) {
                off -= 4;
            } else {
                int cx = 0,
                cy = 0;
                int st;
                // Codes below 253 use the frame's own offset; 253 centres the box on the anchor,
                // while 254 and 255 put the anchor at the bottom centre of the box.
                if ((st = stateSprite[ip]) < 253) {
                    if ((flags & 2) != 0) {
                        cx += itemShiftX[i];
                        cy += itemShiftY[i];
                    } else {
                        cx += getFrameOffsetX(st, 0);
                        cy += getFrameOffsetY(st, 0);
                    }
                } else if (st == 253) {
                    cx += -stateWidth[ip] >> 1;
                    cy += -stateHeight[ip] >> 1;
                } else if (st == 254 || st == 255) {
                    cx += -stateWidth[ip] >> 1;
                    cy += -stateHeight[ip];
                }
                // The hit box is half the size plus the padding plus 4 each way; with a width of
                // 20 and padding 2, the pointer must be within 15 of the centre.
                int pad = itemPadding[i] + 4;
                int halfW = stateWidth[ip] >> 1;
                int halfH = stateHeight[ip] >> 1;
                cx += halfW + itemScreenX[i] + stateOffsetX[ip];
                cy += halfH + itemScreenY[i] + stateOffsetY[ip];
                // The picked item is never a candidate itself; it loses its selection only once
                // the pointer is strictly outside its padded box, so the same item is not returned
                // twice in a row while the pointer stays on it.
                if (i != selectedUnit) {
                    int dist;
                    if (Math.abs(panelWidth - cx) < halfW + pad
                            && Math.abs(panelHeight - cy) < halfH + pad) {
                        dist = entityLayer[i];
                        if (dist < bestZ) {
                            bestZ = dist;
                            best = i;
                            spriteOffsetX = cx;
                            spriteOffsetY = cy;
                        }
                    }
                } else if (Math.abs(panelWidth - cx) > halfW + pad
                        || Math.abs(panelHeight - cy) > halfH + pad) {
                    selectedUnit = -1;
                }
                off -= 4;
            }
        }
        if (best == selectedUnit) {
            best = -1;
        }
        // Remembering the pick makes the next call skip this item until the pointer leaves it;
        // spriteOffsetX and spriteOffsetY then hold the centre of the returned item.
        if (best != -1) {
            selectedUnit = best;
        }
        return best;
    }

    public static final boolean isActive(int id) {
        if (id < 0) {
            return false;
        }
        // This tests bit 1 of the current state's flags; negative ids give false.
        if ((stateFlags[(id << 2) + itemState[id]] & 1) != 0) {
            return true;
        }
        return false;
    }

    public static final int getTileY(int id) {
        if (id < 0) {
            return -1;
        }
        // Negative ids give -1.
        return stateTileY[(id << 2) + itemState[id]];
    }

    public static final void setTile(int id, byte type) {
        previousState[id] = itemState[id];
        // This resets the counters of the state being left, not the one being entered, and then
        // switches.
        resetTile(id, itemState[id], type);
        itemState[id] = type;
    }

    public static final void resetTile(int id, byte counter,
            byte cycle) {
        int p = (id << 2) + counter;
        // The slot index is id * 4 + counter, so item 2 in state 1 uses slot 9.
        lastProgress[p] = -1;
        lastSegment[p] = 0;
        stateTimer[p] = 0;
        stateFrame[p] = 0;
    }

    public static final void updateAllSorted() {
        updateSorted(true);
    }

    public static final void updateAllUnsorted() {
        updateSorted(false);
    }

    // With all set, draws from the front of the order and stops at the first item behind the camera depth;
    // otherwise continues from where the last call stopped.
    public static final void updateSorted(boolean all) {
        // With all set, cursorCount starts at itemCount, so a pass that never stops leaves nothing
        // for the later unsorted call; with all clear, drawing resumes at the saved cursorCount.
        cursorCount = all ? itemCount : cursorCount;
        int start;
        int i = start = all ? 0 : cursorCount;
        int baseZ = camZ;
        while (i < itemCount) {
            int id = drawOrder[i];
            // drawOrder is sorted by entityAlpha in descending order, so everything after the
            // first item below camZ is also below it and is left for the unsorted pass.
            if (all && entityAlpha[id] < baseZ) {
                cursorCount = i;
                return;
            }
            if ((stateFlags[(id << 2) + itemState[id]] & 2) != 0
                && id != activeSprite && id != -1) {
                // The dialog clip is set only around the focused item and is restored right after
                // it, so other items draw without it.
                if (hasFocus && dialogX == id) {
                    drawDialogClip(true);
                }
                drawSpriteAt(id);
                if (hasFocus && dialogX == id) {
                    drawDialogClip(false);
                }
            }
            ++i;
        }
    }

    public static final void resetSortOrder() {
        int n = itemCount;
        while (--n >= 0) {
            // The keys are copied so the sort never reorders entityAlpha itself; drawOrder starts
            // as the identity and ends as item indices, highest alpha first.
            sortKeys[n] = entityAlpha[n];
            drawOrder[n] = n;
        }
        sortDescending(itemCount, sortKeys, drawOrder);
    }

    // Bubble sort of keys into descending order, moving the companion values along when given.
    public static final void sortDescending(int count, int[] keys, int[] values) {
        for (int i = 0; i < count; i++) {
            for (int k = count - 1; k > i; k--) {
                boolean swap = false;
                // The >= also swaps equal keys, so ties do not keep their index order; the cost
                // grows with the square of count.
                if (keys[k] >= keys[k - 1]) {
                    swap = true;
                }
                if (swap) {
                    int key = keys[k];
                    keys[k] = keys[k - 1];
                    keys[k - 1] = key;
                    if (values != null) {
                        int value = values[k];
                        values[k] = values[k - 1];
                        values[k - 1] = value;
                    }
                }
            }
        }
    }

    public static final void setItemPosition(int id, int x, int y, int z) {
        itemX[id] = x;
        itemY[id] = y;
        entityLayer[id] = z;
        refreshItem(id, true);
        // Entities refer to items by index plus one, so 0 binds no item; every bound entity
        // follows the item's new position.
        for (int n = 0; n < entityCount; n++) {
            if (entityItem[n] - 1 == id) {
                entityX[n] = x;
                entityY[n] = y;
                entityZ[n] = z;
            }
        }
    }

    public static final void copyItemPosition(int id, int source) {
        setItemPosition(id, itemX[source], itemY[source], entityLayer[source]);
    }

    // Each item has four state slots; the arrays are kept and reused when already allocated.
    public static final void allocateUnits(int count) {
        itemCount = count;
        // The arrays are sized only on the first call and reused on later ones, so count must not
        // exceed the first count unless releaseArrays ran in between.
        if (itemState == null) {
            int slots = count << 2;
            itemState = new byte[count];
            previousState = new byte[count];
            stateFlags = new byte[slots];
            itemX = new int[count];
            itemY = new int[count];
            entityLayer = new int[count];
            itemAttachment = new int[count];
            itemSpeedX = new int[count];
            itemSpeedY = new int[count];
            itemScreenX = new int[count];
            itemScreenY = new int[count];
            stateSprite = new short[slots];
            stateOffsetX = new short[slots];
            stateOffsetY = new short[slots];
            stateWidth = new short[slots];
            stateHeight = new short[slots];
            itemPadding = new byte[count];
            drawOrder = new int[count];
            entityAlpha = new int[count];
            sortKeys = new int[count];
            stateTileY = new short[slots];
            stateTimer = new short[slots];
            lastProgress = new short[slots];
            lastSegment = new short[slots];
            stateFrame = new byte[slots];
            int length = stateSprite.length;
            // Only fresh arrays get -1 sprite codes; reused arrays keep their codes.
            while (--length >= 0) {
                stateSprite[length] = -1;
            }
            unitsReused = false;
        } else {
            // This makes loadTile keep the state boxes already loaded.
            unitsReused = true;
        }
        selectedUnit = -1;
        int i = count;
        while (--i >= 0) {
            itemAttachment[i] = -1;
        }
        // Animation counters of every slot are reset on each call, whether the arrays were reused
        // or not.
        int length = lastProgress.length;
        while (--length >= 0) {
            lastProgress[length] = -1;
            lastSegment[length] = 0;
            stateTimer[length] = 0;
            stateFrame[length] = 0;
        }
    }

    public static final void releaseArrays() {
        itemState = null;
        previousState = null;
        stateFlags = null;
        itemPadding = null;
        stateFrame = null;
        stateSprite = null;
        stateOffsetX = null;
        stateOffsetY = null;
        stateWidth = null;
        stateHeight = null;
        stateTileY = null;
        stateTimer = null;
        lastProgress = null;
        lastSegment = null;
        itemX = null;
        itemY = null;
        entityLayer = null;
        itemAttachment = null;
        itemSpeedX = null;
        itemSpeedY = null;
        itemScreenX = null;
        itemScreenY = null;
        drawOrder = null;
        entityAlpha = null;
        sortKeys = null;
    }

    // The resource starts with a table of 16-bit little-endian offsets, one per unit type.
    public static final void loadTileData(short[] types) {
        byte[] data = loadResourceById((short) 13581);
        int length = types.length;
        while (--length >= 0) {
            short type = types[length];
            // Each type has two bytes, low byte first: bytes 0x34 then 0x12 give offset 0x1234.
            int low = data[type << 1] & 0xff;
            int high = data[(type << 1) + 1] & 0xff;
            loadTile(length, data, high << 8 | low);
        }
    }

    // Reads up to four state boxes of five bytes each, scaled by 727/1000; missing slots copy the first.
    public static final void loadTile(int id, byte[] data, int offset) {
        // With reused arrays, the boxes from the earlier load stay; only the state is reset below.
        if (!unitsReused) {
            byte count = data[offset + 0];
            itemPadding[id] = data[offset + 1];
            int n = 0;
            int base = id << 2;
            int pos = offset + 2;
            while (n < count) {
                // The sprite code is read unsigned, from 0 to 255, so the special codes 253 to 255
                // can occur.
                stateSprite[base + n] = (short) (data[pos + 0] & 0xff);
                // These are signed bytes scaled by 727/1000 and truncated toward zero: 100 gives
                // 72, -10 gives -7, and the maximum of 127 gives 92.
                stateOffsetX[base + n] = (short) (727 * data[pos + 1] / 1000);
                stateOffsetY[base + n] = (short) (727 * data[pos + 2] / 1000);
                stateWidth[base + n] = (short) (727 * data[pos + 3] / 1000);
                stateHeight[base + n] = (short) (727 * data[pos + 4] / 1000);
                n++;
                pos += 5;
            }
            // Slots past count repeat slot 0, so switching to an undefined state keeps the first
            // box.
            if (count < 4) {
                int first = id << 2;
                for (int slot = count; slot < 4; slot++) {
                    stateSprite[first + slot] = stateSprite[first + 0];
                    stateOffsetX[first + slot] = stateOffsetX[first + 0];
                    stateOffsetY[first + slot] = stateOffsetY[first + 0];
                    stateWidth[first + slot] = stateWidth[first + 0];
                    stateHeight[first + slot] = stateHeight[first + 0];
                }
            }
        }
        // A previousState of -1 marks that there is no earlier state.
        itemState[id] = 0;
        previousState[id] = -1;
    }

    public static final void addAnimation(int id,
            int type) {
        int idx = -1;
        for (int x = 0; x < 5; ++x) {
            // There is no break, so the last slot bound to id wins, finished or not; slots that
            // were never used hold target 0, so item 0 matches them.
            if (animTarget[x] == id) {
                idx = x;
            }
        }
        for (int x = 0; x < 5 && idx == -1; ++x) {
            if (animKey[x] < 0) {
                idx = x;
            }
        }
        // If all five slots are running for other targets, idx stays -1 and this store throws
        // ArrayIndexOutOfBoundsException.
        animTarget[idx] = (byte) id;
        animTrack[idx] = (byte) type;
        animTime[idx] = 0;
        animKey[idx] = 0;
    }

    // A target of -1 moves the camera instead of an item; a first key time of -1 makes the track loop.
    public static final void advanceAnimations(int delta) {
        for (int x = 0; x < 5; ++x) {
            if (animKey[x] < 0) {
                continue;
            }
            byte id = animTrack[x];
            int len = trackTimes[id].length - 1;
            animTime[x] += delta;
            // One call can pass several keys when delta is large; positions are stored as shorts
            // and scaled by 8, so 12 becomes 96.
            while (animTime[x] >= trackTimes[id][animKey[x] + 1]) {
                byte[] array = animKey;
                int n = x;
                ++array[n];
                if (animKey[x] >= len) {
                    // A looping track restarts at key 0 with its time reset, dropping any
                    // overshoot past the last key; a track that does not loop snaps to its last
                    // key and frees its slot.
                    if (trackTimes[id][0] == -1) {
                        animKey[x] = 0;
                        animTime[x] = 0;
                    } else {
                        animKey[x] = -1;
                        if (animTarget[x] == -1) {
                            snapCamera(trackX[id][len] << 3, trackY[id][len] << 3, trackZ[id][len] << 3);
                        } else {
                            setItemPosition(animTarget[x], trackX[id][len] << 3, trackY[id][len] << 3, trackZ[id][len] << 3);
                        }
                    }
                    break;
                }
            }
            if (animKey[x] == -1) {
                continue;
            }
            // dt is the length of the current segment and scl is the time into it, both in the
            // units of delta.
            int dt = trackTimes[id][animKey[x] + 1] - trackTimes[id][animKey[x]];
            int scl = animTime[x] - trackTimes[id][animKey[x]];
            byte fx = animKey[x];
            int dx;
            int dy;
            int dz;
            if (animTarget[x] == -1) {
                dx = interpolate(scl, dt, trackX[id][fx] << 3, trackX[id][fx + 1] << 3);
                dy = interpolate(scl, dt, trackY[id][fx] << 3, trackY[id][fx + 1] << 3);
                dz = interpolate(scl, dt, trackZ[id][fx] << 3, trackZ[id][fx + 1] << 3);
                snapCamera(dx, dy, dz);
            } else {
                dx = interpolate(scl, dt, trackX[id][fx] << 3, trackX[id][fx + 1] << 3);
                dy = interpolate(scl, dt, trackY[id][fx] << 3, trackY[id][fx + 1] << 3);
                dz = interpolate(scl, dt, trackZ[id][fx] << 3, trackZ[id][fx + 1] << 3);
                setItemPosition(animTarget[x], dx, dy, dz);
            }
            for (int y = 0; y < entityCount; ++y) {
                if (animTarget[x] >= 0 && entityItem[y] - 1 == animTarget[x]) {
                    int idx = entityItem[y] - 1;
                    entityX[y] = itemX[idx];
                    entityY[y] = itemY[idx];
                    entityZ[y] = entityLayer[idx];
                }
            }
        }
    }

    public static final int interpolate(int current,
            int total, int start, int destination) {
        // This is an integer linear blend, truncated toward zero: interpolate(25, 100, 0, 80) is
        // 20. current times the distance must fit in an int, and total must not be 0.
        return start + current * (destination - start) / total;
    }

    public static final boolean isAnimating(int id) {
        for (int x = 0; x < 5; ++x) {
            if (animTarget[x] == id && animKey[x] >= 0) {
                return true;
            }
        }
        return false;
    }

    // Each track holds a key count, then x, y, z and time for every key.
    public static final void loadAnimations(int room, int trackCount) {
        animTarget = new byte[5];
        animTrack = new byte[5];
        animTime = new int[5];
        animKey = new byte[5];
        int n = 5;
        while (--n >= 0) {
            animKey[n] = -1;
        }
        if (trackCount == 0) {
            return;
        }
        // Tracks are read only while trackTimes is null, so they stay loaded until
        // releaseAnimations; the slot state above is reset on every call, even with no tracks.
        if (trackTimes == null) {
            trackTimes = new short[trackCount][];
            trackX = new short[trackCount][];
            trackY = new short[trackCount][];
            trackZ = new short[trackCount][];
            short[] data = readShortArrayByName("IA" + room + ".bin");
            int pos = 0;
            for (int track = 0; track < trackCount; track++) {
                // Each track takes 1 + 4 * keys shorts, so a track of 3 keys uses 13.
                short keys = data[pos++];
                trackTimes[track] = new short[keys];
                trackX[track] = new short[keys];
                trackY[track] = new short[keys];
                trackZ[track] = new short[keys];
                for (int key = 0; key < keys; key++) {
                    trackX[track][key] = data[pos++];
                    trackY[track][key] = data[pos++];
                    trackZ[track][key] = data[pos++];
                    trackTimes[track][key] = data[pos++];
                }
            }
        }
    }

    public static final void releaseAnimations() {
        animTarget = null;
        animTrack = null;
        animTime = null;
        animKey = null;
        trackTimes = null;
        trackX = null;
        trackY = null;
        trackZ = null;
    }

    // Room data: six header values, then twelve values per unit.
    public static final void loadRoom(byte room) {

        setPendingMode(room);

        clearRoom();

        {
            short[] levelData;

            // If the room file is missing, this returns after the room has already been cleared
            // and the pending mode set.
            if ((levelData = readShortArrayByName("room" + room + ".bin")) == null) {
                return;
            }

            // The header holds the layout at [0], the value passed to loadScript at [1], the track
            // count at [2], the unit count at [3], and the two initGame values at [4] and [5].
            short layoutId = levelData[0];
            loadRoomLayout(layoutId);

            resetPick();

            resetView();

            resetBank();
            resetMenuState();
            clearEvents();

            dirty = true;

            lastAction = -1;
            comboTimer = -1;
            loadAnimations(room, levelData[2]);
            initGame(levelData[4], levelData[5]);

            short count = levelData[3];
            // The arrays must exist before the unit loop fills them.
            allocateUnits(count);

            short[] unitIds = unitTypes = new short[count];

            // Unit x starts at short 6 + 12x (unit 2 at 30) and owns state slots 4x to 4x+3. Its
            // fields are type, x, y and z (each scaled by 8), then four tile values and four flag
            // bytes.
            for (int x = 0, y = 0, z = 6; x < count; ++x, y
                    += 4, z += 12) {
                unitIds[x] = levelData[z + 0];
                itemX[x] = levelData[z + 1] << 3;
                itemY[x] = levelData[z + 2] << 3;
                entityLayer[x] = levelData[z + 3] << 3;
                itemAttachment[x] = -1;
                stateTileY[y + 0] = levelData[z + 4];
                stateTileY[y + 1] = levelData[z + 5];
                stateTileY[y + 2] = levelData[z + 6];
                stateTileY[y + 3] = levelData[z + 7];
                stateFlags[y + 0] = (byte) levelData[z + 8];
                stateFlags[y + 1] = (byte) levelData[z + 9];
                stateFlags[y + 2] = (byte) levelData[z + 10];
                stateFlags[y + 3] = (byte) levelData[z + 11];
            }

            loadScript(room, levelData[1]);

            collectGarbage();

            // This needs the unit types read above and the arrays from allocateUnits; unitTypes is
            // dropped right after.
            loadTileData(unitTypes);

            unitTypes = null;
            collectGarbage2();

            loadSpriteSheet(true);

            loadFrameTable();

            collectGarbage();

            refreshAllEntities();

            resetSortOrder();

            loadItemImages();

            resetCamera();
            setAutoFollow(0);
            resetTween();
            initLayers();
            setStage(0);

        }

    }

    public static final void unloadRoom() {

        releaseIcon();
        unloadScript();
        releaseLayers();

        releaseAll();

        releaseAssets(true);

        releaseArrays();

        releaseAnimations();

        releaseItemImages();
    }

    public static final void resetFrameTimer() {
        loadingDone = true;
        lastFrameTime2 = 0L;
    }

    // Advances the loading animation at most every 200 ms; the background is drawn on the tick after a restart.
    public static final void tickFrame() {

        long currentTime = timeMillis();

        // A set loadingDone forces a tick regardless of the 200 ms wait.
        if (!(loadingDone || currentTime - lastFrameTime2 >= 200L)) {
            return;
        }

        lastFrameTime2 = currentTime;

        // A forced tick only arms exitRequested and draws nothing; the next tick clears the screen
        // before drawing the frame.
        if (loadingDone) {

            loadingDone = false;
            exitRequested = true;

        } else {

            if (exitRequested) {
                exitRequested = false;
                drawBackground2();
            }
            drawFrameImage();

            flushFrame();

        }
    }

    public static final void drawBackground2() {
        setColor(0);
        fillRect(0, 0, 128, 160);
        drawCommands(spriteData, 64, 80, 74472, 0, 1);
        // The layout text is drawn only when both the image and the first cached resource exist.
        if (((fontMain != null) && (cachedResources[0] != null))) {
            Display.drawLayout(fontMain, loadingLayout, 1, loadingLayout[0], 64, 65, 3);
        }
    }

    public static final void drawFrameImage() {
        if ((spriteTemplates != null) && (spriteTemplates[frameIndex] != null)) {
            drawCommands(spriteTemplates[frameIndex], 64, 80, 74472, 0, 1);
        }

        // The index advances even when a template is missing, so the cycle of five keeps its pace.
        frameIndex++;
        if (frameIndex >= 5) {
            frameIndex = 0;
        }
    }

    public static final void setRoomImage(Sprite image) {
        if (image == null) {
            image = defaultImage;
        }
        fontMain = image;
        loadingLayout = Display.buildLayout(fontMain, null, 94, (short) 124);
    }

    public static final void startGame() {

        loadingDone = true;
        lastFrameTime2 = -10000L;

        loading2 = true;
        tickFrame();

        loadState();
        initGameState();

        setScene(3, 0);

    }

    public static final void resumeGame() {
        updateTimer2();
        applyPendingScreen();
        updateTransition2();
        // This forces the next tickFrame to run and re-arm the background redraw.
        loadingDone = true;
    }

    public static final void initGameState() {

        resetSlots(0);
        setFrameTime(0L);

        tickFrame();

        {
            loadResourceIndex();

            resetFrameTimer();
            initTrig();
            setShortOffset((short) 4123);
            loadGameData();
            loadSoundEffects();
            releaseLevel();
            isPlaying(1, encodeOffset((short) 20104, (short) -31909));
            isPlaying(0, encodeOffset((short) -20987, (short) 25558));
            isPlaying(2, encodeOffset((short) 15515, (short) -3768));
            clearFlags();

        }

        soundEnabled = false;
    }

    public static final void beginLoading() {
        // The next updateLoading draws the shade once.
        loading = true;
        loadingDone = true;
        redrawNeeded = true;
        saveLoaded = true;
    }

    // Draws a checkerboard shade over the middle of the screen and black bars above and below it.
    public static final void updateLoading() {

        if (loading) {
            loading = false;

            setColor(0);
            int pixelStep = 0;
            // Rows 13 to 146 get every other pixel, shifted by one on odd rows, which gives a
            // checkerboard; the two bars of 13 rows cover rows 0 to 12 and 147 to 159 of the
            // 160-pixel height.
            for (int y = 13; y < 147; y++) {
                pixelStep = y & 0x1;
                for (int x = pixelStep; x < 128; x += 2) {
                    drawLine(x, y, x, y);
                }
            }

            fillRect(0, 0, 128, 13);
            fillRect(0, 147, 128, 13);

            setLayerState(1, -1);

            return;
        }

        // With no loading draw pending, the call only sleeps for 500 ms.
        sleep(500L);
    }

    public static final void pollFrame() {
        tickFrame();
    }

}
