/*
 * Reads a client's customer type and rate plan from vbClient into a new ClientDTO, through one
 * shared static instance.
 */
package client;

import java.util.ArrayList;

import com.reve.db.manager.DatabaseManager;

public class ClientRepository {
	static ClientRepository clientRepository = new ClientRepository();

	public static ClientRepository getInstance(){
		return clientRepository;
	}

	/**
	 * The client with this account ID, null when there is none.
	 */
	public ClientDTO getClient(long accountID) throws Exception {
		ArrayList<String[]> rows = DatabaseManager.getInstance().query(
				"select customerTypeID, ratePlanID from vbClient where accountID = ?", accountID);
		if(rows.isEmpty())
			return null;
		ClientDTO clientDTO = new ClientDTO();
		// Only the first row is read; a null column makes parseInt or parseLong throw
		// NumberFormatException.
		clientDTO.customerTypeID = Integer.parseInt(rows.get(0)[0]);
		clientDTO.ratePlanID = Long.parseLong(rows.get(0)[1]);
		return clientDTO;
	}
}
