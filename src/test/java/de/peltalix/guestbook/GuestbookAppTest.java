/*
 * Runs the WAR tree in an embedded Tomcat under the context path /gb as Tomcat runs it: first
 * without a configuration (installer mode), then through the installer against a database of its
 * own, then what visitors and the admin do, through HTTP. The tests build on each other and run in
 * order.
 */
package de.peltalix.guestbook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Order matters: test 2 writes the configuration every later test runs on, and tokens fetched
 * there are aged by sleeps and reused.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GuestbookAppTest {

    static TestDatabase db;
    static GreenMail smtp;
    static Tomcat tomcat;
    static Context ctx;
    /**
     * dir holds everything the run writes: the configuration path, which does not exist at start
     * so the listener enters installer mode, the picture directory and Tomcat's base directory.
     */
    static Path dir, config, publicDir;
    /**
     * State passed between the ordered tests: the installer password caught from the log and the
     * form tokens fetched in test 2.
     */
    static String installerPassword, signToken, commentToken;
    /**
     * One client for all tests, so the session cookie from the admin login carries over; redirects
     * are not followed so tests can check the status and the Location header themselves.
     */
    static final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
      .followRedirects(HttpClient.Redirect.NEVER).build();
    static final String CONTEXT = "/gb";
    static final Logger LOG = Logger.getLogger("de.peltalix.guestbook");
    /**
     * The listener logs the one-time installer password as a warning; this handler scrapes it from
     * the message so test 2 can enter it.
     */
    static final Handler CAPTURE = new Handler() {
        @Override public void publish(LogRecord r) {
            Matcher m = Pattern.compile("installer password (\\S+)").matcher(r.getMessage());
            if (m.find()) installerPassword = m.group(1);
        }
        @Override public void flush() {}
        @Override public void close() {}
    };

    @BeforeAll
    static void start() throws Exception {
        db = new TestDatabase();
        smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        dir = Files.createTempDirectory("guestbook-test");
        config = dir.resolve("conf/guestbook.properties");
        publicDir = Files.createDirectories(dir.resolve("public"));
        // configPath() reads this property, so the application looks for its configuration at a
        // path inside the temporary directory that is still empty.
        System.setProperty(GuestbookListener.CONFIG_PROPERTY, config.toString());
        // Attached before Tomcat starts, because the password is logged during contextInitialized.
        LOG.addHandler(CAPTURE);
        tomcat = new Tomcat();
        tomcat.setBaseDir(dir.resolve("tomcat").toString());
        // Port 0 lets the operating system pick a free port; uri() reads the real one from the
        // connector.
        tomcat.setPort(0);
        // Calling getConnector creates the default connector, without which the embedded Tomcat
        // would not listen.
        tomcat.getConnector();
        ctx = tomcat.addWebapp(CONTEXT, Path.of("src/main/webapp").toAbsolutePath().toString());
        WebResourceRoot res = new StandardRoot(ctx);
        // The compiled classes are mounted as WEB-INF/classes of the webapp tree, so the annotated
        // listener and servlets are found as they would be in a WAR.
        res.addPreResources(new DirResourceSet(res, "/WEB-INF/classes",
          Path.of("target/classes").toAbsolutePath().toString(), "/"));
        ctx.setResources(res);
        ((StandardJarScanner) ctx.getJarScanner()).setScanClassPath(false);
        tomcat.start();
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        smtp.stop();
        db.close();
        // Cleared so other test classes in the same JVM do not pick up this run's configuration
        // path.
        System.clearProperty(GuestbookListener.CONFIG_PROPERTY);
    }

    static HttpResponse<String> get(String path, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(uri(path));
        if (headers.length > 0) b.headers(headers);
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Form values are URL-encoded in map order; every POST carries the same X-Real-IP header.
     */
    static HttpResponse<String> post(String path, Map<String, String> form) throws Exception {
        String body = form.entrySet().stream().map(e -> enc(e.getKey()) + "=" + enc(e.getValue()))
          .collect(Collectors.joining("&"));
        return http.send(HttpRequest.newBuilder(uri(path)).header("X-Real-IP", "192.0.2.7")
          .header("Content-Type", "application/x-www-form-urlencoded")
          .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Builds a multipart body by hand with boundary XyZ: one part per text field, then the file as
     * the picture part, always declared as a PNG whatever its bytes are.
     */
    static HttpResponse<String> postMultipart(String path, Map<String, String> form, byte[] file)
      throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (var e : form.entrySet()) {
            out.writeBytes(("--XyZ\r\nContent-Disposition: form-data; name=\"" + e.getKey()
              + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        out.writeBytes(("--XyZ\r\nContent-Disposition: form-data; name=\"picture\"; filename=\"p.png\"\r\n"
          + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.writeBytes(file);
        out.writeBytes("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        // Multipart posts send a different X-Real-IP value than post().
        return http.send(HttpRequest.newBuilder(uri(path)).header("X-Real-IP", "192.0.2.8")
          .header("Content-Type", "multipart/form-data; boundary=XyZ")
          .POST(HttpRequest.BodyPublishers.ofByteArray(out.toByteArray())).build(),
          HttpResponse.BodyHandlers.ofString());
    }

    static URI uri(String path) {
        return URI.create("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + CONTEXT + path);
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Reads a hidden input's value from a page; quotes around the name are optional, and a missing
     * field fails the test with the whole page in the message.
     */
    static String field(String html, String name) {
        Matcher m = Pattern.compile("name=\"?" + name + "\"? value=\"([^\"]*)\"").matcher(html);
        assertTrue(m.find(), name + " in " + html);
        return m.group(1);
    }

    /**
     * Alternating key and value arguments into an insertion-ordered map, so the request body keeps
     * the given order.
     */
    static Map<String, String> form(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    @Test @Order(1)
    void withoutConfigurationEveryPageLeadsToTheInstaller() throws Exception {
        // Even /admin redirects, because in installer mode only the installer filter is registered
        // and the admin filter is not.
        for (String path : new String[] {"/", "/sign", "/admin"}) {
            HttpResponse<String> r = get(path);
            assertEquals(302, r.statusCode(), path);
            assertTrue(r.headers().firstValue("Location").orElseThrow().endsWith("/install"));
        }
        // The password is 18 random bytes in unpadded URL-safe Base64, which gives 24 characters,
        // so a length of at least 20 shows the whole token was captured rather than a fragment.
        assertTrue(installerPassword != null && installerPassword.length() >= 20);
    }

    @Test @Order(2)
    void installerWritesTheConfigurationAndTheGuestbookStartsOnIt() throws Exception {
        // The same csrf value serves the wrong attempt and the right one; once access is granted,
        // the next step uses a new value read from that response.
        String csrf = field(get("/install").body(), "csrf");
        HttpResponse<String> r = post("/install", form("csrf", csrf, "step", "access",
          "installer_password", "wrong"));
        assertTrue(r.body().contains("incorrect"));
        r = post("/install", form("csrf", csrf, "step", "access", "installer_password", installerPassword));
        csrf = field(r.body(), "csrf");
        // The database step gets the test database, the GreenMail port as SMTP server, a blank
        // template_dir and a 37-character secret, above the 32-character minimum that AppConfig
        // enforces.
        r = post("/install", form("csrf", csrf, "step", "database", "db.url", db.url(),
          "db.user", TestDatabase.USER, "db.password", TestDatabase.PASSWORD, "table_prefix", "gb_",
          "site_url", "http://localhost:8080", "timezone", "Europe/Berlin",
          "secret", "0123456789abcdef0123456789abcdef-test", "public_dir", publicDir.toString(),
          "template_dir", "", "smtp.host", "127.0.0.1", "smtp.port", "" + smtp.getSmtp().getPort(),
          "smtp.username", "", "smtp.password", "", "smtp.from", "guestbook@example.org",
          "show_email", "true", "trust_proxy", "true"));
        assertTrue(r.body().contains("Database connection verified"), r.body());
        r = post("/install", form("csrf", csrf, "step", "admin", "admin_user", "admin",
          "admin_password", "secret1", "admin_password_confirm", "secret1"));
        assertTrue(r.body().contains("Installation complete"), r.body());
        assertTrue(Files.exists(config));

        // Reloading the context runs contextInitialized again; the configuration file now exists,
        // so the guestbook starts on it instead of the installer.
        ctx.reload();
        assertEquals(200, get("/").statusCode());
        // With the guestbook running, the admin filter is mapped and sends an unauthenticated
        // /admin to the login page.
        assertTrue(get("/admin").headers().firstValue("Location").orElseThrow().endsWith("/admin/login"));
        // tokens must be at least four seconds old when sent
        signToken = field(get("/sign").body(), "token");
        // The comment form gets the sign token on purpose; test 6 expects it to be refused.
        commentToken = signToken;
        // The sleep ages both tokens past the minimum before tests 4 and 6 send them.
        Thread.sleep(4100);
    }

    @Test @Order(3)
    void adminLogsInSavesListsAndSettings() throws Exception {
        // One login token serves both the failed and the successful attempt.
        String token = field(get("/admin/login").body(), "token");
        assertTrue(post("/admin/login", form("token", token, "username", "admin", "password", "nope"))
          .body().contains("Invalid username or password"));
        HttpResponse<String> r = post("/admin/login", form("token", token, "username", "admin", "password", "secret1"));
        // Success is a redirect; the shared client keeps the session cookie it sets for every
        // later admin request.
        assertEquals(302, r.statusCode());

        String admin = field(get("/admin?tab=lists").body(), "token");
        // The ban value with its trailing dot is accepted and redirects with ok=, while the same
        // value without the dot redirects with err=; darn becomes the censored word that test 4
        // checks.
        r = post("/admin/lists", form("token", admin, "ban", "1.2.3.", "words", "darn"));
        assertTrue(r.headers().firstValue("Location").orElseThrow().contains("ok="));
        r = post("/admin/lists", form("token", admin, "ban", "1.2.3", "words", ""));
        assertTrue(r.headers().firstValue("Location").orElseThrow().contains("err="));

        // need_pass is on while comment_pass is empty, so this first save must fail; the values
        // also set max_word_len 30, a 120 KB picture limit, a 320 by 90 thumbnail box and admin
        // notification, which the later tests rely on.
        Map<String, String> s = form("token", admin, "entries_per_page", "20", "min_text", "5",
          "max_text", "1500", "max_word_len", "30", "offset", "0", "max_img_size", "120",
          "img_width", "320", "img_height", "90", "flood_timeout", "180", "smilies", "1",
          "allow_gender", "1", "allow_img", "1", "censor", "1", "need_pass", "1",
          "comment_pass", "", "notify_admin", "1", "admin_mail", "owner@example.org",
          "notify_mes", "Thanks!", "dformat", "ISO", "tformat", "24hr", "lang", "english");
        r = post("/admin/settings", s);
        assertTrue(r.headers().firstValue("Location").orElseThrow().contains("err="), "password required");
        s.put("comment_pass", "letmein");
        r = post("/admin/settings", s);
        assertTrue(r.headers().firstValue("Location").orElseThrow().contains("ok="));
        // Every admin tab must render with 200, and no tab may contain two question marks in a
        // row.
        for (String tab : new String[] {"pending", "published", "private", "settings", "lists", "system"}) {
            r = get("/admin?tab=" + tab);
            assertEquals(200, r.statusCode(), tab);
            assertFalse(r.body().contains("??"), tab);
        }
        // The system tab names the database server, here the MariaDB test instance.
        assertTrue(get("/admin?tab=system").body().contains("MariaDB"));
    }

    @Test @Order(4)
    void signedEntryWaitsForApprovalThenShowsEscapedCensoredWithSmiley() throws Exception {
        // A one-character comment is below min_text 5, so the form comes back with 422.
        HttpResponse<String> r = post("/sign", form("token", signToken, "name", "Eve",
          "comment", "x", "website", ""));
        assertEquals(422, r.statusCode());
        assertTrue(r.body().contains("too short"));

        // The name and comment carry markup, the censored word, a smiley code and a 40-letter
        // word, which the checks after approval follow through the text formatting.
        r = post("/sign", form("token", signToken, "name", "Eve <b>", "email", "eve@example.org",
          "comment", "<script>darn</script> :-) " + "a".repeat(40), "gender", "f"));
        assertEquals(200, r.statusCode(), r.body());
        assertTrue(r.body().contains("approved"));
        // The entry stays off the public page until the admin approves it.
        assertFalse(get("/").body().contains("Eve"));

        String html = get("/admin?tab=pending").body();
        String admin = field(html, "token");
        // The first id field on the pending tab belongs to the only pending entry.
        Matcher id = Pattern.compile("name=\"id\" value=\"(\\d+)\"").matcher(html);
        assertTrue(id.find());
        r = post("/admin/approve", form("token", admin, "id", id.group(1)));
        assertEquals(303, r.statusCode());

        html = get("/").body();
        assertTrue(html.contains("Eve &lt;b&gt;"), html);
        // The four-letter censored word becomes four asterisks inside the escaped script tags, so
        // censoring and escaping both ran.
        assertTrue(html.contains("&lt;script&gt;****&lt;/script&gt;"));
        assertTrue(html.contains("/img/smilies/smile.png"));
        assertTrue(html.contains("font-family: Verdana, Arial, Helvetica, sans-serif; color: #000000;"), html);
        assertTrue(html.contains("width: 98%;"));
        // With max_word_len 30 the 40-letter word splits into 30 letters, a space and the
        // remaining 10.
        assertTrue(html.contains("a".repeat(30) + " " + "a".repeat(10)));
        assertTrue(html.contains("&#101;&#118;&#101;&#64;"));
        assertEquals(200, get("/img/smilies/smile.png").statusCode());

        // notify_admin sends one mail to admin_mail; GreenMail waits up to five seconds for it.
        smtp.waitForIncomingEmail(5000, 1);
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("owner@example.org", mail.getAllRecipients()[0].toString());
        assertTrue(mail.getSubject().contains("Eve"));
    }

    /**
     * Real PNG bytes of the given size, all black, for the upload test.
     */
    static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test @Order(5)
    void pictureIsStoredWithThumbnailAndBadUploadsShowTheForm() throws Exception {
        // private set to 1 makes the entry a private message, which test 5 later finds under the
        // admin's private tab.
        Map<String, String> f = form("token", signToken, "name", "Pic", "comment", "with a picture", "private", "1");
        // Text bytes start with no GIF, PNG or JPEG signature, so the upload is refused as not an
        // image although its part claims to be a PNG.
        HttpResponse<String> r = postMultipart("/sign", f, "not an image".getBytes(StandardCharsets.UTF_8));
        assertEquals(422, r.statusCode());
        assertTrue(r.body().contains("Only GIF, PNG and JPEG"));
        // 130 KB of zeros is above the 120 KB limit, and decode checks the size before the type,
        // so the error is the size error.
        r = postMultipart("/sign", f, new byte[130 * 1024]);
        assertEquals(422, r.statusCode());
        assertTrue(r.body().contains("too big"));

        // The 400 by 200 picture is fitted into the 320 by 90 box: the scale is min(0.8, 0.45) =
        // 0.45, giving the 180 by 90 thumbnail checked below.
        r = postMultipart("/sign", f, png(400, 200));
        assertEquals(200, r.statusCode(), r.body());
        try (Stream<Path> files = Files.list(publicDir)) {
            Path thumb = files.filter(p -> p.getFileName().toString().startsWith("t_")).findFirst().orElseThrow();
            BufferedImage t = ImageIO.read(thumb.toFile());
            assertEquals(180, t.getWidth());
            assertEquals(90, t.getHeight());
            assertEquals(200, get("/public/" + thumb.getFileName()).statusCode());
            // Dropping the t_ prefix gives the original file's name, so both the thumbnail and the
            // original are served under /public.
            assertEquals(200, get("/public/" + thumb.getFileName().toString().substring(2)).statusCode());
        }
        String html = get("/admin?tab=private").body();
        assertTrue(html.contains("/public/t_"));
        // The delete form's action on the private tab is read from the page, and the path after
        // the context is posted to.
        Matcher action = Pattern.compile("action=\"" + CONTEXT + "(/admin[^\"]*/delete)\"").matcher(html);
        assertTrue(action.find(), html);
        r = post(action.group(1), form("token", field(html, "token"), "id", field(html, "id"), "tab", "private"));
        assertTrue(r.headers().firstValue("Location").orElseThrow().contains("ok="));
        // After the deletion the private tab shows no thumbnail link any more.
        assertFalse(get("/admin?tab=private").body().contains("/public/t_"));
    }

    @Test @Order(6)
    void commentNeedsThePassword() throws Exception {
        String html = get("/").body();
        // The first comment link on the public page belongs to the entry approved in test 4.
        Matcher m = Pattern.compile("/comment/(\\d+)").matcher(html);
        assertTrue(m.find());
        String path = "/comment/" + m.group(1);
        assertEquals(200, get(path).statusCode());
        HttpResponse<String> r = post(path, form("token", commentToken, "name", "Bob",
          "comment", "Nice page", "password", "wrong"));
        // the sign token is not valid for comments
        assertEquals(400, r.statusCode());
        // The 400 page carries a fresh comment token, which again must age four seconds before it
        // is accepted.
        commentToken = field(r.body(), "token");
        Thread.sleep(4100);
        r = post(path, form("token", commentToken, "name", "Bob", "comment", "Nice page", "password", "wrong"));
        // With a valid token the wrong password gives 422; the password saved in test 3 then
        // redirects with 303.
        assertEquals(422, r.statusCode());
        assertTrue(r.body().contains("comment password is wrong"));
        r = post(path, form("token", commentToken, "name", "Bob", "comment", "Nice page", "password", "letmein"));
        assertEquals(303, r.statusCode());
        assertTrue(get(path).body().contains("Nice page"));
        // An entry id with no stored entry gives 404.
        assertEquals(404, get("/comment/999999").statusCode());
    }

    @Test @Order(7)
    void errorsAndLegacyAddresses() throws Exception {
        HttpResponse<String> r = get("/no-such-page");
        assertEquals(404, r.statusCode());
        assertTrue(r.body().contains("This page does not exist."));
        // The old script address with gb_id is permanently redirected to the new comment path for
        // the same id.
        r = get("/comment.php?gb_id=7");
        assertEquals(301, r.statusCode());
        assertTrue(r.headers().firstValue("Location").orElseThrow().endsWith("/comment/7"));
    }

    @Test @Order(8)
    void germanLanguageSwitchesTheInterface() throws Exception {
        String html = get("/admin?tab=settings").body();
        String admin = field(html, "token");
        // Only the numeric fields, the formats, the language and the notice text are sent, with
        // german as the language.
        HttpResponse<String> r = post("/admin/settings", form("token", admin, "entries_per_page", "20",
          "min_text", "5", "max_text", "1500", "max_word_len", "120", "offset", "0",
          "max_img_size", "120", "img_width", "320", "img_height", "90", "flood_timeout", "180",
          "dformat", "Euro", "tformat", "24hr", "lang", "german", "notify_mes", "Danke!"));
        assertTrue(r.headers().firstValue("Location").orElseThrow().contains("ok="));
        // The public page, the sign form, the error page and the admin area all switch to German.
        assertTrue(get("/").body().contains("Gästebuch"));
        assertTrue(get("/sign").body().contains("Ins Gästebuch eintragen"));
        assertTrue(get("/nothing").body().contains("Diese Seite gibt es nicht."));
        assertTrue(get("/admin?tab=pending").body().contains("Gästebuch-Verwaltung"));
    }
}
