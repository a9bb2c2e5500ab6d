/*
 * Builds and sends one HTML email through an SMTP host with JavaMail, keeping all state in static
 * fields. A constructor sets up the session, the sender, the sent date, an empty multipart body
 * and an SMTP transport. The static setters then add recipients, subject, HTML text and
 * attachments to that shared message, and send() picks authenticated or plain delivery by whether
 * a password was given. Since the fields are static, a new instance replaces the message for every
 * caller, so construct first and then call the setters and send.
 */
package com.obtalix.mail;

import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class EZMail {
	
	private static Properties pros;
	private static Session session;
	private static MimeMessage msg;
	/**
	 * Collects the HTML and attachment parts in the order they are added; it becomes the message
	 * content only when a send method runs.
	 */
	private static MimeMultipart mmp;
	private static MimeBodyPart mbpt;
	private static Transport transport;
	
	private static String host;
	private static String user;
	private static String passwd;
	
	/**
	 * The password is reset to null here, so send() uses plain delivery unless the four-argument
	 * constructor supplies one; the sent date is fixed now, not at send time.
	 */
	public EZMail(String host,String address, String personal) throws Exception {
		this.host = host;
		this.passwd = null;
		this.pros = new Properties();
		this.pros.put("mail.smtp.host", host);
		this.session = Session.getInstance(pros, null);
		this.msg = new MimeMessage(session);
		this.msg.setFrom(new InternetAddress(address, personal, "utf-8"));
		this.msg.setSentDate(new Date());
		this.mmp = new MimeMultipart();
		this.transport = session.getTransport("smtp");
	}

	public EZMail(String host,String address, String personal, String passwd) throws Exception {
		this(host, address, personal);
		this.user = getUser(address);
		this.passwd = passwd;
	}
	
	public static void setEmailAddress(String valueTo) throws Exception
	{
		String[] address = valueTo.split("[,;]");
	    InternetAddress[] addressTo = new InternetAddress[address.length];
	    for(int i=0;i<address.length;i++){
		  System.out.println("TO:"+address[i]);
	      addressTo[i] = new InternetAddress(address[i]);
		}
	    msg.setRecipients(Message.RecipientType.TO, addressTo);
	}
	
	public static void setEmailAddress(String[] valueTo) throws Exception
	{
	    InternetAddress[] addressTo = new InternetAddress[valueTo.length];
	    for(int i=0;i<valueTo.length;i++){
		  System.out.println("TO:"+valueTo[i]);
	      addressTo[i] = new InternetAddress(valueTo[i]);
		}
	    msg.setRecipients(Message.RecipientType.TO, addressTo);
	}
	
	public static void setCC(String valueCC) throws Exception
	{
		String[] address = valueCC.split("[,;]");
	    InternetAddress[] addressCC = new InternetAddress[address.length];
	    for(int i=0;i<address.length;i++){
		  System.out.println("CC:"+address[i]);
	      addressCC[i] = new InternetAddress(address[i]);
		}
	    msg.setRecipients(Message.RecipientType.CC, addressCC);
	}
	
	public static void setCC(String[] valueCC) throws Exception
	{
	    InternetAddress[] addressCC = new InternetAddress[valueCC.length];
	    for(int i=0;i<valueCC.length;i++){
		  System.out.println("CC:"+valueCC[i]);
	      addressCC[i] = new InternetAddress(valueCC[i]);
		}
	    msg.setRecipients(Message.RecipientType.CC, addressCC);
	}
	
	public static void setBCC(String valueBC) throws Exception
	{
		String[] address = valueBC.split("[,;]");
	    InternetAddress[] addressBC = new InternetAddress[address.length];
	    for(int i=0;i<address.length;i++){
		  System.out.println("BC:"+address[i]);
	      addressBC[i] = new InternetAddress(address[i]);
		}
	    msg.setRecipients(Message.RecipientType.BCC, addressBC);
	}
	
	public static void setBCC(String[] valueBC) throws Exception
	{
	    InternetAddress[] addressBC = new InternetAddress[valueBC.length];
	    for(int i=0;i<valueBC.length;i++){
		  System.out.println("BC:"+valueBC[i]);
	      addressBC[i] = new InternetAddress(valueBC[i]);
		}
	    msg.setRecipients(Message.RecipientType.BCC, addressBC);
	}
	
	public static void setAttachFile(String valueFiles) throws Exception
	{
		// Each file becomes its own part appended after any parts already added, so the call order
		// against setContent decides part order; the file name is MIME-encoded so non-ASCII names
		// fit in the header.
		String[] files = valueFiles.split("[,;]");
		MimeBodyPart[] mbpa = new MimeBodyPart[files.length];
		FileDataSource[] ds = new FileDataSource[files.length];
		for(int i=0;i<files.length;i++){
			mbpa[i] = new MimeBodyPart();
			ds[i] = new FileDataSource(files[i]);
			mbpa[i].setDataHandler(new DataHandler(ds[i]));
			mbpa[i].setFileName(MimeUtility.encodeWord(ds[i].getName()));
			mmp.addBodyPart(mbpa[i]);
		}
	}
	
	public static void setAttachFile(String[] valueFiles) throws Exception
	{
		MimeBodyPart[] mbpa = new MimeBodyPart[valueFiles.length];
		FileDataSource[] ds = new FileDataSource[valueFiles.length];
		for(int i=0;i<valueFiles.length;i++){
			mbpa[i] = new MimeBodyPart();
			ds[i] = new FileDataSource(valueFiles[i]);
			mbpa[i].setDataHandler(new DataHandler(ds[i]));
			mbpa[i].setFileName(MimeUtility.encodeWord(ds[i].getName()));
			mmp.addBodyPart(mbpa[i]);
		}
	}
	
	public static void setSubject(String value) throws Exception{
		msg.setSubject(value, "utf-8");
	}
	
	public static void setContent(String value) throws Exception{
		// Each call appends another HTML part instead of replacing the earlier text.
		mbpt = new MimeBodyPart();
		mbpt.setContent(value, "text/html;charset=utf-8");
		mmp.addBodyPart(mbpt);
	}
	
	public static void send() throws Exception{
		// With no password, a failed plain send is only logged and the exception is not rethrown.
		// With a password, a failed authenticated send falls back to plain sending, and an error
		// from that fallback propagates after the finally block closes the transport.
		if(passwd == null || passwd.equals("")){
		try{
			normalSend();
			System.out.print(" ok!! ");
		}catch(Exception e){
			System.out.println("## normal send fail, you may try smtpAuth with passwd ##");
		}finally{
			transport.close();
		  }
		}
		else{
		    try{
			  smtpAuthSend();
			  System.out.print(" ok!! ");
			 }catch(Exception e){
		       System.out.println("## smtp authority fail ##");
		       normalSend();
		 }finally{
			 transport.close();
		   }
		}
	}
	
	private static void normalSend() throws Exception{
         // Transport.send opens and closes its own connection, so the shared transport field is
         // not used on this path.
         msg.setContent(mmp);
		 Transport.send(msg);
		 System.out.print("## use normal send ##");
	}
	
	private static void smtpAuthSend() throws Exception{
         pros.put("mail.smtp.auth","true");
         msg.setContent(mmp);
         // Connects with the host from the constructor and the derived user name, then delivers to
         // every TO, CC and BCC address on the message.
         transport.connect(host, user, passwd);
         transport.sendMessage(msg, msg.getAllRecipients());
         System.out.print("## use smtp authority send ##");
	}
	
	private static String getUser(String valueAddress){
		return valueAddress.replaceAll("@(.*)", "");
	}
	
	public static void close() throws Exception{
		// Closes only a connection that is still open; send() already closes the transport in its
		// finally blocks.
		if(transport.isConnected()){
			System.out.println("** 關閉所有郵件伺服器連線 **");
			transport.close();
		}
	}
	
	public static void setDebug(boolean value) throws Exception{
      // Debug output applies to the shared session, so it affects every later send.
      session.setDebug(value);
	}
}
