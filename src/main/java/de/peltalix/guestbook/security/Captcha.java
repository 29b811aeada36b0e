/*
 * Issues CAPTCHA tokens that carry their own answer and expiry, encrypted and authenticated with
 * an AES key hashed from the app secret. The answer can be read back only with that key. create
 * seals five random digits. image reopens a token and draws them as a noisy PNG. check reopens it
 * and compares the typed input. The only state shared across calls is the in-memory used map,
 * which check fills to enforce single use and cleanup empties once tokens expire.
 */
package de.peltalix.guestbook.security;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stateless signed-token CAPTCHA: the issued token IS the encrypted challenge (AES-256-GCM, key
 * derived from the app secret), so nothing is stored per form. The plaintext inside the
 * ciphertext is only the answer + expiry; the visual challenge is rendered from it on demand.
 * Single use: answered tokens are recorded in memory until they expire.
 */
public final class Captcha {

    /**
     * Number of answer digits; the sealed plaintext is 8 expiry bytes plus this many ASCII digits.
     */
    static final int LENGTH = 5;
    static final Duration TTL = Duration.ofMinutes(20);
    /**
     * Every answer character must have an entry in GLYPHS, or render gets a null glyph.
     */
    private static final String CHARS = "123456789"; // no 0
    /**
     * 12-byte GCM nonce, stored in clear at the front of each token.
     */
    private static final int NONCE = 12;
    private final SecretKeySpec key;
    private final Clock clock;
    private final SecureRandom random = new SecureRandom();
    /**
     * Written only by check. Entries are dropped by cleanup after expiry, when open rejects the
     * token anyway.
     */
    private final Map<String, Long> used = new ConcurrentHashMap<>(); // token -> expiry epoch sec

    public Captcha(String secret, Clock clock) {
        try {
            // Hashing with the "captcha:" prefix gives a 32-byte AES-256 key that differs from
            // other keys taken from the same secret.
            byte[] k = MessageDigest.getInstance("SHA-256")
                    .digest(("captcha:" + secret).getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(k, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        this.clock = clock;
    }

    /**
     * key is the token written back as create writes it, so every spelling of the same bytes
     * (padding, unused trailing bits) gives the same key.
     */
    record Opened(String answer, long expires, String key) {}

    /** Issue a challenge token; render its image with {@link #image}. */
    public String create() {
        byte[] answer = new byte[LENGTH];
        for (int i = 0; i < LENGTH; i++) {
            answer[i] = (byte) CHARS.charAt(random.nextInt(CHARS.length()));
        }
        // Expiry is whole epoch seconds, 20 minutes after issue.
        long exp = clock.instant().plus(TTL).getEpochSecond();
        // The 13-byte plaintext is an 8-byte big-endian expiry followed by the 5 ASCII digits.
        byte[] plain = ByteBuffer.allocate(8 + LENGTH).putLong(exp).put(answer).array();
        byte[] nonce = new byte[NONCE];
        random.nextBytes(nonce);
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
            byte[] sealed = c.doFinal(plain);
            // Token layout is nonce then ciphertext plus 16-byte tag. 12 + 13 + 16 = 41 bytes,
            // which is 55 URL-safe Base64 characters without padding.
            byte[] out = ByteBuffer.allocate(NONCE + sealed.length).put(nonce).put(sealed).array();
            return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decrypt + expiry check; empty = forged, tampered or expired. */
    Optional<Opened> open(String token) {
        // The 200-character cap rejects oversized input before any decoding or decryption is done.
        if (token == null || token.isEmpty() || token.length() > 200) {
            return Optional.empty();
        }
        try {
            byte[] raw = Base64.getUrlDecoder().decode(token);
            // 36 bytes is the nonce plus the 16-byte tag plus at least the 8 expiry bytes. Shorter
            // input cannot be a token.
            if (raw.length < NONCE + 16 + 8) {
                return Optional.empty();
            }
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, raw, 0, NONCE));
            // doFinal checks the GCM tag and throws AEADBadTagException for a token changed in any
            // byte or sealed under another key; the catch below turns that into empty.
            byte[] plain = c.doFinal(raw, NONCE, raw.length - NONCE);
            if (plain.length != 8 + LENGTH) {
                return Optional.empty();
            }
            long exp = ByteBuffer.wrap(plain, 0, 8).getLong();
            // A token is still valid in its exact expiry second and rejected from the next one.
            if (clock.instant().getEpochSecond() > exp) {
                return Optional.empty();
            }
            return Optional.of(new Opened(new String(plain, 8, LENGTH, StandardCharsets.US_ASCII), exp,
                    Base64.getUrlEncoder().withoutPadding().encodeToString(raw)));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return Optional.empty(); // forged/opaque tokens are simply invalid
        }
    }

    /** Verify the answer to a token. A solved token is dead (single use) even when answered wrong. */
    public boolean check(String token, String input) {
        Optional<Opened> o = open(token);
        // putIfAbsent marks the token used before the answer is compared, so a wrong guess also
        // burns it. Two concurrent checks of one token cannot both get past this line. Keying by
        // Opened.key counts another spelling of the same token as the same token.
        if (o.isEmpty() || used.putIfAbsent(o.get().key(), o.get().expires()) != null) {
            return false; // forged/expired/already used
        }
        // Surrounding whitespace is ignored, and null counts as an empty answer that never
        // matches.
        String in = input == null ? "" : input.strip();
        // MessageDigest.isEqual compares without returning early on the first mismatch; inputs of
        // a different length simply fail.
        return MessageDigest.isEqual(in.getBytes(StandardCharsets.US_ASCII),
                o.get().answer().getBytes(StandardCharsets.US_ASCII));
    }

    /** Drop single-use records past their token expiry (process-local memory, self-limiting). */
    public void cleanup() {
        long now = clock.instant().getEpochSecond();
        // removeIf on the values view removes entries from the map itself.
        used.values().removeIf(exp -> exp < now);
    }

    /** PNG challenge for a token, or empty when the token is not openable. */
    public Optional<byte[]> image(String token) {
        // An unopenable token maps to empty; a failed PNG write inside the lambda becomes
        // IllegalStateException.
        return open(token).map(o -> {
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                ImageIO.write(render(o.answer()), "png", out);
                return out.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    // ---- rendering: 5x7 glyphs, a random shear per character, digits only + strikethrough
    //      lines + dither noise ------------------------------------------------------------

    private static final Map<Character, String[]> GLYPHS = Map.of(
            '1', new String[]{"  #  ", " ##  ", "# #  ", "  #  ", "  #  ", "  #  ", "#####"},
            '2', new String[]{" ### ", "#   #", "    #", "   # ", "  #  ", " #   ", "#####"},
            '3', new String[]{"#####", "   # ", "  #  ", "   # ", "    #", "#   #", " ### "},
            '4', new String[]{"   # ", "  ## ", " # # ", "#  # ", "#####", "   # ", "   # "},
            '5', new String[]{"#####", "#    ", "#### ", "    #", "    #", "#   #", " ### "},
            '6', new String[]{"  ## ", " #   ", "#    ", "#### ", "#   #", "#   #", " ### "},
            '7', new String[]{"#####", "    #", "   # ", "  #  ", " #   ", " #   ", " #   "},
            '8', new String[]{" ### ", "#   #", "#   #", " ### ", "#   #", "#   #", " ### "},
            '9', new String[]{" ### ", "#   #", "#   #", " ####", "    #", "   # ", " ##  "});

    /** Challenge image for the given digits. */
    static BufferedImage render(String text) {
        final int w = 170;
        final int h = 56;
        // A glyph cell becomes a 5x5 block, so a 5x7 glyph covers 25x35 pixels.
        final int scale = 5; // one pixel of glyph = 5x5 image pixels, leaving dither gaps
        ThreadLocalRandom r = ThreadLocalRandom.current();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[w * h];
        Arrays.fill(px, rgb(232, 232, 232)); // paper
        // 1) dither noise (sparse dark specks)
        for (int i = 0; i < 450; i++) {
            int c = 110 + r.nextInt(110);
            // 450 single pixels of random grey between 110 and 219 land anywhere; some may later
            // be covered by text.
            px[r.nextInt(h) * w + r.nextInt(w)] = rgb(c, c, c);
        }
        // 2) the text: random colour, vertical offset and shear per character
        int x = 8;
        for (char ch : text.toCharArray()) {
            String[] g = GLYPHS.get(ch);
            int col = rgb(r.nextInt(90), r.nextInt(90), 60 + r.nextInt(110)); // dark tones
            // Top of each glyph is at 6 to 17, so its 35 rows end by row 52 of 56.
            int y0 = 6 + r.nextInt(12);
            double shear = (r.nextDouble() * 0.5 - 0.25); // slant per row
            for (int row = 0; row < 7; row++) {
                // Rows are shifted around the middle row 3. With shear 0.2, row 0 moves (0 - 3) *
                // 0.2 * 5 = -3 pixels and row 6 moves +3.
                int dx = (int) ((row - 3) * shear * scale);
                for (int ci = 0; ci < 5; ci++) {
                    if (g[row].charAt(ci) == '#') {
                        for (int py = 0; py < scale; py++) {
                            for (int pxx = 0; pxx < scale; pxx++) {
                                // About one in ten pixels of each glyph block is left unpainted.
                                if (r.nextInt(10) != 0) { // knocked-out pixels = texture, keeps the read
                                    set(px, w, h, x + ci * scale + pxx + dx, y0 + row * scale + py, col);
                                }
                            }
                        }
                    }
                }
            }
            // The advance is 28 to 32 pixels. Five glyphs starting at x = 8 begin no later than 8
            // + 4 * 32 = 136 and end by about 164, inside the 170-pixel width.
            x += 5 * scale + 3 + r.nextInt(5); // drifting pitch = segmentation foil
        }
        // 3) strikethrough lines over the text
        for (int i = 0; i < 3; i++) {
            // x0 lies in 0..55 and x1 in 115..170, so each line spans at least 60 pixels. Endpoint
            // heights are random rows.
            int x0 = r.nextInt(h), ly0 = r.nextInt(h), x1 = w - r.nextInt(h), ly1 = r.nextInt(h);
            int c = rgb(80 + r.nextInt(100), 80 + r.nextInt(100), 100 + r.nextInt(120));
            // steps is always at least 60, so the division in the loop never divides by zero.
            int steps = x1 - x0;
            for (int s = 0; s <= steps; s++) {
                set(px, w, h, x0 + s, ly0 + (ly1 - ly0) * s / steps, c);
            }
        }
        img.setRGB(0, 0, w, h, px, 0, w);
        return img;
    }

    /**
     * Writes that fall outside the image are dropped, so shifted glyphs and lines can run off the
     * edge without an index error.
     */
    private static void set(int[] px, int w, int h, int x, int y, int c) {
        if (x >= 0 && x < w && y >= 0 && y < h) {
            px[y * w + x] = c;
        }
    }

    private static int rgb(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }
}
