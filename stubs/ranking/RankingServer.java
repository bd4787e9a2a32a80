/*
 * Stand-in for the game's online ranking server (not the real one), written from the client
 * in Session.java. A small HTTP server on 127.0.0.1 that keeps, in memory only, the registered
 * users (generated id, name) and each user's best submitted cup total in ms (lower is better).
 *
 * Start from the command line:  java -cp target/classes ranking.RankingServer 18080
 * From a test in the same JVM:  RankingServer s = RankingServer.start(port); ... s.stop();
 * and s.entries() lists what it holds.
 *
 * One request per connection. The request is a POST whose body (read by Content-Length) is
 * one envelope holding a flat list of leaves; the type is in header X-R-type, the user in
 * X-User-uid. The answer is HTTP 200 with X-Status and either an empty body or one envelope.
 */
package ranking;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import java.util.zip.CRC32;

public class RankingServer implements Runnable {

    /** One registered user. */
    public static class Entry {
        public String id;
        public String name;
        public boolean hasBest;
        public int best;
    }

    private ServerSocket serverSocket;
    private Thread thread;
    private Vector users = new Vector();
    private Hashtable usersById = new Hashtable();
    private String idPrefix = Long.toString(System.currentTimeMillis(), 36);
    private int idCount;
    private Random random = new Random();

    public static void main(String[] args) throws Exception {
        RankingServer server = start(Integer.parseInt(args[0]));
        System.out.println("ranking server on 127.0.0.1:" + args[0]);
        server.thread.join();
    }

    public static RankingServer start(int port) throws IOException {
        RankingServer server = new RankingServer();
        server.serverSocket = new ServerSocket();
        server.serverSocket.setReuseAddress(true);
        server.serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        server.thread = new Thread(server);
        server.thread.setDaemon(true);
        server.thread.start();
        return server;
    }

    public void stop() {
        try {
            serverSocket.close();
            thread.join();
        } catch (Exception e) {
        }
    }

    /** The registered users in registration order. */
    public synchronized Vector entries() {
        return (Vector) users.clone();
    }

    /** Stores another player with a best total, as register and post_best_race_stats would. */
    public synchronized void add(String name, int best) throws IOException {
        register(name);
        postBest(((Entry) users.lastElement()).id, best);
    }

    public void run() {
        while (!serverSocket.isClosed()) {
            Socket socket = null;
            try {
                socket = serverSocket.accept();
                socket.setSoTimeout(5000);
                serve(socket);
            } catch (IOException e) {
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        if (readLine(in) == null) {
            return;
        }
        Hashtable headers = new Hashtable();
        String line;
        while ((line = readLine(in)) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        String lengthValue = (String) headers.get("content-length");
        byte[] body = new byte[lengthValue == null ? 0 : Integer.parseInt(lengthValue)];
        new DataInputStream(in).readFully(body);

        int status = 400;
        byte[] answer = null;
        try {
            Hashtable leaves = open(body);
            String type = (String) headers.get("x-r-type");
            String uid = (String) headers.get("x-user-uid");
            if (leaves == null || type == null) {
                status = 400;
            } else if (type.equals("register")) {
                answer = register(utf(leaves, 12));
                status = 200;
            } else if (type.equals("login")) {
                String id = leaves.get(new Integer(13)) != null ? utf(leaves, 13) : uid;
                status = find(id) != null ? 200 : 401;
            } else if (type.equals("post_best_race_stats")) {
                status = postBest(uid, integer(leaves, 17)) ? 200 : 401;
            } else if (type.equals("get_race_stats")) {
                answer = raceStats(uid, integer(leaves, 19));
                status = 200;
            }
        } catch (Exception e) {
            status = 400;
            answer = null;
        }

        OutputStream out = socket.getOutputStream();
        String head = "HTTP/1.1 200 OK\r\n"
                + "X-Status: " + status + "\r\n"
                + "Content-Type: application/octet-stream\r\n"
                + "Content-Length: " + (answer == null ? 0 : answer.length) + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes("ISO-8859-1"));
        if (answer != null) {
            out.write(answer);
        }
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                return sb.length() > 0 ? sb.toString() : null;
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    private synchronized Entry find(String id) {
        return id == null ? null : (Entry) usersById.get(id);
    }

    private synchronized byte[] register(String name) throws IOException {
        Entry e = new Entry();
        e.id = idPrefix + "-" + (++idCount);
        e.name = name;
        users.addElement(e);
        usersById.put(e.id, e);
        ByteArrayOutputStream nodes = new ByteArrayOutputStream();
        writeUTF(nodes, 13, e.id);
        return seal(nodes.toByteArray());
    }

    private synchronized boolean postBest(String uid, int total) {
        Entry e = find(uid);
        if (e == null) {
            return false;
        }
        if (!e.hasBest || total < e.best) {
            e.best = total;
            e.hasBest = true;
        }
        return true;
    }

    /**
     * Container 0x9000 of rows 0x9001 {16 position, 12 name, 17 time, 18 own-row flag}: the
     * first rowsWanted rows in rank order, then the asker's own row when it is not among them.
     */
    private synchronized byte[] raceStats(String uid, int rowsWanted) throws IOException {
        Vector ranked = new Vector();
        for (int i = 0; i < users.size(); i++) {
            Entry e = (Entry) users.elementAt(i);
            if (e.hasBest) {
                int at = ranked.size();
                while (at > 0 && ((Entry) ranked.elementAt(at - 1)).best > e.best) {
                    at--;
                }
                ranked.insertElementAt(e, at);
            }
        }
        Entry own = find(uid);
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int i = 0; i < ranked.size(); i++) {
            Entry e = (Entry) ranked.elementAt(i);
            if (i < rowsWanted || e == own) {
                ByteArrayOutputStream row = new ByteArrayOutputStream();
                writeInt(row, 16, i);
                writeUTF(row, 12, e.name);
                writeInt(row, 17, e.best);
                writeNode(row, 18, new byte[] { (byte) (e == own ? 1 : 0) });
                writeNode(rows, 0x9001, row.toByteArray());
            }
        }
        ByteArrayOutputStream nodes = new ByteArrayOutputStream();
        writeNode(nodes, 0x9000, rows.toByteArray());
        return seal(nodes.toByteArray());
    }

    // Node stream: repeated u16 id, u16 length, payload; a container's payload is a node stream.

    private static void writeNode(ByteArrayOutputStream out, int id, byte[] payload) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeShort(id);
        dos.writeShort(payload.length);
        dos.write(payload);
    }

    private static void writeUTF(ByteArrayOutputStream out, int id, String s) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        new DataOutputStream(buf).writeUTF(s);
        writeNode(out, id, buf.toByteArray());
    }

    private static void writeInt(ByteArrayOutputStream out, int id, int v) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        new DataOutputStream(buf).writeInt(v);
        writeNode(out, id, buf.toByteArray());
    }

    private static String utf(Hashtable leaves, int id) throws IOException {
        return new DataInputStream(new ByteArrayInputStream((byte[]) leaves.get(new Integer(id)))).readUTF();
    }

    private static int integer(Hashtable leaves, int id) throws IOException {
        return new DataInputStream(new ByteArrayInputStream((byte[]) leaves.get(new Integer(id)))).readInt();
    }

    // Envelope: int seed, int key1^a, int key2^b, int len, len bytes, int crc32 of the plain
    // bytes; a = seed*-seed, b = a*-a; from the last byte back, s = (s*key1)%key2 from s = b,
    // and each byte is xored with s.

    /** The leaves of a request envelope by id, or null when its checksum fails. */
    private static Hashtable open(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        int seed = in.readInt();
        int a = seed * -seed;
        int key1 = in.readInt() ^ a;
        int b = a * -a;
        int key2 = in.readInt() ^ b;
        int len = in.readInt();
        if (len < 0 || len > 8192 || key2 == 0) {
            throw new IOException();
        }
        byte[] data = new byte[len];
        in.readFully(data);
        xor(data, b, key1, key2);
        if (in.readInt() != crc(data)) {
            return null;
        }
        Hashtable leaves = new Hashtable();
        in = new DataInputStream(new ByteArrayInputStream(data));
        int remaining = len;
        while (remaining > 0) {
            int id = in.readUnsignedShort();
            byte[] payload = new byte[in.readUnsignedShort()];
            in.readFully(payload);
            leaves.put(new Integer(id), payload);
            remaining -= 4 + payload.length;
        }
        return leaves;
    }

    private byte[] seal(byte[] plain) throws IOException {
        int seed = random.nextInt();
        int key1 = 69069;
        int key2 = 8388593;
        int a = seed * -seed;
        int b = a * -a;
        byte[] data = new byte[plain.length];
        System.arraycopy(plain, 0, data, 0, plain.length);
        xor(data, b, key1, key2);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeInt(seed);
        out.writeInt(key1 ^ a);
        out.writeInt(key2 ^ b);
        out.writeInt(data.length);
        out.write(data);
        out.writeInt(crc(plain));
        return buf.toByteArray();
    }

    /** Xors the bytes, from the last back, with the stream s = (s*key1)%key2 from s = b; its own inverse. */
    private static void xor(byte[] data, int b, int key1, int key2) {
        int stream = b;
        for (int i = data.length - 1; i >= 0; i--) {
            data[i] ^= stream = (stream * key1) % key2;
        }
    }

    private static int crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return (int) crc.getValue();
    }
}
