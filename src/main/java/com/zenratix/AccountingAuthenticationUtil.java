package com.zenratix;

import java.util.ArrayList;

import client.CallingIDRepository;

import com.reve.db.manager.DatabaseManager;

public class AccountingAuthenticationUtil {

	/**
	 * The client with this user name, else the client at remoteAddress on orgPort or on any port
	 * (port 0), else -1.
	 */
	public static long getOriginatingClientAccountID(String userName, String dialedNumberIn, String callerIdIn,
			String remoteAddress, int orgPort) throws Exception {
		String accountID = DatabaseManager.getInstance().queryValue("select accountID from vbClient where userName = ?", userName);
		if(accountID != null)
			return Long.parseLong(accountID);
		return getClientAccountID(remoteAddress, orgPort, dialedNumberIn, true);
	}

	/**
	 * The client at terminatingIPAddress on terminatingPort or on any port (port 0), else -1.
	 */
	public static long getTerminatingClientAccountID(String terminatingIPAddress, int terminatingPort,
			String dialedNumberOut, boolean forwardedCallByRoute) throws Exception {
		return getClientAccountID(terminatingIPAddress, terminatingPort, dialedNumberOut, false);
	}

	/**
	 * Where several clients stand at one address, the first one with a calling ID that the dialed
	 * number starts with is taken, else the first one.
	 */
	static long getClientAccountID(String ipAddress, int port, String dialedNumber, boolean originating) throws Exception {
		ArrayList<String[]> rows = DatabaseManager.getInstance().query(
				"select accountID from vbClient where ipAddress = ? and (port = ? or port = 0) order by accountID", ipAddress, port);
		if(rows.isEmpty())
			return -1;
		if(rows.size() > 1 && dialedNumber != null){
			for(String[] row : rows){
				long accountID = Long.parseLong(row[0]);
				ArrayList<String> callingIDList = originating
						? CallingIDRepository.getInstance().getOrgBothCallingIDList(accountID)
						: CallingIDRepository.getInstance().getTerBothCallingIDList(accountID);
				for(String callingID : callingIDList){
					if(dialedNumber.startsWith(callingID))
						return accountID;
				}
			}
		}
		return Long.parseLong(rows.get(0)[0]);
	}
}
