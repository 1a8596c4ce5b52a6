package com.zenratix.utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class CDRTableUtil {

	/**
	 * Creates table_extension like the template table when it does not exist yet.
	 * Returns true when it was created.
	 */
	public static boolean createTableIfDontExists(String table, String extension, Statement stmt) throws SQLException {
		String tableName = table + "_" + extension;
		PreparedStatement ps = stmt.getConnection().prepareStatement(
				"select 1 from information_schema.tables where table_schema = database() and table_name = ?");
		try{
			ps.setString(1, tableName);
			ResultSet rs = ps.executeQuery();
			if(rs.next())
				return false;
		}finally{
			ps.close();
		}
		stmt.execute("create table " + tableName + " like " + table);
		return true;
	}
}
