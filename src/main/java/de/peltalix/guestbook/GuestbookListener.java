/*
 * Starts the guestbook when Tomcat starts the web application. Without a configuration file it
 * enters installer mode: INSTALL_REQUIRED holds the path the installer will write, a one-time
 * installer password goes to the log, and every page leads to /install. With the file it opens the
 * pool, checks the schema, loads the settings and keeps the Guestbook in the context. In both
 * modes it puts the Pages renderer into the context. The scheduled cleanup and the pool end with
 * the application.
 */
package de.peltalix.guestbook;

import de.peltalix.guestbook.security.Captcha;
import de.peltalix.guestbook.security.FormTokens;
import de.peltalix.guestbook.security.RateLimiter;
import de.peltalix.guestbook.web.AdminAuthFilter;
import de.peltalix.guestbook.web.InstallerServlet;
import de.peltalix.guestbook.web.Pages;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.annotation.WebListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mariadb.jdbc.MariaDbPoolDataSource;

/** Start and end of the application. */
@WebListener
public final class GuestbookListener implements ServletContextListener {

    /** Context attribute: the configuration path, set only while the installation is pending. */
    public static final String INSTALL_REQUIRED = GuestbookListener.class.getName() + ".installRequired";

    /** System property naming the configuration file. */
    static final String CONFIG_PROPERTY = "guestbook.config";

    private static final Logger LOG = Logger.getLogger("de.peltalix.guestbook");

    private MariaDbPoolDataSource pool;
    private ScheduledExecutorService cleanup;

    /** The system property, else conf/guestbook.properties under Tomcat's base directory. */
    static Path configPath() {
        String p = System.getProperty(CONFIG_PROPERTY, "");
        return p.isBlank()
          ? Path.of(System.getProperty("catalina.base", "."), "conf", "guestbook.properties")
          : Path.of(p);
    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        ServletContext ctx = sce.getServletContext();
        Path path = configPath().toAbsolutePath().normalize();
        if (!Files.exists(path)) {
            install(ctx, path);
            ctx.setAttribute(Pages.ATTRIBUTE, new Pages(ctx, null, 60_000));
            return;
        }
        try {
            Properties p = new Properties();
            try (Reader in = Files.newBufferedReader(path, StandardCharsets.ISO_8859_1)) {
                p.load(in);
            }
            AppConfig config = AppConfig.from(p);
            pool = new MariaDbPoolDataSource();
            if (!config.dbUser().isEmpty()) {
                pool.setUser(config.dbUser());
                pool.setPassword(config.dbPassword());
            }
            pool.setUrl(config.dbUrl());
            Repository repo = new Repository(pool, config.tablePrefix(), config.timeZone());
            repo.checkSchema();
            Clock clock = Clock.systemUTC();
            Captcha captcha = new Captcha(config.secret(), clock);
            RateLimiter loginRate = new RateLimiter(10, Duration.ofMinutes(15), clock);
            RateLimiter postRate = new RateLimiter(10, Duration.ofMinutes(10), clock);
            Guestbook gb = new Guestbook(config, repo, repo.loadSettings(),
              new FormTokens(config.secret(), clock), captcha, loginRate, postRate,
              new Mailer(config), version(ctx));
            ctx.setAttribute(Pages.ATTRIBUTE, new Pages(ctx, config.templateDir(), 60_000));
            ctx.addFilter("adminAuth", AdminAuthFilter.class)
              .addMappingForUrlPatterns(null, false, "/admin", "/admin/*");
            cleanup = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "guestbook-cleanup");
                t.setDaemon(true);
                return t;
            });
            cleanup.scheduleWithFixedDelay(() -> {
                captcha.cleanup();
                loginRate.cleanup();
                postRate.cleanup();
            }, 5, 5, TimeUnit.MINUTES);
            ctx.setAttribute(Guestbook.ATTRIBUTE, gb);
            LOG.info("Guestbook started with " + path);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Guestbook cannot start with " + path + ": " + e.getMessage(), e);
            contextDestroyed(sce);
            throw new IllegalStateException("Guestbook cannot start with " + path + ": " + e.getMessage(), e);
        }
    }

    /** Installer mode: one-time password to the log, every page but /install leads there. */
    private static void install(ServletContext ctx, Path path) {
        byte[] bytes = new byte[18];
        new SecureRandom().nextBytes(bytes);
        String password = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        ctx.setAttribute(INSTALL_REQUIRED, path.toString());
        ctx.setAttribute(InstallerServlet.STATE, new InstallerServlet.State(password));
        ctx.addFilter("installRequired", (req, resp, chain) -> {
            HttpServletRequest r = (HttpServletRequest) req;
            if (r.getServletPath().equals("/install")) {
                chain.doFilter(req, resp);
            } else {
                ((HttpServletResponse) resp).sendRedirect(r.getContextPath() + "/install");
            }
        }).addMappingForUrlPatterns(null, false, "/*");
        LOG.warning("No guestbook configuration at " + path + ": open /install and enter the"
          + " one-time installer password " + password);
    }

    /** The version from the Maven descriptor in the WAR, else "unknown". */
    private static String version(ServletContext ctx) {
        try (InputStream in = ctx.getResourceAsStream(
          "/META-INF/maven/de.peltalix/guestbook/pom.properties")) {
            if (in != null) {
                Properties p = new Properties();
                p.load(in);
                return p.getProperty("version", "unknown");
            }
        } catch (IOException e) {
            LOG.fine("No version: " + e.getMessage());
        }
        return "unknown";
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        if (cleanup != null) {
            cleanup.shutdownNow();
            cleanup = null;
        }
        if (pool != null) {
            pool.close();
            pool = null;
        }
    }
}
