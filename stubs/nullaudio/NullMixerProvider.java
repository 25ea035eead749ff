/*
 * Stand-in for a sound device (Java Sound, javax.sound.sampled), for machines that have none.
 * It offers one mixer whose SourceDataLine takes PCM and discards it, paced in real time so a
 * writer (the MIDI synthesizer's) runs at the speed of playback. Only the members Java Sound and
 * the synthesizer call answer; every other one returns false, 0 or null.
 */
package nullaudio;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class NullMixerProvider extends MixerProvider {

    private static final Mixer.Info INFO = new Mixer.Info("No sound device", "none", "Discards all sound", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) proxy(Mixer.class, new InvocationHandler() {
            public Object invoke(Object mixer, Method m, Object[] args) {
                String name = m.getName();
                if (name.equals("isLineSupported")) {
                    return Boolean.valueOf(((javax.sound.sampled.Line.Info) args[0]).getLineClass() == SourceDataLine.class);
                }
                if (name.equals("getLine")) {
                    return proxy(SourceDataLine.class, new Line());
                }
                return none(mixer, m, args);
            }
        });
    }

    /** The line: open(format, size), start, write (discarded, paced), getBufferSize, close. */
    private static final class Line implements InvocationHandler {
        private long bytesPerSecond = 1;
        private int bufferSize;
        private long due;

        public Object invoke(Object line, Method m, Object[] args) throws InterruptedException {
            String name = m.getName();
            if (name.equals("open") && args != null) {
                AudioFormat f = (AudioFormat) args[0];
                bytesPerSecond = Math.max(1, (long) (f.getFrameSize() * f.getFrameRate()));
                bufferSize = args.length > 1 ? ((Integer) args[1]).intValue() : 0;
                return null;
            }
            if (name.equals("getBufferSize")) {
                return Integer.valueOf(bufferSize);
            }
            if (name.equals("write")) {
                long now = System.nanoTime();
                due = Math.max(due, now) + ((Integer) args[2]).intValue() * 1000000000L / bytesPerSecond;
                if (due > now) {
                    Thread.sleep((due - now) / 1000000L, (int) ((due - now) % 1000000L));
                }
                return args[2];
            }
            return none(line, m, args);
        }
    }

    private static Object proxy(Class type, InvocationHandler h) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, h);
    }

    /** What the members nothing needs answer: false, 0 or null; equals and hashCode by identity. */
    private static Object none(Object self, Method m, Object[] args) {
        if (m.getName().equals("equals")) {
            return Boolean.valueOf(self == args[0]);
        }
        if (m.getName().equals("hashCode")) {
            return Integer.valueOf(System.identityHashCode(self));
        }
        Class r = m.getReturnType();
        if (r == boolean.class) {
            return Boolean.FALSE;
        }
        if (r == int.class) {
            return Integer.valueOf(0);
        }
        if (r == long.class) {
            return Long.valueOf(0);
        }
        if (r == float.class) {
            return Float.valueOf(0);
        }
        return null;
    }
}
