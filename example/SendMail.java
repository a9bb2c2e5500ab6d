import com.obtalix.mail.EZMail;

/**
 * Sends one mail with EZMail. Arguments: host address personal passwd to cc bcc subject content attachments;
 * an empty passwd sends without login, and an empty list is skipped.
 */
public class SendMail {
	public static void main(String[] args) throws Exception {
		// All later calls are static, so the discarded instance matters only for what its
		// constructor sets up. Ten arguments are always required.
		if (args[3].isEmpty()) new EZMail(args[0], args[1], args[2]);
		else new EZMail(args[0], args[1], args[2], args[3]);
		if (!args[4].isEmpty()) EZMail.setEmailAddress(args[4]);
		if (!args[5].isEmpty()) EZMail.setCC(args[5]);
		if (!args[6].isEmpty()) EZMail.setBCC(args[6]);
		EZMail.setSubject(args[7]);
		EZMail.setContent(args[8]);
		// Several paths are separated by commas; each becomes its own part.
		if (!args[9].isEmpty()) EZMail.setAttachFile(args[9]);
		EZMail.send();
		EZMail.close();
	}
}
