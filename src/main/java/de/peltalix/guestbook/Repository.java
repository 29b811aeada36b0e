/*
 * Gives the guestbook its database access. Each operation opens its own connection from the
 * DataSource and closes it again, so the only state kept is the table names and time zone fixed at
 * construction. Entry reads run one joined entry/picture query. They then load comments for the
 * whole result in a second query with one IN list. insertEntry, deleteEntry and saveLists group
 * their statements on one connection and roll back together on failure. Settings come from a
 * single config row, plus the ban, word and smiley tables.
 */
package de.peltalix.guestbook;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

/**
 * All database access of the guestbook. Writing operations that touch several
 * tables run in one transaction; comments of an entry list are batch-loaded.
 */
public final class Repository {

    /** {@code book_id} in the pictures table: 1 = private, 2 = public. */
    static final int PICS_PRIVATE = 1;
    /**
     * Both book ids are used in the join and in picture inserts and deletes, so a picture row
     * belongs to one entry table even though msg_id values may repeat between the two tables.
     */
    static final int PICS_PUBLIC = 2;

    /**
     * Source of a fresh connection for every operation; no connection is held between calls.
     */
    private final DataSource ds;
    /**
     * Zone used to turn stored epoch-second timestamps of entries and comments into ZonedDateTime
     * values.
     */
    private final ZoneId zone;
    /**
     * Each name is the constructor prefix plus a fixed suffix. They are concatenated into SQL text
     * rather than bound, because JDBC placeholders cannot stand for table names.
     */
    final String tData, tCom, tPics, tPrivate, tConfig, tBan, tWords, tSmilies, tIp;

    /** Required columns per table for {@link #checkSchema()}. */
    Map<String, List<String>> requiredColumns() {
        // Columns shared by the public and private entry tables; the private table is checked
        // against exactly this list.
        List<String> entry = List.of("id", "name", "gender", "email", "url", "date", "location",
          "host", "browser", "comment", "icq", "aim");
        // Copied into a mutable list because List.of is immutable, then extended with status,
        // which only the public table has.
        List<String> data = new ArrayList<>(entry);
        data.add("status");
        // Insertion order is kept, so checkSchema tests the tables in this order and reports the
        // first one that fails.
        Map<String, List<String>> m = new LinkedHashMap<>();
        m.put(tData, data);
        m.put(tPrivate, entry);
        m.put(tCom, List.of("com_id", "id", "name", "comments", "host", "timestamp"));
        m.put(tPics, List.of("msg_id", "book_id", "p_filename", "p_size", "width", "height"));
        m.put(tConfig, List.of("config_id", "entries_per_page", "comment_pass", "need_pass",
          "tb_color_1", "lang"));
        m.put(tBan, List.of("ban_ip"));
        m.put(tWords, List.of("word"));
        m.put(tSmilies, List.of("s_code", "s_filename", "width", "height"));
        m.put(tIp, List.of("guest_ip", "timestamp"));
        return m;
    }

    /**
     * Example: prefix "gb_" gives gb_data, gb_com, gb_pics and so on. The prefix is not checked,
     * so it must already be valid inside an SQL identifier.
     */
    public Repository(DataSource ds, String prefix, ZoneId zone) {
        this.ds = ds;
        this.zone = zone;
        this.tData = prefix + "data";
        this.tCom = prefix + "com";
        this.tPics = prefix + "pics";
        this.tPrivate = prefix + "private";
        this.tConfig = prefix + "config";
        this.tBan = prefix + "ban";
        this.tWords = prefix + "words";
        this.tSmilies = prefix + "smilies";
        this.tIp = prefix + "ip";
    }

    /** Product and driver of the database as reported by the connection metadata. */
    public DatabaseInfo databaseInfo() throws SQLException {
        // The connection is opened only to read metadata; try-with-resources closes it even when a
        // getter throws.
        try (Connection c = ds.getConnection()) {
            DatabaseMetaData m = c.getMetaData();
            return new DatabaseInfo(m.getDatabaseProductName(), m.getDatabaseProductVersion(),
              m.getDriverName(), m.getDriverVersion());
        }
    }

    /** Plain data of {@link #databaseInfo()}. */
    public record DatabaseInfo(String product, String version, String driver, String driverVersion) {}

    /**
     * Verifies the schema: all tables must exist with all required columns.
     * Reads {@code information_schema} only, no write permission needed.
     */
    public void checkSchema() throws SQLException {
        // One prepared statement serves every table, with only its single parameter changing per
        // iteration. DATABASE() limits the lookup to the connection's current schema, so
        // same-named tables elsewhere are ignored.
        try (Connection c = ds.getConnection();
             PreparedStatement ps = c.prepareStatement(
               "SELECT COLUMN_NAME FROM information_schema.COLUMNS "
                 + "WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ?")) {
            for (var e : requiredColumns().entrySet()) {
                ps.setString(1, e.getKey());
                Set<String> have = new HashSet<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Names are lower-cased because the required names are lower case.
                        // Locale.ROOT keeps locale-specific case rules out of the comparison.
                        have.add(rs.getString(1).toLowerCase(Locale.ROOT));
                    }
                }
                // A table that returns no column rows is treated as absent, since an existing
                // table has at least one column.
                if (have.isEmpty()) {
                    throw new SQLException("Table " + e.getKey()
                      + " not found (new installation? Apply sql/schema.sql)");
                }
                // All missing columns of one table are gathered so a single exception names them,
                // e.g. "is missing columns: icq, aim". Later tables are not checked once one
                // fails.
                List<String> missing = e.getValue().stream()
                  .filter(col -> !have.contains(col)).toList();
                if (!missing.isEmpty()) {
                    throw new SQLException("Table " + e.getKey()
                      + " is missing columns: " + String.join(", ", missing));
                }
            }
        }
    }

    // ----------------------------------------------------------------- reading

    public int countEntries() throws SQLException {
        // data.status is 0 = pending, 1 = approved.
        return count("SELECT COUNT(*) FROM " + tData + " WHERE status = 1");
    }

    /**
     * Counts submissions still awaiting approval; a status other than 0 or 1 is counted by neither
     * this nor countEntries.
     */
    public int countPending() throws SQLException {
        return count("SELECT COUNT(*) FROM " + tData + " WHERE status = 0");
    }

    /**
     * The private table has no status column, so every row counts.
     */
    public int countPrivate() throws SQLException {
        return count("SELECT COUNT(*) FROM " + tPrivate);
    }

    /**
     * Reads the first column of the first row. COUNT(*) without GROUP BY returns exactly one row,
     * so one rs.next() suffices.
     */
    private int count(String sql) throws SQLException {
        try (Connection c = ds.getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * SELECT for public or private entries, joined with their picture by {@code book_id}.
     * The private table has no status column, so all its entries are {@code visible}.
     */
    private String selectEntries(boolean priv) {
        // Example: priv = false reads from the data table, takes d.status as the visibility column
        // and joins pictures with book_id 2. priv = true reads the private table, substitutes the
        // literal 1 and joins book_id 1.
        String table = priv ? tPrivate : tData;
        String status = priv ? "1" : "d.status";
        int bookId = priv ? PICS_PRIVATE : PICS_PUBLIC;
        // queryEntries reads these columns by position 1 to 17, so adding or moving a column means
        // changing both places. Callers append their own WHERE, ORDER BY and LIMIT clauses.
        return "SELECT d.id, d.name, d.gender, d.email, d.url, d.date, d.location, d.host,"
          + " d.browser, d.comment, d.icq, d.aim, " + status
          + ", p.p_filename, p.p_size, p.width, p.height"
          + " FROM " + table + " d LEFT JOIN " + tPics
          + " p ON p.msg_id = d.id AND p.book_id = " + bookId;
    }

    /**
     * args are bound to the placeholders of sql in order; priv marks every returned entry as a
     * private message.
     */
    private List<Entry> queryEntries(String sql, boolean priv, Object... args) throws SQLException {
        try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, args);
            // LinkedHashMap collapses several pictures of one entry into a single entry
            // and keeps the query order.
            Map<Long, Entry> list = new LinkedHashMap<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Because of the LEFT JOIN, an entry with several picture rows appears once
                    // per picture. Only its first row is kept, so at most one picture is attached.
                    long id = rs.getLong(1);
                    if (list.containsKey(id)) {
                        continue;
                    }
                    var e = new Entry();
                    e.id = id;
                    e.name = nz(rs.getString(2));
                    e.gender = nz(rs.getString(3));
                    e.email = nz(rs.getString(4));
                    e.url = nz(rs.getString(5));
                    // The date column holds epoch seconds; e.g. 0 becomes 1970-01-01T00:00Z
                    // expressed in the configured zone.
                    e.date = Instant.ofEpochSecond(rs.getLong(6)).atZone(zone);
                    e.location = nz(rs.getString(7));
                    e.host = nz(rs.getString(8));
                    e.browser = nz(rs.getString(9));
                    e.comment = nz(rs.getString(10));
                    // getLong returns 0 for a NULL icq column.
                    e.icq = rs.getLong(11);
                    e.aim = nz(rs.getString(12));
                    // Column 13 is either d.status or the literal 1, so pending public entries get
                    // visible = false and private messages true.
                    e.visible = rs.getInt(13) == 1;
                    e.privateMessage = priv;
                    // Only a non-empty name from Settings.safeFileName creates a picture;
                    // otherwise picture stays null and the size columns are not read.
                    String f = Settings.safeFileName(rs.getString(14));
                    if (!f.isEmpty()) {
                        e.picture = new Entry.Picture(f, rs.getLong(15),
                          rs.getInt(16), rs.getInt(17));
                    }
                    list.put(id, e);
                }
            }
            // The values come out in query order, copied into a plain ArrayList.
            return new ArrayList<>(list.values());
        }
    }

    /** Public entries of the current page. */
    public List<Entry> listEntries(int offset, int limit) throws SQLException {
        // LIMIT and OFFSET are bound in that order, so the arguments go in as limit, offset, the
        // reverse of the parameters. Example: offset 20, limit 10 returns the 21st to 30th newest
        // approved entries.
        List<Entry> l = queryEntries(selectEntries(false)
          + " WHERE d.status = 1 ORDER BY d.id DESC LIMIT ? OFFSET ?", false, limit, offset);
        attachComments(l);
        return l;
    }

    /** Entries submitted, but not yet approved. */
    public List<Entry> pendingEntries(int offset, int limit) throws SQLException {
        // Pending entries are returned without comments, unlike listEntries.
        return queryEntries(selectEntries(false)
          + " WHERE d.status = 0 ORDER BY d.id DESC LIMIT ? OFFSET ?", false, limit, offset);
    }

    /** Private messages of the current page (no comments). */
    public List<Entry> privateEntries(int offset, int limit) throws SQLException {
        // There is no WHERE clause: every private message is eligible, newest id first.
        return queryEntries(selectEntries(true) + " ORDER BY d.id DESC LIMIT ? OFFSET ?",
          true, limit, offset);
    }

    /**
     * Single public entry, or {@code null}. {@code onlyVisible} restricts the lookup
     * to approved entries.
     */
    public Entry getEntry(long id, boolean onlyVisible) throws SQLException {
        // With onlyVisible false, pending entries are found as well.
        String sql = selectEntries(false) + " WHERE d.id = ?"
          + (onlyVisible ? " AND d.status = 1" : "");
        // queryEntries merges rows by id, so this list holds zero or one entry.
        List<Entry> l = queryEntries(sql, false, id);
        if (l.isEmpty()) {
            return null;
        }
        attachComments(l);
        return l.get(0);
    }

    /** Loads the comments of all given entries in one query. */
    private void attachComments(List<Entry> list) throws SQLException {
        // An empty list would produce "IN ()", which is not valid SQL, so the method returns
        // early.
        if (list.isEmpty()) {
            return;
        }
        // The map indexes entries by id so each comment row can be routed to its entry in one
        // pass.
        Map<Long, Entry> byId = new HashMap<>();
        for (Entry e : list) {
            byId.put(e.id, e);
        }
        // There is one placeholder per entry; e.g. three entries give "?,?,?". ORDER BY com_id
        // adds each entry's comments in ascending key order.
        String ph = String.join(",", Collections.nCopies(list.size(), "?"));
        try (Connection c = ds.getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT com_id, id, name, comments, host,"
               + " timestamp FROM " + tCom + " WHERE id IN (" + ph + ") ORDER BY com_id")) {
            // The ids are bound in list order, matching the placeholders one to one.
            bind(ps, list.stream().map(e -> e.id).toArray());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Entry e = byId.get(rs.getLong(2));
                    if (e != null) {
                        e.comments.add(new Entry.Comment(rs.getLong(1), nz(rs.getString(3)),
                          nz(rs.getString(4)), nz(rs.getString(5)),
                          Instant.ofEpochSecond(rs.getLong(6)).atZone(zone)));
                    }
                }
            }
        }
    }

    // ----------------------------------------------------------------- writing

    /**
     * Inserts an entry including an optional picture record.
     * Public entries go to {@code data} with status 1 if {@code autoApprove}, else 0;
     * private messages end up in {@code private} without status.
     *
     * @return ID of the new data set
     */
    public long insertEntry(Entry.NewEntry n, Entry.Picture pic, boolean autoApprove)
      throws SQLException {
        // The column list and args must stay in the same order, since placeholders are generated
        // from args and bound by position.
        String cols = "name, gender, email, url, date, location, host, browser, comment,"
          + " icq, aim";
        // The date is the server's current epoch second, not a value supplied by the caller.
        List<Object> args = new ArrayList<>(List.of(n.name(), n.gender(), n.email(), n.url(),
          Instant.now().getEpochSecond(), n.location(), n.host(), n.browser(), n.comment(),
          n.icq(), n.aim()));
        // The defaults target the private table. A public entry switches table and book id, and
        // appends status as the twelfth column.
        String table = tPrivate;
        int bookId = PICS_PRIVATE;
        if (!n.privateMessage()) {
            table = tData;
            bookId = PICS_PUBLIC;
            cols += ", status";
            args.add(autoApprove ? 1 : 0);
        }
        // Example: a public entry has 12 arguments and so 12 placeholders; a private message has
        // 11.
        String ph = String.join(", ", Collections.nCopies(args.size(), "?"));

        try (Connection c = ds.getConnection()) {
            // With autocommit off, the entry row and its picture row become visible together or
            // not at all.
            c.setAutoCommit(false);
            try {
                long id;
                // The generated id is needed as msg_id of the picture row, so generated keys are
                // requested.
                try (PreparedStatement ps = c.prepareStatement(
                  "INSERT INTO " + table + " (" + cols + ") VALUES (" + ph + ")",
                  Statement.RETURN_GENERATED_KEYS)) {
                    bind(ps, args.toArray());
                    ps.executeUpdate();
                    try (ResultSet keys = ps.getGeneratedKeys()) {
                        // A single-row insert yields one generated key.
                        keys.next();
                        id = keys.getLong(1);
                    }
                }
                if (pic != null) {
                    try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + tPics
                      + " (msg_id, book_id, p_filename, p_size, width, height) VALUES"
                      + " (?, ?, ?, ?, ?, ?)")) {
                        // bookId ties the picture to the table the entry was written to.
                        bind(ps, id, bookId, pic.filename(), pic.size(),
                          pic.width(), pic.height());
                        ps.executeUpdate();
                    }
                }
                c.commit();
                return id;
            } catch (SQLException | RuntimeException e) {
                // Any failure, including a runtime exception raised while binding, undoes both
                // inserts; the exception is then rethrown unchanged.
                c.rollback();
                throw e;
            } finally {
                // Autocommit is restored whether the transaction committed or rolled back, before
                // the connection is closed.
                c.setAutoCommit(true);
            }
        }
    }

    /** Approves a pending entry, making it publicly visible. */
    public void approveEntry(long id) throws SQLException {
        // Only the public table has a status; an unknown id updates no row and raises no error.
        update("UPDATE " + tData + " SET status = 1 WHERE id = ?", id);
    }

    /**
     * Deletes a data set including comments and picture records.
     * Returns the picture file names of the deleted entry.
     */
    public List<String> deleteEntry(long id, boolean priv) throws SQLException {
        String table = priv ? tPrivate : tData;
        int bookId = priv ? PICS_PRIVATE : PICS_PUBLIC;
        // File names are read before the rows are deleted, because afterwards they can no longer
        // be queried.
        List<String> pics = new ArrayList<>();
        try (Connection c = ds.getConnection()) {
            c.setAutoCommit(false);
            try {
                try (PreparedStatement ps = c.prepareStatement(
                  "SELECT p_filename FROM " + tPics + " WHERE msg_id = ? AND book_id = ?")) {
                    bind(ps, id, bookId);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            pics.add(rs.getString(1));
                        }
                    }
                }
                // Only public entries have comments, so their comments go first. The picture rows
                // follow, and the entry row comes last.
                List<String> sql = new ArrayList<>();
                if (!priv) {
                    sql.add("DELETE FROM " + tCom + " WHERE id = ?");
                }
                // bookId is inlined as a number so that every statement in the list has exactly
                // one placeholder, the id.
                sql.add("DELETE FROM " + tPics + " WHERE msg_id = ? AND book_id = " + bookId);
                sql.add("DELETE FROM " + table + " WHERE id = ?");
                for (String q : sql) {
                    try (PreparedStatement ps = c.prepareStatement(q)) {
                        ps.setLong(1, id);
                        ps.executeUpdate();
                    }
                }
                // The names are returned only after commit. On failure nothing is deleted and the
                // exception propagates instead.
                c.commit();
                return pics;
            } catch (SQLException | RuntimeException e) {
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(true);
            }
        }
    }

    /** Saves a new comment. */
    public void insertComment(long entryId, String name, String text, String host)
      throws SQLException {
        // The timestamp is the server's current epoch second, the same unit attachComments
        // converts back.
        update("INSERT INTO " + tCom
          + " (id, name, comments, host, timestamp) VALUES (?, ?, ?, ?, ?)",
          entryId, name, text, host, Instant.now().getEpochSecond());
    }

    /**
     * Deletes by comment key; an id that does not exist deletes nothing.
     */
    public void deleteComment(long comId) throws SQLException {
        update("DELETE FROM " + tCom + " WHERE com_id = ?", comId);
    }

    /**
     * Per-IP anti-spam: records older than the timeout window are purged, then the IP
     * is checked for a remaining record; if there is none, the IP is noted.
     *
     * @return {@code true} = entry can be saved (and IP has been noted)
     */
    public synchronized boolean floodCheck(String ip, int timeout) throws SQLException {
        // Example with timeout 60: at now 1000, records stamped before 940 are purged. An IP noted
        // at 950 is therefore still blocked at now 1010 and released from now 1011.
        long now = Instant.now().getEpochSecond();
        // Purging first lets one statement expire old records for all IPs before this IP is looked
        // up.
        update("DELETE FROM " + tIp + " WHERE timestamp < ?", now - timeout);
        // Each of the three steps uses its own connection, so purge, check and insert do not form
        // one transaction; the method is synchronized, so two requests cannot both pass the check
        // before either inserts.
        try (Connection c = ds.getConnection();
             PreparedStatement ps = c.prepareStatement(
               "SELECT COUNT(*) FROM " + tIp + " WHERE guest_ip = ?")) {
            ps.setString(1, ip);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                // When a record remains, nothing is inserted and its old timestamp stays, so the
                // window keeps counting from the earlier post.
                if (rs.getInt(1) > 0) {
                    return false;
                }
            }
        }
        update("INSERT INTO " + tIp + " (guest_ip, timestamp) VALUES (?, ?)", ip, now);
        return true;
    }

    // -------------------------------------------------------- settings / lists

    /** Loads the settings including lists. */
    public Settings loadSettings() throws SQLException {
        var s = new Settings();
        try (Connection c = ds.getConnection()) {
            // Columns are read by position below, so this list and the getter sequence must stay
            // in the same order.
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SELECT entries_per_page, min_text, max_text,"
                   + " max_word_len, smilies, dformat, tformat, c.offset, show_ip, allow_gender,"
                   + " allow_icq, allow_aim, allow_img, max_img_size, img_width, img_height,"
                   + " censor, banned_ip, flood_check, flood_timeout, need_pass, comment_pass,"
                   + " admin_mail, notify_admin, notify_private, notify_mes, width, font_face,"
                   + " tb_font_1, tb_font_2, tb_hdr_color, tb_bg_color, tb_text,"
                   + " tb_color_1, tb_color_2, text_color, link_color, lang FROM "
                   + tConfig + " c WHERE config_id = 1")) {
                // Without row 1 there is nothing to build settings from, so loading fails rather
                // than returning defaults.
                if (!rs.next()) {
                    throw new SQLException(tConfig + " has no row with config_id = 1");
                }
                // i advances after each read, so a column inserted into the SELECT needs its read
                // inserted at the same place.
                int i = 1;
                s.entriesPerPage = rs.getInt(i++);
                s.minText = rs.getInt(i++);
                s.maxText = rs.getInt(i++);
                s.maxWordLen = rs.getInt(i++);
                // Flags are stored as integers; only 1 counts as true, and any other value counts
                // as false.
                s.smilies = rs.getInt(i++) == 1;
                s.dformat = rs.getString(i++);
                s.tformat = rs.getString(i++);
                // offset is read as text; e.g. " 2 " gives 2 after stripping, while null or
                // non-numeric text gives 0.
                s.offset = parseIntOr(rs.getString(i++), 0);
                s.showIp = rs.getInt(i++) == 1;
                s.allowGender = rs.getInt(i++) == 1;
                s.allowIcq = rs.getInt(i++) == 1;
                s.allowAim = rs.getInt(i++) == 1;
                s.allowImg = rs.getInt(i++) == 1;
                s.maxImgSize = rs.getInt(i++);
                s.imgWidth = rs.getInt(i++);
                s.imgHeight = rs.getInt(i++);
                s.censor = rs.getInt(i++) == 1;
                s.bannedIp = rs.getInt(i++) == 1;
                s.floodCheck = rs.getInt(i++) == 1;
                s.floodTimeout = rs.getInt(i++);
                s.needPass = rs.getInt(i++) == 1;
                s.commentPass = nz(rs.getString(i++));
                s.adminMail = nz(rs.getString(i++));
                s.notifyAdmin = rs.getInt(i++) == 1;
                s.notifyPrivate = rs.getInt(i++) == 1;
                s.notifyMes = nz(rs.getString(i++));
                s.width = rs.getString(i++);
                s.fontFace = rs.getString(i++);
                s.tbFont1 = rs.getString(i++);
                s.tbFont2 = rs.getString(i++);
                s.tbHdrColor = rs.getString(i++);
                s.tbBgColor = rs.getString(i++);
                s.tbText = rs.getString(i++);
                s.tbColor1 = rs.getString(i++);
                s.tbColor2 = rs.getString(i++);
                s.textColor = rs.getString(i++);
                s.linkColor = rs.getString(i++);
                // This is the last column, so i is used without incrementing.
                s.lang = rs.getString(i);
            }
            // sanitize runs on the scalar values just read, before the lists and smileys are
            // assigned.
            s.sanitize();

            // Both lists are read on the same connection, sorted, with NULL values turned into
            // empty strings.
            s.banList = strings(c, "SELECT ban_ip FROM " + tBan + " ORDER BY ban_ip");
            s.words = strings(c, "SELECT word FROM " + tWords + " ORDER BY word");
            List<Settings.Smiley> sm = new ArrayList<>();
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SELECT s_code, s_filename, width, height FROM "
                   + tSmilies + " ORDER BY id")) {
                while (rs.next()) {
                    String code = nz(rs.getString(1));
                    String file = Settings.safeFileName(rs.getString(2));
                    // Smileys without a code, or whose file name safeFileName reduces to empty,
                    // are skipped rather than failing the load.
                    if (!code.isEmpty() && !file.isEmpty()) {
                        sm.add(new Settings.Smiley(code, file, rs.getInt(3), rs.getInt(4)));
                    }
                }
            }
            // The smileys are stored as an unmodifiable copy.
            s.smileys = List.copyOf(sm);
        }
        // buildCensor is called last, after every field including the word list has been set.
        s.buildCensor();
        return s;
    }

    /** Writes back the scalar settings (without lists, see {@link #saveLists}). */
    public void saveSettings(Settings s) throws SQLException {
        // Placeholders and arguments pair by position, 38 of each. Booleans are written as 1 or 0
        // through b, and offset as text, mirroring how loadSettings reads them back.
        update("UPDATE " + tConfig + " c SET entries_per_page=?, min_text=?, max_text=?,"
          + " max_word_len=?, smilies=?, dformat=?, tformat=?, c.offset=?, show_ip=?,"
          + " allow_gender=?, allow_icq=?, allow_aim=?, allow_img=?, max_img_size=?,"
          + " img_width=?, img_height=?, censor=?, banned_ip=?, flood_check=?,"
          + " flood_timeout=?, need_pass=?, comment_pass=?, admin_mail=?, notify_admin=?,"
          + " notify_private=?, notify_mes=?, width=?, font_face=?, tb_font_1=?, tb_font_2=?,"
          + " tb_hdr_color=?, tb_bg_color=?, tb_text=?, tb_color_1=?, tb_color_2=?,"
          + " text_color=?, link_color=?, lang=? WHERE config_id = 1",
          s.entriesPerPage, s.minText, s.maxText, s.maxWordLen, b(s.smilies), s.dformat, s.tformat,
          Integer.toString(s.offset), b(s.showIp), b(s.allowGender), b(s.allowIcq),
          b(s.allowAim), b(s.allowImg), s.maxImgSize, s.imgWidth, s.imgHeight, b(s.censor),
          b(s.bannedIp), b(s.floodCheck), s.floodTimeout, b(s.needPass), s.commentPass,
          s.adminMail, b(s.notifyAdmin), b(s.notifyPrivate), s.notifyMes, s.width, s.fontFace,
          s.tbFont1, s.tbFont2, s.tbHdrColor, s.tbBgColor, s.tbText, s.tbColor1, s.tbColor2,
          s.textColor, s.linkColor, s.lang);
    }

    /** Replaces ban and word lists as a whole in one transaction. */
    public void saveLists(List<String> bans, List<String> words) throws SQLException {
        // Both tables are replaced on one connection, so a failure in either leaves both lists as
        // they were.
        try (Connection c = ds.getConnection()) {
            c.setAutoCommit(false);
            try {
                replaceAll(c, tBan, "ban_ip", bans);
                replaceAll(c, tWords, "word", words);
                c.commit();
            } catch (SQLException | RuntimeException e) {
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(true);
            }
        }
    }

    /**
     * Works on the caller's connection and leaves commit or rollback to the caller. The table is
     * emptied first, then all values are inserted in one batch; an empty list leaves the table
     * empty.
     */
    private static void replaceAll(Connection c, String table, String col, List<String> values)
      throws SQLException {
        try (Statement st = c.createStatement()) {
            st.executeUpdate("DELETE FROM " + table);
        }
        try (PreparedStatement ps = c.prepareStatement(
          "INSERT INTO " + table + " (" + col + ") VALUES (?)")) {
            for (String v : values) {
                ps.setString(1, v);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    // ---------------------------------------------------------------- helpers

    private void update(String sql, Object... args) throws SQLException {
        // Runs one write on its own connection, outside the transactions of insertEntry,
        // deleteEntry and saveLists.
        try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, args);
            ps.executeUpdate();
        }
    }

    /**
     * Reads the first column of every row, with NULL as empty string, and returns an unmodifiable
     * list.
     */
    private static List<String> strings(Connection c, String sql) throws SQLException {
        List<String> out = new ArrayList<>();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                out.add(nz(rs.getString(1)));
            }
        }
        return List.copyOf(out);
    }

    /**
     * JDBC parameters are 1-based, hence i + 1. setObject lets the driver choose the SQL type from
     * each Java value, such as Long, Integer or String.
     */
    private static void bind(PreparedStatement ps, Object... args) throws SQLException {
        for (int i = 0; i < args.length; i++) {
            ps.setObject(i + 1, args[i]);
        }
    }

    /**
     * Maps flags to the 1/0 integers that loadSettings reads back with == 1.
     */
    private static int b(boolean v) {
        return v ? 1 : 0;
    }

    /** Null string becomes empty string. */
    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /**
     * Surrounding whitespace is stripped first. Null, non-numeric or out-of-range text yields def
     * instead of an exception.
     */
    private static int parseIntOr(String s, int def) {
        try {
            return Integer.parseInt(s == null ? "" : s.strip());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
