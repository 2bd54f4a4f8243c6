/*
 * Stand-in for the new phone: the receiving device of the move, another phone running the
 * receiving side, which can't be had here. Own code, written from what this project sends and
 * expects: it logs in to the old phone's SDK server over TCP (24-byte frames, type 5 login, user
 * list, heartbeats, eviction), trades the app's JSON messages (json_msg_type), fetches the pushed
 * manifest and every offered file from the old phone's file server into a folder, and serves its
 * selection from its own small HTTP server so that the old phone's download side fetches it.
 */
package com.mitara.newphone;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One new phone. connect() logs in; the other calls send what the new phone's side sends, and the
 * public fields show what it has received so far (callers poll them).
 */
public class NewPhone {
    public static final int SDK_PORT = 31637;
    public static final int FILE_PORT = 9876;

    private final String host;
    private final String localAddress;
    private final String imei;
    private final String name;
    private final int androidVersion;
    private final File folder;
    private final File workDir;

    private Socket socket;
    private DataOutputStream out;
    private ServerSocket httpServer;
    private Thread heartbeat;
    private final Map<String, File> served = new ConcurrentHashMap<>();
    private final ExecutorService fetcher = Executors.newSingleThreadExecutor();

    /** Users of the group as the host listed them, host first. */
    public final List<JSONObject> users = new CopyOnWriteArrayList<>();
    /** Every app message received, in order. */
    public final List<JSONObject> messages = new CopyOnWriteArrayList<>();
    /** Files fetched into the folder, in order. */
    public final List<File> files = new CopyOnWriteArrayList<>();
    public volatile Boolean granted;
    public volatile String peerName;
    public volatile int peerAndroidVersion = -1;
    public volatile JSONObject manifest;
    public volatile boolean closed;
    private volatile int dropAfter = -1;
    private volatile int cancelAfter = -1;

    public NewPhone(String host, String localAddress, String imei, String name, int androidVersion, File folder) {
        this.host = host;
        this.localAddress = localAddress;
        this.imei = imei;
        this.name = name;
        this.androidVersion = androidVersion;
        this.folder = folder;
        // The manifest and the selection are kept apart from the received files.
        this.workDir = new File(folder, ".newphone");
        workDir.mkdirs();
    }

    // ---- SDK connection ----

    /** Starts the HTTP server, connects to the host's SDK server and sends the login (type 5). */
    public void connect(int port) throws IOException {
        httpServer = new ServerSocket(0, 10, InetAddress.getByName(localAddress));
        start("newphone-http", this::serve);
        socket = new Socket();
        socket.bind(new InetSocketAddress(localAddress, 0));
        socket.connect(new InetSocketAddress(host, port), 10000);
        out = new DataOutputStream(socket.getOutputStream());
        start("newphone-read", this::read);
        send(5, user().toJSONString());
        heartbeat = start("newphone-heartbeat", () -> {
            try {
                while (!closed) {
                    Thread.sleep(10000);
                    send(10, command("ClientHeartBeat").fluentPut("maxMissHeartBeat", 4).toJSONString());
                }
            } catch (InterruptedException | IOException e) {
            }
        });
    }

    /** Leaves without a word: the connection just breaks. */
    public void drop() {
        closed = true;
        close(socket);
        close(httpServer);
        if (heartbeat != null) {
            heartbeat.interrupt();
        }
        fetcher.shutdownNow();
    }

    /** Drops the connection instead of acking the n-th offered file. */
    public void dropAfter(int fileCount) {
        dropAfter = fileCount;
    }

    /** Sends its pause, then its cancel, instead of acking the n-th offered file. */
    public void cancelAfter(int fileCount) {
        cancelAfter = fileCount;
    }

    private JSONObject user() {
        JSONObject profile = new JSONObject(true)
                .fluentPut("imei", imei).fluentPut("mac", "020000000000")
                .fluentPut("displayName", encodeName(name)).fluentPut("osType", "Android " + androidVersion)
                .fluentPut("version", "").fluentPut("versionCode", "").fluentPut("appName", "")
                .fluentPut("appPkg", "").fluentPut("from", 0);
        return new JSONObject(true).fluentPut("userProfile", profile.toJSONString()).fluentPut("ipAddr", localAddress)
                .fluentPut("avatar", "").fluentPut("httpPort", httpServer.getLocalPort())
                .fluentPut("zId", "").fluentPut("uuid", "").fluentPut("zv", 0);
    }

    private JSONObject command(String command) {
        return new JSONObject(true).fluentPut("command", command).fluentPut("commandContent", user());
    }

    /**
     * The SDK port that the old phone's hotspot name carries, as the new phone reads it from a scan:
     * "h", a check character, the tag, then four characters (low six bits first) of port << 8 |
     * host octet; port 0 means the fixed one.
     */
    public static int portOf(String ssid) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+-";
        String name = ssid.replace("\"", "");
        int value = 0;
        for (int c = 0; c < 4; c++) {
            value |= alphabet.indexOf(name.charAt(3 + c)) << (6 * c);
        }
        return (value >> 8) == 0 ? SDK_PORT : value >> 8;
    }

    /** Base64 without padding, with i, + and / written as ia, ib and ic (the SDK's name codec). */
    static String encodeName(String name) {
        StringBuilder sb = new StringBuilder();
        for (char c : Base64.getEncoder().withoutPadding().encodeToString(name.getBytes(StandardCharsets.UTF_8)).toCharArray()) {
            sb.append(c == 'i' ? "ia" : c == '+' ? "ib" : c == '/' ? "ic" : String.valueOf(c));
        }
        return sb.toString();
    }

    /** One frame: 24-byte big-endian header (version, type, id, length, address, flags, sequence, priority, timestamp), then the body. */
    private synchronized void send(int type, String body) throws IOException {
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        out.writeByte(0);
        out.writeByte(type);
        out.writeInt(0);
        out.writeInt(content.length);
        out.writeInt(0);
        out.writeByte(0);
        out.writeInt(0);
        out.writeByte(0);
        out.writeInt(0);
        out.write(content);
        out.flush();
    }

    private void read() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            while (true) {
                in.readByte();
                int type = in.readByte();
                in.readInt();
                byte[] content = new byte[in.readInt()];
                in.readInt();
                in.readByte();
                in.readInt();
                in.readByte();
                in.readInt();
                in.readFully(content);
                onPacket(type, new String(content, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            closed = true;
        }
    }

    private void onPacket(int type, String body) throws IOException {
        if (type == 1 || type == 2) {
            JSONObject reply = JSON.parseObject(body);
            JSONArray list = reply.getJSONArray("userList");
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    users.add(JSON.parseObject(list.getString(i)));
                }
            }
            granted = reply.getBooleanValue("isGranted");
            if (granted) {
                send(10, new JSONObject().fluentPut("command", "ConfirmLogin").toJSONString());
            }
        } else if (type == 10) {
            if ("EvictMember".equals(JSON.parseObject(body).getString("command"))) {
                drop();
            }
        } else if (type == 4 && body.startsWith("Protocol:USER/")) {
            JSONObject update = envelope(body);
            JSONObject user = update.getJSONArray("Contents").getJSONObject(0);
            users.removeIf(u -> imeiOf(u).equals(imeiOf(user)));
            if (!"DELETE".equals(update.getString("Method"))) {
                users.add(user);
            }
        } else if (type == 7 && body.startsWith("Protocol:FSP/")) {
            JSONObject fsp = envelope(body);
            if ("INVITE".equals(fsp.getString("Method"))) {
                JSONArray contents = fsp.getJSONArray("Contents");
                for (int i = 0; contents != null && i < contents.size(); i++) {
                    JSONObject push = contents.getJSONObject(i);
                    fetcher.execute(() -> onPush(push));
                }
            }
        } else if (type == 11) {
            onMessage(JSON.parseObject(body));
        }
    }

    private static JSONObject envelope(String body) {
        return JSON.parseObject(body.substring(body.indexOf('{')));
    }

    private static String imeiOf(JSONObject user) {
        return JSON.parseObject(user.getString("userProfile")).getString("imei");
    }

    // ---- app messages ----

    private void onMessage(JSONObject msg) throws IOException {
        messages.add(msg);
        int type = msg.getIntValue("json_msg_type");
        if (type == 21) {
            peerAndroidVersion = msg.getIntValue("android_version_code");
            if (peerAndroidVersion > androidVersion) {
                sendMessage(new JSONObject().fluentPut("json_msg_type", 20).fluentPut("android_version_code", androidVersion));
            }
        } else if (type == 8) {
            peerName = msg.getString("device_name");
        }
        if (msg.getBooleanValue("need_ack") || type == 18) {
            ack(msg.getIntValue("request_token"));
        }
    }

    /** An app message (type 11 frame, no address: for the host itself). */
    public void sendMessage(JSONObject msg) throws IOException {
        msg.put("protocol_version", 5);
        send(11, msg.toJSONString());
    }

    private void ack(int token) throws IOException {
        sendMessage(new JSONObject().fluentPut("json_msg_type", 6).fluentPut("request_token", token));
    }

    public void sendDeviceName() throws IOException {
        sendMessage(new JSONObject().fluentPut("json_msg_type", 8).fluentPut("device_name", name));
    }

    /** Asks the old phone for its manifest (1 full, 2 what is left to transfer). */
    public void requestManifest(int manifestType) throws IOException {
        sendMessage(new JSONObject().fluentPut("json_msg_type", 19).fluentPut("backup_manifest_type", manifestType));
    }

    public void pause() throws IOException {
        sendMessage(new JSONObject().fluentPut("json_msg_type", 12));
    }

    public void cancel() throws IOException {
        sendMessage(new JSONObject().fluentPut("json_msg_type", 13));
    }

    public void resume() throws IOException {
        sendMessage(new JSONObject().fluentPut("json_msg_type", 14));
    }

    // ---- manifest and files ----

    private void onPush(JSONObject push) {
        try {
            String extraText = push.getString("extra");
            JSONObject extra = extraText == null || extraText.isEmpty() ? new JSONObject() : JSON.parseObject(extraText);
            if (extra.getIntValue("json_msg_type") == 10) {
                File file = new File(workDir, "manifest.txt");
                fetch(push.getString("url"), file);
                manifest = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } else if (extra.containsKey("request_token")) {
                File file = target(extra.getString("original_path"), push);
                fetch(push.getString("url"), file);
                files.add(file);
                if (files.size() == dropAfter) {
                    drop();
                    return;
                }
                if (files.size() == cancelAfter) {
                    pause();
                    cancel();
                    return;
                }
                ack(extra.getIntValue("request_token"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Where an offered file goes: its original path under the folder, else its title. */
    private File target(String originalPath, JSONObject push) throws IOException {
        String relative = originalPath;
        if (relative == null || relative.isEmpty()) {
            String url = push.getString("url");
            relative = push.getString("title") != null ? push.getString("title") : URLDecoder.decode(url.substring(url.lastIndexOf('/') + 1), "UTF-8");
        }
        relative = relative.replaceFirst("^/sdcard/", "").replaceFirst("^/+", "");
        File file = new File(folder, relative);
        if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            throw new IOException("outside the folder: " + originalPath);
        }
        return file;
    }

    /** The manifest's item groups, each a list of composite items (label, checked, items...). */
    public JSONObject itemGroups() {
        return manifest.getJSONObject("itemGroups");
    }

    /**
     * Checks the composite items named (all when none is named), writes the manifest back as the
     * selection and pushes it to the old phone tagged json_msg_type 9.
     */
    public void select(String... labels) throws IOException {
        List<String> chosen = Arrays.asList(labels);
        for (Object group : itemGroups().values()) {
            for (Object item : ((JSONObject) group).getJSONArray("items")) {
                JSONObject composite = (JSONObject) item;
                composite.put("checked", chosen.isEmpty() || chosen.contains(composite.getString("label")));
            }
        }
        File file = new File(workDir, "selection.txt");
        Files.write(file.toPath(), manifest.toJSONString().getBytes(StandardCharsets.UTF_8));
        push(file, new JSONObject().fluentPut("json_msg_type", 9));
    }

    /** Offers one file of this phone to the old phone (FSP INVITE); its download side fetches it from here. */
    public void push(File file, JSONObject extra) throws IOException {
        String id = URLEncoder.encode(file.getAbsolutePath(), "UTF-8");
        String path = "media/db/fetch/folder/" + id + "/" + URLEncoder.encode(file.getName(), "UTF-8");
        served.put(path, file);
        JSONObject offer = new JSONObject(true).fluentPut("url", "http://" + imei + ":" + FILE_PORT + "/" + path)
                .fluentPut("size", file.length()).fluentPut("category", "folder").fluentPut("title", file.getName())
                .fluentPut("path", file.getAbsolutePath()).fluentPut("extra", extra.toJSONString())
                .fluentPut("owner", imei).fluentPut("owner_name", name);
        String destination = users.isEmpty() || users.get(0).getString("ipAddr").isEmpty() ? host : users.get(0).getString("ipAddr");
        JSONObject fsp = new JSONObject(true).fluentPut("Method", "INVITE").fluentPut("To", destination)
                .fluentPut("From", localAddress).fluentPut("SeqNo", 0).fluentPut("Subject", "file-url")
                .fluentPut("Contents", new JSONArray().fluentAdd(offer)).fluentPut("Content-lines", 1);
        send(7, "Protocol:FSP/0.1;Destination:" + destination + ";" + fsp.toJSONString());
    }

    /**
     * GET from the old phone's file server: the URL's host is the sender's id, so the request goes
     * to the old phone's address (on the port its user entry gives, if any), in one write, with
     * this phone's id in the User-Agent.
     */
    private void fetch(String url, File file) throws IOException {
        String rest = url.substring(url.indexOf("//") + 2);
        String authority = rest.substring(0, rest.indexOf('/'));
        String rawPath = rest.substring(authority.length());
        int colon = authority.lastIndexOf(':');
        int port = colon < 0 ? FILE_PORT : Integer.parseInt(authority.substring(colon + 1));
        for (JSONObject user : users) {
            if (imeiOf(user).equals(colon < 0 ? authority : authority.substring(0, colon)) && user.getIntValue("httpPort") != 0) {
                port = user.getIntValue("httpPort");
            }
        }
        try (Socket s = new Socket()) {
            s.bind(new InetSocketAddress(localAddress, 0));
            s.connect(new InetSocketAddress(host, port), 10000);
            s.setSoTimeout(30000);
            String request = "GET " + rawPath + " HTTP/1.1\r\nHost: " + host + ":" + port
                    + "\r\nUser-Agent: NewPhone id=" + imei + " \r\nConnection: close\r\n\r\n";
            s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] head = readHead(in).split("\r\n");
            if (!head[0].matches("HTTP/1\\.[01] 20[06] .*")) {
                throw new IOException(url + ": " + head[0]);
            }
            long length = -1;
            for (String header : head) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    length = Long.parseLong(header.substring(15).trim());
                }
            }
            file.getParentFile().mkdirs();
            File part = new File(file.getPath() + ".part");
            try (OutputStream os = new FileOutputStream(part)) {
                long copied = copy(in, os, length);
                if (length >= 0 && copied != length) {
                    throw new IOException(url + ": " + copied + " of " + length + " bytes");
                }
            }
            Files.move(part.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            head.write(c);
            String s = head.toString("ISO-8859-1");
            if (s.endsWith("\r\n\r\n")) {
                return s.trim();
            }
        }
        throw new IOException("connection closed in the header");
    }

    private static long copy(InputStream in, OutputStream os, long length) throws IOException {
        byte[] buffer = new byte[8192];
        long copied = 0;
        int n;
        while ((length < 0 || copied < length)
                && (n = in.read(buffer, 0, (int) (length < 0 ? buffer.length : Math.min(buffer.length, length - copied)))) != -1) {
            os.write(buffer, 0, n);
            copied += n;
        }
        return copied;
    }

    // ---- this phone's HTTP server (what it offers) ----

    private void serve() {
        while (!closed) {
            try (Socket s = httpServer.accept()) {
                String[] head = readHead(s.getInputStream()).split("\r\n");
                String[] line = head[0].split(" ");
                File file = line.length > 1 && line[0].equals("GET") ? served.get(line[1].substring(1)) : null;
                OutputStream os = s.getOutputStream();
                if (file == null) {
                    os.write("HTTP/1.1 404 Not Found\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                    continue;
                }
                long start = 0;
                for (String header : head) {
                    if (header.startsWith("Range: bytes=")) {
                        start = Long.parseLong(header.substring(13).split("-")[0].trim());
                    }
                }
                long total = file.length();
                String status = start > 0 ? "206 Partial Content\r\nContent-Range: bytes " + start + "-" + (total - 1) + "/" + total : "200 OK";
                os.write(("HTTP/1.1 " + status + "\r\nAccept-Ranges: bytes\r\nContent-Length: " + (total - start)
                        + "\r\nContent-Type: text/plain\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                try (InputStream in = new FileInputStream(file)) {
                    in.skip(start);
                    copy(in, os, total - start);
                }
                os.flush();
            } catch (IOException e) {
                // a failed request or the server closing
            }
        }
    }

    private static Thread start(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
        }
    }
}
