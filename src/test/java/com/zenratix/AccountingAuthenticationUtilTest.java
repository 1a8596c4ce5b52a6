/*
 * Checks how client lookups pick an account, against the TestDatabase fixture reloaded before each
 * test.
 */
package com.zenratix;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class AccountingAuthenticationUtilTest {

	@Before
	public void setUp() throws Exception {
		TestDatabase.load();
	}

	@Test
	public void originatingClientByUserNameFirstThenAddressOnAnyPort() throws Exception {
		assertEquals(4, AccountingAuthenticationUtil.getOriginatingClientAccountID("alice", "123", "555", "192.0.2.1", 5060));
		// Account 1 is stored with port 0, so it matches on port 5060.
		assertEquals(1, AccountingAuthenticationUtil.getOriginatingClientAccountID(null, "123", "555", "192.0.2.1", 5060));
		assertEquals(-1, AccountingAuthenticationUtil.getOriginatingClientAccountID("bob", "123", "555", "192.0.2.9", 5060));
	}

	@Test
	public void terminatingClientByPortAndCallingID() throws Exception {
		assertEquals(2, AccountingAuthenticationUtil.getTerminatingClientAccountID("192.0.2.2", 5060, "123", false));
		// Account 2 is stored with port 5060 only, so port 5061 finds no client.
		assertEquals(-1, AccountingAuthenticationUtil.getTerminatingClientAccountID("192.0.2.2", 5061, "123", false));
		// Two clients stand at 192.0.2.5: the one whose calling ID starts the number is taken.
		assertEquals(6, AccountingAuthenticationUtil.getTerminatingClientAccountID("192.0.2.5", 5060, "8123", false));
	}
}
