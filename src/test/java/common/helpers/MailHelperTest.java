/*
 * Tests MailHelper against an in-memory GreenMail SMTP server, which accepts mail for a configured
 * user. Before any test, the standard JavaMail host and port properties are pointed at that
 * server. Each test sends through a new MailHelper, then reads what GreenMail stored and checks
 * recipients, sender, subject and body.
 */
package common.helpers;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.Message.RecipientType;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mail.MailSendException;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

class MailHelperTest {
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP)
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("sender@mail.example", "<SMTP_PASSWORD>"));

	@BeforeAll
	static void pointAtGreenMail() {
		// Set once for the class, so every MailHelper built in any test sees these values when it
		// opens a mail session.
		System.setProperty("mail.smtp.host", ServerSetupTest.SMTP.getBindAddress());
		System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
	}

	// one copy a recipient
	private static MimeMessage received(String to) throws Exception {
		MimeMessage[] all = greenMail.getReceivedMessages();
		// GreenMail stores one message per recipient, so the count must equal the comma-separated
		// address count: three addresses give three stored messages.
		assertEquals(to.split(", ").length, all.length);
		// Every stored copy carries the same To header, so checking the first copy is enough.
		assertEquals(to, InternetAddress.toString(all[0].getRecipients(RecipientType.TO)));
		return all[0];
	}

	@Test
	void sendsServiceMailToAllRecipients() throws Exception {
		new MailHelper(false).sendMail("Report", "All good");

		MimeMessage m = received("alice@mail.example, bob@mail.example, carol@mail.example");
		assertEquals("robot@mail.example", m.getFrom()[0].toString());
		assertEquals("Report", m.getSubject());
		assertEquals("All good", m.getContent());
	}

	@Test
	void testModeSendsToTestListWithMarkedSubject() throws Exception {
		new MailHelper(true).sendMail("Report", "All good");

		MimeMessage m = received("alice@mail.example, bob@mail.example");
		assertEquals("robot@mail.example", m.getFrom()[0].toString());
		assertEquals("Report (test)", m.getSubject());
		assertEquals("All good", m.getContent());
	}

	@Test
	void sendsAttachmentToCallersRecipients(@TempDir Path dir) throws Exception {
		Path file = Files.write(dir.resolve("data.txt"), "a,b".getBytes());
		new MailHelper(true).sendMessageWithAttachment("Data", "See file", "report.txt", file.toString(),
				new String[] { "dave@mail.example" });

		MimeMessage m = received("dave@mail.example");
		assertEquals("Data", m.getSubject());
		assertTrue(GreenMailUtil.getBody(m).contains("See file"));
		// The text body is part 0 and the file is part 1.
		Multipart parts = (Multipart) m.getContent();
		assertEquals("report.txt", parts.getBodyPart(1).getFileName());
		// A text attachment's content comes back as a String holding the file's bytes.
		assertEquals("a,b", parts.getBodyPart(1).getContent());
	}

	@Test
	void missingAttachmentFailsOnSend(@TempDir Path dir) {
		MailHelper helper = new MailHelper(false);
		// A missing file is not rejected when the call is made; it fails during sending and
		// surfaces as MailSendException.
		assertThrows(MailSendException.class, () -> helper.sendMessageWithAttachment("Data", "See file", "report.txt",
				dir.resolve("none.txt").toString(), new String[] { "dave@mail.example" }));
		// The failed send must leave nothing delivered.
		assertEquals(0, greenMail.getReceivedMessages().length);
	}
}
