/*
 * Hashes and verifies admin passwords with PBKDF2-HMAC-SHA256, keeping iterations, salt and
 * derived key in one $-separated string. verify parses that string and recomputes the key with its
 * own stored parameters. It returns false for any malformed or out-of-range part rather than
 * throwing. main is a command-line helper that reads a password without taking it from arguments
 * and prints its hash.
 */
package de.peltalix.guestbook.security;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Password hashing via PBKDF2-HMAC-SHA256 (JDK only, no extra dependencies). Hashes are stored as
 * one self-describing string so parameters can be raised later without migrations:
 * {@code pbkdf2-sha256$<iterations>$<salt-b64>$<hash-b64>}.
 */
public final class Passwords {

    /** Work factor per hash. */
    public static final int ITERATIONS = 600_000;

    /** Minimum password length for setting an admin password. */
    public static final int MIN_PASSWORD_LENGTH = 6;

    /** Lowest work factor still accepted on verify — guards downgraded/tampered hashes. */
    private static final int MIN_ITERATIONS = 100_000;

    /**
     * The encoder drops padding: a 16-byte salt gives 22 characters and a 32-byte key gives 43.
     * The basic decoder in verify accepts both padded and unpadded forms.
     */
    private static final Base64.Encoder ENC = Base64.getEncoder().withoutPadding();

    private Passwords() {
    }

    public static String hash(String password) {
        // A fresh 16-byte salt per hash makes two hashes of the same password differ.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        byte[] key = pbkdf2(password, salt, ITERATIONS, 32);
        return "pbkdf2-sha256$" + ITERATIONS + "$" + ENC.encodeToString(salt) + "$" + ENC.encodeToString(key);
    }

    public static boolean verify(String stored, String password) {
        if (stored == null || password == null) {
            return false;
        }
        // A valid string splits into exactly four parts: scheme, iterations, salt and key.
        String[] p = stored.split("\\$");
        if (p.length != 4 || !"pbkdf2-sha256".equals(p[0])) {
            return false;
        }
        try {
            int iter = Integer.parseInt(p[1]);
            // Accepts 100,000 to 10,000,000 iterations. The upper cap limits the work a stored
            // string can demand on each verify.
            if (iter < MIN_ITERATIONS || iter > 10_000_000) {
                return false;
            }
            // Bad Base64 or a non-numeric iteration count throws IllegalArgumentException
            // (NumberFormatException is a subclass), which the catch turns into false.
            byte[] salt = Base64.getDecoder().decode(p[2]);
            byte[] want = Base64.getDecoder().decode(p[3]);
            // The derived length follows the stored key, so 16- to 64-byte keys verify without a
            // code change.
            if (want.length < 16 || want.length > 64) {
                return false;
            }
            return MessageDigest.isEqual(pbkdf2(password, salt, iter, want.length), want);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static byte[] pbkdf2(String password, byte[] salt, int iterations, int bytes) {
        try {
            // PBEKeySpec takes the key length in bits, so 32 bytes becomes 256.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, bytes * 8);
            try {
                return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            } finally {
                // Clears the spec's copy of the password chars whether or not derivation succeeds.
                spec.clearPassword();
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e); // JDK always ships PBKDF2WithHmacSHA256
        }
    }

    // ---- CLI: java -cp <jar> de.peltalix.guestbook.security.Passwords ------------------------
    // Secrets never belong in argv: command lines end up in shell history and the system
    // process table.

    public static void main(String[] args) throws IOException {
        Console console = System.console();
        String password;
        if (console != null) {
            char[] chars = console.readPassword("Admin password: ");
            // A null from readPassword (end of input) becomes an empty password, which fails the
            // length check below.
            password = chars == null ? "" : new String(chars);
        } else {
            // No terminal (piped run) — fall back to a stdin read whose source (heredoc, file,
            // pipe) never lands in shell history.
            System.err.print("Admin password: ");
            String line = new BufferedReader(
                    new InputStreamReader(System.in, StandardCharsets.UTF_8)).readLine();
            // Only the first line is read, and end of input counts as empty.
            password = line == null ? "" : line;
        }
        // The length is counted in UTF-16 chars; shorter input exits with status 1 and prints no
        // hash.
        if (password.length() < MIN_PASSWORD_LENGTH) {
            System.err.println("Password is too short (minimum " + MIN_PASSWORD_LENGTH + " characters)");
            System.exit(1);
        }
        // The prompt and errors go to stderr, so stdout carries only the hash line and can be
        // redirected.
        System.out.println(hash(password));
    }
}
