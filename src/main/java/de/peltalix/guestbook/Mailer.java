/*
 * Sends the admin notifications through the SMTP server of the configuration with Jakarta Mail.
 * Without an SMTP host mail is off. A failed send is logged and never fails the posting that
 * triggered it. validAddress is the one address check that the forms share.
 */
package de.peltalix.guestbook;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Notification mail over SMTP. */
public final class Mailer {

    private static final Logger LOG = Logger.getLogger("de.peltalix.guestbook");

    private final AppConfig config;

    public Mailer(AppConfig config) {
        this.config = config;
    }

    /** A single plain address such as a@example.org, at most maxLength characters. */
    public static boolean validAddress(String address, int maxLength) {
        if (address == null || address.isEmpty() || address.length() > maxLength) {
            return false;
        }
        try {
            // The parsed address must be the whole input, so "Name <a@b.c>" and lists fail.
            InternetAddress a = new InternetAddress(address, true);
            a.validate();
            return a.getAddress().equals(address) && address.indexOf('@') > 0;
        } catch (AddressException e) {
            return false;
        }
    }

    /** True when an SMTP host is configured. */
    public boolean enabled() {
        return !config.smtpHost().isEmpty();
    }

    /** Sends a plain text mail to the admin; without SMTP or address nothing is sent. */
    public void notifyAdmin(String to, String subject, String body) {
        if (!enabled() || to == null || to.isEmpty()) {
            return;
        }
        Properties p = new Properties();
        p.put("mail.smtp.host", config.smtpHost());
        p.put("mail.smtp.port", Integer.toString(config.smtpPort()));
        p.put("mail.smtp.starttls.enable", "true");
        p.put("mail.smtp.connectiontimeout", "10000");
        p.put("mail.smtp.timeout", "10000");
        p.put("mail.smtp.writetimeout", "10000");
        Authenticator auth = null;
        if (!config.smtpUsername().isEmpty()) {
            p.put("mail.smtp.auth", "true");
            auth = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(config.smtpUsername(), config.smtpPassword());
                }
            };
        }
        try {
            MimeMessage m = new MimeMessage(Session.getInstance(p, auth));
            // Without a configured sender the admin address sends to itself.
            m.setFrom(new InternetAddress(config.smtpFrom().isEmpty() ? to : config.smtpFrom()));
            m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            m.setSubject(subject, StandardCharsets.UTF_8.name());
            m.setText(body, StandardCharsets.UTF_8.name());
            m.setSentDate(new Date());
            Transport.send(m);
        } catch (MessagingException e) {
            LOG.log(Level.WARNING, "Notification mail to " + to + " failed: " + e.getMessage(), e);
        }
    }
}
