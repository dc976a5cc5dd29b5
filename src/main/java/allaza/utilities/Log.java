package allaza.utilities;

import android.content.Context;

import io.sentry.Sentry;

/**
 * Basic RockStar logging tool simplifies Android tagging and tracing.
 */
public class Log {

	// ////////////////////////////////////////
	// PUBLIC MEMBERS
	//

	/**
	 * Flag to enable debug level logging.
	 */
	public boolean debugEnabled = true;

	/**
	 * Flag to enable info level logging.
	 */
	public boolean infoEnabled = true;

	/**
	 * Flag to enable error level logging.
	 */
	public boolean errorEnabled = true;

	// ////////////////////////////////////////
	// PRIVATE MEMBERS
	//

	private static boolean _loggingInitialized = false;

	/**
	 * Tag appended to the prefix of every log entry.
	 */
	private final String tag;

	/**
	 * Set when the class loads, and every entry's tag carries the milliseconds elapsed since then.
	 */
	private static final long launchTime = System.currentTimeMillis();

	// ////////////////////////////////////////
	// PUBLIC METHODS
	//

	/**
	 * Creates a new log instance with all levels enabled.
	 * 
	 * @param tag
	 *            The static log tag.
	 */
	public Log(final String tag) {
		this.tag = tag;
	}

	/**
	 * Creates a new log instance with fine-tuned features.
	 * 
	 * @param tag
	 *            The static log tag.
	 * @param debugEnabled
	 *            {@link #debugEnabled}
	 * @param infoEnabled
	 *            {@link #infoEnabled}
	 * @param errorEnabled
	 *            {@link #errorEnabled}
	 */
	public Log(final String tag, final boolean debugEnabled, final boolean infoEnabled, final boolean errorEnabled) {
		this.tag = tag;
		this.debugEnabled = debugEnabled;
		this.infoEnabled = infoEnabled;
		this.errorEnabled = errorEnabled;
	}

	/**
	 * Marks logging as initialized; later calls do nothing.
	 * 
	 * @param c
	 *            The current context.
	 */
	public static void init(final Context c) {
		// Only sets the flag, and the context is never used.
		if (_loggingInitialized)
			return;

		_loggingInitialized = true;
	}

	public void debug(final String message) {
		if (!debugEnabled)
			return;
		android.util.Log.d("AllaZa@" + (System.currentTimeMillis() - launchTime) + ": " + tag, message);
	}

	/**
	 * Records the call site, so error(String) still sends a stack trace to logcat and Sentry when
	 * no exception exists.
	 */
	private static class StackTraceHolder extends Throwable {
		StackTraceHolder(String msg) {
			super(msg);
		}
	}

	public void error(final String message) {
		if (!errorEnabled)
			return;
		error(message, new StackTraceHolder(message).fillInStackTrace());
	}

	public void error(final String message, final Throwable t) {
		if (!errorEnabled)
			return;

		android.util.Log.e("AllaZa@" + (System.currentTimeMillis() - launchTime) + ": " + tag, message, t);
		// Every error that passes errorEnabled is sent to Sentry as well as logcat.
		Sentry.captureException(t);
	}

	public void info(final String message) {
		if (!infoEnabled)
			return;
		android.util.Log.i("AllaZa@" + (System.currentTimeMillis() - launchTime) + ": " + tag, message);
	}
}
