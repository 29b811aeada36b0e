/*
 * Checks that a guestbook entry makes a full round trip through Repository against a throwaway
 * MariaDB database. TestDatabase creates that database, sql/schema.sql is run into it, and a
 * Repository is then built over a MariaDbDataSource pointing at the same URL. The entry is
 * inserted with a picture, stays pending until approved, gets a comment and is read back with its
 * fields and time zone intact. Deleting it returns its picture names and leaves no entries behind.
 */
package de.peltalix.guestbook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.time.ZoneId;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.mariadb.jdbc.MariaDbDataSource;

class RepositoryTest {

    @Test
    void entryWithCommentAndPictureRoundTrip() throws Exception {
        try (TestDatabase db = new TestDatabase()) {
            try (Connection c = db.connect(); Statement st = c.createStatement()) {
                // Whole-line "--" comments are stripped first, then the script is split only where
                // a semicolon ends a line, so a semicolon followed by more text on the same line
                // stays inside its statement.
                for (String sql : Files.readString(Path.of("sql/schema.sql")).replaceAll("(?m)^--.*$", "").split(";\\s*\\n")) {
                    // Chunks left empty by stripped comments or by the text after the last
                    // statement are skipped.
                    if (!sql.isBlank()) st.execute(sql);
                }
            }
            MariaDbDataSource ds = new MariaDbDataSource(db.url());
            ds.setUser(TestDatabase.USER);
            ds.setPassword(TestDatabase.PASSWORD);
            Repository repo = new Repository(ds, "book_", ZoneId.of("Europe/Berlin"));
            repo.checkSchema();
            // A freshly built schema must yield exactly five smileys from the settings.
            assertEquals(5, repo.loadSettings().getSmileys().size());

            long id = repo.insertEntry(new Entry.NewEntry("Anna", "f", "anna@example.org",
              "http://example.org", "Köln", "Hallo Welt", "10.0.0.1", "Browser", 0, "", false),
              new Entry.Picture("abc.png", 1234, 400, 200), false);
            // A new entry counts as pending and is not listed until approveEntry runs.
            assertEquals(1, repo.countPending());
            assertTrue(repo.listEntries(0, 10).isEmpty());
            repo.approveEntry(id);
            repo.insertComment(id, "Bert", "Danke", "10.0.0.2");

            List<Entry> list = repo.listEntries(0, 10);
            assertEquals(1, list.size());
            Entry e = list.get(0);
            assertEquals("Köln", e.location());
            // Dates come back in the zone the Repository was given, not the zone of the JVM or the
            // server.
            assertEquals(ZoneId.of("Europe/Berlin"), e.date().getZone());
            assertEquals(new Entry.Picture("abc.png", 1234, 400, 200), e.picture());
            assertEquals("Danke", e.comments().get(0).text());
            assertTrue(e.visible());
            assertFalse(e.privateMessage());

            // deleteEntry returns the picture file names of the deleted entry.
            assertEquals(List.of("abc.png"), repo.deleteEntry(id, false));
            assertEquals(0, repo.countEntries());
        }
    }
}
