/*
 * The event store over SQLite: events(_id, context_id, num_attempts, timestamp_ms) rows belong to
 * transport_contexts(_id, backend_name, priority, extras, next_request_ms) rows. It opens the
 * database through the given helper and records each context's next call time.
 */
package store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import common.NextCallTime;
import events.EventContext;

import java.util.Iterator;

public class SqliteEventStore implements EventStore {
	public final SQLiteOpenHelper openHelper;

	public SqliteEventStore(SQLiteOpenHelper openHelper) {
		this.openHelper = openHelper;
	}

	// The helper keeps the database open, so every call returns the same connection.
	public SQLiteDatabase getDatabase() {
		return this.openHelper.getWritableDatabase();
	}

	/**
	 * Renders a batch of event row ids (Numbers) as an SQL list for "_id in ...": 1, 2, 3 gives
	 * "(1, 2, 3)". The ids are numbers, so the text holds nothing but digits and separators.
	 */
	public static String toIdList(Iterable batch) {
		StringBuilder list = new StringBuilder("(");
		Iterator iterator = batch.iterator();
		while (iterator.hasNext()) {
			list.append(((Number) iterator.next()).longValue());
			if (iterator.hasNext()) {
				list.append(", ");
			}
		}
		list.append(')');
		return list.toString();
	}

	/**
	 * The row id of the context's transport_contexts row, or null when the context is not stored.
	 */
	public static Long getContextId(SQLiteDatabase database, EventContext context) {
		String selection = "backend_name = ? AND priority = ? AND extras ";
		String[] args;
		// A null extras is matched with IS NULL, since "= ?" cannot take a null value.
		if (context.extras == null) {
			selection += "IS NULL";
			args = new String[]{context.backendName, String.valueOf(context.priority)};
		} else {
			selection += "= ?";
			args = new String[]{context.backendName, String.valueOf(context.priority), context.extras};
		}
		Cursor cursor = database.query("transport_contexts", new String[]{"_id"}, selection, args, null, null, null);
		try {
			return cursor.moveToNext() ? Long.valueOf(cursor.getLong(0)) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Stores the next call time in the context's row, adding the row when the context is new.
	 */
	public void update(NextCallTime nextCallTime) {
		SQLiteDatabase database = getDatabase();
		database.beginTransaction();
		try {
			EventContext context = nextCallTime.context;
			ContentValues values = new ContentValues();
			values.put("next_request_ms", nextCallTime.nextCallTimeMillis);
			Long contextId = getContextId(database, context);
			if (contextId != null) {
				database.update("transport_contexts", values, "_id = ?", new String[]{contextId.toString()});
			} else {
				values.put("backend_name", context.backendName);
				values.put("priority", context.priority);
				values.put("extras", context.extras);
				database.insert("transport_contexts", null, values);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
}
