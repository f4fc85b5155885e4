/*
 * Sends one plain-text mail per call. The SMTP host and sender address are read from the system
 * data on each call. InternetAddress.parse accepts a comma-separated list of recipients. A mail
 * failure, including a malformed address, is logged instead of thrown, so the caller goes on.
 */
package com.torlavex.cs.migrate;

import com.torlavex.cs.util.PTUtility;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * Mails the outcome of a migrate through the configured SMTP server.
 */
class Emailer
{
  private static final Logger log = Logger.getLogger(Emailer.class);

  void sendEmail(String to, String subject, String body)
  {
    Properties props = new Properties();
    props.put("mail.smtp.host", PTUtility.getSystemData().getSMTPServer());
    try
    {
      MimeMessage message = new MimeMessage(Session.getInstance(props));
      message.setFrom(new InternetAddress(PTUtility.getSystemData().getFromEmailAddr()));
      message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
      message.setSubject(subject);
      message.setText(body);
      Transport.send(message);
    }
    catch (MessagingException e)
    {
      // MessagingException covers address parsing as well as sending, so a bad recipient ends up
      // here too.
      log.error("Could not send the migrate email to " + to + ".", e);
    }
  }
}
