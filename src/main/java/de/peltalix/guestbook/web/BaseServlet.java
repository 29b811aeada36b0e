/*
 * Shared base for the guestbook servlets. It fetches the Guestbook and Pages objects from
 * servlet-context attributes and offers helpers for parameters, client IP, translation, rendering,
 * error pages, visitor checks and captchas. render fills the standard template attributes and sets
 * the status before passing on to Pages; message and serverError both end in render. THUMBS is
 * static, so every Views built by any subclass shares one cache.
 */
package de.peltalix.guestbook.web;

import de.peltalix.guestbook.Guestbook;
import de.peltalix.guestbook.Settings;
import de.peltalix.guestbook.i18n.LocaleMessages;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/** Base for all servlets: configuration lookup, presentation, responses. */
abstract class BaseServlet extends HttpServlet {

    private static final long serialVersionUID = -7535367043056176328L;

    private static final Logger LOG = Logger.getLogger("de.peltalix.guestbook");

    private static final Pattern IPV4 = Pattern.compile("^[0-9]{1,3}(\\.[0-9]{1,3}){3}$");

    /**
     * A loose IPv6 check: hex digits, colons and dots for an embedded IPv4 part, 2 to 45
     * characters.
     */
    private static final Pattern IPV6 = Pattern.compile("^[0-9A-Fa-f:.]{2,45}$");

    private static final Map<String, Boolean> THUMBS = Views.newThumbCache();

    static Logger log() {
        return LOG;
    }

    Guestbook gb() {
        return (Guestbook) getServletContext().getAttribute(Guestbook.ATTRIBUTE);
    }

    /** Context path (may be empty) – prefix for all links. */
    static String base(HttpServletRequest req) {
        return req.getContextPath();
    }

    /** View helper for the current guestbook settings and request locale. */
    Views views(HttpServletRequest req, Settings s) {
        return new Views(s, base(req), gb().config().publicDir(), THUMBS,
                LocaleMessages.locale(s.getLang(), req.getLocale()));
    }

    /** Trimmed request parameter, empty if missing. */
    static String param(HttpServletRequest req, String name) {
        String v = req.getParameter(name);
        // strip removes leading and trailing Unicode whitespace. A missing parameter becomes "".
        return v == null ? "" : v.strip();
    }

    /** Application/URL encoding. */
    static String url(String s) {
        // Form encoding turns a space into '+', so "a b&c" becomes "a+b%26c".
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Client IP; behind a trusted local proxy the X-Real-IP header is evaluated. */
    String clientIp(HttpServletRequest req) {
        String remote = req.getRemoteAddr();
        // X-Real-IP is used only when trustProxy is configured and the direct peer is a loopback
        // address. In every other case the socket address is returned.
        if (gb().config().trustProxy() && isLoopback(remote)) {
            String xr = req.getHeader("X-Real-IP");
            if (xr != null) {
                xr = xr.strip();
                // && binds tighter than ||, so the header is accepted when it matches IPV4, or
                // when it contains a colon and matches IPV6. Any other value falls back to the
                // socket address.
                if (IPV4.matcher(xr).matches() || xr.contains(":") && IPV6.matcher(xr).matches()) {
                    return xr;
                }
            }
        }
        return remote;
    }

    private static boolean isLoopback(String ip) {
        try {
            // The guard hands only dotted-digit or colon strings to getByName. A value it cannot
            // parse throws, and that counts as not loopback.
            return (IPV4.matcher(ip).matches() || ip.contains(":"))
                    && InetAddress.getByName(ip).isLoopbackAddress();
        } catch (IOException e) {
            return false;
        }
    }

    Pages pages() {
        return (Pages) getServletContext().getAttribute(Pages.ATTRIBUTE);
    }

    /** Renders a template with the standard context (S, locale, base, site, title, date). */
    void render(HttpServletRequest req, HttpServletResponse resp, int status,
            String template, String title) throws IOException {
        Guestbook gb = gb();
        req.setAttribute("S", gb.settings());
        // The configured language, with the browser locale, decides both the locale attribute and
        // the format of today's date.
        Locale locale = LocaleMessages.locale(gb.settings().getLang(), req.getLocale());
        req.setAttribute("locale", locale);
        req.setAttribute("language", locale.getLanguage());
        req.setAttribute("base", base(req));
        req.setAttribute("site", gb.config().siteUrl());
        req.setAttribute("title", title);
        req.setAttribute("today", DateTimeFormatter
                .ofPattern("EEE, d MMMM yyyy", locale)
                .format(ZonedDateTime.now(gb.config().timeZone())));
        req.setAttribute("showEmail", gb.config().showEmail());
        resp.setStatus(status);
        resp.setContentType("text/html; charset=UTF-8");
        pages().render(req, resp, template);
    }

    /** Visitor-facing message page. */
    void message(HttpServletRequest req, HttpServletResponse resp, int status,
            String title, String msg) throws ServletException, IOException {
        req.setAttribute("message", msg);
        render(req, resp, status, "message", title);
    }

    /** Internal error page: full stack trace to the log, friendly message
     *  to the visitor - never SQL or stack traces in the response. */
    void serverError(HttpServletRequest req, HttpServletResponse resp, Exception e)
            throws ServletException, IOException {
        // The full exception goes to the log with method and URI. The response gets only the two
        // translated generic texts.
        LOG.log(Level.SEVERE, "Error handling " + req.getMethod() + " "
                + req.getRequestURI() + ": " + e.getMessage(), e);
        message(req, resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                tr(req, "error.serverTitle"), tr(req, "error.serverMessage"));
    }

    /** Translated text from the bundles for the current locale with MessageFormat args. */
    String tr(HttpServletRequest req, String key, Object... args) {
        return LocaleMessages.text(gb().settings().getLang(), req.getLocale(), key, args);
    }

    /** Ban, rate limit and flood checks for visitor posts; error text, or null if allowed. */
    String checkVisitor(HttpServletRequest req, String ip, String kind) {
        // The checks run in a fixed order: ban list, then rate limit, then the optional database
        // flood check. The first failing check returns its translated message.
        Settings s = gb().settings();
        if (s.isBanned(ip)) {
            LOG.info("Blocked IP " + ip + " (" + kind + ")");
            return tr(req, "error.banned");
        }
        if (!gb().postRate().allow(kind + ":" + ip)) {
            return tr(req, "error.rateLimit");
        }
        if (s.isFloodCheck()) {
            try {
                if (!gb().repository().floodCheck(ip, s.getFloodTimeout())) {
                    return tr(req, "error.flood");
                }
            } catch (SQLException e) {
                // A failed flood query is only logged, and the post is still allowed.
                LOG.warning("Flood check failed: " + e.getMessage());
            }
        }
        return null;
    }

    /** Adds a new captcha id to the request when captchas are enabled. */
    void captchaAttribute(HttpServletRequest req) {
        if (gb().config().captcha()) {
            req.setAttribute("captchaId", gb().captcha().create());
        }
    }

    /** True, when the submitted answer to the form's captcha challenge is wrong. */
    boolean captchaWrong(HttpServletRequest req) {
        // With captchas switched off in the configuration this always returns false.
        return gb().config().captcha()
                && !gb().captcha().check(param(req, "captcha_id"), param(req, "captcha"));
    }

    void notFound(HttpServletResponse resp) throws IOException {
        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    /** Positive entry id, or -1 for invalid values. */
    static long parseId(String s) {
        try {
            long id = Long.parseLong(s);
            // Long.parseLong also throws NumberFormatException for null, so a missing value, a
            // non-number, zero or a negative value all give -1.
            return id > 0 ? id : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** At most n code points. */
    static String truncate(String s, int n) {
        if (s == null) {
            return "";
        }
        // Counting code points keeps surrogate pairs whole. For example, "a😀b" with n=2 gives
        // "a😀", because limit(n) yields exactly n code points here.
        return s.codePointCount(0, s.length()) <= n ? s
                : new String(s.codePoints().limit(n).toArray(), 0, n);
    }

    static int len(String s) {
        // Unlike truncate, this expects a non-null string.
        return s.codePointCount(0, s.length());
    }
}
