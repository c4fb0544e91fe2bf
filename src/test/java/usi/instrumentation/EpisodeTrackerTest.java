/*
 * Tests the text trace EpisodeTracker writes for one thread and its compressed file output. Each
 * scenario runs through Trace, so it gets a new thread and its printed lines. Events opened by
 * Profiler start calls are closed by matching ends; an end prints the starts still open above it,
 * indented one space per depth, then its own line with four counters. The static settings changed
 * here are reset after each test. The file tests read back blocks, each a four-byte length
 * followed by Deflate data.
 */
package usi.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static usi.instrumentation.Trace.fromEnd;
import static usi.instrumentation.Trace.pause;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Inflater;

import org.junit.After;
import org.junit.Test;

public class EpisodeTrackerTest {

    @After
    public void resetSettings() {
        EpisodeTracker.filterThreshold = 0;
        EpisodeTracker.shutdownFlag = false;
        Profiler.outputTraceFileHandler = null;
    }

    private static void assertLine(String pattern, String line) {
        assertTrue(line + " should match " + pattern, line.matches(pattern));
    }

    @Test
    public void endPrintsTheOpenStartsIndentedThenItsCounters() throws Exception {
        // Four lines in order: the episode start, the nested start indented by one, its end with
        // four zero counters, then the episode end; nothing was skipped or nested below the event.
        String[] out = Trace.lines(() -> {
            Profiler.episodeStart();
            Profiler.invocationEventStart("event");
            pause();
            Profiler.invocationEventEnd("event");
            Profiler.episodeEnd();
        });
        assertEquals(4, out.length);
        assertLine("episodeStart\t\\d+\t\\d+", out[0]);
        assertLine(" invocationEventStart\tjava.lang.String\t\\d+\t\\d+", out[1]);
        assertLine(" invocationEventEnd\tjava.lang.String\t\\d+\t\\d+\t0\t0\t0\t0", out[2]);
        assertLine("episodeEnd\t\\d+\t\\d+\t0\t0\t0\t0", out[3]);
    }

    @Test
    public void startsPastTheCapAreDroppedWithTheirEnds() throws Exception {
        String[] out = Trace.lines(() -> {
            Profiler.episodeStart();
            // Of 1000 nested starts, 999 are kept and the rest are dropped along with their ends;
            // out[999] is the deepest kept start, whose indent stops growing at 100 spaces.
            for (int i = 0; i < 1000; i++)
                Profiler.instrumentationStart();
            for (int i = 0; i < 1000; i++)
                Profiler.instrumentationEnd();
            Profiler.episodeEnd();
        });
        // 999 nested instrumentations are kept, the deepest indented by 100 spaces at most
        assertLine(" {100}instrumentationStart\t.*", out[999]);
        // The second-to-last counter of episodeEnd counts every kept event below it, here 999.
        assertLine("episodeEnd\t.*\t999\t\\d+", out[out.length - 1]);
    }

    @Test
    public void instrumentationEndAddsToParentAndStrayEventsAreIgnored() throws Exception {
        String[] out = Trace.lines(() -> {
            // This end and start come before any episode and print nothing, since only the six
            // lines of the real episode appear.
            Profiler.episodeEnd();
            Profiler.instrumentationStart();
            Profiler.episodeStart();
            Profiler.instrumentationStart();
            Profiler.instrumentationStart();
            pause();
            Profiler.instrumentationEnd();
            pause();
            Profiler.instrumentationEnd();
            Profiler.episodeEnd();
        });
        assertEquals(6, out.length);
        // The four counters are the last columns: the third counts all events nested below (1 for
        // the outer instrumentation, 2 for the episode), the fourth holds the time of the direct
        // child.
        assertLine("  instrumentationEnd\t.*\t0\t0\t0\t0", out[3]);
        assertLine(" instrumentationEnd\t.*\t0\t0\t1\t\\d+", out[4]);
        assertLine("episodeEnd\t.*\t0\t0\t2\t\\d+", out[5]);
        // each parent gets the duration of its direct child, read from the time stamps
        assertEquals(fromEnd(out[3], 5) - fromEnd(out[2], 1), fromEnd(out[4], 1));
        assertEquals(fromEnd(out[4], 5) - fromEnd(out[1], 1), fromEnd(out[5], 1));
    }

    @Test
    public void eventsWithinTheThresholdAtDepthOneGoToTheZeroCounters() throws Exception {
        // Long.MAX_VALUE puts every event within the threshold; nothing is printed, and
        // zeroSkippedEvent grows by two while zeroSkippedTime grows too.
        EpisodeTracker.filterThreshold = Long.MAX_VALUE;
        int events = EpisodeTracker.zeroSkippedEvent;
        long time = EpisodeTracker.zeroSkippedTime;
        String out = Trace.of(() -> {
            Profiler.episodeStart();
            Profiler.instrumentationStart();
            pause();
            Profiler.instrumentationEnd();
            Profiler.episodeEnd();
        });
        assertEquals("", out);
        assertEquals(events + 2, EpisodeTracker.zeroSkippedEvent);
        assertTrue(EpisodeTracker.zeroSkippedTime > time);
    }

    @Test
    public void eventsWithinTheThresholdCountIntoTheirParent() throws Exception {
        // At 100 ms the two instant events are within the threshold and fold into the episode's
        // first two counters, 2 events and their time, while the episode, lasting over 150 ms, is
        // printed; zeroSkippedEvent is left unchanged.
        EpisodeTracker.filterThreshold = 100_000_000L;
        int events = EpisodeTracker.zeroSkippedEvent;
        String[] out = Trace.lines(() -> {
            Profiler.episodeStart();
            Profiler.invocationEventStart("outer");
            Profiler.invocationEventStart("inner");
            Profiler.invocationEventEnd("inner");
            Profiler.invocationEventEnd("outer");
            Thread.sleep(150);
            Profiler.episodeEnd();
        });
        assertEquals(2, out.length);
        assertLine("episodeEnd\t.*\t2\t\\d+\t0\t0", out[1]);
        long skippedTime = fromEnd(out[1], 3);
        assertTrue(skippedTime > 0 && skippedTime < fromEnd(out[1], 5) - fromEnd(out[0], 1));
        assertEquals(events, EpisodeTracker.zeroSkippedEvent);
    }

    @Test
    public void pushedTextIsALineOfItsOwn() throws Exception {
        String out = Trace.of(() -> {
            // Text pushed through Profiler and through PrintTime gives the same bare line.
            Profiler.push("first comment");
            PrintTime.push("second comment");
        });
        assertEquals("first comment\nsecond comment\n", out);
    }

    @Test
    public void flushEndClosesEveryOpenEventWithItsOwnEndType() throws Exception {
        String[] out = Trace.lines(() -> {
            Profiler.episodeStart();
            // flushEnd closes the open listener call and invocation event with their own end
            // lines, listenerReturn and invocationEventEnd, giving eight lines in all.
            Profiler.listenerCall(new java.util.EventListener() { }, "a/b/Caller", "fire", "run:()V", 1);
            pause();
            Profiler.listenerReturn(new java.util.EventListener() { }, "a/b/Caller", "fire", "run:()V", 1);
            Profiler.invocationEventStart("event");
            Profiler.listenerCall(new java.util.EventListener() { }, "a/b/Caller", "fire", "run:()V", 1);
            EpisodeTracker.flushEnd();
            Profiler.episodeEnd();
        });
        assertEquals(8, out.length);
        assertLine("  listenerReturn\t.*\t0\t0\t0\t0", out[5]);
        assertLine(" invocationEventEnd\t.*\t0\t0\t0\t0", out[6]);
        assertLine("episodeEnd\t.*\t0\t0\t0\t0", out[7]);
    }

    @Test
    public void traceFileGetsCompressedBlocksWhenFullAndAtShutdown() throws Exception {
        File file = File.createTempFile("trace", ".lila");
        file.deleteOnExit();
        Profiler.outputTraceFileHandler = new FileOutputStream(file);
        char[] chars = new char[999];
        Arrays.fill(chars, 'x');
        String line = new String(chars) + "\n";
        StringBuilder full = new StringBuilder("small\n");

        // A small print stays buffered, so the file is still empty; 10,000 lines of 1000
        // characters then fill the buffer and all of them, with small, go out as one block, and
        // the shutdown print writes last as a second block.
        EpisodeTracker.performPrint("small\n");
        assertEquals(0, file.length());
        for (int i = 0; i < 10_000; i++) {
            EpisodeTracker.performPrint(line);
            full.append(line);
        }
        EpisodeTracker.shutdownFlag = true;
        EpisodeTracker.performPrint("last\n");
        Profiler.outputTraceFileHandler.close();

        assertEquals(Arrays.asList(full.toString(), "last\n"), blocks(file));
    }

    @Test
    public void failedWriteDropsTheBlockAndTracingGoesOn() throws Exception {
        File file = File.createTempFile("trace", ".lila");
        file.deleteOnExit();
        Profiler.outputTraceFileHandler = new FileOutputStream(file);
        // Closing the stream at once makes every write fail: the 10,003 lines fill the buffer
        // once, and the shutdown print fails again, giving two error lines and no exception.
        Profiler.outputTraceFileHandler.close();
        char[] chars = new char[999];
        Arrays.fill(chars, 'x');
        String line = new String(chars) + "\n";
        String out = Trace.of(() -> {
            for (int i = 0; i < 10_003; i++)
                EpisodeTracker.performPrint(line);
            EpisodeTracker.shutdownFlag = true;
            EpisodeTracker.performPrint(line);
        });
        String error = "Could not write into the output file. Fatal error.\n";
        assertEquals(error + error, out);
    }

    /**
     * Each block is an int length, then that many bytes inflated in 64 KB chunks; getRemaining of
     * 0 shows that the Deflate stream used every byte of its block.
     */
    private static List<String> blocks(File file) throws Exception {
        List<String> blocks = new ArrayList<String>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            while (in.available() > 0) {
                byte[] compressed = new byte[in.readInt()];
                in.readFully(compressed);
                Inflater inflater = new Inflater();
                inflater.setInput(compressed);
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] chunk = new byte[65536];
                while (!inflater.finished())
                    text.write(chunk, 0, inflater.inflate(chunk));
                assertTrue(inflater.getRemaining() == 0);
                blocks.add(text.toString());
            }
        }
        return blocks;
    }
}
