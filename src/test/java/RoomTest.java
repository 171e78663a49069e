/*
 * Plays the room, map, script, cursor, physics and camera code through GameScreen's static state.
 * press sets a key bit in both pressedKeyBits and releasedKeyBits, so one frame sees it pressed
 * and released. menu starts play through effect ints on main menu page 6, then passes until the
 * target screen is current, no change is queued and no script runs. Several tests set fields and
 * call single steps (wykonaj, stepEntities, followCamera) without booting, so they depend only on
 * the fields they set.
 */
import static org.junit.Assert.*;
import org.junit.Test;
public class RoomTest {
    static void boot() throws Exception {
        BootTest.boot();
        GameScreen.unloadRoom();                 // a room an earlier test left loaded
    }

    // A key pressed for one frame, seen by the screen on the frame after
    static void press(int bit) {
        GameScreen.pressedKeyBits |= bit;
        GameScreen.releasedKeyBits |= bit;
        BootTest.pass();
        BootTest.pass();
    }

    // The main menu (layer 6), then one of its entries' commands; runs until the given screen is idle
    static void menu(int[] commands, int screen) {
        GameScreen.queueScreen(3, 6);
        BootTest.pass();
        GameScreen.applyEffects(6, commands);
        // At most 200 passes; the three conditions together mean the screen is reached and idle.
        for (int i = 0; i < 200 && (GameScreen.currentScreen != screen || GameScreen.screenChangePending || GameScreen.currentScript != null); i++) {
            BootTest.pass();
        }
        assertEquals(screen, GameScreen.currentScreen);
    }

    @Test
    public void newGameEntersRoomAndUnitScriptRunsToItsEnd() throws Exception {
        boot();
        menu(new int[] {0x0700, 0x0200}, 0);     // new game: reset, play
        assertEquals(0, GameScreen.currentRoom);
        // Room 0 loads four items.
        assertEquals(4, GameScreen.itemCount);
        assertEquals(819 << 3, GameScreen.figureX);  // script 0 put the figure at 16 px
        assertEquals(10, GameScreen.toScreen(4096), 1);  // figure drawn at the room's scale
        // the cursor over the box picks it; fire runs its script: walk, wait, pick up
        GameScreen.setCursorPosition(GameScreen.itemX[0], GameScreen.itemY[0] + 2048);
        // updateHover returns the index of the hovered item: 0, the box.
        assertEquals(0, GameScreen.updateHover());
        // The same one-frame press as press, but the loop below keeps passing until the item is
        // carried and the room screen is current again.
        GameScreen.pressedKeyBits |= 1;
        GameScreen.releasedKeyBits |= 1;
        for (int i = 0; i < 200 && (GameScreen.carriedItem != 0 || GameScreen.currentScreen != 0); i++) {
            BootTest.pass();
        }
        assertEquals(0, GameScreen.carriedItem);
        // 1536 << 3 is 12288: the figure stood at the walk's end when the pick-up ran.
        assertEquals(1536 << 3, GameScreen.figureX);  // the pick-up waited for the walk
        // The box's script has run to its end.
        assertNull(GameScreen.currentScript);
    }

    @Test
    public void continueShowsMapMovesBetweenRegionsAndEntersRoom() throws Exception {
        boot();
        // Progress is reset, then set by hand: latch 21, room 0 completed (bit 0), room 1 unlocked
        // (bit 1, value 2) and room 1 to resume, so the map opens on region 1.
        GameScreen.resetProgress();
        GameScreen.setLatched(21, true);
        GameScreen.completedRoomBits = 1;
        GameScreen.unlockedRoomBits = 2;
        GameScreen.resumeRoom = 1;
        menu(new int[] {0x0200}, 5);             // continue
        assertEquals(1, GameScreen.currentRoom);
        // Key bit 8 is left and 16 right (KeyTables bit3 and bit4): left reaches completed region
        // 0, right returns to region 1.
        press(8);
        assertEquals(0, GameScreen.currentRoom);
        press(16);
        assertEquals(1, GameScreen.currentRoom);
        press(8);
        // Left again, then bit 1, fire, enters room 0 from the map.
        press(1);
        // Waits as menu does for the room screen to be current and idle.
        for (int i = 0; i < 200 && (GameScreen.currentScreen != 0 || GameScreen.screenChangePending || GameScreen.currentScript != null); i++) {
            BootTest.pass();
        }
        assertEquals(0, GameScreen.currentScreen);
        assertEquals(0, GameScreen.currentRoom);
        assertEquals(4, GameScreen.itemCount);
    }

    @Test
    public void resumeAfterADoorReturnsToTheNewRoom() throws Exception {
        boot();
        menu(new int[] {0x0700, 0x0200}, 0);     // new game: room 0
        // Item 3 is the door; the cursor is placed as for the box in the first test.
        GameScreen.setCursorPosition(GameScreen.itemX[3], GameScreen.itemY[3] + 2048);
        assertEquals(3, GameScreen.updateHover());  // the door: its script ends by leaving to room 1
        GameScreen.pressedKeyBits |= 1;
        GameScreen.releasedKeyBits |= 1;
        // Up to 400 passes, as the walk, the door script and the room change all take frames.
        for (int i = 0; i < 400 && (GameScreen.currentRoom != 1 || GameScreen.currentScreen != 0 || GameScreen.screenChangePending); i++) {
            BootTest.pass();
        }
        assertEquals(1, GameScreen.currentRoom);
        // Unlike press here, this goes through the canvas callbacks with the key code, not a key
        // bit.
        BootTest.press(-7);                      // right soft key: the pause menu
        assertEquals(3, GameScreen.currentScreen);
        GameScreen.applyEffects(6, new int[] {0x0100});  // resume
        for (int i = 0; i < 200 && (GameScreen.currentScreen != 0 || GameScreen.screenChangePending); i++) {
            BootTest.pass();
        }
        assertEquals(0, GameScreen.currentScreen);
        // After resume the room screen must take keys again: bit 8 moves the cursor left.
        int x = GameScreen.cursorWorldX;
        press(8);                                // the cursor moves left
        assertTrue(GameScreen.cursorWorldX < x);
    }

    @Test
    public void roomsWithFigureTracksLoadAndDrawTheTracks() throws Exception {
        boot();
        byte[] rooms = {16, 30};
        for (int r = 0; r < rooms.length; r++) {
            GameScreen.currentRoom = rooms[r];
            GameScreen.loadRoom(rooms[r]);       // parts 0..19, anims 39/41
            // Counters are zeroed after the load, so only the two draw calls below are counted.
            GameScreen.trackBPoseCount = GameScreen.trackAPoseCount = 0;
            GameScreen.drawItemsByDepth(true);       // units, track figures among them
            GameScreen.drawNearItems();
            // in view at its load: room 16's track A figure, room 30's track B figure
            assertEquals(2, r == 0 ? GameScreen.trackAPoseCount : GameScreen.trackBPoseCount);
            // Each room is unloaded before the next is loaded.
            GameScreen.unloadRoom();
        }
    }

    @Test
    public void scriptJumpsAndYieldsAfterAWait() {
        // resetState runs first, as before every script; scriptVars gets ten zeroed slots.
        GameScreen.resetState();                 // as before every script
        GameScreen.scriptVars = new int[10];
        GameScreen.setLatched(21, false);
        short[] s = {8, 0, 5, 7, 0, 1, 5, 3, 8, 1, 7, 26, 1, 3, 10, 0, 51, 21, 3, 8, 2, 9, 10};
        // wykonaj runs from the given position and returns where the script stopped.
        int pos = GameScreen.wykonaj(s, 0);
        assertEquals(16, pos);                   // yielded by opcode 0 after the time wait
        assertEquals(1, GameScreen.scriptVars[1]);  // the test held, so 8 1 7 was jumped over
        assertTrue(GameScreen.scriptWaiting && GameScreen.deadline > 0);
        // Resuming at the returned position runs the rest of the same script; the test expects
        // 10000 from that run.
        assertEquals(10000, GameScreen.wykonaj(s, pos));
        assertEquals(0, GameScreen.scriptVars[2]);  // latch 21 not set: jumped
        assertFalse(GameScreen.scriptWaiting);
        // Opcode 53 with -1 turns -416 into 416.
        GameScreen.gravityPerStep = -416;
        GameScreen.wykonaj(new short[] {53, -1, 10}, 0);  // -1 turns the gravity round
        assertEquals(416, GameScreen.gravityPerStep);
    }

    @Test
    public void mapMovesOnlyToAnUnlockedNeighbour() {
        // Both are cleared before loading, so the test does not use maps left by another test.
        GameScreen.regionMap = null;
        GameScreen.regionLayout = null;
        GameScreen.loadRmap();
        GameScreen.loadRegionLayout();
        GameScreen.currentRoom = 0;
        GameScreen.completedRoomBits = 0;
        GameScreen.unlockedRoomBits = 0;
        // Direction 2 is right and 1 left; with no unlocked neighbour the current region, 0, is
        // returned.
        assertEquals(0, GameScreen.findUnlockedNeighbour(2));  // right: region 1 is locked
        assertEquals(0, GameScreen.findUnlockedNeighbour(1));  // left: no neighbour
        GameScreen.unlockedRoomBits = 2;
        // Setting bit 1 unlocks region 1, which is then the right neighbour.
        assertEquals(1, GameScreen.findUnlockedNeighbour(2));
    }

    @Test
    public void cursorStaysInsideTheRoomAndHoversTheNearestUnit() throws Exception {
        boot();
        GameScreen.loadRoom((byte) 0);
        // A speed this large makes each moveCursor reach the room's edge; five steps up-left push
        // it into the corner.
        GameScreen.cursorFrameSpeed = 1 << 20;
        GameScreen.setCursorPosition(0, 0);
        for (int i = 0; i < 5; i++) {
            GameScreen.moveCursor(-1, -1);
        }
        // x stops at 0, y at 9 px of cursor frame height converted by the room scale.
        assertEquals(0, GameScreen.cursorWorldX);
        assertEquals(GameScreen.divFixed(9 << 16, GameScreen.roomScale), GameScreen.cursorWorldY);  // cursor frame height
        GameScreen.setCursorPosition(GameScreen.itemX[0], GameScreen.itemY[0] + 1024);
        // The last argument is the item's depth: at 0 the pad is in front of the box and wins the
        // hover, with cursor frame 1.
        GameScreen.setItemPosition(1, GameScreen.itemX[0], GameScreen.itemY[0], 0);   // the pad in front of the box
        assertEquals(1, GameScreen.updateHover());
        assertEquals(1, GameScreen.cursorFrameIndex);
        // At depth 64 the pad is behind the box, so the box is hovered.
        GameScreen.setItemPosition(1, GameScreen.itemX[0], GameScreen.itemY[0], 64);  // behind it
        assertEquals(0, GameScreen.updateHover());
        // Far from every item: no hover and cursor frame 0.
        GameScreen.setCursorPosition(0, 30000);
        assertEquals(-1, GameScreen.updateHover());
        assertEquals(0, GameScreen.cursorFrameIndex);
        GameScreen.unloadRoom();
    }

    @Test
    public void physicsStepFallsAndKeepsLinkLength() {
        // Three entities and one link, from entity 1 to entity 2, of length 65536.
        GameScreen.allocateEntities(3);
        GameScreen.allocateLinks(1);
        GameScreen.setEntity(0, 10000, 20000, 0, 1000, 4, 1, 0, true);   // falls
        GameScreen.setEntity(1, 100000, 30000, 0, 0, 4, 0, 0, true);
        // 231072 - 100000 is 131072, twice the link length.
        GameScreen.setEntity(2, 231072, 30000, 0, 0, 4, 0, 0, true);
        GameScreen.setLink(0, 1, 2, 2, 65536, 65536, true, true);
        GameScreen.gravityPerStep = -416;
        GameScreen.boundsEnabled = true;
        GameScreen.boundMinX = GameScreen.boundMinY = GameScreen.boundMinZ = 0;
        GameScreen.boundMaxX = GameScreen.boundMaxY = GameScreen.boundMaxZ = 1 << 20;
        // The last step is set 70 ms back, so exactly one step is due.
        GameScreen.lastPhysicsTime = GameScreen.getElapsedMillis() - 70;
        GameScreen.stepEntities();
        // One step moves entity 0 down by one gravity step: 20000 - 416 = 19584.
        assertEquals(20000 - 416, GameScreen.entityY[0]);
        assertEquals(65536, GameScreen.entityX[2] - GameScreen.entityX[1], 1024);  // from 2.0 to about the link length 1.0
        // Called again at once: less than 70 ms since the last step, nothing moves.
        GameScreen.stepEntities();               // within 70 ms: no step
        assertEquals(20000 - 416, GameScreen.entityY[0]);
        // The clock is set back again and entity 0 put at 1200 with no velocity.
        GameScreen.lastPhysicsTime -= 140;
        GameScreen.entityY[0] = GameScreen.prevY[0] = 1200;
        GameScreen.stepEntities();               // the floor bound holds it a radius up
        // 1000 is the value passed for entity 0 in setEntity, the radius the comment above means.
        assertEquals(1000, GameScreen.entityY[0]);
    }

    @Test
    public void aRoomLoadedAgainDrawsTheFigureAtItsScaleAfterAZoomAtDepthZero() throws Exception {
        boot();
        GameScreen.loadRoom((byte) 0);
        // A zoom set at depth 0 must not outlive the room: after unloading and loading again, the
        // figure scale is the room's.
        GameScreen.placeFigure(0, 0, 0);
        GameScreen.setFigureZoom(2 << 16);
        GameScreen.unloadRoom();
        GameScreen.loadRoom((byte) 0);
        GameScreen.projectFigure();
        assertEquals(GameScreen.roomScale, GameScreen.figureScale);
        GameScreen.unloadRoom();
    }

    @Test
    public void theCameraReachesAGoalLessThanFourUnitsAway() {
        // The goal is 2 and 3 units away on x and y; within ten calls followCamera must land on it
        // exactly and return true.
        GameScreen.camFollow = -3;
        GameScreen.camMinX = GameScreen.camMinY = 0;
        GameScreen.camMaxX = GameScreen.camMaxY = 1 << 20;
        GameScreen.camPosX = GameScreen.camPosY = 1000;
        GameScreen.camGoalX = 1002;
        GameScreen.camGoalY = 1003;
        boolean still = false;
        for (int i = 0; i < 10 && !still; i++) {
            still = GameScreen.followCamera();
        }
        assertTrue(still);
        assertEquals(1002, GameScreen.camPosX);
        assertEquals(1003, GameScreen.camPosY);
    }

    /**
     * The timeout makes a drawing loop that never ends fail the test.
     */
    @Test(timeout = 10000)
    public void aFigurePartDrawsOnPastItsOpcode5Record() throws Exception {
        boot();
        GameScreen.loadRoom((byte) 0);
        GameScreen.placeFigure(0, 0, 1);
        // Part 0's data is replaced by a hand-made record list that starts with the opcode 5
        // record.
        GameScreen.partData[0] = new short[] {0, 5, 0, 0, 0, 0, 255, 0, 0, 1, 0, 0, 2048};
        GameScreen.drawPart(0, 64, 80, 0, 0, 0, 1);   // a red disc after the opcode 5 record
        // The disc is drawn at the part's position, so its centre pixel is red.
        assertEquals(0xFF0000, BootTest.pixel(64, 80));
        GameScreen.unloadRoom();
    }
}
