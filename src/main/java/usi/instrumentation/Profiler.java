/*
 * Turns instrumentation hooks into start and end events on an EpisodeTracker owned by the calling
 * thread, which the ThreadLocal creates on first use. listenerCall and listenerReturn resolve a
 * class name and category from an integer type code, convert the caller's slash-separated class
 * name to dots and hand everything to the tracker. A single static OK flag, shared by all threads,
 * gates those two methods. The episode, invocation and instrumentation start methods set the flag
 * true, and nothing shown sets it false. episodeStart also records its tracker in lastUsed.
 */
package usi.instrumentation;

import java.awt.Component;
import java.io.FileOutputStream;
import java.util.EventListener;

public final class Profiler {

	public static FileOutputStream outputTraceFileHandler = null;
    public static FileOutputStream outputTraceSamplingFileHandler = null;
    public static FileOutputStream outputTraceFlybySamplingFileHandler = null;
    public static FileOutputStream outputTraceGCFileHandler = null;

    /**
     * Each thread gets its own tracker, so events from different threads never interleave in one
     * tracker; initialValue runs once per thread on that thread's first get.
     */
    public static ThreadLocal<EpisodeTracker> episode = new ThreadLocal<EpisodeTracker>() {
    	@Override
    	protected synchronized EpisodeTracker initialValue() {
    		return new EpisodeTracker();
    	}
    };
    
    /**
     * Category labels passed as the tracker's first argument.
     */
    public static String paint = "paint";
	public static String listener = "listener";
	public static String nativeIO = "nativeIO";
    /**
     * Passed as the last argument on call events, while return events pass the empty string
     * instead.
     */
    private static String file = "PluginInfoDisabled";
    private static String call="Call";
    private static String returN="Return";
    /**
     * Dotted caller name from the latest listener event; a single field shared by every thread.
     */
    private static String replacement;
    private static String nothing="";

	/**
	 * Type codes must match the int that instrumented code passes to PrintTime.start and stop; any
	 * other value produces error placeholders.
	 */
	private static int int_listener = 1;
	private static int int_component = 2;
	private static int int_jcomponent = 3;
	private static int int_nativeIO = 4;
	private static boolean OK = true;
    
    /**
     * Tracker of whichever thread most recently called episodeStart.
     */
    public static EpisodeTracker lastUsed = null;
    
	public static void push(String comment) {
		EpisodeTracker myEpisode = episode.get();
		myEpisode.push(comment);
	}
	
	public static void registerCallBack(LagHunterCallBack callBack) {
		EpisodeTracker myEpisode = episode.get();
		myEpisode.registerCallBack(callBack);
	}
	
	public static void episodeStart() {
		OK = true;
		long threadId = Thread.currentThread().getId();
		long timeStamp = System.nanoTime();
		EpisodeTracker myEpisode = episode.get();

		// Episode markers carry no class, method or caller, so those arguments are null.
		myEpisode.newEventStart("episodeStart", "", null, null, null, null, threadId, timeStamp, null);
		lastUsed = myEpisode;
	}

	public static void episodeEnd() {
		long threadId = Thread.currentThread().getId();
		long timeStamp = System.nanoTime();
		EpisodeTracker myEpisode = episode.get();
		myEpisode.newEventEnd("episodeEnd", "", null, null, null, null, threadId, timeStamp, null);
	}

	public static void invocationEventStart(Object o) {
		OK = true;
		long threadId = Thread.currentThread().getId();
		long timeStamp = System.nanoTime();
		EpisodeTracker myEpisode = episode.get();
		// o must be non-null, because its runtime class name is recorded as the event's class.
		myEpisode.newEventStart("invocationEventStart", "", o.getClass().getName(), null, null, null, threadId, timeStamp, null);
	}

	public static void invocationEventEnd(Object o) {
		long threadId = Thread.currentThread().getId();
		long timeStamp = System.nanoTime();
		EpisodeTracker myEpisode = episode.get();
		myEpisode.newEventEnd("invocationEventEnd", "", o.getClass().getName(), null, null, null, threadId, timeStamp, null);
	}

	public static void instrumentationStart() {
		OK = true;
		long threadId = Thread.currentThread().getId();
		long timeStamp = System.nanoTime();
		EpisodeTracker myEpisode = episode.get();
		myEpisode.newEventStart("instrumentationStart", "", null, null, null, null, threadId, timeStamp, null);
	}

	public static void instrumentationEnd() {
		long threadId = Thread.currentThread().getId();
		long timeStamp = System.nanoTime();
		EpisodeTracker myEpisode = episode.get();
		myEpisode.newEventEnd("instrumentationEnd", "", null, null, null, null, threadId, timeStamp, null);
	}

	/**
	 * For types 1 to 3 the cast throws ClassCastException unless calledClass is an EventListener
	 * or a Component. Casting does not change getClass, so the recorded name is always the runtime
	 * class. The timestamp is taken after the name is resolved.
	 */
	public static void listenerCall(Object calledClass, String callerClass, String callerMethodName, String calledMethodName, int type) {
		if (OK) {
			long threadId = Thread.currentThread().getId();
			String className, callType;
			if (type==int_component) { //Component
				className = ((Component)calledClass).getClass().getName();
				callType=paint;
			} else if (type==int_jcomponent) { //JComponent
				className = ((Component)calledClass).getClass().getName();
				callType=paint;
			} else if (type==int_listener) { //Listener
				className = ((EventListener)calledClass).getClass().getName();
				callType=listener;
			} else if (type==int_nativeIO) { //native I/O
				className = calledClass.getClass().getName();
				callType=nativeIO;
			} else {
				className = "ErrorClassName";
				callType = "ErrorType";
			}
			long timeStamp = System.nanoTime();
			// For example "javax/swing/JButton" becomes "javax.swing.JButton"; a null callerClass
			// throws NullPointerException here.
			replacement = callerClass.replace('/', '.');
			EpisodeTracker myEpisode = episode.get();
			myEpisode.newEventStart(callType, call, className, calledMethodName, replacement, callerMethodName, threadId, timeStamp, file);
		}
	}
	
	/**
	 * Mirror of listenerCall that closes the event with newEventEnd, passing returN and the empty
	 * string where calls pass call and file.
	 */
	public static void listenerReturn(Object calledClass, String callerClass, String callerMethodName, String calledMethodName, int type) {
		if (OK) {
			long threadId = Thread.currentThread().getId();
			String className, callType;
			if (type==int_component) { //Component
				className = ((Component)calledClass).getClass().getName();
				callType=paint;
			} else if (type==int_jcomponent) { //JComponent
				className = ((Component)calledClass).getClass().getName();
				callType=paint;
			} else if (type==int_listener) { //Listener
				className = ((EventListener)calledClass).getClass().getName();
				callType=listener;
			} else if (type==int_nativeIO) { //native I/O
				className = calledClass.getClass().getName();
				callType=nativeIO;
			} else {
				className = "ErrorClassName";
				callType = "ErrorType";
			}
			long timeStamp = System.nanoTime();
			replacement = callerClass.replace('/', '.');
			EpisodeTracker myEpisode = episode.get();
			myEpisode.newEventEnd(callType, returN, className, calledMethodName, replacement, callerMethodName, threadId, timeStamp, nothing);
		}
	}
}
