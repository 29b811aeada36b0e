/*
 * Renders the error page for HTTP errors, using the status the container stores in the request and
 * 404 otherwise. The page language comes from the guestbook settings when the Guestbook object is
 * in the servlet context, and "english" when it is not. Without a Pages renderer in the context,
 * it writes a plain "Error <status>" line instead.
 */
package de.peltalix.guestbook.web;

import de.peltalix.guestbook.Guestbook;
import de.peltalix.guestbook.i18n.LocaleMessages;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Locale;

/** Renders the error view for HTTP errors. */
@WebServlet(urlPatterns = "/error")
public final class ErrorServlet extends HttpServlet {

    private static final long serialVersionUID = 4849317733567073354L;

    @Override protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Object code = req.getAttribute(RequestDispatcher.ERROR_STATUS_CODE);
        // A request that is not an error dispatch, such as a direct call to /error, has no Integer
        // status and is shown as 404.
        int status = code instanceof Integer i ? i : 404;
        req.setAttribute("code", status);
        req.setAttribute("base", req.getContextPath());
        // Even on errors: render in the guestbook language
        Guestbook gb = (Guestbook) getServletContext().getAttribute(Guestbook.ATTRIBUTE);
        String lang = gb == null ? "english" : gb.settings().getLang();
        // The locale is derived from the configured language together with the request's own
        // locale.
        Locale locale = LocaleMessages.locale(lang, req.getLocale());
        req.setAttribute("language", locale.getLanguage());
        req.setAttribute("locale", locale);

        resp.setStatus(status);
        resp.setContentType("text/html; charset=UTF-8");
        Pages pages = (Pages) getServletContext().getAttribute(Pages.ATTRIBUTE);
        if (pages == null) {
            // For example, a 500 error with no renderer produces the text "Error 500".
            resp.getWriter().write("Error " + status);
            return;
        }
        pages.render(req, resp, "error");
    }
}
