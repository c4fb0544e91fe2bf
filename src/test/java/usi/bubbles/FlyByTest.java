package usi.bubbles;

import static org.junit.Assert.assertTrue;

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

    private static final String THREAD = "@\t\\d+\t[0-9a-f]+h\t\\d+\t[^\t\n]*\t\\d+\n(%\t[^\t\n]+\tL[^\t\n]+;\n)*&\t(true|false)\n";

    @After
    public void resetSettings() {
        EpisodeTracker.delayMs = 100;
        EpisodeTracker.killProfilers = false;
    }

    /** Runs the sampler until every slot of the ring holds a fresh sample, then dumps twice. */
    private static String sampleAndDump() throws Exception {
        EpisodeTracker.delayMs = 1;
        return Trace.of(() -> {
            long since = System.nanoTime();
            Thread sampler = new Thread(new FlyBy(), "sampler");
            sampler.start();
            for (int i = 0; i < FlyBy.time.length; i++)
                while (FlyBy.time[i] <= since)
                    Thread.sleep(1);
            EpisodeTracker.killProfilers = true;
            sampler.join();
            FlyBy.dumpStack();
            FlyBy.dumpStack();
        });
    }

    // J9
    @Test
    public void wrappedRingDumpsAllButOneSampleThenIsEmpty() throws Exception {
        String out = sampleAndDump();
        String sample = "#\t\\d+\t\\d+\t[^\t\n]+\t0\t\\d+\n(" + THREAD + ")+!\t\\d+\n";
        assertTrue(out, out.matches("\\$\t#\t[^\n]+\n\\$\t@\t[^\n]+\n\\$\t%\t[^\n]+\n"
                + "REPORT STARTS\t\\d+\n(" + sample + "){3}REPORT ENDS\n"
                + "REPORT STARTS\t\\d+\nREPORT ENDS\n"));
    }

    @Test
    public void blockedThreadInInstrumentationIsMarked() throws Exception {
        Thread blocked = new Thread(() -> PrintTime.registerCallBack(null), "blocked");
        String out;
        synchronized (PrintTime.class) {
            blocked.start();
            while (blocked.getState() != Thread.State.BLOCKED)
                Thread.sleep(1);
            out = sampleAndDump();
        }
        blocked.join();
        assertTrue(out, Pattern.compile("@\t\\d+\t400h\t1024\tblocked\t" + blocked.getId()
                + "\n%\tregisterCallBack\tLusi/instrumentation/PrintTime;\n(%[^\n]*\n)*&\ttrue\n").matcher(out).find());
        assertTrue(out, Pattern.compile("@\t\\d+\t[0-9a-f]+h\t\\d+\tsampler\t\\d+\n(%[^\n]*\n)*&\tfalse\n").matcher(out).find());
    }
}
