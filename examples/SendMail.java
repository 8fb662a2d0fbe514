/*
 * Command-line example that mails a fixed subject and line of text from SENDER to RECEIVERS
 * through SMTP-HOST, then prints where it went.
 */
import com.dalverix.Notification.Notification;

/**
 * Sends one mail through Notification.
 * Arguments: SMTP-HOST SENDER RECEIVERS [FILE ...]
 */
public class SendMail
{
	public static void main(String[] args) throws Exception
	{
		Notification mail = new Notification(Notification.Mail);
		mail.setSMTP(args[0]);
		mail.init(args[1], args[2]);
		mail.setSubject("Notification example");
		mail.writeln("Hello from the Notification example.");
		// Every argument after the third is a file path to attach.
		for (int i = 3; i < args.length; i++)
			mail.attach(args[i]);
		mail.send();
		System.out.println("Mail sent to " + args[2] + " through " + args[0]);
	}
}
