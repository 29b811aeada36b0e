/*
 * Lets a request through to the admin pages only when its session holds the AUTHENTICATED
 * attribute set to Boolean.TRUE, and redirects any other request to the login page, whose servlet
 * sets that flag.
 */
package de.peltalix.guestbook.web;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/** Guards the admin paths behind the login session; the login page itself stays open. */
public final class AdminAuthFilter extends HttpFilter {

    private static final long serialVersionUID = 7293143152488951297L;

    /**
     * The class-name prefix keeps this session key distinct from other attributes in the same
     * session.
     */
    static final String AUTHENTICATED = AdminAuthFilter.class.getName() + ".authenticated";

    @Override
    protected void doFilter(HttpServletRequest req, HttpServletResponse resp, FilterChain chain)
            throws IOException, ServletException {
        // The login page is exempt, or the redirect below would send it back to itself in a loop.
        if (req.getServletPath().equals("/admin/login")) {
            chain.doFilter(req, resp);
            return;
        }
        // getSession(false) never creates a session, so a visitor without one does not get one
        // from this check.
        Object authenticated = req.getSession(false) == null
                ? null : req.getSession(false).getAttribute(AUTHENTICATED);
        if (!Boolean.TRUE.equals(authenticated)) {
            resp.sendRedirect(req.getContextPath() + "/admin/login");
            return;
        }
        // no-store keeps authenticated admin responses out of browser and proxy caches.
        resp.setHeader("Cache-Control", "no-store");
        chain.doFilter(req, resp);
    }
}
