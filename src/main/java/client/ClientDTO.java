/*
 * Holds the customer type and rate plan that ClientRepository.getClient fills in.
 */
package client;

public class ClientDTO {
	int customerTypeID;
	long ratePlanID;

	public int getCustomerTypeID(){
		return customerTypeID;
	}

	public long getRatePlanID(){
		return ratePlanID;
	}
}
