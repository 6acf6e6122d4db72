/*
 * The app's SQLite event store: the store over a SchemaManager, with the wall and uptime clocks and
 * the settings (cleanup age) that Worker's database tasks read.
 */
package persistence;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import store.SqliteEventStore;
import time.Clock;

import java.util.function.Function;

public final class SQLiteEventStore extends SqliteEventStore {
	public final Clock wallClock;
	public final Clock uptimeClock;
	public final EventStoreConfig config;

	public SQLiteEventStore(Clock wallClock, Clock uptimeClock, EventStoreConfig config, SchemaManager schemaManager) {
		super(schemaManager);
		this.wallClock = wallClock;
		this.uptimeClock = uptimeClock;
		this.config = config;
	}

	public SQLiteDatabase getDb() {
		return getDatabase();
	}

	/**
	 * Applies function to the cursor and returns its result; the cursor is closed either way.
	 */
	public static <T> T tryWithCursor(Cursor cursor, Function<Cursor, T> function) {
		try {
			return function.apply(cursor);
		} finally {
			cursor.close();
		}
	}
}
