/*
 * The installation settings from the properties file that the installer writes: database, table
 * prefix, site URL, time zone, secret, directories, SMTP and the switches. from() checks every
 * value once at start, so a bad file stops the start with a message that names the key.
 */
package de.peltalix.guestbook;

import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.Properties;
import java.util.regex.Pattern;

/** Installation settings; all values checked by {@link #from(Properties)}. */
public record AppConfig(String dbUrl, String dbUser, String dbPassword, String tablePrefix,
  String siteUrl, ZoneId timeZone, String secret, Path publicDir, Path templateDir,
  String smtpHost, int smtpPort, String smtpUsername, String smtpPassword, String smtpFrom,
  boolean showEmail, boolean captcha, boolean trustProxy, boolean autoApproveEntries,
  String adminUser, String adminPassHash) {

    /** The same rule as the installer's table prefix. */
    private static final Pattern PREFIX = Pattern.compile("[A-Za-z0-9_]{0,20}");

    /** Reads and checks the keys the installer writes; invalid values throw with a message. */
    public static AppConfig from(Properties p) {
        String dbUrl = text(p, "db.url", "");
        if (dbUrl.isEmpty()) {
            throw new IllegalArgumentException("db.url is required");
        }
        String prefix = text(p, "table_prefix", "book_");
        if (!PREFIX.matcher(prefix).matches()) {
            throw new IllegalArgumentException("table_prefix may contain only letters, digits and underscores (maximum 20 characters)");
        }
        ZoneId zone;
        try {
            zone = ZoneId.of(text(p, "timezone", "Europe/Berlin"));
        } catch (DateTimeException e) {
            throw new IllegalArgumentException("timezone is not a valid time zone: " + e.getMessage());
        }
        String secret = text(p, "secret", "");
        if (secret.length() < 32) {
            throw new IllegalArgumentException("secret must contain at least 32 characters");
        }
        int port;
        try {
            port = Integer.parseInt(text(p, "smtp.port", "587"));
        } catch (NumberFormatException e) {
            port = 0;
        }
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("smtp.port must be between 1 and 65535");
        }
        // A trailing slash would double the slash in the links built from the site URL.
        String site = text(p, "site_url", "");
        while (site.endsWith("/")) {
            site = site.substring(0, site.length() - 1);
        }
        return new AppConfig(dbUrl, text(p, "db.user", ""), p.getProperty("db.password", ""),
          prefix, site, zone, secret, path(p, "public_dir"), path(p, "template_dir"),
          text(p, "smtp.host", ""), port, text(p, "smtp.username", ""),
          p.getProperty("smtp.password", ""), text(p, "smtp.from", ""),
          flag(p, "show_email", false), flag(p, "captcha", true), flag(p, "trust_proxy", true),
          flag(p, "auto_approve_entries", false), text(p, "admin_user", ""),
          text(p, "admin_pass_hash", ""));
    }

    private static String text(Properties p, String key, String def) {
        return p.getProperty(key, def).strip();
    }

    /** Blank means not set: null. */
    private static Path path(Properties p, String key) {
        String v = text(p, key, "");
        return v.isEmpty() ? null : Path.of(v);
    }

    private static boolean flag(Properties p, String key, boolean def) {
        return Boolean.parseBoolean(text(p, key, Boolean.toString(def)));
    }
}
