/*
 * Test helper: a database of its own on the MariaDB of this machine (root, no password,
 * 127.0.0.1:3306, or the GUESTBOOK_TEST_DB_* variables), dropped again by close().
 */
package de.peltalix.guestbook;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

final class TestDatabase implements AutoCloseable {

    static final String SERVER = System.getenv().getOrDefault("GUESTBOOK_TEST_DB_HOST", "127.0.0.1:3306");
    static final String USER = System.getenv().getOrDefault("GUESTBOOK_TEST_DB_USER", "root");
    static final String PASSWORD = System.getenv().getOrDefault("GUESTBOOK_TEST_DB_PASSWORD", "");

    /**
     * Twelve hex characters of a random UUID, with dashes removed, keep the database name unique
     * for each instance so concurrent runs do not collide.
     */
    final String name = "guestbook_test_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);

    TestDatabase() throws SQLException {
        // utf8mb4 lets non-ASCII text such as "Köln" round-trip.
        run("CREATE DATABASE " + name + " CHARACTER SET utf8mb4");
    }

    String url() {
        return "jdbc:mariadb://" + SERVER + "/" + name;
    }

    Connection connect() throws SQLException {
        return DriverManager.getConnection(url(), USER, PASSWORD);
    }

    /**
     * The URL names no database because the target database does not exist yet on create and is
     * being dropped on close; each call opens its own connection and closes it.
     */
    private static void run(String sql) throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + SERVER + "/", USER, PASSWORD);
             Statement st = c.createStatement()) {
            st.execute(sql);
        }
    }

    @Override
    public void close() throws SQLException {
        // IF EXISTS keeps close from failing when the database is already gone.
        run("DROP DATABASE IF EXISTS " + name);
    }
}
