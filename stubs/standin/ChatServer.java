// Stands in for the oldchat app's chat server and its Aliyun OSS bucket; all in memory; started by the README's command or by tests.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** A message for a phone: its JSON form as the app reads it, plus whether the phone has read it. */
    private static class Message {
        final Map<String, Object> json = new LinkedHashMap<String, Object>();
        boolean read;
    }

    private final Map<String, Map<String, Object>> phones = new LinkedHashMap<String, Map<String, Object>>();
    private final Map<String, List<Message>> messages = new HashMap<String, List<Message>>();
    private final Map<String, List<Map<String, Object>>> replies = new HashMap<String, List<Map<String, Object>>>();
    private final Map<String, byte[]> objects = new HashMap<String, byte[]>();
    private final SecureRandom random = new SecureRandom();
    private long lastMessageId;
    private long lastRequestId;
    private HttpServer server;
    private ExecutorService executor;

    public static ChatServer start(int port) throws IOException {
        ChatServer chat = new ChatServer();
        chat.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        chat.executor = Executors.newCachedThreadPool();
        chat.server.setExecutor(chat.executor);
        chat.server.createContext("/", chat::handle);
        chat.server.start();
        return chat;
    }

    public static void main(String[] args) throws IOException {
        ChatServer chat = start(args.length > 0 ? Integer.parseInt(args[0]) : 7002);
        System.out.println(chat.baseUrl());
        System.out.println("Family side: POST /bind (code), POST /messages (reg_id, type, content, sender), GET /replies?reg_id=");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://localhost:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized boolean bind(String code) {
        for (Map<String, Object> p : phones.values()) {
            if (code != null && code.equals(p.get("bind_code"))) {
                p.put("status", 2);
                return true;
            }
        }
        return false;
    }

    public synchronized long postMessage(String regId, int type, String content, String sender, int gender, String avatar) {
        Message m = new Message();
        m.json.put("id", ++lastMessageId);
        m.json.put("content", content);
        m.json.put("type", type);
        m.json.put("send_time", System.currentTimeMillis());
        m.json.put("sender_displayname", sender);
        m.json.put("sender_avatar", avatar);
        m.json.put("gender", gender);
        listFor(messages, regId).add(m);
        return lastMessageId;
    }

    public synchronized List<Map<String, Object>> replies(String regId) {
        return new ArrayList<Map<String, Object>>(listFor(replies, regId));
    }

    public synchronized Map<String, Object> phone(String regId) {
        Map<String, Object> p = phones.get(regId);
        return p == null ? null : new LinkedHashMap<String, Object>(p);
    }

    public synchronized byte[] object(String path) {
        return objects.get(path);
    }

    synchronized String register(String regId, String deviceId, String deviceModel, String nickname) {
        Map<String, Object> p = phones.get(regId);
        if (p == null) {
            p = new LinkedHashMap<String, Object>();
            phones.put(regId, p);
        }
        String code;
        do {
            code = String.valueOf(100000 + random.nextInt(900000));
        } while (codeTaken(code));
        p.put("reg_id", regId);
        p.put("device_id", deviceId);
        p.put("device_model", deviceModel);
        p.put("nickname", nickname);
        p.put("status", Integer.valueOf(2).equals(p.get("status")) ? 2 : 1);
        p.put("bind_code", code);
        return code;
    }

    private boolean codeTaken(String code) {
        for (Map<String, Object> p : phones.values()) {
            if (code.equals(p.get("bind_code"))) {
                return true;
            }
        }
        return false;
    }

    /** The message /users/msg answers with; read=1 marks the oldest unread one read. */
    synchronized Map<String, Object> fetchMessage(String regId, boolean markRead) {
        List<Message> list = listFor(messages, regId);
        Message found = null;
        for (Message m : list) {
            if (!m.read) {
                found = m;
                break;
            }
        }
        if (found != null && markRead) {
            found.read = true;
        } else if (found == null && !markRead && !list.isEmpty()) {
            found = list.get(list.size() - 1);
        }
        int unread = 0;
        for (Message m : list) {
            unread += m.read ? 0 : 1;
        }
        Map<String, Object> result = single("msg", found == null ? null : new LinkedHashMap<String, Object>(found.json));
        result.put("unread", unread);
        return result;
    }

    synchronized void addReply(String regId, long msgId, String content, int type) {
        Map<String, Object> r = single("msg_id", msgId);
        r.put("content", content);
        r.put("type", type);
        r.put("time", System.currentTimeMillis());
        listFor(replies, regId).add(r);
    }

    synchronized String putObject(String path, byte[] body) {
        objects.put(path, body);
        return "REQ" + (++lastRequestId);
    }

    private static <T> List<T> listFor(Map<String, List<T>> map, String key) {
        if (!map.containsKey(key)) {
            map.put(key, new ArrayList<T>());
        }
        return map.get(key);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String key = method + " " + path;
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
            Map<String, String> f = parseForm(method.equals("POST") ? new String(body, StandardCharsets.UTF_8) : null);
            if (key.equals("GET /users/status")) {
                Map<String, Object> p = phone(need(q, "reg_id"));
                sendJson(ex, 200, single("status", p == null ? 0 : p.get("status")));
            } else if (key.equals("POST /users/register")) {
                String code = register(need(f, "reg_id"), f.get("device_id"), f.get("device_model"), f.get("nickname"));
                sendJson(ex, 200, single("bind_code", code));
            } else if (key.equals("GET /users/code")) {
                Map<String, Object> p = phone(need(q, "reg_id"));
                if (p == null) {
                    sendJson(ex, 404, single("error", "unknown phone"));
                } else {
                    Map<String, Object> r = single("bind_code", p.get("bind_code"));
                    r.put("qrcode", baseUrl() + "qrcode/" + p.get("bind_code") + ".png");
                    sendJson(ex, 200, r);
                }
            } else if (method.equals("GET") && path.startsWith("/qrcode/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", qrPng(path.substring("/qrcode/".length(), path.length() - 4)));
            } else if (key.equals("GET /users/msg")) {
                sendJson(ex, 200, fetchMessage(need(q, "reg_id"), "1".equals(q.get("read"))));
            } else if (key.equals("POST /msg/send")) {
                long msgId = Long.parseLong(need(f, "msg_id"));
                addReply(need(f, "reg_id"), msgId, f.get("content"), Integer.parseInt(need(f, "type")));
                sendJson(ex, 200, single("msg_id", msgId));
            } else if (key.equals("POST /bind")) {
                boolean ok = bind(need(f, "code"));
                sendJson(ex, ok ? 200 : 404, ok ? single("status", 2) : single("error", "unknown code"));
            } else if (key.equals("POST /messages")) {
                int gender = f.containsKey("gender") ? Integer.parseInt(f.get("gender")) : 0;
                long id = postMessage(need(f, "reg_id"), Integer.parseInt(need(f, "type")), f.get("content"),
                        f.get("sender"), gender, f.get("avatar"));
                sendJson(ex, 200, single("id", id));
            } else if (key.equals("GET /replies")) {
                sendJson(ex, 200, replies(need(q, "reg_id")));
            } else if (key.equals("GET /phones")) {
                Map<String, Object> p = phone(need(q, "reg_id"));
                sendJson(ex, p == null ? 404 : 200, p == null ? single("error", "unknown phone") : p);
            } else if (method.equals("PUT")) {
                // Any PUT is stored under its full request path with no signature check. Real OSS
                // refuses unsigned writes to a private bucket.
                String requestId = putObject(path, body);
                StringBuilder md5 = new StringBuilder("\"");
                for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
                    md5.append(String.format("%02X", b));
                }
                ex.getResponseHeaders().set("ETag", md5.append('"').toString());
                // The request id is a counter prefixed with REQ, not the opaque id real OSS
                // returns.
                ex.getResponseHeaders().set("x-oss-request-id", requestId);
                ex.sendResponseHeaders(200, -1);
            } else if (method.equals("GET") && object(path) != null) {
                // Objects always come back whole as application/octet-stream. Real OSS returns the
                // Content-Type given at upload and honours Range headers.
                send(ex, 200, "application/octet-stream", object(path));
            } else {
                sendJson(ex, 404, single("error", "not found: " + key));
            }
        } catch (IllegalArgumentException e) {
            sendJson(ex, 400, single("error", String.valueOf(e.getMessage())));
        } catch (Exception e) {
            sendJson(ex, 500, single("error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private static String need(Map<String, String> params, String name) {
        String value = params.get(name);
        if (value == null) {
            throw new IllegalArgumentException("missing " + name);
        }
        return value;
    }

    private static Map<String, Object> single(String name, Object value) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put(name, value);
        return m;
    }

    private static Map<String, String> parseForm(String s) throws UnsupportedEncodingException {
        Map<String, String> m = new HashMap<String, String>();
        for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            m.put(URLDecoder.decode(name, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange ex, int code, Object value) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] qrPng(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
