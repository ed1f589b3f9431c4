/*
 * Stand-in for CWAC loaderex's SQLiteCursorLoader (support-library flavour): loads the rows of a
 * raw query on the helper's readable database.
 */
package com.commonsware.cwac.loaderex.acl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteCursorLoader extends AbstractCursorLoader {

	private final SQLiteOpenHelper helper;
	private final String rawQuery;
	private final String[] args;

	public SQLiteCursorLoader(Context context, SQLiteOpenHelper helper, String rawQuery, String[] args) {
		super(context);
		this.helper = helper;
		this.rawQuery = rawQuery;
		this.args = args;
	}

	@Override
	protected Cursor buildCursor() {
		return helper.getReadableDatabase().rawQuery(rawQuery, args);
	}
}
