/*
 * Calls the processor's insert methods directly on a freshly loaded database and reads back what
 * they wrote to vbFailedCDR_5 or vbAuthFailedCDR_5. The last test runs a thread of its own, fed
 * through QueueManager.failedQueue.
 */
package com.zenratix.accounting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

import com.zenratix.TestDatabase;
import com.zenratix.utils.QueueManager;

public class RadiusFailedCallProcessorThreadTest {
	static final String COLUMNS = "select orgClientAccountID, terClientAccountID, incomingCallingID, outgoingCallingID,"
			+ " calledStationID, orgDestCode, terDestCode, disconnectCauseCode from ";

	RadiusFailedCallProcessorThread processor = RadiusFailedCallProcessorThread.getInstance();

	@Before
	public void setUp() throws Exception {
		TestDatabase.load();
	}

	/**
	 * A call from 192.0.2.1 (account 1) to 192.0.2.2:5060 (account 2) in the fifth 30-day period.
	 */
	static AccountingRequestDTO call(String uniqueStr, String terminatingIPAddress){
		AccountingRequestDTO accReq = new AccountingRequestDTO();
		accReq.remoteAddress = "192.0.2.1";
		accReq.orgPort = 5060;
		accReq.terminatingIPAddress = terminatingIPAddress;
		accReq.terminatingPort = 5060;
		accReq.dialedNumberIn = "00888801712";
		accReq.dialedNumberOut = "99442071";
		accReq.disconnectCause = "10";
		// One second past five MILLIS_IN_MONTH periods, so the rows belong in the _5 tables.
		accReq.disconnectTime = 5 * RadiusFailedCallProcessorThread.MILLIS_IN_MONTH + 1000;
		accReq.uniqueCheckingStr = uniqueStr;
		return accReq;
	}

	@Test
	public void failedCallIsStrippedRatedAndStoredOnceInItsPeriodTable() throws Exception {
		processor.insertFailedCDR(call("a1", "192.0.2.2"));
		// The repeat with the same unique string a1 must not add a second row.
		processor.insertFailedCDR(call("a1", "192.0.2.2"));

		ArrayList<String[]> rows = TestDatabase.rows(COLUMNS + "vbFailedCDR_5");
		assertEquals(1, rows.size());
		// 0088 beats 00 as the longer calling ID of account 1 that starts 00888801712. 99 beats 9
		// for account 2 and 99442071, and 994 is type 0, so it is not a terminating ID. Stripping
		// them leaves 8801712 and 442071, whose longest rate codes are 8801 and 4420. Cause "10"
		// read as hex gives 16.
		assertArrayEquals(new String[]{"1", "2", "0088", "99", "8801712", "8801", "4420", "16"}, rows.get(0));
	}

	@Test
	public void freePinToPinCallStoresNoDestCodes() throws Exception {
		processor.insertFailedCDR(call("a2", "192.0.2.3"));

		String[] row = TestDatabase.rows(COLUMNS + "vbFailedCDR_5").get(0);
		assertEquals("3", row[1]);
		assertNull(row[5]);
		assertNull(row[6]);
	}

	@Test
	public void callWithoutCalledNumberWritesNothing() throws Exception {
		AccountingRequestDTO accReq = call("a3", "192.0.2.2");
		// A called number of -1 is expected to write nothing, not even to create the period table.
		accReq.dialedNumberIn = "-1";
		processor.insertFailedCDR(accReq);

		assertEquals(0, TestDatabase.rows("show tables like 'vbFailedCDR_5'").size());
	}

	@Test
	public void authFailedCallIsLookedUpAndRated() throws Exception {
		processor.insertAuthFailedCDR(call("a4", "192.0.2.2"));
		processor.insertAuthFailedCDR(call("a5", "192.0.2.3"));

		assertArrayEquals(new String[]{"1", "2", "0088", "99", "8801712", "8801", "4420", "16"},
				TestDatabase.rows(COLUMNS + "vbAuthFailedCDR_5 where uniqueStr = 'a4'").get(0));
		String[] pinRow = TestDatabase.rows(COLUMNS + "vbAuthFailedCDR_5 where uniqueStr = 'a5'").get(0);
		assertEquals("3", pinRow[1]);
		assertNull(pinRow[5]);
		assertNull(pinRow[6]);
	}

	@Test
	public void stopServiceEndsTheThreadAfterTheNextRequest() throws Exception {
		RadiusFailedCallProcessorThread thread = new RadiusFailedCallProcessorThread();
		thread.start();
		// Polls until the thread reaches WAITING, so stopService lands while it is blocked, not
		// before its loop starts.
		while(thread.getState() != Thread.State.WAITING)
			Thread.sleep(10);
		thread.stopService();
		QueueManager.failedQueue.put(call("a6", "192.0.2.2"));
		// The ten-second bound makes a thread that keeps running fail the assertion rather than
		// hang the test.
		thread.join(10000);

		assertFalse(thread.isAlive());
		assertEquals(1, TestDatabase.rows(COLUMNS + "vbFailedCDR_5").size());
	}
}
