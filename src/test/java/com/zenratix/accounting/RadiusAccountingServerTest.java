/*
 * Runs the whole path over UDP. It reloads the database, starts the server through main on port
 * 18130, and sends a Stop request and a failed request with the configured secret. It then polls
 * vbFailedCDR_5 until the row written in the background appears.
 */
package com.zenratix.accounting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.tinyradius.packet.AccountingRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusClient;

import com.zenratix.TestDatabase;
import com.zenratix.utils.RadiusConfiguration;

public class RadiusAccountingServerTest {

	static AccountingRequest request(int acctStatusType, String acctSessionId){
		AccountingRequest request = new AccountingRequest("bob", acctStatusType);
		request.addAttribute("Called-Station-Id", "00888801712");
		request.addAttribute("Framed-IP-Address", "192.0.2.1");
		request.addAttribute("NAS-Port", "5060");
		request.addAttribute("Login-IP-Host", "192.0.2.2");
		request.addAttribute("Login-TCP-Port", "5060");
		request.addAttribute("Acct-Session-Id", acctSessionId);
		request.addAttribute("Acct-Terminate-Cause", "16");
		request.addAttribute("Acct-Session-Time", "30");
		// The fifth 30-day period, in seconds.
		request.addAttribute("Event-Timestamp", "12960001");
		return request;
	}

	@Test
	public void failedRequestLandsAsRowAndStopRequestIsOnlyAnswered() throws Exception {
		TestDatabase.load();
		// A system property overrides radius.properties, so main listens on this port.
		System.setProperty("radius.acctPort", "18130");
		RadiusAccountingServer.main(new String[0]);
		RadiusClient client = new RadiusClient("localhost", RadiusConfiguration.getProperty("radius.secret"));
		client.setAcctPort(18130);

		// A Stop request is answered but not queued, so session s1 never reaches the table.
		assertEquals(RadiusPacket.ACCOUNTING_RESPONSE, client.account(request(AccountingRequest.ACCT_STATUS_TYPE_STOP, "s1")).getPacketType());
		assertEquals(RadiusPacket.ACCOUNTING_RESPONSE, client.account(request(15, "s2")).getPacketType());

		ArrayList<String[]> rows = new ArrayList<String[]>();
		// Up to 100 tries 100 ms apart, about ten seconds, stopping at the first row.
		for(int i = 0; i < 100 && rows.isEmpty(); i++){
			Thread.sleep(100);
			try {
				rows = TestDatabase.rows("select uniqueStr, orgClientAccountID, terClientAccountID, calledStationID,"
						+ " disconnectCauseCode, setupTime, disconnectTime, nasIPAddress from vbFailedCDR_5");
			} catch (Exception e) {
				// the table is made with the first row
			}
		}
		assertEquals(1, rows.size());
		assertArrayEquals(new String[]{"s2", "1", "2", "8801712", "16", "12959971000", "12960001000", "2130706433"}, rows.get(0));
	}
}
