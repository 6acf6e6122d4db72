/*
 * Functions that turn a query's cursor into values, for SQLiteEventStore.tryWithCursor.
 */
package persistence;

import android.database.Cursor;

import runtime.TransportContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class CursorFunctions {
	private CursorFunctions() {
	}

	/**
	 * One TransportContext per row of a cursor with backend_name, priority and extras columns.
	 */
	public static final Function<Cursor, List<TransportContext>> loadContexts = cursor -> {
		ArrayList<TransportContext> contexts = new ArrayList<>();
		int name = cursor.getColumnIndexOrThrow("backend_name");
		int priority = cursor.getColumnIndexOrThrow("priority");
		int extras = cursor.getColumnIndexOrThrow("extras");
		while (cursor.moveToNext()) {
			contexts.add(new TransportContext(cursor.getString(name), cursor.getInt(priority),
					cursor.isNull(extras) ? null : cursor.getString(extras)));
		}
		return contexts;
	};
}
