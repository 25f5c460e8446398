/*
 * Abstract base for SQLite-backed stores, holding the Context, name and database handle that
 * subclasses use. It also provides SQL fragment constants, concatenated as SQL_CREATE + table +
 * SQL_LEFT_KUO + COLUMN_ID + SQL_INTEGERID + SQL_RIGHT_KUO.
 */
package com.iflytek.util.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base database class
 */
public abstract class CommonDatabase<T> {
	protected Context context;

	protected String name;

	/**
	 * Stays null until a subclass assigns it, and close() checks for null before use.
	 */
	protected SQLiteDatabase database;

	public static final String SQL_INTEGERID = " INTEGER DEFAULT '1' PRIMARY KEY AUTOINCREMENT ";

	public static final String COLUMN_ID = "id";

	public static final String SQL_CREATE = " CREATE TABLE IF NOT EXISTS ";

	public static final String SQL_TEXT = " TEXT ";

	public static final String SQL_INTEGER = " INTEGER ";

	public static final String SQL_LEFT_KUO = " ( ";

	public static final String SQL_RIGHT_KUO = " ) ";

	public static final String SQL_BOLB = " BLOB ";

	public static final String SQL_SEP = " , ";

	public CommonDatabase(Context context, String name) {
		this.context = context;
		this.name = name;
	}

	/**
	 * 关闭数据库
	 */
	public synchronized void close() {
		// Any exception from closing is caught and dropped, so close() never throws, and calling
		// it twice is harmless.
		try {
			if (null != database && database.isOpen()) {
				database.close();
			}
		} catch (Exception e) {
		}
	}
}
