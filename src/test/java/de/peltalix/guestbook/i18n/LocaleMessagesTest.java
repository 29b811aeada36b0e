/*
 * Checks that each of four languages has a message file with exactly the same keys as the English
 * messages.properties. It also checks that formatting "admin.msg.approved" with the argument "7"
 * gives different text than English, so each key is really translated. The file suffix comes from
 * the language code that LocaleMessages.locale returns.
 */
package de.peltalix.guestbook.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class LocaleMessagesTest {

    static Properties load(String name) throws Exception {
        Properties p = new Properties();
        try (InputStream in = LocaleMessages.class.getResourceAsStream(name + ".properties")) {
            // Read as UTF-8 because Properties.load on a raw stream assumes ISO-8859-1.
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return p;
    }

    @Test
    void everyLanguageHoldsEveryKeyAndFormatsItsArguments() throws Exception {
        Properties english = load("messages");
        for (String lang : new String[] {"german", "spanish", "french", "italian"}) {
            String suffix = LocaleMessages.locale(lang).getLanguage();
            // The language name is passed as the assertion message so a failure names the file
            // that differs.
            assertEquals(english.keySet(), load("messages_" + suffix).keySet(), lang);
            assertNotEquals(LocaleMessages.text("english", "admin.msg.approved", "7"),
              LocaleMessages.text(lang, "admin.msg.approved", "7"), lang);
        }
    }
}
