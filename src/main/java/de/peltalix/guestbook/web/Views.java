/*
 * Turns stored entries and their comments into view records for the templates. Text fields pass
 * through TextFormatter, dates are formatted in the given locale, and rows alternate between two
 * background colours. Pictures get full and thumbnail URLs plus display sizes. A "t_" thumbnail is
 * used when its file exists, checked once per filename through a cache map that the caller
 * supplies and can share between instances.
 */
package de.peltalix.guestbook.web;

import de.peltalix.guestbook.Entry;
import de.peltalix.guestbook.ImageUpload;
import de.peltalix.guestbook.Settings;
import de.peltalix.guestbook.TextFormatter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

/**
 * Aufbereitung von {@link Entry} und seinen Kommentaren für die Templates:
 * Zebra-Farben, Thumbnail-Fallback (existiert die <code>t_</code>-Datei nicht,
 * wird auf das Original zurückgefallen).
 */
public final class Views
{
	private final Settings s;
	private final String base;
	private final Path publicDir; // null, wenn keine Bilder ausgeliefert werden
	private final Map<String, Boolean> thumbCache; // Dateisystem-Zugriff nur einmal pro Datei
	private final Locale locale;

	public record Pic(String full, String thumb, int width, int height)
	{
	}

	public record CommentView(long id, String name, String date, String textHtml)
	{
	}

	public record EntryView(long id, int num, String bg, String name, String gender,
			String email, String emailObfuscated, String url, String location, String host,
			String browser, String date, String commentHtml, long icq, String aim, Pic pic,
			List<CommentView> comments)
	{
		/** Erster Buchstabe des Namens (für Avatar) – mit Codepoint, nicht char. */
		public String initial()
		{
			// Taking the whole code point keeps a character outside the BMP, such as an emoji,
			// intact; a blank name yields "?".
			return name.isBlank() ? "?" : new String(Character.toChars(name.strip().codePointAt(0)));
		}
	}

	public record PageOption(int offset, String label)
	{
	}

	Views(Settings s, String base, Path publicDir, Map<String, Boolean> thumbCache, Locale locale)
	{
		this.s = s;
		this.base = base;
		this.publicDir = publicDir;
		this.thumbCache = thumbCache;
		this.locale = locale;
	}

	static Map<String, Boolean> newThumbCache()
	{
		return new ConcurrentHashMap<>();
	}

	EntryView entry(Entry e, int num, int row)
	{
		List<CommentView> comments = e.comments().stream()
				.map(c -> new CommentView(c.id(), TextFormatter.plain(c.name(), s),
						s.formatDate(c.date(), locale), TextFormatter.toHtml(c.text(), s, base)))
				.toList();

		// Even rows get tbColor1 and odd rows tbColor2, so rows 0, 1, 2 use colours 1, 2, 1.
		return new EntryView(e.id(), num, (row % 2) == 1 ? s.getTbColor2() : s.getTbColor1(),
				TextFormatter.plain(e.name(), s),
				e.gender(),
				TextFormatter.plain(e.email(), s),
				TextFormatter.obfuscateEmail(TextFormatter.plain(e.email(), s)),
				e.url(), TextFormatter.plain(e.location(), s), e.host(), e.browser(),
				s.formatDate(e.date(), locale), TextFormatter.toHtml(e.comment(), s, base),
				e.icq(), TextFormatter.plain(e.aim(), s),
				pic(e.picture()),
				comments);
	}

	/** {@code firstNum} = Laufnummer des ersten Eintrags; 0 oder kleiner => keine Nummern. */
	List<EntryView> entries(List<Entry> list, int firstNum)
	{
		return IntStream.range(0, list.size())
				.mapToObj(i -> entry(list.get(i), firstNum > 0 ? firstNum - i : 0, i))
				.toList();
	}

	private Pic pic(Entry.Picture p)
	{
		if (p == null) {
			return null;
		}
		String prefix = base + "/public/";
		String thumb = prefix + p.filename();
		// The thumbnail URL defaults to the original file and switches to the "t_" name only when
		// that file is found.
		if (thumbExists(p.filename())) {
			thumb = prefix + "t_" + p.filename();
		}
		int w = 0, h = 0;
		// Unknown stored dimensions leave width and height at 0; otherwise fitInside derives them
		// from the configured image width and height.
		if (p.width() > 0 && p.height() > 0) {
			int[] wh = ImageUpload.fitInside(p.width(), p.height(), s.getImgWidth(), s.getImgHeight());
			w = wh[0];
			h = wh[1];
		}
		return new Pic(prefix + p.filename(), thumb, w, h);
	}

	private boolean thumbExists(String name)
	{
		if (publicDir == null) {
			return true; // ohne Bild-Verzeichnis lässt sich nicht prüfen, "t_" wird angenommen
		}
		// grobe Grenze hält den Cache beschränkt
		if (thumbCache.size() > 10_000) {
			// Clearing drops every cached answer, so later lookups hit the file system again; size
			// and clear are separate steps, so concurrent callers can briefly exceed the bound.
			thumbCache.clear();
		}
		// A false answer stays cached, so a thumbnail created later is only noticed after the
		// cache is cleared.
		return thumbCache.computeIfAbsent(name, n -> Files.isRegularFile(publicDir.resolve("t_" + n)));
	}
}
