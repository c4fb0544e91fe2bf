/*
 * Drives the profiler by hand the way an instrumented host would. With a directory argument it
 * points the trace and sampling outputs at files there. It then tunes the tracker, starts the
 * FlyBy sampler on a daemon thread and registers a call-back that prints each slow end. Three
 * episodes follow: two are closed and the third is left open with a listener call pending. The
 * shutdown sequence stops the sampler, closes open events with flushEnd, dumps the samples, and
 * flushes both printers before closing any files.
 */
import java.awt.Canvas;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;

import usi.bubbles.FlyBy;
import usi.instrumentation.EpisodeTracker;
import usi.instrumentation.LagHunterCallBack;
import usi.instrumentation.PrintTime;
import usi.instrumentation.Profiler;

/**
 * Plays the host, an instrumented application. With no argument everything goes to standard
 * output; with a directory the episode trace and the FlyBy report go there as files of
 * compressed blocks. Run after the build: java -cp target/classes examples/TraceExample.java [dir]
 */
public class TraceExample {

    static final String CALLER = "examples/TraceExample";

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            // Set before the first episode so every trace line goes to the files; they are closed
            // only at the very end, after both performPrint calls.
            Profiler.outputTraceFileHandler = new FileOutputStream(new File(args[0], "trace.lila"));
            Profiler.outputTraceFlybySamplingFileHandler = new FileOutputStream(new File(args[0], "flyby.lila"));
        }
        EpisodeTracker.delayMs = 10;
        // 50_000_000 ns is 50 ms, so the 80 ms listener of episode 1 reaches the threshold and
        // reaches the call-back, while the 5 ms paint of episode 2 stays below it.
        EpisodeTracker.longLatencyThreshold = 50_000_000L;
        Thread sampler = new Thread(new FlyBy(), "FlyBy");
        // As a daemon the sampler cannot keep the JVM alive; it is still stopped through
        // killProfilers and joined before its ring is dumped.
        sampler.setDaemon(true);
        sampler.start();
        // Each method prints one line for an end that reached the threshold, with the duration in
        // microseconds.
        PrintTime.registerCallBack(new LagHunterCallBack() {
            public void notifyLongListener(String className, String methodName, String descriptor,
                                           long durationMicros, long startTime, long timeStamp) {
                System.out.println("call-back: slow listener " + className + "." + methodName
                        + descriptor + " took " + durationMicros + " us");
            }
            public void notifyLongPaint(String className, String methodName, String descriptor,
                                        long durationMicros, long startTime, long timeStamp) {
                System.out.println("call-back: slow paint " + className + "." + methodName + " took " + durationMicros + " us");
            }
            public void notifyLongNative(String className, String methodName, String descriptor,
                                         long durationMicros, long startTime, long timeStamp) {
                System.out.println("call-back: slow native I/O " + className + "." + methodName + " took " + durationMicros + " us");
            }
            public void notifyLongEpisode(long durationMicros, long startTime) {
                System.out.println("call-back: long event of " + durationMicros + " us");
            }
        });

        // Episode 1: a slow listener call.
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            }
        };
        String listenerMethod = "actionPerformed:(Ljava/awt/event/ActionEvent;)V";
        Profiler.episodeStart();
        // Type code 1 marks a listener call; start and stop carry the same target, caller, method
        // and code.
        PrintTime.start(listener, CALLER, "fireAction", listenerMethod, 1);
        Thread.sleep(80);
        PrintTime.stop(listener, CALLER, "fireAction", listenerMethod, 1);
        Profiler.episodeEnd();

        // Episode 2: a paint call, with a comment in the trace.
        Canvas canvas = new Canvas();
        Profiler.episodeStart();
        // The pushed text becomes a trace line of its own inside the episode.
        PrintTime.push("repainting the canvas");
        // Type code 2 marks a paint call.
        PrintTime.start(canvas, CALLER, "repaint", "paint:(Ljava/awt/Graphics;)V", 2);
        Thread.sleep(5);
        PrintTime.stop(canvas, CALLER, "repaint", "paint:(Ljava/awt/Graphics;)V", 2);
        Profiler.episodeEnd();

        // Episode 3 is left open, with a listener call in it, for flushEnd to close.
        Profiler.episodeStart();
        PrintTime.start(listener, CALLER, "fireAction", listenerMethod, 1);
        // No stop or episodeEnd follows, so the listener call and the episode are still open at
        // shutdown.
        Thread.sleep(50);

        // Shutdown, as the host does it.
        EpisodeTracker.killProfilers = true;
        sampler.join();
        EpisodeTracker.flushEnd();
        FlyBy.dumpStack();
        EpisodeTracker.shutdownFlag = true;
        // The empty string adds nothing; with shutdownFlag set the call only pushes out what is
        // buffered.
        EpisodeTracker.performPrint("");
        FlyBy.performPrint("");
        if (args.length > 0) {
            // Closed only after both printers have flushed their last blocks.
            Profiler.outputTraceFileHandler.close();
            Profiler.outputTraceFlybySamplingFileHandler.close();
        }
    }
}
