/*
 * Signs form render times with HMAC-SHA256 over the epoch second and a purpose string, giving a
 * 40-byte Base64 token. check decodes it, checks the MAC for the same purpose and then sorts the
 * age into OK, TOO_FAST or EXPIRED. It keeps no state beyond the key and the clock.
 */
package de.peltalix.guestbook.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Tamper-proof form timestamps: sign the render time with the app secret. A POST is accepted only
 * if the token is authentic and the form was on screen for a human-plausible time — bots submit
 * instantly, and they cannot forge an old timestamp.
 */
public final class FormTokens {

    public static final Duration MIN_AGE = Duration.ofSeconds(4);
    public static final Duration MAX_AGE = Duration.ofHours(2);

    /** Verdicts worth distinguishing: sloppy UX (expired) vs suspicion (too fast). */
    public enum Result { OK, INVALID, TOO_FAST, EXPIRED }

    private final byte[] key;
    private final Clock clock;

    public FormTokens(String secret, Clock clock) {
        // The raw UTF-8 secret bytes are the HMAC key; a null secret throws NullPointerException
        // here.
        this.key = secret.getBytes(StandardCharsets.UTF_8);
        this.clock = clock;
    }

    /** Issue a token bound to a form purpose (tokens are not interchangeable between forms). */
    public String create(String purpose) {
        // The timestamp is whole epoch seconds as 8 big-endian bytes, followed by the 32-byte MAC.
        byte[] ts = ByteBuffer.allocate(8).putLong(clock.instant().getEpochSecond()).array();
        byte[] mac = mac(ts, purpose);
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(ByteBuffer.allocate(8 + mac.length).put(ts).put(mac).array());
    }

    /** Verify a token for a purpose and minimum age. */
    public Result check(String token, String purpose, Duration minAge) {
        byte[] raw;
        try {
            raw = Base64.getUrlDecoder().decode(token == null ? "" : token);
        } catch (IllegalArgumentException e) {
            return Result.INVALID;
        }
        // 40 bytes: the 8-byte timestamp plus a 32-byte HMAC-SHA256. A null token decodes to zero
        // bytes and lands here.
        if (raw.length != 8 + 32) {
            return Result.INVALID;
        }
        byte[] ts = Arrays.copyOf(raw, 8);
        byte[] given = Arrays.copyOfRange(raw, 8, raw.length);
        // The MAC covers timestamp and purpose, so a token issued for one purpose fails for
        // another.
        if (!MessageDigest.isEqual(mac(ts, purpose), given)) {
            return Result.INVALID;
        }
        long age = clock.instant().getEpochSecond() - ByteBuffer.wrap(ts).getLong();
        // Issued at second 1000 and checked at 1003 with minAge of 4 seconds, age 3 gives
        // TOO_FAST. A timestamp ahead of the clock gives a negative age and lands here too.
        if (age < minAge.toSeconds()) {
            return Result.TOO_FAST;
        }
        // MAX_AGE is 7200 seconds. An age of exactly 7200 is still OK.
        if (age > MAX_AGE.toSeconds()) {
            return Result.EXPIRED;
        }
        return Result.OK;
    }

    private byte[] mac(byte[] ts, String purpose) {
        try {
            Mac m = Mac.getInstance("HmacSHA256");
            m.init(new SecretKeySpec(key, "HmacSHA256"));
            m.update(ts);
            // Purpose bytes follow the timestamp in the MAC input; a null purpose throws
            // NullPointerException.
            m.update(purpose.getBytes(StandardCharsets.UTF_8));
            return m.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
