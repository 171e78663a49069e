/*
 * Drives GameScreen's screen handlers one call at a time and checks the pixels they leave in a 128
 * x 160 Image used as the display, along with the fields they set. All tests share GameScreen's
 * static state: setUp boots the game once, then gives each test a fresh image, cleared keys and no
 * queued screen change. Screen changes are never carried out here; assertQueued only checks what
 * was requested. Timed steps are mostly forced by moving stored start times back rather than by
 * waiting.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Loading, splash, intro, panel, message, transitions and pause, each through GameScreen's own
 * members, drawn into an Image that stands in for the screen; then the vector drawing rules.
 */
public class ScreensTest {
    /**
     * Static so the one-off boot survives JUnit creating a new test instance for every test.
     */
    private static boolean booted;
    private Image img;

    @Before
    public void setUp() throws Exception {
        EmulatorSupport.init();
        if (!booted) {
            GameScreen.midlet = new PMMIDlet();
            new GameScreen();
            // A throwaway image gives startup something to draw into before any test image exists.
            GameScreen.graphics = Image.createImage(128, 160).getGraphics();
            GameScreen.setTarget(null);
            GameScreen.startGame();
            booted = true;
        }
        // The image is the screen: the game and the text system draw through its graphics.
        img = Image.createImage(128, 160);
        GameScreen.graphics = img.getGraphics();
        GameScreen.setTarget(null);
        TextManager.setGraphics(GameScreen.graphics);
        // Tests set keysHeld, keysPrevious and the queue flags directly, so each one starts from
        // cleared keys and no pending change.
        GameScreen.clearKeys();
        GameScreen.transitionIdle = true;
        GameScreen.screenChangePending = false;
    }

    private int px(int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB; masking off alpha lets results compare with plain 0xRRGGBB colours.
        return p[0] & 0xFFFFFF;
    }

    // Pixels of the text box (x 10..117, rows y0..y1-1) that differ from its background.
    private int inkInRows(int y0, int y1, int background) {
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = 10; x < 118; x++)
                if (px(x, y) != background) n++;
        return n;
    }

    /**
     * Only the request is checked; nothing here performs the change.
     */
    private void assertQueued(int screen, int value) {
        assertTrue(GameScreen.screenChangePending);
        assertEquals(screen, GameScreen.queuedScreen);
        assertEquals(value, GameScreen.queuedScreenArg);
    }

    @Test
    public void loadingTickDrawsTheBodyAndTheNextFrameOfBoxes() {
        GameScreen.loadingRestartPending = false;
        GameScreen.loadingBackdropPending = true;
        // A last tick far in the past lets this call pass its timing check and draw now; with the
        // backdrop pending, the backdrop art is drawn along with the boxes.
        GameScreen.lastLoadingTick = -10000L;
        // 4 is the last of five box frames, so after drawing it the index wraps to 0.
        GameScreen.loadingBoxIndex = 4;
        GameScreen.tickLoadingScreen();
        assertEquals(0, px(64, 5));              // cleared to black
        assertEquals(0x555555, px(10, 80));      // body of loadingBackdropArt
        assertEquals(0xA8FFA8, px(110, 100));    // its screen
        assertEquals(0x555555, px(32, 95));      // first box of loadingBoxFrames[4]
        assertEquals(0x555555, px(96, 95));      // fourth box
        assertEquals(0, GameScreen.loadingBoxIndex);  // five frames cycle
    }

    @Test
    public void splashShowsArtThenBackdropThenLogoAndFireSkipsToTheMenu() {
        GameScreen.enterSplash(0);
        // splashFrame picks the stage: 1 is the art, 100 the logo art behind the menu, 120 the
        // backdrop.
        GameScreen.splashFrame = 1;
        GameScreen.updateSplash();
        assertEquals(0x555555, px(5, 5));
        assertEquals(0x9FD7FF, px(64, 80));      // splashArtFront tinted blue
        assertEquals(0xFFFFFF, px(44, 60));      // splashArtBack white
        GameScreen.splashFrame = 100;
        GameScreen.updateSplash();
        assertEquals(0xFFC040, px(64, 90));      // logo vector art behind the menu
        // A release in the backdrop stage skips to the logo, which the next frame draws.
        GameScreen.splashFrame = 120;
        // keysPrevious 1 with no key held reads as fire just released; the splash acts on the
        // release and jumps to frame 140, the logo stage.
        GameScreen.keysPrevious = 1;
        GameScreen.updateSplash();
        assertEquals(140, GameScreen.splashFrame);
        GameScreen.updateSplash();
        // The screen pixel is compared with the logo's own top-left pixel, so the test holds
        // whatever the logo's colours are; that corner lands at (4, 69).
        int[] logo = new int[1];
        GameScreen.logoImage.getRGB(logo, 0, 1, 0, 0, 1, 1);
        assertEquals(logo[0] & 0xFFFFFF, px(4, 69));
        GameScreen.keysPrevious = 1;            // past the logo a release ends the splash
        GameScreen.updateSplash();
        // Screen 3 with 4 is the same menu entry the intro queues below.
        assertQueued(3, 4);
        GameScreen.leaveSplash();
        assertNull(GameScreen.logoImage);
    }

    @Test
    public void introShowsCaptionsOneAfterAnotherOverItsLayersAndFireLeaves() {
        GameScreen.enterIntro(0);
        // The first draw starts caption 1 over the intro layers.
        GameScreen.drawIntro();
        assertEquals(1, GameScreen.introCaptionIndex);
        assertEquals(0x287828, px(64, 140));     // the mask's ground strip
        // Moving the caption's start 5 s back makes its time run out, so the next draw moves on to
        // caption 2 and puts its text in dlgText.
        GameScreen.captionStartTime = GameScreen.timeMillis() - 5000;
        GameScreen.drawIntro();
        assertEquals(2, GameScreen.introCaptionIndex);
        assertTrue(GameScreen.dlgText.toString().startsWith("T185"));
        assertFalse(GameScreen.screenChangePending);
        // Unlike the splash, the intro leaves on fire held in keysHeld; no release is needed.
        GameScreen.keysHeld = 1;
        GameScreen.drawIntro();
        assertQueued(3, 4);
        GameScreen.leaveIntro();
        assertNull(GameScreen.introMask);
    }

    @Test
    public void panelShowsItsTextAndRightSoftReturns() {
        // Group and id are set before showPanel and name the text the panel shows.
        GameScreen.panelTextGroup = 3;
        GameScreen.panelTextId = 27;
        GameScreen.showPanel(0);
        GameScreen.updatePanelScreen();
        assertEquals(0x9FD7FF, px(1, 1));
        assertEquals(0xA8FFA8, px(64, 20));
        // Over 50 pixels in the text rows that differ from the panel colour is the test's proof
        // that text was drawn.
        assertTrue(inkInRows(40, 120, 0xA8FFA8) > 50);
        assertFalse(GameScreen.screenChangePending);
        // The bit 4096 is the key the test name calls right soft; it queues menu page 6, not the
        // page 4 that the splash and intro go to.
        GameScreen.keysHeld = 4096;
        GameScreen.updatePanelScreen();
        assertQueued(3, 6);
        GameScreen.leavePanelScreen();
    }

    @Test
    public void messageGrowsItsTextAndFireClosesWithThePanelTransition() {
        // previousScreen 6 is what the closing transition later records as transitionScreen.
        GameScreen.currentRoom = 0;
        GameScreen.previousScreen = 6;
        GameScreen.loadPanelCorner();
        GameScreen.showMessage(0);
        // Each update reveals one more character, starting from 1.
        GameScreen.updateMessageScreen();
        assertEquals(1, GameScreen.revealedChars);
        assertEquals(0x0C0C0C, px(64, 150));
        int full = GameScreen.dlgTextLength;
        // Setting revealedChars one short of dlgTextLength lets a single update finish the text.
        GameScreen.revealedChars = full - 1;
        GameScreen.updateMessageScreen();
        assertEquals(full, GameScreen.revealedChars);
        assertTrue(inkInRows(40, 120, 0x0C0C0C) > 50);
        // Fire on a fully shown text starts closing, and the same update already takes one
        // character off, leaving full - 1.
        GameScreen.keysHeld = 1;
        GameScreen.updateMessageScreen();
        assertTrue(GameScreen.textClosing);
        assertEquals(full - 1, GameScreen.revealedChars);
        // Zero skips the rest of the shrink; the next update queues screen 1 with transition style
        // 5 and transitionScreen 6.
        GameScreen.revealedChars = 0;
        GameScreen.updateMessageScreen();
        assertQueued(1, 0);
        assertEquals(5, GameScreen.transitionStyle);
        assertEquals(6, GameScreen.transitionScreen);
        GameScreen.leaveMessageScreen();
    }

    @Test
    public void transitionClosesAtHalfQueuesTheTargetAndEndsPast2000() {
        // startTransition queues screen 1 itself; target 7 and value 3 are queued only when the
        // transition closes.
        GameScreen.currentScreen = 6;
        GameScreen.startTransition(7, 3, 1);
        assertQueued(1, 0);
        GameScreen.screenChangePending = false;
        // prepareTransition marks a transition as running, so transitionIdle turns false.
        GameScreen.prepareTransition(0);
        assertFalse(GameScreen.transitionIdle);
        GameScreen.transitionStartMs = GameScreen.timeMillis() - 300;   // past 250 ms: clamped to 1000
        GameScreen.drawTransitionEffect();
        assertQueued(7, 3);
        assertEquals(0, px(64, 80));             // the bars meet
        // With a duration of 250, 300 ms is 1200 on a scale of 1000 per duration. The closing half
        // clamps this to 1000; after finishTransition the opening half adds it to 1000, giving
        // 2200, past the 2000 end.
        GameScreen.finishTransition();
        assertEquals(6, GameScreen.currentScreen);
        GameScreen.transitionStartMs = GameScreen.timeMillis() - 300;   // 1000 + 1200
        GameScreen.drawTransitionEffect();
        assertTrue(GameScreen.transitionIdle);
    }

    @Test
    public void eachStyleTakesItsDurationAndDrawsItsShape() {
        // Indexed by style - 4: the duration prepareTransition sets for styles 4 to 8.
        int[] durations = {500, 500, 600, 2500, 250};
        GameScreen.currentRoom = 0;
        for (int style = 4; style <= 8; style++) {
            GameScreen.startTransition(0, 0, style);
            GameScreen.prepareTransition(0);
            assertEquals(durations[style - 4], GameScreen.transitionDuration);
        }
        assertNotNull(GameScreen.vortexLayer1);
        GameScreen.finishTransition();
        // finishTransition switches style 8 from its 250 ms first half to 2500 ms.
        assertEquals(2500, GameScreen.transitionDuration); // style 8 opens slowly
        GameScreen.drawFadeBars(1500);           // bars at 500: 41 rows each
        // The four pixels bracket each bar's edge: black to row 40 and again from row 119, white
        // from 41 to 118.
        assertEquals(0, px(64, 40));
        assertEquals(0xFFFFFF, px(64, 41));
        assertEquals(0xFFFFFF, px(64, 118));
        assertEquals(0, px(64, 119));
        // A white fill first, so anything the next shapes leave undrawn reads 0xFFFFFF.
        GameScreen.setColor(0xFFFFFF);
        GameScreen.fillRect(0, 0, 128, 160);
        GameScreen.drawPanelZoom(500);              // panel 64 x 80 in the middle
        // A 64 x 80 panel about the centre spans x 32..95, so (20, 80) keeps the white fill.
        assertEquals(0x0C0C0C, px(64, 80));
        assertEquals(0xFFFFFF, px(20, 80));
        GameScreen.drawFadeShutter(300);         // frame 89 wide, black border of 19
        assertEquals(0, px(10, 80));
        assertEquals(0, px(64, 5));
        assertEquals(0x0C0C0C, px(64, 80));
        GameScreen.drawVortex(1000);             // covers the whole screen
        // Both corners match the centre, which shows the vortex reaches the screen edges whatever
        // colour it uses.
        assertEquals(px(64, 80), px(0, 0));
        assertEquals(px(64, 80), px(127, 159));
    }

    @Test
    public void curtainOpensOnItsCaptionAndEmittersRise() {
        GameScreen.initCurtain(3);
        // curtainTime is set directly, so one small update draws the open state without stepping
        // through the opening.
        GameScreen.curtainTime = 1999;           // open: gap of 19 round y 53
        GameScreen.updateCurtain(1);
        assertEquals(0x800000, px(64, 20));      // upper half
        assertEquals(0x800000, px(64, 100));     // the same data turned 180 degrees
        assertEquals(0, px(27, 40));             // caption box
        assertEquals(0xFFFFFF, px(10, 53));
        // A step of 2500 carries the curtain past its end and sets curtainDone.
        GameScreen.updateCurtain(2500);
        assertTrue(GameScreen.curtainDone);
        // From (64, 100) the particle rises 40 px with radius 10 over 1000 ms, so at 500 ms it is
        // 20 px up, at y 80, with radius 5.
        GameScreen.setEmitter(0, 64, 100, 40, 10, 0xFF0000, 1000);
        GameScreen.advanceEffectClock(500);      // half way up: 20 px, radius 5
        GameScreen.drawEmitters(0, 0);
        // The x is shifted by the particle's own offset, so the test reads that offset instead of
        // fixing a column.
        assertEquals(0xFF0000, px(64 - GameScreen.particleOffsetX[0][0], 80));   // bent by cos 180
    }

    @Test
    public void hidingTheCanvasPausesAndDrawsTheShade() {
        // The canvas's hide callback alone is enough to pause the game.
        GameScreen.instance.hideNotify();
        assertTrue(GameScreen.paused);
        // The pause screen draws black bars and, between them, a checkerboard alternating every
        // pixel, as the three pixels around (0, 13) show.
        GameScreen.updatePausedScreen();
        assertEquals(0, px(64, 5));              // bars
        assertEquals(0, px(64, 150));
        assertEquals(0xFFFFFF, px(0, 13));       // checkerboard
        assertEquals(0, px(1, 13));
        assertEquals(0, px(0, 14));
        GameScreen.paused = false;
        // A new MIDlet's pauseApp also pauses and sets pauseShadePending; both flags are reset
        // afterwards so later tests start unpaused.
        new PMMIDlet().pauseApp();
        assertTrue(GameScreen.paused && GameScreen.pauseShadePending);
        GameScreen.paused = GameScreen.pauseShadePending = false;
    }

    @Test
    public void aSecondPauseKeepsTheClockFrozen() throws Exception {
        GameScreen.setTimePaused(true);
        long frozen = GameScreen.getElapsedMillis();
        // A second pause must not take a new snapshot; the value frozen by the first call has to
        // hold through the sleep.
        GameScreen.setTimePaused(true);
        Thread.sleep(30);
        assertEquals(frozen, GameScreen.getElapsedMillis());
        GameScreen.setTimePaused(false);
        Thread.sleep(30);
        assertTrue(GameScreen.getElapsedMillis() > frozen);
    }

    @Test
    public void commandsDecodeColourQuadDiscLineAndTriangle() {
        byte[] d = {6, 0, -1, 0, 0, 3, -10, -10, 10, -10, 10, 10, -10, 10, 0, 0, 0, -1, 1, 30, 0, 5,
                4, -40, -30, 40, -30, 2, -5, 30, 5, 30, 0, 40};
        // Points are offsets from (64, 80) at scale 65536 (full size), angle 0 and mirror 1. The
        // disc at (30, 0) is therefore centred on x 94, and (94, 86) lies outside its radius of 5.
        GameScreen.drawCommands(d, 64, 80, 65536, 0, 1);
        assertEquals(0xFF0000, px(64, 80));      // quad, red
        assertEquals(0x0000FF, px(94, 80));      // disc of radius 5 at (30, 0)
        assertEquals(0xFFFFFF, px(94, 86));
        assertEquals(0x0000FF, px(30, 50));      // line at y -30
        assertEquals(0x0000FF, px(64, 112));     // triangle
        assertEquals(0xFFFFFF, px(80, 80));
        GameScreen.drawCommands(new byte[] {2, 9, 0, 0, 0, 1, 0, 0, 9}, 64, 20, 65536, 0, 1);
        assertEquals(0xFFFFFF, px(64, 20));      // an unknown opcode ends the list
    }

    @Test
    public void pointsTurnByTheTrigTablesScaleAndMirror() {
        // The tables are in units of 1024: sin 90 gives 1024, sin 30 gives 512, and sinDegrees
        // also takes negative angles.
        GameScreen.initTrig();
        assertEquals(1024, GameScreen.sinTable[90]);
        assertEquals(512, GameScreen.sinTable[30]);
        assertEquals(-1024, GameScreen.cosTable[180]);
        assertEquals(-1024, GameScreen.sinDegrees(-90));
        byte[] disc = {1, 1, 40, 0, 3};
        GameScreen.setColor(0);
        // Screen y grows downward, so turning by +90 moves (40, 0) to (0, 40), which is row 120
        // below the centre, while (104, 80) stays white.
        GameScreen.drawCommands(disc, 64, 80, 65536, 90, 1);   // clockwise: (40,0) -> (0,40)
        assertEquals(0, px(64, 120));
        assertEquals(0xFFFFFF, px(104, 80));
        // A mirror of -1 flips x, so the disc moves to x 64 - 40 = 24.
        GameScreen.drawCommands(disc, 64, 80, 65536, 0, -1);   // mirrored
        assertEquals(0, px(24, 80));
        // Scale 32768 is half of 65536, so (40, 0) becomes (20, 0) and the disc sits at x 84.
        GameScreen.drawCommands(disc, 64, 80, 32768, 0, 1);    // half size
        assertEquals(0, px(84, 80));
        assertEquals(0xFFFFFF, px(104, 80));
    }
}
