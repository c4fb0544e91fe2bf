package usi.instrumentation;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Test helper: runs a scenario as instrumented code on a fresh thread, so with a fresh
 * EpisodeTracker, and returns what it printed to standard output.
 */
public final class Trace {

    public interface Scenario {
        void run() throws Exception;
    }

    public static String of(Scenario scenario) throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // A one-slot array, because the lambda cannot assign a local; it carries the failure back
        // to the caller.
        Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                scenario.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        PrintStream out = System.out;
        // Output from any thread lands here until System.out is restored, not only the scenario's.
        System.setOut(new PrintStream(printed, true));
        try {
            thread.start();
            // The thread is joined before System.out is restored, so nothing the scenario prints
            // is lost.
            thread.join();
        } finally {
            System.setOut(out);
        }
        if (failure[0] != null)
            throw new AssertionError(failure[0]);
        return printed.toString();
    }

    public static String[] lines(Scenario scenario) throws Exception {
        String printed = of(scenario);
        // "".split gives one empty string, so empty output is turned into an empty array instead.
        return printed.isEmpty() ? new String[0] : printed.split("\n");
    }

    /** Column of a trace line counted from its end: 1 is the last. */
    public static long fromEnd(String line, int column) {
        String[] fields = line.split("\t");
        return Long.parseLong(fields[fields.length - column]);
    }

    /** Long enough that the time stamps on either side differ. */
    public static void pause() throws InterruptedException {
        Thread.sleep(2);
    }
}
