/*
 * Holds the two destination codes that BillGenerator sets for a call.
 */
package billing;

public class BillDTO {
	String orgDestCode;
	String terDestCode;

	public String getOrgDestCode(){
		return orgDestCode;
	}

	public String getTerDestCode(){
		return terDestCode;
	}
}
