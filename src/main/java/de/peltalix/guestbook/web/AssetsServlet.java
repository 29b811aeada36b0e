/*
 * Streams the static files under /img, /css and /js from the Pages asset lookup. A request is
 * answered only when its extension is in a fixed content-type table and its path passes a strict
 * pattern; everything else gets a 404. When If-Modified-Since is no older than the asset's
 * modification time, the answer is 304. Otherwise it sends caching headers, type, length and,
 * except for HEAD, the body.
 */
package de.peltalix.guestbook.web;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** Serves the global static assets (images, CSS, JS). */
@WebServlet(urlPatterns = {"/img/*", "/css/*", "/js/*"})
public final class AssetsServlet extends HttpServlet {

    private static final long serialVersionUID = 5846633331760918364L;

    // Only these extensions are served. For any other extension type() returns null, which leads
    // to a 404.
    private static final Map<String, String> TYPES = Map.of(
            "gif", "image/gif", "png", "image/png", "jpg", "image/jpeg",
            "jpeg", "image/jpeg", "webp", "image/webp", "ico", "image/x-icon",
            "css", "text/css;charset=UTF-8", "js", "text/javascript;charset=UTF-8");

    // The path needs two to four segments. Each segment starts with a letter, digit, '_' or '-'
    // and is at most 81 characters long. "/css/site.css" matches; "/css" alone and "/img/.hidden"
    // do not.
    private static final Pattern SAFE =
            Pattern.compile("^(/[A-Za-z0-9_\\-][A-Za-z0-9._\\-]{0,80}){2,4}$");

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Servlet path and path info are joined again. For example, "/img" and "/logo.png" give
        // "/img/logo.png".
        String path = req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo());
        String type = type(path);
        Pages.Asset a = null;
        // Only known types and plain paths without ".."
        if (type != null && SAFE.matcher(path).matches() && !path.contains("..")) {
            // The leading slash is dropped, so the lookup receives "img/logo.png".
            a = ((Pages) getServletContext().getAttribute(Pages.ATTRIBUTE))
                    .asset(path.substring(1));
        }
        if (a == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // try-with-resources closes the asset stream on the 304 return as well.
        try (InputStream in = a.in()) {
            // getDateHeader returns -1 when the header is absent, which the ims >= 0 check relies
            // on.
            long ims = req.getDateHeader("If-Modified-Since");
            resp.setHeader("Cache-Control", "public, max-age=604800");
            if (a.lastModified() > 0) {
                // Both sides are truncated to whole seconds, because HTTP dates carry no
                // milliseconds. For example, 1500 ms against a header of 1000 ms gives 1 <= 1, so
                // the answer is 304.
                if (ims >= 0 && a.lastModified() / 1000 <= ims / 1000) {
                    resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                    return;
                }
                resp.setDateHeader("Last-Modified", a.lastModified());
            }
            resp.setContentType(type);
            // A negative size means the size is unknown, so no Content-Length is sent.
            if (a.size() >= 0) {
                resp.setContentLengthLong(a.size());
            }
            // HttpServlet's HEAD handling calls doGet, so the body is skipped here while the
            // headers are kept.
            if (!"HEAD".equals(req.getMethod())) {
                try (OutputStream out = resp.getOutputStream()) {
                    in.transferTo(out);
                }
            }
        }
    }

    private static String type(String path) {
        int dot = path.lastIndexOf('.');
        // The extension after the last dot is lowercased with Locale.ROOT. For example,
        // "/img/A.PNG" looks up "png". A path without a dot gives null.
        return dot < 0 ? null : TYPES.get(path.substring(dot + 1).toLowerCase(Locale.ROOT));
    }
}
