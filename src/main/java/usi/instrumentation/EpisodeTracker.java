/*
 * Tracks nested start and end events in parallel per-instance arrays used as a stack, and writes
 * them as indented tab-separated text through the static performPrint. newEventStart pushes an
 * event; newEventEnd pairs each end with the top of the stack and either prints it together with
 * its not yet printed ancestors, or folds it into its parent's skipped totals. flushEnd closes
 * whatever is still open on Profiler.lastUsed by making up matching ends. The static fields hold
 * run-wide settings and one output buffer shared by all trackers, which is written as
 * length-prefixed QuickLZ blocks.
 */
package usi.instrumentation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import usi.compress.QuickLZ;

/**
 * Keeps a per-instance stack of open events, capped at maxElements; deeper starts are only counted
 * in droppedEvents, and their ends are skipped. It writes events as nested text into a shared
 * static trace buffer. Events that end within filterThreshold are folded into
 * their parent's skipped counters instead of being printed.
 */
public class EpisodeTracker {

    /*
     * compress the buffer only when full
     */

    // buffer used to collect the trace output
    private static int MAX_ALLOWED_BUF_SIZE = 10000000 + 2000;
    /**
     * performPrint flushes once the buffer holds more than this many bytes; MAX_ALLOWED_BUF_SIZE
     * adds 2000 bytes of room for the line that crosses it.
     */
    private static int BUF_SIZE = 10 * 1000 * 1000;
    public static volatile String outputLiLaTrace = "";
    public static volatile String outputTraceDirectory;
    public static volatile String remoteTraceDirectory = "";
    public static volatile long createDirectory = 0;
    public static volatile long currentThreadID = 0;
    public static volatile String threadName = "";
    public static volatile int stackDepth = Integer.MAX_VALUE;
    public static volatile int samplingRatio = 1000000;
    public static volatile String password = "";
    public static volatile String userName = "";
    public static volatile String server = "";
    public static volatile String classCacheFile = "";
    public static volatile long uploadParentship = 0;
    /**
     * FlyBy sleeps delayMs between samples and sizes its ring by bufferSize; the ring arrays are
     * allocated when FlyBy is first initialized, so a later change to bufferSize does not resize
     * them.
     */
    public static volatile int delayMs = 100;
    public static volatile int bufferSize = 1000;
    // In case you want to kill the trace extraction process
    public static boolean killProfilers = false;
    public long instrTime = 0;

    /**
     * Index of the lowest open event whose start line has not been printed yet; printStack starts
     * there.
     */
    private int stackBoundary = 0;
    /**
     * Nesting level of the printed text: each printed start adds one and each printed end takes
     * one away before it is written.
     */
    private int indentation = 0;
    /**
     * 100 spaces from which getIndent cuts the indent.
     */
    private final String SPACES;
    public int numInstrClass = 0;

    private String[] eventType;
    private String[] eventFinishing;
    private String[] callerClassName;
    private String[] callerMethodName;
    private String[] calledClassName;
    private String[] calledMethodName;
    private String[] plugin;
    private long[] timeStamp;
    private long[] threadId;
    private long[] skippedTime;
    private long[] instrumentedTime;
    private int[] skippedEvents;
    private int[] instrumentedClasses;

    /**
     * Number of open events, which is also the slot the next start is written to.
     */
    private int totalEvents;
    private int maxElements;
    /**
     * Starts ignored because the stack was full; each later end consumes one of these before any
     * open event is popped.
     */
    private int droppedEvents;
    private List<LagHunterCallBack> callBackListener;

    // Extra information...
    public static boolean printLiLaCosts = false;
    /**
     * An end is printed only if its duration, in the units of the timestamps passed in, is greater
     * than this; with 0 any event of positive length is printed.
     */
    public static long filterThreshold = 0;
    // Keep track of last timeStamp seen
    public static long lastTimeStampSeen = 0;

    // Just remember how much work is skipped while at zero depth
    public static long zeroSkippedTime = 0;
    public static int zeroSkippedEvent = 0;

    public static boolean perfmon2Enabled = false;
    public static boolean perfcounterEnabled = false;

    // LongLatency events
    // LIST all Episodes taking more than longLatencyThreshold
    // -1 indicates no long-latency information printed
    // Otherwise, longLatencyThreshold is in nanoseconds
    public static long longLatencyThreshold = -1;
    private static byte[] currentBuf = new byte[MAX_ALLOWED_BUF_SIZE];

    // next free location in the buffer
    private static int currentBufSize = 0;

    /**
     * The stack holds at most 1000 open events; all arrays share that length and are indexed
     * together.
     */
    public EpisodeTracker() {
        // Space for the indent
        char[] chars = new char[100];
        for (int i = 0; i < chars.length; i++)
            chars[i] = ' ';
        SPACES = new String(chars);
        totalEvents = 0;
        // Keep a limit on the number of events to track
        maxElements = 1000;

        calledClassName = new String[maxElements];
        calledMethodName = new String[maxElements];
        callerClassName = new String[maxElements];
        callerMethodName = new String[maxElements];
        eventType = new String[maxElements];

        eventFinishing = new String[maxElements];
        timeStamp = new long[maxElements];
        threadId = new long[maxElements];

        // Support for output filtering
        skippedTime = new long[maxElements];
        skippedEvents = new int[maxElements];
        instrumentedClasses = new int[maxElements];
        instrumentedTime = new long[maxElements];
        plugin = new String[maxElements];
        callBackListener = null;
    }

    private String getIndent() {
        // For example, with indentation 3 this returns the last 3 spaces. Deeper levels get all
        // 100 spaces; a negative value throws.
        return SPACES.substring(SPACES.length() - Math.min(indentation, SPACES.length()));
    }

    /**
     * Writes the text as one raw line, outside the indentation.
     */
    public void push(String comment) {
        performPrint(comment + "\n");
    }

    /**
     * The listener list is created on first registration; registering the same callback twice
     * makes it be notified twice.
     */
    public void registerCallBack(LagHunterCallBack callBack) {
        if (callBackListener == null) {
            callBackListener = new ArrayList<LagHunterCallBack>();
        }
        callBackListener.add(callBack);
    }

    /**
     * While the stack is empty only a type starting with "episode" is pushed; any other start at
     * depth 0 is ignored without being counted as dropped, so its end later finds no open event or
     * closes an unrelated one.
     */
    public void newEventStart(String eventType, String finishing,
                              String calledClassName, String calledMethodName,
                              String callerClassName, String callerMethodName,
                              long threadId, long timeStamp, String plugin) {
        // Filter out anything that is not an episodeStart at the beginning of a
        // new stack
        if (totalEvents == maxElements)
            droppedEvents++;
        else if (totalEvents != 0 || eventType.startsWith("episode")) {
            // These are static and shared by all trackers, so they hold whichever thread pushed
            // last.
            EpisodeTracker.currentThreadID = threadId;
            EpisodeTracker.threadName = Thread.currentThread().getName();

            this.plugin[totalEvents] = plugin;

            this.eventType[totalEvents] = eventType;
            this.eventFinishing[totalEvents] = finishing;

            this.threadId[totalEvents] = threadId;
            this.timeStamp[totalEvents] = timeStamp;
            lastTimeStampSeen = timeStamp;

            this.calledClassName[totalEvents] = calledClassName;
            this.calledMethodName[totalEvents] = calledMethodName;
            this.callerClassName[totalEvents] = callerClassName;
            this.callerMethodName[totalEvents] = callerMethodName;

            // Slots are reused after pops, so the accumulators must be reset for the new event.
            skippedEvents[totalEvents] = 0;
            skippedTime[totalEvents] = 0;
            instrumentedClasses[totalEvents] = 0;
            // The post-increment pushes the event only after every field of its slot is filled.
            instrumentedTime[totalEvents++] = 0;
        }
    }

    private void popTopElementFromAllStacks() {
        // Only the count drops; the slot keeps its values until the next start overwrites them.
        totalEvents--;
    }

    /**
     * Prints the start line of each open event from boundary to the top, raising indentation after
     * each one so that each start is indented one level deeper than the one below it.
     */
    private void printStack(int boundary) {
        for (int counter = boundary; counter < totalEvents; counter++) {
            if (this.eventType[counter].startsWith("episode"))
                performPrint(
                        getIndent() + this.eventType[counter]
                                + this.eventFinishing[counter] + "\t"
                                + this.threadId[counter] + "\t"
                                + this.timeStamp[counter] + "\n");
            else if (this.eventType[counter].startsWith("invocation"))
                performPrint(
                        getIndent() + this.eventType[counter]
                                + this.eventFinishing[counter] + "\t"
                                + this.calledClassName[counter] + "\t"
                                + this.threadId[counter] + "\t"
                                + this.timeStamp[counter] + "\n");
            else if (this.eventType[counter].startsWith("instrumentation"))
                performPrint(
                        getIndent() + this.eventType[counter]
                                + this.eventFinishing[counter] + "\t"
                                + this.threadId[counter] + "\t"
                                + this.timeStamp[counter] + "\n");
            else
                performPrint(getIndent() + this.eventType[counter]
                        + this.eventFinishing[counter] + "\t"
                        + this.plugin[counter] + "\t"
                        + this.calledClassName[counter] + "\t"
                        + this.calledMethodName[counter] + "\t"
                        + this.callerClassName[counter] + "\t"
                        + this.callerMethodName[counter] + "\t"
                        + this.threadId[counter] + "\t"
                        + this.timeStamp[counter] + "\n");
            indentation++;
        }
    }

    /**
     * The end is always paired with the top open event, and its type is not compared with the
     * stored start; the passed type and names are what gets printed. Durations are the passed
     * timeStamp minus the stored start time.
     */
    public void newEventEnd(String eventType, String finishing,
                            String calledClassName, String calledMethodName,
                            String callerClassName, String callerMethodName,
                            long threadId, long timeStamp, String plugin) {

        // An end with no open event is ignored, and so is the end of a dropped start.
        if (droppedEvents > 0)
            droppedEvents--;
        else if (totalEvents > 0) {
            // Accumulate parent and compute cost
            if ((totalEvents > 1) && eventType.startsWith("instrumentation")) {
                // An instrumentation end adds itself plus its own count, and its duration, to the
                // parent's instrumented totals, whether it is printed or filtered.
                instrumentedClasses[totalEvents - 2] = instrumentedClasses[totalEvents - 2]
                        + instrumentedClasses[totalEvents - 1] + 1;
                instrumentedTime[totalEvents - 2] = instrumentedTime[totalEvents - 2]
                        + (timeStamp - this.timeStamp[totalEvents - 1]);
            }

            // Report only if the latency is greater than the specified
            // threshold
            if ((timeStamp - this.timeStamp[totalEvents - 1]) > filterThreshold) {
                // Clean stacks and report episodeStart and episode end if not
                // clean
                printStack(stackBoundary);
                // Example with A, B, C open and stackBoundary 0: a long end of C prints the starts
                // of A, B and C, drops indentation from 3 to 2, prints C's end and sets
                // stackBoundary to 2, which after the pop equals the depth, so nothing is printed
                // twice. If B then ends long, printStack prints nothing and B's end comes out at
                // indent 1.
                indentation--;

                if (eventType.startsWith("episode")) {
                    performPrint(
                            getIndent() + eventType
                                    + finishing
                                    + "\t" + threadId + "\t" + timeStamp);
                    // The trailing columns give the event's own folded children count and time,
                    // then its instrumented count and time.
                    performPrint("\t" + skippedEvents[totalEvents - 1]
                            + "\t" + skippedTime[totalEvents - 1]);
                    performPrint("\t"
                            + instrumentedClasses[totalEvents - 1] + "\t"
                            + instrumentedTime[totalEvents - 1] + "\n");
                } else if (eventType.startsWith("invocation")) {
                    performPrint(getIndent() + eventType
                            + finishing
                            + "\t" + calledClassName
                            + "\t" + threadId + "\t"
                            + timeStamp);
                    performPrint("\t" + skippedEvents[totalEvents - 1]
                            + "\t" + skippedTime[totalEvents - 1]);
                    performPrint("\t"
                            + instrumentedClasses[totalEvents - 1] + "\t"
                            + instrumentedTime[totalEvents - 1] + "\n");
                } else if (eventType.startsWith("instrumentation")) {
                    performPrint(
                            getIndent() + eventType
                                    + finishing
                                    + "\t" + threadId + "\t" + timeStamp);
                    performPrint("\t" + skippedEvents[totalEvents - 1]
                            + "\t" + skippedTime[totalEvents - 1]);
                    performPrint("\t"
                            + instrumentedClasses[totalEvents - 1] + "\t"
                            + instrumentedTime[totalEvents - 1] + "\n");
                } else {
                    // With the default threshold of -1 every such end qualifies. calledMethodName
                    // must hold a ':', since the part after it is passed as a separate argument
                    // and index 1 throws ArrayIndexOutOfBoundsException without it. The duration
                    // is divided by 1000, so 2,500,000 becomes 2500.
                    if (this.callBackListener != null &&
                            (timeStamp - this.timeStamp[totalEvents - 1]) >= longLatencyThreshold) {
                        for (LagHunterCallBack current : this.callBackListener) {
                            if (eventType.equals(Profiler.listener))
                                current.notifyLongListener(
                                        calledClassName,
                                        calledMethodName.split(":")[0],
                                        calledMethodName.split(":")[1],
                                        (timeStamp - this.timeStamp[totalEvents - 1]) / 1000,
                                        this.timeStamp[totalEvents - 1],
                                        this.timeStamp[totalEvents - 1]);
                            else if (eventType.equals(Profiler.paint))
                                current.notifyLongPaint(
                                        calledClassName,
                                        calledMethodName.split(":")[0],
                                        calledMethodName.split(":")[1],
                                        (timeStamp - this.timeStamp[totalEvents - 1]) / 1000,
                                        this.timeStamp[totalEvents - 1],
                                        this.timeStamp[totalEvents - 1]);
                            else if (eventType.equals(Profiler.nativeIO))
                                current.notifyLongNative(
                                        calledClassName,
                                        calledMethodName.split(":")[0],
                                        calledMethodName.split(":")[1],
                                        (timeStamp - this.timeStamp[totalEvents - 1]) / 1000,
                                        this.timeStamp[totalEvents - 1],
                                        this.timeStamp[totalEvents - 1]);
                        }
                    }
                    // Events of any other type print every stored name column.
                    performPrint(
                            getIndent() + eventType
                                    + finishing
                                    + "\t" + plugin
                                    + "\t" + calledClassName
                                    + "\t" + calledMethodName
                                    + "\t" + callerClassName
                                    + "\t" + callerMethodName
                                    + "\t" + threadId + "\t" + timeStamp);
                    performPrint("\t" + skippedEvents[totalEvents - 1]
                            + "\t" + skippedTime[totalEvents - 1]);
                    performPrint("\t"
                            + instrumentedClasses[totalEvents - 1] + "\t"
                            + instrumentedTime[totalEvents - 1] + "\n");
                }

                // Initialize next stack boundary
                stackBoundary = totalEvents - 1;
            } else {
                // Accumulate parent
                if (totalEvents > 1) {
                    // A filtered end adds itself plus everything already folded into it: a child
                    // with 2 skipped events and duration 50 raises its parent by 3 events and 50
                    // time units.
                    skippedEvents[totalEvents - 2] = skippedEvents[totalEvents - 2]
                            + skippedEvents[totalEvents - 1] + 1;
                    skippedTime[totalEvents - 2] = skippedTime[totalEvents - 2]
                            + (timeStamp - this.timeStamp[totalEvents - 1]);
                } else {
                    // At depth 1 there is no parent, so the totals go into the static zero-depth
                    // counters, which the trackers of all threads share.
                    synchronized (EpisodeTracker.class) {
                        zeroSkippedEvent += skippedEvents[0] + 1;
                        zeroSkippedTime += (timeStamp - this.timeStamp[0]);
                    }
                }
            }

            // This fires for every end that reaches the latency threshold, whether printed or
            // filtered.
            if (callBackListener != null
                    && (timeStamp - this.timeStamp[totalEvents - 1]) >= longLatencyThreshold) {
                for (LagHunterCallBack current : callBackListener) {
                    current.notifyLongEpisode(
                            (timeStamp - this.timeStamp[totalEvents - 1]) / 1000,
                            this.timeStamp[totalEvents - 1]);
                }
            }

            // Dumps the call stack of the thread calling newEventEnd, one "%" line per frame, only
            // when a positive threshold is set.
            if (EpisodeTracker.longLatencyThreshold > 0
                    && (timeStamp - this.timeStamp[totalEvents - 1]) >= longLatencyThreshold) {
                StackTraceElement[] stackTrace = new Exception()
                        .getStackTrace();
                performPrint("%\tStack dump start\n");
                for (int i = 0; i < stackTrace.length; i++) {
                    performPrint("%\t" + stackTrace[i].toString() + "\n");
                }
                performPrint("%\tStack dump end\n");
            }

            // The pop comes last because every step above reads the top slot.
            popTopElementFromAllStacks();
            // flushEnd starts its made-up end times from this value.
            lastTimeStampSeen = timeStamp;
        }
    }

    /**
     * Ends are made up from the top down, each 1000 later than the previous timestamp, so with
     * lastTimeStampSeen at 5000 and two open events they end at 6000 and 7000. Start names are
     * mapped to their end names, and an unknown one keeps its stored type. Pending dropped counts
     * are used up first, one per pass, and then each pass pops, so the loop ends.
     */
    public static void flushEnd() {
        if (Profiler.lastUsed == null)
            return;
        EpisodeTracker myEpisode = Profiler.lastUsed;
        String type = null;
        while (myEpisode.totalEvents > 0) {
            lastTimeStampSeen += 1000;
            type = myEpisode.eventType[myEpisode.totalEvents - 1];
            // Calls are stored as a tag plus the finishing "Call", so the start is matched on both.
            String start = type + myEpisode.eventFinishing[myEpisode.totalEvents - 1];
            if (start.equals("episodeStart"))
                type = "episodeEnd";
            else if (start.equals("listenerCall"))
                type = "listenerReturn";
            else if (start.equals("paintCall"))
                type = "paintReturn";
            else if (start.equals("nativeIOCall"))
                type = "nativeIOReturn";
            else if (start.equals("instrumentationStart"))
                type = "instrumentationEnd";
            else if (start.equals("invocationEventStart"))
                type = "invocationEventEnd";
            myEpisode.newEventEnd(type, "",
                    myEpisode.calledClassName[myEpisode.totalEvents - 1],
                    myEpisode.calledMethodName[myEpisode.totalEvents - 1],
                    myEpisode.callerClassName[myEpisode.totalEvents - 1],
                    myEpisode.callerMethodName[myEpisode.totalEvents - 1],
                    myEpisode.threadId[myEpisode.totalEvents - 1],
                    lastTimeStampSeen,
                    myEpisode.plugin[myEpisode.totalEvents - 1]);
        }
    }

    /**
     * Synchronized on the class, so all trackers append to the one buffer in turn; without a trace
     * file handler lines go to standard output and are not buffered.
     */
    public static synchronized void performPrint(String line) {

        if (Profiler.outputTraceFileHandler == null) {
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

                // Setting shutdownFlag does not flush anything by itself; the next call to
                // performPrint writes whatever is buffered.
                if (currentBufSize > BUF_SIZE || shutdownFlag) {
                    // Make a copy of the buffer and then write into the file
                    byte[] tempBuf = new byte[currentBufSize];
                    System.arraycopy(currentBuf, 0, tempBuf, 0, currentBufSize);
                    byte[] compressed = QuickLZ.compress(tempBuf, 3);

                    // write length
                    Profiler.outputTraceFileHandler
                            .write((compressed.length >> 24) & 0xFF);
                    Profiler.outputTraceFileHandler
                            .write((compressed.length >> 16) & 0xFF);
                    Profiler.outputTraceFileHandler
                            .write((compressed.length >> 8) & 0xFF);
                    Profiler.outputTraceFileHandler.write(compressed.length
                            & 0xFF);
                    // and then write data
                    Profiler.outputTraceFileHandler.write(compressed);
                    Profiler.outputTraceFileHandler.flush();
                    currentBufSize = 0;
                }
            } catch (IOException ex) {
                // The block that could not be written is dropped, so the buffer does not overrun.
                currentBufSize = 0;
                System.out
                        .println("Could not write into the output file. Fatal error.");
            }
    }

    /**
     * Read by this class's performPrint and by FlyBy's to force a flush on every line.
     */
    public static boolean shutdownFlag = false;


}
