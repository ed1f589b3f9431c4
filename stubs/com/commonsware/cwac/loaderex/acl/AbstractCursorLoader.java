/*
 * Stand-in for CWAC loaderex's AbstractCursorLoader (support-library flavour): an
 * AsyncTaskLoader<Cursor> whose subclass builds the cursor in the background; the loader keeps the
 * delivered cursor and closes the one it replaces.
 */
package com.commonsware.cwac.loaderex.acl;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

public abstract class AbstractCursorLoader extends AsyncTaskLoader<Cursor> {

	private Cursor lastCursor;

	public AbstractCursorLoader(Context context) {
		super(context);
	}

	protected abstract Cursor buildCursor();

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = buildCursor();
		if (cursor != null) {
			cursor.getCount(); // fills the window off the main thread
		}
		return cursor;
	}

	@Override
	public void deliverResult(Cursor cursor) {
		if (isReset()) {
			closeQuietly(cursor);
			return;
		}
		Cursor old = lastCursor;
		lastCursor = cursor;
		if (isStarted()) {
			super.deliverResult(cursor);
		}
		if (old != cursor) {
			closeQuietly(old);
		}
	}

	@Override
	protected void onStartLoading() {
		if (lastCursor != null) {
			deliverResult(lastCursor);
		}
		if (takeContentChanged() || lastCursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor cursor) {
		closeQuietly(cursor);
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		closeQuietly(lastCursor);
		lastCursor = null;
	}

	private static void closeQuietly(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
}
