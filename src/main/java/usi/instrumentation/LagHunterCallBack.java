package usi.instrumentation;

/**
 * Handed in by the host through Profiler.registerCallBack or PrintTime.registerCallBack, and told
 * of ends that last at least EpisodeTracker.longLatencyThreshold. Durations are in microseconds,
 * time stamps in nanoseconds.
 */
public interface LagHunterCallBack {

    /**
     * methodName and descriptor arrive split at the colon of a string such as "run:()V".
     */
    void notifyLongListener(String className, String methodName, String descriptor,
                            long durationMicros, long startTime, long timeStamp);

    void notifyLongPaint(String className, String methodName, String descriptor,
                         long durationMicros, long startTime, long timeStamp);

    void notifyLongNative(String className, String methodName, String descriptor,
                          long durationMicros, long startTime, long timeStamp);

    /**
     * ProfilerTest expects startTime to match the last stamp of the slow listenerCall line.
     */
    void notifyLongEpisode(long durationMicros, long startTime);
}
