package com.obtalix.mail;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

public class EZMailTest {

	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(new ServerSetup(25, "127.0.0.1", "smtp"));
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/** Runs EZMail.send() and returns what it printed. */
	static String sendAndCapture() throws Exception {
		// Keeps the real stream so the finally block can put it back even when send() throws;
		// otherwise later tests would print into this buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			EZMail.send();
		} finally {
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}

	@Test
	public void plainSendReachesEveryToRecipientWithUtf8SubjectAndPartsInOrder() throws Exception {
		new EZMail("localhost", "sender@localhost", "寄件人");
		// The two addresses are split on the semicolon, and the server stores one copy per
		// recipient, hence two messages.
		EZMail.setEmailAddress("a@localhost;b@localhost");
		EZMail.setSubject("測試 subject");
		EZMail.setContent("<p>第一</p>");
		// A second setContent adds a second body part rather than replacing the first.
		EZMail.setContent("<p>second</p>");
		EZMail.send();

		MimeMessage[] got = greenMail.getReceivedMessages();
		assertEquals(2, got.length);
		assertEquals("測試 subject", got[0].getSubject());
		assertEquals("寄件人", ((InternetAddress) got[0].getFrom()[0]).getPersonal());
		MimeMultipart parts = (MimeMultipart) got[0].getContent();
		assertEquals("<p>第一</p>", parts.getBodyPart(0).getContent());
		assertEquals("<p>second</p>", parts.getBodyPart(1).getContent());
		assertTrue(parts.getBodyPart(1).isMimeType("text/html"));
	}

	@Test
	public void ccStandsInTheHeaderAndBccOnlyReceives() throws Exception {
		new EZMail("localhost", "sender@localhost", "Sender");
		EZMail.setEmailAddress(new String[] { "to@localhost" });
		EZMail.setCC(new String[] { "cc@localhost" });
		EZMail.setBCC(new String[] { "bcc@localhost" });
		EZMail.setSubject("cc");
		EZMail.setContent("x");
		EZMail.send();

		MimeMessage[] got = greenMail.getReceivedMessages();
		// One copy each for to, cc and bcc.
		assertEquals(3, got.length);
		assertEquals("cc@localhost", got[0].getRecipients(Message.RecipientType.CC)[0].toString());
		// The bcc recipient still got a copy, yet no header names it.
		assertFalse(GreenMailUtil.getHeaders(got[0]).contains("bcc@"));
	}

	@Test
	public void attachmentsKeepTheirNamesAndContents() throws Exception {
		File first = folder.newFile("報告.txt");
		File second = folder.newFile("plain.txt");
		Files.write(first.toPath(), "one".getBytes("UTF-8"));
		Files.write(second.toPath(), "two".getBytes("UTF-8"));
		new EZMail("localhost", "sender@localhost", "Sender");
		EZMail.setEmailAddress("to@localhost");
		EZMail.setSubject("files");
		// Each comma-separated path becomes one attachment part; with no content set, the two
		// attachments are the only parts.
		EZMail.setAttachFile(first.getPath() + "," + second.getPath());
		EZMail.send();

		MimeMultipart parts = (MimeMultipart) greenMail.getReceivedMessages()[0].getContent();
		assertEquals(2, parts.getCount());
		// The non-ASCII name arrives MIME-encoded, so it is decoded before comparing.
		assertEquals("報告.txt", MimeUtility.decodeText(parts.getBodyPart(0).getFileName()));
		assertEquals("one", parts.getBodyPart(0).getContent());
		assertEquals("plain.txt", parts.getBodyPart(1).getFileName());
		assertEquals("two", parts.getBodyPart(1).getContent());
	}

	@Test
	public void failedPlainSendPrintsHintAndDoesNotThrow() throws Exception {
		// With the server stopped the connection fails; sendAndCapture passes on any exception, so
		// reaching the assert shows that send() caught it.
		greenMail.stop();
		new EZMail("localhost", "sender@localhost", "Sender");
		EZMail.setEmailAddress("to@localhost");
		EZMail.setContent("x");
		assertTrue(sendAndCapture().contains("you may try smtpAuth with passwd"));
	}

	@Test
	public void laterEZMailSendsToItsOwnHostWithoutAnEarlierPassword() throws Exception {
		// The .invalid top-level domain never resolves, so this authenticated send throws.
		new EZMail("nohost.invalid", "sender@localhost", "Sender", "secret");
		EZMail.setEmailAddress("to@localhost");
		EZMail.setContent("x");
		assertThrows(Exception.class, EZMail::send);
		new EZMail("localhost", "other@localhost", "Other");
		EZMail.setEmailAddress("to@localhost");
		EZMail.setContent("y");
		// No authority marker means the second EZMail sent without the first one's password.
		assertFalse(sendAndCapture().contains("authority"));
		assertEquals(1, greenMail.getReceivedMessages().length);
	}

	@Test
	public void debugShowsTheSmtpDialogueAndCloseAfterSendDoesNotThrow() throws Exception {
		new EZMail("localhost", "sender@localhost", "Sender");
		// The SMTP dialogue is expected on System.out, where sendAndCapture collects it.
		EZMail.setDebug(true);
		EZMail.setEmailAddress("to@localhost");
		EZMail.setContent("x");
		String printed = sendAndCapture();
		EZMail.close();
		// The captured text is passed as the assertion message so that a failure shows the whole
		// dialogue.
		assertTrue(printed, printed.contains("MAIL FROM:<sender@localhost>"));
		assertEquals(1, greenMail.getReceivedMessages().length);
	}
}
