/*
 * Stand-in for the intercom cloud iot.intercom.example, working from an accounts data file:
 * HTTP on port 80 (login with the md5 password of client id + user name, logout, the watch list,
 * push tokens; the other calls need the session cookie and the Authorization the login gives;
 * answers are gzipped when the request asks for it) and the TCP frame protocol on port 17700
 * (logon, heartbeat, pushes with their acks, and the repeat-login notice to a connection when its
 * account logs on again elsewhere).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

/**
 * Accounts are read once at construction. Login maps a random session id to the account, and later
 * HTTP calls must match both that cookie and an Authorization of the user name followed by its
 * password, Base64-encoded. The TCP side cuts the byte stream into frames by the little-endian
 * length at offset 13, keeps one connection per user name, and records answered heartbeats and
 * push acks in the public lists.
 */
public class IntercomCloud {
    public static final String HOST = "iot.intercom.example";
    private static final byte[] MAGIC = {(byte) 0xD1, (byte) 0xD2, (byte) 0xD5};
    private static final byte[] LOGON = {0x02, 0x60};
    private static final byte[] HEARTBEAT = {0x04, 0x60};
    private static final byte[] PUSH = {0x00, 0x63};
    private static final byte[] REPEAT_LOGIN = {0x0C, 0x60};

    private final String clientId;
    private final Map<String, JSONObject> accounts = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<String, JSONObject>();
    private final Map<String, Connection> connections = new ConcurrentHashMap<String, Connection>();
    /** user name → the push tokens it uploaded (JSON text) */
    public final Map<String, String> pushTokens = new ConcurrentHashMap<String, String>();
    /** sequence numbers of the pushes the app acknowledged */
    public final List<Integer> acks = new CopyOnWriteArrayList<Integer>();
    /** heartbeats answered */
    public final List<Integer> heartbeats = new CopyOnWriteArrayList<Integer>();
    private final HttpServer http;
    private final ServerSocket tcp;
    private int sequence;

    public IntercomCloud(File accountsFile) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(accountsFile.toPath()), "UTF-8"));
        clientId = data.getString("clientId");
        JSONArray list = data.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            accounts.put(list.getJSONObject(i).getString("userName"), list.getJSONObject(i));
        }
        InetAddress address = InetAddress.getByName(HOST);
        http = HttpServer.create(new InetSocketAddress(address, 80), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        http.start();
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(address, 17700));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Thread connection = new Thread(new Connection(tcp.accept()), "cloud connection");
                        connection.setDaemon(true);
                        connection.start();
                    }
                } catch (IOException e) {
                    // server stopped
                }
            }
        }, "cloud acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** stops serving; the long connections drop */
    public void stop() throws IOException {
        http.stop(0);
        tcp.close();
        for (Connection connection : connections.values()) {
            connection.socket.close();
        }
    }

    /** whether the account has a logged-on long connection */
    public boolean isOnline(String userName) {
        return connections.containsKey(userName);
    }

    /** pushes a body to the account's logged-on connection; its sequence, or -1 when not logged on */
    public int push(String userName, String body) throws IOException {
        Connection connection = connections.get(userName);
        if (connection == null) {
            return -1;
        }
        int seq = nextSequence();
        connection.send(frame(PUSH, seq, 0, connection.appId, body.getBytes("UTF-8")));
        return seq;
    }

    private synchronized int nextSequence() {
        return ++sequence;
    }

    private String password(String userName) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((clientId + userName).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String form = new String(readAll(exchange.getRequestBody()), "UTF-8");
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq >= 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String sessionId = cookie != null && cookie.startsWith("JSESSIONID=") ? cookie.substring(11) : "";
        JSONObject answer = new JSONObject();
        int status = 200;
        try {
            if (path.equals("/rest/api/third/app/user/login")) {
                String userName = params.get("userName");
                JSONObject account = accounts.get(userName);
                if (account == null || !password(userName).equals(params.get("password"))) {
                    status = 401;
                } else {
                    String sid = UUID.randomUUID().toString();
                    sessions.put(sid, account);
                    answer.put("accountId", account.getLong("accountId")).put("sessionId", sid)
                            .put("normalServer", HOST).put("sipServer", HOST)
                            .put("bindCallers", account.getJSONArray("bindCallers"));
                }
            } else {
                JSONObject account = sessions.get(sessionId);
                String userName = account == null ? null : account.getString("userName");
                String auth = account == null ? null : Base64.getEncoder()
                        .encodeToString((userName + password(userName)).getBytes("UTF-8"));
                if (auth == null || !auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    status = 401;
                } else if (path.equals("/rest/api/third/app/user/logout")) {
                    sessions.remove(sessionId);
                } else if (path.equals("/rest/app/outdoor/getWatchList")) {
                    JSONArray stations = account.getJSONArray("stations");
                    JSONArray watchList = new JSONArray();
                    for (int i = 0; i < stations.length(); i++) {
                        if (stations.getJSONObject(i).getString("neighNo").equals(params.get("neighNo"))) {
                            watchList.put(stations.getJSONObject(i));
                        }
                    }
                    answer.put("watchList", watchList);
                } else if (path.equals("/rest/app/user/setToken")) {
                    pushTokens.put(userName, params.get("pushTokens"));
                } else {
                    status = 404;
                }
            }
        } catch (JSONException e) {
            status = 500;
        }
        byte[] body = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Accept-Encoding"))) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        if (status == 200) {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } else {
            exchange.sendResponseHeaders(status, -1);
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /** a frame: header (33 bytes, the app's address as destination), body, FF FF and the checksum */
    private static byte[] frame(byte[] command, int seq, int type, byte[] appId, byte[] body) {
        ByteBuffer buffer = ByteBuffer.allocate(36 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(MAGIC).put((byte) 1).put((byte) 0).put(command).putInt(seq).put((byte) type).put((byte) 0)
                .putInt(36 + body.length).put(new byte[8]).put(appId).put(body).put((byte) 0xFF).put((byte) 0xFF);
        byte sum = 0;
        for (byte b : buffer.array()) {
            sum += b;
        }
        // This last byte makes all bytes of the frame sum to zero modulo 256.
        buffer.put((byte) -sum);
        return buffer.array();
    }

    /** reverses the bytes between the padding: the logon frame writes user name and password reversed */
    private static String unpad(byte[] data, int from, int to, byte padding) {
        StringBuilder text = new StringBuilder();
        for (int i = to - 1; i >= from; i--) {
            if (data[i] != padding) {
                text.append((char) (data[i] & 0xFF));
            }
        }
        return text.toString();
    }

    private final class Connection implements Runnable {
        private final Socket socket;
        private byte[] appId = new byte[8];
        private String userName;

        Connection(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            byte[] pending = new byte[0];
            byte[] buffer = new byte[2000];
            try {
                InputStream in = socket.getInputStream();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    byte[] joined = Arrays.copyOf(pending, pending.length + count);
                    System.arraycopy(buffer, 0, joined, pending.length, count);
                    pending = joined;
                    while (pending.length >= 17) {
                        int length = ByteBuffer.wrap(pending, 13, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                        if (pending.length < length) {
                            break;
                        }
                        handle(Arrays.copyOf(pending, length));
                        pending = Arrays.copyOfRange(pending, length, pending.length);
                    }
                }
            } catch (IOException e) {
                // connection closed by the app
            }
            if (userName != null) {
                // The two-argument remove leaves the entry alone when a later logon of the same
                // account has already replaced this connection.
                connections.remove(userName, this);
            }
        }

        private void handle(byte[] frame) throws IOException {
            byte[] command = {frame[5], frame[6]};
            int seq = ByteBuffer.wrap(frame, 7, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            // Every received frame overwrites appId, so replies and later pushes go to the address
            // of the last frame seen.
            appId = Arrays.copyOfRange(frame, 17, 25);
            if (Arrays.equals(command, LOGON) && frame.length >= 88) {
                String userName = unpad(frame, 33, 53, (byte) 0xFF);
                boolean ok = accounts.containsKey(userName) && password(userName).equals(unpad(frame, 53, 85, (byte) 0));
                send(frame(LOGON, seq, 1, appId, new byte[]{(byte) (ok ? 1 : 0)}));
                if (ok) {
                    this.userName = userName;
                    Connection previous = connections.put(userName, this);
                    if (previous != null && previous != this) {
                        previous.send(frame(REPEAT_LOGIN, nextSequence(), 0, previous.appId, new byte[]{1}));
                    }
                }
            } else if (Arrays.equals(command, HEARTBEAT)) {
                send(frame(HEARTBEAT, seq, 1, appId, new byte[]{1}));
                heartbeats.add(seq);
            } else if (Arrays.equals(command, PUSH) && frame[11] == 1) {
                acks.add(seq);
            }
        }

        synchronized void send(byte[] data) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
        }
    }
}
