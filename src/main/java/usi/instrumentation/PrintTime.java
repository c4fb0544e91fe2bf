/*
 * Forwards instrumented call and return hooks to Profiler, casting their Object arguments to the
 * String or LagHunterCallBack types that Profiler expects. When EpisodeTracker.printLiLaCosts is
 * set, start and stop time each forwarded call with System.nanoTime and fold the duration into
 * shared statistics: a call count, the longest duration, a running total and an 11-slot latency
 * histogram. All of these are public static fields shared by every thread, and the synchronized
 * static methods update them one at a time under the class monitor. callGC stands apart and is not
 * synchronized.
 */
package usi.instrumentation;

@SuppressWarnings("restriction")
public final class PrintTime {

    /**
     * Number of timed start and stop invocations together; it only grows while printLiLaCosts is
     * true.
     */
    public static long count = 0;
    /**
     * Scratch timestamps of the most recent timed forwarding, meaningful only inside a
     * synchronized start or stop.
     */
    public static long startTime;
    public static long stopTime;
    /**
     * Longest single forwarding duration seen, in nanoseconds, starting from Java's default of 0.
     */
    public static long maxTime;
    /**
     * Sum of all timed forwarding durations in nanoseconds; dividing by count gives the mean.
     */
    public static long total = 0;
    /**
     * Slot 0 counts durations above 1 ms up to 10 ms, slot k (1..9) counts those above 10k ms up
     * to 10(k+1) ms, and slot 10 counts those above 100 ms; durations of 1 ms or less are not
     * counted anywhere.
     */
    public static long[] profileLatencyCount = new long[11];
    /**
     * Countdown used by callGC, distinct from the loop variable of the same name in the static
     * block.
     */
    public static int i=255;

    static {
        for (int i=0; i<11; i++) 
            profileLatencyCount[i]=0;
    }

    /**
     * The post-decrement tests the old value, so counting down from 255 to 0 takes 256 calls, and
     * System.gc runs on every 256th call before the counter is reset to 255.
     */
    public static void callGC() {
    	if (i--==0) {
    		i=255;
    		System.gc();
    	}
    }
    


    /**
     * The cast throws ClassCastException if the argument is not a String; the comment goes to the
     * calling thread's EpisodeTracker.
     */
    public synchronized static void push(Object comment) {
    	Profiler.push((String)comment);
    }
    
    public synchronized static void registerCallBack(Object callBack) {
    	Profiler.registerCallBack((LagHunterCallBack)callBack);
    }

    /**
     * Returns outputLiLaTrace without its last 10 characters, so a 20-character name keeps its
     * first 10; a name shorter than 10 characters throws StringIndexOutOfBoundsException.
     */
    public synchronized static String getPrefix() {
        return EpisodeTracker.outputLiLaTrace.substring(0, EpisodeTracker.outputLiLaTrace.length()-10);
    }

    /**
     * Only the Profiler.listenerCall forwarding is timed, not the bookkeeping. For example, a 25
     * ms call is 25_000_000 ns, which exceeds 20_000_000 but not 30_000_000, so it lands in slot
     * 2.
     */
    public synchronized static void start(Object calledClass, Object callerClass, Object callerMethodName, Object calledMethodName, int type) {
    	if(EpisodeTracker.printLiLaCosts)  {
	        count++;
	        startTime = System.nanoTime();
	        Profiler.listenerCall(calledClass, (String)callerClass, (String)callerMethodName, (String)calledMethodName, type);
	        stopTime = System.nanoTime();
            // maxTime is compared against the same difference that the histogram uses, so both see
            // one consistent duration.
            if (stopTime - startTime > maxTime) maxTime = stopTime-startTime;
	        // latency histogram: calls over 1 ms, bucketed by 10 ms steps up to 100 ms
	        if ((stopTime - startTime) > 1_000_000) {
	        	if ((stopTime - startTime) > 10_000_000) {
	        		if ((stopTime - startTime) > 20_000_000) {
	        			if ((stopTime - startTime) > 30_000_000) {
	        				if ((stopTime - startTime) > 40_000_000) {
	        					if ((stopTime - startTime) > 50_000_000) {
	        						if ((stopTime - startTime) > 60_000_000) {
	        							if ((stopTime - startTime) > 70_000_000) {
	        								if ((stopTime - startTime) > 80_000_000) {
	        									if ((stopTime - startTime) > 90_000_000) {
	        										if ((stopTime - startTime) > 100_000_000) {
	        											profileLatencyCount[10]++;
	        										} else {
	        			        						profileLatencyCount[9]++;
	        										} 
	        									} else {
	        			        					profileLatencyCount[8]++;
	        									}
	        								} else {
	        			        				profileLatencyCount[7]++;
	        								}
	        							} else {
	        			        			profileLatencyCount[6]++;
	        							}
	        						} else {
	        			        		profileLatencyCount[5]++;	
	        						}
	        					} else {
	        		        		profileLatencyCount[4]++;
	        					}
	        				} else {
	        				profileLatencyCount[3]++;
	        				}
	        			} else {
	        			profileLatencyCount[2]++;
	        			}
	        		} else {
	        		profileLatencyCount[1]++;
	        		}
	        	} else {
	        		profileLatencyCount[0]++;
	        	}
	        }
	        total += (stopTime - startTime);
    	} else Profiler.listenerCall(calledClass, (String)callerClass, (String)callerMethodName, (String)calledMethodName, type);
    }

    /**
     * Mirrors start for returns through Profiler.listenerReturn, feeding the same counters, so
     * count, total and the histogram combine calls and returns.
     */
    public synchronized static void stop(Object calledClass, Object callerClass, Object callerMethodName, Object calledMethodName, int type) {
    	if(EpisodeTracker.printLiLaCosts) {
	        count++;
	        startTime = System.nanoTime();
	        Profiler.listenerReturn(calledClass, (String)callerClass, (String)callerMethodName, (String)calledMethodName, type);
	        stopTime = System.nanoTime();
            if (stopTime - startTime > maxTime) maxTime = stopTime-startTime;
	        // latency histogram: returns over 1 ms, bucketed by 10 ms steps up to 100 ms
	        if ((stopTime - startTime) > 1_000_000) {
	        	if ((stopTime - startTime) > 10_000_000) {
	        		if ((stopTime - startTime) > 20_000_000) {
	        			if ((stopTime - startTime) > 30_000_000) {
	        				if ((stopTime - startTime) > 40_000_000) {
	        					if ((stopTime - startTime) > 50_000_000) {
	        						if ((stopTime - startTime) > 60_000_000) {
	        							if ((stopTime - startTime) > 70_000_000) {
	        								if ((stopTime - startTime) > 80_000_000) {
	        									if ((stopTime - startTime) > 90_000_000) {
	        										if ((stopTime - startTime) > 100_000_000) {
	        											profileLatencyCount[10]++;
	        										} else {
	        			        						profileLatencyCount[9]++;
	        										} 
	        									} else {
	        			        					profileLatencyCount[8]++;
	        									}
	        								} else {
	        			        				profileLatencyCount[7]++;
	        								}
	        							} else {
	        			        			profileLatencyCount[6]++;
	        							}
	        						} else {
	        			        		profileLatencyCount[5]++;	
	        						}
	        					} else {
	        		        		profileLatencyCount[4]++;
	        					}
	        				} else {
	        				profileLatencyCount[3]++;
	        				}
	        			} else {
	        			profileLatencyCount[2]++;
	        			}
	        		} else {
	        		profileLatencyCount[1]++;
	        		}
	        	} else {
	        		profileLatencyCount[0]++;
	        	}
	        }
	        total += (stopTime - startTime);
    	} else Profiler.listenerReturn(calledClass, (String)callerClass, (String)callerMethodName, (String)calledMethodName, type);
    }
}
