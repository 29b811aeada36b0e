/*
 * Shows the admin login form and checks what it submits. The checks run in order: the
 * "admin-login" form token, then the per-IP login rate limit, then the username and password
 * against the configured values. On success a session is created, its id is changed and it gets
 * the flag that AdminAuthFilter looks for, followed by a redirect to /admin. A bad token or bad
 * credentials render the form again with a message. Too many attempts get a 429 response.
 */
package de.peltalix.guestbook.web;

import de.peltalix.guestbook.security.FormTokens;
import de.peltalix.guestbook.security.Passwords;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;

/** Login page: credentials from the configuration, session auth afterwards. */
@WebServlet("/admin/login")
public final class AdminLoginServlet extends BaseServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // loggedOut=1 is what AdminServlet's logout redirect appends. Any other GET shows an empty
        // message.
        page(req, resp, "1".equals(req.getParameter("loggedOut"))
                ? "You have been logged out." : "");
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // The token is checked first, so a post without a token issued by page() never reaches the
        // rate limiter or the credential check.
        if (gb().tokens().check(req.getParameter("token"), "admin-login", Duration.ZERO)
                != FormTokens.Result.OK) {
            page(req, resp, "Login form expired. Please try again.");
            return;
        }
        String ip = clientIp(req);
        if (!gb().loginRate().allow(ip)) {
            resp.sendError(429, "Too many attempts");
            return;
        }
        String username = req.getParameter("username");
        String password = req.getParameter("password");
        String configuredUser = gb().config().adminUser();
        // MessageDigest.isEqual keeps the comparison time from showing how much of the configured
        // name matched. A missing username is simply invalid.
        boolean validUser = username != null && MessageDigest.isEqual(
                username.getBytes(StandardCharsets.UTF_8),
                configuredUser.getBytes(StandardCharsets.UTF_8));
        // Because of &&, the password hash is only checked after the username matched. A missing
        // password is checked as the empty string.
        if (validUser && Passwords.verify(gb().config().adminPassHash(),
                password == null ? "" : password)) {
            // The session must exist before changeSessionId, which needs a current session.
            req.getSession(true);
            req.changeSessionId();     // fixation protection
            req.getSession(false).setAttribute(AdminAuthFilter.AUTHENTICATED, Boolean.TRUE);
            resp.setHeader("Cache-Control", "no-store");
            resp.sendRedirect(req.getContextPath() + "/admin");
        } else {
            // Only the client IP is logged, never the submitted name or password.
            log().info("Admin login failed (" + ip + ")");
            page(req, resp, "Invalid username or password.");
        }
    }

    private void page(HttpServletRequest req, HttpServletResponse resp, String error)
            throws IOException {
        resp.setHeader("Cache-Control", "no-store");
        req.setAttribute("loginError", error);
        // Every render issues a new token, so the form shown after an error can be posted again.
        req.setAttribute("token", gb().tokens().create("admin-login"));
        render(req, resp, 200, "login", "Guestbook Admin Login");
    }
}
