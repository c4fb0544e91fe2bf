/*
 * Tests how call and return events are traced and reported. Profiler.listenerCall and
 * listenerReturn and PrintTime.start and stop produce the same lines, and the integer type code
 * picks the event kind. With longLatencyThreshold set, slow ends reach the registered
 * LagHunterCallBack and are followed by a stack dump. Output is captured through Trace, and the
 * threshold goes back to -1 after each test.
 */
package usi.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static usi.instrumentation.Trace.pause;

import java.awt.Canvas;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

public class ProfilerTest {

    static final String METHOD = "actionPerformed:(Ljava/awt/event/ActionEvent;)V";

    private final EventListener listener = new EventListener() { };

    @After
    public void resetSettings() {
        EpisodeTracker.longLatencyThreshold = -1;
    }

    @Test
    public void callsAndReturnsAreTracedThroughProfilerAndPrintTime() throws Exception {
        String[] out = Trace.lines(() -> {
            Profiler.episodeStart();
            Profiler.listenerCall(listener, "a/b/Caller", "fire", METHOD, 1);
            pause();
            Profiler.listenerReturn(listener, "a/b/Caller", "fire", METHOD, 1);
            PrintTime.start(listener, "a/b/Caller", "fire", METHOD, 1);
            pause();
            PrintTime.stop(listener, "a/b/Caller", "fire", METHOD, 1);
            Profiler.episodeEnd();
        });
        // A call line holds the target's class name, the descriptor, the caller with slashes
        // turned to dots, the calling method and two numbers; a return adds four zero counters.
        String called = Pattern.quote("\t" + listener.getClass().getName() + "\t" + METHOD + "\ta.b.Caller\tfire\t") + "\\d+\t\\d+";
        assertEquals(6, out.length);
        // out[1] and out[2] come from Profiler, out[3] and out[4] from PrintTime, and both pairs
        // must match the same patterns.
        for (int i = 1; i <= 3; i += 2) {
            assertTrue(out[i], out[i].matches(" listenerCall\tPluginInfoDisabled" + called));
            assertTrue(out[i + 1], out[i + 1].matches(" listenerReturn\t" + called + "\t0\t0\t0\t0"));
        }
    }

    @Test
    public void typeCodeSelectsTheKindOfCall() throws Exception {
        // Codes 2 and 3 both give a paint call, 4 a native I/O call, and 7 an error call whose
        // class name is printed as ErrorClassName.
        Object[][] cases = {{new Canvas(), 2, "paintCall\tPluginInfoDisabled\tjava.awt.Canvas"},
                {new Canvas(), 3, "paintCall\tPluginInfoDisabled\tjava.awt.Canvas"},
                {"file", 4, "nativeIOCall\tPluginInfoDisabled\tjava.lang.String"},
                {"file", 7, "ErrorTypeCall\tPluginInfoDisabled\tErrorClassName"}};
        for (Object[] c : cases) {
            String[] out = Trace.lines(() -> {
                Profiler.episodeStart();
                PrintTime.start(c[0], "a/b/Caller", "fire", "run:()V", (Integer) c[1]);
                pause();
                PrintTime.stop(c[0], "a/b/Caller", "fire", "run:()V", (Integer) c[1]);
                Profiler.episodeEnd();
            });
            assertTrue(out[1], out[1].startsWith(" " + c[2] + "\t"));
        }
    }

    @Test
    public void slowEndsCallBackAndDumpTheStack() throws Exception {
        List<String> calls = new ArrayList<String>();
        LagHunterCallBack callBack = new LagHunterCallBack() {
            public void notifyLongListener(String className, String methodName, String descriptor,
                                           long durationMicros, long startTime, long timeStamp) {
                calls.add("listener " + className + " " + methodName + " " + descriptor + " " + durationMicros + " " + startTime);
            }
            public void notifyLongPaint(String className, String methodName, String descriptor,
                                        long durationMicros, long startTime, long timeStamp) {
                calls.add("paint " + className + " " + methodName + " " + descriptor + " " + durationMicros + " " + startTime);
            }
            public void notifyLongNative(String className, String methodName, String descriptor,
                                         long durationMicros, long startTime, long timeStamp) {
                calls.add("native " + className);
            }
            public void notifyLongEpisode(long durationMicros, long startTime) {
                calls.add("episode " + durationMicros + " " + startTime);
            }
        };
        // 20 ms in nanoseconds: the 30 ms listener and paint calls reach it, the instant native
        // read does not.
        EpisodeTracker.longLatencyThreshold = 20_000_000L;
        Canvas canvas = new Canvas();
        String[] out = Trace.lines(() -> {
            Profiler.registerCallBack(callBack);
            Profiler.episodeStart();
            Profiler.listenerCall(listener, "a/b/Caller", "fire", METHOD, 1);
            Thread.sleep(30);
            Profiler.listenerReturn(listener, "a/b/Caller", "fire", METHOD, 1);
            Profiler.listenerCall(canvas, "a/b/Caller", "repaint", "paint:(Ljava/awt/Graphics;)V", 2);
            Thread.sleep(30);
            Profiler.listenerReturn(canvas, "a/b/Caller", "repaint", "paint:(Ljava/awt/Graphics;)V", 2);
            Profiler.listenerCall("file", "a/b/Caller", "read", "read:()I", 4);
            Profiler.listenerReturn("file", "a/b/Caller", "read", "read:()I", 4);
            Profiler.episodeEnd();
        });
        assertEquals(5, calls.size());
        // The last field of the listenerCall line is its start time, the value the listener
        // call-back and the first episode call-back receive as startTime.
        String[] listenerCall = out[1].split("\t");
        String start = listenerCall[listenerCall.length - 1];
        assertTrue(calls.get(0), calls.get(0).matches(Pattern.quote("listener " + listener.getClass().getName()
                + " actionPerformed (Ljava/awt/event/ActionEvent;)V ") + "\\d{5,} " + start));
        assertTrue(calls.get(1), calls.get(1).matches("episode \\d{5,} " + start));
        assertTrue(calls.get(2), calls.get(2).matches("paint java.awt.Canvas paint \\(Ljava/awt/Graphics;\\)V \\d{5,} \\d+"));
        assertTrue(calls.get(4), calls.get(4).startsWith("episode "));

        // a stack dump follows each of the three slow ends, and only those
        int dumps = 0;
        for (int i = 0; i < out.length; i++) {
            if (out[i].equals("%\tStack dump start")) {
                dumps++;
                // The line before each dump is a listener, paint or episode end, and the dump's
                // first frame is EpisodeTracker.newEventEnd; the trace ends with the last dump's
                // end marker.
                assertTrue(out[i - 1], out[i - 1].matches("( listener| paint|episode)(Return|End)\t.*"));
                assertTrue(out[i + 1].startsWith("%\tusi.instrumentation.EpisodeTracker.newEventEnd("));
            }
        }
        assertEquals(3, dumps);
        assertEquals("%\tStack dump end", out[out.length - 1]);
    }
}
