/*
 * Supplies one mixer, made as a dynamic proxy that is both the Mixer and its only SourceDataLine.
 * One handler answers every call: open and close track the state and take the byte rate from the
 * format, write sleeps for as long as the bytes would play and reports all of them written, and
 * getLine hands back the proxy itself. Every other method returns false, zero or null by its
 * return type.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test-only audio device (META-INF/services): a mixer whose one SourceDataLine discards the data
 * at the pace it would play, so Java Sound's synthesizer, and with it MicroEmulator's MIDI
 * players, open on a machine without an audio line.
 */
public class NullMixerProvider extends MixerProvider {
    /**
     * An anonymous subclass, because Mixer.Info's constructor is protected.
     */
    static final Mixer.Info INFO = new Mixer.Info("null", "test", "discards audio", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Mixer.class, SourceDataLine.class}, new InvocationHandler() {
            // 44100 frames of 4 bytes is 176400 bytes a second, used until open brings a format.
            int bytesPerSecond = 44100 * 4;
            boolean open;

            public Object invoke(Object self, Method m, Object[] a) throws Exception {
                String n = m.getName();
                if (n.equals("open") || n.equals("close")) {
                    open = n.equals("open");
                    if (a != null && a.length > 0) {
                        // Example: 22050 Hz with 2-byte frames gives 44100 bytes a second. An open
                        // without arguments keeps the earlier rate.
                        bytesPerSecond = (int) ((AudioFormat) a[0]).getFrameRate() * ((AudioFormat) a[0]).getFrameSize();
                    }
                }
                if (n.equals("write")) {
                    // a[2] is write's length argument: 4096 bytes at 176400 bytes a second sleep
                    // 23 ms, then all 4096 are reported written.
                    Thread.sleep(((Integer) a[2]).intValue() * 1000L / bytesPerSecond);
                    return a[2];
                }
                // The proxy is its own line, so any getLine gives the same object.
                if (n.equals("getLine")) return self;
                // Only requests for a SourceDataLine are supported.
                if (n.equals("isLineSupported")) return Boolean.valueOf(((Line.Info) a[0]).getLineClass() == SourceDataLine.class);
                if (n.equals("isOpen")) return Boolean.valueOf(open);
                if (n.equals("getMixerInfo")) return INFO;
                // NOT_SPECIFIED tells callers there is no fixed limit on lines.
                if (n.equals("getMaxLines")) return Integer.valueOf(AudioSystem.NOT_SPECIFIED);
                if (n.equals("getBufferSize")) return Integer.valueOf(4096);
                Class r = m.getReturnType();
                // boolean, int and long methods get false or 0; every other method gets null,
                // which a void method ignores.
                return r == boolean.class ? (Object) Boolean.FALSE : r == int.class ? (Object) Integer.valueOf(0) : r == long.class ? (Object) Long.valueOf(0) : null;
            }
        });
    }
}
