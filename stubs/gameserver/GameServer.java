/**
 * Stand-in for the game studio's servers (not to be had here): the timer, the remote app config,
 * attribution, the pay server (sign, order query, paid order list, order used), the pay log and the
 * gift codes. A plain HTTP server on a free loopback port of this machine; once started, the app's
 * https requests to hosts under ".example" reach it, and an https request to any other host fails
 * as it does with no network.
 */
package gameserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

public class GameServer {

    /** The running server's port, read by the https handler on each request (one handler per JVM). */
    private static final String PORT_PROPERTY = "gameserver.port";
    private static final String HANDLER_PROPERTY = "gameserver.handler";

    private static GameServer instance;
    private static long nextOrder = 1;

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<Map<String, String>> payLog = new ArrayList<>();
    private final Map<String, String> cdKeys = new HashMap<>();
    private final Map<String, int[]> failures = new HashMap<>();
    private String appConfig;

    /** One request as the server received it: params are the query, form and JSON body fields. */
    public static class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> headers;
        public final Map<String, String> params;
        public final String body;

        Request(String method, String host, String path, Map<String, String> headers, Map<String, String> params, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.headers = Collections.unmodifiableMap(headers);
            this.params = Collections.unmodifiableMap(params);
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + host + path + " " + params;
        }
    }

    /** An order made by paysign. Paid only when a test says so. */
    public static class Order {
        public final String id;
        public final String deviceId;
        public final String productId;
        public final Map<String, String> params;
        private volatile boolean paid;
        private volatile boolean used;

        Order(String id, String deviceId, String productId, Map<String, String> params) {
            this.id = id;
            this.deviceId = deviceId;
            this.productId = productId;
            this.params = Collections.unmodifiableMap(params);
        }

        public boolean isPaid() {
            return paid;
        }

        public boolean isUsed() {
            return used;
        }

        @Override
        public String toString() {
            return id + " " + deviceId + " " + productId + (paid ? " paid" : "") + (used ? " used" : "");
        }
    }

    /**
     * Starts the server once per JVM and routes https requests for ".example" hosts to it.
     */
    public static synchronized GameServer start() {
        if (instance == null) {
            try {
                instance = new GameServer();
            } catch (IOException e) {
                throw new IllegalStateException("game server stand-in: " + e, e);
            }
            System.setProperty(PORT_PROPERTY, String.valueOf(instance.server.getAddress().getPort()));
            installHandler();
        }
        return instance;
    }

    private GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private static void installHandler() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new RouteHandler() : null);
            System.setProperty(HANDLER_PROPERTY, "installed");
        } catch (Error e) {
            // Another class loader of this JVM (a second test sandbox) installed it: it reads the port.
            if (System.getProperty(HANDLER_PROPERTY) == null) throw e;
        }
    }

    /** https to "*.example" opens the same path and query over http on the stand-in; other hosts are unreachable. */
    private static class RouteHandler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return openConnection(u, Proxy.NO_PROXY);
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            String host = u.getHost().toLowerCase(Locale.ROOT);
            String port = System.getProperty(PORT_PROPERTY);
            if (!host.endsWith(".example") || port == null) {
                return new UnreachableConnection(u);
            }
            String file = u.getFile().isEmpty() ? "/" : u.getFile();
            URL local = new URL("http", "127.0.0.1", Integer.parseInt(port), file);
            HttpURLConnection connection = (HttpURLConnection) local.openConnection(Proxy.NO_PROXY);
            connection.setRequestProperty("X-Forwarded-Host", host);
            return connection;
        }
    }

    /** What a connection does with no network: every use fails on the host name. */
    private static class UnreachableConnection extends HttpsURLConnection {
        UnreachableConnection(URL url) {
            super(url);
        }

        @Override
        public void connect() throws IOException {
            throw new UnknownHostException(url.getHost());
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            return null;
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            connect();
            return null;
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public String getCipherSuite() {
            throw new IllegalStateException("not connected");
        }

        @Override
        public Certificate[] getLocalCertificates() {
            throw new IllegalStateException("not connected");
        }

        @Override
        public Certificate[] getServerCertificates() {
            throw new IllegalStateException("not connected");
        }
    }

    // ---------------------------------------------------------------- test controls

    /** Forgets every request, order, log entry, code, failure and the app config. */
    public synchronized void reset() {
        requests.clear();
        orders.clear();
        payLog.clear();
        cdKeys.clear();
        failures.clear();
        appConfig = null;
    }

    /** The config the config path answers; null makes it fail. */
    public synchronized void setAppConfig(String config) {
        appConfig = config;
    }

    /** The pay platform's notice for an order: it is paid. Returns false for an unknown order. */
    public synchronized boolean markPaid(String orderId) {
        Order order = orders.get(orderId);
        if (order == null) return false;
        order.paid = true;
        return true;
    }

    /** An order the device paid earlier (as if made by paysign and paid). */
    public synchronized Order addPaidOrder(String deviceId, String productId) {
        Order order = newOrder(deviceId, productId, new HashMap<String, String>());
        markPaid(order.id);
        return order;
    }

    /** A gift code that answers data (a JSON object or array) once. */
    public synchronized void addCdKey(String code, String data) {
        cdKeys.put(code, data);
    }

    /**
     * The next times requests to path answer httpStatus with a plain text page (no JSON), as a
     * failing gateway does; 200 gives a reply that is no JSON.
     */
    public synchronized void failNext(String path, int httpStatus, int times) {
        failures.put(path, new int[]{httpStatus, times});
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<Order> orders() {
        return new ArrayList<>(orders.values());
    }

    public synchronized List<Map<String, String>> payLog() {
        return new ArrayList<>(payLog);
    }

    // ---------------------------------------------------------------- serving

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=UTF-8";
        String reply;
        try {
            Request request = read(exchange);
            synchronized (this) {
                requests.add(request);
                int[] failure = failures.get(request.path);
                if (failure != null && failure[1] > 0) {
                    failure[1]--;
                    status = failure[0];
                    type = "text/plain; charset=UTF-8";
                    reply = "status " + status;
                } else {
                    JSONObject json = answer(request);
                    if (json == null) {
                        status = request.path.startsWith("/app/appid/") ? 500 : 404;
                        reply = "{\"suc\":0}";
                    } else {
                        reply = json.toJSONString();
                    }
                }
            }
        } catch (RuntimeException e) {
            status = 500;
            reply = "{\"suc\":0,\"msg\":" + JSON.toJSONString(String.valueOf(e)) + "}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-cache, no-store");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Request read(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        }
        String body = new String(buffer.toByteArray(), StandardCharsets.UTF_8);

        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            headers.put(header.getKey(), String.join(",", header.getValue()));
        }
        Map<String, String> params = new LinkedHashMap<>();
        decodeForm(exchange.getRequestURI().getRawQuery(), params);
        String type = headers.getOrDefault("Content-Type", "");
        if (type.startsWith("application/x-www-form-urlencoded")) {
            decodeForm(body, params);
        } else if (type.startsWith("application/json") && !body.isEmpty()) {
            for (Map.Entry<String, Object> field : JSON.parseObject(body).entrySet()) {
                params.put(field.getKey(), field.getValue() == null ? null : String.valueOf(field.getValue()));
            }
        }
        String host = headers.getOrDefault("X-Forwarded-Host", "127.0.0.1");
        return new Request(exchange.getRequestMethod(), host, exchange.getRequestURI().getPath(), headers, params, body);
    }

    private static void decodeForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    /** The reply for a request, or null when the path has none (404; 500 for the config with none held). */
    private JSONObject answer(Request request) {
        String path = request.path;
        Map<String, String> p = request.params;
        JSONObject json = new JSONObject();
        if (path.equals("/timer/now")) {
            JSONObject rd = new JSONObject();
            rd.put("ts", System.currentTimeMillis());
            json.put("suc", 1);
            json.put("rd", rd);
        } else if (path.startsWith("/app/appid/") && path.endsWith(".json")) {
            if (appConfig == null) return null;
            json.put("app_config", appConfig);
        } else if (path.equals("/v1/act")) {
            json.put("suc", 1);
        } else if (path.equals("/garlavel/paysign")) {
            Order order = newOrder(p.get("deviceId"), p.get("productId"), p);
            json.put("suc", 1);
            json.put("order", order.id);
            if ("alipay".equals(p.get("channel"))) {
                json.put("orderInfo", alipayOrderInfo(order));
            } else {
                putWechatPayReq(json, order);
            }
        } else if (path.equals("/paylog/log")) {
            payLog.add(Collections.unmodifiableMap(new LinkedHashMap<>(p)));
            json.put("suc", 1);
        } else if (path.equals("/paycode/use")) {
            String data = cdKeys.remove(p.get("payCode"));
            json.put("suc", data != null ? 1 : 0);
            if (data != null) json.put("data", JSON.parse(data));
        } else if (path.matches("/[^/]+/order")) {
            // result 0 paid, 1 no such order of this device, 2 not paid yet
            Order order = deviceOrder(p);
            json.put("result", order == null ? 1 : order.isPaid() ? 0 : 2);
            json.put("used", order != null && order.isUsed() ? 1 : 0);
        } else if (path.matches("/[^/]+/ordercl")) {
            JSONArray list = new JSONArray();
            for (Order order : orders.values()) {
                if (order.deviceId.equals(p.get("deviceId")) && order.isPaid() && !order.isUsed()) {
                    JSONObject item = new JSONObject();
                    item.put("rid", order.id);
                    item.put("pid", order.productId);
                    list.add(item);
                }
            }
            json.put("suc", 1);
            json.put("list", list);
        } else if (path.matches("/[^/]+/orderuse")) {
            Order order = deviceOrder(p);
            boolean paid = order != null && order.isPaid();
            if (paid) order.used = true;
            json.put("suc", paid ? 1 : 0);
        } else {
            return null;
        }
        return json;
    }

    private Order newOrder(String deviceId, String productId, Map<String, String> params) {
        String id = String.format(Locale.ROOT, "GS%s%04d", new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new java.util.Date()), nextOrder++);
        Order order = new Order(id, deviceId == null ? "" : deviceId, productId == null ? "" : productId, new LinkedHashMap<>(params));
        orders.put(id, order);
        return order;
    }

    private Order deviceOrder(Map<String, String> p) {
        Order order = orders.get(p.get("requestId"));
        return order != null && order.deviceId.equals(p.get("deviceId")) ? order : null;
    }

    /** The fields WeChat's PayReq takes; the stand-in signs them with a plain digest, no merchant key. */
    private static void putWechatPayReq(JSONObject json, Order order) {
        Map<String, String> req = new TreeMap<>();
        req.put("appid", order.params.getOrDefault("applicationID", ""));
        req.put("partnerid", "gameserver");
        req.put("prepayid", "wx" + order.id);
        req.put("package", "Sign=WXPay");
        req.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
        req.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        req.put("sign", digest(join(req, false)));
        json.putAll(req);
    }

    /** The order string Alipay's PayTask takes. */
    private static String alipayOrderInfo(Order order) {
        JSONObject biz = new JSONObject(true);
        biz.put("out_trade_no", order.id);
        biz.put("total_amount", order.params.getOrDefault("amount", ""));
        biz.put("subject", order.params.getOrDefault("productName", ""));
        biz.put("body", order.params.getOrDefault("productDesc", ""));
        biz.put("product_code", "QUICK_MSECURITY_PAY");
        Map<String, String> info = new TreeMap<>();
        info.put("app_id", order.params.getOrDefault("applicationID", ""));
        info.put("biz_content", biz.toJSONString());
        info.put("charset", "utf-8");
        info.put("method", "alipay.trade.app.pay");
        info.put("sign_type", "RSA2");
        info.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new java.util.Date()));
        info.put("version", "1.0");
        // The order string names RSA2, which Alipay defines as an RSA signature with SHA-256, but
        // this sign is only an uppercase hex SHA-256 digest of the sorted fields, made with no
        // key.
        String sign = digest(join(info, false));
        return join(info, true) + "&sign=" + encode(sign);
    }

    private static String join(Map<String, String> fields, boolean encoded) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (text.length() > 0) text.append('&');
            text.append(field.getKey()).append('=').append(encoded ? encode(field.getValue()) : field.getValue());
        }
        return text.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String digest(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
