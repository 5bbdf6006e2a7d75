// Stand-in for the blog's JSON API and its push registration endpoint, which can't be had here.
// It serves the posts in stubs/server/data/posts (one JSON file each, named by id), the images in
// stubs/server/data/uploads, and keeps the push tokens registered with it in memory.
// Run from the project folder: java stubs/server/blog/BlogServer.java [port] [page size] [consumer key] [consumer secret]
package blog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BlogServer {

    private static final Path DATA = Paths.get("stubs", "server", "data");
    private static final Pattern DATE = Pattern.compile("\"date\"\\s*:\\s*\"([^\"]*)\"");

    private static final Reply NOT_FOUND = new Reply(404, "{\"status\":\"error\",\"error\":\"Not found.\"}");

    private final HttpServer server;
    private final int pageSize;
    private final String consumerKey;
    private final String consumerSecret;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public BlogServer(int port, int pageSize, String consumerKey, String consumerSecret) throws IOException {
        this.pageSize = pageSize;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/get_recent_posts/", ex -> answer(ex, recentPosts(query(ex).get("page"))));
        server.createContext("/api/get_post/", ex -> answer(ex, post(query(ex).get("post_id"))));
        server.createContext("/api/push/register/", ex -> answer(ex, register(ex)));
        server.createContext("/wp-content/uploads/", this::upload);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public Set<String> tokens() {
        return tokens;
    }

    public static void main(String[] args) throws IOException {
        new BlogServer(args.length > 0 ? Integer.parseInt(args[0]) : 80, args.length > 1 ? Integer.parseInt(args[1]) : 10,
                args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : null);
        System.out.println("Blog stand-in listening; posts from " + DATA.toAbsolutePath());
    }

    private Reply recentPosts(String page) throws IOException {
        List<String> posts = new ArrayList<>();
        try (var files = Files.list(DATA.resolve("posts"))) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                posts.add(Files.readString(file).trim());
            }
        }
        // Newest first; the dates are "yyyy-MM-dd HH:mm:ss", so their text order is their time order.
        posts.sort(Comparator.comparing(BlogServer::date).reversed());
        int n = page == null ? 1 : Integer.parseInt(page);
        int from = Math.min(posts.size(), Math.max(0, (n - 1) * pageSize));
        List<String> shown = posts.subList(from, Math.min(posts.size(), from + pageSize));
        return new Reply(200, "{\"status\":\"ok\",\"count\":" + shown.size() + ",\"count_total\":" + posts.size()
                + ",\"pages\":" + (posts.size() + pageSize - 1) / pageSize + ",\"posts\":[" + String.join(",", shown) + "]}");
    }

    private static String date(String post) {
        Matcher m = DATE.matcher(post);
        return m.find() ? m.group(1) : "";
    }

    private Reply post(String id) throws IOException {
        Path file = id == null || !id.matches("\\d+") ? null : DATA.resolve("posts").resolve(id + ".json");
        if (file == null || !Files.exists(file)) {
            return NOT_FOUND;
        }
        return new Reply(200, "{\"status\":\"ok\",\"post\":" + Files.readString(file).trim() + "}");
    }

    private Reply register(HttpExchange ex) throws IOException {
        Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String signature = form.remove("oauth_signature");
        if (signature != null) {
            String url = "http://" + ex.getRequestHeaders().getFirst("Host").toLowerCase() + ex.getRequestURI().getPath();
            if (consumerKey == null || !consumerKey.equals(form.get("oauth_consumer_key"))) {
                return new Reply(401, "{\"detail\":\"Unknown consumer key.\"}");
            }
            if (!MessageDigest.isEqual(sign(url, form).getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8))) {
                return new Reply(401, "{\"detail\":\"Invalid signature.\"}");
            }
        }
        String token = form.get("token");
        if (token == null || token.isEmpty()) {
            return new Reply(400, "{\"detail\":\"A token is required.\"}");
        }
        if (form.containsKey("prevToken")) {
            tokens.remove(form.get("prevToken"));
        }
        tokens.add(token);
        System.out.println("Registered " + form.get("os") + " token " + token);
        return new Reply(200, "{\"status\":\"ok\"}");
    }

    /** OAuth 1.0 HMAC-SHA1 over "POST&url&sorted parameters", keyed with the consumer secret and no token secret. */
    private String sign(String url, Map<String, String> params) {
        List<String[]> encoded = new ArrayList<>();
        params.forEach((k, v) -> encoded.add(new String[] {encode(k), encode(v)}));
        encoded.sort(Comparator.<String[], String>comparing(p -> p[0]).thenComparing(p -> p[1]));
        List<String> pairs = encoded.stream().map(p -> p[0] + "=" + p[1]).collect(Collectors.toList());
        String base = "POST&" + encode(url) + "&" + encode(String.join("&", pairs));
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((encode(consumerSecret) + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private void upload(HttpExchange ex) throws IOException {
        Path file = DATA.resolve("uploads").resolve(Paths.get(ex.getRequestURI().getPath()).getFileName().toString());
        if (!Files.isRegularFile(file)) {
            answer(ex, NOT_FOUND);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", URLConnection.guessContentTypeFromName(file.toString()));
        send(ex, 200, Files.readAllBytes(file));
    }

    private static Map<String, String> query(HttpExchange ex) {
        String q = ex.getRequestURI().getRawQuery();
        return parse(q == null ? "" : q);
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> map = new TreeMap<>();
        for (String pair : form.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private record Reply(int status, String json) {
    }

    private static void answer(HttpExchange ex, Reply reply) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, reply.status(), reply.json().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
