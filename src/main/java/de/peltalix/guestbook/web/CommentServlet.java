/*
 * Serves the comment page for a single guestbook entry at /comment/{id}. Both GET and POST first
 * resolve the entry from the path through entry(), which has already written an error response
 * whenever it returns null. GET renders the empty form. POST checks, in order, a honeypot, a form
 * token, the combined input rules and then a visitor check, and re-renders the form with the
 * entered input on any failure. A valid comment is stored and answered with a 303 redirect to the
 * same page.
 */
package de.peltalix.guestbook.web;

import de.peltalix.guestbook.Entry;
import de.peltalix.guestbook.Settings;
import de.peltalix.guestbook.security.FormTokens;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The comment page with own URL: GET /comment/{id} shows the entry plus the comment
 * form; POST saves the comment and redirects back to the page.
 * An invalid ID or an unknown entry leads to the error view.
 */
@WebServlet(urlPatterns = "/comment/*")
public final class CommentServlet extends BaseServlet {

    private static final long serialVersionUID = 593213595503794525L;

    /** Reads the entry from the path (the ID after the slash); on failure an error view is rendered. */
    private Entry entry(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The path info has the form "/{id}", so substring(1) drops the leading slash before
        // parsing; a missing path becomes -1.
        String path = req.getPathInfo(); // "/{id}"
        long id = path == null ? -1L : parseId(path.substring(1));
        // Any id of zero or below, including the -1 used for a missing path, is answered as not
        // found without touching the repository.
        if (id <= 0) {
            notFound(resp);
            return null;
        }
        try {
            Entry e = gb().repository().getEntry(id, true);
            // An unknown id renders a 404 message here and still returns null, so callers only
            // need the null check to stop.
            if (e == null)
                message(req, resp, 404, tr(req, "title.guestbook"), tr(req, "error.noEntry"));
            return e;
        } catch (SQLException ex) {
            serverError(req, resp, ex);
            return null;
        }
    }

    /** Renders the comment page: the entry, any errors and the entered input. */
    private void renderComment(HttpServletRequest req, HttpServletResponse resp, int status, Entry e,
            String name, String text, List<String> errors) throws ServletException, IOException {
        req.setAttribute("entry", views(req, gb().settings()).entry(e, 0, 0));
        req.setAttribute("name", name);
        req.setAttribute("text", text);
        req.setAttribute("errors", errors);
        // Each render issues a fresh "comment" token, so a form shown again after errors carries a
        // new one.
        req.setAttribute("token", gb().tokens().create("comment"));
        captchaAttribute(req);
        render(req, resp, status, "comment", tr(req, "title.guestbook"));
    }

    @Override protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Entry e = entry(req, resp);
        if (e != null)
            renderComment(req, resp, 200, e, "", "", List.of());
    }

    @Override protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Entry e = entry(req, resp);
        if (e == null)
            return;
        Settings s = gb().settings();
        String ip = clientIp(req);
        String name = param(req, "name");
        String text = param(req, "comment");

        // Honeypot: a filled-in hidden field means a bot -> pretend success, save nothing
        if (!param(req, "website").isEmpty()) {
            log().info("Spam (honeypot, comment) from " + ip);
            message(req, resp, 200, tr(req, "thanks.title"), tr(req, "thanks.comment"));
            return;
        }
        // Form token: missing, invalid or submitted too quickly
        if (gb().tokens().check(req.getParameter("token"), "comment", FormTokens.MIN_AGE) != FormTokens.Result.OK) {
            // A token failure shows the form with status 400 and keeps the typed name and text, so
            // nothing is lost.
            renderComment(req, resp, 400, e, name, text, List.of(tr(req, "error.token")));
            return;
        }
        // Captcha, password, name and text errors are collected together, so the visitor sees
        // every problem in a single 422 response.
        List<String> errs = new ArrayList<>();
        if (captchaWrong(req))
            errs.add(tr(req, "error.captcha"));
        // If required, the comment password must match (compared in constant time)
        if (s.isNeedPass()) {
            String pw = req.getParameter("password");
            String want = gb().commentPassword();
            // When a password is required but none is configured, every submission is rejected; a
            // missing field also fails.
            if (want.isEmpty() || pw == null
                    || !MessageDigest.isEqual(pw.getBytes(StandardCharsets.UTF_8), want.getBytes(StandardCharsets.UTF_8))) {
                log().info("Comment with incorrect password from " + ip);
                errs.add(tr(req, "error.commentPassword"));
            }
        }
        if (name.isEmpty() || len(name) > 50)
            errs.add(tr(req, "error.name"));
        // The text length must lie between the minimum and maximum settings. With a minimum of 10,
        // a text of length 3 yields error.textShort with 10 as its argument.
        int n = len(text);
        if (n < s.getMinText() || n > s.getMaxText())
            errs.add(n < s.getMinText() ? tr(req, "error.textShort", s.getMinText()) : tr(req, "error.textLong", s.getMaxText()));
        if (!errs.isEmpty()) {
            renderComment(req, resp, 422, e, name, text, errs);
            return;
        }
        // The visitor check runs only after all input is valid; a non-null message is shown with
        // status 429.
        String visitorError = checkVisitor(req, ip, "comment");
        if (visitorError != null) {
            renderComment(req, resp, 429, e, name, text, List.of(visitorError));
            return;
        }
        try {
            gb().repository().insertComment(e.id(), name, text, ip);
        } catch (SQLException ex) {
            serverError(req, resp, ex);
            return;
        }
        log().info("Comment on entry " + e.id() + " from " + ip);
        // PRG: redirect back to the entry page
        resp.setStatus(HttpServletResponse.SC_SEE_OTHER);
        resp.setHeader("Location", base(req) + "/comment/" + e.id());
    }
}
