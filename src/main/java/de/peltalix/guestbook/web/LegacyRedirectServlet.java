/*
 * Answers old PHP-style URLs with a 301 redirect to the matching new path under base(req).
 * comment.php keeps its gb_id only when parseId gives a positive value, and index.php keeps an
 * entry offset only when it is 1 to 9 digits long.
 */
package de.peltalix.guestbook.web;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@WebServlet(urlPatterns = {"/index.php", "/addentry.php", "/admin.php", "/comment.php"})
public final class LegacyRedirectServlet extends BaseServlet {
    private static final long serialVersionUID = 206121643930367562L;
    @Override protected void service(HttpServletRequest req, HttpServletResponse resp) {
        String base = base(req), location = switch (req.getServletPath()) {
            case "/addentry.php" -> base + "/sign";
            case "/admin.php" -> base + "/admin";
            case "/comment.php" -> { long id = parseId(param(req, "gb_id")); yield id > 0 ? base + "/comment/" + id : base + "/"; }
            default -> { String entry = param(req, "entry"); yield base + "/" + (entry.matches("[0-9]{1,9}") ? "?entry=" + entry : ""); }
        };
        resp.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY); resp.setHeader("Location", location);
    }
}
