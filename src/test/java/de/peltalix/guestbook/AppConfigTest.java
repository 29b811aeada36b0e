/*
 * Checks that AppConfig.from accepts a minimal valid property set and refuses each bad value with
 * a message whose first word is the offending key.
 */
package de.peltalix.guestbook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class AppConfigTest {

    /**
     * The smallest set that from() accepts: the required database URL, a secret of exactly the
     * 32-character minimum, and a blank public_dir so the blank-means-null rule can be checked.
     */
    static Properties valid() {
        Properties p = new Properties();
        p.setProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/gb");
        p.setProperty("secret", "x".repeat(32));
        p.setProperty("timezone", "UTC");
        p.setProperty("public_dir", "");
        p.setProperty("site_url", "http://example.org/");
        return p;
    }

    @Test
    void invalidValuesAreRefusedWithTheirKey() {
        AppConfig c = AppConfig.from(valid());
        assertNull(c.publicDir());
        // The single trailing slash of site_url is stripped by from(), so links built from it do
        // not get a double slash.
        assertEquals("http://example.org", c.siteUrl());
        // Each pair breaks one rule on an otherwise valid set: 70000 is above the port range, and
        // the semicolon is outside the prefix pattern.
        for (String[] bad : new String[][] {{"secret", "short"}, {"timezone", "Mars/Base"},
          {"smtp.port", "70000"}, {"db.url", ""}, {"table_prefix", "x;y"}}) {
            Properties p = valid();
            p.setProperty(bad[0], bad[1]);
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> AppConfig.from(p));
            // Every message from() throws starts with its key, so the first space-separated word
            // must equal that key.
            assertEquals(bad[0], e.getMessage().split(" ")[0]);
        }
    }
}
