/*
 * Tests the FlyBy sampler's ring of samples and the report it dumps. fillRing starts a sampler
 * with a 1 ms delay and waits until every slot of FlyBy.time is newer than the start.
 * sampleAndDump then stops the sampler through killProfilers, joins it and dumps twice while Trace
 * captures standard output. The tests check three things: a full ring reports one sample fewer
 * than its length and is then empty, a thread blocked on PrintTime's class monitor is marked, and
 * a dump that runs alongside a live sampler reports only samples older than its report.
 */
package usi.bubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import usi.instrumentation.EpisodeTracker;
import usi.instrumentation.PrintTime;
import usi.instrumentation.Trace;

public class FlyByTest {

    static {
        // FlyBy sizes its ring from bufferSize when it is first loaded; it stays so for this run.
        EpisodeTracker.bufferSize = 4;
    }

    /**
     * One thread entry in a sample: an @ line of tab-separated fields, among them a hex field
     * ending in h and the thread name, then any number of % stack lines, then an & line with true
     * or false.
     */
    private static final String THREAD = "@\t\\d+\t[0-9a-f]+h\t\\d+\t[^\t\n]*\t\\d+\n(%\t[^\t\n]+\tL[^\t\n]+;\n)*&\t(true|false)\n";

    @After
    public void resetSettings() {
        // These static settings outlive a test, so they are put back after each one; bufferSize is
        // not, as the ring was sized once.
        EpisodeTracker.delayMs = 100;
        EpisodeTracker.killProfilers = false;
    }

    /** Starts the sampler and waits until every slot of the ring holds a fresh sample. */
    private static Thread fillRing() throws InterruptedException {
        EpisodeTracker.delayMs = 1;
        long since = System.nanoTime();
        Thread sampler = new Thread(new FlyBy(), "sampler");
        sampler.start();
        // Each slot must hold a time stamp later than since, so every slot holds a sample from
        // this sampler rather than one left by an earlier test.
        for (int i = 0; i < FlyBy.time.length; i++)
            while (FlyBy.time[i] <= since)
                Thread.sleep(1);
        return sampler;
    }

    /** Fills the ring, stops the sampler, then dumps twice. */
    private static String sampleAndDump() throws Exception {
        return Trace.of(() -> {
            Thread sampler = fillRing();
            // Stopping and joining first means the ring cannot change between or during the two
            // dumps.
            EpisodeTracker.killProfilers = true;
            sampler.join();
            FlyBy.dumpStack();
            FlyBy.dumpStack();
        });
    }

    @Test
    public void wrappedRingDumpsAllButOneSampleThenIsEmpty() throws Exception {
        String out = sampleAndDump();
        // With bufferSize 4 the first report holds exactly three samples, each closed by a ! line,
        // and the second report is empty, so a dump consumes what it reports.
        String sample = "#\t\\d+\t\\d+\t[^\t\n]+\t0\t\\d+\n(" + THREAD + ")+!\t\\d+\n";
        assertTrue(out, out.matches("\\$\t#\t[^\n]+\n\\$\t@\t[^\n]+\n\\$\t%\t[^\n]+\n"
                + "REPORT STARTS\t\\d+\n(" + sample + "){3}REPORT ENDS\n"
                + "REPORT STARTS\t\\d+\nREPORT ENDS\n"));
    }

    @Test
    public void blockedThreadInInstrumentationIsMarked() throws Exception {
        // This thread blocks entering registerCallBack while the test holds PrintTime's class
        // monitor, so it sits inside instrumentation while the ring fills.
        Thread blocked = new Thread(() -> PrintTime.registerCallBack(null), "blocked");
        String out;
        synchronized (PrintTime.class) {
            blocked.start();
            while (blocked.getState() != Thread.State.BLOCKED)
                Thread.sleep(1);
            out = sampleAndDump();
        }
        blocked.join();
        // The blocked thread's entry has PrintTime.registerCallBack on top and ends with & true,
        // while the sampler's own entry ends with & false.
        assertTrue(out, Pattern.compile("@\t\\d+\t400h\t1024\tblocked\t" + blocked.getId()
                + "\n%\tregisterCallBack\tLusi/instrumentation/PrintTime;\n(%[^\n]*\n)*&\ttrue\n").matcher(out).find());
        assertTrue(out, Pattern.compile("@\t\\d+\t[0-9a-f]+h\t\\d+\tsampler\t\\d+\n(%[^\n]*\n)*&\tfalse\n").matcher(out).find());
    }

    @Test
    public void dumpWhileSamplingReportsOnlyEarlierSamples() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // every print takes a millisecond, so the sampler would overtake a dump that let it run
        System.setOut(new PrintStream(new FilterOutputStream(printed) {
            public void write(byte[] b, int off, int len) throws IOException {
                LockSupport.parkNanos(1_000_000);
                out.write(b, off, len);
            }
        }, true));
        // Here the dump runs while the sampler is live; killProfilers is set only after it
        // returns.
        try {
            Thread sampler = fillRing();
            FlyBy.dumpStack();
            EpisodeTracker.killProfilers = true;
            sampler.join();
        } finally {
            System.setOut(stdout);
        }
        String report = printed.toString();
        Matcher started = Pattern.compile("REPORT STARTS\t(\\d+)").matcher(report);
        assertTrue(report, started.find());
        // The last field of each # line is a sample's time; all must be earlier than the REPORT
        // STARTS stamp, and there are ring length minus one of them, as in the wrapped case.
        Matcher sample = Pattern.compile("^#\t.*\t(\\d+)$", Pattern.MULTILINE).matcher(report);
        int samples = 0;
        for (; sample.find(); samples++)
            assertTrue(report, Long.parseLong(sample.group(1)) < Long.parseLong(started.group(1)));
        assertEquals(FlyBy.time.length - 1, samples);
    }
}
