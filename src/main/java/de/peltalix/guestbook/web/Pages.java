/*
 * Renders HTML pages through one Thymeleaf engine and serves other page files, looking each up
 * first in an optional override directory on disk and then in the bundled modern and classic
 * trees. The constructor sets up to three template resolvers in priority order. render processes a
 * named template in the request's locale and writes the result. asset applies the same
 * override-then-bundled order to files under those roots. The engine, the normalized directory and
 * the web-application wrapper are built once and shared by every request.
 */
package de.peltalix.guestbook.web;

import de.peltalix.guestbook.i18n.LocaleMessages;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;

import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.WebContext;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.FileTemplateResolver;
import org.thymeleaf.templateresolver.WebApplicationTemplateResolver;
import org.thymeleaf.web.servlet.JakartaServletWebApplication;

/**
 * Thymeleaf-Rendering. Template-Resolver in fester Reihenfolge:
 * Override-Verzeichnis (Datei-System), sonst eingebautes
 * {@code modern, dann classic} unter {@code /WEB-INF/templates/}.
 */
public final class Pages
{
	public static final String ATTRIBUTE = Pages.class.getName();

	static final String BUILTIN = "/WEB-INF/templates/modern/";
	static final String CLASSIC = "/WEB-INF/templates/classic/";

	/** Templates im Override-Verzeichnis überschreibbar. */
	static final Set<String> TEMPLATES = Set.of("layout", "list", "sign", "comment",
			"message", "error", "login", "admin", "fragments");

	private final ServletContext ctx;
	private final JakartaServletWebApplication app;
	private final TemplateEngine engine = new TemplateEngine();
	private final Path dir; // normalisiert; null => keine Overrides

	/**
	 * @param templatesDir Override-Verzeichnis; null => keine Overrides
	 * @param reloadMillis Cache-TTL der Overrides in Millisekunden
	 */
	public Pages(ServletContext ctx, Path templatesDir, long reloadMillis)
	{
		this.ctx = ctx;
		this.app = JakartaServletWebApplication.buildApplication(ctx);
		// Making the path absolute and normalized lets asset compare resolved files against it
		// with startsWith.
		this.dir = templatesDir == null ? null : templatesDir.toAbsolutePath().normalize();

		engine.setMessageResolver(new LocaleMessages());

		// Order 1 makes an override win over both bundled trees; without a directory only the two
		// bundled resolvers exist.
		if (dir != null) {
			FileTemplateResolver custom = new FileTemplateResolver();
			custom.setOrder(1);
			custom.setResolvablePatterns(TEMPLATES);
			// For a directory /srv/tpl, the template "list" maps to /srv/tpl/list.html.
			custom.setPrefix(dir + "/");
			custom.setSuffix(".html");
			custom.setTemplateMode(TemplateMode.HTML);
			custom.setCharacterEncoding("UTF-8");
			// With existence checking on, a template missing here sends the engine on to the next
			// resolver instead of failing, so an override directory can replace only some pages.
			custom.setCheckExistence(true);
			custom.setCacheable(true);
			// Overrides stay cached for at most reloadMillis, so edits on disk appear after that
			// time; the bundled resolvers set no TTL.
			custom.setCacheTTLMs(reloadMillis);
			engine.addTemplateResolver(custom);
		}

		WebApplicationTemplateResolver builtin = new WebApplicationTemplateResolver(this.app);
		builtin.setOrder(2);
		builtin.setResolvablePatterns(TEMPLATES);
		builtin.setPrefix(BUILTIN);
		builtin.setSuffix(".html");
		builtin.setTemplateMode(TemplateMode.HTML);
		builtin.setCharacterEncoding("UTF-8");
		builtin.setCheckExistence(true);
		builtin.setCacheable(true);
		engine.addTemplateResolver(builtin);

		WebApplicationTemplateResolver classic = new WebApplicationTemplateResolver(this.app);
		classic.setOrder(3);
		classic.setResolvablePatterns(TEMPLATES);
		classic.setPrefix(CLASSIC);
		classic.setSuffix(".html");
		classic.setTemplateMode(TemplateMode.HTML);
		classic.setCharacterEncoding("UTF-8");
		classic.setCheckExistence(true);
		classic.setCacheable(true);
		engine.addTemplateResolver(classic);
	}

	public Path dir()
	{
		return dir;
	}

	void render(HttpServletRequest req, HttpServletResponse resp, String template) throws IOException
	{
		// The locale comes from a request attribute that must already be set; when it is absent
		// the page renders in English.
		Locale locale = (Locale) req.getAttribute("locale");
		WebContext wc = locale == null
				? new WebContext(app.buildExchange(req, resp), Locale.ENGLISH)
				: new WebContext(app.buildExchange(req, resp), locale);
		// The page is built as one string before anything is written, so a template error surfaces
		// before any output.
		String html = engine.process(template, wc);
		resp.getWriter().write(html);
	}

	/** Lokale Überschreibungen vor den gebündelten Seiten-Assets bevorzugen. */
	Asset asset(String rel) throws IOException
	{
		if (dir != null) {
			// Normalizing collapses "../x" to a path outside the directory, which the startsWith
			// check then rejects.
			Path f = dir.resolve(rel).normalize();
			// NOFOLLOW_LINKS makes a symbolic link count as not a regular file, so links are not
			// served.
			if (f.startsWith(dir) && Files.isRegularFile(f, LinkOption.NOFOLLOW_LINKS)) {
				return new Asset(Files.size(f), Files.getLastModifiedTime(f).toMillis(),
						Files.newInputStream(f));
			}
		}
		for (String root : new String[] {BUILTIN, CLASSIC}) {
			URL url = ctx.getResource(root + rel);
			if (url != null) {
				URLConnection conn = url.openConnection();
				InputStream in = conn.getInputStream();
				// URLConnection reports -1 for an unknown length and 0 for an unknown modification
				// time; both pass into the Asset unchanged.
				return new Asset(conn.getContentLengthLong(), conn.getLastModified(), in);
			}
		}
		return null;
	}

	/**
	 * The stream is open when returned; the caller owns it and must close it.
	 */
	record Asset(long size, long lastModified, InputStream in) {}
}
