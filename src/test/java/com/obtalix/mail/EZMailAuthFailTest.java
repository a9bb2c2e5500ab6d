package com.obtalix.mail;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;

public class EZMailAuthFailTest {

	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(new ServerSetup(25, "127.0.0.1", "smtp"));

	@Test
	public void wrongPasswordFallsBackToPlainSendWhoseFailureReachesTheCaller() throws Exception {
		greenMail.setUser("sender@localhost", "sender", "secret");
		// The account's password is secret, so the wrong one given here must fail authentication.
		new EZMail("localhost", "sender@localhost", "Sender", "wrong");
		EZMail.setEmailAddress("to@localhost");
		EZMail.setContent("x");
		try {
			EZMail.send();
			fail("send() should throw");
		} catch (Exception expected) {
		}
		assertEquals(0, greenMail.getReceivedMessages().length);
	}
}
