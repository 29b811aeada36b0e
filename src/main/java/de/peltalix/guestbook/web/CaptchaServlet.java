/*
 * Sends the PNG for the captcha id taken from /captcha/<id>. When there is no path or the captcha
 * store has no image, the answer is 404. no-store keeps each challenge image out of caches.
 */
package de.peltalix.guestbook.web;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

/** Serves the generated challenge images: /captcha/<id> → PNG. */
@WebServlet(urlPatterns = "/captcha/*")
public final class CaptchaServlet extends BaseServlet {

    private static final long serialVersionUID = 7234366567952934468L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo();
        Optional<byte[]> png = path == null ? Optional.empty()
                : gb().captcha().image(path.substring(1));
        if (png.isEmpty()) {
            notFound(resp);
            return;
        }
        resp.setContentType("image/png");
        resp.setHeader("Cache-Control", "no-store");
        // The length comes from the byte array, and the array is then written in one call.
        resp.setContentLength(png.get().length);
        resp.getOutputStream().write(png.get());
    }
}
