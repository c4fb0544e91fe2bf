/*
 * Tests PrintTime's accounting of its own cost and two small helpers. With printLiLaCosts on, the
 * start and stop pair adds two to count, and its time shows in total, maxTime and the
 * profileLatencyCount buckets past the first. A slow call-back inside stop makes that cost large
 * enough to see. The second test checks callGC's countdown field i and getPrefix on
 * outputLiLaTrace; both settings are reset afterwards.
 */
package usi.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static usi.instrumentation.Trace.pause;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.EventListener;

import org.junit.After;
import org.junit.Test;

public class PrintTimeTest {

    @After
    public void resetSettings() {
        EpisodeTracker.printLiLaCosts = false;
        EpisodeTracker.outputLiLaTrace = "";
    }

    @Test
    public void startAndStopMeasureTheirOwnCost() throws Exception {
        EventListener listener = new EventListener() { };
        // The call-back runs inside the timed forward of stop, so it makes that call slow.
        LagHunterCallBack slow = new LagHunterCallBack() {
            // The 15 ms sleep pushes the stop call past 10_000_000 ns, which total, maxTime and
            // the buckets from index 1 must all reflect.
            public void notifyLongListener(String c, String m, String d, long us, long start, long ts) {
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            public void notifyLongPaint(String c, String m, String d, long us, long start, long ts) {
            }
            public void notifyLongNative(String c, String m, String d, long us, long start, long ts) {
            }
            public void notifyLongEpisode(long us, long start) {
            }
        };
        EpisodeTracker.printLiLaCosts = true;
        long count = PrintTime.count;
        long total = PrintTime.total;
        long slowBuckets = slowBuckets();
        Trace.of(() -> {
            PrintTime.registerCallBack(slow);
            Profiler.episodeStart();
            PrintTime.start(listener, "a/b/Caller", "fire", "run:()V", 1);
            pause();
            PrintTime.stop(listener, "a/b/Caller", "fire", "run:()V", 1);
            Profiler.episodeEnd();
        });
        assertEquals(count + 2, PrintTime.count);
        assertTrue(PrintTime.total - total >= 10_000_000L);
        assertTrue(PrintTime.maxTime >= 10_000_000L);
        assertTrue(slowBuckets() > slowBuckets);
    }

    private static long slowBuckets() {
        long sum = 0;
        for (int i = 1; i < PrintTime.profileLatencyCount.length; i++)
            sum += PrintTime.profileLatencyCount[i];
        return sum;
    }

    @Test
    public void callGCCollectsOnEvery256thCallAndGetPrefixDropsTenCharacters() {
        // i counts down: from 255 the 255 calls bring it to 0, and the 256th call runs a
        // collection and sets it back to 255.
        PrintTime.i = 255;
        for (int call = 1; call < 256; call++)
            PrintTime.callGC();
        assertEquals(0, PrintTime.i);
        long collections = collections();
        PrintTime.callGC();
        assertTrue(collections() > collections);
        assertEquals(255, PrintTime.i);

        // getPrefix drops the last ten characters: 20 characters in, run/trace. out.
        EpisodeTracker.outputLiLaTrace = "run/trace.0123456789";
        assertEquals("run/trace.", PrintTime.getPrefix());
    }

    private static long collections() {
        long sum = 0;
        // Sums the collection counts of all collectors, so any collection raises it.
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans())
            sum += gc.getCollectionCount();
        return sum;
    }
}
