/*
 * Runs as a background daemon thread that delivers events stored by GCEventLog to its delegate and
 * deletes rows queued for removal. Each pass takes the pending id set, deletes those rows, then
 * selects every row with an id above startFromId and hands each to the delegate in turn, advancing
 * startFromId after each delivery. It shares processLock, removeIds, startFromId and delegate with
 * GCEventLog. Inserts, removal requests and a new delegate call notify on processLock to wake the
 * thread early; otherwise it re-polls every 10 seconds.
 */
package allaza.eventlog;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("ALL")
public class EventProcessingThread extends Thread {
	GCEventLog mEventLog;

	public EventProcessingThread(GCEventLog eventLog) {
		mEventLog = eventLog;
		setName("ProcessingThread");
		setDaemon(true);
	}

	public void run() {

		while (true) {
			Cursor cursor = null;
			try {
				/* take the pending remove ids */
				HashSet<Long> removeIds;
				// Swapping in a fresh set under the lock lets callers keep adding ids while the
				// deletes below run without holding processLock.
				synchronized (mEventLog.processLock) {
					removeIds = mEventLog.removeIds;
					mEventLog.removeIds = new HashSet<Long>();
				}

				/* issue db deletes outside processLock */
				SQLiteDatabase writableDatabase = mEventLog.db.getWritableDatabase();
				for (long id : removeIds) {
					mEventLog.log.debug("Deleting event with id " + id);
					writableDatabase.delete(mEventLog.TABLE, "id=?", new String[]{Long.toString(id)});
				}


				/* process NEW events */
				synchronized (mEventLog.processLock) {
					mEventLog.log.debug("Selecting events after id " + mEventLog.startFromId);
					// The query and the wait share one lock block with track's insert-and-notify,
					// so an event inserted in between cannot slip past unnoticed.
					cursor = writableDatabase.query(mEventLog.TABLE, new String[]{"id", "name", "args"}, "id>?", new String[]{Long.toString(mEventLog.startFromId)}, null, null, null);

					/* wait if these are no events OR no delegate is set, then check again. */
					if (cursor.isAfterLast() || mEventLog.delegate == null) {
						mEventLog.processLock.wait();
						// The continue still runs the finally block, which closes this cursor, and
						// skips the 10-second wait, so the thread queries again as soon as it is
						// notified.
						continue;
					}
				}

				/* pass each new event to the delegate */
				while (cursor.moveToNext()) {
					final long id = cursor.getLong(0);
					final String name = cursor.getString(1);
					final String json = cursor.getString(2);
					final Map<String, Object> args = new HashMap<String, Object>();
					try {
						JSONObject row = new JSONObject(json);
						Iterator<String> keys = row.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							args.put(key, row.get(key));
						}
					} catch (Exception e) {
						// Args that fail to parse as JSON reach the delegate as one entry holding
						// the raw text under the key "Json".
						args.put("Json", json);
					}

					GCEventLog.Event event = new GCEventLog.Event(id, name, args);
					mEventLog.log.debug(
							String.format("Passing event id %d (%s) to delegate - Event is %s secs old",
									event.id, event.name, (System.currentTimeMillis() - event.id) /
											1000.0));
					// hasMore is false only for the final row of this batch.
					mEventLog.delegate.onEvent(event, !cursor.isLast());
					// startFromId moves only after onEvent returns, so if the delegate throws, the
					// same event is selected again on the next pass.
					mEventLog.startFromId = event.id;
				}
			} catch (Exception e) {
				mEventLog.log.error("Event processing thread crashed - will try again!", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}


			/* wait 10s before trying again */
			try {
				synchronized (mEventLog.processLock) {
					// The 10-second timeout bounds the retry delay after a failure; a notify from
					// track, removeIds or setDelegate ends the wait early.
					mEventLog.processLock.wait(10000);
				}
			} catch (Exception e) {
				mEventLog.log.error("Event processing thread wait was interrupted!", e);
			}
		}
	}
}
