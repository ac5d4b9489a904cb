/*
 * STAND-IN for the database server that the app and its JDBC driver (com.torvilin.jdbc.advantage)
 * talk to on port 6262. The real server cannot be had here; this one speaks the driver's wire format
 * (below) and hands the SQL to H2: one file database per data dictionary, named from the
 * catalog's file name (".../scan_farmapro.add" -> <dataDir>/scan_farmapro.mv.db); a new one gets the
 * schema /scanner.sql from the classpath (src/main/resources).
 *
 * Wire format, briefly: big-endian. Request frame = int L + L bytes [int timeoutMs][payload];
 * reply frame = int L + payload. A reply starts with int status, byte replyType, int handle; an error
 * (status 7200 or type 8) then has byte 4 and the text (int length + ISO-8859-1 bytes).
 * HELLO (plain) 0x01 seed[20] token[20] -> type 7, handle = session id; from then on one RC4 stream
 * with key seed^token encrypts both directions, frame lengths included.
 * LOGIN 0x02 str catalog, str user, str password, byte showDeleted -> type 7 + byte 1, or 6423.
 * DISCONNECT 0x03 (no reply). CANCEL 0x04 int sessionId, alone on a new plain socket (no reply).
 * Statement 0x50 (request byte 3 prepare, 1 execute, 0 intermediate parameter packet, 2 close):
 * type 1/2 = descriptors + row window, 6 = update count, 7 = no data, 5 = parameter packet taken.
 * FETCH 0x10 (row window), READ VALUE 0x11 (memo/blob bytes), TRANSACTION 0x12 (1 commit, 2 rollback),
 * ROW CHANGE 0x13 (update/insert/delete through a live cursor: a single-table result holding its key).
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Stand-in database server: {@code new StandInServer(port, dataDir, user, password).start()}, then {@code stop()}. */
public final class StandInServer {

    final String user;
    final String password;
    private final int port;
    private final Path dataDir;
    private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private ServerSocket server;
    private Thread acceptor;

    /** Port 0 picks a free port (see {@link #getPort()}). */
    public StandInServer(int port, Path dataDir, String user, String password) {
        this.port = port;
        this.dataDir = dataDir.toAbsolutePath();
        this.user = user;
        this.password = password;
    }

    /** Args: port dataDir user password. */
    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: standin.StandInServer <port> <dataDir> <user> <password>");
            System.exit(2);
        }
        StandInServer s = new StandInServer(Integer.parseInt(args[0]), Paths.get(args[1]), args[2], args[3]).start();
        System.out.println("Stand-in database server on 127.0.0.1:" + s.getPort() + ", data in " + s.dataDir);
        s.acceptor.join();
    }

    public synchronized StandInServer start() throws IOException {
        Files.createDirectories(dataDir);
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        acceptor = new Thread(this::acceptLoop, "standin-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Closes the listener and every session (their H2 connections close with them). */
    public synchronized void stop() throws InterruptedException {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        acceptor.join(5000);
        for (Session s : sessions.values()) {
            s.shut();
            s.join(5000);
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Session s = new Session(this, socket, ids.incrementAndGet());
                sessions.put(s.id, s);
                s.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    Session session(int id) {
        return sessions.get(id);
    }

    void ended(Session s) {
        sessions.remove(s.id);
    }

    /** Opens the H2 database of a data dictionary; a new one gets the schema /scanner.sql. */
    synchronized Connection openDatabase(String catalog) throws SQLException, IOException {
        String name = catalog.substring(Math.max(catalog.lastIndexOf('/'), catalog.lastIndexOf('\\')) + 1).trim();
        if (name.toLowerCase(Locale.ROOT).endsWith(".add"))
            name = name.substring(0, name.length() - 4);
        boolean fresh = !Files.exists(dataDir.resolve(name + ".mv.db"));
        Properties login = new Properties();
        login.setProperty("user", "sa");
        Connection c = new org.h2.Driver().connect("jdbc:h2:" + dataDir.resolve(name) + ";TRACE_LEVEL_FILE=0", login);
        if (fresh) {
            try (Statement st = c.createStatement(); InputStream in = StandInServer.class.getResourceAsStream("/scanner.sql")) {
                for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";"))
                    if (!sql.isBlank())
                        st.execute(sql);
            }
        }
        return c;
    }

    /** Plain RC4, one state for both directions (the same stream as the driver's Rc4Cipher). */
    static final class Rc4 {
        private final int[] s = new int[256];
        private int i;
        private int j;

        Rc4(byte[] key) {
            for (int k = 0; k < 256; k++)
                s[k] = k;
            for (int k = 0, t = 0; k < 256; k++) {
                t = (t + s[k] + key[k % key.length]) & 0xFF;
                int x = s[k];
                s[k] = s[t];
                s[t] = x;
            }
        }

        void process(byte[] b, int off, int len) {
            for (int n = off; n < off + len; n++) {
                i = (i + 1) & 0xFF;
                j = (j + s[i]) & 0xFF;
                int x = s[i];
                s[i] = s[j];
                s[j] = x;
                b[n] ^= s[(s[i] + s[j]) & 0xFF];
            }
        }
    }
}
