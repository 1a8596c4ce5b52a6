/*
 * Rebuilds the test database before each test. load drops every table and runs schema.sql plus the
 * fixture as one script split on semicolons, over a pooled connection that it hands back in
 * finally.
 */
package com.zenratix;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import com.reve.db.manager.DatabaseManager;
import com.zenratix.utils.RadiusConfiguration;

/**
 * The tests' own database, <db.url>_test, loaded afresh from schema.sql with the clients below.
 */
public class TestDatabase {
	/**
	 * No statement may hold a semicolon inside a string value, since load splits the script on
	 * every one.
	 */
	static final String FIXTURE =
			"insert into vbClient values (1, 0, null, '192.0.2.1', 0, 100), (2, 0, null, '192.0.2.2', 5060, 200),"
			+ " (3, 1, null, '192.0.2.3', 0, 200), (4, 0, 'alice', '192.0.2.4', 0, 100),"
			+ " (5, 0, null, '192.0.2.5', 0, 100), (6, 0, null, '192.0.2.5', 0, 100);"
			+ "insert into vbCallingID values (1, '00', 0), (1, '0088', 2), (1, '008888', 1),"
			+ " (2, '9', 1), (2, '99', 2), (2, '994', 0), (5, '7', 1), (6, '8', 1);"
			+ "insert into vbPin values ('1234', 3);"
			+ "insert into vbRate values (100, '88'), (100, '8801'), (200, '44'), (200, '4420');"
			+ "insert into vbRadiusConfiguration values (30, '1');";

	static {
		// The system property overrides radius.properties, so connections opened after this go to
		// the _test database, which the driver creates when it is missing.
		System.setProperty("db.url", RadiusConfiguration.getProperty("db.url") + "_test?createDatabaseIfNotExist=true");
	}

	public static void load() throws Exception {
		Connection cn = DatabaseManager.getInstance().getConnection();
		Statement stmt = cn.createStatement();
		try{
			ArrayList<String> tables = new ArrayList<String>();
			ResultSet rs = stmt.executeQuery("show tables");
			while(rs.next())
				tables.add(rs.getString(1));
			for(String table : tables)
				stmt.execute("drop table " + table);
			String schema = new String(TestDatabase.class.getResourceAsStream("/schema.sql").readAllBytes(), "UTF-8");
			for(String sql : (schema + FIXTURE).split(";")){
				if(!sql.isBlank())
					stmt.execute(sql);
			}
		}finally{
			stmt.close();
			DatabaseManager.getInstance().freeConnection(cn);
		}
	}

	public static ArrayList<String[]> rows(String sql) throws Exception {
		return DatabaseManager.getInstance().query(sql);
	}
}
