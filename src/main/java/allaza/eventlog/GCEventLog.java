/*
 * Stores tracked events as rows in a local SQLite table and feeds them to EventProcessingThread.
 * track normalises the arguments into a map, gives the event a unique, strictly increasing
 * millisecond id, stores the args as JSON text and notifies processLock. removeIds queues rows for
 * the thread to delete, and setDelegate installs the receiver and restarts delivery from id 0. The
 * fields the thread reads are guarded by processLock, and the constructor starts the thread only
 * when asked to.
 */
package allaza.eventlog;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

import allaza.utilities.Log;

public class GCEventLog {
	public static class Event {
		public final long id;
		public final String name;
		public final Map<String, Object> args;

		public Event(long id, String name, Map<String, Object> args) {
			this.id = id;
			this.name = name;
			this.args = args;
		}
	}

	/** delegate for events and notifications */
	public interface Delegate {
		/**
		 * hasMore tells the receiver whether further rows remain in the batch currently being
		 * delivered.
		 */
		void onEvent(Event event, boolean hasMore);
	}

	//--------------------------------------------------------------
	// Private Globals
	//--------------------------------------------------------------

	final static Log log = new Log("Eventlog", false, true, true);
	final SQLiteOpenHelper db;
	final static String TABLE = "gameclubevents";
	final Object processLock = new Object();
	/**
	 * Highest id already delivered; the thread selects only rows above it.
	 */
	long startFromId;
	Delegate delegate;
	/**
	 * The processing thread replaces this set with an empty one each time it drains it.
	 */
	HashSet<Long> removeIds = new HashSet<Long>();


	/** the ID of the last track event */
	private static long id;
	private final static Object idLock = new Object();

	private SQLiteOpenHelper getDatabase(Context context) {
		return new SQLiteOpenHelper(context, TABLE, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// id is the INTEGER PRIMARY KEY, which is why track makes ids unique before
				// inserting.
				db.execSQL(String.format("CREATE TABLE %s (`id` INTEGER PRIMARY KEY, `name` TEXT NOT NULL, `args` TEXT NOT NULL);", TABLE));
			}

			@Override
			public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldV, int newV) {
			}
		};
	}

	/**
	 * Args are either one HashMap, used as is, or alternating key/value pairs. In pairs, values
	 * other than String, Integer, Double and Float become strings: ("Step", 5L) stores "5", and an
	 * odd count throws IllegalArgumentException.
	 */
	private long track(boolean toServer, String name, Object... args) {
		Map<String, Object> argsObject = new HashMap<String, Object>();
		if (args.length == 1 && args[0] instanceof HashMap) {
			argsObject = (HashMap) args[0];
		} else {
			if (args.length % 2 == 1) {
				throw new IllegalArgumentException();
			}

			for (int i = 0; i < args.length; i += 2) {
				Object value = args[i + 1];
				if (value != null && !(value instanceof String || value instanceof Integer || value instanceof Double || value instanceof Float))
					value = value.toString();
				// Keys are cast to String, so a non-String key throws ClassCastException.
				argsObject.put((String) args[i], value);
			}
		}

		long nowId = System.currentTimeMillis();
		// Two calls in the same millisecond, both reading 1000, get 1000 and 1001, so ids stay
		// strictly increasing and unique.
		synchronized (idLock) {
			if (nowId <= id)
				nowId = id + 1;
			id = nowId;
		}

		String jsonArgs = new JSONObject(argsObject).toString();
		log.info(String.format("%s %s #%d", name, jsonArgs, nowId));
		Event event = new Event(nowId, name, argsObject);

		/* Add to database */
		synchronized (processLock) {
			ContentValues values = new ContentValues();
			values.put("id", event.id);
			values.put("name", event.name);
			values.put("args", (new JSONObject(event.args)).toString());
			SQLiteDatabase writableDatabase = db.getWritableDatabase();
			writableDatabase.insert(TABLE, null, values);
			processLock.notify();
		}

		return event.id;
	}

	//--------------------------------------------------------------
	// Public Interface
	//--------------------------------------------------------------

	public GCEventLog(Application app, boolean process) {
		db = getDatabase(app.getApplicationContext());
		if (process) {
			// Without processing, events are only written to the table and wait for an instance
			// that has a thread.
			new EventProcessingThread(this).start();
		}
	}


	//--------------------------------------------------------------
	// Track Methods.
	//--------------------------------------------------------------

	public long track(String name, Object... args) {
		return track(true, name, args);
	}

	public long trackInternalOnly(String name, Object... args) {
		return track(false, name, args);
	}

	/**
	 * Maps game event names to tracked events, prefixing most of them with "Game ". Names not
	 * listed are dropped. For "Level Completed" and "Level Started", an empty bucket means the
	 * level number is used instead, so level 7 is stored as the string "7".
	 */
	public void logCustomGameEvent(String name, long level, long score, long duration, String bucket, String campaignId, String campaignName) {
		String eventName = String.format("Game %s", name);
		switch (name) {
			case "Onboarding Step":
				track(eventName, "Step", level);
				break;
			case "Mode Played":
			case "Mode Tapped":
				track(eventName, "Game Mode", bucket);
				break;
			case "onboarding.complete":
				track("Game Onboarding Completed");
				break;
			case "Level Completed":
				track(eventName, "Level", "".equals(bucket) ? level : bucket, "Score", score);
				break;
			case "Powerup":
				track(eventName, "Power", bucket);
				break;
			case "Level Started":
				track(eventName, "Level", "".equals(bucket) ? level : bucket);
				break;
			default:
				break;
		}
	}

	//--------------------------------------------------------------
	// Other Interface.
	//--------------------------------------------------------------

	/* remove ids from the event log. This is done asynchronously and
	 * may take some time to complete
	 */
	public void removeIds(HashSet<Long> ids) {
		synchronized (processLock) {
			// Rows are deleted on the processing thread's next pass, outside this lock.
			removeIds.addAll(ids);
			processLock.notify();
		}
	}

  /* set the event delegate to receive new events through */
	public void setDelegate(Delegate d) {
		synchronized (processLock) {
			// Resetting to 0 makes the new delegate receive every stored row, including rows
			// already delivered to an earlier delegate that have not been removed.
			startFromId = 0;
			delegate = d;
			processLock.notify();
		}
	}

	public void logPushToken(String token) {
		log.info("GCM Push token registered: " + token);
		track("Push Token Registered", "Token", token);
	}

}
