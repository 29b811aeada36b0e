/*
 * The running application: the configuration, the repository, the current settings and the
 * security helpers, kept in the servlet context under ATTRIBUTE by GuestbookListener. The settings
 * are replaced as a whole by reloadSettings, so a request always sees one consistent set.
 */
package de.peltalix.guestbook;

import de.peltalix.guestbook.security.Captcha;
import de.peltalix.guestbook.security.FormTokens;
import de.peltalix.guestbook.security.RateLimiter;

import java.sql.SQLException;

/** The application object shared by all servlets. */
public final class Guestbook {

    public static final String ATTRIBUTE = Guestbook.class.getName();

    private final AppConfig config;
    private final Repository repository;
    private final FormTokens tokens;
    private final Captcha captcha;
    private final RateLimiter loginRate;
    private final RateLimiter postRate;
    private final Mailer mailer;
    private final String version;
    private volatile Settings settings;

    public Guestbook(AppConfig config, Repository repository, Settings settings, FormTokens tokens,
      Captcha captcha, RateLimiter loginRate, RateLimiter postRate, Mailer mailer, String version) {
        this.config = config;
        this.repository = repository;
        this.settings = settings;
        this.tokens = tokens;
        this.captcha = captcha;
        this.loginRate = loginRate;
        this.postRate = postRate;
        this.mailer = mailer;
        this.version = version;
    }

    public Settings settings() {
        return settings;
    }

    /** Reads the settings again from the database, after the admin saved them. */
    public void reloadSettings() throws SQLException {
        settings = repository.loadSettings();
    }

    public AppConfig config() {
        return config;
    }

    public Repository repository() {
        return repository;
    }

    public FormTokens tokens() {
        return tokens;
    }

    public Captcha captcha() {
        return captcha;
    }

    public RateLimiter loginRate() {
        return loginRate;
    }

    public RateLimiter postRate() {
        return postRate;
    }

    public Mailer mailer() {
        return mailer;
    }

    public String version() {
        return version;
    }

    /** The comment password of the current settings; empty when none is set. */
    public String commentPassword() {
        return settings.commentPass();
    }
}
