/*
 * Runs a browser-based first-time setup while the servlet context holds a configuration path under
 * GuestbookListener.INSTALL_REQUIRED. The flow has three POST steps, each bound to a per-session
 * CSRF token. "access" spends the one-time installer password. "database" validates the submitted
 * settings, runs the bundled schema against the database and keeps the properties in the session.
 * "admin" adds the admin account and writes the properties file. Progress lives in session
 * attributes (AUTH, CSRF, CONFIG) and context attributes (STATE, DONE), so the steps must run in
 * that order.
 */
package de.peltalix.guestbook.web;

import de.peltalix.guestbook.AppConfig;
import de.peltalix.guestbook.GuestbookListener;
import de.peltalix.guestbook.Repository;
import de.peltalix.guestbook.security.Passwords;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.Statement;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.mariadb.jdbc.MariaDbPoolDataSource;

@WebServlet(urlPatterns = "/install")
public final class InstallerServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    /**
     * Context attribute key for the installer password State. It is public so other code can
     * register it, and it is removed as soon as the password has been used.
     */
    public static final String STATE = InstallerServlet.class.getName() + ".state";
    private static final String AUTH = InstallerServlet.class.getName() + ".authorized";
    private static final String CSRF = InstallerServlet.class.getName() + ".csrf";
    private static final String CONFIG = InstallerServlet.class.getName() + ".config";
    private static final String DONE = InstallerServlet.class.getName() + ".done";
    /**
     * The empty prefix is allowed. Only letters, digits and underscores are accepted, so the
     * prefix can be used unquoted in SQL names and as a regex replacement string without any $ or
     * \ being interpreted.
     */
    private static final Pattern PREFIX = Pattern.compile("[A-Za-z0-9_]{0,20}");
    private static final Pattern ADMIN_USER = Pattern.compile("[A-Za-z0-9_.@-]{1,80}");

    /**
     * Holds only the SHA-256 digest of the installer password, not the password itself, and lets
     * it succeed exactly once.
     */
    public static final class State {
        private final byte[] passwordDigest;
        private boolean consumed;
        public State(String password) { this.passwordDigest = digest(password); }
        /**
         * Compares digests with MessageDigest.isEqual, which takes the same time however many
         * bytes match. Synchronized so two concurrent correct attempts cannot both see consumed ==
         * false. A null password returns false before it would reach digest().
         */
        synchronized boolean consume(String password) {
            if (consumed || password == null || !MessageDigest.isEqual(passwordDigest, digest(password))) return false;
            consumed = true;
            return true;
        }
    }

    /**
     * Chooses a page from the state: redirect home when no install is pending, a completion page
     * once DONE is set, otherwise the form for the session's current step. An authorized session
     * that already holds verified CONFIG goes straight to the admin form.
     */
    @Override protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setHeader("Cache-Control", "no-store");
        String configPath = (String) getServletContext().getAttribute(GuestbookListener.INSTALL_REQUIRED);
        if (configPath == null) { resp.sendRedirect(req.getContextPath() + "/"); return; }
        if (Boolean.TRUE.equals(getServletContext().getAttribute(DONE))) { page(resp, "Installation complete", "<p>The configuration has been saved to <code>" + escape(configPath) + "</code>. Reload or restart the guestbook application to start it.</p>"); return; }
        // The session is created here so the CSRF token embedded in the form exists before the
        // first POST.
        HttpSession session = req.getSession(true); String csrf = csrf(session);
        if (Boolean.TRUE.equals(session.getAttribute(AUTH))) {
            if (session.getAttribute(CONFIG) instanceof Properties p) adminForm(resp, csrf, p, "");
            else databaseForm(resp, csrf, new Properties(), "");
        } else accessForm(resp, csrf, "");
    }

    /**
     * Every POST must carry the session's CSRF token. Until AUTH is set, only the "access" step is
     * honoured; any other step just shows the password form again. An unknown step after
     * authorization gets 400.
     */
    @Override protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        resp.setHeader("Cache-Control", "no-store");
        if (getServletContext().getAttribute(GuestbookListener.INSTALL_REQUIRED) == null) { resp.sendError(HttpServletResponse.SC_NOT_FOUND); return; }
        if (Boolean.TRUE.equals(getServletContext().getAttribute(DONE))) { resp.sendError(HttpServletResponse.SC_CONFLICT); return; }
        HttpSession session = req.getSession(true);
        // value() turns a missing field into "", and csrf() never returns an empty token, so a
        // request without a token always fails here with 403.
        if (!MessageDigest.isEqual(csrf(session).getBytes(StandardCharsets.US_ASCII), value(req, "csrf").getBytes(StandardCharsets.US_ASCII))) { resp.sendError(HttpServletResponse.SC_FORBIDDEN); return; }
        String step = value(req, "step");
        if (!Boolean.TRUE.equals(session.getAttribute(AUTH))) {
            if (!"access".equals(step)) { accessForm(resp, csrf(session), "Enter the installer password from the Tomcat log."); return; }
            State state = (State) getServletContext().getAttribute(STATE);
            // A failed attempt leaves State unconsumed, so retries are allowed until one password
            // is correct.
            if (state != null && state.consume(req.getParameter("installer_password"))) {
                // Gives the authorized session a fresh id, so an id issued before login does not
                // carry AUTH.
                req.changeSessionId();
                // Dropping CSRF makes csrf() mint a new token for the authorized session. Removing
                // STATE stops the password from being tried again.
                session.setAttribute(AUTH, Boolean.TRUE); session.removeAttribute(CSRF); getServletContext().removeAttribute(STATE);
                databaseForm(resp, csrf(session), new Properties(), ""); return;
            }
            accessForm(resp, csrf(session), "The installer password is incorrect."); return;
        }
        if ("database".equals(step)) {
            Properties p = collect(req);
            // CONFIG is stored only after validation and schema creation succeed, so the admin
            // step never sees unverified settings. On failure the submitted values are shown
            // again.
            try { validateAndCreateSchema(p); session.setAttribute(CONFIG, p); adminForm(resp, csrf(session), p, "Database connection verified; required tables are ready."); }
            catch (Exception e) { databaseForm(resp, csrf(session), p, "Database setup failed: " + safeMessage(e)); }
            return;
        }
        if ("admin".equals(step)) {
            Object saved = session.getAttribute(CONFIG);
            // Guards against posting the admin step directly, or after a session that never passed
            // the database step.
            if (!(saved instanceof Properties p)) { databaseForm(resp, csrf(session), new Properties(), "Please enter and verify the database settings first."); return; }
            String user = value(req, "admin_user"), password = req.getParameter("admin_password"), confirm = req.getParameter("admin_password_confirm");
            // The username must match ADMIN_USER (1–80 characters). The password must be at least
            // 6 characters and equal to its confirmation. A null password fails the length check
            // before equals is called.
            if (!ADMIN_USER.matcher(user).matches() || password == null || password.length() < Passwords.MIN_PASSWORD_LENGTH || !password.equals(confirm)) { adminForm(resp, csrf(session), p, "Choose an admin username, a password of at least 6 characters, and enter it identically twice."); return; }
            // These keys are written into the same Properties object held in the session, so a
            // failed write below keeps them for the re-rendered form.
            p.setProperty("admin_user", user); p.setProperty("admin_pass_hash", Passwords.hash(password));
            try { writeConfig(Path.of((String) getServletContext().getAttribute(GuestbookListener.INSTALL_REQUIRED)), p); }
            catch (Exception e) { adminForm(resp, csrf(session), p, "Could not write the configuration file: " + safeMessage(e)); return; }
            // DONE lives on the context rather than the session, so every later request, from any
            // browser, sees the completion page or a 409.
            getServletContext().setAttribute(DONE, Boolean.TRUE); session.invalidate();
            page(resp, "Installation complete", "<p>The configuration has been saved to <code>" + escape((String) getServletContext().getAttribute(GuestbookListener.INSTALL_REQUIRED)) + "</code>. Reload or restart the guestbook application to start it.</p>");
            return;
        }
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }

    /**
     * Every text key is always set, to "" when absent, so later getProperty defaults never apply
     * to form input. Values are stripped by value().
     */
    private Properties collect(HttpServletRequest req) {
        Properties p = new Properties();
        for (String key : new String[]{"db.url", "db.user", "db.password", "table_prefix", "site_url", "timezone", "secret", "public_dir", "template_dir", "smtp.host", "smtp.port", "smtp.username", "smtp.password", "smtp.from"}) p.setProperty(key, value(req, key));
        // A checkbox is "true" whenever its parameter is present at all, whatever its value, and
        // "false" otherwise.
        for (String key : new String[]{"show_email", "auto_approve_entries", "captcha", "trust_proxy"}) p.setProperty(key, req.getParameter(key) == null ? "false" : "true");
        return p;
    }

    /**
     * Cheap local checks run before any database connection is opened. The pool is always closed,
     * even when a statement or checkSchema fails.
     */
    private void validateAndCreateSchema(Properties p) throws Exception {
        if (!PREFIX.matcher(p.getProperty("table_prefix", "")).matches()) throw new IllegalArgumentException("table_prefix may contain only letters, digits and underscores (maximum 20 characters)");
        if (p.getProperty("secret", "").length() < 32) throw new IllegalArgumentException("secret must contain at least 32 characters");
        // Because collect() always sets the key, an empty time zone reaches ZoneId.of("") and
        // throws, instead of using the default.
        ZoneId.of(p.getProperty("timezone", "Europe/Berlin"));
        // The same applies here: an empty port is parsed as "" and throws NumberFormatException.
        // For example, 0 or 70000 fail the range check.
        int port = Integer.parseInt(p.getProperty("smtp.port", "587")); if (port < 1 || port > 65535) throw new IllegalArgumentException("smtp.port must be between 1 and 65535");
        // Lets AppConfig.from see the complete properties, so any exception it throws aborts this
        // step with its message.
        AppConfig.from(p);
        for (String key : new String[]{"public_dir", "template_dir"}) {
            String value = p.getProperty(key, "");
            // Blank directories are skipped. A non-blank public_dir must also be writable, while
            // template_dir only has to be an existing directory.
            if (!value.isBlank() && !Files.isDirectory(Path.of(value))) throw new IllegalArgumentException(key + " must be an existing directory");
            if (!value.isBlank() && key.equals("public_dir") && !Files.isWritable(Path.of(value))) throw new IllegalArgumentException("public_dir must be writable by the Tomcat process");
        }
        MariaDbPoolDataSource pool = new MariaDbPoolDataSource();
        try {
            // The user and password are set only when a user is given. Otherwise the pool relies
            // on the URL alone.
            if (!p.getProperty("db.user", "").isEmpty()) { pool.setUser(p.getProperty("db.user")); pool.setPassword(p.getProperty("db.password")); }
            pool.setUrl(p.getProperty("db.url"));
            try (Connection c = pool.getConnection()) {
                String schema;
                try (InputStream in = getServletContext().getResourceAsStream("/WEB-INF/classes/schema.sql")) { if (in == null) throw new IllegalStateException("Installer schema is missing from the WAR"); schema = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
                // Rewrites each table name that starts with book_ at a word boundary, so with
                // prefix "gb_" a name book_x becomes gb_x. An empty prefix strips book_ entirely.
                // The column book_id of the pictures table keeps its name.
                schema = schema.replaceAll("\\bbook_(?!id\\b)", p.getProperty("table_prefix"));
                StringBuilder sql = new StringBuilder();
                // Whole-line "--" comments are dropped before splitting, so a semicolon or quote
                // inside them cannot cut a statement apart.
                for (String line : schema.split("\\R")) if (!line.stripLeading().startsWith("--")) sql.append(line).append('\n');
                try (Statement st = c.createStatement()) {
                    for (String statement : splitSqlStatements(sql.toString())) if (!statement.isBlank()) st.execute(statement);
                }
            }
            // Checks the schema through the same pool and the chosen prefix and zone, before the
            // finally block closes it.
            new Repository(pool, p.getProperty("table_prefix"), ZoneId.of(p.getProperty("timezone"))).checkSchema();
        } finally { pool.close(); }
    }

    // Splits on semicolons that are not inside quoted strings or backtick identifiers.
    private static List<String> splitSqlStatements(String sql) {
        // For example, "a 'x;y'; b" yields ["a 'x;y'", " b"]. The semicolon itself is never kept,
        // and a blank piece after a final semicolon is filtered by the caller.
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        // quote is 0 outside any quoted text, otherwise it holds the opening quote character.
        char quote = 0;
        for (int i = 0; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            if (quote != 0) {
                current.append(ch);
                // Inside single or double quotes a backslash copies the next character unchanged,
                // so \' does not end the string. Backticks have no backslash escape.
                if (ch == '\\' && quote != '`' && i + 1 < sql.length()) { current.append(sql.charAt(++i)); }
                else if (ch == quote) {
                    // A doubled quote character is a literal quote and keeps the string open, e.g.
                    // 'it''s'.
                    if (i + 1 < sql.length() && sql.charAt(i + 1) == quote) current.append(sql.charAt(++i));
                    else quote = 0;
                }
                continue;
            }
            if (ch == '\'' || ch == '"' || ch == '`') {
                quote = ch;
                current.append(ch);
            } else if (ch == ';') {
                statements.add(current.toString());
                current.setLength(0);
            } else {
                current.append(ch);
            }
        }
        // An unclosed quote would have swallowed the rest of the script into one statement, so it
        // is rejected instead.
        if (quote != 0) throw new IllegalArgumentException("Unclosed quote in installer schema");
        if (!current.isEmpty()) statements.add(current.toString());
        return statements;
    }

    private void writeConfig(Path target, Properties p) throws IOException {
        // Normalizing first means the existence check and the move both use the same absolute
        // path. An existing file is never replaced.
        Path absolute = target.toAbsolutePath().normalize(), parent = absolute.getParent();
        if (parent == null || Files.exists(absolute)) throw new IOException("target is invalid or already exists; refusing to overwrite");
        // The temp file is created in the target directory so the final move stays on one file
        // system.
        Files.createDirectories(parent); Path temp = Files.createTempFile(parent, ".guestbook-", ".tmp");
        // Owner-only permissions are set before the move, so the file never appears at its final
        // path readable by others. On non-POSIX file systems this is skipped. Files.move without
        // options fails if the target appeared in the meantime.
        try { try (OutputStream out = Files.newOutputStream(temp)) { p.store(out, "Guestbook configuration created by installer"); } try { Files.setPosixFilePermissions(temp, EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)); } catch (UnsupportedOperationException ignored) {} Files.move(temp, absolute); }
        finally { Files.deleteIfExists(temp); }
    }

    /**
     * The configuration path is escaped because it is placed inside HTML.
     */
    private void accessForm(HttpServletResponse resp, String csrf, String error) throws IOException {
        String path = escape((String) getServletContext().getAttribute(GuestbookListener.INSTALL_REQUIRED));
        page(resp, "Guestbook installation", errorBox(error) + "<p>Configuration target: <code>" + path + "</code>.</p><p>Enter the one-time installer password written to the Tomcat log.</p><form method=post><input type=hidden name=step value=access>" + csrfField(csrf) + "<label>Installer password <input type=password name=installer_password required autocomplete=current-password></label> <button>Continue</button></form>");
    }

    /**
     * Called with empty Properties the first time, so every field shows its fallback. After a
     * failed submission it shows the submitted values.
     */
    private void databaseForm(HttpServletResponse resp, String csrf, Properties p, String message) throws IOException {
        StringBuilder body = new StringBuilder(errorBox(message))
                .append("<p>Database settings and site configuration. The installer will save the file to <code>")
                .append(escape((String) getServletContext().getAttribute(GuestbookListener.INSTALL_REQUIRED)))
                .append("</code>.</p><form method=post><input type=hidden name=step value=database>").append(csrfField(csrf));
        field(body, p, "db.url", "JDBC URL", "jdbc:mariadb://127.0.0.1:3306/guestbook", "The database connection URL, including server, port, and database name. The installer tests this connection and creates any missing guestbook tables.");
        field(body, p, "db.user", "Database user", "", "A database account with permission to create and update tables in the selected database.");
        field(body, p, "db.password", "Database password", "", "Password for the database account. This value is saved in the configuration file.");
        field(body, p, "table_prefix", "Table prefix", "book_", "Prefix used for all guestbook tables. Use a different prefix if this database already contains another guestbook.");
        field(body, p, "site_url", "Site URL", "https://example.org", "The public base URL of this site, used when building links in notifications. Do not include a trailing slash.");
        field(body, p, "timezone", "Time zone", "Europe/Berlin", "An IANA time zone used to display dates, for example Europe/Berlin or America/New_York.");
        field(body, p, "secret", "Application secret (at least 32 characters)", "", "A random secret used to protect form tokens and CAPTCHA. Use a unique value of at least 32 characters.");
        field(body, p, "public_dir", "Public image directory (optional)", "", "Absolute path to the upload directory. It must exist and be writable by Tomcat. Leave empty to disable image uploads.");
        field(body, p, "template_dir", "Template directory (optional)", "", "Absolute path to a custom template set. It must exist and be readable by Tomcat. Leave empty to use the built-in modern template.");
        field(body, p, "smtp.host", "SMTP host (optional)", "", "SMTP server used to send notifications. Leave empty to disable outgoing email.");
        field(body, p, "smtp.port", "SMTP port", "587", "Port used by the SMTP server. The default 587 is commonly used for STARTTLS.");
        field(body, p, "smtp.username", "SMTP user (optional)", "", "Username for SMTP authentication, if required by your mail server.");
        field(body, p, "smtp.password", "SMTP password (optional)", "", "Password for SMTP authentication, if required by your mail server.");
        field(body, p, "smtp.from", "SMTP sender (optional)", "", "Sender email address for guestbook notifications. Configure this together with the SMTP host.");
        checkbox(body, "show_email", "Show email addresses", p, "Display visitor email addresses in obfuscated form on public entries.");
        checkbox(body, "captcha", "Enable CAPTCHA", p, "Require a CAPTCHA when visitors submit entries to help prevent automated spam.");
        checkbox(body, "trust_proxy", "Trust local reverse proxy", p, "Enable when Tomcat is behind a trusted reverse proxy configured to forward the original client address.");
        checkbox(body, "auto_approve_entries", "Automatically approve new public entries", p, "Publish new public entries immediately instead of waiting for approval in the admin area.");
        body.append("<button>Test database and create missing tables</button></form>");
        page(resp, "Guestbook installation — database", body.toString());
    }

    /**
     * The admin username always starts as "admin" and the password fields start empty, even when
     * the form is re-shown with an error.
     */
    private void adminForm(HttpServletResponse resp, String csrf, Properties p, String message) throws IOException {
        page(resp, "Guestbook installation — admin", errorBox(message) + "<p>Create the admin account. The password is stored only as a PBKDF2 hash. The configuration will be saved to <code>" + escape((String) getServletContext().getAttribute(GuestbookListener.INSTALL_REQUIRED)) + "</code>.</p><form method=post><input type=hidden name=step value=admin>" + csrfField(csrf) + "<label>Admin username <input name=admin_user value=admin required></label><br><label>New admin password <input type=password name=admin_password minlength=6 required autocomplete=new-password></label><br><label>Confirm password <input type=password name=admin_password_confirm minlength=6 required autocomplete=new-password></label><br><button>Save configuration</button></form>");
    }

    private static void field(StringBuilder b, Properties p, String key, String label, String fallback, String help) {
        // The database password is never echoed back, so it must be typed again after an error.
        // The fallback is used only when the key is absent, e.g. "smtp.host" gives helpId
        // "help-smtp-host".
        String fieldValue = key.equals("db.password") ? "" : p.getProperty(key, fallback), helpId = "help-" + key.replace('.', '-');
        String type = key.equals("db.password") || key.equals("smtp.password") ? "password" : "text";
        b.append("<label>").append(escape(label)).append("<br><input name=\"").append(escape(key)).append("\" type=\"").append(type).append("\" value=\"").append(escape(fieldValue)).append("\" aria-describedby=\"").append(helpId).append("\"></label><small id=\"").append(helpId).append("\">").append(escape(help)).append("</small><br>");
    }
    private static void checkbox(StringBuilder b, String key, String label, Properties p, String help) {
        String helpId = "help-" + key.replace('.', '-');
        b.append("<label><input type=checkbox name=\"").append(key).append("\" value=true");
        // When the key is absent, captcha and trust_proxy start checked and the others unchecked.
        // After a submission collect() has set every key explicitly.
        if (Boolean.parseBoolean(p.getProperty(key, key.equals("captcha") || key.equals("trust_proxy") ? "true" : "false"))) b.append(" checked");
        b.append(" aria-describedby=\"").append(helpId).append("\">").append(escape(label)).append("</label><small id=\"").append(helpId).append("\">").append(escape(help)).append("</small><br>");
    }
    private static String csrfField(String value) { return "<input type=hidden name=csrf value=\"" + escape(value) + "\">"; }
    private static String csrf(HttpSession session) {
        Object old = session.getAttribute(CSRF); if (old instanceof String existing) return existing;
        // Reuses the session's token once created. 24 random bytes encode to exactly 32 URL-safe
        // Base64 characters without padding.
        byte[] bytes = new byte[24]; new SecureRandom().nextBytes(bytes); String value = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); session.setAttribute(CSRF, value); return value;
    }
    /**
     * SHA-256 is always present in the JDK, so the checked exception is only rethrown as
     * unchecked.
     */
    private static byte[] digest(String text) { try { return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)); } catch (Exception e) { throw new IllegalStateException(e); } }
    /**
     * Missing parameters become "" so callers can call string methods without null checks, and
     * surrounding whitespace is stripped.
     */
    private static String value(HttpServletRequest req, String key) { String raw = req.getParameter(key); return raw == null ? "" : raw.strip(); }
    private static String safeMessage(Exception e) { String message = e.getMessage(); return message == null ? e.getClass().getSimpleName() : message; }
    private static String errorBox(String text) { return text == null || text.isBlank() ? "" : "<p role=alert>" + escape(text) + "</p>"; }
    /**
     * & is replaced first so that the entities produced by the later replacements are not escaped
     * again.
     */
    private static String escape(String text) { return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;"); }
    private void page(HttpServletResponse resp, String title, String body) throws IOException {
        resp.setContentType("text/html; charset=UTF-8");
        // Only the title is escaped here, and body is inserted as-is, so callers must escape any
        // user or config text they put in it. Because body is a printf argument rather than the
        // format string, a % inside it is harmless.
        resp.getWriter().printf("<!doctype html><html lang=en><meta charset=utf-8><meta name=viewport content=\"width=device-width,initial-scale=1\"><title>%s</title><style>body{font:16px/1.5 system-ui,sans-serif;max-width:760px;margin:6vh auto;padding:0 24px;color:#20242a}label{display:inline-block;margin:8px 0 0}input:not([type=checkbox]){min-width:280px;padding:6px}small{display:block;max-width:620px;color:#555;margin:2px 0 8px}button{margin:12px 0;padding:8px 14px}p[role=alert]{color:#8b1b1b}</style><h1>%s</h1>%s</html>", escape(title), escape(title), body);
    }
}
