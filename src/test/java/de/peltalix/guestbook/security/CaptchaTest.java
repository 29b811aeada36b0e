/*
 * Solves a captcha token with the answer sealed inside it and checks that the token then counts
 * as used, in the spelling it was issued in and in any other spelling of the same bytes.
 */
package de.peltalix.guestbook.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Clock;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class CaptchaTest {

    static final String SECRET = "0123456789abcdef0123456789abcdef-test";

    @Test
    void aSolvedTokenIsUsedUpInEverySpelling() throws Exception {
        Captcha captcha = new Captcha(SECRET, Clock.systemUTC());
        String token = captcha.create();
        byte[] raw = Base64.getUrlDecoder().decode(token);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256")
          .digest(("captcha:" + SECRET).getBytes(StandardCharsets.UTF_8)), "AES"),
          new GCMParameterSpec(128, raw, 0, 12));
        String answer = new String(c.doFinal(raw, 12, raw.length - 12), 8, 5, StandardCharsets.US_ASCII);

        assertTrue(captcha.check(token, " " + answer + " "));
        assertFalse(captcha.check(token, answer));
        assertFalse(captcha.check(token + "=", answer));
    }
}
