/*
 * Solves a captcha token with the answer that open reads from it and checks that the token then
 * counts as used, in the spelling it was issued in and in any other spelling of the same bytes.
 */
package de.peltalix.guestbook.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Clock;

import org.junit.jupiter.api.Test;

class CaptchaTest {

    static final String SECRET = "0123456789abcdef0123456789abcdef-test";

    @Test
    void aSolvedTokenIsUsedUpInEverySpelling() {
        Captcha captcha = new Captcha(SECRET, Clock.systemUTC());
        String token = captcha.create();
        String answer = captcha.open(token).orElseThrow().answer();

        assertTrue(captcha.check(token, " " + answer + " "));
        assertFalse(captcha.check(token, answer));
        assertFalse(captcha.check(token + "=", answer));
    }
}
