/*
 * Runs the admin area behind one URL. A GET to /admin shows the tab named by the tab parameter,
 * with entry lists paged PER_PAGE at a time. A POST to /admin/<action> changes data, and only
 * after the "admin" form token that every GET puts on the page has been checked. Actions answer
 * with a 303 redirect built by back(), which carries the tab, the page number and a translated
 * message in ok or err; the next GET shows these as notice or error. Saving settings or lists
 * writes through the repository and then calls reloadSettings. SQL errors from either method end
 * in serverError.
 */
package de.peltalix.guestbook.web;

import de.peltalix.guestbook.Entry;
import de.peltalix.guestbook.Repository;
import de.peltalix.guestbook.Settings;
import de.peltalix.guestbook.SettingsForm;
import de.peltalix.guestbook.security.FormTokens;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Behind the login filter: one URL (/admin?tab=…&page=…), actions via POST /admin/<…>. */
@WebServlet(urlPatterns = {"/admin", "/admin/*"})
public final class AdminServlet extends BaseServlet {

    private static final long serialVersionUID = 1408971550923996090L;

    /** One admin tab for the navigation (label is a localization key). */
    public record Tab(String key, String label) {}

    // Page size for the three entry tabs. It is used both to size the Pager and as the query
    // limit.
    static final int PER_PAGE = 25;

    // The order here is the navigation order. The keys are the tab names that doGet's switch
    // handles.
    static final List<Tab> TABS = List.of(
            new Tab("pending", "admin.tab.pending"),
            new Tab("published", "admin.tab.published"),
            new Tab("private", "admin.tab.private"),
            new Tab("settings", "admin.tab.settings"),
            new Tab("lists", "admin.tab.lists"),
            new Tab("system", "admin.tab.system"));

    // --- GET: active tab with pagination ---

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // Only /admin and /admin/ render a page. Any other path on GET is a 404, because actions
        // exist only as POST.
        if (req.getPathInfo() != null && !"/".equals(req.getPathInfo())) {
            notFound(resp);
            return;
        }
        String tab = param(req, "tab");
        int page;
        try {
            // A missing page parameter arrives as "" and, like any non-number, falls back to 1.
            // Zero or negative numbers are passed on to Pager.of unchanged.
            page = Integer.parseInt(param(req, "page"));
        } catch (NumberFormatException e) {
            page = 1;
        }
        Settings s = gb().settings();
        try {
            Repository repo = gb().repository();
            Pager pager = null;
            List<Entry> list = List.of();
            // param never returns null, so the switch cannot fail. An empty or unknown tab goes to
            // the default case.
            switch (tab) {
                case "published" -> {
                    pager = Pager.of(tab, page, repo.countEntries(), PER_PAGE);
                    list = repo.listEntries(pager.offset(PER_PAGE), PER_PAGE);
                }
                case "private" -> {
                    pager = Pager.of(tab, page, repo.countPrivate(), PER_PAGE);
                    list = repo.privateEntries(pager.offset(PER_PAGE), PER_PAGE);
                }
                // These tabs run no entry query, so pager stays null and the list stays empty.
                case "settings", "lists", "system" -> { /* static tab */ }
                default -> {
                    // Rewriting tab means the tab attribute set below always names a known tab,
                    // even for unknown input.
                    tab = "pending";
                    pager = Pager.of(tab, page, repo.countPending(), PER_PAGE);
                    list = repo.pendingEntries(pager.offset(PER_PAGE), PER_PAGE);
                }
            }
            req.setAttribute("tab", tab);
            req.setAttribute("tabs", TABS);
            req.setAttribute("pager", pager);
            req.setAttribute("list", views(req, s).entries(list, 0));
            // A new token for every page view; doPost refuses any POST without a valid one.
            req.setAttribute("token", gb().tokens().create("admin"));
            // ok and err are the query parameters that back() writes into its redirect.
            req.setAttribute("notice", param(req, "ok"));
            req.setAttribute("error", param(req, "err"));
            req.setAttribute("mail", gb().mailer().enabled());
            // Both lists are joined one item per line by lines().
            req.setAttribute("banText", lines(s.getBanList()));
            req.setAttribute("wordsText", lines(s.getWords()));
            // System details, including a database metadata query, are only gathered for the
            // system tab.
            if ("system".equals(tab)) {
                req.setAttribute("systemInfo", systemInfo());
            }
            render(req, resp, 200, "admin", tr(req, "admin.title"));
        } catch (SQLException e) {
            serverError(req, resp, e);
        }
    }

    // A LinkedHashMap keeps the labels in insertion order, so they are listed exactly as put here.
    private Map<String, String> systemInfo() throws SQLException {
        Runtime runtime = Runtime.getRuntime();
        Map<String, String> info = new LinkedHashMap<>();
        info.put("Guestbook version", gb().version());
        // Falls back to java.version if java.runtime.version is absent, then to "unknown".
        info.put("Java runtime", System.getProperty("java.runtime.version",
                System.getProperty("java.version", "unknown")));
        info.put("Java vendor", System.getProperty("java.vendor", "unknown"));
        info.put("Operating system", System.getProperty("os.name", "unknown") + " "
                + System.getProperty("os.version", "") + " ("
                + System.getProperty("os.arch", "unknown") + ")");
        info.put("Tomcat", getServletContext().getServerInfo());
        info.put("Servlet API", getServletContext().getMajorVersion() + "."
                + getServletContext().getMinorVersion());
        info.put("Context path", getServletContext().getContextPath());
        Repository.DatabaseInfo database = gb().repository().databaseInfo();
        info.put("Database server", database.product() + " " + database.version());
        info.put("JDBC driver", database.driver() + " " + database.driverVersion());
        info.put("JVM uptime", Duration.ofMillis(ManagementFactory
                .getRuntimeMXBean().getUptime()).toString());
        // Used memory is the current heap size minus its free part. Max is the ceiling reported by
        // maxMemory.
        info.put("JVM memory", formatBytes(runtime.totalMemory() - runtime.freeMemory())
                + " used / " + formatBytes(runtime.maxMemory()) + " max");
        return info;
    }

    private static String formatBytes(long bytes) {
        // Divides by 2^20. For example, 536870912 bytes becomes "512.0 MiB". Locale.ROOT keeps a
        // dot as the decimal separator whatever the server locale is.
        return String.format(Locale.ROOT, "%.1f MiB", bytes / 1_048_576.0);
    }

    // --- POST: actions ---

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // The token is checked before dispatch, so every action, logout included, needs it. A
        // failed check gets a 403.
        if (gb().tokens().check(req.getParameter("token"), "admin", Duration.ZERO)
                != FormTokens.Result.OK) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN,
                    "Invalid form token – please reload the page.");
            return;
        }
        // A POST to /admin itself has no path info. It becomes "" and reaches the 404 default.
        String action = req.getPathInfo() == null ? "" : req.getPathInfo();
        try {
            switch (action) {
                case "/logout" -> logout(req, resp);
                case "/approve" -> approve(req, resp);
                case "/delete" -> delete(req, resp, false);
                case "/private/delete" -> delete(req, resp, true);
                case "/comment" -> addComment(req, resp);
                case "/comment/delete" -> deleteComment(req, resp);
                case "/settings" -> saveSettings(req, resp);
                case "/lists" -> saveLists(req, resp);
                default -> notFound(resp);
            }
        } catch (SQLException e) {
            serverError(req, resp, e);
        }
    }

    // --- actions ---

    private void logout(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Only an existing session is invalidated; getSession(false) avoids creating one just to
        // discard it.
        if (req.getSession(false) != null) {
            req.getSession(false).invalidate();
        }
        resp.setHeader("Cache-Control", "no-store");
        resp.sendRedirect(req.getContextPath() + "/admin/login?loggedOut=1");
    }

    /** Positive entry id from the request, or -1 (and a 400 response). */
    private long id(HttpServletRequest req, HttpServletResponse resp, String field)
            throws IOException {
        // parseId gives -1 for a missing, non-numeric, zero or negative value. The 400 is then
        // already sent, so callers must do nothing further when the result is not positive.
        long id = parseId(param(req, field));
        if (id <= 0) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid ID");
        }
        return id;
    }

    /** Redirects back to the tab and page with a message. */
    private void back(HttpServletRequest req, HttpServletResponse resp,
            String tab, String key, String msg) {
        // For example, tab "pending", page 3, key "ok" and message "Entry 7 approved" give
        // <context>/admin?tab=pending&page=3&ok=Entry+7+approved.
        StringBuilder u = new StringBuilder(base(req)).append("/admin?tab=").append(url(tab));
        try {
            int p = Integer.parseInt(param(req, "page"));
            // Page 1 and below are left out, because a GET without page shows the first page.
            if (p > 1) {
                u.append("&page=").append(p);
            }
        } catch (NumberFormatException ignored) {
            // no page parameter: first page
        }
        u.append('&').append(key).append('=').append(url(msg));
        // 303 makes the browser follow with a GET, so reloading the result does not repeat the
        // POST.
        resp.setStatus(HttpServletResponse.SC_SEE_OTHER);
        resp.setHeader("Location", u.toString());
    }

    private void approve(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, SQLException {
        // When id is not positive, id() has already sent the 400.
        long id = id(req, resp, "id");
        if (id > 0) {
            gb().repository().approveEntry(id);
            log().info("Admin: entry " + id + " approved");
            back(req, resp, "pending", "ok", tr(req, "admin.msg.approved", String.valueOf(id)));
        }
    }

    private void delete(HttpServletRequest req, HttpServletResponse resp, boolean priv)
            throws IOException, SQLException {
        long id = id(req, resp, "id");
        if (id <= 0) {
            return;
        }
        // deleteEntry returns the picture file names stored with the entry. Those files are
        // removed from disk after the database call.
        removePictures(gb().repository().deleteEntry(id, priv));
        String kind = priv ? "Private message" : "Entry";
        // Private messages always return to the private tab. Other deletions return to the tab
        // sent with the form, or to pending when none was given.
        String tab = priv ? "private" : param(req, "tab");
        log().info("Admin: deleted " + kind + " " + id);
        back(req, resp, tab.isEmpty() ? "pending" : tab, "ok",
                tr(req, priv ? "admin.msg.privateDeleted" : "admin.msg.entryDeleted", String.valueOf(id)));
    }

    private void removePictures(List<String> files) {
        Path dir = gb().config().publicDir();
        // Without a configured public directory there is no file to remove.
        if (dir == null) {
            return;
        }
        for (String f : files) {
            // getFileName drops any directory parts of the stored name before safeFileName is
            // applied. Names that come out empty are skipped.
            String base = Settings.safeFileName(Path.of(f).getFileName().toString());
            if (base.isEmpty()) {
                continue;
            }
            // Each picture is deleted together with its "t_"-prefixed variant. Missing files are
            // ignored, and an IOException only logs a warning and moves on.
            for (String name : List.of(base, "t_" + base)) {
                try {
                    Files.deleteIfExists(dir.resolve(name));
                } catch (IOException e) {
                    log().warning("Failed to delete image " + name + ": " + e.getMessage());
                }
            }
        }
    }

    private void addComment(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, SQLException {
        long id = id(req, resp, "id");
        if (id <= 0) {
            return;
        }
        String name = param(req, "name");
        String text = param(req, "comment");
        // Lengths count code points through len(), so 50 emoji count as 50, not 100. Any failed
        // rule shows the nameRequired message.
        if (name.isEmpty() || text.isEmpty() || len(name) > 50 || len(text) > 5000) {
            back(req, resp, "published", "err", tr(req, "admin.msg.nameRequired"));
            return;
        }
        // The commenter's address from clientIp is stored with the comment.
        gb().repository().insertComment(id, name, text, clientIp(req));
        back(req, resp, "published", "ok", tr(req, "admin.msg.commentAdded", String.valueOf(id)));
    }

    private void deleteComment(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, SQLException {
        // Comment deletion takes its id from the com_id field, not from id.
        long id = id(req, resp, "com_id");
        if (id > 0) {
            gb().repository().deleteComment(id);
            back(req, resp, "published", "ok", tr(req, "admin.msg.commentDeleted"));
        }
    }

    private void saveSettings(HttpServletRequest req, HttpServletResponse resp) throws SQLException {
        // parse starts from the current settings and reads fields through getParameter. When it
        // reports errors, nothing is saved and the errors are shown joined with ", ".
        SettingsForm.Result r = SettingsForm.parse(gb().settings(), req::getParameter);
        if (!r.ok()) {
            back(req, resp, "settings", "err", tr(req, "admin.msg.invalidValues", String.join(", ", r.errors())));
            return;
        }
        gb().repository().saveSettings(r.settings());
        // The reload makes gb().settings() return the saved values for later requests.
        gb().reloadSettings();
        log().info("Admin: settings saved");
        back(req, resp, "settings", "ok", tr(req, "admin.msg.settingsSaved"));
    }

    private void saveLists(HttpServletRequest req, HttpServletResponse resp) throws SQLException {
        SettingsForm.Lists l = SettingsForm.parseLists(
                req.getParameter("ban"), req.getParameter("words"));
        if (l.error() != null) {
            // The list error text is passed on as it is, without a tr() lookup.
            back(req, resp, "lists", "err", l.error());
            return;
        }
        gb().repository().saveLists(l.bans(), l.words());
        gb().reloadSettings();
        back(req, resp, "lists", "ok", tr(req, "admin.msg.listsSaved"));
    }

    // Every item, the last one included, is followed by '\n'. For example, ["a","b"] gives
    // "a\nb\n", and an empty list gives "".
    static String lines(List<String> list) {
        StringBuilder sb = new StringBuilder();
        list.forEach(x -> sb.append(x).append('\n'));
        return sb.toString();
    }
}
