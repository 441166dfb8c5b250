// Stands in for the app's servers (shelf catalog, books and licences, update, sign-in, the Lead21 server): one HTTP server that answers by the Host header.
package stubservers;

import com.mivetor.lead21.api.impl.utils.LeadUtils;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The servers the app's URLs name, on 127.0.0.1 ports 80 and 9081 (stubs/hosts maps the names here).
 * Answers come from the data folder (stubs/data beside the hosts file); a folder named by the system
 * property stubs.data comes first, and files the servers change are written there.
 * The servers live once per JVM (System properties hold the mark and the call log, so that every
 * Robolectric sandbox sees the same ones).
 */
public class StubServers {
    private static final String STARTED = "stubservers.started";
    private static final String CALLS = "stubservers.calls";
    private static final String REFUSED = "未授权";

    /** Starts the servers unless they already run in this JVM. */
    public static synchronized void start() {
        if (System.getProperty(STARTED) != null)
            return;
        IOException[] failed = new IOException[1];
        // Started from a daemon thread, the servers' threads are daemons too and keep no JVM alive.
        Thread starter = new Thread(() -> {
            try {
                for (int port : new int[] { 80, 9081 }) {
                    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                    server.createContext("/", StubServers::handle);
                    server.setExecutor(Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r, "stub server");
                        t.setDaemon(true);
                        return t;
                    }));
                    server.start();
                }
            } catch (IOException e) {
                failed[0] = e;
            }
        }, "stub servers");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failed[0] != null)
            throw new UncheckedIOException(failed[0]);
        System.setProperty(STARTED, "1");
    }

    /** What the servers were told, oldest first: "METHOD host/path?query body". */
    public static List<String> calls() {
        String s = System.getProperty(CALLS, "");
        return s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split("\n")));
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (System.getProperties()) {
                String line = ex.getRequestMethod() + " " + host + ex.getRequestURI() + (body.isEmpty() ? "" : " " + body);
                String old = System.getProperty(CALLS, "");
                System.setProperty(CALLS, (old.isEmpty() ? "" : old + "\n") + line.replace('\n', ' '));
            }
            switch (host + path.toLowerCase(Locale.ROOT)) {
            case "tabletservice.shelfhost.example/getxmldata.aspx":
                shelf(ex, q);
                break;
            case "tabletservice.shelfhost.example/getnorlazakey.aspx":
            case "t.shelfhost.example/activation/getconfig.aspx":
                // Refused: an empty answer, which the callers take as no key and no codes.
                send(ex, 200, new byte[0], "text/xml; charset=utf-8");
                break;
            case "t.shelfhost.example/getqrcodeinfo.aspx":
                xml(ex, "<root><error>" + REFUSED + "</error></root>");
                break;
            case "t.shelfhost.example/activation/checkactivation.aspx":
                xml(ex, "<root><result>0</result><msg>" + REFUSED + "</msg></root>");
                break;
            case "auth.service.example/service.asmx":
                send(ex, 500, ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                        + "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body><soap:Fault>"
                        + "<soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code>"
                        + "<soap:Reason><soap:Text xml:lang=\"zh\">" + REFUSED + "</soap:Text></soap:Reason>"
                        + "</soap:Fault></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8),
                        "application/soap+xml; charset=utf-8");
                break;
            case "service.bookshelf.example/userservice.aspx":
                users(ex, q);
                break;
            case "teach.server.example/api/book":
                leadBooks(ex, body);
                break;
            case "teach.server.example/api/book/download":
                leadDownload(ex, q);
                break;
            case "teach.server.example/api/book/download/notify":
                send(ex, 200, "{}".getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
                break;
            default:
                File file = data("www/" + host + path);
                String name = file.getName(), id = name.replaceFirst("\\.norlaza$", "");
                if (!path.contains("..") && !file.isFile() && !id.equals(name) && data("shelf/books/" + id).isDirectory())
                    // A book: its first line names it, then a zip of the entries in its folder.
                    send(ex, 200, zip(data("shelf/books/" + id), "", ("< archive id=\"" + id + "\">\n").getBytes(StandardCharsets.UTF_8), false),
                            "application/octet-stream");
                else if (path.contains("..") || !file.isFile())
                    send(ex, 404, new byte[0], "text/plain");
                else
                    send(ex, 200, Files.readAllBytes(file.toPath()), path.endsWith(".xml") ? "text/xml; charset=utf-8"
                            : path.endsWith(".json") ? "application/json; charset=utf-8" : "application/octet-stream");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, new byte[0], "text/plain");
        }
    }

    /** GetXmlData.aspx: action listall3 answers the catalog gzipped, bookdetail a book's description. */
    static void shelf(HttpExchange ex, Map<String, String> q) throws IOException {
        String action = q.getOrDefault("action", ""), id = q.getOrDefault("BookID", "");
        if (action.equals("listall3") && data("shelf/catalog.xml").isFile()) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (GZIPOutputStream zo = new GZIPOutputStream(bo)) {
                zo.write(Files.readAllBytes(data("shelf/catalog.xml").toPath()));
            }
            send(ex, 200, bo.toByteArray(), "application/octet-stream");
        } else if (action.equals("bookdetail") && !id.contains("/") && data("shelf/detail/" + id + ".txt").isFile()) {
            String desc = new String(Files.readAllBytes(data("shelf/detail/" + id + ".txt").toPath()),
                    StandardCharsets.UTF_8).trim();
            xml(ex, "<root><dir description=\"" + esc(desc) + "\"/></root>");
        } else {
            send(ex, 404, new byte[0], "text/plain");
        }
    }

    /**
     * userservice.aspx over users.txt, one user a line: userid,password,libname[,device]. login answers
     * 1, or 3 when the user is bound to another device; changhwid binds the user to the device;
     * modifypsw sets newpassword. A wrong user or password answers 2.
     */
    static synchronized void users(HttpExchange ex, Map<String, String> q) throws IOException {
        File file = data("users.txt");
        List<String> lines = file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
        String action = q.getOrDefault("doAction", ""), id = q.getOrDefault("userid", "");
        String device = q.getOrDefault("TabletHWID", "");
        for (int i = 0; i < lines.size(); i++) {
            String[] u = (lines.get(i) + ",,,").split(",", -1);
            if (!u[0].equals(id))
                continue;
            if (!u[1].equals(q.get("password")))
                break;
            int result = 1;
            String text = "成功";
            if (action.equals("login") && !u[3].isEmpty() && !u[3].equals(device)) {
                result = 3;
                text = "该账号已绑定其他设备";
            } else if (action.equals("changhwid") || action.equals("modifypsw")) {
                if (action.equals("changhwid"))
                    u[3] = device;
                else
                    u[1] = q.getOrDefault("newpassword", "");
                lines.set(i, u[0] + "," + u[1] + "," + u[2] + "," + u[3]);
                File out = writable("users.txt");
                out.getParentFile().mkdirs();
                Files.write(out.toPath(), lines, StandardCharsets.UTF_8);
            } else if (!action.equals("login")) {
                break;
            }
            userAnswer(ex, result, text, u[2], id);
            return;
        }
        userAnswer(ex, 2, "用户名或密码错误", "", id);
    }

    static void userAnswer(HttpExchange ex, int result, String text, String lib, String id) throws IOException {
        xml(ex, "<root><result>" + result + "</result><text>" + esc(text) + "</text><libname>" + esc(lib)
                + "</libname><userid>" + esc(id) + "</userid></root>");
    }

    /** POST /api/book {"ids":"1,2","app_key":…}: the books of lead21/books.json whose ID is asked for. */
    static void leadBooks(HttpExchange ex, String body) throws Exception {
        JSONObject request;
        try {
            request = new JSONObject(body);
        } catch (Exception e) {
            send(ex, 400, new byte[0], "text/plain");
            return;
        }
        Set<String> ids = new HashSet<>();
        for (String id : request.optString("ids").split(","))
            ids.add(id.trim());
        JSONArray known = leadKnown(), books = new JSONArray();
        for (int i = 0; i < known.length(); i++) {
            if (ids.contains(String.valueOf(known.getJSONObject(i).opt("ID"))))
                books.put(known.getJSONObject(i));
        }
        send(ex, 200, new JSONObject().put("books", books).toString().getBytes(StandardCharsets.UTF_8),
                "application/json; charset=utf-8");
    }

    /** GET /api/book/download: the book's zip, a top folder named as the file id, each file encoded for LeadUtils.decrypt. */
    static void leadDownload(HttpExchange ex, Map<String, String> q) throws Exception {
        String fileId = q.getOrDefault("file_id", "");
        File dir = data("lead21/" + fileId);
        boolean known = false;
        JSONArray books = leadKnown();
        for (int i = 0; i < books.length(); i++) {
            JSONObject b = books.getJSONObject(i);
            known |= String.valueOf(b.opt("ID")).equals(q.get("book_id")) && b.optString("FILE_ID").equals(fileId);
        }
        if (!known || fileId.isEmpty() || fileId.contains("/") || fileId.contains("..") || !dir.isDirectory()) {
            send(ex, 404, new byte[0], "text/plain");
            return;
        }
        send(ex, 200, zip(dir, fileId + "/", new byte[0], true), "application/zip");
    }

    /**
     * The head, then a zip of the folder's files named prefix + their path in it (with the prefix as a
     * folder entry when there is one), each encoded for LeadUtils.decrypt if asked. The same folder
     * gives the same bytes, so that a download resumes with a Range.
     */
    static byte[] zip(File dir, String prefix, byte[] head, boolean encode) throws Exception {
        Path root = dir.toPath();
        List<Path> files;
        try (Stream<Path> s = Files.walk(root)) {
            files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        bo.write(head);
        try (ZipOutputStream zo = new ZipOutputStream(bo)) {
            if (!prefix.isEmpty())
                zo.putNextEntry(entry(prefix, dir));
            for (Path f : files) {
                zo.putNextEntry(entry(prefix + root.relativize(f).toString().replace(File.separatorChar, '/'), f.toFile()));
                byte[] b = Files.readAllBytes(f);
                // The cipher is a symmetric XOR: decrypting the plain bytes encodes them.
                zo.write(encode ? LeadUtils.decrypt(b, LeadUtils.getProcessKey()) : b);
            }
        }
        return bo.toByteArray();
    }

    static ZipEntry entry(String name, File file) {
        ZipEntry e = new ZipEntry(name);
        e.setTime(file.lastModified());
        return e;
    }

    static JSONArray leadKnown() throws Exception {
        File file = data("lead21/books.json");
        return file.isFile() ? new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONArray();
    }

    static void xml(HttpExchange ex, String xml) throws IOException {
        send(ex, 200, ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml).getBytes(StandardCharsets.UTF_8), "text/xml; charset=utf-8");
    }

    /** Sends the bytes with Content-Length; a Range "bytes=s-[e]" on a 200 answer gets 206 and Content-Range. */
    static void send(HttpExchange ex, int code, byte[] b, String type) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", type);
        String range = ex.getRequestHeaders().getFirst("Range");
        if (code == 200 && range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            int s = Integer.parseInt(r[0].trim());
            int e = r[1].trim().isEmpty() ? b.length - 1 : Math.min(Integer.parseInt(r[1].trim()), b.length - 1);
            if (s >= b.length || s > e) {
                h.set("Content-Range", "bytes */" + b.length);
                code = 416;
                b = new byte[0];
            } else {
                h.set("Content-Range", "bytes " + s + "-" + e + "/" + b.length);
                code = 206;
                b = Arrays.copyOfRange(b, s, e + 1);
            }
        }
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0)
                    q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A data file: from the stubs.data folder if it is there, else from stubs/data. */
    static File data(String rel) {
        String own = System.getProperty("stubs.data");
        if (own != null && new File(own, rel).exists())
            return new File(own, rel);
        return new File(base(), rel);
    }

    static File writable(String rel) {
        String own = System.getProperty("stubs.data");
        return new File(own != null ? new File(own) : base(), rel);
    }

    static File base() {
        String hosts = System.getProperty("jdk.net.hosts.file");
        return hosts != null ? new File(new File(hosts).getAbsoluteFile().getParentFile(), "data") : new File("stubs/data");
    }
}
