/*
 * Builds and sends one email with JavaMail. init creates the session, the message with its sender
 * and recipients, and an empty multipart. setSubject, write, writeln and attach then fill the
 * message, and send adds the buffered text as a body part and delivers it. Calls must follow that
 * order, since msg and mp stay null until init runs. The SMTP host and the debug flag are read
 * during init, so set them before it.
 */
package com.dalverix.Notification;

import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class Notification
{
	/**
	 * Only a case-insensitive match with Mail makes init and send act and lets attach succeed.
	 */
	private String szStyle ="Mail";
	private String SMTP = "mail.notify.example";
	private MimeMessage msg = null;
	private MimeMultipart mp = null;
	/**
	 * Text gathered by write and writeln; SendMail turns it into one body part and then empties
	 * it.
	 */
	private String szMsgBuff = "";
	private boolean debug = false;
	public static final String Mail="Mail";
	public static final String FAX="FAX";
	
	public Notification(String style) 
	{
		szStyle= style;
	}
	
	public void init(String sender,String receiver) throws MessagingException,Exception
	{
		init(sender,receiver,"TO");
	}
	
	public void init(String sender,String receiver,String RcptType) throws MessagingException,Exception
	{
		// recipient type code: 1 = CC, 2 = BCC, 3 = TO
		int RcpType = 3;
		// Any other value, such as "TO" or an unknown word, falls through to TO; for example "bcc"
		// gives 2.
		if(RcptType.equalsIgnoreCase("CC"))
		{
			RcpType = 1;
		}
		else if(RcptType.equalsIgnoreCase("BCC"))
		{
			RcpType = 2;
		}
		if(szStyle.equalsIgnoreCase(Mail))
			initMail(sender,receiver,RcpType);
	}
	
	private void initMail(String sender,String receiver,int RcptType) throws MessagingException,Exception
	{		        
		try 
		{	  	        
		    Properties props = new Properties(); 
		    props.put("mail.smtp.host",SMTP);
		    // A new session is built on each init, using the SMTP host and debug flag as they are
		    // at this moment.
		    Session session = Session.getInstance(props, null);
		    session.setDebug(debug);
			// Parsing is strict, and the receiver may list several comma-separated addresses; a
			// malformed one throws out of init.
			msg = new MimeMessage(session);
			// set sender
			msg.setFrom(new InternetAddress(sender));
			// set receiver
			if (RcptType==1)
				msg.setRecipients(Message.RecipientType.CC,
				InternetAddress.parse(receiver, true));
			else if (RcptType==2)
				msg.setRecipients(Message.RecipientType.BCC,
				InternetAddress.parse(receiver, true));
			else
				msg.setRecipients(Message.RecipientType.TO,
				InternetAddress.parse(receiver, true));
			// Attachments and the text body collect in this multipart until send.
			mp = new MimeMultipart();
		} 
		catch (Exception ex) { throw ex; }
	}
	
	public boolean setSubject(String subj)
	{
		try 
		{
			msg.setSubject(subj);
			return true;
	
		} 
		catch (Exception ex) { ex.printStackTrace();return false;}
	}
	
	
	public boolean write(String message)
	{
		try
		{
			// Appends with no separator; writeln adds the CRLF.
			szMsgBuff+=message;
			return true;
		}
		catch(Exception ex){ex.printStackTrace();return false;}
	}
	
	public boolean writeln(String message)
	{
		return write(message+"\r\n");
	}
	
	public boolean attach(String attach)
	{
	   if(szStyle.equalsIgnoreCase(Mail))
	   {
	   	try 
		  {
			// Each file becomes its own part, named after the file, added ahead of the text part
			// that send appends later.
			MimeBodyPart mbp = new MimeBodyPart();
			FileDataSource fds = new FileDataSource(attach);
			mbp.setDataHandler(new DataHandler(fds));
			mbp.setFileName(fds.getName());
			mp.addBodyPart(mbp);
			return true;
		} 
		catch (MessagingException mex) 
		{
				mex.printStackTrace();
				Exception ex = null;
				// The nested cause is printed as well, and failure is reported by returning false
				// rather than by throwing.
				if ((ex = mex.getNextException()) != null) 
				{
					ex.printStackTrace();
				}
				return false;
		} 
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
	   }
	   else
	  	return false;
	 }
	 

	 public void send() throws SendFailedException, MessagingException, Exception
	 {	 	
	 	  // The default body is plain text in the BIG5 charset.
	 	  send("text/plain;charset=BIG5");
	 }
	 
	 public void send(String ContentType) throws SendFailedException, MessagingException, Exception
	 {	 	
	 	  if(szStyle.equalsIgnoreCase(Mail))
	 		  SendMail(ContentType);
	 }
	 
	 private void SendMail(String ContentType) throws SendFailedException, MessagingException, Exception
	 {
	 	try 
		{
 				MimeBodyPart mbp = new MimeBodyPart();
				// The whole buffer becomes a single part, and clearing it after adding it means a
				// later write starts new text.
				mbp.setContent(szMsgBuff,ContentType);
				mp.addBodyPart(mbp);
				szMsgBuff= "";
				msg.setContent(mp);
				msg.setSentDate(new Date());
		 		Transport.send(msg);
		} 
		catch (MessagingException mex) 
		{
				Exception ex = null;
				if ((ex = mex.getNextException()) != null) 
				{
					 // The nested cause decides what is thrown. Text containing "421" gives a
					 // SendFailedException with a fixed message. Otherwise the cause's type is
					 // kept and its toString is used as the message. With no nested cause, the
					 // original exception is rethrown.
					 if(ex.toString().indexOf("421")!=-1)
					 {
					 	throw new SendFailedException("Service not available, closing transmission channel");
					 }
					 else if (ex instanceof SendFailedException) 
					 {
							throw new SendFailedException(ex.toString());
					 }
					 else if (ex instanceof MessagingException) 
					 {
							throw new MessagingException(ex.toString());
					 }
				     else 
					 {
							throw new Exception(ex.toString());
					 }
				}
				else
				{
					throw mex;
				}
		} 
		catch(Exception ex)
		{
			// Exceptions thrown inside the MessagingException handler skip this catch; only other
			// failures from the try get wrapped here.
			throw new Exception(ex.toString());
		}
	 }
	 
	 /**
	  * Method setSMTP
	  * @param _SMTP
	  *
	  */
	 public void setSMTP(String _SMTP) 
	 {
		 // Takes effect at the next init only.
		 SMTP = _SMTP;
	 }

	 /**
	  * Method getSMTP
	  * @return String
	  *
	  */
	 public String getSMTP() 
	 {
		 return SMTP;
	 }

	 /**
	  * Method setDebug
	  * @param _debug
	  *
	  */
	 public void setDebug(boolean _debug) 
	 {
		 // Passed to the session created by the next init.
		 debug = _debug;
	 }
  
	 /**
	  * Method getDebug
	  * @return boolean
	  *
	  */
	 public boolean getDebug() 
	 {
		 return debug;
	 }
	 
	 
	
}
