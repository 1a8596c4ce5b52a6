package billing;

import client.ClientDTO;
import client.ClientRepository;

import com.reve.db.manager.DatabaseManager;

public class BillGenerator {

	/**
	 * Rates both numbers of a call to their destination codes. The originating number is rated in
	 * the plan accessNumberSellingRateId when it is above 0, else in the originating client's plan;
	 * the terminating number in the terminating client's plan.
	 */
	public void getBillInformation(long orgClientAccountID, long terClientAccountID, String incomingCallingID,
			String outgoingCallingID, String orgNumber, String terNumber, long accessNumberSellingRateId,
			String switchIpAddress, long connectTime, long disconnectTime, boolean isSuccessfulCall, BillDTO billDTO) throws Exception {
		long orgRatePlanID = accessNumberSellingRateId > 0 ? accessNumberSellingRateId : getRatePlanID(orgClientAccountID);
		billDTO.orgDestCode = getDestCode(orgRatePlanID, orgNumber);
		billDTO.terDestCode = getDestCode(getRatePlanID(terClientAccountID), terNumber);
	}

	long getRatePlanID(long accountID) throws Exception {
		ClientDTO clientDTO = ClientRepository.getInstance().getClient(accountID);
		return clientDTO == null ? -1 : clientDTO.getRatePlanID();
	}

	/**
	 * The longest destination code of the plan that the number starts with, null when none does.
	 */
	String getDestCode(long ratePlanID, String number) throws Exception {
		if(number == null)
			return null;
		return DatabaseManager.getInstance().queryValue("select destCode from vbRate where ratePlanID = ?"
				+ " and destCode = left(?, length(destCode)) order by length(destCode) desc limit 1", ratePlanID, number);
	}
}
