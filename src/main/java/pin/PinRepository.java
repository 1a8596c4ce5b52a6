package pin;

import com.reve.db.manager.DatabaseManager;

public class PinRepository {
	static PinRepository pinRepository = new PinRepository();

	public static PinRepository getInstance(){
		return pinRepository;
	}

	/**
	 * The account's pin number, null when it has none.
	 */
	public String getPinByAccountID(long accountID) throws Exception {
		return DatabaseManager.getInstance().queryValue("select pinNumber from vbPin where accountID = ?", accountID);
	}
}
