package com.reve.db.manager;

/**
 * A pool of its own, to the same database, for writing failed calls.
 */
public class DBManagerFailed extends DatabaseManager {
	static DBManagerFailed dbManagerFailed = new DBManagerFailed();

	public static DBManagerFailed getInstance(){
		return dbManagerFailed;
	}
}
