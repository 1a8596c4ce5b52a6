/*
 * Lists an account's calling IDs from vbCallingID for one call direction, through a single static
 * instance. Both public methods pass type 0 or 1 to one query that always admits type 2 as well,
 * so IDs of type 2 appear in both lists.
 */
package client;

import java.util.ArrayList;

import com.reve.db.manager.DatabaseManager;

public class CallingIDRepository {
	static CallingIDRepository callingIDRepository = new CallingIDRepository();

	public static CallingIDRepository getInstance(){
		return callingIDRepository;
	}

	/**
	 * The account's calling IDs of type 0 (originating) or 2 (both).
	 */
	public ArrayList<String> getOrgBothCallingIDList(long accountID) throws Exception {
		return getCallingIDList(accountID, 0);
	}

	/**
	 * The account's calling IDs of type 1 (terminating) or 2 (both).
	 */
	public ArrayList<String> getTerBothCallingIDList(long accountID) throws Exception {
		return getCallingIDList(accountID, 1);
	}

	ArrayList<String> getCallingIDList(long accountID, int type) throws Exception {
		ArrayList<String> callingIDList = new ArrayList<String>();
		// Rows come in no set order, as the query has no order by.
		for(String[] row : DatabaseManager.getInstance().query(
				"select callingID from vbCallingID where accountID = ? and type in (?, 2)", accountID, type)){
			callingIDList.add(row[0]);
		}
		return callingIDList;
	}
}
