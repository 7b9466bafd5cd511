package silentaudio;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * STAND-IN AUDIO DEVICE, not part of the game: a Java Sound mixer for machines that have no sound
 * card (where the host's javax.microedition.media.Manager.createPlayer throws for want of a Clip
 * line). Registered through META-INF/services and built into its own jar (target/lib), outside the
 * MIDlet jar. Its Clip takes the data and plays it silently for its length (and its loops), then
 * reports STOP, as the host's MMAPI player expects. It answers only the calls Java Sound and the
 * host's player make, and isRunning for the tests; any other call throws
 * UnsupportedOperationException.
 */
public final class SilentMixerProvider extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("Silent", "stand-in", "plays nothing", "1") {
    };
    private static final Mixer MIXER = (Mixer) proxy(Mixer.class, (self, m, args) -> {
        switch (m.getName()) {
        case "getMixerInfo":
            return INFO;
        case "isLineSupported":
            return ((javax.sound.sampled.Line.Info) args[0]).getLineClass() == Clip.class;
        case "getMaxLines":
            return AudioSystem.NOT_SPECIFIED;
        case "getLine":
            return proxy(Clip.class, new SilentClip());
        default:
            return other(self, m, args);
        }
    });

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return MIXER;
    }

    private static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(SilentMixerProvider.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    private static Object other(Object self, Method m, Object[] args) {
        switch (m.getName()) {
        case "equals":
            return self == args[0];
        case "hashCode":
            return System.identityHashCode(self);
        case "toString":
            return "silent " + m.getDeclaringClass().getSimpleName();
        default:
            throw new UnsupportedOperationException(m.getName());
        }
    }

    /** One clip: its length, where it stands, and a thread that waits out each playing. */
    static final class SilentClip implements InvocationHandler {
        private final List<LineListener> listeners = new ArrayList<>();
        private long lengthMicros;
        private long positionMicros;
        private long startedAt;
        private Thread playing;

        public synchronized Object invoke(Object self, Method m, Object[] args) throws IOException {
            switch (m.getName()) {
            case "open":
                AudioInputStream in = (AudioInputStream) args[0];
                AudioFormat format = in.getFormat();
                long bytes = 0;
                for (long n; (n = in.skip(1 << 16)) > 0; ) {
                    bytes += n;
                }
                lengthMicros = (long) (bytes / format.getFrameSize() * 1e6 / format.getFrameRate());
                return null;
            case "addLineListener":
                listeners.add((LineListener) args[0]);
                return null;
            case "loop":
                play(self, (Integer) args[0]);
                return null;
            case "start":
                play(self, 0);
                return null;
            case "stop":
            case "close":
                halt(self);
                return null;
            case "flush":
                return null;
            case "isRunning":
                return playing != null;
            case "getMicrosecondPosition":
                return position();
            case "setMicrosecondPosition":
                positionMicros = (Long) args[0];
                return null;
            default:
                return other(self, m, args);
            }
        }

        /** Plays from the position to the end, then loops more times from the start (-1: forever). */
        private void play(Object self, int loops) {
            if (playing != null) {
                return;
            }
            long micros = lengthMicros - positionMicros + (long) loops * lengthMicros;
            startedAt = System.nanoTime();
            Thread t = new Thread(() -> {
                try {
                    Thread.sleep(loops < 0 ? Long.MAX_VALUE : micros / 1000);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (this) {
                    if (playing == Thread.currentThread()) {
                        positionMicros = 0;
                        playing = null;
                        send(self, LineEvent.Type.STOP);
                    }
                }
            }, "silent clip");
            t.setDaemon(true);
            playing = t;
            send(self, LineEvent.Type.START);
            t.start();
        }

        private void halt(Object self) {
            if (playing != null) {
                positionMicros = position();
                playing.interrupt();
                playing = null;
                send(self, LineEvent.Type.STOP);
            }
        }

        private long position() {
            return playing == null ? positionMicros
                    : (positionMicros + (System.nanoTime() - startedAt) / 1000) % Math.max(lengthMicros, 1);
        }

        private void send(Object self, LineEvent.Type type) {
            LineEvent event = new LineEvent((Clip) self, type, AudioSystem.NOT_SPECIFIED);
            for (LineListener l : new ArrayList<>(listeners)) {
                l.update(event);
            }
        }
    }
}
