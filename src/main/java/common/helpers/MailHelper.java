/*
 * Sends plain-text notices to fixed recipient lists, and multipart mails with one file attachment
 * to caller-given addresses, over SMTP with authentication and STARTTLS. Both send methods use the
 * static sender built by the constructors, so an instance must be created before sending; every
 * construction replaces that shared sender.
 */
package common.helpers;

import java.io.File;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.springframework.core.io.FileSystemResource;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;

public class MailHelper {
	/**
	 * Shared by all instances; each constructor call rebuilds it, so the last constructed settings
	 * apply everywhere.
	 */
	private static JavaMailSenderImpl mailSender;
	/**
	 * Static, so the Boolean constructor switches it for every instance, and the no-argument
	 * constructor leaves the current value unchanged.
	 */
	private static Boolean isTestApplication = false;		// переключатель тестовых email-паттернов

	private static String[] addressesTo = new String[] { "alice@mail.example", "bob@mail.example",
			"carol@mail.example" };
	private static String[] addressesToTest = new String[] { "alice@mail.example", "bob@mail.example" };

	public MailHelper() {
		mailSender = new JavaMailSenderImpl();
		mailSender.setHost(System.getProperty("mail.smtp.host", "smtp.gmail.com"));
		// Integer.getInteger falls back to 587 when the property is missing or not a number.
		mailSender.setPort(Integer.getInteger("mail.smtp.port", 587));
		mailSender.setUsername("sender@mail.example");
		mailSender.setPassword("<SMTP_PASSWORD>");

		Properties props = mailSender.getJavaMailProperties();
		props.put("mail.transport.protocol", "smtp");
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.starttls.enable", "true");
	}

	public MailHelper(Boolean isTestApplication) {
		this();
		MailHelper.isTestApplication = isTestApplication;		// переключает email пользователей для отправки служебных писем зависимо от приложения (продакшен или тест)
	}

	public void sendMail(String subject, String msg) {
		SimpleMailMessage message = new SimpleMailMessage();
		message.setFrom("robot@mail.example");

		// In test mode the subject "Report" becomes "Report (test)", and the shorter list is used.
		if (isTestApplication) {
			message.setTo(addressesToTest);
			message.setSubject(subject + " (test)");
		}
		else {
			message.setTo(addressesTo);
			message.setSubject(subject);
		}

		message.setText(msg);

		mailSender.send(message);
	}

	/**
	 * The test flag is not used here, and the addressesTo parameter hides the static list of that
	 * name; fileName is the attachment's shown name, while pathToAttachment locates the file.
	 */
	public void sendMessageWithAttachment(String subject,	String msg, String fileName, String pathToAttachment, String[] addressesTo)
		throws MessagingException {

		MimeMessage message = mailSender.createMimeMessage();

		// pass 'true' to the constructor to create a multipart message, для вставки файлов нужно деалть multipart message
		MimeMessageHelper helper = new MimeMessageHelper(message, true);

		helper.setTo(addressesTo);
		helper.setSubject(subject);
		helper.setText(msg);

		FileSystemResource file = new FileSystemResource(new File(pathToAttachment));
		helper.addAttachment(fileName, file);

		mailSender.send(message);
	}
}
