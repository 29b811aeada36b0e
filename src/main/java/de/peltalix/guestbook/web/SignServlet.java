/*
 * Handles the guestbook signing form: GET shows an empty form, POST validates a submission,
 * optionally stores an uploaded picture, saves the entry through the repository, notifies the
 * admin by mail and shows a thank-you page. Each render of the form issues a fresh "sign" token
 * and captcha attributes, so a form re-shown after an error can be submitted again. doPost owns
 * the uploaded part and deletes it once handle returns, whatever the outcome. handle fixes the
 * order of checks: honeypot, token, field validation, visitor limits, picture decoding, then the
 * database insert.
 */
package de.peltalix.guestbook.web;

import de.peltalix.guestbook.Entry;
import de.peltalix.guestbook.ImageUpload;
import de.peltalix.guestbook.Mailer;
import de.peltalix.guestbook.Settings;
import de.peltalix.guestbook.security.FormTokens;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Eintrag anlegen, Upload als {@code multipart/form-data} (Feld {@code picture}).
 * Die Obergrenzen für Datei und Anfrage setzt die Multipart-Konfiguration.
 */
@WebServlet(urlPatterns = "/sign")
@MultipartConfig(fileSizeThreshold = 3 * 1024 * 1024, maxFileSize = 2098176L,
		maxRequestSize = 2162688L)
public final class SignServlet extends BaseServlet
{
	private static final long serialVersionUID = 8277804533904485133L;

	public record SignForm(String name, String email, String location, String url,
			String gender, String comment, String icq, String aim, boolean privateMessage)
	{
		/**
		 * The empty form preselects gender "m" and leaves the private flag off.
		 */
		static final SignForm EMPTY = new SignForm("", "", "", "", "m", "", "", "", false);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		renderSign(req, resp, 200, SignForm.EMPTY, List.of());
	}

	private void renderSign(HttpServletRequest req, HttpServletResponse resp,
			int status, SignForm f, List<String> errors) throws ServletException, IOException
	{
		req.setAttribute("form", f);
		req.setAttribute("errors", errors);
		req.setAttribute("token", gb().tokens().create("sign"));
		// The upload field is offered only when a public directory is configured and the settings
		// allow images.
		req.setAttribute("upload", gb().config().publicDir() != null && gb().settings().isAllowImg());
		captchaAttribute(req);
		render(req, resp, status, "sign", tr(req, "sign.title"));
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		Settings s = gb().settings();
		// getMaxImgSize is in kilobytes; a setting of 200 gives 204800 bytes.
		long maxBytes = s.getMaxImgSize() * 1024L;

		// Überschreitet die Anfrage die Multipart-Obergrenzen, wirft schon das Parsen
		Part upload;
		try {
			upload = uploadPart(req, s);
		}
		catch (IllegalStateException tooBig) {
			// Per the Servlet API, getParts throws IllegalStateException when the request or a
			// part exceeds the MultipartConfig limits; the form is then shown empty with status
			// 413, since no submitted values are read.
			renderSign(req, resp, 413, SignForm.EMPTY, List.of(
					new ImageUpload.UploadException(ImageUpload.UploadException.Kind.TOO_BIG)
							.userMessage(s.getMaxImgSize())));
			return;
		}

		try {
			handle(req, resp, s, upload, maxBytes);
		}
		finally {
			// Temp-Datei in JEDEM Verlauf löschen – Erfolg, Fehler oder Spam
			if (upload != null) {
				upload.delete();
			}
		}
	}

	/** Upload-Part, wenn der Anfrage-Inhalt multipart ist und das Upload-Feature an ist. */
	private Part uploadPart(HttpServletRequest req, Settings s) throws IOException, ServletException
	{
		String ct = req.getContentType();
		// Non-multipart bodies are never parsed into parts, so a plain form post yields no upload.
		if (ct == null || !ct.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
			return null;
		}
		req.getParts(); // parst alle Teile und wirft hier bei zu großen Anfragen
		// The feature check comes after parsing, so oversized requests are refused even when
		// uploads are disabled.
		if (gb().config().publicDir() == null || !s.isAllowImg()) {
			return null;
		}
		Part p = req.getPart("picture");
		// An empty file field arrives as a part of size 0 and counts as no upload.
		return p != null && p.getSize() > 0 ? p : null;
	}

	private void handle(HttpServletRequest req, HttpServletResponse resp, Settings s,
			Part upload, long maxBytes) throws ServletException, IOException
	{
		// Gender is taken raw so the form can be re-shown with it; the other text fields go
		// through param.
		SignForm f = new SignForm(param(req, "name"), param(req, "email"), param(req, "location"),
				param(req, "url"), req.getParameter("gender"), param(req, "comment"),
				param(req, "icq"), param(req, "aim"), "1".equals(req.getParameter("private")));

		String ip = clientIp(req);

		// Honeypot: echte Formulare liefern das Feld leer. Bewusst NICHT als Eintrag gespeichert.
		if (!param(req, "website").isEmpty()) {
			log().info("Spam (honeypot) from " + ip);
			// The honeypot case answers 200 with the configured notify text and stores nothing.
			message(req, resp, 200, "Thank you", s.getNotifyMes());
			return;
		}

		// Any result other than OK re-shows the form with status 400, keeping the entered values.
		FormTokens.Result tokenResult = gb().tokens().check(req.getParameter("token"), "sign", FormTokens.MIN_AGE);
		if (tokenResult != FormTokens.Result.OK) {
			log().info("Token rejected from " + ip + ": " + tokenResult);
			renderSign(req, resp, 400, f, List.of(tr(req, "error.token")));
			return;
		}

		// All field errors are collected before answering, so every problem is shown at once.
		List<String> errs = new ArrayList<>();

		if (captchaWrong(req)) {
			errs.add(tr(req, "error.captcha"));
		}
		if (f.name().isEmpty() || len(f.name()) > 50) {
			errs.add(tr(req, "error.name"));
		}
		if (!f.email().isEmpty() && !Mailer.validAddress(f.email(), 100)) {
			errs.add(tr(req, "error.email"));
		}
		if (len(f.location()) > 100) {
			errs.add(tr(req, "error.location"));
		}
		String cleanedUrl = cleanUrl(f.url());
		if (!f.url().isEmpty() && !f.url().equals("http://") && (cleanedUrl.isEmpty() || cleanedUrl.length() > 70)) {
			errs.add(tr(req, "error.homepage"));
		}
		// With gender allowed, any value but "f", including a missing one, becomes "m"; otherwise
		// an empty string is stored.
		String gender = s.isAllowGender() ? ("f".equals(f.gender()) ? "f" : "m") : "";
		long icq = 0;
		if (s.isAllowIcq() && !f.icq().isEmpty()) {
			try {
				icq = Long.parseLong(f.icq());
			}
			catch (NumberFormatException ex) {
				// -1 lies outside the accepted range of 1 to Integer.MAX_VALUE, so unparsable
				// input fails below: "abc" and "0" are rejected, "12345" is kept.
				icq = -1;
			}
			if (icq <= 0 || icq > Integer.MAX_VALUE) {
				errs.add(tr(req, "error.icq"));
			}
		}
		String aim = "";
		// With AIM disabled the submitted value is dropped and "" is stored.
		if (s.isAllowAim()) {
			if (len(f.aim()) > 70) {
				errs.add(tr(req, "error.aim"));
			}
			aim = f.aim();
		}
		int n = len(f.comment());
		if (n < s.getMinText() || n > s.getMaxText()) {
			// The message names the violated bound: with limits 3 and 1000, length 2 gets the
			// short message and 1001 the long one.
			errs.add(n < s.getMinText() ? tr(req, "error.textShort", s.getMinText()) : tr(req, "error.textLong", s.getMaxText()));
		}
		if (countOccurrences(f.comment().toLowerCase(Locale.ROOT), "http") > 2) {
			errs.add(tr(req, "error.links"));
		}
		if (!errs.isEmpty()) {
			if (upload != null) {
				// A picture is never stored when validation fails, because doPost deletes the part
				// afterwards, so an extra message is added.
				errs.add(tr(req, "error.upload"));
			}
			renderSign(req, resp, 422, f, errs);
			return;
		}

		// Visitor limits are checked only for submissions that passed validation; a hit answers
		// 429.
		String visitorError = checkVisitor(req, ip, "sign");
		if (visitorError != null) {
			renderSign(req, resp, 429, f, List.of(visitorError));
			return;
		}

		// Inhalt dekodieren/speichern erst NACH allen Prüfungen und Rate-Limits
		ImageUpload.Stored stored = null;
		if (upload != null) {
			try {
				byte[] data;
				try (InputStream in = upload.getInputStream()) {
					// Reading at most one byte past the limit bounds memory use however large the
					// part is.
					data = in.readNBytes((int) maxBytes + 1); // +1 für den Obergrenze-Test
				}
				ImageUpload.Decoded d = ImageUpload.decode(data, maxBytes);
				stored = ImageUpload.store(d, gb().config().publicDir(), s.getImgWidth(), s.getImgHeight());
			}
			catch (ImageUpload.UploadException ex) {
				log().info("Upload rejected from " + ip + ": " + ex.kind());
				renderSign(req, resp, 422, f, List.of(ex.userMessage(s.getMaxImgSize())));
				return;
			}
			catch (IOException ex) {
				serverError(req, resp, ex);
				return;
			}
		}

		Entry.NewEntry ne = new Entry.NewEntry(f.name(), gender, f.email(), cleanedUrl,
				f.location(), f.comment(), ip,
				truncate(req.getHeader("User-Agent"), 255), icq, aim, f.privateMessage());
		long id;
		boolean pic;
		try {
			id = gb().repository().insertEntry(ne, stored == null ? null : stored.picture(),
					gb().config().autoApproveEntries());
			// pic is set only after the insert succeeded, so the log reports an image only when
			// one was saved.
			pic = stored != null;
		}
		catch (SQLException ex) {
			if (stored != null) {
				// A failed insert deletes the image already written, so no file is left without an
				// entry.
				stored.delete();
			}
			serverError(req, resp, ex);
			return;
		}

		// Private messages log, mail only if isNotifyPrivate, and answer with their own thank-you
		// text, skipping the public-entry path.
		if (f.privateMessage()) {
			log().info("Private message " + id + " from " + ip + " (image: " + pic + ")");
			if (s.isNotifyPrivate()) {
				gb().mailer().notifyAdmin(s.getAdminMail(), "Guestbook: private message from " + f.name(), mailBody(req, id, ne));
			}
			message(req, resp, 200, tr(req, "thanks.title"), tr(req, "thanks.private"));
			return;
		}
		log().info("New entry " + id + " from " + ip + " (image: " + pic + ")"
				+ (gb().config().autoApproveEntries() ? ", approved automatically" : ", awaiting approval"));
		if (s.isNotifyAdmin()) {
			gb().mailer().notifyAdmin(s.getAdminMail(), "Guestbook: new entry from " + f.name(), mailBody(req, id, ne));
		}
		// The notify text and the approval text are joined with no separator; an entry approved
		// automatically gets the notify text alone.
		message(req, resp, 200, tr(req, "thanks.title"), s.getNotifyMes()
				+ (gb().config().autoApproveEntries() ? "" : tr(req, "thanks.approval")));
	}

	private String mailBody(HttpServletRequest req, long id, Entry.NewEntry n)
	{
		String kind = n.privateMessage() ? "New private message" : gb().config().autoApproveEntries()
				? "New guestbook entry (approved automatically)" : "New guestbook entry (awaiting approval)";
		// The admin link is the configured site URL plus base(req) and "/admin".
		return kind + "\n\nID:       " + id + "\nName:     " + n.name() + "\nE-Mail:   " + n.email()
				+ "\nOrt:      " + n.location() + "\nHomepage: " + n.url() + "\nIP:       " + n.host()
				+ "\n\n" + n.comment() + "\n\nAdmin: " + gb().config().siteUrl() + base(req) + "/admin\n";
	}

	private static int countOccurrences(String s, String sub)
	{
		int c = 0;
		// Each search restarts after the end of the last match, so matches never overlap:
		// "httphttp" counts 2.
		for (int i = s.indexOf(sub); i >= 0; i = s.indexOf(sub, i + sub.length())) {
			c++;
		}
		return c;
	}

	/** Normalisiert die URL; leer, wenn sie keine gültige http(s)-URL ist. */
	static String cleanUrl(String s)
	{
		s = s == null ? "" : s.strip();
		// Bare scheme prefixes are treated the same as empty input.
		if (s.isEmpty() || s.equals("http://") || s.equals("https://")) {
			return "";
		}
		if (!s.contains("://")) {
			s = "http://" + s;
		}
		try {
			URI u = new URI(s);
			String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
			if (!(scheme.equals("http") || scheme.equals("https")) || u.getHost() == null || u.getHost().isEmpty()) {
				return "";
			}
			// toASCIIString percent-encodes non-ASCII characters, so the stored URL contains only
			// ASCII.
			return u.toASCIIString();
		}
		catch (URISyntaxException ex) {
			return "";
		}
	}
}
