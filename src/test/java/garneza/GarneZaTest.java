/*
 * Builds matching tables in the branch and cloud databases, starts CloudServer as a child JVM on a
 * free port, and swaps StaticObjects.vimp_utility for a recording subclass. GarneZa.main then runs
 * twice, first with a wrong password to capture eventlog.txt, then with the right one. All state
 * is static and set up once, so the tests share one run and each waits for it through
 * awaitFirstRun. They then compare rows and sync flags in both databases.
 */
package garneza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import Utility.StaticObjects;
import Utility.VimpUtility;

// Runs GarneZa.main in its working folder target/work against the README's databases: garneza, the
// branch, and garneza_cloud, the cloud copy behind the stand-in from stubs/.
class GarneZaTest {

    /**
     * Pending rows are those whose sync is U, N or empty; the tests expect synced rows to carry C.
     */
    static final String PENDING = " WHERE sync IN ('U', 'N', '')";
    static Connection branch;
    static Connection cloud;
    static Process stub;
    static String badStartLog;
    /**
     * Filled from the thread running GarneZa's task while a test may stream it, hence a
     * copy-on-write list.
     */
    static final List<String> commandLines = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startOnce() throws Exception {
        branch = DriverManager.getConnection("jdbc:mariadb://localhost:3306/garneza", "garneza", "garneza");
        cloud = DriverManager.getConnection("jdbc:mariadb://localhost:3306/garneza_cloud", "garneza", "garneza");
        // lost_items exists only in the branch, and nokey_items has no primary key.
        table("up_items", "INT PRIMARY KEY", true);
        table("ex_items", "INT PRIMARY KEY", true);
        table("text_keys", "VARCHAR(20) PRIMARY KEY", true);
        table("nokey_items", "INT", true);
        table("lost_items", "INT PRIMARY KEY", false);
        table("locked_items", "INT PRIMARY KEY", true);
        // Any update setting sync to C on this table now fails, so marking it done must fail and
        // be logged.
        branch.createStatement().execute("ALTER TABLE locked_items ADD CONSTRAINT locked CHECK (sync <> 'C')");
        String[] syncs = {"U", "N", ""};
        // Row 0 is already synced; for rows 1 to 230, i % 3 gives 1→N, 2→empty, 3→U, so all 230
        // are pending.
        insert("up_items", 0, "C");
        for (int i = 1; i <= 230; i++) {
            insert("up_items", i, syncs[i % 3]);
        }
        insert("ex_items", 1, "U");
        // An empty key and non-ASCII keys must reach the cloud unchanged.
        insert("text_keys", "ab", "U");
        insert("text_keys", "Ü", "N");
        insert("text_keys", "", "");
        insert("text_keys", "Ω", "U");
        insert("nokey_items", 1, "U");
        insert("lost_items", 1, "U");
        insert("locked_items", 1, "U");
        update(branch, "INSERT IGNORE INTO cloud_exclude (ex_table) VALUES (?)", "ex_items");

        int port;
        // Port 0 lets the system pick a free port, released when the try ends so the child process
        // can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String basedir = System.getProperty("basedir");
        // Runs CloudServer.java as a source program with this test's JVM, from basedir so its
        // relative stubs/cloud.p12 path resolves.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CloudServer.java", String.valueOf(port), "garneza_cloud", "garneza", "garneza").directory(new File(basedir)).inheritIO().start();
        // A plain TCP connect succeeding means the server has started listening.
        await(() -> {
            try (Socket s = new Socket("localhost", port)) {
                return true;
            } catch (IOException ex) {
                return false;
            }
        });
        // The default SSL context reads these when first created, so they must be set before any
        // HTTPS call in this JVM.
        System.setProperty("javax.net.ssl.trustStore", basedir + "/stubs/cloud.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "garneza");

        // Records the command lines, which other local users can read, and changes row 230 as the
        // branch's application would, after its dump and before the cloud's reply.
        StaticObjects.vimp_utility = new VimpUtility() {
            @Override
            public String BinaryLogWithCmdActualoutput(String commandLine) throws IOException, InterruptedException {
                commandLines.add(commandLine);
                String dump = super.BinaryLogWithCmdActualoutput(commandLine);
                // Ids stop at 230, so "(230," appears only in a dump holding that row.
                if (dump.contains("(230,")) {
                    try {
                        update(branch, "UPDATE up_items SET name = 'changed' WHERE id = 230");
                    } catch (SQLException ex) {
                        // The overridden method declares only IOException and
                        // InterruptedException, so the SQL error is wrapped.
                        throw new IOException(ex);
                    }
                }
                return dump;
            }
        };
        // Deleting the log first makes badStartLog hold only the failed start; relative paths
        // resolve in the working folder.
        Files.deleteIfExists(Path.of("eventlog.txt"));
        Files.writeString(Path.of("config.xml"), config("wrong", port));
        GarneZa.main(new String[0]);
        badStartLog = Files.readString(Path.of("eventlog.txt"));
        // The second start, with the right password, is the run the tests wait for.
        Files.writeString(Path.of("config.xml"), config("garneza", port));
        GarneZa.main(new String[0]);
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    @Test
    void startWithWrongPasswordIsLogged() {
        assertTrue(badStartLog.contains(" --Started-- "));
        assertTrue(badStartLog.contains("System Database connfigaration is incorrect..."));
    }

    @Test
    void pendingRowsGoUpInBatchesAndTurnC() throws Exception {
        awaitFirstRun();
        // Branch row 0 was never pending, so cloud row 0 is id 1; both sides stop at id 229
        // because row 230 differs by its changed name.
        assertEquals(rows(branch, "up_items").subList(1, 230), rows(cloud, "up_items").subList(0, 229));
        // 230 means row 0 plus ids 1 to 229.
        assertEquals(230, count(branch, "SELECT COUNT(*) FROM up_items WHERE sync = 'C'"));
        // Row 230, changed after its dump, stays pending for the next run.
        assertEquals(1, count(branch, "SELECT COUNT(*) FROM up_items WHERE id = 230 AND name = 'changed' AND sync = ''"));
        // The password must never appear as a -p option on a recorded command line.
        assertTrue(commandLines.stream().noneMatch(line -> line.contains("-pgarneza")));
    }

    @Test
    void excludedTableStaysPending() throws Exception {
        awaitFirstRun();
        assertEquals(1, count(branch, "SELECT COUNT(*) FROM ex_items" + PENDING));
        assertEquals(0, count(cloud, "SELECT COUNT(*) FROM ex_items"));
    }

    @Test
    void textKeysGoUpThroughHexAndEmptyLiterals() throws Exception {
        awaitFirstRun();
        assertEquals(rows(branch, "text_keys"), rows(cloud, "text_keys"));
    }

    @Test
    void rowsWithoutKeyOrWithoutA200ReplyStayPending() throws Exception {
        awaitFirstRun();
        assertEquals(1, count(branch, "SELECT COUNT(*) FROM nokey_items" + PENDING));
        assertEquals(0, count(cloud, "SELECT COUNT(*) FROM nokey_items"));
        // The cloud copy lacks lost_items, so the stand-in replies "500".
        assertEquals(1, count(branch, "SELECT COUNT(*) FROM lost_items" + PENDING));
    }

    @Test
    void failedMarkingIsLoggedWithTimeAndTheRunGoesOn() throws Exception {
        awaitFirstRun();
        // Expects a line stamped like 2024-01-31 12:00:00=> whose message mentions the constraint
        // named locked.
        assertTrue(Pattern.compile("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d=> .*locked").matcher(Files.readString(Path.of("eventlog.txt"))).find());
        assertEquals(1, count(branch, "SELECT COUNT(*) FROM locked_items" + PENDING));
    }

    // The first run is over once the uploadable tables are synced, but for the changed row 230, and no
    // thread runs GarneZa's task.
    static void awaitFirstRun() throws Exception {
        // At most one up_items row may stay pending, row 230, and no thread may have a frame in a
        // nested or anonymous GarneZa class.
        await(() -> count(branch, "SELECT COUNT(*) FROM up_items" + PENDING) <= 1 && count(branch, "SELECT COUNT(*) FROM text_keys" + PENDING) == 0
                && Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).noneMatch(f -> f.getClassName().startsWith("garneza.GarneZa$")));
    }

    /**
     * Polls every 100 ms and fails with "timed out" after 30 seconds.
     */
    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }

    /**
     * One entry, so ReadXmlvalue(0) reads it; the database port is fixed at 3306.
     */
    static String config(String password, int port) {
        return "<config><entry><database>garneza</database><username>garneza</username><password>" + password
                + "</password><port>3306</port><cloudip>localhost:" + port + "</cloudip></entry></config>";
    }

    /**
     * Dropping in both databases first removes a cloud copy left by an earlier run even when
     * inCloud is false.
     */
    static void table(String name, String key, boolean inCloud) throws SQLException {
        for (Connection con : List.of(branch, cloud)) {
            con.createStatement().execute("DROP TABLE IF EXISTS " + name);
        }
        for (Connection con : inCloud ? List.of(branch, cloud) : List.of(branch)) {
            con.createStatement().execute("CREATE TABLE " + name + " (id " + key + ", name VARCHAR(20), sync VARCHAR(1))");
        }
    }

    /**
     * The name is built from the id, so id 5 gets "name 5" and the empty key gets "name ".
     */
    static void insert(String table, Object id, String sync) throws SQLException {
        update(branch, "INSERT INTO " + table + " (id, name, sync) VALUES (?, ?, ?)", id, "name " + id, sync);
    }

    /**
     * Binds each value by position with setObject, so ints and strings go through the same call.
     */
    static void update(Connection con, String sql, Object... values) throws SQLException {
        try (PreparedStatement st = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            st.executeUpdate();
        }
    }

    /**
     * Reads the first column of the first row, suited to single-row queries such as COUNT(*).
     */
    static int count(Connection con, String sql) throws SQLException {
        try (ResultSet rs = con.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Each row becomes "id|name", such as "5|name 5", ordered by id so branch and cloud lists
     * compare element by element.
     */
    static List<String> rows(Connection con, String table) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (ResultSet rs = con.createStatement().executeQuery("SELECT id, name FROM " + table + " ORDER BY id")) {
            while (rs.next()) {
                rows.add(rs.getString(1) + "|" + rs.getString(2));
            }
        }
        return rows;
    }
}
