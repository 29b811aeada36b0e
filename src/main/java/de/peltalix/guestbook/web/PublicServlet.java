package de.peltalix.guestbook.web;

import de.peltalix.guestbook.Settings;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

/** Auslieferung der Dateien unter {@code publicDir} (Picture-Uploads). */
@WebServlet(urlPatterns = "/public/*")
public final class PublicServlet extends BaseServlet
{
	private static final long serialVersionUID = -5697835273618619915L;

	/**
	 * Keys are lower-case extensions without the dot; contentType lowercases first, so "A.PNG"
	 * maps to image/png.
	 */
	static final Map<String, String> IMAGE_TYPES = Map.of(
			"gif", "image/gif", "png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg");

	/** Bei fehlender Datei oder Fehler -1. */
	@Override
	protected long getLastModified(HttpServletRequest req)
	{
		Path f = file(req);
		try {
			// A negative value makes HttpServlet skip the If-Modified-Since comparison and call
			// doGet, which answers 404 for a missing file.
			return f == null ? -1 : Files.getLastModifiedTime(f).toMillis();
		}
		catch (IOException ex) {
			return -1;
		}
	}

	/**
	 * Pfadname strikt gegen publicDir prüfen: Safe-Name, nur bekannte
	 * Bildtypen, dann die Datei selbst – kein Symlink.
	 */
	private Path file(HttpServletRequest req)
	{
		Path dir = gb().config().publicDir();
		String path = req.getPathInfo();
		if (dir == null || path == null) {
			return null;
		}
		String name = Settings.safeFileName(path.substring(1)); // ohne führendes '/'
		if (name.isEmpty() || contentType(name) == null) {
			return null;
		}
		Path f = dir.resolve(name);
		return Files.isRegularFile(f, LinkOption.NOFOLLOW_LINKS) ? f : null;
	}

	static String contentType(String name)
	{
		int dot = name.lastIndexOf('.');
		// Only the text after the last dot counts: "a.tar.gz" gives "gz" and thus null; a name
		// without a dot gives null.
		return dot < 0 ? null : IMAGE_TYPES.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		Path f = file(req);
		if (f == null) {
			notFound(resp);
			return;
		}
		resp.setContentType(contentType(f.getFileName().toString()));
		// 2592000 seconds lets browsers and shared caches keep the image for 30 days.
		resp.setHeader("Cache-Control", "public, max-age=2592000");
		resp.setContentLengthLong(Files.size(f));
		try (OutputStream out = resp.getOutputStream()) {
			Files.copy(f, out);
		}
	}
}
