/*
 * Builds a SQLite CREATE TABLE statement from a chained list of column definitions and runs it on
 * a database. The add calls append columns in order, and isUnique sets one table-level constraint.
 * createQuery or make turns the collected state into SQL. newTable clears that state so one
 * builder can describe several tables in turn.
 */
package com.symeria.mojodroid.data;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

public class SqliteDbMaker {
	/**
	 * Prepended to every table; its trailing comma joins it to the first added column.
	 */
	public static final String BASE_ID = "_id INTEGER PRIMARY KEY AUTOINCREMENT,";

	private String tableName;
	private String uniqueConstraint;
	private ArrayList<ColumnDef> columns = new ArrayList<>();

	public interface ColumnTypes {
		String TEXT = "TEXT";
		String INTEGER = "INTEGER";
		String SHORT = "SHORT";
	}

	/**
	 * One column as given to addItem; defaultValue and extra are pasted into the SQL verbatim, and
	 * either may be null to leave it out.
	 */
	class ColumnDef {
		String name;
		String type;
		boolean notNull;
		String extra;
		String defaultValue;

		public ColumnDef(String name, String type, boolean notNull, String extra, String defaultValue) {
			this.name = name;
			this.type = type;
			this.notNull = notNull;
			this.extra = extra;
			this.defaultValue = defaultValue;
		}
	}

	public SqliteDbMaker() {
	}

	public SqliteDbMaker(String tableName) {
		this.tableName = tableName;
	}

	public void make(SQLiteDatabase db) {
		db.execSQL(createQuery());
	}

	/**
	 * Clears the columns and unique constraint from any earlier table, so definitions never carry
	 * over between tables built with the same instance.
	 */
	public SqliteDbMaker newTable(String tableName) {
		this.tableName = tableName;
		columns.clear();
		uniqueConstraint = null;
		return this;
	}

	public SqliteDbMaker addItem(String column, String type, boolean notNull, String extra, String defaultValue) {
		columns.add(new ColumnDef(column, type, notNull, extra, defaultValue));
		return this;
	}

	public SqliteDbMaker addItem(String column, String type, boolean notNull) {
		return addItem(column, type, notNull, null, null);
	}

	public SqliteDbMaker addTextItem(String column, boolean notNull, String extra, String defaultValue) {
		return addItem(column, ColumnTypes.TEXT, notNull, extra, defaultValue);
	}

	public SqliteDbMaker addTextItem(String column, boolean notNull) {
		return addTextItem(column, notNull, null, null);
	}

	public SqliteDbMaker addShortItem(String column, boolean notNull, String extra, String defaultValue) {
		return addItem(column, ColumnTypes.SHORT, notNull, extra, defaultValue);
	}

	public SqliteDbMaker addShortItem(String column, boolean notNull) {
		return addShortItem(column, notNull, null, null);
	}

	public SqliteDbMaker addIntegerItem(String column, boolean notNull, String extra, String defaultValue) {
		return addItem(column, ColumnTypes.INTEGER, notNull, extra, defaultValue);
	}

	public SqliteDbMaker addIntegerItem(String column, boolean notNull) {
		return addIntegerItem(column, notNull, null, null);
	}

	/**
	 * Replaces any earlier constraint. With ON CONFLICT REPLACE, SQLite deletes an existing row
	 * whose listed columns match an inserted row and keeps the new one. For example, isUnique("a",
	 * "b") yields " UNIQUE (a, b) ON CONFLICT REPLACE".
	 */
	public SqliteDbMaker isUnique(String... columns) {
		StringBuilder unique = new StringBuilder();

		unique.append(" UNIQUE (");

		for (int i = 0; i < columns.length; i++) {
			unique.append(columns[i]);

			if (i < columns.length - 1) {
				unique.append(", ");
			}
		}

		unique.append(") ON CONFLICT REPLACE");

		uniqueConstraint = unique.toString();
		return this;
	}

	/**
	 * Example: table "notes" with addTextItem("title", true), addIntegerItem("ts", false, null,
	 * "0") and isUnique("title") gives "CREATE TABLE notes(_id INTEGER PRIMARY KEY
	 * AUTOINCREMENT,title TEXT NOT NULL, ts INTEGER DEFAULT 0,  UNIQUE (title) ON CONFLICT
	 * REPLACE)".
	 */
	public String createQuery() {
		StringBuilder query = new StringBuilder();

		query.append("CREATE TABLE ");
		query.append(tableName);
		query.append("(");
		query.append(BASE_ID);

		for (int i = 0; i < columns.size(); i++) {
			query.append(columnSql(columns.get(i)));

			if (i < columns.size() - 1) {
				query.append(", ");
			}
		}

		if (!TextUtils.isEmpty(uniqueConstraint)) {
			query.append(", " + uniqueConstraint);
		}

		query.append(")");

		return query.toString();
	}

	private String columnSql(ColumnDef column) {
		StringBuilder def = new StringBuilder();

		// columnA TEXT
		def.append(column.name);
		def.append(" ");
		def.append(column.type);

		// columnA TEXT NOT NULL
		if (column.notNull) {
			def.append(" NOT NULL");
		}

		// columnA TEXT NOT NULL DEFAULT ''
		if (column.defaultValue != null) {
			// The default is inserted raw, so text defaults need their own quotes, such as "''".
			def.append(" DEFAULT ");
			def.append(column.defaultValue);
		}

		// columnA TEXT NOT NULL DEFAULT '' extra
		if (column.extra != null) {
			// Extra text goes last, after any DEFAULT clause.
			def.append(" ");
			def.append(column.extra);
		}

		return def.toString();
	}
}
