/*
 * Runs a tinyradius accounting server. A request with Acct-Status-Type 15 is copied into an
 * AccountingRequestDTO and put on QueueManager.failedQueue for RadiusFailedCallProcessorThread,
 * which main starts before the listener; other requests go straight to the base class. The shared
 * secret is read from configuration for every client, and no user passwords are served.
 */
package com.zenratix.accounting;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tinyradius.attribute.IntegerAttribute;
import org.tinyradius.packet.AccountingRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusException;
import org.tinyradius.util.RadiusServer;

import com.zenratix.utils.QueueManager;
import com.zenratix.utils.RadiusConfiguration;

/**
 * Listens for the switch's accounting requests and hands those of failed calls to
 * RadiusFailedCallProcessorThread. Every request is answered.
 */
public class RadiusAccountingServer extends RadiusServer {
	static Logger logger = LoggerFactory.getLogger(RadiusAccountingServer.class);
	static final int ACCT_STATUS_TYPE_FAILED = 15;

	public String getSharedSecret(InetSocketAddress client){
		return RadiusConfiguration.getProperty("radius.secret");
	}

	public String getUserPassword(String userName){
		return null;
	}

	public RadiusPacket accountingRequestReceived(AccountingRequest request, InetSocketAddress client) throws RadiusException {
		if(request.getAcctStatusType() == ACCT_STATUS_TYPE_FAILED){
			AccountingRequestDTO accReq = new AccountingRequestDTO();
			accReq.userName = request.getAttributeValue("User-Name");
			accReq.callerIdIn = request.getAttributeValue("Calling-Station-Id");
			accReq.dialedNumberIn = request.getAttributeValue("Called-Station-Id");
			// No attribute gives a separate outgoing number, so the dialed number serves for both.
			accReq.dialedNumberOut = accReq.dialedNumberIn;
			accReq.switchIpAddress = request.getAttributeValue("NAS-IP-Address");
			// Without NAS-IP-Address the packet's source address stands for the switch; the server
			// test sends none from localhost.
			if(accReq.switchIpAddress == null)
				accReq.switchIpAddress = client.getAddress().getHostAddress();
			accReq.remoteAddress = request.getAttributeValue("Framed-IP-Address");
			accReq.orgPort = (int) getInt(request, "NAS-Port", 0);
			accReq.terminatingIPAddress = request.getAttributeValue("Login-IP-Host");
			accReq.terminatingPort = (int) getInt(request, "Login-TCP-Port", 0);
			accReq.acctSessionId = request.getAttributeValue("Acct-Session-Id");
			accReq.uniqueCheckingStr = accReq.acctSessionId;
			if(request.getAttribute("Acct-Terminate-Cause") != null)
				accReq.disconnectCause = Long.toHexString(getInt(request, "Acct-Terminate-Cause", 0));
			// Seconds become milliseconds, with the current time standing in when the attribute is
			// missing: 12960001 gives 12960001000.
			accReq.disconnectTime = getInt(request, "Event-Timestamp", System.currentTimeMillis() / 1000) * 1000;
			// Setup is disconnect time minus session time: 12960001000 - 30 * 1000 = 12959971000.
			accReq.setupTime = accReq.disconnectTime - getInt(request, "Acct-Session-Time", 0) * 1000;
			logger.debug("Failed call queued, Acct-Session-Id:{}", accReq.acctSessionId);
			QueueManager.failedQueue.add(accReq);
		}
		return super.accountingRequestReceived(request, client);
	}

	/**
	 * The unsigned value of an integer attribute, or the default when it is missing.
	 */
	static long getInt(RadiusPacket packet, String name, long defaultValue){
		IntegerAttribute attribute = (IntegerAttribute) packet.getAttribute(name);
		// The mask reads the 32 bits as unsigned, so a value stored as -1 becomes 4294967295.
		return attribute == null ? defaultValue : attribute.getAttributeValueInt() & 0xffffffffL;
	}

	public static void main(String[] args){
		RadiusFailedCallProcessorThread.getInstance().start();
		RadiusAccountingServer server = new RadiusAccountingServer();
		server.setAcctPort(Integer.parseInt(RadiusConfiguration.getProperty("radius.acctPort")));
		// start(false, true) opens only the accounting listener, not the authentication one.
		server.start(false, true);
		logger.info("Listening for accounting requests on port {}", server.getAcctPort());
	}
}
