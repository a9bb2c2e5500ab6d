/*
 * Checks that an EZMail built with a password sends through SMTP authentication and delivers, even
 * after an earlier EZMail named another host. The GreenMail account's login is the local part of
 * the sender address.
 */
package com.obtalix.mail;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;

public class EZMailAuthTest {

	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(new ServerSetup(25, "127.0.0.1", "smtp"));

	@Test
	public void authenticatedSendLogsInWithTheAddressLocalPartOnThisInstancesHost() throws Exception {
		greenMail.setUser("sender@localhost", "sender", "secret");
		// An earlier EZMail on another host must not change where this one logs in.
		new EZMail("nohost.invalid", "sender@localhost", "Sender");
		new EZMail("localhost", "sender@localhost", "Sender", "secret");
		EZMail.setEmailAddress("to@localhost");
		EZMail.setContent("x");
		// The marker printed by send() shows that the authenticated path was taken.
		assertTrue(EZMailTest.sendAndCapture().contains("## use smtp authority send ##"));
		assertEquals(1, greenMail.getReceivedMessagesForDomain("to@localhost").length);
	}
}
