/*
 * Adapts a non-null Cursor to a for-each loop. hasNext is false for an empty cursor or once the
 * cursor sits on its last row, and it never moves the cursor, so each subclass's package-private
 * getNext must advance the cursor and read the row.
 */
package app.zenrovia.database;

import android.database.Cursor;

import java.util.Iterator;

abstract public class CursorReader<T> implements Iterable<T>
{
	protected final Cursor cursor;

	abstract T getNext();

	protected CursorReader(Cursor cursor) {
		if (cursor == null) {
			throw new IllegalArgumentException("cursor is null");
		}
		this.cursor = cursor;
	}

	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>() {
			@Override
			public boolean hasNext() {
				return !cursor.isLast() && cursor.getCount() > 0;
			}

			@Override
			public T next() {
				return getNext();
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("not supported");
			}
		};
	}
}
