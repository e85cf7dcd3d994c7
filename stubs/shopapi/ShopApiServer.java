// Stand-in for the shop's web API (/api/functions.cfc?method=NAME&...), which can't be had here:
// a small working server on the JDK's HTTP server that computes every answer from the request and
// its own data files (data/members.txt, data/orders.txt and the album folders in data/albums).
// Start it: java -cp target/classes shopapi.ShopApiServer [port] [data folder]
package shopapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ShopApiServer {

    private static final String[] COLUMNS = {"SHOPPING_ORDER_ID", "ORDER_NO", "PRODUCT_CODE",
            "PRODUCT_TITLE", "DOWNLOAD_KEY", "NR_DOWNLOADS"};

    private final File data;

    private ShopApiServer(File data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/shopapi/data");
        start(port, data);
        System.out.println("Shop API stand-in on http://127.0.0.1:" + port + "/api/functions.cfc?method=");
    }

    public static HttpServer start(int port, File data) throws IOException {
        final ShopApiServer api = new ShopApiServer(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/functions.cfc", exchange -> {
            try {
                api.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String method = query.getOrDefault("method", "");
        String memberId = query.getOrDefault("memberID", "");
        switch (method) {
            case "AuthenticateMember":
                text(exchange, authenticate(query.get("username"), form.get("password")));
                break;
            case "AccountResetPassword":
                text(exchange, String.valueOf(memberByEmail(query.get("email")) != null));
                break;
            case "ActiveDownloadsDynamix":
                send(exchange, 200, "application/json", orders("DYNAMIX", memberId).getBytes(StandardCharsets.UTF_8));
                break;
            case "ActiveDownloadsUMixit":
                send(exchange, 200, "application/json", orders("UMIXIT", memberId).getBytes(StandardCharsets.UTF_8));
                break;
            case "CheckUMixitComplete": {
                String[] order = findOrder("UMIXIT", memberId, 3, query.get("order"));
                text(exchange, String.valueOf(order != null && Boolean.parseBoolean(order[8])));
                break;
            }
            case "DownloadZaldeTro":
                download(exchange, findOrder("DYNAMIX", memberId, 6, query.get("download_key")));
                break;
            case "DownloadUMixitPlaylist":
                download(exchange, findOrder("UMIXIT", memberId, 3, query.get("order")));
                break;
            default:
                send(exchange, 400, "text/plain", ("Unknown method " + method).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * members.txt: id;username;password;email. The member's id, or 0 when no member matches. The
     * password is read from the POST form only, never from the address.
     */
    private String authenticate(String username, String password) throws IOException {
        for (String[] member : rows("members.txt")) {
            if (member[1].equals(username) && member[2].equals(password)) {
                return member[0];
            }
        }
        return "0";
    }

    private String[] memberByEmail(String email) throws IOException {
        for (String[] member : rows("members.txt")) {
            if (member[3].equalsIgnoreCase(email == null ? "" : email.trim())) {
                return member;
            }
        }
        return null;
    }

    /**
     * orders.txt: source;memberId;shoppingOrderId;orderNo;productCode;title;downloadKey;
     * nrDownloads;ready;album. The member's orders from that source, as COLUMNS and DATA.
     */
    private String orders(String source, String memberId) throws IOException {
        StringBuilder json = new StringBuilder("{\"COLUMNS\":[");
        for (int i = 0; i < COLUMNS.length; i++) {
            json.append(i > 0 ? "," : "").append('"').append(COLUMNS[i]).append('"');
        }
        json.append("],\"DATA\":[");
        boolean first = true;
        for (String[] order : rows("orders.txt")) {
            if (order[0].equals(source) && order[1].equals(memberId)) {
                json.append(first ? "" : ",").append('[');
                for (int field = 2; field <= 6; field++) {
                    json.append(quote(order[field])).append(',');
                }
                json.append(Integer.parseInt(order[7])).append(']');
                first = false;
            }
        }
        return json.append("]}").toString();
    }

    private String[] findOrder(String source, String memberId, int field, String value) throws IOException {
        for (String[] order : rows("orders.txt")) {
            if (order[0].equals(source) && order[1].equals(memberId) && order[field].equals(value)) {
                return order;
            }
        }
        return null;
    }

    /**
     * A ready order's album: a folder is sent as a zip of its files, a single file as it is.
     */
    private void download(HttpExchange exchange, String[] order) throws IOException {
        File album = order == null ? null : new File(data, "albums/" + order[9]);
        if (album == null || !Boolean.parseBoolean(order[8]) || !album.exists()) {
            send(exchange, 404, "text/plain", "No such download".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = album.getName();
        byte[] body;
        if (album.isDirectory()) {
            name = order[3] + ".zip";
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (File file : album.listFiles()) {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    zip.write(Files.readAllBytes(file.toPath()));
                    zip.closeEntry();
                }
            }
            body = bytes.toByteArray();
        } else {
            body = Files.readAllBytes(album.toPath());
        }
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + name);
        send(exchange, 200, "application/octet-stream", body);
    }

    private List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(data, file).toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                rows.add(line.split(";", -1));
            }
        }
        return rows;
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static String quote(String value) {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static void text(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
