/*
 * Carries one call's fields from RadiusAccountingServer through QueueManager.failedQueue to the
 * failed-call processor; the fields are public and set directly.
 */
package com.zenratix.accounting;

/**
 * One accounting request of a call, as RadiusFailedCallProcessorThread reads it.
 */
public class AccountingRequestDTO {
	public String userName;
	public String callerIdIn;
	public String dialedNumberIn;
	public String dialedNumberOut;
	public String switchIpAddress;
	public String remoteAddress;
	public String terminatingIPAddress;
	public String acctSessionId;
	public String uniqueCheckingStr;
	public String disconnectCause;
	public String terPrefix;
	public String terDestCode;
	public String Access_Number;
	public String Src_Codec;
	public String Dst_Codec;
	public long setupTime;
	public long connectTime;
	public long disconnectTime;
	/**
	 * -1 marks an account not yet resolved, the same value the client lookups return when no
	 * client matches.
	 */
	public long orgClientAccountID = -1;
	public long terClientAccountID = -1;
	public long accessNumberSellingRateId = -1;
	public int orgPort;
	public int terminatingPort;
	public int callType;
	public boolean forwardedCallByRoute;
}
