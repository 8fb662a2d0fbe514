package com.dalverix.Notification;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;

import javax.mail.*;
import javax.mail.Message.RecipientType;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;

public class NotificationTest
{
	/**
	 * A fresh server runs for each test; setSMTP is only ever given the host, so these tests
	 * depend on delivery reaching port 25.
	 */
	@Rule
	public GreenMailRule server = new GreenMailRule(new ServerSetup(25, "127.0.0.1", "smtp"));
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Returns a notification already given host, sender, one receiver with its header type, and
	 * the subject "Subject", leaving text and attachments to the caller.
	 */
	private static Notification mail(String style, String receiver, String type) throws Exception
	{
		Notification n = new Notification(style);
		n.setSMTP("127.0.0.1");
		n.init("from@x.test", receiver, type);
		n.setSubject("Subject");
		return n;
	}

	/**
	 * Assumes the message body is multipart, which the tests expect even when only text was
	 * written.
	 */
	private static Part part(MimeMessage m, int i) throws Exception
	{
		return ((Multipart) m.getContent()).getBodyPart(i);
	}

	private Path file(String name, String text) throws IOException
	{
		return Files.write(folder.newFile(name).toPath(), text.getBytes());
	}

	@Test
	public void sendsBufferedTextToEveryReceiver() throws Exception
	{
		Notification n = new Notification(Notification.Mail);
		n.setSMTP("127.0.0.1");
		n.init("from@x.test", "a@x.test, b@x.test");
		assertTrue(n.setSubject("Hello"));
		n.writeln("中文");
		n.write("測試");
		n.send();
		MimeMessage[] got = server.getReceivedMessages();
		// The server keeps one copy per recipient, so two receivers in one comma-separated string
		// give two messages, each listing both in TO.
		assertEquals(2, got.length);
		assertEquals(2, got[0].getRecipients(RecipientType.TO).length);
		assertEquals("Hello", got[0].getSubject());
		Part text = part(got[0], 0);
		// writeln ends its line with CRLF while write adds nothing, and with no type passed to
		// send the text part is BIG5 plain text.
		assertEquals("中文\r\n測試", text.getContent());
		assertEquals("text/plain;charset=BIG5", text.getContentType());
		// Calling init again must discard the earlier text, because the third message holds only
		// "again".
		n.init("from@x.test", "c@x.test");
		n.write("again");
		n.send();
		assertEquals("again", part(server.getReceivedMessages()[2], 0).getContent());
	}

	@Test
	public void receiverTypeSetsTheHeader() throws Exception
	{
		mail(Notification.Mail, "c@x.test", "cc").send();
		mail(Notification.Mail, "b@x.test", "Bcc").send();
		// An unrecognised type is expected to fall back to TO, while Bcc leaves both the TO and CC
		// headers empty.
		mail(Notification.Mail, "t@x.test", "other").send();
		MimeMessage[] got = server.getReceivedMessages();
		assertEquals(3, got.length);
		assertNull(got[0].getRecipients(RecipientType.TO));
		assertEquals("c@x.test", got[0].getRecipients(RecipientType.CC)[0].toString());
		assertNull(got[1].getRecipients(RecipientType.TO));
		assertNull(got[1].getRecipients(RecipientType.CC));
		assertEquals("t@x.test", got[2].getRecipients(RecipientType.TO)[0].toString());
	}

	@Test
	public void attachmentsComeInOrderBeforeTheText() throws Exception
	{
		Notification n = mail(Notification.Mail, "a@x.test", "TO");
		assertTrue(n.attach(file("one.txt", "1").toString()));
		assertTrue(n.attach(file("two.txt", "2").toString()));
		n.write("body");
		n.send();
		MimeMessage got = server.getReceivedMessages()[0];
		assertEquals(3, ((Multipart) got.getContent()).getCount());
		assertEquals("one.txt", part(got, 0).getFileName());
		assertEquals("1", part(got, 0).getContent());
		assertEquals("two.txt", part(got, 1).getFileName());
		assertEquals("2", part(got, 1).getContent());
		assertEquals("body", part(got, 2).getContent());
	}

	@Test
	public void sendTakesTheContentType() throws Exception
	{
		Notification n = mail(Notification.Mail, "a@x.test", "TO");
		n.write("<b>hi</b>");
		n.send("text/html;charset=UTF-8");
		assertEquals("text/html;charset=UTF-8", part(server.getReceivedMessages()[0], 0).getContentType());
	}

	@Test
	public void debugShowsTheSmtpDialogue() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		// Captures standard output, where the debug SMTP dialogue is expected to appear; the
		// finally block restores it even if sending throws.
		System.setOut(new PrintStream(seen, true));
		try
		{
			Notification n = new Notification(Notification.Mail);
			n.setSMTP("127.0.0.1");
			n.setDebug(true);
			n.init("from@x.test", "a@x.test");
			n.send();
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(seen.toString().contains("MAIL FROM:<from@x.test>"));
		assertTrue(seen.toString().contains("RCPT TO:<a@x.test>"));
	}

	@Test
	public void faxStyleBuildsAndSendsNothing() throws Exception
	{
		// FAX style refuses both subject and attachments, and send delivers nothing yet raises no
		// error.
		Notification n = mail(Notification.FAX, "a@x.test", "TO");
		assertFalse(n.setSubject("Fax"));
		assertFalse(n.attach(file("f.txt", "f").toString()));
		n.write("text");
		n.send();
		assertEquals(0, server.getReceivedMessages().length);
	}

	@Test
	public void failuresFollowTheirRules() throws Exception
	{
		Notification none = new Notification(Notification.Mail);
		// Before init, setSubject and attach report failure instead of throwing.
		assertFalse(none.setSubject("x"));
		assertFalse(none.attach(file("n.txt", "n").toString()));
		assertFailure(SendFailedException.class, "No recipient addresses", mail(Notification.Mail, "", "TO"));
		// Stopping GreenMail leaves port 25 refusing connections and free for the scripted
		// listeners that follow.
		server.stop();
		assertFailure(Exception.class, "Connection refused", mail(Notification.Mail, "a@x.test", "TO"));
		// For 421 the expected text is the standard phrase for that code rather than the server's
		// own words, while for 550 the server's reply itself must appear.
		assertFailure(SendFailedException.class, "Service not available, closing transmission channel", scripted("421"));
		assertFailure(SendFailedException.class, "550 no such user", scripted("550"));
	}

	private static void assertFailure(Class<?> type, String text, Notification n)
	{
		try
		{
			n.send();
			fail("sent");
		}
		catch (Exception ex)
		{
			// The class must match exactly, so a subclass fails.
			assertEquals(type, ex.getClass());
			assertTrue(ex.getMessage(), ex.getMessage().contains(text));
		}
	}

	/** Opens an SMTP listener on 127.0.0.1:25 that answers code to RCPT TO and 250 to the rest. */
	private static Notification scripted(String code) throws Exception
	{
		ServerSocket listener = new ServerSocket();
		// Address reuse lets the bind succeed on a port that was just released.
		listener.setReuseAddress(true);
		listener.bind(new InetSocketAddress("127.0.0.1", 25));
		new Thread(() -> {
			try (Socket s = listener.accept())
			{
				// Closing the listener after one accept frees port 25 for the next scripted call.
				listener.close();
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				Writer out = new OutputStreamWriter(s.getOutputStream());
				out.write("220 ready\r\n");
				out.flush();
				for (String line; (line = in.readLine()) != null;)
				{
					// Each received line gets one reply: the chosen code for RCPT commands and 250
					// for everything else.
					out.write(line.startsWith("RCPT") ? code + " no such user\r\n" : "250 ok\r\n");
					out.flush();
				}
			}
			catch (IOException ex)
			{
			}
		}).start();
		return mail(Notification.Mail, "a@x.test", "TO");
	}
}
