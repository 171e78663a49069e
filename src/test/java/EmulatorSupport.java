/*
 * Starts one headless MicroEmulator for the whole JVM, so JUnit tests can use MIDP classes. The
 * first init builds a Common with a no-UI display, J2SE input, display and fonts, and resources
 * from the test class path, then sets its parameters and starts the launcher. Later calls do no
 * setup and only start the launcher again when no MIDlet is current.
 */
import java.io.InputStream;
import java.util.ArrayList;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets up a MicroEmulator device the way org.microemu.app.Headless does (default device, memory RMS,
 * the launcher as current MIDlet), so lcdui Images, Fonts, Display and RecordStore work in JUnit.
 * Call it at the start of each test: it also brings the launcher back after a MIDlet was destroyed
 * (Image.createImage(String) reads through the current MIDlet).
 */
public final class EmulatorSupport {

    /**
     * Null until the first init; after that it also marks the emulator as set up.
     */
    private static Common common;

    /**
     * synchronized, so two first calls at the same time cannot build two emulators.
     */
    public static synchronized void init() {
        if (common != null) {
            if (MIDletBridge.getCurrentMIDlet() == null)
                common.initMIDlet(true);
            return;
        }
        common = new Common(new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources come from the test class path, through this class.
            public InputStream getResourceAsStream(String name) { return EmulatorSupport.class.getResourceAsStream(name); }
            // Every platform request is refused: no URL is opened.
            public boolean platformRequest(String url) { return false; }
        });
        ArrayList params = new ArrayList();
        // "--rms memory" keeps record stores in memory, so nothing is written to disk and each JVM
        // starts with none.
        params.add("--rms");
        params.add("memory");
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        // Runs after initParams, so the launcher starts on the configured device.
        common.initMIDlet(true);
    }
}
