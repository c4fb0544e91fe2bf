/*
 * Samples the stack trace and state of every live thread at a fixed delay into a ring of
 * EpisodeTracker.bufferSize slots, and on request writes the ring out as a tab-separated text
 * report. run fills the slot at counter until EpisodeTracker.killProfilers is set; dumpStack walks
 * the filled slots from oldest to newest and then empties the ring. Both take the FlyBy class
 * lock, so a dump never sees a half-written slot. Every output line goes through performPrint,
 * which prints to standard output or, when a sampling file is open, gathers the bytes and writes
 * QuickLZ-compressed blocks.
 */
package usi.bubbles;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import usi.compress.QuickLZ;
import usi.instrumentation.EpisodeTracker;
import usi.instrumentation.Profiler;

/*
 * Works like EpisodeTracker, but runs as its own thread that periodically
 * samples the stacks of all threads into a circular buffer
 */

public class FlyBy implements Runnable {

    // buffer used by this thread to print stack snapshots
    private static int MAX_ALLOWED_BUF_SIZE = 10000000 + 2000;

    // next free location in the buffer
    private static int currentBufSize = 0;

    /**
     * Flushing happens only after a line has been copied in, so the 2000 bytes beyond BUF_SIZE are
     * the room left for the line that pushes the count past BUF_SIZE.
     */
    private static byte[] currentBuf = new byte[MAX_ALLOWED_BUF_SIZE];

    /*
     * compress the buffer only when full
     */
    private static int BUF_SIZE = 10 * 1000 * 1000;

    public static Random tick = new Random();
    /**
     * Each state gets its own power of two, so the sums in convertState and convertStateHex come
     * out as exactly one of these values, or 0 for an unlisted state.
     */
    private static long RUNNABLE = 4;
    private static long BLOCKED = 1024;
    private static long WAIT_INDEFINITELY = 16;
    private static long WAIT_WITH_TIME = 32;
    private static long TERMINATED = 2;
    private static long NEW = 1;

    // Circular Buffer
    static long[] time = new long[EpisodeTracker.bufferSize];
    /**
     * Index of the next slot to fill, which is also one past the newest sample.
     */
    static int counter = 0;
    /**
     * One map per slot from each live thread to its stack frames, as returned by
     * Thread.getAllStackTraces.
     */
    static Map<Thread, StackTraceElement[]>[] stack = new HashMap[EpisodeTracker.bufferSize];
    // The state of each thread in a slot, read when its stack was sampled
    static Map<Thread, Thread.State>[] state = new HashMap[EpisodeTracker.bufferSize];

    /**
     * Set once counter wraps to 0, meaning every slot holds a sample; dumpStack clears it again.
     */
    private static boolean filledOnce = false;

    /**
     * Each flushed block is a 4-byte big-endian length followed by the compressed bytes; a block
     * of 300 bytes, for instance, is preceded by 0, 0, 1 and 44.
     */
    public static synchronized void performPrint(String line) {
        if (Profiler.outputTraceFlybySamplingFileHandler == null) {
            System.out.print(line);
        } else
            try {
                // Not very smart, but quick
                // Return a new String byte array
                byte[] lineByte = line.getBytes(); // Extremely wasteful!
                // build a local large buffer
                for (int i = 0; i < lineByte.length; i++) {
                    currentBuf[currentBufSize++] = lineByte[i];
                }

                // Once shutdownFlag is set, each call writes out whatever is buffered, however
                // small, so the last lines still reach the file.
                if (currentBufSize > BUF_SIZE || EpisodeTracker.shutdownFlag) {
                    // Make a copy of the buffer and then write into the file
                    byte[] tempBuf = new byte[currentBufSize];
                    // The copy has exactly currentBufSize bytes, so the compressor sees only
                    // filled data and not the stale tail of currentBuf.
                    System.arraycopy(currentBuf, 0, tempBuf, 0, currentBufSize);
                    byte[] compressed = QuickLZ.compress(tempBuf, 3);
                    // write length
                    Profiler.outputTraceFlybySamplingFileHandler
                            .write((compressed.length >> 24) & 0xFF);
                    Profiler.outputTraceFlybySamplingFileHandler
                            .write((compressed.length >> 16) & 0xFF);
                    Profiler.outputTraceFlybySamplingFileHandler
                            .write((compressed.length >> 8) & 0xFF);
                    Profiler.outputTraceFlybySamplingFileHandler
                            .write(compressed.length & 0xFF);
                    // and then write data
                    Profiler.outputTraceFlybySamplingFileHandler
                            .write(compressed);
                    Profiler.outputTraceFlybySamplingFileHandler.flush();
                    currentBufSize = 0;
                }

            } catch (IOException ex) {
                // The block that could not be written is dropped, so the buffer does not overrun.
                currentBufSize = 0;
                System.out
                        .println("FlyBy: Could not write into the output file. Fatal error.");
            }
    }

    /**
     * Gives the decimal weight of a state, for example 1024 for BLOCKED; a null state throws
     * NullPointerException at the first equals call.
     */
    public static long convertState(Thread.State t) {
        long intValue = 0;
        if (t.equals(Thread.State.BLOCKED))
            intValue += BLOCKED;
        if (t.equals(Thread.State.WAITING))
            intValue += WAIT_INDEFINITELY;
        if (t.equals(Thread.State.TIMED_WAITING))
            intValue += WAIT_WITH_TIME;
        if (t.equals(Thread.State.RUNNABLE))
            intValue += RUNNABLE;
        if (t.equals(Thread.State.NEW))
            intValue += NEW;
        if (t.equals(Thread.State.TERMINATED))
            intValue += TERMINATED;

        return intValue;
    }

    /**
     * Same weights in hex, for example "20" for TIMED_WAITING; dumpStack appends an "h" after it.
     */
    public static String convertStateHex(Thread.State t) {
        long intValue = 0;
        if (t.equals(Thread.State.BLOCKED))
            intValue += BLOCKED;
        if (t.equals(Thread.State.WAITING))
            intValue += WAIT_INDEFINITELY;
        if (t.equals(Thread.State.TIMED_WAITING))
            intValue += WAIT_WITH_TIME;
        if (t.equals(Thread.State.RUNNABLE))
            intValue += RUNNABLE;
        if (t.equals(Thread.State.NEW))
            intValue += NEW;
        if (t.equals(Thread.State.TERMINATED))
            intValue += TERMINATED;
        return Long.toHexString(intValue);
    }

    /**
     * Before a wrap it prints slots 0 to counter - 1, and nothing when counter is 0. After a wrap
     * it starts one past counter and stops on reaching counter: with 1000 slots and counter 5 it
     * prints slots 6 to 999, then 0 to 4.
     */
    public static synchronized void dumpStack() {
        int idx;
        performPrint("REPORT STARTS\t" + System.nanoTime() + "\n");

        String oneLine, lookup = "usi.instrumentation";
        if (filledOnce) {
            idx = (counter + 1) % EpisodeTracker.bufferSize;
        } else {
            idx = 0;
        }
        boolean inLiLa = false;

        while (idx != counter) {
            Iterator<Thread> iter = stack[idx].keySet().iterator();
            Set<Thread> keys = stack[idx].keySet();
            // The "#" header names the thread doing the dump, not a sampled one, and always prints
            // 0 in the episode column of the legend.
            oneLine = "#\t"
                    + keys.size()
                    + "\t"
                    + Thread.currentThread().getId()
                    + "\t"
                    + Thread.currentThread().getName() + "\t0\t" + time[idx]
                    + "\n";
            performPrint(oneLine);

            while (iter.hasNext()) {
                inLiLa = false;
                Thread current = iter.next();
                StackTraceElement[] stackDump = stack[idx].get(current);
                // One "@" line per sampled thread: frame count, state in hex and decimal, name and
                // id.
                oneLine = "@\t" + stackDump.length + "\t"
                        + convertStateHex(state[idx].get(current)) + "h\t"
                        + convertState(state[idx].get(current)) + "\t"
                        + current.getName() + "\t" + current.getId() + "\n";
                performPrint(oneLine);
                for (int i = 0; i < stackDump.length; i++) {
                    // Class names are written in internal form, so java.lang.Thread becomes
                    // "Ljava/lang/Thread;".
                    oneLine = "%\t" + stackDump[i].getMethodName() + "\tL"
                            + stackDump[i].getClassName().replace('.', '/')
                            + ";\n";
                    // The "&" line after the frames says whether any frame belongs to a class
                    // whose name contains "usi.instrumentation".
                    if (stackDump[i].getClassName().contains(lookup))
                        inLiLa = true;
                    performPrint(oneLine);
                }
                if (inLiLa)
                    performPrint("&\ttrue\n");
                else
                    performPrint("&\tfalse\n");
            }

            idx = (idx + 1) % EpisodeTracker.bufferSize;
            // Each slot ends with a "!" line carrying the time it was printed, not the sample
            // time.
            performPrint("!\t" + System.nanoTime() + "\n");
        }
        // Empties the ring after the report. The sampling loop waits for the whole dump, as both
        // hold the class lock.
        counter = 0;
        filledOnce = false;

        performPrint("REPORT ENDS\n");
    }

    public void run() {
        // The "$" legend lines, written once per thread start, name the columns of the "#", "@"
        // and "%" lines.
        performPrint("$\t#\tnumberOfThreads\tthreadID\tthreadName\tcurrentEpisode\tcurrentTime\n");
        performPrint("$\t@\tthreadStackSize\tthreadStateInHex\tthreadStateInDec\tthreadName\tthreadID\n");
        performPrint("$\t%\tmethodName\tdeclaringClassName\n");
        while (!EpisodeTracker.killProfilers) {
            try {
                // Any exception, including an interrupt during the sleep, is swallowed and the
                // loop goes on until killProfilers is set.
                Thread.sleep(EpisodeTracker.delayMs);
                synchronized (FlyBy.class) {
                    time[counter] = System.nanoTime();
                    stack[counter] = Thread.getAllStackTraces();
                    // States are read after the stacks are taken, so a thread may have changed
                    // state in between.
                    state[counter] = new HashMap<Thread, Thread.State>();
                    for (Thread sampled : stack[counter].keySet())
                        state[counter].put(sampled, sampled.getState());
                    counter = (counter + 1) % EpisodeTracker.bufferSize;
                    // A wrap back to 0 marks the whole ring as filled, and later samples overwrite
                    // the oldest slots.
                    if (counter == 0)
                        filledOnce = true;
                }
            } catch (Exception e) {
            }
        }
    }
}
