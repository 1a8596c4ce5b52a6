package com.reve.db.manager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import com.zenratix.utils.RadiusConfiguration;

/**
 * A small pool of connections to the database that radius.properties names.
 */
public class DatabaseManager {
	static DatabaseManager databaseManager = new DatabaseManager();
	ArrayList<Connection> freeConnections = new ArrayList<Connection>();

	public static DatabaseManager getInstance(){
		return databaseManager;
	}

	public synchronized Connection getConnection() throws SQLException {
		while(!freeConnections.isEmpty()){
			Connection cn = freeConnections.remove(freeConnections.size() - 1);
			if(cn.isValid(2))
				return cn;
			cn.close();
		}
		return DriverManager.getConnection(RadiusConfiguration.getProperty("db.url"),
				RadiusConfiguration.getProperty("db.user"), RadiusConfiguration.getProperty("db.password"));
	}

	public synchronized void freeConnection(Connection cn){
		freeConnections.add(cn);
	}

	/**
	 * The rows that the query gives, each column as a String.
	 */
	public ArrayList<String[]> query(String sql, Object... params) throws SQLException {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		Connection cn = getConnection();
		PreparedStatement ps = null;
		try{
			ps = cn.prepareStatement(sql);
			for(int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ResultSet rs = ps.executeQuery();
			int columns = rs.getMetaData().getColumnCount();
			while(rs.next()){
				String[] row = new String[columns];
				for(int i = 0; i < columns; i++)
					row[i] = rs.getString(i + 1);
				rows.add(row);
			}
		}finally{
			if(ps != null){
				try{ps.close();} catch(Exception e){}
			}
			freeConnection(cn);
		}
		return rows;
	}

	/**
	 * The first column of the first row, null when there is no row.
	 */
	public String queryValue(String sql, Object... params) throws SQLException {
		ArrayList<String[]> rows = query(sql, params);
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	/**
	 * The next number of the sequence in vbSequencer. The update takes it and moves it on in one
	 * statement, so two threads never get the same number.
	 */
	public long getNextSequenceId(String tableName) throws SQLException {
		Connection cn = getConnection();
		PreparedStatement ps = null;
		try{
			ps = cn.prepareStatement("update vbSequencer set nextID = last_insert_id(nextID) + 1 where tableName = ?");
			ps.setString(1, tableName);
			if(ps.executeUpdate() == 0)
				throw new SQLException("No sequence for " + tableName);
			ps.close();
			ps = cn.prepareStatement("select last_insert_id()");
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getLong(1);
		}finally{
			if(ps != null){
				try{ps.close();} catch(Exception e){}
			}
			freeConnection(cn);
		}
	}
}
