/*
 * Renders the main entry list, or redirects to /install while the context still has a pending
 * install path. The entry request parameter is turned into a page-aligned offset. One page of
 * entries is loaded, and the view gets page links, prev/next offsets and the count used to number
 * the entries.
 */
package de.peltalix.guestbook.web;

import de.peltalix.guestbook.Entry;
import de.peltalix.guestbook.GuestbookListener;
import de.peltalix.guestbook.Settings;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@WebServlet(urlPatterns = "")
public final class ListServlet extends BaseServlet {
    private static final long serialVersionUID = -5934756882669319529L;
    @Override protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The install path is stored as a String, so its presence is what marks setup as
        // unfinished.
        Object installConfig = getServletContext().getAttribute(GuestbookListener.INSTALL_REQUIRED);
        if (installConfig instanceof String) { resp.sendRedirect(req.getContextPath() + "/install"); return; }
        Settings settings = gb().settings();
        try {
            int total = gb().repository().countEntries(), per = settings.getEntriesPerPage(), offset;
            try { offset = Integer.parseInt(param(req, "entry")); } catch (NumberFormatException e) { offset = 0; }
            // A non-numeric, negative or too-large offset falls back to the first page. For
            // example, with total 25 and per 10, entry=30 becomes 0.
            if (offset < 0 || offset >= total) offset = 0;
            // Rounds down to a page start, so entry=17 with per 10 becomes 10. getEntriesPerPage
            // must be positive, since the modulo needs a non-zero divisor.
            offset -= offset % per;
            List<Entry> entries = gb().repository().listEntries(offset, per);
            List<Views.PageOption> pages = new ArrayList<>();
            // Labels count down from the newest entry. With total 25 and per 10 the labels are
            // "16-25" (offset 0), "6-15" (10) and "1-5" (20).
            for (int o = 0; o < total; o += per) { int hi = total - o, lo = Math.max(hi - per + 1, 1); pages.add(new Views.PageOption(o, lo + "-" + hi)); }
            // total - offset is the number of the first entry shown, e.g. 15 for offset 10 of 25.
            req.setAttribute("items", views(req, settings).entries(entries, total - offset));
            req.setAttribute("total", total); req.setAttribute("perPage", per); req.setAttribute("offset", offset); req.setAttribute("pages", pages);
            // -1 means there is no previous or next page.
            req.setAttribute("prev", offset > 0 ? offset - per : -1); req.setAttribute("next", offset + per < total ? offset + per : -1);
            render(req, resp, 200, "list", tr(req, "title.guestbook"));
        } catch (SQLException e) { serverError(req, resp, e); }
    }
}
