/*
 * Exchanges requests with a game server over HTTP. Each request is built as a tree of numbered
 * nodes and sent as a scrambled, checksummed binary body, and the reply comes back in the same
 * format and is parsed into the same tree. A caller runs startRequest and writes top-level fields
 * with writeTop. It then either reads with readTop or findTop, whose first use sends the request
 * and swaps in the response, or calls finishRequest, which sends only if nothing was read. All
 * state is static and shared, so one request is built at a time. loadConfig decodes a bundled
 * resource in the response format to get the URL and app id that sendRequest uses.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class Session {

    /**
     * Root of the current tree, with id -3, between startRequest and finishRequest; once a
     * response is parsed, its children are the response nodes.
     */
    private static Object rootNode;
    private static String serverUrl;
    private static String appId;
    /**
     * True once the tree holds a response or the decoded config. Reads then no longer trigger a
     * send, and finishRequest uses it to decide whether to send.
     */
    private static boolean ready;
    /**
     * Sent as the X-R-type header.
     */
    private static String requestType;
    /**
     * Set by every sendRequest: for a 200 reply it is the X-Status header, or 400 if that header
     * is absent; otherwise it is 400. login and register branch on it.
     */
    private static int lastStatus;
    public static boolean available;
    /**
     * When set, sent as the X-User-uid header. login sets it and clears it on a non-200 status;
     * register clears it before sending.
     */
    private static String userId;

    /**
     * Decodes the bundled /adc resource with parseResponse, the same decoder used for server
     * replies, and takes the server URL from top node 0 and the app id from node 1. Setting ready
     * before parsing keeps readTop from sending a request to a URL not yet known. Any exception is
     * swallowed and leaves available as it was, and available is returned.
     */
    public static boolean loadConfig() {
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/adc"));
        try {
            startRequest(null);
            ready = true;
            if (parseResponse(in)) {
                serverUrl = readTop(0).readUTF();
                appId = readTop(1).readUTF();
                available = true;
            }
        } catch (Exception e) {
        }
        // With ready still true, finishRequest only drops the tree and sends nothing.
        finishRequest();
        return available;
    }

    /**
     * Begins a new exchange: discards any earlier tree and marks the new one unsent.
     */
    private static void startRequest(String type) {
        requestType = type;
        ready = false;
        rootNode = newNode(null, -3);
    }

    /**
     * Sends the request if no read has sent it yet, then drops the tree. Returns true if a
     * response was already in place or the send succeeded.
     */
    private static boolean finishRequest() {
        boolean res = (ready || sendRequest());
        ready = false;
        rootNode = null;
        return res;
    }

    private static int nodeId(Object node) {
        return ((int[]) ((Object[]) node)[0])[0];
    }

    private static DataInputStream readTop(int nodeId) throws IOException {
        return readChild(rootNode, nodeId);
    }

    private static Object findTop(int nodeId) {
        return findChild(rootNode, nodeId);
    }

    private static DataOutputStream writeTop(int nodeId) {
        return writeChild(rootNode, nodeId);
    }

    private static DataInputStream readChild(Object parent, int nodeId) throws IOException {
        // Wraps the payload of the first child with that id; a missing child or a container, which
        // has no payload, ends in an exception here rather than a null result.
        return new DataInputStream(new ByteArrayInputStream((byte[]) ((Object[]) findChild(parent, nodeId))[1]));
    }

    private static Object findChild(Object parent, int nodeId) {
        return searchChild(parent, nodeId, true);
    }

    // targetId -1 matches any child, -2 continues with the id under the cursor
    private static Object searchChild(Object parent, int targetId, boolean resetCursor) {
        // A read before the request has gone out sends it first, so the lookup below runs on the
        // response tree.
        if (!ready) {
            sendRequest();
        }
        Object[] node = (Object[]) parent;
        int[] meta = (int[]) node[0];
        Vector children = (Vector) node[3];
        int count = children.size();
        // No children gives null before the cursor is looked at.
        if (count <= 0) {
            return null;
        }
        int idx = meta[1];
        int firstId = nodeId(children.elementAt(idx));
        int matchId = (targetId == -2) ? firstId : targetId;
        // A scan resumes after the cursor only when the match id equals the id under it and no
        // reset was asked for. Example: children with ids 16, 12, 16, cursor 0 and target -2 give
        // match 16 and start 0, so the scan tests index 1, then finds 16 at index 2.
        int start = (resetCursor || idx >= count || matchId != firstId) ? -1 : idx;
        while (++start < count) {
            Object child = children.elementAt(start);
            if (matchId == -1 || nodeId(child) == matchId) {
                // The cursor remembers the hit so that a later -2 search continues past it.
                meta[1] = start;
                return child;
            }
        }
        return null;
    }

    /**
     * Returns parent's first child under any id, passed through advanceNode against parent's id; a
     * null parent or no children gives null. Example: under 0x9000, a child with id 16 comes back
     * wrapped in a new container with id 0x9001.
     */
    private static Object firstChild(Object parent) {
        int expectedId = 0;
        Object first = null;
        if (parent != null) {
            expectedId = nodeId(parent);
            first = searchChild(parent, -1, true);
        }
        return advanceNode(first, expectedId);
    }

    /**
     * Resumes the cursor of the given node's children and returns the next child whose id equals
     * the one under the cursor, passed through advanceNode against the given node's id; null in
     * gives null.
     */
    private static Object nextSibling(Object sibling) {
        int expectedId = 0;
        Object candidate = null;
        if (sibling != null) {
            expectedId = nodeId(sibling);
            candidate = searchChild(sibling, -2, false);
        }
        return advanceNode(candidate, expectedId);
    }

    /**
     * Raises expectedId by one and, when node's id differs from it, wraps node alone in a new
     * container with that id, so callers can treat the result as an item holding its fields; a
     * null node stays null.
     */
    private static Object advanceNode(Object node, int expectedId) {
        ++expectedId;
        if (node != null && nodeId(node) != expectedId) {
            Vector children = new Vector();
            children.addElement(node);
            node = newNode(null, expectedId);
            ((Object[]) node)[3] = children;
        }
        return node;
    }

    /**
     * Adds a leaf with an output buffer and returns a stream onto it. If parent's last child is an
     * item node, whose id is parent's id plus one, the leaf goes inside that item instead. The
     * leaf has no children vector, which serializeNode takes as the mark of a leaf.
     */
    private static DataOutputStream writeChild(Object parent, int nodeId) {
        Vector children = (Vector) ((Object[]) parent)[3];
        int parentId = nodeId(parent);
        if (children.size() > 0) {
            Object last = children.lastElement();
            if (nodeId(last) == parentId + 1) {
                children = (Vector) ((Object[]) last)[3];
            }
        }
        Object node = new Object[4];
        ((Object[]) node)[0] = new int[2];
        ((int[]) ((Object[]) node)[0])[0] = nodeId;
        ((Object[]) node)[2] = new ByteArrayOutputStream();
        children.addElement(node);
        return new DataOutputStream((ByteArrayOutputStream) ((Object[]) node)[2]);
    }

    // Node layout: [0] {id, cursor}, [1] payload bytes, [2] output buffer, [3] children
    private static Object newNode(Object parent, int nodeId) {
        Object node = new Object[4];
        ((Object[]) node)[0] = new int[2];
        ((int[]) ((Object[]) node)[0])[0] = nodeId;
        ((Object[]) node)[3] = new Vector();
        // Roots are created detached, with parent null.
        if (parent != null) {
            ((Vector) ((Object[]) parent)[3]).addElement(node);
        }
        return node;
    }

    /**
     * Posts the serialized tree to serverUrl and parses the reply into it. ready ends true only
     * for a 200 reply whose body is empty or parses with a matching checksum. A non-200 reply or
     * any exception sets lastStatus to 400, and the streams and connection are closed whatever
     * happens.
     */
    private static boolean sendRequest() {
        DataInputStream in = null;
        DataOutputStream out = null;
        ready = false;
        HttpConnection conn = null;
        try {
            conn = (HttpConnection) Connector.open(serverUrl);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("X-Ver", "1.0");
            conn.setRequestProperty("X-App-id", appId);
            if (userId != null) {
                conn.setRequestProperty("X-User-uid", userId);
            }
            conn.setRequestProperty("X-R-type", requestType);
            out = conn.openDataOutputStream();
            writeRequest(out);
            out.close();
            // Cleared so the finally block does not close it a second time.
            out = null;
            if (conn.getResponseCode() == 200) {
                in = conn.openDataInputStream();
                // A 200 reply with an empty body counts as success without parsing.
                ready = (conn.getLength() == 0L || parseResponse(in));
                // Read after parsing; an absent header gives 400.
                lastStatus = conn.getHeaderFieldInt("X-Status", 400);
            } else {
                lastStatus = 400;
            }
        } catch (Exception e) {
            lastStatus = 400;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e2) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e3) {
                }
            }
        }
        return ready;
    }

    /**
     * Decodes one framed message: a seed, two masked key words, a length from 0 to 8192, that many
     * scrambled bytes and a trailing checksum. The masks come from the seed as a = -seed² and b =
     * -a², so seed 3 gives a = -9 and b = -81. A checksum mismatch returns false and leaves the
     * tree as it was; success replaces the root's children with the decoded nodes. The stream is
     * closed in every case.
     */
    private static boolean parseResponse(DataInputStream in) throws IOException {
        try {
            int seed = in.readInt();
            int a = seed * -seed;
            int key1 = in.readInt() ^ a;
            int b = a * -a;
            int key2 = in.readInt() ^ b;
            int len = in.readInt();
            // Rejects negative lengths and caps the allocation.
            if (len < 0 || len > 8192) {
                throw new IOException();
            }
            byte[] data = new byte[len];
            in.readFully(data);
            int stream = b;
            int i = len;
            // Bytes are restored from last to first with the stream x = (x * key1) % key2,
            // starting from b. This is the order in which writeRequest scrambles them.
            while (--i >= 0) {
                data[i] ^= stream = (stream * key1) % key2;
            }
            int expectedCrc = in.readInt();

            // The checksum covers the restored bytes, matching writeRequest, which sums them
            // before scrambling.
            int actualCrc = Crc32.checksum(data, 0);
            if (expectedCrc != actualCrc) {
                return false;
            }
            ((Object[]) rootNode)[3] = new Vector();
            readNodes(new DataInputStream(new ByteArrayInputStream(data)), (Vector) ((Object[]) rootNode)[3], data.length);
            return true;
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Parses consecutive nodes until remaining is used up. Each node has a 2-byte unsigned id, a
     * 2-byte unsigned length and the payload. An id with bit 0x8000 set marks a container whose
     * payload is parsed again with its length as the budget. Example: id 0x9000 with length 12
     * holds twelve bytes of nested nodes, while id 16 with length 4 is a four-byte leaf. Leaves
     * fill slot 1 and containers slot 3.
     */
    private static void readNodes(DataInputStream in, Vector parent, int remaining) throws IOException {
        while (remaining > 0) {
            Object node = new Object[4];
            ((Object[]) node)[0] = new int[2];
            int nodeId = in.readUnsignedShort();
            ((int[]) ((Object[]) node)[0])[0] = nodeId;
            int len = in.readUnsignedShort();
            // Charged before the payload is read, so the budget includes this node's 4-byte
            // header.
            remaining -= 4 + len;
            if ((nodeId & 0x8000) != 0) {
                // Container node: its payload holds nested nodes
                Vector children = new Vector();
                readNodes(in, children, len);
                ((Object[]) node)[3] = children;
            } else {
                // Leaf node: raw payload bytes
                byte[] buf = new byte[len];
                in.readFully(buf);
                ((Object[]) node)[1] = buf;
            }
            parent.addElement(node);
        }
    }

    /**
     * Writes the tree as the framed message parseResponse reads: an odd nonce, the multiplier and
     * the modulus each masked, the body length, the node bytes and a checksum. The root itself has
     * no header on the wire, only its children.
     */
    private static void writeRequest(DataOutputStream out) throws IOException {
        Vector buffers = new Vector();
        // The root's own header is dropped, so its size is not counted
        int totalSize = serializeNode((Object[]) rootNode, buffers) - 4;
        // serializeNode appends each header last, so the root's header is the final buffer; the
        // whole list is in reverse wire order.
        buffers.removeElementAt(buffers.size() - 1);
        int nonce;
        do {
            nonce = Crc32.nextSeed();
        } while ((nonce & 1) == 0);
        // Same masks as parseResponse, with b = -nonce² and t1 = -b². The second word carries the
        // multiplier 0x7d (125) under b and the third carries the modulus under t1; parseResponse
        // reads them back as key1 and key2.
        int b = nonce * -nonce;

        int t1 = b * -b;
        int key1 = 2796203;
        try {
            out.writeInt(nonce);
            out.writeInt(0x7d ^ b);
            out.writeInt(t1 ^ key1);
            int crc = 0;
            int i = buffers.size();
            // Walking the list backwards visits buffers in wire order, so the checksum covers the
            // body as sent, before scrambling.
            while (--i >= 0) {
                byte[] buf = (byte[]) buffers.elementAt(i);
                crc = Crc32.checksum(buf, crc);
            }
            int stream = t1;
            i = -1;
            // The list is walked front to back and each buffer last to first, so the body is
            // scrambled from its final wire byte backward with the stream starting at t1.
            // parseResponse's backward pass, which starts from the same value, undoes it byte for
            // byte.
            while (++i < buffers.size()) {
                byte[] buf = (byte[]) buffers.elementAt(i);
                int k = buf.length;
                while (--k >= 0) {
                    buf[k] ^= stream = (stream * 125) % key1;
                }
            }
            out.writeInt(totalSize);
            // Reversing again restores wire order: each node's header, then its payload or its
            // children in order.
            for (i = buffers.size(); --i >= 0;) {
                out.write((byte[]) buffers.elementAt(i));
            }
            out.writeInt(crc);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Appends a node's bytes to out in reverse wire order, with the payload or children first and
     * the 4-byte header last, and returns the size including the header. A container is flattened
     * when all its children are items (id = node id + 1) holding one grandchild each, all with the
     * same id. In that case the grandchildren are written directly and the item wrappers are left
     * out.
     */
    private static int serializeNode(Object[] node, Vector out) throws IOException {
        int totalSize = 0;
        Vector children = (Vector) node[3];
        if (children != null) {
            // Container node: children first, then the 4-byte header
            int savedSize = out.size();
            int mergedId = -1;
            int idx = children.size();
            // Scanning from the last child keeps the reverse order that writeRequest undoes.
            while (--idx >= 0) {
                Object[] child = (Object[]) children.elementAt(idx);
                if (nodeId(child) != ((int[]) node[0])[0] + 1) {
                    break;
                }
                Vector childChildren = (Vector) child[3];
                if (childChildren == null || childChildren.size() != 1) {
                    break;
                }
                Object[] grandchild = (Object[]) childChildren.elementAt(0);
                if (mergedId == -1) {
                    mergedId = nodeId(grandchild);
                } else if (mergedId != nodeId(grandchild)) {
                    break;
                }
                totalSize += serializeNode(grandchild, out);
            }
            // idx ends at -1 only if every child qualified or there were none. Otherwise setSize
            // rolls back the partial output and all children are written unchanged. Example: root
            // -3 with a child of id 13 fails the -2 id test at once.
            if (idx >= 0) {
                // Children cannot be flattened; serialize every child as is
                out.setSize(savedSize);
                totalSize = 0;
                idx = children.size();
                while (--idx >= 0) {
                    totalSize += serializeNode((Object[]) children.elementAt(idx), out);
                }
            }
        } else {
            // Leaf node: write data bytes
            byte[] buf = ((ByteArrayOutputStream) node[2]).toByteArray();
            out.addElement(buf);
            totalSize = buf.length;
        }
        // Write 4-byte node header
        int nodeId = ((int[]) node[0])[0];
        // Keeps only the low 16 bits of id and size, high byte first, matching the
        // readUnsignedShort pairs in readNodes.
        byte[] header = new byte[4];
        header[0] = (byte) (nodeId >> 8);
        header[1] = (byte) nodeId;
        header[2] = (byte) (totalSize >> 8);
        header[3] = (byte) totalSize;
        out.addElement(header);
        return 4 + totalSize;
    }

    /**
     * Sends uid as top node 13, with uid also in the X-User-uid header, and keeps userId only if
     * the status is 200. Exceptions are swallowed; the returned status is whatever lastStatus
     * holds afterwards.
     */
    public static int login(String uid) {
        userId = uid;
        try {
            startRequest("login");
            writeTop(13).writeUTF(uid);
            finishRequest();
        } catch (Exception e) {
        }
        if (lastStatus != 200) {
            userId = null;
        }
        return lastStatus;
    }

    /**
     * Requests stats for trackId and appends four elements to out for each entry of container
     * 0x9000: Integer score (field 16), String name (12), Integer level (17) and Integer rank (18,
     * a signed byte). findTop sends the request, and a missing container yields no entries. Read
     * errors propagate to the caller.
     */
    public static void fetchRaceStats(Vector out, int trackId) throws IOException {
        startRequest("get_race_stats");
        writeTop(19).writeInt(trackId);
        Object parent = findTop(0x9000);
        for (Object child = firstChild(parent); child != null; child = nextSibling(parent)) {
            int score = readChild(child, 16).readInt();
            String name = readChild(child, 12).readUTF();
            int level = readChild(child, 17).readInt();
            int rank = readChild(child, 18).readByte();
            out.addElement(new Integer(score));
            out.addElement(name);
            out.addElement(new Integer(level));
            out.addElement(new Integer(rank));
        }
        finishRequest();
    }

    /**
     * Sends uid and device details as top nodes 0 to 12 and, unless the status is 201, takes the
     * user id from response node 13. userId is cleared first, so no user header is sent. The
     * method returns null unless that read succeeds.
     */
    public static String register(String uid) {
        try {
            userId = null;
            startRequest("register");
            writeTop(12).writeUTF(uid);
            writeTop(0).writeUTF(appId);
            writeTop(1).writeUTF("1.0.2");
            writeTop(2).writeUTF("Red Pyramid");
            writeTop(3).writeUTF("sonyericsson");
            writeTop(4).writeUTF("se-kz");
            // Missing platform properties are sent as "<null>", since writeUTF throws on null.
            String val = System.getProperty("microedition.platform");
            if (val == null) {
                val = "<null>";
            }
            writeTop(5).writeUTF(val);
            val = System.getProperty("microedition.profiles");
            if (val == null) {
                val = "<null>";
            }
            writeTop(6).writeUTF(val);
            val = System.getProperty("microedition.configuration");
            if (val == null) {
                val = "<null>";
            }
            writeTop(7).writeUTF(val);
            val = System.getProperty("microedition.locale");
            if (val == null) {
                val = "<null>";
            }
            writeTop(8).writeUTF(val);
            writeTop(9).writeUTF(appId);
            writeTop(11).writeUTF("int");
            // This read is what sends the request.
            DataInputStream id = readTop(13);
            if (lastStatus != 201) {
                userId = id.readUTF();
            }
            finishRequest();
        } catch (Exception e) {
        }
        return userId;
    }

    /**
     * Sends score as node 17; whether the send succeeded is not returned.
     */
    public static void postBestRaceStats(int score) throws IOException {
        startRequest("post_best_race_stats");
        writeTop(17).writeInt(score);
        finishRequest();
    }
}
